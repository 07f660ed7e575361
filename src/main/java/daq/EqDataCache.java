/*
 * Keeps a bounded in-memory cache of DAQ event records, each holding named channel entries, and
 * fills it from several input shapes: decoded channel vectors from two reader formats, a raw event
 * byte array, a slow-data block and a list of EqData values. Each daq_data_to_cache overload
 * builds a fresh record, or reuses the one FindFirstRecord(how) picks when the cache is full, then
 * turns every channel's data type into a structure type, decodes the payload into an EqData and
 * attaches it by channel name. Lookups work by time, event number or channel name. First, last and
 * nearest records are found by linear scans, while find_closest_index uses binary search and so
 * needs records appended in ascending order. Times are flattened as timeup * 1e6 + timelow, and
 * most methods run without the lock, which callers take through lock() and unlock().
 */
package daq;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.EqDataBlock;
import ttf.doocs.clnt.dA_BYTE;
import ttf.doocs.clnt.dGSPECTRUM;
import ttf.doocs.clnt.dIFFF;
import ttf.doocs.clnt.dIIII;
import ttf.doocs.clnt.dIMAGE;
import ttf.doocs.clnt.dIMH;
import ttf.doocs.clnt.dKEYVAL;
import ttf.doocs.clnt.dMDAF;
import ttf.doocs.clnt.dSPECTRUM;
import ttf.doocs.clnt.dTDS;
import ttf.doocs.clnt.dTEXT;
import ttf.doocs.clnt.dTHUMBNAIL;
import ttf.doocs.clnt.dTSH;
import ttf.doocs.clnt.dTS_GSPECTRUM;
import ttf.doocs.clnt.dTS_SPECTRUM;
import ttf.doocs.clnt.dTTII;
import ttf.doocs.clnt.dUSTR;
import ttf.doocs.clnt.dXML;
import ttf.doocs.clnt.dXY;
import ttf.doocs.clnt.dXYZS;
import ttf.doocs.clnt.time_t;
import ttf.doocs.clnt.u_char;

/**
 * Instance state is the record vector, its depth limit, the match tolerance and the lock.
 * NO_EQDATA, UINT_MAX, ULONG_MAX, DAQ_DATA_TIME_LOW_SCALE and TS_SPECTRUM_LENGTH are static and
 * not final, so a change made through any one instance or constructor is seen by every instance in
 * the process.
 */
public class EqDataCache
{
	// interface related flags/etc
	static final int EQCACHE_FIND_TIME	=	0x0200;
	/**
	 * Search selectors for FindFirstIndx and FindLastIndx. The time bit is tested before this
	 * event-number bit, so a how holding both bits searches by time. A how holding neither bit
	 * makes those methods return EQCACHE_ERROR_PARAM, and FindFirstRecord and FindLastRecord then
	 * return null.
	 */
	static final int EQCACHE_FIND_EVNUM  =	0x0400;
	/**
	 * Added to either selector, this bit limits the search to records whose EQCACHE_FLAG_SEEN bit
	 * is clear; without it every record takes part. For example EQCACHE_FIND_TIME |
	 * EQCACHE_FIND_NOTSEEN, which is 0x0A00, finds the earliest record that has not yet been
	 * marked seen.
	 */
	static final int EQCACHE_FIND_NOTSEEN = 0x0800;
	
	// flags
	
	static final int EQCACHE_FLAG_SEEN =				0x0001;
	

	
	// return codes
	static final 	int EQCACHE_OK = 0;
	/**
	 * Methods returning int use these codes, with 0 meaning success. The boolean helpers, such as
	 * SetDepth, get_first_time, RemEntry and RemRecord(rec), use the opposite sense and return
	 * true on failure and false on success.
	 */
	static final 	int EQCACHE_ERROR_EMPTY	= -1;
	static final 	int EQCACHE_ERROR_PARAM	 =		-2;
	static final 	int EQCACHE_ERROR_NEW  =			-3;
	static final 	int EQCACHE_ERROR_WEIRD =		-4;
	static final 	int EQCACHE_UNSUPPORTED_DATA_TYPE =-5;
	static final 	int EQCACHE_UNKNOWN_DATA_TYPE =-6;
	
	/**
	 * Starting value for the minimum searches: FindFirstIndx and the event-number FindNextIndx and
	 * FindPrevIndx. It is Integer.MAX_VALUE, not an unsigned maximum, so a record only wins when
	 * its value is strictly below 2147483647.
	 */
	public  static int UINT_MAX = Integer.MAX_VALUE;
	/**
	 * Long.MAX_VALUE, converted to double, seeds the nearest-time scans. FindNextIndx(time_stamp)
	 * multiplies it by DAQ_DATA_TIME_LOW_SCALE, giving about 9.2e24, while
	 * FindPrevIndx(time_stamp) uses it unscaled, about 9.2e18. Both exceed any gap between two
	 * flattened times.
	 */
	public  static long ULONG_MAX = Long.MAX_VALUE;
	/**
	 * Times are flattened into one double as timeup * 1e6 + timelow, so timelow is taken as
	 * microseconds. For example timeup 10 and timelow 250000 give 10250000, and every time
	 * comparison in this class works in that unit.
	 */
	public  static double DAQ_DATA_TIME_LOW_SCALE = 1000000.0;



	/**
	 * Default match tolerance for FindRecord and FindRecordMs, in the same microsecond unit as the
	 * flattened times. 91000 means two stamps up to 0.091 s apart count as the same event.
	 */
	static final double EQCACHE_MAX_TIME_DIFF        =91000.0;
	// data member

	int to_file_cnt = 0;
	
	/**
	 * Static, so each constructor overwrites it for every instance. The one-argument and
	 * no-argument constructors set it to false, and the two-argument constructor stores the flag
	 * it is given.
	 */
	static boolean NO_EQDATA = false;
	
	/**
	 * Caps the number of name-value items taken from one channel in every decoding path. Because
	 * it is public and mutable, a change affects all instances, and the byte-array decoder also
	 * sizes its item array with it.
	 */
	public static int  TS_SPECTRUM_LENGTH = 128;

	
	/**
	 * Records in arrival order. AddRecord and the decoders append at the end, so the binary
	 * searches in find_closest_index give correct answers only when records arrive in ascending
	 * time and event order. Vector makes each single call atomic, but a scan followed by get or
	 * remove is not, so callers that share the cache between threads bracket such sequences with
	 * lock() and unlock().
	 */
	public Vector<EqDataCacheRecord>			cache = null; // CACHE
	/**
	 * Stays null until the List<EqData> decoder meets an item type it does not cache. That decoder
	 * then creates the list and appends one description per such item, but only when the list was
	 * empty at the start of that call. GetDescriptions returns this same list.
	 */
	public List<EqDataDescription> eqdatadescriptions=null; // EQUIPMENT DATA DESCRIPTION TABLE
	// FindRecord treats two time stamps as matching if their difference is not more than
	// max_time_diff
	private int depth;

	/**
	 * Tolerance in microseconds, read by FindRecord and FindRecordMs. The two-argument constructor
	 * does not set it, so for that constructor it starts at the field default of 0.0 and only
	 * equal flattened times match until SetTimeDiff is called.
	 */
	public double   max_time_diff;
	/**
	 * Reentrant: the thread that holds it may lock again, and each lock() needs its own matching
	 * unlock() before another thread can enter.
	 */
	private ReentrantLock lock = new ReentrantLock();	

	/**
	 * Blocks until the lock is free. Only SetDepth, SetTimeDiff and, when asked, PrintAll and
	 * clean_record take it themselves. Every other method runs without it, so a caller sharing the
	 * cache between threads brackets its calls with lock() and unlock().
	 */
	public void lock()
	{
		lock.lock();
		return;
	}

	/**
	 * Must be called by the thread that holds the lock; ReentrantLock throws
	 * IllegalMonitorStateException otherwise.
	 */
	public void unlock()
	{
		lock.unlock();
		return;
	}	

	/**
	 * Default depth of 300 records and the 91000 microsecond match tolerance; the record vector
	 * starts empty.
	 */
	public EqDataCache()
	{
		depth = 300;
		NO_EQDATA=false;
		max_time_diff = EQCACHE_MAX_TIME_DIFF;
		cache = new Vector<EqDataCacheRecord>();
	}

	/**
	 * Same as the default constructor but with the given depth. The depth is not checked here,
	 * unlike in SetDepth, so zero or a negative value is stored as given. With depth 0 the empty
	 * cache already counts as full, and the decoders then find no record to reuse.
	 */
	public EqDataCache(int dep)
	{
		depth = dep;
		NO_EQDATA=false;
		max_time_diff = EQCACHE_MAX_TIME_DIFF;
		try
		{
			cache = new Vector<EqDataCacheRecord>();
		}
		catch(IllegalArgumentException e)
		{
			System.out.println("cache couldn't be created, reason: "+e.toString());
		}
	}
	
	/**
	 * Stores the depth and the flag but leaves max_time_diff at 0.0. It also prints to standard
	 * output whether the record vector was created.
	 */
	public EqDataCache(int dep, boolean eqdata)
	{
		depth = dep;
		NO_EQDATA=eqdata;
		try
		{
			cache = new Vector<EqDataCacheRecord>();
		}
		catch(IllegalArgumentException e)
		{
			System.out.println("cache couldn't be created, reason: "+e.toString());
		}
		if(cache==null)System.out.println("cache is null");
		else System.out.println("records cache is created");
	}	

	/**
	 * Returns true and changes nothing for zero or negative values. Otherwise it stores the new
	 * limit under the lock and returns false. Lowering the depth removes no records: IsFull only
	 * checks size == depth, while AddRecord evicts one record per add once size reaches the depth.
	 */
	public boolean SetDepth(int dpth)
	{
		if(dpth <= 0)return true;
		lock();
		depth = dpth;
		unlock();
		return false;
	}	

    public  int GetDepth() {     //!< Return maximum number of elements of this cache
	return depth; 
    }

	/**
	 * The float is widened to double and taken as microseconds, the unit that FindRecord and
	 * FindRecordMs compare in. The write happens under the lock.
	 */
	public void SetTimeDiff(float df)
	{
		lock();
		max_time_diff = df;
		unlock();
	}
	
	/**
	 * Tests exact equality with depth. A cache holding more records than the depth, which is
	 * possible after SetDepth lowers it, reports not full. The decoders then build a new record,
	 * and AddRecord evicts the earliest record before appending it.
	 */
	public boolean IsFull()
	{
		if(cache.size() == depth)return true;
		else return false;
	}

	public boolean IsEmpty()
	{
		if(cache.size() == 0)return true;
		else return false;
	}

	//  Viewing/debugging
	// Displays record to standard output

	public void PrintEntry(EqDataCacheEntry entry)
	{
		// An entry without a data holder prints nothing. Otherwise the name, device type and data
		// type are printed, followed by the EqData type, or 'not set' when the holder has no
		// EqData, which is the case for slow-data entries.
		if(entry.data == null)return;
		
		System.out.print("Chan: "+entry.name+" Device: "+entry.data.devtype+" Dtype: "+entry.data.dtype+" type: ");
		if(entry.data.data!=null)
		{
			System.out.println(entry.data.data.type());
		}
		else
		{
			System.out.println("not set");
		}
	}

	/**
	 * Prints the record's time as timeup:timelow, its event number and its entry count, then each
	 * entry with its index. An empty record prints an extra blank line.
	 */
	public void PrintRecord(EqDataCacheRecord rec)
	{
		if(rec == null)return;
		System.out.println("RECORD: Time:"+Integer.toString(rec.time.timeup)+":"+
		Integer.toString(rec.time.timelow)+" Event#:"+Integer.toString(rec.event_number)+" Entries:"+rec.entry.size());
		for(int i = 0;i < rec.entry.size(); i++)
		{
			System.out.println("Entry["+Integer.toString(i)+"]");
			PrintEntry(rec.entry.get(i));
		}
		if(rec.entry.size() == 0)System.out.println("");
	}

	/**
	 * With how true the lock is held for the whole dump, so records cannot change between the size
	 * check and get. With how false no lock is taken here.
	 */
	public void PrintAll(boolean how)
	{
		if(how)lock();
		System.out.println("DAQ CACHE");

		for (int i = 0 ;i < cache.size(); i++)
		{
			System.out.println("["+Integer.toString(i)+"]");
			PrintRecord(cache.get(i));
		}
		if(cache.size() == 0)System.out.println("");
		if(how)unlock();
	}

	// Wipe functions
	public void clean_record(EqDataCacheRecord rec,boolean how)
	{
		// Removes records equal to rec, compared with equals, scanning the vector from front to
		// back. how chooses whether the lock is taken around the scan. A null rec does nothing.
		if(rec != null)
		{
			if(how)lock();
			for(int j = 0 ; j < cache.size(); j++)
			{
				EqDataCacheRecord ent = cache.get(j);
				if(ent.equals(rec))
				{
					cache.remove(j);
				}
			}
			if(how)unlock();
		}
	}

	// Sets/resets flag "Seen record at least once".

	public void SetRecordSeen(boolean seen, EqDataCacheRecord rec)
	{
		// Only the EQCACHE_FLAG_SEEN bit changes; other flag bits stay as they are. AddRecord
		// zeroes all flags, so every newly added record starts unseen. rec must not be null.
		if(seen)
		{
			rec.flags |= EQCACHE_FLAG_SEEN;
		}
		else
		{
			rec.flags &= ~EQCACHE_FLAG_SEEN;
		}
	}

	/**
	 * Clears the seen bit on every record without locking, so later EQCACHE_FIND_NOTSEEN searches
	 * consider all records again.
	 */
	public void CleanAllSeen()
	{
		for(int i = 0 ; i < cache.size(); i++)SetRecordSeen(false,cache.get(i));
	}

	// empties whole cache. Without locking
	public void CleanCache()
	{
		// Drops every record; eqdatadescriptions and the depth are left as they are.
		cache.clear();
	}



	//  Cache Functions
	//

	// get first/last record time

	public boolean get_first_time(time_stamp tm)
	{
		// Returns true when no record qualifies, which includes an empty cache. Otherwise it
		// copies the earliest record's seconds and microseconds into tm, when tm is not null, and
		// returns false.
		EqDataCacheRecord  rec = FindFirstRecord(EQCACHE_FIND_TIME);
		if(rec == null)return true;
		if(tm != null)
		{
			tm.timeup = rec.time.timeup;
			tm.timelow = rec.time.timelow;
		}
		return false;
	}

	/**
	 * Finds the latest record by time and returns true when there is none. What is written to tm
	 * depends on the record's first entry, below, and tm stays untouched when neither case
	 * applies.
	 */
	public boolean get_last_time(time_stamp tm)
	{
		EqDataCacheRecord  rec = FindLastRecord(EQCACHE_FIND_TIME);
		if(rec == null)return true;
 		if(tm != null)
  		{
 			// The first entry decides which time is reported. An entry holding an EqData gives the
 			// record time. A slow-data entry with no EqData gives the last time inside its block,
 			// which can lie after the record time because slow records are stamped with their
 			// block's first time. The record must hold at least one entry here.
 			if(rec.get_entry_vector().elementAt(0).data.data!=null)
 			{
 				tm.timeup = rec.time.timeup;
 				tm.timelow = rec.time.timelow;
 			}
 			else
 			{
 				if(rec.get_entry_vector().elementAt(0).data.slblock!=null)
 				{
 					tm.timeup = EventUtil.ttf2_slow_block_last_time_s(rec.get_entry_vector().elementAt(0).data.slblock);
 					tm.timelow= EventUtil.ttf2_slow_block_last_time_us(rec.get_entry_vector().elementAt(0).data.slblock);
 				}
 			}
 		}
		return false;
	}

	// get first/last record event number

	public boolean get_first_eventnum(int[] evnum)
	{
		// Event number of the record with the smallest event number, written to evnum[0] when the
		// array is given. Returns true and writes nothing on an empty cache.
		EqDataCacheRecord  rec = FindFirstRecord(EQCACHE_FIND_EVNUM);
		if(rec == null)return true;
		if(evnum != null)evnum[0] = rec.event_number;
		return false;
	}

	/**
	 * Same as above for the largest event number. Records with event number zero or below never
	 * qualify, because FindLastIndx starts its comparison from 0.
	 */
	public boolean get_last_eventnum(int evnum[])
	{
		EqDataCacheRecord  rec = FindLastRecord(EQCACHE_FIND_EVNUM);
		if(rec == null)return true;
		if(evnum != null)evnum[0] = rec.event_number;
		return false;
	} 

	/**
	 * Turns the index from FindFirstIndx into a record. Both -1 (nothing found) and
	 * EQCACHE_ERROR_PARAM (bad selector) are negative and give null.
	 */
	public EqDataCacheRecord FindFirstRecord(int how)
	{
		int indx = FindFirstIndx(how);
		if(indx >= 0)
		{
			return cache.get(indx);
		}
		return null;
	}		

	// the simplest way to sel 1st/last record: just compare every record to old one
	public int FindFirstIndx(int how)
	{
		// Linear scan that keeps the earliest record, comparing timeup first and timelow only on
		// equal seconds. The order of records in the vector does not matter. On ties the lowest
		// index wins, because only a strictly earlier time replaces the current candidate.
		if((how & EQCACHE_FIND_TIME)!=0)
		{
			time_stamp old = new time_stamp();
			old.timeup = UINT_MAX;
			old.timelow = UINT_MAX;
			int nold = -1;
			for (int i = 0;i < cache.size(); i++)
			{
				EqDataCacheRecord rec= cache.get(i);
				// A record qualifies when it is unseen, or when the caller did not ask for unseen
				// records only.
				if(((rec.flags & EQCACHE_FLAG_SEEN) == 0) || ((how & EQCACHE_FIND_NOTSEEN)==0))
				{
					if((rec.time.timeup < old.timeup) ||
							((rec.time.timeup == old.timeup)&&(rec.time.timelow < old.timelow)))
					{
						old.timeup = rec.time.timeup;
						old.timelow = rec.time.timelow;
						nold = i;
					}
				}
			}
			if(nold >= 0)return nold;
		}
		else if((how & EQCACHE_FIND_EVNUM)!=0)
		{
			// Same scan on event numbers: the first record holding the smallest number wins, for
			// example index 1 among event numbers 40, 12, 12.
			int old = UINT_MAX;
			int nold = -1;
			for (int i = 0;i < cache.size(); i++)
			{
				EqDataCacheRecord rec= cache.get(i);
				if(((rec.flags & EQCACHE_FLAG_SEEN) == 0) || ((how & EQCACHE_FIND_NOTSEEN)==0))
				{
					if (rec.event_number < old)
					{
						old = rec.event_number;
						nold = i;
					}
				}
			}
			if(nold >= 0)return nold;
		}
		else return EQCACHE_ERROR_PARAM;
		// Reached when no record qualified, including an empty cache or one where every record is
		// marked seen under EQCACHE_FIND_NOTSEEN.
		return -1;
	}

	// same -  select latest record
	public EqDataCacheRecord FindLastRecord(int how)
	{
		// Returns null both for no match and for a bad selector from FindLastIndx.
		int indx = FindLastIndx(how);
		if(indx >= 0)
		{
			return cache.get(indx);
		}
		return null;
	}
	/**
	 * Linear scan keeping the latest record, seconds first and microseconds on a tie. The first of
	 * several equal times wins.
	 */
	public int FindLastIndx(int how)
	{
		if ((how & EQCACHE_FIND_TIME)!=0)
		{
			time_stamp old = new time_stamp();
			// Starting at 0:0 means a record stamped exactly 0:0 is never picked, so a cache
			// holding only such records yields -1.
			old.timeup = 0;
			old.timelow = 0;
			int nold = -1;
			for (int i = 0;i < cache.size(); i++)
			{
				EqDataCacheRecord rec= cache.get(i);
				if(((rec.flags & EQCACHE_FLAG_SEEN) == 0) || ((how & EQCACHE_FIND_NOTSEEN)==0))
				{
					if((rec.time.timeup > old.timeup) ||
							((rec.time.timeup == old.timeup)&&(rec.time.timelow > old.timelow)))
					{
						old.timeup = rec.time.timeup;
						old.timelow = rec.time.timelow;
						nold = i;
					}
				}
			}
			if(nold >= 0)return nold;
		}
		else if ((how & EQCACHE_FIND_EVNUM)!=0)
		{
			// Event numbers must exceed 0 to be chosen. Among 5, 9, 9 the record at index 1 is
			// returned.
			int old = 0;
			int nold = -1;
			for (int i = 0;i < cache.size(); i++)
			{
				EqDataCacheRecord rec= cache.get(i);
				if(((rec.flags & EQCACHE_FLAG_SEEN) == 0) || ((how & EQCACHE_FIND_NOTSEEN)==0))
				{
					if (rec.event_number > old)
					{
						old = rec.event_number;
						nold = i;
					}
				}
			}
			if(nold >= 0)return nold;
		}
		else return EQCACHE_ERROR_PARAM;
		return -1;
	}	

	/**
	 * Uses the ordered search of find_closest_index with how 8. It returns the record with the
	 * smallest event number above ev or, for slow-data caches, the block whose first event number
	 * lies nearest ev. Returns null when none is found.
	 */
	public EqDataCacheRecord FindNextRecord(int ev)
	{
		int indx = find_closest_index(ev,8);
		if(indx >= 0)
		{
			return cache.get(indx);
		}
		return null;
	}
	/**
	 * Linear counterpart of FindNextRecord(int) that also works on an unordered cache. It returns
	 * the record whose event number exceeds evnum by the smallest positive amount: for evnum 20
	 * and records 15, 30, 22 it returns the index of 22. Records equal to evnum are skipped
	 * because the difference must be positive.
	 */
	public int FindNextIndx(int evnum)
	{
		{
			int old = UINT_MAX;
			int nold = -1;
			for (int i = 0;i < cache.size(); i++)
			{
				EqDataCacheRecord rec= cache.get(i);
				int diff = rec.event_number - evnum;
				if((diff > 0) && (diff < old))
				{
					old = diff;
					nold = i;
				}
			}
			if(nold >= 0)return nold;
		}

		return -1;
	}
	
	/**
	 * Ordered search with how 8: the first record at least 75000 microseconds (75 ms) after ts, or
	 * null. See find_closest_index(time_stamp) for the walk.
	 */
	public EqDataCacheRecord FindNextRecord(time_stamp ts)
	{
		int indx = find_closest_index(ts,8);
		if(indx >= 0)
		{
			return cache.get(indx);
		}
		return null;
	}	

	/**
	 * Linear scan for the record strictly later than ts with the smallest gap, using flattened
	 * microsecond times. Unlike the ordered FindNextRecord it applies no 75 ms offset and needs no
	 * sorted cache.
	 */
	public int FindNextIndx(time_stamp ts)
	{
		double old = ULONG_MAX * DAQ_DATA_TIME_LOW_SCALE;
		int nold = -1;
		double ctm = ts.timeup * DAQ_DATA_TIME_LOW_SCALE + ts.timelow;

			for (int i = 0;i < cache.size(); i++)
			{
				EqDataCacheRecord rec= cache.get(i);
				// Gap in microseconds: a record at 10:500000 against ts 10:250000 gives 250000,
				// and only positive gaps count.
				double diff = (rec.time.timeup*DAQ_DATA_TIME_LOW_SCALE + rec.time.timelow) - ctm;
				if((diff > 0.0) && (diff < old))
				{
					old = diff;
					nold = i;
				}
			}
			if(nold >= 0)return nold;

		return -1;
	}
	
	/**
	 * Ordered search with how 16. It returns the record with the largest event number below ev or,
	 * for slow-data caches, the block whose last event number lies nearest ev.
	 */
	public EqDataCacheRecord FindPrevRecord(int ev)
	{
		int indx = find_closest_index(ev,16);
		if(indx >= 0)
		{
			return cache.get(indx);
		}
		return null;
	}
	/**
	 * Linear scan for the record whose event number lies below evnum by the smallest positive
	 * amount. For evnum 20 and records 15, 18, 25 it returns the index of 18, and -1 when nothing
	 * is smaller.
	 */
	public int FindPrevIndx(int evnum)
	{
		{
			int old = UINT_MAX;
			int nold = -1;
			for (int i = 0;i < cache.size(); i++)
			{
				EqDataCacheRecord rec= cache.get(i);
				int diff = evnum - rec.event_number;
				if((diff > 0) && (diff < old))
				{
					old = diff;
					nold = i;
				}
			}
			if(nold >= 0)return nold;
		}

		return -1;
	}
	
