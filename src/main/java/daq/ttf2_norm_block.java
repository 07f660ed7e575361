/*
 * Decodes an old-format spectrum: 12 bytes of start, increment and count, then ndata floats. A
 * negative count or too few bytes throws an exception.
 */
package daq;

import java.nio.ByteBuffer;

/**
 * A spectrum block of the old (pre-2010) DAQ format, big-endian: start, increment, number of
 * samples and the samples.
 */
public class ttf2_norm_block {
    public float start, inc;
    public int ndata;
    public float[] data = new float[0];

    public void fill(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b);
        start = bb.getFloat();
        inc = bb.getFloat();
        ndata = bb.getInt();
        data = new float[ndata];
        bb.asFloatBuffer().get(data);
    }
}
