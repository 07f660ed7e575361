/*
 * Holds one cached event. The entry vector and time are returned by reference, so callers change
 * the record itself.
 */
package daq;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * One event in the cache: its time, event number, flags and one entry per channel.
 */
public class EqDataCacheRecord {
    public time_stamp time = new time_stamp();
    public int event_number;
    public int flags;
    public Vector<EqDataCacheEntry> entry = new Vector<EqDataCacheEntry>();

    public Vector<EqDataCacheEntry> get_entry_vector() {
        return entry;
    }

    public int size() {
        return entry.size();
    }

    public time_stamp get_time() {
        return time;
    }

    /** The time as yyyy-MM-dd HH:mm:ss.SSS. */
    public String get_time_string() {
        // Milliseconds are seconds*1000 plus microseconds/1000, formatted in the default time
        // zone; timeup 10 and timelow 2500 give 10002 ms, shown with .002.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time.timeup * 1000L + time.timelow / 1000));
    }
}
