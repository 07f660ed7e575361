package daq;

/**
 * Old-format spectrum block of a MCP.
 */
public class ttf2_norm_mcp_block extends ttf2_norm_block {
}
