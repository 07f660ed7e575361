/*
 * jddd implements it, and SearchPanel calls it for a double-clicked hit.
 */
package editor.events;

import JSVNBrowser.JSVNFileInfo;

/**
 * Listener for a request to open an included file in the editor.
 */
public interface DOOCSOpenIncludeComponentEvent {
    void DOOCSOpenIncludeComponent(JSVNFileInfo fInfo);
}
