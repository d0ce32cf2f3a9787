/*
 * Collects six text values and a country in a form whose labels and country list come from the
 * DetailsLabels owner. buildForm stacks the rows vertically: the first and second fields side by
 * side, the third and fourth on rows of their own, the fifth and sixth side by side, then the
 * country label and combo. Every field reports edits through onFieldChanged, which forwards them
 * to the DetailsListener as a change of the whole panel. Countries are held as Locale items, shown
 * by their display name and set or read by their country code.
 */
package app.ui.form;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import app.ui.FieldListener;
import app.ui.FormField;

public class DetailsPanel extends JPanel implements FieldListener {

  private DetailsLabels owner;
  private DetailsListener listener;

  private FormField firstField;
  private FormField secondField;
  private FormField thirdField;
  private FormField fourthField;
  private FormField fifthField;
  private FormField sixthField;

  private JLabel label;

  private JComboBox localeCombo;

  public DetailsPanel(DetailsLabels owner, DetailsListener listener) {

    this.owner = owner;
    this.listener = listener;

    setOpaque(false);

    buildForm();
  }

  private void buildForm() {

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    JPanel panel1 = new JPanel();
    panel1.setOpaque(false);
    panel1.setLayout(new BoxLayout(panel1, BoxLayout.X_AXIS));
    panel1.setAlignmentX(0.0f);

    firstField = new FormField(owner.getFirstLabel(), "", this);
    panel1.add(firstField);
    panel1.add(Box.createHorizontalStrut(10));
    secondField = new FormField(owner.getSecondLabel(), "", this);
    panel1.add(secondField);
    add(panel1);

    thirdField = new FormField(owner.getThirdLabel(), "", this);
    thirdField.setAlignmentX(0.0f);
    add(thirdField);

    fourthField = new FormField(owner.getFourthLabel(), "", this);
    fourthField.setAlignmentX(0.0f);
    add(fourthField);

    JPanel panel2 = new JPanel();
    panel2.setOpaque(false);
    panel2.setLayout(new BoxLayout(panel2, BoxLayout.X_AXIS));
    panel2.setAlignmentX(0.0f);

    fifthField = new FormField(owner.getFifthLabel(), "", this);
    panel2.add(fifthField);
    panel2.add(Box.createHorizontalStrut(10));
    sixthField = new FormField(owner.getSixthLabel(), "", this);
    panel2.add(sixthField);
    add(panel2);

    JPanel panel3 = new JPanel();
    panel3.setOpaque(false);
    panel3.setLayout(new BoxLayout(panel3, BoxLayout.Y_AXIS));
    panel3.setAlignmentX(0.0f);

    label = new JLabel(owner.getCountryLabel());
    label.setAlignmentX(0.0f);
    panel3.add(label);

    // Capping the maximum size at the preferred size keeps the vertical BoxLayout from stretching
    // the combo across the full width of the panel.
    this.localeCombo = new JComboBox(owner.getCountries()) {
      public Dimension getMaximumSize() {
        return super.getPreferredSize();
      }
    };
    localeCombo.setAlignmentX(0.0f);
    localeCombo.setRenderer(new CountryRenderer());
    panel3.add(localeCombo);

    add(panel3);
  }

  /**
   * The changed field is not passed on, so the listener gets the whole panel and must read the
   * values back through the getters. With a null listener, changes are ignored.
   */
  public void onFieldChanged(FormField field) {
    if (listener != null) {
      listener.detailsChanged(this);
    }
  }

  /**
   * A value counts as missing only when its length is zero, so whitespace such as "  " passes. The
   * fourth field and the country selection are not checked.
   */
  public boolean isComplete() {

    if (firstField.getValue().length() == 0) {
      return false;
    }

    if (secondField.getValue().length() == 0) {
      return false;
    }

    if (thirdField.getValue().length() == 0) {
      return false;
    }

    // the fourth field is optional

    if (fifthField.getValue().length() == 0) {
      return false;
    }

    if (sixthField.getValue().length() == 0) {
      return false;
    }

    return true;
  }

  public void setFirstValue(String value) {
    firstField.setValue(value);
  }

  public void setSecondValue(String value) {
    secondField.setValue(value);
  }

  /**
   * Matches value against each item's Locale.getCountry code, e.g. "FR", and selects the first
   * match. The comparison is case-sensitive, and when nothing matches, including a null value, the
   * current selection stays.
   */
  public void setCountry(String value) {
    for (int i = 0; i < localeCombo.getItemCount(); i++) {
      Locale locale = (Locale) localeCombo.getItemAt(i);
      if (locale.getCountry().equals(value)) {
        localeCombo.setSelectedIndex(i);
        return;
      }
    }
  }

  public String getFirstValue() {
    return firstField.getValue();
  }

  public String getSecondValue() {
    return secondField.getValue();
  }

  public String getThirdValue() {
    return thirdField.getValue();
  }

  public String getFourthValue() {
    return fourthField.getValue();
  }

  public String getFifthValue() {
    return fifthField.getValue();
  }

  public String getSixthValue() {
    return sixthField.getValue();
  }

  /**
   * Returns the selected Locale's country code. A selection must exist, since a null item fails at
   * getCountry.
   */
  public String getCountry2() {
    Locale locale = (Locale) localeCombo.getSelectedItem();
    return locale.getCountry();
  }

  /**
   * One label instance is reused for every cell. It is opaque so that the selection and list
   * backgrounds it sets are painted.
   */
  class CountryRenderer extends JLabel implements ListCellRenderer {

    public CountryRenderer() {
      setOpaque(true);
    }

    public Component getListCellRendererComponent(JList list, Object value,
        int index, boolean isSelected, boolean cellHasFocus) {

      if (isSelected) {
        setBackground(list.getSelectionBackground());
        setForeground(list.getSelectionForeground());
      } else {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
      }

      Locale locale = (Locale) value;
      // The name is localized to the default locale, so a Locale with country "DE" shows as
      // "Germany" under an English default.
      setText(locale.getDisplayCountry(Locale.getDefault()));

      return this;
    }
  }
}
