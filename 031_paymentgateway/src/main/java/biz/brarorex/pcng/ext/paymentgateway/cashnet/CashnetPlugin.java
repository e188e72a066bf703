package biz.brarorex.pcng.ext.paymentgateway.cashnet;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.paymentgateway.CreditCardGatewayPlugin;
import biz.brarorex.pcng.ext.paymentgateway.CreditCardGatewayPlugin.CreditCardOrder;
import biz.brarorex.pcng.ext.paymentgateway.CreditCardGatewayPlugin.OrderResponse;
import biz.brarorex.pcng.ext.paymentgateway.GatewayConfig;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils.LogHelper;
import biz.brarorex.pcng.plugin.EnableablePlugin;
import biz.brarorex.pcng.plugin.JettyContextPlugin;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.SpringContextPlugin;
import biz.brarorex.pcng.plugin.UserLinkPlugin;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.UserManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.CheckForNull;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.webapp.WebAppContext;
import org.springframework.context.ApplicationContext;

public class CashnetPlugin
	implements EnableablePlugin, JettyContextPlugin, SpringContextPlugin, UserLinkPlugin {
	
	private static final Log logger = LogFactory.getLog(CashnetPlugin.class);
	
	// Configuration keys
	private static final String CONFIG_PREFIX							= "cashnet.";
	/**
	 * Each key is the prefix plus a suffix, so this one reads the setting "cashnet.enabled".
	 */
	private static final String CONFIG_ENABLED							= CONFIG_PREFIX+"enabled";
	private static final String CONFIG_PAGE_TITLE						= CONFIG_PREFIX+"page-title";
	private static final String CONFIG_PAGE_HEADING						= CONFIG_PREFIX+"page-heading";
	private static final String CONFIG_ALLOWED_GROUPS					= CONFIG_PREFIX+"allowed-groups";
	public static final String CONFIG_ALLOWED_AMOUNTS					= CONFIG_PREFIX+"allowed-amounts";
	private static final String CONFIG_SUBMIT_URL 						= CONFIG_PREFIX+"hosted-payment-page-url";
	private static final String CONFIG_SHARED_SECRET					= CONFIG_PREFIX+"shared-secret";
	private static final String CONFIG_POSTBACK_ALLOWED_IP 				= CONFIG_PREFIX+"postback-allowed-ip";
	private static final String CONFIG_ONLY_ALLOW_ACCUMULATION_UP_TO	= CONFIG_PREFIX + "only-allow-accumulation-up-to";
	private static final String CONFIG_ONLY_ALLOW_ACCUMULATION_UP_TO_MESSAGE	= CONFIG_PREFIX + "only-allow-accumulation-up-to-message";
	private static final String CONFIG_ITEM_DESCRIPTION					= CONFIG_PREFIX+"item-description";		
	private static final String CONFIG_ITEM_CODE						= CONFIG_PREFIX+"item-code";
	/**
	 * Used by getOrderIdRefType when "cashnet.orderid-ref-type" is absent or blank.
	 */
	private static final String ORDERID_REF_TYPE_DEFAULT				= "SESSIONID";
	private static final String CONFIG_ORDERID_REF_TYPE					= CONFIG_PREFIX+"orderid-ref-type";
	
	
	// Store Notification Keys
	private static final String STORE_NOTIFICATION_ORDER_ID_NAME = "ref1type1";
	/**
	 * The order id that validateStoreNotificationAndCompleteOrder passes to confirmOrder comes
	 * from this notification parameter.
	 */
	private static final String STORE_NOTIFICATION_ORDER_ID_VALUE = "ref1val1";
	/**
	 * Read only after the result code is 0; confirmOrder receives the amount as CASHNet reports
	 * it.
	 */
	private static final String STORE_NOTIFICATION_AMOUNT = "amount1";
	/**
	 * 0 = success<br/>
	 * anything else = failure
	 */
	private static final String STORE_NOTIFICATION_RESULT_CODE = "result";
	/**
	 * Read only when the result code is non-zero, and used only to extend the log line.
	 */
	private static final String STORE_NOTIFICATION_RESULT_MESSAGE = "respmessage";
	
	
	private static final String POSTBACK_URL_PATH = "/rpc/gateway/cashnet";
	/**
	 * Passed to CreditCardGatewayPlugin.createNewOrder as the length limit for generated order
	 * numbers.
	 */
	private static final int MAX_ORDER_NUMBER_LENGTH = 900;
	/**
	 * getUserEmail cuts addresses to this many characters with StringUtils.left.
	 */
	private static final int MAX_USER_EMAIL_LENGTH = 900;
	/**
	 * Arrays.asList gives a fixed-size list, and additionalPages hands out this same instance on
	 * every call.
	 */
	private static final List<String> ADDITIONAL_PAGES = Arrays.asList(ExtnCashnet.PAGE_NAME);
	
	/**
	 * Volatile so that a context or connector set on one thread is visible to threads handling
	 * requests or shutdown.
	 */
	private volatile ApplicationContext _applicationContext;
	private volatile Connector _connector;
	
	public CashnetPlugin() {
		/*
		 * Nothing to do here
		 */
	}

	@Override
	public boolean isPluginEnabled() {
		// getBoolean yields a Boolean, and a null (setting absent) counts as disabled.
		Boolean enabled = getGatewayConfig().getBoolean(CONFIG_ENABLED);
		return (enabled != null && enabled);
	}

	@Override
	public void preStartupHook(Server server, WebAppContext context) {
		// When disabled, no servlet is added, so postbacks to the path are not handled by this
		// plugin.
		if (!isPluginEnabled())
			return;

		// Only add the postback servlet when plugin is enabled
		try {
			// A failure is logged and not rethrown, so server startup continues without the
			// postback servlet.
			context.addServlet(CashnetPOSTBackServlet.class, POSTBACK_URL_PATH + "/*");
		} catch (Exception e) {
			logger.error("Unable to load CASHNet Store Notification servlet.", e);
		}
	}
	
	@Override
	public void postStartupHook(Server server, WebAppContext context) {
		try {
			// Unlike preStartupHook, this runs whether or not the plugin is enabled; any exception
			// from finding or mapping the "hibernate" filter is logged at debug level only.
			FilterHolder hibernateFilter = context.getServletHandler().getFilter("hibernate");
			context.getServletHandler().addFilterWithMapping(hibernateFilter, POSTBACK_URL_PATH + "/*", Handler.REQUEST);
		} catch (Exception e) {
			logger.debug("Unable to enable Hibernate filter.", e);
		}
	}
	
	@Override
	public void shutdownHook(Server server) {
		try {
			// The connector is stopped only if present and started; exceptions are swallowed so
			// shutdown of the rest of the server is not interrupted.
			if (_connector != null && _connector.isStarted()) {
				_connector.stop();
				_connector = null;
			}
		} catch (Exception e) {
			// Do nothing
		}
	}

	@Override
	public List<String> additionalPages(String username) {
		// Returns null, not an empty list, when disabled or when the user is not in an allowed
		// group.
		if (isPluginEnabled() && isAccessibleByUser(username)) {
			return ADDITIONAL_PAGES;
		} else {
			return null;
		}
	}

	/**
	 * Null means configured. The checks run in order (amounts, item code, URL), and only the first
	 * failure is reported, with the config-file hint appended.
	 */
	@CheckForNull
	public String getIsConfigured() {
		String errorSuffix = " Please check the payment gateway config file.";

		if (getAllowedAmounts() == null) {
			String error = "Must specify at least one allowed payment amount.";
			LogHelper.logError(logger, error);
			return error + errorSuffix;
		}
	
		if (getItemCode() == null) {
			String error = "Must specify an item code.";
			LogHelper.logError(logger, error);
			return error + errorSuffix;
		}
		
		// Try to validate the URL
		try {
			// The parsed URL is discarded; the call is made only so that an invalid value throws.
			getGatewayConfig().getURL(CONFIG_SUBMIT_URL);
			return null;
		} catch(Exception e) {
			LogHelper.logError(logger, "Invalid hosted order page URL: " + getSubmitURL());
			return "Invalid hosted order page URL." + errorSuffix;
		}
	}
	
	public String createNewOrder(String userName, double amount) {
		// Delegates with MAX_ORDER_NUMBER_LENGTH so generated order numbers stay within 900
		// characters.
		String orderId = getCreditCardGatewayPlugin().createNewOrder(userName, amount, MAX_ORDER_NUMBER_LENGTH);
		return orderId;
	}
	
	public boolean isAccessibleByUser(String username) {
		return GatewayUtils.isAccessibleByUser(username, CONFIG_ALLOWED_GROUPS, getUserManager());
	}
	
	public boolean isLicensed() {
		return GatewayUtils.isLicensed(getLicenseManager(), "payment-gateways-cashnet");
	}

	public String getAllowedAmounts() {
		return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_ALLOWED_AMOUNTS));
	}
	
	public String getDescription() {
		return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_ITEM_DESCRIPTION));
	}

	/**
	 * @return Code for the item to be bought at CASHNet.
	 */
	public String getItemCode() {
		return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_ITEM_CODE));
	}
	
	public String getOrderIdRefType() {
		String orderRefType = StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_ORDERID_REF_TYPE));
		// For example, a value of "  " trims to null, so "SESSIONID" is returned.
		return orderRefType == null ? ORDERID_REF_TYPE_DEFAULT : orderRefType;
	}
	
	@CheckForNull
	public Double getOnlyAllowAccumulationUpTo() {
		try {
			// Non-numeric text raises NumberFormatException, which is logged and turned into null,
			// as if no limit were set.
			return getGatewayConfig().getDouble(CONFIG_ONLY_ALLOW_ACCUMULATION_UP_TO);
		} catch(NumberFormatException e) {
			LogHelper.logError(logger, "Invalid accumulation limit");
			return null;
		}
	}
	
	public String getOnlyAllowAccumulationUpToMessage() {
		// Unlike the other getters, the value is not trimmed and may be blank.
		return getGatewayConfig().getString(CONFIG_ONLY_ALLOW_ACCUMULATION_UP_TO_MESSAGE);
	}
	
	@CheckForNull
	public String getPageTitle() {
		return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_PAGE_TITLE));
	}
	
	@CheckForNull
	public String getPageHeading() {
		return StringUtils.trimToNull(getGatewayConfig().getString(CONFIG_PAGE_HEADING));
	}
	
	public String getSubmitURL() {
		// Returned raw and untrimmed; getIsConfigured is what checks it parses as a URL.
		return getGatewayConfig().getString(CONFIG_SUBMIT_URL);
	}

	public String getReturnURL(String scheme, String serverName, int serverPort, String orderId) {
		/*
		 * The return URL points back to the ExtnCashnet page on this server,
		 * carrying the order id.
		 */
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(scheme);
		sb.append("://");
		sb.append(serverName);
		sb.append(":");
		sb.append(serverPort);
		
		sb.append("/app?service=external/");
		sb.append(ExtnCashnet.PAGE_NAME);
		sb.append("&order-id=");
		sb.append(orderId);
		
		return sb.toString();
	}
	
	/**
	 * 
	 * @param user
	 * @return Trimmed e-mail address of the user. If no e-mail is defined, it returns an empty string.
	 */
	public String getUserEmail(User user) {
		// trimToEmpty turns a missing address into "", then the result is cut to
		// MAX_USER_EMAIL_LENGTH characters.
		String email = StringUtils.trimToEmpty(getNotificationManager().getUserEmailAddress(user));
		return StringUtils.left(email, MAX_USER_EMAIL_LENGTH);
	}

	/**
	 * 
	 * @return The user error message from the payment gateway config.
	 */
	public String getUserErrorMessage() {
		return getGatewayConfig().getUserErrorMessage();
	}
	
	/**
	 * Mapping: no such order gives Unknown; an order with no response or a failed response gives
	 * NotConfirmed; only a successful response gives Approved.
	 */
	public CashnetOrderStatus getOrderStatus(String orderId) {
		CashnetOrderStatus orderStatus;
		
		logger.debug("Checking order status of order " + orderId);

		CreditCardGatewayPlugin ccgp = getCreditCardGatewayPlugin();
		
		if (!ccgp.isOrderExists(orderId)) {
			orderStatus = CashnetOrderStatus.Unknown;
		} else {
			OrderResponse orderResponse = ccgp.getExistingOrderReponse(orderId);
			if (orderResponse == null) {
				logger.debug("Order not confirmed");
				orderStatus = CashnetOrderStatus.NotConfirmed;
			} else {
				if (orderResponse.isSuccess()) {
					logger.debug("Order confirmed");
					orderStatus = CashnetOrderStatus.Approved;
				} else {
					logger.debug("Order cancelled");
					orderStatus = CashnetOrderStatus.NotConfirmed;
				}
			}
		}
		
		return orderStatus;
	}
	
	/**
	 * A missing order returns 0.0, which callers cannot tell apart from an order whose amount is
	 * 0.
	 */
	public double getOrderAmount(String orderId) {
		CreditCardGatewayPlugin ccgp = getCreditCardGatewayPlugin();
		CreditCardOrder order = ccgp.getOrderReadOnly(orderId);
		if (order != null) {
			return order.getAmount();
		} else {
			// No order found with this id
			logger.debug("Order does not exists");
			return 0.0;
		}
	}
	
	public void cancelOrder(String orderId) {
		LogHelper.logInfo(logger, "Canceling order " + orderId);
		getCreditCardGatewayPlugin().cancelOrder(orderId);
	}
	
	/**
	 * Every rejection logs and returns without throwing. confirmOrder is reached only when the IP
	 * is allowed, the secret (if set) appears in the URI, both order-id fields and the result code
	 * are present, the result code is 0, and the amount parses.
	 */
	public void validateStoreNotificationAndCompleteOrder(String remoteAddress, String requestURI,
			Map<String, String> params) throws IOException {

		LogHelper.logInfo(logger, "Receiving Store Notification from CASHNet. IP: " + remoteAddress + ", details: " + params);
		
		// The IP is checked before anything else, and the warning for a disallowed IP deliberately
		// leaves out the request details.
		if (!GatewayUtils.isIPAddressValid(remoteAddress, getGatewayConfig().getString(CONFIG_POSTBACK_ALLOWED_IP))) {
			// Do not provide additional information for an unknown IP address.
			LogHelper.logWarn(logger, "Received Store Notification from a disallowed IP address. " +
					"Transaction ignored. See payment gateway log file for details.",
					null, getApplicationLogManager());
			return;
		}
		
		// Check if shared secret is configured
		String localSecret = getGatewayConfig().getString(CONFIG_SHARED_SECRET);
		// A blank configured secret skips this check entirely; otherwise the secret only has to
		// appear somewhere in the request URI, e.g. as a path segment after /rpc/gateway/cashnet/.
		if (StringUtils.isBlank(localSecret)) {
			LogHelper.logDebug(logger, "Shared secret not configured. Skipping validation.");
		} else {
			// Secret is configured, thus its validity must be verified 
			if (!requestURI.contains(localSecret)) {
				// Incorrect shared secret is provided
				warnIncorrectStoreParam("shared secret", requestURI);
				return;
			}
		
			LogHelper.logDebug(logger, "Shared secret confirmed on store notification");
		}
		
		// Check if the request contains the required information
		String orderIdName = params.get(STORE_NOTIFICATION_ORDER_ID_NAME);
		// Only presence is checked; the order-id name is not used after this point.
		if (StringUtils.isBlank(orderIdName)) {
			warnMissingStoreParam("order id name");
			return;
		}

		String orderIdValue = params.get(STORE_NOTIFICATION_ORDER_ID_VALUE);
		if (StringUtils.isBlank(orderIdValue)) {
			warnMissingStoreParam("order id value");
			return;
		}
		
		String transResultCodeStr = params.get(STORE_NOTIFICATION_RESULT_CODE);
		int transResultCode;
		if (StringUtils.isBlank(transResultCodeStr)) {
			warnMissingStoreParam("result code");
			return;
		} else {
			try {
				// Integer.valueOf rejects surrounding spaces, so " 0" counts as an invalid result
				// code, while "00" parses to 0 and succeeds.
				transResultCode = Integer.valueOf(transResultCodeStr);
			} catch(NumberFormatException nfe) {
				warnIncorrectStoreParam("result code", transResultCodeStr);
				return;
			}
		}
		
		LogHelper.logInfo(logger, "CASHNet reporting updated status for order id " +
				orderIdValue + ": " + transResultCode);

		// A failed transaction leaves the order untouched; cancelling or timing it out is left to
		// other code paths.
		if (transResultCode != 0) {
			String errorMsg = params.get(STORE_NOTIFICATION_RESULT_MESSAGE);
			LogHelper.logInfo(logger, "CASHNet transaction failed" + 
					(StringUtils.isNotEmpty(errorMsg) ? (": " + errorMsg) : "") );
			return;
		}
		
		String amountStr = params.get(STORE_NOTIFICATION_AMOUNT);
		if (StringUtils.isBlank(amountStr)) {
			warnMissingStoreParam("payment amount");
			return;
		}
		
		double amount;
		try {
			// For example, "12.50" parses to 12.5; "12,50" raises NumberFormatException and the
			// notification is ignored.
			amount = Double.valueOf(amountStr);
		} catch (NumberFormatException nfe) {
			warnIncorrectStoreParam("payment amount", amountStr);
			return;
		}

		LogHelper.logInfo(logger, "Completing order " + orderIdValue + " for " + amountStr);
		getCreditCardGatewayPlugin().confirmOrder(orderIdValue, amount);
	}
	
	/**
	 * Uses the overload with the application log manager, so the warning also reaches the
	 * application log, not only the gateway log.
	 */
	private void warnMissingStoreParam(String paramName) {
		LogHelper.logWarn(logger, "CASHNet reported a transaction (Store Notification)" +
				" but it could not be processed due to missing information (missing \"" + paramName + "\"). " +
				"See payment gateway log file for details.",
				null, getApplicationLogManager());
	}
	
	/**
	 * Two warnings are written: the first, with the offending value, goes to the gateway log only;
	 * the second, without the value, also goes to the application log.
	 */
	private void warnIncorrectStoreParam(String paramName, String paramValue) {
		LogHelper.logWarn(logger, "CASHNet Store Notification contains invalid " +
				paramName + ": \"" + paramValue + "\". Ignoring.");
		LogHelper.logWarn(logger, "CASHNet reported a transaction (Store Notification)" +
				" but it could not be processed due to incorrect information" +
				" (invalid " + paramName + "). See payment gateway log file for details.",
				null, getApplicationLogManager());
	}
	
	// ********************* Spring
	
	private ApplicationContext getApplicationContext() {
		return _applicationContext;
	}
	
	/**
	 * Must be called before any bean getter runs, or getApplicationContext returns null and the
	 * bean lookup throws NullPointerException.
	 */
	public void setApplicationContext(ApplicationContext applicationContext) {
		_applicationContext = applicationContext;
	}	
	
	private ApplicationLogManager getApplicationLogManager() {
		// Beans are looked up by name on every call rather than held in fields.
		return getApplicationContext().getBean("applicationLogManager", ApplicationLogManager.class);
	}
	
	private CreditCardGatewayPlugin getCreditCardGatewayPlugin() {
		// Looked up from the PluginManager singleton on each call, so the instance is never held
		// in this class.
		return PluginManager.getInstance().getPluginByClass(CreditCardGatewayPlugin.class);
	}
	
	private GatewayConfig getGatewayConfig() {
		return GatewayConfig.getInstance();
	}
	
	private LicenseManager getLicenseManager() {
		return getApplicationContext().getBean("licenseManager", LicenseManager.class);
	}
	
	private NotificationManager getNotificationManager() {
		return getApplicationContext().getBean("notificationManager", NotificationManager.class);
	}

	private UserManager getUserManager() {
		return getApplicationContext().getBean("userManager", UserManager.class);
	}

}
