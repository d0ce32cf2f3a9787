package app.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import base.ui.splash.Splash;
import base.util.AppConfig;
import base.util.i18n.Messages;
import app.album.Album;
import app.album.AlbumExporter;
import app.album.AlbumManager;
import app.album.AsyncResult;
import app.album.Photo;
import app.album.UserSession;
import app.boot.Kernel;
import app.boot.LoginCallback;
import app.boot.PasswordEntry;
import app.boot.SessionTimer;
import app.core.util.store.AccountStore;
import app.migration.wizard.PasswordDialog;
import app.profile.Profile;
import app.util.ImageScaler;
import ui.popup.AlbumPopupMenu;
import ui.popup.PhotoPopupMenu;

/**
 * The main window. Its frame is built when the GUI thread runs this object; it shows the login
 * panel, then the view of the current profile. Closing it asks the Kernel.
 */
public class PopupOwner implements Runnable {
    /** The largest width and height of a photo's thumbnail in the album view. */
    private static final int THUMB = 100;
    private PasswordEntry kernel;
    private JFrame frame;
    private char[] password;
    private volatile AlbumManager library;

    /** Creates the owner; the frame is built later by run(). */
    public PopupOwner(PasswordEntry kernel) {
        this.kernel = kernel;
    }

    /** Builds the frame, once, on the Swing thread. */
    public void run() {
        onSwingThread(new Runnable() {
            public void run() {
                if (frame == null) {
                    JFrame f = new JFrame(Messages.getInstance().getText("main.title"));
                    f.setIconImage(Icons.getInstance().getIcon("logo", 32).getImage());
                    f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
                    f.addWindowListener(new WindowAdapter() {
                        public void windowClosing(WindowEvent e) {
                            new Thread("Window close") {
                                public void run() {
                                    kernel.onClose();
                                }
                            }.start();
                        }
                    });
                    setFrame(f);
                }
            }
        });
    }

    private synchronized void setFrame(JFrame frame) {
        this.frame = frame;
        notifyAll();
    }

    /** Waits until run() has built the frame. */
    private synchronized JFrame waitForFrame() {
        while (frame == null) {
            try {
                wait();
            } catch (InterruptedException x) {
                throw new IllegalStateException(x);
            }
        }
        return frame;
    }

    /** Waits for the GUI thread to finish building the frame. */
    public void attach(Thread guiThread) {
        try {
            guiThread.join();
        } catch (InterruptedException x) {
            throw new IllegalStateException(x);
        }
    }

    /** Keeps the password just typed at the login; the next initUi opens the library with it. */
    public void setPassword(char[] password) {
        this.password = password;
    }

