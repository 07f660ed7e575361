/*
 * start_receiver sends the request on the caller's thread and starts a daemon thread running
 * run(). run() waits for the reply, connects to the data host and port it names, and stores each
 * received block in the cache. The receiver and lookups from any thread touch the cache only under
 * its lock. status and the stop flag are volatile so other threads see them, and stop_receiver
 * closes the socket to end a blocked read.
 */
package daq;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * DAQ data of some channels in a time range: asks a DAQ server for them (DAQConnect), receives
 * the events from the data host and port of its reply into an EqDataCache, and answers lookups
 * from that cache. status(): 4 not started, 1 asking, 2 receiving, 0 all received, 3 the server
 * refused (get_reply() tells why), 5 no data connection (connect_status_string()).
 */
public class DAQeqData implements Runnable {

    private final String[] chans;
    private final int startT, stopT;
    private final String exp, dataDir, linac;
    private int scan_mode;
    private DAQConnect connect;
    private final EqDataCache cache = new EqDataCache();
    /**
     * Written by the receiver thread and read by any; the codes are listed on the class.
     */
    private volatile int status = 4;
    private volatile boolean stop;
    /**
     * Kept so stop_receiver can close it from another thread and end a blocked read.
     */
    private volatile Socket socket;
    /**
     * Set only when the data connection fails; it comes first in connect_status_string.
     */
    private String error = "";

    public DAQeqData(String[] chans, int startT, int stopT, String exp, String dataDir, String linac) {
        this.chans = chans;
        this.startT = startT;
        this.stopT = stopT;
        this.exp = exp;
        this.dataDir = dataDir;
        this.linac = linac == null ? DaqEvent.DESY_LINAC_SELECT : linac;
    }

    /**
     * The int argument is ignored.
     */
    public DAQeqData(String[] chans, int startT, int stopT, int unused, String exp, String dataDir, String linac) {
        this(chans, startT, stopT, exp, dataDir, linac);
    }

    /**
     * The bits are ORed together and only sent by start_receiver, so they must be added before it.
     */
    public void add_scan_mode(int mode) {
        scan_mode |= mode;
    }

    /** Sends the request and starts receiving; true when the request could not be sent. */
    public boolean start_receiver() {
        connect = new DAQConnect(linac);
        for (String ch : chans)
            connect.add_channel(ch);
        connect.set_start_time(startT);
        connect.set_stop_time(stopT);
        connect.set_experiment(exp);
        connect.set_data_dir(dataDir);
        connect.set_scan_mode(scan_mode);
        // Set before the request goes out, so a caller polling status() never sees 4 after this
        // call.
        status = 1;
        // A non-zero answer from connect means the request was not sent; no thread is started
        // then.
        if (connect.connect(null) != 0) {
            status = 5;
            return true;
        }
        Thread t = new Thread(this, "DAQeqData-receiver");
        // As a daemon, the thread does not keep the JVM alive while it blocks on the socket.
        t.setDaemon(true);
        t.start();
        return false;
    }

    /** Waits for the server's reply, then reads the events from the data port into the cache. */
    @Override
    public void run() {
        try {
            // Polls every 20 ms; stop_receiver ends the wait early.
            while (!stop && (connect.status() == DAQConnect.CON_STS_READY || connect.status() == DAQConnect.CON_STS_PROGR))
                Thread.sleep(20);
            if (stop)
                return;
            if (connect.status() != DAQConnect.CON_STS_OK) {
                // A reply containing ERROR is a refusal (3); any other failure is a connection
                // problem (5).
                status = connect.get_reply().contains("ERROR") ? 3 : 5;
                return;
            }
            daq_xml_reply r = connect.get_server_reply();
            try (Socket s = new Socket(r.host, r.port); DataInputStream in = new DataInputStream(s.getInputStream())) {
                socket = s;
                status = 2;
                // Each block is a 4-byte big-endian length followed by that many bytes, e.g. 1200
                // then 1200 bytes. A length of 0 or less ends the transfer normally and leads to
                // status 0.
                for (int n; !stop && (n = in.readInt()) > 0;) {
                    byte[] b = new byte[n];
                    in.readFully(b);
                    // Held only while one block is stored, so lookups can run between blocks.
                    cache.lock();
                    try {
                        cache.daq_data_to_cache((EventHeader) null, b, EqDataCache.EQCACHE_FIND_TIME);
                    } finally {
                        cache.unlock();
                    }
                }
            }
            status = 0;
        } catch (IOException e) {
            if (!stop) {
                error = "DAQ data " + e;
                status = 5;
            }
        } catch (InterruptedException e) {
            status = 5;
        }
    }

