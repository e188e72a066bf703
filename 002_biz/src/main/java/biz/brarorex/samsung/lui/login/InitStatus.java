/*
 * Chooses the login UI's first screen and returns the choice as a JSON event payload through the
 * base class's asynchronous dispatch. If a DeviceSession service is available, it sends ok with an
 * empty message, which leads to the login page. Otherwise it flags an insecure certificate when
 * the application requires approval, or else builds a status message. The DeviceSession lookup
 * serves only as a presence test, and that service is released with the others at the end.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.ApplicationInstance;
import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.Message;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class InitStatus extends BaseJsonCommandController {

	private static final Logger logger = Logger.getLogger(InitStatus.class);
	
	@Override
	protected synchronized JSONObject myPrepareContentsData(final JSONObject request) {
        return new JSONObject() { {
        	Resources serviceGroup = new Resources();
        	try {
	        	ApplicationInstance applicationInstance =
	        			serviceGroup.add(new OsgiResource<ApplicationInstance>(_bundleContext, ApplicationInstance.class));
            	try {
	            	// The service is acquired only to test that it exists; an exception from add
	            	// is taken to mean no session exists yet.
	            	serviceGroup.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));

            		put("ok", true);            		
            		logger.debug("Got device session, send to login page.");
                	// Send the login page
                	put("message", "");          	
            	}
            	catch (Exception e) {

                	logger.debug("No device session. " + e.getMessage());

                	// Certificate approval takes precedence over the status message.
                	if (applicationInstance.isCertificateApprovalRequired()) {
                    	logger.debug("Triggering display of insecure certificate page.");
                		put("certificateInsecure", true);
                	}
                	else {
						String msgKey = applicationInstance.getStatusMessageKey();
						// A blank or null key falls back to "..." before it is wrapped in the
						// "Activator.statusMessage" text.
						String msg = StringUtils.isBlank(msgKey) ? "..." : 
							Message.getString(msgKey, applicationInstance.getStatusMessageParams());

						logger.debug("Display init message: " + msg);
						put("message", Message.getString("Activator.statusMessage", msg));
                	}
            	}

        	} 
        	catch(Exception e) {
        		// If ApplicationInstance cannot be obtained, nothing is put, and the base class
        		// sees an empty result and sends no event.
        		logger.error(e, e);
			}
        	finally {
        		serviceGroup.release();
			}
        }};
	}
}
