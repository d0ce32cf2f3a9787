package app.ui.message;

import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * A modal error dialog titled with the list's title that lists every message.
 */
public class MessageDialog {
    private Frame owner;
    private MessageList list;

    public MessageDialog(Frame owner, MessageList list) {
        this.owner = owner;
        this.list = list;
    }

    /** Shows the dialog and waits until it is closed. */
    public void open() {
        JOptionPane.showMessageDialog(owner, list.getMessages().toArray(), list.getTitle(), JOptionPane.ERROR_MESSAGE);
    }
}
