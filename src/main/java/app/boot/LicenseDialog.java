/*
 * Builds a modal dialog with the licence text in a scrolling area and accept and decline buttons,
 * both handled by one listener that records the choice and closes the dialog. Because the dialog
 * is modal, isAccepted blocks on setVisible until the dialog is disposed and then returns the
 * recorded answer.
 */
package app.boot;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import base.util.i18n.Messages;

/**
 * The modal licence dialog: the licence text with accept and decline. Closing it declines.
 */
public class LicenseDialog extends JDialog implements ActionListener {
    private JButton acceptButton;
    private boolean accepted = false;
    private boolean shown = false;

    public LicenseDialog() {
        // The null frame owner and the modal flag make setVisible block until dispose is called.
        super((Frame) null, Messages.getInstance().getText("license.title"), true);
        // Closing the window disposes it without going through actionPerformed, so accepted stays
        // false.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JTextArea text = new JTextArea(Messages.getInstance().getText("license.text"));
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        // Putting the caret at 0 makes the scroll pane open at the top of the text.
        text.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(text);
        scroll.setPreferredSize(new Dimension(480, 320));
        scroll.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        acceptButton = new JButton(Messages.getInstance().getText("license.accept"));
        JButton declineButton = new JButton(Messages.getInstance().getText("license.decline"));
        acceptButton.addActionListener(this);
        declineButton.addActionListener(this);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(acceptButton);
        buttons.add(declineButton);
        getContentPane().add(scroll, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
    }

    public void actionPerformed(ActionEvent e) {
        // Only the accept button sets true; the decline button sets false.
        accepted = (e.getSource() == acceptButton);
        dispose();
    }

    /** Shows the dialog until the user answers, once; true when the licence was accepted. */
    public boolean isAccepted() {
        // The shown flag makes later calls return the stored answer without showing the dialog
        // again.
        if (!shown) {
            shown = true;
            setVisible(true);
        }
        return accepted;
    }
}
