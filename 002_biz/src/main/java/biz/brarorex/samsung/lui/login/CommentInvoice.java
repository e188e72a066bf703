/*
 * Prepares page data for showing one shared account. Like the base version, it sets ok and
 * lookAndFeel and resets the logout timer. It then asks the server, through the device session's
 * connection, for the shared account matching the logged-in username and the value container's
 * "accountId", and stores it under "sharedAccount". Any failure is logged, and the map keeps only
 * the entries put before it.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Reference;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CommentInvoice extends BasePageDisplayController {

	private static final Logger logger = Logger.getLogger(CommentInvoice.class);

	
	@Override
	protected synchronized Map<String, Object> myPrepareContentsData(final JSONObject jsonCommand) {
        return new HashMap<String, Object>() { {
        	Resources serviceGroup = new Resources();
        	try {
	        	DeviceSession deviceSession = serviceGroup.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
	
	    		put("ok", true);
	    		put("lookAndFeel", deviceSession.getLookAndFeel());
	    		deviceSession.resetLogoutTimer();
	        	
	    		final String username = deviceSession.getLoggedInUsername();
	    		
	        	// The Reference carries the result out of the anonymous callback, which can only
	        	// capture final locals.
	        	final Reference<ServerConnection.SharedAccount> sharedAccountRef = new Reference<ServerConnection.SharedAccount>();
	        	deviceSession.withServerConnection(new DeviceSession.ServerRunnable() {
					public void run(ServerConnection connection) throws ServerConnection.ConnectionException, InterruptedException {
						// The account id is read from the value container, not from jsonCommand.
						sharedAccountRef.value = connection.getSharedAccountById(username, getValueContainer().get("accountId"));					
					}}
	    		);
		    	ServerConnection.SharedAccount sharedAccount = sharedAccountRef.value;
		    	logger.debug("shared account=" + sharedAccount);
		    	// When no account is found, "sharedAccount" stays absent, so the template must
		    	// handle its absence.
		    	if (sharedAccount == null) { 
		    		logger.error("no shared account id in json request");
		    	}
		    	else {
		    		put("sharedAccount", sharedAccount);
		    	}

	        } 
        	catch(Exception e) {
        		logger.error(e, e);
			}
        	finally {
        		serviceGroup.release();
			}
        }};
	}
	
}
