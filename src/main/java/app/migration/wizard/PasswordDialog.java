/*
 * Modal prompt for one account's password, shown when a login fails. Because it is modal,
 * setVisible(true) blocks the caller until OK or Cancel disposes it. The caller then reads
 * isCancelled and getPassword. The close box is ignored, so these two buttons are the only way
 * out, and cancelled becomes true only through Cancel.
 */
package app.migration.wizard;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.WindowConstants;

import base.util.i18n.Messages;

public class PasswordDialog extends JDialog implements ActionListener
{
    private String account;
    private JPasswordField passwordField;
    private boolean cancelled = false;

    public PasswordDialog(JFrame parent, String account)
    {
        // Passing true makes the dialog modal, and the caller relies on this to wait on
        // setVisible.
        super(parent, true);
        this.account = account;
        buildUi();

        setResizable(false);
        // With the close box ignored, the dialog can only end through OK or Cancel, so isCancelled
        // always reflects a button the user pressed.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle(Messages.getInstance().getText("migration.password_prompt_title"));
    }

    private void buildUi()
    {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Every %ACCOUNT% is replaced by the account name as it is.
        JLabel instruction = new JLabel(Messages.getInstance().getText(
            "migration.password_prompt_text").replace("%ACCOUNT%", account));
        instruction.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(instruction);

        passwordField = new JPasswordField();
        passwordField.setAlignmentX(Component.LEFT_ALIGNMENT);
        p.add(passwordField);
        p.add(Box.createVerticalStrut(10));

        JPanel bPanel = new JPanel();
        bPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        bPanel.setLayout(new BoxLayout(bPanel, BoxLayout.X_AXIS));
        bPanel.add(Box.createHorizontalGlue());

        JButton cancel = new JButton(Messages.getInstance().getText("koffeeware.cancel"));
        cancel.setActionCommand("cancel");
        cancel.addActionListener(this);
        bPanel.add(cancel);
        bPanel.add(Box.createHorizontalStrut(10));

        JButton ok = new JButton(Messages.getInstance().getText("koffeeware.ok"));
        ok.setActionCommand("ok");
        ok.addActionListener(this);
        bPanel.add(ok);

        p.add(bPanel);

        getContentPane().add(p);
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * Called after the dialog has been disposed; the field still holds what was typed. An empty
     * field gives an empty array.
     */
    public char[] getPassword()
    {
        return passwordField.getPassword();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        String ac = e.getActionCommand();

        if("ok".equals(ac))
        {
            // OK leaves cancelled false, and the caller reads the password afterwards.
            dispose();
        }
        else if("cancel".equals(ac))
        {
            cancelled = true;
            dispose();
        }
    }
}
