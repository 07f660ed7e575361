/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: this class is the in-process "server" behind EqCall and ENS_DB.
 */
package ttf.doocs.clnt;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The store of properties FACILITY/DEVICE/LOCATION/PROPERTY (keys compared in upper case), each
 * with a type code, its value(s), a read-only flag, a time stamp and a history of (time, value).
 * It is seeded from the text file named by the system property "doocs.data" (default
 * stubs/doocs-data.txt, relative to the working directory) and re-reads that file whenever its
 * modification time or length changes (checked on every read). The format is described at the
 * top of stubs/doocs-data.txt.
 * A re-read keeps a property as it is (with values written since) while its line is unchanged;
 * a changed line replaces the value and, when it differs, records it in the history.
 */
public class DoocsStore {

    public static final int PROTOCOL_STORE = 1;
    public static final int PROTOCOL_TANGO = 2;

    static final int ERR_ADDRESS = 105;      // "ill. address"
    static final int ERR_READONLY = 106;
    static final int ERR_VALUE = 107;
    static final int ERR_LOCAL = 108;        // client side errors, text starts with "(local)"
    static final int HISTORY_MAX = 10000;

    private static DoocsStore instance;

    private final File file;
    private long fileTime = -2, fileLen = -2;
    private final Map<String, Prop> props = new LinkedHashMap<>();
    private final Map<String, String[]> tango = new LinkedHashMap<>();   // FACILITY -> {name, domain, host}
    private final Map<String, List<EqData>> fileHist = new HashMap<>();   // earlier values from HIST lines
    private final Map<String, daqsvr.DaqServer> daq = new LinkedHashMap<>();  // FACILITY/DEVICE -> DAQ server

    /** One property. */
    static class Prop {
        String[] parts;                      // as written in the file
        String line;                         // "TYPE value" text of its line
        boolean readOnly;
        EqData value;
        final ArrayDeque<EqData> history = new ArrayDeque<>();  // scalars: (time, value) pairs
    }

    private static final Map<String, Integer> TYPES = new HashMap<>();

    static {
        String[] names = {"INT", "FLOAT", "STRING", "DOUBLE", "TEXT", "SPECTRUM", "LONG", "A_FLOAT",
            "A_USTR", "A_INT", "A_DOUBLE", "IMAGE", "GSPECTRUM"};
        int[] codes = {1, 2, 3, 6, 16, 19, 26, 100, 103, 105, 110, 22, 24};
        for (int i = 0; i < names.length; i++) {
            TYPES.put(names[i], codes[i]);
        }
        for (int c : new int[] {29, 114, 118}) {
            TYPES.put(Integer.toString(c), c);
        }
        for (int c : codes) {
            TYPES.put(Integer.toString(c), c);
        }
    }

    public DoocsStore(String path) {
        file = new File(path);
        check();
    }

    /** The store of the file named by the system property doocs.data. */
    public static synchronized DoocsStore getInstance() {
        if (instance == null) {
            instance = new DoocsStore(System.getProperty("doocs.data", "stubs/doocs-data.txt"));
        }
        return instance;
    }

    /** Points the shared store at another data file (read at once). */
    public static synchronized DoocsStore use(String path) {
        instance = new DoocsStore(path);
        return instance;
    }

    /** Re-reads the data file if it changed; true when it was read. */
    public synchronized boolean check() {
        long tm = file.lastModified();
        long len = file.length();
        if (tm == fileTime && len == fileLen) {
            return false;
        }
        fileTime = tm;
        fileLen = len;
        load();
        return true;
    }

    // ---------------- reading the file ----------------

