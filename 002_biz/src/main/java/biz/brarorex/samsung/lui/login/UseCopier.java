/*
 * Chooses the account page a newly logged-in user sees, from the charge flags Login stored in the
 * value container; a flag that is non-null means the user is allowed that option. When the user
 * can pick from the list, or can both charge personal and enter a code, the reply points to a list
 * page or a code page. Otherwise the reply points to the account-by-code page, or the
 * select-account controller is run straight away and its reply is merged in.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

class UseCopier
extends BaseJsonCommandController
{
	private static final Logger logger = Logger.getLogger(UseCopier.class);
	
	/**
	 * Must be set through setSelectAccountTarget before a user who has no account-choice options
	 * logs in, since it is called without a null check.
	 */
	private BaseJsonCommandController _selectAccountTarget;
	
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
			
			// can charge personal and enter an account code, or pick a shared account from the list?
			if ((getValueContainer().get("canChargePersonal") != null && getValueContainer().get("canChargeSharedWithCode") != null)
			|| getValueContainer().get("canChargeSharedFromList") != null)
			{
				// account from list
				put("target", "/papercut/accountFromList.xoa");
				// The list page set just above is the default. It is replaced by the
				// personal-with-code page when listing is not allowed, which here implies that
				// personal and code are both allowed, or by the list-with-code page when codes are
				// also allowed.
				if (getValueContainer().get("canChargeSharedFromList") == null)
				{
					// account personal with code
					put("target", "/papercut/accountPersonalWithCode.xoa");
				} else if (getValueContainer().get("canChargeSharedWithCode") != null) {
					// account from list with code
					put("target", "/papercut/accountFromListWithCode.xoa");
				}
			} else {
				// With no list and no code, the user is charged without a choice. For example,
				// personal allowed with no auto-charge ID puts an empty "accountId", and
				// SelectAccount then starts a personal transaction.
				if (getValueContainer().get("canChargeSharedWithCode") == null)
				{
					logger.debug("select personal or shared account");
					// trimToEmpty turns a missing auto-charge ID into "". This writes into the
					// caller's command object before SelectAccount reads it.
					jsonCommand.put("accountId", StringUtils.trimToEmpty(getValueContainer().get("autoChargeToSharedWithId")));
					JSONObject selectAccountTarget_resultJson = _selectAccountTarget.processCommandSync(jsonCommand);
					for (String k: new Iterable<String>()
					{
						public java.util.Iterator<String> iterator()
						{
							return selectAccountTarget_resultJson.keys();
						}}) put(k, selectAccountTarget_resultJson.get(k));
				} else {
					put("target", "/papercut/accountByCode.xoa");
				}
			}
		} catch (Exception ex) {
			logger.error("could not choose the account page", ex);
			// Only "ok" is set to false; any target already put before the exception stays in the
			// reply.
			put("ok", false);
		} finally { resources.release(); }
		}};
	}
	
	public synchronized void setSelectAccountTarget(BaseJsonCommandController ctrl) { _selectAccountTarget = ctrl; }
	
}
