/*
 * Holds the request it was made for and looks up nicknames in that request's channel list.
 */
package daq;

/**
 * The reader of DAQ data for a request: gives the request and the nicknames of its channels
 * (written NAME;NICK in the request).
 */
public class ttf2_daq_reader {
    protected daq_xml_request request;

    public ttf2_daq_reader(daq_xml_request req) {
        request = req;
    }

    public daq_xml_request get_request() {
        return request;
    }

    /** The nickname given to a channel in the request, or null. */
    public String get_nickname(String chan) {
        for (daq_channel_entry e : request.daq_chans) {
            String[] p = e.name.split(";");
            // Only entries containing ';' count. The part before it is cut at ':' or '@', and the
            // nickname is cut at '@', so "A.B:1;nick@x" gives nick for A.B. The first match wins.
            if (p.length > 1 && p[0].split("[:@]")[0].equals(chan))
                return p[1].split("@")[0];
        }
        return null;
    }
}
