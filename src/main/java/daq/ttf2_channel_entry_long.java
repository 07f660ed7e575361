/*
 * Pairs a header holder typed with ChannelHeader with a vector of raw data byte arrays for one
 * channel.
 */
package daq;

import java.util.Vector;

/**
 * A channel block as the DAQ reader delivers it: headers and data bytes.
 */
public class ttf2_channel_entry_long {
    public ttf2_sbch_data<ChannelHeader> sbchdata = new ttf2_sbch_data<ChannelHeader>(new ChannelHeader());
    public Vector<byte[]> data = new Vector<byte[]>();
}
