/*
 * Builds the per-dtype table that EventUtil reads by index, once, when the class loads. The static
 * block first puts an UNKNOWN row in every slot and then overwrites the known dtypes through row.
 * Each row is a flat String array, so readers parse the count and the structure type back from
 * text. The unlisted dtypes 0, 12, 29 to 32, 34 and 54 to 59 keep their UNKNOWN row.
 */
package daq;

/**
 * Tables of the DAQ event format. sblock_types_a has one row per data type (dtype): its name, the
 * number of sub-channels (0: variable, -1: not editable), the structure type the data are decoded
 * with (EventUtil.get_data_structure_type; -1: unknown), a description, then for each
 * sub-channel its name, unit and description (a variable count: 64, Chan0 to Chan63).
 */
public class DaqEvent {

    public static String DESY_LINAC_SELECT = "FLASH";

    /** The linacs whose DAQ is known; the index is EventUtil.GetLinacIndex. */
    public static String[] TTF2_ADM_ROOT_DIR = {"FLASH", "XFEL"};

    /**
     * There are 63 slots, for dtypes 0 to 62; a dtype of 63 or more has no row, and EventUtil.row
     * returns null for it.
     */
    public static String[][] sblock_types_a = new String[63][];

    /**
     * Writes the row for dtype and replaces anything stored there before. Each sub entry is "NAME
     * UNIT", and every sub-channel description field is left empty.
     */
    private static void row(int dtype, String name, int nsub, int strtype, String descr, String... sub) {
        // Any sub names passed in are replaced here, so rows with a variable count always have 4 +
        // 3*64 = 196 fields.
        if (nsub == 0) {
            // a variable count offers 64 sub-channels (DAQListPanel)
            sub = new String[64];
            for (int i = 0; i < sub.length; i++)
                sub[i] = "Chan" + i;
        }
        // The row holds four header fields, then three per sub-channel: name, unit and
        // description. For example, BPM with two subs has 4 + 6 = 10 fields.
        String[] r = new String[4 + 3 * sub.length];
        r[0] = name;
        r[1] = Integer.toString(nsub);
        r[2] = Integer.toString(strtype);
        r[3] = descr;
        for (int i = 0; i < sub.length; i++) {
            // The limit of 2 keeps the rest of the text as the unit: "CHARGE nC" gives the name
            // CHARGE and the unit nC, while "Y" gives an empty unit.
            String[] s = sub[i].split(" ", 2);
            r[4 + 3 * i] = s[0];
            r[5 + 3 * i] = s.length > 1 ? s[1] : "";
            r[6 + 3 * i] = "";
        }
        sblock_types_a[dtype] = r;
    }

