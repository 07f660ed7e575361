/*
 * Prints an example panel with a logbook entry to a printer named PDF, then waits for the file to
 * appear in the PDF folder under the home directory. The title carries System.nanoTime, so the
 * file from this run cannot be mistaken for one from an earlier run.
 */
package editor;

import static org.junit.jupiter.api.Assertions.*;

import editor.dialogs.PrintLogbookDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import runtime.jdddPanel;

/** Needs the PDF printer that .ci/run sets up (CUPS with cups-pdf, printing to ~/PDF). */
class PrintLogbookTest {

    @Test
    void panelPrintsToTheChosenPrinterWithTheEntry() throws Exception {
        jdddPanel panel = new jdddPanel();
        panel.setXmlFile(new File("src/main/resources/examples/maennchen.xml"));
        // A panel that is never shown has zero size until one is set, so it is given its preferred
        // size before printing.
        panel.setSize(panel.getPreferredSize());
        PrintLogbookDialog dialog = PrintLogbookDialog.getInstance();
        dialog.setPrinters("PDF");
        String title = "logbook" + System.nanoTime();
        dialog.setLogTitle(title);
        dialog.setAuthor("tester");
        dialog.setText("two\nlines");
        EditorActions.print(panel, dialog);
        // Printing records the printer it used as the last printer in StartParameters.
        assertEquals("PDF", StartParameters.getInstance().getLastPrinter());
        // cups-pdf makes ~/PDF with its first print: wait for the printed file, its folder included
        Path dir = Paths.get(System.getenv("HOME"), "PDF");
        // Polls for up to 30 seconds in steps of 100 ms.
        for (int i = 0; i < 300 && !printed(dir, title); i++) {
            Thread.sleep(100);
        }
        assertTrue(printed(dir, title), title + " not in " + dir);
    }

    static boolean printed(Path dir, String title) throws IOException {
        // A missing folder only means nothing has been printed yet, so it counts as not printed
        // rather than as an error.
        if (!Files.isDirectory(dir)) {
            return false;
        }
        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> files = Files.list(dir)) {
            return files.anyMatch(p -> p.getFileName().toString().startsWith(title));
        }
    }
}
