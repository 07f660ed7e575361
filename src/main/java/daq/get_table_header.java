package daq;

/**
 * class related to daq table management
 */
public class get_table_header {

    /**
     * The order here must match the rows of headers and longValues, since the same index selects
     * all three.
     */
    private static final String[] modes =  {"RUN", "DCCP","INDEX"}; // modes of the functioning
    /**
     * One row per mode. Each entry is {column name, type name}, 8 columns per row.
     */
    private static final String[][][] headers = {
       {{"Run","Integer"},{"Type","String"},{"Start","String"},{"End","String"},{"Exp","String"},{
		   "Stream","String"},{"Files","Integer"},{"Fids", "Integer"}}, // Run config
       {{"Run","Integer"},{"Type","String"},{"Run","Integer"},{"Removed","Long"},{"Exp","String"},{
		    "Stream","String"},{"Files","Integer"},{"Fids", "Integer"}}, //DCCP
       {{"File#","Integer"},{"Run","Integer"},{"Events","Integer"},{"File Time","Long"},{
		    "First Event ID","Integer"},{"Last Event ID","Integer"},{"First Event time","Long"},{
		    "Last Event time", "Long"}} //INDEX
       };
    
    /**
     * One row per mode, with the same 8-column order as the matching header row.
     */
    private static final Object[][] longValues = {
       {111,"REAL","Today","Tomorrow","GMD_DATA","gmd_data",11,1}, // Run Config
       {111,"REAL",11,1,"GMD_DATA","gmd_data",11,1}, // DCCP
       {111,11,1,1,1,1,11,1} // INDEX
      };
    private String name=null;
    // *************************************************************************
    // *******************************get_table_header *************************
    // constructor. Has a single input - name of the tab - arbitrary string. 
    // this tab will be used to extract specific header for individual table.
    // ***************************************************** 
    // 
    public get_table_header(final String nm){
        name=nm;
    }
    // ************************************************************************* 
    // *******************************get_header() *****************************
    // return header array for the current functioning mode (based on the
    // name of the tab for which service is invoked. 
    // ******************************************************
    public String[][] get_header(){
      //return header array
        int i;
      // The first mode whose name is a prefix of the tab name wins; a tab name matching none
      // gets the first mode's row.
      for(i=0;i<modes.length;i++){
         if(this.name.startsWith(modes[i])){
             return headers[i];
         }
      }
     return headers[0];
    }
    // get long values of the corresponding header based on the current setting
    // that is taken from the current name
    
    public Object[] get_long_values(){
      //return long values array
        int i;
      for(i=0;i<modes.length;i++){
         if(this.name.startsWith(modes[i])){
             return longValues[i];
         }
      }
     return longValues[0];
    }
    // get_current_settings() - return state corresponding current name name of the
    // table.
    // return String
    public String get_current_settings(){
        int i=0;
        while(i<modes.length && !this.name.startsWith(modes[i])) i++;
        return i < modes.length ? modes[i] : modes[0];
    }

}
