/*
 * Decodes a 272-byte big-endian update record: 256 name bytes, the status, two time ints, then the
 * value.
 */
package daq;

import java.nio.ByteBuffer;

/**
 * A slow (update) channel of the old format: a 256-byte property name, status, time (two ints)
 * and value.
 */
public class ttf2_upd_data_block {
    public byte[] upd_prop = new byte[256];
    public int upd_ch_status;
    public time_stamp upd_ch_time = new time_stamp();
    public float upd_ch_data;

    public void fill(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b);
        bb.get(upd_prop);
        upd_ch_status = bb.getInt();
        // Java evaluates arguments left to right, so the first int read becomes set_time's first
        // argument.
        upd_ch_time.set_time(bb.getInt(), bb.getInt());
        upd_ch_data = bb.getFloat();
    }
}
