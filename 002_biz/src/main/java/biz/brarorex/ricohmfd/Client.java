/*
 * Runs the application's Xlet lifecycle on the device panel. initXlet sets up logging and loads
 * configuration from the Xlet context, then system properties, then files. It then checks the DSDK
 * version, shows a waiting label on the root frame, creates the V4 device, and either runs the
 * first-run configuration dialog or starts the Controller directly. A device setup failure locks
 * the panel; both that and an unsupported DSDK version show a message dialog with no OK button and
 * send the error to the server on a daemon thread. destroyXlet unlocks the panel and releases the
 * controller, device and frame, while pauseXlet and startXlet are forwarded to the controller once
 * it exists.
 */
package biz.brarorex.ricohmfd;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.ricohmfd.controller.Controller;
import biz.brarorex.ricohmfd.device.RicohDevice;
import biz.brarorex.ricohmfd.device.v4.RicohDeviceV4;
import biz.brarorex.ricohmfd.gui.ConfigDialog;
import biz.brarorex.ricohmfd.gui.MessageDialog;
import biz.brarorex.ricohmfd.utils.LogUtils;
import biz.brarorex.ricohmfd.utils.RicohUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import jp.co.velralio.dsdk.panel.Font;
import jp.co.velralio.dsdk.panel.Frame;
import jp.co.velralio.dsdk.panel.Label;
import jp.co.velralio.dsdk.panel.Window;
import jp.co.velralio.dsdk.panel.event.ActionEvent;
import jp.co.velralio.dsdk.panel.event.ActionListener;
import jp.co.velralio.dsdk.xlet.XletContext;
import jp.co.velralio.dsdk.xlet.XletStateChangeException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Main application class - started as an Xlet by the DSDK.
 */
public class Client 
{
	/**
	 * Application version number.
	 */
	public static String VERSION = "?"; // set from the client config at initialisation.
	
	// Logger for this class, created once logging has been initialised.
	private static Logger logger;
	
	/**
	 * Null until startController runs; pauseXlet, startXlet and destroyXlet each check it before
	 * forwarding.
	 */
	private Controller _controller;
	
	/**
	 * Parent of the status label and of every dialog shown here; set to null in destroyXlet.
	 */
	private Frame _rootFrame;
	private Label _rootFrameLabel;
	
	/**
	 * Passed to Controller.construct; set back to null when device setup throws and after
	 * destroyXlet.
	 */
	private RicohDevice _device;
	
	// The currently displayed startup error window, if any.
	private Window _startupErrorWindow = null;
	
    public Client() 
    {
    }
    
    /**
     * Initialise the Ricoh page.
     * @param ctx
     * @throws XletStateChangeException
     */
    public synchronized void initXlet (XletContext ctx)
    	throws XletStateChangeException 
    {
    	// print initial message to System.out to help debug initialisation, when logging
    	// is not yet available:
    	System.out.println("Initializing PaperCut Client.  DSDK version: " + 
    				System.getProperty("dsdk.dsdk.version"));
    	
    	// Logging must exist before the logger is fetched, which is why the earlier startup
    	// message goes to System.out.
    	LogUtils.initLogging (true);
    	logger = Logger.getLogger (Client.class);
    	
        // Without a root frame, initXlet returns without throwing, so no device or controller is
        // created and the later lifecycle calls find _controller null.
        _rootFrame = RicohUtils.getRootFrame (ctx);
        if (_rootFrame == null) 
        {
            String msg = "Unable to get root frame.  Cannot build user interface.";
            System.err.println (msg);
            logger.error (msg);
            return;
        }
        
        // Initialise client configuration.
        ClientConfig config = ClientConfig.getInstance();
        config.determineDeviceIP();
        config.setXletContext (ctx);
        config.loadConfigFromXletContext (ctx);
        config.loadConfigFromSystemProperties ();
        config.loadConfigFromFiles ();
        
        // Until this point VERSION still reads "?", so anything logged earlier cannot show the
        // real version.
        VERSION = config.getAppVersion();
        System.out.println ("PaperCut Client version: " + VERSION);
        
        // Verify the device's DSDK version:
        if (!verifySDKVersion()) return;
        
        // Log some helpful debug information:
        if (logger.isDebugEnabled() && RicohUtils.runningInEmulator()) 
        {
	         // Emitted only when debug logging is on and the code runs in the emulator, since it
	         // dumps the config and every system property.
	         logger.debug ("Screen size: " + _rootFrame.getWidth() + " X " + _rootFrame.getHeight());
	         logger.debug ("Config: " + config.toString());
	         Properties props = System.getProperties();
	         for (Iterator it = props.entrySet().iterator(); it.hasNext(); ) 
	         {
	             Map.Entry e = (Map.Entry) it.next();
	             logger.debug (e.getKey() + " = " + e.getValue());
	         }
        }
        
        // Display something in the root frame:
        _rootFrameLabel = new Label (ClientConfig.getString ("Client.wait-initializing"));
        _rootFrameLabel.setFont (Font.F16);
        // The label is inset 40 pixels on each side and starts at the vertical midpoint; for
        // example, an 800x480 frame gives bounds (40, 240, 720, 40).
        _rootFrameLabel.setBounds (40, _rootFrame.getHeight()/2, 
                                   _rootFrame.getWidth()-80, 40);
        _rootFrame.add (_rootFrameLabel);
        _rootFrame.repaint();
        
       setupRicohV4DeviceAndCompleteInitialisation (ctx);
       logger.debug ("initXlet - end");
    }
    
