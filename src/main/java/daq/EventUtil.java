/*
 * Answers questions about DAQ data types by reading DaqEvent.sblock_types_a through a
 * bounds-checked lookup. It also maps linac names to indices and control-system type codes to DAQ
 * types, and reads the header fields of 2010 slow blocks.
 */
package daq;

import ttf.doocs.clnt.EqData;

/** Helpers on DAQ data types, linac names and slow-data blocks, driven by DaqEvent's tables. */
public class EventUtil {

    /** Index of a linac name in DaqEvent.TTF2_ADM_ROOT_DIR; 0 (the default) for null or unknown. */
    public static int GetLinacIndex(String linac) {
        // The null check sits in the loop condition, so a null name skips the loop and gives 0.
        // Matching ignores case and surrounding spaces, so " xfel " gives 1.
        for (int i = 0; linac != null && i < DaqEvent.TTF2_ADM_ROOT_DIR.length; i++)
            if (DaqEvent.TTF2_ADM_ROOT_DIR[i].equalsIgnoreCase(linac.trim()))
                return i;
        return 0;
    }

    /**
     * Returns null for a dtype outside 0 to 62, so callers need not check the range themselves.
     */
    private static String[] row(int dtype) {
        return dtype >= 0 && dtype < DaqEvent.sblock_types_a.length ? DaqEvent.sblock_types_a[dtype] : null;
    }

    /** Slow events (any type but 0, the bunch-synchronous one) carry no bunch time of their own. */
    public static boolean is_slow_event(int event_type) {
        return event_type != 0;
    }

    /** The structure type a data type is decoded with, -1 when unknown. */
    public int get_data_structure_type(int dtype) {
        // Parses the structure type from the row text: dtype 6 gives 1013, and dtype 12 gives -1
        // from its UNKNOWN row.
        String[] r = row(dtype);
        return r == null ? -1 : Integer.parseInt(r[2]);
    }

    /** Sub-channels of a data type; a variable number is taken from the data (its elements). */
    public static int get_channel_number(int dtype, EqData data) {
        String[] r = row(dtype);
        // A count of 0 or -1 falls back to the data length, at least 1. For example, UPD with 5
        // elements gives 5, and with null data it gives 1.
        int n = r == null ? 0 : Integer.parseInt(r[1]);
        if (n <= 0)
            n = data != null ? Math.max(1, data.length()) : 1;
        return n;
    }

    /** Name of sub-channel subch (0-based) of a data type; "" when there is none. */
    public String get_chan_name(int dtype, int subch, EqData data) {
        String[] r = row(dtype);
        // Sub-channel names sit at index 4 + 3*subch, so BPM subch 1 reads index 7, "Y". An index
        // out of range gives "", and data is not used.
        return r == null || subch < 0 || 4 + 3 * subch >= r.length ? "" : r[4 + 3 * subch];
    }

    /** UPD sub-channels in a channel: each takes 272 bytes after the channel header. */
    public int get_number_of_upd_channels_2010(ChannelHeader2010 h) {
        // Integer division drops a partial sub-channel; ldata shorter than the header gives 0
        // rather than a negative count.
        return Math.max(0, (h.ldata - ChannelHeader2010.size()) / 272);
    }

    /** The DAQ data type of control-system data of a given type code. */
    public static int get_default_data_type(EqData d) {
        // Type codes 22, 1013 and 1015 map to the IMAGE_EXT, CHAN1_2010 and STAT_2010 rows of
        // DaqEvent; any other code gets UPD_2010 (33).
        switch (d.type()) {
            case 22:
                return 27;
            case 1013:
                return 41;
            case 1015:
                return 44;
            default:
                return 33;
        }
    }

    public static int ttf2_slow_block_first_evid(ttf2_slow_data_block_2010 b) {
        return b.header.first_evid;
    }

    public static int ttf2_slow_block_last_evid(ttf2_slow_data_block_2010 b) {
        return b.header.last_evid;
    }

    public static int ttf2_slow_block_first_time_s(ttf2_slow_data_block_2010 b) {
        return b.header.first_s;
    }

    public static int ttf2_slow_block_first_time_us(ttf2_slow_data_block_2010 b) {
        return b.header.first_us;
    }

    public static int ttf2_slow_block_last_time_s(ttf2_slow_data_block_2010 b) {
        return b.header.last_s;
    }

    public static int ttf2_slow_block_last_time_us(ttf2_slow_data_block_2010 b) {
        return b.header.last_us;
    }
}
