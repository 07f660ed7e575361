package daq;

/**
 * Old-format spectrum block of a beam position monitor (S).
 */
public class ttf2_norm_bpm_s_block extends ttf2_norm_block {
}
