/*
 * Collects the query for a monitor lookup, and the setters fill the package-private fields;
 * set_time copies the two parts of the given stamp instead of keeping a reference to it, so later
 * changes to that stamp do not reach here.
 */
package daq;

/**
 * What DAQeqData.get_monitor is asked for: the access (a mode, 2 nearest or 4 current, 8 next,
 * 16 previous, combined with EqDataCache.EQCACHE_FIND_TIME 512 or _EVNUM 1024), the event number
 * or time and the channel.
 */
public class DAQgetOptions {
    public int access;
    int evnum;
    time_stamp time = new time_stamp();
    String channel;

    public void set_evnum(int ev) {
        evnum = ev;
    }

    public void set_time(time_stamp t) {
        time.set_time(t.timeup, t.timelow);
    }

    public void set_channel(String name) {
        channel = name;
    }
}
