/*
 * Fixes the region count at one, so fill reads only the first region.
 */
package daq;

/**
 * An image block with 1 region of interest.
 */
public class ttf2_image_roi1 extends ttf2_image_roi {
    public ttf2_image_roi1() {
        super(1);
    }
}
