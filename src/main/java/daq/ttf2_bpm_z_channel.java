package daq;

/**
 * The values of a beam position monitor (Z) that precede its samples (4 floats).
 */
public class ttf2_bpm_z_channel {
    public float X, Y, I, Q;

    public static int get_size_nodata() {
        return 16;
    }
}
