package daq;

/**
 * Old-format spectrum block of a RF.
 */
public class ttf2_norm_rf_block extends ttf2_norm_block {
}
