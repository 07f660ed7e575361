/*
 * jddd implements it and rebuilds its component tree from the shown layout on each call.
 */
package editor.events;

/**
 * Listener for a changed structure of the panel (components added, removed, renamed, moved).
 */
public interface DOOCSUpdateTreeEvent {
    void DOOCSPanelStructureChanged();
}
