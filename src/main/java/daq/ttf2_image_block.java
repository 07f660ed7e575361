/*
 * Decodes an image block: ten big-endian header ints, then fh.length bytes of image data.
 */
package daq;

import java.nio.ByteBuffer;

/**
 * An image block: header (ten ints) and the image bytes.
 */
public class ttf2_image_block {
    public ttf2_image_header fh = new ttf2_image_header();
    public byte[] data = new byte[0];

    public void fill(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b);
        fh.width = bb.getInt();
        fh.height = bb.getInt();
        fh.xstart = bb.getInt();
        fh.ystart = bb.getInt();
        fh.bpp = bb.getInt();
        fh.hbin = bb.getInt();
        fh.vbin = bb.getInt();
        fh.frame = bb.getInt();
        fh.event_nm = bb.getInt();
        fh.length = bb.getInt();
        // The data length comes from the header. A negative length throws, and so does one that
        // runs past the end of b.
        data = new byte[fh.length];
        bb.get(data);
    }
}
