/*
 * Shares the tag and attribute names that daq_xml_request and chan_descriptions use to write and
 * parse DAQ XML. Implementing the interface puts these constants in scope without qualification.
 */
package daq;

/**
 * Names of the DAQ request/reply protocol. A reply value is an attribute: daq_reply_tags[i] is the
 * text written up to the value's opening quote, of element daq_reply_tags_s[i] with attribute
 * daq_reply_attrs[i]; [0]/[15] open and close the root, [3]/[14] the statistics. A request is
 * daq_request_tags[0] ... daq_request_tags[15], one element daq_request_tags[i] with attribute
 * "value" per field between.
 */
public interface RunCtlTags {

    /** "FACILITY/DEVICEPREFIX" of the DAQ servers of each linac (index EventUtil.GetLinacIndex). */
    String[] TTF2_DAQ_SERVER_PATTERN = {"FLASH.DAQ/DAQ", "XFEL.DAQ/DAQ"};

    /**
     * Runs parallel to daq_reply_tags: index i names the element that daq_reply_tags[i] opens or
     * closes.
     */
    String[] daq_reply_tags_s = {"daq_reply", "reply", "comment", "statistics", "tstart", "tstop", "files", "fids",
        "events", "data_loc", "file", "nf_chan", "nf_file", "avail", "statistics", "daq_reply"};

    /**
     * It has 14 entries against 16 tags, so the closing tags at 14 and 15 have no attribute entry;
     * empty entries mark elements without an attribute.
     */
    String[] daq_reply_attrs = {"", "rep", "reason", "", "time", "time", "n", "n", "n", "n", "name", "name", "name", "n"};

    String[] daq_reply_tags = {"<daq_reply>", "<reply rep='", "<comment reason='", "<statistics>", "<tstart time='",
        "<tstop time='", "<files n='", "<fids n='", "<events n='", "<data_loc n='", "<file name='", "<nf_chan name='",
        "<nf_file name='", "<avail n='", "</statistics>", "</daq_reply>"};

    /**
     * Entries 0 and 15 wrap the request. Entries 1 to 12 follow the order of the value array in
     * get_xml_request, and 13 and 14 are written once per channel and once per file.
     */
    String[] daq_request_tags = {"<daq_request>", "tstart", "tstop", "exp", "ddir", "cdir", "conf", "scan", "runfirst",
        "runlast", "comm", "reqtype", "reqid", "chan", "file", "</daq_request>"};

    /** The channel-description block, its channel element and a channel's sub-channel element. */
    String[] TTF2_CHAN_DESCR_TAGS = {"chan_descr", "chan", "dim"};
}
