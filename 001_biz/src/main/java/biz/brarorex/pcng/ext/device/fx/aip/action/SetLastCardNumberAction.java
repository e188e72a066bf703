/*
 * Records a card number from args as the login manager's in-progress card number, which
 * GetLoggedInUserAction reads back as cardNumber and counts toward its result. The value is
 * cleaned with XCPUtils.trimNonAscii in the constructor. Execute only stores it and reports
 * "true", so a bad argument fails when the action is built, not when it runs.
 */
package biz.brarorex.pcng.ext.device.fx.aip.action;

import biz.brarorex.pcng.ext.device.fx.aip.XCPUtils;
import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;
import biz.brarorex.pcng.ext.device.fx.aip.login.LoginSessionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import jp.co.fujixerox.xcp.security.action.Action;
import jp.co.fujixerox.xcp.security.action.ActionException;

class SetLastCardNumberAction implements Action {

    private final static Logger logger = LoggerFactory.getLogger(SetLastCardNumberAction.class.getName());

    private final static int LAST_CARD_NUMBER_HOLD_TIME = 5000;
    
    //parameter names
    public final static String TYPE = "setLastCardNumber";
    public final static String CARDNUMBER = "cardNumber";
    
    public final static String RESULT = "result";

    private final String cardNumber;
    private final LoginSessionManager _loginSessionManager = 
            LoginSessionManager.getInstance();
    

    @SuppressWarnings("unchecked")
    public SetLastCardNumberAction(String type, Map args) throws ActionException {
        if (!TYPE.equals(type)) {
            throw new ActionException("Action type mismatch: " + type, -100);
        }

        try {
            // A non-String value or any exception from trimNonAscii becomes ActionException code
            // -200, quoting the raw argument.
            cardNumber = XCPUtils.trimNonAscii((String) args.get(CARDNUMBER));
            logger.info("Using cardNumber: " + cardNumber);
        } catch (Exception ex) {
            throw new ActionException(TYPE + ": Invalid arg: " + args.get(CARDNUMBER), -200);
        }
    }
    
    @Override
    public Map execute() throws ActionException {
        logger.info("Set last card number: " + cardNumber);
        // Replaces the card number the manager holds for an in-progress login.
        // GetLoggedInUserAction reports this value even when no user session exists.
        _loginSessionManager.setInProgressCardNumber(cardNumber);
        
        Map ret = new HashMap();
        ret.put(RESULT, Boolean.toString(true));
        return ret;
    }
    
}
