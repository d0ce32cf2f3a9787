/*
 * Checks DetailsPanel without resource files. A proxy answers DetailsLabels.getCountries with the
 * real country list and every other method with its own name. A counter stands in for the change
 * listener. The test fills the panel's first six text fields in component order, leaving the
 * fourth empty, and expects the panel to be complete. Clearing the fifth must make it incomplete.
 * It also checks that a country code set on the panel is given back.
 */
package app.ui.form;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.Test;

import ui.wizard.CountryList;

/** The address form: the fields it needs, its change reports and its country code. */
public class DetailsPanelTest {
    private int changes;

    @Test
    public void completeWithoutFourthFieldAndGivesCountryCode() {
        DetailsLabels labels = (DetailsLabels) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {DetailsLabels.class},
            (proxy, m, args) -> m.getName().equals("getCountries") ? CountryList.getCountryList() : m.getName());
        DetailsPanel panel = new DetailsPanel(labels, p -> changes++);
        List<JTextField> fields = new ArrayList<>();
        fields(panel, fields);
        // Index 3 is the fourth field, which gets an empty text. The test thereby shows it is not
        // required for isComplete.
        for (int i = 0; i < 6; i++) {
            fields.get(i).setText(i == 3 ? "" : "x" + i);
        }
        assertTrue(panel.isComplete());
        assertEquals("x5", panel.getSixthValue());
        fields.get(4).setText("");
        assertFalse(panel.isComplete());
        // Six reports are expected: five non-empty fills and one clearing. Setting the already
        // empty fourth field to "" is not counted.
        assertEquals(6, changes);
        panel.setCountry("DE");
        assertEquals("DE", panel.getCountry2());
    }

    private static void fields(Container c, List<JTextField> fields) {
        for (Component child : c.getComponents()) {
            if (child instanceof JTextField) {
                fields.add((JTextField) child);
            } else if (child instanceof Container) {
                fields((Container) child, fields);
            }
        }
    }
}
