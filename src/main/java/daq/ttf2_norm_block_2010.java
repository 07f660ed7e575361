/*
 * Decodes a 2010 spectrum block into header, one statistics record per sub-channel, and all
 * samples in data. The sub-channel count is fixed at construction from the data type and sizes
 * both the statistics array and the sample array.
 */
package daq;

import java.nio.ByteBuffer;
import ttf.doocs.clnt.dGSPECTRUM;

/**
 * A spectrum block of the 2010 DAQ format, big-endian: header (id, start, increment, status,
 * groups, group size, group increment, number of samples: 32 bytes), per sub-channel its statistics
 * (mask and 32 floats), then per sub-channel the samples. The number of sub-channels comes from the
 * data type (DaqEvent).
 */
public class ttf2_norm_block_2010 {
    public ttf2_spect_header_2010 header = new ttf2_spect_header_2010();
    public ttf2_spect_statistics_2010[] statistics;
    public float[] data = new float[0];

    public ttf2_norm_block_2010(int dtype) {
        statistics = new ttf2_spect_statistics_2010[EventUtil.get_channel_number(dtype, null)];
    }

    /** Bytes before the samples for a data type. */
    static int size_no_data(int dtype) {
        // This is the 32-byte header plus 132 bytes per sub-channel (a 4-byte mask and 32 floats);
        // two sub-channels give 296.
        return 32 + 132 * EventUtil.get_channel_number(dtype, null);
    }

    public void fill_nodata(ByteBuffer bb) {
        dGSPECTRUM gs = header.gs;
        gs.id = bb.getInt();
        gs.s_start = bb.getFloat();
        gs.s_inc = bb.getFloat();
        gs.status = bb.getInt();
        gs.groups = bb.getInt();
        gs.group_size = bb.getInt();
        gs.group_inc = bb.getFloat();
        header.ndata = bb.getInt();
        for (int i = 0; i < statistics.length; i++) {
            statistics[i] = new ttf2_spect_statistics_2010();
            statistics[i].mask = bb.getInt();
            bb.asFloatBuffer().get(statistics[i].val);
            // asFloatBuffer leaves bb's position alone, so the 128 bytes of the 32 floats are
            // skipped by hand.
            bb.position(bb.position() + 128);
        }
    }

    public void fill(byte[] b) {
        fill(ByteBuffer.wrap(b));
    }

    /** Reads the block from bb's position and leaves the position after its samples. */
    void fill(ByteBuffer bb) {
        fill_nodata(bb);
        // data holds ndata samples of each sub-channel in turn; with ndata 100 and two
        // sub-channels it holds 200 floats.
        data = new float[header.ndata * statistics.length];
        bb.asFloatBuffer().get(data);
        bb.position(bb.position() + 4 * data.length);
    }
}
