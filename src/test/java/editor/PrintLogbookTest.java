package editor;

import static org.junit.jupiter.api.Assertions.*;

import editor.dialogs.PrintLogbookDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import runtime.jdddPanel;

/** Needs the PDF printer that .ci/run sets up (CUPS with cups-pdf, printing to ~/PDF). */
class PrintLogbookTest {

    @Test
    void panelPrintsToTheChosenPrinterWithTheEntry() throws Exception {
        jdddPanel panel = new jdddPanel();
        panel.setXmlFile(new File("src/main/resources/examples/maennchen.xml"));
        panel.setSize(panel.getPreferredSize());
        PrintLogbookDialog dialog = PrintLogbookDialog.getInstance();
        dialog.setPrinters("PDF");
        String title = "logbook" + System.nanoTime();
        dialog.setLogTitle(title);
        dialog.setAuthor("tester");
        dialog.setText("two\nlines");
        EditorActions.print(panel, dialog);
        assertEquals("PDF", StartParameters.getInstance().getLastPrinter());
        Path pdf = Paths.get(System.getenv("HOME"), "PDF", title);
        for (int i = 0; i < 100 && Files.list(pdf.getParent()).noneMatch(p -> p.toString().startsWith(pdf.toString())); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.list(pdf.getParent()).anyMatch(p -> p.toString().startsWith(pdf.toString())));
    }
}
