/*
 * Holds a requested channel's name as given, with parameters that start unset at -1.
 */
package daq;

/**
 * A channel of a DAQ request: its name and parameters.
 */
public class daq_channel_entry {
    public String name;
    public ttf2_chan_prms prms = new ttf2_chan_prms();

    public daq_channel_entry(String name) {
        this.name = name;
    }
}
