/*
 * Finds DAQ servers for a chosen linac and negotiates a data request with them on a background
 * thread. The constructor and init() build a colon-separated server list, taken from the
 * TTF2_DAQ_SERVERS environment variable or from a DOOCS name query that is cached in a static
 * field. The setters then fill the shared daq_xml_request. connect() checks that request and
 * starts run(), which posts it to each server's DAQ.REQ property, follows a matching Processing
 * reply to a DAQ.REP<port> property and polls there until a final reply arrives. Callers watch
 * status(), then read the host, port, channel and file lists from the parsed daq_xml_reply.
 */
package daq;

import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCall;
import ttf.doocs.clnt.EqData;

public class DAQConnect implements RunCtlTags,Runnable
{

 /**
  * Holds colon-separated server address prefixes; run() appends DAQ.REQ or DAQ.REP<port> to each
  * entry.
  */
 private String daq_server_names;
 private daq_xml_request request;
 private daq_xml_reply reply; 
 private EqData   src_data,dst_data; 
 private Vector <chan_descr> chanlist;
  /**
   * Index into connect_errors that get_local_error() reports.
   */
  private int localerror=0; 
 /**
  * True while no connection thread is working; run() loops until it is set, either by itself or by
  * stop_connect().
  */
 private boolean stop;
 private Thread  timeThread = null;
 private long sleep_time;
 /**
  * Holds either a CON_STS_* value or a CON_ERR_* code written by run(). The two ranges overlap, so
  * status() and status_string() tell them apart.
  */
 private volatile int status;
 /**
  * Number of extra full passes over the server list that run() makes after the first pass fails.
  */
 private int req_trs=30;
 
 /**
  * Server list shared by all instances; init() reuses it when it is non-empty instead of querying
  * again.
  */
 public static String found_daq_servers=new String();

 
 /**
  * Guards server_index, which the connection threads of every instance update.
  */
 static ReentrantLock mx=new ReentrantLock();
 
   /**
    * Counter shared by all instances that picks the starting server.
    */
   static int server_index=0;
 

 /**
  * Linac of the most recently constructed instance; a change of linac drops the cached server
  * list.
  */
 public static String linac_save=null;
 
 
 
 public daq_xml_request get_request()
   {
     return request;
   }

 /**
  * Non-positive values are ignored, and the current count is returned either way.
  */
 public int set_trys_number(int tr)
  {
    if(tr > 0)req_trs=tr;
    return req_trs;
  }

 public String get_local_error()
 {
  return connect_errors[localerror];
 }
 
 public String get_reply()
 {
   if(reply != null)
     return reply.reason;
   else
     return new String("Connect not initialized");
 }
 
 
 /**
  * Collapses the error state and the error codes 6 and 8 into CON_STS_ERROR. Other error codes,
  * such as CON_ERR_BAD_REQUEST (13), pass through unchanged.
  */
 public int status()
 {  
  if(status == CON_ERR_BAD_RP || status == CON_ERR_FGETRP ||status == CON_STS_ERROR)
    return CON_STS_ERROR;
  return status;
 }
 
 public String status_string()
 {
    // Values below 5 are read as states and larger ones as error codes. So CON_ERR_FGETRP (6)
    // shows its error text, while a 1 always reads as Error.
    return status < connect_status.length ? connect_status[status] : connect_errors[status];
 }
 
 public void set_daq_server(String s)
 {
   daq_server_names=s;
 }
 
 public static final int    CON_ERR_OK=0;
 public static final int    CON_ERR_FSEND=1;
 public static final int    CON_ERR_FGETRR=2;
 public static final int    CON_ERR_PARSE_RR=3;
 public static final int    CON_ERR_BAD_RR=4;
 public static final int    CON_ERR_DIFF_REQ=5;
 public static final int    CON_ERR_FGETRP=6;
 public static final int    CON_ERR_PARSE_RP=7;
 public static final int    CON_ERR_BAD_RP=8;
 
 public static final int    CON_ERR_RP_TOO_LONG=9;
 public static final int    CON_ERR_NO_XML_FILE=10;
 public static final int    CON_ERR_XML_FILE=11;
 public static final int    CON_ERR_UNKNOWN=12;
 public static final int    CON_ERR_BAD_REQUEST=13;

 
 public static final int    CON_STS_IDLE=0;
 public static final int    CON_STS_ERROR=1;
 public static final int    CON_STS_READY=2;
 public static final int    CON_STS_PROGR=3;
 public static final int    CON_STS_OK=4;

 
 public static final int CON_TIME_MAX      = 1000;
 public static final double CON_TIME_RATIO   = 1.1574074074074073e-05;  

