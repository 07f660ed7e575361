/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** An address FACILITY/DEVICE/LOCATION/PROPERTY; parts may hold '*' wildcards or be empty. */
public class EqAdr {

    private String adr = "";

    public EqAdr() {
    }

    public EqAdr(String adr) {
        adr(adr);
    }

    public void adr(String adr) {
        this.adr = adr == null ? "" : adr;
    }

    /** The address string exactly as given (or as rebuilt by set_location/merge). */
    @Override
    public String toString() {
        return adr;
    }

    /** The four parts, trimmed; missing parts are "". */
    static String[] parts(String adr) {
        String[] p = {"", "", "", ""};
        String[] x = adr.split("/", 4);
        for (int i = 0; i < x.length; i++) {
            p[i] = x[i].trim();
        }
        return p;
    }

    /** True for four '/'-separated, non-empty parts (wildcards allowed). */
    public static boolean isValidAdr(String adr) {
        if (adr == null) {
            return false;
        }
        String[] x = adr.split("/", -1);
        if (x.length != 4) {
            return false;
        }
        for (String p : x) {
            if (p.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public boolean isValidAdr() {
        return isValidAdr(adr);
    }

    /** A valid address without wildcards. */
    public boolean isValidFullAdr() {
        return isValidAdr(adr) && adr.indexOf('*') < 0;
    }

    public String facility() {
        return parts(adr)[0];
    }

    public String device() {
        return parts(adr)[1];
    }

    public String location() {
        return parts(adr)[2];
    }

    public String property() {
        return parts(adr)[3];
    }

    public void set_location(String location) {
        String[] p = parts(adr);
        p[2] = location == null ? "" : location.trim();
        adr = String.join("/", p);
    }

    /**
     * Merges a partial address into this one, part by part: an empty part keeps the current one,
     * a part starting with '.' is appended to it, any other part replaces it. So "///.EGU" on
     * F/D/L/P gives F/D/L/P.EGU, the unit of that property.
     */
    public void merge(String other) {
        if (other == null) {
            return;
        }
        String[] p = parts(adr);
        String[] m = other.split("/", -1);
        for (int i = 0; i < 4 && i < m.length; i++) {
            String x = m[i].trim();
            if (x.startsWith(".")) {
                p[i] = p[i] + x;
            } else if (!x.isEmpty()) {
                p[i] = x;
            }
        }
        adr = String.join("/", p);
    }
}
