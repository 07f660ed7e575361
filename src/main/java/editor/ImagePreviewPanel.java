/*
 * Listens to a JFileChooser's property changes. On each new selection, propertyChange loads the
 * file, scales it into image and repaints; paintComponent then draws image centred, or nothing.
 */
package editor;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * Accessory of a file chooser: shows the selected file scaled to fit when it is an image.
 */
public class ImagePreviewPanel extends JComponent implements PropertyChangeListener {

    private static final int SIZE = 150;
    private Image image = null;

    public ImagePreviewPanel() {
        setPreferredSize(new Dimension(SIZE, SIZE));
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // Other chooser properties leave the preview as it is.
        if (!JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(e.getPropertyName())) {
            return;
        }
        File f = (File) e.getNewValue();
        // Cleared first, so a directory, no file, or a file that isn't an image shows an empty
        // preview.
        image = null;
        if (f != null && f.isFile()) {
            ImageIcon icon = new ImageIcon(f.getPath());
            // A width of 0 or less means the file didn't load as an image.
            if (icon.getIconWidth() > 0) {
                // A 600 by 300 image gives k 0.25 and a 150 by 75 preview; a 40 by 20 image gives
                // k 1, so small images are never enlarged.
                double k = Math.min(1.0, (double) SIZE / Math.max(icon.getIconWidth(), icon.getIconHeight()));
                image = icon.getImage().getScaledInstance((int) (icon.getIconWidth() * k), (int) (icon.getIconHeight() * k), Image.SCALE_FAST);
            }
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (image != null) {
            // Centred: a 150 by 75 image in a 150 by 150 panel starts at 0, 37.
            g.drawImage(image, (getWidth() - image.getWidth(null)) / 2, (getHeight() - image.getHeight(null)) / 2, this);
        }
    }
}
