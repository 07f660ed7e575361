/*
 * get_data_size returns ndata, the number of samples per sub-channel, not the block's total.
 */
package daq;

import ttf.doocs.clnt.dGSPECTRUM;

/**
 * Header of a 2010 spectrum block: the group-spectrum fields and the number of samples per
 * sub-channel.
 */
public class ttf2_spect_header_2010 {
    public dGSPECTRUM gs = new dGSPECTRUM();
    public int ndata;

    public int get_data_size() {
        return ndata;
    }
}
