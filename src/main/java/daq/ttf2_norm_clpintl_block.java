package daq;

/**
 * Old-format spectrum block of a coupler interlock.
 */
public class ttf2_norm_clpintl_block extends ttf2_norm_block {
}
