package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

/**
 * Resets the device session's logout timer and returns an empty JSON reply. Any exception is
 * swallowed, so the caller cannot tell whether the reset happened.
 */
public class ResetLogoutTimer
extends BaseJsonCommandController
{
	@Override
	synchronized JSONObject myPrepareContentsData(final JSONObject jsonCommand)
	{
		return new JSONObject()
		{{
			Resources resources = new Resources();
			try {
				DeviceSession deviceSession = resources.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
			deviceSession.resetLogoutTimer();
		} catch (Exception ex) { } finally { resources.release(); }
		}};
	}
	
}
