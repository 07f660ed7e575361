package daq;

/**
 * 2010 spectrum block of a MCP (data type 50).
 */
public class ttf2_norm_mcp_block_2010 extends ttf2_norm_block_2010 {
    /**
     * Binds data type 50; my_size_no_data is its byte count before the samples.
     */
    public static int my_size_no_data = size_no_data(50);

    public ttf2_norm_mcp_block_2010() {
        super(50);
    }
}
