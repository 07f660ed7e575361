/*
 * Binds data type 46; my_size_no_data is its byte count before the samples.
 */
package daq;

/**
 * 2010 spectrum block of a wire scanner (data type 46).
 */
public class ttf2_ws_ws_block_2010 extends ttf2_norm_block_2010 {
    public static int my_size_no_data = size_no_data(46);

    public ttf2_ws_ws_block_2010() {
        super(46);
    }
}
