/*
 * Abstract base that gives payment gateway plugins their shared, config-driven behaviour. Each
 * setting is read from GatewayConfig under a key made of the subclass's getConfigPrefix() followed
 * by a fixed suffix, so several gateways can share one set of properties. The access check
 * combines three things: the enabled flag, a user lookup through the Spring context, and an
 * optional group allow list. Services are fetched from the ApplicationContext, so
 * setApplicationContext must run before getUserManager or getApplicationLogManager is used, or
 * getBean is called on null.
 */
package biz.brarorex.pcng.ext.paymentgateway;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.plugin.EnableablePlugin;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.SpringContextPlugin;
import biz.brarorex.pcng.plugin.UserLinkPlugin;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.IPAddressChecker;

import java.util.List;

import javax.annotation.CheckForNull;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;

public abstract class BasePaymentGatewayPlugin
        implements UserLinkPlugin, SpringContextPlugin, EnableablePlugin {

    private static final Log logger = LogFactory.getLog(BasePaymentGatewayPlugin.class);

    /**
     * Key suffixes are joined to the prefix with no separator, so the prefix must carry its own; a
     * prefix of "gw." reads "gw.enabled".
     */
    public static final String CONFIG_ENABLED = "enabled";
    public static final String CONFIG_PAGE_TITLE = "page-title";
    public static final String CONFIG_PAGE_HEADING = "page-heading";
    public static final String CONFIG_ALLOWED_GROUPS = "allowed-groups";
    public static final String CONFIG_ALLOWED_AMOUNTS = "allowed-amounts";

    /**
     * getPageHeading falls back to this when the configured heading is missing or blank.
     */
    private static final String DEFAULT_PAGE_HEADING = "Add credit using a credit card";

    /**
     * Stays null until setApplicationContext is called.
     */
    private ApplicationContext _applicationContext;

    public abstract String getConfigPrefix();

    public abstract boolean isLicensed();

    /**
     * @return a message describing what is missing from the gateway's configuration, or null when
     *         it is fully configured.
     */
    @CheckForNull
    public abstract String getIsConfigured();

    public String getUserErrorMessage() {
        return getGatewayConfig().getUserErrorMessage();
    }

    public boolean isPluginEnabled() {
        // getBoolean returns null for a missing key, which counts as disabled; values starting
        // with "y" or "1", or equal to "on", enable the plugin.
        Boolean enabled = getGatewayConfig().getBoolean(getConfigPrefix() + CONFIG_ENABLED);
        return enabled != null && enabled;
    }

    public boolean isAccessibleByUser(String username) {
        if (!isPluginEnabled()) {
            return false;
        }

        User u = null;
        // A blank username skips the lookup, so it is rejected the same way as an unknown user.
        if (StringUtils.isNotBlank(username)) {
            u = getUserManager().getUser(username);
        }
        if (u == null) {
            // unknown user
            logger.debug("Unable to find user: " + username);
            return false;
        }

        // getStringList splits on commas, trims around them and drops blank entries, so "Staff,
        // Students" gives two groups and a missing or blank property gives an empty list.
        List<String> allowedGroups = getGatewayConfig().getStringList(getConfigPrefix() + CONFIG_ALLOWED_GROUPS);
        if (allowedGroups.size() == 0) {
            // no restriction, return true
            return true;
        }

        // Any one of the user's groups matching any allowed name is enough, and case is ignored,
        // so "staff" matches group "Staff".
        for (Group group : u.getGroups()) {
            for (String allowedGroup : allowedGroups) {
                if (allowedGroup.equalsIgnoreCase(group.getGroupName())) {
                    // allow user
                    return true;
                }
            }
        }
        return false;
    }

    public String getPageTitle() {
        // A blank title comes back as null, with no default, unlike the heading.
        return StringUtils.trimToNull(getGatewayConfig().getString(getConfigPrefix() + CONFIG_PAGE_TITLE));
    }

    public String getPageHeading() {
        String heading = StringUtils.trimToNull(getGatewayConfig().getString(getConfigPrefix() + CONFIG_PAGE_HEADING));
        if (heading == null) {
            heading = DEFAULT_PAGE_HEADING;
        }
        return heading;
    }

    public String getAllowedAmounts() {
        // Returned as unparsed text; only surrounding whitespace is removed.
        return StringUtils.trimToNull(getGatewayConfig().getString(getConfigPrefix() + CONFIG_ALLOWED_AMOUNTS));
    }

    protected boolean isIPAddressValid(String address, String allowedIPMask) {
        // A blank mask or "*" admits every address; otherwise IPAddressChecker decides, with the
        // mask passed first and the address second.
        if (StringUtils.isNotBlank(allowedIPMask) && !"*".equals(allowedIPMask)) {
            return IPAddressChecker.isAddressInRange(allowedIPMask, address);
        }
        return true;
    }

    public ApplicationContext getApplicationContext() {
        return _applicationContext;
    }

    public void setApplicationContext(final ApplicationContext applicationContext) {
        _applicationContext = applicationContext;
    }

    protected GatewayConfig getGatewayConfig() {
        // After the first call, GatewayConfig.getInstance reloads any config file whose modified
        // time changed, so every getter here sees current values; a failed reload is logged and
        // the old values are kept.
        return GatewayConfig.getInstance();
    }

    protected CreditCardGatewayPlugin getCreditCardGatewayPlugin() {
        // The plugin is looked up from PluginManager on every call, not cached.
        return PluginManager.getInstance()
                .getPluginByClass(CreditCardGatewayPlugin.class);
    }

    protected ApplicationLogManager getApplicationLogManager() {
        // Bean names must match those registered in the Spring context.
        return getApplicationContext().getBean("applicationLogManager", ApplicationLogManager.class);
    }

    protected UserManager getUserManager() {
        return getApplicationContext().getBean("userManager", UserManager.class);
    }
}
