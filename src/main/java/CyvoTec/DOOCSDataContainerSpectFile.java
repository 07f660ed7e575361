package CyvoTec;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.File;
import java.util.Formatter;

import ttf.doocs.clnt.EqData;

/**
 * DOOCSDataContainerSpectFile
 */
public class DOOCSDataContainerSpectFile extends DOOCSDataContainerSpect {

    /**
     * file
     */
    protected File file;

    /**
     * lastModified
     */
    protected long lastModified;

    /**
     * formatter
     */
    protected Formatter formatter;

    /**
     * lineWidth
     */
    protected BasicStroke lineWidth;

    // ================================= Construction ======================================
    /**
     * DOOCSDataContainerSpectFile
     * @param ch
     * @param f
     */
    public DOOCSDataContainerSpectFile(DOOCSChannel ch, File f) {
        super(ch);

        file = f;

        // Starting at 0 makes the first update() load any file whose modification time is after
        // the epoch. A missing file reports 0 and is not loaded.
        lastModified = 0;
        formatter = new Formatter();

        descriptionMsg = file.getName();

        lineWidth = new BasicStroke(1.F);
        data = new EqData();
    }
// ======================== InterFace between EqData and Plot Data ====================================

    /**
     * getSelectedData
     * @return
     */
    @Override
    public float[] getSelectedData() {
        if (data.error() == 0) {
            return data.get_float_array();
        }

        return null;
    }

    /**
     * getDataLength
     * @return
     */
    @Override
    public int getDataLength() {
        return data.array_length();
    }

    /**
     * getDataInc
     * @return
     */
    @Override
    public double getDataInc() {
        return xInc;
    }

    /**
     * getYData
     * @param idx
     * @return
     */
    @Override
    public double getYData(int idx) {
        return data.get_float(idx);
    }

    /**
     * getXData
     * @param idx
     * @return
     */
    @Override
    public double getXData(int idx) {
        // X is linear in the index, using start and step from the last good read.
        return idx * xInc + xStart;
    }

    /**
     * hasValidData
     * @return
     */
    @Override
    public boolean hasValidData() {
        return (data.error() == 0) && (data.array_length() > 0);
    }

    /**
     * 
     * @return
     */
    @Override
    public boolean update() {

        // Reloading and offscreen drawing are serialised with other code holding the plot's
        // SyncLock.
        synchronized (channel.plot.SyncLock) {
            
            try {
                // Both sides are the file's own timestamp in milliseconds: lastModified is the one
                // of the last load, taken before reading, so a later write is loaded again.
                long modified = file.lastModified();
                if (modified > lastModified) {
            
                    // Remember the drawing color for redrawing the new data
                    Color col = channel.lineColor;

                    Graphics2D occg = channel.plot.getOffscreenGraphics();
                    // Erasing the old trace is only needed in persistence mode, where earlier
                    // traces stay on the offscreen image.
                    if( channel.isVisible && channel.plot.getPersistanceMode() && occg != null){
                        // erase the old data plot by drawing white
                        drawData( occg, channel.plot.cyvoTecAxisX, channel.plot.cyvoTecAxisY,  Color.WHITE);
                    }

                    data.set_type( 19);
                    data.set_from_file( file.getAbsolutePath());
                    if( data.error() == 0){
                        // On a read error, xStart and xInc keep the values from the last good
                        // read.
                        xStart = data.get_start();
                        xInc = data.get_increment();
                        dataArray = data.get_float_array();
                        dataLength[1] = nativeLength = dataArray.length;
                        sampleStart = nativeStart = xStart;
                        sampleIncrement = nativeIncrement = xInc;
                        errorMsg = "";
                    }else{
                        errorMsg = data.get_string_arg();
                    }
                    String cmt = data.get_spec_comm();
                    // A comment of one character or less leaves the file name as the description.
                    if (cmt != null && cmt.length() > 1)
                        descriptionMsg = cmt.trim();

                    hasNewData = true;
                    hasData = true;
                    lastModified = modified;
                    
                    if( channel.isVisible && occg != null){
                        // draw next trace in the correct color over the old data
                        drawData( occg, channel.plot.cyvoTecAxisX, channel.plot.cyvoTecAxisY,  col);
                    }
                }else{
                    hasNewData = false;
                }
                
            } catch (Exception e) {

               // lastModified is not advanced here, so the next update() tries the file again.
               errorMsg = String.format("File Read ERROR! : %s",file.getAbsolutePath());
            }
            
        } // synchronized
        return hasNewData;
    }
} // class
