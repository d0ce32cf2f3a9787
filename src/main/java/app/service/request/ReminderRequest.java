package app.service.request;

/**
 * Asks the account service to send the password reminder of a login.
 */
public class ReminderRequest {
    private String[] params;

    public ReminderRequest(String login) {
        params = new String[] {"login", login};
    }

    /** Sends the request; a service that cannot be reached gives a non-OK code. */
    public ServiceResult send() {
        return new ServiceResult(ServiceResult.post("reminder", params));
    }
}
