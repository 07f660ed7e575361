/*
 * Fixes the region count at three, so fill reads all three regions.
 */
package daq;

/**
 * An image block with 3 regions of interest.
 */
public class ttf2_image_roi3 extends ttf2_image_roi {
    public ttf2_image_roi3() {
        super(3);
    }
}
