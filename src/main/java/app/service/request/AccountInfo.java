/*
 * Reads the two seed attributes from the root of a check reply; each gives null when no reply
 * arrived.
 */
package app.service.request;

import app.util.xml.XmlElement;

/**
 * The reply to a LoginCheckRequest.
 */
public class AccountInfo extends ServiceResult {
    AccountInfo(XmlElement reply) {
        super(reply);
    }

    public String getSeedA() {
        return get("seed_a");
    }

    public String getSeedB() {
        return get("seed_b");
    }
}