    private void load() {
        List<String> lines = new ArrayList<>();
        try {
            if (file.exists()) {
                lines = Files.readAllLines(file.toPath());
            } else {
                System.err.println("DoocsStore: no data file " + file.getAbsolutePath());
            }
        } catch (IOException e) {
            System.err.println("DoocsStore: cannot read " + file + ": " + e);
            return;
        }
        long now = System.currentTimeMillis();
        Map<String, Prop> old = new HashMap<>(props);
        Map<String, daqsvr.DaqServer> oldDaq = new HashMap<>(daq);
        daq.clear();
        props.clear();
        tango.clear();
        fileHist.clear();
        Pattern line = Pattern.compile("(\\S+)\\s+(\\S+)\\s*(.*)");
        for (int nr = 1; nr <= lines.size(); nr++) {
            String ln = lines.get(nr - 1).trim();
            if (ln.isEmpty() || ln.startsWith("#")) {
                continue;
            }
            String[] w = ln.split("\\s+");
            if (w[0].equalsIgnoreCase("tango")) {
                if (w.length < 2) {
                    System.err.println("DoocsStore: line " + nr + ": tango needs a facility name");
                    continue;
                }
                tango.put(w[1].toUpperCase(), new String[] {w[1], w.length > 2 ? w[2] : w[1].toLowerCase(),
                    w.length > 3 ? w[3] : ""});
                continue;
            }
            if (w[0].equalsIgnoreCase("daq") && w.length > 2 && w[1].split("/").length == 2) {
                String k = w[1].toUpperCase();
                File f = new File(file.getAbsoluteFile().getParentFile(), w[2]);
                daq.put(k, oldDaq.containsKey(k) && oldDaq.get(k).getFile().equals(f) ? oldDaq.get(k) : new daqsvr.DaqServer(f));
                continue;
            }
            if (w.length > 1 && w[1].equalsIgnoreCase("HIST") && EqAdr.isValidAdr(w[0])) {
                try {
                    fileHist.put(key(EqAdr.parts(w[0])), history(w, now));
                } catch (NumberFormatException e) {
                    System.err.println("DoocsStore: line " + nr + ": not \"ADDRESS HIST TIME VALUE ...\": " + ln);
                }
                continue;
            }
            boolean ro = w[0].equalsIgnoreCase("ro");
            Matcher m = line.matcher(ro ? ln.substring(2).trim() : ln);
            String[] parts = m.matches() ? EqAdr.parts(m.group(1)) : null;
            Integer type = m.matches() ? TYPES.get(m.group(2).toUpperCase()) : null;
            if (parts == null || !EqAdr.isValidAdr(m.group(1)) || m.group(1).contains("*") || type == null) {
                System.err.println("DoocsStore: line " + nr + ": not \"[ro] FAC/DEV/LOC/PROP TYPE value\": " + ln);
                continue;
            }
            EqData v;
            try {
                v = parse(type, m.group(3), now);
            } catch (RuntimeException e) {
                System.err.println("DoocsStore: line " + nr + ": bad value (" + e.getMessage() + "): " + ln);
                continue;
            }
            String key = key(parts);
            String text = type + " " + m.group(3);
            Prop p = old.get(key);
            if (p == null || !p.line.equals(text)) {
                if (p == null) {
                    p = new Prop();
                    p.value = v;
                    record(p);
                } else if (!p.value.sameValue(v)) {
                    p.value = v;
                    record(p);
                }
                p.line = text;
            }
            p.parts = parts;
            p.readOnly = ro;
            props.put(key, p);
        }
    }

    /** Parses the value text of a line for the given type code. */
    static EqData parse(int type, String text, long now) {
        EqData v = new EqData();
        v.type = type;
        v.time = now;
        if (EqData.isString(type)) {
            v.scalar(type);
            v.s[0] = text;
        } else if (type == 103) {
            for (String e : text.split("\\|")) {
                String[] f = e.trim().split("\\s+", 4);
                v.setUstr(Integer.parseInt(f[0]), Float.parseFloat(f[1]), Float.parseFloat(f[2]), now,
                        f.length > 3 ? f[3] : "", v.n);
            }
        } else if (!EqData.isArray(type)) {
            v.scalar(type);
            setNum(v, 0, text.trim());
        } else {
            Matcher c = Pattern.compile("comment=\"([^\"]*)\"").matcher(text);
            if (c.find()) {
                v.comment = c.group(1);
                text = text.substring(0, c.start()) + text.substring(c.end());
            }
            Matcher g = Pattern.compile("sine\\(([^)]*)\\)").matcher(text);
            if (g.find()) {
                sine(v, g.group(1));
                text = text.substring(0, g.start()) + text.substring(g.end());
            }
            for (String tok : text.trim().split("[\\s,]+")) {
                if (tok.isEmpty()) {
                    continue;
                }
                if (tok.startsWith("start=")) {
                    v.start = Float.parseFloat(tok.substring(6));
                } else if (tok.startsWith("inc=")) {
                    v.inc = Float.parseFloat(tok.substring(4));
                } else if (tok.startsWith("groups=")) {
                    v.groups = Integer.parseInt(tok.substring(7));
                } else if (tok.startsWith("gap=")) {
                    v.gap = Float.parseFloat(tok.substring(4));
                } else {
                    int i = v.n;
                    v.grow(i + 1);
                    setNum(v, i, tok);
                }
            }
        }
        return v;
    }

    /** The pairs TIME VALUE after "ADDRESS HIST": TIME in s, negative before now, else since the epoch. */
    private static List<EqData> history(String[] w, long now) {
        List<EqData> l = new ArrayList<>();
        for (int i = 2; i + 1 < w.length; i += 2) {
            long t = Long.parseLong(w[i]);
            EqData h = new EqData();
            h.time = t < 0 ? now + t * 1000L : t * 1000L;
            h.scalar(6);
            h.setNum(0, Double.parseDouble(w[i + 1]), Math.round(Double.parseDouble(w[i + 1])));
            l.add(h);
        }
        return l;
    }

