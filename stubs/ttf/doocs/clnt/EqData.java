/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * One value (scalar, array, spectrum or list of entries) with its type code, time stamp and error.
 * Elements are kept side by side as long, double and String so each getter reads its own kind;
 * numeric elements always hold both l[i] and d[i]. A_USTR entries also keep their dUSTR in u[].
 * Per-element times (t[]) are used by history answers (type 101).
 */
public class EqData {

    int type;
    int err;
    String errText = "";
    long time;                       // ms since the epoch
    int n;                           // number of elements (1 for a scalar)
    long[] l = new long[0];
    double[] d = new double[0];
    String[] s = new String[0];
    dUSTR[] u;                       // only for 103
    long[] t;                        // per-element time in ms, or null
    float start, inc = 1f;           // spectrum x axis
    String comment = "";             // spectrum comment
    int groups = 1;                  // group spectrum (24) and image (22): number of groups
    float gap;                       // group spectrum and image: x gap between two groups
    EqDataBlock block;               // raw form handed out by get_Block()
    boolean blockLive;               // block may have been written since: read it (sync) first
    Object[] ts;                     // time-stamped (group) spectra per sub-channel (1013, 1015)

    public EqData() {
    }

    public void init() {
        type = 0;
        err = 0;
        errText = "";
        time = 0;
        n = 0;
        l = new long[0];
        d = new double[0];
        s = new String[0];
        u = null;
        t = null;
        start = 0f;
        inc = 1f;
        comment = "";
        groups = 1;
        gap = 0f;
        blockLive = false;
        ts = null;
    }

    public void free() {
        init();
    }

    // ---------------- type and error ----------------

    public int error() {
        return err;
    }

    public void error(int code) {
        error(code, code == 0 ? "" : "error " + code);
    }

    public void error(int code, String msg) {
        err = code;
        errText = msg == null ? "" : msg;
    }

    public int type() {
        return type;
    }

    public void set_type(int type) {
        this.type = type;
        if (block != null) {
            block.data_u.data_sel = type;
        }
    }

    static boolean isString(int type) {
        return type == 3 || type == 16;
    }

    static boolean isIntegral(int type) {
        return type == 1 || type == 22 || type == 26 || type == 29 || type == 105 || type == 114 || type == 118;
    }

    static boolean isArray(int type) {
        return type == 19 || type == 22 || type == 24 || type == 100 || type == 101 || type == 103 || type == 105 || type == 110
                || type == 114 || type == 118;
    }

    static boolean isFloat32(int type) {
        return type == 2 || type == 19 || type == 24 || type == 100 || type == 101;
    }

    /** 0 for a scalar, else the number of elements. */
    public int array_length() {
        sync();
        return isArray(type) ? n : 0;
    }

    /** Number of elements (entries); 1 for a scalar, 0 when empty. */
    public int length() {
        sync();
        return n;
    }

    // ---------------- getters ----------------

    public String get_string() {
        return get_string(0);
    }

    public String get_string(int i) {
        sync();
        if (err != 0) {
            return errText;
        }
        if (i < 0 || i >= n) {
            return "";
        }
        if (type == 19) {
            return (start + i * inc) + " " + (float) d[i];
        }
        if (s[i] != null || isString(type) || type == 103) {
            return s[i] == null ? "" : s[i];
        }
        if (isIntegral(type)) {
            return Long.toString(l[i]);
        }
        return isFloat32(type) ? Float.toString((float) d[i]) : Double.toString(d[i]);
    }

    public String get_string_arg() {
        return get_string(0);
    }

    public String get_string_arg(int i) {
        return get_string(i);
    }

    public int get_int() {
        return get_int(0);
    }

    public int get_int(int i) {
        return (int) get_long(i);
    }

    public long get_long() {
        return get_long(0);
    }

    public long get_long(int i) {
        sync();
        return (i >= 0 && i < n) ? l[i] : 0L;
    }

    public float get_float() {
        return get_float(0);
    }