    public int status() {
        return status;
    }

    /** The DAQ server's reason (the reply's comment). */
    public String get_reply() {
        return connect == null ? "" : connect.get_reply();
    }

    public String connect_status_string() {
        // Gives the data connection error first, then the DAQConnect status, or "not connected"
        // before start_receiver.
        return !error.isEmpty() ? error : connect == null ? "not connected" : connect.status_string();
    }

    /** The first (which 0) or last (1) event number of the cache in ev[0]; true when there is none. */
    public boolean get_monitor(int[] ev, int which) {
        cache.lock();
        try {
            return which == 0 ? cache.get_first_eventnum(ev) : cache.get_last_eventnum(ev);
        } finally {
            cache.unlock();
        }
    }

    /**
     * The event asked for with the channel opt names as the only entry of the result's record (no
     * entry when the event lacks it; no record when there is no such event). By time (seconds and
     * milliseconds, as plots give it): the event at that time, else the one before it; nothing
     * outside the cached events' times.
     */
    public DAQeqResult get_monitor(DAQgetOptions opt) {
        DAQeqResult out = new DAQeqResult();
        // mode keeps the other access bits: 8 takes the next record, 16 the previous, anything
        // else the exact one.
        int mode = opt.access & ~(EqDataCache.EQCACHE_FIND_TIME | EqDataCache.EQCACHE_FIND_EVNUM);
        cache.lock();
        try {
            EqDataCacheRecord rec = null;
            // An empty cache gives a result with no record.
            if (cache.IsEmpty()) {
                return out;
            } else if ((opt.access & EqDataCache.EQCACHE_FIND_EVNUM) != 0) {
                rec = mode == 8 ? cache.FindNextRecord(opt.evnum) : mode == 16 ? cache.FindPrevRecord(opt.evnum) : cache.FindRecord(opt.evnum);
            } else {
                time_stamp ts = new time_stamp(), first = new time_stamp(), last = new time_stamp();
                // timelow arrives in milliseconds and is passed to set_time multiplied by 1000.
                ts.set_time(opt.time.timeup, opt.time.timelow * 1000);
                cache.get_first_time(first);
                cache.get_last_time(last);
                // Times are compared as seconds plus low part over DAQ_DATA_TIME_LOW_SCALE, and
                // the cached range is widened by max_time_diff on both sides. With first 100 s,
                // last 160 s and a slack of 0.1 s, a request at 160.05 s is searched, while one at
                // 160.2 s gives no record.
                double t = ts.timeup + ts.timelow / EqDataCache.DAQ_DATA_TIME_LOW_SCALE, slack = cache.max_time_diff / EqDataCache.DAQ_DATA_TIME_LOW_SCALE;
                if (t >= first.timeup + first.timelow / EqDataCache.DAQ_DATA_TIME_LOW_SCALE - slack
                        && t <= last.timeup + last.timelow / EqDataCache.DAQ_DATA_TIME_LOW_SCALE + slack) {
                    rec = mode == 8 ? cache.FindNextRecord(ts) : mode == 16 ? cache.FindPrevRecord(ts) : cache.FindRecord(ts);
                    // An exact miss falls back to the previous event, except in next-record mode.
                    if (rec == null && mode != 8)
                        rec = cache.FindPrevRecord(ts);
                }
            }
            if (rec != null) {
                // status 1 marks that a record was found.
                out.status = 1;
                // The result gets its own record with the found time and event number. Only the
                // asked-for channel's entry is added, and that entry is the cache's own object.
                out.rec = new EqDataCacheRecord();
                out.rec.time.set_time(rec.time.timeup, rec.time.timelow);
                out.rec.event_number = rec.event_number;
                EqDataCacheEntry e = cache.FindChannel(rec, opt.channel);
                if (e != null)
                    out.rec.entry.add(e);
            }
        } finally {
            cache.unlock();
        }
        return out;
    }

    /**
     * Ends the request to the DAQ server; the data receiver is stopped separately by
     * stop_receiver.
     */
    public void stop_connect() {
        if (connect != null)
            connect.stop_connect();
    }

    public void stop_receiver() {
        // stop is set before closing, so the receiver treats the resulting socket exception as a
        // stop, not a failure.
        stop = true;
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            // closed already
        }
    }

    /** Empties the cache. */
    public void clear_monitor() {
        // Taken under the lock so the receiver cannot be storing a block while the cache is
        // cleaned.
        cache.lock();
        cache.CleanCache();
        cache.unlock();
    }
}
