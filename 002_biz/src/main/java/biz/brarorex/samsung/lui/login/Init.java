/*
 * Starts a login flow by clearing any previous login on the device session and recording where to
 * go after login. The returned map is empty, so the page gets only the entries the base controller
 * adds.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Init extends BasePageDisplayController {

	private static final Logger logger = Logger.getLogger(Init.class);
	
	@Override
	protected synchronized Map<String, Object> myPrepareContentsData(final JSONObject jsonCommand) {
    	logger.debug("prepareContentsData -- json=" + jsonCommand);
        
        return new HashMap<String, Object>() { {
        	Resources serviceGroup = new Resources();
        	try {

	        	DeviceSession deviceSession = serviceGroup.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
	        	// The old login is cleared first so the new target is not paired with a previous
	        	// user's login.
	        	deviceSession.clearLogin();
	        	
	        	// Optional target page to navigate the user to after login.
	        	// If contextpath is set, the login target is cleared.
	        	String contextPath = jsonCommand.optString("contextpath", null);
	        	if (contextPath != null) {
	        		deviceSession.setLoginTarget(null);
	        	}
	        	else {
	        		// For example, {"target":"page"} stores "page", and a command with neither key
	        		// stores null.
	        		deviceSession.setLoginTarget(jsonCommand.optString("target", null));
	        	}
	        	
        	}
        	catch (Exception e) {
        		// Only the exception is logged, so a failed lookup leaves both the previous login
        		// and the previous target in place.
        		logger.warn(e);
        	}
        	finally {
        		serviceGroup.release();
			}
        	
        }};
	}		
}