    public float get_float(int i) {
        return (float) get_double(i);
    }

    public double get_double() {
        return get_double(0);
    }

    public double get_double(int i) {
        sync();
        return (i >= 0 && i < n) ? d[i] : 0.0;
    }

    public float[] get_float_array() {
        sync();
        float[] f = new float[n];
        for (int i = 0; i < n; i++) {
            f[i] = (float) d[i];
        }
        return f;
    }

    /** Rows of the data: the elements, 1 for a scalar, 0 when empty or in error. */
    public int get_numberOfRows() {
        sync();
        return n;
    }

    /** A spectrum row is (x, y); other data have one column. */
    public int get_numberOfCols() {
        return type == 19 ? 2 : 1;
    }

    public float get_float_2D(int row, int col) {
        return (float) get_double_2D(row, col);
    }

    /** Column 0 of a spectrum row is its x (start + row * increment), any other column the value. */
    public double get_double_2D(int row, int col) {
        return type == 19 && col == 0 ? start + row * inc : get_double(row);
    }

    public float get_start() {
        return start;
    }

    public float get_increment() {
        return inc;
    }

    public String get_spec_comm() {
        return comment;
    }

    /**
     * Copies a spectrum: its comment NUL-terminated into comm (len[0] = the bytes with the NUL, 0
     * without comment), up to data.length values into data (len[1] = their number), start and
     * increment, buffer number 0 and the time stamp. Returns 0 when nothing was read, else 1.
     */
    public int get_spectrum(byte[] comm, int[] len, float[] startInc, int[] status, time_t[] tm, float[] data) {
        if (err != 0 || n == 0) {
            return 0;
        }
        len[0] = comment(comm, comm.length);
        len[1] = Math.min(n, data.length);
        for (int i = 0; i < len[1]; i++) {
            data[i] = (float) d[i];
        }
        startInc[0] = start;
        startInc[1] = inc;
        status[0] = 0;
        tm[0] = new time_t((int) (time / 1000L));
        return 1;
    }

    /**
     * A group spectrum as get_spectrum, with the number and size of its groups, the x gap between
     * them, and the statistics the mask names: Min, Max, Mean, RMS and Sigma (bits 0 to 4).
     */
    public int get_gspectrum(byte[] comm, int[] len, float[] startInc, int[] grp, float[] grpInc, int[] status,
            time_t[] tm, int[] statMask, float[] stat, int[] timing, float[] data) {
        int r = get_spectrum(comm, len, startInc, status, tm, data);
        grp[0] = groups;
        grp[1] = n / groups;
        grpInc[0] = gap;
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, sum = 0, sum2 = 0;
        for (int i = 0; i < n; i++) {
            min = Math.min(min, d[i]);
            max = Math.max(max, d[i]);
            sum += d[i];
            sum2 += d[i] * d[i];
        }
        double mean = sum / Math.max(n, 1);
        statMask[0] = 0x1F;
        stat[0] = (float) min;
        stat[1] = (float) max;
        stat[2] = (float) mean;
        stat[3] = (float) Math.sqrt(sum2 / Math.max(n, 1));
        stat[4] = (float) Math.sqrt(Math.max(0, sum2 / Math.max(n, 1) - mean * mean));
        return r;
    }

    /** Copies the comment NUL-terminated into at most max bytes of buf; the bytes with the NUL, 0 if none. */
    private int comment(byte[] buf, int max) {
        byte[] b = comment.getBytes(StandardCharsets.UTF_8);
        int k = Math.min(b.length, Math.min(max, buf.length) - 1);
        if (k <= 0) {
            return 0;
        }
        System.arraycopy(b, 0, buf, 0, k);
        buf[k] = 0;
        return k + 1;
    }

