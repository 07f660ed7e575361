/*
 * Each call hands over one undo step; jddd appends it to the shown layout's undoList, and undo
 * reverts the step as a whole.
 */
package editor.events;

import java.util.ArrayList;

import editor.undo.SetProperty;

/**
 * Listener for undoable property changes.
 */
public interface UNDOPropertyChangeEvent {
    void DOOCSPropertyChanged(ArrayList<SetProperty> change);
}
