/*
 * Holds the name, type, level and tooltip of one editable component parameter, plus static helpers
 * shared by the editor and the components. The helpers cover text forms of colors, fonts, bounds
 * and sizes with parsers back, a per-type format check, XML escaping, finding and caching
 * referenced files, lookups up the Swing parent chain, and the JavaScript data operation run on
 * values. The parsers mirror the writers, so text written by getDoocsColor reads back through
 * convertToColor. File lookups ask the DoocsCache first, and only otherwise resolve, read and
 * store the file there. evaluateDataOp reuses one lazily made script engine and is synchronized
 * because of it.
 */
package JalveZo;

import CyvoTec.utils.GlobalValueMonitor;

import JSVNBrowser.JSVNFileInfo;

import editor.DependenciesFrame;
import editor.DoocsCache;
import editor.StartParameters;
import editor.URIValidator;
import editor.jddd;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import ttf.doocs.clnt.EqData;

import xmlparser.DOOCSParser;

/**
 * Describes one editable parameter of a component, and holds the conversions between parameter
 * strings and their values.
 */
public class DOOCSParameter {

    /**
     * Public and mutable; an instance only carries these four values, and the tooltip stays null
     * when the three-argument constructor is used.
     */
    public String parameter;
    public jddd.ParameterTypes type;
    public jddd.Levels level;
    public String tooltip;

    public DOOCSParameter(String parameter, jddd.ParameterTypes type, jddd.Levels level) {
        this(parameter, type, level, null);
    }

    public DOOCSParameter(String parameter, jddd.ParameterTypes type, jddd.Levels level, String tooltip) {
        this.parameter = parameter;
        this.type = type;
        this.level = level;
        this.tooltip = tooltip;
    }

    /**
     * Returns the color as "r,g,b".
     */
    public static String getDoocsColor(Color color) {
        // Alpha is dropped, so a translucent color reads back through convertToColor as opaque;
        // e.g. red with alpha 128 gives "255,0,0".
        return color.getRed() + "," + color.getGreen() + "," + color.getBlue();
    }

