package daq;

/**
 * 2010 spectrum block of a beam position monitor (data type 38).
 */
public class ttf2_norm_bpm_block_2010 extends ttf2_norm_block_2010 {
    /**
     * Binds data type 38; my_size_no_data is that type's byte count before the samples.
     */
    public static int my_size_no_data = size_no_data(38);

    public ttf2_norm_bpm_block_2010() {
        super(38);
    }
}
