package daq;

/**
 * The values of a RF channel that precede its samples (2 floats).
 */
public class ttf2_rf_channel {
    public float I, Q;

    public static int get_size_nodata() {
        return 8;
    }
}
