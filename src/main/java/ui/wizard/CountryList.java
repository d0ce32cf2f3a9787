package ui.wizard;

import java.util.Locale;
import java.util.Vector;

import base.util.i18n.Messages;

/**
 * Util class to create a Country List.
 * 
 * Also holds the EU and EFTA country codes.
 */
public class CountryList {
    
    /**
     * The list of ISO 2-letter EU country codes.
     */
    public static final java.lang.String[] euCountryCodes = { 
        "AT", "BE", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", 
        "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", 
        "SK", "SI", "ES", "SE", "GB" };
    
    /**
     * The list of ISO 2-letter EFTA country codes.
     */    
    public static final java.lang.String[] eftaCountryCodes = { "CH", "NO" };
    
    /**
     * The EU and EFTA country codes plus the US.
     */
    public static final java.lang.String[] allCountryCodes = new String[
      euCountryCodes.length + eftaCountryCodes.length + 1
    ];
    
    static {
      // Fills allCountryCodes with EU codes, then EFTA codes, then US. The array size has one
      // extra slot for US, so idx ends exactly at its length.
      int idx = 0;
      
      for (int i = 0; i < euCountryCodes.length; i++)  {
        allCountryCodes[idx++] = euCountryCodes[i];        
      } 
      
      for (int i = 0; i < eftaCountryCodes.length; i++)  {
        allCountryCodes[idx++] = eftaCountryCodes[i];        
      } 
      
      // Add America too
      allCountryCodes[idx++] = "US";
    }
    
    /**
     * Obtain a vector of all ISO countries, sorted by display name.
     */
    public static Vector getCountryList() {
      // Insertion sort by display name, quadratic in the number of ISO countries.
      Vector list = new Vector();
      String[] countryCodes = Locale.getISOCountries();
      for (int i = 0; i <  countryCodes.length; i++)  {
       // Only the country part is used. Names are rendered in the Messages locale.
       insertSorted(list, new Locale("en", countryCodes[i])); 
      }
      return list;
    }
    
    /**
     * Insert a Locale object in sorted order within the passed vector.
     */    
    private static void insertSorted(Vector list, Locale l) {
        String countryName = l.getDisplayCountry(Messages.getInstance().getLocale());
        for (int i = 0; i < list.size(); i++) {
            String c = ((Locale)list.elementAt(i)).getDisplayCountry(
                Messages.getInstance().getLocale()
            );
            // Plain String.compareTo, so ordering is by character code, not a locale collator.
            // Equal names keep ISO order.
            if (countryName.compareTo(c) < 0) {
                list.insertElementAt(l, i);
                return;
            }
        }
        list.addElement(l);
    }

}
