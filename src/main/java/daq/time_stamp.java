/*
 * Stores seconds and microseconds as two ints, which set_time sets together.
 */
package daq;

/**
 * Time of a DAQ event: seconds (timeup) and microseconds (timelow) since the epoch.
 */
public class time_stamp {
    public int timeup;
    public int timelow;

    public void set_time(int up, int low) {
        timeup = up;
        timelow = low;
    }
}
