/*
 * Picks where a user goes right after logging in. If the device is a release station set to show
 * release on login, the reply points to the print release page; otherwise the reply from the
 * use-copier controller is merged into it. The logout timer is reset each time.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import org.apache.log4j.Logger;

class LoginOk
extends BaseJsonCommandController
{
	private static final Logger logger = Logger.getLogger(LoginOk.class);
	
	/**
	 * Must be set through setUseCopierTarget before a login that is not routed to print release,
	 * since it is called without a null check.
	 */
	private BaseJsonCommandController _useCopierTarget;
	
	@Override
	synchronized JSONObject myPrepareContentsData(final JSONObject jsonCommand)
	{
		return new JSONObject()
		{{
			Resources resources = new Resources();
			try {
				DeviceSession deviceSession = resources.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
			put("ok", true);
			deviceSession.resetLogoutTimer();
			if (deviceSession.isReleaseStation() && deviceSession.isShowReleaseOnLogin())
			{
				logger.debug("Is release && show release on login, send to print release");
				put("target", "/papercut/printRelease.xoa");
			} else {
				logger.debug("Send to user copier");
				JSONObject useCopierTarget_resultJson = _useCopierTarget.processCommandSync(jsonCommand);
				for (String k: new Iterable<String>()
				{
					public java.util.Iterator<String> iterator()
					{
						return useCopierTarget_resultJson.keys();
					}}) put(k, useCopierTarget_resultJson.get(k));
			}
		} catch (Exception ex) {
			logger.error("Login routing failed", ex);
			// The put is wrapped in its own try because it runs inside the catch, and any
			// exception it threw would otherwise escape the initializer.
			try { put("ok", false); } catch (Exception putEx) { logger.error("Could not mark login reply as failed", putEx); }
		} finally { resources.release(); }
		}};
	}
	
	public synchronized void setUseCopierTarget(BaseJsonCommandController ctrl) { _useCopierTarget = ctrl; }
	
}
