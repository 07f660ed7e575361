/*
 * Gives a location plot its own X axis and a file-backed container per channel, using the file
 * that channelFile resolves from the channel address. It adds two parameters to the inherited
 * list: refAdr for the location names and locationInM for metres. Setting either one schedules a
 * clear, so the plot is rebuilt with them.
 */
package CyvoTec;

import JalveZo.DOOCSParameter;

import editor.jddd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Location plot: each channel file:PATH shows the values of that file over their index (a
 * relative path is taken from the layout file's folder) and follows its changes. The X axis
 * names each index: by the location names of refAdr (file:PATH, from the working folder, or the
 * address of a LOCATION property), else by those of the data file's "name value" lines; with
 * locationInM it shows the index in metres.
 */
public class CyvoTecLocation extends CyvoTec {

    public CyvoTecLocation() {
        plotType = PlotType.PLOTLOCATION;
        cyvoTecAxisX = new CyvoTecXAxisLocation(this);
    }

    @Override
    DOOCSDataContainer createDataContainer(DOOCSChannel ch) {
        return new DOOCSDataContainerLocationFile(ch, channelFile(ch.doocsAdr));
    }

    @Override
    public DOOCSParameter[] getDOOCSParameterList() {
        // A copy into an ArrayList is needed because Arrays.asList is fixed-size. Inserting at 2
        // and 3 puts the new parameters right after the first two inherited ones, so the inherited
        // list must have at least two entries.
        List<DOOCSParameter> parameters = new ArrayList<>(Arrays.asList(super.getDOOCSParameterList()));
        parameters.add(2, new DOOCSParameter("refAdr", jddd.ParameterTypes.DOOCSADDRESS, jddd.Levels.NORMAL,
                "<html>Location names: file:PATH or the address of a LOCATION property</html>"));
        parameters.add(3, new DOOCSParameter("locationInM", jddd.ParameterTypes.BOOLEAN, jddd.Levels.NORMAL,
                "<html>X axis in metres instead of location names</html>"));
        return parameters.toArray(new DOOCSParameter[0]);
    }

    @Override
    public void setDOOCSParameter(String parameter, String value) {
        if (parameter.equalsIgnoreCase("refAdr")) {
            // The trimmed address is stored, and the clear makes the plot pick up the new names.
            doocsRefAdr = value.trim();
            scheduleClearPlot();
        } else if (parameter.equalsIgnoreCase("locationInM")) {
            locationInM = Boolean.parseBoolean(value);
            // Metres are fractional, so integer ticks are turned off whatever value is given.
            cyvoTecAxisX.setIsInt(false);
            scheduleClearPlot();
        } else {
            super.setDOOCSParameter(parameter, value);
        }
    }

    @Override
    public Object getDOOCSParameter(String parameter) {
        // Both names match without regard to case, as in setDOOCSParameter; any other name goes to
        // the parent.
        return parameter.equalsIgnoreCase("refAdr") ? doocsRefAdr
                : parameter.equalsIgnoreCase("locationInM") ? locationInM : super.getDOOCSParameter(parameter);
    }
}
