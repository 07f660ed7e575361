package daq;

/**
 * Header that comes with a slow-data block from the DAQ (carried, not read).
 */
public class ttf2_daq_slow_data_header {
}
