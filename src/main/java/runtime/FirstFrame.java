/*
 * Opens a window titled with the layout file's name and loads the file into a jdddPanel inside a
 * scroll pane. It then registers the panel in DoocsFrameCache under that title and starts run
 * mode; closing the window undoes the last two steps.
 */
package runtime;

import editor.DoocsFrameCache;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

/**
 * The runtime's first frame: shows a layout file and runs it. Closing it stops the panel and
 * ends the program.
 */
public class FirstFrame extends JFrame {

    private final jdddPanel panel = new jdddPanel();

    public FirstFrame(File file) {
        setTitle(file.getName());
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        panel.setXmlFile(file);
        getContentPane().add(new JScrollPane(panel));
        // pack comes after loading, because the parser sets the panel's preferred size from the
        // root's bounds.
        pack();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                panel.setRunMode(false);
                DoocsFrameCache.getInstance().removeDOOCSLayeredPane(getTitle());
            }
        });
        // Registered under the title, which windowClosing reads again to remove this same entry.
        DoocsFrameCache.getInstance().addDOOCSLayeredPane(getTitle(), panel);
        panel.setRunMode(true);
    }

    public static void main(String args[]) {
        if (args.length < 1) {
            System.err.println("usage: runtime.FirstFrame <layout.xml>");
            System.exit(1);
        }
        EventQueue.invokeLater(() -> new FirstFrame(new File(args[0])).setVisible(true));
    }
}
