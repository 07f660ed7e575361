/*
 * Stand-in for a DAQ data server, written for this project from its callers (daq.DAQConnect).
 * Not the real server: it answers the DAQ request/reply properties through the control-system
 * stand-in (ttf.doocs.clnt.DoocsStore hands it FACILITY/DEVICE/DAQ.DATA.SVR/...) and serves the
 * events of its event data file on a loopback port.
 */
package daqsvr;

import daq.EventHeader;
import daq.RunCtlTags;
import daq.daq_channel_entry;
import daq.daq_xml_reply;
import daq.daq_xml_request;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ttf.doocs.clnt.EqData;

/**
 * A DAQ server. Setting DAQ.REQ with a request (XML) answers "Processing" with the number N of
 * the reply property DAQ.REP&lt;N&gt;, which reads "Processing" until the request is done, then the
 * final reply: the channels with their descriptions (channel list), the host and port where the
 * events of the channels and time range are served (data), or a reason containing ERROR.
 * Channels, times and events come from the event data file (format at the top of
 * stubs/daq-events.txt), read again when it changes.
 */
public class DaqServer implements RunCtlTags {

    private static final AtomicInteger NEXT_REP = new AtomicInteger(1);

    private final File file;
    private long fileTime = -2;
    private final Map<String, String[]> chans = new LinkedHashMap<>();   // name -> {dtype, description}
    private final List<Object[]> events = new ArrayList<>();             // {number, sec, usec, Map name -> value}
    private final Map<Integer, String> replies = new ConcurrentHashMap<>();

