package app.client.core.remote.printservice;

import java.util.Locale;
import java.util.Vector;

import javax.swing.SwingUtilities;

import app.client.photos.sync.service.ProviderListener;
import app.client.photos.sync.service.ServiceEntry;
import app.sync.session.KpsiProvider;

/**
 * The print services of every provider, searched through the provider list and handed to the listeners.
 */
public class ServiceRegistry implements ProviderListener
{
	private static ServiceRegistry instance;
	private Vector listeners = new Vector();
	private KpsiProvider provider = new KpsiProvider();

	private ServiceRegistry()
	{
		provider.setListener(this);
	}

	public static synchronized ServiceRegistry getInstance()
	{
		if (instance == null)
			instance = new ServiceRegistry();
		return instance;
	}

	public void addListener(ServiceListener listener)
	{
		listeners.addElement(listener);
	}

	/** Searches the services of the locale's country and language. */
	public void refresh(Locale locale)
	{
		provider.loadServices(locale);
	}

	public void onServiceEvent(ServiceEntry service)
	{
		for (int i = 0; i < listeners.size(); i++)
			((ServiceListener) listeners.elementAt(i)).queueService(service);
	}

	/** The listeners show the end of the search on the Swing thread. */
	public void onServiceLoaded()
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				for (int i = 0; i < listeners.size(); i++)
					((ServiceListener) listeners.elementAt(i)).showNoServices();
			}
		});
	}

	public void onServiceFailed()
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				for (int i = 0; i < listeners.size(); i++)
					((ServiceListener) listeners.elementAt(i)).showServerError();
			}
		});
	}
}
