/*
 * Holds one property change as four public final fields, set once by the constructor; the
 * component may be any Object, and both values are text.
 */
package editor.undo;

/**
 * An undo record: one property of one component changed from oldValue to newValue.
 */
public class SetProperty {

    public final Object component;
    public final String property;
    public final String oldValue;
    public final String newValue;

    public SetProperty(Object component, String property, String oldValue, String newValue) {
        this.component = component;
        this.property = property;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
}