	// how: 4 = current record, 8 = next record, 16 = previous record
	int find_closest_index(int evnum,int how)
	{
		
		// Binary search by event number for how 4 (exact match, else -1), how 8 (next greater) and
		// how 16 (previous smaller). It assumes the cache is in ascending event order. Slow-data
		// caches are searched block by block instead.
		int found = -1;
		int steps = 0;
		int low   = 0;
		int high  = cache.size() - 1;
		int mid   = 0;
		
		// The record layout of the first cached record picks the path: unless its first entry
		// holds a slow-data block, the cache is searched by event number (also when that record
		// has no entries or its first channel was skipped without data). An empty cache takes the
		// slow-data path, which finds nothing.
		if(!cache.isEmpty() && (cache.get(0).entry.isEmpty() || cache.get(0).entry.elementAt(0).data.slblock==null))
		{
		
			// Standard halving. When evnum is absent, the loop ends with mid at the last probed
			// record, which lies next to where evnum would sit, and the switch below walks on from
			// there.
			while(high >= low)
			{
				steps ++;
				mid = (low + high) >> 1;
				EqDataCacheRecord rec = cache.get(mid);
				if(evnum < rec.event_number)
				{
					high = mid - 1;
				}
				else if(evnum > rec.event_number)
				{
					low = mid + 1;
				}
				else
				{
					found = mid;
					break;
				}
			}
		
			switch(how)
			{
				case 4:
					break;
				case 8:
					{
						// If the last probe already holds a larger number, it is the answer;
						// otherwise the code steps forward until one does. With events 10, 20, 30:
						// evnum 25 ends its search on index 2 (30), which is returned. Evnum 20
						// hits index 1 exactly, passes it and returns 2. Evnum 30 walks off the
						// end and gives -1.
						if(cache.get(mid).event_number > evnum)
						{
							found = mid;
							break;
						}
						do 
						{
							mid ++;
							if(mid >= cache.size())
							{
								found = -1;
								break;
							}
							steps ++;

							if(cache.get(mid).event_number > evnum)
							{
								found = mid;
								break;
							}
						}
						while(cache.get(mid).event_number <= evnum);
					}
					break;
				case 16:
					{
						// Mirror image of the previous case: keep the last probe if it is smaller,
						// otherwise walk back. With events 10, 20, 30, evnum 25 ends its search on
						// index 2, and the walk returns index 1 (20). Evnum 10 walks below index 0
						// and gives -1.
						if(cache.get(mid).event_number < evnum)
						{
							found = mid;
							break;
						}
						do 
						{
							mid --;
							if(mid < 0)
							{
								found = -1;
								break;
							}
							steps ++;

							if(cache.get(mid).event_number < evnum)
							{
								found = mid;
								break;
							}
						}
						while(cache.get(mid).event_number >= evnum);

					}
					break;
			}	
			return found;	
		}
		else
		{
			// here is slow data
			high  = cache.size();
			// Each slow-data block covers a range of event numbers. The first block whose range,
			// from its first to its last number inclusive, contains evnum is the exact match for
			// how 4. Every record's first entry is read as a slow block on this path.
			for(int i=0; i < high; i++)
			{
				ttf2_slow_data_block_2010 block=cache.get(i).entry.elementAt(0).data.slblock;

				int last=EventUtil.ttf2_slow_block_last_evid(block);
				int first=EventUtil.ttf2_slow_block_first_evid(block);
				if(evnum >= first && evnum <= last)
				{
					found=i;
					break;
				}
			}
			// For how 8 and 16 the containing block found above is not kept. The nearest-block
			// scan below chooses again and yields an index whenever the cache is not empty.
			if(how==4)
				return found;
			high  = cache.size();
			// how is next (8) or previous (16): the block whose first (8) or last (16) event
			// number lies nearest to evnum wins, the lowest index on a tie.
			int min_dif=-1;
			for(int i=0; i < high; i++)
			{
				ttf2_slow_data_block_2010 block=cache.get(i).entry.elementAt(0).data.slblock;
				int last=EventUtil.ttf2_slow_block_last_evid(block);
				int first=EventUtil.ttf2_slow_block_first_evid(block);

				if(how==8)
				{
					if(min_dif<0)
					{
						min_dif=Math.abs(first-evnum);
						found=i;
					}
					else
					{
						if(min_dif>Math.abs(first-evnum))
						{
							min_dif=Math.abs(first-evnum);
							found=i;
						}
					}
				}
				if(how==16)
				{
					if(min_dif<0)
					{
						min_dif=Math.abs(last-evnum);
						found=i;
					}
					else
					{
						if(min_dif>Math.abs(last-evnum))
						{
							min_dif=Math.abs(last-evnum);
							found=i;
						}
					}				
				}
			}		
		}
		return found;
	}
	
	// Search for record closest to given time (uses binary search)
	int find_closest_index(time_stamp ts,int how)
	{
		// Binary search over flattened times that assumes the cache is in ascending time order.
		// how 4 returns only an exact equality of flattened times. how 8 and 16 walk from the last
		// probe to the first record not before (8) or not after (16) the shifted target.
		int found = -1;
		int steps = 0;
		int low   = 0;
		int high  = cache.size() - 1;
		int mid   = 0;

		// Requested time in microseconds: timeup 5 and timelow 100 give 5000100.
		double ctm = ts.timeup*DAQ_DATA_TIME_LOW_SCALE + ts.timelow;
		double ct = 0.0;
		double mdiff = 75000.0;
		
		/*"mdiff" shifts the requested time stamp when searching the
		next (or previous) record, so that a time stamp without an
		exact match in the cache moves in the given direction. From
		there we go on till we find a record with time stamp not less
		(or not more) than the shifted one.*/

		if(how == 16)ctm -= mdiff; else
		if(how == 8)ctm += mdiff; 
		// After the loop, mid is the last probed record and ct holds its time; the switch
		// continues from there.
		while(high >= low)
		{
			steps ++;
			mid = (low + high) >> 1;
			EqDataCacheRecord rec = cache.get(mid);
			ct = rec.time.timeup*DAQ_DATA_TIME_LOW_SCALE + rec.time.timelow;
			if(ctm < ct)
			{
				  	high = mid-1;	  
			}
			else if(ctm > ct)
			{
				  	low = mid+1;
			}
			else 
			{
				  	found = mid;
				  break;
			}
		}

		switch(how)
		{
			case 4:
				break;
			case 8:
				{
					// Example with records at 1.0 s, 1.1 s and 1.2 s and a request for the next
					// after 1.1 s. The shifted target is 1175000, and the search ends on index 2
					// at 1200000, which is not earlier, so 2 is returned. A record less than 75 ms
					// after the request is never the next one, and running off the end gives -1.
					if(ct >= ctm)
					{
						found = mid;
						break;
					}
					while (ct < ctm)
					{
						mid++;
						if(mid >= cache.size())
						{
							found = -1;
							break;
						}
						steps ++;
						ct=(cache.get(mid).time.timeup*DAQ_DATA_TIME_LOW_SCALE + cache.get(mid).time.timelow);
						if(ct >= ctm)
						{						
							found = mid;
							break;
						}
					} 
					break;
				}
			case 16:
				{
					  // Same example, asking for the record before 1.1 s. The target is 1025000,
					  // and the search ends on index 0 at 1000000, which is not later, so 0 is
					  // returned. On an empty cache ct is still 0.0, the walk stops at once and -1
					  // is returned.
					  if(!cache.isEmpty() && ct <= ctm)
					  {
						  found = mid;
						  break;
					  }
					  else
					  	while ((ct > ctm) &&  (--mid) >= 0)
					  	{
						  steps ++;
						  ct=(cache.get(mid).time.timeup*DAQ_DATA_TIME_LOW_SCALE + cache.get(mid).time.timelow);
						  if(ct <= ctm)
						  {
							found = mid;
							break;
						  }
					  	}
					break;
				}
				
		}
		return  found;
		
	}
	
	/**
	 * Previous record by time through the ordered search: the last record no later than 75 ms
	 * before ts, or null.
	 */
	public EqDataCacheRecord FindPrevRecord(time_stamp ts)
	{
		int indx = find_closest_index(ts,16);
		if(indx >= 0)
		{
			return cache.get(indx);
		}
		return null;
	}
	/**
	 * Linear scan for the record strictly earlier than ts with the smallest gap. It applies no
	 * offset and needs no ordering.
	 */
	public int FindPrevIndx(time_stamp ts)
	{
		{
			double old = ULONG_MAX;
			int nold = -1;
			double ctm = ts.timeup * DAQ_DATA_TIME_LOW_SCALE + ts.timelow;
			for (int i = 0;i < cache.size(); i++)
			{
				EqDataCacheRecord rec= cache.get(i);
				double diff = ctm - (rec.time.timeup*DAQ_DATA_TIME_LOW_SCALE + rec.time.timelow);
				if((diff > 0.0) && (diff < old))
				{
					old = diff;
					nold = i;
				}
			}
			if(nold >= 0)return nold;
		}

		return -1;
	}	

	

