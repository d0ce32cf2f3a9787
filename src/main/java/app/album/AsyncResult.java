/*
 * Opens a user session from a login and password and carries result, error and confirmation values
 * between threads. openSession first looks up a group id for the login. If there is none, or the
 * session cannot be built from it, it derives an id from login and password and uses that id only
 * when the service contains it. It returns null when both fail, and in that case the session field
 * keeps its earlier value. Each setter stores its value and sets its flag under this object's
 * lock, then calls notify, which wakes one thread waiting on this object.
 */
package app.album;

import app.album.store.UserStore;
import app.store.DatabaseSet;
import app.util.crypto.CryptoUtil;

public class AsyncResult
{
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_BUSY = 1;
	public static final int STATUS_DONE = 2;
	public static final int STATUS_FAILED = 3;

	public static final int KIND_NONE = 0;
	public static final int KIND_ALBUM = 1;
	public static final int KIND_PHOTO = 2;
	public static final int KIND_WEB = 3;
	
	private DatabaseSet service;
	private UserSession session;
	
	private String resultMessage;
	private int resultCode;
	private boolean hasResult;
	
	private String errorMessage;
	private int errorCode;
	private boolean hasError;
	
	private boolean confirmed;
	private boolean hasConfirmed;

	
	public AsyncResult(DatabaseSet service)
	{
		this.service = service;
	}
	
	public UserSession getSession()
	{
		return session;
	}
	
	public UserSession openSession(String login, char[] password)
	{
		String userId = UserStore.getInstance().findGroupId(login);
		try
		{
			if (userId != null)
			{
				session = new UserSession(service, userId, login, password);
				return session;
			}
		}
		catch (Exception ex)
		{
		}
		
		try
		{
			userId = CryptoUtil.deriveUserId(login, password);
			if (service.contains(userId))
			{
				session = new UserSession(service, userId, login, password);
				return session;
			}
		}
		catch (Exception ex)
		{
		}
		
		return null;
	}
	
	
	public void setError(int errorCode, String errorMessage)
	{
		synchronized (this)
		{
			this.errorMessage = errorMessage;
			this.errorCode = errorCode;
			this.hasError = true;
			notify();
		}
	}
	
	public void setResult(int resultCode, String resultMessage)
	{
		synchronized (this)
		{
			this.resultMessage = resultMessage;
			this.resultCode = resultCode;
			this.hasResult = true;
			notify();
		}
	}
	
	public void setConfirmed(boolean confirmed)
	{
		synchronized (this)
		{
			this.confirmed = confirmed;
			this.hasConfirmed = true;
			notify();
		}
	}
}
