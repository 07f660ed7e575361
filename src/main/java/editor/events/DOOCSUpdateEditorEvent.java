/*
 * jddd implements it and revalidates and repaints the shown layout on each call.
 */
package editor.events;

/**
 * Listener for changed properties of the selected components.
 */
public interface DOOCSUpdateEditorEvent {
    void DOOCSComponentPropertiesChanged();
}