 String linac = DaqEvent.DESY_LINAC_SELECT;
 
 /**
  * Indexed by the CON_ERR_* codes, in the same order.
  */
 public static String[] connect_errors={  
     "Ok", "Failed to send request to DAQ server",
     "Failed to get reqply via request", "Failed to parse reply via request",
     "Cannot proceed with the request due to BAD reply from DAQ server", "Requests are different",
     "Failed to get reply from DAQ server", "Failed to parse reply from DAQ server ",
     "Got BAD reply from DAQ server", "Too long waiting for reply from DAQ server", 
     "XML file not found", "XML file parsing error", "Unknown", "BAD request"
           
 };

 
 
/**
 * Indexed by the CON_STS_* values.
 */
public static String[] connect_status={ 
"Idle",
"Error",
"Ready",
"Progress",
"OK"
};
 
 
public DAQConnect(String lnc)
{
  linac=lnc;
  // A linac different from the previous instance's clears the static cache, so init() rediscovers
  // servers; the first instance leaves the cache as it is.
  if( (linac_save != null) && (linac_save.compareTo(linac) != 0))
    found_daq_servers=new String();
   linac_save=linac;
   init();
  }
 
 private void init()
 {
  EqCall call=new EqCall();
  reply=new daq_xml_reply(linac);
  request=new daq_xml_request(linac);
  
  // The environment variable, if set, overrides both discovery and the cache.
  if(System.getenv("TTF2_DAQ_SERVERS") != null)
     daq_server_names=new String(System.getenv("TTF2_DAQ_SERVERS"));
  else
  {
	  
	if(found_daq_servers != null && found_daq_servers.length() != 0)
	{
		System.out.println("FOUND servers: "+found_daq_servers);
	}
	else	
	{
	
     // Lists every name that matches the linac's server pattern plus a wildcard.
     EqAdr addr=new EqAdr(RunCtlTags.TTF2_DAQ_SERVER_PATTERN[EventUtil.GetLinacIndex(linac)]+"*");
     
     EqData res=call.names(addr);
     
     String servs=new String();
     
       if(res.error() == 0)
       {
    	 addr=new EqAdr( RunCtlTags.TTF2_DAQ_SERVER_PATTERN[EventUtil.GetLinacIndex(linac)]);

          for(int i=0;i<res.array_length();i++)
          {
           		String tmp=new String(res.get_ustr(i).str_data);
		        // Keeps only names that begin with the pattern's device part. It then probes each
		        // candidate's DAQ.DATA.SVR/ location and adds the candidate only if that names
		        // call succeeds.
		        if(tmp.startsWith(addr.device()))
    		    {
	              String server=addr.facility().trim()+"/"+tmp.trim()+"/DAQ.DATA.SVR/";
	              EqAdr tmpAdr = new EqAdr(server);
    	          EqData resres=call.names(tmpAdr);
        
        	      if(resres.error() == 0)
        	      {
          	    	
        	    	  if(servs.length() != 0)servs=servs.concat(":");
		              servs=servs.concat(server);
        	      }
        	   }
          
          }  
       
	   }
        // Stored even when empty, so the next instance repeats a query that found nothing.
        found_daq_servers=servs;
      	System.out.println("EXPECTED servers: "+found_daq_servers);
      }
      daq_server_names=found_daq_servers;
   }
  
    chanlist=new Vector <chan_descr> ();  
    // Starts stopped and idle so that connect() can launch the worker thread.
    stop=true;
    status=CON_STS_IDLE;
    src_data=new EqData();
    dst_data=new EqData();
  }
 
 
 public int set_start_time(int st)
 {
   if(st <= 0)return -1;
   if(request != null)request.tstart=st;
   return 0;
 }
 
 /**
  * Returns the parsed seconds even when they are zero or negative, but stores only positive
  * values.
  */
 public int set_start_time(String time)
 {  
   int sec;
    if(time == null || time.length() == 0)return -1;
    sec=request.get_time_in_sec(time);
    if(sec > 0)
       request.tstart=sec;
    return sec;
 }
 

 
 public void stop_connect()
 {
   stop=true;
 }
 
 public int set_stop_time(int st)
 {

   if(st <= 0)return -1;
    if(request != null)request.tstop=st;
    return 0;
 }
 
 public int set_stop_time(String time)
 {
    int sec;
    if(time == null || time.length() == 0)return -1;
    sec=request.get_time_in_sec(time);
    if(sec > 0)
       request.tstop=sec;
    return sec;
 }
 
