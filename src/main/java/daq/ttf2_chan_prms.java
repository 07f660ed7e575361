/*
 * Holds a channel's sample window settings, all starting unset at -1.
 */
package daq;

/**
 * Parameters of a requested channel: first sample, number of samples, step; -1 when unset.
 */
public class ttf2_chan_prms {
    public int start = -1, length = -1, inc = -1;
}
