/*
 * Size 8 is two 4-byte floats, X and Y.
 */
package daq;

/**
 * The values of a beam position monitor that precede its samples (2 floats).
 */
public class ttf2_bpm_channel {
    public float X, Y;

    public static int get_size_nodata() {
        return 8;
    }
}
