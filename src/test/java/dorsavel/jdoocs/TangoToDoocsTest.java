/*
 * Tests the bridge that makes Tango attributes and commands reachable as EqCall addresses under
 * TANGO.SYS, against the TangoTest device of a local Tango host. Reads and writes that must bypass
 * the bridge use a DeviceProxy opened once in tangoHost. get, set and monitors go through EqCall,
 * so each assertion sets what the bridge reports against what the device holds. The cases cover
 * type mapping, conversion on write, commands, monitors and their refresher thread, error text,
 * TANGO_HOST, name listing, and a panel shown live. waitFor polls for values that arrive in the
 * background.
 */
package dorsavel.jdoocs;

import static org.junit.jupiter.api.Assertions.*;

import CyvoTec.CyvoTec;
import CyvoTec.DOOCSDataContainer;

import JalveZo.DOOCSStatusRegister;

import editor.DoocsFrameCache;

import fr.esrf.Tango.AttrDataFormat;
import fr.esrf.Tango.DevFailed;
import fr.esrf.TangoApi.DeviceAttribute;
import fr.esrf.TangoApi.DeviceProxy;
import fr.soleil.tango.clientapi.InsertExtractUtils;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import runtime.FirstFrame;
import runtime.jdddPanel;
import ttf.doocs.clnt.ENSinfo;
import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

/**
 * The Tango bridge against the TangoTest device sys/tg_test/1 of the Tango host on this machine
 * (localhost:10000, started by .ci/tango), reached as TANGO.SYS/tg_test/1/... (stubs/doocs-data.txt).
 */
class TangoToDoocsTest {

    /**
     * Each bridge address is this prefix plus an attribute or command name.
     */
    static final String ADR = "TANGO.SYS/tg_test/1/";
    /**
     * Shared by all tests; if it cannot be reached, tangoHost fails the whole class before any
     * test runs.
     */
    static DeviceProxy dev;

    @BeforeAll
    static void tangoHost() {
        try {
            dev = new DeviceProxy("tango://localhost:10000/sys/tg_test/1");
            // ping makes a missing host fail here with Tango's first error text rather than later
            // inside a test.
            dev.ping();
        } catch (DevFailed e) {
            fail("no TangoTest device at the Tango host localhost:10000 (start it with .ci/tango): " + e.errors[0].desc);
        }
    }

    /** Writes v to the device's attribute directly. */
    static void write(String attr, Object v, int len) throws DevFailed {
        // The attribute is read first, so insert can convert v into that attribute's own type and
        // format before the write.
        DeviceAttribute da = dev.read_attribute(attr);
        InsertExtractUtils.insert(da, v, len, 0);
        dev.write_attribute(da);
    }

    static <T> T read(String attr, Class<T> type) throws DevFailed {
        DeviceAttribute da = dev.read_attribute(attr);
        // The value is extracted by the attribute's own data format, so one call serves scalars
        // and spectra given a matching class.
        return InsertExtractUtils.extractRead(da, da.getDataFormat(), type);
    }

    /**
     * The type set on out before the call asks for that DOOCS type; 0 leaves the choice to the
     * bridge, as the type checks below show.
     */
    static EqData get(String prop, int type) {
        EqData out = new EqData();
        out.set_type(type);
        new EqCall().get(new EqAdr(ADR + prop), new EqData(), out);
        return out;
    }

    /**
     * Writes through the bridge. out carries either the error or, for a command, its result.
     */
    static EqData set(String prop, EqData in) {
        EqData out = new EqData();
        new EqCall().set(new EqAdr(ADR + prop), in, out, "test");
        return out;
    }

    static void waitFor(BooleanSupplier done, String what) throws InterruptedException {
        // the outcome seen is asserted: a second look may meet a newer random short_scalar
        boolean seen = done.getAsBoolean();
        // Polls every 20 ms, up to 400 times (about 8 s), and fails with what if the condition
        // never held.
        for (int i = 0; i < 400 && !seen; i++) {
            Thread.sleep(20);
            seen = done.getAsBoolean();
        }
        assertTrue(seen, what);
    }

