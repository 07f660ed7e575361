/*
 * Turns each spectrum or waveform received from a DOOCS channel into a frequency-domain magnitude
 * and phase trace for plotting. dataCallback runs under the plot's SyncLock. It reads the samples
 * into the inherited dataArray and may apply a Hanning window. It then calls FFTtransform when the
 * length is a power of two and DFTtransform otherwise, filling magnitude and angleOut. The lowF,
 * highF and delta values set there define the frequency axis that getXData, the autoscale methods,
 * drawData and print all use. In persistence mode the old trace is redrawn in the clear color
 * before new data are read, and the new trace is drawn in the line color afterwards.
 */
package CyvoTec;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.PrintStream;

import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.time_t;

public class DOOCSDataContainerDFT extends DOOCSDataContainerSpect {

	double[] angleOut;  // angle results
	double[] magnitude; // magnitude results

	/**
	 * lowF is only ever 0, highF is the Nyquist limit 0.5/inc, and delta is the bin spacing, twice
	 * the span over the sample count; with inc 0.001 and 1000 samples, highF is 500 and delta is
	 * 1.
	 */
	double lowF, highF, delta;

	private boolean xeguInit = true;
	
	public DOOCSDataContainerDFT(DOOCSChannel ch) {
		super(ch);
		pt	= new Point();
	}