    private static void setNum(EqData v, int i, String tok) {
        if (EqData.isIntegral(v.type)) {
            long x = EqData.parseLong(tok);
            v.setNum(i, x, x);
        } else {
            double x = Double.parseDouble(tok);
            v.setNum(i, x, Math.round(x));
        }
    }

    /** sine(n=200,period=50,amp=1,offset=0): n samples of offset + amp*sin(2*pi*i/period). */
    private static void sine(EqData v, String args) {
        Map<String, Double> a = new HashMap<>();
        for (String kv : args.split(",")) {
            String[] x = kv.split("=");
            if (x.length == 2) {
                a.put(x[0].trim(), Double.parseDouble(x[1].trim()));
            }
        }
        int n = a.getOrDefault("n", 100.0).intValue();
        double period = a.getOrDefault("period", (double) n);
        double amp = a.getOrDefault("amp", 1.0);
        double offset = a.getOrDefault("offset", 0.0);
        for (int i = 0; i < n; i++) {
            double x = offset + amp * Math.sin(2 * Math.PI * i / period);
            int k = v.n;
            v.grow(k + 1);
            v.setNum(k, x, Math.round(x));
        }
    }

    // ---------------- access ----------------

    static String key(String[] parts) {
        return (parts[0] + "/" + parts[1] + "/" + parts[2] + "/" + parts[3]).toUpperCase();
    }

    private static boolean glob(String pattern, String name) {
        if (pattern.isEmpty()) {
            return true;
        }
        StringBuilder re = new StringBuilder();
        String[] pieces = pattern.toUpperCase().split("\\*", -1);
        for (int i = 0; i < pieces.length; i++) {
            re.append(i > 0 ? ".*" : "").append(Pattern.quote(pieces[i]));
        }
        return name.toUpperCase().matches(re.toString());
    }

    /** Keeps the scalar value (element 0) with its time in the history. */
    private static void record(Prop p) {
        EqData h = new EqData();
        h.time = p.value.time;
        h.type = p.value.type;
        h.scalar(p.value.type);
        if (p.value.n > 0) {
            h.l[0] = p.value.l[0];
            h.d[0] = p.value.d[0];
            h.s[0] = EqData.isString(p.value.type) || p.value.type == 103 ? p.value.get_string() : null;
        }
        p.history.addLast(h);
        while (p.history.size() > HISTORY_MAX) {
            p.history.removeFirst();
        }
    }

    /**
     * Reads an address into out, answered with the type preset in want (0 = the stored type).
     * A '*' in the location gives one A_USTR entry per location (name, value in f1 and i1);
     * PROP.HIST gives the history of PROP as type 101 with a time per entry: the values its HIST
     * line gives, then those recorded; EqCall.get cuts it to a requested time range.
     */
    synchronized void read(String adr, EqData out, int want) {
        check();
        String[] p = EqAdr.parts(adr);
        daqsvr.DaqServer svr = daq(p);
        if (svr != null) {
            svr.read(p[3], out);
            return;
        }
        String key = key(p);
        Prop pr = props.get(key);
        boolean found = true;
        if (pr != null) {
            out.copyFrom(pr.value);
        } else if (p[2].contains("*") && !(p[0] + p[1] + p[3]).contains("*")) {
            out.init();
            for (Prop x : props.values()) {
                if (x.parts[0].equalsIgnoreCase(p[0]) && x.parts[1].equalsIgnoreCase(p[1])
                        && x.parts[3].equalsIgnoreCase(p[3]) && glob(p[2], x.parts[2])) {
                    out.setUstr((int) x.value.get_long(), x.value.get_float(), 0f, x.value.time, x.parts[2], out.n);
                    out.time = Math.max(out.time, x.value.time);
                }
            }
            found = out.n > 0;
        } else if (key.endsWith(".HIST") && (props.containsKey(key.substring(0, key.length() - 5))
                || fileHist.containsKey(key.substring(0, key.length() - 5)))) {
            String k = key.substring(0, key.length() - 5);
            List<EqData> hist = new ArrayList<>(fileHist.getOrDefault(k, new ArrayList<>()));
            if (props.containsKey(k)) {
                hist.addAll(props.get(k).history);
            }
            out.init();
            out.type = 101;
            out.t = new long[0];
            for (EqData h : hist) {
                int i = out.n;
                out.grow(i + 1);
                out.l[i] = h.l[0];
                out.d[i] = h.d[0];
                out.s[i] = h.s[0];
                out.t[i] = h.time;
                out.time = h.time;
            }
        } else {
            found = false;
        }
        if (!found) {
            out.init();
            out.error(ERR_ADDRESS, "ill. address");
            return;
        }
        out.convert(want);
    }

