/*
 * Size 12 is three 4-byte floats: X, Y and C.
 */
package daq;

/**
 * The values of a beam position monitor (S) that precede its samples (3 floats).
 */
public class ttf2_bpm_s_channel {
    public float X, Y, C;

    public static int get_size_nodata() {
        return 12;
    }
}
