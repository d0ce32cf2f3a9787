package app.service.request;

/**
 * Creates an account at the account service.
 */
public class CreateLoginRequest {
    private String[] params;

    public CreateLoginRequest(String login, String password, String firstName, String lastName, String email) {
        params = new String[] {"login", login, "password", password, "first_name", firstName, "last_name", lastName, "email", email};
    }

    /** Sends the request; a service that cannot be reached gives a non-OK code. */
    public CreateLoginResponse send() {
        return new CreateLoginResponse(ServiceResult.post("create", params));
    }
}
