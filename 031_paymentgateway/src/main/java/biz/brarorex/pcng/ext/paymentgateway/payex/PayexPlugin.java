/*
 * Connects the plugin framework to PayEx. It checks that the PayEx settings are complete, offers
 * the manual-transfer page to permitted users, fetches a user's PayEx balance and debits a user's
 * PayEx account. Settings are read through the GatewayConfig singleton on each call and are not
 * cached in this class, except for what the helper objects capture when they are built. Balance
 * lookups and debits first resolve the user's PayEx client details. They then call helpers that
 * share one SOAP driver; the helpers are built lazily once getIsConfigured passes and rebuilt when
 * the test-server setting changes. The Spring context must be set before logging config problems,
 * checking the licence or looking up users.
 */
package biz.brarorex.pcng.ext.paymentgateway.payex;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.paymentgateway.ConfigurationException;
import biz.brarorex.pcng.ext.paymentgateway.EventLog;
import biz.brarorex.pcng.ext.paymentgateway.GatewayConfig;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.plugin.EnableablePlugin;
import biz.brarorex.pcng.plugin.SpringContextPlugin;
import biz.brarorex.pcng.plugin.UserLinkPlugin;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.NetworkUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class PayexPlugin implements EnableablePlugin,  // its enable status can be controlled by the user
                                    SpringContextPlugin,      // need to access the spring context
                                    UserLinkPlugin            // needs to display "Payment Gateway" link in user tasks menu
{
	private static final Logger logger = LoggerFactory.getLogger(PayexPlugin.class);

	/**
	 * Page name handed to the framework by additionalPages when the manual-transfer page should
	 * appear for a user.
	 */
	private static final String PAYMENT_GATEWAY_PAGE_NAME = "ExtnPayex";

	/**
	 * Subtracted before rounding up to cents, so a float stored just above an exact cent value
	 * does not gain an extra cent.
	 */
	private static final double ROUNDING_TOLERANCE = 0.00001;

	/* Configuration: keys/labels */
	// Enable plugin:

	private static final String CONFIG_PREFIX = "payex.";
	/**
	 * All keys share the "payex." prefix and are looked up in GatewayConfig by their full dotted
	 * name, e.g. "payex.server.return-url".
	 */
	private static final String CONFIG_ENABLED = CONFIG_PREFIX + "enabled";

	// Balance Display Options:

	private static final String CONFIG_BALANCE_DISPLAY_PREFIX = CONFIG_PREFIX + "balance-display.";
	private static final String CONFIG_BALANCE_DISPLAY_ENABLED = CONFIG_BALANCE_DISPLAY_PREFIX + "enabled";
	private static final String CONFIG_BALANCE_DISPLAY_LABEL = CONFIG_BALANCE_DISPLAY_PREFIX + "label";
	private static final String CONFIG_BALANCE_DISPLAY_AVAILABLE_CREDIT_PREFIX = CONFIG_BALANCE_DISPLAY_PREFIX + "available-credit.";
	private static final String CONFIG_BALANCE_DISPLAY_AVAILABLE_CREDIT_LABEL = CONFIG_BALANCE_DISPLAY_AVAILABLE_CREDIT_PREFIX + "label";

	// Server settings:

	private static final String CONFIG_SERVER_PREFIX = CONFIG_PREFIX + "server.";
	private static final String CONFIG_SERVER_TESTSERVER = CONFIG_SERVER_PREFIX + "is-test-server";
	private static final String CONFIG_SERVER_ACCOUNT_NUMBER = CONFIG_SERVER_PREFIX + "merchant-account-number";
	private static final String CONFIG_SERVER_ENCRYPTION_KEY = CONFIG_SERVER_PREFIX + "merchant-encryption-key";
	private static final String CONFIG_SERVER_CLIENT_TYPE = CONFIG_SERVER_PREFIX + "payex-client-type";
	private static final String CONFIG_SERVER_CLIENT_LANG = CONFIG_SERVER_PREFIX + "client-language";
	private static final String CONFIG_SERVER_RETURN_URL = CONFIG_SERVER_PREFIX + "return-url";
	private static final String CONFIG_SERVER_MAX_ATTEMPTS = CONFIG_SERVER_PREFIX + "max-connection-attempts";
	private static final String CONFIG_SERVER_RETRY_WAIT_MS = CONFIG_SERVER_PREFIX + "connection-retry-wait-ms";
	private static final String CONFIG_PROVIDER = CONFIG_PREFIX + "provider";
	private static final String CONFIG_CURRENCY = CONFIG_PREFIX + "currency";

	// Manual Transfer Options:

	private static final String CONFIG_MANUAL_PREFIX = CONFIG_PREFIX + "manual-transfer.";

	private static final String CONFIG_MANUAL_TRANSFER_ENABLED = CONFIG_MANUAL_PREFIX + "enabled";
	private static final String CONFIG_MANUAL_TRANSFER_PAGE_TITLE = CONFIG_MANUAL_PREFIX + "page.title";
	private static final String CONFIG_MANUAL_TRANSFER_PAGE_HEADING = CONFIG_MANUAL_PREFIX + "page.heading";
	private static final String CONFIG_MANUAL_TRANSFER_TRANSACTION_COMMENT = CONFIG_MANUAL_PREFIX + "transaction-comment";
	protected static final String CONFIG_MANUAL_TRANSFER_ALLOWED_AMOUNTS = CONFIG_MANUAL_PREFIX + "allowed-amounts";
	private static final String CONFIG_MANUAL_TRANSFER_ALLOWED_GROUPS = CONFIG_MANUAL_PREFIX + "allowed-groups";
	private static final String CONFIG_MANUAL_TRANSFER_USER_ERROR_MESSAGE = CONFIG_MANUAL_PREFIX + "user-error-message";

	// On-Demand Transfer Options:

	private static final String CONFIG_ON_DEMAND_PREFIX = CONFIG_PREFIX + "on-demand-transfer.";

	private static final String CONFIG_ON_DEMAND_TRANSFER_ENABLED = CONFIG_ON_DEMAND_PREFIX + "enabled";
	private static final String CONFIG_ON_DEMAND_TRANSFER_MIN_TRANSFER_AMOUNT = CONFIG_ON_DEMAND_PREFIX + "min-transfer-amount";
	private static final String CONFIG_ON_DEMAND_TRANSFER_MAX_TRANSFER_AMOUNT = CONFIG_ON_DEMAND_PREFIX + "max-transfer-amount";
	private static final String CONFIG_ON_DEMAND_TRANSFER_TRANSACTION_COMMENT = CONFIG_ON_DEMAND_PREFIX + "transaction-comment";
	private static final String CONFIG_ON_DEMAND_TRANSFER_ENABLED_GROUPS = CONFIG_ON_DEMAND_PREFIX + "enabled-groups";


	/* Configuration: defaults */
	private static final String DEFAULT_PAPERCUT_PROVIDER = "PaperCut";
	private static final String DEFAULT_MANUAL_TRANSFER_TRANSACTION_COMMENT = "Funds added from PayEx";
	private static final String DEFAULT_ON_DEMAND_TRANSFER_TRANSACTION_COMMENT = "Automatic transfer from PayEx";

	/**
	 * Used only when the config has no value: 3 connection attempts with 60000 ms (60 s) between
	 * retries.
	 */
	private final int _defaultMaxAttempts = 3;
	private final int _defaultRetryWaitMs = 60000;

	/**
	 * Built together by preparePayexConnection around one driver and read without locking;
	 * volatile so a rebuilt helper is visible to other threads.
	 */
	private volatile PxClientHelper _pxClientHelper;
	private volatile PxOrderHelper _pxOrderHelper;
	private volatile PxAgreementHelper _pxAgreementHelper;

	/**
	 * Test-server setting in force when the helpers were last built; the getters compare it with
	 * the current setting to decide whether to rebuild.
	 */
	private boolean _isPayexTestServer = false;

	/**
	 * Static, so the suffix sequence is shared by every plugin instance and only grows; it makes
	 * order ids distinct even within the same millisecond.
	 */
	private static AtomicInteger _orderIdSuffix = new AtomicInteger(1);


	// Server IP address sent with PayEx order initialization requests:
	private final String _serverIpAddress = NetworkUtils.getIpAddress();

	/**
	 * Set by the framework through setApplicationContext; until then every Spring lookup below
	 * fails on the null context.
	 */
	@Nullable
	private volatile ApplicationContext _ctx;

	/**
	 * Maps a user to PayEx client and agreement references; a null result means the user has no
	 * usable PayEx account.
	 */
	private final PayexAccountLookup _accountLookup = new PayexAccountLookup();

	/**
	 * Check if the plugin is properly configured.
	 * @return null -- no problem detected; otherwise, a description of the problem is returned.
	 */
	public String getIsConfigured()
	{
		final String missingOrInvalid = "is missing or invalid.";

		// Checks run in a fixed order and the first failure is logged and returned, so only one
		// problem is reported per call.
		Long acctno = getMerchantAccountNumber();
		if (acctno == null) return reportInvalidConfig(CONFIG_SERVER_ACCOUNT_NUMBER, missingOrInvalid);

		if (getEncryptionKey() == null) return reportInvalidConfig(CONFIG_SERVER_ENCRYPTION_KEY, missingOrInvalid);

		if (getReturnUrl() == null) return reportInvalidConfig(CONFIG_SERVER_RETURN_URL, missingOrInvalid);
		if (getCurrency() == null) return reportInvalidConfig(CONFIG_CURRENCY, missingOrInvalid);

		int clientType = getClientType();
		// getClientType returns 0 for a blank or unknown name, so anything below 1 means the
		// configured type is not in ClientTypeStrings.
		if (clientType < 1) return reportInvalidConfig(CONFIG_SERVER_CLIENT_TYPE, missingOrInvalid + " (Choose from: " + Arrays.toString(PxClientHelper.ClientTypeStrings) + ")");

		// use getter, in case of exceptions before evaluating the list of amounts:
		try
		{
			// Called once only to see whether parsing throws; the size check below calls it again
			// because a parse failure has already returned.
			getManualTransferAllowedAmounts();
		}
		catch (Exception e)
		{
			return reportInvalidConfig(CONFIG_MANUAL_TRANSFER_ALLOWED_AMOUNTS, "uses the wrong format");
		}
		if (getManualTransferAllowedAmounts().size() == 0)
		{
			return reportInvalidConfig(CONFIG_MANUAL_TRANSFER_ALLOWED_AMOUNTS, "must have at least one valid payment amount");
		}

		// The on-demand limits are validated only when on-demand transfer is turned on; otherwise
		// missing or inverted limits are accepted.
		if (isOnDemandTransferEnabled())
		{
			Double minTransferAmount = getOnDemandTransferMinTransferAmount();
			if (minTransferAmount == null) return reportInvalidConfig(CONFIG_ON_DEMAND_TRANSFER_MIN_TRANSFER_AMOUNT, missingOrInvalid);

			Double maxTransferAmount = getOnDemandTransferMaxTransferAmount();
			if (maxTransferAmount == null) return reportInvalidConfig(CONFIG_ON_DEMAND_TRANSFER_MAX_TRANSFER_AMOUNT, missingOrInvalid);

			// Equal limits pass, e.g. min 5.0 and max 5.0 is valid, while min 10.0 with max 5.0 is
			// reported against the min key.
			if (minTransferAmount > maxTransferAmount)
			{
				return reportInvalidConfig(CONFIG_ON_DEMAND_TRANSFER_MIN_TRANSFER_AMOUNT, "is greater than " + CONFIG_ON_DEMAND_TRANSFER_MAX_TRANSFER_AMOUNT);
			}
		}

		return null;
	}

	/**
	 * Helper for reporting different configuration problems:
	 */
	private String reportInvalidConfig(final String fieldName, final String message)
	{
		// Example: "Configuration problem: PayEx field: payex.currency is missing or invalid.
		// Please check the payment gateway config file."
		final String errorMsg = "Configuration problem: PayEx field: " + fieldName + " " + message + "  Please check the payment gateway config file.";
		// Needs the Spring context for the ApplicationLogManager, so a config check before
		// setApplicationContext cannot report through this path.
		GatewayUtils.LogHelper.logError(logger, errorMsg, null, getApplicationLogManager());

		return errorMsg;
	}

	/**
	 * For {@link UserLinkPlugin}: the title of the manual transfer page, or null for the default.
	 */
	@Override
	@CheckForNull
	public String getPageTitle()
	{
		return getManualTransferPageTitle();
	}

	@Override
	public List<String> additionalPages(String username)
	{
		// The page shows only when the plugin and manual transfer are both on and the user passes
		// the allowed-groups check; otherwise null is returned rather than an empty list.
		if (isPluginEnabled() && isManualTransferEnabled() && isManualTransferAccessibleByUser(username))
		{
			return Arrays.asList(PAYMENT_GATEWAY_PAGE_NAME);
		}
		else
		{
			return null;
		}
	}

	/**
	 * For {@link SpringContextPlugin}
	 */
	public synchronized ApplicationContext getApplicationContext()
	{
		return _ctx;
	}

	/**
	 * For {@link SpringContextPlugin}
	 */
	@Override
	public void setApplicationContext(ApplicationContext ctx)
	{
		_ctx = ctx;
	}

	/**
	 * @return {@link LicenseManager} fetched from Spring
	 */
	public LicenseManager getLicenceManager()
	{
		// Looks up the bean by name and type on each call, so the plugin holds no reference to it
		// between calls.
		return (LicenseManager) getApplicationContext().getBean("licenseManager", LicenseManager.class);
	}

	/**
	 * Determines if the plug-in is currently licensed.
	 *
	 * @return true if it is licensed; otherwise, false
	 */
	public boolean isLicensed()
	{
		return GatewayUtils.isLicensed(getLicenceManager(), "payment-gateways-payex");
	}

	/**
	 * Retrieves the {@link UserManager} from the Spring context.
	 */
	public UserManager getUserManager()
	{
		return getApplicationContext().getBean("userManager", UserManager.class);
	}

	/**
	 * Retrieves the {@link ApplicationLogManager} from the Spring context.
	 */
	public ApplicationLogManager getApplicationLogManager()
	{
		return getApplicationContext().getBean("applicationLogManager", ApplicationLogManager.class);
	}

	/**
	 * Fetches the PayEx client info (including the balance) for the given user's PayEx account.
	 */
	public PayexResponse getPayexClientBalance(final User simpleUser)
	{
		PxClientHelper clientHelper;
		try
		{
			// Building the helper runs the full configuration check; a failure becomes an error
			// response instead of an exception.
			clientHelper = getClientHelper();
		}
		catch (ConfigurationException ce)
		{
			return new PayexResponse("Error_ConfigurationError", ce.getMessage());
		}

		// Resolved before the merchant account is read, so a user without PayEx details gets
		// "Error_account" even if the config is also wrong.
		final ClientDetails details = _accountLookup.getPayexAccount(simpleUser);
		if (details == null)
		{
			return new PayexResponse("Error_account", "Cannot determine PayEx account details for user: " + simpleUser.getUserName());
		}

		Long acctNo = getMerchantAccountNumber();
		if (acctNo == null)
		{
			return new PayexResponse("Error_ConfigurationError", "Merchant account number is not configured");
		}
		// The client reference from the account lookup identifies the user's PayEx client; the
		// trailing empty string and false are passed unchanged to the helper.
		return clientHelper.getClientInfo3(acctNo, getClientType(), details.getClientRef(), "", false);
	}

	/**
	 * Debits the given amount from the user's PayEx account, either via an order (initialize + purchase)
	 * or via the user's AutoPay agreement.
	 *
	 * @param user the user
	 * @param amount the amount to debit
	 * @return the PayEx response of the purchase, or an error response
	 */
	public PayexResponse performDebit(final User user, final double amount)
	{
		final ClientDetails details = _accountLookup.getPayexAccount(user);
		if (details == null)
		{
			return new PayexResponse("Error_AccountLookupError", "Cannot determine PayEx account details for user " + user.getUserName());
		}

		PayexResponse purchaseResponse;
		// Converted to whole lowest-unit amounts before any branch, e.g. 12.5 becomes 1250, and
		// both payment routes send this integer.
		final int price = currencyInLowestUnitRounded(amount);
		Long acctNo = getMerchantAccountNumber();
		if (acctNo == null)
		{
			return new PayexResponse("Error_ConfigurationError", "Merchant account number is not configured");
		}

		// A null agreement reference picks the order route (initialize, then purchase); any
		// non-null value picks the AutoPay route below.
		if (details.getAgreementRef() == null)
		{
			// manual payment, need to do two calls:

			PxOrderHelper orderHelper;
			try
			{
				orderHelper = getOrderHelper();
			}
			catch (ConfigurationException ce)
			{
				return new PayexResponse("Error_ConfigurationError", ce.getMessage());
			}

			// Starts a SALE order for the price with a fresh order id; the on-demand transaction
			// comment, the server IP and the configured return URL, currency and language go with
			// it.
			PayexResponse initResponse = orderHelper.initialize8(acctNo, "SALE",
																 price, "",				// amount, priceargs
																 getCurrency(), 0,
																 generateUniqueOrderId(), getProvider(), getOnDemandTransferTransactionComment(),
																 _serverIpAddress,
																 "", getReturnUrl(), "PX", "",
																 getClientLang());

			if (!initResponse.isErrorCodeOK())
			{
				logger.debug("PayEx initialize8 call returned: "
						+ initResponse.getErrorCode() + " "
						+ initResponse.getDescription());

				// A non-OK initialization is returned as-is, so the caller sees PayEx's own error
				// code and description.
				return initResponse;
			}

			String orderRef = initResponse.getOrderRef();
			// The order reference from initialization links this purchase to the order just
			// created; calling purchase without it has no order to complete.
			purchaseResponse = orderHelper.purchasePx(acctNo, orderRef, getClientType(), details.getClientRef(), "");
		}
		else
		{
			// autopay
			if (!StringUtils.isNotBlank(details.getAgreementRef()))
			{
				return new PayexResponse("Error_AccountLookupError", "PayEx account for user " + user.getUserName() + " does not have a known AutoPay Agreement");
			}
			else
			{
				PxAgreementHelper agreementHelper;
				try
				{
					agreementHelper = getAgreementHelper();
				}
				catch (ConfigurationException ce)
				{
					return new PayexResponse("Error_ConfigurationError", ce.getMessage());
				}

				// AutoPay debits against the stored agreement in one call, using the same price,
				// provider, comment and currency as the order route and a new order id.
				purchaseResponse = agreementHelper.autoPay3(acctNo, details.getAgreementRef(), price, getProvider(), getOnDemandTransferTransactionComment(), generateUniqueOrderId(), "SALE", getCurrency());
			}
		}

		// A non-OK error code is only logged here; whether the debit counts as done is decided by
		// the transaction status check below.
		if (!purchaseResponse.isErrorCodeOK())
		{
			logger.debug("PayEx purchasePx call returned: "
					+ purchaseResponse.getErrorCode() + " "
					+ purchaseResponse.getDescription());
		}

		// Only a Sale status counts as success; any other status, including Unknown from a missing
		// or unparsable value, becomes "Error_BadStatus".
		if (purchaseResponse.getTransactionStatus() != PayexResponse.TransactionStatus.Sale)
		{
			return new PayexResponse("Error_BadStatus", "PayEx purchasePx call returned unexpected transaction status: " + purchaseResponse.getTransactionStatus());
		}
		else
		{
			String source = "PayEx";
			if (isTestServer())
			{
				source += " Test Server";
			}
			// Records the original amount in currency units, not the rounded integer, under a
			// source name that marks test-server transactions.
			EventLog.getInstance().logTransaction(user.getUserName(), purchaseResponse.getTransactionNumber(), amount, source);
			return purchaseResponse;
		}
	}

	/**
	 * Converts dollars to cents, by rounding up.
	 *
	 * A small tolerance is subtracted before rounding up, so that inexact floating point representations
	 * (e.g. 0.1 stored as slightly more than 0.1) don't get rounded up to an extra cent.
	 * A value such as 0.015 is converted to 2 cents.
	 *
	 * @param dollars monetary value in dollars
	 * @return number of cents, rounded up to the nearest cent.
	 */
	public static int currencyInLowestUnitRounded(double dollars)
	{
		// Examples: 0.1 gives 0.09999 * 100 = 9.999, ceil 10; 1.0 gives 99.999, ceil 100; 0.015
		// gives 1.499, ceil 2.
		final double dollarsToRound = dollars - ROUNDING_TOLERANCE;
		int cents = (int) Math.ceil(dollarsToRound * 100);
		return cents;
	}

	/**
	 * Unique order id suitable for passing as a parameter to PayEx
	 */
	private static String generateUniqueOrderId()
	{
		Date now = new Date();
		long timestamp = now.getTime();
		// The result is "<epoch millis>.<counter>"; getAndIncrement is atomic, so concurrent
		// callers never receive the same suffix.
		return Long.toString(timestamp) + "." + _orderIdSuffix.getAndIncrement();
	}


	/*
	 * Accessors for the configuration values:
	 */

	public boolean isPluginEnabled()
	{
		return BooleanUtils.isTrue(GatewayConfig.getInstance().getBoolean(CONFIG_ENABLED));
	}


	public static String getProvider()
	{
		try
		{
			// A missing provider falls back to "PaperCut", and any exception from the config
			// lookup is logged and also yields the default, so callers never get null.
			String provider = GatewayConfig.getInstance().getString(CONFIG_PROVIDER);

			if (provider == null)
			{
				return DEFAULT_PAPERCUT_PROVIDER;
			}

			return provider;
		}
		catch (Exception e)
		{
			logger.error("Invalid provider name.", e);
			return DEFAULT_PAPERCUT_PROVIDER;
		}
	}

	/*
	 * Balance Display
	 */

	public boolean isBalanceDisplayEnabled()
	{
		return BooleanUtils.isTrue(GatewayConfig.getInstance().getBoolean(CONFIG_BALANCE_DISPLAY_ENABLED));
	}

	public String getBalanceDisplayLabel()
	{
		return StringUtils.trimToEmpty(GatewayConfig.getInstance().getString(CONFIG_BALANCE_DISPLAY_LABEL));
	}

	public String getBalanceDisplayAvailableCreditLabel()
	{
		return StringUtils.trimToEmpty(GatewayConfig.getInstance().getString(CONFIG_BALANCE_DISPLAY_AVAILABLE_CREDIT_LABEL));
	}

	/*
	 * Server
	 */
	public boolean isTestServer()
	{
		return BooleanUtils.isTrue(GatewayConfig.getInstance().getBoolean(CONFIG_SERVER_TESTSERVER));
	}

	public Long getMerchantAccountNumber()
	{
		try
		{
			// Long.valueOf throws NumberFormatException for null or non-numeric text, so a missing
			// and a malformed account number both give null.
			return Long.valueOf(GatewayConfig.getInstance().getString(CONFIG_SERVER_ACCOUNT_NUMBER));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	@Nullable
	public String getEncryptionKey()
	{
		return StringUtils.trimToNull(GatewayConfig.getInstance().getString(CONFIG_SERVER_ENCRYPTION_KEY));
	}

	/**
	 * Client type, as a 1-based index into PxClientHelper.ClientTypeStrings.
	 *
	 * If the config contains an invalid value (or null/empty), 0 is returned. getIsConfigured checks for this.
	 * @return the index into the PxClientHelper.ClientTypeStrings + 1, or 0 if the client type name is not known
	 */
	public int getClientType()
	{
		String typestr = StringUtils.trimToNull(GatewayConfig.getInstance().getString(CONFIG_SERVER_CLIENT_TYPE));
		// ArrayUtils.indexOf returns -1 when the name is absent, so an unknown name gives 1 + -1 =
		// 0 and the first entry gives 1.
		return (typestr == null ? 0 : 1 + ArrayUtils.indexOf(PxClientHelper.ClientTypeStrings, typestr));
	}

	/**
	 * Language, must be part of PxOrderHelper.Languages - otherwise, use default value
	 */
	public String getClientLang()
	{
		String lang = StringUtils.trimToNull(GatewayConfig.getInstance().getString(CONFIG_SERVER_CLIENT_LANG));
		// Any blank value or one not listed in PxOrderHelper.Languages falls back to "en-US".
		if (lang == null || ArrayUtils.indexOf(PxOrderHelper.Languages, lang) < 0)
		{
			lang = "en-US";
		}
		return lang;
	}

	public String getReturnUrl()
	{
		return StringUtils.trimToNull(GatewayConfig.getInstance().getString(CONFIG_SERVER_RETURN_URL));
	}

	private int getMaxConnectionAttempts()
	{
		// A missing value gives the default; the value read is read again on each rebuild of the
		// helpers, not on every request.
		Integer maxAttempts = GatewayConfig.getInstance().getInteger(CONFIG_SERVER_MAX_ATTEMPTS);
		if (maxAttempts == null)
		{
			return _defaultMaxAttempts;
		}
		return maxAttempts;
	}

	private int getRetryWaitMs()
	{
		Integer retryWaitMs = GatewayConfig.getInstance().getInteger(CONFIG_SERVER_RETRY_WAIT_MS);
		if (retryWaitMs == null)
		{
			return _defaultRetryWaitMs;
		}
		return retryWaitMs;
	}

	public String getCurrency()
	{
		return StringUtils.trimToNull(GatewayConfig.getInstance().getString(CONFIG_CURRENCY));
	}

	/*
	 * On-Demand Transfer:
	 */

	public boolean isOnDemandTransferEnabled()
	{
		return BooleanUtils.isTrue(GatewayConfig.getInstance().getBoolean(CONFIG_ON_DEMAND_TRANSFER_ENABLED));
	}

	@Nullable
	public Double getOnDemandTransferMinTransferAmount()
	{
		Double amount = null;
		try
		{
			// Exceptions from parsing are logged and turned into null, which getIsConfigured
			// reports as missing or invalid.
			amount = GatewayConfig.getInstance().getDouble(CONFIG_ON_DEMAND_TRANSFER_MIN_TRANSFER_AMOUNT);
		}
		catch (Exception e)
		{
			logger.error("Invalid on-demand transfer default transfer amount.", e);
		}

		return amount;

	}

	@Nullable
	public Double getOnDemandTransferMaxTransferAmount()
	{
		Double amount = null;
		try
		{
			amount = GatewayConfig.getInstance().getDouble(CONFIG_ON_DEMAND_TRANSFER_MAX_TRANSFER_AMOUNT);
		}
		catch (Exception e)
		{
			logger.error("Invalid on-demand transfer max transfer amount.", e);
		}

		return amount;
	}

	public String getOnDemandTransferTransactionComment()
	{
		String txnComment = StringUtils.trimToNull(GatewayConfig.getInstance().getString(CONFIG_ON_DEMAND_TRANSFER_TRANSACTION_COMMENT));
		if (txnComment == null)
		{
			txnComment = DEFAULT_ON_DEMAND_TRANSFER_TRANSACTION_COMMENT;
		}

		// Only one note is appended: the test-server warning takes precedence, so an unlicensed
		// test-server setup shows just the warning.
		if (isTestServer())
		{
			txnComment += " (Warning: Transaction is with PayEx Test Server)";
		}
		else if (!isLicensed())
		{
			txnComment += " (" + GatewayUtils.getNotLicensedUserMessage() + ")";
		}
		return txnComment;
	}

	public boolean isOnDemandTransferEnabledForUser(String username)
	{
		// Both switches are checked before the group lookup, so the user manager is consulted only
		// when on-demand transfer can apply.
		if (!isPluginEnabled())
			return false;

		if (!isOnDemandTransferEnabled())
			return false;

		return GatewayUtils.isAccessibleByUser(username, CONFIG_ON_DEMAND_TRANSFER_ENABLED_GROUPS, getUserManager());
	}

	/*
	 * Manual Transfer:
	 */

	public boolean isManualTransferEnabled()
	{
		return BooleanUtils.isTrue(GatewayConfig.getInstance().getBoolean(CONFIG_MANUAL_TRANSFER_ENABLED));
	}

	@CheckForNull
	public String getManualTransferPageTitle()
	{
		return GatewayConfig.getInstance().getString(CONFIG_MANUAL_TRANSFER_PAGE_TITLE);
	}

	public String getManualTransferPageHeading()
	{
		return StringUtils.trimToEmpty(GatewayConfig.getInstance().getString(CONFIG_MANUAL_TRANSFER_PAGE_HEADING));
	}

	public String getManualTransferTransactionComment()
	{
		String txnComment = StringUtils.trimToNull(GatewayConfig.getInstance().getString(CONFIG_MANUAL_TRANSFER_TRANSACTION_COMMENT));

		if (txnComment == null)
		{
			txnComment = DEFAULT_MANUAL_TRANSFER_TRANSACTION_COMMENT;
		}

		// Unlike the on-demand comment, this one has no test-server note; only the licence note
		// can be appended.
		if (!isLicensed())
		{
			txnComment += " (" + GatewayUtils.getNotLicensedUserMessage() + ")";
		}
		return txnComment;
	}

	public List<Double> getManualTransferAllowedAmounts()
	{
		// Parsing is done by GatewayConfig; getIsConfigured treats an exception here as a format
		// error and an empty list as no valid amount.
		return GatewayConfig.getInstance().getDoubleList(CONFIG_MANUAL_TRANSFER_ALLOWED_AMOUNTS);
	}

	public boolean isManualTransferAccessibleByUser(String username)
	{
		if (!isPluginEnabled())
			return false;

		// Checks only the plugin switch and the group list; the manual-transfer switch is checked
		// separately by additionalPages.
		return GatewayUtils.isAccessibleByUser(username, CONFIG_MANUAL_TRANSFER_ALLOWED_GROUPS, getUserManager());
	}

	public String getManualTransferUserErrorMessage()
	{
		String userError = StringUtils.trimToNull(GatewayConfig.getInstance().getString(CONFIG_MANUAL_TRANSFER_USER_ERROR_MESSAGE));
		if (userError == null)
		{
			userError = "An error has occurred, please try again. If you continue to receive this error please contact a network administrator for assistance.";
		}
		return userError;
	}

	// Resolve connection and order helper:

	private void preparePayexConnection() throws ConfigurationException
	{
		// Helpers are never built from an incomplete configuration; the same message is logged and
		// carried by the exception that callers turn into an error response.
		String configError = getIsConfigured();
		if (configError != null)
		{
			logger.error(configError);
			throw new ConfigurationException(configError);
		}

		boolean testServer = isTestServer();
		// The environment comes from the current test-server setting and is recorded below, so a
		// later change is noticed by the helper getters.
		PayexSoapDriver.PayexEnvironment env = (testServer ? PayexSoapDriver.PayexEnvironment.Test : PayexSoapDriver.PayexEnvironment.Production);

		PayexSoapDriver driver =
			new PayexSoapDriver(	getEncryptionKey(),
									env);

		int sleepMs = getRetryWaitMs();
		int maxTries = getMaxConnectionAttempts();

		// All three helpers share one driver and the same retry wait and attempt limits, so one
		// rebuild replaces all of them at once.
		_pxClientHelper = new PxClientHelper(driver, sleepMs, maxTries);
		_pxOrderHelper = new PxOrderHelper(driver, sleepMs, maxTries);
		_pxAgreementHelper = new PxAgreementHelper(driver, sleepMs, maxTries);
		_isPayexTestServer = testServer;
	}

	private PxClientHelper getClientHelper() throws ConfigurationException
	{
		// Rebuilds when no helper exists yet or the test-server setting changed since the last
		// build; other setting changes do not trigger a rebuild.
		if (_pxClientHelper == null || _isPayexTestServer != isTestServer())
		{
			preparePayexConnection();
		}
		return _pxClientHelper;
	}

	private PxOrderHelper getOrderHelper() throws ConfigurationException
	{
		if (_pxOrderHelper == null || _isPayexTestServer != isTestServer())
		{
			preparePayexConnection();
		}
		return _pxOrderHelper;
	}

	private PxAgreementHelper getAgreementHelper() throws ConfigurationException
	{
		if (_pxAgreementHelper == null || _isPayexTestServer != isTestServer())
		{
			preparePayexConnection();
		}
		return _pxAgreementHelper;
	}

}
