/*
 * Holds one decoded item; name keeps its 80 raw bytes undecoded.
 */
package daq;

/**
 * One item of a name-value block: an 80-byte name and a value.
 */
public class ttf2_name_value_channel {
    public byte[] name = new byte[80];
    public float value;
}
