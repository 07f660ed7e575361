/*
 * Pairs a channel name with its data inside one cache record.
 */
package daq;

/**
 * One channel of a cache record: its name and data.
 */
public class EqDataCacheEntry {
    public String name;
    public EqDataDtype data;
}
