package daq;

/**
 * 2010 spectrum block of a RF (data type 43).
 */
public class ttf2_norm_rf_block_2010 extends ttf2_norm_block_2010 {
    /**
     * Binds data type 43; my_size_no_data is its byte count before the samples.
     */
    public static int my_size_no_data = size_no_data(43);

    public ttf2_norm_rf_block_2010() {
        super(43);
    }
}
