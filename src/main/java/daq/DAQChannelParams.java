/*
 * A plain mutable holder; every count and time starts at -1 for unset, while dtype starts at 0 and
 * has no unset value.
 */
package daq;

/**
 * Parameters of one entry of a DAQ channel list, NAME[:subchan][;nname][@start@length@inc@func];
 * -1 where unset. start, length and inc may be times instead (tstart, tlength, tinc).
 */
public class DAQChannelParams {
    public String name;
    public String nname;
    public int subchan = -1;
    public int start = -1, length = -1, inc = -1, func = -1;
    public float tstart = -1f, tlength = -1f, tinc = -1f;
    public int dtype;
}
