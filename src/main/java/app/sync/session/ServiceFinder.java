/*
 * Fetches a provider's service list on a background thread and reports each entry through
 * addService, then calls notifyLoadFinished.
 */
package app.sync.session;

import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import app.client.photos.sync.service.ProviderBase;
import app.client.photos.sync.service.ServiceEntry;

public class ServiceFinder extends ProviderBase
{
	private String providerId;
	private String serviceListUrl;
	
	private static final Random random = new Random();
	
	public ServiceFinder(String inProviderId, String inServiceListUrl)
	{
		providerId = inProviderId;
		serviceListUrl = inServiceListUrl;
	}

	public String getProviderId()
	{
		return providerId;
	}

	/**
	 * The search runs on its own thread, so this returns at once. Results arrive through
	 * addService and notifyLoadFinished.
	 */
	public void loadServices(final Locale locale)
	{
		new Thread("KPSIServiceFinder for " + providerId)
		{
			public void run()
			{
				findServices(locale);
			}
		}.start();
	}
	
	private void findServices(Locale locale)
	{
		Vector services = ProviderCatalog.fetchServices(serviceListUrl, locale);
		for (int index = 0; index < services.size(); index++)
		{
			try
			{
				// nextInt(500) yields 0 to 499, so each entry waits 20 to 519 ms. An interrupt
				// only cuts that wait short, and the loop goes on.
				Thread.sleep(20 + random.nextInt(500));
			}
			catch (InterruptedException ex)
			{
			}
			
			addService((ServiceEntry) services.elementAt(index));
		}
		
		notifyLoadFinished();
	}
}
