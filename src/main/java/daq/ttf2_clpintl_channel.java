/*
 * Size 16 is four 4-byte floats: PM and the three E values.
 */
package daq;

/**
 * The values of a coupler interlock that precede its samples (4 floats).
 */
public class ttf2_clpintl_channel {
    public float PM, e_minus1, e_minus2, e_minus3;

    public static int get_size_nodata() {
        return 16;
    }
}
