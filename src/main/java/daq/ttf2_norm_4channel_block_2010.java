/*
 * Binds data type 47; my_size_no_data is that type's byte count before the samples.
 */
package daq;

/**
 * 2010 spectrum block of a four-channel spectrum (data type 47).
 */
public class ttf2_norm_4channel_block_2010 extends ttf2_norm_block_2010 {
    public static int my_size_no_data = size_no_data(47);

    public ttf2_norm_4channel_block_2010() {
        super(47);
    }
}