 public int set_experiment(String exp)
 {
   if(exp == null || exp.length() == 0)return -1;
    if(request != null)request.exp=exp;
    return 0;
 }
 
 public String get_experiment()
 {
   return request.exp;
 }
 
 public int set_data_dir(String dir)
 {
   if(dir == null || dir.length() == 0)return -1;
   if(request != null)request.data_dir=dir;
   return 0;
 }
 
  public String get_ctl_dir()
 {
    if(request != null)return request.c_dir;
     return null;
 }
 
 public int set_ctl_dir(String dir)
 {
  if(dir == null || dir.length() == 0)return -1;
   if(request != null)request.c_dir=dir;
   return 0;
 }
 
 public int set_conf_file(String file)
 {
   if(file == null || file.length() == 0)return -1;
   if(request != null)request.conf=file;
   return 0;
 }
 
/**
 * Accepts any mode without a range check and returns it; a return of 0 means no request exists.
 */
public int set_scan_mode(int md)
 {
  if(request != null)
   {
     request.scan_mode=md;
     System.out.println("SCAN MODE set:"+request.scan_mode);
     return md;
   }
  return 0;
 }
 
public int set_run_first(int run)
 {
  if(run <= 0)return -1;
  if(request != null)request.runfirst=run;
  return 0;
 }
 
 public int set_run_last(int run)
 {
  if(run <= 0)return -1;
   if(request != null)request.runlast=run;
   return 0;
 }
 
 public int get_scan_mode()
 {
  return request.scan_mode;
 }
 
 /**
  * Only modes 1 and 2 are accepted.
  */
 public  int set_comm_mode(int md)
 {
  if(md < 1 || md > 2) return -1;
  if(request != null)
   request.comm_mode=md;
  return 0;
 }
 
 /**
  * Types 1 to 3 are accepted; if_just_get_chan_list() treats type 2 as a channel-list query.
  */
 public int set_request_type(int tp)
 {
  if(tp < 1 || tp > 3 ) return -1;
  if(request != null)
   request.req_type=tp;
  return 0;
 }
 

  
 public int add_channel( String chan)
 {
  if( chan == null || chan.length() == 0)return -1;
  return request.add_channel(chan,0);
 }
 
 public int add_file(String file)
 {
  if(file == null || file.length() == 0)return -1;
  return request.add_file(file);
 }
 
 
 /**
  * A non-empty argument replaces the server list for this connection. When stopped the method
  * returns 0, but it starts a thread only if none was created before; -1 means a connection is
  * still running.
  */
 public int connect(String whom)
 {   
  int ret;
  
  if( (ret=request.isValid()) !=0)
  {
	localerror=CON_ERR_BAD_REQUEST;
	status=CON_STS_ERROR;
	return ret;
  }
   if(whom != null && whom.length() != 0)daq_server_names=whom;
  
   src_data.init();
 
   dst_data.init();
  
   if(stop)
   {
    if(timeThread == null) 
	{
		 timeThread=new Thread(this);
		 stop=false;    
		 status=CON_STS_READY;
		 timeThread.start();
	}
    return 0;
   }

  return -1;
 }
 
