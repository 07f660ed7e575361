/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/**
 * The header of an image (type 22): size, area of interest, bytes and bits per pixel; the spare
 * fields carry the number and size of groups and the signed flag (ispare2..4) and the x start,
 * increment and group gap (fspare2..4).
 */
public class dIMH {
    public int width, height, aoi_width, aoi_height, image_format, bpp, ebitpp, event;
    public int ispare2, ispare3, ispare4;
    public float fspare2, fspare3, fspare4;
    public int x_start, y_start, hbin, vbin, source_format, frame, image_flags, length;
    public float scale_x, scale_y, image_rotation;
}
