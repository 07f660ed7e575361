package CyvoTec;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.PrintStream;
import java.util.Arrays;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.time_t;

/**
 * Magnitude spectrum of the samples of another container, optionally limited to the plot
 * selection. Bin i sits at lowF + i*delta.
 */
public class DOOCSDataContainerRefDFT extends DOOCSDataContainer
{
    public    float[] srcData;
    private   int resultLength = 0;
    private   DOOCSDataContainer refContainer;

    double[]  angleOut;
    double[]  magnitude;
    double    lowF;      // frequency range low limit
    double    highF;     // frequency range high limit
    double    delta;     // difference between sequential sample in F - domain
    private   int lastUpdCount = 0;
    private   boolean xeguInit = true;
    
    /**
     * Construct a DFT data container from a source container.
     * @param ch the DOOCS plot channel
     * @param ref the reference DOOCS data container
     */
    public DOOCSDataContainerRefDFT(DOOCSChannel ch, DOOCSDataContainer ref)
    {
        super(ch);
        refContainer = ref;              // ref. to data container
        pt = new Point();                // alloc tmp point
        resultLength = 0;

        if(refContainer != null)
        {
            // Makes sure the source is seen as changed on the first update.
            refContainer.hasNewData = true;   // force recalculation
        }
    }
    
    @Override
    public int getDataLength()
    {
         return resultLength;
    }

    @Override
    public double getDataInc()
    {
         return 1.0;
    }
    
    @Override
    public double getYData(int idx)
    {
        return magnitude[idx];
    }
    
    @Override
    public double getXData(int idx)
    {
        return lowF+delta*idx;
    }
    
    @Override
    public boolean hasValidData()
    {
        return resultLength > 0;
    }
    
    /**
     * The FFT transform function
     * @param dataIn input data
     * @param dataLen input data length
     * @param offset offset in samples
     * @param angleOut resulting angle array
     * @param outReMag resulting magnitude array
     */
	public void FFTtransform(float[] dataIn, int dataLen, int offset, double[] angleOut, double[] outReMag)
	{ 
		int cnt;                                             // loop constants
        double[] outReal;
        double[] outImag;
        
        outReal = new double[dataLen];        // array for output real part
        outImag = new double[dataLen];        // array for output imaginaries

        for(cnt = 0; cnt < dataLen; cnt++)
		{			
			outReal[cnt] = dataIn[cnt+offset];              // copy input array to real sub-array
		}

        complexToComplex(1, dataLen, outReal, outImag);
       

        for (  cnt  = 0;  cnt  < dataLen; cnt++ )
		{
		// calculate frequency spectrum amplitudes
       
		outReMag[cnt] = Math.sqrt( outReal[cnt] * outReal[cnt] + outImag[cnt] * outImag[cnt] ) / dataLen;
		// Corrects atan, which only covers -90..90, into the full circle. For example re=-1, im=1
		// gives atan -45 + 180 = 135. re=0 gives ±90 and both zero gives 0.
		if (outImag[cnt] == 0 && outReal[cnt] == 0) // 0 / 0 does not exist
			angleOut[cnt] = 0;
		else
			angleOut[cnt] = ((Math.atan(outImag[cnt]/outReal[cnt]))*180)/Math.PI;
		if (outReal[cnt] < 0 && outImag[cnt] == 0) // -90 <-> 270
			angleOut[cnt] = 180;
		else if (outReal[cnt] < 0 && outImag[cnt] == -0) // -90 <-> 270
			angleOut[cnt] = -180;
		else if (outReal[cnt] < 0 && outImag[cnt] > 0)   //  180 <-> -180 possible problem
			angleOut[cnt] = angleOut[cnt] + 180;
		else if (outReal[cnt] < 0 && outImag[cnt] < 0)
			angleOut[cnt] = angleOut[cnt] + (0-180);		
		}
	}
	
    /*****************************************************************************************************************
     * This computes an in-place complex-to-complex FFT
     * ar and ai are the real and imaginary arrays of length len
     * zeros must be put in the unused places
     * this is the Cooley-Tukey fft algorithm
     * result is not divided by len and has to be done explicitly somewhere else
     * 
     * 
     * @param isign int
     * @param len int
     * @param ar double[]
     * @param ai double[]
     */