    /**
     * The header of a one-row image (type 22): the values are its pixels, 1 byte each or, when one
     * does not fit, 2; signed when one is negative. The groups and gap of the data, start and
     * increment go to the spare fields.
     */
    public dIMH get_image_header() {
        dIMH h = new dIMH();
        h.width = h.aoi_width = n;
        h.height = h.aoi_height = 1;
        h.bpp = bpp();
        h.ebitpp = 8 * h.bpp;
        h.ispare2 = groups;
        h.ispare3 = n / groups;
        h.ispare4 = signed() ? 1 : 0;
        h.fspare2 = start;
        h.fspare3 = inc;
        h.fspare4 = gap;
        return h;
    }

    /** The pixels as bytes, high byte first. */
    public byte[] get_image_bytes() {
        int b = bpp();
        byte[] out = new byte[n * b];
        for (int i = 0; i < n; i++) {
            if (b == 2) {
                out[2 * i] = (byte) (l[i] >> 8);
            }
            out[b * i + b - 1] = (byte) l[i];
        }
        return out;
    }

    private boolean signed() {
        for (int i = 0; i < n; i++) {
            if (l[i] < 0) {
                return true;
            }
        }
        return false;
    }

    private int bpp() {
        long lo = signed() ? -128 : 0, hi = signed() ? 127 : 255;
        for (int i = 0; i < n; i++) {
            if (l[i] < lo || l[i] > hi) {
                return 2;
            }
        }
        return 1;
    }

    public int get_image_comm_len() {
        return comment.isEmpty() ? 0 : comment.getBytes(StandardCharsets.UTF_8).length + 1;
    }

    public void get_image_comm(byte[] buf, int len) {
        comment(buf, len);
    }

    /** Seconds and microseconds of the time stamp, status 0; null arguments are skipped. */
    public void get_timestamp(time_t[] sec, time_t[] usec, int[] status) {
        if (sec != null) {
            sec[0] = new time_t((int) (time / 1000L));
        }
        if (usec != null) {
            usec[0] = new time_t((int) (time % 1000L * 1000L));
        }
        if (status != null) {
            status[0] = 0;
        }
    }

    /** Sets the time stamp from seconds and microseconds; the status is not kept. */
    public void set_timestamp(time_t sec, time_t usec, int status) {
        time = sec.value * 1000L + usec.value / 1000;
    }

    public dUSTR get_ustr(int i) {
        return (u != null && i >= 0 && i < n) ? u[i] : null;
    }

    /** Time stamp in ms. */
    public long get_time() {
        sync();
        return time;
    }

    /** Time of element i in ms (history entries); the data's time stamp otherwise. */
    public long get_time(int i) {
        sync();
        return (t != null && i >= 0 && i < t.length) ? t[i] : time;
    }

    // ---------------- setters ----------------

    public void set(int v) {
        scalar(1);
        setNum(0, v, v);
    }

    public void set(float v) {
        scalar(2);
        setNum(0, v, (long) v);
    }

    public void set(String v) {
        scalar(isString(type) ? type : 3);
        s[0] = v;
    }

    /** Makes this a spectrum of the first len values of data; the status (buffer number) is not kept. */
    public void set(String comm, time_t tm, float start, float inc, int status, float[] data, int len) {
        init();
        type = 19;
        comment = comm == null ? "" : comm;
        time = tm.value * 1000L;
        this.start = start;
        this.inc = inc;
        grow(len);
        for (int i = 0; i < len; i++) {
            setNum(i, data[i], Math.round(data[i]));
        }
    }

    /**
     * A range request, kept as four ints (type 105): for a spectrum monitor (-1, first index, step,
     * count), for a history (PROP.HIST) (from, to, 0, 0) in seconds; see range(EqData).
     */
    public void set(int p1, int p2, int p3, int p4) {
        init();
        type = 105;
        grow(4);
        setNum(0, p1, p1);
        setNum(1, p2, p2);
        setNum(2, p3, p3);
        setNum(3, p4, p4);
    }

    /** Sets element index to v; an array grows as needed. */
    public void set(long v, int index) {
        if (type == 0) {
            type = 26;
        }
        grow(index + 1);
        setNum(index, v, v);
    }

