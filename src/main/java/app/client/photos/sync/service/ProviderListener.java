package app.client.photos.sync.service;

/**
 * Receives the services a provider finds, then one "loaded" or "failed".
 */
public interface ProviderListener
{
	void onServiceEvent(ServiceEntry service);
	void onServiceLoaded();
	void onServiceFailed();
}
