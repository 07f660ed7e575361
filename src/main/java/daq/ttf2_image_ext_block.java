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
        int[] v = new int[14];
        for (int i = 0; i < v.length; i++)
            v[i] = bb.getInt();
        fh.width = v[0];
        fh.height = v[1];
        fh.aoi_width = v[2];
        fh.aoi_height = v[3];
        fh.x_start = v[4];
        fh.y_start = v[5];
        fh.bpp = v[6];
        fh.ebitpp = v[7];
        fh.hbin = v[8];
        fh.vbin = v[9];
        fh.source_format = v[10];
        fh.image_format = v[11];
        fh.frame = v[12];
        fh.event = v[13];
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
        data = new byte[fh.length];
        bb.get(data);
    }
}
