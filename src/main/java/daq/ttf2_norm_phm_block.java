package daq;

/**
 * Old-format spectrum block of a phase monitor.
 */
public class ttf2_norm_phm_block extends ttf2_norm_block {
}
