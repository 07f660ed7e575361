/*
 * Runs editor commands on a panel and returns at once when there is none. Choices come from the
 * user through a file chooser, an input box or a logbook dialog, and errors are shown through
 * ShowException against the parent component.
 */
package editor;

import JalveZo.DOOCSComponent;
import JalveZo.DOOCSLayeredPane;
import JalveZo.ShowException;

import editor.dialogs.PrintLogbookDialog;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import xmlparser.SourceCreator;

/**
 * The editor's actions on a panel (none without one): save its generated source, run Java code
 * against one of its components, print it to a logbook printer.
 */
public class EditorActions {

    /**
     * Saves the panel's source, a frame class or a pane class, to a file the user picks; the file
     * name gives the class name.
     */
    public static void generateSource(EditorPanel panel, boolean frame, Component parent) {
        if (panel == null) {
            return;
        }
        // Offers the panel's name plus .java; the chosen file's name, minus a trailing .java,
        // becomes the class name, so Beam.java gives Beam.
        File file = chooseFile(parent, panel.getName() + ".java");
        if (file == null) {
            return;
        }
        String classname = file.getName().replaceAll("\\.java$", "");
        String source = frame ? SourceCreator.getSourceFrame(panel, classname) : SourceCreator.getSourcePanel(panel, classname);
        try {
            // Files.write replaces any existing content of the file; a write failure is shown and
            // nothing else is done.
            Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            ShowException.show(parent, "Generate Source", e);
        }
    }

    /**
     * A file the user picks, starting in the settings' directory: one to save under the name
     * offered, or with a null name one to open. Null if cancelled.
     */
    static File chooseFile(Component parent, String saveName) {
        JFileChooser chooser = new JFileChooser(StartParameters.getInstance().getDirectory());
        if (saveName != null) {
            // Presets the offered name in the starting directory, so the user may just confirm it.
            chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), saveName));
        }
        int answer = saveName != null ? chooser.showSaveDialog(parent) : chooser.showOpenDialog(parent);
        // Both cancel and a dialog error give null.
        return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    /**
     * Asks for Java code and runs it against the component; the code sees the panel as rootPane.
     * Failures go to the Java console.
     */
    public static void executeCode(DOOCSComponent comp, Component parent) {
        if (comp == null) {
            return;
        }
        String code = JOptionPane.showInputDialog(parent, "Java code (the panel is rootPane):", "Execute Java Code", JOptionPane.PLAIN_MESSAGE);
        // A null answer means the dialog was cancelled.
        if (code == null) {
            return;
        }
        try {
            CodeExecutor.execute(comp, code);
        } catch (Exception e) {
            // InvocationTargetException wraps the exception the code itself threw, so its cause is
            // shown instead of the wrapper.
            ShowException.show(parent, "Execute Java Code", e instanceof InvocationTargetException ? e.getCause() : e);
        }
    }

    /**
     * Asks for the logbook entry and prints the panel with it; the printers are those of the
     * system, the last one used first.
     */
    public static void printLogbook(DOOCSLayeredPane panel, Component parent) {
        if (panel == null) {
            return;
        }
        List<String> printers = new ArrayList<>();
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            // Appends each printer but puts the last one used at the front: with A, B and C, and B
            // used last, the list is B, A, C.
            printers.add(service.getName().equals(StartParameters.getInstance().getLastPrinter()) ? 0 : printers.size(), service.getName());
        }
        // With no print service, an error is shown and no dialog opens.
        if (printers.isEmpty()) {
            ShowException.show(parent, "Print to Logbook", "No printer found");
            return;
        }
        PrintLogbookDialog dialog = PrintLogbookDialog.getInstance();
        dialog.setPrinters(String.join(",", printers));
        dialog.setLogTitle(panel.getName());
        dialog.setAuthor(System.getProperty("user.name"));
        // The panel's XML file path is used as the location, falling back to the panel's name when
        // there is none.
        dialog.setPrintLocation(panel.getDoocsXmlFilePath() != null ? panel.getDoocsXmlFilePath() : panel.getName());
        // Only OK prints; any other answer changes nothing.
        if (dialog.showDialog(parent) == PrintLogbookDialog.OK_OPTION) {
            try {
                print(panel, dialog);
            } catch (PrinterException e) {
                ShowException.show(parent, "Print to Logbook", e);
            }
        }
    }

    /**
     * Prints the entry's title, author, location, keyword and text above the panel, scaled to the
     * page, to the dialog's printer; the title names the print job.
     */
    public static void print(DOOCSLayeredPane panel, PrintLogbookDialog dialog) throws PrinterException {
        PrinterJob job = PrinterJob.getPrinterJob();
        // If no service matches the chosen name, the job keeps the printer PrinterJob started
        // with.
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (service.getName().equals(dialog.getSelectedPrinter())) {
                job.setPrintService(service);
            }
        }
        List<String> lines = new ArrayList<>(List.of(dialog.getLogTitle(), "Author: " + dialog.getAuthor(),
                "Location: " + dialog.getPrintLocation(), "Keyword: " + dialog.getPrintKeyword()));
        // The four heading lines come first, then the text split at newlines.
        lines.addAll(List.of(dialog.getText().split("\n")));
        job.setJobName(dialog.getLogTitle());
        job.setPrintable((g, pf, page) -> {
            // Everything fits on one page, so only page 0 exists.
            if (page > 0) {
                return Printable.NO_SUCH_PAGE;
            }
            Graphics2D g2 = (Graphics2D) g;
            g2.translate(pf.getImageableX(), pf.getImageableY());
            int y = 0;
            for (String line : lines) {
                // y moves down one line height before each draw, because drawString places the
                // text baseline at y.
                y += g2.getFontMetrics().getHeight();
                g2.drawString(line, 0, y);
            }
            // Starts the panel 10 units below the last line.
            g2.translate(0, y + 10);
            // Shrinks the panel to fit the space left but never enlarges it: a 1000×400 panel in a
            // 500×700 area below 90 units of text scales by 0.5.
            double scale = Math.min(1, Math.min(pf.getImageableWidth() / panel.getWidth(), (pf.getImageableHeight() - y - 10) / panel.getHeight()));
            g2.scale(scale, scale);
            // Clips, in scaled coordinates, to the panel's own size.
            g2.clipRect(0, 0, panel.getWidth(), panel.getHeight());
            panel.printAll(g2);
            return Printable.PAGE_EXISTS;
        });
        job.print();
        // Reached only when print returned normally, so a failed job leaves the previous printer
        // stored.
        StartParameters.getInstance().setLastPrinter(dialog.getSelectedPrinter());
    }
}
