/*
 * Handles a login request: it authenticates against the server and stores the result in the
 * session and value container, then builds one JSON reply holding a status message and often a
 * page "target". If the value container holds "autoLoginUsername", authentication is skipped;
 * otherwise one server call is chosen by which keys the command and the value container hold, and
 * its "status" picks the reply text or the next page. After a login succeeds, the user's details
 * are fetched, and their charge flags are stored in the value container, where UseCopier and
 * SelectAccount read them. The reply from the success target, and the reply from the failure
 * target when no "target" is set, are merged into this reply.
 */
package biz.brarorex.samsung.lui.login;

import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.samsung.DeviceSession;
import biz.brarorex.samsung.util.Message;
import biz.brarorex.samsung.util.OsgiResource;
import biz.brarorex.samsung.util.Reference;
import biz.brarorex.samsung.util.Resources;

import com.springsource.json.writer.JSONObject;

import java.util.Hashtable;

import org.apache.log4j.Logger;

public class Login
extends BaseJsonCommandController
{
	private static final Logger logger = Logger.getLogger(Login.class);
	
	/**
	 * Controller whose reply is merged in after a login succeeds; it must be set through
	 * setSuccessTarget before a successful login, because it is called without a null check.
	 */
	private BaseJsonCommandController _successTarget;
	/**
	 * Controller whose reply is merged in whenever this reply ends up without a "target" key,
	 * including after a login that succeeded.
	 */
	private BaseJsonCommandController _failureTarget;
	
	/**
	 * Synchronized so that one instance handles one login at a time; the setters share the same
	 * lock.
	 */
	@Override
	synchronized JSONObject myPrepareContentsData(final JSONObject jsonCommand)
	{
		// The reply is an anonymous JSONObject whose instance initializer does all the work, so
		// every put below writes into the object being returned.
		return new JSONObject()
		{{
			Resources resources = new Resources();
			try {
				// The DeviceSession is obtained through Resources so that the finally clause
				// releases it, whether the login succeeds or throws.
				DeviceSession deviceSession = resources.add(new OsgiResource<DeviceSession>(_bundleContext, DeviceSession.class));
			deviceSession.resetLogoutTimer();
			
			String loggedInUsername = null;
			String swipedCardNo = deviceSession.getSwipedCardNo();
			final Hashtable<String, Object> authResult = new Hashtable<String, Object>();
			
			if (getValueContainer().get("autoLoginUsername") != null)
			{
				loggedInUsername = getValueContainer().get("autoLoginUsername");
				logger.debug("auto login: " + loggedInUsername);
			} else {
				// A swiped card is copied into the command as "cardNo", so it is handled by the
				// card branches below the same way as a card number typed on the screen.
				if (swipedCardNo != null) jsonCommand.put("cardNo", swipedCardNo);
				// Only the first matching branch runs, so their order decides the call. For
				// example, a command with "newPin" while the value container holds "idNumber"
				// resets the ID PIN, even if "cardNo" is also stored. If no branch matches,
				// authResult stays empty and no status below matches.
				deviceSession.withServerConnection(new DeviceSession.ServerRunnable()
				{
					@Override
					public void run(ServerConnection conn)
					throws ServerConnection.ConnectionException, InterruptedException
					{
						if (getValueContainer().get("cardNo") != null && jsonCommand.has("assocUsername"))
						{
							logger.debug("Try associate card");
							authResult.put("status",
								conn.associateCardNoWithUserWithPassword(
									jsonCommand.getString("assocUsername"),
									jsonCommand.getString("assocPassword"),
									getValueContainer().get("cardNo")));
						} else if (getValueContainer().get("idNumber") != null && jsonCommand.has("newPin")) {
							logger.debug("Try reset ID PIN");
							authResult.putAll(
								conn.resetUserIDPin(
									getValueContainer().get("idNumber"),
									jsonCommand.getString("newPin")));
						} else if (getValueContainer().get("cardNo") != null && jsonCommand.has("newPin")) {
							logger.debug("Try reset card PIN");
							authResult.putAll(
								conn.resetUserCardPin(
									getValueContainer().get("cardNo"),
									jsonCommand.getString("newPin")));
						} else if (jsonCommand.has("cardNo")) {
							logger.debug("Authenticate user with card");
							authResult.putAll(
								conn.authenticateUserWithCard(
									jsonCommand.getString("cardNo"), ""));
						} else if (getValueContainer().get("cardNo") != null && jsonCommand.has("cardPin")) {
							logger.debug("Authenticate user with card and pin");
							authResult.putAll(
								conn.authenticateUserWithCard(
									getValueContainer().get("cardNo"),
									jsonCommand.getString("cardPin")));
						} else if (jsonCommand.has("username")) {
							logger.debug("Authenticate with username/password");
							authResult.putAll(
								conn.authenticateUserWithPassword(
									jsonCommand.getString("username"),
									jsonCommand.getString("password")));
						} else if (jsonCommand.has("idNumber")) {
							logger.debug("Authenticate with ID");
							authResult.putAll(
								conn.authenticateUserWithID(
									jsonCommand.getString("idNumber"),
									jsonCommand.has("pin") ? jsonCommand.getString("pin") : ""));
						}
					}});
				// "ok" is true once the server call returns, even when authentication failed; if
				// an exception is thrown before this line, the reply has no "ok".
				put("ok", true);
				
				// Only SUCCESS sets loggedInUsername. The messages below can replace one another:
				// after a card association that also auto-released 2 jobs, "message" ends up as
				// the cardAssociated text.
				if ("SUCCESS".equals(authResult.get("status")))
				{
					loggedInUsername = (String) authResult.get("userName");
					
					if (authResult.get("autoReleasedJobs") != null && (Integer) authResult.get("autoReleasedJobs") > 0)
					{
						// got auto-release; alert user to this with a message
						logger.debug("Got auto-released");
						final String message = Message.getString("LoginProfile.autoRelease", ((Integer) authResult.get("autoReleasedJobs")).toString());
						put("message", message);
					}
					if (jsonCommand.has("assocUsername"))
					{
						logger.debug("Successful association");
						put("message", Message.getString("LoginProfile.cardAssociated"));
					}
					if (jsonCommand.has("newPin"))
					{
						logger.debug("Successful new pin");
						put("message", Message.getString("LoginProfile.newPinOk"));
					}
				} else if ("FAILED".equals(authResult.get("status"))) {
					logger.debug("authentication failed");
					put("message", Message.getString("LoginProfile.invalidAuth"));
				} else if ("PIN_REQUIRED".equals(authResult.get("status"))) {
					logger.debug("pin required");
					// A card that needs a PIN has its number saved in the value container, so that
					// the cardPin page's next request matches the "cardNo plus cardPin" branch.
					if (jsonCommand.has("cardNo")) {
						getValueContainer().put("cardNo", jsonCommand.getString("cardNo"));
						put("target", "/papercut/cardPin.xoa");
					} else if (jsonCommand.has("idNumber")) {
						put("message", Message.getString("LoginProfile.pinPrompt"));
					} else {
						logger.debug("authentication failed");
						put("message", Message.getString("LoginProfile.invalidAuth"));
					}
				} else if ("NEW_PIN_REQUIRED".equals(authResult.get("status"))) {
					logger.debug("new pin required");
					// The card number or ID number is kept so that the next request, which carries
					// "newPin", matches one of the PIN-reset branches.
					if (jsonCommand.has("cardNo"))
						getValueContainer().put("cardNo", jsonCommand.getString("cardNo"));
					else if (jsonCommand.has("idNumber"))
						getValueContainer().put("idNumber", jsonCommand.getString("idNumber"));
					put("target", "/papercut/newPin.xoa");
				} else if ("USER_DISABLED".equals(authResult.get("status"))) {
					logger.debug("user disabled");
					put("message", Message.getString("LoginProfile.userDisabled"));
				} else if ("ACCESS_DENIED".equals(authResult.get("status"))) {
					logger.debug("access denied");
					put("message", Message.getString("LoginProfile.accessDenied"));
				} else if ("UNKNOWN_CARD_REQUEST_ASSOCIATION".equals(authResult.get("status"))) {
					logger.debug("card request association");
					// The card number is saved so that the association request, which carries
					// "assocUsername", matches the first branch and uses this card.
					getValueContainer().put("cardNo", jsonCommand.getString("cardNo"));
					put("target", "/papercut/cardAssociation.xoa");
				} else if ("UNKNOWN_CARD_INVALID_TYPE".equals(authResult.get("status"))) {
					logger.debug("invalid card type");
					put("message", Message.getString("LoginProfile.invalidCardType"));
				} else if ("INVALID_CREDENTIALS".equals(authResult.get("status"))) {
					logger.debug("invalid credentials on pin reset");
					put("message", authResult.get("statusMessage"));
				} else if ("INVALID_PIN".equals(authResult.get("status"))) {
					logger.debug("invalid pin on pin reset");
					put("message", authResult.get("statusMessage"));
				}
			}
			
			// Reached on a SUCCESS status or an auto-login. Both ways fetch the user's details
			// from the server before the session is updated.
			if (loggedInUsername != null)
			{
				logger.debug("Logged in as user: " + loggedInUsername);
				final String loggedInUsername_f = loggedInUsername;
				final Reference<ServerConnection.UserDetails> userDetailsRef = new Reference<ServerConnection.UserDetails>();
				deviceSession.withServerConnection(new DeviceSession.ServerRunnable()
				{
					@Override
					public void run(ServerConnection conn)
					throws ServerConnection.ConnectionException, InterruptedException
					{
						userDetailsRef.value = conn.getUserDetails(loggedInUsername_f);
					}
				});
				// The password is stored only if the command carried one; the card number comes
				// from the command first and otherwise from the value container, for example after
				// a cardPin page.
				deviceSession.updateLoggedInUser(
					userDetailsRef.value.userName,
					jsonCommand.has("password") ? jsonCommand.getString("password") : null,
					jsonCommand.has("cardNo") ? jsonCommand.getString("cardNo") : getValueContainer().get("cardNo"),
					userDetailsRef.value.emailAddress);
				
				getValueContainer().put("autoChargeToSharedWithId", userDetailsRef.value.autoChargeToSharedWithId);
				// The flags are stored as "" for true and null for false, because the other
				// controllers test them only for non-null.
				getValueContainer().put("canChargePersonal", userDetailsRef.value.canChargePersonal ? "" : null);
				getValueContainer().put("canChargeSharedFromList", userDetailsRef.value.canChargeSharedFromList ? "" : null);
				getValueContainer().put("canChargeSharedWithCode", userDetailsRef.value.canChargeSharedWithCode ? "" : null);
				getValueContainer().put("canColorCopy", userDetailsRef.value.canColorCopy ? "" : null);
				getValueContainer().put("hasAdvancedAccountOptions", userDetailsRef.value.hasAdvancedAccountOptions ? "" : null);
				
				// Every key in the success target's reply is copied into this reply and replaces
				// any value already set, such as "ok".
				JSONObject successTarget_resultJson = _successTarget.processCommandSync(jsonCommand);
				for (String k: new Iterable<String>()
				{
					public java.util.Iterator<String> iterator()
					{
						return successTarget_resultJson.keys();
					}}) put(k, successTarget_resultJson.get(k));
			}
			
			// A target set by a status branch or by the success target stops the failure target
			// from running.
			if (!has("target"))
			{
				JSONObject failureTarget_resultJson = _failureTarget.processCommandSync(jsonCommand);
				for (String k: new Iterable<String>()
				{
					public java.util.Iterator<String> iterator()
					{
						return failureTarget_resultJson.keys();
					}}) put(k, failureTarget_resultJson.get(k));
			}
		} catch (Exception ex) {
			// The exception is logged and not rethrown, so the reply keeps whatever keys were put
			// before it was thrown.
			logger.error("Login command failed", ex);
		} finally { resources.release(); }
		}};
	}
	
	/**
	 * Both targets are set by whoever wires the controllers together; they are synchronized with
	 * myPrepareContentsData so that a request never sees one half-set.
	 */
	public synchronized void setSuccessTarget(BaseJsonCommandController ctrl) { _successTarget = ctrl; }
	public synchronized void setFailureTarget(BaseJsonCommandController ctrl) { _failureTarget = ctrl; }
	
}