    static {
        // Filling every slot first means no index from 0 to 62 is ever null, so lookups within
        // range always find a row.
        for (int i = 0; i < sblock_types_a.length; i++)
            row(i, "UNKNOWN", -1, -1, "unknown data type");
        row(1, "UPD", 0, 103, "slow channels (old format)");
        row(2, "EQDATA", -1, 0, "control-system data block");
        row(3, "UPD_TEXT", -1, 103, "slow text channel (old format)");
        row(4, "UPD_INT", 0, 103, "slow integer channels (old format)");
        row(5, "UPD_FLOAT", 0, 103, "slow float channels (old format)");
        row(6, "BPM", 2, 1013, "beam position monitor", "X mm", "Y mm");
        row(7, "BPM_Z", 4, 1013, "beam position monitor (Z)", "X mm", "Y mm", "I", "Q");
        row(8, "BPM_S", 3, 1013, "beam position monitor (S)", "X mm", "Y mm", "C");
        row(9, "SPECTRUM", 1, 1013, "spectrum", "Y");
        row(10, "SPECTRUM_MEAN", 1, 1013, "spectrum with mean", "Y");
        row(11, "RF", 2, 1013, "RF channel", "I", "Q");
        // A count of -1 keeps the sub list as passed, here empty, so IMAGE has only its four
        // header fields.
        row(13, "IMAGE", -1, 22, "image");
        row(14, "WS", 2, 1013, "wire scanner", "X", "V");
        row(15, "WS2", 2, 1013, "wire scanner", "X", "V");
        row(16, "CLPINTL", 4, 1013, "coupler interlock", "PM", "E1", "E2", "E3");
        row(17, "GUNINTL", 8, 1013, "gun interlock", "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8");
        row(18, "MCP", 8, 1013, "MCP", "MCP1", "MCP2", "MCP3", "MCP4", "PHD1", "PHD2", "MCP5", "MCP6");
        row(19, "PHM", 2, 1013, "phase monitor", "I", "Q");
        row(20, "WS3", 2, 1013, "wire scanner", "X", "V");
        row(21, "WS4", 2, 1013, "wire scanner", "X", "V");
        row(22, "NAME_VALUE", 0, 16, "name-value list");
        row(23, "NAME_VALUE2", 0, 16, "name-value list");
        row(24, "ROI1", 1, 1013, "image with one region of interest", "ROI1");
        row(25, "ROI2", 2, 1013, "image with two regions of interest", "ROI1", "ROI2");
        row(26, "ROI3", 3, 1013, "image with three regions of interest", "ROI1", "ROI2", "ROI3");
        row(27, "IMAGE_EXT", -1, 22, "image with full header");
        row(28, "GENERIC", 0, 1015, "generic waterfall spectra");
        // The 2010 rows use structure type 1015 where the older ones use 1013; BPM_2010 also adds
        // a CHARGE sub-channel.
        row(33, "UPD_2010", 0, 103, "slow channels");
        row(35, "UPD_TEXT_2010", -1, 103, "slow text channel");
        row(36, "UPD_INT_2010", 0, 103, "slow integer channels");
        row(37, "UPD_FLOAT_2010", 0, 103, "slow float channels");
        row(38, "BPM_2010", 3, 1015, "beam position monitor", "X mm", "Y mm", "CHARGE nC");
        row(39, "BPM_Z_2010", 4, 1015, "beam position monitor (Z)", "X mm", "Y mm", "I", "Q");
        row(40, "BPM_S_2010", 3, 1015, "beam position monitor (S)", "X mm", "Y mm", "C");
        row(41, "CHAN1_2010", 1, 1015, "one-channel spectrum", "Y");
        row(42, "TOROID_2010", 1, 1015, "toroid", "CHARGE nC");
        row(43, "RF_2010", 2, 1015, "RF channel", "I", "Q");
        row(44, "STAT_2010", 1, 1015, "statistics spectrum", "Y");
        row(45, "CHAN2_2010", 2, 1015, "two-channel spectrum", "Y1", "Y2");
        row(46, "WS_2010", 2, 1015, "wire scanner", "X", "V");
        row(47, "CHAN4_2010", 4, 1015, "four-channel spectrum", "Y1", "Y2", "Y3", "Y4");
        row(48, "CPLINTL_2010", 4, 1015, "coupler interlock", "PM", "E1", "E2", "E3");
        row(49, "GUNINTL_2010", 8, 1015, "gun interlock", "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8");
        row(50, "MCP_2010", 8, 1015, "MCP", "MCP1", "MCP2", "MCP3", "MCP4", "PHD1", "PHD2", "MCP5", "MCP6");
        row(51, "PHM_2010", 2, 1015, "phase monitor", "I", "Q");
        row(52, "CHAN6_2010", 6, 1015, "six-channel spectrum", "Y1", "Y2", "Y3", "Y4", "Y5", "Y6");
        row(53, "CHAN8_2010", 8, 1015, "eight-channel spectrum", "Y1", "Y2", "Y3", "Y4", "Y5", "Y6", "Y7", "Y8");
        row(60, "CHAN3_2010", 3, 1015, "three-channel spectrum", "Y1", "Y2", "Y3");
        row(61, "CHAN5_2010", 5, 1015, "five-channel spectrum", "Y1", "Y2", "Y3", "Y4", "Y5");
        row(62, "CHAN7_2010", 7, 1015, "seven-channel spectrum", "Y1", "Y2", "Y3", "Y4", "Y5", "Y6", "Y7");
    }
}
