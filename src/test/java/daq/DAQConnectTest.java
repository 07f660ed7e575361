/*
 * Drives DAQConnect through its request kinds and checks each outcome by status code, status text
 * and reply. A test builds a connection, where data sets the channels and a start and stop second
 * as offsets from NOW. It then starts the connection with run, which polls until the request
 * leaves READY and PROGR. Data requests then read the served events straight from the reported
 * host and port into an EqDataCache. The reply tests round-trip the server's XML through
 * daq_xml_reply.
 */
package daq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** Requests to the DAQ server stand-in of the data file (stubs/daq-events.txt). */
class DAQConnectTest {

    /**
     * Seconds since the epoch, taken once when the class loads; every time range below is an
     * offset from this one value, so all tests of a run share the same reference second.
     */
    static final int NOW = (int) (System.currentTimeMillis() / 1000);

    /**
     * connect must return 0. The loop then polls status every 10 ms while it is READY or PROGR,
     * and gives up after 500 polls, about 5 s. It returns the connection in whatever state it
     * reached, so callers assert the final status themselves. whom goes to connect unchanged; the
     * tests pass null or a server address.
     */
    static DAQConnect run(DAQConnect c, String whom) throws InterruptedException {
        assertEquals(0, c.connect(whom));
        for (int i = 0; i < 500 && (c.status() == DAQConnect.CON_STS_READY || c.status() == DAQConnect.CON_STS_PROGR); i++)
            Thread.sleep(10);
        return c;
    }

    /**
     * Builds a data request of the named channels from second from to second to, but does not
     * start it; the caller still has to run it.
     */
    static DAQConnect data(int from, int to, String... chans) {
        DAQConnect c = new DAQConnect("FLASH");
        for (String ch : chans)
            c.add_channel(ch);
        c.set_start_time(from);
        c.set_stop_time(to);
        return c;
    }

    @Test
    void channelListHasTheServersChannels() throws Exception {
        DAQConnect c = new DAQConnect("FLASH");
        // With request type 2 the outcome is checked as a channel list with descriptions rather
        // than as events.
        c.set_request_type(2);
        run(c, null);
        assertEquals(DAQConnect.CON_STS_OK, c.status());
        assertEquals("OK", c.status_string());
        assertEquals(4, c.get_chan_list().size());
        chan_descr d = c.get_chan_descriptions().FindChannel("TORO1.TRACE:0;trace@1@2");
        assertEquals(41, d.dtype);
        assertEquals("toroid trace", d.descr);
        assertEquals("Y", d.dims.get(0).dim_name);
    }

    @Test
    void dataRequestServesTheEventsOfTheRange() throws Exception {
        DAQConnect c = run(data(NOW - 1105, NOW - 1005, "TEST.FAC/DEV1/LOC1/TEMP", "BPM1.CHARGE", "TORO1.TRACE"), null);
        assertEquals(DAQConnect.CON_STS_OK, c.status());
        daq_xml_reply r = c.get_server_reply();
        assertTrue(r.events >= 10 && r.events <= 11, "events " + r.events);
        // One-element arrays serve as out-parameters of get_server_host_port, which returns 0 when
        // it filled them.
        String[] host = new String[1];
        int[] port = new int[1];
        assertEquals(0, c.get_server_host_port(host, port));
        EqDataCache cache = new EqDataCache();
        // The stream is length-prefixed: an int byte count, then that many bytes, until a count of
        // zero or less ends the loop. Each frame becomes one cache record, since the record count
        // must equal the reply's event count.
        try (Socket s = new Socket(host[0], port[0]); DataInputStream in = new DataInputStream(s.getInputStream())) {
            for (int n; (n = in.readInt()) > 0;) {
                byte[] b = new byte[n];
                in.readFully(b);
                assertEquals(0, cache.daq_data_to_cache((EventHeader) null, b, EqDataCache.EQCACHE_FIND_TIME));
            }
        }
        assertEquals(r.events, cache.GetNRecords());
        EqDataCacheRecord rec = cache.cache.get(1);
        int n = rec.event_number;
        // Expected BPM1.CHARGE of event n: 0.5 plus 0.01 per step of (n - 1001) mod 7. For
        // example, event 1010 gives 9 mod 7 = 2, so 0.52.
        float charge = 0.5f + 0.01f * ((n - 1001) % 7);
        // Three channels were requested, so each record holds three channel entries.
        assertEquals(3, rec.size());
        assertEquals(charge, cache.FindChannel(n, "BPM1.CHARGE").data.data.get_float(0), 1e-6);
        assertEquals(1015, cache.FindChannel(n, "TORO1.TRACE").data.data.type());
        // The trace's sample 4 carries the same value as the event's charge, so one expected
        // number checks both channels.
        assertEquals(charge, cache.FindChannel(n, "TORO1.TRACE").data.data.get_ts_gspectrum(0).val.d_gspect_array[4], 1e-6);
    }

