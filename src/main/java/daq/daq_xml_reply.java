package daq;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills the reply fields from a daq_reply XML document and writes them back with
 * get_xml_reply(). Tag and attribute names come from the RunCtlTags arrays.
 */
public class daq_xml_reply extends DefaultHandler implements RunCtlTags {

        // to store reply parameters
        // to store start tag
        boolean rootf;
        // true if stat tag is set
        boolean statf;
        
        // to store specific error parameters
        // conversion error
        int conv_error;

       

        /**
         * Result of the last parse_xml_reply() call: 0 on success, otherwise a negative code.
         */
        private int error; // to store internal error number

        public daq_xml_request request; // request tag part of the reply
        public int t_start_sec;   // start time stamp in sec since epoch
        public int t_stop_sec;    // stop time stamp in sec since epoch
        public int files;         // number of files (get request)
        public int fids;          // number of found event IDs
        public int events;        // number of events or other integer parameter (reply)
        public int data_loc;      // data location
        /**
         * Channels not found. Stays null until the first add_channel().
         */
        public Vector<String> nf_chan_list;
        public Vector<String> nf_file_list; // not found lists of files and channels
        public Vector<String> file_list;    // list of found files to add to the reqeust
        public int avail;         // nubmer of available connections
        public int port;          // port
        public String host;       // host
        public String reason;     // to store fail reason
        public String linac=DaqEvent.TTF2_ADM_ROOT_DIR[0];
        public chan_descriptions chan_descr; // channel list

    /**
     * A null or empty name keeps the current value, which starts as DaqEvent.TTF2_ADM_ROOT_DIR[0].
     */
    private void SetLinacName(String lnc){
            
            if(lnc == null || lnc.isEmpty() ){
                System.out.println("daq_xml_reply() SetLinacName() invalid LINAC name");
                return;
            }
            linac=lnc;
          
        }

        /**
         * Fields start at "unset" values that get_xml_reply() skips. The request starts as an
         * empty request of the linac; parse_xml_reply() and copy() replace or fill it.
         */
        public daq_xml_reply(String lnc) {
            SetLinacName(lnc);
            request=new daq_xml_request(linac);
            // -1 marks a time as unset. Only positive times are written or printed.
            t_start_sec=-1;
            t_stop_sec=-1;
            files=0;
            fids=0;
            events=0;
            data_loc=0;
            file_list=null;
            nf_chan_list=null; 
            nf_file_list=null;
            // -1 rather than 0 marks avail as unset, because 0 free connections is a real value.
            avail=-1;
            port=0;
            host=null;
            reason=null;
            chan_descr=null;
        }
        
        /**
         * Creates the list on first use and keeps duplicates. Returns the list size after adding.
         */
        public int add_channel(String chan){
           if(nf_chan_list == null){
              nf_chan_list = new Vector<>();
           }
           nf_chan_list.add(chan);
           
           return nf_chan_list.size();
        }
        
        /**
         * Same rules as add_channel(), for files that were not found.
         */
        public int add_file(String file){
           if(nf_file_list == null){
              nf_file_list = new Vector<>();
           }
           nf_file_list.add(file);
           
           return nf_file_list.size();
        }
        
        /**
         * Same rules as add_channel(), for found files.
         */
        public int add_found_file(String file){
           if(file_list == null){
              file_list = new Vector<>();
           }
           file_list.add(file);
           
           return file_list.size();
        }
        
