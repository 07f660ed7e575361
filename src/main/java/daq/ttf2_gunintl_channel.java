/*
 * Size 32 is eight 4-byte floats, f1 to f8.
 */
package daq;

/**
 * The values of a gun interlock that precede its samples (8 floats).
 */
public class ttf2_gunintl_channel {
    public float f1, f2, f3, f4, f5, f6, f7, f8;

    public static int get_size_nodata() {
        return 32;
    }
}
