/*
 * A Tapestry page where a logged-in user buys credit through PayPal Payflow Link. It reads its
 * settings from the shared GatewayConfig and gives the template the login, partner, allowed
 * amounts, a new order id and a return URL. pageBeginRender loads the User from the Visit's user
 * name when none is set. On real renders, but not form rewinds, it turns the success=true or
 * error=true flags that PayPalPayflowLinkPlugin.handleUserReturn appends into status or error
 * messages. It also warns when the plugin is unlicensed or the login or partner setting is blank.
 */
package biz.brarorex.pcng.ext.paymentgateway.paypal.payflow;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.paymentgateway.GatewayConfig;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.request.RequestContext;

/**
 * Abstract so that Tapestry supplies the user and amount properties and the manager services
 * behind the abstract accessors.
 */
public abstract class ExtnPayflowLink extends BasePaperCutPage implements PageRenderListener, IExternalPage {

    private static final Log logger = LogFactory.getLog(ExtnPayflowLink.class);
    
    /**
     * Used as the page segment of the return URL, so renaming the class changes where PayPal sends
     * users back to.
     */
    public static final String PAGE_NAME = ExtnPayflowLink.class.getSimpleName();

    /**
     * Same prefix as PayPalPayflowLinkPlugin uses, so the page and plugin read one shared set of
     * payflowlink.* keys.
     */
    private static final String CONFIG_PREFIX = "payflowlink.";
    private static final String CONFIG_PAGE_TITLE = CONFIG_PREFIX + "page-title";
    private static final String CONFIG_PAGE_HEADING = CONFIG_PREFIX + "page-heading";
    private static final String CONFIG_LOGIN = CONFIG_PREFIX + "login";
    private static final String CONFIG_PARTNER = CONFIG_PREFIX + "partner";
    private static final String CONFIG_ALLOWED_AMOUNTS = CONFIG_PREFIX + "allowed-amounts";

    /**
     * Filled by pageBeginRender only while null, so the user lookup is not repeated when the
     * property is already set.
     */
    public abstract User getUser();
    public abstract void setUser(User user);

    public abstract Double getAmount();
    public abstract void setAmount(Double amount);

    public abstract AccountManager getAccountManager();
    public abstract ApplicationLogManager getApplicationLogManager();
    public abstract LicenseManager getLicenseManager();
    public abstract UserManager getUserManager();

