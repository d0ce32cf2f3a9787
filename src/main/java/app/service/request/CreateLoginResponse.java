/*
 * Reads the prefix, salt and two seeds from the root attributes of a create reply; with no reply
 * each is null and getCode gives STATUS_UNAVAILABLE.
 */
package app.service.request;

import app.util.xml.XmlElement;

/**
 * The reply to a CreateLoginRequest.
 */
public class CreateLoginResponse extends ServiceResult {
    CreateLoginResponse(XmlElement reply) {
        super(reply);
    }

    public String getPrefix() {
        return get("prefix");
    }

    public String getSalt() {
        return get("salt");
    }

    public String getSeedA() {
        return get("seed_a");
    }

    public String getSeedB() {
        return get("seed_b");
    }
}
