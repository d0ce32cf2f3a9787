package app.service.request;

/**
 * Asks the account service for the details of a checked account.
 */
public class ProfileDetailsRequest {
    private String[] params;

    public ProfileDetailsRequest(String seedA, String seedB) {
        params = new String[] {"seed_a", seedA, "seed_b", seedB};
    }

    /** Sends the request; a service that cannot be reached gives a non-OK code. */
    public ProfileDetailsResponse send() {
        return new ProfileDetailsResponse(ServiceResult.post("details", params));
    }
}
