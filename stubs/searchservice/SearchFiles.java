/*
 * Stand-in for the file-search web service of the panel repository (the service at the
 * jddd.searchFilesJsp setting), written for this project from its callers DependenciesFrame and
 * SearchPanel. Not the real service: a loopback HTTP server answering from the files of a
 * repository folder, read anew at each query.
 *
 * Start: SearchFiles FOLDER [PORT] (default 8765). FOLDER (e.g. stubs/svn) is the repository
 * folder; its files are reported as /FOLDERNAME/relative/path, the form the httpRepository
 * setting resolves.
 *
 * Query parameters, all of them must hold for a file to be a hit:
 *   fexact=NAME     the file name is NAME
 *   file=PART       the file name contains PART (empty: any file)
 *   text=WORD       the content contains WORD (ignoring case)
 *   docu=WORD       the same, for documentation files (.md, .html, .htm, .txt)
 *   srch_path=PATH  the file is PATH (a repository path, or a local path or URL ending with it)
 *   include=NAME    the file includes NAME (a path or a file name); empty: any file, answered
 *                   with its includes
 *   button=NAME     a button of the file opens NAME; *: any file, answered with its buttons
 * A layout (.xml) includes the repository files its parameter values name (relative to its folder, or
 * from the repository root when they start with /); inside a component whose element name
 * contains "Button" they are the files that button opens.
 * Answer: per hit a line "path:PATH", followed by "includes:A; B" or "buttons:C" when asked.
 */
package searchservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SearchFiles {

    private final Path root;
    private final HttpServer server;

    public SearchFiles(Path folder, int port) throws IOException {
        root = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The URL for the jddd.searchFilesJsp setting. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/searchFiles.jsp";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SearchFiles service = new SearchFiles(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("search service for " + service.root + " at " + service.getUrl());
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        StringBuilder out = new StringBuilder();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                out.append(answer(file, query));
            }
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * The answer lines for one file, "" if it is no hit. The checks on its name and path come
     * first; the file is read only when they hold and the query asks for its content or its
     * references.
     */
    private String answer(Path file, Map<String, String> query) throws IOException {
        String name = file.getFileName().toString();
        String path = repositoryPath(file);
        String text = query.get("text"), docu = query.get("docu");
        if ((query.containsKey("fexact") && !name.equals(query.get("fexact")))
                || (query.containsKey("file") && !name.toLowerCase().contains(query.get("file").toLowerCase()))
                || (docu != null && !name.matches("(?i).*\\.(md|html?|txt)"))
                || (query.containsKey("srch_path") && !names(query.get("srch_path"), path))) {
            return "";
        }
        if (text != null || docu != null) {
            String content = new String(Files.readAllBytes(file), StandardCharsets.UTF_8).toLowerCase();
            if ((text != null && !content.contains(text.toLowerCase())) || (docu != null && !content.contains(docu.toLowerCase()))) {
                return "";
            }
        }
        String include = query.get("include"), button = query.get("button");
        List<String> includes = new ArrayList<>(), buttons = new ArrayList<>();
        if ((include != null || button != null) && name.endsWith(".xml")) {
            references(file, includes, buttons);
        }
        if ((include != null && include.length() > 0 && includes.stream().noneMatch(p -> names(include, p)))
                || (button != null && button.length() > 0 && !button.equals("*") && buttons.stream().noneMatch(p -> names(button, p)))) {
            return "";
        }
        return "path:" + path + "\n"
                + (include != null && include.length() == 0 ? "includes:" + String.join("; ", includes) + "\n" : "")
                + ("*".equals(button) ? "buttons:" + String.join("; ", buttons) + "\n" : "");
    }

    private String repositoryPath(Path file) {
        return "/" + root.getParent().relativize(file).toString().replace('\\', '/');
    }

    /** True if ref is the path, a local path or URL ending with it, or a file name or tail of it. */
    private static boolean names(String ref, String path) {
        return ref.endsWith(path) || path.endsWith("/" + ref.replaceAll("^/+", ""));
    }

    /** Collects the repository files the parameter values of a layout name. */
    private void references(Path file, List<String> includes, List<String> buttons) {
        try {
            Element top = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
            references(file, top, false, includes, buttons);
        } catch (Exception e) {
            // no layout
        }
    }

    private void references(Path file, Element elem, boolean inButton, List<String> includes, List<String> buttons) {
        inButton |= elem.getTagName().contains("Button");
        boolean leaf = true;
        for (Node n = elem.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                leaf = false;
                references(file, (Element) n, inButton, includes, buttons);
            }
        }
        String value = elem.getTextContent().trim();
        if (!leaf || value.length() == 0) {
            return;
        }
        try {
            Path target = (value.startsWith("/") ? root.getParent().resolve(value.substring(1)) : file.getParent().resolve(value)).normalize();
            List<String> list = inButton ? buttons : includes;
            if (target.startsWith(root) && Files.isRegularFile(target) && !list.contains(repositoryPath(target))) {
                list.add(repositoryPath(target));
            }
        } catch (InvalidPathException e) {
            // not a file name
        }
    }
}