        /**
         * Convert reply object to XML reply string. Start and stop times are written
         * as seconds since epoch.
         * Each value has to be properly set.
         * return String, which contains reply XML tagged record.
         */
        public String get_xml_reply(){
            
            StringBuffer req_out = new StringBuffer(daq_reply_tags[0]+"\n");
            
            req_out.append(request.get_xml_request());
            
            // The reply element is written only when both port and host are set.
            if(port != 0 && host != null){
                req_out.append(daq_reply_tags[1]+port+"' host='"+host+"'/>"+"\n"); 
            }
            if(reason != null){
               req_out.append(daq_reply_tags[2]+reason+"'/>"+"\n"); 
            }
            req_out.append(daq_reply_tags[3]+"\n");
            // Time 0 (the epoch) is treated as unset and not written.
            if(t_start_sec > 0){
               req_out.append(daq_reply_tags[4]+t_start_sec+"'/>"+"\n");
            }
            if(t_stop_sec > 0){
              req_out.append(daq_reply_tags[5]+t_stop_sec+"'/>"+"\n");
            }
            // Counts are written whenever nonzero, negative values included.
            if(files != 0){
               req_out.append(daq_reply_tags[6]+files+"'/>"+"\n");
            }
            if(fids != 0){
               req_out.append(daq_reply_tags[7]+fids+"'/>"+"\n");
            }
            if(events != 0){
               req_out.append(daq_reply_tags[8]+events+"'/>"+"\n");
            }
            if(data_loc != 0){
               req_out.append(daq_reply_tags[9]+data_loc+"'/>"+"\n");
            }
            if(file_list !=null ){
               for(int i=0; i < file_list.size(); i++){
                   req_out.append(daq_reply_tags[10]+file_list.elementAt(i)+"'/>"+"\n");
               }
            }
            if(nf_chan_list !=null ){
               for(int i=0; i < nf_chan_list.size(); i++){
                   req_out.append(daq_reply_tags[11]+nf_chan_list.elementAt(i)+"'/>"+"\n");
               }
            }
            if(nf_file_list !=null ){
               for(int i=0; i < nf_file_list.size(); i++){
                   req_out.append(daq_reply_tags[12]+nf_file_list.elementAt(i)+"'/>"+"\n");
               } 
            }
           // Any value except -1 is written, so 0 free connections is reported.
           if (avail != -1){
              req_out.append(daq_reply_tags[13]+avail+"'/>"+"\n");
           }
           // Closes the statistics element and then the root element, in that order.
           req_out.append(daq_reply_tags[14]+"\n");
           req_out.append(daq_reply_tags[15]+"\n");
          
           return req_out.toString();
        }
        /** 
         * Print time given in seconds since epoch in the Date format
         * YYYY-MM-DDTHH:MI:SS.   
         * param secs - time in seconds since epoch
         * return String which contains string formatted as a date. 
         */ 
        public String print_time_stamp(long secs){
            
            Date today = new Date();
            today.setTime(secs*1000);             // multiply by 1000 to convert to milisecond
            String dateformat = "yyyy-MM-dd";     // define formatting patterns for date and time
            String timeformat = "HH:mm:ss";
            // prepare time formatters
            SimpleDateFormat dateFormatter = new SimpleDateFormat(dateformat);
            SimpleDateFormat timeFormatter = new SimpleDateFormat(timeformat);
            // print it
            return new String(dateFormatter.format(today)+"T"+timeFormatter.format(today));
        }
       
      
	/**
	 * Invokes when start of the xml document.
	 */
	@Override
	public void startDocument() throws SAXException {
		// reset structure to default
                new daq_xml_request(linac);
                // Resets the handler so a reused object does not keep counts or lists from the
                // previous parse. The time stamps, file_list, chan_descr and request are not reset
                // here.
                files=0;
                fids=0;
                events=0;
                data_loc=0;
                nf_chan_list=null; 
                nf_file_list=null;
                avail=-1;
                port=0;
                host=null;
                reason=null;
	}
      
        /**
	 * Invokes when end of the xml document.
	 */
        @Override
	public void endDocument() throws SAXException {
		// reset flags
            rootf=false;
	}
      
       /*
         *******************  get_time_in_sec(String ts) ***************************
        *        convert time string presentation to the time in secs
        *        return - time in secs or -1 for an error
        */
       public int get_time_in_sec(String date){
           if(date != null){
                String dateformat = "yyyy-MM-dd_HH:mm:ss";     // define formatting pattern for date/time
                SimpleDateFormat dateFormatter = new SimpleDateFormat(dateformat);
                // presumably date is in format yyy-mm-ddTHH:MI:SS
                String spl[]=date.split("T");
                if(spl.length < 2) return -1;
                
                // Only the text before and after the first T is used.
                String date2=new String(spl[0]+"_"+spl[1]);
                try{
                      Date dt=dateFormatter.parse(date2);
                      if(dt == null) return -1;
                      // Milliseconds are truncated to whole seconds and cast to int.
                      return (int)(dt.getTime()/1000);
                 } catch(ParseException ex){
                        System.out.println ("Exception: "+ex.toString());
                        return -1;
                }
           }
           else{
              return -1;  
           }
        }
       