    // ---------------- members used by the Tango bridge (dorsavel.jdoocs) ----------------

    /** Empties this data and makes it an array of the type with length elements (0 or blank). */
    public void allocate_array(int type, int length, int unused) {
        init();
        this.type = type;
        if (type == 101) {
            t = new long[0];
        }
        grow(length);
    }

    /** A LONG (26). */
    public void set(long v) {
        scalar(26);
        setNum(0, v, v);
    }

    public void set(float v, int index) {
        if (type == 0) {
            type = 100;
        }
        grow(index + 1);
        setNum(index, v, (long) v);
    }

    /** Sets element index of a text list (A_USTR: its text). */
    public void set(String v, int index) {
        set_from_string(v, index);
    }

    /** Sets history entry index (type 101): time, value; the status is not kept. */
    public void set(time_t tm, float v, u_char status, int index) {
        if (t == null) {
            t = new long[l.length];
        }
        grow(index + 1);
        t[index] = tm.value * 1000L;
        setNum(index, v, (long) v);
    }

    /** Sets A_USTR entry index; the type becomes 103 and the list grows as needed. */
    public void set(int i1, float f1, float f2, time_t tm, String str, int index) {
        setUstr(i1, f1, f2, tm.value * 1000L, str, index);
    }

    /** An image (type 22) of h rows of w pixels, row after row (groups = rows). */
    private void image(int w, int h) {
        init();
        type = 22;
        groups = h;
        time = System.currentTimeMillis();
        grow(w * h);
    }

    public void set(double[][] img, int w, int h) {
        image(w, h);
        for (int i = 0; i < w * h; i++) {
            setNum(i, img[i / w][i % w], Math.round(img[i / w][i % w]));
        }
    }

    public void set(String[][] img, int w, int h) {
        image(w, h);
        for (int i = 0; i < w * h; i++) {
            s[i] = img[i / w][i % w];
        }
    }

    public void set(boolean[][] img, int w, int h) {
        image(w, h);
        for (int i = 0; i < w * h; i++) {
            setNum(i, img[i / w][i % w] ? 1 : 0, img[i / w][i % w] ? 1 : 0);
        }
    }

    /** Sets the time stamp in seconds since the epoch. */
    public void set_time(int sec) {
        time = sec * 1000L;
    }

    /** Sets element index from text, converted to this data's type. */
    public void set_from_string(String v, int index) {
        if (type == 0) {
            type = 3;
        }
        grow(index + 1);
        if (isString(type) || type == 103) {
            s[index] = v;
            if (u != null) {
                u[index].str_data = v.getBytes();
            }
            return;
        }
        try {
            if (isIntegral(type)) {
                long x = parseLong(v);
                setNum(index, x, x);
            } else {
                double x = Double.parseDouble(v.trim());
                setNum(index, x, (long) x);
            }
        } catch (NumberFormatException e) {
            error(DoocsStore.ERR_VALUE, "(local) not a number: " + v);
        }
    }

