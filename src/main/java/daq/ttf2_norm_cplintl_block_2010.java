package daq;

/**
 * 2010 spectrum block of a coupler interlock (data type 48).
 */
public class ttf2_norm_cplintl_block_2010 extends ttf2_norm_block_2010 {
    /**
     * Binds data type 48; my_size_no_data is that type's byte count before the samples.
     */
    public static int my_size_no_data = size_no_data(48);

    public ttf2_norm_cplintl_block_2010() {
        super(48);
    }
}
