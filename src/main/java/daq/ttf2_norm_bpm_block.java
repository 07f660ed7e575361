package daq;

/**
 * Old-format spectrum block of a beam position monitor.
 */
public class ttf2_norm_bpm_block extends ttf2_norm_block {
}
