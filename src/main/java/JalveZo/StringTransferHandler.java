/*
 * Lets a DOOCSComponent be dragged out as plain text, copy only, carrying its DnD text.
 */
package JalveZo;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Exports the DnD text of a DOOCSComponent (its full address) as a string for a copy drag.
 */
public class StringTransferHandler extends TransferHandler {

    @Override
    public int getSourceActions(JComponent c) {
        return COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        // The cast requires the handler to sit on a DOOCSComponent. With no DnD text no
        // transferable is made, so nothing is dragged.
        String text = ((DOOCSComponent) c).getDnDText();
        return text == null ? null : new StringSelection(text);
    }
}
