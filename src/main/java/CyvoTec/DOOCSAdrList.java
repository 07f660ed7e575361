package CyvoTec;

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

    /**
     * The plot's full address, else that of its first channel; "" without any.
     */
    public String getFullDoocsAddress() {
        if (doocsAddress != null) {
            return doocsAddress;
        }
        for (DOOCSChannelList li : list) {
            if (!li.channels.isEmpty()) {
                return li.channels.get(0).doocsAdr;
            }
        }
        return "";
    }
}
