/*
 * Shortens text longer than 90 characters at a token boundary and appends a decoded suffix. A02
 * runs in the static block so that A00 can decode from the byte table.
 */
package com.facebook.ads.redexgen.X;

import java.util.Arrays;
import java.util.StringTokenizer;

public final class Lj {
    public static byte[] A00;

    static {
        A02();
    }

    // Cuts text longer than 90 characters to the summed length of the tokens that fit and appends a suffix.
    public static String A01(final String str) {
        if (str != null) {
            int maxLength = 90;
            String text = str;
            // With returnDelims true, delimiters are tokens too, so the summed token lengths equal
            // the length of a prefix.
            StringTokenizer tokenizer = new StringTokenizer(text, A00(0, 1, 101), true);
            int keptLength = 0;
            if (text.length() <= 90) {
                return text;
            }
            // Text of up to 93 characters that already ends in the 3-character suffix is treated
            // as already cut.
            if (text.length() <= 93 && text.endsWith(A00(1, 3, 119))) {
                return text;
            }
            while (tokenizer.hasMoreTokens()) {
                int nextLength = keptLength + tokenizer.nextToken().length();
                // Tokens of 50, 1 and 45 characters give 50, then 51, then 96, which stops the
                // loop; 51 characters are kept.
                if (nextLength < maxLength) {
                    keptLength = nextLength;
                } else {
                    break;
                }
            }
            // A first token of 90 or more characters forces a hard cut at exactly 90.
            if (keptLength == 0) {
                String beginning = text.substring(0, maxLength);
                String suffix = A00(1, 3, 119);
                return beginning + suffix;
            }
            String beginning2 = text.substring(0, keptLength);
            String suffix2 = A00(1, 3, 119);
            return beginning2 + suffix2;
        }
        // Null input is returned as is.
        return str;
    }

    // Decodes a slice of A00 with the given key.
    public static String A00(final int offset, final int length, final int key) {
        final byte[] originalBytes = Arrays.copyOfRange(A00, offset, offset + length);
        for (int index = 0; index < originalBytes.length; index++) {
            originalBytes[index] = (byte) (originalBytes[index] ^ key ^ 6);
        }
        return new String(originalBytes);
    }

    public static void A02() {
        A00 = new byte[]{67, 95, 95, 95};
    }
}
