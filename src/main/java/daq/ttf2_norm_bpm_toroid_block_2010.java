package daq;

/**
 * 2010 spectrum block of a toroid (data type 42).
 */
public class ttf2_norm_bpm_toroid_block_2010 extends ttf2_norm_block_2010 {
    /**
     * Binds data type 42; my_size_no_data is that type's byte count before the samples.
     */
    public static int my_size_no_data = size_no_data(42);

    public ttf2_norm_bpm_toroid_block_2010() {
        super(42);
    }
}
