package app.store;

import java.nio.charset.StandardCharsets;

/**
 * UTF-8 encoding of texts.
 */
public class Utf8Bytes {
	public static byte[] toBytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
