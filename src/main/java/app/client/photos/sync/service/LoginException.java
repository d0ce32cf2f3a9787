package app.client.photos.sync.service;

/**
 * A refused login at a print service: 1 = server or other error, 2 = unknown login, 3 = wrong password.
 */
public class LoginException extends Exception
{
	private int code;

	public LoginException(int code)
	{
		super("Login refused, code " + code);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
