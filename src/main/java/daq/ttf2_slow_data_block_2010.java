/*
 * Decodes a 2010 slow-data block: a 24-byte big-endian header, then all remaining bytes as data.
 */
package daq;

import java.nio.ByteBuffer;

/**
 * A slow-data block of the 2010 format: its header (six ints) and the data bytes that follow.
 */
public class ttf2_slow_data_block_2010 {
    public ttf2_slow_header_2010 header = new ttf2_slow_header_2010();
    public byte[] data = new byte[0];

    public void fill(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b);
        header.first_evid = bb.getInt();
        header.last_evid = bb.getInt();
        header.first_s = bb.getInt();
        header.first_us = bb.getInt();
        header.last_s = bb.getInt();
        header.last_us = bb.getInt();
        // The block's length sets the data size, so a 100-byte block leaves 76 bytes of data.
        data = new byte[bb.remaining()];
        bb.get(data);
    }
}