	/**
	 * Index of the entry named exactly name in the record at position where, compared
	 * case-sensitively, or -1 if absent. A negative or too large position, or a null or empty
	 * name, gives EQCACHE_ERROR_PARAM. When names repeat, the first match wins.
	 */
	public int find_by_name(int where,String name)
	{
		if((where <0) || (name == null) || (name.length()==0))
		{
			return EQCACHE_ERROR_PARAM;
		}
		if(where>=cache.size())
		{
			return EQCACHE_ERROR_PARAM;
		}
		EqDataCacheRecord rec=cache.get(where);

		for(int i = 0; i < rec.entry.size(); i++)
		{

			EqDataCacheEntry ent=rec.entry.get(i);
			if(name.compareTo(ent.name)==0)
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Same lookup on a record already at hand. A null record or empty name gives
	 * EQCACHE_ERROR_PARAM, which callers such as FindChannel treat like not found because it is
	 * negative.
	 */
	public int find_by_name(EqDataCacheRecord rec,String name)
	{
		if((rec==null) || (name == null) || (name.length()==0))
		{
			return EQCACHE_ERROR_PARAM;
		}
		for(int i = 0; i < rec.entry.size(); i++)
		{

			EqDataCacheEntry ent=rec.entry.get(i);
			if(name.compareTo(ent.name)==0)
			{
				return i;
			}
		}
		return -1;
	}
	
		
	// Removal procedures
	// - Removes the record at the given position
	public int RemRecord(int pos)
	{
		// Positions at or beyond the current size give EQCACHE_ERROR_PARAM. A valid position
		// removes that record, and later records shift down by one, so indexes held by callers go
		// stale.
		if(cache.size() <= pos)return EQCACHE_ERROR_PARAM;

		try
		{
			cache.remove(pos);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
		  System.err.println(e.toString());
		  System.out.println("Coulnd't remove record "+Integer.toString(pos));
		}
		return EQCACHE_OK;
	}


	public int GetNRecords()
	{
		return cache.size();
	}

	/**
	 * Removes the first entry of rec equal to ent and returns false. It returns true when either
	 * argument is null or ent is not in rec. The decoders call it on failure, sometimes with a
	 * null entry, which then changes nothing.
	 */
	public boolean  RemEntry(EqDataCacheRecord rec,EqDataCacheEntry ent)
	{
		if((rec==null) || (ent == null))return true;
		for(int i = 0 ; i < rec.entry.size() ; i++)
		{
			if(ent.equals(rec.entry.get(i)))
			{

				System.out.println("cache entry ent equals to rec.entry["+Integer.toString(i)+"]");
				rec.entry.remove(i);
				return false;
			}
		}

		return true;
	}

	/**
	 * Removes the first record equal to rec through RemRecord(int). A return of true means rec was
	 * null or not found.
	 */
	public boolean RemRecord(EqDataCacheRecord rec)
	{
		if(rec == null)return true;

		for(int j = 0 ; j < cache.size(); j++)
		{
			if(rec.equals(cache.get(j)))
			{
				
				RemRecord(j);
				return false;
			}

		}
		return true;
	}

	// Addition procedures
	// - Adds a record. If there is no space it removes the oldest record
	public int AddRecord(EqDataCacheRecord rec)
	{
	
		// Clears the flags, then appends while size is below depth. Otherwise the record with the
		// earliest time, chosen by time and not by any caller's how, is removed first, so the
		// count does not grow and the new record goes to the end.
		if(rec == null)return EQCACHE_ERROR_PARAM;

		rec.flags = 0;
		if(cache.size() < depth)
		{
			cache.add(rec);
			return EQCACHE_OK;
		}
		// Index of the earliest record by time. Any error code from RemRecord is passed back, and
		// rec is then not added.
		int indx = FindFirstIndx(EQCACHE_FIND_TIME);
		int ret = -1;
		System.out.println("Her we are");
		ret = RemRecord(indx);
		if( ret != EQCACHE_OK)
		{
			return ret;
		}
		
		cache.add(rec);
	
		
		return EQCACHE_OK;
	}



	/**
	 * Nearest record to time within max_time_diff microseconds, scanning every record; the lowest
	 * index wins on equal distance. With the default tolerance, a record at 10:050000 matches a
	 * request for 10:000000 (distance 50000), while one at 10:100000 does not. Returns null when
	 * nothing is close enough.
	 */
	public EqDataCacheRecord FindRecord(time_stamp time)
	{
		int found = -1;
		double mindiff = -1.0;
		{
			for(int i = 0 ; i < cache.size(); i++)
			{
				EqDataCacheRecord rec = cache.get(i);
				double t1 = time.timeup    * DAQ_DATA_TIME_LOW_SCALE + time.timelow;
				double t2 = rec.time.timeup * DAQ_DATA_TIME_LOW_SCALE + rec.time.timelow;
				if(Math.abs(t1-t2) <= max_time_diff)
				{
					if(mindiff < 0.0)
					{
						mindiff = Math.abs(t1 - t2);
						found = i;
					}
					else
					{
						if(mindiff > Math.abs(t1 - t2))
						{
							mindiff = Math.abs(t1-t2);
							found = i;
						}
					}
				}
			}
			if(found>=0)return cache.get(found);
		}

		return null;
	}

	/**
	 * Like FindRecord, but it works in milliseconds with fractional microseconds and converts the
	 * distance back to microseconds for the tolerance test. mindiff stays in milliseconds, which
	 * does not change which record is nearest.
	 */
	public EqDataCacheRecord FindRecordMs(time_stamp time)
	{
		int found = -1;
		double mindiff = -1.0;
		{
			for(int i = 0 ; i < cache.size(); i++)
			{
				EqDataCacheRecord rec = cache.get(i);
				// Both times are taken in milliseconds (timelow divided by 1000), and max_time_diff,
				// in microseconds, is compared against their difference in microseconds.
				double t1 = time.timeup    * 1000.0 + (time.timelow/1000.0);
				double t2 = rec.time.timeup * 1000.0 + (rec.time.timelow/1000.0);
				// Example: times 1:500000 and 1:560000 give 1500.0 and 1560.0 ms, a distance of 60
				// ms, which is 60000 microseconds and lies within the default 91000.
				if(Math.abs(t1-t2) * 1000.0 <= max_time_diff)
				{
					if(mindiff < 0.0)
					{
						mindiff = Math.abs(t1 - t2);
						found = i;
					}
					else
					{
						if(mindiff > Math.abs(t1 - t2))
						{
							mindiff = Math.abs(t1-t2);
							found = i;
						}
					}
				}
			}
			if(found>=0)return cache.get(found);
		}

		return null;
	}	


	/**
	 * Entry named name in rec. Returns null when rec or name is null, or when the name is empty or
	 * absent.
	 */
	public EqDataCacheEntry FindChannel(EqDataCacheRecord rec,String name)
	{
		if((rec == null) || (name == null))return null;
		int indx = find_by_name(rec,name);
		if(indx < 0)return null;
		return  rec.entry.get(indx);
	}

	/**
	 * Picks the record by time with FindRecord's tolerance, then the entry by exact name; returns
	 * null at any miss.
	 */
	public EqDataCacheEntry FindChannel(time_stamp time,String name)
	{
		if((name == null) || (name.length() == 0))return null;
		EqDataCacheRecord rec = FindRecord(time);
		if(rec  == null)return null;
		return FindChannel(rec,name);
	}

	/**
	 * Exact event-number match only (how 4). For slow-data caches it returns the block whose range
	 * contains evnum.
	 */
	public EqDataCacheRecord FindRecord(int evnum)
	{
		int indx = find_closest_index(evnum,4);
		if(indx >= 0)
		{
			return cache.get(indx);
		}

		return null;
	}

	/**
	 * Record by exact event number, then entry by exact name; returns null when either lookup
	 * fails.
	 */
	public EqDataCacheEntry FindChannel(int evnum,String name)
	{
		if((name == null) || (name.length() == 0))return null;
		EqDataCacheRecord rec = FindRecord(evnum);
		if(rec  == null)return null;
		int indx = find_by_name(rec,name);
		if(indx < 0)return null;
		return  rec.entry.get(indx);		
	}
//---------------------------------------------------------------------------
    public List<EqDataDescription> GetDescriptions()
    {
        // Returns the field itself, null until the List<EqData> decoder has met a type it does not
        // cache.
        return eqdatadescriptions;
    }

    /**
     * Returns count if count elements of elementSize bytes can still be
     * read from buffer, otherwise throws BufferUnderflowException.
     */
    private static int checkedLength(ByteBuffer buffer, int count, int elementSize)
    {
        // The product is taken in long so large counts cannot wrap. For example 600000000 floats
        // need 2400000000 bytes, which would overflow int but here correctly exceeds remaining()
        // and throws.
        if(count < 0 || (long) count * elementSize > buffer.remaining())
            throw new BufferUnderflowException();
        return count;
    }

  /**
   * Skips the given number of bytes by single reads; zero or negative counts do nothing. Running
   * past the limit prints a message and returns EQCACHE_ERROR_WEIRD, with the position left at the
   * limit.
   */
  private int ShiftBufferPosition(ByteBuffer buffer, int bytes) {
    if (bytes <= 0) return EQCACHE_OK;
    try {
      while (bytes-- != 0) buffer.get();
    } catch (IllegalArgumentException e) {
      System.out.println("daq_data_to_cache(): Exception occured : " + e.toString());
      return EQCACHE_ERROR_WEIRD;
    } catch (BufferOverflowException e) {
      System.out.println("daq_data_to_cache(): Couldn't initialize ByteBuffer : " + e.toString());
      return EQCACHE_ERROR_WEIRD;
    } catch (BufferUnderflowException e) {
      System.out.println("daq_data_to_cache(): Couldn't initialize EventHeader from byte array : " + e.toString());
      return EQCACHE_ERROR_WEIRD;
    } catch (IndexOutOfBoundsException e) {
      System.out.println("daq_data_to_cache(): Couldn't initialize EventHeader from byte array : " + e.toString());
      return EQCACHE_ERROR_WEIRD;
    }

    return EQCACHE_OK;
  }

    /*! Adds the data blocks read by the DAQ reader to the cache.
    \param res
               The data blocks read; the function scans them, extracts the data
               structures and writes them into the cache data structure.
    \param how
               Passed to FindFirstRecord() when the cache is full.
    \param reader
               The reader which gave the data, used for the channel parameters
               and nicknames; may be null.
    \return 0   - In case of normal processing
             <0 - An error occurred!
     */

    public  int  daq_data_to_cache( Vector<ttf2_channel_entry_long> res, int how, ttf2_daq_reader reader ) {
       
    // The record's time and event number come from the first block whose event type is not slow,
    // or from the first block if all are slow. The header is copied into a new EventHeader before
    // use.
    EventHeader evh = null;
    for (int i=0;i<res.size();i++) {
    if (!EventUtil.is_slow_event(res.elementAt(i).sbchdata.evhd.event_type)) {
       evh = new EventHeader();
       evh.copy( res.elementAt(i).sbchdata.evhd);
       break;
    }
    }
    // An empty vector ends the call here with EQCACHE_ERROR_WEIRD.
    if (evh == null) {
    if (res.size() == 0) {
	System.out.println("daq_data_to_cache(): empty or incorrect  input content");
	return EQCACHE_ERROR_WEIRD;
    }
    evh = new EventHeader();
    evh.copy( res.elementAt(0).sbchdata.evhd);
    }
    
    EqDataCacheRecord rec; 
    String name;

    /* check storages and allocate record */
    boolean new_rec = false;

    // A negative event length marks the header as unusable, and nothing is cached.
    if (evh.event_length < 0 ) return EQCACHE_ERROR_WEIRD;
    int num_blocks = res.size();
    if (num_blocks == 0) {
	System.out.println("daq_data_to_cache(): empty or incorrect  input content");
	return EQCACHE_ERROR_WEIRD;
    }

    // When the cache is full, the record chosen by how is reused in place. Its entries are kept,
    // so channels of the new event whose names already exist update those entries. Because new_rec
    // stays false, the record also keeps its position in the vector.
    if ( IsFull() ) {

	rec = FindFirstRecord( how );
	if ( rec == null) {
	    System.out.println("daq_data_to_cache(): Failed to find first record in FULL cache !! ");
	    return EQCACHE_ERROR_WEIRD;
	}

	rec.time.set_time(0,0);
	rec.event_number = 0;

    } else {

	// When the cache is not full, a fresh record is built. It is added only after all blocks are
	// decoded, so an early return with an error code leaves it out of the cache.
	rec  = new EqDataCacheRecord();
	if ( rec  == null) {
	    System.out.println("daq_data_to_cache(): Failed to allocate new record !! ");
	    return EQCACHE_ERROR_NEW;
	}

	rec.entry.clear();
	rec.time.set_time(0,0);
	rec.event_number = 0;
	new_rec = true;
    }

    // The chosen header's time and event number apply to the whole record and to every entry
    // decoded into it.
    rec.time.set_time(evh.time_up,evh.time_low);
    rec.event_number = evh.event_number;

    ttf2_channel_entry_long rentry;


    // One block per channel. Each is matched to an entry by name, decoded by structure type and
    // attached to rec.
    for( int l=0; l<num_blocks;l++ ) {

	rentry = res.elementAt(l);
	EqDataCacheEntry entry = null;

	/* does channel present ? */
	ChannelHeader subhead = rentry.sbchdata.chhd;
	name = subhead.chname;
	ttf2_chan_prms chprm = null;

	  // When a reader is given, the first requested channel whose name starts with this channel's
	  // name supplies the cut parameters chprm used for spectra. If the reader then has a
	  // non-empty nickname, that nickname becomes the name of new entries and of image comments.
	  daq_channel_entry chprms = null;
	  if (reader  != null && reader.get_request().daq_chans != null) {
	    for (int jj=0;jj<reader.get_request().daq_chans.size();jj++) { 
		chprms = reader.get_request().daq_chans.elementAt(jj);
		if ( chprms.name.startsWith(subhead.chname) ) {
		  chprm = chprms.prms;
		  String nname = reader.get_nickname(subhead.chname);
		  if (nname != null && nname.length() != 0) name = nname;
		  break;
		}
	    }
	}	


	// The upper 16 bits carry the device type; when they are zero, the whole value serves as both
	// types. For example 0x00050006 gives devtype 5 and dtype 6, while a plain 6 gives devtype 6
	// and dtype 6.
	int dtype = rentry.sbchdata.chhd.dtype;
	int devtype = (( dtype & 0xFFFF0000 ) >> 16);
	if ( devtype == 0 ) {
	    devtype =  dtype;
	} else {
	    dtype &= 0x0000FFFF;
	}

	EqData data = null;
	// Types 1, 36 and 37 get no entry here, because the update branch below creates their entries
	// under the name taken from the block's property string. For every other type, an existing
	// entry with the raw channel name is reused with its EqData, or a new entry is made.
	if ( dtype != 1    && 
	     dtype != 36   && 
	     dtype != 37 ) {

	    entry = FindChannel( rec, subhead.chname );
	    if ( entry == null ) {

		entry = new EqDataCacheEntry();
		if ( entry == null) {
		    System.out.println("daq_data_to_cache() Failed to allocate entry");
		    return EQCACHE_ERROR_NEW;
		}

		entry.name = name;

		entry.data = new EqDataDtype();
		if ( entry.data == null) {
		    System.out.println("daq_data_to_cache() Failed to allocate EqData_dtype");
		    return EQCACHE_ERROR_NEW;
		}

		data = new EqData();
		if ( data == null) {
		    System.out.println("daq_data_to_cache() Failed to allocate EqData");
		    return EQCACHE_ERROR_NEW;
		}

		data.init();
		entry.data.dtype = dtype;
		entry.data.devtype = devtype;
		rec.entry.add( entry );

	    } else {

		    data = entry.data.data;
		entry.data.dtype = dtype;
		entry.data.devtype = devtype;
	    }
	}


	// Structure type that EventUtil reports for the data type. A zero or negative value means
	// unknown, and the block is logged and skipped, leaving any entry created above without data.
	EventUtil eu = new EventUtil();
	int strtype = eu.get_data_structure_type( dtype );
	if (strtype > 0) {

	   switch ( strtype) {

	    // Name-value block: each item becomes an element of the EqData at index jj, named
	    // channel:item, with the channel error and the record seconds. At most TS_SPECTRUM_LENGTH
	    // items are taken.
	    case  16:  /* -------- SPECTRUM --------*/

		data.set_type(103);
	        ttf2_name_value_block nvb = new ttf2_name_value_block();
	        nvb.fill(rentry.data.elementAt(0));
		for (int jj=0;jj<nvb.ndata && jj < TS_SPECTRUM_LENGTH;jj++) {
		    data.set(rec.event_number, nvb.data[jj].value, subhead.error, rec.time.timeup, subhead.chname+":"+new String(nvb.data[jj].name), jj);
		}

		entry.data.data = data;
	    	break;


	    // Image blocks: both formats are mapped onto one dIMAGE header. The pixel bytes and the
	    // header are handed to the EqData, and the entry name becomes the image comment.
	    case  22:  {     /* -------- IMAGE !!! --------*/

		data.set_type(22);
		dIMAGE valp = new dIMAGE(); 
		valp.hdr = new dIMH();
		// must resolve image header, and store it to the dIMAGE structure

		if ( dtype == 13 ) { 

	    	    // Older image format: sizes, start and binning come from the frame header's
	    	    // getters. The area of interest equals the full size, the scale and spare fields
	    	    // are -1, the rotation is 0 and image_flags is 2.
	    	    ttf2_image_block img = new ttf2_image_block();
		    img.fill(rentry.data.elementAt(0));

		    valp.hdr.width = img.fh.GET_WIDTH();
		    valp.hdr.height = img.fh.GET_HEIGHT();
		    valp.hdr.aoi_width = img.fh.GET_WIDTH();
		    valp.hdr.aoi_height = img.fh.GET_HEIGHT();
		    valp.hdr.x_start = img.fh.GET_XSTART();
		    valp.hdr.y_start = img.fh.GET_YSTART();
		    valp.hdr.bpp = img.fh.GET_BPP();
		    valp.hdr.ebitpp = -1;
		    valp.hdr.hbin = img.fh.GET_HBIN();
		    valp.hdr.vbin = img.fh.GET_VBIN();
		    // Three bytes per pixel selects format 1 for both source and image; any other value
		    // selects 0.
		    if (valp.hdr.bpp != 3) {
			valp.hdr.source_format = 0;
			valp.hdr.image_format  = 0;
		    } else {
			valp.hdr.source_format = 1;
			valp.hdr.image_format  = 1;
		    }
		    valp.hdr.frame = img.fh.frame;
		    valp.hdr.event = img.fh.event_nm;
		    valp.hdr.scale_x = -1.0f;
		    valp.hdr.scale_y = -1.0f;
		    valp.hdr.image_rotation = 0.0f;
		    valp.hdr.fspare2 = -1.0f;
		    valp.hdr.fspare3 = -1.0f;
		    valp.hdr.fspare4 = -1.0f;
		    valp.hdr.image_flags = 2;
		    valp.hdr.ispare2 = -1;
		    valp.hdr.ispare3 = -1;
		    valp.hdr.ispare4 = -1;
		    valp.hdr.length = img.fh.length;

	    	    entry.data.data = data;
		    /* FILL data */
		    valp.comment = name.getBytes();

		    data.set_image( img.data, valp.hdr.length, valp.hdr );
		    data.set_image_comm( valp.comment );

		} else if ( dtype == 27) {

		    // The extended image format carries every header field itself, so each is copied
		    // unchanged.
		    ttf2_image_ext_block img = new ttf2_image_ext_block();
		    img.fill(rentry.data.elementAt(0));

		    valp.hdr.width = img.fh.width;
		    valp.hdr.height = img.fh.height;
		    valp.hdr.aoi_width = img.fh.aoi_width;
		    valp.hdr.aoi_height = img.fh.aoi_height;
		    valp.hdr.x_start = img.fh.x_start;
		    valp.hdr.y_start = img.fh.y_start;
		    valp.hdr.bpp = img.fh.bpp;
		    valp.hdr.ebitpp = img.fh.ebitpp;
		    valp.hdr.hbin = img.fh.hbin;
		    valp.hdr.vbin = img.fh.vbin;
		    valp.hdr.source_format = img.fh.source_format;
		    valp.hdr.image_format = img.fh.image_format;
		    valp.hdr.frame = img.fh.frame;
		    valp.hdr.event = img.fh.event;
		    valp.hdr.scale_x = img.fh.scale_x;
		    valp.hdr.scale_y = img.fh.scale_y;
		    valp.hdr.image_rotation = img.fh.image_rotation;
		    valp.hdr.fspare2 = img.fh.fspare2;
		    valp.hdr.fspare3 = img.fh.fspare3;
		    valp.hdr.fspare4 = img.fh.fspare4;
		    valp.hdr.image_flags = img.fh.image_flags;
		    valp.hdr.ispare2 = img.fh.ispare2;
		    valp.hdr.ispare3 = img.fh.ispare3;
		    valp.hdr.ispare4 = img.fh.ispare4;
		    valp.hdr.length = img.fh.length;

	    	    entry.data.data = data;
		    /* FILL data */
		    valp.comment = name.getBytes();

		    data.set_image( img.data, valp.hdr.length, valp.hdr );
		    data.set_image_comm( valp.comment );
		} else {
		    System.out.println("Invalid IMAGE TYPE:"+dtype);
		}

	    }
		break;

        case  103: {  /* -------- UPD DATA NODE --------*/
		ttf2_upd_data_block  upd = null;
		// For types 4, 5, 1, 36 and 37 the entry name comes from upd_prop. Characters outside
		// letters, digits, '/', '_' and '.' become spaces, and the first word is kept. For example,
		// "A/B_1 x" gives "A/B_1".
		name = null;

		if ( dtype == 4   ||
	             dtype == 5   ||
	             dtype == 1   ||
	             dtype == 36  ||
	             dtype == 37  		) {

		    // Decodes the update block. Its property string gives the entry name by the rule
		    // above, and its value, status and update seconds go into the EqData.
		    upd = new ttf2_upd_data_block();
	    	    upd.fill(rentry.data.elementAt(0));
	    	    name =  new String(upd.upd_prop).replaceAll("[^a-zA-Z0-9/_.]"," ").trim();
		    name  = name.split(" ")[0];
		 } else {
		    System.out.println("daq_data_to_cache() UNKNOWN DATA TYPE (slow):"+dtype+" for  "+subhead.chname+", skipping\n");
		    // This break leaves the strtype switch, so no UPD entry is created for any other type
		    // (3, 33, 35).
		    break;
		 }

			/* see if this channel already exists */
			entry = FindChannel( rec, name );
			// A new update entry gets its own EqData, while an existing entry of the same name is
			// updated. Since every call to data.set here writes index 0, repeated updates for one
			// property within the call leave only the last value.
			if ( entry == null ) {
		    	    entry = new EqDataCacheEntry();
		    	    if ( entry == null) {
			         System.out.println("daq_data_to_cache() Failed to allocate entry for UPD\n");
				 return EQCACHE_ERROR_NEW;
			    }

			    entry.name = name;
			    entry.data = new EqDataDtype();
			    if ( entry.data == null) {
			         System.out.println("daq_data_to_cache() Failed to allocate EqData_dtype for UPD\n");
				 return EQCACHE_ERROR_NEW;
			    }
			    entry.data.data = new EqData();
			    if ( entry.data.data == null) {
			         System.out.println("daq_data_to_cache() Failed to allocate EqData for UPD\n");
				 return EQCACHE_ERROR_NEW;
			    }

			    data = entry.data.data;
			    data.init();
			    rec.entry.add( entry );

			} else {
			   data = entry.data.data;
			}

			entry.data.dtype = dtype;
			entry.data.devtype = devtype;

			// The value is stored with the block's own status and seconds rather than the
			// record's, under the cleaned property name.
			data.set( rec.event_number, upd.upd_ch_data, upd.upd_ch_status, upd.upd_ch_time.timeup, name, 0 );
			entry.data.data = data;

	    break;
	    }

	   // Normal spectra and ROI blocks: the EqData takes the structure type, and each sub-channel
	   // or region becomes one time-stamped spectrum. A BufferUnderflowException during decoding
	   // removes the entry.
	   case 1013:	{ /* *********** SLOW SPECTRA/ROIS **************/

	    	    data.set_type( strtype );
		    try {
		    // Types 24, 25 and 26 are ROI blocks handled in the else branch. All other types are
		    // sampled spectra split into sub-channels.
		    if  ( dtype != 24  &&
  			 dtype != 25  &&
  			 dtype != 26    )  {


		    // Number of sub-channels for this data type, as EventUtil reports it. Each sub-channel
		    // has pndata consecutive floats in pdata.
		    int nsubch = EventUtil.get_channel_number( dtype, null );
			
		    dSPECTRUM sp = new dSPECTRUM();
		    String comment;
		    comment = subhead.chname;
		    sp.comment = comment.getBytes();
		    sp.tm = new time_t(rec.time.timeup);
		    sp.status = rec.event_number;

	    	    float[] pdata = null;
		    int pndata=0;

		    // Each block type exposes a start, an increment, a per-channel length and the float
		    // data. A type not listed here leaves pdata null and pndata 0.
		    switch ( dtype ) {

		    case 6: {
	    	    	    ttf2_norm_bpm_block   bpm = new ttf2_norm_bpm_block();
			    bpm.fill( rentry.data.elementAt(0) );
		    	    sp.s_start = bpm.start;
		    	    sp.s_inc = bpm.inc;
	    		    pndata = bpm.ndata;
			    pdata = bpm.data;
			}
			break;

		    case 7:{
			    ttf2_norm_bpm_z_block bpmz = new ttf2_norm_bpm_z_block();
			    bpmz.fill( rentry.data.elementAt(0) );
		    	    sp.s_start = bpmz.start;
		    	    sp.s_inc = bpmz.inc;
	    		    pndata = bpmz.ndata;
			    pdata = bpmz.data;
			}
			break;

		    case 8: {
			    ttf2_norm_bpm_s_block bpms = new ttf2_norm_bpm_s_block();
			    bpms.fill( rentry.data.elementAt(0) );
		    	    sp.s_start = bpms.start;
		    	    sp.s_inc = bpms.inc;
	    		    pndata = bpms.ndata;
			    pdata = bpms.data;
			}
			break;

		    case 9: {
			    ttf2_norm_bpm_single_block single = new ttf2_norm_bpm_single_block();
			    	single.fill( rentry.data.elementAt(0) );
		    	    sp.s_start = single.start;
		    	    sp.s_inc = single.inc;
	    		    pndata = single.ndata;
			    pdata = single.data;
			}
			break;

		    case 10: {
			    ttf2_norm_bpm_toroid_block tor = new ttf2_norm_bpm_toroid_block();
			    tor.fill( rentry.data.elementAt(0) );
		    	    sp.s_start = tor.start;
		    	    sp.s_inc = tor.inc;
	    		    pndata = tor.ndata;
			    pdata = tor.data;
			}
			break;

		    case 11: {
	    	    	    ttf2_norm_rf_block rf = new ttf2_norm_rf_block();
			    rf.fill( rentry.data.elementAt(0) );
		    	    sp.s_start = rf.start;
		    	    sp.s_inc = rf.inc;
	    		    pndata = rf.ndata;
			    pdata = rf.data;
			}
			break;

		    case 14:
		    case 15:
		    case 20:
		    case 21:{
	    	    	    ttf2_ws_ws_block ws = new ttf2_ws_ws_block();
			    ws.fill( rentry.data.elementAt(0) );
		    	    sp.s_start = ws.start;
		    	    sp.s_inc = ws.inc;
	    		    pndata = ws.ndata;
			    pdata = ws.data;
			}
			break;

		    case 16: {
			    ttf2_norm_clpintl_block cpl = new ttf2_norm_clpintl_block();
			    cpl.fill( rentry.data.elementAt(0) );
		    	    sp.s_start = cpl.start;
		    	    sp.s_inc = cpl.inc;
	    		    pndata = cpl.ndata;
			    pdata = cpl.data;
			}
			break;

		    case 17:  {
	    	    	    ttf2_norm_gunintl_block gun = new ttf2_norm_gunintl_block();
			    gun.fill( rentry.data.elementAt(0) );
		    	    sp.s_start = gun.start;
		    	    sp.s_inc = gun.inc;
	    		    pndata = gun.ndata;
			    pdata = gun.data;
			}
			break;

		    case 18: {
			    ttf2_norm_mcp_block mcp = new ttf2_norm_mcp_block();
			    mcp.fill( rentry.data.elementAt(0) );
		    	    sp.s_start = mcp.start;
		    	    sp.s_inc = mcp.inc;
	    		    pndata = mcp.ndata;
			    pdata = mcp.data;
			}
			break;

		    case 19: {
			    ttf2_norm_phm_block phm = new ttf2_norm_phm_block();
			    phm.fill(rentry.data.elementAt(0) );
		    	    sp.s_start = phm.start;
		    	    sp.s_inc = phm.inc;
	    		    pndata = phm.ndata;
			    pdata = phm.data;
			}
			break;

		    }

	    	    if ( data != null ) {

	        	// Without channel parameters, every sub-channel is stored whole, and sub-channel i
	        	// is the slice starting at i * pndata. tmsec is the header's microseconds divided
	        	// by 1000. The event number is cast to short, which keeps the low 16 bits, so
	        	// 70000 becomes 4464.
	        	if ( chprm  == null )		{	//////////////REGULAR CASE ////////////////////
		 
			    float[] array = null;
			    for (int i=0;i<nsubch;i++) {
				if ( pndata != 0 )  array = new float[pndata];
				if ( array != null ) System.arraycopy( pdata,pndata*i,array,0,pndata);
				sp.d_spect_array = array;
			    	if (data.set_ts_spect(sp.tm, (short)(evh.time_low/1000), (short)sp.status, sp, i) == 0) System.out.println("daq_data_to_cache() problem with set_ts_spect()");

				}

	        	} else {

			 // CUT THE SPECTRUM !! start, length
			 int lpndata = pndata;
	    		 // lstart begins at the block's own start, truncated to int, and shift below is
	    		 // used directly as an offset into the float slice.
	    		 int lstart = (int)sp.s_start;
	    		 int linc = 1;

			// Cut parameters only narrow the spectrum: length can only shrink it, start can only
			// move forward, and inc can only grow beyond 1. Zero or negative parameters are
			// ignored.
			if (chprm.length > 0 && chprm.length < lpndata ) lpndata = chprm.length;
			if (chprm.start > 0  && chprm.start  > lstart  ) lstart  = chprm.start;
			if (chprm.inc > 0    && chprm.inc    > linc    ) linc    = chprm.inc;

			// Example: pndata 100, s_start 0, chprm start 10, length 20, inc 2. shift is 10 and
			// (100 - 10) / 2 = 45 is not below 20, so 20 points are taken from indexes 10, 12 and
			// so on up to 48 of each sub-channel, with s_start 10 and s_inc doubled.
			if (linc > 1) {

			   int shift = lstart - (int)sp.s_start;
			   if ( ((pndata - shift)/linc) < lpndata ) {
			     lpndata = Math.max( 0, (pndata - shift)/linc );
			   }
			   // the increment is scaled once for all subchannels
		    	   sp.s_inc  *= linc;
			   for (int i=0;i<nsubch;i++) {

			     float[] array = null;
	    		     if ( lpndata != 0 )  array = new float[lpndata];

			     // we actually need to cut the spectrum to specified limits
			     sp.s_start = lstart;
			     // Reads every linc-th float of sub-channel i, beginning shift floats into its
			     // slice.
			     for( int m=0;m<lpndata;m++ ) array[m] = pdata[pndata*i+shift+m*linc];
			     sp.d_spect_array = array;

		             if (data.set_ts_spect(sp.tm, (short)(evh.time_low/1000), (short)sp.status, sp, i) == 0) System.out.println("daq_data_to_cache() problem with set_ts_spect()");

			    }

			  } else {

			    // Without an increment the cut is a contiguous copy. With pndata 100, a start
			    // shifted by 10 and length 20, floats 10 to 29 of each sub-channel are kept, and a
			    // requested length above the remaining 90 is clipped to 90.
			    int shift =  lstart - (int)sp.s_start; 
			    if ( (pndata - shift) < lpndata ) {
			       lpndata = Math.max( 0, pndata - shift );
			    }

			    for (int i=0;i<nsubch;i++) {

				float[] array = null;
	    			if ( lpndata != 0 )  array = new float[lpndata];
				 // we actually need to cut the spectrum to specified limits
			    	sp.s_start = lstart;
			    	if ( array != null ) System.arraycopy( pdata,pndata*i+shift,array,0,lpndata);
			    	sp.d_spect_array = array;
		    		if (data.set_ts_spect(sp.tm, (short)(evh.time_low/1000), (short)sp.status, sp, i) == 0) System.out.println("daq_data_to_cache() problem with set_ts_spect()");

			    } 
			 }
			}

		    	entry.data.data  = data;
	    	    }
		     
		    } else { 		//    dtype 24, 25 or 26: ROIs

		    // ROI blocks give one spectrum per region, stored as sub-channels 0, 1 and 2 in region
		    // order, all with the record seconds and status.
		    dSPECTRUM sp = new dSPECTRUM();
		    String comment;
		    comment = subhead.chname;
		    sp.comment = comment.getBytes();
		    sp.tm = new time_t(rec.time.timeup);
		    sp.status = rec.event_number;

		    if ( dtype == 24 ) {

			    ttf2_image_roi1 roi1 = new ttf2_image_roi1(); 
			    roi1.fill( rentry.data.elementAt(0) );
		    	    sp.s_start = roi1.stat.start1;
		    	    sp.s_inc = roi1.stat.inc1;
                            sp.d_spect_array = roi1.stat.data1;
	    		   if (data.set_ts_spect(sp.tm, (short)(evh.time_low/1000), (short)sp.status, sp, 0) == 0) System.out.println("daq_data_to_cache() problem with set_ts_spect()");
		    } else {
		    // Two regions: region one is stored as sub-channel 0 and region two as sub-channel 1,
		    // with the same time and status.
		    if ( dtype == 25  ) {

			    ttf2_image_roi2 roi2 = new ttf2_image_roi2();
		    	    roi2.fill( rentry.data.elementAt(0) );
		    	    sp.s_start = roi2.stat.start1;
		    	    sp.s_inc = roi2.stat.inc1;
                            sp.d_spect_array = roi2.stat.data1;
	    		   if (data.set_ts_spect(sp.tm, (short)(evh.time_low/1000), (short)sp.status, sp, 0) == 0) System.out.println("daq_data_to_cache() problem with set_ts_spect()");
		    	    sp.s_start  = roi2.stat.start2;
		    	    sp.s_inc = roi2.stat.inc2;
                            sp.d_spect_array = roi2.stat.data2;
	    		   if (data.set_ts_spect(sp.tm, (short)(evh.time_low/1000), (short)sp.status, sp, 1) == 0) System.out.println("daq_data_to_cache() problem with set_ts_spect()");
		    } else {
		    // Type 26 is logged and its entry removed. The break leaves the structure switch, so
		    // nothing else is stored for this block.
		    if ( dtype == 26    )  {

			System.out.println("SOMETHING WEIRED with ROIS");
			RemEntry(rec, entry );
			break;
		    }

			    ttf2_image_roi3 roi3 = new ttf2_image_roi3();
		    	    roi3.fill( rentry.data.elementAt(0) );
		    	    sp.s_start = roi3.stat.start1;
		    	    sp.s_inc = roi3.stat.inc1;
                            sp.d_spect_array = roi3.stat.data1;
	    		    if (data.set_ts_spect(sp.tm, (short)(evh.time_low/1000), (short)sp.status, sp, 0) == 0) System.out.println("daq_data_to_cache() problem with set_ts_spect()");
		    	    sp.s_start  = roi3.stat.start2;
		    	    sp.s_inc = roi3.stat.inc2;
                            sp.d_spect_array = roi3.stat.data2;
	    		    if (data.set_ts_spect(sp.tm, (short)(evh.time_low/1000), (short)sp.status, sp, 1) == 0) System.out.println("daq_data_to_cache() problem with set_ts_spect()");
		    	    sp.s_start  = roi3.stat.start3;
		    	    sp.s_inc = roi3.stat.inc3;
                            sp.d_spect_array = roi3.stat.data3;
	    		    if (data.set_ts_spect(sp.tm, (short)(evh.time_low/1000), (short)sp.status, sp, 2) == 0) System.out.println("daq_data_to_cache() problem with set_ts_spect()");
		    }
		    }

		    entry.data.data  = data;
		    } // ROIs

		    } catch ( BufferUnderflowException e ) {
			System.out.println("daq_data_to_cache() Failed to get/fill spectrum, skipping : "+subhead.chname+"\n Reason: "+e.toString());
			// A short block drops the entry made for this channel, and decoding continues with the
			// next block.
			RemEntry( rec, entry );
		    }

	    break;
	    }

	    default:
	    break;
	    }

	} else {
    		System.out.println("daq_data_to_cache() UNKNOWN DATA STRUCTURE TYPE:"+dtype+" for  "+subhead.chname+", skipping\n");
	}
    }

    // Only a freshly made record is appended here. AddRecord clears its flags and evicts the
    // earliest record if the cache filled in the meantime.
    if ( new_rec )  AddRecord( rec );

return EQCACHE_OK;
}

  /**
   * Stuff DAQ data into cache class, if is is full - search for one compatible and erase it
   *
   * @param res - DAQ reader accumulated data.
   * @param how - how to cleanup in case if cache is full
   * @return 0 on success, a negative error code otherwise
   */
  public int daq_data_to_cache(Vector<ttf2_channel_entry_long_2010> res, int how, ttf2_daq_reader_2010 reader_2010) {
    // Same header choice as in the other reader format: the first non-slow block, or else the
    // first block.
    EventHeader evh = null;

    for (int i = 0; i < res.size(); i++) {
      if (!EventUtil.is_slow_event(res.elementAt(i).sbchdata.evhd.event_type)) {
        evh = new EventHeader();
        evh.copy(res.elementAt(i).sbchdata.evhd);
        break;
      }
    }
    if (evh == null) {
      if (res.size() == 0) {
        System.out.println("daq_data_to_cache(): empty or incorrect  input content");
        return EQCACHE_ERROR_WEIRD;
      }
      evh = new EventHeader();
      evh.copy(res.elementAt(0).sbchdata.evhd);
    }

    float[] pdata;
    int ndata, strtype;
    int pndata;
    int i, devtype, dtype;
    boolean new_rec = false;
    EqDataCacheRecord rec = null;

    if (evh.event_length < 0) {
      return EQCACHE_ERROR_WEIRD;
    }

    int num_blocks = res.size();
    if (num_blocks == 0) {
      System.out.println("daq_data_to_cache(): empty or incorrect  input content");
      return EQCACHE_ERROR_WEIRD;
    }

    // When full, the record picked by how is reused in place, keeping its entries and its
    // position. Only a fresh record is appended at the end.
    if (IsFull()) {
      rec = FindFirstRecord(how);
      if (rec == null) {
        System.out.println("daq_data_to_cache(): Failed to find first record in FULL cache !! ");
        return EQCACHE_ERROR_WEIRD;
      }
      // Null the record
      rec.time.set_time(0, 0);
      rec.event_number = 0;
    } else {
      rec = new EqDataCacheRecord();
      if (rec == null) {
        System.out.println("daq_data_to_cache(): Failed to allocate new record !! ");
        return EQCACHE_ERROR_NEW;
      }
      // we have to null first
      rec.entry.clear();

      rec.time.set_time(0, 0);
      rec.event_number = 0;

      new_rec = true;
    }

    rec.time.set_time(evh.time_up, evh.time_low);
    rec.event_number = evh.event_number;

    for (int l = 0; l < num_blocks; l++) {
      ttf2_channel_entry_long_2010 rentry = res.elementAt(l);

      EqDataCacheEntry entry = null;

      ChannelHeader2010 subhead = rentry.sbchdata.chhd;
      String rname = subhead.chname;

      ttf2_chan_prms chprm = null;
      daq_channel_entry chprms = null;
      if (reader_2010 != null && reader_2010.get_request().daq_chans != null) {
        for (int jj = 0; jj < reader_2010.get_request().daq_chans.size(); jj++) {
          chprms = reader_2010.get_request().daq_chans.elementAt(jj);
          if (chprms.name.startsWith(subhead.chname)) {
            chprm = chprms.prms;
            String nname = reader_2010.get_nickname(subhead.chname);
            if (nname != null && nname.length() != 0) rname = nname;
            break;
          }
        }
      }

      // Device type from the upper 16 bits, as in the other reader variant: 0x00030021 gives
      // devtype 3 and dtype 33.
      dtype = rentry.sbchdata.chhd.dtype;
      devtype = (dtype & 0xffff0000) >> 16;
      if (devtype == 0) {
        devtype = dtype;
      } else dtype = dtype & 0xffff;

      EqData data = null;

      // Update channels (33, 36, 37) are looked up by their property name further below
      if ((dtype != 33) &&
              (dtype != 36) &&
              (dtype != 37)) {
        entry = FindChannel(rec, subhead.chname);
        if (entry == null) {
          // Get new cache entry
          entry = new EqDataCacheEntry();
          if (entry == null) {
            System.out.println("daq_data_to_cache() Failed to allocate entry");
            return EQCACHE_ERROR_NEW;
          }
          entry.name = rname;

          // Get data portion
          entry.data = new EqDataDtype();
          if (entry.data == null) {
            System.out.println("daq_data_to_cache() Failed to allocate EqData_dtype");
            return EQCACHE_ERROR_NEW;
          }

          data = new EqData();
          if (data == null) {
            System.out.println("daq_data_to_cache() Failed to allocate EqData");
            return EQCACHE_ERROR_NEW;
          }

          // NULL it appropriately
          data.init();

          // Assign data type
          entry.data.dtype = dtype;
          entry.data.devtype = devtype;

          rec.entry.add(entry);
        } else {
          data = entry.data.data;
          // Assign data type
          entry.data.dtype = dtype;
          entry.data.devtype = devtype;
        }
      }

      EventUtil eu = new EventUtil();
      strtype = eu.get_data_structure_type(dtype);
      // Dispatches on the structure type; types EventUtil does not know are logged and skipped.
      if (strtype > 0) {
        switch (strtype) {
          // Normal spectra and ROIs, handled as in the other reader variant, except that the
          // sub-channel data length is checked against pdata before copying.
          case 1013: {
            int nsubch;

            data.set_type(strtype);
            try {
              // ROI types store each region as its own sub-channel, numbered 0 to 2 in region
              // order.
              if ((dtype == 24) ||
                      (dtype == 25) ||
                      (dtype == 26)) {
                dSPECTRUM sp = new dSPECTRUM();
                String comment;

                comment = subhead.chname;
                sp.comment = comment.getBytes();
                sp.tm = new time_t(rec.time.timeup);
                sp.status = rec.event_number;

                if (dtype == 24) {
                  ttf2_image_roi1 roi1 = new ttf2_image_roi1();
                  roi1.fill(rentry.data.elementAt(0));

                  sp.s_start = roi1.stat.start1;
                  sp.s_inc = roi1.stat.inc1;
                  sp.d_spect_array = roi1.stat.data1;

                  if (data.set_ts_spect(sp.tm, (short) (evh.time_low / 1000), (short) sp.status, sp, 0) == 0)
                    System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                } else if (dtype == 25) {
                  ttf2_image_roi2 roi2 = new ttf2_image_roi2();
                  roi2.fill(rentry.data.elementAt(0));

                  sp.s_start = roi2.stat.start1;
                  sp.s_inc = roi2.stat.inc1;
                  sp.d_spect_array = roi2.stat.data1;

                  if (data.set_ts_spect(sp.tm, (short) (evh.time_low / 1000), (short) sp.status, sp, 0) == 0)
                    System.out.println("daq_data_to_cache() problem with set_ts_spect()");

                  sp.s_start = roi2.stat.start2;
                  sp.s_inc = roi2.stat.inc2;
                  sp.d_spect_array = roi2.stat.data2;

                  if (data.set_ts_spect(sp.tm, (short) (evh.time_low / 1000), (short) sp.status, sp, 1) == 0)
                    System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                } else if (dtype == 26) {
                  ttf2_image_roi3 roi3 = new ttf2_image_roi3();
                  roi3.fill(rentry.data.elementAt(0));

                  sp.s_start = roi3.stat.start1;
                  sp.s_inc = roi3.stat.inc1;
                  sp.d_spect_array = roi3.stat.data1;

                  if (data.set_ts_spect(sp.tm, (short) (evh.time_low / 1000), (short) sp.status, sp, 0) == 0)
                    System.out.println("daq_data_to_cache() problem with set_ts_spect()");

                  sp.s_start = roi3.stat.start2;
                  sp.s_inc = roi3.stat.inc2;
                  sp.d_spect_array = roi3.stat.data2;
                  if (data.set_ts_spect(sp.tm, (short) (evh.time_low / 1000), (short) sp.status, sp, 1) == 0)
                    System.out.println("daq_data_to_cache() problem with set_ts_spect()");

                  sp.s_start = roi3.stat.start3;
                  sp.s_inc = roi3.stat.inc3;
                  sp.d_spect_array = roi3.stat.data3;

                  if (data.set_ts_spect(sp.tm, (short) (evh.time_low / 1000), (short) sp.status, sp, 2) == 0)
                    System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                } else {
                  System.out.println("SOMETHING WEIRED with ROIS");
                  RemEntry(rec, entry);
                  break;
                }
                entry.data.data = data;
              } else {
                // Extract number of sub-channels
                nsubch = EventUtil.get_channel_number(dtype, null);
                dSPECTRUM sp = new dSPECTRUM();
                String comment;

                comment = subhead.chname;
                sp.comment = comment.getBytes();
                sp.tm = new time_t(rec.time.timeup);
                sp.status = rec.event_number;
                pdata = null;
                pndata = 0;

                switch (dtype) {
                  case 6: {
                    ttf2_norm_bpm_block bpm = new ttf2_norm_bpm_block();
                    bpm.fill(rentry.data.elementAt(0));
                    sp.s_start = bpm.start;
                    sp.s_inc = bpm.inc;
                    pdata = bpm.data;
                    pndata = bpm.ndata;
                    break;
                  }
                  case 7: {
                    ttf2_norm_bpm_z_block bpmz = new ttf2_norm_bpm_z_block();
                    bpmz.fill(rentry.data.elementAt(0));
                    sp.s_start = bpmz.start;
                    sp.s_inc = bpmz.inc;
                    pdata = bpmz.data;
                    pndata = bpmz.ndata;
                    break;
                  }
                  case 8: {
                    ttf2_norm_bpm_s_block bpms = new ttf2_norm_bpm_s_block();
                    bpms.fill(rentry.data.elementAt(0));
                    sp.s_start = bpms.start;
                    sp.s_inc = bpms.inc;
                    pdata = bpms.data;
                    pndata = bpms.ndata;
                    break;
                  }
                  case 9: {
                    ttf2_norm_bpm_single_block single = new ttf2_norm_bpm_single_block();
                    single.fill(rentry.data.elementAt(0));
                    sp.s_start = single.start;
                    sp.s_inc = single.inc;
                    pdata = single.data;
                    pndata = single.ndata;
                    break;
                  }
                  case 10: {
                    ttf2_norm_bpm_toroid_block tor = new ttf2_norm_bpm_toroid_block();
                    tor.fill(rentry.data.elementAt(0));
                    sp.s_start = tor.start;
                    sp.s_inc = tor.inc;
                    pdata = tor.data;
                    pndata = tor.ndata;
                    break;
                  }
                  case 11: {
                    ttf2_norm_rf_block rf = new ttf2_norm_rf_block();
                    rf.fill(rentry.data.elementAt(0));
                    sp.s_start = rf.start;
                    sp.s_inc = rf.inc;
                    pdata = rf.data;
                    pndata = rf.ndata;
                    break;
                  }
                  case 14:
                  case 15:
                  case 20:
                  case 21: {
                    ttf2_ws_ws_block ws = new ttf2_ws_ws_block();
                    ws.fill(rentry.data.elementAt(0));
                    sp.s_start = ws.start;
                    sp.s_inc = ws.inc;
                    pdata = ws.data;
                    pndata = ws.ndata;
                    break;
                  }
                  case 16: {
                    ttf2_norm_clpintl_block cpl = new ttf2_norm_clpintl_block();
                    cpl.fill(rentry.data.elementAt(0));
                    sp.s_start = cpl.start;
                    sp.s_inc = cpl.inc;
                    pdata = cpl.data;
                    pndata = cpl.ndata;
                    break;
                  }
                  case 17: {
                    ttf2_norm_gunintl_block gun = new ttf2_norm_gunintl_block();
                    gun.fill(rentry.data.elementAt(0));
                    sp.s_start = gun.start;
                    sp.s_inc = gun.inc;
                    pdata = gun.data;
                    pndata = gun.ndata;
                    break;
                  }
                  case 18: {
                    ttf2_norm_mcp_block mcp = new ttf2_norm_mcp_block();
                    mcp.fill(rentry.data.elementAt(0));
                    sp.s_start = mcp.start;
                    sp.s_inc = mcp.inc;
                    pdata = mcp.data;
                    pndata = mcp.ndata;
                    break;
                  }
                  case 19: {
                    ttf2_norm_phm_block phm = new ttf2_norm_phm_block();
                    phm.fill(rentry.data.elementAt(0));
                    sp.s_start = phm.start;
                    sp.s_inc = phm.inc;
                    pdata = phm.data;
                    pndata = phm.ndata;
                    break;
                  }
                }

                if (data != null) {
                  // pdata must hold nsubch slices of pndata floats: 3 sub-channels of 100 need
                  // 300. Anything shorter, or a negative pndata, is treated as a short block and
                  // removes the entry.
                  if (pdata != null && (pndata < 0 || (long) pndata * nsubch > pdata.length))
                    throw new BufferUnderflowException();
                  if (chprm == null) {
                    for (i = 0; i < nsubch; i++) {
                      float[] array = new float[pndata];
                      // pdata holds nsubch consecutive blocks of pndata floats, so sub-channel i
                      // starts at i * pndata.
                      System.arraycopy(pdata, pndata * i, array, 0, pndata);

                      sp.d_spect_array = array;
                      if (data.set_ts_spect(sp.tm, (short) (evh.time_low / 1000), (short) sp.status, sp, i) == 0)
                        System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                    }
                  } else {
                    // Cut by channel parameters exactly as in the other reader variant: length
                    // shrinks the slice, start moves it forward, and inc samples every inc-th
                    // point and scales s_inc once.
                    int lpndata = pndata;
                    int lstart = (int) sp.s_start;
                    int linc = 1;
                    if (chprm.length > 0 && chprm.length < lpndata) lpndata = chprm.length;
                    if (chprm.start > 0 && chprm.start > lstart) lstart = chprm.start;
                    if (chprm.inc > 0 && chprm.inc > linc) linc = chprm.inc;
                    if (linc > 1) {
                      int shift = lstart - (int) sp.s_start;
                      if ((pndata - shift) / linc < lpndata) lpndata = Math.max(0, (pndata - shift) / linc);
                      // the increment is scaled once for all sub-channels
                      sp.s_inc *= linc;
                      for (i = 0; i < nsubch; i++) {
                        float[] array = null;
                        if (lpndata != 0) array = new float[lpndata];
                        sp.s_start = lstart;
                        for (int m = 0; m < lpndata; m++)
                          array[m] = pdata[i * pndata + shift + m * linc];

                        sp.d_spect_array = array;
                        if (data.set_ts_spect(sp.tm, (short) (evh.time_low / 1000), (short) sp.status, sp, i) == 0)
                          System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                      }
                    } else {
                      int shift = lstart - (int) sp.s_start;
                      if (pndata - shift < lpndata) lpndata = Math.max(0, pndata - shift);
                      for (i = 0; i < nsubch; i++) {
                        float[] array = null;
                        if (lpndata != 0) array = new float[lpndata];
                        sp.s_start = lstart;
                        if (array != null) System.arraycopy(pdata, i * pndata + shift, array, 0, lpndata);

                        sp.d_spect_array = array;
                        if (data.set_ts_spect(sp.tm, (short) (evh.time_low / 1000), (short) sp.status, sp, i) == 0)
                          System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                      }
                    }
                  }
                  entry.data.data = data;
                }
              }
            } catch (BufferUnderflowException e) {
              System.out.println("daq_data_to_cache() Failed to get/fill spectrum, skipping : " + subhead.chname + "\n Reason: " + e.toString());
              RemEntry(rec, entry);
              break;
            }
            break;
          }
          // Name-value block: up to TS_SPECTRUM_LENGTH items, stored at indexes 0 upward, each
          // named channel:item.
          case 16: {

            ttf2_name_value_block nvb;

            data.set_type(103);

            nvb = new ttf2_name_value_block();
            nvb.fill(rentry.data.elementAt(0));

            for (i = 0; i < nvb.ndata && i < TS_SPECTRUM_LENGTH; i++)
              data.set(rec.event_number, nvb.data[i].value, subhead.error,
                      rec.time.timeup, subhead.chname + ":" + new String(nvb.data[i].name), i);

            entry.data.data = data;

            break;
          }
          // Image blocks: dtype 13 derives a header from the fixed frame header, and dtype 27
          // copies the extended one. The reader nickname, if any, becomes the comment.
          case 22: {
            data.set_type(22);

            dIMAGE valp = new dIMAGE();
            valp.hdr = new dIMH();

            if (dtype == 13) {
              ttf2_image_block img = new ttf2_image_block();
              img.fill(rentry.data.elementAt(0));

              valp.hdr.width = img.fh.GET_WIDTH();
              valp.hdr.height = img.fh.GET_HEIGHT();
              valp.hdr.aoi_width = img.fh.GET_WIDTH();
              valp.hdr.aoi_height = img.fh.GET_HEIGHT();
              valp.hdr.x_start = img.fh.GET_XSTART();
              valp.hdr.y_start = img.fh.GET_YSTART();
              valp.hdr.bpp = img.fh.GET_BPP();
              valp.hdr.ebitpp = -1;
              valp.hdr.hbin = img.fh.GET_HBIN();
              valp.hdr.vbin = img.fh.GET_VBIN();
              if (valp.hdr.bpp != 3) {
                valp.hdr.source_format = 0;
                valp.hdr.image_format = 0;
              } else {
                valp.hdr.source_format = 1;
                valp.hdr.image_format = 1;
              }
              valp.hdr.frame = img.fh.frame;
              valp.hdr.event = img.fh.event_nm;
              valp.hdr.scale_x = -1.0F;
              valp.hdr.scale_y = -1.0F;
              valp.hdr.image_rotation = 0;
              valp.hdr.fspare2 = -1;
              valp.hdr.fspare3 = -1;
              valp.hdr.fspare4 = -1;
              valp.hdr.image_flags = 2;
              valp.hdr.ispare2 = -1;
              valp.hdr.ispare3 = -1;
              valp.hdr.ispare4 = -1;
              valp.hdr.length = img.fh.length;

              entry.data.data = data;
              valp.comment = rname.getBytes();

              data.set_image(img.data, valp.hdr.length, valp.hdr);
              data.set_image_comm(valp.comment);
            } else if (dtype == 27) {
              ttf2_image_ext_block img = new ttf2_image_ext_block();
              img.fill(rentry.data.elementAt(0));

              valp.hdr.width = img.fh.width;
              valp.hdr.height = img.fh.height;
              valp.hdr.aoi_width = img.fh.aoi_width;
              valp.hdr.aoi_height = img.fh.aoi_height;
              valp.hdr.x_start = img.fh.x_start;
              valp.hdr.y_start = img.fh.y_start;
              valp.hdr.bpp = img.fh.bpp;
              valp.hdr.ebitpp = img.fh.ebitpp;
              valp.hdr.hbin = img.fh.hbin;
              valp.hdr.vbin = img.fh.vbin;
              valp.hdr.source_format = img.fh.source_format;
              valp.hdr.image_format = img.fh.image_format;
              valp.hdr.frame = img.fh.frame;
              valp.hdr.event = img.fh.event;
              valp.hdr.scale_x = img.fh.scale_x;
              valp.hdr.scale_y = img.fh.scale_y;
              valp.hdr.image_rotation = img.fh.image_rotation;
              valp.hdr.fspare2 = img.fh.fspare2;
              valp.hdr.fspare3 = img.fh.fspare3;
              valp.hdr.fspare4 = img.fh.fspare4;
              valp.hdr.image_flags = img.fh.image_flags;
              valp.hdr.ispare2 = img.fh.ispare2;
              valp.hdr.ispare3 = img.fh.ispare3;
              valp.hdr.ispare4 = img.fh.ispare4;
              valp.hdr.length = img.fh.length;

              entry.data.data = data;
              valp.comment = rname.getBytes();

              data.set_image(img.data, valp.hdr.length, valp.hdr);
              data.set_image_comm(valp.comment);
            } else {
              System.out.println("Invalid IMAGE TYPE:" + dtype);
            }

            break;
          }
          // Update blocks in the 2010 layout. The three decoded types are exactly those the name
          // lookup above skipped, so their entries are created only here.
          case 103: {
            ttf2_upd_data_block_2010 upd = null;
            String name = null;

            if (dtype != 36 && dtype != 37 && dtype != 33) {
              // Any other type (35, or an old-format 1, 3, 4 or 5) is logged and skipped before any
              // entry is looked up or created.
              System.out.println("daq_data_to_cache() UNKNOWN DATA TYPE (slow):" + dtype + " for  " + subhead.chname + ", skipping\n");
              break;
            } else {
              upd = new ttf2_upd_data_block_2010();
              upd.fill(rentry.data.elementAt(0));
              // The channel name is the first token of the cleaned property string
              name = new String(upd.upd_prop).replaceAll("[^a-zA-Z0-9/_.]", " ").trim();
              name = name.split(" ")[0];
            }

            // Entries are found by the property-derived name, so several update blocks for one
            // property share one entry, and each call writes index 0.
            entry = FindChannel(rec, name);
            if (entry == null) {
              // Get new cache entry
              entry = new EqDataCacheEntry();
              if (entry == null) {
                System.out.println("daq_data_to_cache() Failed to allocate entry for UPD\n");
                return EQCACHE_ERROR_NEW;
              }
              entry.name = name;

              // Get data portion
              entry.data = new EqDataDtype();
              if (entry.data == null) {
                System.out.println("daq_data_to_cache() Failed to allocate EqData_dtype for UPD\n");
                return EQCACHE_ERROR_NEW;
              }

              entry.data.data = new EqData();
              if (entry.data.data == null) {
                System.out.println("daq_data_to_cache() Failed to allocate EqData for UPD\n");
                return EQCACHE_ERROR_NEW;
              }
              data = entry.data.data;

              // NULL it appropriately
              data.init();

              rec.entry.add(entry);
            } else {
              data = entry.data.data;
            }

            // Assign data type
            entry.data.dtype = dtype;
            entry.data.devtype = devtype;

            data.set(rec.event_number, upd.upd_ch_data, upd.upd_ch_status, upd.upd_ch_time.timeup, name, 0);
            entry.data.data = data;

            break;
          }
          // Generic spectra: each type's block gives a header dGSPECTRUM, per-sub-channel
          // statistics and the float data. Each sub-channel is stored with its index through
          // set_ts_gspect_no_copy.
          case 1015: {
            int nsubch;

            data.set_type(strtype);
            try {
              // Extract number of sub-channels
              nsubch = EventUtil.get_channel_number(dtype, null);

              dGSPECTRUM gsp = null;
              String comment;

              comment = subhead.chname;

              ttf2_spect_statistics_2010[] statistics = null;
              ndata = 0;

              int size_no_data = 0;

              pdata = null;
              ttf2_generic_spect_2012 gen_spect = null;

              switch (dtype) {
                // Type 28 carries its own channel list, and its channel count replaces the one
                // from EventUtil.
                case 28: {
                  gen_spect = new ttf2_generic_spect_2012();
                  gen_spect.fill(rentry.data.elementAt(0));

                  nsubch = gen_spect.number_of_channels;
                  break;
                }
                // Each numbered type fills a block of its own class and exposes the same five
                // things: size without data, per-channel length, statistics, header spectrum and
                // data.
                case 38: {
                  ttf2_norm_bpm_block_2010 bpm = new ttf2_norm_bpm_block_2010();
                  bpm.fill(rentry.data.elementAt(0));
                  size_no_data = bpm.my_size_no_data;

                  ndata = bpm.header.get_data_size();
                  statistics = bpm.statistics;
                  gsp = bpm.header.gs;
                  pdata = bpm.data;

                  break;
                }
                case 39: {
                  ttf2_norm_bpm_z_block_2010 bpmz = new ttf2_norm_bpm_z_block_2010();
                  bpmz.fill(rentry.data.elementAt(0));
                  size_no_data = bpmz.my_size_no_data;

                  ndata = bpmz.header.get_data_size();
                  statistics = bpmz.statistics;
                  gsp = bpmz.header.gs;
                  pdata = bpmz.data;
                  break;
                }
                case 40: {
                  ttf2_norm_bpm_s_block_2010 bpms = new ttf2_norm_bpm_s_block_2010();
                  bpms.fill(rentry.data.elementAt(0));
                  size_no_data = bpms.my_size_no_data;
                  ndata = bpms.header.get_data_size();
                  statistics = bpms.statistics;
                  gsp = bpms.header.gs;
                  pdata = bpms.data;
                  break;
                }
                case 41: {
                  ttf2_norm_1channel_block_2010 chan1 = new ttf2_norm_1channel_block_2010();
                  chan1.fill(rentry.data.elementAt(0));
                  size_no_data = chan1.my_size_no_data;
                  ndata = chan1.header.get_data_size();
                  statistics = chan1.statistics;
                  gsp = chan1.header.gs;
                  pdata = chan1.data;
                  break;
                }
                case 42: {
                  ttf2_norm_bpm_toroid_block_2010 tor = new ttf2_norm_bpm_toroid_block_2010();
                  tor.fill(rentry.data.elementAt(0));
                  size_no_data = tor.my_size_no_data;
                  ndata = tor.header.get_data_size();
                  statistics = tor.statistics;
                  gsp = tor.header.gs;
                  pdata = tor.data;
                  break;
                }
                case 43: {
                  ttf2_norm_rf_block_2010 rf = new ttf2_norm_rf_block_2010();
                  rf.fill(rentry.data.elementAt(0));
                  size_no_data = rf.my_size_no_data;
                  ndata = rf.header.get_data_size();
                  statistics = rf.statistics;
                  gsp = rf.header.gs;
                  pdata = rf.data;
                  break;
                }
                case 45: {
                  ttf2_norm_2channel_block_2010 chan2 = new ttf2_norm_2channel_block_2010();
                  chan2.fill(rentry.data.elementAt(0));
                  size_no_data = chan2.my_size_no_data;
                  ndata = chan2.header.get_data_size();
                  statistics = chan2.statistics;
                  gsp = chan2.header.gs;
                  pdata = chan2.data;
                  break;
                }
                case 46: {
                  ttf2_ws_ws_block_2010 ws = new ttf2_ws_ws_block_2010();
                  ws.fill(rentry.data.elementAt(0));
                  size_no_data = ws.my_size_no_data;
                  ndata = ws.header.get_data_size();
                  statistics = ws.statistics;
                  gsp = ws.header.gs;
                  pdata = ws.data;
                  break;
                }
                case 47: {
                  ttf2_norm_4channel_block_2010 chan4 = new ttf2_norm_4channel_block_2010();
                  chan4.fill(rentry.data.elementAt(0));
                  size_no_data = chan4.my_size_no_data;
                  ndata = chan4.header.get_data_size();
                  statistics = chan4.statistics;
                  gsp = chan4.header.gs;
                  pdata = chan4.data;
                  break;
                }
                case 48: {
                  ttf2_norm_cplintl_block_2010 cpl = new ttf2_norm_cplintl_block_2010();
                  cpl.fill(rentry.data.elementAt(0));
                  size_no_data = cpl.my_size_no_data;
                  ndata = cpl.header.get_data_size();
                  statistics = cpl.statistics;
                  gsp = cpl.header.gs;
                  pdata = cpl.data;
                  break;
                }
                case 49: {
                  ttf2_norm_gunintl_block_2010 gunintl = new ttf2_norm_gunintl_block_2010();
                  gunintl.fill(rentry.data.elementAt(0));
                  size_no_data = gunintl.my_size_no_data;
                  ndata = gunintl.header.get_data_size();
                  statistics = gunintl.statistics;
                  gsp = gunintl.header.gs;
                  pdata = gunintl.data;
                  break;
                }
                case 50: {
                  ttf2_norm_mcp_block_2010 mcp = new ttf2_norm_mcp_block_2010();
                  mcp.fill(rentry.data.elementAt(0));
                  size_no_data = mcp.my_size_no_data;
                  ndata = mcp.header.get_data_size();
                  statistics = mcp.statistics;
                  gsp = mcp.header.gs;
                  pdata = mcp.data;
                  break;
                }
                case 51: {
                  ttf2_norm_phm_block_2010 phm = new ttf2_norm_phm_block_2010();
                  phm.fill(rentry.data.elementAt(0));
                  size_no_data = phm.my_size_no_data;
                  ndata = phm.header.get_data_size();
                  statistics = phm.statistics;
                  gsp = phm.header.gs;
                  pdata = phm.data;
                  break;
                }
                case 52: {
                  ttf2_norm_6channel_block_2010 chan6 = new ttf2_norm_6channel_block_2010();
                  chan6.fill(rentry.data.elementAt(0));
                  size_no_data = chan6.my_size_no_data;
                  ndata = chan6.header.get_data_size();
                  statistics = chan6.statistics;
                  gsp = chan6.header.gs;
                  pdata = chan6.data;
                  break;
                }
                case 53: {
                  ttf2_norm_8channel_block_2010 chan8 = new ttf2_norm_8channel_block_2010();
                  chan8.fill(rentry.data.elementAt(0));
                  size_no_data = chan8.my_size_no_data;
                  ndata = chan8.header.get_data_size();
                  statistics = chan8.statistics;
                  gsp = chan8.header.gs;
                  pdata = chan8.data;
                  break;
                }
                case 60: {
                  ttf2_norm_3channel_block_2010 chan3 = new ttf2_norm_3channel_block_2010();
                  chan3.fill(rentry.data.elementAt(0));
                  size_no_data = chan3.my_size_no_data;
                  ndata = chan3.header.get_data_size();
                  statistics = chan3.statistics;
                  gsp = chan3.header.gs;
                  pdata = chan3.data;
                  break;
                }
                case 61: {
                  ttf2_norm_5channel_block_2010 chan5 = new ttf2_norm_5channel_block_2010();
                  chan5.fill(rentry.data.elementAt(0));
                  size_no_data = chan5.my_size_no_data;
                  ndata = chan5.header.get_data_size();
                  statistics = chan5.statistics;
                  gsp = chan5.header.gs;
                  pdata = chan5.data;
                  break;
                }
                case 62: {
                  ttf2_norm_7channel_block_2010 chan7 = new ttf2_norm_7channel_block_2010();
                  chan7.fill(rentry.data.elementAt(0));
                  size_no_data = chan7.my_size_no_data;
                  ndata = chan7.header.get_data_size();
                  statistics = chan7.statistics;
                  gsp = chan7.header.gs;
                  pdata = chan7.data;
                  break;
                }
              }

              // Bytes the channel header assigns to data: ldata minus the channel header and the
              // fixed part. For 2 sub-channels of 100 floats this should be 800. A mismatch is
              // only reported, and decoding continues.
              int data_len = subhead.ldata - ChannelHeader2010.size() - size_no_data;

              // For the fixed types, one header spectrum object is reused for every sub-channel,
              // each time with a new data array and with statistics taken from that sub-channel.
              if (dtype != 28) {
                gsp.comment = comment.getBytes();
                gsp.id = rec.event_number;
                gsp.tm = new time_t(rec.time.timeup);

                gsp.statistics = new float[24];
                gsp.timing_params = new int[8];

                if (data_len != ndata * nsubch * 4)
                  System.out.println(" Spectrum data incomplete, or incorrect data length in ChannelHeader: " +
                          "ldata:" + subhead.ldata + " subhead size: " + ChannelHeader2010.size() +
                          " ndata: " + ndata + " nsubch:" + nsubch);
                for (i = 0; i < nsubch; i++) {
                  // A missing data array ends the whole call with EQCACHE_ERROR_WEIRD, before the
                  // new record is added.
                  if (pdata == null || pdata.length < 0) return EQCACHE_ERROR_WEIRD;
                  // Sub-channel i needs floats up to (i + 1) * ndata, so with ndata 100 the third
                  // sub-channel needs 300.
                  if (ndata < 0 || (long) (i + 1) * ndata > pdata.length)
                    throw new BufferUnderflowException();
                  // Each sub-channel needs a statistics entry whose values cover the 24 statistics
                  // and the 8 timing parameters, 32 values in all.
                  if (statistics == null || i >= statistics.length || statistics[i] == null ||
                          statistics[i].val.length < gsp.statistics.length + gsp.timing_params.length)
                    throw new BufferUnderflowException();

                  float[] spa = new float[ndata];
                  System.arraycopy(pdata, i * ndata, spa, 0, ndata);

                  gsp.d_gspect_array = spa;

                  gsp.stat_mask = statistics[i].mask;

                  // The values after the statistics block are the timing parameters
                  assert(statistics[i].val.length >= gsp.statistics.length + gsp.timing_params.length);
                  // val[0..23] fill the statistics, and val[24..31] are cast to int as timing
                  // parameters, so a val[24] of 3.0 becomes 3.
                  System.arraycopy(statistics[i].val, 0, gsp.statistics, 0, gsp.statistics.length);
                  for (int tParamI = 0; tParamI < gsp.timing_params.length; tParamI++) {
                    gsp.timing_params[tParamI] = (int) statistics[i].val[tParamI + gsp.statistics.length];
                  }

                  if (data.set_ts_gspect_no_copy(gsp.tm, (short) (evh.time_low / 1000), (short) gsp.status, gsp, i) == 0)
                    System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                }
              } else {
                // Type 28: each channel brings its own header spectrum, and its data size in bytes
                // divided by 4 gives the float count. statistics[0] of the channel supplies up to
                // 32 statistics values, and the timing parameters stay zero.
                for (i = 0; i < nsubch; i++) {
                  if (i >= gen_spect.chans.size())
                    throw new BufferUnderflowException();
                  gsp = gen_spect.chans.elementAt(i).header.gs;
                  gsp.comment = comment.getBytes();
                  gsp.id = rec.event_number;
                  gsp.tm = new time_t(rec.time.timeup);

                  gsp.statistics = new float[32];
                  gsp.timing_params = new int[8];

                  int ndatags = gen_spect.get_size_data(i) / 4;
                  if (ndatags < 0 || ndatags > gen_spect.chans.get(i).data.length)
                    throw new BufferUnderflowException();
                  // A channel without statistics, or with more than 32 values, counts as a short
                  // block and removes the entry.
                  if (gen_spect.chans.get(i).statistics.length == 0 ||
                          gen_spect.chans.get(i).statistics[0].val.length > gsp.statistics.length)
                    throw new BufferUnderflowException();
                  float[] spa = new float[ndatags];
                  System.arraycopy(gen_spect.chans.get(i).data, 0, spa, 0, ndatags);

                  gsp.d_gspect_array = spa;

                  gsp.stat_mask = gen_spect.chans.get(i).statistics[0].mask;

                  System.arraycopy(gen_spect.chans.get(i).statistics[0].val, 0, gsp.statistics, 0,
                          gen_spect.chans.get(i).statistics[0].val.length);

                  if (data.set_ts_gspect_no_copy(gsp.tm, (short) (evh.time_low / 1000), (short) gsp.status, gsp, i) == 0)
                    System.out.println("daq_data_to_cache() problem with set_ts_spect() (gen_spect)");
                }
              }
              entry.data.data = data;
            } catch (BufferUnderflowException e) {
              System.out.println("daq_data_to_cache() Failed to get/fill spectrum, skipping : " + subhead.chname + "\n Reason: " + e.toString());
              RemEntry(rec, entry);
              break;
            }
            break;
          }
          default:
            break;
        }
      } else {
        System.out.println("daq_data_to_cache() UNKNOWN DATA STRUCTURE TYPE:" + dtype + " for  " + subhead.chname + ", skipping\n");
      }
    }

    // Appends only a fresh record; a reused record stays where it was.
    if (new_rec)
      AddRecord(rec);

    return EQCACHE_OK;
  }


    /**
     * Decodes an event byte array into cache records, one server block at a
     * time, filling channel entries according to their data type.
     *
     * All multi-byte values are read big-endian, which is the ByteBuffer default, and this holds
     * for the int, long, float, short and double views and for the wrapped arrays used for bulk
     * data. daq_data_to_cache returns 0 once every server block has been walked. It returns -4 when
     * the event or a header cannot be read, when a full cache gives no record to reuse, or when a
     * name-value channel is short. It returns -3 when an allocation check fails. TS_SPECTRUM_LENGTH
     * is public and not final, and it also caps the items read per name-value channel.
     */
    public int daq_data_to_cache(EventHeader evhd, byte[] buf, int how)
    {
        // The buffer position advances as each field is read, so the reads below must follow the
        // wire layout exactly. Eight-byte slots mark where the producer stored pointers, and they
        // are read and dropped.
        ByteBuffer buffer;
        EventHeader evh;
        int evh_size;
        int num_blocks;
        int[] dlens= null;
        byte[] bdata =null;
        ByteBuffer bbf = null;

        // A caller's header is used as is, and its bytes in buf are skipped; otherwise the header
        // is decoded from the start of buf.
        if(evhd!=null) evh = evhd;
        else evh = new EventHeader();
        
        evh_size = EventHeader.size();
        EqDataCacheRecord rec = null;
        boolean new_rec = false;
        
        try
        {
            // buf is copied into a freshly allocated buffer, so later changes to buf do not affect
            // decoding.
            buffer = ByteBuffer.allocate(buf.length);
            if(buffer==null)
                return EQCACHE_ERROR_WEIRD;
        
            buffer.put(buf);
            buffer.rewind();
            
            if(evhd==null)
            {                
                byte[] bevh = new byte[evh_size];
                buffer.get(bevh, 0, evh_size);
                evh.fill(bevh);
            }
            else
            {
                // Skipping past the end of buf raises IllegalArgumentException, which is handled
                // below like the other read failures.
                buffer.position(evh_size);
            }
        }
        catch(IllegalArgumentException e)
        {
            System.out.println("daq_data_to_cache(): Exception occured : " + e.toString());
            return EQCACHE_ERROR_WEIRD;            
        }
        catch(BufferOverflowException e)
        {
            System.out.println("daq_data_to_cache(): Couldn't initialize ByteBuffer : " + e.toString());
            return EQCACHE_ERROR_WEIRD;            
        }
        catch(BufferUnderflowException e)
        {
            System.out.println("daq_data_to_cache(): Couldn't initialize EventHeader from byte array : " + e.toString());
            return EQCACHE_ERROR_WEIRD;            
        }
        catch(IndexOutOfBoundsException e)
        {
            System.out.println("daq_data_to_cache(): Couldn't initialize EventHeader from byte array : " + e.toString());
            return EQCACHE_ERROR_WEIRD;            
        }
        
        // A negative event length rejects the event before any record is touched.
        if(evh.event_length < 0) return EQCACHE_ERROR_WEIRD;

        // Zero server blocks is an error. A negative count skips the loop and returns EQCACHE_OK
        // without adding anything.
        num_blocks = evh.num_svr_block; /* number of server blocks in an event */
        if(num_blocks ==0)
        {
            System.out.println("daq_data_to_cache(): empty or incorrect event byte array content");
            return EQCACHE_ERROR_WEIRD;
        }
        

        // Each server block becomes its own record with the event's time and number, so an event
        // of three blocks adds three records.
        for(int l=0; l<num_blocks; l++)
        {
            SBHeader_2010  sbh;
            ChannelHeader2010   subhead;
            EqDataCacheEntry entry = null;
            byte[] b;

            rec = null;
            // When full, the earliest record by how is taken out and reset. Its entries stay, so
            // channels of the same name are refilled in place.
            if(IsFull())  /* in worst case we overwrite the oldest record */
            {
                rec = FindFirstRecord(how);
                if(rec==null)
                {
                    System.out.println("daq_data_to_cache(): Failed to find first record in FULL cache !! ");
                    return EQCACHE_ERROR_WEIRD;
                }

                rec.time.set_time(0, 0);
                rec.event_number = 0;
                // It is taken out and added again at the end, so the cache stays in time order.
                RemRecord(rec);
                new_rec = true;
            }
            else
            {
                // new_rec is true on both branches, so every server block's record is appended by
                // AddRecord once its channels are read.
                rec = new EqDataCacheRecord();
                if(rec==null)
                {
                    System.out.println("daq_data_to_cache(): Failed to allocate new record !! ");
                    return EQCACHE_ERROR_NEW;
                }
                rec.entry.clear();
                rec.time.set_time(0, 0);
                rec.event_number = 0;
                new_rec = true;
            }
  
            /* filling record with event data */
            rec.time.set_time(evh.time_up,  evh.time_low);
            rec.event_number = evh.event_number;

            /* reading server block header ; we need number of */
            /* data blocks (channels in it) (nchan field) */
            sbh = new SBHeader_2010(); 
            // Server block header, whose nchan gives the channel count. fill returning true is
            // reported, but decoding goes on.
            b = new byte[SBHeader_2010.size()];
            
            try
            {
                buffer.get(b, 0, SBHeader_2010.size());
                if(sbh.fill(b))
                    System.out.println("Problem with filling server block header");                
                
            }
            catch(BufferUnderflowException e)
            {
                System.out.println("daq_data_to_cache(): Couldn't initialize SBHeader from byte array : " + e.toString());
                return EQCACHE_ERROR_WEIRD;            
            }
            catch(IndexOutOfBoundsException e)
            {
                System.out.println("daq_data_to_cache(): Couldn't initialize SBHeader from byte array : " + e.toString());
                return EQCACHE_ERROR_WEIRD;            
            }
            
            subhead = new ChannelHeader2010();
            b = new byte[ChannelHeader2010.size()];

            // Only event type 0 is decoded. Any other type prints a message and still appends the
            // record with whatever entries it holds.
            switch(evh.event_type)
            {
                case 0:
                {
                    int  dtype;     /* data type */
                    int devtype;   /* device type */
                    int strtype;   /* structure type of data */
                    EventUtil eu;   /* event util to be able to get structure type */
                    int next_subhead_position = 0;
                    
                    // nchan comes from the server block header just read. After the last channel
                    // the position is sought to its start plus ldata, where the next server block
                    // header is read, so what each case consumes matters for no channel.
                    for(int j=0; j<sbh.nchan; j++)   /* getting each channel's data */
                    {
                        // subhead is reused for every channel, so it is cleared before being
                        // refilled.
                        subhead.clear();
                        // From the second channel on, the position jumps to the start of the next
                        // channel, whatever amount of the previous channel was read.
                        if(next_subhead_position!=0) buffer.position(next_subhead_position);
                        // The first channel records where it starts, and each channel's ldata,
                        // header included, then moves this mark to the next channel. A channel
                        // starting at 100 with ldata 60 puts the next one at 160.
                        if(next_subhead_position==0) next_subhead_position = buffer.position();

                        /* filling channel subhead data */
                        buffer.get(b, 0, ChannelHeader2010.size());
                        subhead.fill(b);
                        
                        /* this position keeps adding each subhead length data portion */
                        next_subhead_position += subhead.ldata;
                                                
                        // Device type from the upper 16 bits, as in the reader variants.
                        dtype = subhead.dtype;
                        devtype = (dtype & ~0xffff) >> 16; /* device type */
                        if(devtype == 0)  devtype = dtype;
                        else dtype &= 0xffff;

                        EqData data = null;
                        // Update types 33, 36 and 37 create their entries later from the per-item
                        // names. All other types reuse or create an entry under the channel name.
                        if(dtype!=33 && dtype!=36 && dtype!=37)
                        {
                            entry = FindChannel(rec, subhead.chname);
                            if(entry==null)
                            {
                                /* if there is no such channel - allocate space for new */
                                /* entry and store it in record */
                                entry = new EqDataCacheEntry();
                                if(entry==null)
                                {
                                    System.out.println("daq_data_to_cache() Failed to allocate entry");
                                    return EQCACHE_ERROR_NEW;
                                }

                                entry.name = subhead.chname;

                                entry.data = new EqDataDtype();
                                if(entry.data==null)
                                {
                                    System.out.println("daq_data_to_cache() Failed to allocate EqData_dtype");
                                    return EQCACHE_ERROR_NEW;
                                }


                                data = new EqData();
                                if(data==null)
                                {
                                    System.out.println("daq_data_to_cache() Failed to allocate EqData");
                                    return EQCACHE_ERROR_NEW;
                                }
                                data.init();

                                entry.data.dtype = dtype;
                                entry.data.devtype = devtype;
                                rec.entry.add(entry);
                            }
                            else
                            {

                                data = entry.data.data;
                                entry.data.dtype = dtype;
                                entry.data.devtype = devtype;
                            }
                        }

                        eu = new EventUtil();
                        strtype = eu.get_data_structure_type(dtype); /* structure type */

                        // Unlike in the reader variants, structure type 0 is accepted here, for
                        // the client/server data block decoded field by field.
                        if(strtype>=0) /* known structure type */
                        {
                            switch(strtype)
                            {
                                case 0: /* client/server data block */
                                    
                                    /*
                                    reading in the EqDataBlock from event bytebuffer
                                    */
                                   try
                                   {   
                                        long value;
                                        int tp;
                                        // The EqData's block is filled in place. Its time starts
                                        // as the event seconds and its error as 0, and both may be
                                        // replaced below.
                                        EqDataBlock dpb = data.get_Block();

                                        dpb.tm.value = evh.time_up;
                                        dpb.error = 0;

                                        // The block's type comes first in the stream and is given
                                        // to set_type before the switch reads the block's data
                                        // selector.
                                        tp = buffer.getInt();
                                        data.set_type(tp);

                                        // A non-zero 8-byte time stamp replaces the event seconds,
                                        // truncated to int.
                                        value = buffer.getLong(); /* timestamp value */
                                        if(value!=0L)
                                            dpb.tm.value = (int) value;

                                        dpb.error = buffer.getInt();
                                        
                                        /* seven further header ints, read and skipped */
                                        value = buffer.getInt();
                                        value = buffer.getInt();
                                        value = buffer.getInt();
                                        value = buffer.getInt();
                                        value = buffer.getInt();
                                        value = buffer.getInt();
                                        value = buffer.getInt();
                                        // The body layout depends on the data selector. Fixed
                                        // fields come first, and variable-length arrays or strings
                                        // follow, each length checked against what remains.
                                        int slen = 0;
                                        
                                        switch (dpb.data_u.data_sel)
                                        {
                                        case 0: /*no data in the block*/
                                            break;
                                        case 1:
                                            dpb.data_u.d_int = buffer.getInt();
                                            break;
                                        case 2:
                                            dpb.data_u.d_float = buffer.getFloat();
                                            break;
                                        case 3:
                                        case 7:
                                            {
                                                dpb.data_u.d_text = new dTEXT();
                                                // Text types 3 and 7: a byte count, then that many
                                                // bytes, with no padding skipped.
                                                slen = checkedLength(buffer, buffer.getInt(), 1);
                                                dpb.data_u.d_text.d_text_array = new byte[slen];
                                                buffer.get(dpb.data_u.d_text.d_text_array, 0, slen);
                                                break;
                                            }
                                        case 4:
                                            dpb.data_u.d_bool = buffer.getInt();
                                            break;
                                        case 6:
                                            dpb.data_u.d_double = buffer.getDouble();
                                            break;
                                        case 12:
                                            dpb.data_u.d_tds = new dTDS();
                                            // Eight-byte times are cast to int throughout, and the
                                            // status is a single byte.
                                            dpb.data_u.d_tds.tm = new time_t((int) buffer.getLong());
                                            dpb.data_u.d_tds.data = buffer.getFloat();
                                            dpb.data_u.d_tds.status = new u_char();
                                            dpb.data_u.d_tds.status.value = buffer.get();
                                            break;
                                        case 13:
                                            dpb.data_u.d_xy = new dXY();
                                            dpb.data_u.d_xy.x_data = buffer.getFloat();
                                            dpb.data_u.d_xy.y_data = buffer.getFloat();                                            
                                            break;
                                        case 14:
                                            dpb.data_u.d_iiii = new dIIII();
                                            dpb.data_u.d_iiii.i1_data = buffer.getInt();
                                            dpb.data_u.d_iiii.i2_data = buffer.getInt();
                                            dpb.data_u.d_iiii.i3_data = buffer.getInt();
                                            dpb.data_u.d_iiii.i4_data = buffer.getInt();       
                                            break;
                                        case 15:
                                            dpb.data_u.d_ifff = new dIFFF();
                                            dpb.data_u.d_ifff.i1_data = buffer.getInt();
                                            dpb.data_u.d_ifff.f1_data = buffer.getFloat();
                                            dpb.data_u.d_ifff.f2_data = buffer.getFloat();
                                            dpb.data_u.d_ifff.f3_data = buffer.getFloat();     
                                            break;
                                        case 18:
                                            dpb.data_u.d_ttii = new dTTII();
                                            dpb.data_u.d_ttii.tm1 = new time_t((int)buffer.getLong());
                                            dpb.data_u.d_ttii.tm2 = new time_t((int)buffer.getLong());
                                            dpb.data_u.d_ttii.i1_data = buffer.getInt();
                                            dpb.data_u.d_ttii.i2_data = buffer.getInt();
                                            break;
                                        case 19:
                                            {
                                                dpb.data_u.d_spectrum = new dSPECTRUM();
                                                // Spectrum: comment length, pointer slot, time,
                                                // start, increment, status, float count and pointer
                                                // slot, then the comment bytes, slen % 4 skipped
                                                // bytes and the floats. For slen 6, 2 bytes are
                                                // skipped.
                                                slen = checkedLength(buffer, buffer.getInt(), 1);
                                                dpb.data_u.d_spectrum.comment = new byte[slen];
                                        
                                                long longdata = buffer.getLong(); // comment (pointer)
                                                dpb.data_u.d_spectrum.tm = new time_t((int)buffer.getLong());
                                                dpb.data_u.d_spectrum.s_start = buffer.getFloat();
                                                dpb.data_u.d_spectrum.s_inc = buffer.getFloat();
                                                dpb.data_u.d_spectrum.status = buffer.getInt();

                                                int dlen = checkedLength(buffer, buffer.getInt(), 4);
                                                longdata = buffer.getLong(); // d_spect_array
                                        
                                                buffer.get(dpb.data_u.d_spectrum.comment, 0, slen);
                                                ShiftBufferPosition(buffer, slen%4);
                                        
                                                bdata = new byte[dlen*4];
                                                buffer.get(bdata, 0, dlen*4);
                                                bbf = ByteBuffer.wrap(bdata);
                                                dpb.data_u.d_spectrum.d_spect_array = new float[dlen];
                                                bbf.asFloatBuffer().get(dpb.data_u.d_spectrum.d_spect_array);
                                                break;
                                            }
                                        case 20:
                                            {
                                                dpb.data_u.d_xml = new dXML();
                                                slen = checkedLength(buffer, buffer.getInt(), 1);
                                                dpb.data_u.d_xml.d_xml_array = new byte[slen];
                                                buffer.get(dpb.data_u.d_xml.d_xml_array, 0, slen);
                                                break;
                                            }
                                        case 22:
                                            {
                                                dpb.data_u.d_image = new dIMAGE();
                                                dpb.data_u.d_image.hdr = new dIMH();
                                                // Image: 25 header fields of 4 bytes, two 8-byte
                                                // times, status, comment length, pointer slot, data
                                                // length and pointer slot. Then come the comment,
                                                // comment_len % 4 skipped bytes and the image bytes,
                                                // which are kept in a ByteBuffer.
                                                dpb.data_u.d_image.hdr.width = buffer.getInt(); /* x size */
                                                dpb.data_u.d_image.hdr.height = buffer.getInt(); /* y size */
                                                dpb.data_u.d_image.hdr.aoi_width = buffer.getInt(); /* actual x size */
                                                dpb.data_u.d_image.hdr.aoi_height = buffer.getInt(); /* actual y size */
                                                dpb.data_u.d_image.hdr.x_start = buffer.getInt(); /* actual x start */
                                                dpb.data_u.d_image.hdr.y_start = buffer.getInt(); /* actual y start */
                                                dpb.data_u.d_image.hdr.bpp = buffer.getInt(); /* bit per pixel number */
                                                dpb.data_u.d_image.hdr.ebitpp = buffer.getInt(); /* effective bit per pixel */
                                                dpb.data_u.d_image.hdr.hbin = buffer.getInt(); /* binning in x direction */
                                                dpb.data_u.d_image.hdr.vbin = buffer.getInt(); /* binning in y direction */
                                                dpb.data_u.d_image.hdr.source_format = buffer.getInt(); /* source format */
                                                dpb.data_u.d_image.hdr.image_format = buffer.getInt(); /* image format */
                                                dpb.data_u.d_image.hdr.frame = buffer.getInt(); /* frame cycle number in the pulse train */
                                                dpb.data_u.d_image.hdr.event = buffer.getInt(); /* image counter */
                                                dpb.data_u.d_image.hdr.scale_x = buffer.getFloat(); /* scale factor in x direction */
                                                dpb.data_u.d_image.hdr.scale_y = buffer.getFloat(); /* scale factor in y direction */
                                                dpb.data_u.d_image.hdr.image_rotation = buffer.getFloat(); /* image rotation angle */
                                                dpb.data_u.d_image.hdr.fspare2 = buffer.getFloat(); /* spare float */
                                                dpb.data_u.d_image.hdr.fspare3 = buffer.getFloat(); /* spare float */
                                                dpb.data_u.d_image.hdr.fspare4 = buffer.getFloat(); /* spare float */
                                                dpb.data_u.d_image.hdr.image_flags = buffer.getInt(); /* image flags bits */
                                                dpb.data_u.d_image.hdr.ispare2 = buffer.getInt(); /* spare */
                                                dpb.data_u.d_image.hdr.ispare3 = buffer.getInt(); /* spare */
                                                dpb.data_u.d_image.hdr.ispare4 = buffer.getInt(); /* spare */
                                                dpb.data_u.d_image.hdr.length = buffer.getInt(); /* length of image */
                                                
                                                dpb.data_u.d_image.sec = new time_t((int)buffer.getLong()); /* time stamp, seconds */
                                                dpb.data_u.d_image.usec = new time_t((int)buffer.getLong()); /* time stamp, micro seconds */
                                                dpb.data_u.d_image.status = buffer.getInt();
                                                dpb.data_u.d_image.comment_len = checkedLength(buffer, buffer.getInt(), 1); /* comment length */
                                                long longdata = buffer.getLong(); //comment (pointer)
                                                int dlen = buffer.getInt();                                                
                                                longdata = buffer.getLong(); // image data (pointer)
                                                dpb.data_u.d_image.comment = new byte[dpb.data_u.d_image.comment_len];
                                                buffer.get(dpb.data_u.d_image.comment, 0, dpb.data_u.d_image.comment_len);
                                                ShiftBufferPosition(buffer, dpb.data_u.d_image.comment_len%4);

                                                // The image length is checked only here, after the
                                                // comment has been read.
                                                byte[] buff = new byte[checkedLength(buffer, dlen, 1)];
                                                buffer.get(buff, 0, dlen);
                                                bbf = ByteBuffer.wrap(buff);
                                                dpb.data_u.d_image.bbuf = bbf; // holds the image byte data
                                                break;
                                            }
                                        case 24:
                                            {
                                                dpb.data_u.d_gspectrum = new dGSPECTRUM();

                                                // Grouped spectrum: a fixed part that includes 24
                                                // statistics floats and 8 timing ints, then the
                                                // comment, padding skip and floats, as for the plain
                                                // spectrum.
                                                slen = checkedLength(buffer, buffer.getInt(), 1);
                                                dpb.data_u.d_gspectrum.comment = new byte[slen];
                                                long longdata = buffer.getLong(); // char* comment
                                                dpb.data_u.d_gspectrum.id = buffer.getInt(); // id
                                                dpb.data_u.d_gspectrum.tm = new time_t((int)buffer.getLong());
                                                dpb.data_u.d_gspectrum.s_start = buffer.getFloat();
                                                dpb.data_u.d_gspectrum.s_inc = buffer.getFloat();
                                                dpb.data_u.d_gspectrum.status = buffer.getInt();

                                                dpb.data_u.d_gspectrum.groups = buffer.getInt();
                                                dpb.data_u.d_gspectrum.group_size =  buffer.getInt();
                                                dpb.data_u.d_gspectrum.group_inc =  buffer.getFloat();
                                                dpb.data_u.d_gspectrum.stat_mask =  buffer.getInt();
                                        
                                                dpb.data_u.d_gspectrum.statistics = new float[24];
                                                for(int i=0; i < 24; i++)
                                                    dpb.data_u.d_gspectrum.statistics[i] = buffer.getFloat();
                           
                                                dpb.data_u.d_gspectrum.timing_params = new int[8];
                                                for(int i=0; i < 8; i++)
                                                    dpb.data_u.d_gspectrum.timing_params[i] = buffer.getInt();                                        
                                                                                    
                                                int dlen = checkedLength(buffer, buffer.getInt(), 4); // groups*group_size
                                                longdata = buffer.getLong(); // details

                                                buffer.get(dpb.data_u.d_gspectrum.comment, 0, slen);
                                                ShiftBufferPosition(buffer, slen%4);
                                        
                                                bdata = new byte[dlen*4];
                                                buffer.get(bdata, 0, dlen*4);
                                                bbf = ByteBuffer.wrap(bdata);
                                                dpb.data_u.d_gspectrum.d_gspect_array = new float[dlen];
                                                bbf.asFloatBuffer().get(dpb.data_u.d_gspectrum.d_gspect_array);
                                                break;
                                            }
                                        case 25:
                                            dpb.data_u.d_short = buffer.getShort();
                                            break;
                                        case 26:
                                            dpb.data_u.d_long = buffer.getLong();
                                            break;
                                        case 27:
                                            dpb.data_u.d_ushort = buffer.getShort();
                                            break;
                                        case 28:
                                            dpb.data_u.d_uint = buffer.getInt();
                                            break;
                                        case 29:
                                            dpb.data_u.d_ulong = buffer.getLong();
                                            break;
                                        case 100:
                                            {
                                                // Float array: a count, then that many floats, read
                                                // through a wrapped copy.
                                                int dlen = checkedLength(buffer, buffer.getInt(), 4);
                                                bdata = new byte[dlen*4];
                                                buffer.get(bdata, 0, dlen*4);
                                                bbf = ByteBuffer.wrap(bdata);
                                                dpb.data_u.d_float_array = new float[dlen];
                                                bbf.asFloatBuffer().get(dpb.data_u.d_float_array);
                                                break;
                                            }
                                        case 101:
                                            {
                                                // Each dTDS takes 16 bytes: an 8-byte time, a float,
                                                // a status byte and 3 padding bytes.
                                                int dlen = checkedLength(buffer, buffer.getInt(), 16);
                                                dpb.data_u.d_tds_array = new dTDS[dlen];
                                                for(int i=0; i<dlen; i++)
                                                {    
                                                    dpb.data_u.d_tds_array[i] = new dTDS();
                                                    dpb.data_u.d_tds_array[i].tm = new time_t((int)buffer.getLong());
                                                    dpb.data_u.d_tds_array[i].data = buffer.getFloat();
                                                    dpb.data_u.d_tds_array[i].status = new u_char();
                                                    dpb.data_u.d_tds_array[i].status.value = buffer.get();
                                                    ShiftBufferPosition(buffer,3); // need to shift to read the next
                                                }
                                                break;
                                            }
                                        case 102:
                                            {
                                                int dlen = buffer.getInt();                                            
                                                // Each point is two floats, 8 bytes in all.
                                                dpb.data_u.d_xy_array = new dXY[checkedLength(buffer, dlen, 8)];
                                            
                                                for(int i=0; i<dlen; i++)
                                                {    
                                                    dpb.data_u.d_xy_array[i] = new dXY();
                                                    dpb.data_u.d_xy_array[i].x_data = buffer.getFloat();
                                                    dpb.data_u.d_xy_array[i].y_data = buffer.getFloat();
                                                }
                                                break;
                                            }
                                        case 103:
                                            {
                                                // Each dUSTR header is 32 bytes: an int, two floats,
                                                // an 8-byte time, the string length and a pointer
                                                // slot. All headers come first, then the strings in
                                                // the same order.
                                                int dlen = checkedLength(buffer, buffer.getInt(), 32);
                                                dpb.data_u.d_ustr_array = new dUSTR[dlen];

                                                for(int i=0; i<dlen; i++)
                                                {
                                                    dpb.data_u.d_ustr_array[i] = new dUSTR();
                                                    dpb.data_u.d_ustr_array[i].i1_data = buffer.getInt();
                                                    dpb.data_u.d_ustr_array[i].f1_data = buffer.getFloat();
                                                    dpb.data_u.d_ustr_array[i].f2_data = buffer.getFloat();
                                                    dpb.data_u.d_ustr_array[i].tm = new time_t((int)buffer.getLong());
                                                    dpb.data_u.d_ustr_array[i].str_data = new byte[checkedLength(buffer, buffer.getInt(), 1)];
                                                    buffer.getLong();  // uchar*
                                                }
                                                // Second pass: each string is followed by length % 4
                                                // skipped bytes.
                                                for(int i=0; i<dlen; i++)
                                                {                                                    
                                                    buffer.get(dpb.data_u.d_ustr_array[i].str_data, 0, dpb.data_u.d_ustr_array[i].str_data.length);
                                                    ShiftBufferPosition(buffer, dpb.data_u.d_ustr_array[i].str_data.length%4);
                                                }
                                                break;
                                            }
                                        case 105:
                                        case 111:
                                           {                      
                                                // Int arrays 105 and 111 are read through an int
                                                // view that starts at the current position. The view
                                                // does not move the buffer, so the position is
                                                // advanced by hand afterwards.
                                                int dlen = checkedLength(buffer, buffer.getInt(), 4);
                                                int[] ibdata = new int[dlen];
                                                buffer.asIntBuffer().get(ibdata);
                                                buffer.position( buffer.position() + dlen*4 );
                                                dpb.data_u.d_int_array = ibdata;
                                                break;
                                            }
                                        case 106:
                                            {
                                                dpb.data_u.d_byte_struct = new dA_BYTE();
                                                dpb.data_u.d_byte_struct.x_dim = buffer.getInt();
                                                dpb.data_u.d_byte_struct.y_dim = buffer.getInt();
                                                dpb.data_u.d_byte_struct.x_offset = buffer.getInt();
                                                dpb.data_u.d_byte_struct.y_offset = buffer.getInt();
                                                dpb.data_u.d_byte_struct.option = buffer.getInt();

                                                // Byte structure: five ints, a length, a pointer
                                                // slot, then the bytes.
                                                int dlen = buffer.getInt();
                                                buffer.getLong(); //array_notused
                                                dpb.data_u.d_byte_struct.d_byte_array = new byte[checkedLength(buffer, dlen, 1)];
                                                buffer.get(dpb.data_u.d_byte_struct.d_byte_array, 0, dlen);
                                                break;
                                            }
                                        case 108:
                                            {
                                                // Each dXYZS header is 28 bytes: status, three
                                                // floats, string length and pointer slot. The
                                                // strings follow after all the headers.
                                                int dlen = checkedLength(buffer, buffer.getInt(), 28);
                                                dpb.data_u.d_xyzs_array = new dXYZS[dlen];

                                                for(int i=0; i<dlen; i++)
                                                {
                                                    dpb.data_u.d_xyzs_array[i] = new dXYZS();
                                                    dpb.data_u.d_xyzs_array[i].status = buffer.getInt();
                                                    dpb.data_u.d_xyzs_array[i].x = buffer.getFloat();
                                                    dpb.data_u.d_xyzs_array[i].y = buffer.getFloat();
                                                    dpb.data_u.d_xyzs_array[i].z = buffer.getFloat();
                                                    dpb.data_u.d_xyzs_array[i].loc = new byte[checkedLength(buffer, buffer.getInt(), 1)];
                                                    buffer.getLong();  // char* loc; pointer
                                                }
                                                for(int i=0; i<dlen; i++)
                                                {
                                                    buffer.get(dpb.data_u.d_xyzs_array[i].loc, 0, dpb.data_u.d_xyzs_array[i].loc.length);
                                                    ShiftBufferPosition(buffer, dpb.data_u.d_xyzs_array[i].loc.length%4);
                                                }
                                                break;
                                            }
                                        case 109:
                                            {
                                                dpb.data_u.d_mdaf = new dMDAF();
                                                slen = checkedLength(buffer, buffer.getInt(), 1);
                                                dpb.data_u.d_mdaf.comment = new byte[slen];                
                                                long longdata = buffer.getLong(); // char* comment
                                                dpb.data_u.d_mdaf.dimn = buffer.getInt(); // int  dimn;
                                                dpb.data_u.d_mdaf.dims = new int[6];
                                                for(int i=0; i<6; i++)
                                                    dpb.data_u.d_mdaf.dims[i] = buffer.getInt();
                                                // Multi-dimensional float array: comment length,
                                                // pointer slot, dimension count, six dimension
                                                // sizes, float count and pointer slot, then the
                                                // comment, padding skip and floats.
                                                int dlen = checkedLength(buffer, buffer.getInt(), 4);
                                                longdata = buffer.getLong(); // float* d_farray;
                           
                                                buffer.get(dpb.data_u.d_mdaf.comment, 0, slen);
                                                ShiftBufferPosition(buffer, slen%4);
                                                                
                                                bdata = new byte[dlen*4];
                                                buffer.get(bdata, 0, dlen*4);
                                                bbf = ByteBuffer.wrap(bdata);
                                                dpb.data_u.d_mdaf.d_farray = new float[dlen];
                                                bbf.asFloatBuffer().get(dpb.data_u.d_mdaf.d_farray);
                                                break;
                                            }
                                        case 110:
                                            {
                                                // Doubles, shorts, unsigned shorts, unsigned ints
                                                // and unsigned longs follow the same
                                                // count-then-values pattern through a wrapped copy.
                                                // Unsigned values are kept in Java's signed types of
                                                // the same width.
                                                int dlen = checkedLength(buffer, buffer.getInt(), 8);
                                                bdata = new byte[dlen*8];
                                                buffer.get(bdata, 0, dlen*8);
                                                bbf = ByteBuffer.wrap(bdata);
                                                dpb.data_u.d_double_array = new double[dlen];
                                                bbf.asDoubleBuffer().get(dpb.data_u.d_double_array);
                                                break;
                                            }
                                        case 113:
                                            {                                            
                                                int dlen = checkedLength(buffer, buffer.getInt(), 2);
                                                bdata = new byte[dlen*2];
                                                buffer.get(bdata, 0, dlen*2);
                                                bbf = ByteBuffer.wrap(bdata);
                                                dpb.data_u.d_short_array = new short[dlen];
                                                bbf.asShortBuffer().get(dpb.data_u.d_short_array);
                                                break;
                                            }
                                        case 114:
                                            {                      
                                                // Long array read through a long view, with the
                                                // position advanced by hand as for the int arrays.
                                                int dlen = checkedLength(buffer, buffer.getInt(), 8);
                                                long[] lbdata = new long[dlen];
                                                buffer.asLongBuffer().get(lbdata);
                                                buffer.position( buffer.position() + dlen*8);
                                                dpb.data_u.d_long_array = lbdata;
                                                break;
                                            }
                                        case 116:
                                            {
                                                int dlen = checkedLength(buffer, buffer.getInt(), 2);
                                                bdata = new byte[dlen*2];
                                                buffer.get(bdata, 0, dlen*2);
                                                bbf = ByteBuffer.wrap(bdata);
                                                dpb.data_u.d_ushort_array = new short[dlen];
                                                bbf.asShortBuffer().get(dpb.data_u.d_ushort_array);
                                                break;
                                            }
                                        case 117:
                                            {
                                                int dlen = checkedLength(buffer, buffer.getInt(), 4);
                                                bdata = new byte[dlen*4];
                                                buffer.get(bdata, 0, dlen*4);
                                                bbf = ByteBuffer.wrap(bdata);
                                                dpb.data_u.d_uint_array = new int[dlen];
                                                bbf.asIntBuffer().get(dpb.data_u.d_uint_array);
                                                break;
                                            }
                                        case 118:
                                            {
                                                int dlen = buffer.getInt();                                                
                                                dlen = checkedLength(buffer, dlen, 8);
                                                bdata = new byte[dlen*8];
                                                buffer.get(bdata, 0, dlen*8);
                                                bbf = ByteBuffer.wrap(bdata);
                                                dpb.data_u.d_ulong_array = new long[dlen];
                                                bbf.asLongBuffer().get(dpb.data_u.d_ulong_array);
                                                break;
                                            }
                                        case 120:
                                            {
                                                // Each thumbnail is 48 bytes: two doubles, four ints
                                                // and two doubles.
                                                int dlen = checkedLength(buffer, buffer.getInt(), 48);
                                                dpb.data_u.d_thumbnail_array = new dTHUMBNAIL[dlen];

                                                for(int i=0; i<dlen; i++)
                                                {
                                                    dpb.data_u.d_thumbnail_array[i] = new dTHUMBNAIL();
                                                    dpb.data_u.d_thumbnail_array[i].average = buffer.getDouble();
                                                    dpb.data_u.d_thumbnail_array[i].deviation = buffer.getDouble();
                                                    dpb.data_u.d_thumbnail_array[i].count = buffer.getInt();
                                                    dpb.data_u.d_thumbnail_array[i].time_sec_0 = buffer.getInt();
                                                    dpb.data_u.d_thumbnail_array[i].time_sec_min = buffer.getInt();
                                                    dpb.data_u.d_thumbnail_array[i].time_sec_max = buffer.getInt();
                                                    dpb.data_u.d_thumbnail_array[i].data_min = buffer.getDouble();
                                                    dpb.data_u.d_thumbnail_array[i].data_max = buffer.getDouble();
                                                }
                                                break;
                                            }
                                        case 1000:
                                        case 1001:
                                        case 1002:
                                        case 1003:
                                        case 1004:
                                        case 1005:
                                        case 1006:
                                        case 1007:
                                        case 1008:
                                        case 1009:
                                        case 1010:
                                        case 1014:
                                            // These types are only reported. continue goes
                                            // straight to the next channel, leaving this entry
                                            // without data assigned in this call.
                                            System.out.println("daq_data_to_cache(): Unsupported EqData type: "+dpb.data_u.data_sel+" "+subhead.chname);
                                            continue; /* failed to get data for this one, skip it */
                                        case 1013:
                                            {
                                                // Time-stamped spectra: each 52-byte header holds
                                                // seconds, milliseconds, status, comment length,
                                                // pointer slot, time, start, increment, status,
                                                // float count and pointer slot. Comments and floats
                                                // follow after all headers, and dlens carries the
                                                // counts between the two passes.
                                                int dlen = checkedLength(buffer, buffer.getInt(), 52);
                                                dpb.data_u.d_ts_spectrum_array = new dTS_SPECTRUM[dlen];
                                                dlens = new int[dlen]; // store length for later

                                                for(int i=0; i<dlen; i++)
                                                {
                                                    dpb.data_u.d_ts_spectrum_array[i] = new dTS_SPECTRUM();
                                                    dpb.data_u.d_ts_spectrum_array[i].sp = new dSPECTRUM();

                                                    dpb.data_u.d_ts_spectrum_array[i].tsec= buffer.getInt();
                                                    dpb.data_u.d_ts_spectrum_array[i].tmsec= buffer.getShort();
                                                    dpb.data_u.d_ts_spectrum_array[i].tstatus = buffer.getShort();                                                
                                                    dpb.data_u.d_ts_spectrum_array[i].sp.comment = new byte[checkedLength(buffer, buffer.getInt(), 1)]; // uchar*
                                                    long longdata = buffer.getLong(); // comment (pointer)
                                                    dpb.data_u.d_ts_spectrum_array[i].sp.tm = new time_t((int)buffer.getLong());
                                                    dpb.data_u.d_ts_spectrum_array[i].sp.s_start = buffer.getFloat();
                                                    dpb.data_u.d_ts_spectrum_array[i].sp.s_inc = buffer.getFloat();
                                                    dpb.data_u.d_ts_spectrum_array[i].sp.status = buffer.getInt();                                                
                                                    dlens[i] = checkedLength(buffer, buffer.getInt(), 4);
                                                    longdata = buffer.getLong(); // d_spect_array
                                                }
                                                for(int i=0; i<dlen; i++)
                                                {
                                                    buffer.get(dpb.data_u.d_ts_spectrum_array[i].sp.comment, 0, dpb.data_u.d_ts_spectrum_array[i].sp.comment.length);
                                                    ShiftBufferPosition(buffer, dpb.data_u.d_ts_spectrum_array[i].sp.comment.length%4);                                                       

                                                    bdata = new byte[dlens[i]*4];
                                                    buffer.get(bdata, 0, dlens[i]*4);
                                                    bbf = ByteBuffer.wrap(bdata);
                                                    dpb.data_u.d_ts_spectrum_array[i].sp.d_spect_array = new float[dlens[i]];
                                                    bbf.asFloatBuffer().get(dpb.data_u.d_ts_spectrum_array[i].sp.d_spect_array);
                                                }
                                                break;
                                            }
                                        case 1015:
                                            {
                                                // Time-stamped grouped spectra: 200-byte headers
                                                // that include 24 statistics and 8 timing values,
                                                // then, per item, the comment, padding skip and
                                                // floats.
                                                int dlen = buffer.getInt(); 
                                                dpb.data_u.d_ts_gspectrum_array = new dTS_GSPECTRUM[checkedLength(buffer, dlen, 200)];
                                                dlens = new int[dlen]; // store length for later

                                                for(int i=0; i<dlen; i++)
                                                {
                                                    dpb.data_u.d_ts_gspectrum_array[i] = new dTS_GSPECTRUM();
                                                    dpb.data_u.d_ts_gspectrum_array[i].hdr = new dTSH();
                                                    dpb.data_u.d_ts_gspectrum_array[i].val = new dGSPECTRUM();

                                                    dpb.data_u.d_ts_gspectrum_array[i].hdr.tsec= buffer.getInt();
                                                    dpb.data_u.d_ts_gspectrum_array[i].hdr.tmsec= buffer.getShort();
                                                    dpb.data_u.d_ts_gspectrum_array[i].hdr.status = buffer.getShort();
                                            
                                                    dpb.data_u.d_ts_gspectrum_array[i].val.comment = new byte[checkedLength(buffer, buffer.getInt(), 1)]; // uchar*

                                                    long longdata = buffer.getLong(); // comment (pointer)
                                                    dpb.data_u.d_ts_gspectrum_array[i].val.id = buffer.getInt(); // id
                                                    dpb.data_u.d_ts_gspectrum_array[i].val.tm = new time_t((int)buffer.getLong());
                                                    dpb.data_u.d_ts_gspectrum_array[i].val.s_start = buffer.getFloat();
                                                    dpb.data_u.d_ts_gspectrum_array[i].val.s_inc = buffer.getFloat();
                                                    dpb.data_u.d_ts_gspectrum_array[i].val.status = buffer.getInt();

                                                    dpb.data_u.d_ts_gspectrum_array[i].val.groups = buffer.getInt();
                                                    dpb.data_u.d_ts_gspectrum_array[i].val.group_size =  buffer.getInt();
                                                    dpb.data_u.d_ts_gspectrum_array[i].val.group_inc =  buffer.getFloat();
                                                    dpb.data_u.d_ts_gspectrum_array[i].val.stat_mask =  buffer.getInt();
                                        
                                                    dpb.data_u.d_ts_gspectrum_array[i].val.statistics = new float[24];
                                                    for(int k=0; k < 24; k++)
                                                        dpb.data_u.d_ts_gspectrum_array[i].val.statistics[k] = buffer.getFloat();
                           
                                                    dpb.data_u.d_ts_gspectrum_array[i].val.timing_params = new int[8];
                                                    for(int k=0; k < 8; k++)
                                                        dpb.data_u.d_ts_gspectrum_array[i].val.timing_params[k] = buffer.getInt();                                        
                                                                                        
                                                    dlens[i] = checkedLength(buffer, buffer.getInt(), 4); // groups*group_size
                                                    longdata = buffer.getLong(); // details
                                                }

                                                for(int i=0; i<dlen; i++)
                                                {
                                                    buffer.get(dpb.data_u.d_ts_gspectrum_array[i].val.comment, 0, dpb.data_u.d_ts_gspectrum_array[i].val.comment.length);
                                                    ShiftBufferPosition(buffer, dpb.data_u.d_ts_gspectrum_array[i].val.comment.length%4);                                                      
                                        
                                                    bdata = new byte[dlens[i]*4];
                                                    buffer.get(bdata, 0, dlens[i]*4);
                                                    bbf = ByteBuffer.wrap(bdata);
                                                    dpb.data_u.d_ts_gspectrum_array[i].val.d_gspect_array = new float[dlens[i]];
                                                    bbf.asFloatBuffer().get(dpb.data_u.d_ts_gspectrum_array[i].val.d_gspect_array);
                                                }                                            
                                                break;
                                            }
                                        case 1016:
                                            {
                                                // Key-value strings: a 12-byte header per item,
                                                // holding the length and a pointer slot, then the
                                                // strings.
                                                int dlen = checkedLength(buffer, buffer.getInt(), 12);
                                                dpb.data_u.d_keyval_array = new dKEYVAL[dlen];

                                                for(int i=0; i<dlen; i++)
                                                {
                                                    dpb.data_u.d_keyval_array[i] = new dKEYVAL();
                                                    dpb.data_u.d_keyval_array[i].val = new byte[checkedLength(buffer, buffer.getInt(), 1)];
                                                    buffer.getLong();  //char* val; pointer
                                                }
                                                for(int i=0; i<dlen; i++)
                                                {                                                
                                                    buffer.get(dpb.data_u.d_keyval_array[i].val, 0, dpb.data_u.d_keyval_array[i].val.length);
                                                    ShiftBufferPosition(buffer, dpb.data_u.d_keyval_array[i].val.length%4);
                                                }
                                                break;
                                            }
                                        default:
                                            // Unknown selectors skip the channel like the
                                            // unsupported ones.
                                            System.out.println("daq_data_to_cache(): Unknown EqData type: "+ dpb.data_u.data_sel+" "+subhead.chname);
                                            continue;
                                    }
                                }
                                catch(BufferUnderflowException e)
                                {
                                    System.out.println("daq_data_to_cache(): Couldn't fill EqData data for "+subhead.chname+" from byte array : " + e.toString());
                                    // A short block removes this channel's entry and leaves the
                                    // structure switch. The next channel is reached by position,
                                    // so the event continues.
                                    RemEntry(rec, entry);
                                    break;
                                }

                                /* so far so good, we ve created data object, now add it to entry */
                                entry.data.data = data;
                                break;

                                case 16: /*getting data struct  of type name_val*/
                                    {
                                        // Name-value block: id, 80-byte comment and item count,
                                        // then 84-byte items, each an 80-byte name and a float.
                                        // Only the first TS_SPECTRUM_LENGTH items are read.
                                        data.set_type(103);
                                        /* fill name-value block structure with data */
                                        ttf2_name_value_block nvb = new ttf2_name_value_block();
                                        ttf2_name_value_channel[] vn;

                                        try
                                        {
                                            nvb.id = buffer.getInt();
                                            buffer.get(nvb.comment, 0, 80);
                                            nvb.ndata = buffer.getInt();
                                            // Sized to the items actually read and at least 0, so
                                            // a negative count reads nothing.
                                            vn = new ttf2_name_value_channel[Math.max(0, Math.min(nvb.ndata, TS_SPECTRUM_LENGTH))];
                                            
                                            for(int i=0; i<nvb.ndata && i< TS_SPECTRUM_LENGTH; i++)
                                            {
                                                vn[i] = new ttf2_name_value_channel();
                                                buffer.get(vn[i].name, 0, 80);
                                                vn[i].value = buffer.getFloat();
                                            }
                                        }
                                        catch(BufferUnderflowException e)
                                        {
                                            System.out.println("daq_data_to_cache(): Couldn't fill name_val data for "+subhead.chname+" from byte array : " + e.toString());
                                            return EQCACHE_ERROR_WEIRD;            
                                        }

                                        // Each item goes to index jj, named channel:item. The name
                                        // keeps all 80 bytes, trailing zero bytes included.
                                        for(int jj=0; jj<nvb.ndata && jj< TS_SPECTRUM_LENGTH; jj++)
                                            data.set(rec.event_number,
                                                    vn[jj].value,
                                                    subhead.error,
                                                    rec.time.timeup,
                                                    subhead.chname+":"+new String(vn[jj].name),
                                                    jj);
                                        
                                        entry.data.data = data;
                                        break;                                        
                                    }

                                case 22:
                                    {                                   
                                        // Image with the same 25-field header as in the data
                                        // block, followed directly by length image bytes. The
                                        // stream has no comment, so the channel name is used
                                        // instead.
                                        data.set_type(22);
                                        dIMAGE valp = new dIMAGE();
                                        valp.hdr = new dIMH();

                                        byte[] ba;
                                        int ln;

                                        try
                                        {
                                            valp.hdr.width = buffer.getInt(); // x size 
                                            valp.hdr.height = buffer.getInt(); // y size 
                                            valp.hdr.aoi_width = buffer.getInt(); // actual x size 
                                            valp.hdr.aoi_height = buffer.getInt(); // actual y size 
                                            valp.hdr.x_start = buffer.getInt(); // actual x start 
                                            valp.hdr.y_start = buffer.getInt(); // actual y start 
                                            valp.hdr.bpp = buffer.getInt(); // bit per pixel number 
                                            valp.hdr.ebitpp = buffer.getInt(); // effective bit per pixel
                                            valp.hdr.hbin = buffer.getInt(); // binning in x direction 
                                            valp.hdr.vbin = buffer.getInt(); // binning in y direction 
                                            valp.hdr.source_format = buffer.getInt(); // source format 
                                            valp.hdr.image_format = buffer.getInt(); // image format 
                                            valp.hdr.frame = buffer.getInt(); // frame cycle number in the pulse train 
                                            valp.hdr.event = buffer.getInt(); // image counter 
                                            valp.hdr.scale_x = buffer.getFloat(); // scale factor in x direction  
                                            valp.hdr.scale_y = buffer.getFloat(); // scale factor in y direction 
                                            valp.hdr.image_rotation = buffer.getFloat(); // image rotation angle 
                                            valp.hdr.fspare2 = buffer.getFloat(); // spare float  
                                            valp.hdr.fspare3 = buffer.getFloat(); // spare float 
                                            valp.hdr.fspare4 = buffer.getFloat(); // spare float 
                                            valp.hdr.image_flags = buffer.getInt(); // image flags bits 
                                            valp.hdr.ispare2 = buffer.getInt(); // spare  
                                            valp.hdr.ispare3 = buffer.getInt(); // spare  
                                            valp.hdr.ispare4 = buffer.getInt(); // spare  
                                            valp.hdr.length = buffer.getInt(); // length of image

                                            ln = valp.hdr.length;
                                            ba = new byte[checkedLength(buffer, ln, 1)];
                                            buffer.get(ba, 0, ln);

                                            entry.data.data = data;
                                        }
                                        catch(Exception e) {
                                            // Any failure while reading the header or pixels
                                            // removes the entry.
                                            System.out.println("daq_data_to_cache() Failed to get image_ext parameters, skipping "+subhead.chname);
                                            RemEntry(rec, entry); /* failed, remove corrupted entry */
                                            break;                                          
                                        }                                                        
                                        
                                        valp.comment = subhead.chname.getBytes();
                                        data.set_image(ba, valp.hdr.length, valp.hdr);
                                        data.set_image_comm(valp.comment);
                                        break;
                                    }

                                case 103:
                                {
                                    int  nchan; /* number of channels */

                                    // Number of update items in this channel, as EventUtil reports
                                    // it. Zero removes the channel's entry, which for types 33, 36
                                    // and 37 is null and so changes nothing.
                                    nchan = eu.get_number_of_upd_channels_2010(subhead);
                                    if(nchan==0)
                                    {
                                        System.out.println("daq_data_to_cache() Failed to get number of UPD channels\n");
                                        RemEntry(rec, entry);
                                        break;
                                    }

                                    time_stamp tm = new time_stamp();
                                    byte[] bname = new byte[256];

                                    // Each 272-byte item is a 256-byte name, status, seconds,
                                    // microseconds and a float value. It becomes its own entry,
                                    // named by the first token of the cleaned name.
                                    for(int jj =0; jj<nchan; jj++)
                                    {
                                        for(int kkk=0; kkk<bname.length; kkk++)
                                            bname[kkk] = 0;
                                            
                                        buffer.get(bname, 0, 256);
                                        int status = buffer.getInt();
                                        tm.timeup = buffer.getInt();
                                        tm.timelow = buffer.getInt();
                                        float fd = buffer.getFloat();

                                        // Characters other than letters, digits, '/', '_' and '.',
                                        // including the zero padding, become spaces before the
                                        // first token is taken.
                                        String name = new String(bname);
                                        name = name.replaceAll("[^a-zA-Z0-9/_.]", " ").trim();
                                        name = name.split(" ")[0];
                                            
                                        /* entering each UPD channel as a separate channel in record */
                                        entry = FindChannel(rec, name);
                                        if(entry==null)
                                        {
                                            entry = new EqDataCacheEntry();
                                            if(entry==null)
                                            {
                                                System.out.println("daq_data_to_cache() Failed to allocate entry for UPD\n");
                                                return EQCACHE_ERROR_NEW;
                                            }
                                            entry.name = name;

                                            entry.data = new EqDataDtype();
                                            if(entry.data==null)
                                            {
                                                System.out.println("daq_data_to_cache() Failed to allocate EqData_dtype for UPD\n");
                                                return EQCACHE_ERROR_NEW;
                                            }

                                            entry.data.data = new EqData();
                                            if(entry.data.data==null)
                                            {
                                                System.out.println("daq_data_to_cache() Failed to allocate EqData for UPD\n");
                                                return EQCACHE_ERROR_NEW;
                                            }


                                            data = entry.data.data;
                                            data.init();
                                            rec.entry.add(entry);
                                        }
                                        else
                                            data = entry.data.data;

                                        entry.data.dtype = dtype;
                                        entry.data.devtype = devtype;

                                        data.set(rec.event_number,
                                                fd,
                                                status,
                                                tm.timeup,
                                                name,
                                                0);

                                        entry.data.data = data;
                                    }
                                    break;
                                }

                                case 1013:                                
                                    // ROI and normal spectra in the 2010 layout, read straight
                                    // from the buffer.
                                    data.set_type(strtype);


                                try
                                {
                                /* *** structure for normal spectra with 2010 data format */

                                dSPECTRUM sp; //spectrum    
                                            

                                if((dtype==24)
                                    ||(dtype==25)
                                    ||(dtype==26))
                                {
                                    /*
                                    For the waterfall mode
                                    data in the block.
                                    */

                                    sp = new dSPECTRUM();
                                    String comment;

                                    comment = subhead.chname;
                                    sp.comment = comment.getBytes();
                                    
                                    sp.tm = new time_t(rec.time.timeup);
                                    sp.status = rec.event_number;

                                    /*
                                    getting data ROI parameters
                                    but don't copy them anywhere...
                                    */
                                    ttf2_image_roi_param roi_param = new ttf2_image_roi_param();

                                    // The ROI parameters, 76 bytes, are read only to move past
                                    // them.
                                    roi_param.w = buffer.getInt();
                                    roi_param.h = buffer.getInt();
                                    roi_param.bpp = buffer.getInt();
                                    roi_param.flag = buffer.getInt();
                                    roi_param.x0 = buffer.getInt();
                                    roi_param.y0 = buffer.getInt();
                                    roi_param.hs = buffer.getInt();
                                    roi_param.vs = buffer.getInt();
                                    roi_param.angle = buffer.getFloat();
                                    roi_param.cw = buffer.getInt();
                                    roi_param.cs = buffer.getInt();
                                    for(int i=0; i< 8; i++)
                                        roi_param.prm[i] = buffer.getFloat();

                                    // Each region's statistics take 80 bytes: 12 values and 8
                                    // parameters. After all statistics come the start, increment
                                    // and count of each region, then the regions' floats in order.
                                    if(dtype==24) /* one ROI */
                                    {
                                        ttf2_image_roi1 roi1 = new ttf2_image_roi1();                                        

                                        roi1.stat.stat1.mean = buffer.getFloat();
                                        roi1.stat.stat1.max = buffer.getFloat();
                                        roi1.stat.stat1.cofm = buffer.getFloat();
                                        roi1.stat.stat1.sig = buffer.getFloat();
                                        roi1.stat.stat1.pv.i1_data = buffer.getInt();
                                        roi1.stat.stat1.pv.f1_data = buffer.getFloat();
                                        roi1.stat.stat1.pv.f2_data = buffer.getFloat();
                                        roi1.stat.stat1.pv.f3_data = buffer.getFloat();
                                        roi1.stat.stat1.ps.i1_data = buffer.getInt();
                                        roi1.stat.stat1.ps.f1_data = buffer.getFloat();
                                        roi1.stat.stat1.ps.f2_data = buffer.getFloat();                        
                                        roi1.stat.stat1.ps.f3_data = buffer.getFloat();

                                        for(int i=0; i<8; i++)
                                            roi1.stat.stat1.prm[i] = buffer.getFloat();

                                        roi1.stat.start1 = buffer.getFloat();
                                        roi1.stat.inc1 = buffer.getFloat();
                                        // init_data runs once ndata1 is known and before data1 is
                                        // filled.
                                        roi1.stat.ndata1  = checkedLength(buffer, buffer.getInt(), 4);
                                        roi1.stat.init_data();

                                        /*
                                        reading the spectrum itself
                                        */
                                        for(int i=0; i<roi1.stat.ndata1; i++)
                                            roi1.stat.data1[i] = buffer.getFloat();

                                        sp.s_start = roi1.stat.start1;
                                        sp.s_inc = roi1.stat.inc1;
                                        sp.d_spect_array = roi1.stat.data1;

                                        if(data.set_ts_spect(sp.tm,
                                                   (short) (evh.time_low/1000),
                                                   (short) sp.status,
                                                   sp,
                                                   0)==0) /* subchannel */
                                            System.out.println("daq_data_to_cache() problem with set_ts_spect()");

                                    }
                                    else if(dtype==25) /* two ROIs */
                                    {
                                        ttf2_image_roi2 roi2 = new ttf2_image_roi2();


                                        /* read first and second rois */
                                        roi2.stat.stat1.mean = buffer.getFloat();
                                        roi2.stat.stat1.max = buffer.getFloat();
                                        roi2.stat.stat1.cofm = buffer.getFloat();
                                        roi2.stat.stat1.sig = buffer.getFloat();
                                        roi2.stat.stat1.pv.i1_data = buffer.getInt();
                                        roi2.stat.stat1.pv.f1_data = buffer.getFloat();
                                        roi2.stat.stat1.pv.f2_data = buffer.getFloat();
                                        roi2.stat.stat1.pv.f3_data = buffer.getFloat();
                                        roi2.stat.stat1.ps.i1_data = buffer.getInt();
                                        roi2.stat.stat1.ps.f1_data = buffer.getFloat();
                                        roi2.stat.stat1.ps.f2_data = buffer.getFloat();                        
                                        roi2.stat.stat1.ps.f3_data = buffer.getFloat();

                                        for(int i=0; i<8; i++)
                                            roi2.stat.stat1.prm[i] = buffer.getFloat();

                                        roi2.stat.stat2.mean = buffer.getFloat();
                                        roi2.stat.stat2.max = buffer.getFloat();
                                        roi2.stat.stat2.cofm = buffer.getFloat();
                                        roi2.stat.stat2.sig = buffer.getFloat();
                                        roi2.stat.stat2.pv.i1_data = buffer.getInt();
                                        roi2.stat.stat2.pv.f1_data = buffer.getFloat();
                                        roi2.stat.stat2.pv.f2_data = buffer.getFloat();
                                        roi2.stat.stat2.pv.f3_data = buffer.getFloat();
                                        roi2.stat.stat2.ps.i1_data = buffer.getInt();
                                        roi2.stat.stat2.ps.f1_data = buffer.getFloat();
                                        roi2.stat.stat2.ps.f2_data = buffer.getFloat();                        
                                        roi2.stat.stat2.ps.f3_data = buffer.getFloat();

                                        for(int i=0; i<8; i++)
                                            roi2.stat.stat2.prm[i] = buffer.getFloat();

                                        roi2.stat.start1 = buffer.getFloat(); /* start */
                                        roi2.stat.inc1 = buffer.getFloat(); /* step */

                                        roi2.stat.ndata1 = checkedLength(buffer, buffer.getInt(), 4); /* number of data */
                                        roi2.stat.init_data(0);
                                                
                                        roi2.stat.start2 = buffer.getFloat(); /* start */
                                        roi2.stat.inc2 = buffer.getFloat(); /* step */

                                        roi2.stat.ndata2 = checkedLength(buffer, buffer.getInt(), 4); /* number of data */
                                        roi2.stat.init_data(1);

                                        for(int i=0; i<roi2.stat.ndata1; i++)
                                            roi2.stat.data1[i] = buffer.getFloat();
                                        
                                        for(int i=0; i<roi2.stat.ndata2; i++)
                                            roi2.stat.data2[i] = buffer.getFloat();

                                        sp.s_start = roi2.stat.start1;
                                        sp.s_inc = roi2.stat.inc1;
                                        sp.d_spect_array = roi2.stat.data1;

                                        if(data.set_ts_spect(sp.tm,
                                                   (short) (evh.time_low/1000),
                                                   (short) sp.status,
                                                   sp,
                                                   0)==0) /* subchannel */
                                            System.out.println("daq_data_to_cache() problem with set_ts_spect()");

                                        sp.s_start = roi2.stat.start2;
                                        sp.s_inc = roi2.stat.inc2;
                                        sp.d_spect_array = roi2.stat.data2;

                                        if(data.set_ts_spect(sp.tm,
                                               (short) (evh.time_low/1000),
                                               (short) sp.status,
                                               sp,
                                               1)==0) /* subchannel */
                                            System.out.println("daq_data_to_cache() problem with set_ts_spect()");

                                   }
                                    else if(dtype==26)
                                    {
                                        // Type 26 is reported, and its entry is removed.
                                        System.out.println("SOMETHING WEIRED with ROIS");
                                        RemEntry(rec, entry); /* removing created record */   
                                        break;
                                    }
                                    else /* three ROIs */
                                    {
                                        ttf2_image_roi3 roi3 = new ttf2_image_roi3();


                                        /* read first and second rois */
                                        roi3.stat.stat1.mean = buffer.getFloat();
                                        roi3.stat.stat1.max = buffer.getFloat();
                                        roi3.stat.stat1.cofm = buffer.getFloat();
                                        roi3.stat.stat1.sig = buffer.getFloat();
                                        roi3.stat.stat1.pv.i1_data = buffer.getInt();
                                        roi3.stat.stat1.pv.f1_data = buffer.getFloat();
                                        roi3.stat.stat1.pv.f2_data = buffer.getFloat();
                                        roi3.stat.stat1.pv.f3_data = buffer.getFloat();
                                        roi3.stat.stat1.ps.i1_data = buffer.getInt();
                                        roi3.stat.stat1.ps.f1_data = buffer.getFloat();
                                        roi3.stat.stat1.ps.f2_data = buffer.getFloat();                        
                                        roi3.stat.stat1.ps.f3_data = buffer.getFloat();

                                        for(int i=0; i<8; i++)
                                            roi3.stat.stat1.prm[i] = buffer.getFloat();

                                        roi3.stat.stat2.mean = buffer.getFloat();
                                        roi3.stat.stat2.max = buffer.getFloat();
                                        roi3.stat.stat2.cofm = buffer.getFloat();
                                        roi3.stat.stat2.sig = buffer.getFloat();
                                        roi3.stat.stat2.pv.i1_data = buffer.getInt();
                                        roi3.stat.stat2.pv.f1_data = buffer.getFloat();
                                        roi3.stat.stat2.pv.f2_data = buffer.getFloat();
                                        roi3.stat.stat2.pv.f3_data = buffer.getFloat();
                                        roi3.stat.stat2.ps.i1_data = buffer.getInt();
                                        roi3.stat.stat2.ps.f1_data = buffer.getFloat();
                                        roi3.stat.stat2.ps.f2_data = buffer.getFloat();                        
                                        roi3.stat.stat2.ps.f3_data = buffer.getFloat();

                                        for(int i=0; i<8; i++)
                                            roi3.stat.stat2.prm[i] = buffer.getFloat();

                                        /* read third roi */

                                        roi3.stat.stat3.mean = buffer.getFloat();
                                        roi3.stat.stat3.max = buffer.getFloat();
                                        roi3.stat.stat3.cofm = buffer.getFloat();
                                        roi3.stat.stat3.sig = buffer.getFloat();
                                        roi3.stat.stat3.pv.i1_data = buffer.getInt();
                                        roi3.stat.stat3.pv.f1_data = buffer.getFloat();
                                        roi3.stat.stat3.pv.f2_data = buffer.getFloat();
                                        roi3.stat.stat3.pv.f3_data = buffer.getFloat();
                                        roi3.stat.stat3.ps.i1_data = buffer.getInt();
                                        roi3.stat.stat3.ps.f1_data = buffer.getFloat();
                                        roi3.stat.stat3.ps.f2_data = buffer.getFloat();                        
                                        roi3.stat.stat3.ps.f3_data = buffer.getFloat();

                                        for(int i=0; i<8; i++)
                                            roi3.stat.stat3.prm[i] = buffer.getFloat();

                                        roi3.stat.start1 = buffer.getFloat(); /* start */
                                        roi3.stat.inc1 = buffer.getFloat(); /* step */

                                        roi3.stat.ndata1 = checkedLength(buffer, buffer.getInt(), 4); /* number of data */
                                        roi3.stat.init_data(0);
                                                
                                        roi3.stat.start2 = buffer.getFloat(); /* start */
                                        roi3.stat.inc2 = buffer.getFloat(); /* step */

                                        roi3.stat.ndata2 = checkedLength(buffer, buffer.getInt(), 4); /* number of data */
                                        roi3.stat.init_data(1);
                                                                                
                                        roi3.stat.start3 = buffer.getFloat(); /* start */
                                        roi3.stat.inc3 = buffer.getFloat(); /* step */

                                        roi3.stat.ndata3 = checkedLength(buffer, buffer.getInt(), 4); /* number of data */
                                        roi3.stat.init_data(2);

                                        for(int i=0; i<roi3.stat.ndata1; i++)
                                            roi3.stat.data1[i] = buffer.getFloat();
                                        
                                        for(int i=0; i<roi3.stat.ndata2; i++)
                                            roi3.stat.data2[i] = buffer.getFloat();

                                        for(int i=0; i<roi3.stat.ndata3; i++)
                                            roi3.stat.data3[i] = buffer.getFloat();

                                        sp.s_start = roi3.stat.start1;
                                        sp.s_inc = roi3.stat.inc1;
                                        sp.d_spect_array = roi3.stat.data1;

                                        if(data.set_ts_spect(sp.tm,
                                               (short) (evh.time_low/1000),
                                               (short) sp.status,
                                               sp,
                                               0)==0) /* subchannel */
                                            System.out.println("daq_data_to_cache() problem with set_ts_spect()");

                                        sp.s_start = roi3.stat.start2;
                                        sp.s_inc = roi3.stat.inc2;
                                        sp.d_spect_array = roi3.stat.data2;

                                        if(data.set_ts_spect(sp.tm,
                                               (short) (evh.time_low/1000),
                                               (short) sp.status,
                                               sp,
                                               1)==0) /* subchannel */
                                            System.out.println("daq_data_to_cache() problem with set_ts_spect()");

                                        sp.s_start = roi3.stat.start3;
                                        sp.s_inc = roi3.stat.inc3;
                                        sp.d_spect_array = roi3.stat.data3;

                                        if(data.set_ts_spect(sp.tm,
                                               (short)(evh.time_low/1000),
                                               (short) sp.status,
                                               sp,
                                               2)==0) /* subchannel */
                                            System.out.println("daq_data_to_cache() problem with set_ts_spect()");

                                   } /* rois */

                                   entry.data.data = data;
                                   break; /* *** DONE with all waterfall modes ***  */

                               }
                                else { /* "normal" spectra */
                                    int  nsubch; /* number of subchannels */
                                    nsubch = EventUtil.get_channel_number(dtype, null);

                                    sp = new dSPECTRUM();
                                    String comment;
                                    float  mean = 0.0F;
                                    int    ndata=0;
                                
                                    // Normal spectrum: start and increment, then a fixed part that
                                    // depends on the type, then the float count and nsubch runs of
                                    // that many floats.
                                    sp.s_start = buffer.getFloat();                                
                                    sp.s_inc = buffer.getFloat();

                                
                                    comment = subhead.chname;
                                    sp.comment = comment.getBytes();
                                
                                    sp.tm = new time_t(rec.time.timeup);
                                    sp.status = rec.event_number;

                                    int size_no_data = 0;
                                    switch(dtype)
                                    {
                                        case 6: /* bpm normal */
                                        {
                                            ttf2_bpm_channel bpm = new ttf2_bpm_channel();                                            
                                            
                                            bpm.X = buffer.getFloat();
                                            bpm.Y = buffer.getFloat();
                                            // size_no_data totals the fixed part so that the
                                            // length check below can compare against ldata.
                                            size_no_data = spectr_block.get_size_nodata()
                                                            + ttf2_bpm_channel.get_size_nodata();                                                    
                                        }
                                        break;

                                        case 7: /* bpm Z */
                                        {
                                            ttf2_bpm_z_channel bpmz = new ttf2_bpm_z_channel();                                                        

                                            bpmz.X = buffer.getFloat();
                                            bpmz.Y = buffer.getFloat();
                                            bpmz.I = buffer.getFloat();
                                            bpmz.Q = buffer.getFloat();
                                            size_no_data = spectr_block.get_size_nodata()
                                                            + ttf2_bpm_z_channel.get_size_nodata();
                                        }
                                        break;
                                        case 8: /* bpm S */
                                        {
                                            ttf2_bpm_s_channel bpms = new ttf2_bpm_s_channel();                                                        

                                            bpms.X = buffer.getFloat();
                                            bpms.Y = buffer.getFloat();
                                            bpms.C = buffer.getFloat();
                                            size_no_data = spectr_block.get_size_nodata()
                                                            + ttf2_bpm_s_channel.get_size_nodata();
                                        }
                                        break;
                                        case 9:
                                        case 10:
                                            mean = buffer.getFloat();
                                            // Types 9 and 10 carry one mean float, and their fixed
                                            // part counts as 16 bytes.
                                            size_no_data = 16;
                                        break;

                                        case 11: /* rf */
                                        {
                                            ttf2_rf_channel bpmrf = new ttf2_rf_channel();                                                            

                                            bpmrf.I = buffer.getFloat();
                                            bpmrf.Q = buffer.getFloat();
                                            size_no_data = spectr_block.get_size_nodata() +
                                                    ttf2_rf_channel.get_size_nodata();                                                                                                                                                 
                                        }
                                        break;

                                         case 14:
                                         case 15:
                                         case 20:
                                         case 21: /* wire scanner */
                                         {
                                            ttf2_ws_channel ws = new ttf2_ws_channel();
                                            
                                            ws.X = buffer.getFloat();
                                            ws.V = buffer.getFloat();
                                            size_no_data = spectr_block.get_size_nodata()+
                                                           ttf2_ws_channel.get_size_nodata();

                                         }
                                         break;

                                        case 16:
                                         {
                                            ttf2_clpintl_channel clp = new ttf2_clpintl_channel();

                                            clp.PM = buffer.getFloat();
                                            clp.e_minus1 = buffer.getFloat();
                                            clp.e_minus2 = buffer.getFloat();
                                            clp.e_minus3 = buffer.getFloat();                                                                            
                                            size_no_data = spectr_block.get_size_nodata() +
                                                           ttf2_clpintl_channel.get_size_nodata();
                                         }
                                         break;
                                         case 17:
                                         {
                                             ttf2_gunintl_channel gun = new ttf2_gunintl_channel();
                                                

                                             gun.f1 = buffer.getFloat();
                                             gun.f2 = buffer.getFloat();
                                             gun.f3 = buffer.getFloat();
                                             gun.f4 = buffer.getFloat();
                                             gun.f5 = buffer.getFloat();
                                             gun.f6 = buffer.getFloat();    
                                             gun.f7 = buffer.getFloat();
                                             gun.f8 = buffer.getFloat();    
                                             size_no_data = spectr_block.get_size_nodata() +
                                                            ttf2_gunintl_channel.get_size_nodata();
                                         }
                                         break;
                                         case 18:
                                         {
                                            ttf2_mcp_channel mcp = new ttf2_mcp_channel(); 

                                            mcp.mcp1 = buffer.getFloat();
                                            mcp.mcp2 = buffer.getFloat();
                                            mcp.mcp3 = buffer.getFloat();
                                            mcp.mcp4 = buffer.getFloat();
                                            mcp.phd1 = buffer.getFloat();
                                            mcp.phd2 = buffer.getFloat();
                                            mcp.mcp5 = buffer.getFloat();
                                            mcp.mcp6 = buffer.getFloat();                                   
                                            size_no_data = spectr_block.get_size_nodata() +
                                                           ttf2_mcp_channel.get_size_nodata();
                                         }
                                         break;
                                         case 19:
                                         {
                                            ttf2_phm_channel phm = new ttf2_phm_channel();

                                            phm.I = buffer.getFloat();
                                            phm.Q = buffer.getFloat();                                                        
                                            size_no_data = spectr_block.get_size_nodata() +
                                                           ttf2_phm_channel.get_size_nodata();
                                         }
                                         break;
                                         default:
                                         break;
                                    }

                                    // Checked against the remaining bytes for one sub-channel.
                                    // Reads for later sub-channels raise BufferUnderflowException
                                    // when the data runs short, and that removes the entry.
                                    ndata = checkedLength(buffer, buffer.getInt(), 4);

                                    // Expected ldata is header + fixed part + ndata * nsubch * 4,
                                    // so 2 sub-channels of 100 floats give an 800-byte data part.
                                    // A mismatch is reported, and decoding continues.
                                    int data_len = subhead.ldata - (ChannelHeader2010.size() + size_no_data);
                                    if(data_len != ndata * nsubch * 4)
                                       System.out.println("Spectrum data incomplete, or incorrect data length in ChannelHeader: ldata:" + subhead.ldata + " subhead size: " + ChannelHeader2010.size() + " ndata: " +  ndata + " nsubch:" +  nsubch);

                                    /* n-different subchannels */
                                    for(int i=0; i<nsubch; i++) 
                                    {
                                        // The float view starts at the current position and does
                                        // not move the buffer, so the position is advanced by
                                        // ndata * 4 after each sub-channel.
                                        float[] spa = new float[ndata];
                                        buffer.asFloatBuffer().get(spa);
                                        buffer.position( buffer.position() + spa.length*4 );

                                        if(spa.length!=0)
                                        {
                                            sp.d_spect_array = spa;
                                            if(data.set_ts_spect_no_copy(sp.tm,
                                                   (short) (evh.time_low/1000),
                                                   (short) sp.status,
                                                   sp,
                                                   i)==0) /* subchannel */
                                                System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                                        }
                                        else /* no points in the spectrum */
                                        {
                                            sp.d_spect_array = spa;
                                            if(data.set_ts_spect_no_copy(sp.tm,
                                                   (short)(evh.time_low/1000),
                                                   (short) sp.status,
                                                   sp,
                                                   i)==0) /* subchannel */
                                                System.out.println("daq_data_to_cache() problem with set_ts_spect()");
                                        }
                                    }
                                    
                                    entry.data.data = data;
                                    break; /* *** normal spectra ** */
                                }
                            }
                            catch(BufferUnderflowException e)
                            {
                                System.out.println("daq_data_to_cache() Failed to get/fill spectrum, skipping : "
                                                    +subhead.chname+"\n Reason: "+e.toString());
                                RemEntry(rec, entry); /* removing created record */
                                break;
                            }

                        case 1015:
                            // Generic spectra in the 2010 layout: fill_nodata reads the fixed
                            // header and statistics, then ndata floats are read per sub-channel.
                            data.set_type(strtype);


                            try
                            {
                                /* 2010 GSPECTR structure */
                                int  nsubch; /* number of subchannels */

                                nsubch = EventUtil.get_channel_number(dtype, null);

                                dGSPECTRUM  gsp =null;
                                String comment;
                                comment = subhead.chname;
                                ttf2_spect_statistics_2010[] statistics = null;
                                int    ndata=0;
                                int size_no_data = 0;

                                ttf2_generic_spect_2012 gen_spect = null;

                                switch(dtype)
                                {
                                case 28: /* generic waterfall */
                                    {
                                        // Type 28: the whole channel body after the header is
                                        // handed to the generic spectrum parser, which sets the
                                        // channel count.
                                        b = new byte[checkedLength(buffer, subhead.ldata - ChannelHeader2010.size(), 1)];
                                        buffer.get(b, 0, b.length);
                                        gen_spect = new ttf2_generic_spect_2012();
                                        gen_spect.fill(b);
                                        nsubch = gen_spect.number_of_channels;
                                    }
                                    break;
                                case 38: /* bpm normal*/
                                    {
                                        ttf2_norm_bpm_block_2010 bpm = new ttf2_norm_bpm_block_2010();
                                        // fill_nodata reads from the same buffer, so the floats
                                        // read below follow its fixed part.
                                        bpm.fill_nodata(buffer);

                                        size_no_data = ttf2_norm_bpm_block_2010.my_size_no_data;
                                        ndata = bpm.header.get_data_size();
                                        statistics = bpm.statistics;
                                        gsp = bpm.header.gs;
                                    }
                                    break;
                                case 39: /* bpm z */
                                {                                            
                                    ttf2_norm_bpm_z_block_2010 bpmz = new ttf2_norm_bpm_z_block_2010();
                                    bpmz.fill_nodata(buffer);
                                    size_no_data = ttf2_norm_bpm_z_block_2010.my_size_no_data;
                                    ndata = bpmz.header.get_data_size();
                                    statistics = bpmz.statistics;
                                    gsp = bpmz.header.gs;
                                }
                                break;
                                case 40: /* bpm s */
                                {
                                    ttf2_norm_bpm_s_block_2010 bpms = new ttf2_norm_bpm_s_block_2010();                                                        
                                    bpms.fill_nodata(buffer);
                                    size_no_data = ttf2_norm_bpm_s_block_2010.my_size_no_data;
                                    ndata = bpms.header.get_data_size();
                                    statistics = bpms.statistics;
                                    gsp = bpms.header.gs;
                                }
                                break;
                                case 41: /* 1channel normal */
                                    {
                                        ttf2_norm_1channel_block_2010 chan1 = new ttf2_norm_1channel_block_2010();
                                        chan1.fill_nodata(buffer);
                                        size_no_data = ttf2_norm_1channel_block_2010.my_size_no_data;
                                        ndata = chan1.header.get_data_size();
                                        statistics = chan1.statistics;
                                        gsp = chan1.header.gs;
                                    }
                                    break;
                                case 42: /* bpm toroid */
                                {
                                    ttf2_norm_bpm_toroid_block_2010 tor = new ttf2_norm_bpm_toroid_block_2010();
                                    tor.fill_nodata(buffer);
                                    size_no_data = ttf2_norm_bpm_toroid_block_2010.my_size_no_data;
                                    ndata = tor.header.get_data_size();
                                    statistics = tor.statistics;
                                    gsp = tor.header.gs;
                                }
                                break;
                                case 43: /* rf */
                                {
                                        ttf2_norm_rf_block_2010 rf = new ttf2_norm_rf_block_2010();
                                        rf.fill_nodata(buffer);
                                        size_no_data = ttf2_norm_rf_block_2010.my_size_no_data;
                                        ndata = rf.header.get_data_size();
                                        statistics = rf.statistics;
                                        gsp = rf.header.gs;
                                }
                                break;
                                case 45: /* 2channel normal */
                                {
                                    ttf2_norm_2channel_block_2010 chan2 = new ttf2_norm_2channel_block_2010();
                                    chan2.fill_nodata(buffer);
                                    size_no_data = ttf2_norm_2channel_block_2010.my_size_no_data;
                                    ndata = chan2.header.get_data_size();
                                    statistics = chan2.statistics;
                                    gsp = chan2.header.gs;
                                }
                                break;
                                case 46: /* wire scanner */
                                {
                                        ttf2_ws_ws_block_2010 ws = new ttf2_ws_ws_block_2010();
                                        ws.fill_nodata(buffer);
                                        size_no_data = ttf2_ws_ws_block_2010.my_size_no_data;
                                        ndata = ws.header.get_data_size();
                                        statistics = ws.statistics;
                                        gsp = ws.header.gs;
                                }
                                break;
                                case 47: /* 4channel normal */
                                {
                                    ttf2_norm_4channel_block_2010 chan4 = new ttf2_norm_4channel_block_2010();
                                    chan4.fill_nodata(buffer);
                                    size_no_data = ttf2_norm_4channel_block_2010.my_size_no_data;
                                    ndata = chan4.header.get_data_size();
                                    statistics = chan4.statistics;
                                    gsp = chan4.header.gs;
                                }
                                break;
                                case 48: /* cpl intlock */
                                {
                                        ttf2_norm_cplintl_block_2010 cpl = new ttf2_norm_cplintl_block_2010();
                                        cpl.fill_nodata(buffer);
                                        size_no_data = ttf2_norm_cplintl_block_2010.my_size_no_data;
                                        ndata = cpl.header.get_data_size();
                                        statistics = cpl.statistics;
                                        gsp = cpl.header.gs;
                                }
                                break;
                                case 49: /* gun intlock */
                                {
                                        ttf2_norm_gunintl_block_2010 gunintl = new ttf2_norm_gunintl_block_2010();
                                        gunintl.fill_nodata(buffer);
                                        size_no_data = ttf2_norm_gunintl_block_2010.my_size_no_data;
                                        ndata = gunintl.header.get_data_size();
                                        statistics = gunintl.statistics;
                                        gsp = gunintl.header.gs;
                                }
                                break;
                                case 50: /* mcp */
                                {
                                    ttf2_norm_mcp_block_2010 mcp = new ttf2_norm_mcp_block_2010();
                                    mcp.fill_nodata(buffer);
                                    size_no_data = ttf2_norm_mcp_block_2010.my_size_no_data;
                                    ndata = mcp.header.get_data_size();
                                    statistics = mcp.statistics;
                                    gsp = mcp.header.gs;
                                }
                                break;
                                case 51: /* phm */
                                {
                                    ttf2_norm_phm_block_2010 phm = new ttf2_norm_phm_block_2010();
                                    phm.fill_nodata(buffer);
                                    size_no_data = ttf2_norm_phm_block_2010.my_size_no_data;
                                    ndata = phm.header.get_data_size();
                                    statistics = phm.statistics;
                                    gsp = phm.header.gs;
                                }
                                break;
                                case 52: /* 6channel normal */
                                {
                                    ttf2_norm_6channel_block_2010 chan6 = new ttf2_norm_6channel_block_2010();
                                    chan6.fill_nodata(buffer);
                                    size_no_data = ttf2_norm_6channel_block_2010.my_size_no_data;
                                    ndata = chan6.header.get_data_size();
                                    statistics = chan6.statistics;
                                    gsp = chan6.header.gs;
                                }
                                break;
                                case 53: /* 8channel normal */
                                {
                                    ttf2_norm_8channel_block_2010 chan8 = new ttf2_norm_8channel_block_2010();
                                    chan8.fill_nodata(buffer);
                                    size_no_data = ttf2_norm_8channel_block_2010.my_size_no_data;
                                    ndata = chan8.header.get_data_size();
                                    statistics = chan8.statistics;
                                    gsp = chan8.header.gs;
                                }
                                break;
                                case 60: /* 3channel normal */
                                {
                                    ttf2_norm_3channel_block_2010 chan3 = new ttf2_norm_3channel_block_2010();
                                    chan3.fill_nodata(buffer);
                                    size_no_data = ttf2_norm_3channel_block_2010.my_size_no_data;
                                    ndata = chan3.header.get_data_size();
                                    statistics = chan3.statistics;
                                    gsp = chan3.header.gs;
                                }
                                break;
                                case 61: /* 5channel normal */
                                {
                                    ttf2_norm_5channel_block_2010 chan5 = new ttf2_norm_5channel_block_2010();
                                    chan5.fill_nodata(buffer);
                                    size_no_data = ttf2_norm_5channel_block_2010.my_size_no_data;
                                    ndata = chan5.header.get_data_size();
                                    statistics = chan5.statistics;
                                    gsp = chan5.header.gs;
                                }
                                break;
                                case 62: /* 7channel normal */
                                {
                                    ttf2_norm_7channel_block_2010 chan7 = new ttf2_norm_7channel_block_2010();
                                    chan7.fill_nodata(buffer);
                                    size_no_data = ttf2_norm_7channel_block_2010.my_size_no_data;
                                    ndata = chan7.header.get_data_size();
                                    statistics = chan7.statistics;
                                    gsp = chan7.header.gs;
                                }
                                break;
                                default:
                                    break;
                                }

                                // Data bytes according to the channel header. They are compared
                                // with ndata * nsubch * 4 below and only reported when the two
                                // differ.
                                int data_len = subhead.ldata - (ChannelHeader2010.size() + size_no_data);

                                /* the generic spectrum (28) carries its own channels */
                                if(dtype!=28) {
                                        // ndata comes from the block header and is checked against
                                        // what remains before any array is allocated.
                                        ndata = checkedLength(buffer, ndata, 4);
                                        gsp.comment = comment.getBytes();
                                        gsp.id = rec.event_number;
                                        
                                        gsp.tm = new time_t(rec.time.timeup);
                                        gsp.statistics = new float[24];
                                        gsp.timing_params = new int[8];

                                        if(data_len != ndata * nsubch * 4)
                                            System.out.println("  Spectrum data incomplete, or incorrect data length in ChannelHeader: ldata:" + subhead.ldata + " subhead size: " + ChannelHeader2010.size() + " ndata: " +  ndata + " nsubch:" +  nsubch);

                                        /* n-different subchannels */
                                        for(int i=0; i<nsubch; i++) 
                                        {
                                            // Same float view and position advance as for normal
                                            // spectra. One header spectrum is reused for every
                                            // sub-channel, each with its own array and statistics.
                                            float[] spa = new float[ndata];
                                            buffer.asFloatBuffer().get(spa);
                                            buffer.position( buffer.position() + spa.length*4 );

                                            if(spa.length < 0)
                                               return EQCACHE_ERROR_WEIRD;

                                           gsp.d_gspect_array = spa;

                                           /* filling the gspectrum struct */
                                           gsp.stat_mask = statistics[i].mask;

                                           // val[0..23] are the statistics, and val[24..31] are
                                           // the timing parameters, cast to int.
                                           System.arraycopy(statistics[i].val, 0, gsp.statistics, 0, 24);

                                           /* timing parameters follow the 24 statistics values */
                                           for(int kk=0; kk<gsp.timing_params.length; kk++)
                                               gsp.timing_params[kk] = (int) statistics[i].val[kk+24];

                                           if(data.set_ts_gspect_no_copy(gsp.tm,
                                                                  (short) (evh.time_low/1000),
                                                                  (short)gsp.status,
                                                                  gsp,
                                                                  i)==0) /* subchannel */
                                               System.out.println("daq_data_to_cache() problem with set_ts_spect()");

                                        } //for nsubch
                                }
                                else
                                {
                                    for(int i=0; i<nsubch; i++)
                                    {
                                        // Each generic channel supplies its header spectrum, its
                                        // float count (bytes / 4) and statistics[0], which holds
                                        // 24 statistics and 8 timing values.
                                        gsp = gen_spect.chans.elementAt(i).header.gs;
                                        gsp.comment = comment.getBytes();
                                        gsp.id = rec.event_number;

                                        gsp.tm = new time_t(rec.time.timeup);
                                        gsp.statistics = new float[24];
                                        gsp.timing_params = new int[8];

                                        int ndatags = gen_spect.get_size_data(i)/4;
                                        float[] spa = new float[ndatags];
                                        System.arraycopy(gen_spect.chans.get(i).data, 0, spa, 0, ndatags);

                                        gsp.d_gspect_array = spa;

                                        /* filling the gspectrum struct */
                                        gsp.stat_mask = gen_spect.chans.get(i).statistics[0].mask;

                                        System.arraycopy(gen_spect.chans.get(i).statistics[0].val, 0, gsp.statistics, 0, 24);

                                        for(int kk=0; kk<gsp.timing_params.length; kk++)
                                           gsp.timing_params[kk] = (int) gen_spect.chans.get(i).statistics[0].val[kk+24];

                                       if(data.set_ts_gspect_no_copy(gsp.tm,
                                                                  (short) (evh.time_low/1000),
                                                                  (short)gsp.status,
                                                                  gsp,
                                                                  i)==0) /* subchannel */
                                            System.out.println("daq_data_to_cache() problem with set_ts_spect() (gen_spect)");
                                    }
                                }


                                entry.data.data = data;
                                break;
                           }
                           catch(BufferUnderflowException e)
                           {
                               System.out.println("daq_data_to_cache() Failed to get/fill spectrum, skipping : "
                                                    +subhead.chname+"\n Reason: "+e.toString());
                               RemEntry(rec, entry); /* removing created record */
                               break;
                           }                                                            

                    default:
                            System.out.println("Unknown struct type: "+strtype);
                            break;
                    }
                    
                  }
                  else System.out.println("daq_data_to_cache() UNKNOWN DATA STRUCTURE TYPE:"+dtype+" for  "+subhead.chname+", skipping\n");

                } //for nchannels
                // The next server block header follows the last channel at its start plus ldata,
                // however much of that channel was read or skipped.
                if(next_subhead_position!=0) buffer.position(next_subhead_position);
              }
            break;
            default:
                    System.out.println("Uknonwn Event Type\n");
                    break;
          }

          // Appends each server block's record. When a record was reused it was removed first, so
          // AddRecord finds room and evicts nothing.
          if(new_rec)
              AddRecord(rec); /* now we can add this record to the list */
          
        } // for all blocks
        
       
		// Channel failures that remove an entry do not change this result.
		return EQCACHE_OK;
    }

// return 0 on success, -3 if out of memory, -4 on error
    public int daq_data_to_cache(ttf2_daq_slow_data_header slhd, byte[]buf,int how)
    {
        ttf2_slow_data_block_2010 slbl=new ttf2_slow_data_block_2010();
        EqDataCacheRecord rec;
        boolean new_rec=false;

        try
        {
            // Any of these parse failures returns EQCACHE_ERROR_WEIRD before the cache is touched.
            slbl.fill(buf);
        } catch (IllegalArgumentException e)
        {
            System.out.println("daq_data_to_cache(): Exception occured : "+e.toString());
            return EQCACHE_ERROR_WEIRD;
        } catch (BufferOverflowException e)
        {
            System.out.println("daq_data_to_cache(): Couldn't initialize ByteBuffer : "+e.toString());
            return EQCACHE_ERROR_WEIRD;
        } catch (BufferUnderflowException e)
        {
            System.out.println("daq_data_to_cache(): Couldn't initialize Slow Block from byte array : "+e.toString());
            return EQCACHE_ERROR_WEIRD;
        } catch (IndexOutOfBoundsException e)
        {
            System.out.println("daq_data_to_cache(): Couldn't initialize Slow Block from byte array : "+e.toString());
            return EQCACHE_ERROR_WEIRD;
        }

        // A block whose header fails its own validity check is rejected without any change.
        if(!slbl.header.is_valid())
        {
            return EQCACHE_ERROR_WEIRD;
        }

        rec=null;
        // When full, the earliest record by how is emptied of entries and refilled in place. It is
        // not re-added, so it keeps its index.
        if(IsFull())
        {
            rec=FindFirstRecord(how);
            if(rec==null)
            {
                System.out.println("daq_data_to_cache(): Failed to find first record in FULL cache !! ");
                return EQCACHE_ERROR_WEIRD;
            }
            rec.time.set_time(0,0);
            rec.event_number=0;
            rec.entry.clear();
        }
        else
        {
            // A fresh record is appended once its single entry is attached.
            rec=new EqDataCacheRecord();
            if(rec==null)
            {
                System.out.println("daq_data_to_cache(): Failed to allocate new record !! ");
                return EQCACHE_ERROR_NEW;
            }

            rec.entry.clear();
            rec.time.set_time(0,0);
            rec.event_number=0;
            new_rec=true;
        }

        // The record takes the block's first time and first event number. find_closest_index and
        // get_last_time use the block itself for its event range and last time.
        rec.time.set_time(EventUtil.ttf2_slow_block_first_time_s(slbl),EventUtil.ttf2_slow_block_first_time_us(slbl));
        rec.event_number=EventUtil.ttf2_slow_block_first_evid(slbl);

        EqDataCacheEntry entry=new EqDataCacheEntry();
        if(entry==null)
        {
            System.out.println("daq_data_to_cache() Failed to allocate entry for UPD\n");
            return EQCACHE_ERROR_NEW;
        }

        // Empty name: FindChannel and find_by_name reject empty names, so this entry cannot be
        // reached by name.
        entry.name=new String();

        entry.data=new EqDataDtype(slbl);
        if(entry.data==null)
        {
            System.out.println("daq_data_to_cache() Failed to allocate EqData_dtype for UPD\n");
            return EQCACHE_ERROR_NEW;
        }

        rec.entry.add(entry);

        if(new_rec)
            AddRecord(rec);

        return EQCACHE_OK;
    }


// return 0 on success, -1 if there is no data, -3 if out of memory, -4 on error
    public int daq_data_to_cache(List<EqData> res,ttf2_time_id id,int how)
    {
        // Builds one record from a list of EqData values, with one entry per value of a cached
        // type. Its time and event number come from the values themselves unless id is given.
        boolean new_rec=false;
        boolean listdone=false;

        // A null or empty list returns EQCACHE_ERROR_EMPTY before the cache is touched.
        if(res==null || res.size()==0)
            return EQCACHE_ERROR_EMPTY;

        // Descriptions are gathered only when none existed at the start of this call, so a later
        // call does not add them twice.
        if(eqdatadescriptions!=null && eqdatadescriptions.size()!=0)
            listdone=true;

        EqDataCacheRecord rec=null;
        // When full, the earliest record by how is emptied and refilled in place, keeping its
        // index; otherwise a fresh record is appended at the end.
        if(IsFull())
        {
            rec=FindFirstRecord(how);
            if(rec==null)
            {
                System.out.println("daq_data_to_cache(): Failed to find first record in FULL cache !! ");
                return EQCACHE_ERROR_WEIRD;
            }
            rec.time.set_time(0,0);
            rec.event_number=0;
            rec.entry.clear();
        }
        else
        {
            rec=new EqDataCacheRecord();
            if(rec==null)
            {
                System.out.println("daq_data_to_cache(): Failed to allocate new record !! ");
                return EQCACHE_ERROR_NEW;
            }

            rec.entry.clear();
            rec.time.set_time(0,0);
            rec.event_number=0;
            new_rec=true;
        }

        {
            for(int i=0;i<res.size();i++)
            {
                // A new entry is made per value, but it reaches the record only for types 16, 103,
                // 22, 1013 and 1015 that carry data.
                EqDataCacheEntry entry=new EqDataCacheEntry();
                if(entry==null)
                {
                    System.out.println("daq_data_to_cache() Failed to allocate entry for UPD\n");
                    return EQCACHE_ERROR_NEW;
                }

                EqData ent=res.get(i);

                switch(ent.type())
                {
                    case 16:
                    case 103:
                    {
                        // String values: only the first item is read. It sets the event number and
                        // the seconds only while they are still zero, so the first such value in
                        // the list wins, but a later image or spectrum value can still override
                        // both.
                        dUSTR ustr=ent.get_ustr(0);
                        if(ustr==null)
                            break;

                        if(rec.event_number==0)
                            rec.event_number=ustr.i1_data;

                        if(rec.time.timeup==0)
                            rec.time.timeup=ustr.tm.value; // seconds

                        // The entry name is the item's string bytes, decoded with the platform
                        // charset.
                        entry.name=new String(ustr.str_data);

                        entry.data=new EqDataDtype(ent,EventUtil.get_default_data_type(ent),
                                                   0);
                        rec.entry.add(entry);
                    }
                    break;
                    case 22:
                    {
                        // Images: a non-zero image event number, then a non-zero timestamp status,
                        // each replace the event number. Non-zero seconds and microseconds replace
                        // the time.
                        dIMH imgh=ent.get_image_header();
                        if(imgh!=null && imgh.event!=0)
                            rec.event_number=imgh.event;

                        time_t sec[]=new time_t[1];
                        sec[0]=new time_t();
                        time_t usec[]=new time_t[1];
                        usec[0]=new time_t();
                        int stat[]=new int[1];
                        // The one-element arrays serve as out parameters for get_timestamp.
                        ent.get_timestamp(sec,usec,stat);
                        if(stat[0]!=0)
                            rec.event_number=stat[0];

                        if(sec[0].value!=0)
                            rec.time.timeup=sec[0].value; // seconds

                        if(usec[0].value!=0)
                            rec.time.timelow=usec[0].value; // microseconds

                        // The comment ends at its first zero byte; the zero tail of the 80 bytes is
                        // trimmed off the name.
                        byte comm[]=new byte[80];

                        ent.get_image_comm(comm,comm.length);

                        entry.name=new String(comm).trim();

                        entry.data=new EqDataDtype(ent,EventUtil.get_default_data_type(ent),
                                                   0);
                        rec.entry.add(entry);
                    }
                    break;
                    case 1013:
                    {
                        // Time-stamped spectrum: when non-zero, the first item's status, seconds
                        // and milliseconds replace the record's event number and time.
                        dTS_SPECTRUM tss=ent.get_ts_spectrum(0);
                        if(tss==null)
                            break;

                        if(tss.sp.status!=0)
                            rec.event_number=tss.sp.status;

                        if(tss.tsec!=0)
                            rec.time.timeup=tss.tsec; // seconds

                        // Milliseconds become microseconds, so 250 becomes 250000.
                        if(tss.tmsec!=0)
                            rec.time.timelow=tss.tmsec*1000; // microseconds

                        entry.name=new String(tss.sp.comment);

                        entry.data=new EqDataDtype(ent,EventUtil.get_default_data_type(ent),
                                                   0);
                        rec.entry.add(entry);
                    }
                    break;
                    case 1015:
                    {
                        // Same for grouped spectra, with the spectrum id used as the event number.
                        dTS_GSPECTRUM gts=ent.get_ts_gspectrum(0);
                        if(gts==null)
                            break;

                        if(gts.val.id!=0)
                            rec.event_number=gts.val.id;

                        if(gts.hdr.tsec!=0)
                            rec.time.timeup=gts.hdr.tsec; // seconds

                        if(gts.hdr.tmsec!=0)
                            rec.time.timelow=gts.hdr.tmsec*1000; // microseconds

                        entry.name=new String(gts.val.comment);

                        entry.data=new EqDataDtype(ent,EventUtil.get_default_data_type(ent),
                                                   0);
                        rec.entry.add(entry);
                    }
                    break;
                    default:
                        // Other types are not cached. Values that expose keys are turned into
                        // descriptions instead, and their entry is discarded.
                        if(!listdone && ent.get_keys()!=null)
                        {
                            if(eqdatadescriptions==null)
                                eqdatadescriptions=new ArrayList<>();

                            eqdatadescriptions.add(new EqDataDescription(ent));
                        }
                        break;
                } // switch(type)
            }
        }

        // With an id, the record's time and event number come from it, not from the entries.
        if(id!=null)
        {
            // id overrides whatever the values set: both the time and the event number come from
            // it.
            rec.time.set_time(id.time.timeup,id.time.timelow);
            rec.event_number=id.event_number;
        }

        // Only a fresh record is appended; a reused record stays at its index.
        if(new_rec)
            AddRecord(rec);

        return EQCACHE_OK;
    }
}
