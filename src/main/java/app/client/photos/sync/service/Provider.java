package app.client.photos.sync.service;

import java.util.Locale;

/**
 * A source of print services; loadServices returns at once and reports to the listener.
 */
public interface Provider
{
	void setListener(ProviderListener listener);
	void loadServices(Locale locale);
}
