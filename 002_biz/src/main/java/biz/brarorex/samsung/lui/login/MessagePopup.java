/*
 * Builds the data map for a message popup page by copying the optional keys "message", "target",
 * "targetLUI", "username" and "timeout" from the command, as strings. A key that is absent from
 * the command is absent from the map. The device session is obtained only to log it. Any exception
 * leaves "message" set to "error".
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class MessagePopup
extends BasePageDisplayController
{
	private static final Logger logger = Logger.getLogger(MessagePopup.class);
	
	@Override
	synchronized HashMap<String, Object> myPrepareContentsData(final JSONObject jsonCommand)
	{
		logger.debug("prepareContentsData");
		logger.debug("-- json=" + jsonCommand);
		
		return new HashMap<String, Object>()
		{{
			Resources resources = new Resources();
			try {
				DeviceSession deviceSession = resources.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
			logger.debug("Got device session: " + deviceSession);
			if (jsonCommand.has("message")) put("message", jsonCommand.getString("message"));
			if (jsonCommand.has("target")) put("target", jsonCommand.getString("target"));
			if (jsonCommand.has("targetLUI")) put("targetLUI", jsonCommand.getString("targetLUI"));
			if (jsonCommand.has("username")) put("username", jsonCommand.getString("username"));
			if (jsonCommand.has("timeout")) put("timeout", jsonCommand.getString("timeout"));
		} catch (Exception ex) {
			logger.error(ex, ex);
			put("message", "error");
		} finally { resources.release(); }
		}};
	}
	
}
