/*
 * Holds one channel parsed by chan_descriptions, with its sub-channels in document order.
 */
package daq;

import java.util.Vector;

/** Description of one DAQ channel: name, data type, description and sub-channels. */
public class chan_descr {
    public String name;
    public int dtype;
    public String descr;
    public Vector<chan_dim> dims = new Vector<chan_dim>();
}
