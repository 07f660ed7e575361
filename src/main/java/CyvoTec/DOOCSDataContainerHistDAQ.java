/*
 * Plays back archived values of one DAQ channel named by daqName for the window in the plot's
 * global time selection. If no window is set, one from 20 to 15 minutes before creation is used
 * and written back. createDataCache builds the DAQeqData reader. Each update() call rebuilds the
 * reader if the window changed and starts its receiver on first use. It then turns the reader's
 * status into hasData and a message and fetches the record at the selected event or time. Once
 * first and last events are known, the access mode goes from 2 to 4, and the selection's current
 * time and event follow the records read.
 */
package CyvoTec;

import daq.DAQeqData;
import daq.DAQeqResult;
import daq.DAQgetOptions;
import daq.EqDataCache;
import daq.EqDataCacheEntry;
import daq.EventUtil;
import daq.time_stamp;

import java.awt.Point;
import java.util.Date;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.time_t;

public class DOOCSDataContainerHistDAQ extends DOOCSDataContainerHist {

	protected String daqName;
	protected String expName = "FLASH";
	protected String dirName = "";
	float[] dataArray;
	byte[]  dataComment = new byte[80];
	int startT = 0;
	int stopT = 0;

	protected boolean firstRead = true;
	DAQeqData daqData;
	int actEventNo = 0;
	int prevEventNo = 0;
	/**
	 * 2 while the cache loads, 4 once its first and last events are known; it is ORed with the
	 * request-kind flag.
	 */
	int dataAccessMode;
	time_stamp time = new time_stamp();
	
	boolean cacheReady;

	EventUtil ev_util;

	public DOOCSDataContainerHistDAQ(DOOCSChannel ch, String name) {
		super(ch);
		channel = ch;
		daqName = name;
		pt	= new Point();
		ea	= new EqAdr(ch.doocsAdr);
		dataArray = new float [defaultLength];
		dataTime[0] = new time_t();
		Date dt = new Date();
		if(channel.plot.cyvoTecSelection.isGlobalTimeRangeDefined()) {
			startT = (int)channel.plot.cyvoTecSelection.getGlobalTimeRangeMin();
			stopT  = (int)channel.plot.cyvoTecSelection.getGlobalTimeRangeMax();
		}
		// If either bound is 0, creating the container at Unix second T gives the window T-1200 to
		// T-900, stored into the selection.
		if (startT == 0 ||  stopT == 0) {
			// default range: from 20 to 15 minutes ago
			startT = (int)(dt.getTime()/1000)-20*60;
			stopT = (int)(dt.getTime()/1000)-15*60;
			channel.plot.cyvoTecSelection.setGlobalTimeRange(startT, stopT);
		}

		createDataCache( startT, stopT, "linac");

	}
	
	/**
	 * Each call replaces the reader for the given window and resets cacheReady, the mode and
	 * prevEventNo, so update() has to start the new receiver again.
	 */
	private void createDataCache( int startT, int stopT, String exp)  {

		String chans[] = new String[1];
		chans[0] = daqName;
		String badSolution = "/daq_data/flash2/LINAC";
		daqData = new DAQeqData(chans, startT, stopT, exp, badSolution, expName );

		cacheReady = false;
		
		prevEventNo = channel.plot.cyvoTecSelection.getEventActual();
		ev_util = new EventUtil();
		
		dataAccessMode = 2;
		channel.chanErrorMsg = errorMsg = "DAQ: waiting for data...";
	}


	// The values come from the DAQ cache (update()), not from a control-system monitor.
	@Override
	void startMonitoring() {
		init();
	}

