/*
 * Runs one UI part on its own, chosen by the first command-line argument, and serves as the data
 * source and listener that part asks for. "setup" readies the Kernel and opens the signup dialog.
 * "pages" opens a ContentDialog over the given files. "news" shows an ItemCard for a feed URL, and
 * any other value shows a DetailsPanel. Labels and button texts are read through Messages, and
 * changes are printed to standard output.
 */
package app.ui;

import java.awt.BorderLayout;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import base.util.i18n.Messages;
import app.boot.Kernel;
import app.boot.LicenseDialog;
import app.boot.LoginCallback;
import app.boot.LoginTexts;
import app.gui.Icons;
import app.ui.card.ItemCard;
import app.ui.form.DetailsLabels;
import app.ui.form.DetailsListener;
import app.ui.form.DetailsPanel;
import app.ui.preview.ContentDialog;
import app.ui.preview.DialogContent;
import app.ui.setup.SignupDialog;
import ui.wizard.CountryList;

/**
 * The example of the parts made for a caller, doing the caller's part: the argument names the part,
 * news <feed URL> | pages <page file>... | address | setup.
 */
public class PartsExample implements DialogContent, DetailsLabels, DetailsListener {
    /**
     * The page file paths from the command line; set only in "pages" mode, so the page getters
     * rely on that mode having run.
     */
    private String[] pages;
    /**
     * The option state the ContentDialog reads and sets; it starts false and is kept only in
     * memory.
     */
    private boolean option;

    public static void main(final String[] args) {
        // At least one argument is needed; "setup" is handled here, off the event thread, because
        // it drives the Kernel first and may end the process.
        if (args[0].equals("setup")) {
            // readies the program as Kernel does, as far as LoginTexts and LoginCallback need
            Kernel kernel = Kernel.getInstance();
            if (kernel.licenseState() != Kernel.LICENSE_ACCEPTED) {
                // Initialization and the license dialog run only when the license is not yet
                // accepted; a declined license exits with status 0.
                kernel.initialize();
                if (!new LicenseDialog().isAccepted()) {
                    System.exit(0);
                }
                kernel.acceptLicense();
            }
            // The profile store is readied before the GUI thread starts; the callback it returns
            // is shared by the login texts and the signup dialog.
            kernel.initProfileStore();
            final LoginCallback callback = kernel.startGuiThread();
            SwingUtilities.invokeLater(() -> new SignupDialog(null, SignupDialog.WIDTH, new LoginTexts(callback), callback).display());
        } else {
            // Every other part is built on the event dispatch thread.
            SwingUtilities.invokeLater(() -> new PartsExample().show(args));
        }
    }

    private void show(String[] args) {
        if (args[0].equals("pages")) {
            // Every argument after "pages" is a page file; "pages a.html b.html" gives two pages,
            // indices 0 and 1.
            pages = Arrays.copyOfRange(args, 1, args.length);
            new ContentDialog(null, this).setVisible(true);
            return;
        }
        JFrame frame = new JFrame(args[0]);
        ((JComponent) frame.getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // "news" needs a second argument, the feed URL; any other value here, such as "address",
        // gets the details form with this object as both labels and listener.
        frame.add(args[0].equals("news") ? new ItemCard(args[1], 300, 5) : new DetailsPanel(this, this), BorderLayout.NORTH);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(360, 400);
        frame.setVisible(true);
    }

    /**
     * Looks up a localized text by key; every label and button text below goes through it.
     */
    private static String text(String key) {
        return Messages.getInstance().getText(key);
    }

    public void detailsChanged(DetailsPanel panel) {
        // Prints, on each change, whether the form is complete and all seven values, the country
        // last.
        System.out.println("complete " + panel.isComplete() + ": " + panel.getFirstValue() + " | " + panel.getSecondValue() + " | " + panel.getThirdValue() + " | " + panel.getFourthValue() + " | " + panel.getFifthValue() + " | " + panel.getSixthValue() + " | " + panel.getCountry2());
    }

    public String getFirstLabel() {
        return text("koffeeware.your_first_name");
    }

    public String getSecondLabel() {
        return text("koffeeware.your_last_name");
    }

    public String getThirdLabel() {
        return text("example.street");
    }

    public String getFourthLabel() {
        return text("example.street2");
    }

    public String getFifthLabel() {
        return text("example.postcode");
    }

    public String getSixthLabel() {
        return text("example.city");
    }

    public String getCountryLabel() {
        return text("example.country");
    }

    public Vector getCountries() {
        return CountryList.getCountryList();
    }

    public int getPageCount() {
        return pages.length;
    }

    public URL getPageUrl(int index) {
        try {
            // A relative path is resolved against the working directory before it becomes a file:
            // URL.
            return new File(pages[index]).toURI().toURL();
        } catch (Exception x) {
            // The failure is rethrown with the page path as its message, so the caller sees which
            // page failed.
            throw new IllegalArgumentException(pages[index], x);
        }
    }

    public String getTitle() {
        return text("example.pages_title");
    }

    public Icon getImage() {
        return Icons.getInstance().getIcon("logo", 48);
    }

    public String getOptionText() {
        return text("example.pages_option");
    }

    public boolean isOptionSelected() {
        return option;
    }

    public void setOptionSelected(boolean selected) {
        option = selected;
        System.out.println(getOptionText() + ": " + selected);
    }

    public String getPreviousText() {
        return text("example.previous");
    }

    public Icon getPreviousIcon() {
        // No icons are supplied for the previous, next and close buttons, only their texts.
        return null;
    }

    public String getNextText() {
        return text("example.next");
    }

    public Icon getNextIcon() {
        return null;
    }

    public String getCloseText() {
        return text("koffeeware.close");
    }

    public Icon getCloseIcon() {
        return null;
    }
}
