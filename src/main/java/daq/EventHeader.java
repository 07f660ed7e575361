/*
 * Decodes and copies the fixed 24-byte header that starts a DAQ event.
 */
package daq;

import java.nio.ByteBuffer;

/**
 * Header of a DAQ event as it travels (six big-endian ints): type, length in bytes, time
 * (seconds, microseconds), event number and number of server blocks.
 */
public class EventHeader {
    public int event_type, event_length, time_up, time_low, event_number, num_svr_block;

    public static int size() {
        return 24;
    }

    /**
     * Reads the six ints in ByteBuffer's default big-endian order. b needs at least size() bytes
     * or getInt throws BufferUnderflowException; bytes past 24 are ignored.
     */
    public void fill(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b);
        event_type = bb.getInt();
        event_length = bb.getInt();
        time_up = bb.getInt();
        time_low = bb.getInt();
        event_number = bb.getInt();
        num_svr_block = bb.getInt();
    }

    /**
     * Copies field by field, so later changes to h do not reach this header.
     */
    public void copy(EventHeader h) {
        event_type = h.event_type;
        event_length = h.event_length;
        time_up = h.time_up;
        time_low = h.time_low;
        event_number = h.event_number;
        num_svr_block = h.num_svr_block;
    }
}