    /**
     * Only allow access to this page for registered [logged in] users.
     */
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.RegisteredUser);
    }

    @Override
    public String getPageTitle() {
        GatewayConfig conf = GatewayConfig.getInstance();
        // trimToNull makes a missing, empty or whitespace-only title fall back to the inherited
        // page title.
        String title = StringUtils.trimToNull(conf.getString(CONFIG_PAGE_TITLE));
        if (title ==  null) {
            return super.getPageTitle();
        }
        return title;
    }

    public void pageBeginRender(PageEvent event) {
        if (getUser() == null) {
            String userName = ((Visit) getVisit()).getUserName();
            User u = getUserManager().getUser(userName);
            setUser(u);
            
            GatewayUtils.LogHelper.logDebug(logger, "[Payflow] User %s accessed Payflow Link page.", userName);
        }

        // Messages are added only on the render pass, so a form rewind in the same request cycle
        // adds none.
        if (!event.getRequestCycle().isRewinding()) { // only when rendering, not when rewinding a form
            RequestContext context = getRequestCycle().getRequestContext();
            // defaultString turns a missing query string into an empty one so contains() cannot
            // fail; the checks are substring matches, so a URL carrying both flags shows both
            // messages.
            String qs = StringUtils.defaultString(context.getRequest().getQueryString());
            if (qs.contains("error=true")) {
                GatewayUtils.LogHelper.logError(logger,
                        "[Payflow] User returning from PayPal payment pages after a failed transaction [user=%s]",
                        getPaperCutVisit().getUserName());
                // The error text shown to the user comes from the gateway config, not from
                // PayPal's response.
                addErrorMessage(getGatewayConfig().getUserErrorMessage());
            }
            if (qs.contains("success=true")) {
                GatewayUtils.LogHelper.logDebug(logger,
                        "[Payflow] User returning from PayPal payment pages after a successful transaction [user=%s]",
                        getPaperCutVisit().getUserName());
                addStatusMessage("Funds have been added to your account");
            }

            // Being unlicensed only adds a warning; the page still renders.
            if (!getPayflowLinkPlugin().isLicensed()) {
                addWarningMessage(GatewayUtils.getNotLicensedUserMessage());
            }

            GatewayConfig conf = getGatewayConfig();
            // The warning appears if either login or partner is blank, and the error is logged
            // again on every render until both are set.
            if (StringUtils.isBlank(conf.getString(CONFIG_LOGIN)) || StringUtils.isBlank(conf.getString(CONFIG_PARTNER))) {
                String warning = "This module is not configured. \n" +
                                 "Please check that the login and partner information configured in the gateway config file.";
                addWarningMessage(warning);
                GatewayUtils.LogHelper.logError(logger, "[Payflow] Payflow Link plugin is not correctly configured");
            }
        }
    }

    public String getReturnRedirectUrl() {
        HttpServletRequest r = getRequestCycle().getRequestContext().getRequest();
        // Built from the current request's scheme, host and port, with the port always written,
        // even 80 or 443. handleUserReturn appends &success=true or &error=true and redirects here
        // only when this host matches the server name of the request it receives.
        String returnUrl = r.getScheme() + "://" + r.getServerName() + ":" + r.getServerPort() + "/app?service=page/" + PAGE_NAME;
        return returnUrl;
    }

    public String getUserBalance() {
        // Looks the user up again by id instead of reusing the User held by the page, then formats
        // the balance GatewayUtils reports for that user.
        User user = getUserManager().getUserById(getUser().getId());
        return formatBalance(GatewayUtils.getUserBalance(getAccountManager(), user));
    }

    public String getNoAccessMsg() {
        return GatewayConfig.getInstance().getNoAccessMessage();
    }

    public String getHeading() {
        GatewayConfig conf = GatewayConfig.getInstance();
        String heading = conf.getString(CONFIG_PAGE_HEADING);
        // A blank heading setting falls back to the built-in credit card heading.
        if (StringUtils.isBlank(heading)) {
            heading = "Add credit using a Credit Card";
        }
        return heading;
    }

    public String formatAmountInDropdown(double amount) {
        // Amounts below 0.01, such as a 0 placeholder entry, render as the selection prompt
        // instead of a price.
        if (amount < 0.01) {
            return "--- Select the amount ---";
        } else {
            return formatBalance(amount);
        }
    }

    /**
     * @return The Payflow Link user, i.e. the string assigned as the LOGIN parameter when signing up with PayPal Payments Advanced.
     */
    public String getPayflowLogin() {
        GatewayConfig conf = GatewayConfig.getInstance();
        // trimToEmpty yields an empty string, never null, when the key is unset.
        return StringUtils.trimToEmpty(conf.getString(CONFIG_LOGIN));
    }

    /**
     * @return The Payflow Link partner, i.e. the string assigned as the PARTNER parameter when signing up with PayPal Payments Advanced.
     */
    public String getPayflowPartner() {
        GatewayConfig conf = GatewayConfig.getInstance();
        return StringUtils.trimToEmpty(conf.getString(CONFIG_PARTNER));
    }

    /**
     * @return The gateway plugin for accessing Payflow link functions.
     */
    protected PayPalPayflowLinkPlugin getPayflowLinkPlugin() {
        // Looked up from the PluginManager on each call rather than held by the page.
        return (PayPalPayflowLinkPlugin) PluginManager.getInstance().getPluginByClass(PayPalPayflowLinkPlugin.class);
    }

    /**
     * @return New order (transaction) ID. This routine also logs orders. We will use this Order ID to map back the gateway
     *         payment callback.
     */
    public String getOrderId() {
        // We will lookup the order later by this ID (get called after completing a payment)
        return getPayflowLinkPlugin().createOrder(getPaperCutVisit().getUserName());
    }

    public boolean isAccessibleByUser() {
        // False whenever the plugin is disabled; otherwise decided by the allowed-groups setting
        // for the visit's user name.
        return getPayflowLinkPlugin().isAccessibleByUser(getPaperCutVisit().getUserName());
    }

    public List<Double> getAllowedAmounts() {
        GatewayConfig conf = GatewayConfig.getInstance();
        // Values come from the allowed-amounts setting unchanged; this method does no filtering or
        // sorting.
        return conf.getDoubleList(CONFIG_ALLOWED_AMOUNTS);
    }

    public String formatAmount(double amount) {
        // Always two decimal places in the US locale, whatever locale the user has.
        return Formatter.formatNumber(amount, 2, Locale.US);
    }

    private static GatewayConfig getGatewayConfig() {
        return GatewayConfig.getInstance();
    }

    public String getPageMessage() {
        return getGatewayConfig().getPageMessage();
    }

    public boolean getPageMessageAvailable() {
        return getGatewayConfig().getPageMessageAvailable();
    }

}
