package daq;

/**
 * 2010 spectrum block of a gun interlock (data type 49).
 */
public class ttf2_norm_gunintl_block_2010 extends ttf2_norm_block_2010 {
    /**
     * Binds data type 49; my_size_no_data is that type's byte count before the samples.
     */
    public static int my_size_no_data = size_no_data(49);

    public ttf2_norm_gunintl_block_2010() {
        super(49);
    }
}
