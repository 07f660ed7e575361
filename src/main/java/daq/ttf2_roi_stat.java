/*
 * Reads one region's statistics from a shared buffer, starting at its current position and leaving
 * the position just after the 80-byte record.
 */
package daq;

import java.nio.ByteBuffer;
import ttf.doocs.clnt.dIFFF;

/**
 * Statistics of one region of interest: mean, maximum, centre of mass, sigma, two value sets
 * and eight parameters.
 */
public class ttf2_roi_stat {
    public float mean, max, cofm, sig;
    public dIFFF pv = new dIFFF(), ps = new dIFFF();
    public float[] prm = new float[8];

    void fill(ByteBuffer bb) {
        mean = bb.getFloat();
        max = bb.getFloat();
        cofm = bb.getFloat();
        sig = bb.getFloat();
        // pv and ps each take 16 bytes: an int followed by three floats.
        for (dIFFF d : new dIFFF[] {pv, ps}) {
            d.i1_data = bb.getInt();
            d.f1_data = bb.getFloat();
            d.f2_data = bb.getFloat();
            d.f3_data = bb.getFloat();
        }
        bb.asFloatBuffer().get(prm);
        // Skips the 32 bytes of prm, which asFloatBuffer did not consume.
        bb.position(bb.position() + 32);
    }
}
