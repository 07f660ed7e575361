/*
 * Opens file choosers to save one channel's data container or a whole address list, and to load an
 * EqData from a file. Both save paths start in the data directory remembered by StartParameters
 * and preset a file name taken from the address with "/" replaced by "_". They ask before
 * overwriting, and afterwards remember the chosen file's folder. The actual reading and writing
 * are left to the data objects' own set_from_file and print methods.
 */
package CyvoTec.utils;

import JalveZo.DOOCSComponent;
import JalveZo.DOOCSParameter;

import CyvoTec.DOOCSAdrList;
import CyvoTec.DOOCSChannel;
import CyvoTec.DOOCSChannelList;
import CyvoTec.DOOCSDataContainer;

import editor.ImagePreviewPanel;
import editor.StartParameters;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import ttf.doocs.clnt.EqData;

/**
 * Utility for storing and loading data files
 *
 */
public class FileLoadStore {

    /**
     * Fetched again at the start of each save call.
     */
    private StartParameters startParams;
    /**
     * Created lazily by getInstance; all callers share it.
     */
    private static FileLoadStore instance;
    /**
     * Kept as a field between calls and replaced by each saveToStream that opens a file.
     */
    private PrintStream stream;

    //--------------------------------------------------------------------------
    public static synchronized FileLoadStore getInstance() {
        // Synchronized, so concurrent first calls cannot create two instances.
        if (instance == null) {
            instance = new FileLoadStore();
        }
        return instance;
    }

    //--------------------------------------------------------------------------
    public void saveDataToFile(DOOCSDataContainer c, Component parent) {
        startParams = StartParameters.getInstance();
        JFileChooser chooser = new JFileChooser();
        ImagePreviewPanel preview = new ImagePreviewPanel();
        chooser.setAccessory(preview);
        chooser.addPropertyChangeListener(preview);
        chooser.setDialogTitle("Save: " + c.channel.doocsAdr);
        // Example: "A.B/C/D" becomes "A.B_C_D", because a "/" would be read as a folder separator.
        chooser.setSelectedFile(new File(c.channel.doocsAdr.replaceAll("/", "_")));
        // Without a remembered directory the chooser keeps its default start folder.
        if (startParams.getDataDirectory() != null) {
            chooser.setCurrentDirectory(new File(startParams.getDataDirectory()));
        }
        int returnVal = chooser.showSaveDialog(parent);
        File selFile = chooser.getSelectedFile();
        if ((returnVal == JFileChooser.APPROVE_OPTION) && (selFile != null)) {
            if (selFile.exists()) {
                int n = JOptionPane.showConfirmDialog(DOOCSParameter.getParentFrame(c.channel.plot),
                        "Would you like to overwrite the file?", " ", JOptionPane.YES_NO_OPTION);
                // Only an explicit Yes overwrites. No, or closing the confirm dialog, aborts.
                if (n != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            // Writing is done by the container itself, given the absolute path.
            c.print(selFile.getAbsolutePath());
        }
        // The folder is remembered even after Cancel, as long as the chooser still has a file
        // selected; declining the overwrite returns early and skips this.
        if (selFile != null) {
            startParams.setDataDirectory(selFile.getParent());
        }
    }

    //--------------------------------------------------------------------------
    public String readDataFromFile(EqData data, Component parent) {
        // Returns null when the dialog is cancelled; otherwise returns whatever set_from_file
        // returns. No remembered directory is used or updated here.
        String firstLine = null;
        JFileChooser chooser = new JFileChooser();
        ImagePreviewPanel preview = new ImagePreviewPanel();
        chooser.setAccessory(preview);
        chooser.addPropertyChangeListener(preview);
        int returnVal = chooser.showOpenDialog(parent);
        File selFile = chooser.getSelectedFile();
        if ((returnVal == JFileChooser.APPROVE_OPTION) && (selFile != null)) {
            firstLine = data.set_from_file(selFile.getAbsolutePath());
        }
        return firstLine;
    }

    //--------------------------------------------------------------------------
    public void saveToStream(DOOCSAdrList aList, Component parent) {
        // Both are required; parent must also be a DOOCSComponent, since the overwrite prompt
        // casts it.
        if ((aList == null) || (parent == null)) {
            return;
        }
        startParams = StartParameters.getInstance();
        JFileChooser chooser = new JFileChooser();
        ImagePreviewPanel preview = new ImagePreviewPanel();
        chooser.setAccessory(preview);
        chooser.addPropertyChangeListener(preview);
        chooser.setDialogTitle("Save: " + aList.getFullDoocsAddress());
        chooser.setSelectedFile(new File(aList.getFullDoocsAddress().replaceAll("/", "_")));
        if (startParams.getDataDirectory() != null) {
            chooser.setCurrentDirectory(new File(startParams.getDataDirectory()));
        }
        int returnVal = chooser.showSaveDialog(parent);
        File selFile = chooser.getSelectedFile();
        if ((returnVal == JFileChooser.APPROVE_OPTION) && (selFile != null)) {
            if (selFile.exists()) {
                int n = JOptionPane.showConfirmDialog(DOOCSParameter.getParentFrame((DOOCSComponent) parent),
                        "Would you like to overwrite the file?", " ", JOptionPane.YES_NO_OPTION);
                if (n != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            // A 1 MiB buffer with autoflush off; the try block closes the buffer and the file,
            // flushing what is left.
            try (FileOutputStream fdout = new FileOutputStream(selFile); BufferedOutputStream bos = new BufferedOutputStream(fdout, 1024 * 1024)) {
                stream = new PrintStream(bos, false);
                // Each channel of each channel list prints itself in turn into the same stream.
                for (DOOCSChannelList li : aList.list) {
                    System.out.println("ADDR(adrlist)=" + li.doocsAddress + " Li=" + li);
                    for (DOOCSChannel lc : li.channels) {
                        System.out.println("ADDR(ch)=" + lc.doocsAdr + " Lc=" + lc);
                        lc.print(stream);
                    }
                }
                // PrintStream keeps its write errors to itself until asked.
                if (stream.checkError()) {
                    throw new IOException("write error in " + selFile);
                }
            } catch (IOException ex) {
                // Failures are only logged; the caller gets no signal.
                System.err.println("FileLoadStore.saveToStream: " + ex);
            } finally {
                // stream is a field, not a resource of the try block, so it is closed here.
                if (stream != null) {
                    stream.close();
                }
            }
        }
        // Remembered as in saveDataToFile, so the next save of either kind starts in this folder.
        if (selFile != null) {
            startParams.setDataDirectory(selFile.getParent());
        }
    }

}
