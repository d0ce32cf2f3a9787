/*
 * GUI tests of the main window's album tree and photo list and of the album and photo popup menus,
 * run on the library that TestLibrary builds. Window work goes through invokeAndWait, and dialogs
 * are found by polling Window.getWindows. Stored flags are read back by opening album 2's record
 * file directly. The browser test reruns this class's main in a headless child JVM whose PATH
 * finds a logging xdg-open script first.
 */
package app.album;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

import app.album.store.StoreSaver;
import app.boot.Kernel;
import app.core.util.store.AccountStore;
import app.gui.PopupOwner;
import app.profile.Profile;
import app.store.BaseFile;
import app.store.RecordDatabase;
import app.store.Transformer;
import app.suite.client.ui.publish.PublishDialog;
import base.util.AppConfig;
import base.util.i18n.Messages;
import ui.popup.AlbumPopupMenu;
import ui.popup.PhotoPopupMenu;

/** The main window's album view and the album and photo web menus, on the test library. */
public class AlbumViewTest {
    @BeforeClass
    public static void library() throws Exception {
        TestLibrary.build();
    }

    @Test
    public void initUiShowsTheAlbumsAndTheShownPhotosOfTheSelectedOne() throws Exception {
        PopupOwner gui = Kernel.getInstance().getGui();
        gui.run();
        // show replaces the profile and rebuilds the window, so the tree is looked up again for
        // each login. A login without an account gives a tree with no album nodes.
        JTree none = show(gui, "nobody");
        assertEquals(0, none.getModel().getChildCount(none.getModel().getRoot()));
        JTree tree = show(gui, "anna");
        TreeMap<String, DefaultMutableTreeNode> albums = new TreeMap<String, DefaultMutableTreeNode>();
        // Nodes are keyed by title in a TreeMap, so the order checked is alphabetical, not the
        // tree's order.
        for (Enumeration e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).children(); e.hasMoreElements();) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
            albums.put(node.toString(), node);
        }
        assertEquals("[Garden, Holidays]", albums.keySet().toString());
        DefaultMutableTreeNode holidays = albums.get("Holidays");
        SwingUtilities.invokeAndWait(() -> tree.setSelectionPath(new TreePath(holidays.getPath())));
        gui.bringToFront();
        Rectangle row = tree.getPathBounds(new TreePath(holidays.getPath()));
        // A right-button press 5 pixels inside the Holidays row, flagged as a popup trigger, must
        // leave an AlbumMenu visible.
        SwingUtilities.invokeAndWait(() -> tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, row.x + 5, row.y + 5, 1, true, MouseEvent.BUTTON3)));
        assertTrue(find(gui.getFrame(), AlbumMenu.class).get(0).isVisible());
        JList list = find(gui.getFrame(), JList.class).get(0);
        List<String> photos = new ArrayList<String>();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            photos.add(((Photo) list.getModel().getElementAt(i)).getName());
        }
        assertEquals(Arrays.asList("beach", "city", "hill"), photos);
        assertEquals(1, find(gui.getFrame(), AlbumPopupMenu.class).size());
        SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(1));
        assertEquals(1, find(gui.getFrame(), PhotoPopupMenu.class).size());
        // After hiding, the title is back to the plain main title and the album behind the
        // selected node reports no photos.
        gui.hideWindow();
        assertEquals(Messages.getInstance().getText("main.title"), gui.getFrame().getTitle());
        assertEquals(0, ((Album) holidays.getUserObject()).getPhotoCount());
    }

    /** Opens the login's library in the main window with its remembered password; returns the tree. */
    private static JTree show(PopupOwner gui, String login) {
        // The same remembered password is set for whichever login is shown.
        new AccountStore(AppConfig.getInstance().getDataDir(), "profiles").setPassword(login, "anna-pw".toCharArray());
        Kernel.getInstance().setCurrentProfile(new Profile(login, new File(TestLibrary.HOME, login)));
        gui.initUi();
        return find(gui.getFrame(), JTree.class).get(0);
    }

    @Test
    public void sharedToggleAndPublishFlagSurviveReopen() throws Exception {
        Album garden = TestLibrary.byTitle(TestLibrary.open("anna", "anna-pw"), "Garden");
        // Clears the publish flag first, so that the cancel answer below must leave it false.
        garden.getInfo().setWebPublished(false);
        AlbumPopupMenu button = new AlbumPopupMenu(Kernel.getInstance().getGui(), garden);
        SwingUtilities.invokeAndWait(() -> item(button.createMenu(), "cmenu.album_web_shared").doClick());
        assertEquals("true", stored(2, "web_shared"));
        assertEquals("false", publish(button, "koffeeware.cancel"));
        assertEquals("true", publish(button, "koffeeware.ok"));
        Album shared = TestLibrary.byTitle(TestLibrary.open("ben", ""), "Holidays");
        // The menu of the read-only album shared to ben has no shared item, so item returns null.
        assertNull(item(new AlbumPopupMenu(null, shared).createMenu(), "cmenu.album_web_shared"));
    }

    /** Opens the publish dialog through the menu, checks what it shows, answers it; returns the stored flag. */
    private static String publish(AlbumPopupMenu button, String answer) throws Exception {
        // Uses invokeLater so that this thread does not wait for the click's handling and can go
        // on to find and answer the dialog.
        SwingUtilities.invokeLater(() -> item(button.createMenu(), "cmenu.album_web_publish").doClick());
        PublishDialog dialog = null;
        // Polls every 100 ms for up to 20 seconds, keeping a showing PublishDialog once one
        // appears.
        for (long end = System.currentTimeMillis() + 20000; dialog == null; Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end);
            for (Window w : Window.getWindows()) {
                dialog = (w instanceof PublishDialog && w.isShowing()) ? (PublishDialog) w : dialog;
            }
        }
        // Reopens the album so that the address and preview shown in the dialog are compared with
        // what storage returns.
        Album album = TestLibrary.byTitle(TestLibrary.open("anna", "anna-pw"), "Garden");
        assertEquals(album.getInfo().getAlbumUrl(), find(dialog, JTextField.class).get(0).getText());
        assertEquals(album.getInfo().getPreviewHtml(), find(dialog, JTextArea.class).get(0).getText());
        for (AbstractButton b : find(dialog, AbstractButton.class)) {
            if (b.getText().equals(Messages.getInstance().getText(answer))) {
                SwingUtilities.invokeAndWait(() -> b.doClick());
            }
        }
        return stored(2, "web_published");
    }

    /** The field of album n's info record, read from its record file anew. */
    private static String stored(int n, String field) throws Exception {
        // Uses the credentials that TestLibrary.album gives album n. For n = 2 that is the file
        // data/album-2, the id owner-2 and the password album-pw-2.
        RecordDatabase info = new BaseFile(new File(StoreSaver.storageDir, "data/album-" + n), "album-" + n).getBase("info");
        Transformer access = info.openAccess("owner-" + n, ("album-pw-" + n).toCharArray());
        return info.readText(access, info.findRecord(access, "info"), field);
    }

    @Test
    public void viewItemsHandTheAlbumAddressToTheBrowser() throws Exception {
        File bin = Files.createTempDirectory("bin").toFile();
        File urls = new File(bin, "urls");
        File script = new File(bin, "xdg-open");
        // The script appends its first argument as one line to urls.
        Files.writeString(script.toPath(), "#!/bin/sh\necho \"$1\" >> '" + urls + "'\n");
        script.setExecutable(true);
        ProcessBuilder child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
            "-Duser.home=" + TestLibrary.HOME, "-cp", System.getProperty("java.class.path"), AlbumViewTest.class.getName());
        // Puts the script's folder first on the PATH, so the child's browser launch reaches the
        // script.
        child.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
        Process p = child.redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.startsWith("http://albums.gallery.example/album/") && out.length() > 40);
        // Waits up to 20 seconds for two lines, one from the album's view item and one from the
        // photo's. Both lines must equal the address the child printed.
        for (long end = System.currentTimeMillis() + 20000; !urls.isFile() || Files.readAllLines(urls.toPath()).size() < 2; Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        assertEquals(Arrays.asList(out, out), Files.readAllLines(urls.toPath()));
    }

    /** The browser test's child: "view" of an album of anna's and of its first photo; prints the album's address. */
    public static void main(String[] args) {
        AlbumManager anna = new AlbumManager(new AsyncResult(AlbumExporter.getInstance().getStore()).openSession("anna", "anna-pw".toCharArray()));
        // Takes the account's first album in enumeration order.
        Album album = (Album) anna.getAlbums().nextElement();
        item(new AlbumPopupMenu(null, album).createMenu(), "cmenu.album_web_view").doClick();
        item(new PhotoPopupMenu(null, album.getPhoto(0)).createMenu(), "cmenu.photo_web_view").doClick();
        System.out.println(album.getInfo().getAlbumUrl());
        // Exits explicitly so the child ends with status 0 even while other threads are alive.
        System.exit(0);
    }

    /**
     * Matches items by their localised text and returns null when the menu has no item for the
     * key.
     */
    private static JMenuItem item(JPopupMenu menu, String key) {
        for (Component c : menu.getComponents()) {
            if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(Messages.getInstance().getText(key))) {
                return (JMenuItem) c;
            }
        }
        return null;
    }

    /**
     * Returns every descendant of c that is of the given type, in depth-first order.
     */
    private static <T> List<T> find(Container c, Class<T> type) {
        return ExportDriver.all(c).stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }
}
