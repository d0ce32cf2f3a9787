/*
 * Collects print services from every provider in the configured provider list, loading them on a
 * background thread and reporting when all providers have answered. fetchServices registers this
 * object as listener on each provider and counts the providers in pendingCount. Every loaded or
 * failed callback decrements the count, and reaching zero calls notifyLoadFinished. A list that
 * can't be fetched reports a load failure, and an empty list finishes at once.
 */
package app.sync.session;

import java.util.Locale;
import java.util.Vector;

import app.client.photos.sync.service.Provider;
import app.client.photos.sync.service.ProviderBase;
import app.client.photos.sync.service.ProviderListener;
import app.client.photos.sync.service.ServiceEntry;
import base.util.AppConfig;

public class KpsiProvider extends ProviderBase implements ProviderListener {

   private int pendingCount;

   public KpsiProvider() {
   }

   public String getProviderName() {
      return "KPSI";
   }

   public void loadServices(final Locale locale) {
      Thread managerThread = new Thread("KPSIProviderManager") {
         public void run() {
            fetchServices(locale);
         }
      };
      managerThread.start();
   }

   private void fetchServices(Locale locale) {
      // The provider list URL comes from the print.service.providers property, with a built-in
      // default.
      Vector providers = ProviderCatalog.fetchProviders(AppConfig.getInstance().getProperties().getProperty("print.service.providers", "http://print.services.example/providers.php"));
      if (providers == null) {
         notifyLoadFailed();
         return;
      }
      pendingCount = 0;
      for (int i=0; i<providers.size(); i++) {
         Provider provider = (Provider)providers.elementAt(i);
         provider.setListener(this);
         pendingCount++;
         provider.loadServices(locale);
      }
      if (providers.size() == 0) {
         notifyLoadFinished();
      }
   }

   public void onServiceEvent(ServiceEntry service) {
      addService(service);
   }

   public void onServiceLoaded() {
      // A failed provider counts as answered, the same as a loaded one, so one failure does not
      // stall completion.
      pendingCount--;
      if (pendingCount == 0) {
         notifyLoadFinished();
      }
   }

   public void onServiceFailed() {
      pendingCount--;
      if (pendingCount == 0) {
         notifyLoadFinished();
      }
   }
}
