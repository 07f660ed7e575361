/*
 * At construction, copies a channel's type code and its text value from a control-system data
 * object.
 */
package daq;

import ttf.doocs.clnt.EqData;

/**
 * Description of a control-system channel delivered with DAQ data: its name and type.
 */
public class EqDataDescription {
    public String name;
    public int type;

    public EqDataDescription(EqData d) {
        type = d.type();
        name = d.get_string();
    }
}
