/*
 * Writes a caller-supplied event text to the log, one log record per line, and reports result
 * "true". The text is read from args under "Event" in the constructor and checked for null only
 * when execute runs.
 */
package biz.brarorex.pcng.ext.device.fx.aip.action;

import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import jp.co.fujixerox.xcp.security.action.Action;
import jp.co.fujixerox.xcp.security.action.ActionException;

class LogEventAction implements Action {

    private final static Logger logger = LoggerFactory.getLogger(LogEventAction.class.getName());

    //parameter names
    public final static String TYPE = "logEvent";
    public final static String EVENT = "Event";
    
    public final static String RESULT = "result";

    private final String message;

    @SuppressWarnings("unchecked")
    public LogEventAction(String type, Map args) throws ActionException {
        if (!TYPE.equals(type)) {
            throw new ActionException("Action type mismatch: " + type, -100);
        }

        try {
            // A non-String value makes the cast throw ClassCastException, rethrown as
            // ActionException code -200. A missing key yields null, which is rejected only in
            // execute.
            message = (String) args.get(EVENT);
        } catch (Exception ex) {
            throw new ActionException(TYPE + ": Invalid arg: " + args.get(EVENT), -200);
        }
    }
    
    @Override
    public Map execute() throws ActionException {
        if (message == null) {
            throw new ActionException(TYPE + ": Invalid arg: " + message, -200);
        }
        // Splits on "\n" only, so "a\r\nb" logs "a\r" and "b". String.split drops trailing empty
        // strings, so "a\n\n" logs one line.
        String[] lines = message.split("\\n");
        for (int i = 0; i < lines.length; i++) {
            logger.info("Log event: " + lines[i]);
        }
        
        Map ret = new HashMap();
        ret.put(RESULT, Boolean.toString(true));
        return ret;
    }
    
}
