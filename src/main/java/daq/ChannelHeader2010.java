/*
 * Reads the fixed-size 2010 channel header out of a byte block, and can reset it for reuse.
 */
package daq;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Header of a channel in a server block of the 2010 format: a 64-byte name (NUL padded), the
 * data type, the error and ldata, the length of the channel in bytes with this header.
 */
public class ChannelHeader2010 extends ChannelHeader {
    public int ldata;

    public static int size() {
        // 64 name bytes plus three 4-byte ints.
        return 76;
    }

    public void clear() {
        chname = "";
        dtype = error = ldata = 0;
    }

    public void fill(byte[] b) {
        // ByteBuffer reads big-endian from the start of b, so b needs at least size() bytes, else
        // BufferUnderflowException.
        ByteBuffer bb = ByteBuffer.wrap(b);
        byte[] n = new byte[64];
        bb.get(n);
        // NULs are removed anywhere in the name, then blanks are trimmed.
        chname = new String(n, StandardCharsets.US_ASCII).replace("\0", "").trim();
        dtype = bb.getInt();
        error = bb.getInt();
        ldata = bb.getInt();
    }
}