    /** Writes in to an address, converted to the property's type; the answer (or error) goes to out. */
    synchronized void write(String adr, EqData in, EqData out) {
        check();
        out.init();
        String[] p = EqAdr.parts(adr);
        daqsvr.DaqServer svr = daq(p);
        if (svr != null) {
            svr.write(p[3], in, out);
            return;
        }
        Prop pr = props.get(key(p));
        if (pr == null) {
            out.error(ERR_ADDRESS, "ill. address");
            return;
        }
        if (pr.readOnly) {
            out.error(ERR_READONLY, "read only: " + adr);
            return;
        }
        if (in == null || in.err != 0 || in.n == 0) {
            out.error(ERR_VALUE, "ill. value: no data to write");
            return;
        }
        EqData v = new EqData();
        v.copyFrom(pr.value);
        int ty = v.type;
        if (!EqData.isArray(ty)) {
            v.n = 1;
            if (EqData.isString(ty)) {
                v.s[0] = in.get_string();
            } else {
                assignNum(v, 0, in, 0);
            }
        } else {
            v.n = 0;
            v.grow(in.n);
            for (int i = 0; i < in.n; i++) {
                if (ty == 103) {
                    dUSTR e = in.get_ustr(i);
                    v.setUstr(e != null ? e.i1_data : in.get_int(i), e != null ? e.f1_data : in.get_float(i),
                            e != null ? e.f2_data : 0f, System.currentTimeMillis(), in.get_string(i), i);
                } else {
                    assignNum(v, i, in, i);
                }
            }
            if (in.type == 19) {
                v.start = in.start;
                v.inc = in.inc;
                v.comment = in.comment;
            }
        }
        if (v.err != 0) {
            out.error(v.err, v.errText);
            return;
        }
        v.time = System.currentTimeMillis();
        boolean changed = !v.sameValue(pr.value);
        pr.value = v;
        if (changed) {
            record(pr);
        }
    }

    private static void assignNum(EqData v, int i, EqData in, int j) {
        if (EqData.isString(in.type) || in.type == 103 || in.s[j] != null) {
            v.set_from_string(in.get_string(j), i);
        } else {
            v.setNum(i, in.d[j], EqData.isIntegral(in.type) ? in.l[j] : Math.round(in.d[j]));
        }
    }

    /**
     * Lists the names on the first level of the address that holds a '*' or is empty (facility,
     * device, location or property), among the names whose earlier parts match; as A_USTR.
     */
    synchronized EqData names(String adr) {
        check();
        EqData out = new EqData();
        String[] p = EqAdr.parts(adr);
        int k = 0;
        while (k < 4 && !p[k].isEmpty() && !p[k].contains("*")) {
            k++;
        }
        if (k == 4) {
            out.error(ERR_ADDRESS, "names: no * in address");
            return out;
        }
        Map<String, String> found = new LinkedHashMap<>();
        List<String[]> all = new ArrayList<>();
        for (Prop x : props.values()) {
            all.add(x.parts);
        }
        for (String d : daq.keySet()) {
            all.add((d + "/DAQ.DATA.SVR/DAQ.REQ").split("/"));
        }
        for (String[] x : all) {
            boolean ok = glob(p[k], x[k]);
            for (int i = 0; i < k && ok; i++) {
                ok = glob(p[i], x[i]);
            }
            if (ok) {
                found.putIfAbsent(x[k].toUpperCase(), x[k]);
            }
        }
        if (k == 0) {
            for (String[] t : tango.values()) {
                if (glob(p[0], t[0])) {
                    found.putIfAbsent(t[0].toUpperCase(), t[0]);
                }
            }
        }
        if (found.isEmpty()) {
            out.error(ERR_ADDRESS, "ill. address");
            return out;
        }
        long now = System.currentTimeMillis();
        for (String name : found.values()) {
            out.setUstr(0, 0f, 0f, now, name, out.n);
        }
        out.time = now;
        return out;
    }

    /** What the name service answers for a facility. */
    synchronized ENSinfo info(String facility) {
        check();
        ENSinfo info = new ENSinfo();
        String[] t = tango.get(facility.trim().toUpperCase());
        if (t != null) {
            info.protocol = PROTOCOL_TANGO;
            info.server_name = t[1].getBytes();
            info.hostname = t[2].getBytes();
            return info;
        }
        for (Prop x : props.values()) {
            if (x.parts[0].equalsIgnoreCase(facility.trim())) {
                info.protocol = PROTOCOL_STORE;
                break;
            }
        }
        return info;
    }

    /** The DAQ server answering at FACILITY/DEVICE/DAQ.DATA.SVR/..., or null. */
    private daqsvr.DaqServer daq(String[] p) {
        return p[2].equalsIgnoreCase("DAQ.DATA.SVR") ? daq.get((p[0] + "/" + p[1]).toUpperCase()) : null;
    }

    synchronized boolean isTango(String facility) {
        check();
        return tango.containsKey(facility.trim().toUpperCase());
    }
}