    /** Shows the current profile in the window: its album library beside the log-out. */
    public void initUi() {
        final JFrame f = waitForFrame();
        final Profile profile = Kernel.getInstance().getCurrentProfile();
        final AlbumManager manager = openLibrary(f, profile.getLogin());
        library = manager;
        onSwingThread(new Runnable() {
            public void run() {
                f.setTitle(Messages.getInstance().getText("main.title") + " - " + profile.getLogin());
                JPanel content = new JPanel(new BorderLayout());
                JButton logOut = new JButton(Messages.getInstance().getText("main.logout"));
                logOut.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        SessionTimer.logOut();
                    }
                });
                JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
                bar.add(logOut);
                content.add(bar, BorderLayout.NORTH);
                content.add(libraryView(manager), BorderLayout.CENTER);
                f.setContentPane(content);
                f.setSize(800, 600);
                f.setLocationRelativeTo(null);
            }
        });
    }

    /**
     * Opens the library account of the login at the storage location with the password just typed,
     * else the remembered one, else one asked for; null when it has none or the password opens none.
     */
    private AlbumManager openLibrary(final JFrame f, final String login) {
        final char[][] pw = {(password != null) ? password : new AccountStore(AppConfig.getInstance().getDataDir(), "profiles").getPassword(login)};
        password = null;
        if (pw[0] == null) {
            onSwingThread(new Runnable() {
                public void run() {
                    PasswordDialog dialog = new PasswordDialog(f, login);
                    dialog.pack();
                    dialog.setLocationRelativeTo(f);
                    dialog.setVisible(true);
                    pw[0] = dialog.isCancelled() ? null : dialog.getPassword();
                }
            });
        }
        UserSession session = (pw[0] == null) ? null : new AsyncResult(AlbumExporter.getInstance().getStore()).openSession(login, pw[0]);
        return (session == null) ? null : new AlbumManager(session);
    }

    /**
     * The library's tree (the AlbumManager, its albums below it, each with its menu on a right-click)
     * beside the view of the album selected in it.
     */
    private JComponent libraryView(AlbumManager manager) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode((manager != null) ? manager : Messages.getInstance().getText("tree.my_photo_library"));
        for (Enumeration e = (manager != null) ? manager.getAlbums() : new Vector().elements(); e.hasMoreElements();) {
            root.add(new DefaultMutableTreeNode(e.nextElement()));
        }
        final JTree tree = new JTree(root);
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            public Component getTreeCellRendererComponent(JTree t, Object node, boolean selected, boolean expanded, boolean leaf, int row, boolean focus) {
                super.getTreeCellRendererComponent(t, node, selected, expanded, leaf, row, focus);
                Object item = ((DefaultMutableTreeNode) node).getUserObject();
                if (item instanceof AlbumManager) {
                    setText(((AlbumManager) item).getTitle());
                    setIcon(((AlbumManager) item).getIcon());
                } else if (item instanceof Album) {
                    setIcon(((Album) item).getIcon());
                }
                return this;
            }
        });
        tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                showMenu(e);
            }

            public void mouseReleased(MouseEvent e) {
                showMenu(e);
            }

            /** A right-click on an album opens the album's menu. */
            private void showMenu(MouseEvent e) {
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                Object item = (path == null) ? null : ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
                if (e.isPopupTrigger() && (item instanceof Album)) {
                    ((Album) item).createMenu().show(tree, e.getX(), e.getY());
                }
            }
        });
        final JPanel albumView = new JPanel(new BorderLayout());
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
                albumView.removeAll();
                if ((node != null) && (node.getUserObject() instanceof Album)) {
                    showAlbum(albumView, (Album) node.getUserObject());
                }
                albumView.revalidate();
                albumView.repaint();
            }
        });
        return new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), albumView);
    }

    /**
     * Fills the view with the album's web button above its shown photos, in index order, as
     * thumbnails with their names; the web button of the selected photo goes below them.
     */
    private void showAlbum(JPanel view, Album album) {
        Vector photos = new Vector();
        for (int i = 0; i < album.getPhotoCount(); i++) {
            photos.addElement(album.getPhoto(i));
        }
        final JList list = new JList(photos);
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        list.setVisibleRowCount(-1);
        final Hashtable thumbs = new Hashtable();
        list.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList l, Object photo, int index, boolean selected, boolean focus) {
                super.getListCellRendererComponent(l, ((Photo) photo).getName(), index, selected, focus);
                if (!thumbs.containsKey(photo)) {
                    thumbs.put(photo, thumbnail((Photo) photo));
                }
                setIcon((Icon) thumbs.get(photo));
                setHorizontalTextPosition(CENTER);
                setVerticalTextPosition(BOTTOM);
                return this;
            }
        });
        JPanel albumBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        albumBar.add(new AlbumPopupMenu(this, album));
        final JPanel photoBar = new JPanel(new FlowLayout(FlowLayout.LEFT));
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                photoBar.removeAll();
                if (list.getSelectedValue() != null) {
                    photoBar.add(new PhotoPopupMenu(PopupOwner.this, (Photo) list.getSelectedValue()));
                }
                photoBar.revalidate();
                photoBar.repaint();
            }
        });
        view.add(albumBar, BorderLayout.NORTH);
        view.add(new JScrollPane(list), BorderLayout.CENTER);
        view.add(photoBar, BorderLayout.SOUTH);
    }

    /** The photo's thumbnail, else its image, at most THUMB pixels wide and high; blank when it has neither. */
    private static Icon thumbnail(Photo photo) {
        byte[] data = photo.getThumbImage();
        if (data == null) {
            data = photo.getImage();
        }
        ImageIcon image = (data == null) ? null : new ImageIcon(data);
        if ((image == null) || (image.getIconWidth() <= 0)) {
            return Icons.getInstance().getIcon("photo", THUMB);
        }
        return ImageScaler.scale(image, THUMB, THUMB);
    }

    /** Closes the splash and shows the window. */
    public void finishStartup() {
        Splash.getInstance().close();
        bringToFront();
    }

    /** Shows the login panel in the window. */
    public void showPanel(final JComponent panel, LoginCallback callback) {
        final JFrame f = waitForFrame();
        onSwingThread(new Runnable() {
            public void run() {
                f.setContentPane(panel);
                f.pack();
                f.setLocationRelativeTo(null);
                f.setVisible(true);
                f.toFront();
            }
        });
    }

    public Frame getFrame() {
        return frame;
    }

    /** Returns the window, or null before the GUI thread has built it. */
    public Window getOwnerWindow() {
        return frame;
    }

    public boolean isShowing() {
        return (frame != null) && frame.isShowing();
    }

    public void bringToFront() {
        final JFrame f = waitForFrame();
        onSwingThread(new Runnable() {
            public void run() {
                f.setExtendedState(Frame.NORMAL);
                f.setVisible(true);
                f.toFront();
            }
        });
    }

    /** Hides the window, names no login in its title any more and releases the library. */
    public void hideWindow() {
        final JFrame f = frame;
        if (f != null) {
            onSwingThread(new Runnable() {
                public void run() {
                    f.setVisible(false);
                    f.setTitle(Messages.getInstance().getText("main.title"));
                }
            });
        }
        AlbumManager manager = library;
        library = null;
        if (manager != null) {
            manager.dispose();
        }
    }

    /** Runs the given code on the Swing thread and waits for it. */
    private static void onSwingThread(Runnable code) {
        if (SwingUtilities.isEventDispatchThread()) {
            code.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(code);
            } catch (InterruptedException x) {
                throw new IllegalStateException(x);
            } catch (InvocationTargetException x) {
                throw new IllegalStateException(x.getCause());
            }
        }
    }
}