    private synchronized void setupRicohV4DeviceAndCompleteInitialisation (XletContext ctx)
    {
    	logger.debug("Setting up Ricoh V4 device");
    	
    	try
    	{
    		_device = new RicohDeviceV4();
    		
    		// onInitXlet must succeed before the UI is completed; an exception from it or from
    		// anything in completeInitialisationAfterDeviceSetup lands in the catch below.
    		_device.onInitXlet (ctx);
	        
    		completeInitialisationAfterDeviceSetup();
    	}
    	catch (Exception e)
    	{
    		// Clearing the device means destroyXlet skips onDestroyXlet for it, and the controller
    		// is never built with it.
    		_device = null;
    		
    		// Lock the panel while the error message is shown.
    		RicohUtils.lockPanel();
    		
    		// The raw exception message is the default. A RicohDeviceInitException with a
    		// non-blank user message replaces it on screen, while the raw message is still passed
    		// as the server message.
    		String userMessage = e.getMessage();
    		if (e instanceof RicohDevice.RicohDeviceInitException)
    		{
    			RicohDevice.RicohDeviceInitException initException = (RicohDevice.RicohDeviceInitException)e;
    			if (StringUtils.isNotBlank(initException.getUserMessage()))
    			{
    				userMessage = initException.getUserMessage();
	    		}
    		}
    		// A null listener selects the dialog without an OK button, so the error stays on
    		// screen until the Xlet is destroyed.
    		displayStartupError(
    				ClientConfig.getString("Client.device-config-problem"), 
    				userMessage, e.getMessage(), null);
    	}
    }
    
    private void completeInitialisationAfterDeviceSetup()
    {
    	logger.debug("completing initialisation after device setup");
    	
    	_rootFrameLabel.setText("");
        _rootFrameLabel.repaint();
        
        // Handle config:
        ClientConfig config = ClientConfig.getInstance();
        // When first-run setup is needed, the controller starts only once the dialog's listener
        // fires.
        if (config.requiresFirstRunConfiguration())
        {
        	ConfigDialog cd = new ConfigDialog(
        			_rootFrame, new ActionListener()
        			{
        				// First run configuration is done; start the main controller.
				        public void actionPerformed (ActionEvent event) {
				        	startController();
				        }
        			}, null);
        	cd.showAndStart();
        }
        else // No initial config required:
        {
        	startController();
        }
        
        logger.debug("completed device setup");
    }
    
    private void startController()
    {
    	_controller = Controller.construct (_rootFrame, _device);
        _controller.start();
    }
    
    /**
     * Checks that the device's DSDK version is at least the minimum required version.
     * @throws XletStateChangeException
     */
    private boolean verifySDKVersion() 
    	throws XletStateChangeException
    {
    	// The emulator skips the version check entirely.
    	if (RicohUtils.runningInEmulator()) return true;
    	
    	int minMajorVer = ClientInfo.MIN_VERSION_MAJOR;
    	int minMinorVer = ClientInfo.MIN_VERSION_MINOR;
    	int majorVer = 1;
        int minorVer = 0;
        
        int[] sdkVersion = RicohUtils.getSDKVersion();
        
    	majorVer = sdkVersion[0];
    	minorVer = sdkVersion[1];
        
        // With a minimum of 4.10, version 4.12 passes because the major matches and 12 >= 10, and
        // 5.0 passes on the major alone. Version 4.9 fails, and so does 3.20.
        if ((majorVer == minMajorVer && minorVer >= minMinorVer) || 
        	(majorVer > minMajorVer)) return true;
        
        displayStartupError(
        		"Device Not Supported", 
        		"This application does not support DSDK versions earlier than " + 
        	  		minMajorVer + "." + minMinorVer + 
        	  		".\n\nThis device supports DSDK version " + 
        	  		System.getProperty("dsdk.dsdk.version") + ".", 
        	  		null, null);
        // False makes initXlet return before the label is drawn or the device is created.
        return false;
    }
    
