/*
 * First wizard card, where the user picks which pending accounts to export, whether trashed items
 * go too, and which folder to export into. Each choice is written straight into the shared
 * AlbumExporter singleton as it is made, so nothing has to be collected when the wizard moves on.
 * The panel keeps only the two widgets it must read or update later. One actionPerformed serves
 * the checkboxes and the folder button, telling them apart first by source type and then by action
 * command.
 */
package app.migration.wizard;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import app.album.AlbumExporter;
import base.util.i18n.Messages;
import app.ui.AppFonts;
import app.ui.HtmlPane;

public class OptionsPanel extends JPanel implements ActionListener
{
    /**
     * Used only as the parent of the folder chooser dialog.
     */
    private WizardFrame owner;
    private JCheckBox exportTrashedCheck;
    private JLabel folderLabel;

    public OptionsPanel(WizardFrame owner)
    {
        this.owner = owner;
        buildUi();
    }

    private void buildUi()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JLabel title = new JLabel(Messages.getInstance().getText("migration.title"));
        title.setFont(AppFonts.TITLE_FONT);
        title.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(title);

        HtmlPane p = new HtmlPane(Messages.getInstance().getText("migration.text"), 384);
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(p);
        add(Box.createVerticalStrut(10));

        // The account list sits between the intro text and the export options, and building it
        // marks each listed account as selected in the exporter.
        add(buildItemList());
        add(Box.createVerticalStrut(10));

        JLabel exportTitle = new JLabel(Messages.getInstance().getText("migration.export_title"));
        exportTitle.setFont(AppFonts.TITLE_FONT);
        exportTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(exportTitle);

        // Starts unchecked. setExportTrashed is only called when the box is toggled, so until then
        // the exporter keeps its own setting.
        exportTrashedCheck = new JCheckBox(Messages.getInstance().getText("migration.export_trashed"), false);
        exportTrashedCheck.setAlignmentX(Component.LEFT_ALIGNMENT);
        exportTrashedCheck.setActionCommand("export_check");
        exportTrashedCheck.addActionListener(this);
        add(exportTrashedCheck);

        JPanel fPanel = new JPanel();
        fPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        fPanel.setLayout(new BoxLayout(fPanel, BoxLayout.X_AXIS));

        // Both the preferred and the maximum width are capped at 384 pixels, the width given to
        // the text panes, so a long path is clipped instead of widening the window; a path 600
        // pixels wide is laid out at 384, and a 200-pixel one stays at 200.
        folderLabel = new JLabel()
        {
            public Dimension getPreferredSize()
            {
                return new Dimension(Math.min(384, super.getPreferredSize().width), super.getPreferredSize().height);
            }

            public Dimension getMaximumSize()
            {
                return new Dimension(Math.min(384, super.getMaximumSize().width), super.getMaximumSize().height);
            }
        };
        // Shows the exporter's current folder, and changes only when a new folder is approved in
        // the chooser.
        folderLabel.setText(AlbumExporter.getInstance().getExportRoot().getAbsolutePath());
        fPanel.add(folderLabel);
        fPanel.add(Box.createHorizontalStrut(10));
        fPanel.add(Box.createHorizontalGlue());

        JButton changeFolderButton = new JButton(Messages.getInstance().getText("koffeeware.set"));
        changeFolderButton.setActionCommand("change_folder");
        changeFolderButton.addActionListener(this);

        fPanel.add(changeFolderButton);

        add(fPanel);
        add(Box.createVerticalStrut(30));
    }

    private JPanel buildItemList()
    {
        JPanel p = new JPanel();
        p.setBackground(Color.white);
        p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Each pending account gets a checkbox that starts checked, and the exporter is told the
        // same at once, so the exporter and the boxes agree even if the user never touches one.
        // The box text is the account name, which actionPerformed later reads back as the key.
        for(Enumeration en = AlbumExporter.getInstance().getPendingUsers(); en.hasMoreElements();)
        {
            String account = en.nextElement().toString();
            JCheckBox cb = new JCheckBox(account, true);
            cb.addActionListener(this);
            AlbumExporter.getInstance().setUserSelected(account, true);
            cb.setAlignmentX(Component.LEFT_ALIGNMENT);
            cb.setOpaque(false);
            p.add(cb);
        }

        return p;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        if(e.getSource() instanceof JCheckBox)
        {
            // The trashed-items box is picked out by its action command, and any other checkbox is
            // treated as an account box keyed by its text.
            if("export_check".equals(e.getActionCommand()))
            {
                AlbumExporter.getInstance().setExportTrashed(exportTrashedCheck.isSelected());
            }
            else
            {
                JCheckBox src = (JCheckBox) e.getSource();
                String user = src.getText();
                AlbumExporter.getInstance().setUserSelected(user, src.isSelected());
            }
        }
        else if("change_folder".equals(e.getActionCommand()))
        {
            JFileChooser choose = new JFileChooser();
            // The folder is created first so the chooser can open on it even when it does not
            // exist yet.
            AlbumExporter.getInstance().getExportRoot().mkdirs();
            choose.setSelectedFile(AlbumExporter.getInstance().getExportRoot());
            choose.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int r = choose.showSaveDialog(owner);

            if(r == JFileChooser.APPROVE_OPTION)
            {
                File file = choose.getSelectedFile();

                // The label and the exporter change together, and a cancelled chooser leaves both
                // as they were.
                if(file != null)
                {
                    folderLabel.setText(file.getAbsolutePath());
                    AlbumExporter.getInstance().setExportRoot(file);
                }
            }
        }
    }
}
