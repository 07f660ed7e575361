/*
 * Pairs a record's time stamp with its event number.
 */
package daq;

/**
 * Time and event number of a record.
 */
public class ttf2_time_id {
    public time_stamp time = new time_stamp();
    public int event_number;
}