    public DaqServer(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    private synchronized void load() {
        if (file.lastModified() == fileTime) {
            return;
        }
        fileTime = file.lastModified();
        chans.clear();
        events.clear();
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath());
        } catch (IOException e) {
            System.err.println("DaqServer: cannot read " + file + ": " + e);
            return;
        }
        long now = System.currentTimeMillis();
        for (String ln : lines) {
            String[] w = ln.trim().split("\\s+");
            try {
                if (w[0].equals("chan") && w.length > 2) {
                    String[] c = ln.trim().split("\\s+", 4);
                    chans.put(w[1], new String[] {w[2], c.length > 3 ? c[3] : ""});
                } else if (w[0].equals("event") && w.length > 2) {
                    double t = Double.parseDouble(w[2]);
                    long us = Math.round(t < 0 ? now * 1000.0 + t * 1e6 : t * 1e6);
                    Map<String, String> v = new LinkedHashMap<>();
                    for (int i = 3; i < w.length; i++) {
                        String[] nv = w[i].split("=", 2);
                        v.put(nv[0], nv[1]);
                    }
                    events.add(new Object[] {Integer.parseInt(w[1]), (int) (us / 1000000), (int) (us % 1000000), v});
                }
            } catch (RuntimeException e) {
                System.err.println("DaqServer: bad line in " + file + ": " + ln);
            }
        }
    }

    /** Property prop (below DAQ.DATA.SVR) set to in; the answer goes to out. */
    public void write(String prop, EqData in, EqData out) {
        out.init();
        daq_xml_request req = new daq_xml_request(daq.DaqEvent.DESY_LINAC_SELECT);
        String xml = in.get_xml() != null ? in.get_xml() : in.get_string();
        if (!prop.equalsIgnoreCase("DAQ.REQ")) {
            out.error(106, "read only: " + prop);
        } else if (req.parse_xml_request(xml) != 0) {
            out.error(107, "ill. value: no DAQ request");
        } else {
            int n = NEXT_REP.getAndIncrement();
            replies.put(n, reply(req, "Processing", n));
            out.set_xml(replies.get(n));
            Thread t = new Thread(() -> replies.put(n, answer(req)), "DaqServer-request-" + n);
            t.setDaemon(true);
            t.start();
        }
    }

    /** Reads property prop (DAQ.REP&lt;N&gt;) into out. */
    public void read(String prop, EqData out) {
        out.init();
        String x = null;
        if (prop.toUpperCase().startsWith("DAQ.REP")) {
            try {
                x = replies.get(Integer.parseInt(prop.substring(7)));
            } catch (NumberFormatException e) {
                // not a reply number
            }
        }
        if (x == null) {
            out.error(105, "ill. address");
        } else {
            out.set_xml(x);
        }
    }

    private static String host() {
        return InetAddress.getLoopbackAddress().getHostName();
    }

    private static daq_xml_reply newReply(daq_xml_request req, String reason, int port) {
        daq_xml_reply r = new daq_xml_reply(req.linac);
        r.request = req;
        r.reason = reason;
        r.port = port;
        r.host = host();
        return r;
    }

    private static String reply(daq_xml_request req, String reason, int port) {
        return newReply(req, reason, port).get_xml_reply();
    }

    /** The final reply to a request. */
    private String answer(daq_xml_request req) {
        load();
        List<String> names = new ArrayList<>();
        daq_xml_reply r = newReply(req, "", 0);
        if (req.req_type == 2) {
            StringBuilder b = new StringBuilder("<" + TTF2_CHAN_DESCR_TAGS[0] + ">\n");
            for (Map.Entry<String, String[]> c : chans.entrySet()) {
                String[] row = daq.DaqEvent.sblock_types_a[Integer.parseInt(c.getValue()[0])];
                b.append("<" + TTF2_CHAN_DESCR_TAGS[1] + " name='" + c.getKey() + "' dtype='" + c.getValue()[0] + "' descr='"
                        + c.getValue()[1].replace("'", "&apos;") + "'>\n");
                for (int i = 0; i < Integer.parseInt(row[1]); i++) {
                    b.append("<" + TTF2_CHAN_DESCR_TAGS[2] + " n='" + i + "' name='" + row[4 + 3 * i] + "'/>\n");
                }
                b.append("</" + TTF2_CHAN_DESCR_TAGS[1] + ">\n");
            }
            String x = r.get_xml_reply();
            int end = x.lastIndexOf(daq_reply_tags[15]);
            return x.substring(0, end) + b + "</" + TTF2_CHAN_DESCR_TAGS[0] + ">\n" + x.substring(end);
        }
        for (daq_channel_entry c : req.daq_chans) {
            String name = c.name.split("[:;@]")[0];
            if (chans.containsKey(name)) {
                names.add(name);
            } else {
                r.add_channel(name);
            }
        }
        List<Object[]> sel = new ArrayList<>();
        for (Object[] e : events) {
            if ((int) e[1] >= req.tstart && (int) e[1] <= req.tstop && !Collections.disjoint(((Map<?, ?>) e[3]).keySet(), names)) {
                sel.add(e);
            }
        }
        if (r.nf_chan_list != null) {
            r.reason = "ERROR: unknown channel " + String.join(" ", r.nf_chan_list);
        } else if (sel.isEmpty()) {
            r.reason = "ERROR: no events from " + req.tstart + " to " + req.tstop;
        } else {
            try {
                r.port = serve(sel, names);
                r.t_start_sec = (int) sel.get(0)[1];
                r.t_stop_sec = (int) sel.get(sel.size() - 1)[1];
                r.events = sel.size();
                r.add_found_file(file.getName());
            } catch (IOException e) {
                r.reason = "ERROR: cannot serve the data: " + e;
            }
        }
        return r.get_xml_reply();
    }

    /**
     * Serves the events once on a loopback port (returned): each as its length (int) and its bytes,
     * then a length 0.
     */
    private int serve(List<Object[]> sel, List<String> names) throws IOException {
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ss.setSoTimeout(60000);
        Thread t = new Thread(() -> {
            try (ServerSocket s0 = ss; Socket s = s0.accept(); DataOutputStream o = new DataOutputStream(s.getOutputStream())) {
                for (Object[] e : sel) {
                    byte[] b = encode(e, names);
                    o.writeInt(b.length);
                    o.write(b);
                }
                o.writeInt(0);
            } catch (IOException e) {
                System.err.println("DaqServer: data port: " + e);
            }
        }, "DaqServer-data-" + ss.getLocalPort());
        t.setDaemon(true);
        t.start();
        return ss.getLocalPort();
    }

    /**
     * One event in the DAQ event format (daq.EqDataCache reads it): event header, one server block
     * header, and per channel its header and data: slow value (33), float data block (2) or
     * one-channel spectrum (41).
     */
    @SuppressWarnings("unchecked")
    byte[] encode(Object[] e, List<String> names) {
        Map<String, String> vals = (Map<String, String>) e[3];
        ByteBuffer bb = ByteBuffer.allocate(1 << 20);
        bb.position(EventHeader.size());
        int nchan = 0;
        int nchanPos = bb.position() + 4;
        bb.putInt(1).putInt(0);
        for (String name : names) {
            String v = vals.get(name);
            if (v == null) {
                continue;
            }
            int dtype = Integer.parseInt(chans.get(name)[0]);
            int start = bb.position();
            // channel header as daq.ChannelHeader2010 reads it: name, dtype, error, ldata (below)
            bb.put(Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 64)).putInt(dtype).putInt(0).putInt(0);
            if (dtype == 2) {
                bb.putInt(2).putLong((int) e[1]).putInt(0);
                bb.put(new byte[28]).putFloat(Float.parseFloat(v));
            } else if (dtype == 41) {
                String[] s = v.split(",");
                float min = Float.MAX_VALUE, max = -Float.MAX_VALUE, sum = 0;
                float[] y = new float[s.length];
                for (int i = 0; i < s.length; i++) {
                    y[i] = Float.parseFloat(s[i]);
                    min = Math.min(min, y[i]);
                    max = Math.max(max, y[i]);
                    sum += y[i];
                }
                bb.putInt((int) e[0]).putFloat(0f).putFloat(1f).putInt(0).putInt(1).putInt(y.length).putFloat(0f).putInt(y.length);
                float[] stat = Arrays.copyOf(new float[] {min, max, sum / y.length}, 32);
                bb.putInt(7);
                for (float f : stat) {
                    bb.putFloat(f);
                }
                for (float f : y) {
                    bb.putFloat(f);
                }
            } else {
                bb.put(Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 256));
                bb.putInt(0).putInt((int) e[1]).putInt((int) e[2]).putFloat(Float.parseFloat(v));
            }
            bb.putInt(start + 72, bb.position() - start);
            nchan++;
        }
        bb.putInt(nchanPos, nchan);
        int len = bb.position();
        // event header as daq.EventHeader reads it: type, length, time, number, server blocks
        bb.position(0);
        bb.putInt(0).putInt(len).putInt((int) e[1]).putInt((int) e[2]).putInt((int) e[0]).putInt(1);
        return Arrays.copyOf(bb.array(), len);
    }
}
