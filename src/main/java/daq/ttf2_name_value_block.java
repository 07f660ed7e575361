/*
 * Decodes a big-endian name-value block; the comment and the names stay as raw bytes and are never
 * decoded as text.
 */
package daq;

import java.nio.ByteBuffer;

/**
 * A name-value block: id, an 80-byte comment, the number of items and the items.
 */
public class ttf2_name_value_block {
    public int id;
    public byte[] comment = new byte[80];
    public int ndata;
    public ttf2_name_value_channel[] data = new ttf2_name_value_channel[0];

    public void fill(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b);
        id = bb.getInt();
        bb.get(comment);
        ndata = bb.getInt();
        data = new ttf2_name_value_channel[ndata];
        // Each item takes 84 bytes after the 88-byte head, so a block with two items is 256 bytes
        // long.
        for (int i = 0; i < ndata; i++) {
            data[i] = new ttf2_name_value_channel();
            bb.get(data[i].name);
            data[i].value = bb.getFloat();
        }
    }
}
