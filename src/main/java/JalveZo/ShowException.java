/*
 * Reports an error on stderr and, when a display exists, in a non-modal error dialog, so the
 * calling thread continues at once.
 */
package JalveZo;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Shows an error to the user in a dialog that blocks no caller; prints it when no screen is
 * available.
 */
public class ShowException {

    public static void show(Component parent, String title, String message) {
        System.err.println(title + ": " + message);
        // Checked first because creating a dialog without a display throws HeadlessException.
        if (!GraphicsEnvironment.isHeadless()) {
            JDialog dialog = new JOptionPane(message, JOptionPane.ERROR_MESSAGE).createDialog(parent, title);
            dialog.setModal(false);
            dialog.setVisible(true);
        }
    }

    public static void show(Component parent, String title, Throwable ex) {
        // The text is the Throwable's toString, its class name and message.
        show(parent, title, ex.toString());
    }
}
