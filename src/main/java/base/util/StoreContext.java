package base.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The keyed digest of the login check; the account service computes the same.
 */
public class StoreContext {
    /** Returns the HMAC-SHA256 of the data keyed with the key, in hex, or null when either is null. */
    public static String digest(String data, String key) {
        if ((data == null) || (key == null)) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception x) {
            return null;
        }
    }
}
