/*
 * Shows one service entry's name as a label, painted white on blue when selected and black on
 * white otherwise. If the label is built selectable, a click marks it selected and hands it to the
 * panel's selectService.
 */
package ui.wizard;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import app.client.photos.sync.service.ServiceEntry;

/**
 * Shows one print service by its name. A selectable one is selected by a click, which is passed to
 * the service step.
 */
public class ServiceSelector extends JLabel {
    private ServiceEntry entry;

    public ServiceSelector(OrderWizard wizard, ServiceEntry entry, final ServiceSelectionPanel panel, boolean selectable) {
      // The label must be opaque, since a JLabel is transparent by default and would not paint the
      // background colour.
      setOpaque(true);
      setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
      setService(entry);
      setSelected(false);
      if (selectable) {
        addMouseListener(new MouseAdapter() {
          public void mouseClicked(MouseEvent e) {
            setSelected(true);
            panel.selectService(ServiceSelector.this);
          }
        });
      }
    }

    public ServiceEntry getEntry() {
      return entry;
    }

    public void setService(ServiceEntry entry) {
      this.entry = entry;
      // A single space rather than empty text, so the label keeps the height of one line of text
      // when no entry is set.
      setText((entry == null) ? " " : entry.getName());
    }

    public void setSelected(boolean selected) {
      setBackground(selected ? new Color(64, 96, 160) : Color.white);
      setForeground(selected ? Color.white : Color.black);
    }
  }
