/*
 * Has the same layout as the older channel entry, but its header holder is typed with
 * ChannelHeader2010.
 */
package daq;

import java.util.Vector;

/**
 * A channel block of the 2010 format as the DAQ reader delivers it: headers and data bytes.
 */
public class ttf2_channel_entry_long_2010 {
    public ttf2_sbch_data<ChannelHeader2010> sbchdata = new ttf2_sbch_data<ChannelHeader2010>(new ChannelHeader2010());
    public Vector<byte[]> data = new Vector<byte[]>();
}
