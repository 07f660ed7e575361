/*
 * Holds an image block's header as public fields; each GET_ method returns its field unchanged,
 * and frame, event_nm and length have no getter.
 */
package daq;

/**
 * Header of an image block: size, start, bits per pixel, binning, frame, event and length.
 */
public class ttf2_image_header {
    public int width, height, xstart, ystart, bpp, hbin, vbin, frame, event_nm, length;

    public int GET_WIDTH() {
        return width;
    }

    public int GET_HEIGHT() {
        return height;
    }

    public int GET_XSTART() {
        return xstart;
    }

    public int GET_YSTART() {
        return ystart;
    }

    public int GET_BPP() {
        return bpp;
    }

    public int GET_HBIN() {
        return hbin;
    }

    public int GET_VBIN() {
        return vbin;
    }
}
