package app.boot;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;


import base.util.i18n.Messages;
import app.gui.Icons;

/**
 * The program's presence while its main window is not shown: a tray icon with open and quit where
 * the desktop offers a tray, and the running agent. It opens no window of its own.
 */
public class LoginScreen implements ActionListener {
    private PasswordEntry kernel = Kernel.getInstance();
    private TrayIcon trayIcon;
    private MenuItem openItem;
    private MenuItem quitItem;

    /** Starts the agent and shows the tray icon, once. */
    public synchronized void show() {
        Agent.getInstance();
        if ((trayIcon == null) && SystemTray.isSupported()) {
            PopupMenu menu = new PopupMenu();
            openItem = new MenuItem();
            quitItem = new MenuItem();
            menu.add(openItem);
            menu.add(quitItem);
            openItem.addActionListener(this);
            quitItem.addActionListener(this);
            trayIcon = new TrayIcon(Icons.getInstance().getIcon("logo", 16).getImage(), null, menu);
            trayIcon.setImageAutoSize(true);
            trayIcon.addActionListener(this);
            refresh();
            try {
                SystemTray.getSystemTray().add(trayIcon);
            } catch (AWTException x) {
                trayIcon = null;
            }
        }
    }

    /** Sets the texts of the tray icon and its menu. */
    public synchronized void refresh() {
        if (trayIcon != null) {
            openItem.setLabel(Messages.getInstance().getText("login_screen.open"));
            quitItem.setLabel(Messages.getInstance().getText("login_screen.quit"));
            trayIcon.setToolTip(Messages.getInstance().getText("login_screen.tooltip"));
        }
    }

    /** Removes the tray icon. */
    public synchronized void dispose() {
        if (trayIcon != null) {
            SystemTray.getSystemTray().remove(trayIcon);
            trayIcon = null;
        }
    }

    /**
     * Open (the menu item or the icon itself) starts the program as without argument, which shows
     * the main window after the licence check; quit ends the program. Both run off the Swing
     * thread, as the Kernel waits there for the main window.
     */
    public void actionPerformed(final ActionEvent e) {
        new Thread("Tray action") {
            public void run() {
                if (e.getSource() == quitItem) {
                    kernel.onQuit();
                } else {
                    kernel.start(new String[0]);
                }
            }
        }.start();
    }
}
