/*
 * Gives the third seed and the holder's names and e-mail from the root attributes of a details
 * reply; all are null when no reply arrived, so getCode tells whether they are usable.
 */
package app.service.request;

import app.util.xml.XmlElement;

/**
 * The reply to a ProfileDetailsRequest.
 */
public class ProfileDetailsResponse extends ServiceResult {
    ProfileDetailsResponse(XmlElement reply) {
        super(reply);
    }

    public String getSeedC() {
        return get("seed_c");
    }

    public String getFirstName() {
        return get("first_name");
    }

    public String getLastName() {
        return get("last_name");
    }

    public String getEmail() {
        return get("email");
    }
}