	@Override
	public void dataCallback (EqData dataOut, Object userData) {
		int dataStart = 0;
		int iStart = 0;
		
		long nowMilli = System.currentTimeMillis();		
		// A repaint is scheduled at the end only if more than 100 ms have passed since lastRedraw.
		boolean flagRedraw = (nowMilli - 100L) > lastRedraw;

		synchronized(channel.plot.SyncLock) {

			try {
				// Redrawing the previous trace in the clear color erases it from the offscreen
				// image before the arrays are replaced.
				if(hasData && channel.isVisible && channel.plot.getPersistanceMode())
					if(channel.plot.getOffscreenGraphics() != null && !wasCleared) {
						setTransform(false);
						drawData(channel.plot.getOffscreenGraphics(), channel.plot.cyvoTecAxisX, channel.plot.cyvoTecAxisY, channel.plot.clearColor);
					}

				int i = dataOut.error();
				if(i != 0) {
					errorMsg = dataOut.get_string();
					hasData = false; // new data are not arrived
					// on these errors the address and the data are reset
					if( i == 73 ||
							i == 45 ||
							i == 2 ||
							i == 38) {
						setRequestRange = false;
						ea.adr(channel.doocsAdr);
						data.init();
					}
				} else {
					int len = dataOut.array_length();

					if(len > maxLength)
						len = maxLength;

					// dataArray is reallocated only when the previously stored length is smaller
					// than the new, capped length.
					if(dataLength[1] < len)
						dataArray = new float [len];

					hasData = true; // we receive new data
					errorMsg = "";
					try {
						if(dataOut.type() == 19)
							resolutionResult = resolutionReq;
						else
							resolutionResult = 1;

						int code;
						if(channel.plot.useGlobalTimeRange && channel.plot.cyvoTecSelection.isGlobalSpectRangeDefined()) { 
							int cnt= 0;
							comment = dataOut.get_spec_comm();
							dataLength[1] = dataOut.array_length();
							xInc = dataOut.get_increment();
							xStart = -1.111111E06F; // marks that no start was found yet
							// In global-range mode only samples whose index passes isInSpectRange
							// are packed to the front of dataArray, and xStart comes from the
							// first kept index; with kept indices 5 to 9, start 0 and increment
							// 0.5, xStart is 2.5 and the stored length is 5.
							for(int j = 0; j <dataLength[1]; j++) {
								float f = dataOut.get_float(j);
								if(channel.plot.cyvoTecSelection.isInSpectRange(j, j)) {
									dataArray[cnt] = f;
									if(xStart == -1.111111E06F)
										xStart = (dataOut.get_start() + j) * xInc;
									++cnt;
								}
							}
							dataLength[1] = cnt;
							code = 1;
						} else {
							// get_spectrum fills the comment, length, start and increment, status
							// and time arrays in one call; a result of 0 later marks the read as
							// empty.
							code = dataOut.get_spectrum(dataComment, dataLength, dataInc , dataStatus, dataTime, dataArray);
							xStart = dataInc[0];
							xInc = dataInc[1];
							if(dataLength[0] > 0) {
								// dataLength[0] holds the comment length; its last byte is dropped
								// before trimming.
								comment = (new String(dataComment)).substring(0,dataLength[0]-1).trim(); 
								bufferNumber = dataStatus[0];
							} else
								comment = "";
						}
						sampleIncrement = xInc;
						// A non-positive increment is replaced by 1 so the sample step stays
						// usable as a divisor.
						if(sampleIncrement <= 0.) sampleIncrement = 1;
						sampleStart = xStart*sampleIncrement/sampleIncrement; // to ensure rounding errors are removed
						if( ((Integer)userData).intValue() == 1) {// the native range is obtained
							nativeIncrement = sampleIncrement;
							nativeLength = len;
							nativeStart = xStart;
						}
						if(code == 0)
							hasData = false; // nothing was read otherwise
					}
					catch (Exception e) {
						hasData = false; // new data are not arrived
						errorMsg = "Can't read: " + e.getMessage();
					}
				}
			} catch (Exception e) {
				errorMsg =  "Read ERROR!" + e.toString();
				hasData = false;
			}

			if(hasData) {
				try {

					int len = getDataLength(); // in spectrum mode it is a valid function
					
					double inc  = getDataInc();
					
					errorMsg = "";

					// With fewer than 10 samples the previous magnitude and angle arrays are kept.
					if(dataArray != null && len >= 10) {
						hasNewData = false; // old new data

						angleOut = new double[len];
						magnitude = new double[len];

						lowF = 0;
						// With no sample increment the upper frequency falls back to a fixed 488.
						if (inc != 0) highF = (0.5 / inc);
						else highF = 488;
						delta = 2 * (highF - lowF) / len;


						double logLen = Math.log(len)/Math.log(2.0);
						// pow2 is 2 raised to the rounded log2 of len, so pow2 equals len exactly
						// when len is a power of two; for 1000, log2 is about 9.97 and pow2 is
						// 1024.
						double pow2 = Math.pow(2.0,Math.rint(logLen));
						
						// checks if Hanning should be applied
						if (channel.plot instanceof CyvoTecDFT && ((CyvoTecDFT)channel.plot).checkBoxHanningWindow.isSelected()) {
							float Hanning;
							float[] dataFilt = new float[len+dataStart];
							for (int i =0; i < len; i++) {
								// The weight 0.5 - 0.5 cos(2πi/(len-1)) is 0 at both ends and 1 at
								// the centre.
								double arg = 2 * Math.PI * i / (len -1);
								Hanning = (float) (0.5 - 0.5 * Math.cos(arg));
								dataFilt[i+dataStart] = dataArray[i+iStart] * Hanning;
							}
							if (pow2 == len) 
								FFTtransform(dataFilt,len,dataStart,angleOut,magnitude);
							else
								DFTtransform(dataFilt,len,angleOut,magnitude);
							
						} else {
							// Without the window, lengths above 2048 that are not a power of two
							// are cut to the largest power of two not above len so the FFT can be
							// used: 3000 gives pow2 4096 and len 2048, and 2500 gives pow2 2048
							// and len 2048. Smaller lengths use the DFT.
							if (pow2 == len) 
								FFTtransform(dataArray,len,iStart,angleOut,magnitude);
							else if (len>2048) {
								//length reduction
								if (pow2 > len) len = (int)pow2/2;
								else len = (int) pow2;
								FFTtransform(dataArray,len,iStart,angleOut,magnitude);
								// delta is recomputed for the shorter transform so bin frequencies
								// match its length.
								delta = 2 * (highF - lowF) / len;
								errorMsg="length reduced to lower power of 2";
							} else 
								DFTtransform(dataArray,len,angleOut,magnitude);	
							
						}

						hasData = true; // new data
					}
				}
				catch (Exception e) {
					errorMsg =  String.format("Read ERROR! " + e.toString());
					hasData = false;
				}
			}
			hasNewDataOnce = hasData; // at least this data arrived

			// The new trace goes into the offscreen image in the line color, where the next
			// callback erases it.
			if(channel.isVisible && channel.plot.getPersistanceMode() && channel.plot.getOffscreenGraphics() != null) {
				setTransform(false);
				drawData(channel.plot.getOffscreenGraphics(), channel.plot.cyvoTecAxisX, channel.plot.cyvoTecAxisY,channel.lineColor);

			}
		}

		if(flagRedraw)
			channel.plot.scheduleRepaint();

	}

