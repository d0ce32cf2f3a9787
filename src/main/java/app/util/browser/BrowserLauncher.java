package app.util.browser;

import java.awt.Desktop;
import java.net.URI;

/**
 * Opens an address in the user's web browser.
 */
public class BrowserLauncher {
    /** Opens the address with the JDK's Desktop, else with xdg-open; a failure is logged. */
    public static void openUrl(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            } else {
                new ProcessBuilder("xdg-open", url).start();
            }
        } catch (Exception x) {
            System.err.println("Browser not opened for " + url + ": " + x);
        }
    }
}
