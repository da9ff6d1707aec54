/*
 * Static helpers for a named MessageDigest over a byte array, lowercase hex rendering, and reading
 * a whole stream into a string. An unknown algorithm name surfaces as an unchecked
 * IllegalArgumentException rather than the checked NoSuchAlgorithmException.
 */
package com.obdania.fontaine.sign;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtils {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private DigestUtils() {
    }

    public static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("unsupported digest algorithm: " + algorithm, e);
        }
    }

    /**
     * @return lowercase hex of the bytes
     */
    public static String bytesToHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each byte gives two chars, high nibble first. Masking after the shift drops the sign
            // extension, so byte -1 becomes "ff" and 0x0A becomes "0a".
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
            chars[i * 2 + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(chars);
    }

    /**
     * Reads the stream to its end, leaving it open.
     *
     * @return the content, "" for a null stream
     */
    public static String copyToString(InputStream in, Charset charset) throws IOException {
        if (in == null) {
            return "";
        }
        return new String(in.readAllBytes(), charset);
    }
}
