/*
 * Clears login state by calling reset on the LoginSessionManager instance and reports result
 * "true". No args are read, and the constructor only checks that the type is "loginReset".
 */
package biz.brarorex.pcng.ext.device.fx.aip.action;

import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;
import biz.brarorex.pcng.ext.device.fx.aip.login.LoginSessionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import jp.co.fujixerox.xcp.security.action.Action;
import jp.co.fujixerox.xcp.security.action.ActionException;

class LoginResetAction implements Action {
    private final static Logger logger = LoggerFactory.getLogger(LoginResetAction.class.getName());

    //parameter names
    public final static String TYPE = "loginReset";
    
    public final static String RESULT = "result";
    
    /**
     * Obtained through the same getInstance call that the other actions use to read and write the
     * session and the in-progress card number.
     */
    private final LoginSessionManager _loginSessionManager = 
            LoginSessionManager.getInstance();
    
    public LoginResetAction(String type, Map args) throws ActionException {
        if (!TYPE.equals(type)) {
            throw new ActionException("Action type mismatch: " + type, -100);
        }
    }

    public Map execute() throws ActionException {
        logger.info("login reset: " + _loginSessionManager);
        // The result is always "true" when reset returns, and any failure inside reset surfaces
        // only as a thrown exception.
        _loginSessionManager.reset();
        
        Map ret = new HashMap();
        ret.put(RESULT, Boolean.toString(true));
        
        return ret;
    }
}
