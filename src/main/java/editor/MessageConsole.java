/*
 * Each redirect builds a PrintStream over a new ConsoleOutputStream and installs it as System.out
 * or System.err. Bytes collect in the buffer until flush, which the autoflushing PrintStream calls
 * on println. flush empties the buffer, passes the text to the given stream and queues append on
 * the event thread. append adds the text to the document in the stream's colour and trims old
 * lines. messageLines is shared by both streams of one console.
 */
package editor;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Shows what is written to System.out or System.err in a text component. Each redirect installs
 * a new System stream that appends to the text component and passes the text on to the stream it
 * was given, so several consoles can chain onto the same System stream.
 */
public class MessageConsole {

    public JTextComponent textComponent;
    private int messageLines = -1; // no limit

    public MessageConsole(JTextComponent textComponent) {
        this.textComponent = textComponent;
        textComponent.setEditable(false);
    }

    /**
     * Redirects System.out; a null color keeps the text component's color.
     */
    public void redirectOut(Color textColor, PrintStream printStream) {
        System.setOut(new PrintStream(new ConsoleOutputStream(textColor, printStream), true));
    }

    public void redirectErr(Color textColor, PrintStream printStream) {
        System.setErr(new PrintStream(new ConsoleOutputStream(textColor, printStream), true));
    }

    /**
     * Keeps only the last lines of the text component.
     */
    public void setMessageLines(int lines) {
        // Takes effect at the next append; nothing is trimmed right away.
        messageLines = lines;
    }

    private class ConsoleOutputStream extends ByteArrayOutputStream {

        private final SimpleAttributeSet attributes = new SimpleAttributeSet();
        private final PrintStream printStream;

        ConsoleOutputStream(Color textColor, PrintStream printStream) {
            if (textColor != null) {
                StyleConstants.setForeground(attributes, textColor);
            }
            this.printStream = printStream;
        }

        @Override
        public synchronized void flush() {
            // Reading and resetting happen under the stream's lock, which the buffer's write
            // methods share, so text written meanwhile lands in the next message and is never sent
            // twice.
            String message = toString(Charset.defaultCharset());
            reset();
            if (message.length() == 0) {
                return;
            }
            if (printStream != null) {
                printStream.print(message);
            }
            // The document is changed on the event thread; message is a fresh local, so each
            // queued task appends its own text.
            SwingUtilities.invokeLater(() -> append(message, attributes));
        }
    }

    private void append(String message, AttributeSet attributes) {
        Document doc = textComponent.getDocument();
        try {
            doc.insertString(doc.getLength(), message, attributes);
            Element root = doc.getDefaultRootElement();
            // A document ending in a newline has one empty element after its last line. With
            // messageLines 2 and four lines there are 5 elements and excess is 2, so the text up
            // to the end of element 1 is removed, leaving the last two lines.
            int excess = root.getElementCount() - 1 - messageLines;
            if (messageLines >= 0 && excess > 0) {
                doc.remove(0, root.getElement(excess - 1).getEndOffset());
            }
        } catch (BadLocationException e) {
            // the document was cleared meanwhile
        }
        // Keeps the newest text in view.
        textComponent.setCaretPosition(doc.getLength());
    }
}
