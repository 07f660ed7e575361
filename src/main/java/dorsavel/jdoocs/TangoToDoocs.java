/*
 * Links one DOOCS address to one Tango device command or attribute through an entity list that
 * holds a single entity. The constructor builds the Tango device name from the ENS host and server
 * plus the address device and location. It then decides whether the property is a command or an
 * attribute and adds the matching entity. get_value reads an attribute on demand, and set_value
 * writes an attribute or runs a command through send_command, which blocks until resultChange or
 * errorChange sets a volatile flag. set_model stores the DOOCS output, callback and user data and
 * registers this object as listener, so every change callback fills that same output and hands it
 * to the callback; remove_model undoes this.
 */
package dorsavel.jdoocs;

import fr.esrf.Tango.AttrDataFormat;
import fr.esrf.Tango.DevFailed;
import fr.esrf.TangoApi.AttributeInfo;
import fr.esrf.TangoApi.CommandInfo;
import fr.esrf.TangoApi.DeviceProxy;
import fr.esrf.TangoDs.TangoConst;
import fr.esrf.dorsavel.core.AEntityList;
import fr.esrf.dorsavel.core.ATKException;
import fr.esrf.dorsavel.core.AttributeList;
import fr.esrf.dorsavel.core.AttributeStateEvent;
import fr.esrf.dorsavel.core.BooleanImageEvent;
import fr.esrf.dorsavel.core.BooleanScalarEvent;
import fr.esrf.dorsavel.core.BooleanSpectrumEvent;
import fr.esrf.dorsavel.core.CommandList;
import fr.esrf.dorsavel.core.ConnectionException;
import fr.esrf.dorsavel.core.DevStateScalarEvent;
import fr.esrf.dorsavel.core.ErrorEvent;
import fr.esrf.dorsavel.core.IBooleanImageListener;
import fr.esrf.dorsavel.core.IBooleanScalar;
import fr.esrf.dorsavel.core.IBooleanScalarListener;
import fr.esrf.dorsavel.core.IBooleanSpectrum;
import fr.esrf.dorsavel.core.IBooleanSpectrumListener;
import fr.esrf.dorsavel.core.ICommand;
import fr.esrf.dorsavel.core.IDevStateScalar;
import fr.esrf.dorsavel.core.IDevStateScalarListener;
import fr.esrf.dorsavel.core.IEntity;
import fr.esrf.dorsavel.core.IImageListener;
import fr.esrf.dorsavel.core.INumberScalar;
import fr.esrf.dorsavel.core.INumberScalarHistory;
import fr.esrf.dorsavel.core.INumberScalarListener;
import fr.esrf.dorsavel.core.INumberSpectrum;
import fr.esrf.dorsavel.core.IResultListener;
import fr.esrf.dorsavel.core.ISpectrumListener;
import fr.esrf.dorsavel.core.IStringImageListener;
import fr.esrf.dorsavel.core.IStringScalar;
import fr.esrf.dorsavel.core.IStringScalarListener;
import fr.esrf.dorsavel.core.IStringSpectrum;
import fr.esrf.dorsavel.core.IStringSpectrumListener;
import fr.esrf.dorsavel.core.NumberImageEvent;
import fr.esrf.dorsavel.core.NumberScalarEvent;
import fr.esrf.dorsavel.core.NumberSpectrumEvent;
import fr.esrf.dorsavel.core.ResultEvent;
import fr.esrf.dorsavel.core.StringImageEvent;
import fr.esrf.dorsavel.core.StringScalarEvent;
import fr.esrf.dorsavel.core.StringSpectrumEvent;
import fr.esrf.dorsavel.core.attribute.BooleanImage;
import fr.esrf.dorsavel.core.attribute.NumberImage;
import fr.esrf.dorsavel.core.attribute.StringImage;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import ttf.doocs.clnt.ENSinfo;
import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCallback;
import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.ITangoToDoocs;
import ttf.doocs.clnt.time_t;
import ttf.doocs.clnt.u_char;

/**
 * This class is an adapter from Tango object to DOOCS object. It provides
 * the mechanisms to obtain data from a Tango attribute or command and give
 * it back to DOOCS.
 *<br>
 * For a Tango attribute we have the following mapping:
 * <ul>
 * <li> Tango boolean scalar -> a DOOCS integer (0 to 1)
 * <li> Tango short/long scalar -> a DOOCS integer
 * <li> Tango float/double scalar -> a DOOCS float
 * <li> Tango string scalar -> a DOOCS string
 * <li> Tango state scalar -> a DOOCS string
 * <li> Tango boolean spectrum -> a DOOCS array of integer (0 to 1)
 * <li> Tango short/long spectrum -> a DOOCS array of integer
 * <li> Tango float/double spectrum -> a DOOCS array of float
 * <li> Tango string spectrum -> a DOOCS array of string
 * <li> Tango number/string/boolean image -> a DOOCS image
 * </ul>
 */

