package app.suite.client.ui.publish;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import base.util.i18n.Messages;
import app.album.Album;
import app.album.Photo;

/**
 * Modal dialog that publishes an album on the web: shows the album's address and the HTML that
 * shows the album on another web page, both selectable to copy. OK marks the album published;
 * Cancel changes nothing.
 */
public class PublishDialog extends JDialog implements ActionListener {
    private Album album;

    /** The dialog for the album. */
    public PublishDialog(Frame owner, Album album) {
        super(owner, Messages.getInstance().getText("cmenu.album_web_publish"), true);
        this.album = album;
        JTextField address = new JTextField(album.getInfo().getAlbumUrl());
        address.setEditable(false);
        JTextArea html = new JTextArea(album.getInfo().getPreviewHtml(), 6, 50);
        html.setEditable(false);
        html.setLineWrap(true);
        JPanel top = new JPanel(new GridLayout(0, 1));
        top.add(new JLabel(Messages.getInstance().getText("publish.address")));
        top.add(address);
        top.add(new JLabel(Messages.getInstance().getText("publish.html")));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(button("koffeeware.cancel", "cancel"));
        buttons.add(button("koffeeware.ok", "ok"));
        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        content.add(top, BorderLayout.NORTH);
        content.add(new JScrollPane(html), BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        pack();
        setLocationRelativeTo(owner);
    }

    /** The dialog for the album that holds the photo. */
    public PublishDialog(Frame owner, Photo photo) {
        this(owner, photo.getAlbum());
    }

    private JButton button(String key, String command) {
        JButton button = new JButton(Messages.getInstance().getText(key));
        button.setActionCommand(command);
        button.addActionListener(this);
        return button;
    }

    /** OK marks the album published, in its record file; both buttons close the dialog. */
    public void actionPerformed(ActionEvent e) {
        if ("ok".equals(e.getActionCommand())) {
            album.getInfo().setWebPublished(true);
        }
        dispose();
    }
}
