/*
 * Fixes the region count at two, so fill reads regions one and two.
 */
package daq;

/**
 * An image block with 2 regions of interest.
 */
public class ttf2_image_roi2 extends ttf2_image_roi {
    public ttf2_image_roi2() {
        super(2);
    }
}
