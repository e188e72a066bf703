/*
 * Serves a setup web page, a log download and a status text for polling. Each handler looks up a
 * ConfigService from the OSGi bundle context through a Resources holder and releases it in a
 * finally block. The setup handler first checks the stored settings: an unaccepted, non-empty
 * server fingerprint routes to the certificate page, and anything else goes to the settings form.
 * The settings form either shows the stored values or, when the request carries the form fields,
 * validates them, stores them through SettingsWrapper and saves. The status handler repeats the
 * same fingerprint test, so a polling page can tell when certificate approval is pending.
 */
package biz.brarorex.samsung.rui;

import biz.brarorex.samsung.service.ConfigService;
import biz.brarorex.samsung.util.Message;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;
import biz.brarorex.samsung.util.SettingsWrapper;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.BundleContextAware;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class SetupController implements BundleContextAware {

	private static final Logger logger = 
		Logger.getLogger(SetupController.class);

	/**
	 * These prefixes start the status text so the polling client can tell the certificate and
	 * connected states apart from the plain connecting message.
	 */
	private static final String STATUS_CERTIFICATE = "[certificate]";
	private static final String STATUS_DONE = "[done]";
	
	/**
	 * Set through setBundleContext; each handler passes it to OsgiResource to look up
	 * ConfigService.
	 */
	private BundleContext _bundleContext;
	
    /**
     * Returns either the certificate view or the setup view. The ConfigService lookup is added to
     * desktopResouces so the finally block releases it even when a view builder throws.
     */
    @RequestMapping("/setup.sws")
    public ModelAndView tagLibWidgetView(
    		final HttpServletRequest request,
    		final HttpServletResponse response) throws Exception {	
	
		Resources desktopResouces = new Resources();

		try {
			ConfigService configservice = (ConfigService)desktopResouces.add(
				new OsgiResource(_bundleContext, ConfigService.class));
			SettingsWrapper settings = new SettingsWrapper(configservice);
			
			// Do we have a server fingerprint that has not yet been accepted?
			if (!settings.getBoolean("settings.serverAccept")
				&& settings.getString(
					"settings.serverFingerprint").length() > 0) {
					
				// Both views are built inside the try, so the settings are read and saved while
				// the service is still held.
				return getCertificateModelAndView(request, settings);
			}
			
			// Normal operation!
			return getSetupModelAndView(request, settings, null);

		} finally {
			desktopResouces.release();
		}
    }
    
    /**
     * The message argument is shown only when the form is not being saved; on a save, the model's
     * message comes from the save outcome instead.
     */
    private ModelAndView getSetupModelAndView(
    		final HttpServletRequest request,
    		final SettingsWrapper settings,
    		final String message) throws Exception {
    	
    	// The model is an anonymous HashMap subclass whose instance initializer runs while the map
    	// is constructed, so every put below fills the "settings" model before ModelAndView
    	// receives it; request, settings and message are final so the initializer can capture
    	// them.
    	return new ModelAndView(
    		"setup", "settings", new HashMap<String, String>() {{
    		
    			// The presence of f_deviceName alone decides that this is a save; a request
    			// lacking it but carrying other f_ fields is treated as a plain display.
    			if (request.getParameter("f_deviceName") != null) {
    			
    				// Deal with POST (form save) actions!
			    	logger.debug("Handling settings save");
    			
			    	try {

		    			// Each f_ parameter is null when absent, and a null field is echoed into
		    			// the model but left unchanged in the settings.
		    			String deviceName = request.getParameter("f_deviceName");
		    			String serverHostname = request.getParameter("f_serverHostname");
		    			String localeOverride = request.getParameter("f_localeOverride");
		    			String serverPort = request.getParameter("f_serverPort");
		    			String serverPortHttp = request.getParameter("f_serverPortHttp");
		    			String debugMode = request.getParameter("f_debugMode");
		    			String syslogServer = request.getParameter("f_syslogServer");
			    		
			    		// On save - always use the form elements not saved settings
			    		put("deviceName", deviceName);
			    		put("serverHostname", serverHostname);
			    		put("localeOverride", localeOverride);
			    		put("serverPort", serverPort);
			    		put("serverPortHttp", serverPortHttp);
			    		put("debugMode", debugMode);
			    		put("syslogServer", syslogServer);
			    		
			    		
			    		if (deviceName != null) {
			    			// The name must be 1 to 49 characters, so an empty name fails. Fields
			    			// are checked in order and the first failure throws, so putString has
			    			// already run for earlier fields but save() below is skipped.
			    			if (deviceName.length() > 0 && deviceName.length() < 50) {
				    			settings.putString("settings.deviceName", deviceName);
			    			} else {
			    				throw new Exception("Invalid device name.");
			    			}
			    		}
			    		
			    		if (serverHostname != null) {
			    			if (serverHostname.length() > 0 && serverHostname.length() < 50) {
			    				settings.putString("settings.serverHostname", serverHostname);
			    			} else {
			    				throw new Exception("Invalid server hostname.");
			    			}
			    		}
			    		
			    		if (localeOverride != null) {
			    			// Accepts the form "ll_CC": for "en_US" the language is "en" and the
			    			// country, taken from index 3, is "US", while the case check below
			    			// rejects "EN_us". A two-letter lowercase value such as "en" sets only
			    			// the language.
			    			if (localeOverride.indexOf("_") > 0 && localeOverride.length() == 5) {
			    				// A full locale specification
			    				String language = localeOverride.substring(0, 2);
			    			    String country = localeOverride.substring(3);
			    			    
			    			    if (language.toLowerCase().equals(language)
			    			    		&& country.toUpperCase().equals(country)) {
			    			    	
			    			    	settings.putString("settings.localeOverride", localeOverride);
			    			    } else {
			    			    	throw new Exception("Invalid locale.");
		    					}
			    			} else if (localeOverride.length() == 2 
			    					&& localeOverride.toLowerCase().equals(localeOverride)) {
			    				// A language locale specifier
			    				settings.putString("settings.localeOverride", localeOverride);
		    				} else if (localeOverride.length() == 0) {
			    				// An empty string is OK - it clears the override
			    				settings.putString("settings.localeOverride", localeOverride);
			    			} else {
			    				throw new Exception("Invalid locale.");
			    			}
			    		}
			    		
			    		if (serverPort != null) {
			    			try {
			    				int port = Integer.parseInt(serverPort);
			    				// Port 0 is accepted as well as 1 to 65535; an out-of-range or
			    				// non-numeric value such as "80a" ends in the same message.
			    				// Storing Integer.toString(port) turns input like "080" into "80".
			    				if (port < 0 || port > 65535) {
			    					throw new NumberFormatException();
			    				}
			    				settings.putString("settings.serverPort", 
			    					Integer.toString(port));
			    			} catch (NumberFormatException ex) {
			    				throw new Exception("Invalid port number.");
			    			}
			    		}
			    		
			    		if (serverPortHttp != null) {
			    			try {
			    				int portHttp = Integer.parseInt(serverPortHttp);
			    				if (portHttp < 0 || portHttp > 65535) {
			    					throw new NumberFormatException();
			    				}
			    				settings.putString("settings.serverPortHttp", 
			    					Integer.toString(portHttp));
			    			} catch (NumberFormatException ex) {
			    				throw new Exception("Invalid HTTP port number.");
			    			}
			    		}
			    		
			    		logger.debug("Debug mode: " + debugMode);
			    		// debugMode is stored exactly as submitted, with no validation.
			    		if (debugMode != null) {
			    			settings.putString("settings.debugMode", 
			    				debugMode);
			    		}
			    		
			    		if (syslogServer != null) {
			    			
			    			// An empty syslog server clears the setting, 1 to 49 characters are
			    			// stored, and 50 or more throws.
			    			if (syslogServer.length() > 0
			    					&& syslogServer.length() < 50) {
					    			
			    				settings.putString("settings.syslogServer", 
					    			syslogServer);

			    			} else if (syslogServer.length() > 0) {
			    				
			    				throw new Exception("Invalid syslog server.");
			    			} else  {
			    				settings.putString("settings.syslogServer", 
						    		"");
			    			}
			    			
			    		}
	
			    		// A changed setting marks the server connection as not established
			    		settings.putBoolean("settings.serverConnection", false); 

			    		// Commit the update
			    		settings.save();
			    			
			    		// Let the user know we've saved their details
			    		put("message", 
			    			Message.getHtmlString("settings.message.saved"));
			    	} catch (Exception ex) {
			    		
			    		// Report the validation or save problem
			    		put("message", ex.getMessage());			    		
			    	}
    				
    			} else {	
    				
    				// Populate form elements with last saved settings
	    			put("deviceName", 
	    		    			settings.getString("settings.deviceName"));
	    			
	    			put("serverHostname", 
	    		    	settings.getString("settings.serverHostname"));
	    			
	    			put("localeOverride", 
	    		    	settings.getString("settings.localeOverride"));
	    			
	    			put("serverPort", 
	    		    	settings.getString("settings.serverPort"));
	    			
	    			put("serverPortHttp", 
	    				settings.getString("settings.serverPortHttp"));
	    			
	    			put("debugMode", 
	    				settings.getString("settings.debugMode"));
	    			
	    			put("syslogServer", 
	    				settings.getString("settings.syslogServer"));

	    			// Show a message if we were sent one!
    	    		if (message != null) {
    			    	put("message", message);
    	    		}

    			}

    		}});
    }

    /**
     * Dispatches on the ok and cancel buttons of the certificate page; with neither present, it
     * renders the certificate view for the pending fingerprint.
     */
    private ModelAndView getCertificateModelAndView(
    		final HttpServletRequest request,
    		final SettingsWrapper settings) throws Exception {
    	
    	// Handle OK/Accept - mark the fingerprint as accepted
		if (request.getParameter("ok") != null) {
			
	    	logger.debug("Handling certificate acceptance");
	    	// With serverAccept true, the fingerprint test in tagLibWidgetView and
	    	// connectionStatus fails, so later requests go to the setup form.
	    	settings.putBoolean("settings.serverAccept", true);
	    	
	    	try {
	    		settings.save();
	    		logger.debug("Administrator has accepted server fingerprint: " + 
    	    	    	settings.getString("settings.serverFingerprint"));
	    	} catch (IOException e) {
	    		logger.error("Unable to persist acceptance of server certificate fingerprint: "
	    				+ settings.getString("settings.serverFingerprint"));
	    		// On this path a failed save is logged and rethrown, so it propagates out of
	    		// tagLibWidgetView.
	    		throw e;
			}
	    	
	    	return getSetupModelAndView(request, settings,
	    			Message.getHtmlString("settings.message.certificate"));
	    	
    	// Handle Cancel - wipe the fingerprint and re-populate form
		} else if (request.getParameter("cancel") != null) {
		    	
	    	logger.debug("Handling cancellation of certificate acceptance");
	    	// Blanking the fingerprint also makes the pending-certificate test fail. On this path
	    	// a failed save is only logged, and the setup view is still returned.
	    	settings.putString("settings.serverFingerprint", "");
	    	settings.putBoolean("settings.serverAccept", true);
	    	
	    	try {
	    		settings.save();
	    	    	
	    		logger.debug("Administrator has cancelled accepting server fingerprint: " +
	    	    			settings.getString("settings.serverFingerprint"));
	    	} catch (IOException e) {
	    		logger.error("Unable to persist cancellation of server certificate fingerprint: "
	    				+ settings.getString("settings.serverFingerprint"));
			}
	
	    	return getSetupModelAndView(request, settings, null);
		}
		
	    // certificateDetails joins subject, issuer and the two validity dates with <br>, so they
	    // appear on separate lines only where the view outputs the value as HTML.
	    return new ModelAndView(
	    	"certificate", "settings", new HashMap<String, String>() {{
	    		
	    		put("serverHostname", settings.getString("settings.serverHostname"));
	    		
	    		put("serverFingerprint", 
    	    		settings.getString("settings.serverFingerprint"));
	    		
	    		put("certificateDetails", 
	    			settings.getString("settings.certificateSubject") + "<br>" + 
	    			settings.getString("settings.certificateIssuer") + "<br>" + 
	    			settings.getString("settings.certificateValidFrom") + "<br>" + 
	    			settings.getString("settings.certificateValidTo"));
    		}
    	});		
    }

    /**
     * Streams the ConfigService log to the response as a plain-text attachment; returning null
     * tells Spring MVC the response is already written, so no view is rendered.
     */
    @RequestMapping("/downloadLog.sws")
    protected ModelAndView downloadLog(
    		final HttpServletRequest request, 
    		final HttpServletResponse response) throws Exception {

    	logger.debug("Download log.");
    	
        Resources desktopResouces = new Resources();

        try {

			// Set no caching for dynamic request
			response.setHeader("Cache-Control", "no-cache");
			response.addHeader("Cache-Control", "no-store");
			response.setHeader("Pragma", "no-cache");
			// An Expires date of 0 (the epoch) marks the response as already expired, so together
			// with the no-cache headers each download is fetched fresh.
			response.setDateHeader("Expires", 0);
			
			response.setContentType("text/plain;charset=UTF-8");
			response.setHeader("Content-Disposition", "attachment; filename=samsung-embedded.log"); 
			
    	
        	ConfigService configservice = (ConfigService)desktopResouces.add(
				new OsgiResource(_bundleContext, ConfigService.class));
        	
        	configservice.writeLog(response.getOutputStream());
        
        } catch (Throwable ex) {
            // The error is only logged, and the output is flushed so the client receives whatever
            // part of the log was written before the failure.
            logger.error(ex, ex);
            response.getOutputStream().flush();
        } finally {
            desktopResouces.release();
        }

        return null;
    }
    
    // Polled via AJAX to report the connection status
    @RequestMapping("/status.sws")
    protected ModelAndView connectionStatus(
    		final HttpServletRequest request, 
    		final HttpServletResponse response) throws Exception {

        logger.debug("connectionStatus: Servicing status update AJAX call.");
        Resources desktopResouces = new Resources();

        try {

			// Set no caching for dynamic request
			response.setHeader("Cache-Control", "no-cache");
			response.addHeader("Cache-Control", "no-store");
			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", 0);
			
			response.setContentType("text/plain;charset=UTF-8");
    	
            ConfigService configservice = (ConfigService)desktopResouces.add(
                    new OsgiResource(_bundleContext, ConfigService.class));
            SettingsWrapper settings = new SettingsWrapper(configservice);
  			
			// Do we have a server fingerprint that has not yet been accepted?
			if (!settings.getBoolean("settings.serverAccept")
					&& settings.getString(
						"settings.serverFingerprint").length() > 0) {
				
				response.getWriter().print(STATUS_CERTIFICATE);
				
  			} else if (settings.getBoolean("settings.serverConnection")) {
  				
  				// The connected state sends "[done]" directly followed by the connection message,
  				// while the connecting state below sends its message with no prefix.
  				response.getWriter().print(STATUS_DONE + 
                        Message.getHtmlString("settings.message.connection"));
            } else {
            	
            	response.getWriter().print(
                        Message.getHtmlString("settings.message.connecting"));
            }
        } catch (Throwable ex) {
            logger.error(ex, ex);
            return null;
        } finally {
            // The writer is flushed in finally so the status text is sent even when an exception
            // was caught and logged above.
            response.getWriter().flush();
            desktopResouces.release();
        }

        return null;
    }
    
    /**
     * Called through BundleContextAware; it replaces the context used for every later
     * ConfigService lookup.
     */
    public synchronized void setBundleContext(
			BundleContext bundleContext) {
		this._bundleContext = bundleContext;
	}
}
