package daq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class EqDataCacheTest {

    /** An event with one slow channel CH of value nr / 10 at time sec + 0.25 s. */
    static byte[] event(int nr, int sec) {
        ByteBuffer bb = ByteBuffer.allocate(EventHeader.size() + SBHeader_2010.size() + ChannelHeader2010.size() + 272);
        bb.putInt(0).putInt(bb.capacity()).putInt(sec).putInt(250000).putInt(nr).putInt(1).putInt(1).putInt(1);
        bb.put(Arrays.copyOf("UPD".getBytes(), 64)).putInt(33).putInt(0).putInt(ChannelHeader2010.size() + 272);
        bb.put(Arrays.copyOf("CH".getBytes(), 256)).putInt(0).putInt(sec).putInt(250000).putFloat(nr / 10f);
        return bb.array();
    }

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
        assertEquals(3, c.FindRecord(ts(300, 300000)).event_number);
        assertNull(c.FindRecord(ts(300, 400000)));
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
        assertEquals(-4, c.daq_data_to_cache((EventHeader) null, new byte[10], 0));
        assertEquals(-4, c.daq_data_to_cache((EventHeader) null, new byte[EventHeader.size()], 0));
        assertEquals(0, c.GetNRecords());
    }
}
