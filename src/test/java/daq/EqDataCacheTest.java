/*
 * Checks how EqDataCache turns raw event buffers, slow-data headers, reader channel lists and
 * control-system data into records, and how its lookups behave. Helpers assemble big-endian
 * buffers field by field in the layouts the cache reads. Every byte count therefore has to agree
 * with the sizes of EventHeader, SBHeader_2010 and ChannelHeader2010. Records are found by event
 * number or time stamp, exactly or as next or previous. A cache built with a depth keeps only its
 * latest records.
 */
package daq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dIMH;

class EqDataCacheTest {

    /** An event with one slow channel CH of value nr / 10 at time sec + 0.25 s. */
    static byte[] event(int nr, int sec) {
        // The capacity is the exact sum of the three headers and one 272-byte slow value. It is
        // also written as the event's length, so changing any header size moves every later field.
        ByteBuffer bb = ByteBuffer.allocate(EventHeader.size() + SBHeader_2010.size() + ChannelHeader2010.size() + 272);
        // After an int 0 and the total length come seconds, microseconds 250000, the event number
        // and three ints of 1.
        bb.putInt(0).putInt(bb.capacity()).putInt(sec).putInt(250000).putInt(nr).putInt(1).putInt(1).putInt(1);
        // The block name is padded to 64 bytes, then come type 33, 0 and the channel length, which
        // counts the channel header plus the 272-byte value.
        bb.put(Arrays.copyOf("UPD".getBytes(), 64)).putInt(33).putInt(0).putInt(ChannelHeader2010.size() + 272);
        // The 256-byte name and four 4-byte fields fill the 272 bytes. Event 3 carries 3 / 10f =
        // 0.3.
        bb.put(Arrays.copyOf("CH".getBytes(), 256)).putInt(0).putInt(sec).putInt(250000).putFloat(nr / 10f);
        return bb.array();
    }

    /** A channel of an event: its header (name, data type, error, ldata) and payload. */
    static byte[] chan(String name, int dtype, byte[] payload) {
        // ldata counts header and payload together, as in event().
        return ByteBuffer.allocate(ChannelHeader2010.size() + payload.length).put(Arrays.copyOf(name.getBytes(), 64))
                .putInt(dtype).putInt(0).putInt(ChannelHeader2010.size() + payload.length).put(payload).array();
    }

    /** Event nr at sec + 0.25 s with one server block per array of channels. */
    static byte[] blocks(int nr, int sec, byte[][]... blocks) {
        // A 64 KiB buffer is trimmed to the bytes written, so the event's length field stays 0.
        // The number of server blocks follows the event number.
        ByteBuffer bb = ByteBuffer.allocate(1 << 16);
        bb.putInt(0).putInt(0).putInt(sec).putInt(250000).putInt(nr).putInt(blocks.length);
        for (byte[][] b : blocks) {
            // Each server block opens with 1 and its channel count, then its channels back to
            // back.
            bb.putInt(1).putInt(b.length);
            for (byte[] c : b)
                bb.put(c);
        }
        return Arrays.copyOf(bb.array(), bb.position());
    }

    /** A slow value: property name, status, time and value. */
    static byte[] upd(String prop, float v) {
        // 256 + 4 * 4 = 272 bytes, the same slow value layout event() writes, here with time 100.
        return ByteBuffer.allocate(272).put(Arrays.copyOf(prop.getBytes(), 256)).putInt(0).putInt(100).putInt(0).putFloat(v).array();
    }

    /** A one-channel spectrum of the 2010 format (type 41): header, statistics, samples. */
    static byte[] spectrum2010(int n) {
        // Eight 4-byte fields fill the 32-byte header, with n written twice. The statistics and
        // the n samples stay zero.
        ByteBuffer bb = ByteBuffer.allocate(32 + 132 + 4 * n);
        bb.putInt(0).putFloat(0).putFloat(1).putInt(0).putInt(1).putInt(n).putFloat(0).putInt(n);
        return bb.array();
    }

    /** An old-format spectrum (type 9): start 0, increment 1, n samples. */
    static byte[] spectrum(int n) {
        // 12 bytes of header, then n zero floats; n = 0 gives an empty spectrum.
        return ByteBuffer.allocate(12 + 4 * n).putFloat(0).putFloat(1).putInt(n).array();
    }

    static ttf2_channel_entry_long old(String name, int dtype, byte[] data) {
        ttf2_channel_entry_long e = new ttf2_channel_entry_long();
        e.sbchdata.chhd.chname = name;
        e.sbchdata.chhd.dtype = dtype;
        e.data.add(data);
        return e;
    }

    static ttf2_channel_entry_long_2010 new2010(String name, int dtype, byte[] data) {
        ttf2_channel_entry_long_2010 e = new ttf2_channel_entry_long_2010();
        e.sbchdata.chhd.chname = name;
        e.sbchdata.chhd.dtype = dtype;
        // Only the 2010 entry carries a time; time_low 250000 comes back as tmsec 250 below.
        e.sbchdata.evhd.time_low = 250000;
        e.data.add(data);
        return e;
    }