	@Override
	public boolean update() {return hasData;}

	@Override
	public double getYData(int idx) {return magnitude[idx];}

	@Override
	public double getXData(int idx) {
		return lowF + delta * idx;
	}

	
	/**
	 * In-place radix-2 complex FFT; len must be a power of two and both arrays must hold at least
	 * len values. Inputs are first put into bit-reversed order, then butterfly stages combine
	 * pairs Mmax apart with twiddle angle sign·π·m/Mmax, Mmax doubling from 1 until it reaches
	 * len. The result is unscaled, so FFTtransform divides magnitudes by len.
	 */
	public static void complexToComplex(int sign, int len, double[] realIn, double[] imagIn) {

		int i, j, n, m, Mmax, Istp;
		double Wr, Wi, Theta;
		double Tmpr, Tmpi;

		double famp = 1.;


		
		n = len;

		// bit reversal reordering
		j=0; for (i=0; i<n; ++i) { // interchange numbers
			if (j>=i) { // swap
				Tmpr=realIn[j] * famp;
				Tmpi=imagIn[j] * famp;
				realIn[j] = realIn[i] * famp;
				imagIn[j] = imagIn[i] * famp;
				realIn[i] = Tmpr;
				imagIn[i] = Tmpi;
			}
			// j runs as a bit-reversed counter: set high bits are cleared from the top down and
			// the first clear one is set; for n of 8, j takes the values 0, 4, 2, 6, 1, 5, 3, 7.
			m=n/2;
			while (m>=1 && j>=m) { j -= m; m /= 2; }
			j += m;
		}

		Mmax=1; Istp = Mmax*2;

		//------------- Danielson-Lanczos recursions --------------- // 
		while (Mmax < n) {
			Theta=sign*Math.PI/Mmax;
			for (m=0; m<Mmax; ++m) {
				double arg = m*Theta;
				Wr=Math.cos(arg);
				Wi=Math.sin(arg);
				for (i=m; i<n; i+=Istp) {
					j = i + Mmax;
					double ir = Wr*(realIn[j]) - Wi*(imagIn[j]);
					double ii = Wr*(imagIn[j]) + Wi*(realIn[j]);
					realIn[j] = realIn[i] - ir;
					imagIn[j] = imagIn[i] - ii;
					realIn[i] = realIn[i] + ir;
					imagIn[i] = imagIn[i] + ii;
				}
			}
			Mmax = Istp;
			Istp = 2*Mmax;
		}

	}
	/**
	 * Direct O(n²) transform of real input: each bin k sums x[t]·e^(-2πitk/n) over all n samples.
	 * The magnitude is the modulus divided by n. The phase is atan(imag/real) in degrees, shifted
	 * by ±180 when the real part is negative, and it is 0 when both sums are zero.
	 */
	public static void DFTtransform(float[] inreal, int dataLen, double[] angleOut, double[] magnitude) {
		int n = dataLen;
		int k;
		int t;

		for(k = 0; k < n; k++) { // For each output element

			double sumreal = 0;
			double sumimag = 0;
			
			t = 0;
			while(t < n) { // For each input element
				double angle = 2*Math.PI * t * k / n;
				sumreal +=  inreal[t] * Math.cos(angle);
				sumimag += -inreal[t] * Math.sin(angle);
				t = t + 1;
			}

			magnitude[k] = Math.sqrt(sumreal*sumreal + sumimag * sumimag)/n;

			// protection from nan (divison by zero)
			double ang = sumimag == 0 && sumreal == 0 ? 0 : Math.atan(sumimag / sumreal) * 180 / Math.PI;

			// Dealing correctly with negative numbers
			if(sumreal < 0 && sumimag == 0)
				ang = 180;
			else if (sumreal < 0 && sumimag == -0.)
				ang = -180;
			else if(sumreal < 0 && sumimag > 0)
				ang += 180;
			else if (sumreal < 0 && sumimag < 0)
				ang += -180;

			angleOut[k] = ang;
		}
	}

