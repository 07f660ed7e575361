/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: calls are answered by the in-process DoocsStore; facilities the data
 * file marks as Tango are handed to dorsavel.jdoocs.TangoToDoocs / TangoToEns, found by name.
 */
package ttf.doocs.clnt;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Reads, writes, monitors and name queries. */
public class EqCall {

    /** Mode 1 monitors (no update time) look for changes this often. */
    static final long CHANGE_POLL_MS = 250;

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "EqCall-monitor");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /** Monitor id -> its Future (store) or its TangoToDoocs object. */
    private final Map<Integer, Object> monitors = new ConcurrentHashMap<>();

    public EqCall() {
    }

    public static String versionStringWithBuildId() {
        // Fixed text; the DOOCS client library reports its own version and build here.
        return "stand-in client library 1.0 (build local, in-process store)";
    }

    /** Accepted and ignored: the store asks for no rights. */
    public void authorization(ENS_DB ens) {
    }

    public int get(EqAdr adr, EqData in, EqData out) {
        if (DoocsStore.getInstance().isTango(adr.facility())) {
            Object t = tango(adr, out);
            if (t != null) {
                invoke(t, "get_value", out, in, out);
            }
        } else {
            // Read from the in-process DoocsStore rather than requested from a device server over
            // the network as in the DOOCS client library.
            DoocsStore.getInstance().read(adr.toString(), out, out.type());
            out.range(in);
        }
        return out.error() == 0 ? 0 : -1;
    }

    public int set(EqAdr adr, EqData in, EqData out, String user) {
        if (DoocsStore.getInstance().isTango(adr.facility())) {
            Object t = tango(adr, out);
            if (t != null) {
                invoke(t, "set_value", out, in, out);
            }
        } else {
            // Written into the in-process DoocsStore, not sent to a device server over the
            // network.
            DoocsStore.getInstance().write(adr.toString(), in, out);
        }
        return out.error() == 0 ? 0 : -1;
    }

    /**
     * Starts a monitor and returns its id. cb.dataCallback(out, userData) is called on a daemon
     * thread with the current value or the error: every updateTime seconds (0 or less: 1 s), or
     * with mode 1 (no update time) once at the start and then whenever the value changes. A range
     * request in in (EqData.set(-1, first, step, count)) cuts a spectrum to that range.
     * A Tango address is handed to TangoToDoocs.set_model, which reads it at that period (mode 1:
     * every CHANGE_POLL_MS) and calls back after each read.
     */
    public int get_monitor(EqAdr adr, EqData in, EqData out, int mode, float updateTime, EqCallback cb,
            Object userData) {
        int id = NEXT_ID.getAndIncrement();
        final String a = adr.toString();
        long period = mode == 1 ? CHANGE_POLL_MS : Math.round((updateTime <= 0 ? 1f : updateTime) * 1000.0);
        if (DoocsStore.getInstance().isTango(adr.facility())) {
            Object t = tango(new EqAdr(a), out);
            if (t == null || out.error() != 0) {
                TIMER.execute(() -> cb.dataCallback(out, userData));
            } else {
                monitors.put(id, t);
                boolean[] called = new boolean[1];
                EqCallback seen = (d, u) -> {
                    called[0] = true;
                    cb.dataCallback(d, u);
                };
                invoke(t, "set_model", out, in, out, period / 1000f, seen, userData);
                if (out.error() != 0 && !called[0]) {    // refused (a command): its error, called back once
                    TIMER.execute(() -> cb.dataCallback(out, userData));
                }
            }
            return id;
        }
        final int want = out.type();
        Runnable tick = new Runnable() {
            boolean first = true;
            long lastTime;
            int lastErr;
            String lastText;

            @Override
            public void run() {
                try {
                    EqData now = new EqData();
                    DoocsStore.getInstance().read(a, now, want);
                    now.range(in);
                    if (mode == 1 && !first && now.time == lastTime && now.err == lastErr
                            && now.errText.equals(lastText)) {
                        return;
                    }
                    first = false;
                    lastTime = now.time;
                    lastErr = now.err;
                    lastText = now.errText;
                    out.copyFrom(now);
                    cb.dataCallback(out, userData);
                } catch (Throwable e) {
                    System.err.println("EqCall monitor " + a + ": " + e);
                    e.printStackTrace();
                }
            }
        };
        monitors.put(id, TIMER.scheduleWithFixedDelay(tick, 0, Math.max(1, period), TimeUnit.MILLISECONDS));
        return id;
    }

    /** Stops a monitor; unknown ids are ignored. */
    public void clear_monitor(int id) {
        Object m = monitors.remove(id);
        if (m instanceof Future) {
            ((Future<?>) m).cancel(false);
        } else if (m != null) {
            invoke(m, "remove_model", null);
        }
    }

    /** Stops all monitors of this EqCall. */
    public void free() {
        for (Integer id : monitors.keySet()) {
            clear_monitor(id);
        }
    }

    /**
     * Lists the names at the first level of the address holding a '*' or left empty, e.g.
     * "FAC/*" the devices, "FAC/DEV/LOC/*" the properties; an A_USTR list whose entries carry the
     * names in str_data. error() != 0 when nothing matches.
     */
    public EqData names(EqAdr adr) {
        String[] p = EqAdr.parts(adr.toString());
        boolean facilityLevel = p[0].isEmpty() || p[0].contains("*");
        if (!facilityLevel && DoocsStore.getInstance().isTango(p[0])) {
            EqData ed = new EqData();
            try {
                Object ens = Class.forName("dorsavel.jdoocs.TangoToEns").getConstructor().newInstance();
                invoke(ens, "name_connect", ed, adr, ENS_DB.getInstance().find(adr), ed);
                ed.blockLive = false;    // the block name_connect hands back is not written to
            } catch (ReflectiveOperationException | LinkageError e) {
                ed.error(DoocsStore.ERR_LOCAL, "(local) Tango name service not available: " + e);
            }
            return ed;
        }
        return DoocsStore.getInstance().names(adr.toString());
    }

    // ---------------- Tango hand-off ----------------

    private static Object tango(EqAdr adr, EqData out) {
        try {
            return Class.forName("dorsavel.jdoocs.TangoToDoocs")
                    .getConstructor(EqAdr.class, ENSinfo.class, EqData.class)
                    .newInstance(adr, ENS_DB.getInstance().find(adr), out);
        } catch (InvocationTargetException e) {
            out.error(DoocsStore.ERR_LOCAL, "(local) Tango: " + e.getCause());
        } catch (ReflectiveOperationException | LinkageError e) {
            out.error(DoocsStore.ERR_LOCAL, "(local) Tango bridge not available: " + e);
        }
        return null;
    }

    /** Calls the public method of that name and argument count; failures go to err (if given). */
    private static void invoke(Object target, String name, EqData err, Object... args) {
        try {
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.invoke(target, args);
                    return;
                }
            }
            throw new NoSuchMethodException(name);
        } catch (InvocationTargetException e) {
            if (err != null) {
                err.error(DoocsStore.ERR_LOCAL, "(local) Tango " + name + ": " + e.getCause());
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            if (err != null) {
                err.error(DoocsStore.ERR_LOCAL, "(local) Tango " + name + ": " + e);
            }
        }
    }
}
