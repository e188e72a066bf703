/*
 * Reports the current login state, read from the LoginSessionManager instance, as a map of string
 * values. When a user session exists it adds the session id, user name, account id and whether a
 * login is in progress. Independently it adds any in-progress card number that the manager holds.
 * The result entry is "true" when a session exists or the card number is non-empty.
 */
package biz.brarorex.pcng.ext.device.fx.aip.action;

import biz.brarorex.pcng.ext.device.fx.aip.XCPUtils;
import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;
import biz.brarorex.pcng.ext.device.fx.aip.login.LoginSessionManager;
import biz.brarorex.pcng.ext.device.fx.aip.login.UserSession;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import jp.co.fujixerox.xcp.security.action.Action;
import jp.co.fujixerox.xcp.security.action.ActionException;

class GetLoggedInUserAction implements Action {

    private final static Logger logger = LoggerFactory.getLogger(GetLoggedInUserAction.class.getName());

    //parameter names
    public final static String TYPE = "getLoggedInUserAction";
    public final static String SESSIONID = "sessionId";
    public final static String USERNAME = "username";
    public final static String ACCOUNTID = "accountId";
    public final static String CARDNUMBER = "cardNumber";
    public final static String INPROGRESS = "inProgress";
    public final static String RESULT = "result";
    
    /**
     * Reported as the account id when the session's account info has a null id, so the accountId
     * entry always holds a number.
     */
    private final static long PERSONAL_ACCOUNT_ID = -1L;
    private final LoginSessionManager _sessionManager = LoginSessionManager.getInstance();
    

    /**
     * The args map is ignored; only the type is checked, and a mismatch fails with code -100.
     */
    public GetLoggedInUserAction(String type, Map args) throws ActionException {
        if (!TYPE.equals(type)) {
            throw new ActionException("Action type mismatch: " + type, -100);
        }
    }
    
    @Override
    public Map execute() throws ActionException {
        UserSession session = _sessionManager.getUserSession();
        
        Map ret = new HashMap();
        
        if (session != null) {
            ret.put(SESSIONID, session.getSessionId());
            ret.put(USERNAME, session.getUserInfo().getName());
            // Example: a null account id gives "-1", and an account id of 42 gives "42".
            ret.put(ACCOUNTID, Long.toString(session.getAccountInfo().getAccountId() == null ?
                PERSONAL_ACCOUNT_ID : session.getAccountInfo().getAccountId()));
            ret.put(INPROGRESS, Boolean.toString(_sessionManager.isInProgress()));
        }
        
        // Read whether or not a session exists, so a card scan can be reported before any session
        // is open.
        String cardNumber = _sessionManager.getInProgressCardNumber();
        if (cardNumber != null) {
            ret.put(CARDNUMBER, cardNumber);
        }
        // A null card number adds no cardNumber entry, and without a session the result is then
        // "false".
        ret.put(RESULT, Boolean.toString(session != null || !XCPUtils.isEmpty(cardNumber)));
        
        logger.info("getLoggedInUserAction: " + ret);
        
        return ret;
    }
    
}
