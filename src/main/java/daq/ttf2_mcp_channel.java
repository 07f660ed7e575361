/*
 * get_size_nodata returns 32, the bytes taken by its eight 4-byte floats.
 */
package daq;

/**
 * The values of a MCP that precede its samples (8 floats).
 */
public class ttf2_mcp_channel {
    public float mcp1, mcp2, mcp3, mcp4, phd1, phd2, mcp5, mcp6;

    public static int get_size_nodata() {
        return 32;
    }
}
