/*
 * Holds one dim element: its index n and its name.
 */
package daq;

/** A sub-channel of a DAQ channel: its index and name. */
public class chan_dim {
    public int dim;
    public String dim_name;
}
