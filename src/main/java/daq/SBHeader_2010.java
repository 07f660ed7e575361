/*
 * Reads the 8-byte header of a server block.
 */
package daq;

import java.nio.ByteBuffer;

/**
 * Header of a server block of a DAQ event: the server id and the number of channels in the block.
 */
public class SBHeader_2010 {
    public int svr_id;
    public int nchan;

    public static int size() {
        return 8;
    }

    /** True when the header is not usable (negative channel count). */
    public boolean fill(byte[] b) {
        // Reads two big-endian ints, so b needs at least 8 bytes; the result is set only by a
        // negative nchan.
        ByteBuffer bb = ByteBuffer.wrap(b);
        svr_id = bb.getInt();
        nchan = bb.getInt();
        return nchan < 0;
    }
}
