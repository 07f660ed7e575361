package daq;

/**
 * Old-format spectrum block of a wire scanner.
 */
public class ttf2_ws_ws_block extends ttf2_norm_block {
}