	/**
	 * Copies dataLen samples starting at offset into a real buffer with a zero imaginary part and
	 * runs complexToComplex with sign 1. It then derives the magnitude and phase of each bin as
	 * DFTtransform does. dataLen must be a power of two.
	 */
	public void FFTtransform(float[] data, int dataLen, int offset, double[] angleOut, double[] magnitude) {
		
		double[] realOut = new double[dataLen];
		double[] imagOut = new double[dataLen];
		for (int i = 0; i<dataLen;i++) realOut[i] = data[i+offset];
		
		// perform fft on array
		complexToComplex(1, dataLen, realOut, imagOut);
		
		for (int cnt = 0; cnt < dataLen; cnt++) {
			// calculate the magnitude
			magnitude[cnt] = Math.sqrt(realOut[cnt] * realOut[cnt] + imagOut[cnt] * imagOut[cnt])/dataLen;
			
			// protection from nan (divison by zero)
			double temp = imagOut[cnt] == 0 && realOut[cnt] == 0 ? 0 : Math.atan(imagOut[cnt] / realOut[cnt]) * 180 / Math.PI;
			
			angleOut[cnt] = temp;
			
			// Dealing correctly with negative numbers
			if(realOut[cnt] < 0 && imagOut[cnt] == 0)
				temp = 180;
			else if (realOut[cnt] < 0 && imagOut[cnt] == -0.)
				temp = -180;
			else if(realOut[cnt] < 0 && imagOut[cnt] > 0)
				temp += 180;
			else if (realOut[cnt] < 0 && imagOut[cnt] < 0)
				temp += -180;
			
			angleOut[cnt] = temp;

		}
	}

	@Override
	public void readEGU() {
		// Runs at most once while EGU reading is on, because xeguInit is cleared at the end
		// whatever the XEGU outcome.
		if (!channel.doocsReadEGU || !xeguInit) return;
		// The Y log flag is saved here and put back after super.readEGU, so that call leaves the
		// log setting as it was.
		boolean logFlag = channel.plot.cyvoTecAxisY.getIsLog();
		EqAdr eaa = new EqAdr(channel.doocsAdr + ".EGU");
		super.readEGU(eaa);
		channel.plot.cyvoTecAxisY.setIsLog(logFlag);
		descriptionMsg = "DFT of " + descriptionMsg;
		String xeguText = "XEGU is not set";
		eaa = new EqAdr(channel.doocsAdr + ".XEGU");
		try {
			data.init();
			eq.get(eaa, ed, data);
			if(data.error() == 0) {
				xeguText = data.get_string_arg().trim();
				// XEGU gives the time unit of the samples, so the X label becomes its reciprocal:
				// s gives f[Hz], ms gives f[kHz], us or µs gives f[MHz], and any other unit u
				// gives f[1/u]. On an error or exception the label stays "XEGU is not set".
				if (xeguText.equalsIgnoreCase("s"))			xeguText = "f[Hz]";
				else if (xeguText.equalsIgnoreCase("ms"))	xeguText = "f[kHz]";
				else if (xeguText.equalsIgnoreCase("us"))	xeguText = "f[MHz]";
				else if (xeguText.equalsIgnoreCase("µs"))	xeguText = "f[MHz]";
				else if (xeguText.equalsIgnoreCase("ns"))	xeguText = "f[GHz]";
				else if (xeguText.equalsIgnoreCase("ps"))	xeguText = "f[THz]";
				else										xeguText = "f[1/" + xeguText + "]";
			}
		} catch (Exception ex) {	}
		channel.plot.cyvoTecAxisX.eguText = xeguText;		
		xeguInit = false;
	}

