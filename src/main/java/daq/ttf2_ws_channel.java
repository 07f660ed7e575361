/*
 * get_size_nodata returns 8, the bytes of the 4-byte floats X and V.
 */
package daq;

/**
 * The values of a wire scanner that precede its samples (2 floats).
 */
public class ttf2_ws_channel {
    public float X, V;

    public static int get_size_nodata() {
        return 8;
    }
}
