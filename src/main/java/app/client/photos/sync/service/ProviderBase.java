package app.client.photos.sync.service;

/**
 * A provider that hands what it finds to its one listener.
 */
public abstract class ProviderBase implements Provider
{
	private ProviderListener listener;

	public void setListener(ProviderListener listener)
	{
		this.listener = listener;
	}

	protected void addService(ServiceEntry service)
	{
		listener.onServiceEvent(service);
	}

	protected void notifyLoadFinished()
	{
		listener.onServiceLoaded();
	}

	protected void notifyLoadFailed()
	{
		listener.onServiceFailed();
	}
}
