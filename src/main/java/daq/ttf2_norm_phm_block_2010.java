package daq;

/**
 * 2010 spectrum block of a phase monitor (data type 51).
 */
public class ttf2_norm_phm_block_2010 extends ttf2_norm_block_2010 {
    /**
     * Binds data type 51; my_size_no_data is its byte count before the samples.
     */
    public static int my_size_no_data = size_no_data(51);

    public ttf2_norm_phm_block_2010() {
        super(51);
    }
}