    /** A request of S and T from sample 20 on, past their ten samples; T in steps of 2. */
    static daq_xml_request request() {
        daq_xml_request req = new daq_xml_request("FLASH");
        req.add_channel("S", 0);
        req.add_channel("T", 0);
        // The chained assignment gives both channels start 20.
        req.daq_chans.get(0).prms.start = req.daq_chans.get(1).prms.start = 20;
        req.daq_chans.get(1).prms.inc = 2;
        return req;
    }

    /**
     * Event i lands at 100 * i s plus 0.25 s with value i / 10; for example, event 3 sits at
     * 300.25 s with 0.3. Every insert must return 0.
     */
    static EqDataCache filled(int depth, int n) {
        EqDataCache c = new EqDataCache(depth);
        for (int i = 1; i <= n; i++)
            assertEquals(0, c.daq_data_to_cache((EventHeader) null, event(i, 100 * i), EqDataCache.EQCACHE_FIND_TIME));
        return c;
    }

    static time_stamp ts(int up, int low) {
        time_stamp t = new time_stamp();
        t.set_time(up, low);
        return t;
    }

    @Test
    void lookupsByEventAndTimeAtTheEdges() {
        EqDataCache c = filled(300, 5);
        assertEquals(0.3f, c.FindChannel(3, "CH").data.data.get_float(0), 1e-6);
        assertEquals(1, c.FindRecord(1).event_number);
        assertEquals(5, c.FindRecord(5).event_number);
        assertNull(c.FindRecord(0));
        assertNull(c.FindRecord(6));
        assertEquals(5, c.FindNextRecord(4).event_number);
        assertNull(c.FindNextRecord(5));
        assertEquals(1, c.FindPrevRecord(2).event_number);
        assertNull(c.FindPrevRecord(1));
        // Event 3 is at 300.25 s. 300.3 s still finds it but 300.4 s finds nothing, so the time
        // lookup admits at least 50 ms and less than 150 ms of distance.
        assertEquals(3, c.FindRecord(ts(300, 300000)).event_number);
        assertNull(c.FindRecord(ts(300, 400000)));
        // From an exact event time, next and previous skip that event: 100.25 s is event 1, so
        // next is 2, and 200.25 s is event 2, so previous is 1.
        assertEquals(2, c.FindNextRecord(ts(100, 250000)).event_number);
        assertEquals(1, c.FindPrevRecord(ts(200, 250000)).event_number);
        int[] ev = new int[1];
        c.get_first_eventnum(ev);
        assertEquals(1, ev[0]);
        c.get_last_eventnum(ev);
        assertEquals(5, ev[0]);
    }

    @Test
    void depthKeepsTheLatestEventsInOrder() {
        // Depth 3 with five events drops the two oldest. Events 3, 4 and 5 remain at indexes 0 to
        // 2 in ascending order, and event 2 is no longer found.
        EqDataCache c = filled(3, 5);
        assertEquals(3, c.GetNRecords());
        assertNull(c.FindRecord(2));
        assertEquals(3, c.cache.get(0).event_number);
        assertEquals(5, c.cache.get(2).event_number);
        assertEquals(4, c.FindNextRecord(3).event_number);
        assertEquals(0.5f, c.FindChannel(5, "CH").data.data.get_float(0), 1e-6);
    }

    @Test
    void shortOrEmptyEventIsRefused() {
        EqDataCache c = new EqDataCache(3);
        // A buffer shorter than an event header, or one exactly that long with nothing after it,
        // returns -4 and adds no record.
        assertEquals(-4, c.daq_data_to_cache((EventHeader) null, new byte[10], 0));
        assertEquals(-4, c.daq_data_to_cache((EventHeader) null, new byte[EventHeader.size()], 0));
        assertEquals(0, c.GetNRecords());
    }

    @Test
    void lookupsInAnEmptyCacheAcrossASecondAndInSlowBlocks() {
        EqDataCache c = new EqDataCache(3);
        // On an empty cache every lookup returns null.
        assertNull(c.FindRecord(1));
        assertNull(c.FindNextRecord(1));
        assertNull(c.FindPrevRecord(ts(100, 0)));
        EqDataCacheRecord r = new EqDataCacheRecord();
        // The record at 100.999 s is 1 ms before 101.000 s, so the millisecond lookup must match
        // across the change of second.
        r.time.set_time(100, 999000);
        c.AddRecord(r);
        assertSame(r, c.FindRecordMs(ts(101, 0)));

        // slow blocks of the events 1-10, 11-20 and 21-30
        c = new EqDataCache(3);
        // Each 24-byte header is six ints: first, first + 9, first, 0, first + 9, 0. Three blocks
        // give one record each, numbered by their first event.
        for (int first = 1; first < 30; first += 10)
            assertEquals(0, c.daq_data_to_cache((ttf2_daq_slow_data_header) null, ByteBuffer.allocate(24)
                    .putInt(first).putInt(first + 9).putInt(first).putInt(0).putInt(first + 9).putInt(0).array(), 0));
        // Event 15 lies in the block of 11 to 20, so its record is 11. The next record after 9 is
        // 11, since 9 is inside the first block, and the previous one before 12 is 1.
        assertEquals(11, c.FindRecord(15).event_number);
        assertEquals(11, c.FindNextRecord(9).event_number);
        assertEquals(1, c.FindPrevRecord(12).event_number);
    }