 public void run()
 { 
 
  boolean done=false;
  boolean rep_ok=false;
  String[] daq_server=null;
  int bad_replys=0;
  status=CON_STS_PROGR;
  


  // Empty entries are skipped, so "A::B" yields two servers.
  if(daq_server_names.contains(":"))
  {
   String[] addr=daq_server_names.split(":");
   int n=0;
   int i,m;
   for(i=0;i<addr.length;i++)
    if(addr[i].trim().length() != 0)n++;

   if(n != 0) 
   {
    daq_server=new String[n];
    m=0;
    // rotate the starting server between successive connections
    mx.lock();
    // Each connection advances the shared index and wraps at the server count. With A:B:C,
    // successive runs start from B, then C, then A, because index 0 swaps with itself.
    server_index++;
    if(server_index >= n)server_index=0;
    int rest=server_index;
    mx.unlock();
 
    for(i=0;i<addr.length;i++)
     if(addr[i].trim().length() != 0)daq_server[m++]=addr[i].trim();
   
     // A swap rather than a rotation moves only the chosen server to the front; the other servers
     // keep their order, apart from the displaced first entry.
     String old=daq_server[0];  
     daq_server[0]=daq_server[rest];
     daq_server[rest]=old;

   }
  } 
  else
  {
    // Without a colon the whole string, untrimmed, is a single server.
    daq_server=new String[1];
   
    daq_server[0]=daq_server_names;
   }
  
   if(daq_server == null || daq_server.length == 0)
   {
    status=CON_STS_ERROR;
    stop=true;
    return;
   }
    
  int addrs=daq_server.length;
  
  int addr       = 0;
  int busy       = 0;
  int bad        = 0;
  // trys counts the remaining extra passes. With req_trs at 30 the list is walked up to 31 times,
  // pausing 500 ms before each non-first server and 100 ms between passes.
  int trys       =req_trs;
  int err        =0;
  // An InterruptedException from any sleep is swallowed, and the inner loop resumes while stop is
  // false.
  while(!stop)
  {
   try{
   while(!done && !stop)
   {	 
    String daq_server_addr= new String(daq_server[addr]+ "DAQ.REQ" );
   if(addr > 0)Thread.sleep(500);
  
   System.out.println(timeThread.getId()+" -> CONNECT TRYING:"+daq_server_addr);
   write_prop wr=new write_prop(daq_server_addr);
   EqData ed=new EqData();
   EqData res=new EqData();
   ed.set_xml(request.get_xml_request());
  
   // A true result from set_data is handled as a send failure: move to the next server and, after
   // the last one, either start another pass or give up in the error state.
   if(wr.set_data(ed,res))
   {
     addr++;
     if(addr == addrs)
    {
     status=CON_STS_ERROR;
     if(trys == 0)
     {
      done=true;
      stop=true;
    } 
    else
    { 
     trys--; 
     addr=0; 
     bad_replys=0;
     timeThread.sleep(100);
    } 
   }
   continue;
  }
  // An error in the returned data ends the attempt at once with CON_ERR_FGETRP, without trying the
  // other servers.
  if(res.error() != 0)
  {
   done=true;
   stop=true;
   err=1;
   status=CON_ERR_FGETRP;
   continue;
  }
   
  String xml_rep=res.get_xml(); 
  if(xml_rep != null)
    xml_rep=xml_rep.trim();
   // The reply is accepted only when it parses, says Processing and echoes this request's id.
   if(xml_rep != null && reply.parse_xml_reply(xml_rep) == 0)
    if(reply.reason.equals("Processing") && (reply.request.req_id == request.req_id)) rep_ok=true;
  
   if(rep_ok)
   {     
    int num=reply.port;
     rep_ok=false;
     // The reply port names the per-request property DAQ.REP<port> on the same server.
     daq_server_addr=new String(daq_server[addr]+"DAQ.REP"+num);
  
    read_prop rd=new read_prop(daq_server_addr);
    rd.err_off_on(false);
    boolean bad_reply=false;
    err=0;
    xml_rep=rd.get_data_string();
    if(xml_rep != null)
    {
     xml_rep=xml_rep.trim();
    if(reply.parse_xml_reply(xml_rep) != 0) err=1;
    }
   
    if(err == 0)
    { 
     // poll the reply property while the server is still processing
     if(reply.reason.equals("Processing"))
     {
      // Re-reads and re-parses every 10 ms until the reason changes; a null read or a parse
      // failure sets err and leaves the loop.
      do
      {
        if(!reply.reason.equals("Processing"))break;
       timeThread.sleep(10);
       xml_rep=rd.get_data_string();
       if(xml_rep == null)
       {
         System.out.println("NULL reply !!!!!!!");
        err=1;
        break;
       }
       xml_rep=xml_rep.trim();
       if(reply.parse_xml_reply(xml_rep) == 0)continue;
       else
       {
        err=1;
        System.out.println("FAILED to parse reply !!!!!!!");
        break;
       }
      }while(true); 
     }
    }
       
       if(err == 0)
       {     
        // An empty reason marks a finished reply. It counts as success only if same_requests
        // returns 1, which also ends both loops.
        if(reply.reason.equals(""))
        {
           if( (err=request.same_requests(reply.request)) == 1)
           {
             if(reply.port == 0)
             rep_ok=true;
          rep_ok=true;
          done=true;
          stop=true;
         }
         else
         {
              
           // A mismatch is printed only for addresses that contain SERVER5.
           if(daq_server_addr.contains("SERVER5"))
            {
              System.out.println(timeThread.getId()+"NOT the same request: ");
              request.print_xml_request();
              System.out.println("------------");
              reply.request.print_xml_request();
              System.out.println("============");
              bad_reply=true;
            }
         }
    
      }
      else
         if(reply.reason.contains("ERROR"))bad_replys++;
           
       // Replies whose reason contains ERROR are counted per pass. If every server in a pass
       // answered that way, the request itself is treated as bad and the loop stops with
       // CON_ERR_BAD_REQUEST.
       if(!rep_ok)
       {
        addr++;
        if(addr == addrs)
        { 
         if(trys == 0)
         {
           done=true;
           status=CON_ERR_FGETRP;
           stop=true;
          }
          else
          {
           if(bad_replys == addrs)
           {
            done=true;
            status=CON_ERR_BAD_REQUEST;
             stop=true;
           }
           else
           {   
            trys--;
            addr=0;
            bad_replys=0;
            timeThread.sleep(100);
           }
          }
           
         }
        }
       }
          else
          {
            // Reached when the DAQ.REP reply could not be read or parsed. Retries follow the same
            // pass rules but end with CON_ERR_BAD_RP.
            addr++;
            if(addr == addrs)
            {   
               if(trys == 0)
               {    
                done=true;
                stop=true;
                status=CON_ERR_BAD_RP;
               }
               else{
              
                trys--;
                addr=0;
                bad_replys=0;
                timeThread.sleep(100);
              
               }
            }
        } 
    
    
   } 
   else
   {
     // The first reply was missing, could not be parsed, was not Processing or carried another
     // request id.
     System.out.println(timeThread.getId()+" -> No or bad reply tries reply:"
     +reply.reason+" "+reply.request.req_id+" !=? "+request.req_id);
     addr++;
     if(addr == addrs)
     {
      if(trys == 0)
      {    
       done=true;
       stop=true;
       status=CON_ERR_BAD_RP;
      }
      else
      {
        trys--;
        addr=0; 
        bad_replys=0;
        timeThread.sleep(100);
         
      }
    }
  
    continue;
   }
   
   }
   }
   catch(InterruptedException e)
   { }

  }

   // rep_ok is set only on the success path; once retries run out, status keeps the error code
   // written above.
   if(rep_ok)
   {
    // A channel-list request succeeds only with a non-empty channel vector; other requests need a
    // host and a positive port to connect to.
    if(if_just_get_chan_list())
    {
      if(reply.chan_descr != null)
          {
           chanlist=reply.chan_descr.chans;     
           if(chanlist == null || chanlist.size() == 0)
            status=CON_STS_ERROR;
           else
            status=CON_STS_OK;
          }
          else 
          status=CON_STS_ERROR;
        }
        else
        {  
         if( reply.host == null || reply.host.length() == 0 || reply.port <= 0)
         {
          status=CON_STS_ERROR;
          localerror=CON_ERR_BAD_RP;       
         }
         else
          status=CON_STS_OK;
        }
   } 
  
  // Uses the same split between states and error codes as status_string().
  if(status < connect_status.length)
      System.out.println("DAQConnect(): "+reply.host+" "+reply.port+" Status: "+connect_status[status]);
else
     System.out.println("DAQConnect(): "+reply.host+" "+reply.port+" Status: "+connect_errors[status]);

   stop=true;
  return;
 }
 
 
 /**
  * Results come back through the first element of each array the caller supplies; a return of -1
  * leaves both arrays untouched.
  */
 public int get_server_host_port(String[] host,int[] port)
 {
   if(reply.host == null || reply.host.length() ==0 || reply.port <= 0)
    return -1;
   port[0]=reply.port;
   host[0]=reply.host;
   return 0;
 }
 
