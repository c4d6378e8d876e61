/*
 * Stand-in for the maker's Base64 codec, which no registry serves. It keeps only the members that
 * this library calls and hands on to java.util.Base64.
 */
package org.braledex.util.encode;

/**
 * Base64 with the standard alphabet and "=" padding.
 */
public class Base64 {

    /**
     * Encodes bytes.
     *
     * @param bytes Bytes to encode.
     *
     * @return Base64 text, padded with "=".
     */
    public static String encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Decodes Base64 text.
     *
     * @param encoded Base64 text, padded with "=".
     *
     * @return The decoded bytes.
     *
     * @throws IllegalArgumentException When the text is not valid Base64.
     */
    public static byte[] decode(String encoded) {
        return java.util.Base64.getDecoder().decode(encoded);
    }
}
