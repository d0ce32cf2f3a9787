package app.service.request;

/**
 * Asks the account service for a login's prefix, key and a one-time token.
 */
public class FetchRequest {
    private String[] params;

    public FetchRequest(String login) {
        params = new String[] {"login", login};
    }

    /** Sends the request; a service that cannot be reached gives a non-OK code. */
    public FetchResult send() {
        return new FetchResult(ServiceResult.post("fetch", params));
    }
}
