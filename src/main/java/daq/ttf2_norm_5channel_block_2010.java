/*
 * Binds data type 61; my_size_no_data is that type's byte count before the samples.
 */
package daq;

/**
 * 2010 spectrum block of a five-channel spectrum (data type 61).
 */
public class ttf2_norm_5channel_block_2010 extends ttf2_norm_block_2010 {
    public static int my_size_no_data = size_no_data(61);

    public ttf2_norm_5channel_block_2010() {
        super(61);
    }
}
