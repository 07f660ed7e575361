/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** An image: header, time, status, comment and pixel bytes. */
public class dIMAGE {
    public dIMH hdr;
    public time_t sec, usec;
    public int status;
    public int comment_len;
    public byte[] comment;
    public java.nio.ByteBuffer bbuf;
}
