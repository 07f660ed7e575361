/*
 * Holds the statistics, start, increment and samples of up to three regions; each count ndataK
 * must be set before init_data allocates that region's array.
 */
package daq;

/**
 * Statistics and projections of up to three regions of interest of an image.
 */
public class ttf2_image_roi_stat {
    public ttf2_roi_stat stat1 = new ttf2_roi_stat(), stat2 = new ttf2_roi_stat(), stat3 = new ttf2_roi_stat();
    public float start1, inc1, start2, inc2, start3, inc3;
    public int ndata1, ndata2, ndata3;
    public float[] data1, data2, data3;

    public void init_data() {
        init_data(0);
    }

    /** Allocates the samples of region k (0..2) from its count. */
    public void init_data(int k) {
        // Any k other than 0 or 1 allocates data3, and a negative count throws
        // NegativeArraySizeException.
        if (k == 0)
            data1 = new float[ndata1];
        else if (k == 1)
            data2 = new float[ndata2];
        else
            data3 = new float[ndata3];
    }
}
