/*
 * Gives the prefix, key and token from the root attributes of a fetch reply; each is null when the
 * service could not be reached.
 */
package app.service.request;

import app.util.xml.XmlElement;

/**
 * The reply to a FetchRequest.
 */
public class FetchResult extends ServiceResult {
    FetchResult(XmlElement reply) {
        super(reply);
    }

    public String getPrefix() {
        return get("prefix");
    }

    public String getKey() {
        return get("key");
    }

    public String getToken() {
        return get("token");
    }
}
