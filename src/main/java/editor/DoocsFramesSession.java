/*
 * Keeps one shared registry of frame panes, keyed by string. The instance is created lazily, and
 * every access to it is synchronized.
 */
package editor;

import JalveZo.DOOCSLayeredPane;

import java.util.LinkedHashMap;

/**
 * The panes of all open frames of this session, by key.
 */
public class DoocsFramesSession {

    private static DoocsFramesSession instance;
    /**
     * LinkedHashMap keeps registration order; adding an existing key again replaces its pane but
     * keeps its place.
     */
    private final LinkedHashMap<String, DOOCSLayeredPane> panes = new LinkedHashMap<>();

    private DoocsFramesSession() {
    }

    public static synchronized DoocsFramesSession getInstance() {
        if (instance == null)
            instance = new DoocsFramesSession();
        return instance;
    }

    /**
     * Registers the pane of a frame; title and file describe the frame and are not needed to
     * find it.
     */
    public synchronized void addDOOCSLayeredPane(DOOCSLayeredPane pane, String key, String title, String file) {
        panes.put(key, pane);
    }

    public synchronized void removeDOOCSLayeredPane(String key, String title, String file) {
        panes.remove(key);
    }

    public synchronized DOOCSLayeredPane[] getLayeredPanes() {
        // Returns a new array in registration order, so later additions and removals do not change
        // it.
        return panes.values().toArray(new DOOCSLayeredPane[0]);
    }
}