	public static void complexToComplex(int isign, int len, double ar[], double ai[])
	{
		int i, j, m;
		int mmax, istep;
		double scale = 1.0;
		double theta, angle;
		double wr, wi;
		double tempr, tempi;

		j = 0;

		// bit reversal reordering
		for (i = 0; i < len; i++) 
		{
			// j >= i swaps each bit-reversed pair only once. For len 8 that swaps 1<->4 and 3<->6.
			// scale is 1.0, so values are only moved.
			if (j >= i) 
			{
				tempr = ar[j] * scale;
				tempi = ai[j] * scale;
				ar[j] = ar[i] * scale;
				ai[j] = ai[i] * scale;
				ar[i] = tempr;
				ai[i] = tempi;
			}

			m = len / 2;

			while (m >= 1 && j >= m) 
			{
				j -= m;
				m /= 2;
			}

			j += m;
		}

		mmax = 1;
		istep = 2 * mmax;

		// butterfly stages
		while (mmax < len) 
		{
			theta = isign * Math.PI / mmax;

			for (m = 0; m < mmax; m++) 
			{
				angle = m * theta;
				wr = Math.cos(angle);
				wi = Math.sin(angle);

				for (i = m; i < len; i += istep) 
				{
					j = i + mmax;
					tempr = wr * ar[j] - wi * ai[j];
					tempi = wr * ai[j] + wi * ar[j];
					ar[j] = ar[i] - tempr;
					ai[j] = ai[i] - tempi;
					ar[i] += tempr;
					ai[i] += tempi;
				}
			}

			mmax = istep;
			istep = 2 * mmax;
		}
	}
 
    /**
     * Initialize this container before read.
     */
    @Override
    protected void init()
    {
        super.init();
        // XEGU is read only once, and only for a valid address.
        if(ea.isValidAdr() && xeguInit)
        {
            readXEGU();           // read X axis EGU from channel.XEGU
            xeguInit = false;
        }
    }
    
    /**
     * Read X axis EGU from channel.XEGU.
     */
    public void readXEGU()
    {
        String xeguText = "XEGU is not set";
        EqAdr eaa = new EqAdr(channel.doocsAdr+".XEGU"); // data source
        try
        {
            data.init();                       // initialize DOOCS data
            eq.get(eaa, ed, data);             // read XEGU
            if(data.error() == 0)
            {
                xeguText = data.get_string_arg().trim();           // units string
                if(xeguText.equalsIgnoreCase("s"))
                    xeguText = "f[Hz]";
                else if(xeguText.equalsIgnoreCase("ms"))
                    xeguText = "f[kHz]";
                else if(xeguText.equalsIgnoreCase("us"))
                    xeguText = "f[MHz]";
                else if(xeguText.equalsIgnoreCase("µs"))
                    xeguText = "f[MHz]";
                else if(xeguText.equalsIgnoreCase("ns"))
                    xeguText = "f[GHz]";
                else if(xeguText.equalsIgnoreCase("ps"))
                    xeguText = "f[THz]";
                else                    
                    xeguText = "f[1/"+xeguText+"]";
            }
        }
        catch(Exception e) { }
        
        channel.plot.cyvoTecAxisX.eguText = xeguText;
    }
    