    /**
     * Parses "r,g,b"; null if the text is no color.
     */
    public static Color convertToColor(String color) {
        // Any RuntimeException gives null: null text, fewer than three parts, a non-number, or a
        // part outside 0 to 255 that Color rejects. Parts after the third are ignored, so
        // "1,2,3,4" still parses.
        try {
            String[] c = color.split(",");
            return new Color(Integer.parseInt(c[0].trim()), Integer.parseInt(c[1].trim()), Integer.parseInt(c[2].trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The component is not used; the result equals the one-argument form.
     */
    public static Color convertToColor(String color, Component comp) {
        return convertToColor(color);
    }

    /**
     * Returns the font as "name,style,size".
     */
    public static String getDoocsFont(Font font) {
        // Style is the Font style bits (PLAIN 0, BOLD 1, ITALIC 2, both 3), which is why
        // compareRegex allows 0 to 3 for it.
        return font.getName() + "," + font.getStyle() + "," + font.getSize();
    }

    /**
     * Unlike the other parsers, malformed text is not caught: a missing part or a non-number
     * raises an exception to the caller. The name part is used untrimmed.
     */
    public static Font convertToFont(String font) {
        String[] f = font.split(",");
        return new Font(f[0], Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()));
    }

    /**
     * Returns the bounds as "x,y,width,height".
     */
    public static String getDoocsBounds(Rectangle r) {
        return r.x + "," + r.y + "," + r.width + "," + r.height;
    }

    /**
     * Parses "x,y,width,height"; null if the text is no bounds.
     */
    public static Rectangle convertToBounds(String bounds) {
        // Null text, fewer than four parts or a non-number give null. A negative width or height
        // passes here, though compareRegex rejects it.
        try {
            String[] b = bounds.split(",");
            return new Rectangle(Integer.parseInt(b[0].trim()), Integer.parseInt(b[1].trim()), Integer.parseInt(b[2].trim()), Integer.parseInt(b[3].trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns the size as "width,height".
     */
    public static String getDoocsSize(Dimension d) {
        return d.width + "," + d.height;
    }

    /**
     * Parses "width,height"; null if the text is no size.
     */
    public static Dimension convertToSize(String size) {
        // Null text, fewer than two parts or a non-number give null; extra parts are ignored.
        try {
            String[] s = size.split(",");
            return new Dimension(Integer.parseInt(s[0].trim()), Integer.parseInt(s[1].trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The value with digits decimals and the SI prefix of its power of thousand, e.g. 0.00123
     * with 2 gives "1.23m".
     */
    public static String convertToEngineering(double value, int digits) {
        // e is the power of thousand, floor(log10|value| / 3). For 1500: log10 is 3.18, divided by
        // 3 is 1.06, floor 1, so 1500/1000 = 1.5 with prefix 'k'. Zero, NaN and infinities take e
        // 0, so log10 is never asked of them.
        int e = value == 0 || !Double.isFinite(value) ? 0 : (int) Math.floor(Math.log10(Math.abs(value)) / 3);
        // Clamping to -8..8 keeps the index e+8 inside the 17-character prefix string. Beyond that
        // the mantissa just grows, e.g. 1e27 with 2 digits gives "1000.00" and the last prefix.
        e = Math.max(-8, Math.min(8, e));
        // Index 8 is the blank, which trim removes, so values from 1 to 999 get no prefix.
        // Locale.ENGLISH keeps the decimal point a dot whatever the default locale.
        return String.format(Locale.ENGLISH, "%." + digits + "f", value / Math.pow(1000, e)) + "yzafpnum kMGTPEZY".substring(e + 8, e + 9).trim();
    }

    /**
     * True if the value is written the way a parameter of that type takes it, e.g. COLOR "r,g,b"
     * with parts 0 to 255, BOUNDS "x,y,width,height", SIZE "width,height", FONT
     * "name,style,size"; the other types take any text.
     */
    public static boolean compareRegex(String type, String value) {
        // i allows a sign and n does not. c takes one number from 0 to 255 only (250-255, 200-249,
        // or 0-199). All three allow blanks around the number, since the parsers trim them.
        String i = "\\s*-?\\d+\\s*", n = "\\s*\\d+\\s*", c = "\\s*(25[0-5]|2[0-4]\\d|1?\\d?\\d)\\s*";
        // The type name is matched case-blind. String.matches anchors at both ends, so the whole
        // value must fit.
        switch (type.toUpperCase()) {
            case "INTEGER":
                return value.matches(i);
            case "FLOAT":
            case "DOUBLE":
                // Accepts "5", "5.", ".5" and "-1.5e3", with no blanks inside; "NaN" and
                // "Infinity" are rejected.
                return value.matches("\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?\\s*");
            case "BOOLEAN":
                // Case-blind, but, unlike the numeric types, surrounding blanks are not allowed.
                return value.matches("(?i)true|false");
            case "COLOR":
                return value.matches(c + "," + c + "," + c);
            case "BOUNDS":
                // x and y may be negative; width and height may not.
                return value.matches(i + "," + i + "," + n + "," + n);
            case "SIZE":
                return value.matches(n + "," + n);
            case "FONT":
                // The name is any text without a comma and the style only 0 to 3, so a font name
                // that itself contains a comma never validates.
                return value.matches("[^,]+," + "\\s*[0-3]\\s*," + n);
            default:
                // TEXT and every unlisted type pass unchecked.
                return true;
        }
    }

    /**
     * Escapes text for XML content or attributes; line breaks become blanks.
     */
    public static String correct(String text) {
        return correct(text, true);
    }

    /**
     * Escapes text for XML content or attributes; a multi-line text passes singleLine false to keep
     * its line breaks. Null gives "".
     */
    public static String correct(String text, boolean singleLine) {
        if (text == null) {
            return "";
        }
        // & must be replaced first, or the & of each entity written by the later steps would be
        // escaped again; e.g. "a<b" gives "a&lt;b", not "a&amp;lt;b".
        String s = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
        // Single-line mode drops \r and turns \n into a blank, so "a\r\nb" becomes "a b".
        return singleLine ? s.replace("\r", "").replace('\n', ' ') : s;
    }

    /**
     * Resolves a file: a URL as it is, a local file (also relative to the directory of the
     * component's layout file), a relative name beside a layout read from a URL, or a path in the
     * repository that the settings name. The result is kept in the DoocsCache. Null when nothing
     * resolves.
     */
    public static JSVNFileInfo getDoocsFilePath(String path, DOOCSComponent comp) {
        // An empty or null path gives null without touching the cache.
        if (path == null || path.length() == 0) {
            return null;
        }
        // The cache key is the bare name after the last '/' or platform separator, e.g.
        // "img/a.png" gives "a.png". Any path ending in that name therefore finds the same entry.
        String filename = path.substring(path.lastIndexOf('/') + 1);
        filename = filename.substring(filename.lastIndexOf(File.separatorChar) + 1);
        JSVNFileInfo fInfo = DoocsCache.getInstance().getFileInfo(filename);
        // An entry whose text could not be read (buf null) is not returned, so that file is
        // resolved and read again.
        if (fInfo != null && fInfo.buf != null) {
            return fInfo;
        }
        String filepath = null;
        // Resolution order: a URL or an existing file as given, then relative to the layout file's
        // folder, then relative to a layout URL, then in the repository.
        if (URIValidator.isValidURI(path)) {
            filepath = path;
        } else if (new File(path).isFile()) {
            filepath = path;
        } else {
            // The layout path comes from the outermost layered pane holding the component.
            DOOCSLayeredPane lpane = comp == null ? null : getLastLayeredPane(comp);
            String xmlPath = lpane == null ? null : lpane.getDoocsXmlFilePath();
            if (xmlPath != null && new File(new File(xmlPath).getParentFile(), path).isFile()) {
                filepath = new File(new File(xmlPath).getParentFile(), path).getPath();
            } else if (URIValidator.isValidURI(xmlPath) && !path.startsWith("/")) {
                filepath = xmlPath.substring(0, xmlPath.lastIndexOf('/') + 1) + path;
            } else if (StartParameters.getInstance().getHttpRepository() != null) {
                String repos = StartParameters.getInstance().getHttpRepository();
                filepath = repos.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
            }
        }
        // Reached when no layout rule applies and no repository is set.
        if (filepath == null) {
            return null;
        }
        // Stored even when readFile gave null; the buf check above skips such an entry on the next
        // call.
        fInfo = new JSVNFileInfo(filename, filepath, readFile(filepath));
        DoocsCache.getInstance().addFileInfo(fInfo, true);
        return fInfo;
    }

    /**
     * Finds a file by its name through the file-search service: the hit in the folder that
     * dirPrefix ends with, else the first hit; resolved as getDoocsFilePath does. Null if none.
     */
    public static JSVNFileInfo lucSearchFile(String dirPrefix, String fileName, DOOCSComponent comp) {
        // The service answers one path per line. An empty answer splits into one empty entry,
        // whose path "" makes getDoocsFilePath return null.
        String[] hits = DependenciesFrame.getFileOccurencesInSVN(fileName).split("\n");
        String path = hits[0];
        for (String hit : hits) {
            // A hit's folder keeps its trailing slash, e.g. "a/b/" for "a/b/x.xml", and matches
            // when dirPrefix ends with it. A hit without a slash has folder "", which every
            // dirPrefix ends with, so it is taken at once.
            if (dirPrefix.endsWith(hit.substring(0, hit.lastIndexOf('/') + 1))) {
                path = hit;
                break;
            }
        }
        return getDoocsFilePath(path, comp);
    }

    /**
     * Reads a local file or a URL as UTF-8; null if it can't be read.
     */
    private static StringBuffer readFile(String filepath) {
        // The stream is chosen by the same URL test as in getDoocsFilePath. Try-with-resources
        // closes it on both paths, and a malformed URL is an IOException too, so it also gives
        // null.
        try (InputStream in = URIValidator.isValidURI(filepath) ? new URL(filepath).openStream() : Files.newInputStream(new File(filepath).toPath())) {
            return new StringBuffer(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the names of the component and its named parents, outermost first, for log lines.
     */
    public static String getFullName(Component comp) {
        String name = comp.getName();
        // Only named DOOCSComponent parents are prepended, so a button "b" in group "g" in pane
        // "p" gives "p/g/b"; other Swing containers between them are skipped.
        for (Component c = comp.getParent(); c != null; c = c.getParent()) {
            if (c.getName() != null && c instanceof DOOCSComponent) {
                name = c.getName() + "/" + name;
            }
        }
        return name;
    }

    /**
     * Returns the user name passed with a write to the server.
     */
    public static String getUser(Component comp) {
        // The component is not used; the name is the JVM's user.name property.
        return System.getProperty("user.name");
    }

    /**
     * Returns the full address of the pane enclosing the component.
     */
    public static String getBgAddress(Component comp) {
        // SwingUtilities starts the search at the parent, so the nearest pane above the component
        // is used, never the component itself; null when no pane encloses it.
        DOOCSLayeredPane pane = (DOOCSLayeredPane) SwingUtilities.getAncestorOfClass(DOOCSLayeredPane.class, comp);
        return pane == null ? null : pane.getFullDoocsAddress();
    }

    /**
     * Returns the frame that holds the component, or null.
     */
    public static JFrame getParentFrame(DOOCSComponent comp) {
        // Also null for a component in a dialog or not yet added to a frame.
        return (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, (Component) comp);
    }

    /**
     * Frees what the components of a closed frame's pane hold; their run mode is off.
     */
    public static void disposeFrame(DOOCSLayeredPane pane) {
        pane.dispose();
    }

    /**
     * Returns the outermost layered pane that holds the component (the component itself if it is
     * the root pane), or null.
     */
    public static DOOCSLayeredPane getLastLayeredPane(DOOCSComponent comp) {
        DOOCSLayeredPane last = null;
        // Unlike getBgAddress, the walk starts at the component itself and goes on to the top, so
        // the last pane found is the outermost.
        for (Component c = (Component) comp; c != null; c = c.getParent()) {
            if (c instanceof DOOCSLayeredPane) {
                last = (DOOCSLayeredPane) c;
            }
        }
        return last;
    }

    /**
     * Made on first use and shared by all calls, which is why evaluateDataOp is synchronized.
     */
    private static ScriptEngine dataOpEngine;
    /**
     * Matches ${...} up to the first closing brace; group 1 is the address inside, which may be
     * empty.
     */
    private static final Pattern GLOBAL_VALUE = Pattern.compile("\\$\\{([^}]*)\\}");

    /**
     * Applies the JavaScript dataOp to a value: $adr is the value (a number where it is one),
     * ${FAC/DEV/LOC/PROP} the value of another address, resolved against bgAddress and monitored
     * by the GlobalValueMonitor. Without dataOp the value comes back unchanged; on failure the
     * text starts with "JavaScriptException".
     */
    public static synchronized String evaluateDataOp(String value, String bgAddress, String dataOp, Component comp) {
        // A null or blank dataOp means no operation; the value is returned as it came, still a
        // string.
        if (dataOp == null || dataOp.trim().length() == 0) {
            return value;
        }
        SimpleBindings bindings = new SimpleBindings();
        // Bound as a Double when the text parses as one, so the script's arithmetic and
        // comparisons see a number; e.g. "2.5" is bound as 2.5.
        bindings.put("$adr", toScriptValue(value));
        Matcher m = GLOBAL_VALUE.matcher(dataOp);
        StringBuilder script = new StringBuilder();
        // Each ${...} becomes a bound variable $global0, $global1, and so on in order, so "$adr -
        // ${X/Y}" runs as "$adr - $global0". The address is first merged with bgAddress by
        // DOOCSParser.merge, then looked up in the GlobalValueMonitor.
        for (int i = 0; m.find(); i++) {
            String address = DOOCSParser.merge(m.group(1), bgAddress);
            EqData data = GlobalValueMonitor.getValue(address);
            // A value not delivered yet, or one reported with an error, stops the evaluation
            // before any script runs.
            if (data == null) {
                return "JavaScriptException: no value yet for " + address;
            }
            if (data.error() != 0) {
                return "JavaScriptException: " + address + ": " + data.get_string_arg();
            }
            bindings.put("$global" + i, toScriptValue(data.get_string_arg()));
            // quoteReplacement is needed because appendReplacement would otherwise read "$global0"
            // as a group reference.
            m.appendReplacement(script, Matcher.quoteReplacement("$global" + i));
        }
        // Copies the rest of dataOp after the last match, or all of it when there was no match.
        m.appendTail(script);
        try {
            // If no engine by that name is installed, the field stays null; eval then throws, the
            // catch reports it, and the lookup is repeated on the next call.
            if (dataOpEngine == null) {
                dataOpEngine = new ScriptEngineManager().getEngineByName("nashorn");
            }
            Object result = dataOpEngine.eval(script.toString(), bindings);
            // A null script result comes back as the text "null".
            return String.valueOf(result);
        } catch (Exception e) {
            // Every script failure becomes text; callers tell it from a result by the
            // "JavaScriptException" prefix.
            return "JavaScriptException: " + e.getMessage();
        }
    }

    /**
     * Returns a Double where the text parses as one (also "1e3" or "NaN"), otherwise the text
     * itself; null stays null.
     */
    private static Object toScriptValue(String value) {
        try {
            return Double.valueOf(value);
        } catch (NumberFormatException | NullPointerException e) {
            return value;
        }
    }
}
