/*
 * Shows selected bits of one integer or long value from a DOOCS address as a row of coloured
 * cells, optionally with bit names beside them, and turned in 90° steps. In run mode,
 * setFullDoocsAddress or setRunMode starts a monitor on a background thread with this object as
 * the EqCallback. dataCallback then turns each value, after the optional dataOp expression, into
 * binary, fills the shared BitSet bits and repaints, and paintComponent draws those bits. When
 * editable, a click toggles one bit, reads the current value, writes it back with the bit changed,
 * and sets the edit flag so incoming updates are ignored for deadTime seconds. The editor side
 * lists the properties (getDOOCSParameterList), saves the non-default ones as XML, loads them by
 * name through setDOOCSParameter, and turns rotate and flip requests into SetProperty undo
 * records.
 */
package JalveZo;

import CyvoTec.CyvoTecAxis;
import CyvoTec.CyvoTecWindow;
import CyvoTec.utils.ReadBitNames;

import editor.jddd;
import editor.undo.SetProperty;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.BitSet;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputListener;

import ttf.doocs.clnt.ENS_DB;
import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqCallback;
import ttf.doocs.clnt.EqData;

import xmlparser.IntegerParser;

/**
 * Implements DOOCSComponent so the editor can configure, save and rotate it, and EqCallback so the
 * monitor started in startMonitors delivers values to dataCallback.
 */
public class DOOCSStatusRegister extends JComponent implements DOOCSComponent, EqCallback {

    /**
     * Bit index i holds register bit i when no activeBits are set, or the i-th entry of the
     * activeBits list otherwise; paintComponent draws index length-1-i in cell i, so with length
     * 16 the leftmost cell shows index 15.
     */
    private BitSet bits = new BitSet();
    /**
     * Registered only in run mode and only when plotting or editing is enabled; handles clicks
     * (plot or toggle) and the cursor shape.
     */
    private final MouseAdapter listenerHist; //to pop up histogram plot
    /**
     * Always registered in run mode; dragging exports the full address and moving the mouse
     * updates the per-bit tooltip.
     */
    private final MouseMotionAdapter listenerDrag; //to drag-drop/copy
    /**
     * Null while the last callback succeeded; otherwise holds the server error text or the text
     * returned by evaluateDataOp, which makes paintComponent fill the cells red and print it.
     */
    private String errorMessage = null;
    /**
     * Cancellation flag for the startMonitor threads: it is set true when the address changes or
     * run mode is left, and those threads check it both before and after creating the monitor.
     */
    protected boolean stopState = false;

    //DOOCS parameters
    private String doocsAddress = null; //DOOCS address (used for display in JDDD)
    private String fullDoocsAddress = null; //Full DOOCS address
    /**
     * Element of the DOOCS data array that is read, written and shown.
     */
    private int doocsIndex = 0; //DOOCS data array index
    /**
     * Highest bit shown is doocsLength-1; ignored for drawing when activeBits are set.
     */
    private int doocsLength = 16; //number of bits
    /**
     * Bits below this number are hidden; e.g. length 16 and offset 4 give 12 cells showing bits 15
     * down to 4.
     */
    private int doocsOffset = 0; //starting bit
    /**
     * Seconds between monitor updates; 0 selects a different monitor mode and the 10 s reconnect
     * on errors, and setDoocsUpdateTime raises values below 0.1 to 0.1.
     */
    private float doocsUpdateTime = 1;//DOOCS update time in sec
    private boolean doocsEditable = false; //True: editable, False: read-only
    /**
     * While true, dataCallback returns at once so server updates don't overwrite a bit the user
     * just toggled; the dead-time thread clears it.
     */
    private boolean edit = false; //True: mouse clicked and bit is changing value
    /**
     * Colours are kept as strings and turned into Color objects on each paint by
     * DOOCSParameter.convertToColor.
     */
    private String doocsLineColor; //Frame color RGB
    private String doocsTrueColor; //true color RGB
    private String doocsFalseColor; //false color RGB
    private boolean doocsLineTransparent = false; //True gives transparent frame
    private boolean doocsFalseTransparent = true; //True gives transparent false color
    /**
     * Compared case-insensitively with "0", "90", "180" and "270"; any other string makes
     * getBitFromPos return -1 everywhere.
     */
    private String doocsRotate = "0"; //0,90,180,270
    /**
     * Semicolon-separated names as set in the editor; when it is null or too short, names are read
     * from the .plog file instead.
     */
    private String doocsBitNames; //BitName descriptions
    private String doocsToolTipText = null; //tool tip text
    private boolean doocsEnablePlot = true; //enables/disables visibility of mouse history plot

    /**
     * Raw text of the active-bit list; numberOfBits and nBits are derived from it by
     * setDoocsActiveBits.
     */
    private String doocsActiveBits = null; // comma separated string of bits which are used
    /**
     * Number of active bits, counted as commas plus one; 0 means the plain length/offset layout is
     * used.
     */
    private int numberOfBits = 0;
    /**
     * Register bit numbers in list order; entry i says which bit is stored at bits index i.
     */
    private int[] nBits = null;

    private boolean doocsScale = true; //scalable if True
    private String doocsLayer = "NONE"; //Z-layer
    private String doocsDataOp = null; //mathematical expression on data
    /**
     * True while the panel runs; it decides whether address changes start monitors and whether
     * errors are recorded.
     */
    private boolean doocsRunMode = false; //run or expert mode
    private Rectangle m_initialBounds;

    /**
     * Used for the one-shot get and set on click, and for starting and clearing the monitor.
     */
    private EqCall eq = new EqCall();
    /**
     * Error and request buffer passed to get, set and get_monitor; its error() is checked after a
     * write.
     */
    private EqData ed = new EqData();
    /**
     * Receives the monitor data; reset with init() before each monitor start.
     */
    private EqData data = new EqData();
    /**
     * Null whenever the full address is missing or not valid, which makes startMonitors and
     * clear_monitor calls no-ops.
     */
    private EqAdr adrData = null;
    /**
     * Id returned by get_monitor and needed by clear_monitor to stop that monitor.
     */
    private int adrDataId = 0;
    /**
     * Last int value read in dataCallback; reset to 0 at the start of each callback.
     */
    private int value;

    //Needed for showing description
    private boolean doocsShowDescription = false; //true is showing bit description from log file
    private Font fDesc; //font for description
    private String doocsTextColor; // text color
    private int bitArrayLength = 0; //number of elements in bit array
    /**
     * Index is the bit number (or the position in a ;-separated list); it may be filled from a
     * background thread and falls back to ReadBitNames.preDefBits while painting.
     */
    public String[] bitNames; // bit names from .plog file
    /**
     * Set to the font height by getMaxStringSize; because names are drawn turned by 90°, that
     * height is their extent across a cell and is used to centre them.
     */
    private int maxStringWidth = 0;
    /**
     * Height in pixels of the cell strip when names are shown; the rest of the component is left
     * for the names.
     */
    private int doocsBitWidth = 15; // width of the bits when bit names are displayed

    private int doocsStrokeSize = 1;
    /**
     * Last cell shown in the tooltip, so the tooltip text is rebuilt only when the mouse enters a
     * different cell.
     */
    private int oldPos = -1;
    /**
     * Seconds during which incoming updates are ignored after a click; the default 1.0 gives a
     * 1000 ms sleep.
     */
    private float doocsDeadTime = 1.f;
    /**
     * Value being built up by clicks, or -1 when none is pending; several clicks within one dead
     * time all change this one value instead of re-reading the server each time.
     */
    private long setValue = -1;
    /**
     * Holds the dead-time timers so a new click can interrupt the earlier ones and only the newest
     * timer ends the dead time.
     */
    ThreadGroup deadTimeThreads = new ThreadGroup("wait deadTime after mouse click ThreadGroup");

    /**
     * Class constructor */
    public DOOCSStatusRegister() {
        // Default size of a horizontal 16-cell row without names.
        setPreferredSize(new Dimension(150, 15));
        setSize(new Dimension(150, 15));

        // Default text font; getDOOCSXmlStructure skips the textFont value "Arial,1,12" as the
        // default when saving.
        fDesc = new Font("Arial", Font.BOLD, 12);

        // Defaults are black frame, green for set bits, white for clear bits and black text; false
        // cells stay unfilled while falseTransparent is true.
        doocsLineColor = DOOCSParameter.getDoocsColor(Color.BLACK);
        doocsTrueColor = DOOCSParameter.getDoocsColor(Color.GREEN);
        doocsFalseColor = DOOCSParameter.getDoocsColor(Color.WHITE);
        doocsTextColor = DOOCSParameter.getDoocsColor(Color.BLACK);

        // getDnDText supplies the text exported by this handler, so dragging a register yields its
        // full DOOCS address.
        setTransferHandler(new StringTransferHandler());
        listenerDrag = new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent e) {
                // The source is this component, whose handler was installed just above.
                JComponent c = (JComponent) e.getSource();
                TransferHandler th = c.getTransferHandler();
                th.exportAsDrag(c, e, TransferHandler.COPY);
            }

