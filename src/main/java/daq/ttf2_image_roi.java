/*
 * Decodes a block of one to three image regions into stat in three passes: every region's
 * statistics, then every start/increment/count triple, then every region's samples. The region
 * count comes from the subclass constructor.
 */
package daq;

import java.nio.ByteBuffer;

/**
 * Image regions of interest as a block: the statistics of each region, then start, increment and
 * count of each, then the samples of each (the order the event stream uses).
 */
public class ttf2_image_roi {
    public ttf2_image_roi_stat stat = new ttf2_image_roi_stat();
    private final int nroi;

    ttf2_image_roi(int n) {
        nroi = n;
    }

    public void fill(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b);
        ttf2_roi_stat[] st = {stat.stat1, stat.stat2, stat.stat3};
        // nroi must not exceed 3, the room in st, si and nd.
        for (int k = 0; k < nroi; k++)
            st[k].fill(bb);
        float[] si = new float[6];
        int[] nd = new int[3];
        for (int k = 0; k < nroi; k++) {
            si[2 * k] = bb.getFloat();
            si[2 * k + 1] = bb.getFloat();
            nd[k] = bb.getInt();
        }
        stat.start1 = si[0];
        stat.inc1 = si[1];
        stat.start2 = si[2];
        stat.inc2 = si[3];
        stat.start3 = si[4];
        stat.inc3 = si[5];
        stat.ndata1 = nd[0];
        stat.ndata2 = nd[1];
        stat.ndata3 = nd[2];
        // The counts are stored before this loop because init_data sizes each sample array from
        // them; regions past nroi get 0 for count, start and increment.
        for (int k = 0; k < nroi; k++) {
            stat.init_data(k);
            float[] d = k == 0 ? stat.data1 : k == 1 ? stat.data2 : stat.data3;
            bb.asFloatBuffer().get(d);
            // asFloatBuffer does not move bb, so the position is advanced by hand.
            bb.position(bb.position() + 4 * d.length);
        }
    }
}
