/*
 * Maps an action type string from the device's security-action SPI to a new action object built
 * from that type and the argument map. Matching is exact and case-sensitive, tried in a fixed
 * order, and each call returns a fresh instance. CheckServerConnectionAction and
 * CheckDeviceReadyAction also recheck the type in their constructors and throw code -100 on
 * mismatch.
 */
package biz.brarorex.pcng.ext.device.fx.aip.action;

import java.util.Map;
import java.util.logging.Logger;

import jp.co.fujixerox.xcp.security.action.Action;
import jp.co.fujixerox.xcp.security.action.ActionException;

public class ActionFactorySpi implements jp.co.fujixerox.xcp.security.action.ActionFactorySpi {

    private static final Logger logger = Logger.getLogger(ActionFactorySpi.class.getName());

    /**
     * The injected object is ignored.
     */
    public ActionFactorySpi(Object injection) {
        super();
    }

    public Action getAction(String type, Map args) throws ActionException {

        if (CheckServerConnectionAction.TYPE.equals(type))
            return new CheckServerConnectionAction(type, args);
        else if ("getServerConfiguration".equals(type))
            return new GetServerConfigurationAction(type, args);
        else if ("getPluginProperties".equals(type))
            return new GetPluginProperties(type, args);
        else if (CheckDeviceReadyAction.TYPE.equals(type))
            return new CheckDeviceReadyAction(type, args);
        else if ("logEvent".equals(type))
            return new LogEventAction(type, args);
        else if ("getLoggedInUserAction".equals(type))
            return new GetLoggedInUserAction(type, args);
        else if ("setLastCardNumber".equals(type))
            return new SetLastCardNumberAction(type, args);
        else if ("loginReset".equals(type))
            return new LoginResetAction(type, args);

        // Reached when no branch matched, including a null type, since every test calls equals on
        // the literal or constant.
        throw new ActionException("Illegal Action Type : " + type, -200);
    }
}