	@Override
	public void autoScaleX(CyvoTecAxis xaxis, CyvoTecAxis yaxis) {	
		// Only widens the autoscale limits to include lowF to highF; it never narrows them.
		if (xaxis.autoMin > lowF) xaxis.autoMin = lowF;
		if (xaxis.autoMax < highF) xaxis.autoMax = highF;
	}	
	
	@Override
	public void autoScaleY(CyvoTecAxis xaxis, CyvoTecAxis yaxis) {
		double xMin, xMax, x;
		xMin = xaxis.actMin;
		xMax = xaxis.actMax;
		// Bin frequencies are stepped by delta from lowF, and only bins inside the visible X range
		// feed the Y limits; on a log axis, non-positive magnitudes are skipped.
		x = lowF;
		
		if(getDataLength() > 0)
			for(int i = 0; i < getDataLength(); i++)	{
				if((x >= xMin) && (x <= xMax)) {
					if(yaxis.isLog && (float)(magnitude[i]) <= 0.)
						;
					else {
						if ((float)(magnitude[i]) > yaxis.autoMax) yaxis.autoMax = (float)(magnitude[i]);
						if ((float)(magnitude[i]) < yaxis.autoMin) yaxis.autoMin = (float)(magnitude[i]);
					}	
				}
				x = x + delta;
			}
	}

	@Override
	protected void drawData(Graphics g, CyvoTecAxis xaxis, CyvoTecAxis yaxis, Color lineColor) {

		int i, len;
		double x1, y1, x, y;

		Graphics2D g2d = (Graphics2D) g;

		g2d.setColor(lineColor);
		g2d.setStroke(channel.strokeSize);

		len = getDataLength();

		if (magnitude == null) return;
		
		// draw data line
		CyvoTecDataPoint dataPoint = new CyvoTecDataPoint(g, xaxis, yaxis, channel, lineColor, tr, len);

		// setup initial bar position, for bar plot
		y = yaxis.isLog ? Math.log10(yaxis.actMin) : 0.;
		// Bars start from the bottom of the visible range on a log axis and from 0 otherwise.
		dataPoint.setBarBase(y);

		// drawing is reduced to ~3 points per pixel
		int pl = channel.plot.cyvoTecAxisX.pixelLength;
		// rel is bins per pixel; above 3, and with no marks, points are compressed, so a 1000 Hz
		// span on 200 pixels with a delta of 1 gives 5.
		double rel = (xaxis.actMax - xaxis.actMin)/pl/delta;
		boolean compress = rel > 3 && channel.marks == DOOCSChannel.Marks.None;

		if(len < 10)
			return;		
			
		y = magnitude[0];
		x = lowF;
		dataPoint.draw(x, y, x, y, 0., 0., 0, true, compress);

		x1 = x;
		y1 = y;
		for(i = 1; i < len; i++) {
			y = magnitude[i];
			x = lowF + delta * i;
			// Stops past highF, so only bins up to the Nyquist frequency are drawn.
			if (x >  highF)
				break;
			dataPoint.draw(x1, y1, x, y, 0., 0., 0, false, compress);
			x1 = x;
			y1 = y;
		}
		dataPoint.drawRemaining();
	}
	@Override
	public void print(PrintStream stream) {
		synchronized(channel.plot.SyncLock) {
			// Holds SyncLock so the callback cannot replace magnitude mid-copy; the magnitudes are
			// saved as a spectrum starting at lowF with step delta, labelled with the X unit, with
			// the stored time divided by 1000.
			float[] fp = new float [getDataLength()];
			for(int i = 0; i < getDataLength(); i++) {
				fp[i] = (float)(magnitude[i]);
			}
			data.set("DFT " + channel.plot.cyvoTecAxisX.eguText,
					new time_t((int)(data.get_time() / 1000)),
					(float)lowF,(float)delta,
					0, fp, getDataLength());

			data.saveToStream(stream, channel.doocsAdr);
		}
	}
}