        /**
         * All values are taken from attributes; element text is ignored. A failed number
         * conversion leaves the previous field value unchanged.
         */
        @Override
        public void startElement(String sURI, String sLocalName, String sQualifName, Attributes attAttributes) throws SAXException {
        int num;
        String ch;
        String fl;
        if(sQualifName.equalsIgnoreCase(daq_reply_tags_s[0])){
          rootf=true;
          return; // check if the tag name is "daq_reply"
        }
        if(sQualifName.equalsIgnoreCase(daq_reply_tags_s[0])) {
          rootf=true;
          return; // check if the tag name is "daq_reply"
        }
        if(rootf == true) { // check if the root tag is already found
          if(sQualifName.equalsIgnoreCase(daq_reply_tags_s[3])) {
            statf=true; // if the tag name is "statistics"
            return;
          }
          if(sQualifName.equalsIgnoreCase(daq_reply_tags_s[1])) {
            // The port is read from the "rep" attribute, and the host from "host".
            if( attAttributes.getValue("rep") != null){
               num = get_int(attAttributes.getValue("rep"));
               if (conv_error == 0) port=num;
            }
            host=attAttributes.getValue("host");
            
          }
          else if(sQualifName.equalsIgnoreCase(daq_reply_tags_s[2])){
              reason=attAttributes.getValue(daq_reply_attrs[2]);
          }
          else if(statf == true){
            if( sQualifName.equalsIgnoreCase(daq_reply_tags_s[5])){ 
              // stop time ?
              num=get_int(attAttributes.getValue(daq_reply_attrs[5]));
              if(conv_error == 0)t_stop_sec=num;
            }
            else if(sQualifName.equalsIgnoreCase(daq_reply_tags_s[4])){ 
              //start time?
              num=get_int(attAttributes.getValue(daq_reply_attrs[4]));
              if(conv_error == 0)t_start_sec=num;
            }
            else if( sQualifName.equalsIgnoreCase(daq_reply_tags_s[6])){
               // Files?
              num=get_int(attAttributes.getValue(daq_reply_attrs[6])); 
              if(conv_error == 0)files=num;
            }
            else if(sQualifName.equalsIgnoreCase(daq_reply_tags_s[7])){
               // FIds?
              num=get_int(attAttributes.getValue(daq_reply_attrs[7])); 
              if(conv_error == 0)fids=num;
            }
            else if(sQualifName.equalsIgnoreCase(daq_reply_tags_s[8])){
               // Events?
              num=get_int(attAttributes.getValue(daq_reply_attrs[8])); 
              if(conv_error == 0)events=num;
            }
            else if(sQualifName.equalsIgnoreCase(daq_reply_tags_s[9])){
               // loc?
              num=get_int(attAttributes.getValue(daq_reply_attrs[9])); 
              if(conv_error == 0)data_loc=num;
            }
            else if(sQualifName.equalsIgnoreCase(daq_reply_tags_s[13])){
              //av?
               num=get_int(attAttributes.getValue(daq_reply_attrs[13]));
               if(conv_error == 0)avail=num;
            }
            else if(sQualifName.equalsIgnoreCase(daq_reply_tags_s[11])){
               ch= attAttributes.getValue(daq_reply_attrs[11]);
               // Null attributes are skipped, so parsing never adds null entries to the lists.
               if(ch != null)add_channel(ch); 
            }
            else if(sQualifName.equalsIgnoreCase(daq_reply_tags_s[12])){
               fl= attAttributes.getValue(daq_reply_attrs[12]);
               if(fl != null)add_file(fl); 
            }
            else if(sQualifName.equalsIgnoreCase(daq_reply_tags_s[10])){
              fl= attAttributes.getValue(daq_reply_attrs[10]);
               if(fl != null)add_found_file(fl); 
            }
          }
        }
      }

       /**
        * No work is needed on closing tags, because every value arrives with its start tag.
        */
       @Override
      public void endElement(String sURI, String sSimpleName, String sQualifName)
            throws SAXException {
      }

    /**
     * Character data is ignored; this reply format carries no values in element text.
     */
    @Override
       public void characters(char[] text, int start, int length) {
	
      }
       
      /*
	// ****************************************************************************
	// 	to extract integer number from string
	//		param - dt - string with integer number (CDATA)
	//                  returns integer from a string
        */
      
