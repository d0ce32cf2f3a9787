/*
 * Lets the user pick the country for an order from a combo box of every ISO country, listed by
 * display name from CountryList. The starting choice is the country saved in the current profile
 * under PRINTSERVICE_COUNTRY, or failing that the default locale's country. When the wizard leaves
 * this step, onNavigate builds a Locale from the UI language and the chosen country, hands it to
 * the OrderWizard and saves the country code back to the profile, so the next run preselects it.
 */
package ui.wizard;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Locale;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import app.boot.Kernel;
import base.util.i18n.Messages;
import app.ui.HtmlPane;
import app.client.gui.wizard.WizardControl;
import app.client.gui.wizard.WizardStep;
import app.profile.Profile;

public class CountryPanel extends JPanel implements 
  WizardStep, ItemListener {
    
    private OrderWizard wizard;
    private JComboBox countryBox;

    public CountryPanel(OrderWizard wiz) {
      super();
      wizard = wiz;
      initLayout();
    }
    
    private void initLayout() {
      setBorder(BorderFactory.createTitledBorder(getTitle()));
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      HtmlPane text = new HtmlPane(
        Messages.getInstance().getText("wizard_order.country_text1"), 
        384
      );
      
      text.setAlignmentX(JComponent.LEFT_ALIGNMENT);
      add(text);
      add(Box.createVerticalStrut(10));
      // Caps the row's maximum height at its preferred height so the vertical BoxLayout does not
      // stretch the combo row when the panel is taller than its content.
      JPanel box = new JPanel() {
        public Dimension getMaximumSize() {
          Dimension pd = getPreferredSize();
          Dimension d = super.getMaximumSize();
          return new Dimension(d.width, pd.height);
        }
      };
      
      box.setAlignmentX(JComponent.LEFT_ALIGNMENT);
      box.setLayout(new BoxLayout(box, BoxLayout.X_AXIS));
      add(box);
      
      Vector countryList = loadCountries();
      // Keeps the combo at its preferred size so the horizontal glue added after it takes up the
      // spare width.
      countryBox = new JComboBox(countryList) {
        public Dimension getMaximumSize() {
          return getPreferredSize();
        }
      };
      countryBox.setRenderer(new CountryCellRenderer());
      
      countryBox.addItemListener(this);
      // Falls back to the default locale's country; a non-empty profile setting below overrides
      // it, while an empty string leaves this value in place.
      String defaultCountryCode = Locale.getDefault().getCountry();
      
      Profile currentProfile = Kernel.getInstance().getCurrentProfile();
      
      if (currentProfile != null) {
        String cc = currentProfile.getSettings().getString(
          "PRINTSERVICE_COUNTRY", ""
        );
        if (cc.length() > 0) {
          defaultCountryCode = cc;
        }
      }
      
      // Now try to match the default country code.
      
      for (int i = 0; i < countryList.size(); i++) {
        // Compares the two-letter codes, e.g. a saved "DE" selects the entry for Locale("en",
        // "DE"); if no entry matches, the combo keeps its initial selection.
        Locale c = (Locale)countryList.elementAt(i);
        if (c.getCountry().equals(defaultCountryCode)) {
          countryBox.setSelectedIndex(i);
        }
      }
      
      box.add(Box.createHorizontalStrut(24));
      box.add(countryBox);
      box.add(Box.createHorizontalGlue());

      add(Box.createVerticalGlue());
    }

    private Vector loadCountries() {
      return CountryList.getCountryList();
    }

    public String getTitle() {
      return Messages.getInstance().getText("wizard_order.country_steptitle");
    }
    
    public JPanel getPanel() {
      return this;
    }
    
    public void onNavigate(boolean shown, WizardControl control) {
      if (!shown) {
        // Pairs the current UI language with the chosen country, e.g. language "fr" and selection
        // "CH" give fr_CH; this runs only when the step is being left.
        Locale l = new Locale(
          Messages.getInstance().getLocale().getLanguage(), 
          ((Locale)countryBox.getSelectedItem()).getCountry()
        );
        wizard.setCountryLocale(l);
        
        // Save preference in profile
        Profile currentProfile = Kernel.getInstance().getCurrentProfile();
        if (currentProfile != null) {
          // Written only when a profile exists; it is the same key read in initLayout, so the
          // choice is restored on the next visit.
          currentProfile.getSettings().setString(
            "PRINTSERVICE_COUNTRY", l.getCountry()
          );        
        }
       
      }
      else {
        // A country is always selected in the combo, so Next can be enabled as soon as the step is
        // shown.
        control.setNextEnabled(true);
      }
    }
    
    /**
     * Registered on the combo in initLayout but takes no action; the selection is read only in
     * onNavigate.
     */
    public void itemStateChanged(ItemEvent event) {
    }

    /**
     * Draws each Locale entry as its country name in the UI language, using the list's own colours
     * for selected and unselected rows.
     */
    class CountryCellRenderer extends JLabel implements ListCellRenderer {
        public CountryCellRenderer() {
            setOpaque(true);
        }
        
        public Component getListCellRendererComponent(
                        JList list, 
                        Object value, 
                        int index, 
                        boolean isSelected, 
                        boolean cellHasFocus) {
                            
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());   
            }
            else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            
            Locale locale = (Locale)value;
            
            setText(locale.getDisplayCountry(Messages.getInstance().getLocale()));
            
            return this;
        }
    }
  }
