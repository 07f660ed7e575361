/*
 * Keeps a plot's address lists, a full address and the data to pixel transform used when drawing.
 * Each list's channel gets the list's index as its colour index. setChannelParameter always acts
 * on the list added last, so settings must follow the address they belong to. fillDaqChannels and
 * getFullDoocsAddress walk all lists in order.
 */
package CyvoTec;

import CyvoTec.utils.EventNumberDialog;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/**
 * The addresses of a plot: its own full address and one channel list per address parameter.
 */
public class DOOCSAdrList {

    public List<DOOCSChannelList> list = new ArrayList<>();
    /** the plot's full address, or null */
    public String doocsAddress;
    /** data -> pixel of the plot's axes, log10 taken before on log axes */
    public AffineTransform transformer = new AffineTransform();

    /** Adds a list of one channel for the full address; extra is not used. */
    public void addFullAdr(String adr, String extra) {
        DOOCSChannelList li = new DOOCSChannelList(adr);
        // list.size() before the add is this list's index, which the channel takes. The plot is
        // not known here, so null is passed.
        li.channels.add(new DOOCSChannel(null, adr, list.size()));
        list.add(li);
    }

    /** The channel of list idx. */
    public DOOCSChannel getChannel(int idx) {
        // Only the first channel of the list is returned, and a list without channels throws
        // IndexOutOfBoundsException.
        return list.get(idx).channels.get(0);
    }

    /**
     * Sets "Style" (a LineStyle), "Marks" or "Math" (a CyvoTecSelection.MathType) of the channel
     * added last; a list without a channel yet (an address parameter of a layout) gets one, whose
     * settings the channel made at the run start takes over.
     */
    public void setChannelParameter(String name, String value) {
        // The last list is used, so an empty list of lists throws; an address must be added first.
        DOOCSChannelList li = list.get(list.size() - 1);
        if (li.channels.isEmpty()) {
            li.channels.add(new DOOCSChannel(null, li.doocsAddress, list.size() - 1));
        }
        DOOCSChannel ch = getChannel(list.size() - 1);
        if (name.equalsIgnoreCase("Style")) {
            // valueOf is case-sensitive and throws IllegalArgumentException for an unknown value.
            // An unknown parameter name changes nothing.
            ch.lineStyle = DOOCSChannel.LineStyle.valueOf(value);
        } else if (name.equalsIgnoreCase("Marks")) {
            ch.marks = DOOCSChannel.Marks.valueOf(value);
        } else if (name.equalsIgnoreCase("Math")) {
            ch.mathType = CyvoTecSelection.MathType.valueOf(value);
        }
    }

    /** Tells the DAQ event dialog the DAQ channels of the plot. */
    public void fillDaqChannels() {
        for (DOOCSChannelList li : list) {
            for (DOOCSChannel ch : li.channels) {
                // Both DAQ container types carry a daqName, and every DAQ channel of every list is
                // passed on.
                if (ch.dataContainer instanceof DOOCSDataContainerHistDAQ) {
                    EventNumberDialog.getInstance().addChannel(((DOOCSDataContainerHistDAQ) ch.dataContainer).daqName);
                } else if (ch.dataContainer instanceof DOOCSDataContainerSpectDAQ) {
                    EventNumberDialog.getInstance().addChannel(((DOOCSDataContainerSpectDAQ) ch.dataContainer).daqName);
                }
            }
        }
    }

    /**
     * The plot's full address, else that of its first channel; "" without any.
     */
    public String getFullDoocsAddress() {
        if (doocsAddress != null) {
            return doocsAddress;
        }
        // The first list that has a channel gives the address; empty lists are skipped.
        for (DOOCSChannelList li : list) {
            if (!li.channels.isEmpty()) {
                return li.channels.get(0).doocsAdr;
            }
        }
        return "";
    }
}