    @Test
    void unknownChannelOrEmptyRangeEndWithTheServersReason() throws Exception {
        // An unknown channel makes the whole request CON_ERR_BAD_REQUEST. The server's reason
        // becomes the reply text, and the name lands in the not-found list.
        DAQConnect c = run(data(NOW - 1300, NOW - 800, "NO.SUCH.CHANNEL"), null);
        assertEquals(DAQConnect.CON_ERR_BAD_REQUEST, c.status());
        assertEquals("ERROR: unknown channel NO.SUCH.CHANNEL", c.get_reply());
        assertEquals("NO.SUCH.CHANNEL", c.get_not_found_chan_list().get(0));
        // A range with no events ends the same way, seen here through status_string and the reply
        // prefix.
        c = run(data(NOW - 100, NOW - 50, "BPM1.CHARGE"), null);
        assertEquals("BAD request", c.status_string());
        assertTrue(c.get_reply().startsWith("ERROR: no events"));
    }

    @Test
    void missingServerAndInvalidRequestFoldToError() throws Exception {
        DAQConnect c = data(NOW - 1300, NOW - 800, "BPM1.CHARGE");
        // One try keeps the unreachable server from being retried before the status settles on
        // CON_STS_ERROR.
        c.set_trys_number(1);
        run(c, "FLASH.DAQ/NO.SUCH.SVR/DAQ.DATA.SVR/");
        assertEquals(DAQConnect.CON_STS_ERROR, c.status());
        assertEquals("Error", c.status_string());
        c = new DAQConnect("FLASH");
        // A connection with no channels or times is refused by connect itself with -1, so there is
        // nothing to poll.
        assertEquals(-1, c.connect(null));
        assertEquals(DAQConnect.CON_STS_ERROR, c.status());
    }

    @Test
    void replyRoundTripsAndBadRepliesAreRefused() throws Exception {
        daq_xml_reply r = run(data(NOW - 1300, NOW - 800, "BPM1.CHARGE"), null).get_server_reply();
        String xml = r.get_xml_reply();
        daq_xml_reply back = new daq_xml_reply("FLASH");
        // parse_xml_reply returns 0 on success. Port, host and request must survive the trip, and
        // printing the parsed reply must give the same XML text.
        assertEquals(0, back.parse_xml_reply(xml));
        assertEquals(r.port, back.port);
        assertEquals(r.host, back.host);
        assertEquals(1, r.request.same_requests(back.request));
        assertEquals(xml, back.get_xml_reply());
        // Each failure has its own negative code, as asserted: -7 for an empty reply element, -1
        // for XML cut before its closing tag, -5 for plain text.
        assertEquals(-7, back.parse_xml_reply("<daq_reply></daq_reply>"));
        assertEquals(-1, back.parse_xml_reply(xml.replace("</daq_reply>", "")));
        assertEquals(-5, back.parse_xml_reply("no/such/reply.xml"));
        // a reply built by hand, with no request set: it writes an empty one
        daq_xml_reply h = new daq_xml_reply("FLASH");
        h.reason = "Processing";
        assertEquals(0, back.parse_xml_reply(h.get_xml_reply()));
        assertEquals("Processing", back.reason);
        // Printing NOW and parsing it back gives NOW again, so whole seconds survive. A bare date
        // with no time part is refused with -1.
        assertEquals(NOW, r.get_time_in_sec(r.print_time_stamp(NOW)));
        assertEquals(-1, r.get_time_in_sec("2024-05-06"));
    }

    @Test
    void tableOfATabOfNoModeHasTheRunRow() {
        // A tab name with no mode falls back to the RUN row. assertSame shows the header and long
        // values are the very objects a RUN table returns, not equal copies.
        get_table_header t = new get_table_header("Files");
        assertEquals("RUN", t.get_current_settings());
        assertSame(new get_table_header("RUN 1").get_header(), t.get_header());
        assertSame(new get_table_header("RUN 1").get_long_values(), t.get_long_values());
    }
}
