/*
 * Turns a JSON login reply into a UserSession holding a session ID, a UserInfo with its Profile
 * and Limits, and an AccountInfo. fromJson walks down from the "user-session" object through user
 * details, account details, profile and limits, fetching each key through getJsonValue, which
 * throws for a missing required key. Every failure while decoding, from malformed JSON to a value
 * of the wrong JSON type, reaches the caller as a FailedLoginException. validateSession is a
 * separate package-visible check that the key fields of an already built session are present.
 */
package biz.brarorex.pcng.ext.device.fx.aip.login;

import biz.brarorex.pcng.ext.device.fx.aip.XCPUtils;
import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.util.logging.Logger;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class UserSession {

    private static final Logger logger = LoggerFactory.getLogger(UserSession.class.getName());

    private final String _sessionId;
    private final UserInfo _userInfo;
    private final AccountInfo _accountInfo;


    /**
     * Arguments are stored unchecked; validateSession is where a null session ID, user name or
     * account name is rejected.
     */
    public UserSession(String sessionId, UserInfo userInfo, AccountInfo accountInfo) {

        _userInfo = userInfo;
        _sessionId = sessionId;
        _accountInfo = accountInfo;
    }

    public UserInfo getUserInfo() {
        return _userInfo;
    }

    public String getSessionId() {
        return _sessionId;
    }

    public AccountInfo getAccountInfo() {
        return _accountInfo;
    }


    public static UserSession fromJson(String json) throws FailedLoginException {
        logger.info("Decode user session");
        try {

            // json-simple yields Long for integer numbers and Boolean for true/false, which is why
            // the casts below use Long and Boolean; a root that is not a JSON object fails this
            // cast with ClassCastException.
            JSONObject root = (JSONObject) JSONValue.parseWithException(json);
            JSONObject userSession = (JSONObject) getJsonValue(root, "user-session");

            String status = (String) getJsonValue(userSession, "status");
            String sessionId = (String) getJsonValue(userSession, "session-id");
            logger.fine("User session: sessionId=" + sessionId + ", status=" + status);

            // Status is checked before any details are read, so a reply with status "denied" and
            // no user-details fails with the status message rather than a missing-key message;
            // "OK" and "Ok" both pass.
            if (!"ok".equalsIgnoreCase(status)) {
                throw new FailedLoginException("User session status unsuccessful: " + status);
            }

            JSONObject userDetails = (JSONObject) getJsonValue(userSession, "user-details");

            String userName = (String) getJsonValue(userDetails, "user-id");
            String displayName = (String) getJsonValue(userDetails, "display-name", false);
            String email = (String) getJsonValue(userDetails, "email-id", false);
            String homeDirectory = (String) getJsonValue(userDetails, "home-directory", false);

            logger.fine("User details: userName=" + userName + ", displayName=" + displayName + ", email=" + email + ", homeDirectory=" + homeDirectory);


            JSONObject accountDetails = (JSONObject) getJsonValue(userSession, "account-details");

            // The account ID is optional and stays a Long, while account name and
            // selection-required must be present.
            Long accountId = (Long) getJsonValue(accountDetails, "account-id", false);
            String accountName = (String) getJsonValue(accountDetails, "account-name");
            Boolean selectionRequired = (Boolean) getJsonValue(accountDetails, "selection-required");

            logger.fine("Account details: accountId=" + accountId + ", accountName=" + accountName + ", selectionRequired=" + selectionRequired);


            // The profile is looked up inside user-details, not directly under user-session.
            JSONObject profile = (JSONObject) getJsonValue(userDetails, "profile");

            Long copy = (Long) getJsonValue(profile, "copy");
            Long print = (Long) getJsonValue(profile, "print");
            Long scan = (Long) getJsonValue(profile, "scan");
            Long fax = (Long) getJsonValue(profile, "fax");
            Long ifax = (Long) getJsonValue(profile, "ifax");


            logger.fine("Profile: copy=" + copy + ", print=" + print + ", scan=" + scan + ", fax=" + fax + ", ifax=" + ifax);


            // Limits are optional: when the object is missing, limits is null and getJsonValue
            // returns null for each of its eight keys instead of failing, leaving XCPUtils.toInt
            // to turn each possibly null Long into the int passed to Limits.
            JSONObject limits = (JSONObject) getJsonValue(profile, "limits", false);

            Long colorCopies = (Long) getJsonValue(limits, "colorCopies", false);
            Long monoCopies = (Long) getJsonValue(limits, "monoCopies", false);
            Long colorScans = (Long) getJsonValue(limits, "colorScans", false);
            Long monoScans = (Long) getJsonValue(limits, "monoScans", false);
            Long faxes= (Long) getJsonValue(limits, "faxes", false);
            Long ifaxes = (Long) getJsonValue(limits, "ifaxes", false);
            Long colorMediaPrints = (Long) getJsonValue(limits, "colorMediaPrints", false);
            Long monoMediaPrints = (Long) getJsonValue(limits, "monoMediaPrints", false);

            logger.info("Limits: colorCopies=" + colorCopies + ", monoCopies=" + monoCopies +
                    ", colorScans=" + colorScans + ", monoScans=" + monoScans + ", faxes=" + faxes + ", ifaxes=" + ifaxes +
                    ", colorMediaPrints=" + colorMediaPrints + ", monoMediaPrints=" + monoMediaPrints);

            Profile userProfile = new Profile(copy.intValue(), print.intValue(), scan.intValue(), fax.intValue(), ifax.intValue(),
                    new Limits(XCPUtils.toInt(colorCopies), XCPUtils.toInt(monoCopies), XCPUtils.toInt(colorScans), XCPUtils.toInt(monoScans), XCPUtils.toInt(faxes), XCPUtils.toInt(ifaxes), XCPUtils.toInt(colorMediaPrints), XCPUtils.toInt(monoMediaPrints)));

            return new UserSession(sessionId,
                    new UserInfo(userName, displayName, email, homeDirectory, userProfile),
                    new AccountInfo(selectionRequired, accountId, accountName));

        } catch (ParseException e) {
            // The cause's toString, which includes its class name, becomes the message, so callers
            // see one exception type whatever went wrong.
            throw new FailedLoginException(e.toString());
        } catch (ClassCastException e ) {
            // Raised when a value has another JSON type, e.g. "copy": 1.5 parses as a Double and
            // fails the Long cast.
            throw new FailedLoginException(e.toString());
        } catch (IllegalArgumentException e) {
            // Comes from getJsonValue when a required key is missing.
            throw new FailedLoginException(e.toString());
        } catch (Exception e) {
            // Any other exception is wrapped the same way, so decoding errors leave this method
            // only as FailedLoginException.
            throw new FailedLoginException(e.toString());
        }
    }


    private static Object getJsonValue(JSONObject object, String key) {
        return getJsonValue(object, key, true);
    }


    /**
     * A null object yields null rather than an exception, so an absent parent fails only when the
     * key itself is required; a key mapped to JSON null counts as missing.
     */
    private static Object getJsonValue(JSONObject object, String key, boolean required) {
        Object value = null;
        if (object != null) {
            value = object.get(key);
        }
        if (value == null && required) {
            throw new IllegalArgumentException("Missing required value: " + key);
        }
        return value;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UserSession [");
        if (_sessionId != null)
            sb.append("_sessionId=").append(_sessionId).append(", ");
        if (_userInfo != null)
            sb.append("_userInfo=").append(_userInfo).append(", ");
        if (_accountInfo != null)
            sb.append("_accountInfo=").append(_accountInfo);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Returns true or throws; it never returns false. A session from fromJson already has all
     * three values, since their keys are required there, so the check matters for sessions built
     * directly through the constructor.
     */
    boolean validateSession() throws LoginException {

        if (getSessionId() == null) {
            throw new FailedLoginException("Session data missing session ID");
        }
        if (getUserInfo() == null || getUserInfo().getName() == null) {
            throw new FailedLoginException("Session data missing user information");
        }
        if (getAccountInfo() == null || getAccountInfo().getAccountName() == null) {
            throw new FailedLoginException("Session data missing account information ");
        }

        return true;
    }

}
