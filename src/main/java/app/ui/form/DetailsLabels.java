package app.ui.form;

import java.util.Vector;

/**
 * The caller's labels and country list for a DetailsPanel.
 */
public interface DetailsLabels {
  String getFirstLabel();

  String getSecondLabel();

  String getThirdLabel();

  /** The label of the one optional field. */
  String getFourthLabel();

  String getFifthLabel();

  String getSixthLabel();

  String getCountryLabel();

  /** The countries to choose from, as Locale objects. */
  Vector getCountries();
}
