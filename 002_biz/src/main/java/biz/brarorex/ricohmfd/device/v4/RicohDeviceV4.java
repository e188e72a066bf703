package biz.brarorex.ricohmfd.device.v4;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.ClientConfig;
import biz.brarorex.ricohmfd.ClientGlobal;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.device.AbstractRicohDevice;
import biz.brarorex.ricohmfd.device.RicohDevice;
import biz.brarorex.ricohmfd.device.SystemEventAdapter;
import biz.brarorex.ricohmfd.device.scan.listener.TrackingListener;
import biz.brarorex.ricohmfd.snmp.RicohSNMPReader;
import biz.brarorex.ricohmfd.utils.IOUtils;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.dsdk.auth.LoginException;
import jp.co.velralio.dsdk.auth.LoginModuleSetException;
import jp.co.velralio.dsdk.auth.UnsupportedCallbackException;
import jp.co.velralio.dsdk.auth.external.ColorModeName;
import jp.co.velralio.dsdk.auth.external.DetectionCopyEvent;
import jp.co.velralio.dsdk.auth.external.DetectionEvent;
import jp.co.velralio.dsdk.auth.external.DetectionEventListener;
import jp.co.velralio.dsdk.auth.external.DetectionFaxReceiveEvent;
import jp.co.velralio.dsdk.auth.external.DetectionFaxSendEvent;
import jp.co.velralio.dsdk.auth.external.DetectionPrinterEvent;
import jp.co.velralio.dsdk.auth.external.DetectionScannerEvent;
import jp.co.velralio.dsdk.auth.external.DetectionSystem;
import jp.co.velralio.dsdk.auth.external.DuplexModeName;
import jp.co.velralio.dsdk.auth.external.ExternalAuthManager;
import jp.co.velralio.dsdk.auth.external.ExternalCallback;
import jp.co.velralio.dsdk.auth.external.ExternalCallbackHandler;
import jp.co.velralio.dsdk.auth.external.ExternalLoginContext;
import jp.co.velralio.dsdk.auth.external.ExternalLoginModule;
import jp.co.velralio.dsdk.auth.external.LineTypeName;
import jp.co.velralio.dsdk.core.manager.SystemEventListener;
import jp.co.velralio.dsdk.core.manager.SystemEventManager;
import jp.co.velralio.dsdk.panel.event.KeyAdapter;
import jp.co.velralio.dsdk.panel.event.KeyEvent;
import jp.co.velralio.dsdk.panel.event.KeyListener;
import jp.co.velralio.dsdk.system.SysEventManager;
import jp.co.velralio.dsdk.xlet.XletContext;

import org.apache.log4j.Logger;

/**
 * Concrete class for handling differences in the V4 Ricoh operation panels. 
 */