    @Override
    public boolean update()
    {
        boolean flag = false;
        int i, len, dataStart = 0;
        int iStart = 0;
        
        if(refContainer == null)
        {
            hasData = false;
            return false;
        }

        // Locks the source's plot so its array and length stay consistent while being copied and
        // transformed.
        synchronized (refContainer.channel.plot.SyncLock)
        {
            try
            {
                srcData = refContainer.getSelectedData();
                len = refContainer.getDataLength();
                double inc = refContainer.getDataInc();
                
                if(refContainer.channel.plot.cyvoTecSelection.isActive())
                {
                    if(refContainer.channel.dataContainer.data.type() == 24)
                    {
                        // find indices of selected range in types containing time intervals
                        iStart = refContainer.getIndexOfT(refContainer.channel.plot.cyvoTecSelection.getXMin());
                        int iStop = refContainer.getIndexOfT(refContainer.channel.plot.cyvoTecSelection.getXMax());
                        len = iStop-iStart;
                    }
                    else
                    {
                        // find indices of selected range
                        iStart = (int)((refContainer.channel.plot.cyvoTecSelection.getXMin() - refContainer.getDataOffset()) / inc);
                        if(iStart < 0) iStart = 0;
                        int iStop = (int)((refContainer.channel.plot.cyvoTecSelection.getXMax() - refContainer.getDataOffset()) / inc);
                        if(iStop < 0) iStop = 0;
                        if(iStop > len)
                            iStop = len;
                        len = iStop-iStart;
                    }
                }
                
                if((srcData != null) && (len >= 10) && ((refContainer.updateCounter > lastUpdCount) || channel.plot.recalcFlag))
                {
                    lastUpdCount = refContainer.updateCounter;
                    refContainer.hasNewData = false;
                    angleOut = new double[len];
                    magnitude = new double[len];
                    descriptionMsg = "f Spectrum of "+refContainer.descriptionMsg;
                    errorMsg = "";

                    lowF = 0.0;
                    // highF is half the sample rate. delta = 2*highF/len = 1/(len*inc): inc 0.001
                    // and len 1000 give highF 500 and delta 1.0.
                    if (inc != 0.0)
                        highF = 0.5 / inc;
                    else
                        highF = 488.0;                // default frequency range
                    
                    delta = 2.0 * (highF - lowF) / len;
                    
                    double f = Math.log(len) / Math.log(2.0);
                    // Nearest power of two by rounded log2. p == len exactly when len is a power
                    // of two.
                    double p = Math.pow(2.0, Math.rint(f));

                    
                    if( (channel.plot instanceof CyvoTecRefDFT) && 
                        ((CyvoTecRefDFT)channel.plot).checkBoxHanningWindow.isSelected())
                    {
                        // dataStart is 0 and the window has already applied iStart, so the
                        // filtered copy is transformed from index 0.
                        float[] dataFilt = new float[len + dataStart];
                        float scale;
                        for(i=0; i < len; i++)
                        {
                            // y = 1/2 * (1-cos(2*pi*i/(n-1))
                            double arg = 2.0*Math.PI * i/(len-1);
                            // Hann window: 0 at both ends and 1 in the middle.
                            scale = (float)(0.5 - 0.5*Math.cos(arg));
                            dataFilt[i+dataStart] = srcData[i + iStart] * scale;
                        }
                        if(p == len)
                            FFTtransform(dataFilt, len, dataStart, angleOut, magnitude);
                        else
                            DOOCSDataContainerDFT.DFTtransform(dataFilt, len, angleOut, magnitude);
                    }
                    else
                    {
                        if(p == len)
                            FFTtransform(srcData, len, iStart, angleOut, magnitude);
                        else if(len > 2048)
                        {
                            // Example: len 3000 rounds to 4096 and is cut to 2048. len 2500 rounds
                            // to 2048 directly. The bin width must then be recomputed for the new
                            // len.
                            if(p > len)
                                len = (int)p / 2;
                            else
                                len = (int)p;
                            FFTtransform(srcData, len, iStart, angleOut, magnitude);
                            delta = 2.0 * (highF - lowF) / len;
                            errorMsg = "length reduced to lower power of 2"; 
                        }
                        else
                            DOOCSDataContainerDFT.DFTtransform(Arrays.copyOfRange(srcData, iStart, iStart + len), len, angleOut, magnitude);
                    }
                    // The length after any cut, which the getters and drawing use.
                    resultLength = len;
                    flag = true;          // flag that data are ready                                       
                    hasData = true;
                }
            }
            catch(Exception e)
            {
                resultLength = 0;
                errorMsg = String.format("Read ERROR! " + e.toString());
                hasData = false;
            }
        }
        return flag;  // return = true if new data has been loaded / plot calculated
    }

