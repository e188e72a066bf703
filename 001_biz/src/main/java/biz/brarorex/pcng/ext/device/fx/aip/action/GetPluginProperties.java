/*
 * Returns the login plugin's properties, taken from XCPPluginRegistry, merged into one map with
 * result and msg entries. The constructor only checks that the type is "getPluginProperties".
 */
package biz.brarorex.pcng.ext.device.fx.aip.action;

import biz.brarorex.pcng.ext.device.fx.aip.XCPPluginRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import jp.co.fujixerox.xcp.security.action.Action;
import jp.co.fujixerox.xcp.security.action.ActionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetPluginProperties implements Action {

    private final static Logger logger = LoggerFactory.getLogger(GetPluginProperties.class);

    public final static String TYPE = "getPluginProperties";
    
    public final static String RESULT = "result";
    public final static String MESSAGE = "msg";

    public GetPluginProperties(String type, Map args) throws ActionException {
        if (!TYPE.equals(type)) {
            throw new ActionException("Action type mismatch: " + type, -100);
        }
    }

    public Map execute() throws ActionException {
        logger.info("getPluginProperties");
        boolean success = true;
        String msg = "";
        
        // A failure inside the registry or plugin call propagates out of execute instead of being
        // turned into a "false" result.
        Properties properties = XCPPluginRegistry.getLoginPlugin().getPluginProperties();
        
        logger.info("Operation result: " + (success ? "success" : "failure") + ", " + msg );
        
        Map ret = new HashMap();
        ret.put(RESULT, Boolean.toString(success));
        ret.put(MESSAGE, msg);     
        // Copied after result and msg, so a plugin property named "result" or "msg" replaces those
        // entries.
        ret.putAll(properties);
        
        return ret;
    }
}
