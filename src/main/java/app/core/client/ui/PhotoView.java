package app.core.client.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import app.client.photos.model.Photo;

/**
 * Shows the thumbnail of a photo of an order, scaled into the view, once the photo is ready.
 */
public class PhotoView extends JComponent {
    private Photo photo;
    private Image thumbnail;

    public PhotoView(Photo photo, int width, int height) {
        Dimension size = new Dimension(width, height);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
        setPhoto(photo);
    }

    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
        thumbnail = null;
        repaint();
    }

    /** Reads the thumbnail once the photo is ready and draws it centred, keeping its proportions. */
    protected void paintComponent(Graphics g) {
        if ((thumbnail == null) && photo.isReady()) {
            try {
                thumbnail = ImageIO.read(new File(photo.getThumbnailPath()));
            } catch (Exception x) {
                System.err.println("Thumbnail not read: " + x);
            }
        }
        if (thumbnail != null) {
            int w = thumbnail.getWidth(null);
            int h = thumbnail.getHeight(null);
            double scale = Math.min((double) getWidth() / w, (double) getHeight() / h);
            w = (int) (w * scale);
            h = (int) (h * scale);
            g.drawImage(thumbnail, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
        }
    }
}
