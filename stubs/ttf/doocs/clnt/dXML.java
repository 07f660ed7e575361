/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/** An XML text as bytes (data block member). */
public class dXML {
    public byte[] d_xml_array;
}
