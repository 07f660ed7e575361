/*
 * Holds one sub-channel's statistics as ttf2_norm_block_2010 decodes them.
 */
package daq;

/**
 * Statistics of one sub-channel of a 2010 spectrum block: a mask and 32 values (24 statistics,
 * 8 timing parameters).
 */
public class ttf2_spect_statistics_2010 {
    public int mask;
    public float[] val = new float[32];
}
