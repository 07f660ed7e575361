/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/**
 * The raw form of an EqData as it travels: time, error and a union of all value kinds, of which
 * the selector data_sel (the type code) names the one in use. EqData.get_Block() hands out its
 * live block; the values written there are what the EqData then reads.
 */
public class EqDataBlock {
    public time_t tm = new time_t();
    public int error;
    public Data data_u = new Data();

    /** The value union; data_sel is the type code. */
    public static class Data {
        public int data_sel;
        public int d_int;
        public float d_float;
        public dTEXT d_text;
        public int d_bool;
        public double d_double;
        public dTDS d_tds;
        public dXY d_xy;
        public dIIII d_iiii;
        public dIFFF d_ifff;
        public dTTII d_ttii;
        public dSPECTRUM d_spectrum;
        public dXML d_xml;
        public dIMAGE d_image;
        public dGSPECTRUM d_gspectrum;
        public short d_short;
        public long d_long;
        public short d_ushort;
        public int d_uint;
        public long d_ulong;
        public float[] d_float_array;
        public dTDS[] d_tds_array;
        public dXY[] d_xy_array;
        public dUSTR[] d_ustr_array;
        public int[] d_int_array;
        public dA_BYTE d_byte_struct;
        public dXYZS[] d_xyzs_array;
        public dMDAF d_mdaf;
        public double[] d_double_array;
        public short[] d_short_array;
        public long[] d_long_array;
        public short[] d_ushort_array;
        public int[] d_uint_array;
        public long[] d_ulong_array;
        public dTHUMBNAIL[] d_thumbnail_array;
        public dTS_SPECTRUM[] d_ts_spectrum_array;
        public dTS_GSPECTRUM[] d_ts_gspectrum_array;
        public dKEYVAL[] d_keyval_array;
    }
}
