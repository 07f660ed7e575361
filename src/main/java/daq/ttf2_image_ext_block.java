/*
 * Decodes one image block from a big-endian byte array (ByteBuffer.wrap's default order) into the
 * header fh and the image bytes in data, replacing both.
 */
package daq;

import java.nio.ByteBuffer;
import ttf.doocs.clnt.dIMH;

/**
 * An image block with the full image header (25 fields, as in the event stream) and the image
 * bytes.
 */
public class ttf2_image_ext_block {
    public dIMH fh = new dIMH();
    public byte[] data = new byte[0];

    public void fill(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b);
        // The header is 100 bytes, read in this order: fourteen ints, six floats, then five ints,
        // the last of which is the byte length.
        fh.width = bb.getInt();
        fh.height = bb.getInt();
        fh.aoi_width = bb.getInt();
        fh.aoi_height = bb.getInt();
        fh.x_start = bb.getInt();
        fh.y_start = bb.getInt();
        fh.bpp = bb.getInt();
        fh.ebitpp = bb.getInt();
        fh.hbin = bb.getInt();
        fh.vbin = bb.getInt();
        fh.source_format = bb.getInt();
        fh.image_format = bb.getInt();
        fh.frame = bb.getInt();
        fh.event = bb.getInt();
        fh.scale_x = bb.getFloat();
        fh.scale_y = bb.getFloat();
        fh.image_rotation = bb.getFloat();
        fh.fspare2 = bb.getFloat();
        fh.fspare3 = bb.getFloat();
        fh.fspare4 = bb.getFloat();
        fh.image_flags = bb.getInt();
        fh.ispare2 = bb.getInt();
        fh.ispare3 = bb.getInt();
        fh.ispare4 = bb.getInt();
        fh.length = bb.getInt();
        // The array is sized from the header, so a negative length throws
        // NegativeArraySizeException and too few remaining bytes throw BufferUnderflowException;
        // any bytes after the image are ignored.
        data = new byte[fh.length];
        bb.get(data);
    }
}
