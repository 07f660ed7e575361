/*
 * Builds a DAQ request, writes it as XML and reads it back. get_xml_request writes the fields in
 * the order of daq_request_tags, and parse_xml_request feeds each element's value attribute
 * through set. same_requests and copy both rely on this round trip; linac is not part of the XML,
 * so copy sets it separately.
 */
package daq;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A DAQ request: time range or runs, experiment, directories, scan mode, communication mode,
 * request type (1 data, 2 channel list, 3 files), id, channels and files; written as and read
 * from XML (RunCtlTags.daq_request_tags).
 */
public class daq_xml_request extends DefaultHandler implements RunCtlTags {

    /**
     * Ids are seeded from the clock modulo 1000000. The counter is shared by all instances and is
     * only incremented under the class lock, so each constructor takes a distinct next id.
     */
    private static int last_id = (int) (System.currentTimeMillis() % 1000000);

    public String linac;
    public int tstart = -1, tstop = -1;
    public String exp = "", data_dir = "", c_dir = "", conf = "";
    public int scan_mode, runfirst = -1, runlast = -1, comm_mode = 1, req_type = 1, req_id;
    public Vector<daq_channel_entry> daq_chans = new Vector<daq_channel_entry>();
    public Vector<String> files = new Vector<String>();

    public daq_xml_request(String lnc) {
        linac = lnc;
        synchronized (daq_xml_request.class) {
            req_id = ++last_id;
        }
    }

    /** "yyyy-MM-ddTHH:mm:ss" as seconds since the epoch; -1 when it is not such a time. */
    public int get_time_in_sec(String date) {
        try {
            // Parses in the default time zone and drops milliseconds; a malformed string, or null
            // through the RuntimeException catch, gives -1.
            return (int) (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(date.trim()).getTime() / 1000);
        } catch (ParseException | RuntimeException e) {
            return -1;
        }
    }

    /**
     * The second argument is not used; duplicate names are kept, and the new count is returned.
     */
    public int add_channel(String chan, int x) {
        daq_chans.add(new daq_channel_entry(chan));
        return daq_chans.size();
    }

    public int add_file(String file) {
        files.add(file);
        return files.size();
    }

    /** 0 for a request that can be sent: a channel list, or channels with a time range, runs or files. */
    public int isValid() {
        // A channel-list request (type 2) needs nothing else. Other types need a channel, else -1.
        // They then need tstart > 0 with tstop >= tstart, a first run > 0, or files, else -2. For
        // example, tstart 100 and tstop 50 with no runs or files give -2.
        if (req_type == 2)
            return 0;
        if (daq_chans.isEmpty())
            return -1;
        if ((tstart > 0 && tstop >= tstart) || runfirst > 0 || !files.isEmpty())
            return 0;
        return -2;
    }

    private static String elem(String tag, Object value) {
        // & is replaced first so the entities added after it are not escaped twice; the single
        // quote is escaped because values sit inside single-quoted attributes.
        String v = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
        return "<" + tag + " value='" + v + "'/>\n";
    }

    public String get_xml_request() {
        StringBuilder b = new StringBuilder(daq_request_tags[0] + "\n");
        Object[] v = {tstart, tstop, exp, data_dir, c_dir, conf, scan_mode, runfirst, runlast, comm_mode, req_type, req_id};
        for (int i = 0; i < v.length; i++)
            b.append(elem(daq_request_tags[i + 1], v[i]));
        for (daq_channel_entry c : daq_chans)
            b.append(elem(daq_request_tags[13], c.name));
        for (String f : files)
            b.append(elem(daq_request_tags[14], f));
        return b.append(daq_request_tags[15]).toString();
    }

    /** 1 when both ask for the same (all fields, channels and files equal), else 0. */
    public int same_requests(daq_xml_request o) {
        // Compares the serialized text, so linac is ignored but req_id counts: two separately
        // built requests differ unless their ids are made equal.
        return o != null && get_xml_request().equals(o.get_xml_request()) ? 1 : 0;
    }

    public void print_xml_request() {
        System.out.println(get_xml_request());
    }

    /** 0 when read; -1 not XML, -3 no request in it. */
    public int parse_xml_request(String xml) {
        // Only the lists are cleared, so a scalar field missing from the XML keeps its current
        // value.
        daq_chans.clear();
        files.clear();
        final boolean[] root = {false};
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
                @Override
                public void startElement(String uri, String local, String qName, Attributes a) {
                    String v = a.getValue("value");
                    if (("<" + qName + ">").equals(daq_request_tags[0]))
                        root[0] = true;
                    else if (v != null)
                        set(qName, v);
                }
            });
        } catch (Exception e) {
            // Any parse error, including a bad number thrown from set, gives -1; fields set before
            // the error stay set.
            return -1;
        }
        return root[0] ? 0 : -3;
    }

    private void set(String tag, String v) {
        String[] t = daq_request_tags;
        if (tag.equals(t[3])) exp = v;
        else if (tag.equals(t[4])) data_dir = v;
        else if (tag.equals(t[5])) c_dir = v;
        else if (tag.equals(t[6])) conf = v;
        else if (tag.equals(t[13])) add_channel(v, 0);
        else if (tag.equals(t[14])) add_file(v);
        else if (tag.equals(t[1])) tstart = Integer.parseInt(v);
        else if (tag.equals(t[2])) tstop = Integer.parseInt(v);
        else if (tag.equals(t[7])) scan_mode = Integer.parseInt(v);
        else if (tag.equals(t[8])) runfirst = Integer.parseInt(v);
        else if (tag.equals(t[9])) runlast = Integer.parseInt(v);
        else if (tag.equals(t[10])) comm_mode = Integer.parseInt(v);
        else if (tag.equals(t[11])) req_type = Integer.parseInt(v);
        else if (tag.equals(t[12])) req_id = Integer.parseInt(v);
    }

    /** Takes over all of src; true when there is nothing to copy. */
    public boolean copy(daq_xml_request src) {
        if (src == null)
            return true;
        linac = src.linac;
        // This request takes src's req_id as well; a failed parse returns true.
        return parse_xml_request(src.get_xml_request()) != 0;
    }
}
