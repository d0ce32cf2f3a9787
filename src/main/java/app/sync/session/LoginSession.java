package app.sync.session;

import java.net.URLEncoder;

import app.sync.LoginBase;
import app.client.photos.sync.service.LoginException;
import app.client.photos.sync.service.LoginResult;
import app.util.browser.BrowserLauncher;

/**
 * Logs in through ProviderCatalog and keeps the login and password so that checkSession and
 * openSession can use them later.
 */
public class LoginSession extends LoginBase
{
	private LoginResult loginResult;

	private String login;
	private String password;
	
	
	public LoginSession(String providerId, String serviceId, String name, String language, String logoUrl, String homeUrl, String conditionsUrl, String pricelistUrl, boolean emailLogin, String signupUrl, String lostPasswordUrl, boolean loginRequired, String loginUrl, String completeUrl, String cancelUrl, String enterUrl)
	{
		super(providerId, serviceId, name, language, logoUrl, homeUrl, conditionsUrl, pricelistUrl, emailLogin, signupUrl, lostPasswordUrl, loginRequired, loginUrl, completeUrl, cancelUrl, enterUrl);
	}
	
	/**
	 * Check user authentication and retrieve session ticket.
	 * @param login The username.
	 * @param password The password.
	 * @return The session of the authenticated user.
	 * @throws LoginException If the user could not be authenticated.
	 */
	public LoginResult login(String login, String password) throws LoginException
	{
		// These are stored before the call, so they stay set even when the login below is refused.
		this.login = login;
		this.password = password;
		
		loginResult = ProviderCatalog.loginSession(getLoginUrl(), login, password);
		// A null result means the login was refused and is reported as a LoginException with code
		// 1.
		if (loginResult == null)
			throw new LoginException(1);
		return loginResult;
	}
	
	/**
	 * Checks the session against the completion URL.
	 * Without such a URL the session is accepted.
	 */
	public boolean checkSession(LoginResult loginResult)
	{
		String completeUrl = getCompleteUrl();
		// A blank or whitespace-only URL counts as no URL, so no server call is made.
		if (completeUrl == null || completeUrl.trim().length() == 0)
			return true;
		return ProviderCatalog.completeUploadSession(completeUrl, login, password, loginResult.getSessionId());
	}
	
	/**
	 * Cancels the session at the cancel URL.
	 */
	public void cancelOrder(LoginResult loginResult)
	{
		ProviderCatalog.cancelUploadSession(getCancelUrl(), login, password, loginResult.getSessionId());
	}
	
	/**
	 * Opens the enter URL in the browser with login, password and session filled in.
	 */
	public void openSession(LoginResult loginResult)
	{
		String enterUrl = getEnterUrl();
		if (login != null)
		{
			// URL-encoding leaves no '$' or '\' in the value, which replaceAll would otherwise
			// read as group references. If the value is null or encoding fails, the placeholder
			// stays in the URL.
			try { enterUrl = enterUrl.replaceAll("%LOGIN%", URLEncoder.encode(login, "UTF-8")); } catch (Exception ex) {}
		}
		if (password != null)
		{
			try { enterUrl = enterUrl.replaceAll("%PASSWORD%", URLEncoder.encode(password, "UTF-8")); } catch (Exception ex) {}
		}
		enterUrl = enterUrl.replaceAll("%SESSION%", loginResult.getSessionId()); 
		BrowserLauncher.openUrl(enterUrl);
	}
}
