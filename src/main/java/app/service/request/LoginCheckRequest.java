package app.service.request;

/**
 * Checks a login at the account service with the digest of its token and password hash.
 */
public class LoginCheckRequest {
    private String[] params;

    public LoginCheckRequest(String login, String token, String digest) {
        params = new String[] {"login", login, "token", token, "digest", digest};
    }

    /** Sends the request; a service that cannot be reached gives a non-OK code. */
    public AccountInfo send() {
        return new AccountInfo(ServiceResult.post("check", params));
    }
}
