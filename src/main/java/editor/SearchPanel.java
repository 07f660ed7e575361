/*
 * Sends the typed text to the search service and fills a list with the paths the answer names.
 * Enter in the field and the button both call search. search builds the URL with getQuery, reads
 * the answer line by line and keeps the text after each "path:". A double click resolves the
 * listed path with DOOCSParameter.getDoocsFilePath and hands the result to the parent, which
 * setParentFrame can swap.
 */
package editor;

import JalveZo.DOOCSParameter;
import JalveZo.ShowException;

import JSVNBrowser.JSVNFileInfo;

import editor.events.DOOCSOpenIncludeComponentEvent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Searches the repository through the file-search service at jddd.searchFilesJsp: file names
 * ("File"), file contents ("Text") or documentation ("Docu"), by searchType. A double click on a
 * hit opens that file in the parent, when the parent opens included files (the editor).
 */
public class SearchPanel extends JPanel {

    /**
     * Read by getQuery on every search; any value other than "Text" or "Docu", case ignored,
     * searches file names.
     */
    String searchType = "File";
    private Component parent;
    private final JTextField searchText = new JTextField();
    private final DefaultListModel<String> results = new DefaultListModel<>();
    private final JList<String> resultList = new JList<>(results);

    public SearchPanel(Component parent) {
        this.parent = parent;
        setLayout(new BorderLayout());
        JButton btnSearch = new JButton("Search");
        JPanel pSearch = new JPanel(new BorderLayout());
        pSearch.add(searchText, BorderLayout.CENTER);
        pSearch.add(btnSearch, BorderLayout.EAST);
        add(pSearch, BorderLayout.NORTH);
        add(new JScrollPane(resultList), BorderLayout.CENTER);
        searchText.addActionListener(ev -> search(searchText.getText()));
        btnSearch.addActionListener(ev -> search(searchText.getText()));
        resultList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a parent that implements DOOCSOpenIncludeComponentEvent, as jddd does, can
                // open a hit; for any other parent, double clicks do nothing.
                if (e.getClickCount() == 2 && SearchPanel.this.parent instanceof DOOCSOpenIncludeComponentEvent) {
                    JSVNFileInfo fInfo = DOOCSParameter.getDoocsFilePath(resultList.getSelectedValue(), null);
                    if (fInfo != null) {
                        ((DOOCSOpenIncludeComponentEvent) SearchPanel.this.parent).DOOCSOpenIncludeComponent(fInfo);
                    }
                }
            }
        });
    }

    public void setParentFrame(Component parent) {
        this.parent = parent;
    }

    public void removeAllResults() {
        results.clear();
    }

    /**
     * The service URL asking for the text by the search type.
     */
    String getQuery(String text) {
        // For searchType "Docu" and the text " pump ctrl ", the URL ends in "?docu=pump+ctrl": the
        // text is trimmed and URL-encoded as UTF-8.
        String key = searchType.equalsIgnoreCase("Text") ? "text" : searchType.equalsIgnoreCase("Docu") ? "docu" : "file";
        return jddd.searchFilesJsp + "?" + key + "=" + URLEncoder.encode(text.trim(), StandardCharsets.UTF_8);
    }

    /**
     * Lists the paths of the files the service finds.
     */
    void search(String text) {
        // Cleared first, so a failed search leaves an empty list.
        removeAllResults();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new URL(getQuery(text)).openStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.contains("path:")) {
                    // Five is the length of "path:". A line "x path: /a/b.xml" adds "/a/b.xml";
                    // lines without the marker are skipped.
                    results.addElement(line.substring(line.indexOf("path:") + 5).trim());
                }
            }
        } catch (IOException e) {
            ShowException.show(this, "Search in SVN", e);
        }
    }
}
