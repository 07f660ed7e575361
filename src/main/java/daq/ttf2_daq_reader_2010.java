/*
 * Adds nothing to the base reader and only passes the request on.
 */
package daq;

/**
 * The reader of DAQ data of the 2010 format.
 */
public class ttf2_daq_reader_2010 extends ttf2_daq_reader {
    public ttf2_daq_reader_2010(daq_xml_request req) {
        super(req);
    }
}
