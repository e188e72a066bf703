/*
 * Registers the authentication provider under a fixed name, a version read once at class load and
 * a description, then maps three service keys to the class names of their configuration factory,
 * action factory and authorization policy implementations.
 */
package biz.brarorex.pcng.ext.device.fx.aip.login;

import biz.brarorex.pcng.ext.device.fx.aip.XCPProvider;
import biz.brarorex.pcng.ext.device.fx.aip.action.ActionFactorySpi;
import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.util.logging.Logger;

/**
 * XCPProvider for the PaperCut login plugin.
 */
public class LoginProvider extends XCPProvider
{
    private static final Logger logger = LoggerFactory.getLogger(LoginProvider.class.getName());
    private static final long serialVersionUID = 4279256054756712391L;

    /**
     * Authentication Provider type name
     */
    public static final String TYPE = "Authentication";
    public static final String NAME = "XCPProvider";

    /**
     * Computed once when the class initializes, from the plugin properties held by XCPProvider,
     * with 1.0 passed as the second argument.
     */
    private static final double VERSION = XCPProvider.getPluginVersion(XCPProvider.pluginProperties, 1.0);
    private static final String INFO = "PaperCut Authentication Provider";
    private static final String CONF_KEY = "Configuration.Authentication";
    private static final String AUTHZPOLICY_KEY = "AuthzPolicy.Authentication";
    private static final String ACTION_KEY = "ActionFactory.Authentication";

    public LoginProvider()
    {
        super(NAME, VERSION, INFO);

        // Each entry maps a key to a class name string, not to an instance;
        // ConfigurationFactorySpi and AuthorizationPolicySpi come from this package since they are
        // not imported.
        put(CONF_KEY, ConfigurationFactorySpi.class.getName());
        put(ACTION_KEY, ActionFactorySpi.class.getName());
        put(AUTHZPOLICY_KEY, AuthorizationPolicySpi.class.getName());
        logger.info("Initialized provider: " + getInfo());
    }
}
