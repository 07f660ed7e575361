package CyvoTec;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import ttf.doocs.clnt.ENS_DB;
import ttf.doocs.clnt.ENSinfo;
import ttf.doocs.clnt.EqAdr;
import ttf.doocs.clnt.EqCallback;
import ttf.doocs.clnt.EqData;
import ttf.doocs.clnt.dIMH;
import ttf.doocs.clnt.dUSTR;
import ttf.doocs.clnt.time_t;

/**
 * This class represents a waveform (spectrum) type. It reads the data and time
 * stamp, the increment and offset and the data values as float.
 */
public class DOOCSDataContainerSpect extends DOOCSDataContainer implements
		EqCallback {
	/**
	 * This is an upper bound on samples per read: 6 * 1024 * 1024 = 6291456 floats.
	 */
	int maxLength = 1024 * 1024 * 6; // max. Data length
	int defaultLength = 2048; // default wave form length
	byte[] dataComment = new byte[80]; // comment of the spectrum
	String comment;
	int[] dataLength = new int[2]; // comment length, wave form length
	public float xStart; // offset
	public float xInc; // incrementum
	float[] dataInc = new float[2]; // offset, increment of X-Axis
										// (use float to save memory)
	int[] groups = new int[2]; // from gspectrum: groups
	float[] groupInc = new float[2]; // from gspectrum: groupoffset of X-Axis
	/**
	 * The 32 mask bits correspond one to one with the 32 entries of lineTitle.
	 */
	int[] statisticsMask = new int[1]; // from gspectrum: 32-bit mask for statistics
	float[] statistics = new float[32]; // from gspectrum: statistics, one per bit of the mask
	int[] timing_params = new int[8]; // from gspectrum: timing params
	
	/** spectrum increment from server, without resolution */
	float sampleIncrement = 1;
	/** spectrum offset from server, */
	float sampleStart = 0;
	
	float[] sigmaArray; // Sigma or Q
	int[] statusArray; // Status DAQ Flag
	int[] dataStatus = new int[1]; // buffer int
	time_t[] dataTime = new time_t[1]; // for timestamp

	public DOOCSDataContainerSpect(DOOCSChannel ch) {
		super(ch);
		channel = ch;
		pt = new Point();
		dataArray = new float[defaultLength];
		// The comment length starts at the 80-byte buffer size and the waveform length at the
		// default array size.
		dataLength[0] = 80;
		dataLength[1] = defaultLength;
		dataTime[0] = new time_t();

		xStart = 0;
		xInc = 1;
	}

	@Override
	void remove() {
		super.remove();

		dataArray = null;
		dataLength = null;
		dataTime = null;
	}

	/**
	 * Called by the plot container if the plot is cleared.
	 */
	@Override
	public void plotWasCleared() {
		wasCleared = true;
		resetFilter();
	}

	@Override
	public void recalc() {
		resetFilter();
	}

	/**
	 * This callback function is called by the eqFct if new data (monitor) are
	 * available. This function draws the new data directly into the plot
	 * canvas if the persistance mode is set.
	 * 
	 * @param dataOut
	 *            a class reference with data
	 * @param userData
	 *            an User data Object (to distinguish monitor and get calls).
	 */
	@Override
	public void dataCallback(EqData dataOut, Object userData) {
		if (dataOut == null)
			return;

		int code = 0; // for gspectrum
		synchronized (channel.plot.SyncLock) {

			// we drawing into the offscreen canvas if persistance mode set.
			if (channel.isVisible && channel.plot.getPersistanceMode()
					&& channel.plot.getOffscreenGraphics() != null
					&& !wasCleared) {
				setTransform(false);
				drawData(channel.plot.getOffscreenGraphics(),
						channel.plot.cyvoTecAxisX,
						channel.plot.cyvoTecAxisY, channel.plot.clearColor);
			}

			try {
				int i = dataOut.error();
				if (i != 0) {
					// no data or timeout so goto home position
					errorMsg = dataOut.get_string();

					hasData = false;
					if (i == 73 || i == 45 || i == 2 || i == 38) {
						setRequestRange = false;
						// this is necessary to reset the procedure,
						// e.g. if the connection switches between two servers
						ea.adr(channel.doocsAdr);
						data.init();
					}
				} else {
					int len = dataOut.get_numberOfRows();
					if (len > maxLength) {
						len = maxLength;
					}

					// The array is only grown here, never shrunk. dataLength[1] carries the number
					// of valid entries.
					if (dataLength[1] < len) {
						dataArray = new float[len];
					}
					if (channel.interpretation == DOOCSChannel.Interpretation.YWithSigma
							&& (sigmaArray == null || sigmaArray.length != len)) {
						sigmaArray = new float[len];
					}
					if (dataOut.type() == 21 &&
							(statusArray == null ||	statusArray.length != len)) {
						statusArray = new int[len];
					}
					// all necessary hidden filter arrays are (up) adjusted
					if (channel.getMathType() == CyvoTecSelection.MathType.LowPass &&
							(filter_chain == null ||
							filter_chain.length < len)) {
						// The filter state is rebuilt when the data grow, and reset so the new
						// rows start from a clean state.
						filter_chain = new float[len][4];
						resetFilter();
					}
					hasData = true;
					errorMsg = "";

					try {
						// This test runs before the branches below, so resolutionResult follows
						// the request only for type 19 data.
						if (dataOut.type() == 19) {
							resolutionResult = resolutionReq;
							isSpectrumType = true;
						} else {
							// Not a type that we support
							resolutionResult = 1;
							isSpectrumType = false;
						}

						if (channel.plot.useGlobalTimeRange
								&& channel.plot.cyvoTecSelection
										.isGlobalSpectRangeDefined()) {
							int cnt = 0;
							
							comment = dataOut.get_spec_comm();
							dataLength[1] = len;
							
							// read Increment
							xInc = dataOut.get_increment();
							// This sentinel marks "start not yet found". The first index inside
							// the selected range sets the start, e.g. server start 100, j 5,
							// increment 0.5 gives (100 + 5) * 0.5 = 52.5.
							xStart = -1111111f;
							for (int j = 0; j < dataLength[1]; j++) {
								if (channel.plot.cyvoTecSelection.isInSpectRange(j,
										j)) {
									if (channel.interpretation == DOOCSChannel.Interpretation.YWithSigma) {
										dataArray[cnt] = dataOut.get_float_2D(j,0);
										sigmaArray[cnt] = dataOut.get_float_2D(j,1);
									} else {
										dataArray[cnt] = dataOut.get_float(j);
									}
									if (xStart == -1111111f) {
										xStart = dataOut.get_start() + j;
										xStart = xStart * xInc;
									}
									// Accepted samples are packed to the front, so afterwards
									// dataLength[1] is the number kept, not the number received.
									cnt++;
								}
							}
							dataLength[1] = cnt;
							evaluateFilter();
							
							code = 1;
						} else if ( dataOut.type() == 24 ) { 
							// group spectrum
							isSpectrumType = true;
							code = dataOut.get_gspectrum (dataComment, dataLength,
									dataInc, groups,
									groupInc, dataStatus, dataTime,
									statisticsMask, statistics, timing_params,
									dataArray);
							xStart = dataInc[0];	// start of time axis
							xInc = dataInc[1];		// time increment
							
							nGroups = groups[0];			// push to group spectrum block
							nGroupSize = groups[1];
							
							evaluateFilter();
							if (dataLength[0] > 0) {
								
								// The last of the dataLength[0] comment bytes is dropped before
								// trimming.
								comment = new String(dataComment, "UTF-8")
										.substring(0, dataLength[0] - 1).trim();
								bufferNumber = dataStatus[0];
							} else
								comment = "";
							groupSpectrum = true;
						} else if (dataOut.type() == 19) {
							// spectrum
							code = dataOut.get_spectrum(dataComment, dataLength,
									dataInc, dataStatus, dataTime, dataArray);
							xStart = dataInc[0];
							xInc = dataInc[1];
							evaluateFilter();
							if (dataLength[0] > 0) {
								comment = new String(dataComment, "UTF-8")
										.substring(0, dataLength[0] - 1).trim();
								bufferNumber = dataStatus[0];
							} else
								comment = "";
							groupSpectrum = false; // not a group spectrum!
						} else if (dataOut.type() == 22) {
							// image
							isSpectrumType = true;
							byte[] iba = dataOut.get_image_bytes();
							dIMH header = dataOut.get_image_header();

							code = 1;

							if (header.aoi_height != -1
									&& header.image_format == 0) {
								xStart = header.fspare2;
								xInc = header.fspare3;
								groupInc[0] = header.fspare4;
								nGroups = header.ispare2;
								nGroupSize = header.ispare3;
								statisticsMask[0] = 0;
								int signed = header.ispare4;
								int ebit = header.ebitpp;
								int bpp = header.bpp;
								// The mask keeps the low ebit bits of each raw value. When the
								// signed flag is set and the top kept bit is on, OR-ing with the
								// inverted mask sign-extends the value to a negative int.
								int ebit_mask = (1 << ebit) - 1;
								int sign_bit = 1 << (ebit - 1);
								dataOut.get_timestamp(dataTime,null,null);
								int comm_len = dataOut.get_image_comm_len();
								dataOut.get_image_comm(dataComment,comm_len);
								dataLength[0] = comm_len;
								if ( comm_len == 0 ) comment = "";
								else comment = new String(dataComment,"UTF-8").substring(0,comm_len-1).trim();
								bufferNumber = header.event;								

								if (header.image_format == 0) {
									// Only single-row images are unpacked as a waveform. Other
									// formats or taller areas leave isSpectrumType false.
									if (header.aoi_height == 1
											|| header.height == 1) {
										if (dataArray.length < header.aoi_width) {
											dataArray = new float[header.aoi_width];
										}
										int ind = 0; // for 16-bit
										if (bpp == 1) {
											for (int l = 0; l < header.aoi_width; l++) {
												int asInt = iba[l] & ebit_mask;
												if (signed == 1
														&& (asInt & sign_bit) != 0)
													asInt |= 0xFFFFFFFF
															^ ebit_mask;
												dataArray[l] = asInt;
											}
										} else if (bpp == 2) {
											for (int l = 0; l < 2 * header.aoi_width; l++) {
												// Two bytes per sample, high byte first. Here ">>"
												// binds tighter than "&", so the high byte is masked
												// with ebit_mask >> 8. With ebit 12 the mask is
												// 0xFFF and the sign bit is 0x800, so bytes 0x0F,
												// 0xFF give 0xFFF, which sign-extends to -1.
												int asInt =	((iba[l] & ebit_mask >> 8) << 8)
														| (iba[l + 1] & 0xFF);
												if (signed == 1
														&& (asInt & sign_bit) != 0)
													asInt |= 0xFFFFFFFF
															^ ebit_mask;
												// Together with the loop's own l++, this steps l by
												// two per sample, while ind counts samples.
												l++;
												dataArray[ind++] = asInt;
											}
										}
									}
									dataLength[1] = header.aoi_width;
									evaluateFilter();
									
									groupSpectrum = true;
								}
								else {
									isSpectrumType = false; // is not a image type
								}
							} else {
								isSpectrumType = false; // is not a image type
							}
						} else {
							comment = dataOut.get_spec_comm();
							dataLength[1] = len;
							if (dataLength[1] > 0)
								code = 1;
							xInc = dataOut.get_increment();

							// A zero increment would collapse all x positions and break divisions
							// by the increment elsewhere.
							if (xInc == 0.0) {
								// spectrum sampling period is
								// 0!
								// set dummy incrementum to
								// 1.0
								xInc = 1.0f;
							}

							if (dataOut.get_numberOfCols() > 1) {
								switch (channel.interpretation) {
								case YWithSigma:
									for (int j = 0; j < dataLength[1]; j++) {
										dataArray[j] = dataOut.get_float_2D(j,0);
										sigmaArray[j] = dataOut
												.get_float_2D(j, 1);
										if (dataOut.type() == 21) {
											statusArray[j] = (int) dataOut.get_float_2D(j,3);
										}
									}
									break;
								case I:
									for (int j = 0; j < dataLength[1]; j++) {
										dataArray[j] = dataOut.get_float_2D(j,0);
									}
									break;
								case Q:
									for (int j = 0; j < dataLength[1]; j++) {
										dataArray[j] = dataOut.get_float_2D(j,1);
									}
									break;
								case Phase:
									for (int j = 0; j < dataLength[1]; j++) {
										// The angle is atan2 of column 0 over column 1, converted
										// from radians to degrees (180/π ≈ 57.29578).
										dataArray[j] = (float) (Math.atan2(
												dataOut.get_double_2D(j, 0),
												dataOut.get_double_2D(j, 1)) * 57.29578);
									}
									break;
								default:
									double d;
									for (int j = 0; j < dataLength[1]; j++) {
										// The amplitude is sqrt(c0² + c1²), e.g. 3 and 4 give 5. A
										// zero sum gives 0.
										d = (dataOut.get_double_2D(j, 0)
												* dataOut.get_double_2D(j, 0) + dataOut
												.get_double_2D(j, 1)
												* dataOut.get_double_2D(j, 1));
										if (d != 0)
											dataArray[j] = (float) Math
													.sqrt(d);
										else
											dataArray[j] = 0;
									}
									break;
								}
							} else {
								for (int j = 0; j < dataLength[1]; j++) {
									dataArray[j] = dataOut.get_float(j);
								}
							}
						}
						evaluateFilter();

						sampleIncrement = xInc;
						if (sampleIncrement == 0)
							sampleIncrement = 1;
						sampleStart = xStart;
						// Set resolution to 1 and use full memory
						// Resolution for small memory
						if (resolutionReq == 1 && dataLength[1] < 2500) {
							useFullResolution = true;
						}
						// wird nur 1x bei der Initialisierung
						// aufgerufen!
						if ((Integer) userData == 1) {// 1st data of new
														// resolution
							nativeIncrement = sampleIncrement;
							nativeLength = len;
							nativeStart = xStart;
						}
						if (code == 0)
							hasData = false;

					} catch (Exception e) {
						hasData = false;
						errorMsg = "Can't read: " + e.getMessage();
						// when the monitor is canceled the
						// array has a size of zero.
					}

					if (channel.isVisible && channel.plot.getPersistanceMode()
							&& channel.plot.getOffscreenGraphics() != null) {
						setTransform(false);
						drawData(channel.plot.getOffscreenGraphics(),
								channel.plot.cyvoTecAxisX,
								channel.plot.cyvoTecAxisY, channel.lineColor);
					}
						channel.plot.scheduleRepaint();

				}
			} catch (Exception e) {
				errorMsg = "Read ERROR!" + e.toString();
				hasData = false;
			}
		}
		// very odd way to check if we have a initial Call of
		// dataCallback
		// only in that case autoscale called
		if (((Integer) userData == 1)
				&& channel.plot.cyvoTecAxisX.getAutoScale()) {
			channel.plot.autoScaleX(); // autoscale
		}
		hasNewData = hasData;
		hasNewDataOnce = hasData;
		updateCounter++;
	}

	/**
	 * Reads the engeneering unit of the channel if it is not already read.
	 * 
	 */
	public void readEGU() {
		if (channel.doocsReadEGU) {
			String xeguText;
			EqAdr eaa = new EqAdr(channel.doocsAdr + ".EGU");
			super.readEGU(eaa);
			descriptionMsg = facDev2Desc(channel.doocsAdr);
			eaa.adr(channel.doocsAdr + ".COMMENT");
			try {
				data.init();
				eq.get(eaa, ed, data);
				if (data.error() == 0) {
					descriptionMsg = data.get_string_arg().trim();
					// A server comment shorter than two characters is replaced by the name derived
					// from the address.
					if (descriptionMsg.length() < 2) {
						descriptionMsg = facDev2Desc(channel.doocsAdr);
					}
				}
			} catch (Exception e) {
			}
			eaa.adr(channel.doocsAdr + ".XEGU");
			dUSTR ustr;
			try {
				data.init();
				eq.get(eaa, ed, data);
				if (data.error() == 0) {
					xeguText = "[" + data.get_string_arg().trim() + "]";
					ustr = data.get_ustr(0);
					// Only if ustr is availabel we can read and set the
					// scale, grid, log attributes.
					if (channel.plot.cyvoTecAxisX.isScaleFromServer
							&& (channel.plot.isInInit() || ustr != xeguUstr)
							&& ustr != null) {
						int i;
						double f1, f2;
						i = ustr.i1_data;
						// i1_data 1 selects a log axis with grid. f1 and f2 both 0 mean autoscale,
						// otherwise they are the fixed axis range.
						if (i == 1)
							channel.plot.cyvoTecAxisX.setIsLog(true);
						else
							channel.plot.cyvoTecAxisX.setIsLog(false);
						if (i == 1)
							channel.plot.cyvoTecAxisX.setHasGrid(true);
						f1 = ustr.f1_data;
						f2 = ustr.f2_data;
						if (f1 == 0 && f2 == 0) {
							channel.plot.cyvoTecAxisX.setAutoScale(true);
						} else {
							channel.plot.cyvoTecAxisX.setAutoScale(false);
							channel.plot.cyvoTecAxisX.setActMinMax(f1, f2);
						}
					}
					xeguUstr = ustr;
				} else {
					xeguText = "";
					xeguUstr = null;
				}
			} catch (Exception e) {
				xeguText = "";
			}
			channel.plot.cyvoTecAxisX.eguText = xeguText;
		}
	}

	/**
	 * Start the monitoring of this channel.
	 * 
	 */
	@Override
	void startMonitoring() {
		init();
		if (ea.isValidFullAdr()) {
			data.init();
			if (channel.plot.doocsRunMode) {// starts monitoring
					ed.init();
					resolutionReq = 1;
					// Any previous monitor is cleared before a new one is opened, and the request
					// resolution starts at 1.
					eq.clear_monitor(eaId);
					eaId = eq
							.get_monitor(ea, ed, data, 3,
									channel.plot.doocsUpdateTime, this,
									1); // UserData=1 was
										// necessary to
										// recognize in the
										// dataCallback
			}
		}
	}

	/**
	 * Initialize the data
	 */
	@Override
	protected void init() {
		errorMsg = "no data";
		descriptionMsg = facDev2Desc(channel.doocsAdr);
		ea.adr(channel.doocsAdr);
		if (!channel.plot.doocsRunMode)
			return;
			eq.get(ea, ed, data);

			ENSinfo info = ENS_DB.getInstance().find(ea);
			// protocol 1: DOOCS
			if (info != null && info.protocol == 1) {
				if (ea.isValidFullAdr()) {
					readEGU();
				}
				setRequestRange = true;
			}
	}

	/**
	 * Calculate the resolution in case of optimal resolution set.
	 * 
	 * @return the resolution.
	 */
	private int calResolution() {
		int res = 1;
		if (useFullResolution)
			return 1;
		double xmin = channel.plot.cyvoTecAxisX.actMin;
		double xmax = channel.plot.cyvoTecAxisX.actMax;
		int pl = channel.plot.cyvoTecAxisX.pixelLength;

		// rel is the number of native samples per screen pixel. E.g. a span of 1000 over 500
		// pixels at increment 0.5 gives 4. Mode 0 keeps about one sample per pixel (res 4). Mode
		// -2 keeps about four per pixel, so rel 8 gives res 2 and rel 4 stays at 1.
		double rel = ((xmax - xmin) / pl) / nativeIncrement;

		if (resolution == 0) {
			if (rel > 1)
				res = (int) rel;
		} else if (resolution == -2) {
			if (rel > 4)
				res = (int) (rel * 0.25);
		}

		return res;
	}

	protected boolean setRequestRange = false;

	private int startS = 0;
	private int stopS = 0;
	
	protected int bufferNumber;

	private int dataP1 = -1;
	private int dataP2 = 0;
	private int dataP3 = 0;
	private int dataP4 = 0;

	private int resolution = 1; // user setting
	
	protected int resolutionReq = 1; // Request
	protected int resolutionResult = 1; // Result from call
	protected int resolutionDraw = 1; // Resolution for draw

	protected boolean useFullResolution = false;
	private boolean bufferAvailable = false;
	
	protected boolean hasNewDataOnce = false;

	protected float nativeIncrement = 1;
	protected int nativeLength;
	protected float nativeStart;
	
	// for gspectrum
	protected boolean groupSpectrum = false;
	protected int nGroupSize = 0;
	protected int nGroups = 0;
	
	protected boolean isSpectrumType = true;

	protected dUSTR xeguUstr = null;

	/**
	 * Sets the range for the spectra in the monitor call. That means if there is
	 * a zoom action it will set the range for spectra dynamically. The purpose
	 * is to reduce the data traffic between the client and the server.
	 * @return true if the monitor has to be restarted with the new range
	 */
	private boolean setXRange() {

		boolean rtn = false;
		if (!channel.plot.cyvoTecSelection.isSpectRangeDefined() &&
				!channel.plot.cyvoTecSelection.isGlobalSpectRangeDefined()) {
			
				if (resolution == 0 || resolution == -2) {
					resolutionReq = calResolution();
				} else {
					if (resolution > 0)
						resolutionReq = resolution;
					else
						resolutionReq = 1; // to simplify the traffic, not necessary.
				}

				// remember if we have to
				// read something else
				int n = maxLength;
				double xmin = channel.plot.cyvoTecAxisX.actMin;
				double xmax = channel.plot.cyvoTecAxisX.actMax;
				// The visible span is widened by 20 % and converted to a sample count at the
				// requested resolution. E.g. span 100, increment 0.1, resolution 2 gives 600
				// samples, then clamped to between 1 and maxLength.
				double length = Math.abs(
						((xmax - xmin) * 1.2f) / nativeIncrement / resolutionReq);

				// evaluate the max. possible length
				int len = (int) length;	// ( ...../actual resolution);
				if (len < n)
					n = len;
				// check if we out of range
				if (n < 1)
					n = 1;
				// calculate posi int offset
				int newP2 = (int)(xmin/nativeIncrement);

				// reset the ed if no range can be requested, otherwise set it
				if (resolution < 0 && resolution != -2 ||
						!setRequestRange 			||
						!isSpectrumType 			||
						(this instanceof DOOCSDataContainerSpectXY) || groupSpectrum) {

					// A restart is only needed if a range had been set before. A non-zero ed type
					// means one was set.
					if (ed.type() != 0) {
						rtn = true;
					}
					ed.init();
				} 
				else { // set the ed
					
					// Any change of the four request parameters forces the monitor to be restarted
					// with the new range.
					if (dataP1 != -1 || dataP2 != newP2 || dataP3 != resolutionReq ||
							dataP4 != n) {
						rtn = true;
					}

					// Fixed to start point of array and the number of data
					// to consume...
					dataP1 = -1;
					dataP2 = newP2;

					// use lower resolution to save traffic and memory
					dataP3 = resolutionReq;
					dataP4 = n;
					ed.set(dataP1, dataP2, dataP3, dataP4);
				}
		} else {
			if (channel.plot.cyvoTecSelection.isSpectRangeDefined()) {
				startS = (int) channel.plot.cyvoTecSelection.getSpectRangeMin();
				stopS = (int) channel.plot.cyvoTecSelection.getSpectRangeMax();
			} else {
				startS = (int) channel.plot.cyvoTecSelection
						.getGlobalSpectRangeMin();
				stopS = (int) channel.plot.cyvoTecSelection
						.getGlobalSpectRangeMax();
			}

			int n = maxLength;
			// check the proper size, not exactly the requested size.
			if ((stopS - startS) / sampleIncrement < n) {
				// Both ends are inclusive, e.g. range 0..100 at increment 0.5 gives 201 samples.
				// The request here always uses step 1.
				n = (int) ((stopS - startS) / sampleIncrement + 1);
			}
			int inc = 1;
			if (setRequestRange && isSpectrumType) { // use lower resolution to reduce the
									// amount of incoming datas and
									// memory
				int newP2 = (int) (startS / sampleIncrement);
				if (dataP1 != -1 || dataP2 != newP2 || dataP3 != inc ||
						dataP4 != n) {
					rtn = true;
				}
				dataP1 = -1;
				dataP2 = newP2;
				dataP3 = inc;
				dataP4 = n;
				ed.set(dataP1, dataP2, dataP3, dataP4);
				data.set_type(19);
			}
		}
		return rtn;
	}

	/**
	 * Restarts the monitor with a new range if necessary and returns whether
	 * new data arrived since the last call.
	 */
	@Override
	public boolean update() {

		if (hasData && channel.plot.doocsRunMode) {
			if (setXRange()) {
				// re-read server data and adjust with the clearPlot method
				// the
				// ranges in the monitor call.
				cancel();
				channel.plot.scheduleClearPlot();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					
				}

				hasNewData = false; // must change if new data available 
				hasNewDataOnce = false;
				// Do the changing because the cancel call reset the value....!
				eaId = eq.get_monitor(ea, ed, data, 3,
						channel.plot.doocsUpdateTime, this, 0);
			} 
		}
			
		// hasNewDataOnce is set in the dataCallback
		boolean flag = hasNewDataOnce;
		hasNewDataOnce = false;
		return flag;
	}

	/**
	 * Returns an important status message of the current source. This method is
	 * normally used if the something went wrong with the connection. It returns
	 * a human readable message. Be carefull if you do a data.init() then the
	 * previous messages are deleted as well from the server.
	 * 
	 */
	@Override
	public String getStatusMsg(int idx) {
		if (errorMsg != null && errorMsg.length() > 0)
			return errorMsg + " in " + channel.doocsAdr;
		// bufferAvailable latches on the first non-zero buffer number, so the buffer stays shown
		// even when the number later returns to 0.
		if (bufferNumber != 0)
			bufferAvailable = true;
		// When drawing decimates further, the drawn resolution is shown instead of the requested
		// one.
		int res = (resolutionDraw == 1) ? resolutionReq : resolutionDraw;
		if (mathResult != null)
			return descriptionMsg;
		if (dataLength[0] > 0 && bufferAvailable) {
			if (res != 1)
				return descriptionMsg + "; Buf=" + bufferNumber + " Res=1/"
						+ res;
			else
				return descriptionMsg + "; Buf=" + bufferNumber;
		}
		if (res != 1)
			return descriptionMsg + " Res=1/" + res;
		else
			return descriptionMsg;
	}

	/**
	 * Sets the automatic X range of the data. This is useful if Autoscale X is
	 * set.
	 * 
	 * @param xaxis
	 *            the X axis of the plot
	 * @param yaxis
	 *            the Y axis of the plot
	 */
	@Override
	public void autoScaleX(CyvoTecAxis xaxis, CyvoTecAxis yaxis) {
		if (hasData && data.error() == 0) {
			if(groupSpectrum) {
				xaxis.autoMin = sampleStart;
				// A group's stride is its gap plus (size - 1) increments. E.g. 3 groups of 10 at
				// increment 1 with gap 5 give a stride of 14, so the extent is 42.
				xaxis.autoMax = sampleStart + nGroups * (groupInc[0] + (nGroupSize - 1) * sampleIncrement);
			} else {
				xaxis.autoMin = nativeStart;
				xaxis.autoMax = nativeStart + nativeLength * nativeIncrement;
			}
		}
	}

	/**
	 * Take care about the min and max Y of the data. This is useful if Autoscale Y is
	 * set.
	 * 
	 * @param xaxis
	 *            the X axis of the plot
	 * @param yaxis
	 *            the Y axis of the plot
	 */
	@Override
	public void autoScaleY(CyvoTecAxis xaxis, CyvoTecAxis yaxis) {
		double xMin = xaxis.actMin;
		double xMax = xaxis.actMax;
		double d = 0.0;
		
		if (hasData && data.error() == 0 && (dataLength[1] > 0)) {

			for (int i = 0; i < dataLength[1]; i++) {
				double x = sampleStart + sampleIncrement * i;
				// With a single point, the x window is ignored so the value still scales the Y
				// axis.
				if (dataLength[1] > 1) {
					if (x < xMin)
						continue;
					if (x > xMax)
						continue;
				}
				if (yaxis.isLog && dataArray[i] <= 0.0)
					continue;

				double y = dataArray[i];
				if (channel.interpretation == DOOCSChannel.Interpretation.YWithSigma)
					d = Math.abs(sigmaArray[i]);
				// On a log axis, points whose lower error bar reaches 0 or below are left out.
				if (yaxis.isLog && (y - d) <= 0.0)
					continue;
				if (y + d > yaxis.autoMax)
					yaxis.autoMax = y + d;
				if (y - d < yaxis.autoMin)
					yaxis.autoMin = y - d;
			}
		}
	}

	/**
	 * @param resolution	the resolution to set
	 */
	@Override
	public void setResolution(int resolution) {
		// -1 is folded into 0, so both mean automatic one-sample-per-pixel resolution.
		if(resolution == -1)
			resolution = 0;
		this.resolution = resolution;
	}

	@Override
	public float[] getSelectedData() {
		return dataArray;
	}

	@Override
	public int getDataLength() {
		return dataLength[1];
	}

	@Override
	public double getDataInc() {
		return sampleIncrement;
	}

	@Override
	public double getDataOffset() {
		return sampleStart;
	}

	@Override
	public double getYData(int idx) {
		if (idx >= 0 && idx < dataArray.length)
			return dataArray[idx];
		else
			return 0;
	}

	@Override
	public double getSigmaData(int idx) {
		if (idx >= 0 && sigmaArray != null
				&& idx < sigmaArray.length)
			return sigmaArray[idx];
		else
			return 0;
	}

	@Override
	public double getXData(int idx) {
		if(groupSpectrum) {
			// This splits a flat index into group m and position k. E.g. group size 10 and idx 23
			// give m 2, k 3, i.e. start + 2 * stride + 3 * increment.
			int m = idx / nGroupSize;
			int k = idx - (m * nGroupSize);
			
			return sampleStart + m * (groupInc[0] + (nGroupSize - 1) * sampleIncrement) +
					k * sampleIncrement;
		}
		else
			return sampleStart + sampleIncrement * idx;
	}

	@Override
	public double getYofT(double x) {
		int idx;
		if(groupSpectrum) {
			double dG = groupInc[0] + (nGroupSize - 1) * sampleIncrement;
			// This is the inverse of getXData. x before the first group gives 0, and positions
			// inside a group's gap round onto that group.
			int i = (int) ((x - sampleStart) / dG);
			if (i < 0)
				return 0;
			double xRel = x - sampleStart - i * dG;
			if (xRel < 0)
				xRel = 0;
			
			idx = (int) Math.round(xRel / getDataInc()) + i * nGroupSize;
		}
		else {
			idx = (int) Math
					.round((x - getDataOffset()) / getDataInc());
			if (idx < 0)
				idx = 0;
		}

		// An index equal to the length is passed on, and getYData returns 0 for anything past the
		// array.
		if (idx > getDataLength())
			return 0;
		return getYData(idx);
	}

	@Override
	public int getIndexOfT(double x) {
		int idx;
		if(groupSpectrum) {
			double dG = groupInc[0] + (nGroupSize - 1) * sampleIncrement;
			int i = (int) ((x - sampleStart) / dG);
			if (i < 0)
				return 0;
			double xRel = x - sampleStart - i * dG;
			if (xRel < 0)
				xRel = 0;
			
			idx = (int) Math.round(xRel / getDataInc()) + i * nGroupSize;
		}
		else {
			idx = (int) Math
					.round((x - getDataOffset()) / getDataInc());
			if (idx < 0)
				idx = 0;
		}

		// Indices past the end are clamped to the last valid one.
		if (idx > getDataLength())
			return getDataLength()-1;
		
		return idx;
	}

	//from gspectrum statistics
	public String[] lineTitle = {
			"Min", "Max", "Mean", "RMS/CofM", "Sigma",
			"PV_ON", "PV_A0", "PV_A1", "PV_A2",
			"PS_ON", "PS_A0", "PS_A1", "PS_A2",
			"ImWidth", "ImHeight", "ImBPP", "DAQFlag",
			"X0", "Y0", "HS", "VS", "Angle", "CW", "CS",
			"SPARE0", "SPARE1", "SPARE2", "SPARE3", "SPARE4", "SPARE5", "SPARE6", "SPARE7" };
	
	@Override
	public String getStatistics() {
		String str;
		StringBuilder tmp = new StringBuilder(""); 
		if(groupSpectrum) {
			for (int i=0; i<32; i++) {
				// Bit i of the mask selects lineTitle[i]. The output is HTML with one bullet line
				// per set bit.
				if (((statisticsMask[0] >> i) & 1) == 1) {
					str = String.format("&#8226; %s: %g<br/>", lineTitle[i], statistics[i]);
					tmp.append(str);
				}
			}
		}
		return tmp.toString();
	}
	
	/**
	 * Prints the data into the given stream.
	 * 
	 * @param stream
	 *            the stream to print in
	 */
	@Override
	public void print(PrintStream stream) {

		String timeStr = data.getHeaderString(channel.doocsAdr);
		stream.println(timeStr);
		synchronized (channel.plot.SyncLock) {
			if (data.type() == 22) {
				byte[] iba = data.get_image_bytes();
				dIMH header = data.get_image_header();

				if (header.aoi_height > 0 || header.image_format == 0 ) {
					float image_xStart = header.fspare2;
					float image_xInc = header.fspare3;
					int signed = header.ispare4;
					int ebit = header.ebitpp;
					int bpp = header.bpp;
					int ebit_mask = (1 << ebit) - 1;
					int sign_bit = 1 << (ebit - 1);

					float[] imagedataArray = new float[1];

					if (header.image_format == 0) {
						if (header.aoi_height == 1 || header.height == 1) {
							if (imagedataArray.length < header.aoi_width) {
								imagedataArray = new float[header.aoi_width];
							}
							int ind = 0; // for 16-bit
							if (bpp == 1) {
								for (int l = 0; l < header.aoi_width; l++) {
									int asInt = iba[l] & ebit_mask;
									if (signed == 1 && (asInt & sign_bit) != 0)
										asInt |= 0xFFFFFFFF ^ ebit_mask;
									imagedataArray[l] = asInt;
									stream.println(image_xStart + l
											* image_xInc + ": "
											+ imagedataArray[l]);
									// The stream is flushed every 256 lines to keep memory use
									// bounded on long waveforms.
									if (l % 256 == 0) {
										stream.flush();
									}
								}
							} else if (bpp == 2) {
								for (int l = 0; l < 2 * header.aoi_width; l++) {
									int asInt = (((iba[l] & ebit_mask >> 8) << 8) | (iba[l + 1] & 0xFF));
									if (signed == 1 && (asInt & sign_bit) != 0)
										asInt |= 0xFFFFFFFF ^ ebit_mask;
									l++;
									imagedataArray[ind] = asInt;
									stream.println(image_xStart + ind
											* image_xInc + ": "
											+ imagedataArray[ind]);
									if (ind % 256 == 0) {
										stream.flush();
									}
									ind++;
								}
							}
						}
					}
				}
			} // if image
			else {
				for (int i = 0; i < data.get_numberOfRows(); i++) {
					float x = data.get_float_2D(i, 0);
					// only print the visible values on the x-axis.
					if (x >= channel.plot.cyvoTecAxisX.actMin
							&& x <= channel.plot.cyvoTecAxisX.actMax) {
						stream.println(data.get_string(i));
						if (i % 256 == 0) {
							stream.flush();
						}
					}
				}
			}
		}
		if (mathResult != null && mathResult.length() > 2) {
			stream.println("#Math result = " + mathResult);
		}
	}

	/**
	 * Check if valid data are available and that before drawing.
	 */
	@Override
	public boolean hasValidData() {
		return hasData && (data.error() == 0);
	}

	/**
	 * draw the data into the given graphic context, if the last monitor event
	 * contains data.
	 * 
	 * @param g
	 *            the graphic context
	 * @param xaxis
	 *            the X axis of the plot
	 * @param yaxis
	 *            the Y axis of the plot
	 * @param col
	 *            the color to draw
	 */
	@Override
	protected void drawData(Graphics g, CyvoTecAxis xaxis, CyvoTecAxis yaxis, Color col) {
		if(groupSpectrum)
			drawDataGSpectrum(g, xaxis, yaxis, col);
		else
			drawDataSpectrum(g, xaxis, yaxis, col);
		// wasCleared is only reset once something drawable exists. Until then the erase pass in
		// dataCallback stays off.
		if (hasData && data.error() == 0 && getDataLength() > 0)
			wasCleared = false;
	}

	protected void drawDataSpectrum(Graphics g, CyvoTecAxis xaxis, CyvoTecAxis yaxis, Color col) {
		double yPrev = 0;
		Graphics2D g2d = ((Graphics2D) g);
		g2d.setStroke(channel.strokeSize);

		if (hasData && data.error() == 0) {
			CyvoTecDataPoint dataPoint = new CyvoTecDataPoint(g, xaxis,
					yaxis, channel, col, tr, dataLength[1]);

			if (dataLength[0] > 0) {
				try {
					String tmp = new String(dataComment, "UTF-8").substring(0,
							dataLength[0] - 1).trim();
					if (tmp.length() > 0)
						descriptionMsg = tmp;
				} catch (UnsupportedEncodingException ex) {
					descriptionMsg = "";
				}
			}
			double y;
			// The bar base is log10 of the axis minimum on a log axis, otherwise 0.
			if (yaxis.isLog) {
				y = Math.log10(yaxis.actMin);
			} else {
				y = 0;
			}
			dataPoint.setBarBase(y);

			//
			// Mode1: Draw valid single data point as a single dashed line
			//
			if (getDataLength() == 1 && !isSpectrumType) {
				if (channel.interpretation == DOOCSChannel.Interpretation.Q) {
					yPrev = yaxis.actMin;// set the min
					y = yaxis.actMax;// set the max
					double x = getYData(0);
					dataPoint.drawDashed(x, yPrev, x, y, 0, 0, 0, false, false);
				} else {
					double xPrev = xaxis.actMin;
					double x = xaxis.actMax;
					// dataArray[0] should be valid
					y = getYData(0);
					dataPoint
							.drawDashed(xPrev, y, x, y, 0, 0, 0, false, false);
				}
				
			} else if (getDataLength() > 0) {
				//
				// Mode2 : draw spectrogram data
				//
				double x = sampleStart;
				// calculate initial y value
				y = getYData(0);
				int inc;
				// Draw-time decimation applies only in automatic mode with more than 8192 points.
				if (resolution == 0 && dataLength[1] > 8 * 1024)
					inc = calResolution();
				else
					inc = 1;
				resolutionDraw = inc; 

				double xPrev = x - inc;
				int pl = channel.plot.cyvoTecAxisX.pixelLength;
				// rel is axis units per pixel per drawn sample. E.g. span 1000, 500 pixels,
				// increment 1, step 1 give 2. With more than one sample per pixel and no marks,
				// points are compressed.
				double rel = (xaxis.actMax - xaxis.actMin) / (pl * sampleIncrement * inc);
				boolean compress = rel>1 && (channel.marks == DOOCSChannel.Marks.None);
				// draw the first point
				if (channel.interpretation == DOOCSChannel.Interpretation.YWithSigma)
					dataPoint
							.draw(xPrev, yPrev, x, y, 0, sigmaArray[0], 0, true,
									channel.lineStyle,
									channel.marks);
				else
					dataPoint.draw(xPrev, y, x, y, 0, 0, 0, true, compress);
				xPrev = x;
				yPrev = y;
				// draw all other points
				for (int i = 1; i < getDataLength(); i+=inc) {
					x = sampleStart + sampleIncrement * i;
					y = getYData(i);
					if (channel.interpretation == DOOCSChannel.Interpretation.YWithSigma)
						dataPoint
								.draw(xPrev, yPrev, x, y, 0, sigmaArray[i], 0,
										false,
										channel.lineStyle,
										channel.marks);
					else
						dataPoint
								.draw(xPrev, yPrev, x, y, 0, 0, 0, false, compress);
					xPrev = x;
					yPrev = y;
				}
				
				// cover case if only one valid pixel is left, dashed
				if(getDataLength()==1) {
					dataPoint.draw(xaxis.actMin, y, xaxis.actMax, y, 0, 0, 0,
							false, DOOCSChannel.LineStyle.NoLine,
							DOOCSChannel.Marks.None);
				}
					
				else
					dataPoint.drawRemaining();
			}
		}
	}

	protected void drawDataGSpectrum(Graphics g, CyvoTecAxis xaxis, CyvoTecAxis yaxis, Color col) {
		Graphics2D g2d = ((Graphics2D) g);
		g2d.setStroke(channel.strokeSize);
		if (hasData && data.error() == 0) {
			CyvoTecDataPoint dataPoint = new CyvoTecDataPoint(g, xaxis,
					yaxis, channel, col, tr, dataLength[1]);

			if (dataLength[0] > 0) {
				try {
					String tmp = new String(dataComment, "UTF-8").substring(0,
							dataLength[0] - 1).trim();
					if (tmp.length() > 0)
						descriptionMsg = tmp;
				} catch (UnsupportedEncodingException ex) {
					descriptionMsg = "";
				}
			}

			// nothing to draw
			if (getDataLength() < 1)
				return;

			// calculate initial y value
			double x = sampleStart;
			double y;
			
			if (yaxis.isLog) {
				y = Math.log10(yaxis.actMin);
			} else {
				y = 0;
			}
			dataPoint.setBarBase(y);
			y = getYData(0);
			//
			// draw spectrogram data
			//
			int inc;
			if (resolution == 0 && dataLength[1] > 8 * 1024)
				inc = calResolution();
			else
				inc = 1;
			resolutionDraw = inc; 

			double xPrev = x - sampleIncrement;
			int pl = channel.plot.cyvoTecAxisX.pixelLength;
			double rel = ((xaxis.actMax - xaxis.actMin) / pl) / inc;
			boolean compress = rel>3 && (channel.marks == DOOCSChannel.Marks.None);
			// draw the first point
			if (channel.interpretation == DOOCSChannel.Interpretation.YWithSigma && !compress)
				dataPoint
						.draw(xPrev, y, x, y, 0, 0, 0, true,
								channel.lineStyle,
								channel.marks);
			else
				dataPoint.draw(xPrev, y, x, y, 0, 0, 0, true, compress);
			double yPrev = y;
			// draw all other points
			int idx = 0;
			for (int iGrp = 0; iGrp < nGroups; iGrp++) {
				double xGrp = sampleStart + ((nGroupSize - 1) * sampleIncrement + groupInc[0]) * iGrp;

				// Each group starts a new line, so consecutive groups are not joined across the
				// gap.
				boolean isFristLine = true;
				xPrev = xGrp - sampleIncrement;
				for (int iCnt = 0; iCnt < nGroupSize; iCnt++) {
					x = xGrp + iCnt * sampleIncrement;
					// The index bound prevents reading past the delivered data when the groups
					// describe more samples than arrived.
					if(idx<getDataLength()) {
						y = getYData(idx); // data coordinate of time
						if (channel.interpretation == DOOCSChannel.Interpretation.YWithSigma && !compress)
							dataPoint.draw(xPrev, yPrev, x, y, 0, 0, 0, isFristLine,
									channel.lineStyle, channel.marks);
						else
							dataPoint.draw(xPrev, yPrev, x, y, 0, 0, 0, isFristLine, compress);
						xPrev = x;
						yPrev = y;
						isFristLine = false;
						idx++;
					}
				} // n nGroup

				// cover case if only one valid pixel is left, dashed
				if(getDataLength()==1) {
					dataPoint.draw(xaxis.actMin, y, xaxis.actMax, y, 0, 0, 0,
							false, DOOCSChannel.LineStyle.NoLine,
							DOOCSChannel.Marks.None);
				}
					
				else
					dataPoint.drawRemaining();
			} // nGroup
		}
	}
	
}
