/*
 * Binds data type 52; my_size_no_data is that type's byte count before the samples.
 */
package daq;

/**
 * 2010 spectrum block of a six-channel spectrum (data type 52).
 */
public class ttf2_norm_6channel_block_2010 extends ttf2_norm_block_2010 {
    public static int my_size_no_data = size_no_data(52);

    public ttf2_norm_6channel_block_2010() {
        super(52);
    }
}
