/*
 * Turns a throwable's printed stack trace into a string by writing it through a chain of Lf
 * writers that ends in a cj node. It can also take the current call stack, sampled at about one
 * call in a given rate. Other methods strip text with the regex in A01 and test strings, or the
 * strings of an Le entry, for one decoded substring. The static block must run A07 before any A02
 * call, because A02 reads A00.
 */
package com.facebook.ads.redexgen.X;

import android.content.Context;
import androidx.annotation.Nullable;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Lh {
    /**
     * Filled by A07 in the static block; each A02 call reads a slice of it.
     */
    public static byte[] A00;
    public static final Pattern A01;

    static {
        A07();
        // Compiled only after A07 has filled A00, since the pattern text is decoded from it.
        A01 = Pattern.compile(A02(19, 24, 41));
    }

    // Returns the current stack trace for about one call in sampleRate, otherwise null.
    public static String A01(final int sampleRate) {
        boolean disabled = false;
        // A zero or negative rate turns sampling off and also keeps the division below from
        // dividing by zero.
        if (sampleRate <= 0) {
            disabled = true;
        }
        if (disabled) {
            return null;
        }
        Random random = new Random();
        final float nextFloat = random.nextFloat();
        // nextFloat lies in [0,1), so a rate of 4 gives a threshold of 0.25 and a hit about a
        // quarter of the time; a rate of 1 always hits.
        final float threshold = 1.0f / sampleRate;
        final float sample = nextFloat;
        boolean sampled = false;
        if (sample < threshold) {
            sampled = true;
        }
        if (sampled) {
            return A00();
        }
        return null;
    }

    public static String A00() {
        // A fresh Exception carries the current call stack; the -1 limits skip both limiting
        // wrappers and false skips ck.
        return A06(new Exception(A02(0, 19, 87)), -1, -1, false);
    }

    // Decodes a slice of A00 with the given key.
    public static String A02(final int offset, final int length, final int key) {
        final byte[] originalBytes = Arrays.copyOfRange(A00, offset, offset + length);
        for (int index = 0; index < originalBytes.length; index++) {
            // XOR is its own inverse, so the same key and constant both encode and decode a byte.
            originalBytes[index] = (byte) (originalBytes[index] ^ key ^ 98);
        }
        return new String(originalBytes);
    }

    public static String A03(final Context context, @Nullable final Throwable throwable) {
        // Both limits and the wrap flag come from JQ for this context and go unchanged to A06.
        final int outerLimit = JQ.A0E(context);
        final int innerLimit = JQ.A01(context);

        boolean wrap = JQ.A0t(context);
        String formatted = A06(throwable, outerLimit, innerLimit, wrap);
        return formatted;
    }

    public static String A04(String str) {
        Matcher matcher = A01.matcher(str);
        // matches() needs the whole string to match; otherwise the input comes back unchanged.
        if (matcher.matches()) {
            String group = matcher.group(1);
            return group;
        }
        return str;
    }

    public static String A05(String str) {
        String result = A04(str);
        return result;
    }

    public static String A06(@Nullable final Throwable throwable, final int outerLimit, final int innerLimit, final boolean wrap) {
        Lf lf;
        // With length 0 this is an empty string, returned for a null throwable or any failure.
        final String fallback = A02(0, 0, 48);
        if (throwable == null) {
            return fallback;
        }
        try {
            // Only node keeps the text; every wrapper below passes output toward it, and its
            // toString is the result.
            final cj node = new cj(null);
            // A negative limit skips its wrapper; cl wraps first, then cm, then ck wraps
            // outermost.
            if (innerLimit >= 0) {
                lf = new cl(node, innerLimit);
            } else {
                lf = node;
            }
            if (outerLimit >= 0) {
                lf = new cm(lf, outerLimit, outerLimit);
            }
            if (wrap) {
                lf = new ck(lf);
            }
            final Lf sink = new ci(node, 1, lf);
            // Lg adapts the chain so printStackTrace can write into it.
            throwable.printStackTrace(new PrintWriter(new Lg(sink)));
            // Flushing before reading node makes sure buffered text reaches it.
            sink.flush();
            final String result = node.toString();
            return result;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    public static void A07() {
        A00 = new byte[]{118, 64, 71, 71, 80, 91, 65, 21, 70, 65, 84, 86, 94, 21, 65, 71, 84, 86, 80, 99, 23, 56, 96, 42, 63, 23, 56, 96, 16, 42, 102, 49, 101, 22, 96, 98, 16, 10, 102, 17, 22, 101, 97, 126, 114, 112, 51, 123, 124, 126, 120, 127, 114, 114, 118, 51, 124, 121, 110};
    }

    // Checks the message, then both string lists of the entry, with A0A.
    public static boolean A08(final Le le) {
        // A null message gives false without looking at either list, even if a list would match.
        String msg = le.A02();
        if (msg == null) {
            return false;
        }
        if (A0A(msg)) {
            return true;
        }
        for (String next : le.A01()) {
            if (A0A(next)) {
                return true;
            }
        }
        Iterator it = le.A00().iterator();
        while (it.hasNext()) {
            if (A0A((String) it.next())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only delegates to A08.
     */
    public static boolean A09(final Le le) {
        boolean result = A08(le);
        return result;
    }

    public static boolean A0A(final String str) {
        return str.contains(A02(43, 16, 127));
    }

    /**
     * Only delegates to A0A.
     */
    public static boolean A0B(final String str) {
        boolean result = A0A(str);
        return result;
    }
}