      public int get_int(String dt){
        int out;
        if (dt != null){
           conv_error=0;
        } else {
           // A null input counts as a conversion failure.
           conv_error=-1;
           return -1;
        }
        // remove everything after \n
        if(dt.endsWith("\n")){
           // The string is cut at its first newline, so "12\n" becomes "12".
           dt=dt.substring(0,dt.indexOf("\n"));
        } else if (dt.startsWith("\n")){
           dt=dt.substring(dt.indexOf("\n"));
        }
        try {
            // Spaces or any non-digit text throw here and end in conv_error = -1.
            out= Integer.valueOf(dt).intValue();
        } catch(java.lang.NumberFormatException e){
            conv_error=-1;
            return -1;
        }
        
        return out;
      }
      /*
	// ****************************************************************************
	// 	to extract float number from string
	//		param - dt - string with float number (CDATA)
	//                  returns float from a string
	/ ****************************************************************************/
      public float get_float(String dt){
        float out;
        conv_error=0;
        try {
           out= Float.valueOf(dt).floatValue();
        }
        catch(java.lang.NumberFormatException e){
          conv_error=-1;
          return -1;
        }
        return out;
      }
       
      /*!
	// ****************************************************************************
	// * parse_xml_reply(String input_str) - parse xml string and fills reply
	// * structure.
	// * param input_str - string with XML record or with the name of the file 
	// * which conains XML record
	// * returns 0 is OK, otherwise an error code
	// ****************************************************************************/
      public int parse_xml_reply(String input_str) {
       SAXParserFactory spfactory;
       SAXParser parser;
       String xml=null;  
       BufferedReader reader=null; 
       StringBuffer sb;
       error=0;
         
       if(input_str.indexOf("<") == -1){
           // this is file name
           System.out.println("parse_xml_request() Reading file: "+input_str);
           //create new file and open for read
           File file = new File(input_str);
           // check if this file exists and readable
           if(file.exists() && file.canRead()){
             // read it
             try{
               reader = new BufferedReader(new FileReader(file));
               sb = new StringBuffer();
               // The file is read in 512-character blocks and appended until read() returns -1.
               char[] cBuf = new char[512];
               int i=0;
               try{
                 while((i= reader.read(cBuf)) > -1) {
                  sb.append(cBuf,0,i);
                } 
                
               } catch(IOException e){
                 return -4; 
               }
               xml=new String(sb.toString());
               
             } catch(FileNotFoundException ex){
              return -5; 
             }
           } 
           // close file
           if(reader != null) { 
               try { 
                  reader.close(); 
               }catch (IOException e) { 
                 return -6; 
              } 
           } 
           // file is missing or not readable
           if(xml == null) {
               return -5;
           }
        } else {
            // this is xml form
            xml=new String(input_str);
        }
        // Start to process xml string
        if(xml.indexOf(daq_request_tags[0]) != -1 && xml.indexOf(daq_request_tags[15]) !=-1 ){
          // search for request part first
            String req = xml.substring(xml.indexOf(daq_request_tags[0]),xml.indexOf(daq_request_tags[15])+daq_request_tags[15].length()); 
            if(req != null && req.length() > 0){
               // request tag is found - instantiate daq_xml_request
               request=new daq_xml_request(linac);
               if((error=request.parse_xml_request(req)) != 0){
                  System.out.println("Failed to parse request:");
                  System.out.println(req);
                  return error;
               }
               // next remove DAQ request string from the whole XML
               xml=xml.replaceFirst(Pattern.quote(req), "");
            }
            // search for channel list
            String start_tag=new String("<"+TTF2_CHAN_DESCR_TAGS[0] +">");
            String end_tag=new String("</"+TTF2_CHAN_DESCR_TAGS[0]+">");
            // The channel description block, if present, is parsed by chan_descriptions rather
            // than by this handler.
            if(xml.indexOf(start_tag) != -1){
                // this should be the channel part
              String desc = xml.substring(xml.indexOf(start_tag),xml.indexOf(end_tag)+end_tag.length());
              if(desc != null && desc.length() > 0){
                 chan_descr=new chan_descriptions(desc);
                 if((error=chan_descr.parse_chan_descr()) != 0){
                   System.out.println("Failed to parse chan_descriptions:");
                   System.out.println(desc);
                   return error;
                 }
                 xml=xml.replaceFirst(Pattern.quote(desc), "");
              }
            }
             // proceed with parsing the rest of the xml string
            try {
                  //Create a "parser factory" for creating SAX parsers
                 spfactory = SAXParserFactory.newInstance();
                 // do not resolve external entities or DTDs
                 spfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                 spfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                 // If a feature is unsupported, setFeature() throws, and the method then returns
                 // -1.
                 spfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                  //Now use the parser factory to create a SAXParser object
                 parser = spfactory.newSAXParser();
            }  catch (Exception e){
                  System.err.println("error: Unable to instantiate parser " );
                  error=-1;
                  return error;
            }
            // parser is ready, cut the string at the last null character, if any
            String intxml;
            // Everything from the last NUL character (code 0) onward is dropped before parsing.
            if(xml.lastIndexOf(0) != -1) {
                intxml=xml.substring(0,xml.lastIndexOf(0));
            } else {
                intxml=xml;
            }
            // creates a char array (input for SAX parsing) 
            StringReader strReader = new StringReader(intxml);
            try {
                // parse the file, and send the parse events to the instance of this class
                parser.parse(new InputSource(strReader), this);
            } catch (SAXException e) {
                // Fields set by elements before the SAX error keep their new values.
                error=-1;
            }  catch (IOException e){
                error=-2;
            }
            return error; 
        } else {
            System.out.println("No "+daq_request_tags[0]+" or "+daq_request_tags[15]);
            System.out.println(xml);
           return -7;
        }
      }
    /**
     *  Copy the given reply into this one
     *  @param rep -  daq_xml_reply structure
     *  @return - true if an error occured
     *
     */
     public boolean copy(daq_xml_reply rep){
       if (request == null){
           request = new daq_xml_request(linac);
       }  
       // If the request copy fails, no other field is changed.
       if(request.copy(rep.request)) return true;
       t_start_sec=rep.t_start_sec;
       t_stop_sec=rep.t_stop_sec;
       files=rep.files;
       fids=rep.fids;
       events=rep.events;
       data_loc=rep.data_loc;
       nf_chan_list=rep.nf_chan_list;
       nf_file_list=rep.nf_file_list;
       file_list=rep.file_list;
       avail=rep.avail;
       port=rep.port;
       host=rep.host;
       reason=rep.reason;
       chan_descr=rep.chan_descr;
       return false;
     }
       /** 
        * print 
        */ 
        public void print (){
           System.out.println("DAQ XML REPLY");
           if(request != null){
               request.print_xml_request();
           }
           if(port != 0 && host != null){
               System.out.println("Port: "+port+" Host:"+host);
           } else {
               System.out.println("Port: "+port); 
           }
           if(reason != null){
               System.out.println("Comment: "+reason);
           }
           System.out.println("Statistics");
           if(t_start_sec > 0){
              System.out.println("TStart: "+t_start_sec);
           }
           if(t_stop_sec > 0){
              System.out.println("TStop: "+t_stop_sec);
           }
           if(files > 0){
              System.out.println("Files: "+files);
           }
           if(fids > 0){
              System.out.println("FIds: "+fids);
           }
           if(events > 0){
              System.out.println("Files: "+events);
           }
           if(data_loc > 0){
              System.out.println("Files: "+data_loc);
           }
            
           if(avail > 0){
            System.out.println("Free Connections: "+avail);
           }
           if(file_list != null && file_list.size() !=0){
               System.out.println("Files found");
               for(int i=0;i<file_list.size(); i++){
                 if(file_list.elementAt(i) != null){
                    System.out.println("["+i+"] "+file_list.elementAt(i));
                 }
              }
           }
           if(nf_chan_list != null && nf_chan_list.size() !=0){
               System.out.println("Channels not found");
               for(int i=0;i<nf_chan_list.size(); i++){
                 if(nf_chan_list.elementAt(i) != null){
                    System.out.println("["+i+"] "+nf_chan_list.elementAt(i));
                 }
              }
           }
           if(nf_file_list != null && nf_file_list.size() !=0){
               System.out.println("Files not found");
               for(int i=0;i<nf_file_list.size(); i++){
                 if(nf_file_list.elementAt(i) != null){
                    System.out.println("["+i+"] "+nf_file_list.elementAt(i));
                 }
              }
           }
           
           if(chan_descr != null){
              chan_descr.print(-1);
           }
        }
}
