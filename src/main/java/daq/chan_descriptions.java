/*
 * Parses a channel-description XML block with SAX, using this object as its own handler.
 * parse_chan_descr drives the parse, and startElement fills chans: it adds a chan_descr for each
 * chan element and attaches each dim element to the channel before it. FindChannel and print only
 * read the filled list, so they see nothing until a parse has run.
 */
package daq;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The channel list a DAQ server gives for a channel-list request: the block
 * &lt;chan_descr&gt; &lt;chan name='' dtype='' descr=''&gt; &lt;dim n='' name=''/&gt;... &lt;/chan&gt;... &lt;/chan_descr&gt;
 * (RunCtlTags.TTF2_CHAN_DESCR_TAGS).
 */
public class chan_descriptions extends DefaultHandler implements RunCtlTags {

    private final String xml;
    public Vector<chan_descr> chans = new Vector<chan_descr>();

    public chan_descriptions(String xmlBlock) {
        xml = xmlBlock;
    }

    /** 0 when read, -1 when the block is not well-formed or a number is bad. */
    public int parse_chan_descr() {
        // Clearing first means a repeated parse replaces the list instead of appending to it;
        // after a failure, chans keeps what was read before the error.
        chans.clear();
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            // Turns off external general entities, so the parser does not fetch entity content
            // from outside the string.
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.newSAXParser().parse(new InputSource(new StringReader(xml)), this);
        } catch (Exception e) {
            System.out.println("parse_chan_descr(): " + e);
            return -1;
        }
        return 0;
    }

    @Override
    public void startElement(String uri, String local, String qName, Attributes a) {
        if (qName.equals(TTF2_CHAN_DESCR_TAGS[1])) {
            chan_descr c = new chan_descr();
            c.name = a.getValue("name");
            // A missing or non-numeric dtype throws here, which ends the parse and makes
            // parse_chan_descr return -1.
            c.dtype = Integer.parseInt(a.getValue("dtype"));
            c.descr = a.getValue("descr");
            chans.add(c);
        } else if (qName.equals(TTF2_CHAN_DESCR_TAGS[2]) && !chans.isEmpty()) {
            chan_dim d = new chan_dim();
            d.dim = Integer.parseInt(a.getValue("n"));
            d.dim_name = a.getValue("name");
            chans.lastElement().dims.add(d);
        }
    }

    /** The channel of a list entry NAME[:subch][;nick][@...]; null when there is none. */
    public chan_descr FindChannel(String name) {
        // Cuts the name at the first ':', ';' or '@' and trims it, so "A.B:2;nick" matches a
        // channel named A.B. The first match in list order wins.
        String n = name.split("[:;@]")[0].trim();
        for (chan_descr c : chans)
            if (c.name.equals(n))
                return c;
        return null;
    }

    /** Prints channel i, or all for -1. */
    public void print(int i) {
        for (int k = 0; k < chans.size(); k++) {
            if (i != -1 && i != k)
                continue;
            chan_descr c = chans.get(k);
            System.out.print("[" + k + "] " + c.name + " type " + c.dtype + " " + c.descr);
            for (chan_dim d : c.dims)
                System.out.print(" " + d.dim + ":" + d.dim_name);
            System.out.println();
        }
    }
}
