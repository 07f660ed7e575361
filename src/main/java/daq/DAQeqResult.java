/*
 * Holds what a monitor lookup returns: a status word and the record it found.
 */
package daq;

/** Answer of DAQeqData.get_monitor: status (bit 0 set: found) and the record of the channel. */
public class DAQeqResult {
    public int status;
    public EqDataCacheRecord rec;
}
