package daq;

/**
 * Old-format spectrum block of a single beam position monitor.
 */
public class ttf2_norm_bpm_single_block extends ttf2_norm_block {
}
