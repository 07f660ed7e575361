/*
 * Pairs a new event header with the channel header passed to the constructor.
 */
package daq;

/**
 * Event and channel header of a channel block read from a server block.
 */
public class ttf2_sbch_data<H extends ChannelHeader> {
    public EventHeader evhd = new EventHeader();
    public H chhd;

    public ttf2_sbch_data(H h) {
        chhd = h;
    }
}
