package app.client.core.remote.printservice;

import app.client.photos.sync.service.ServiceEntry;

/**
 * Receives the print services found for a locale.
 */
public interface ServiceListener
{
	void queueService(ServiceEntry service);
	/** The search is over; called also when services were found. */
	void showNoServices();
	void showServerError();
}
