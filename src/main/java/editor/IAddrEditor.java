/*
 * Callers set the current address with setAddr, call showDialog, and read the result only when it
 * returns OK.
 */
package editor;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

/**
 * A dialog that lets the user pick a control-system address.
 */
public interface IAddrEditor {
    /** the address as it stands in the dialog's text field */
    String getTextFieldAddr();
    /** the address picked in the dialog, null if none */
    String getAddr();
    void setAddr(String addr);
    void addMouseListener(MouseListener ml);
    void addActionListener(ActionListener al);
    /** shows the dialog; returns OK, CANCEL or ERROR */
    int showDialog(Component parent);
}
