package daq;

/**
 * The values of a phase monitor that precede its samples (2 floats).
 */
public class ttf2_phm_channel {
    public float I, Q;

    public static int get_size_nodata() {
        return 8;
    }
}
