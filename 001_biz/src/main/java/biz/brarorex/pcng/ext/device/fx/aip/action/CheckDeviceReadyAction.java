/*
 * Takes a device model and ewbVersion from the action arguments and, when executed, stores both in
 * the DeviceManager singleton and answers with result "true". The constructor rejects any type
 * other than checkDeviceReady with code -100. Both values are fixed at construction, and execute
 * reports success on every call.
 */
package biz.brarorex.pcng.ext.device.fx.aip.action;

import biz.brarorex.pcng.ext.device.fx.aip.device.DeviceManager;
import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import jp.co.fujixerox.xcp.security.action.Action;
import jp.co.fujixerox.xcp.security.action.ActionException;

class CheckDeviceReadyAction implements Action {

    private static final Logger logger = LoggerFactory.getLogger(CheckDeviceReadyAction.class.getName());

    public static final String TYPE = "checkDeviceReady";
    public static final String DEVICE_MODEL = "deviceModel";
    public static final String EWB_VERSION = "ewbVersion";
    public static final String RESULT = "result";

    final String deviceModel;
    final Integer ewbVersion;

    public CheckDeviceReadyAction(String type, Map args) throws ActionException {

        if (! TYPE.equals(type))
            throw new ActionException("Action type mismatch: " + type, -100);

        deviceModel = (String)args.get(DEVICE_MODEL);
        // Throws NumberFormatException rather than ActionException when ewbVersion is missing or
        // not a decimal integer; e.g. "3" becomes 3.
        ewbVersion = Integer.valueOf((String)args.get(EWB_VERSION));
    }

    public Map execute() throws ActionException {

        logger.info("Check device ready: deviceModel=" + deviceModel + ", EWB Version=" + ewbVersion);

        DeviceManager sessionManager = DeviceManager.getInstance();

        sessionManager.setDeviceModel(deviceModel);
        sessionManager.setEwbVersion(ewbVersion);

        Map ret = new HashMap();
        // The result is the text "true", not a Boolean object.
        ret.put(RESULT, Boolean.toString(true));

        return ret;
    }
}
