package daq;

/**
 * Old-format spectrum block of a gun interlock.
 */
public class ttf2_norm_gunintl_block extends ttf2_norm_block {
}
