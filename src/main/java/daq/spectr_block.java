/*
 * Gives only the 12-byte size of a spectrum's fixed part, which comes before its samples.
 */
package daq;

/**
 * The fixed part of a spectrum channel: start, increment and number of samples.
 */
public class spectr_block {
    public static int get_size_nodata() {
        return 12;
    }
}
