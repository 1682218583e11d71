/*
 * Static string helpers: an MD5 hex digest, random strings drawn from digits and letters through
 * one shared SecureRandom, and masking for logs.
 */
package lu.torrarix.foza.SleepyFox;

import java.security.MessageDigest;
import java.security.SecureRandom;

public class StringHelper {
    public static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public static final SecureRandom random = new SecureRandom();

    /** MD5 of the text, as 32 lower-case hex digits; null for null. */
    public static String hash(String text) {
        if (text == null) return null;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // %02x keeps leading zeros, so each of the 16 digest bytes yields two digits; byte
                // 0x0a gives "0a", not "a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static String randomString(int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // Each character is one of the 62 in CHARS. A length of zero or less yields an empty
            // string.
            text.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return text.toString();
    }

    /** Keeps the first keep characters and stars the rest, for logs. */
    public static String mask(String text, int keep) {
        // Text no longer than keep comes back unchanged: mask("abc", 5) is "abc", while
        // mask("abcdef", 2) is "ab****".
        if (text == null || text.length() <= keep) return text;
        StringBuilder masked = new StringBuilder(text.substring(0, keep));
        for (int i = keep; i < text.length(); i++) masked.append('*');
        return masked.toString();
    }
}