    /** The bits of v as a status register shows them. */
    static String bits(long v) {
        List<Integer> on = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            if ((v >> i & 1) != 0) {
                on.add(i);
            }
        }
        return on.toString().replace('[', '{').replace(']', '}');
    }

    /**
     * True only if every sample matches the device's wave within 1e-6 and the lengths agree. A
     * Tango error counts as not matching yet, so waitFor keeps polling.
     */
    static boolean sameWave(DOOCSDataContainer c) {
        try {
            double[] w = read("wave", double[].class);
            for (int i = 0; i < w.length; i++) {
                if (Math.abs(c.getYData(i) - w[i]) > 1e-6) {
                    return false;
                }
            }
            return c.getDataLength() == w.length;
        } catch (DevFailed e) {
            return false;
        }
    }

    @Test
    void exampleShowsTangoAttributesLiveAndWritesTheClickedBit() throws Exception {
        // 0x12 sets bits 1 and 4 before the panel opens; the write register must then show them.
        write("short_scalar_w", (short) 0x12, 1);
        FirstFrame frame = new FirstFrame(new File("src/main/resources/examples/tango.xml"));
        jdddPanel panel = (jdddPanel) DoocsFrameCache.getInstance().getDOOCSLayeredPane("tango.xml");
        try {
            DOOCSStatusRegister shortReg = (DOOCSStatusRegister) panel.getDoocsComponent("shortScalar");
            DOOCSStatusRegister writeReg = (DOOCSStatusRegister) panel.getDoocsComponent("shortScalarW");
            // The plot's first address and its first channel hold the container the wave is drawn
            // from.
            DOOCSDataContainer wave = ((CyvoTec) panel.getDoocsComponent("wave")).doocsAdrList.list.get(0).channels.get(0).dataContainer;

            // short_scalar changes by itself on the device, so each poll compares the shown bits
            // with a fresh bridge read.
            waitFor(() -> shortReg.getValue().equals(bits(get("short_scalar", 0).get_long())), "short_scalar shown");
            waitFor(() -> sameWave(wave), "wave plotted");
            waitFor(() -> writeReg.getValue().equals("{1, 4}"), "short_scalar_w shown");

            // the rightmost of the 16 cells is bit 0
            SwingUtilities.invokeAndWait(() -> writeReg.dispatchEvent(new MouseEvent(writeReg, MouseEvent.MOUSE_CLICKED, 0,
                    InputEvent.BUTTON1_DOWN_MASK, writeReg.getWidth() - 5, 10, 1, false, MouseEvent.BUTTON1)));
            // The click on bit 0 of 0x12 gives 0x13 on the device, so the register writes through.
            assertEquals(0x13, read("short_scalar_w", Integer.class));
        } finally {
            // Run mode is stopped before the frame closes, and the frame cache is cleared, so
            // later tests find no cached panel.
            panel.setRunMode(false);
            frame.dispose();
            DoocsFrameCache.getInstance().clear();
        }
    }

    @Test
    void eachFormatAndTypeBecomesItsDoocsType() throws Exception {
        write("double_scalar_w", 2.75, 1);
        write("long_scalar_w", 123456, 1);
        write("string_scalar", "from Tango", 1);
        write("boolean_scalar", true, 1);
        write("double_spectrum", new double[] {1.5, -2, 3}, 3);
        write("long_spectrum", new int[] {4, 5}, 2);
        write("boolean_spectrum", new boolean[] {true, false, true}, 3);
        write("string_spectrum", new String[] {"a", "b"}, 2);

        // Each check is the DOOCS type, then the value as text.
        assertEquals("2 2.75", get("double_scalar_w", 0).type() + " " + get("double_scalar_w", 0));
        assertEquals("1 123456", get("long_scalar_w", 0).type() + " " + get("long_scalar_w", 0));
        assertEquals("3 from Tango", get("string_scalar", 0).type() + " " + get("string_scalar", 0));
        // A boolean reads as 1. A boolean spectrum gets the same type 105 as a long spectrum, with
        // its values as 1 and 0.
        assertEquals("1 1", get("boolean_scalar", 0).type() + " " + get("boolean_scalar", 0));
        assertEquals("3 RUNNING", get("State", 0).type() + " " + get("State", 0));
        assertEquals("100 [1.5, -2.0, 3.0]", get("double_spectrum", 0).type() + " " + get("double_spectrum", 0));
        assertEquals("105 [4, 5]", get("long_spectrum", 0).type() + " " + get("long_spectrum", 0));
        assertEquals("105 [1, 0, 1]", get("boolean_spectrum", 0).type() + " " + get("boolean_spectrum", 0));
        assertEquals("103 [a, b]", get("string_spectrum", 0).type() + " " + get("string_spectrum", 0));
        // a reader asking for a SPECTRUM gets one, x from 0 by 1
        EqData spectrum = get("double_spectrum", 19);
        // Sample 2 is shown with its x: the x runs from 0 in steps of 1, so it is 2.0, and the
        // value is 3.0.
        assertEquals(19, spectrum.type());
        assertEquals("2.0 3.0", spectrum.get_string(2));

        // monitors: the same types, and images (type 22, rows after rows)
        EqData image = new EqData();
        EqCall eq = new EqCall();
        // The monitor fills image in the background; the callback is empty because the test polls
        // the type instead.
        int id = eq.get_monitor(new EqAdr(ADR + "short_image_ro"), new EqData(), image, 3, 0.1f, (d, u) -> { }, null);
        waitFor(() -> image.type() == 22, "image");
        eq.clear_monitor(id);
        short[] pixels = dev.read_attribute("short_image_ro").extractShortArray();
        // An image arrives as one flat array of all pixels, so its length equals the device's
        // pixel count.
        assertEquals(pixels.length, image.length());
        EqData spectrumMon = new EqData();
        id = eq.get_monitor(new EqAdr(ADR + "boolean_spectrum"), new EqData(), spectrumMon, 3, 0.1f, (d, u) -> { }, null);
        // Value and type are checked together, so the monitor must give the boolean spectrum the
        // same mapping as get.
        waitFor(() -> "[1, 0, 1]".equals(spectrumMon.toString()) && spectrumMon.type() == 105, "boolean spectrum monitor");
        eq.clear_monitor(id);
    }

    @Test
    void writesConvertToTheAttributesType() throws Exception {
        EqData in = new EqData();
        in.set(7.9f);
        // A float written to an integer attribute is cut toward zero: 7.9 becomes 7.
        assertEquals(0, set("long_scalar_w", in).error());
        assertEquals(7, read("long_scalar_w", Integer.class));
        in.set("written");
        set("string_scalar", in);
        assertEquals("written", read("string_scalar", String.class));
        // only 1 writes true
        in.set(1);
        set("boolean_scalar", in);
        assertTrue(read("boolean_scalar", Boolean.class));
        // 2 is not 1, so it writes false.
        in.set(2);
        set("boolean_scalar", in);
        assertFalse(read("boolean_scalar", Boolean.class));
        // allocate_array takes the type and the length; the values are then set by index.
        in.allocate_array(100, 2, 0);
        in.set(0.5f, 0);
        in.set(-1.25f, 1);
        set("double_spectrum", in);
        assertArrayEquals(new double[] {0.5, -1.25}, read("double_spectrum", double[].class));
        in.allocate_array(105, 2, 0);
        in.set(9, 0);
        in.set(-3, 1);
        set("long_spectrum", in);
        // The long spectrum is read back as doubles, so the expected arrays compare as double.
        assertArrayEquals(new double[] {9, -3}, read("long_spectrum", double[].class));
        // an integer spectrum also takes a float array
        in.allocate_array(100, 2, 0);
        // Floats in a type 100 array are still taken by the integer attribute: 4f and -6f become 4
        // and -6.
        in.set(4f, 0);
        in.set(-6f, 1);
        set("long_spectrum", in);
        assertArrayEquals(new double[] {4, -6}, read("long_spectrum", double[].class));
    }

    /** Runs the command with the input and returns "type value". */
    static String command(String name, EqData in) {
        // A command runs through set: in is the argument, and out holds the result or the error.
        // The failure message includes out's text.
        EqData out = set(name, in);
        assertEquals(0, out.error(), name + ": " + out);
        return out.type() + " " + out;
    }

    @Test
    void commandsTakeTheirArgumentAndReturnTheirResult() {
        EqData in = new EqData();
        in.set(2.5f);
        assertEquals("2 2.5", command("DevDouble", in));
        in.set(-41);
        // DevLong returns type 26, not the type 1 the long_scalar_w attribute reads as.
        assertEquals("26 -41", command("DevLong", in));
        in.set(1);
        assertEquals("1 1", command("DevBoolean", in));
        in.set("echo");
        assertEquals("3 echo", command("DevString", in));
        in.allocate_array(100, 2, 0);
        in.set(1.5f, 0);
        in.set(-2.25f, 1);
        assertEquals("100 [1.5, -2.25]", command("DevVarDoubleArray", in));
        in.allocate_array(105, 3, 0);
        in.set(3, 0);
        in.set(-1, 1);
        in.set(7, 2);
        assertEquals("105 [3, -1, 7]", command("DevVarLongArray", in));
        in.allocate_array(103, 2, 0);
        in.set("x", 0);
        in.set("y z", 1);
        assertEquals("103 [x, y z]", command("DevVarStringArray", in));
        // A command with no argument takes empty data and must still end with error 0.
        assertEquals(0, set("DevVoid", new EqData()).error());
        // Tango's error, e.g. of an input JTango cannot convert
        in.allocate_array(103, 1, 0);
        in.set("x", 0);
        assertEquals("error 101: command type not supported 17", set("DevVarLongStringArray", in).toString());
        // a command is not monitored
        EqData out = new EqData();
        new EqCall().get_monitor(new EqAdr(ADR + "DevDouble"), new EqData(), out, 3, 1f, (d, u) -> { }, null);
        assertEquals("error 101: Cannot set a monitor on a Tango command!", out.toString());
    }

    @Test
    void unknownNamesAndDeviceErrorsShowTangosError() throws Exception {
        // The error text names the full Tango address, host included, so it can be compared
        // exactly.
        String unknown = "error 101: tango://localhost:10000/sys/tg_test/1/no_such is not a valid Tango command or attribute name!";
        assertEquals(unknown, get("no_such", 0).toString());
        // state and status are looked up as written
        assertTrue(get("state", 0).toString().endsWith("/state is not a valid Tango command or attribute name!"));

        // Thread-safe lists, since callbacks arrive on the refresher thread while the test thread
        // reads them.
        List<String> seen = new CopyOnWriteArrayList<>();
        List<Thread> callers = new CopyOnWriteArrayList<>();
        EqCall eq = new EqCall();
        eq.get_monitor(new EqAdr(ADR + "no_such"), new EqData(), new EqData(), 3, 0.1f, (d, u) -> seen.add(d.toString()), null);
        // throw_exception fails on every read, so each refresh calls back with its error.
        int id = eq.get_monitor(new EqAdr(ADR + "throw_exception"), new EqData(), new EqData(), 3, 0.1f, (d, u) -> {
            seen.add(d.toString());
            callers.add(Thread.currentThread());
        }, null);
        // the first error comes from get_monitor itself, the next ones from the refresher
        Thread test = Thread.currentThread();
        // The test thread is captured so that a callback on any other thread marks the refresher.
        waitFor(() -> callers.stream().anyMatch(t -> t != test), "errors called back by the refresher");
        eq.clear_monitor(id);
        assertTrue(seen.contains(unknown), seen.toString());
        assertTrue(seen.contains("error 101: here is the exception you requested"), seen.toString());
        // after clear_monitor the refresher stops: its thread ends
        waitFor(() -> callers.stream().noneMatch(t -> t != test && t.isAlive()), "refresher stopped");

        // a device the Tango host does not know: an error, read or monitored
        EqData none = new EqData();
        // For an unknown device, get returns -1 and writes Tango's error into none. The monitor on
        // the same address must call back with exactly that text.
        assertEquals(-1, eq.get(new EqAdr("TANGO.SYS/tg_test/2/long_scalar"), new EqData(), none));
        String noDevice = none.toString();
        assertTrue(noDevice.startsWith("error 101: ") && noDevice.contains("sys/tg_test/2"), noDevice);
        eq.get_monitor(new EqAdr("TANGO.SYS/tg_test/2/long_scalar"), new EqData(), new EqData(), 3, 0.1f, (d, u) -> seen.add(d.toString()), null);
        waitFor(() -> seen.contains(noDevice), "device error called back: " + seen);
        // set_model after an unknown name leaves its error
        ENSinfo info = new ENSinfo();
        info.hostname = "localhost:10000".getBytes();
        info.server_name = "sys".getBytes();
        EqData out = new EqData();
        // With host and server from info, ANY/tg_test/1/no_such gives the same error text as ADR
        // with no_such, so it reaches the same device.
        new TangoToDoocs(new EqAdr("ANY/tg_test/1/no_such"), info, out).set_model(new EqData(), out, 0.1f, (d, u) -> { }, null);
        assertEquals(unknown, out.toString());
    }

    @Test
    void emptyTangoHostMeansTangoHostSetting() throws Exception {
        // setProperty returns the previous value; finally restores it, or clears the property if
        // there was none.
        String host = System.setProperty("TANGO_HOST", "localhost:10000");
        try {
            ENSinfo info = new ENSinfo();
            // No hostname is set, so the host comes from the TANGO_HOST property.
            info.server_name = "sys".getBytes();
            EqData out = new EqData();
            write("long_scalar_w", 4711, 1);
            TangoToDoocs t = new TangoToDoocs(new EqAdr("ANY/tg_test/1/long_scalar_w"), info, out);
            t.get_value(new EqData(), out);
            assertEquals("4711", out.toString());
        } finally {
            if (host == null) {
                System.clearProperty("TANGO_HOST");
            } else {
                System.setProperty("TANGO_HOST", host);
            }
        }
    }

    @Test
    void namesListFamiliesMembersAndAttributes() {
        EqCall eq = new EqCall();
        assertTrue(eq.names(new EqAdr("*")).toString().contains("TANGO.SYS"));
        String families = eq.names(new EqAdr("TANGO.SYS/*")).toString();
        assertTrue(families.contains("tg_test") && families.contains("database"), families);
        // tg_test must appear only once in the family list.
        assertEquals(families.indexOf("tg_test"), families.lastIndexOf("tg_test"));
        assertEquals("[1]", eq.names(new EqAdr("TANGO.SYS/tg_test/")).toString());
        String attrs = eq.names(new EqAdr("TANGO.SYS/tg_test/1/*")).toString();
        assertTrue(attrs.startsWith("[ampli, boolean_scalar, "), attrs);
        // A full attribute address without * is refused with an error instead of being listed.
        assertEquals("error 101: TANGO names: No * in address", eq.names(new EqAdr("TANGO.SYS/tg_test/1/wave")).toString());
    }
}
