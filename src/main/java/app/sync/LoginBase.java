package app.sync;

import app.client.photos.sync.service.ServiceEntry;

/**
 * A print service as the provider's service list describes it; the values are taken by position, as ProviderCatalog
 * passes them, and those that nothing reads (logo, home, conditions and price-list pages) are not kept.
 */
public abstract class LoginBase implements ServiceEntry
{
	private String providerId, serviceId, name, language;
	private boolean emailLogin, loginRequired;
	private String signupUrl, lostPasswordUrl, loginUrl, completeUrl, cancelUrl, enterUrl;

	protected LoginBase(String providerId, String serviceId, String name, String language, String logoUrl, String homeUrl, String conditionsUrl, String pricelistUrl, boolean emailLogin, String signupUrl, String lostPasswordUrl, boolean loginRequired, String loginUrl, String completeUrl, String cancelUrl, String enterUrl)
	{
		this.providerId = providerId;
		this.serviceId = serviceId;
		this.name = name;
		this.language = language;
		this.emailLogin = emailLogin;
		this.signupUrl = signupUrl;
		this.lostPasswordUrl = lostPasswordUrl;
		this.loginRequired = loginRequired;
		this.loginUrl = loginUrl;
		this.completeUrl = completeUrl;
		this.cancelUrl = cancelUrl;
		this.enterUrl = enterUrl;
	}

	public String getName()
	{
		return name;
	}

	public String getKey()
	{
		return getId();
	}

	/** The provider's id and the service's name, which together tell a service apart. */
	public String getId()
	{
		return providerId + "_" + serviceId;
	}

	public String getLanguage()
	{
		return language;
	}

	public String getUrl()
	{
		return signupUrl;
	}

	public String getLostPasswordUrl()
	{
		return lostPasswordUrl;
	}

	public boolean usesEmailLogin()
	{
		return emailLogin;
	}

	public boolean isLoginRequired()
	{
		return loginRequired;
	}

	protected String getLoginUrl()
	{
		return loginUrl;
	}

	protected String getCompleteUrl()
	{
		return completeUrl;
	}

	protected String getCancelUrl()
	{
		return cancelUrl;
	}

	protected String getEnterUrl()
	{
		return enterUrl;
	}
}
