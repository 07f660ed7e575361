/*
 * Holds the event-id range and time range of a slow block.
 */
package daq;

/**
 * Header of a slow-data block: first and last event id and time (seconds, microseconds).
 */
public class ttf2_slow_header_2010 {
    public int first_evid, last_evid, first_s, first_us, last_s, last_us;

    /**
     * Requires first_evid to be positive and last_evid not below it; the times are not checked.
     */
    public boolean is_valid() {
        return first_evid > 0 && last_evid >= first_evid;
    }
}
