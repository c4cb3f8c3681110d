/*
 * Helpers for text encoding. decodeURIComponent and encodeURIComponent wrap URLDecoder and
 * URLEncoder, taking their charsets and regex replacements from string resources through
 * ResourceStrings, so both need a Context. fixGarbledEncoding repairs UTF-8 text that was wrongly
 * decoded as windows-1252. When decoding or a charset lookup fails, each method returns its input
 * instead of throwing.
 */
package com.zenrorio.lfm;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;

public class EncodingUtils {
    private static final Charset CP1252 = Charset.forName("windows-1252");
    /**
     * CharsetEncoder keeps internal state and is not thread-safe, so each thread gets its own
     * instance for the canEncode check.
     */
    private static final ThreadLocal<CharsetEncoder> CP1252_ENCODER = ThreadLocal.withInitial(CP1252::newEncoder);

    private EncodingUtils() {}

    public static String decodeURIComponent(String s, Context cx) {
        if (s == null) {
            return null;
        }
        String result = s;
        try {
            // If the charset is unsupported or an escape is malformed, such as a lone "%", the
            // exception is swallowed and the original string is returned.
            result = URLDecoder.decode(s, ResourceStrings.get(cx, R.string.url_decode_charset));
        }
        catch (UnsupportedEncodingException | IllegalArgumentException ignore) {
        }
        return result;
    }

    // URL-encodes, then applies the resource-defined pattern replacements in order.
    public static String encodeURIComponent(String s, Context cx) {
        String result = s;

        try {
            // Each replaceAll treats its resource pattern as a regex. The six passes run in order,
            // so each later pattern sees the output of the earlier ones.
            result = URLEncoder.encode(result, ResourceStrings.get(cx, R.string.url_encode_charset))
.replaceAll(
                ResourceStrings.get(cx, R.string.uri_escape_pattern_1),ResourceStrings.get(cx, R.string.uri_escape_replacement_1))
.replaceAll(ResourceStrings.get(cx, R.string.uri_escape_pattern_2),ResourceStrings.get(cx, R.string.uri_escape_replacement_2))
.replaceAll(ResourceStrings.get(cx, R.string.uri_escape_pattern_3),ResourceStrings.get(cx, R.string.uri_escape_replacement_3))
.replaceAll(ResourceStrings.get(cx, R.string.uri_escape_pattern_4),ResourceStrings.get(cx, R.string.uri_escape_replacement_4))
.replaceAll(ResourceStrings.get(cx, R.string.uri_escape_pattern_5),ResourceStrings.get(cx, R.string.uri_escape_replacement_5))
.replaceAll(ResourceStrings.get(cx, R.string.uri_escape_pattern_6),ResourceStrings.get(cx, R.string.uri_escape_replacement_6));
        }
        catch (UnsupportedEncodingException ignore) {
        }
        return result;
    }

    public static String fixGarbledEncoding(String input) {
        if (input == null) {
            return null;
        }

        boolean needsFix = false;
        int length = input.length();
        for (int i = 0; i < length; i++) {
            final char ch = input.charAt(i);
            // Pure ASCII input is returned as is, because windows-1252 and UTF-8 agree on those
            // bytes and there is nothing to repair.
            if (ch > 0x7F) {
                needsFix = true;
                break;
            }
        }

        if (!needsFix) {
            return input;
        }

        try {
            CharsetEncoder encoder = CP1252_ENCODER.get();
            if (encoder.canEncode(input)) {
                byte[] bytes = input.getBytes(CP1252);
                // The text is turned back into its windows-1252 bytes and those bytes are read as
                // UTF-8. For example, "Ã©" gives the bytes C3 A9, which decode to "é". If the
                // result contains U+FFFD, the bytes were not valid UTF-8, so the input is kept.
                String fixed = new String(bytes, StandardCharsets.UTF_8);
                if (!fixed.equals(input) && !fixed.contains("\uFFFD")) {
                    return fixed;
                }
            }
        }
        catch (Exception ignore) {
        }

        return input;
    }
}
