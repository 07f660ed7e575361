/*
 * Binds data type 60; my_size_no_data is that type's byte count before the samples.
 */
package daq;

/**
 * 2010 spectrum block of a three-channel spectrum (data type 60).
 */
public class ttf2_norm_3channel_block_2010 extends ttf2_norm_block_2010 {
    public static int my_size_no_data = size_no_data(60);

    public ttf2_norm_3channel_block_2010() {
        super(60);
    }
}
