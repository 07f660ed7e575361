package daq;

/**
 * Old-format spectrum block of a toroid.
 */
public class ttf2_norm_bpm_toroid_block extends ttf2_norm_block {
}
