/*
 * Sorts the context's active network into Ln constants. It returns A08 when the decoded permission
 * is missing, then asks ConnectivityManager for the active network. It maps mobile subtypes to
 * A03, A04 or A05. Every other connected type gives A06, and no network or no connection gives
 * A07. A02 fills the byte table before A01 decodes from it.
 */
package com.facebook.ads.redexgen.X;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;

public final class Lo {
    public static byte[] A00;

    static {
        A02();
    }

    public static Ln A00(final Context context) {
        // Any result other than 0 (PackageManager.PERMISSION_GRANTED) returns A08 before any
        // system service is touched.
        if (context.checkCallingOrSelfPermission(A01(12, 39, 4)) != 0) {
            return Ln.A08;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(A01(0, 12, 17));
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Both a missing network and one not yet connected give the same A07.
        if (activeNetworkInfo == null) {
            return Ln.A07;
        }
        if (!activeNetworkInfo.isConnected()) {
            return Ln.A07;
        }
        // Type 0 is ConnectivityManager.TYPE_MOBILE; its subtypes are TelephonyManager network
        // type codes, with 13 being LTE.
        if (activeNetworkInfo.getType() == 0) {
            switch (activeNetworkInfo.getSubtype()) {
                case 1:
                case 2:
                case 4:
                case 7:
                case 11:
                    return Ln.A03;
                case 3:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 12:
                case 14:
                case 15:
                    return Ln.A04;
                case 13:
                    return Ln.A05;
                // Subtypes not listed, 0 among them, give A08, the same as a missing permission.
                default:
                    return Ln.A08;
            }
        }
        // A connected network of any type other than mobile ends here.
        return Ln.A06;
    }

    // Decodes a slice of A00 with the given key.
    public static String A01(final int offset, final int length, final int key) {
        final byte[] originalBytes = Arrays.copyOfRange(A00, offset, offset + length);
        for (int index = 0; index < originalBytes.length; index++) {
            // Each byte is XORed with the key and 39; a different key decodes a different slice.
            originalBytes[index] = (byte) (originalBytes[index] ^ key ^ 39);
        }
        return new String(originalBytes);
    }

    public static void A02() {
        A00 = new byte[]{85, 89, 88, 88, 83, 85, 66, 95, 64, 95, 66, 79, 66, 77, 71, 81, 76, 74, 71, 13, 83, 70, 81, 78, 74, 80, 80, 74, 76, 77, 13, 98, 96, 96, 102, 112, 112, 124, 109, 102, 119, 116, 108, 113, 104, 124, 112, 119, 98, 119, 102};
    }
}
