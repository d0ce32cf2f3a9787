package app.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Base64 with the file-name-safe alphabet ('-' and '_'); decoding also accepts '+' and '/'.
 */
public class Base64 {

    /** Encodes the bytes; null gives "". */
    public static String encode(byte[] data) {
        if (data == null) return "";
        return java.util.Base64.getUrlEncoder().encodeToString(data);
    }

    /** Decodes the text; null and "" give an empty array. */
    public static byte[] decode(String text) {
        if (text == null) return new byte[0];
        return java.util.Base64.getUrlDecoder().decode(text.trim().replace('+', '-').replace('/', '_'));
    }

    /** Decodes Base64 text holding UTF-8 text. */
    public static String decodeText(String text) {
        return new String(decode(text), StandardCharsets.UTF_8);
    }

    /** Length of the encoded text of the bytes. */
    public static long encodedLength(byte[] data) {
        return data == null ? 0 : 4L * ((data.length + 2) / 3);
    }

    /** CRC-32 checksum of the bytes; null gives 0. */
    public static long checksum(byte[] data) {
        if (data == null) return 0;
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }
}
