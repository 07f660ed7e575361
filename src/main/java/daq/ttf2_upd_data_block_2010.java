package daq;

/**
 * A slow (update) channel of the 2010 format, laid out as the old one.
 */
public class ttf2_upd_data_block_2010 extends ttf2_upd_data_block {
}
