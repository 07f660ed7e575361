package daq;

/**
 * Old-format spectrum block of a beam position monitor (Z).
 */
public class ttf2_norm_bpm_z_block extends ttf2_norm_block {
}