    @Test
    void eventChannelsAfterASkippedOneAndLaterServerBlocksAreRead() {
        EqDataCache c = new EqDataCache(5);
        // a first channel of a type not read here, a slow value and a spectrum
        assertEquals(0, c.daq_data_to_cache((EventHeader) null, blocks(7, 100,
                new byte[][] {chan("X", 12, new byte[16]), chan("UPD", 33, upd("CH", 1.5f)), chan("TR", 41, spectrum2010(4))}), 0));
        // The slow value is stored under its property name CH, not under the block name UPD.
        assertEquals(1.5f, c.FindChannel(7, "CH").data.data.get_float(0));
        // The spectrum takes its time from the event's 250000, shown as tmsec 250.
        assertEquals(250, c.FindChannel(7, "TR").data.data.get_ts_gspectrum(0).hdr.tmsec);
        // the last channel of the first server block is skipped
        assertEquals(0, c.daq_data_to_cache((EventHeader) null, blocks(8, 200,
                new byte[][] {chan("X", 12, new byte[16])}, new byte[][] {chan("UPD", 33, upd("CH", 2.5f))}), 0));
        // lastElement is the record of event 8; the slow value in the second server block is read
        // after the skipped channel.
        assertEquals(2.5f, c.FindChannel(c.cache.lastElement(), "CH").data.data.get_float(0));
    }

    @Test
    void readerBlocksOfSlowValuesAndOfSpectraCutPastTheirEndAreStored() {
        EqDataCache c = new EqDataCache(3);
        // a slow value of the 2010 format and one not read here, an empty spectrum, cuts past the end
        assertEquals(0, c.daq_data_to_cache(new Vector<>(List.of(old("UPD", 36, upd("A/B", 1.5f)), old("UPD", 33, upd("C", 2f)),
                old("E", 9, spectrum(0)), old("S", 9, spectrum(10)), old("T", 9, spectrum(10)), old("UPD", 37, upd("D", 3f)))),
                0, new ttf2_daq_reader(request())));
        // A/B and D come from the values typed 36 and 37, so both of those types are stored under
        // their property names.
        assertEquals(1.5f, c.FindChannel(c.cache.get(0), "A/B").data.data.get_float(0));
        assertEquals(3f, c.FindChannel(c.cache.get(0), "D").data.data.get_float(0));
        // C, typed 33, gets no channel here.
        assertNull(c.FindChannel(c.cache.get(0), "C"));

        // An empty channel list returns -4 even with a null reader, so the reader is never needed
        // to refuse it.
        assertEquals(-4, c.daq_data_to_cache(new Vector<ttf2_channel_entry_long_2010>(), 0, (ttf2_daq_reader_2010) null));
        // This second insert, through the 2010 reader, makes record 1. TR takes its tmsec from the
        // entry's time_low.
        assertEquals(0, c.daq_data_to_cache(new Vector<>(List.of(new2010("UPD", 5, upd("C", 2f)), new2010("S", 9, spectrum(10)),
                new2010("T", 9, spectrum(10)), new2010("TR", 41, spectrum2010(4)))), 0, new ttf2_daq_reader_2010(request())));
        assertEquals(250, c.FindChannel(c.cache.get(1), "TR").data.data.get_ts_gspectrum(0).hdr.tmsec);
    }

    @Test
    void controlSystemDataAreStoredUnderTheTimeIdAndTheirNames() {
        // An image of three 1-byte pixels, with CAM as its comment.
        EqData img = new EqData();
        dIMH h = new dIMH();
        h.bpp = 1;
        img.set_image(new byte[] {1, 2, 3}, 3, h);
        img.set_image_comm("CAM".getBytes());
        ttf2_time_id id = new ttf2_time_id();
        id.time.set_time(100, 250000);
        id.event_number = 7;
        EqDataCache c = new EqDataCache(3);
        assertEquals(0, c.daq_data_to_cache(List.of(img), id, 0));
        // The cache keys the image by event 7 of the time id and by its comment text, and
        // assertSame shows it keeps this very EqData rather than a copy.
        assertSame(img, c.FindChannel(7, "CAM").data.data);
    }
}