    /**
     * Displays a startup error to the user and tries to report it to the server.
     */
    private void displayStartupError (String title, String userMessage, String serverMessage, 
    		ActionListener actionListener)
    {
    	// Only one startup error window is kept; any earlier one is closed before the new dialog
    	// replaces it.
    	if (_startupErrorWindow != null)
        {
            RicohUtils.closeAndCleanupWindow (_startupErrorWindow);
            _startupErrorWindow = null;
        }
        
        MessageDialog dialog = new MessageDialog (_rootFrame, actionListener);
        _startupErrorWindow = dialog;
        RicohUtils.setToSamePosition (_rootFrame, _startupErrorWindow);
        if (actionListener == null)
        {
        	dialog.showMessageWithoutOKButton (title, userMessage);
        }
        else
        {
        	dialog.showMessage (title, userMessage);
        }
        
        // The server gets serverMessage unless it is blank; the version check passes null, so its
        // user-facing text is sent instead.
        tryReportErrorToServer(StringUtils.isBlank(serverMessage) ? userMessage : serverMessage);
    }
    
    /*
	 * Try to log the error to the server
	 */
    private void tryReportErrorToServer(final String errorMsgIn)
	{
		// Reporting runs on its own daemon thread so the network call neither blocks the caller
		// nor keeps the VM alive.
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run()
			{
				try
				{
					ClientConfig config = ClientConfig.getInstance();
					
					// Each identity field is appended only when non-blank, and the loopback IP is
					// left out. For example, with only a name and serial set, the text reads
					// "...device. Name: N. Serial No: S. " followed by the message.
					String errorMsg = "An error occurred initializing Ricoh device. ";
					
					if (StringUtils.isNotBlank(config.getDeviceUniqueName())) {
						errorMsg += "Name: " + config.getDeviceUniqueName() + ". ";
					}
					
					if (StringUtils.isNotBlank(config.getDeviceIP()) && 
							!"127.0.0.1".equals(config.getDeviceIP())) {
						errorMsg += "IP: " + config.getDeviceIP() + ". ";
					}
					
					if (StringUtils.isNotBlank(config.getDeviceSerialNo())) {
						errorMsg += "Serial No: " + config.getDeviceSerialNo() + ". ";
					}
					
					errorMsg += errorMsgIn;
					
					logger.debug("Try logging error to server: " + errorMsg);
					
					// The connection is closed in the finally block even if the write throws; any
					// exception, including one from creating the connection, is swallowed.
					ServerConnection connection = Controller.createServerConnection(config);
					try
					{
						connection.writeApplicationLog("ERROR", errorMsg);
					}
					finally
					{
						connection.close();
					}
				}
				catch (Exception e)
				{
					// We want to quietly fail.
				}
			}
		}, "server-error-reporter");
		t.setDaemon(true);
		t.start();
	}
    
    public synchronized void destroyXlet (boolean unconditional)
    	throws XletStateChangeException 
    {
        logger.debug ("destroyXlet: " + unconditional);
        
        // Any startup error dialog is closed before the panel is unlocked.
        if (_startupErrorWindow != null)
        {
            RicohUtils.closeAndCleanupWindow (_startupErrorWindow);
        }
        
        /* Make sure panel is unlocked before leaving the controller loop,
         * otherwise the device will remain locked.
         */
        RicohUtils.unlockPanel();
        
        // Shutdown the app, if applicable:
        if (_controller != null) 
        {
        	// Catching Throwable lets device cleanup and frame release still run when controller
        	// shutdown fails; in that case _controller keeps its reference.
        	try
        	{
	            _controller.shutdown();
	            _controller = null;
        	}
        	catch (Throwable e)
        	{
        		logger.error(
        			"Error shutting down client controller: " + e.getMessage(), e);
        	}
        }
        
        if (_device != null)
        {
        	_device.onDestroyXlet();
        	_device = null;
        }
        
        // Destroy the reference to the root panel, so it can be GC.
        _rootFrame = null;
        System.out.println ("Completed destroyXlet - " + new Date());
    }

    public synchronized void pauseXlet() 
    { 
        logger.debug ("pauseXlet");
        // Nothing is forwarded before the controller has been started.
        if (_controller != null) _controller.pauseXlet();
    }
    
    public synchronized void startXlet() 
    	throws XletStateChangeException 
    {
        logger.debug ("startXlet");
        if (_controller != null) _controller.startXlet();
    }
}
