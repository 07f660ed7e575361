package editor;

import java.awt.Cursor;

import javax.swing.JFrame;

import JSVNBrowser.JSVNFileInfo;
import editor.events.DOOCSOpenIncludeComponentEvent;

/**
 * The editor's main window. Holds the program version, the parameter types and levels used by
 * all components, and the cursors shared by the components.
 */
public class jddd extends JFrame implements DOOCSOpenIncludeComponentEvent {

    public static String versionString = "4.0.0";
    public static String versionDate = "2026-12-14";
    /** base URL of the file-search web service */
    public static String searchFilesJsp = null;

    public static Cursor histCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    public static Cursor lightningCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    public static Cursor defaultCursor = Cursor.getDefaultCursor();

    /**
     * The kind of value a parameter takes; the property sheet picks its editor by it.
     */
    public enum ParameterTypes {
        STRING, CHOICE, BOOLEAN, LAYER, BOUNDS, DOOCSADDRESS, FLOAT, DOUBLE, FILE, INTEGER, COLOR, FONT, SIZE
    }

    /**
     * The property sheet shows the parameters of one level at a time.
     */
    public enum Levels {
        NORMAL, EXPERT, SCALE, XAXIS
    }

    /**
     * Opens an included file in a new tab.
     */
    public void DOOCSOpenIncludeComponent(JSVNFileInfo fInfo) {
    }
}
