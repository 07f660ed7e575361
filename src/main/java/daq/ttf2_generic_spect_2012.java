/*
 * Decodes a generic waterfall block from bytes: a channel count, then that many one-channel blocks
 * read in turn from the same buffer.
 */
package daq;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * A generic waterfall block: the number of channels, then per channel a one-channel 2010 block
 * with its samples.
 */
public class ttf2_generic_spect_2012 {
    public int number_of_channels;
    public Vector<ttf2_norm_1channel_block_2010> chans = new Vector<ttf2_norm_1channel_block_2010>();

    public void fill(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b);
        number_of_channels = bb.getInt();
        chans.clear();
        // chans is cleared first, so a repeated fill replaces the list; every block reads from the
        // one buffer, in order.
        for (int i = 0; i < number_of_channels; i++) {
            ttf2_norm_1channel_block_2010 c = new ttf2_norm_1channel_block_2010();
            c.fill(bb);
            chans.add(c);
        }
    }

    /** Bytes of samples of channel i. */
    public int get_size_data(int i) {
        // Counts 4 bytes per sample, so 100 samples give 400 bytes.
        return 4 * chans.get(i).header.get_data_size();
    }
}
