/*
 * Runs status registers on integer properties held in a temporary data file. Each test parses
 * register XML into a layered pane whose address prefix the registers extend, then starts run
 * mode. It rewrites the file to change values, and dispatches mouse events to hover over or click
 * cells. Bits that a click writes are read back with a direct client call. After each test, run
 * mode stops, the data store is reset and the file is deleted.
 */
package JalveZo;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import runtime.jdddPanel;
import ttf.doocs.clnt.DoocsStore;
import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

import xmlparser.DOOCSParser;

/** Status registers in a running panel, on the stand-in's integer properties. */
class DOOCSStatusRegisterTest {

    Path data;
    jdddPanel panel;

    @BeforeEach
    void useDataFile() throws Exception {
        data = Files.createTempFile("doocs-data", ".txt");
        // WORD is 0x25, binary 100101, so bits 0, 2 and 5 are set. R1, R2 and R3 each have one bit
        // set: 4, 5 and 6.
        Files.writeString(data, "REG.FAC/DEV/LOC/WORD INT 0x25\n"
                + "REG.FAC/DEV/LOC/R1 INT 0x10\nREG.FAC/DEV/LOC/R2 INT 0x20\nREG.FAC/DEV/LOC/R3 INT 0x40\n");
        DoocsStore.use(data.toString());
    }

    @AfterEach
    void stop() throws Exception {
        panel.setRunMode(false);
        DoocsStore.use(System.getProperty("doocs.data"));
        Files.delete(data);
    }

    /** Runs the registers, parsed from their XML into a panel. */
    void run(String registers) {
        panel = new jdddPanel();
        assertTrue(DOOCSParser.parseStringBuffer(panel,
                new StringBuffer("<jddd><DOOCSLayeredPane name=\"p\" bounds=\"0,0,400,200\"><adr>REG.FAC/DEV/LOC/</adr>" + registers + "</DOOCSLayeredPane></jddd>"), false));
        panel.setRunMode(true);
    }

    static String register(String name, String parameters) {
        return "<DOOCSStatusRegister name=\"" + name + "\" bounds=\"0,0,160,20\">" + parameters + "</DOOCSStatusRegister>";
    }

    DOOCSStatusRegister reg(String name) {
        return (DOOCSStatusRegister) panel.getDoocsComponent(name);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 300 tries, about 6 s, then asserts the condition once more
        // so that a timeout fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static long read(String property) {
        EqData out = new EqData();
        // Reads the property straight from the data store, not through the panel, to see what a
        // click actually wrote.
        new EqCall().get(new EqAdr("REG.FAC/DEV/LOC/" + property), new EqData(), out);
        return out.get_long();
    }

    static void mouse(DOOCSStatusRegister r, int id, int x) throws Exception {
        // The event is dispatched on the event thread at height 10, the middle of the 20 px
        // register, with the left button held.
        SwingUtilities.invokeAndWait(() -> r.dispatchEvent(new MouseEvent(r, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, 10, 1, false, MouseEvent.BUTTON1)));
    }

    @Test
    void registerFollowsTheValueShowsBitNamesAndFlipsTheClickedBit() throws Exception {
        run(register("r", "<adr>WORD</adr><bitNames>b0;b1;b2;b3;b4;b5</bitNames><editable>true</editable><deadTime>0.1</deadTime>"));
        DOOCSStatusRegister r = reg("r");
        waitFor(() -> r.getValue().equals("{0, 2, 5}"));

        // 0x3 sets only bits 0 and 1.
        Files.writeString(data, Files.readString(data).replace("0x25", "0x3"));
        waitFor(() -> r.getValue().equals("{0, 1}"));

        // cell 11 of 16, 10 px each, is bit 4
        mouse(r, MouseEvent.MOUSE_MOVED, 115);
        assertEquals("<html>bit 4 = 0: b4<br>REG.FAC/DEV/LOC/WORD</html>", r.getToolTipText());
        mouse(r, MouseEvent.MOUSE_CLICKED, 115);
        // The click flips bit 4 of 0x3, giving 0x13.
        assertEquals(0x13, read("WORD"));
        waitFor(() -> r.getValue().equals("{0, 1, 4}"));
    }

    @Test
    void dataOpChangesTheBitsShownAndShowsItsErrors() throws Exception {
        // Here $adr is the register's value, so "twice" shows the bits of 37 doubled, while "bad"
        // is an incomplete script.
        run(register("twice", "<adr>WORD</adr><dataOp>$adr*2</dataOp>")
                + register("bad", "<adr>WORD</adr><dataOp>$adr+</dataOp>"));
        waitFor(() -> reg("twice").getValue().equals("{1, 3, 6}"));          // 74
        waitFor(() -> reg("bad").getToolTipText() != null);     // set after the error message
        assertTrue(reg("bad").getErrorMessage().startsWith("JavaScriptException"), reg("bad").getErrorMessage());
        assertEquals(reg("bad").getErrorMessage(), reg("bad").getToolTipText());
        // When the script fails, no bits are shown.
        assertEquals("{}", reg("bad").getValue());
    }

    @Test
    void clickedCellMapsToItsBitWithOffsetAndActiveBits() throws Exception {
        run(register("offset", "<adr>R1</adr><length>8</length><offset>4</offset><editable>true</editable>")
                + register("one", "<adr>R2</adr><activeBits>5</activeBits><editable>true</editable>")
                + register("turned", "<adr>R3</adr><offset>2</offset><activeBits>1,3,6</activeBits><rotate>180</rotate><editable>true</editable>"));
        // their data: bit 4 of bits 7..4, bit 5 in the one cell, bit 6 of 1, 3, 6
        waitFor(() -> reg("offset").getValue().equals("{4}") && reg("one").getValue().equals("{0}") && reg("turned").getValue().equals("{2}"));
        mouse(reg("offset"), MouseEvent.MOUSE_CLICKED, 10);      // leftmost of bits 7..4
        // Setting bit 7 in 0x10 gives 0x90.
        assertEquals(0x90, read("R1"));
        mouse(reg("one"), MouseEvent.MOUSE_CLICKED, 80);         // the one cell: bit 5, off
        // Clearing bit 5 of 0x20 leaves 0.
        assertEquals(0, read("R2"));
        mouse(reg("turned"), MouseEvent.MOUSE_CLICKED, 10);      // turned: 1, 3, 6 from the left
        // Setting bit 1 in 0x40 gives 0x42.
        assertEquals(0x42, read("R3"));

        // the cells show the bits that were written
        Files.writeString(data, Files.readString(data).replace("R2 INT 0x20", "R2 INT 0x21").replace("R3 INT 0x40", "R3 INT 8"));
        // The values list cell positions, not bit numbers. R2's new bit 0 is not among its active
        // bits, so only bit 5 shows as cell 0. R3 = 8 has bit 3, the second of 1, 3 and 6, so it
        // shows as cell 1.
        waitFor(() -> reg("one").getValue().equals("{0}") && reg("turned").getValue().equals("{1}"));
    }
}
