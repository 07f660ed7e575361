/*
 * A plain holder of region parameters; no code in this class fills or reads its fields.
 */
package daq;

/**
 * Parameters of an image region of interest (ten ints, a float and eight floats).
 */
public class ttf2_image_roi_param {
    public int w, h, bpp, flag, x0, y0, hs, vs;
    public float angle;
    public int cw, cs;
    public float[] prm = new float[8];
}