public class RicohDeviceV4 extends AbstractRicohDevice
		implements DetectionEventListener  {

	/**
	 * Null until onInitXlet assigns it, so every method that logs assumes onInitXlet has run
	 * first.
	 */
	static Logger logger; // LOAD DYNAMICALLY!!
	
	/**
	 * Module that is used to enforce lock out and help track copies.
	 */
	private ExternalLoginModule _externalLoginModule;
	
	/**
	 * True if the device has been locked out.
	 * We do a login to lock the device. The user will then need to login
	 * to get past the login screen.
	 */
	private boolean _locked = true;
	
	/**
	 * Side 1 copies awaiting duplicates. Map<String, List<CopyDetails>> 
	 */
	private Map  _side1Copies = null;

	/**
	 * Final and only ever cleared, never replaced, so references handed out by endDeviceMonitoring
	 * see later clears and additions.
	 */
	private final ServerConnection.JobDetails _jobDetails =
			new ServerConnection.JobDetails();

	/**
	 * The last time some activity was performed on this MFP (by the user). The field
	 * is maintained by the detection event listener. This field is used to help track if
	 * a job is currently underway.
	 */
	private long _lastMFPUsagePerformed = 0;

	private RicohSNMPReader _snmp = null;

	/**
	 * Listens for system events (such as ask panel ownership events). This
	 * is used to know if the application is in the foreground or not.
	 * Used for when run out of credit.
	 */
	private SystemEventListener _systemEventListener;

	/**
	 * Lives in the client home directory, so an unfinished session's counts can be read back by
	 * getIncompleteSessionJobDetails.
	 */
	private static final String JOB_STATUS_FILE = "copy-job-status-v4";

	private final KeyListener _keyListener = new KeyAdapter() {

		// Any Throwable is caught and logged so a failure here never propagates out of the panel
		// key callback.
		public void keyPressed(KeyEvent ev) {
			try {
				logger.debug("key event: code=" + ev.getKeyCode() + ", press=" + ev.getKeyPress() + ", type=" + ev.getKeyType());
				Controller c = Controller.getInstance();
				if (c != null) {
					// key code 88 requests an exit
					if (ev.getKeyCode() == 88) {
						c.userRequestedExit();
					} else {
						// Every key other than the exit key counts as user activity.
						c.reportActivity("panel keypress");
					}
				}
			} catch (Throwable t) {
				logger.error("Error handling logout key-press handler: " + t, t);
			}
		}
	};

	/**
	 * Keeps track of when the device panel is in use by 'someone else'. Used 
	 * to help bring this application into focus when out of credit. 
	 */
	private boolean _appHasFocus = false;

	/**
	 * Invoked once by the application framework as it is starting the application. Initialization 
	 * code is to go here.
	 * @param ctx Provides the application context associated with this application
	 * (e.g. application ID assigned by the device)
	 * @throws RicohDeviceInitException if the device cannot be initialized successfully.
	 */
	public synchronized void onInitXlet(XletContext ctx)
			throws RicohDevice.RicohDeviceInitException {
		try {
			// We perform all this work in here (as oppose to the contructor) as
			// we can't make these class variables non null *and* assign them
			// within the contructor (our logging messages would also not work).
			if (logger == null) {
				logger = Logger.getLogger(RicohDeviceV4.class);
			}
			try {
				// SNMP is optional: on failure _snmp stays null and the isCopierRunning,
				// isScannerRunning and isFaxRunning checks all return false.
				_snmp = newSNMPReader();
			} catch (Exception me) {
				logger.debug("Unable to set up SNMP: " + me);
			}

			RicohUtils.addKeyListener(_keyListener);

			logger.debug("Initializing external login module");

			biz.brarorex.ricohmfd.device.v4.ClientExternalLoginModule extLoginModule =
					new ClientExternalLoginModule();
			
			/**
			 * Register the external login module in "normal" mode (mode 0).
			 */
			try {
				logger.debug("Registering external login module (normal).");
				// Mode 0 must match the mode passed to removeExternalLoginModule in onDestroyXlet.
				ExternalAuthManager.addExternalLoginModule(extLoginModule, (byte) 0);
			} catch (Throwable t) {
				logger.error(
				"Error registering custom external login module (normal). "+t.getMessage(), t);
				throw new RicohDevice.RicohDeviceInitException(
				"The MFP is not correctly configured. Ensure that the \'External Optional Counter Type\' " +
				"setting (SP-5113-2) is set to \'Expansion Device 1\'. (This is an internal MFP setting that " +
				"can only be changed by a copier technician.) Also ensure that authentication is set to \'Off\' " +
				"via \"User/Tools Counter->System Settings->Administrator Tools->User Authentication Management\"." +
				"The Ricoh Embedded setup guide describes the installation steps and requirements.",
				"The MFP is not correctly configured. Without re-configuration the following " +
				"limitations may exist:\n\n" +
				" - When users run out of credit, their current copy job is not cancelled\n" +
				" - Cannot restrict users from color photocopying\n\n" +
				"To resolve this please ensure that 'External Optional Counter Type' setting " +
				"(SP-5113-2) is set to 'Expansion Device 1'. (This is an internal MFP setting " +
				"that can only be changed by a copier technician) Also ensure that authentication " +
				"is set to \'Off\' via \"User/Tools Counter->System Settings->Administrator Tools->" +
				"User Authentication Management\".\n\n" +
				"Press OK to use with limited functionality.", 
				t);
			}

			/**
			 * Setup the external login context that will be used to perform logouts
			 * when we wish to lock the copier.
			 */
			try {
				logger.debug("Creating login context.");
				// This context is what lock() and unlock() log out and in, and what
				// invokeZeroStop() clears the remain flag on.
				_extLoginContext = new ExternalLoginContext(extLoginModule, new ExternalCallbackHandler() {

					/**
					 * No callbacks are handled.
					 */
					public void handle(ExternalCallback[] callbacks)
							throws IOException, UnsupportedCallbackException { }
				});
			}
			catch (LoginException ex) {
				logger.error("Error setting up login context. " + ex.getMessage(), ex);
				throw new RicohDevice.RicohDeviceInitException(
						"Unable to initialize copier login context. " + ex.getMessage(),
						"Unable to initialize copier login context. " + ex.getMessage(), ex);
			}

			_externalLoginModule = extLoginModule;

			// Detection events arrive on another thread, so receive() guards shared state with
			// synchronized(this) blocks rather than locking the whole method.
			DetectionSystem.addDetectionEventListener(this);
			
			_systemEventListener = new SystemEventAdapter() {

				// Both callbacks return true and only record focus;
				// bringApplicationToFrontInThread reads _appHasFocus under the same lock.
				public boolean askPanelOwner() {
					synchronized(RicohDeviceV4.this) {
						// The panel is now owned by this application.
						_appHasFocus = true;
					} 
					return true;
				} 

				public boolean askPanelRelease() {
					synchronized(RicohDeviceV4.this) {
						// The panel is being released to another application.
						_appHasFocus = false;
					} 
					return true;
				}
			};

			SystemEventManager.getInstance().addListener(_systemEventListener);
		} catch (Throwable t) {
			String error = "Error handling onInitXlet: " + t;
			if (logger == null) {
				System.out.println(error + " [" + Thread.currentThread().getName() + "]");
				t.printStackTrace(System.out);
			} else {
				logger.error(error, t);
			}
		}		
	}

	/**
	 * Invoked once by the application framework as it is stopping the application. Termination
	 * code is to go here.
	 */
	public synchronized void onDestroyXlet() {
		logger.debug("onDestroyXlet");
		// Locks first, while the login context and module are still registered, and only then
		// unregisters listeners.
		lock();		
		try {
			DetectionSystem.removeDetectionEventListener(this);
		} catch (Exception ex) {
			logger.error(
					"Error unregistering detection listener. " + ex.getMessage(), ex);
		}
		try {
			if (_externalLoginModule != null) {
				ExternalAuthManager.removeExternalLoginModule(
						_externalLoginModule, (byte) 0);
			}
		} catch (LoginModuleSetException mex) {
			logger.error(
					"Error unregistering custom external login module (normal). " + mex.getMessage(), mex);
		}
		try {
			if (_systemEventListener != null) {
				SystemEventManager.getInstance().removeListener(_systemEventListener);
			}
		} catch (Exception e) {
			logger.error(
					"Error unregistering system event listener. " + e.getMessage(), e);
		}

		// Removes the same listener instance that onInitXlet added.
		RicohUtils.removeKeyListener(_keyListener);

		if (_snmp != null) {
			_snmp.close();
			_snmp = null;
		}
		logger.debug("Completed onDestroyXlet");
	}

	/**
	 * Starts the device monitoring of user activity.
	 */
	public synchronized void beginDeviceMonitoring() {
		logger.debug("Begin device monitoring");
		// Clears the shared job details in place and starts an empty side 1 map for the new
		// session.
		_jobDetails.clear();
		_side1Copies = new HashMap();

		if (_snmp != null) {
			// The community is re-read from config at each session start, so config changes apply
			// without a restart.
			_snmp.setCommunity(ClientConfig.getInstance().getSnmpCommunity());
		}
	}

	/**
	 * Called once the session is about to be terminated.
	 * Used to wait until the job has finished running.
	 * @return the job details recorded during the session.
	 */
	public ServerConnection.JobDetails endDeviceMonitoring() {
		logger.debug("End device monitoring: " + _jobDetails);
		// Not synchronized while waiting, so detection events can still update usage time. It
		// polls once a second for as long as activity is recent or SNMP reports a running
		// function, and it ignores interrupts.
		while (isJobInProgress()) {
			try {
				logger.debug("Waiting for job to complete.");
				Thread.sleep(1000);
			} catch (InterruptedException ie) { }
		}

		synchronized(this) {
			// Returns the live field, not a copy; cleanupDeviceMonitoring clears this same object.
			return _jobDetails;
		}
	}

	
	/**
	 * Finishes device related clean up, called once the job has finished. 
	 */
	public void cleanupDeviceMonitoring() {
		logger.debug("Cleanup device monitoring");
		_jobDetails.clear();
		logger.debug("Jobs cleared.");
		synchronized(this) {
			_side1Copies = null;
		}
		logger.debug("Cleanup done");
	}
	
	
	/**
	 * Performs any updates required to the current job information if per-job tracking is required.
	 * @param deviceFunction a string description of the type of job performed (e.g. copier, scanner,
	 * or fax). This is used for logging and debugging.
	 */
	private void updateCountsAndBlockUserIfNecessary(String deviceFunction) {
		// Only update count details if we are tracking jobs, as oppose to
		// changing credit on the fly.
		if (getDeviceJobListener() != null) {
			// Only runs when a job listener is set. A false result stops the running function and
			// tries to bring this application to the front.
			if (!getDeviceJobListener().completedCopies(_jobDetails)) {
				logger.debug("Force " + deviceFunction + " to stop.");
				Controller.getInstance().forceDeviceFunctionStop();
				
				bringApplicationToFrontInThread();
			}
		}
	}
	
	
	/**
	 * Stops the current job by clearing the "remain" flag on the login context.
	 */
	public synchronized void invokeZeroStop() {
		try {
			// Clearing remain on the login context is the stop mechanism.
			_extLoginContext.setRemain(false);
		} catch(Exception ex) {
			logger.error(
					"Error occurred trying to perform zero stop: " + ex.getMessage(), ex);
		}		
	}

	
	/**
	 * Receives detection events (copy, print, scan and fax usage details).
	 */
	public void receive(DetectionEvent event) {
		try {
			logger.debug("Received event: " + event);
			logger.debug("isDeviceFunction: Copier = " + ClientConfig.getInstance().isDeviceFunctionCopier()
					+ ", Scan = " + ClientConfig.getInstance().isDeviceFunctionScanner()
					+ ", Fax = " + ClientConfig.getInstance().isDeviceFunctionFax());
			
			if ((event instanceof DetectionCopyEvent) || (event instanceof DetectionPrinterEvent)) {
				int copySide;
				String paperName;
				boolean isGrayscale;
				
				if (event instanceof DetectionCopyEvent) {
					DetectionCopyEvent copyEvent = (DetectionCopyEvent)event;
					String defaultPaper = ClientConfig.getInstance().getPaperSizeSmall();
					// copySide 2 means this event is the second side of a page, which
					// addCopyToJobDetails pairs with an earlier side 1.
					copySide = DetectionEventUtils.getCopySide(copyEvent.getDuplexMode());
					paperName = DetectionEventUtils.getPaperName(copyEvent.getPaperSize(), defaultPaper);
					isGrayscale = DetectionEventUtils.isGrayscale(copyEvent.getColorMode());
					logger.debug("Copy event - Paper: " + paperName + ", Grayscale: " + isGrayscale
							+ "(" + DetectionEventUtils.getColorModeName(copyEvent.getColorMode()) + "), CopySide: " + copySide
							+ ", Count: " + copyEvent.getCount() + ", User ID: " + copyEvent.getUserId());
				} else {
					DetectionPrinterEvent printEvent = (DetectionPrinterEvent)event;
					String defaultPaper = ClientConfig.getInstance().getPaperSizeSmall();
					copySide = DetectionEventUtils.getCopySide(printEvent.getDuplexMode());
					paperName = DetectionEventUtils.getPaperName(printEvent.getPaperSize(), defaultPaper);
					isGrayscale = DetectionEventUtils.isGrayscale(printEvent.getColorMode());
					logger.debug("Print event - Paper: " + paperName + ", Grayscale: " + isGrayscale 
							+ "(" + DetectionEventUtils.getColorModeName(printEvent.getColorMode()) + "), CopySide: " + copySide
							+ ", Count: " + printEvent.getCount() + ", User ID: " + printEvent.getUserId());
				}
				
				// Usage time is recorded even when copier tracking is disabled, so isJobInProgress
				// still waits for the job to finish.
				synchronized (this) {
					// MFP used.
					_lastMFPUsagePerformed = System.currentTimeMillis();
				}
				
				if (ClientConfig.getInstance().isDeviceFunctionCopier()) {
					addCopyToJobDetails(paperName, isGrayscale, (copySide == 2));

					if (logger.isDebugEnabled()) {
						logger.debug(("Copies so far: " + _jobDetails));
					}
					// Job details are persisted after every tracked event, so a crash leaves the
					// latest partial counts on disk.
					this.saveIncompleteJobDetails();

					updateCountsAndBlockUserIfNecessary("copier");
				}
			} else if (event instanceof DetectionScannerEvent) {
				DetectionScannerEvent scannerEvent = (DetectionScannerEvent)event;
				ColorModeName colorMode = scannerEvent.getColorMode();
				int count = scannerEvent.getCount();
				int scanSize = scannerEvent.getScanSize();
				String userId = scannerEvent.getUserId();
				logger.debug("Scan event - scanSize "
						+ scanSize + ", Color mode: " + colorMode
						+ ", Count: " + count + ", User ID: " + userId);
				
				// Only the count is tracked; scan size and color mode are just logged.
				trackScannerUsage(count);
			} else if (event instanceof DetectionFaxSendEvent) {
				DetectionFaxSendEvent faxSendEvent = (DetectionFaxSendEvent)event;
				LineTypeName lineType = faxSendEvent.getLineType();
				int sendCount = faxSendEvent.getSendCount();
				int sendTime = faxSendEvent.getSendTime();
				int count = faxSendEvent.getCount();
				String userId = faxSendEvent.getUserId();
				logger.debug("Fax send event - lineType: " + lineType
						+ ", Send Count: " + sendCount + ", Send Time: " + sendTime
						+ ", Count: " + count + ", User ID: " + userId);
				
				synchronized (this) {
					// MFP used.
					_lastMFPUsagePerformed = System.currentTimeMillis();
				}
				
				if (ClientConfig.getInstance().isDeviceFunctionFax()) {
					ServerConnection.FaxJobDetails currentFax = new ServerConnection.FaxJobDetails("",				
							(sendCount * count));
					_jobDetails.appendFaxDetails(currentFax);

					if (logger.isDebugEnabled()) {
						logger.debug("Faxes so far: " + _jobDetails);
					}
					this.saveIncompleteJobDetails();

					updateCountsAndBlockUserIfNecessary("fax");
					
					if (getInactivityTimerEnabler() != null) {
						// A sent fax turns the inactivity timer back on; see the receive branch
						// below for where it is turned off.
						this.getInactivityTimerEnabler().enableInactivityTimer(true);
					} else {
						logger.debug("getInactivityTimerEnabler() == null");
					}
				}

			} else if (event instanceof DetectionFaxReceiveEvent) {
				DetectionFaxReceiveEvent faxRecvEvent = (DetectionFaxReceiveEvent)event;
				LineTypeName lineType = faxRecvEvent.getLineType();
				ColorModeName colorMode = faxRecvEvent.getColorMode();
				int paperKind = faxRecvEvent.getPaperKind();
				int paperSize = faxRecvEvent.getPaperSize();
				DuplexModeName duplexMode = faxRecvEvent.getDuplexMode();
				int count = faxRecvEvent.getCount();
				String userId = faxRecvEvent.getUserId();
				logger.debug("Fax receive event - lineType: " + lineType
						+ " Color mode: " + colorMode
						+ " Paper Kind: " + paperKind + " Paper Size: " + paperSize
						+ " Duplex Mode: " + duplexMode
						+ " Count: " + count + " User ID: " + userId);
				
				// Receive events never update the last usage time.
				if (ClientConfig.getInstance().isDeviceFunctionFax()) {
					logger.debug("_jobDetails.getFaxes().size() = " + _jobDetails.getFaxes().size());
					// The timer is turned off only while no fax has been sent in this session.
					if (_jobDetails.getFaxes().size() == 0) {
						if (getInactivityTimerEnabler() != null) {
							this.getInactivityTimerEnabler().enableInactivityTimer(false);
						} else {
							logger.debug("getInactivityTimerEnabler() == null");
						}
					}
					
				}

			} else {
				logger.debug("Detection event: " + event);
			}
		} catch (Throwable t) {
			// Any Throwable is caught and logged so one bad event does not escape the detection
			// callback.
			logger.error("Error handling detection event: " + t, t);
		} 
	}

	
	/**
	 * Also called per scanned side by IntegratedScanJobTracker, so integrated scans feed the same
	 * totals.
	 */
	private void trackScannerUsage(int count) {
		synchronized (this) {
			// MFP used.
			_lastMFPUsagePerformed = System.currentTimeMillis();
		}
		
		if (ClientConfig.getInstance().isDeviceFunctionScanner()) {
			ServerConnection.ScanJobDetails currentScan = new ServerConnection.ScanJobDetails("",count);
			_jobDetails.appendScanDetails(currentScan);

			if (logger.isDebugEnabled()) {
				logger.debug("Scans so far: " + _jobDetails);
			}
			this.saveIncompleteJobDetails();

			updateCountsAndBlockUserIfNecessary("scanner");
		}
	}

	
	/**
	 * Adds the copy (job details) to the existing information. If we are
	 * on side 2, we also need to actually remove the side 1 copy that
	 * has been previously stored.
	 * @param paperSize distinguishes the paper type
	 * @param isGrayscale
	 * @param isSide2
	 */
	private void addCopyToJobDetails(String paperSize, boolean isGrayscale, boolean isSide2) {
		// Each detection event is one page.
		int numPages = 1;
		
		ServerConnection.CopyDetails copy = new ServerConnection.CopyDetails(paperSize, isSide2, isGrayscale, numPages);

		// Every side 1 is first recorded as a simplex copy. When a side 2 of the same paper size
		// arrives, the most recent pending side 1 is subtracted and re-added as duplex. The side 2
		// is then added as a duplex copy. Example: A4 side 1, A4 side 1, A4 side 2 gives one
		// simplex A4 and two duplex A4 sides.
		if (isSide2) {
			// matching side 1 save a duplex copy on the same page:
			ServerConnection.CopyDetails side1 = null;
			synchronized (this) {
				// Now remove from the list the *last* side 1:
				if (_side1Copies != null) {
					List copies = (List)_side1Copies.get(paperSize);
					if ((copies != null) && (!copies.isEmpty())) {
						// Pending side 1 copies are matched last in, first out, per paper size.
						side1 = (ServerConnection.CopyDetails)copies.remove(copies.size()-1);
						if (copies.isEmpty()) {
							// Empty lists are dropped so the map only holds paper sizes with
							// pending side 1 copies.
							_side1Copies.remove(paperSize);
						}
					}
				}
			}

			// Ok only add the side 1 if it is found:
			if (side1 == null) {
				// With no pending side 1, nothing is converted, but the side 2 copy is still added
				// below.
				logger.error("No matching " + paperSize + " side 1 copy.");
			} else {
				logger.debug("Remove simplex side 1 copy " + side1);
				_jobDetails.subtractCopyDetails(side1);

				ServerConnection.CopyDetails newSide1 = new ServerConnection.CopyDetails(paperSize, true, side1.isGrayScale(), side1.getPages());				
				logger.debug("Add duplex side 1 copy " + newSide1);
				_jobDetails.appendCopyDetails(newSide1);
			}
		} else {
			// Save side 1 for later detection - we can't add this in straight
			// away otherwise you can't tell the difference between a simplex 
			// side 1 copy of a duplex copy:
			synchronized(this) {
				// The map may be null after cleanupDeviceMonitoring or before
				// beginDeviceMonitoring, so it is created on demand.
				if (_side1Copies == null) _side1Copies = new HashMap();
				List copies = (List)_side1Copies.get(paperSize);
				if (copies == null) {
					copies = new ArrayList();
					_side1Copies.put(paperSize, copies);
				}
				copies.add(copy);
			}
		}

		logger.debug("Add copy " + copy);
		// Reached on both paths, so every event adds exactly one copy.
		_jobDetails.appendCopyDetails(copy);
	}

	
	/**
	 * Creates a thread that requests the application watching the device panel,
	 * to be brought to the front.
	 */
	private void bringApplicationToFrontInThread() {
		Thread t = new Thread(new Runnable() {
			public void run() {
	    		// Waits 4 s before the first attempt and 1 s before each retry: at most 5 attempts
	    		// and 8 s of sleeping. It retries only when the request throws, and it stops early
	    		// once the app already has focus.
	    		final int maxAttempts = 5;
	    		String productId = ClientConfig.getInstance().getXletProductID();
	    		for (int i = 0; i < maxAttempts; i++) {
	    			try {
	    				if (i == 0)
	    					Thread.sleep(4000);
	    				else
	    					Thread.sleep(1000);

	    				synchronized(RicohDeviceV4.this) {
							if (_appHasFocus) {
								logger.debug("App already has focus, so don't bring to front.");
								return;
							}
						}
	    				logger.debug("Bring to front - Attempt " + (i + 1) + " / " + maxAttempts);
	    				SysEventManager.getInstance().requestVisibleXlet(productId);
	    			} catch (Exception ex) {
	    				logger.debug("Failed to bring the application into focus upon running out of credit. " + ex.getMessage(), ex);
	    				continue;
	    			}
	    			break;
	    		}
			}
		}, "bring-to-foreground-a");

		// Daemon thread, so it never keeps the JVM alive. Running it here keeps the 4 s sleep off
		// the detection event thread.
		t.setDaemon(true);
		t.start();
	}

	private File getJobStatusFile() {
		return new File(ClientConfig.getInstance().getHomeDirectory(), JOB_STATUS_FILE);
	}

	private void saveIncompleteJobDetails() {
		File f = getJobStatusFile();
		try {
			ServerConnection.JobDetails jd;
			synchronized (this) {
				jd = _jobDetails;
			}
			// Failures are only logged; tracking continues without the file.
			IOUtils.serializeObjectToFile(f, jd);
		} catch (Exception e) {
			logger.error("Error writing job status file: " + f.getAbsolutePath() + ". " + e.getMessage(), e);
		}
	}

	public void clearIncompleteSessionJobDetails() {
		File f = getJobStatusFile();
		if (f.exists()) {
			// A file that cannot be deleted is logged and left in place.
			if (!f.delete()) {
				logger.error("Failed to delete job status file: " + f.getAbsolutePath());
			}
		}		
	}

	public synchronized long getDeviceLastInUseTime() {
		return _lastMFPUsagePerformed;
	}

	public ServerConnection.JobDetails getIncompleteSessionJobDetails() {
		File f = getJobStatusFile();
		if (f.exists() && f.isFile()) {
			try {
				// Returns null when the file is missing, is not a regular file, or cannot be read.
				return (ServerConnection.JobDetails)IOUtils.deserializeObjectFromFile(f);
			} catch (Exception e) {
				logger.error("Error reading job status file: " + f.getAbsolutePath() + ". " + e.getMessage(), e);
			}
		} else {
			logger.debug("Job details file does not exist.");
		}
		return null;
	}
	
	public synchronized boolean isJobInProgress() {
		final long AVG_IMAGE_XFER_TIME_MS = 5000; // The amount of time to use for job completion time. 
		final long timeNow = System.currentTimeMillis();
		// If the clock moved back, last usage is reset to exactly 5000 ms ago, which the strict
		// comparison below treats as idle.
		if (_lastMFPUsagePerformed > timeNow) {
			// just in case the clock has gone back
			_lastMFPUsagePerformed = timeNow - AVG_IMAGE_XFER_TIME_MS;
		}
		
		// Busy for 5000 ms after the last event, e.g. last usage at 10,000 ms gives true until the
		// clock reaches 15,000 ms.
		boolean inProgress = (_lastMFPUsagePerformed + AVG_IMAGE_XFER_TIME_MS) > timeNow;

		
		// If the time based estimate shows no job in progress, optionally
		// ask SNMP whether a permitted copier, scanner or fax function is running.
		
		ClientConfig config = ClientConfig.getInstance();
		if (!inProgress && config.isSnmpJobDetectionEnabled()) {
			ClientGlobal global = ClientGlobal.getInstance();
			
			// Each function is checked over SNMP only when it is configured and permitted. Checks
			// stop at the first one that reports running.
			inProgress = config.isDeviceFunctionCopier() && global.isCopyingPermitted() && isCopierRunning();

			if (!inProgress) {
				inProgress = config.isDeviceFunctionScanner() && global.isScanningPermitted() && isScannerRunning();
			}
			if (!inProgress) {
				inProgress = config.isDeviceFunctionFax() && global.isFaxingPermitted() && isFaxRunning();
			}
		}
		
		logger.debug("Job in progress: " + inProgress + " Last usage: " + new Date(_lastMFPUsagePerformed));
		return inProgress;
	}

	
	private synchronized boolean isCopierRunning() {
		if (_snmp == null) return false;
		try {
			boolean running = _snmp.isCopierRunning();
			if (running)
				logger.debug("Copier running (according to SNMP)");
			return running;
		} catch (Exception e) {
			// An SNMP failure counts as not running, so endDeviceMonitoring does not wait on it.
			logger.error("Copier not running. " + e.getMessage());
		}
		return false;
	}

	
	private synchronized boolean isScannerRunning() {
		if (_snmp == null) return false;
		try {
			boolean running = _snmp.isScannerRunning();
			if (running)
				logger.debug("Scanner running (according to SNMP)");
			return running;
		} catch (Exception e) {
			logger.error("Scanner not running. " + e.getMessage());
		}
		return false;
	}

	private synchronized boolean isFaxRunning() {
		if (_snmp == null) return false;
		try {
			boolean running = _snmp.isFaxRunning();
			if (running)
				logger.debug("Fax running (according to SNMP)");
			return running;
		} catch (Exception e) {
			logger.error("Fax not running. " + e.getMessage());
		}
		return false;
	}
	
	public synchronized void lock() {
		logger.debug("Lock device");
		try {
			if (_extLoginContext != null)
				_extLoginContext.logout();
			// _locked changes only when logout succeeds. A failure is logged only when the device
			// was unlocked, so a repeated lock stays quiet.
			_locked = true;
		} catch (LoginException e) {
			if (!_locked) 
				logger.error("Unable to lock the copier. " + e);
		}
		logger.debug("Lock completed");
	}

	public synchronized void unlock() {
		logger.debug("Unlock device");
		try {
			if (_extLoginContext != null)
				_extLoginContext.login();
			// _locked is cleared only when login succeeds; a failure is logged only while still
			// locked.
			_locked = false;
		} catch (LoginException ex) {
			if (_locked) {
				logger.error(
						"Unable to unlock the copier. " + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * The login context used to lock and unlock the devices.
	 */
	private ExternalLoginContext _extLoginContext;

	public TrackingListener getIntegratedScanTrackingListener() {
		// A new tracker per call, so each integrated scan job keeps its own running total.
		return new IntegratedScanJobTracker();
	}

	private class IntegratedScanJobTracker implements TrackingListener {

		/**
		 * Running scan (sides) total. This is used for situations where a job was canceled.
		 * We can use this value to subtract the scans at the end of the job.
		 */
		private int totalNumberOfScannedSides;

		public synchronized void scanSideCompleted(int numberCompletedSinceLastEvent) {
			logger.debug("Received tracking event for integrated scanning. Count since last event: " + numberCompletedSinceLastEvent);
			// The total is kept so revertTrackingForJob can remove exactly what this job added.
			totalNumberOfScannedSides += numberCompletedSinceLastEvent;
			trackScannerUsage(numberCompletedSinceLastEvent);
		}

		public synchronized void revertTrackingForJob() {
			if (totalNumberOfScannedSides > 0) {
				logger.debug("Subtracting tracked scans as job did not complete. Count: " + totalNumberOfScannedSides);
				_jobDetails.subtractScanDetails(new ServerConnection.ScanJobDetails("", totalNumberOfScannedSides));
				// Reset after subtracting, so repeated reverts subtract nothing more.
				totalNumberOfScannedSides = 0;
			}
		}
	}
}