            public void mouseMoved(MouseEvent e) {
                // Nothing is shown until bit names exist, either from the editor string or from
                // the background .plog read.
                if (bitNames != null) {
                    // pos indexes bits and bitNames, while realPos is the register bit number,
                    // which differs from pos only when activeBits are set.
                    int pos = getBitFromPos(e.getX(), e.getY(), false);
                    int realPos = getBitFromPos(e.getX(), e.getY(), true);
                    if (pos >= 0 && pos != oldPos) {
                        oldPos = pos;
                        int myBit = (bits.get(pos) ? 1 : 0);
                        String ttt;
                        // Names are looked up by display index; when the list is shorter than the
                        // register, the tooltip gives the bit number and value only.
                        if (bitNames.length > pos) {
                            ttt = "<html>bit " + realPos + " = " + myBit + ": " + bitNames[pos] + "<br>" + fullDoocsAddress + "</html>";
                        } else {
                            ttt = "<html>bit " + realPos + " = " + myBit + "<br>" + fullDoocsAddress + "</html>";
                        }
                        setToolTipText(ttt);
                    }
                }
            }
        };

        // Handles clicks for the history plot or for toggling, and sets the cursor.
        listenerHist = new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                // The setters keep enablePlot false while editable is true, so a click either
                // opens the plot or toggles a bit.
                if (doocsEnablePlot) {
                    showHist();
                }
                if (doocsEditable) {
                    // Set before the write so callbacks arriving during the get/set round trip
                    // can't repaint the old value.
                    edit = true;
                    // A click exactly on a cell border gives -1; the dead time then still starts,
                    // but nothing is written.
                    int pos = getBitFromPos(e.getX(), e.getY(), false);
                    int realPos = getBitFromPos(e.getX(), e.getY(), true);
                    if (pos >= 0) {
                        // The cell is flipped locally and repainted at once, before the server
                        // sees the change.
                        bits.set(pos, !bits.get(pos));
                        repaint();
                        ed.init();
                        EqData getAndSet = new EqData();
                        // Reads the current value so the other bits keep their server state and
                        // the data type needed for writing is known.
                        eq.get(adrData, ed, getAndSet);
                        // On a read error the dialog is shown, edit is cleared at once and no
                        // dead-time timer starts.
                        if (getAndSet.error() != 0) {
                            ShowException.show(null, "DOOCSStatusRegister", System.getProperty("user.name") + ": " + getAndSet.get_string_arg());
                            edit = false;
                            getAndSet.free();
                            return;
                        }
                        // Only the first click of a dead-time window takes the server value as its
                        // base; later clicks keep changing setValue, so two quick clicks on
                        // different bits both reach the server.
                        if (setValue == -1) {
                            setValue = getAndSet.get_long(doocsIndex);
                        }

                        // The toggled display state decides whether the bit is set or cleared;
                        // e.g. server value 5 (binary 101) and a click that sets realPos 1 give 5
                        // | 2 = 7, and a second click on it gives 7 & ~2 = 5.
                        if (bits.get(pos)) {
                            setValue = setValue | (1L << realPos);
                        } else {
                            setValue = setValue & ~(1L << realPos);
                        }

                        // these data types are written as string
                        if (getAndSet.type() == 6 || getAndSet.type() == 110 || getAndSet.type() == 2 || getAndSet.type() == 100) {
                            // Writes the decimal text of the long, e.g. "7", into element
                            // doocsIndex.
                            getAndSet.set_from_string(Long.toString(setValue), doocsIndex);
                        } else {
                            // All other types receive the long value directly at element
                            // doocsIndex.
                            getAndSet.set(setValue, doocsIndex);
                        }

                        // Sets up authorisation before the write, which is tagged with the user
                        // name from DOOCSParameter.getUser.
                        eq.authorization(new ENS_DB());
                        eq.set(adrData, getAndSet, ed, DOOCSParameter.getUser(DOOCSStatusRegister.this));
                        getAndSet.free();

                        // ed now holds the result of the write; a failure is shown, but the
                        // toggled cell keeps its state until the dead time ends and a callback is
                        // accepted again.
                        if (ed.error() != 0) {
                            ShowException.show(null, "DOOCSStatusRegister", System.getProperty("user.name") + ": " + ed.get_string_arg());
                        }
                    }

                    // The timer sleeps doocsDeadTime seconds, then clears edit and setValue so
                    // callbacks redraw and the next click re-reads the server value; if
                    // interrupted it returns and leaves both unchanged.
                    Thread thread = new java.lang.Thread(deadTimeThreads, "DOOCSStatusRegister wait deadTime after mouseClick") {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep((long) (doocsDeadTime * 1000));
                            } catch (InterruptedException e) {
                                return;
                            }
                            edit = false;
                            setValue = -1;
                        }
                    };
                    // Interrupts the timers of earlier clicks; this happens before the new thread
                    // starts, so the new timer is not interrupted and alone ends the dead time.
                    deadTimeThreads.interrupt();
                    thread.start();
                }
            }

            public void mouseEntered(MouseEvent e) {
                if (doocsEnablePlot) {
                    // The lightning cursor set next replaces the history cursor when editable; the
                    // setters keep the two flags from both being true.
                    setCursor(jddd.histCursor);
                }
                if (doocsEditable) {
                    setCursor(jddd.lightningCursor);
                }
            }

            public void mouseExited(MouseEvent e) {
                // Only the history cursor is reset here; no other cursor is changed on exit.
                if (doocsEnablePlot) {
                    setCursor(jddd.defaultCursor);
                }
            }
        };
    }

    /**
     * Maps a mouse point to a cell by splitting the long side into equal cells, and returns -1
     * when the point is on a border or outside. With realPosition true and activeBits set, it
     * returns the register bit number from nBits instead of the index into bits. Rotations 0 and
     * 90 draw the highest bit first, so the cell index is reversed. E.g. width 160, length 16,
     * offset 4, rotate 0: x=5 is cell 0, so pos is 0+4, and 16-1-4+4 gives 15.
     */
    private int getBitFromPos(int x, int y, boolean realPosition) {
        int pos = -1;
        int length = doocsLength;
        int registerLength = doocsLength - doocsOffset;
        int offset = doocsOffset;

        if (numberOfBits > 0) {
            length = numberOfBits;
            registerLength = numberOfBits;
            offset = 0; // as in paintComponent
        }
        // Horizontal layouts split the width; 180 keeps the cell order, so with offset 0 cell 0 is
        // bit 0.
        if (doocsRotate.equalsIgnoreCase("0") || doocsRotate.equalsIgnoreCase("180")) {
            for (int i = 0; i < registerLength; i++) {
                int xposLeft = Math.round(((float) getWidth() / registerLength) * i);
                int xposRight = Math.round(((float) getWidth() / registerLength) * (i + 1));
                if (xposLeft < x && x < xposRight) {
                    pos = i + offset;
                }
            }
            if (doocsRotate.equalsIgnoreCase("0") && pos >= 0) {
                pos = length - 1 - pos + offset;
            }
        }
        // Vertical layouts split the height in the same way, and 90 reverses the order like 0
        // does.
        if (doocsRotate.equalsIgnoreCase("90") || doocsRotate.equalsIgnoreCase("270")) {
            for (int i = 0; i < registerLength; i++) {
                int yposLeft = Math.round((float) getHeight() / registerLength * i);
                int yposRight = Math.round((float) getHeight() / registerLength * (i + 1));
                if (yposLeft < y && y < yposRight) {
                    pos = i + offset;
                }
            }
            if (doocsRotate.equalsIgnoreCase("90") && pos >= 0) {
                pos = length - 1 - pos + offset;
            }
        }
        if (realPosition && numberOfBits > 0 && pos >= 0) {
            // pos is a list position here; e.g. activeBits "1,3,6", rotate 0: the leftmost cell
            // gives pos 3-1-0 = 2, and nBits[2] = 6.
            return nBits[pos];
        } else {
            return pos;
        }

    }

    private void showHist() {
        // Opens the status-register history window for the full address, passing this component
        // along.
        CyvoTecWindow.showStatusRegisterHist(fullDoocsAddress, this);
    }


    @Override
    public void setDnDText(String str) {
    }

    @Override
    public String getDnDText() {
        // Exported by the drag handler and shown in tooltips; null until a full address has been
        // set.
        return fullDoocsAddress;
    }

    /**
     * Starts the monitor for the current DOOCS address.
     */
    private void startMonitors() {
        // Without a valid address no monitor is created and adrDataId keeps its old value.
        if (adrData == null) {
            return;
        }
        data.init();
        // An update time of 0 passes mode 1 to get_monitor and any other time passes mode 3; the
        // id is kept for clear_monitor.
        if (doocsUpdateTime == 0) {
            adrDataId = eq.get_monitor(adrData, ed, data, 1, doocsUpdateTime, this, null);
        } else {
            adrDataId = eq.get_monitor(adrData, ed, data, 3, doocsUpdateTime, this, null);
        }

    }

    /**
     * Returns the component name.
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * Gets bits value.
     */
    public String getValue() {
        // BitSet.toString lists the indices of set bits, e.g. "{0, 2}" for value 5 without active
        // bits.
        return bits.toString();
    }

    /**
     * Sets DOOCS address of the bits register.
     * @param address DOOCS address
     */
    public void setDoocsAddress(String address) {
        // Only stores the editor address; the monitor is tied to fullDoocsAddress, which is set
        // separately.
        doocsAddress = address;
    }

    /**
     * Returns DOOCS address of the bits register.
     */
    public String getDoocsAddress() {
        return doocsAddress;
    }

    /**
     * Sets full DOOCS address of the bits register.
     * @param address DOOCS address
     */
    @Override
    public void setFullDoocsAddress(String address) {

        // A null address is ignored, and the same address in any letter case leaves the running
        // monitor alone.
        if (address == null) {
            return;
        }
        if (fullDoocsAddress == null || !fullDoocsAddress.equalsIgnoreCase(address)) {
            fullDoocsAddress = address;

            // Stops the monitor of the previous address before a new EqAdr replaces adrData.
            if (adrData != null) {
                eq.clear_monitor(adrDataId);
            }

            // Setting stopState makes any startMonitor thread still pending for the old address
            // skip or undo its monitor; it stays true outside run mode until setRunMode(true)
            // resets it.
            stopState = true;
            adrData = new EqAdr(fullDoocsAddress);
            // For an invalid address no monitor runs; names read from a .plog file are dropped,
            // but names from the editor string are kept.
            if (!adrData.isValidFullAdr()) {
                adrData = null;
                if (doocsBitNames == null) {
                    bitNames = null;
                }
            } else if (doocsRunMode) {
                // Names are read from the .plog file only when descriptions are shown and no
                // editor list of two or more characters exists.
                if (doocsShowDescription && (doocsBitNames == null || doocsBitNames.length() < 2)) {
                    Runnable runnable = () -> {
                        bitNames = ReadBitNames.readBitNames(fullDoocsAddress, this);
                        repaint();
                    };

                    new Thread(runnable, "StatusRegister read bitnames").start();
                }
                // The font height is measured again so the name layout matches the current font.
                getMaxStringSize();
                stopState = false;

                // get_monitor runs off the calling thread; if stopState became true while it ran,
                // the new monitor is cleared at once so no monitor stays active after leaving run
                // mode or changing the address.
                Thread thread = new java.lang.Thread() {

                    public void run() {
                        try {
                            if (stopState) {
                                System.out.println("Was canceled before!!!!!!!!!!!!!!!!!  " + getFullDoocsAddress());
                            } else {
                                startMonitors();
                                if (adrData != null && stopState) {
                                    eq.clear_monitor(adrDataId);
                                    System.out.println("Was canceled after --> remove monitor!!!!!!!!!!!!!!!!!  " + getFullDoocsAddress());
                                }
                            }
                        } catch (Exception e) {
                            System.out.println("Exception in startMonitoring!!!!!!!!!!!!!!!!!  " + e.toString() + " Adr:" + getFullDoocsAddress());
                        }
                    }
                };
                thread.setName("startMonitor");
                thread.start();
            }
        }
    }

    /**
     * Returns full DOOCS address.
     */
    @Override
    public String getFullDoocsAddress() {
        return fullDoocsAddress;
    }

    /**
     * Sets DOOCS data array index.
     * @param index data array index
     */
    public void setDoocsIndex(int index) {
        doocsIndex = index;
    }

    /**
     * Returns DOOCS data array index.
     */
    public int getDoocsIndex() {
        return doocsIndex;
    }

    /**
     * Sets DOOCS update time.
     * @param time update time in sec
     */
    public void setDoocsUpdateTime(float time) {
        // 0 is kept because it selects a separate monitor mode; any other value below 0.1,
        // negatives included, becomes 0.1, e.g. 0.05 gives 0.1.
        if (time != 0 && time < 0.1) {
            time = 0.1f;
        }
        doocsUpdateTime = time;
    }

    /**
     * Returns DOOCS update time.
     */
    public float getDoocsUpdateTime() {
        return doocsUpdateTime;
    }

    /**
     * Sets DOOCS registers lengths.
     */
    public void setDoocsLength(int l) {
        // Changing length or offset has no effect until the next repaint, which setDOOCSParameter
        // always triggers.
        doocsLength = l;
    }

    /**
     * Gets DOOCS registers lengths.
     */
    public int getDoocsLength() {
        return doocsLength;
    }

    /**
     * Sets DOOCS registers offsets.
     */
    public void setDoocsOffset(int o) {
        doocsOffset = o;
    }

    /**
     * Gets DOOCS registers offsets.
     */
    public int getDoocsOffset() {
        return doocsOffset;
    }


    /**
     * Sets DOOCS editable.
     * @param editable editable if True
     */
    public void setDoocsEditable(boolean editable) {
        // Editing and the history plot share the click handler, so switching editing on turns
        // plotting off.
        doocsEditable = editable;
        if (editable) {
            setDoocsEnablePlot(false);
        }
    }

    /**
     * Gets DOOCS editable.
     */
    public boolean getDoocsEditable() {
        return doocsEditable;
    }

    /**
     * Sets DOOCS line color.
     * @param lineColor string containing RGB color
     */
    public void setDoocsLineColor(String lineColor) {
        doocsLineColor = lineColor;
    }

    /**
     * Gets DOOCS line color.
     */
    public String getDoocsLineColor() {
        return doocsLineColor;
    }

    /**
     * Sets DOOCS true color.
     * @param trueColor string containing RGB color
     */
    public void setDoocsTrueColor(String trueColor) {
        doocsTrueColor = trueColor;
    }

    /**
     * Gets DOOCS true color.
     */
    public String getDoocsTrueColor() {
        return doocsTrueColor;
    }

    /**
     * Sets DOOCS false color.
     * @param falseColor string containing RGB color
     */
    public void setDoocsFalseColor(String falseColor) {
        doocsFalseColor = falseColor;
    }

    /**
     * Gets DOOCS false color.
     */
    public String getDoocsFalseColor() {
        return doocsFalseColor;
    }

    /**
     * Sets DOOCS line transparent
     * @param lineTransparent True id transparent
     */
    public void setDoocsLineTransparent(Boolean lineTransparent) {
        doocsLineTransparent = lineTransparent;
    }

    /**
     * Gets DOOCS line transparent.
     */
    public Boolean getDoocsLineTransparent() {
        return doocsLineTransparent;
    }

    /**
     * Sets DOOCS false color transparent
     * @param falseTransparent true is transparent
     */
    public void setDoocsFalseTransparent(Boolean falseTransparent) {
        doocsFalseTransparent = falseTransparent;
    }

    /**
     * Gets DOOCS false color transparent.
     */
    public Boolean getDoocsFalseTransparent() {
        return doocsFalseTransparent;
    }

    /**
     * Sets DOOCS enable mouse histogram plot.
     */
    public void setDoocsEnablePlot(boolean plot) {
        // While editable, plotting stays off whatever value is passed; XML loading calls
        // setDoocsEditable before this in parameter-list order.
        if (doocsEditable) {
            doocsEnablePlot = false;
        } else {
            doocsEnablePlot = plot;
        }
    }

    /**
     * Gets DOOCS enable mouse histogram plot.
     */
    public boolean getDoocsEnablePlot() {
        return doocsEnablePlot;
    }

    /**
     * Sets DOOCS active bits
     * @param ab comma separated string of used bits
     */
    public void setDoocsActiveBits(String ab) {
        // Counts commas plus one and parses each part with Integer.parseInt, so "1,3,6" gives
        // numberOfBits 3 and nBits {1,3,6}; a part with spaces or letters throws
        // NumberFormatException. With rotate 0 the cells show the list reversed, so bit 6 is
        // leftmost and bit 1 rightmost. Null or "" switches back to the length/offset layout.
        doocsActiveBits = ab;
        if (ab != null && ab.length() > 0) {
            numberOfBits = (int) ab.chars().filter(ch -> ch == ',').count() + 1;
            String[] selBits = doocsActiveBits.split(",");
            nBits = new int[selBits.length];
            for (int i = 0; i < selBits.length; i++) {
                nBits[i] = Integer.parseInt(selBits[i]);
            }
        } else {
            numberOfBits = 0;
            nBits = null;
        }
    }

    /**
     * Gets DOOCS active bits
     */
    public String getDoocsActiveBits() {
        return doocsActiveBits;
    }

    /**
     * Sets DOOCS rotate
     * @param rotate rotation angle
     */
    public void setDoocsRotate(String rotate) {
        // Takes effect on the next paint; the rotate and flip methods change it only through this
        // setter.
        doocsRotate = rotate;
    }

    /**
     * Gets DOOCS rotate
     */
    public String getDoocsRotate() {
        return doocsRotate;
    }

    /**
     * Sets DOOCS scale
     * @param scale True if scalable
     */
    @Override
    public void setDoocsScale(boolean scale) {
        doocsScale = scale;
    }

    /**
     * Gets DOOCS scale
     */
    @Override
    public boolean getDoocsScale() {
        return doocsScale;
    }

    /**
     * Sets DOOCS Layer
     * @param layer selects the Z-layer
     */
    @Override
    public void setDoocsLayer(String layer) {
        doocsLayer = layer;
    }

    /**
     * Returns DOOCS Layer
     */
    @Override
    public String getDoocsLayer() {
        return doocsLayer;
    }

    /**
     * Sets DOOCS dataOp
     * @param dataOp expression in JavaScript syntax
     */
    public void setDoocsDataOp(String dataOp) {
        // The expression is applied to every received value in dataCallback through
        // DOOCSParameter.evaluateDataOp.
        doocsDataOp = dataOp;
    }

    /**
     * Gets DOOCS dataOp
     */
    public String getDoocsDataOp() {
        return doocsDataOp;
    }

    /**
     * Sets DOOCS deadTime
     * @param dt is the suppressed time interval after mouse clicked
     */
    public void setDoocsDeadTime(float dt) {
        doocsDeadTime = dt;
    }

    /**
     * Gets DOOCS deadTime
     */
    public float getDoocsDeadTime() {
        return doocsDeadTime;
    }

    /**
     * Sets run mode; starts monitoring if run is set to True and stops it otherwise.
     */
    @Override
    public void setRunMode(boolean bRun) {
        // Switching on adds the listeners, loads names when needed and starts the monitor on a
        // thread; switching off removes the listeners, clears the monitor and sets stopState so a
        // pending start thread undoes its monitor. The click listener is added or removed only
        // when plotting or editing is on at that moment.
        doocsRunMode = bRun;
        if (bRun) {
            addMouseMotionListener(listenerDrag);

            if (doocsEnablePlot || doocsEditable) {
                addMouseListener(listenerHist);
            }

            // Same rule as in setFullDoocsAddress: read the .plog names only when none were given
            // in the editor.
            if (doocsShowDescription && (doocsBitNames == null || doocsBitNames.length() < 2)) {
                Runnable runnable = () -> {
                    bitNames = ReadBitNames.readBitNames(fullDoocsAddress, this);
                    repaint();
                };
                new Thread(runnable, "StatusRegister read bitnames").start();
            }

            // Cleared before the thread starts so the thread doesn't see cancellation left over
            // from an earlier stop or address change.
            stopState = false;
            Thread thread = new java.lang.Thread() {

                public void run() {
                    try {
                        if (stopState) {
                            System.out.println("Was canceled before!!!!!!!!!!!!!!!!!  " + getFullDoocsAddress());
                        } else {
                            // startMonitors does nothing while no valid full address is set; a
                            // later setFullDoocsAddress in run mode then starts the monitor.
                            startMonitors();
                            if (adrData != null && stopState) {
                                eq.clear_monitor(adrDataId);
                                System.out.println("Was canceled after --> remove monitor!!!!!!!!!!!!!!!!!  " + getFullDoocsAddress());
                            }
                        }
                    } catch (Exception e) {
                        System.out.println("Exception in startMonitoring!!!!!!!!!!!!!!!!!  " + e.toString() + " Adr:" + getFullDoocsAddress());
                    }
                }
            };
            thread.setName("startMonitor");
            thread.start();
        } else {
            removeMouseMotionListener(listenerDrag);
            if (adrData != null) {
                // Only cleared when an address exists, because adrDataId means nothing without
                // one.
                eq.clear_monitor(adrDataId);
            }
            if (doocsEnablePlot || doocsEditable) {
                removeMouseListener(listenerHist);
            }
            stopState = true;

        }
    }

    /**
     * Returns True if run mode is set.
     */
    @Override
    public boolean isRunMode() {
        return doocsRunMode;
    }

    /**
     * Sets the initial component's bounds.
     */
    @Override
    public void setInitialBounds(Rectangle bounds) {
        m_initialBounds = bounds;
    }

    /**
     * Returns the initial component's bounds.
     */
    @Override
    public Rectangle getInitialBounds() {
        return m_initialBounds;
    }

    /**
     * Sets the bit names; reads them from the .plog file if none are given.
     * @param bn semicolon separated bit names
     */
    public void setDoocsBitNames(String bn) {
        // A string longer than 3 characters is split on ';', e.g. "ON;READY;FAULT" gives three
        // names for bits 0 to 2. Anything else, null included, starts a background read of the
        // .plog file for the current full address, and the result replaces bitNames when it
        // arrives.
        doocsBitNames = bn;
        if (bn != null && bn.length() > 3) {
            bitNames = doocsBitNames.split(";");
        } else {
            Runnable runnable = () -> {
                bitNames = ReadBitNames.readBitNames(fullDoocsAddress, this);
                repaint();
            };
            new Thread(runnable, "StatusRegister read bitnames").start();
        }
    }

    /**
     * Gets the bit names.
     */
    public String getDoocsBitNames() {
        return doocsBitNames;
    }

    /**
     * Sets tool tips text.
     * @param ttt string containing tooltip text
     */
    @Override
    public void setDoocsToolTipText(String ttt) {
        doocsToolTipText = ttt;
    }

    /**
     * Gets tool tips text.
     */
    @Override
    public String getDoocsToolTipText() {
        return doocsToolTipText;
    }

    /**
     * Sets DOOCS showDescription for showing bit descriptions.
     */
    public void setDoocsShowDescription(boolean show) {
        doocsShowDescription = show;
        // Loads names only for a valid address with no names yet; the font metric is refreshed
        // either way, so paintComponent can centre the names.
        if (doocsShowDescription && EqAdr.isValidAdr(fullDoocsAddress)) {
            if (bitNames == null) {
                Runnable runnable = () -> {
                    bitNames = ReadBitNames.readBitNames(fullDoocsAddress, this);
                    repaint();
                };
                new Thread(runnable, "StatusRegister read bitnames").start();
            }
            getMaxStringSize();
        }
    }

    /**
     * Gets DOOCS showDescription for showing bit descriptions.
     */
    public boolean getDoocsShowDescription() {
        return doocsShowDescription;
    }

    /**
     * Sets DOOCS font.
     */
    public void setDoocsFont(String sf) {
        // The text width used for centring depends on the font, so it is measured again after
        // every font change.
        fDesc = DOOCSParameter.convertToFont(sf);
        getMaxStringSize();
    }

    /**
     * Gets DOOCS font.
     */
    public String getDoocsFont() {
        return DOOCSParameter.getDoocsFont(fDesc);
    }

    /**
     * Sets DOOCS text color.
     */
    public void setDoocsTextColor(String col) {
        doocsTextColor = col;
    }

    // Returns the DOOCS text color
    public String getDoocsTextColor() {
        return doocsTextColor;
    }

    /**
     * Sets DOOCS bit width.
     */
    public void setDoocsBitWidth(int bw) {
        doocsBitWidth = bw;
    }

    /**
     * Gets DOOCS bit width.
     */
    public int getDoocsBitWidth() {
        return doocsBitWidth;
    }

    /**
     * Overrides setting of parameters by DOOCSParameterPanel for component modification.
     */
    @Override
    public DOOCSParameter[] getDOOCSParameterList() {
        // With descriptions on, the list also holds textFont, textColor and bitWidth; the editor
        // panel and getDOOCSXmlStructure both use this list, so those three values are saved only
        // while showDescription is true. The list order is also the XML order, which makes
        // editable load before enablePlot.
        if (!doocsShowDescription) {
            DOOCSParameter[] parameters = {
                new DOOCSParameter("name", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
                new DOOCSParameter("adr", jddd.ParameterTypes.DOOCSADDRESS, jddd.Levels.NORMAL),
                new DOOCSParameter("dataIndex", jddd.ParameterTypes.INTEGER, jddd.Levels.NORMAL),
                new DOOCSParameter("length", jddd.ParameterTypes.INTEGER, jddd.Levels.NORMAL),
                new DOOCSParameter("offset", jddd.ParameterTypes.INTEGER, jddd.Levels.NORMAL),
                new DOOCSParameter("updateTime", jddd.ParameterTypes.FLOAT, jddd.Levels.NORMAL),
                new DOOCSParameter("lineColor", jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL),
                new DOOCSParameter("lineTransparent", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL),
                new DOOCSParameter("falseColor", jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL),
                new DOOCSParameter("falseTransparent", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL),
                new DOOCSParameter("trueColor", jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL),
                new DOOCSParameter("rotate", jddd.ParameterTypes.CHOICE, jddd.Levels.NORMAL),
                new DOOCSParameter("bitNames", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL, "<html>Optional: can be used instead of .plog file<p>bitName0;bitName1;bitName2</html>"),
                new DOOCSParameter("toolTipText", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
                new DOOCSParameter("showDescription", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL, "Reads the description from the corresponding .plog file"),
                new DOOCSParameter("editable", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL),
                new DOOCSParameter("enablePlot", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL),
                new DOOCSParameter("activeBits", jddd.ParameterTypes.STRING, jddd.Levels.EXPERT, "<html>Comma separated list of acitive bits, e.g.:<p>1,3,6,2,9</html>"),
                new DOOCSParameter("layer", jddd.ParameterTypes.LAYER, jddd.Levels.EXPERT),
                new DOOCSParameter("dataOp", jddd.ParameterTypes.STRING, jddd.Levels.EXPERT, "<html>For mathematical operations in JavaScript syntax, e.g.:<p>$adr*2+${FAC/DEV/LOC/PROP}</html>"),
                new DOOCSParameter("deadTime", jddd.ParameterTypes.FLOAT, jddd.Levels.EXPERT, "DeadTime in seconds (GUI suppress server updates)"),
                new DOOCSParameter("scale", jddd.ParameterTypes.BOOLEAN, jddd.Levels.SCALE),
                new DOOCSParameter("bounds", jddd.ParameterTypes.BOUNDS, jddd.Levels.SCALE)
            };
            return parameters;
        } else {
            DOOCSParameter[] parameters = {
                new DOOCSParameter("name", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
                new DOOCSParameter("adr", jddd.ParameterTypes.DOOCSADDRESS, jddd.Levels.NORMAL),
                new DOOCSParameter("dataIndex", jddd.ParameterTypes.INTEGER, jddd.Levels.NORMAL),
                new DOOCSParameter("length", jddd.ParameterTypes.INTEGER, jddd.Levels.NORMAL),
                new DOOCSParameter("offset", jddd.ParameterTypes.INTEGER, jddd.Levels.NORMAL),
                new DOOCSParameter("updateTime", jddd.ParameterTypes.FLOAT, jddd.Levels.NORMAL),
                new DOOCSParameter("lineColor", jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL),
                new DOOCSParameter("lineTransparent", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL),
                new DOOCSParameter("falseColor", jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL),
                new DOOCSParameter("falseTransparent", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL),
                new DOOCSParameter("trueColor", jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL),
                new DOOCSParameter("rotate", jddd.ParameterTypes.CHOICE, jddd.Levels.NORMAL),
                new DOOCSParameter("bitNames", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL, "<html>Optional: can be used instead of .plog file<p>bitName0;bitName1;bitName2</html>"),
                new DOOCSParameter("toolTipText", jddd.ParameterTypes.STRING, jddd.Levels.NORMAL),
                new DOOCSParameter("showDescription", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL, "Reads the description from the corresponding .plog file"),
                new DOOCSParameter("textFont", jddd.ParameterTypes.FONT, jddd.Levels.NORMAL),
                new DOOCSParameter("textColor", jddd.ParameterTypes.COLOR, jddd.Levels.NORMAL),
                new DOOCSParameter("bitWidth", jddd.ParameterTypes.INTEGER, jddd.Levels.NORMAL),
                new DOOCSParameter("editable", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL),
                new DOOCSParameter("enablePlot", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL),
                new DOOCSParameter("activeBits", jddd.ParameterTypes.STRING, jddd.Levels.EXPERT, "<html>Comma separated list of acitive bits, e.g.:<p>1,3,6,2,9</html>"),
                new DOOCSParameter("layer", jddd.ParameterTypes.LAYER, jddd.Levels.EXPERT),
                new DOOCSParameter("dataOp", jddd.ParameterTypes.STRING, jddd.Levels.EXPERT, "<html>For mathematical operations in JavaScript syntax, e.g.:<p>$adr*2+${FAC/DEV/LOC/PROP}</html>"),
                new DOOCSParameter("deadTime", jddd.ParameterTypes.FLOAT, jddd.Levels.EXPERT, "DeadTime in seconds (GUI suppress server updates)"),
                new DOOCSParameter("scale", jddd.ParameterTypes.BOOLEAN, jddd.Levels.SCALE),
                new DOOCSParameter("bounds", jddd.ParameterTypes.BOUNDS, jddd.Levels.SCALE)
            };
            return parameters;
        }
    }

    /**
     * Overrides setting of the allowed values for choice property.
     */
    @Override
    public String[] getDOOCSPropertyAllowedValues(String parameter) {
        // Only rotate has a fixed set of choices; every other parameter returns null.
        if (parameter.equalsIgnoreCase("rotate")) {
            String[] allowedValues = {"0", "90", "180", "270"};
            return allowedValues;
        }
        return null;
    }

    /**
     * Overrides method getDOOCSXmlStructure() for XML management.
     */
    @Override
    public StringBuffer getDOOCSXmlStructure() {
        // Writes name and bounds as attributes and every other listed parameter as a child
        // element, skipping null values and values whose text equals the field default, e.g.
        // length 16 is left out but length 8 becomes <length>8</length>. A file therefore relies
        // on the field initialisers for missing values, so changing a default also means changing
        // the string it is compared with here.
        StringBuffer xmlStructure = new StringBuffer("<DOOCSStatusRegister ");
        xmlStructure.append("name=\"").append(DOOCSParameter.correct(getName())).append("\" ");
        xmlStructure.append("bounds=\"").append(DOOCSParameter.getDoocsBounds(getBounds())).append("\">");

        DOOCSParameter[] param = getDOOCSParameterList();

        for (int i = 0; i < param.length; i++) {
            if (param[i].parameter.equalsIgnoreCase("name") || param[i].parameter.equalsIgnoreCase("bounds")) {
                // skip these parameters
            } else {
                // Values are compared through toString, so a float update time of 1 gives "1.0"
                // and matches the default.
                Object paramValue = getDOOCSParameter(param[i].parameter);

                if (paramValue != null) {
                    if (param[i].parameter.equalsIgnoreCase("adr") && paramValue.toString().equalsIgnoreCase("")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("dataIndex") && paramValue.toString().equalsIgnoreCase("0")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("length") && paramValue.toString().equalsIgnoreCase("16")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("offset") && paramValue.toString().equalsIgnoreCase("0")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("updateTime") && paramValue.toString().equalsIgnoreCase("1.0")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("lineColor") && paramValue.toString().equalsIgnoreCase("0,0,0")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("lineTransparent") && paramValue.toString().equalsIgnoreCase("false")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("falseColor") && paramValue.toString().equalsIgnoreCase("255,255,255")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("falseTransparent") && paramValue.toString().equalsIgnoreCase("true")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("trueColor") && paramValue.toString().equalsIgnoreCase("0,255,0")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("rotate") && paramValue.toString().equalsIgnoreCase("0")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("bitNames") && paramValue.toString().equalsIgnoreCase("")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("toolTipText") && paramValue.toString().equalsIgnoreCase("")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("showDescription") && paramValue.toString().equalsIgnoreCase("false")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("textFont") && paramValue.toString().equalsIgnoreCase("Arial,1,12")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("textColor") && paramValue.toString().equalsIgnoreCase("0,0,0")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("bitWidth") && paramValue.toString().equalsIgnoreCase("15")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("editable") && paramValue.toString().equalsIgnoreCase("false")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("enablePlot") && paramValue.toString().equalsIgnoreCase("true")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("activeBits") && paramValue.toString().equalsIgnoreCase("")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("layer") && paramValue.toString().equalsIgnoreCase("NONE")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("dataOp") && paramValue.toString().equalsIgnoreCase("")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("deadTime") && paramValue.toString().equalsIgnoreCase("1.0")) {
                        // skip
                    } else if (param[i].parameter.equalsIgnoreCase("scale") && paramValue.toString().equalsIgnoreCase("true")) {
                        // skip
                    } else {
                        xmlStructure.append("<").append(param[i].parameter).append(">");
                        xmlStructure.append(DOOCSParameter.correct(paramValue.toString()));
                        xmlStructure.append("</").append(param[i].parameter).append(">");
                    }
                }
            }
        }
        // The trailing newline separates this component from the next one in the saved file.
        xmlStructure.append("</DOOCSStatusRegister>\n");
        return xmlStructure;
    }

    /**
     * Overrides setDOOCSParameter(String parameter, String value) for XML management.
     */
    @Override
    public void setDOOCSParameter(String parameter, String value) {
        // Names match case-insensitively; numbers are parsed without catching, so a malformed
        // value throws and stops this call. dataIndex goes through Double, so "2.0" is read as
        // index 2. Unknown names are only printed, and every call ends in a repaint.
        if (parameter.equalsIgnoreCase("name")) {
            setName(value);
        } else if (parameter.equalsIgnoreCase("adr")) {
            setDoocsAddress(value);
        } else if (parameter.equalsIgnoreCase("dataIndex")) {
            setDoocsIndex(Double.valueOf(value).intValue());
        } else if (parameter.equalsIgnoreCase("length")) {
            setDoocsLength(IntegerParser.parseInt(value));
        } else if (parameter.equalsIgnoreCase("offset")) {
            setDoocsOffset(IntegerParser.parseInt(value));
        } else if (parameter.equalsIgnoreCase("updateTime")) {
            setDoocsUpdateTime(Float.parseFloat(value));
        } else if (parameter.equalsIgnoreCase("editable")) {
            setDoocsEditable(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("lineColor")) {
            setDoocsLineColor(value);
        } else if (parameter.equalsIgnoreCase("lineTransparent")) {
            setDoocsLineTransparent(Boolean.valueOf(value));
        } else if (parameter.equalsIgnoreCase("falseColor")) {
            setDoocsFalseColor(value);
        } else if (parameter.equalsIgnoreCase("falseTransparent")) {
            setDoocsFalseTransparent(Boolean.valueOf(value));
        } else if (parameter.equalsIgnoreCase("trueColor")) {
            setDoocsTrueColor(value);
        } else if (parameter.equalsIgnoreCase("rotate")) {
            setDoocsRotate(value);
        } else if (parameter.equalsIgnoreCase("bitNames")) {
            setDoocsBitNames(value);
        } else if (parameter.equalsIgnoreCase("toolTipText")) {
            setDoocsToolTipText(value);
        } else if (parameter.equalsIgnoreCase("showDescription")) {
            setDoocsShowDescription(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("textFont")) {
            setDoocsFont(value);
        } else if (parameter.equalsIgnoreCase("textColor")) {
            setDoocsTextColor(value);
        } else if (parameter.equalsIgnoreCase("bitWidth")) {
            setDoocsBitWidth(IntegerParser.parseInt(value));
        } else if (parameter.equalsIgnoreCase("enablePlot")) {
            setDoocsEnablePlot(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("activeBits")) {
            setDoocsActiveBits(value);
        } else if (parameter.equalsIgnoreCase("layer")) {
            setDoocsLayer(value);
        } else if (parameter.equalsIgnoreCase("dataOp")) {
            setDoocsDataOp(value);
        } else if (parameter.equalsIgnoreCase("deadTime")) {
            setDoocsDeadTime(Float.parseFloat(value));
        } else if (parameter.equalsIgnoreCase("scale")) {
            setDoocsScale(Boolean.parseBoolean(value));
        } else if (parameter.equalsIgnoreCase("bounds")) {
            // Bounds, size and runMode are accepted here even though size and runMode are not in
            // the parameter list, so they are never written to XML.
            setBounds(DOOCSParameter.convertToBounds(value));
        } else if (parameter.equalsIgnoreCase("size")) {
            setSize(DOOCSParameter.convertToSize(value));
        } else if (parameter.equalsIgnoreCase("runMode")) {
            setRunMode(Boolean.parseBoolean(value));
        } else {
            System.out.println("DOOCSStatusRegister.setDOOCSParameter: wrong parameter " + parameter);
        }

        repaint();
    }

    /**
     * Overrides getDOOCSParameter(String parameter) for XML management.
     */
    @Override
    public Object getDOOCSParameter(String parameter) {
        // Returns boxed primitives for numbers and flags; getDOOCSXmlStructure compares their
        // toString text with its default strings. Unknown names are printed and give null.
        if (parameter.equalsIgnoreCase("name")) {
            return getName();
        } else if (parameter.equalsIgnoreCase("adr")) {
            return getDoocsAddress();
        } else if (parameter.equalsIgnoreCase("dataIndex")) {
            return getDoocsIndex();
        } else if (parameter.equalsIgnoreCase("length")) {
            return getDoocsLength();
        } else if (parameter.equalsIgnoreCase("offset")) {
            return getDoocsOffset();
        } else if (parameter.equalsIgnoreCase("updateTime")) {
            return getDoocsUpdateTime();
        } else if (parameter.equalsIgnoreCase("editable")) {
            return getDoocsEditable();
        } else if (parameter.equalsIgnoreCase("lineColor")) {
            return getDoocsLineColor();
        } else if (parameter.equalsIgnoreCase("lineTransparent")) {
            return getDoocsLineTransparent();
        } else if (parameter.equalsIgnoreCase("falseColor")) {
            return getDoocsFalseColor();
        } else if (parameter.equalsIgnoreCase("falseTransparent")) {
            return getDoocsFalseTransparent();
        } else if (parameter.equalsIgnoreCase("trueColor")) {
            return getDoocsTrueColor();
        } else if (parameter.equalsIgnoreCase("rotate")) {
            return getDoocsRotate();
        } else if (parameter.equalsIgnoreCase("bitNames")) {
            return getDoocsBitNames();
        } else if (parameter.equalsIgnoreCase("toolTipText")) {
            return getDoocsToolTipText();
        } else if (parameter.equalsIgnoreCase("showDescription")) {
            return getDoocsShowDescription();
        } else if (parameter.equalsIgnoreCase("textFont")) {
            return getDoocsFont();
        } else if (parameter.equalsIgnoreCase("textColor")) {
            return getDoocsTextColor();
        } else if (parameter.equalsIgnoreCase("bitWidth")) {
            return getDoocsBitWidth();
        } else if (parameter.equalsIgnoreCase("enablePlot")) {
            return getDoocsEnablePlot();
        } else if (parameter.equalsIgnoreCase("activeBits")) {
            return getDoocsActiveBits();
        } else if (parameter.equalsIgnoreCase("layer")) {
            return getDoocsLayer();
        } else if (parameter.equalsIgnoreCase("dataOp")) {
            return getDoocsDataOp();
        } else if (parameter.equalsIgnoreCase("deadTime")) {
            return getDoocsDeadTime();
        } else if (parameter.equalsIgnoreCase("scale")) {
            return getDoocsScale();
        } else if (parameter.equalsIgnoreCase("bounds")) {
            return DOOCSParameter.getDoocsBounds(getBounds());
        } else if (parameter.equalsIgnoreCase("size")) {
            return DOOCSParameter.getDoocsSize(getSize());
        } else if (parameter.equalsIgnoreCase("runMode")) {
            return isRunMode();
        } else if (parameter.equalsIgnoreCase("adr")) {
            return null;
        } else {
            System.out.println("DOOCSStatusRegister.getDOOCSParameter: wrong parameter " + parameter);
        }
        return null;
    }

    @Override
    public void addDOOCSMouseListener(MouseInputListener ml) {
        // One listener object is added for both clicks and motion, since MouseInputListener covers
        // both.
        addMouseListener(ml);
        addMouseMotionListener(ml);
    }

    /*
     * Data callback procedure and interpreter.
     */
    @Override
    public void dataCallback(EqData dataOut, Object userData) {
        // Incoming values are ignored during the dead time after a click, so the toggled display
        // isn't undone by an older server value.
        if (edit) {
            return;
        }

        value = 0;
        // On success any stored server error is cleared, but an expression error is left for the
        // branches below, which clear it only when the expression evaluates again.
        if (dataOut.error() == 0) {
            if (errorMessage != null && !errorMessage.startsWith("JavaScriptException")) {
                errorMessage = null;
                // The parent is cast to DOOCSLayeredPane to refresh its tooltip display; in any
                // other container the cast throws ClassCastException.
                if (((DOOCSLayeredPane) getParent()).showToolTip) {
                    ((DOOCSLayeredPane) getParent()).switchToolTipText(this, true);
                }
            }
            String binary;

            // data types 26, 29, 114 and 118 are read as long values
            if (dataOut.type() != 26 && dataOut.type() != 29 && dataOut.type() != 114 && dataOut.type() != 118) {
                value = dataOut.get_int(doocsIndex);

                // The number goes to evaluateDataOp as text, e.g. 5 becomes "5.0".
                String tmpValue = Float.toString(value);
                String newvalue = DOOCSParameter.evaluateDataOp(tmpValue, DOOCSParameter.getBgAddress(this), doocsDataOp, this);
                // An expression error is recorded and printed only once while no error is stored;
                // the cells are cleared and the value is not drawn.
                if (newvalue.startsWith("JavaScriptException")) {
                    if (errorMessage == null && doocsRunMode) {
                        errorMessage = newvalue;
                        System.out.println(CyvoTecAxis.actualTimeAsString() + " " + DOOCSParameter.getFullName(this) + ": " + fullDoocsAddress + ": " + newvalue);
                        if (((DOOCSLayeredPane) getParent()).showToolTip) {
                            ((DOOCSLayeredPane) getParent()).switchToolTipText(this, true);
                        }
                        bits.clear();
                        repaint();
                    }
                    return;
                } else {
                    if (errorMessage != null) {
                        errorMessage = null;
                        if (((DOOCSLayeredPane) getParent()).showToolTip) {
                            ((DOOCSLayeredPane) getParent()).switchToolTipText(this, true);
                        }
                    }
                    // When the expression changed the text, the result is parsed as float and
                    // rounded, e.g. "10.0" gives 10; unchanged text keeps the raw value.
                    if (tmpValue.equalsIgnoreCase(newvalue) == false) {
                        value = Math.round(Float.parseFloat(newvalue));
                    }
                }
                // Integer.toBinaryString writes the highest set bit first, e.g. 5 gives "101", and
                // a negative int gives all 32 two's-complement digits.
                binary = Integer.toBinaryString(value);
            } else {
                // Same path for long-typed data, so bits above 31 can be shown.
                long lvalue = dataOut.get_long(doocsIndex);
                String tmpValue = Long.toString(lvalue);
                String newvalue = DOOCSParameter.evaluateDataOp(tmpValue, DOOCSParameter.getBgAddress(this), doocsDataOp, this);
                if (newvalue.startsWith("JavaScriptException")) {
                    if (errorMessage == null && doocsRunMode) {
                        errorMessage = newvalue;
                        System.out.println(CyvoTecAxis.actualTimeAsString() + " " + DOOCSParameter.getFullName(this) + ": " + fullDoocsAddress + ": " + newvalue);
                        if (((DOOCSLayeredPane) getParent()).showToolTip) {
                            ((DOOCSLayeredPane) getParent()).switchToolTipText(this, true);
                        }
                        bits.clear();
                        repaint();
                    }
                    return;
                } else {
                    if (errorMessage != null) {
                        errorMessage = null;
                        if (((DOOCSLayeredPane) getParent()).showToolTip) {
                            ((DOOCSLayeredPane) getParent()).switchToolTipText(this, true);
                        }
                        repaint();
                    }
                    if (tmpValue.equalsIgnoreCase(newvalue) == false) {
                        lvalue = Math.round(Float.parseFloat(newvalue));
                    }
                }

                binary = Long.toBinaryString(lvalue);
            }
            // Clearing first means bits beyond the binary string's length stay false.
            bits.clear();
            if (doocsActiveBits != null && doocsActiveBits.length() > 0) {
                // counter is the list position, so bits index i holds the listed bit nBits[i];
                // e.g. list "1,3,6" and value 10 ("1010") give index 0 true (bit 1), index 1 true
                // (bit 3), and index 2 unset because bit 6 lies beyond the string.
                int counter = 0;
                for (int ival : nBits) {
                    if ((binary.length() - ival - 1) >= 0) {
                        bits.set(counter, (binary.charAt(binary.length() - ival - 1) == '1'));
                    }
                    counter++;
                }
            } else {
                // Character i from the right is bit i, so "101" sets indices 0 and 2.
                for (int i = 0; i < binary.length(); i++) {
                    bits.set(i, (binary.charAt(binary.length() - i - 1) == '1'));
                }
            }
            repaint();
        } else {
            // In run mode a server error is stored, printed with a timestamp and the tooltip
            // refreshed, but only when its text differs from the stored one, so repeated identical
            // errors are logged once.
            if (doocsRunMode) {
                if (errorMessage == null || !errorMessage.equalsIgnoreCase(dataOut.get_string_arg())) {
                    errorMessage = dataOut.get_string_arg();
                    System.out.println(CyvoTecAxis.actualTimeAsString() + " " + DOOCSParameter.getFullName(this) + ": " + fullDoocsAddress + ": " + errorMessage);
                    if (((DOOCSLayeredPane) getParent()).showToolTip) {
                        ((DOOCSLayeredPane) getParent()).switchToolTipText(this, true);
                    }
                    repaint();
                }

            }
            // The cells are blanked on every failed callback, run mode or not.
            bits.clear();
            repaint();

            // With update time 0, any error whose text doesn't start with "(local)" schedules a
            // reconnect after 10 s on a new thread.
            if (errorMessage != null && (errorMessage.startsWith("(local)") == false) && doocsRunMode && doocsUpdateTime == 0) {
                Thread thread = new java.lang.Thread() {

                    public void run() {
                        try {
                            Thread.sleep(10000);
                            reconnect();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                };
                thread.start();
            }

        }
    }

    /*
     * Paint component.
     */
    @Override
    public void paintComponent(Graphics g) {
        // Works on a copy of the Graphics, disposed at the end, so the rotations and translations
        // don't leak into the caller's context.
        Graphics2D g2d = (Graphics2D) g.create();

        // After each transform the drawing frame's x axis runs along the register, so the rest of
        // the method draws one horizontal row whatever the rotation.
        if (doocsRotate.equalsIgnoreCase("90")) {
            g2d.rotate(Math.PI / 2);
            g2d.translate(0, -getWidth() + 1);
        }
        if (doocsRotate.equalsIgnoreCase("180")) {
            g2d.rotate(Math.PI);
            g2d.translate(-getWidth() + 1, -getHeight() + 1);
        }
        if (doocsRotate.equalsIgnoreCase("270")) {
            g2d.rotate(-Math.PI / 2);
            g2d.translate(-getHeight() + 1, 0);
        }

        int x = 0;
        int y = 0;
        int width, height;

        // width is the length of the row and height its thickness; for 90 and 270 the component's
        // height and width swap roles.
        if (doocsRotate.equalsIgnoreCase("0") || doocsRotate.equalsIgnoreCase("180")) {
            // With names shown, the cells use a strip of doocsBitWidth pixels; for rotations 0 and
            // 90 the strip is moved to the far edge of the frame, and the rest is left for the
            // names.
            if (doocsShowDescription) {
                width = getSize().width - 1;
                height = doocsBitWidth - 1; // notwendig für die description
                if (doocsRotate.equalsIgnoreCase("0")) {
                    g2d.translate(0, getSize().height - height - 1);
                }
            } else {
                width = getSize().width - 1;
                height = getSize().height - 1;
            }
        } else {
            if (doocsShowDescription) {
                width = getSize().height - 1;
                height = (doocsBitWidth - 1);
                if (doocsRotate.equalsIgnoreCase("90")) {
                    g2d.translate(0, getSize().width - height - 1);
                }
            } else {
                width = getSize().height - 1;
                height = getSize().width - 1;
            }
        }

        // The red fill covers the whole frame before the cells are drawn over it, so cells with
        // bits drawn stay coloured.
        if (errorMessage != null) {
            g2d.setColor(Color.RED);
            g2d.fillRect(x, y, width, height);
        }

        // regLength is the number of cells; without active bits it is length minus offset, e.g.
        // 16-4 = 12 cells showing bits 15 to 4.
        int length = doocsLength;
        int offset = doocsOffset;
        int regLength = doocsLength - doocsOffset;
        if (numberOfBits > 0) {
            length = numberOfBits;
            regLength = numberOfBits;
        }

        if (doocsShowDescription) {
            // Saved so the turned frame used for text can be undone before the cells are drawn.
            AffineTransform oldTrans = g2d.getTransform();
            g2d.setColor(DOOCSParameter.convertToColor(doocsTextColor, this));
            g2d.setFont(fDesc);

            // Falls back to the name list held by ReadBitNames when none are loaded yet.
            if (bitNames == null) {
                bitNames = ReadBitNames.preDefBits;
            }

            bitArrayLength = bitNames.length;
            // When the name list is shorter than length, the cells for the highest bits get no
            // name; e.g. length 16 with 8 names leaves cells 0 to 7 empty, and cells 8 to 15 show
            // the names for bits 7 down to 0.
            int diffArrayLenght = length - bitArrayLength;

            if (doocsRotate.equalsIgnoreCase("0") || doocsRotate.equalsIgnoreCase("90")) {
                // Turning by -90° makes the names read upward; each is drawn with its baseline at
                // the cell's right edge minus textPos.
                g2d.rotate(-Math.PI / 2);
                for (int i = 0; i < regLength; i++) {
                    int xpos = Math.round(((float) width / regLength) * i);
                    int xpos2 = Math.round(((float) width / regLength) * (i + 1));
                    int textPos = 0;
                    // Names are centred only when the cell is at least as wide as the font height;
                    // e.g. a 20 px cell and 14 px font give textPos 10-7 = 3.
                    if (xpos2 - xpos >= maxStringWidth) {
                        textPos = ((xpos2 - xpos) / 2) - (maxStringWidth / 2);
                    }

                    if (numberOfBits > 0) {
                        if (i < nBits.length) {
                            // The names follow the reversed list order used for the cells, so cell
                            // i names bit nBits[len-1-i].
                            if (nBits[nBits.length - 1 - i] < bitNames.length) {
                                g2d.drawString(bitNames[nBits[nBits.length - 1 - i]], 0, xpos2 - textPos);
                            }
                        }
                    } else {
                        if (i >= diffArrayLenght) {
                            if (bitNames[length - 1 - i] != null) {
                                g2d.drawString(bitNames[length - 1 - i], 0, xpos2 - textPos);
                            }
                        }
                    }
                }
            } else {
                // For 180 and 270 the frame is moved and turned by +90°, so the names read
                // downward and follow the unreversed cell order.
                if (doocsRotate.equalsIgnoreCase("180")) {
                    g2d.translate(getWidth() - 1, doocsBitWidth);
                } else {
                    g2d.translate(getHeight() - 1, doocsBitWidth + 1);
                }
                g2d.rotate(Math.PI / 2);
                for (int i = 0; i < regLength; i++) {
                    int xpos = Math.round(((float) width / regLength) * i);
                    int xpos2 = Math.round(((float) width / regLength) * (i + 1));
                    int textPos = 0;
                    if (xpos2 - xpos >= maxStringWidth) {
                        textPos = ((xpos2 - xpos) / 2) - (maxStringWidth / 2);
                    }
                    if (numberOfBits > 0) {
                        if (i < nBits.length) {
                            if (nBits[i] < bitNames.length) {
                                g2d.drawString(bitNames[nBits[i]], 1, xpos2 - textPos);
                            }
                        }
                    } else {
                        // Cell i is named after bit i+offset here; names beyond the list are
                        // skipped.
                        if (i + offset < bitArrayLength) {
                            if (bitNames[i + offset] != null) {
                                g2d.drawString(bitNames[i + offset], 1, xpos2 - textPos);
                            }
                        }
                    }
                }
            }
            // Restores the cell frame so the cells below aren't drawn in the turned text frame.
            g2d.setTransform(oldTrans);
        }

        // Cell i shows index length-1-i, so the highest shown bit is first; cells start 2 px below
        // the frame edge, and that gap is where the longer group separators show. E.g. width 149
        // and 16 cells give cell 1 from round(9.3125)=9 to round(18.625)=19.
        for (int i = 0; i < regLength; i++) {
            int xpos = Math.round(((float) width / regLength) * i);
            if (bits.get(length - i - 1)) {
                g2d.setColor(DOOCSParameter.convertToColor(doocsTrueColor, this));
                g2d.fillRect(xpos, y + 2, Math.round(((float) width / regLength) * (i + 1)) - xpos, height - 1);
            } else {
                g2d.setColor(DOOCSParameter.convertToColor(doocsFalseColor, this));
                // A clear bit leaves the background showing when falseTransparent is on, which is
                // the default.
                if (!doocsFalseTransparent) {
                    g2d.fillRect(xpos, y + 2, Math.round(((float) width / regLength) * (i + 1)) - xpos, height - 1);
                }
            }
        }

        g2d.setColor(DOOCSParameter.convertToColor(doocsLineColor, this));

        // The stroke changes only above 1 px; doocsStrokeSize is missing from the parameter list,
        // so it is neither offered in the editor nor saved.
        if (doocsStrokeSize > 1) {
            g2d.setStroke(new BasicStroke(doocsStrokeSize, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
        }
        // Draws the outer frame and one separator per cell border; borders where (length-i) is a
        // multiple of 4 run the full height to mark groups of four bits, e.g. length 16 marks i =
        // 12, 8 and 4, and i == length is skipped.
        if (!doocsLineTransparent) {
            g2d.drawRect(x, y + 2, width, height - 2);
            for (int i = regLength; i > 0; i--) {
                int xpos = Math.round(((float) width / regLength) * i);

                if (((length - i) % 4) == 0 && i != length) {
                    g2d.drawLine(xpos, y, xpos, height);
                } else {
                    g2d.drawLine(xpos, y + 2, xpos, height - 1);
                }
            }
        }

        // In the editor a transparent frame is shown light grey so the component stays visible;
        // here the groups are marked where i itself is a multiple of 4.
        if (doocsLineTransparent && (!doocsRunMode)) {
            g2d.setColor(Color.LIGHT_GRAY);
            g2d.drawRect(x, y + 2, width, height - 2);
            for (int i = regLength; i > 0; i--) {
                int xpos = Math.round(((float) width / regLength) * i);
                if ((i % 4) == 0 && i != length) {
                    g2d.drawLine(xpos, y, xpos, height);
                } else {
                    g2d.drawLine(xpos, y + 2, xpos, height - 1);
                }
            }
        }
        // Drawn last, so the error text lies on top of the red background and the cells.
        if (errorMessage != null) {
            g2d.setColor(Color.BLACK);
            g2d.drawString(errorMessage, 10, getHeight() - 2);
        }

        g2d.dispose();
    }

    public void setDoocsStrokeSize(int strokeSize) {
        doocsStrokeSize = strokeSize;
    }

    /**
     * Rotate component horizontally.
     */
    @Override
    public ArrayList<SetProperty> flipHorizontal(ArrayList<SetProperty> change) {
        // Only the vertical rotations are swapped (90 and 270); 0 and 180 stay as they are, and an
        // undo record is added only when the value changed.
        String oldValue = getDoocsRotate();

        if (oldValue.equalsIgnoreCase("90")) {
            setDoocsRotate("270");
        }
        if (oldValue.equalsIgnoreCase("270")) {
            setDoocsRotate("90");
        }
        if (!oldValue.equalsIgnoreCase(getDoocsRotate())) {
            change.add(new SetProperty(this, "rotate", oldValue, getDoocsRotate()));
        }
        return change;
    }

    /**
     * Rotate component vertically.
     */
    @Override
    public ArrayList<SetProperty> flipVertical(ArrayList<SetProperty> change) {
        // Swaps 0 and 180 and leaves the vertical rotations unchanged; a record is added only on
        // change.
        String oldValue = getDoocsRotate();

        if (oldValue.equalsIgnoreCase("0")) {
            setDoocsRotate("180");
        }
        if (oldValue.equalsIgnoreCase("180")) {
            setDoocsRotate("0");
        }
        if (!oldValue.equalsIgnoreCase(getDoocsRotate())) {
            change.add(new SetProperty(this, "rotate", oldValue, getDoocsRotate()));
        }
        return change;
    }

    /**
     * Rotate component left by 90 deg.
     */
    @Override
    public ArrayList<SetProperty> rotateLeft(ArrayList<SetProperty> change) {
        // Each test compares oldValue, not the current value, so exactly one step happens: 0 to
        // 270, 270 to 180, 180 to 90, 90 to 0. The undo record is always added, even when an
        // unrecognised value left the rotation unchanged.
        String oldValue = getDoocsRotate();

        if (oldValue.equalsIgnoreCase("0")) {
            setDoocsRotate("270");
        }
        if (oldValue.equalsIgnoreCase("90")) {
            setDoocsRotate("0");
        }
        if (oldValue.equalsIgnoreCase("180")) {
            setDoocsRotate("90");
        }
        if (oldValue.equalsIgnoreCase("270")) {
            setDoocsRotate("180");
        }
        change.add(new SetProperty(this, "rotate", oldValue, getDoocsRotate()));

        return change;
    }

    /**
     * Rotate component by 90 deg.
     */
    @Override
    public ArrayList<SetProperty> rotateRight(ArrayList<SetProperty> change) {
        // Steps the other way: 0 to 90, 90 to 180, 180 to 270, 270 to 0, again testing oldValue so
        // the steps don't chain.
        String oldValue = getDoocsRotate();

        if (oldValue.equalsIgnoreCase("0")) {
            setDoocsRotate("90");
        }
        if (oldValue.equalsIgnoreCase("90")) {
            setDoocsRotate("180");
        }
        if (oldValue.equalsIgnoreCase("180")) {
            setDoocsRotate("270");
        }
        if (oldValue.equalsIgnoreCase("270")) {
            setDoocsRotate("0");
        }
        change.add(new SetProperty(this, "rotate", oldValue, getDoocsRotate()));
        return change;
    }

    /**
     * Returns error message.
     */
    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Reloads the bit names and restarts monitoring if the update time is 0.
     */
    @Override
    public void reconnect() {
        // Reapplies the stored names, so a missing or short editor string triggers a fresh .plog
        // read.
        setDoocsBitNames(getDoocsBitNames());

        // Only update time 0 is restarted, by switching run mode off and on, which clears the old
        // monitor and starts a new one on a thread.
        if (isRunMode() && doocsUpdateTime == 0) {
            setRunMode(false);
            setRunMode(true);
        }
    }

    private void getMaxStringSize() {
        FontMetrics fm = getFontMetrics(fDesc);
        // The font height stands for the text extent across a cell, because the names are drawn
        // turned by 90°.
        maxStringWidth = fm.getHeight();
    }

    @Override
    public void dispose() {
        // Frees the EqCall and both EqData buffers; it doesn't call clear_monitor, so any monitor
        // is stopped separately through setRunMode(false).
        eq.free();
        ed.free();
        data.free();
    }

}
