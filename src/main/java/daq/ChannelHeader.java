/*
 * Fields common to the channel headers; chname starts empty, dtype and error at zero.
 */
package daq;

/**
 * Header of a channel block: name, data type and error.
 */
public class ChannelHeader {
    public String chname = "";
    public int dtype;
    public int error;
}
