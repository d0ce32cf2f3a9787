/*
 * Drives ContentDialog over a proxied DialogContent with three pages. The proxy records in page
 * the index last passed to getPageUrl and keeps the option flag in option. Other String methods
 * return their own name, so the option control's text is "getOptionText" and click can find it.
 * The test runs inside one invokeAndWait. It pages forward and back three times each, toggles the
 * option twice and closes the dialog.
 */
package app.ui.preview;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The paged dialog over content that records the page asked for and the option written back. */
public class ContentDialogTest {
    /**
     * Stays -1 until the dialog first asks for a page URL. The test reads the start page only
     * after setVisible.
     */
    private int page = -1;
    /**
     * Starts true, so the first click on the option control must write false.
     */
    private boolean option = true;

    @Test
    public void pagesWrapBothWaysAndOptionIsWrittenBack() throws Exception {
        DialogContent content = (DialogContent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {DialogContent.class}, (proxy, m, args) -> {
            switch (m.getName()) {
            case "getPageCount":
                return 3;
            case "getPageUrl":
                page = (Integer) args[0];
                // The file does not exist; only the index recorded in page is checked.
                return new URL("file:/nowhere/page" + page + ".html");
            case "isOptionSelected":
                return option;
            case "setOptionSelected":
                option = (Boolean) args[0];
                return null;
            default:
                return m.getReturnType() == String.class ? m.getName() : null;
            }
        });
        SwingUtilities.invokeAndWait(() -> {
            ContentDialog dialog = new ContentDialog(null, content);
            dialog.setVisible(true);
            // The start page is taken from the dialog rather than assumed to be 0, so wrap-around
            // is checked relative to it.
            int start = page;
            for (int i = 1; i <= 3; i++) {
                click(dialog, "next");
                // With start 0, next gives pages 1, 2, then 0, wrapping past the last page.
                assertEquals((start + i) % 3, page);
            }
            for (int i = 1; i <= 3; i++) {
                click(dialog, "previous");
                // With start 0, previous gives (0+3-1)%3 = 2, then 1, then 0, wrapping below the
                // first page.
                assertEquals((start + 3 - i) % 3, page);
            }
            click(dialog, "getOptionText");
            assertFalse(option);
            click(dialog, "getOptionText");
            assertTrue(option);
            click(dialog, "close");
            // isDisplayable false means the dialog was disposed, not merely hidden.
            assertFalse(dialog.isDisplayable());
        });
    }

    /** Clicks the button with the given command or text. */
    private static void click(Container c, String name) {
        for (Component child : c.getComponents()) {
            // Matches by action command or by text. The walk continues after a match, so every
            // matching button in the tree is clicked.
            if (child instanceof AbstractButton && (name.equals(((AbstractButton) child).getActionCommand()) || name.equals(((AbstractButton) child).getText()))) {
                ((AbstractButton) child).doClick();
            } else if (child instanceof Container) {
                click((Container) child, name);
            }
        }
    }
}