    @Override
    public void autoScaleX(CyvoTecAxis xaxis, CyvoTecAxis yaxis)
    {
        if(xaxis.autoMin > lowF)
            xaxis.autoMin = lowF;
        if(xaxis.autoMax < highF)
            xaxis.autoMax = highF;
    }

    @Override
    public void autoScaleY(CyvoTecAxis xaxis, CyvoTecAxis yaxis)
    {
        int i;
        double xMin = xaxis.actMin;
        double xMax = xaxis.actMax;
        // x follows the frequency of bin i, so the visible-range test works in axis units.
        double x = lowF;

        if(resultLength > 0)
        {
            for (i = 0; i < resultLength; i++)      // series of point presented by array
            {
                if ((x < xMin) || (x > xMax))       // if point no visible
                {
                    x += delta;
                    continue;                       // skip it
                }
                
                if(yaxis.isLog && ((float)magnitude[i] <= 0))
                {
                    x += delta;
                    continue;                       // no visible point for log scale skip it
                }

                if ((float)magnitude[i] > yaxis.autoMax)                  // find maximum           
                    yaxis.autoMax = (float)magnitude[i];
                if((float)magnitude[i] < yaxis.autoMin)                  // find minumum
                    yaxis.autoMin = (float)magnitude[i];       
                x += delta;                         // next sample
            }
        }
    }

    
    /**
     * Draw the DFT.
     * @param g the Graphics object
     * @param xaxis the X - axis
     * @param yaxis the Y - axis
     * @param col the required color
     */
    @Override
    protected void drawData(Graphics g, CyvoTecAxis xaxis, CyvoTecAxis yaxis, Color col)
    {       
        Graphics2D g2d = (Graphics2D) g;        
        g2d.setStroke(channel.strokeSize);                    // set line width
        double y, rel, x, xPrev, yPrev;
        int i, len;

        len = getDataLength();

        if(magnitude == null)
            return;

        CyvoTecDataPoint dataPoint = new CyvoTecDataPoint(g, xaxis, yaxis, channel, col, tr, len);

        if (yaxis.isLog) 
            y = Math.log10(yaxis.actMin);
        else 
            y = 0.0;
        dataPoint.setBarBase(y);
        int pl = channel.plot.cyvoTecAxisX.pixelLength;      // pixel lenth
        // Bins per pixel. For example axis 0..500 on 500 px with delta 0.25 gives 4, so points are
        // compressed unless marks are drawn.
        rel  = (xaxis.actMax - xaxis.actMin)/pl / delta;
        boolean compress = (rel > 3.0) && (channel.marks == DOOCSChannel.Marks.None);

        // Same 10-sample minimum as update.
        if (len >= 10)
        {
            y = magnitude[0];
            x = lowF;
            dataPoint.draw(x, y, x, y, 0, 0, 0, true, compress);
            xPrev = x;
            yPrev = y;
            for (i = 1; i < len; i++)       // series of point presented by array
            {                      
                y = magnitude[i];
                x = delta * i + lowF;
                // Bins above half the sample rate mirror the lower half and are not drawn.
                if(x > highF)  // beyond frequency range
                    break;
                dataPoint.draw(xPrev, yPrev, x, y, 0, 0, 0, false, compress);
                xPrev = x;
                yPrev = y;
            }
            dataPoint.drawRemaining();
        }
    }


    /**
     * Print the data to an output stream.
     * @param stream the given stream
     */
    @Override
    public void print(PrintStream stream)
    {
    	float[] fp = new float[ getDataLength()];
    	for (int i = 1; i < getDataLength() ; i++ )
            fp[i] = (float)magnitude[i];
        // Written as a spectrum starting at lowF with step delta, and time-stamped from the source
        // data.
        data.set("DFT "+channel.plot.cyvoTecAxisX.eguText, new time_t((int) (refContainer.data.get_time()/1000L)), (float)lowF, (float)delta, 0, fp, getDataLength());
	data.saveToStream(stream, channel.doocsAdr);
    }

}