    /**
     * Loads a file: lines starting with '#' are comments, the first of them (without '#') becomes
     * the spectrum comment. With type 103 each data line is "name [value]"; otherwise all numbers
     * of the data lines are read: one column gives the values (start 0, increment 1), two columns
     * "x y" give start = first x and increment = second x - first x. Type 0 becomes 100.
     * Returns the file's first line, or the error text (error() is then non-zero).
     */
    public String set_from_file(String path) {
        int want = type;
        init();
        type = want == 0 ? 100 : want;
        time = System.currentTimeMillis();
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(path));
        } catch (IOException | RuntimeException e) {
            error(DoocsStore.ERR_LOCAL, "(local) cannot read file " + path);
            return errText;
        }
        double[] x = new double[2];
        int nx = 0;
        for (String line : lines) {
            String ln = line.trim();
            if (ln.isEmpty()) {
                continue;
            }
            if (ln.startsWith("#")) {
                if (comment.isEmpty()) {
                    comment = ln.substring(1).trim();
                }
                continue;
            }
            try {
                if (type == 103) {
                    int sp = ln.lastIndexOf(' ');
                    float f = 0f;
                    String name = ln;
                    if (sp > 0) {
                        try {
                            f = Float.parseFloat(ln.substring(sp + 1));
                            name = ln.substring(0, sp).trim();
                        } catch (NumberFormatException e) {
                            // the whole line is the name
                        }
                    }
                    setUstr((int) f, f, 0f, time, name, n);
                    continue;
                }
                String[] tok = ln.split("[\\s,;]+");
                double y = Double.parseDouble(tok[tok.length - 1]);
                if (tok.length > 1 && nx < 2) {
                    x[nx++] = Double.parseDouble(tok[0]);
                }
                int i = n;
                grow(i + 1);
                setNum(i, isIntegral(type) ? Math.round(y) : y, Math.round(y));
            } catch (NumberFormatException e) {
                error(DoocsStore.ERR_VALUE, "(local) no number in line: " + ln);
                return errText;
            }
        }
        if (n == 0) {
            error(DoocsStore.ERR_VALUE, "(local) no data in file " + path);
            return errText;
        }
        if (nx == 2) {
            start = (float) x[0];
            inc = (float) (x[1] - x[0]);
        }
        return lines.get(0);
    }

    /** The header line of a data file: '#', the address, the time stamp and the comment. */
    public String getHeaderString(String adr) {
        return String.format("# %s  %tF %<tT  %s", adr, time, comment).trim();
    }

    /**
     * Writes the header line and one line per element (get_string; an A_USTR entry's text followed
     * by its value), the format set_from_file reads.
     */
    public void saveToStream(PrintStream stream, String adr) {
        stream.println(getHeaderString(adr));
        for (int i = 0; i < n; i++) {
            stream.println(type == 103 ? (get_string(i) + " " + (float) d[i]).trim() : get_string(i));
        }
        stream.flush();
    }

    /**
     * Answers a range request (set(-1, first, step, count)) on a spectrum: keeps count values from
     * index first on, every step-th; start and increment follow. On a history (set(from, to, 0, 0))
     * it keeps the entries of that time range [s]. Other data stay as they are.
     */
    void range(EqData req) {
        if (req == null || req.type != 105 || req.n != 4) {
            return;
        }
        if (type == 101) {
            int k = 0;
            for (int i = 0; i < n; i++) {
                if (t[i] >= req.l[0] * 1000L && t[i] <= req.l[1] * 1000L) {
                    l[k] = l[i];
                    d[k] = d[i];
                    s[k] = s[i];
                    t[k++] = t[i];
                }
            }
            n = k;
            return;
        }
        if (type != 19) {
            return;
        }
        int first = (int) Math.max(0, req.l[1]), step = (int) Math.max(1, req.l[2]), k = 0;
        for (int i = first; i < n && k < req.l[3]; i += step, k++) {
            l[k] = l[i];
            d[k] = d[i];
            s[k] = s[i];
        }
        n = k;
        start += first * inc;
        inc *= step;
    }

    /** Sets A_USTR entry index (the type becomes 103; the list grows as needed). */
    void setUstr(int i1, float f1, float f2, long tm, String str, int index) {
        if (type != 103) {
            type = 103;
        }
        grow(index + 1);
        dUSTR e = new dUSTR();
        e.i1_data = i1;
        e.f1_data = f1;
        e.f2_data = f2;
        e.tm = new time_t((int) (tm / 1000L));
        e.str_data = str.getBytes();
        u[index] = e;
        s[index] = str;
        l[index] = i1;
        d[index] = f1;
    }

    // ---------------- raw block, DAQ data ----------------

    /** The live raw block; what is written to it is read by the getters afterwards. */
    public EqDataBlock get_Block() {
        if (block == null) {
            block = new EqDataBlock();
        }
        block.data_u.data_sel = type;
        blockLive = true;
        return block;
    }

    /** Takes the values of a block written through get_Block() (the kinds the stand-in serves). */
    private void sync() {
        if (!blockLive) {
            return;
        }
        blockLive = false;
        EqDataBlock.Data u = block.data_u;
        int sel = u.data_sel;
        long tm = block.tm.value * 1000L;
        if (sel == 19 && u.d_spectrum != null) {
            dSPECTRUM sp = u.d_spectrum;
            set(new String(sp.comment).trim(), block.tm, sp.s_start, sp.s_inc, sp.status, sp.d_spect_array, sp.d_spect_array.length);
        } else {
            init();
            type = sel;
            double[] v = sel == 1 ? new double[] {u.d_int} : sel == 2 ? new double[] {u.d_float} : sel == 4 ? new double[] {u.d_bool}
                : sel == 6 ? new double[] {u.d_double} : new double[0];
            if (sel == 100 && u.d_float_array != null) {
                v = new double[u.d_float_array.length];
                for (int i = 0; i < v.length; i++) {
                    v[i] = u.d_float_array[i];
                }
            } else if ((sel == 105 || sel == 111) && u.d_int_array != null) {
                v = Arrays.stream(u.d_int_array).asDoubleStream().toArray();
            } else if (sel == 110 && u.d_double_array != null) {
                v = u.d_double_array;
            }
            grow(v.length);
            for (int i = 0; i < v.length; i++) {
                setNum(i, v[i], (long) v[i]);
            }
            byte[] txt = (sel == 3 || sel == 7) && u.d_text != null ? u.d_text.d_text_array : sel == 20 && u.d_xml != null ? u.d_xml.d_xml_array : null;
            if (txt != null) {
                scalar(sel);
                s[0] = new String(txt, StandardCharsets.UTF_8);
            }
        }
        time = tm;
        if (block.error != 0) {
            error(block.error);
        }
    }

    /** Sets A_USTR entry index: i1, f1, f2, time tm in seconds and text. */
    public void set(int i1, float f1, float f2, int tm, String str, int index) {
        setUstr(i1, f1, f2, tm * 1000L, str, index);
        time = tm * 1000L;
    }

    /** Makes this an image (type 22) of length bytes of pixels, bpp bytes each, high byte first. */
    public void set_image(byte[] data, int length, dIMH hdr) {
        init();
        type = 22;
        int b = Math.max(1, hdr.bpp);
        grow(length / b);
        for (int i = 0; i < n; i++) {
            long v = 0;
            for (int k = 0; k < b; k++) {
                v = (v << 8) | (data[i * b + k] & 0xFF);
            }
            setNum(i, v, v);
        }
    }

    public void set_image_comm(byte[] comm) {
        comment = new String(comm, StandardCharsets.UTF_8).replace("\0", "").trim();
    }

    /** Sets sub-channel subch of time-stamped spectra (type 1013) to a copy of sp; 0 on failure. */
    public int set_ts_spect(time_t tm, short tmsec, short status, dSPECTRUM sp, int subch) {
        dSPECTRUM c = new dSPECTRUM();
        c.d_spect_array = sp.d_spect_array == null ? null : sp.d_spect_array.clone();
        return set_ts_spect_no_copy(tm, tmsec, status, sp, subch, c);
    }

    /** As set_ts_spect, keeping sp's samples array (not a copy of it). */
    public int set_ts_spect_no_copy(time_t tm, short tmsec, short status, dSPECTRUM sp, int subch) {
        dSPECTRUM c = new dSPECTRUM();
        c.d_spect_array = sp.d_spect_array;
        return set_ts_spect_no_copy(tm, tmsec, status, sp, subch, c);
    }

    private int set_ts_spect_no_copy(time_t tm, short tmsec, short status, dSPECTRUM sp, int subch, dSPECTRUM c) {
        if (subch < 0 || c.d_spect_array == null) {
            return 0;
        }
        c.comment = sp.comment;
        c.tm = new time_t(sp.tm == null ? tm.value : sp.tm.value);
        c.s_start = sp.s_start;
        c.s_inc = sp.s_inc;
        c.status = sp.status;
        dTS_SPECTRUM t = new dTS_SPECTRUM();
        t.tsec = tm.value;
        t.tmsec = tmsec;
        t.tstatus = status;
        t.sp = c;
        setTs(1013, subch, t);
        return 1;
    }

    /** Sets sub-channel subch of time-stamped group spectra (type 1015): keeps the samples array, copies the rest. */
    public int set_ts_gspect_no_copy(time_t tm, short tmsec, short status, dGSPECTRUM gs, int subch) {
        if (subch < 0 || gs.d_gspect_array == null) {
            return 0;
        }
        dGSPECTRUM c = new dGSPECTRUM();
        c.comment = gs.comment;
        c.id = gs.id;
        c.tm = new time_t(gs.tm == null ? tm.value : gs.tm.value);
        c.s_start = gs.s_start;
        c.s_inc = gs.s_inc;
        c.status = gs.status;
        c.groups = gs.groups;
        c.group_size = gs.group_size;
        c.group_inc = gs.group_inc;
        c.stat_mask = gs.stat_mask;
        c.statistics = gs.statistics == null ? null : gs.statistics.clone();
        c.timing_params = gs.timing_params == null ? null : gs.timing_params.clone();
        c.d_gspect_array = gs.d_gspect_array;
        dTS_GSPECTRUM t = new dTS_GSPECTRUM();
        t.hdr = new dTSH();
        t.hdr.tsec = tm.value;
        t.hdr.tmsec = tmsec;
        t.hdr.status = status;
        t.val = c;
        setTs(1015, subch, t);
        return 1;
    }

    private void setTs(int ty, int subch, Object t) {
        if (type != ty || ts == null) {
            init();
            type = ty;
            ts = new Object[0];
        }
        if (ts.length <= subch) {
            ts = Arrays.copyOf(ts, subch + 1);
        }
        ts[subch] = t;
        grow(subch + 1);
        time = ((long) (t instanceof dTS_SPECTRUM ? ((dTS_SPECTRUM) t).tsec : ((dTS_GSPECTRUM) t).hdr.tsec)) * 1000L;
    }

    public dTS_SPECTRUM get_ts_spectrum(int i) {
        return type == 1013 && ts != null && i >= 0 && i < ts.length ? (dTS_SPECTRUM) ts[i] : null;
    }

    public dTS_GSPECTRUM get_ts_gspectrum(int i) {
        return type == 1015 && ts != null && i >= 0 && i < ts.length ? (dTS_GSPECTRUM) ts[i] : null;
    }

    /** Keys of the data; the stand-in's data carry none. */
    public Object get_keys() {
        return null;
    }

    /** Makes this an XML text (type 20). */
    public void set_xml(String xml) {
        init();
        scalar(20);
        s[0] = xml;
    }

    /** The XML text, null when this is no XML. */
    public String get_xml() {
        sync();
        return type == 20 && err == 0 ? s[0] : null;
    }

    // ---------------- helpers used by the store ----------------

    void scalar(int ty) {
        type = ty;
        n = 1;
        if (l.length < 1) {
            grow(1);
        }
    }

    void setNum(int i, double dv, long lv) {
        if (isIntegral(type)) {
            l[i] = lv;
            d[i] = lv;
        } else {
            d[i] = dv;
            l[i] = (long) dv;
        }
        s[i] = null;
    }

    /** Makes room for at least len elements and raises n to len. */
    void grow(int len) {
        if (l.length < len) {
            int cap = Math.max(len, l.length * 2);
            l = Arrays.copyOf(l, cap);
            d = Arrays.copyOf(d, cap);
            s = Arrays.copyOf(s, cap);
            if (u != null || type == 103) {
                u = u == null ? new dUSTR[cap] : Arrays.copyOf(u, cap);
            }
            if (t != null) {
                t = Arrays.copyOf(t, cap);
            }
        } else if (type == 103 && u == null) {
            u = new dUSTR[l.length];
        }
        if (type == 103) {
            for (int i = n; i < len; i++) {
                if (u[i] == null) {
                    u[i] = new dUSTR();
                    u[i].str_data = new byte[0];
                    u[i].tm = new time_t();
                }
            }
        }
        if (n < len) {
            n = len;
        }
    }

    /** Deep copy of another data into this one. */
    void copyFrom(EqData o) {
        type = o.type;
        err = o.err;
        errText = o.errText;
        time = o.time;
        n = o.n;
        l = Arrays.copyOf(o.l, o.n);
        d = Arrays.copyOf(o.d, o.n);
        s = Arrays.copyOf(o.s, o.n);
        u = null;
        if (o.u != null) {
            u = new dUSTR[o.n];
            for (int i = 0; i < o.n; i++) {
                dUSTR e = new dUSTR();
                e.i1_data = o.u[i].i1_data;
                e.f1_data = o.u[i].f1_data;
                e.f2_data = o.u[i].f2_data;
                e.tm = o.u[i].tm;
                e.str_data = o.u[i].str_data.clone();
                u[i] = e;
            }
        }
        t = o.t == null ? null : Arrays.copyOf(o.t, o.n);
        start = o.start;
        inc = o.inc;
        comment = o.comment;
        groups = o.groups;
        gap = o.gap;
    }

    /** True when type and all values equal (time and error are not compared). */
    boolean sameValue(EqData o) {
        if (o == null || type != o.type || n != o.n || start != o.start || inc != o.inc
                || !comment.equals(o.comment) || groups != o.groups || gap != o.gap) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (l[i] != o.l[i] || Double.compare(d[i], o.d[i]) != 0 || !String.valueOf(s[i]).equals(String.valueOf(o.s[i]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Answers a read with the type the caller preset (e.g. 16 for a unit text, 100 for a float
     * array): numbers become text, numbers change kind, a list of entries gives its values.
     * Other requests keep the stored type.
     */
    void convert(int want) {
        if (want == 0 || want == type || err != 0) {
            return;
        }
        if (isString(want)) {
            if (!isArray(type) || type == 103) {
                String v = get_string();
                long tm = time;
                init();
                time = tm;
                scalar(want);
                s[0] = v;
            }
        } else if (want != 103 && want != 101 && !isString(type) && (isArray(want) || !isArray(type))) {
            int had = type;
            type = want;
            u = null;
            for (int i = 0; i < n; i++) {
                setNum(i, d[i], isIntegral(had) ? l[i] : Math.round(d[i]));
            }
            if (want == 19 && had != 19) {
                start = 0f;
                inc = 1f;
            }
        }
    }

    static long parseLong(String v) {
        String x = v.trim().replace("_", "");
        boolean neg = x.startsWith("-");
        String m = neg ? x.substring(1) : x;
        long r;
        if (m.startsWith("0x") || m.startsWith("0X")) {
            r = Long.parseUnsignedLong(m.substring(2), 16);
        } else if (m.startsWith("0b") || m.startsWith("0B")) {
            r = Long.parseUnsignedLong(m.substring(2), 2);
        } else if (m.contains(".") || m.contains("e") || m.contains("E")) {
            r = Math.round(Double.parseDouble(m));
        } else {
            r = Long.parseLong(m);
        }
        return neg ? -r : r;
    }

    @Override
    public String toString() {
        if (err != 0) {
            return "error " + err + ": " + errText;
        }
        if (!isArray(type)) {
            return get_string();
        }
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                b.append(", ");
            }
            if (i == 20) {
                b.append("... (").append(n).append(" values)");
                break;
            }
            b.append(get_string(i));
        }
        return b.append("]").toString();
    }
}
