/*
 * Carries one entry's payload in one of two forms: control-system data tagged with a DAQ data type
 * and a device type, or a 2010 slow-data block. Each constructor leaves the unused form null.
 */
package daq;

import ttf.doocs.clnt.EqData;

/**
 * The data of a cache entry with its DAQ data and device types; a slow-data block has slblock
 * instead of data.
 */
public class EqDataDtype {
    public int dtype;
    public int devtype;
    public EqData data;
    public ttf2_slow_data_block_2010 slblock;

    public EqDataDtype() {
    }

    public EqDataDtype(ttf2_slow_data_block_2010 blk) {
        slblock = blk;
    }

    public EqDataDtype(EqData d, int dtype, int devtype) {
        data = d;
        this.dtype = dtype;
        this.devtype = devtype;
    }
}