 public daq_xml_reply get_server_reply()
 {
  return reply;
 }
 
 public void print_request()
 {
  request.print_xml_request();
 }
 
 public void print_reply()
 {
   reply.print();
 }
 
 /**
  * Only codes 0 to 8 are mapped; larger codes, including 9 to 13, report Unknown.
  */
 public String get_error(int err)
 {
   if(err >= CON_ERR_OK && err <= CON_ERR_BAD_RP)
    return connect_errors[err];
   else
    return connect_errors[CON_ERR_UNKNOWN];
 }
 
 String get_reply_error()
 {
  return reply.reason;
 }

 public boolean if_just_get_chan_list()
 {
    if(request.req_type == 2)return true; 
	return false;
 }
 
 public Vector <chan_descr> get_chan_list()
 { return chanlist; }
 
 public chan_descriptions get_chan_descriptions()
  { return reply.chan_descr; }
 
 
 /**
  * Non-positive times read as 0.
  */
 public long get_start_time()
 {
  if(request.tstart > 0) return request.tstart;
  return 0;
 }
 
 public long get_stop_time()
 {
    if(request.tstop > 0) return request.tstop;
     return 0;
 }
 
 /**
  * These lists come straight from the last parsed reply.
  */
 public Vector <String> get_file_list()
 {
   return reply.file_list;
 }
  
 public Vector <String> get_not_found_file_list()
 {
   return reply.nf_file_list;
 }


 public Vector <String> get_not_found_chan_list()
  {
    return reply.nf_chan_list;
  }

}
