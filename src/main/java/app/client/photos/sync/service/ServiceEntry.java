package app.client.photos.sync.service;

/**
 * A print service found at a provider: its texts and pages, and its upload sessions.
 */
public interface ServiceEntry
{
	String getName();
	/** The key that tells services apart; the same as getId(). */
	String getKey();
	String getId();
	String getLanguage();
	/** The service's sign-up page. */
	String getUrl();
	String getLostPasswordUrl();
	boolean usesEmailLogin();
	/** False when the service creates upload sessions without credentials. */
	boolean isLoginRequired();
	LoginResult login(String login, String password) throws LoginException;
	/** Confirms the uploaded session at the service; true when it is accepted. */
	boolean checkSession(LoginResult loginResult);
	/** Cancels the session at the service. */
	void cancelOrder(LoginResult loginResult);
	/** Opens the service's order page for the session in the browser. */
	void openSession(LoginResult loginResult);
}
