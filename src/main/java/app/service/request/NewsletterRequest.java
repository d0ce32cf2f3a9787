package app.service.request;

/**
 * Subscribes an e-mail address to a newsletter list at the account service.
 */
public class NewsletterRequest {
    private String[] params;

    public NewsletterRequest(String email, String country, String language, String listId) {
        params = new String[] {"email", email, "country", country, "language", language, "list", listId};
    }

    /** Sends the request; a service that cannot be reached gives a non-OK code. */
    public ServiceResult send() {
        return new ServiceResult(ServiceResult.post("newsletter", params));
    }
}