	public void readEGU() {
		if(channel.doocsReadEGU) {
			descriptionMsg = daqName;
			channel.plot.cyvoTecAxisX.eguText = ""; 
		}		
	}
	/**
	 * The three early returns leave hasNewData and chanErrorMsg unchanged; every other path sets
	 * both at the end.
	 */
	public boolean update() {

		if(channel == null) {
			errorMsg = "Internal ERROR! No channel defined";
			return false;
		}
		if(!channel.plot.doocsRunMode) return false;

		// The cache is rebuilt whenever the global range changes. The int casts drop fractional
		// seconds. The old receiver is stopped and the new one started as on the first read.
		if(startT != (int)channel.plot.cyvoTecSelection.getGlobalTimeRangeMin() 
			|| stopT  != (int)channel.plot.cyvoTecSelection.getGlobalTimeRangeMax() ) {
			startT = (int)channel.plot.cyvoTecSelection.getGlobalTimeRangeMin();
			stopT  = (int)channel.plot.cyvoTecSelection.getGlobalTimeRangeMax();
			daqData.stop_receiver();
			createDataCache(startT, stopT, "linac");
			firstRead = true;
		}

		if(firstRead) {
			readEGU();
			firstRead = false;
			// start_receiver runs on the first read of each cache. A true result is reported as a
			// problem.
			if(daqData.start_receiver())
				errorMsg = "Problems with start_receiver():";
		}

		// Only statuses 0 and 2 let a record be requested; the others clear hasData and set a
		// message from the reader or a fixed text.
		int status = daqData.status();

		if(status == 3) {
			errorMsg = daqData.get_reply();
			hasData = false;
		} else if (status == 5) {
			errorMsg = daqData.connect_status_string();
			hasData = false;
		} else if (status == 4) {
			errorMsg = "Error: Status unknown";
			hasData = false;
		} else if (status == 1) {
			errorMsg = "...";
			hasData = false;
		} else if (status == 2) {
			errorMsg = "DAQ: receiving data...";
			hasData = true;
		} else if(status == 0) {
			channel.chanErrorMsg = null;
			hasData = true;
		} else {
			hasData = false;
		}
		
		if(hasData) {
			// Event bounds are read once the status is no longer 2; a false result from the first
			// get_monitor means they are available.
			if(!cacheReady && (status != 2)) {
				int [] ev_num = new int [2];
				boolean hasNoCache = daqData.get_monitor(ev_num, 0); // first event
				if(!hasNoCache) {
					channel.plot.cyvoTecSelection.setEventFirst(ev_num[0]);
					daqData.get_monitor(ev_num, 1); // last event
					channel.plot.cyvoTecSelection.setEventLast(ev_num[0]);
					cacheReady = true;		
					dataAccessMode = 4;
				}
			}

			// In mode 4, if the selected event equals the last one read, nothing new is fetched.
			if(dataAccessMode == 4 && prevEventNo != 0 && channel.plot.cyvoTecSelection.getEventActual() == prevEventNo)
				return false;


			DAQgetOptions opt = new DAQgetOptions();
			int optext = 0;
			int evt = channel.plot.cyvoTecSelection.getEventActual();
			// A selected event that differs from the last one read is requested by number with
			// flag 1024. Otherwise the record at the selection's current time is requested with
			// flag 512, split into seconds and milliseconds, so 1000.25 becomes 1000 and 250.
			// Access is then, for example, 4 | 1024 = 1028.
			if((evt != 0) && (evt != prevEventNo)) {
				// request by event number
				optext = 1024;
				opt.set_evnum(evt);
			} else {
				// request by time
				optext = 512;
				double d = channel.plot.cyvoTecSelection.getGlobalTimeActual();
				double dUp = Math.floor(d);
				time.set_time((int)dUp, (int)((d - dUp) * 1000)); // seconds and fraction
				opt.set_time(time);
			}

			opt.access = dataAccessMode | optext;
			
			int subch = 1;
			opt.set_channel(daqName);

			DAQeqResult out = daqData.get_monitor(opt);

			// The low bit of out.status marks success; a null record set gives "End of DAQ data"
			// and an empty one gives "No DAQ data".
			if((out.status & 1) != 0 && out.rec != null) {
				if(out.rec.size() > 0) {

					EqDataCacheEntry cacheEntry = out.rec.entry.get(0);
					data = cacheEntry.data.data;
					int dtype = cacheEntry.data.dtype;
					actEventNo = out.rec.event_number;
					String evtTime = out.rec.get_time_string();
					// Type 103 copies the first entry's comment, status, time in seconds and the
					// float at index 1 into the first slots; type 1013 only derives the subchannel
					// for the description; other types keep subchannel 1.
					switch (data.type()) {
						case 103:
							subch = 1;
							dataComment = data.get_string_arg(0).getBytes();
							dataStatus[0] = data.error();
							long tm = data.get_time(0)/1000;
							dataTime[0] = new time_t((int)tm);
							dataArray[0] = data.get_float(1);
							break;
						case 1013: /* integer,float */
							subch = ev_util.get_channel_number(dtype, data)-1;
							break;
						default:
							break;
					}
					descriptionMsg = daqName + "_" + ev_util.get_chan_name(dtype, subch, null) + " T=" + evtTime;

					// A new event number moves the selection's current time and event to this
					// record when in mode 4, and only the data area is repainted.
					if(actEventNo != prevEventNo) {
						prevEventNo = actEventNo;
						if(dataAccessMode == 4) {
							channel.plot.cyvoTecSelection.setGlobalTimeActual(out.rec.get_time().timeup + out.rec.get_time().timelow/EqDataCache.DAQ_DATA_TIME_LOW_SCALE);
							channel.plot.cyvoTecSelection.setEventActual(actEventNo);
						}
						channel.plot.repaint(channel.plot.dataAreaX0, channel.plot.dataAreaY0, 
								channel.plot.dataAreaX1 - channel.plot.dataAreaX0, channel.plot.dataAreaY1 - channel.plot.dataAreaY0);
					}
					hasData = true;
					errorMsg = "";
				} else {
					hasData = false;
					errorMsg = "No DAQ data";
				}
			} else {
				hasData = false;
				errorMsg = "End of DAQ data";
			}
		}	
			
		channel.chanErrorMsg = errorMsg;
		hasNewData = hasData;
		return hasData;
	}
	
} // end of class