public class TangoToDoocs implements ITangoToDoocs,TangoConst,INumberScalarListener,IStringImageListener,
				     IBooleanImageListener,IStringScalarListener,IBooleanScalarListener,
				     IDevStateScalarListener,ISpectrumListener,IBooleanSpectrumListener,
				     IStringSpectrumListener,IImageListener,IResultListener
{

    private String  dev_name;
    private String  prop_name;
    /**
     * True only when the property name exactly equals a command name. It routes set_value to
     * send_command and makes set_model and remove_model refuse or skip the property.
     */
    private boolean is_cmd=false;
    private CommandInfo cmdinfo;
    private AttributeInfo attrinfo;
    /**
     * A CommandList for commands or an AttributeList for attributes; it stays null when neither
     * matched.
     */
    private AEntityList atk_list=null;
    /**
     * The single entity added for dev_name/prop_name. Its runtime type selects the branch in every
     * read, write and callback, and null makes the public entry points return at once.
     */
    private IEntity  list_obj=null;
    /**
     * Optional error-history listener created by reflection; it stays null when its class cannot
     * be loaded.
     */
    private ITangoErrorListener eh=null;
    /**
     * Output data stored by set_model and rewritten by every change callback before it is passed
     * to DoocsCallback, so callbacks rely on set_model having run first.
     */
    private EqData ddOut;
    private EqCallback DoocsCallback;
    private Object userDataObj;
    /**
     * Volatile because resultChange or errorChange sets it while send_command polls it, and a
     * plain field might never show that write to the polling thread.
     */
    private volatile  boolean cmd_result_available = false;

    /**
     * Strings returned by the last command; send_command parses them by the command's output type.
     */
    private List cmd_outputList=null;
    /**
     * Error of the last command, or null when it ended with a result.
     */
    private ATKException  cmd_error=null;
    /**
     * When true, set_model forces a zero rate and numberScalarChange sends the stored history
     * instead of the current value.
     */
    private boolean history_request = false;
    /**
     * Marks that the history was already sent; set_model clears it so each new model sends the
     * history once.
     */
    private boolean history_send = false;

	/**
	 * Creates a new instance of TangoToDoocs
	 */
    public TangoToDoocs(EqAdr adr, ENSinfo info, EqData dataOut)
    {
	// Starts with a cleared error, so a construction that ends normally leaves error 0.
	dataOut.error(0);

	// trim() drops leading and trailing characters up to U+0020, including space and NUL padding,
	// so a blank host counts as empty.
	String tango_host = new String(info.hostname).trim();
	if( tango_host.isEmpty() )
	    dev_name = "tango:" + new String(info.server_name).trim() + "/" +
		                  adr.device() + "/" + adr.location();
	else
	    dev_name = "tango://" + new String(info.hostname).trim() + "/" +
		                    new String(info.server_name).trim() + "/" +
		                    adr.device() + "/" + adr.location();

	prop_name = adr.property();

	try
	{
	// Determine whether it is a command or an attribute
	    DeviceProxy dev_proxy = new DeviceProxy(dev_name);

  	    // "status" and "state" (any case) skip the command query and are looked up only as
  	    // attributes, where the match below is exact and case-sensitive.
  	    if( prop_name.equalsIgnoreCase("status") || prop_name.equalsIgnoreCase("state"))
                is_cmd = false;
            else
            {
            // Check if it is a command
		CommandInfo[] lst = dev_proxy.command_list_query();
		// The first command whose name equals the property exactly wins, and the loop stops there.
		for (CommandInfo cmd : lst) {
		    if (cmd.cmd_name.equals(prop_name)) {
			cmdinfo = cmd;
			is_cmd = true;
			atk_list = new CommandList();
			break;
		    }
		}
	    }

	    if( !is_cmd )
	    {
             // Check if it is an attribute
		boolean is_attribute = false;
		AttributeInfo[] lst = dev_proxy.get_attribute_info();
		for (AttributeInfo attr : lst) {
		    if (attr.name.equals(prop_name)) {
			attrinfo = attr;
			is_attribute = true;
			atk_list = new AttributeList();
			break;
		    }
		}
		// With no match, atk_list and list_obj stay null. get_value, set_value, set_model and
		// remove_model then return without doing anything.
		if( !is_attribute )
		{
		    // The property is neither a command nor an attribute; the error is reported and the
		    // constructor stops before any entity list exists.
		    String msg = dev_name + "/" + prop_name +
				 " is not a valid Tango command or attribute name!";
		    dataOut.error(101,msg);
		    return;
		}
	    }

	    // Get error history mechanism for the device.	    
	    try
	    {
		// Loaded by name so the adapter also runs where that class is absent; the listed
		// exceptions are swallowed and eh stays null.
		Class c = Class.forName( "dorsavel.jddd.utils.TangoErrorHistory" );
		eh = (ITangoErrorListener) c.newInstance();
		atk_list.addErrorListener(eh.getErrorListener());
	    }
	    catch( ClassNotFoundException | InstantiationException | IllegalAccessException e)
	    {
	    }

  	    String adrStr = dev_name + "/" + prop_name;
	    try
	    {
		// Connects to the property; on ConnectionException list_obj stays null, so later calls do
		// nothing and dataOut carries error 101.
		list_obj = atk_list.add(adrStr);
	    }
	    catch (ConnectionException ex)
	    {
		String msg = "Cannot connect to Tango property " + adrStr;
		Logger.getLogger(TangoToDoocs.class.getName()).log(Level.SEVERE, msg, ex);
		dataOut.error(101,msg);
	    }
        }
	catch( DevFailed e )
	{
	    // The failure, e.g. of a device that is not running, is printed and reported.
	    System.err.println("TangoToDoocs: " + e);
	    // Reports the description of the first entry in the Tango error stack.
	    dataOut.error(101,e.errors[0].desc);
	}

	return;
    }

	/**
	 * The implementation of the "set_model" function which is
	 * required by ITangoToDoocs
	 * @param dataIn THe incoming data
	 * @param dataOut The output data
	 * @param rate The refresh rate
	 * @param callBack The callback function
	 * @param userData A user data
	 */
  public void set_model(EqData dataIn,EqData dataOut,float rate,EqCallback callBack,Object userData)
  {
      // Nothing is connected when the constructor failed; dataOut keeps the error it reported.
      if( list_obj == null )
	  return;

      // Commands have no value to watch, so a monitor request is refused with error 101.
      if( is_cmd )
      {
	  String msg = "Cannot set a monitor on a Tango command!";
	  Logger.getLogger(TangoToDoocs.class.getName()).log(Level.SEVERE, msg);
	  dataOut.error(101,msg);
	  return;
      }

      // Stores the targets used by all change callbacks; each later set_model call replaces them.
      ddOut = dataOut;
      DoocsCallback = callBack;
      userDataObj = userData;

      // In history mode the rate is forced to zero, so no refresher starts and only the refresh
      // below triggers the one-time history send.
      if (history_request==true) {
	  history_send = false;
	  rate = 0.0f;
      }

      // Registers this object as listener for the entity's exact type before the refresh call, so
      // an event fired by that refresh reaches it; an unsupported type returns with error 101 and
      // registers nothing.
      switch( attrinfo.data_format.value() )
      {
	case AttrDataFormat._SCALAR:
	      if( list_obj instanceof INumberScalar) {
		  ((INumberScalar) list_obj).addNumberScalarListener(this);
	      } else if (list_obj instanceof IStringScalar) {
		  ((IStringScalar) list_obj).addStringScalarListener(this);
	      } else if (list_obj instanceof IBooleanScalar) {
		  ((IBooleanScalar) list_obj).addBooleanScalarListener(this);
	      } else if (list_obj instanceof IDevStateScalar) {
		  ((IDevStateScalar) list_obj).addDevStateScalarListener(this);
	      } else {
		String msg = "The requested scalar type is not implemented!";

		Logger.getLogger(TangoToDoocs.class.getName()).log(Level.SEVERE, msg);
		dataOut.error(101,msg);
		return;
	      }
	      break;

	case AttrDataFormat._SPECTRUM:
	      if( list_obj instanceof INumberSpectrum) {
		  ((INumberSpectrum) list_obj).addSpectrumListener(this);
	      } else if (list_obj instanceof IBooleanSpectrum) {
		  ((IBooleanSpectrum) list_obj).addBooleanSpectrumListener(this);
	      } else if (list_obj instanceof IStringSpectrum) {
		  ((IStringSpectrum) list_obj).addListener(this);
	      } else {
		String msg = "The requested spectrum type is not implemented!";

		Logger.getLogger(TangoToDoocs.class.getName()).log(Level.SEVERE, msg);
		dataOut.error(101,msg);
		return;
	      }
	    break;

	case AttrDataFormat._IMAGE:
	      if( list_obj instanceof NumberImage) {
		  ((NumberImage) list_obj).addNumberImageListener(this);
	      } else if (list_obj instanceof StringImage) {
		  ((StringImage) list_obj).addStringImageListener(this);
	      } else if (list_obj instanceof BooleanImage) {
		  ((BooleanImage) list_obj).addBooleanImageListener(this);
	      } else {
		String msg = "The requested image type is not implemented!";

		Logger.getLogger(TangoToDoocs.class.getName()).log(Level.SEVERE, msg);
		dataOut.error(101,msg);
		return;
	      }
	    break;
     }

      // Errors on the list reach errorChange, which writes error 101 into ddOut and calls the
      // DOOCS callback.
      atk_list.addErrorListener(this);

      list_obj.refresh();
      // The rate is in seconds and converted to whole milliseconds: 0.5 becomes 500 ms and 0.0004
      // truncates to 0. A rate of zero or less leaves only the single refresh above.
      if(rate > 0.0 )
      {
      // Refreshing will be triggered internally in atk
	  atk_list.setRefreshInterval((int)(rate*1000));
	  atk_list.startRefresher();
      }
  }

	/**
	 * The implementation of the "remove_model" function which is
	 * required by ITangoToDoocs
	 */
  public void remove_model()
  {
      // Nothing was registered when the constructor found no entity or when the property is a
      // command.
      if( (atk_list == null) || (is_cmd == true) )
	  return;

      // Stops periodic refreshing first, so no new events arrive while the listeners are removed.
      atk_list.stopRefresher();

      if( list_obj != null )
      {
      // Mirrors the registration branches of set_model for each format and type.
      switch( attrinfo.data_format.value() )
      {
	case AttrDataFormat._SCALAR:
	      if( list_obj instanceof INumberScalar) {
		  ((INumberScalar) list_obj).removeNumberScalarListener(this);
	      } else if (list_obj instanceof IStringScalar) {
		  ((IStringScalar) list_obj).removeStringScalarListener(this);
	      } else if (list_obj instanceof IBooleanScalar) {
		  ((IBooleanScalar) list_obj).removeBooleanScalarListener(this);
	      } else if (list_obj instanceof IDevStateScalar) {
		  ((IDevStateScalar) list_obj).removeDevStateScalarListener(this);
	      }
	    break;

	case AttrDataFormat._SPECTRUM:
	      if( list_obj instanceof INumberSpectrum) {
		  ((INumberSpectrum) list_obj).removeSpectrumListener(this);
	      } else if (list_obj instanceof IBooleanSpectrum) {
		  ((IBooleanSpectrum) list_obj).removeBooleanSpectrumListener(this);
	      } else {
		  ((IStringSpectrum) list_obj).removeListener(this);
	      }
	    break;

	case AttrDataFormat._IMAGE:
	      if( list_obj instanceof NumberImage) {
		  ((NumberImage) list_obj).removeNumberImageListener(this);
	      }
	      if (list_obj instanceof StringImage) {
		  ((StringImage) list_obj).removeStringImageListener(this);
	      }
	      if (list_obj instanceof BooleanImage) {
		  ((BooleanImage) list_obj).removeBooleanImageListener(this);
	      }
	      break;
     }
     atk_list.removeErrorListener(this);
      }
     // Empties the list even when no entity was connected.
     atk_list.removeAllElements();
  }

	/**
	 * The implementation of the "get_value" function which is
	 * required by ITangoToDoocs
	 * @param dataIn THe incoming data
	 * @param dataOut The output data
	 */
  public void get_value(EqData dataIn,EqData dataOut)
  {
      if( list_obj == null )
	  return;

      if( is_cmd )
	  return;

      // Refreshes before reading, so the value is the current one and not the last polled one.
      list_obj.refresh();

      switch( attrinfo.data_format.value() )
      {
	case AttrDataFormat._SCALAR:
	      if( list_obj instanceof INumberScalar) {
		  double val =  ((INumberScalar) list_obj).getNumberScalarValue();
		  dataOut.error(0);

		  // Float and double go out as a DOOCS float; every other number type is cast to int,
		  // which truncates toward zero: 3.9 gives 3 and -3.9 gives -3.
		  switch( attrinfo.data_type )
		  {
		    case TangoConst.Tango_DEV_FLOAT:
		    case TangoConst.Tango_DEV_DOUBLE:
			dataOut.set((float)val);
			break;

		    default:
			dataOut.set((int)val);
			break;
		  }
	      } else if (list_obj instanceof IStringScalar) {
		  String val = ((IStringScalar) list_obj).getStringValue();
		  dataOut.error(0);
		  dataOut.set(val);
	      } else if (list_obj instanceof IBooleanScalar) {
		  boolean val = ((IBooleanScalar) list_obj).getValue();
		  dataOut.error(0);
		  // A boolean is written as the integer 1 or 0.
		  if( val )
		      dataOut.set(1);
		  else
		      dataOut.set(0);
	      } else if (list_obj instanceof IDevStateScalar) {
		  // The device state is passed on as its string form.
		  String val = ((IDevStateScalar) list_obj).getValue();
		  dataOut.error(0);
		  dataOut.set(val);
	      } else {
		String msg = "The requested scalar type is not implemented!";

		Logger.getLogger(TangoToDoocs.class.getName()).log(Level.SEVERE, msg);
		dataOut.error(101,msg);
	      }
            break;

	case AttrDataFormat._SPECTRUM:
	      if( list_obj instanceof INumberSpectrum) {
		  double[] val =  ((INumberSpectrum) list_obj).getSpectrumValue();
		  dataOut.error(0);

		  // A DOOCS spectrum output (type 19) is filled from a float array
		  if( dataOut.type() == 19 )
		  {
		      // Each double is narrowed to float; the other arguments of the set call are fixed
		      // values passed alongside the array and its length.
		      float[] f_val = new float[val.length];
		      for(int i = 0; i < val.length; i++)
			  f_val[i] = (float)val[i];
		      dataOut.set("",new time_t(),0.0f,1.0f,0,f_val,f_val.length);
		  }
		  else
		  {
		      switch( attrinfo.data_type )
		      {
			case TangoConst.Tango_DEV_FLOAT:
			case TangoConst.Tango_DEV_DOUBLE:
			    // Allocates one slot per element with code 100 and fills float elements; the
			    // default branch uses code 105 and truncated int elements, e.g. 2.7 becomes 2.
			    dataOut.allocate_array(100,val.length,0);
			    for(int i = 0; i < val.length; i++)
				dataOut.set((float)val[i],i);
			    break;

			default:
			    dataOut.allocate_array(105,val.length,0);
			    for(int i = 0; i < val.length; i++)
				dataOut.set((int)val[i],i);
			    break;
		      }
		  }
	      } else if (list_obj instanceof IBooleanSpectrum) {
		boolean[] val = ((IBooleanSpectrum) list_obj).getValue();
		dataOut.error(0);

		// A DOOCS spectrum output (type 19) is filled from a float array
		if( dataOut.type() == 19 )
		{
		    // Booleans become 1.0f or 0.0f in the float array.
		    float[] f_val = new float[val.length];
		    for(int i = 0; i < val.length; i++)
			if( val[i] )
			    f_val[i] = 1.0f;
			else
			    f_val[i] = 0.0f;
		    dataOut.set("",new time_t(),0.0f,1.0f,0,f_val,f_val.length);
	        }
		else
		{
		    // Allocated with code 105 and filled with 1 for true and 0 for false.
		    dataOut.allocate_array(105,val.length,0);
		    for(int i = 0; i < val.length; i++)
			if( val[i] )
			    dataOut.set(1,i);
			else
			    dataOut.set(0,i);
		}
	      } else if (list_obj instanceof IStringSpectrum) {
		  String[] val = ((IStringSpectrum) list_obj).getStringSpectrumValue();
		  dataOut.error(0);
		  // String spectra are allocated with code 103, one string per element.
		  dataOut.allocate_array(103,val.length,0);
		  for(int i = 0; i < val.length; i++)
		      dataOut.set(val[i],i);

	      } else {
		String msg = "The requested spectrum type is not implemented!";

		Logger.getLogger(TangoToDoocs.class.getName()).log(Level.SEVERE, msg);
		dataOut.error(101,msg);
	      }
	    break;

	case AttrDataFormat._IMAGE:
	      if( list_obj instanceof NumberImage) {

	      } else if (list_obj instanceof StringImage) {

	      } else if (list_obj instanceof BooleanImage) {

	      } else {
		String msg = "The requested image type is not implemented!";
		Logger.getLogger(TangoToDoocs.class.getName()).log(Level.SEVERE, msg);
		dataOut.error(101,msg);
	      }
	    break;
     }
  }


	/**
	 * The implementation of the "set_value" function which is
	 * required by ITangoToDoocs
	 * @param dataIn THe incoming data
	 * @param dataOut The outgoing data
	 */
  public void set_value(EqData dataIn,EqData dataOut)
  {
      if( list_obj == null )
	  return;

      if( is_cmd )
      {
	  // Commands run synchronously; send_command sets dataOut itself and returns only after the
	  // result or error has arrived.
	  send_command(dataIn,dataOut);
	  return;
      }

      switch( attrinfo.data_format.value() )
      {
	case AttrDataFormat._SCALAR:
	      if( list_obj instanceof INumberScalar) {
		  // The DOOCS float is handed to the entity's setValue.
		  float val = dataIn.get_float();
		  ((INumberScalar) list_obj).setValue(val);
	      } else if (list_obj instanceof IStringScalar) {
		  String val = dataIn.get_string_arg();
		  ((IStringScalar) list_obj).setValue(val);
	      } else if (list_obj instanceof IBooleanScalar) {
		  // Only 1 maps to true; 0, 2 or -1 all write false.
		  int val = dataIn.get_int();
		if( val == 1 )
		    ((IBooleanScalar) list_obj).setValue(true);
		else
		    ((IBooleanScalar) list_obj).setValue(false);
	      } else {
		// State scalars and any other scalar type cannot be written and get error 101.
		String msg = "The requested scalar type is not implemented!";
		Logger.getLogger(TangoToDoocs.class.getName()).log(Level.SEVERE, msg);
		dataOut.error(101,msg);
		return;
	      }
            break;

	case AttrDataFormat._SPECTRUM:
	      if( list_obj instanceof INumberSpectrum) {
		  dataOut.error(0);

		  switch( attrinfo.data_type )
		  {
		    case TangoConst.Tango_DEV_FLOAT:
		    case TangoConst.Tango_DEV_DOUBLE:
			float[] val;
			int len0 = dataIn.array_length();
			System.out.println("DATA_A_FLOAT = "+ len0);

			// Read as a float array and then widened element by element into the double array that
			// setValue needs.
			val = dataIn.get_float_array();

		      // INumberSpectrum setValue method need an array of double
			double[] d_val = new double[val.length];
			for(int i = 0; i < val.length; i++)
			    d_val[i] = val[i];
			((INumberSpectrum) list_obj).setValue(d_val);
			break;

		    default:
			int[] i_val;

			// Both branches read array_length() elements, one by one, with get_int(i); the type
			// only changes the printed label.
			switch( dataIn.type() )
			{
			  case 105:
			    int len1 = dataIn.array_length();
			    System.out.println("DATA_A_INT = "+ len1);
			    i_val = new int[len1];
			    for(int i=0;i < len1;i++)
				i_val[i] = dataIn.get_int(i);
			    break;

			  default:
			    int len = dataIn.array_length();
			    System.out.println("DATA_A_USTR = "+ len);
			    i_val = new int[len];
			    for(int i=0;i < len;i++)
				i_val[i] = dataIn.get_int(i);
			    break;
			}

			// INumberSpectrum setValue method need an array of double
			double[] di_val = new double[i_val.length];
			for(int i = 0; i < i_val.length; i++)
			    di_val[i] = i_val[i];
			((INumberSpectrum) list_obj).setValue(di_val);
			break;
		  }
	      } else if (list_obj instanceof IBooleanSpectrum) {
		// Writing a boolean spectrum is refused with error 101.
		String msg = "The requested spectrum type is not implemented!";
		Logger.getLogger(TangoToDoocs.class.getName()).log(Level.SEVERE, msg);
		dataOut.error(101,msg);
		return;
	      } else {
		String msg = "The requested spectrum type is not implemented!";
		Logger.getLogger(TangoToDoocs.class.getName()).log(Level.SEVERE, msg);
		dataOut.error(101,msg);
		return;
	      }
	    break;
     }

     // Every write that did not return early ends with error 0.
     dataOut.error(0);
  }


  /**
   * Runs the command and waits for it: registers listeners, converts the DOOCS input into a list
   * of strings, executes, waits for a callback, then parses the string results by the command's
   * output type.
   */
  private void send_command(EqData dataIn,EqData dataOut)
  {
      ((ICommand)list_obj).addResultListener(this);
      atk_list.addErrorListener(this);
      // Both are reset before execute so that a flag or error left from an earlier call cannot end
      // this wait at once.
      cmd_result_available = false;
      cmd_error = null;

      if( cmd_outputList != null )
	  cmd_outputList.clear();

      if( ((ICommand)list_obj).takesInput() )
      {
	  ArrayList<String> inputList = new ArrayList<>();
	  if( ((ICommand)list_obj).takesArrayInput() )
	  {
	      // Each element is converted by the command's input type. Float arrays use Float.toString
	      // (1.5 gives "1.5"), string arrays are passed as is, and all other types go through long
	      // (7 gives "7").
	      for( int i=0; i<dataIn.array_length(); i++)
	      {
		  int tv = cmdinfo.in_type;

		  switch( tv )
                  {
		    case TangoConst.Tango_DEVVAR_FLOATARRAY:
		    case TangoConst.Tango_DEVVAR_DOUBLEARRAY:
		      Float val = dataIn.get_float(i);
		      inputList.add(val.toString());
		      break;

		    case TangoConst.Tango_DEVVAR_STRINGARRAY:
		      inputList.add(dataIn.get_string(i));
		      break;

		    default:
		      Long lval = (long)dataIn.get_int(i);
		      inputList.add(lval.toString());
		      break;
                  }
	      }
	  }
	  else
	  {
	      int tv = cmdinfo.in_type;
	      switch( tv )
              {
                // Only 1 becomes "TRUE"; every other integer becomes "FALSE".
                case TangoConst.Tango_DEV_BOOLEAN:
  		    int val = dataIn.get_int();
		    if( val == 1 )
			inputList.add("TRUE");
		    else
			inputList.add("FALSE");
		    break;

		case TangoConst.Tango_DEV_FLOAT:
		case TangoConst.Tango_DEV_DOUBLE:
		    Float fval = dataIn.get_float();
		    inputList.add(fval.toString());
		    break;

		case TangoConst.Tango_DEV_STRING:
		    inputList.add(dataIn.get_string());
		    break;

		default:
		    Long lval = (long)dataIn.get_int();
		    inputList.add(lval.toString());
		    break;

	      }
	  }

	  ((ICommand)list_obj).execute(inputList);
      }
      else
      {
	      ((ICommand)list_obj).execute();
      }

      // Wait until resultChange or errorChange has been called
      while( !cmd_result_available )
      {
	  // Checks the flag every 10 ms until resultChange or errorChange sets it; an interrupt is
	  // caught and the loop goes on.
	  try {
	      Thread.sleep(10);
	  } catch( InterruptedException e) {
	  }
      }

      // A null error means resultChange delivered the output list.
      if( cmd_error == null )
      {
         // Fill the output
	  if( ((ICommand)list_obj).doesOutput() )
	  {
	      if( ((ICommand)list_obj).doesArrayOutput() )
	      {
		  // The array is allocated on the first element with the full result size; an empty result
		  // allocates nothing and only error 0 is set.
		  for( int i=0; i<cmd_outputList.size(); i++)
		  {
		      String res = (String)cmd_outputList.get(i);
		      int tv = cmdinfo.out_type;
		      switch( tv )
		      {
			case TangoConst.Tango_DEVVAR_FLOATARRAY:
			case TangoConst.Tango_DEVVAR_DOUBLEARRAY:
			  if( i == 0 )
			      dataOut.allocate_array(100,cmd_outputList.size(),0);

			  // Float.valueOf throws NumberFormatException out of this method when a result is not
			  // a number.
			  float ret_val = Float.valueOf(res);
			  dataOut.set(ret_val,i);
			  break;

			case TangoConst.Tango_DEVVAR_STRINGARRAY:
			  if( i == 0 )
			      dataOut.allocate_array(103,cmd_outputList.size(),0);
			  dataOut.set(res,i);
			  break;

			default:
			  if( i == 0 )
			      dataOut.allocate_array(105,cmd_outputList.size(),0);

			  // Integer results are parsed with Long.valueOf: "12" gives 12, while "1.5" throws
			  // NumberFormatException.
			  long lret_val = Long.valueOf(res);
			  dataOut.set(lret_val,i);
			  break;
		      }
		  }
	      }
              else
	      {
		  // A scalar output uses only the first result string.
		  String res = (String)cmd_outputList.get(0);
		  int tv = cmdinfo.out_type;
		  switch( tv )
                  {
		    case TangoConst.Tango_DEV_BOOLEAN:
			// "true" in any letter case gives 1; every other string gives 0.
			if( res.equalsIgnoreCase("true") )
			    dataOut.set(1);
			else
			    dataOut.set(0);
			break;

		    case TangoConst.Tango_DEV_FLOAT:
		    case TangoConst.Tango_DEV_DOUBLE:
			float ret_val = Float.valueOf(res);
			dataOut.set(ret_val);
			break;

		    case TangoConst.Tango_DEV_STRING:
			dataOut.set(res);
			break;

		    default:
			long lret_val = Long.valueOf(res);
			dataOut.set(lret_val);
			break;
                  }
	      }
	  }
	  dataOut.error(0);
      }
      else
      {
	  // The command's error description is reported as error 101.
	  dataOut.error(101,cmd_error.getDescription());
      }
    }

	/**
	 * The callback to be invoked when a numberScalar attribute
	 * changes its value.
	 * @param evt The data change event
	 */
  public void numberScalarChange(NumberScalarEvent evt)
  {
      // Normal mode: the current value is sent on every change.
      if (history_request==false) {
	  double val = evt.getValue();
	  ddOut.error(0);
	  // Stamps the output with the current time in whole seconds since the epoch.
	  ddOut.set_time((int)(System.currentTimeMillis() / 1000L));

	  // Same type mapping as get_value: float and double stay float, all else is truncated to int.
	  switch( attrinfo.data_type )
	  {
	     case TangoConst.Tango_DEV_FLOAT:
	     case TangoConst.Tango_DEV_DOUBLE:
	       ddOut.set((float)val);
	       break;

	     default:
	       ddOut.set((int)val);
	       break;
	   }

	  if (DoocsCallback!=null && DoocsCallback instanceof EqCallback) {
	      DoocsCallback.dataCallback(ddOut,userDataObj);
	  }
      } else {
	  // History is sent only once per set_model; later events in history mode do nothing.
	  if (!history_send) {
	      INumberScalarHistory[] hist = ((INumberScalar) list_obj).getNumberScalarHistory();
	      System.out.println("History length = "+hist.length);
	      time_t mytm=new time_t((int)(System.currentTimeMillis() / 1000L));
	      u_char st=new u_char((byte)0);
	      int hist_len=hist.length;
	      // At most 1999 entries are sent: a history of 2500 sends its first 1999.
	      if (hist.length>1999) {
		  hist_len=1999;
	      }

	      // Allocated with code 101 and filled with time, float value and a zero status per entry;
	      // the single time_t object is updated for each entry.
	      ddOut.allocate_array(101,hist_len,0);
	      for (int i=0;i<hist_len;i++) {
		  // History timestamps are in milliseconds and cut to whole seconds: 1500 ms gives 1 s.
		  mytm.value = (int)((hist[i].getTimestamp() / 1000L));
		  ddOut.set(mytm,(float) hist[i].getValue(),st,i);
	      }
	      if (DoocsCallback!=null && DoocsCallback instanceof EqCallback) {
		  DoocsCallback.dataCallback(ddOut,userDataObj);
	      }
	      history_send=true;
	  }
      }
    }

	/**
	 * The callback to be invoked when a string scalar attribute like
	 * "Control mode" changes its value.
	 * @param evt The data change event
	 */
    public void stringScalarChange(StringScalarEvent evt)
    {
        // Unlike numberScalarChange, no time is set on the output here.
        String val = evt.getValue();
	ddOut.error(0);
	ddOut.set(val);
	
	if (DoocsCallback!=null && DoocsCallback instanceof EqCallback) {
	    DoocsCallback.dataCallback(ddOut,userDataObj);
	}
    }

    	/**
	 * The callback to be invoked when a Boolean scalar attribute changes its value.
	 * @param evt The data change event
	 */
    public void booleanScalarChange(BooleanScalarEvent evt) {
	boolean val = evt.getValue();
	ddOut.error(0);
	if (val==true) {
	    ddOut.set(1);
	} else {
	    ddOut.set(0);
	}
	if (DoocsCallback!=null && DoocsCallback instanceof EqCallback) {
	    DoocsCallback.dataCallback(ddOut,userDataObj);
	}
    }

    	/**
	 * The callback to be invoked when a state scalar attribute changes its value.
	 * @param evt The data change event
	 */
    public void devStateScalarChange(DevStateScalarEvent evt)
    {
	String val = evt.getValue();
	ddOut.error(0);
	ddOut.set(val);
	
	if (DoocsCallback!=null && DoocsCallback instanceof EqCallback) {
	    DoocsCallback.dataCallback(ddOut,userDataObj);
	}
    }

    public void spectrumChange(NumberSpectrumEvent evt) {
	// Values are read from the entity and not from the event; unlike get_value there is no
	// float-array path for type 19 outputs.
	double[] val = ((INumberSpectrum) list_obj).getSpectrumValue();
	ddOut.error(0);
	switch( attrinfo.data_type )
	{
	    case TangoConst.Tango_DEV_FLOAT:
	    case TangoConst.Tango_DEV_DOUBLE:
		ddOut.allocate_array(100,val.length,0);
		for(int i = 0; i < val.length; i++)
		    ddOut.set((float)val[i],i);
		break;

	    default:
		ddOut.allocate_array(105,val.length,0);
		for(int i = 0; i < val.length; i++)
		    ddOut.set((int)val[i],i);
		break;
	}

	if (DoocsCallback!=null && DoocsCallback instanceof EqCallback) {
	    DoocsCallback.dataCallback(ddOut,userDataObj);
	}
    }

    public void booleanSpectrumChange(BooleanSpectrumEvent evt) {
	// Always sent as an integer array of 1 and 0, allocated with code 105.
	boolean[] val = ((IBooleanSpectrum) list_obj).getValue();

	ddOut.error(0);
	ddOut.allocate_array(105,val.length,0);
	for(int i = 0; i < val.length; i++) {
	    if( val[i] )
		ddOut.set(1,i);
	    else
		ddOut.set(0,i);
	}

	if (DoocsCallback != null && DoocsCallback instanceof EqCallback) {
	    DoocsCallback.dataCallback(ddOut, userDataObj);
	}
    }


    public void stringSpectrumChange(StringSpectrumEvent evt) {
	// Sent as a string array allocated with code 103.
	String[] val = ((IStringSpectrum) list_obj).getStringSpectrumValue();
	ddOut.error(0);
	ddOut.allocate_array(103,val.length,0);
	for(int i = 0; i < val.length; i++)
	    ddOut.set(val[i],i);
	
	if (DoocsCallback!=null && DoocsCallback instanceof EqCallback) {
	    DoocsCallback.dataCallback(ddOut,userDataObj);
	}
    }


    public void imageChange(NumberImageEvent nie)
    {
        double [][] imageData = ((NumberImage)list_obj).getValue();
        int width = ((NumberImage)list_obj).getWidth();
        int height = ((NumberImage)list_obj).getHeight();

        String type = ((NumberImage)list_obj).getType();
        // For "ShortImage" the size comes from the data itself. Width is the length of the first
        // row and height is the number of rows: 3 rows of 4 values give width 4 and height 3.
        if( type.equalsIgnoreCase("ShortImage") )
        {
            width = imageData[0].length;
            height = imageData.length;
        }

        ddOut.error(0);
        ddOut.set(imageData, width, height);
	if (DoocsCallback!=null && DoocsCallback instanceof EqCallback) {
	    DoocsCallback.dataCallback(ddOut,userDataObj);
	}
    }


	/**
	 * The callback to be invoked when an error occurs sometime.
	 * @param errorevent The error event
	 */
  public void errorChange(ErrorEvent errorevent)
  {
      // For a command the error is recorded and the waiting loop in send_command is released.
      if( is_cmd )
      {
	  // cmd_error is written before the volatile flag, so the waiting thread, which reads the flag
	  // first, also sees the error.
	  cmd_error = (ATKException)errorevent.getError();
	  cmd_result_available = true;
	  ((ICommand)list_obj).removeResultListener(this);
      }
      else
      {
	  // For an attribute the error description goes out as error 101 through the usual callback.
	  ddOut.error(101,((ATKException)errorevent.getError()).getDescription());
	  if (DoocsCallback!=null && DoocsCallback instanceof EqCallback) {
	      DoocsCallback.dataCallback(ddOut,userDataObj);
	  }
      }
  }


/**
 * Attribute state events are received but change nothing.
 */
public void stateChange(AttributeStateEvent ase)
{
}

public void resultChange(ResultEvent re)
{
    // The output list is stored before the volatile flag is set, so send_command sees it as soon
    // as its loop ends.
    cmd_outputList = re.getResult();
    cmd_result_available = true;
    ((ICommand)list_obj).removeResultListener(this);
}

  /**
     * The callback to be invoked when an image changes
     * @param sie String image event
     */
    public void stringImageChange(StringImageEvent sie)
    {
        // Width and height come from the entity, not from the array.
        String [][] imageData = ((StringImage)list_obj).getValue();
        int width = ((StringImage)list_obj).getWidth();
        int height = ((StringImage)list_obj).getHeight();

        ddOut.error(0);
        ddOut.set(imageData, width, height);

	if (DoocsCallback!=null && DoocsCallback instanceof EqCallback) {
	    DoocsCallback.dataCallback(ddOut,userDataObj);
	}
    }

  /**
     * The callback to be invoked when an image changes
     * @param bie Boolean image event
     */
    public void booleanImageChange(BooleanImageEvent bie) {
        // Boolean images are handed over as a boolean matrix with the entity's width and height.
        boolean [][] imageData = ((BooleanImage)list_obj).getValue();
        int width = ((BooleanImage)list_obj).getWidth();
        int height = ((BooleanImage)list_obj).getHeight();

        ddOut.error(0);
        ddOut.set(imageData, width, height);

	if (DoocsCallback!=null && DoocsCallback instanceof EqCallback) {
	    DoocsCallback.dataCallback(ddOut,userDataObj);
	}
    }


}
