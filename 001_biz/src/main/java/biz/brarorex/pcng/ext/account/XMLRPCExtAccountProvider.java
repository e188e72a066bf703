/*
 * Connects the application's external-account provider interface to a remote XML-RPC server over
 * HTTP. initialize must run first: it reads the server URL, turns on keep-alive, sets JVM-wide
 * socket timeouts, builds the client, rejects a server that reports a protocol other than 4, and
 * then tries to prefetch the provider name and capabilities. Every remote call goes through
 * execute, which sends the arguments to a method named under the "ext-acct." prefix and turns
 * XML-RPC, timeout and I/O failures into ExtAccountException. The name and capabilities are cached
 * in fields after the first successful fetch. Usage operations pick a print or net remote method
 * from the UsageLog subtype and send accounts and logs as hashtables built by ExtAccountUtils.
 */
package biz.brarorex.pcng.ext.account;

import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.StringUtils.trimToEmpty;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.domain.NetUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.UsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.util.ApplicationException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.xmlrpc.XmlRpc;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * External accounts provider for communicating with a remote XML-RPC service.
 * <p/>
 * Performs remote communication using an XML-RPC over HTTP binding and contains
 * functionality for remotely invoking each of the necessary provider functions.
 */
public class XMLRPCExtAccountProvider implements ExtAccountProvider {

    private static final Logger logger = LoggerFactory.getLogger(XMLRPCExtAccountProvider.class);

    /**
     * Expected property for the url of the remote server.
     */
    public static final String PROP_SERVER_URL = "server-url";

    /**
     * Common prefix to use for XML-RPC calls.
     */
    private static final String PREFIX = "ext-acct.";

    /**
     * Every remote method name is PREFIX plus the operation, so this one resolves to
     * "ext-acct.getProtocolVersion"; the server must register its handlers under the same names.
     */
    private static final String METHOD_GET_PROTOCOL_VERSION = PREFIX + "getProtocolVersion";

    private static final String METHOD_GET_PROVIDER_NAME = PREFIX + "getProviderName";

    private static final String METHOD_GET_PROVIDER_CAPABILITIES = PREFIX + "getProviderCapabilities";

    private static final String METHOD_GET_USER_DETAILS = PREFIX + "getUserDetails";

    private static final String METHOD_GET_SHARED_ACCT = PREFIX + "getSharedAccountDetails";

    private static final String METHOD_SET_USER_DETAILS = PREFIX + "setUserDetails";

    private static final String METHOD_ADJ_USER_BALANCE = PREFIX + "adjustUserBalance";

    private static final String METHOD_ADJ_SHARED_ACCOUNT_BALANCE = PREFIX + "adjustSharedAccountBalance";

    private static final String METHOD_CHARGE_FOR_PRINT_USAGE = PREFIX + "chargeForPrintUsage";
    private static final String METHOD_ALLOW_FOR_PRINT_USAGE = PREFIX + "allowForPrintUsage";
    private static final String METHOD_REFUND_FOR_PRINT_USAGE = PREFIX + "refundPrintUsage";
    /**
     * Split across two lines, but the constant is still the single name
     * "ext-acct.isAllowedToUseAccountsForPrintUsage".
     */
    private static final String METHOD_ALLOWED_TO_USE_ACCOUNT_FOR_PRINT_USAGE = PREFIX
            + "isAllowedToUseAccountsForPrintUsage";
    private static final String METHOD_CALC_ADJ_PRINT_USAGE_COST = PREFIX + "calculateAdjustedPrintUsageCost";

    private static final String METHOD_CHARGE_FOR_NET_USAGE = PREFIX + "chargeForNetUsage";
    private static final String METHOD_REFUND_FOR_NET_USAGE = PREFIX + "refundNetUsage";
    private static final String METHOD_CALC_ADJ_NET_USAGE_COST = PREFIX + "calculateAdjustedNetUsageCost";

    /**
     * Created only in initialize, so initialize must run before any method that reaches execute.
     */
    private XmlRpcClient _xmlRpcClient;

    /**
     * Cached by getProviderName after the first successful call and stays null until then; execute
     * also adds it to the timeout message when it is not blank.
     */
    private String _providerName;

    /**
     * Stays null until fetchCapabilitiesIfRequired succeeds, and that method is the only place it
     * is written.
     */
    private ProviderCapabilities _capabilities;

    /**
     * I'm only interested in waiting around for a response for 10 seconds
     * maximum.
     */
    private static final long RPC_TIMEOUT_MILLIS = 10 * 1000L;

    /**
     * Maximum number of threads the client may create to service the rpc
     * calls (essentially one per outstanding call).
     */
    private static final int RPC_MAX_THREADS = 10000;

    @Override
    public void initialize(Properties properties) {
        // trimToEmpty turns a missing property (null) into "", so a missing value and a value of
        // only spaces both fail the check below.
        String serverUrlStr = trimToEmpty(properties.getProperty(PROP_SERVER_URL));
        if (serverUrlStr.isEmpty()) {
            throw new IllegalArgumentException("Server url property is required.");
        }
        
        URL serverUrl;
        try {
            serverUrl = new URL(serverUrlStr);
        } catch (MalformedURLException e) {
            // A malformed URL is reported as an ExtAccountException that keeps the parser's
            // message and cause.
            throw new ExtAccountException("Invalid server url: " + serverUrlStr + ". " + e.getMessage(), e);
        }

        // Configure XML-RPC client...
        XmlRpc.setKeepAlive(true);

        // The timeouts are set through the JVM-wide system properties.
        System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(RPC_TIMEOUT_MILLIS));
        // Both timeouts are 10 * 1000 = 10000 ms. execute reports the same constant divided by
        // 1000, which gives "10 secs" in its timeout message.
        System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(RPC_TIMEOUT_MILLIS));

        _xmlRpcClient = new XmlRpcClient(serverUrl);

        _xmlRpcClient.setMaxThreads(RPC_MAX_THREADS);

        // Check the protocol version
        int protocolVersion = 4;
        // protocolVersion starts at 4, so a failed or unanswered version call lets the check below
        // pass. Only a server that actually answers with another number, such as 3, is rejected.
        try {
            protocolVersion = getProtocolVersion();
            logger.debug("Got XMLRPC external account provider protocol version: {}", protocolVersion);
        } catch (Exception e) {
            // Ignored; the supported protocol version is assumed.
        }
        
        // Throwing here stops initialize before the name and capabilities are fetched, although
        // the client field has already been set.
        if (protocolVersion != 4) {
            throw new ApplicationException("External account provider does not support required protocol: "
                    + 4
                    + ". Ensure that the the compatible version of the provider is installed.");
        }

        // Grab the name
        try {
            // The name is only logged here, but getProviderName has already stored it in
            // _providerName, so later calls need no remote round trip.
            String provName = getProviderName();
            logger.debug("Initialized XMLRPC external account provider: {}", provName);
        } catch (Exception e) {
            // The name is fetched again on demand.
            logger.debug("Unable to retrieve ext account provider name during initialisation. {}", e.getMessage(), e);
        }

        // A failure here is only logged: _capabilities stays null, and the next getCapabilities
        // call tries again.
        try {
            fetchCapabilitiesIfRequired();
        } catch (Exception e) {
            // The capabilities are fetched again on demand.
            logger.debug("Error fetching capabilities, during initialization.", e);
        }
    }

    /**
     * The method is synchronized, so the null check and the assignment cannot interleave with
     * another call of this method. If the remote call or the conversion throws, the field stays
     * null and the next call retries.
     */
    private synchronized void fetchCapabilitiesIfRequired() {
        if (_capabilities == null) {
            @SuppressWarnings("unchecked")
            Hashtable<String, Object> capabilities = (Hashtable<String, Object>) execute(METHOD_GET_PROVIDER_CAPABILITIES);
            _capabilities = ExtAccountUtils.capabilitiesFromHashtable(capabilities);
        }
    }

    /**
     * The client takes its parameters as a Vector, so the varargs are copied into one in order.
     * The result's type depends on the remote method, and callers cast it to Hashtable, String,
     * Integer, Double or Boolean.
     */
    private Object execute(String method, Object... parameters) {
        try {
            Vector<Object> v = new Vector<Object>(parameters.length);
            Collections.addAll(v, parameters);

            if (logger.isDebugEnabled()) {
                logger.debug("Executing ext account xml-rpc call: {}({})", method, StringUtils.join(parameters, ", "));
            }

            long startTime = System.currentTimeMillis();
            Object result = _xmlRpcClient.execute(method, v);

            if (logger.isDebugEnabled()) {
                long endTime = System.currentTimeMillis();
                logger.debug("Ext account xml-rpc result: {} Took: {}ms", result, (endTime - startTime));
            }

            // A result that is itself an XmlRpcException is rethrown, so it goes through the same
            // message cleanup below as one thrown by the client.
            if (result instanceof XmlRpcException) {
                throw ((XmlRpcException) result);
            } else {
                return result;
            }
        } catch (XmlRpcException e) {
            String msg = e.getMessage();
            // Trim off potential stack trace sections
            msg = msg.replaceAll("[\\w]+\\.[\\w\\.]+:\\s?", "");

            throw new ExtAccountException(msg, e);
        } catch (SocketTimeoutException e) {
            String providerText = "";
            if (isNotBlank(_providerName)) {
                providerText = "Provider: " + _providerName;
            }
            throw new ExtAccountException("Timed-out waiting for response from the external account source. Time-out: "
                    + (RPC_TIMEOUT_MILLIS / 1000) + " secs. " + providerText, e);
        } catch (IOException e) {
            throw new ExtAccountException("Problem communicating with account source: " + e.getMessage(), e);
        }
    }

    @Override
    public String getProviderName() {
        // The name is cached lazily with no locking. A failed call leaves the field null, so the
        // next caller tries again.
        if (_providerName == null) {
            _providerName = (String) execute(METHOD_GET_PROVIDER_NAME);
        }
        return _providerName;
    }

    @Override
    public ExtUserAccount getUserAccount(String userName) {
        @SuppressWarnings("unchecked")
        Hashtable<String, Object> ht = (Hashtable<String, Object>) execute(METHOD_GET_USER_DETAILS, userName);

        // The capability flag tells the converter whether shared accounts are identified by name.
        // The returned user name is then replaced with the one that was asked for.
        ExtUserAccount userAcct = (ExtUserAccount) ExtAccountUtils.fromHashtable(ht, AccountTypeEnum.USER,
                getCapabilities().isRequiresSharedAccountNameLookup());
        userAcct.setUserName(userName);

        return userAcct;
    }

    @Override
    public void setUserAccountDetails(String userName, ExtUserAccount details) {
        Hashtable<String, Object> ht = ExtAccountUtils.toHashtable(details);

        execute(METHOD_SET_USER_DETAILS, userName, ht);
    }

    @Override
    public ExtSharedAccount getSharedAccount(Account sharedAccount) {
        @SuppressWarnings({ "unchecked", "CastToConcreteClass" })
        Hashtable<String, Object> ht;

        // getCapabilities may make a remote call first, or throw if the capabilities cannot be
        // fetched.
        if (getCapabilities().isRequiresSharedAccountNameLookup()) {
            // Shared account uses names for lookup.
            // Let's construct the fully qualified name String.
            String fullName = trimToEmpty(
                    trimToEmpty(sharedAccount.getParentName())
                    + (sharedAccount.isSubAccount() ? 
                        "\\" + trimToEmpty(sharedAccount.getSubName()) : ""));

            ht = (Hashtable<String, Object>) execute(METHOD_GET_SHARED_ACCT, fullName);
        } else {
            // PIN lookup joins the trimmed parent and sub PINs with no separator, so "12" and "34"
            // become "1234". If both are blank, null is returned without any remote call.
            String concatPin = trimToEmpty(sharedAccount.getParentPin()) + trimToEmpty(sharedAccount.getSubPin());
            if (isBlank(concatPin)) {
                return null;
            }
            ht = (Hashtable<String, Object>) execute(METHOD_GET_SHARED_ACCT, concatPin);
        }

        // Reads the field directly, because the getCapabilities call at the top of the method has
        // already filled it or thrown.
        return (ExtSharedAccount) ExtAccountUtils.fromHashtable(ht, AccountTypeEnum.SHARED,
                _capabilities.isRequiresSharedAccountNameLookup());
    }

    @Override
    public Double adjustSharedAccountBalance(ExtSharedAccount account, double adjustment, String comment) {
        Double newBalance = (Double) execute(METHOD_ADJ_SHARED_ACCOUNT_BALANCE,
                ExtAccountUtils.toHashtable(account, true), adjustment, trimToEmpty(comment));

        // A balance at or below ExtAccountUtils.UNKNOWN_BALANCE_THRESHOLD is how the server says
        // the balance is unknown, and the caller gets null for it.
        return newBalance <= ExtAccountUtils.UNKNOWN_BALANCE_THRESHOLD ? null : newBalance;
    }

    @Override
    public Double adjustUserBalance(String userName, double adjustment, String comment) {
        // The comment is trimmed to an empty string, so a null comment is still sent as a value.
        Double newBalance = (Double) execute(METHOD_ADJ_USER_BALANCE, userName, adjustment, trimToEmpty(comment));

        return newBalance <= ExtAccountUtils.UNKNOWN_BALANCE_THRESHOLD ? null : newBalance;
    }

    @Override
    public double calculateAdjustedUsageCharge(ExtAccount accountToCharge, ExtAccount associatedAccount, UsageLog usage) {
        // When the two accounts are equal, the associated account is sent as null, so the server
        // sees only one account. associatedAccount itself must not be null, because equals is
        // called on it.
        if (associatedAccount.equals(accountToCharge)) {
            associatedAccount = null;
        }

        // Print and net usage each have their own remote cost method and log converter. Any other
        // UsageLog subtype throws NotImplementedException.
        if (usage instanceof PrinterUsageLog) {
            PrinterUsageLog pl = (PrinterUsageLog) usage;
            return (Double) execute(METHOD_CALC_ADJ_PRINT_USAGE_COST,
                    ExtAccountUtils.toHashtable(accountToCharge, true),
                    ExtAccountUtils.toHashtable(associatedAccount, true), ExtAccountUtils.printLogToHashtable(pl));
        } else if (usage instanceof NetUsageLog) {
            NetUsageLog nl = (NetUsageLog) usage;
            return (Double) execute(METHOD_CALC_ADJ_NET_USAGE_COST,
                    ExtAccountUtils.toHashtable(accountToCharge, true),
                    ExtAccountUtils.toHashtable(associatedAccount, true), ExtAccountUtils.netLogToHashtable(nl));
        } else {
            throw new NotImplementedException("The XMLRPC external account provider does'nt support this usage type: "
                    + usage);
        }
    }

    @Override
    public boolean isAllowedToUseAccountsForUsage(ExtAccount accountToCharge, ExtAccount associatedAccount,
            UsageLog usage) {
        if (associatedAccount.equals(accountToCharge)) {
            associatedAccount = null;
        }

        // Only print usage is checked remotely. Net usage returns true without any remote call,
        // and other types throw.
        if (usage instanceof PrinterUsageLog) {
            PrinterUsageLog pl = (PrinterUsageLog) usage;
            return (Boolean) execute(METHOD_ALLOWED_TO_USE_ACCOUNT_FOR_PRINT_USAGE,
                    ExtAccountUtils.toHashtable(accountToCharge, true),
                    ExtAccountUtils.toHashtable(associatedAccount, true), ExtAccountUtils.printLogToHashtable(pl));
        } else if (usage instanceof NetUsageLog) {
            // All accounts are allowed to be used for net usage
            return true;
        } else {
            throw new NotImplementedException("The XMLRPC external account provider does'nt support this usage type: "
                    + usage);
        }
    }

    @Override
    public void chargeForUsage(ExtAccount accountToCharge, ExtAccount associatedAccount, UsageLog usage, String comment) {
        if (associatedAccount.equals(accountToCharge)) {
            associatedAccount = null;
        }

        if (usage instanceof PrinterUsageLog) {
            PrinterUsageLog pl = (PrinterUsageLog) usage;
            // Charging returns nothing: a failure on the server reaches the caller only as the
            // ExtAccountException from execute.
            execute(METHOD_CHARGE_FOR_PRINT_USAGE, ExtAccountUtils.toHashtable(accountToCharge, true),
                    ExtAccountUtils.toHashtable(associatedAccount, true), ExtAccountUtils.printLogToHashtable(pl),
                    trimToEmpty(comment));

        } else if (usage instanceof NetUsageLog) {
            NetUsageLog nl = (NetUsageLog) usage;
            execute(METHOD_CHARGE_FOR_NET_USAGE, ExtAccountUtils.toHashtable(accountToCharge, true),
                    ExtAccountUtils.toHashtable(associatedAccount, true), ExtAccountUtils.netLogToHashtable(nl),
                    trimToEmpty(comment));
        } else {
            throw new NotImplementedException("The XMLRPC external account provider does'nt support this usage type: "
                    + usage);
        }
    }

    @Override
    public Boolean allowForPrintUsage(ExtAccount extAccountToCharge, ExtAccount associatedExtAccount, UsageLog usage) {
        // Same account folding as the other usage methods. Non-print usage throws
        // IllegalArgumentException here rather than NotImplementedException.
        if (associatedExtAccount.equals(extAccountToCharge)) {
            associatedExtAccount = null;
        }

        if (usage instanceof PrinterUsageLog) {
            PrinterUsageLog pl = (PrinterUsageLog) usage;
            return (Boolean) execute(METHOD_ALLOW_FOR_PRINT_USAGE,
                    ExtAccountUtils.toHashtable(extAccountToCharge, true),
                    ExtAccountUtils.toHashtable(associatedExtAccount, true), ExtAccountUtils.printLogToHashtable(pl));
        } else {
            throw new IllegalArgumentException("Expected a PrinterUsageLog for argument 'usage'.");
        }
    }

    @Override
    public void refundUsage(ExtAccount accountToRefund, ExtAccount associatedAccount, double refundAdjustment,
            UsageLog refundedUsage, String comment) {
        if (associatedAccount.equals(accountToRefund)) {
            associatedAccount = null;
        }

        if (refundedUsage instanceof PrinterUsageLog) {
            PrinterUsageLog pl = (PrinterUsageLog) refundedUsage;
            // Refund calls put refundAdjustment between the associated account and the log, while
            // charge calls put the log before the comment. The server methods must expect this
            // argument order.
            execute(METHOD_REFUND_FOR_PRINT_USAGE, ExtAccountUtils.toHashtable(accountToRefund, true),
                    ExtAccountUtils.toHashtable(associatedAccount, true), refundAdjustment,
                    ExtAccountUtils.printLogToHashtable(pl), trimToEmpty(comment));
        } else if (refundedUsage instanceof NetUsageLog) {
            NetUsageLog nl = (NetUsageLog) refundedUsage;
            execute(METHOD_REFUND_FOR_NET_USAGE, ExtAccountUtils.toHashtable(accountToRefund, true),
                    ExtAccountUtils.toHashtable(associatedAccount, true), refundAdjustment,
                    ExtAccountUtils.netLogToHashtable(nl), trimToEmpty(comment));
        } else {
            throw new NotImplementedException("The XMLRPC external account provider does'nt support this usage type: "
                    + refundedUsage);
        }
    }

    /**
     * The Integer result is unboxed to int; a non-Integer reply fails with a ClassCastException.
     */
    private int getProtocolVersion() {
        return (Integer) execute(METHOD_GET_PROTOCOL_VERSION);
    }

    @Override
    public ProviderCapabilities getCapabilities() {
        // The first call may make a remote request; later calls return the cached object.
        fetchCapabilitiesIfRequired();
        return _capabilities;
    }

    // Test
    public static void main(String[] args) {
        // Manual exercise against a server on localhost port 9192. It initializes, reads the name,
        // capabilities, a shared account by PIN "123" and "testuser", adds 100 to that user's
        // balance, and then charges a print job.
        XMLRPCExtAccountProvider prov = new XMLRPCExtAccountProvider();

        Properties p = new Properties();
        p.setProperty(PROP_SERVER_URL, "http://localhost:9192/xmlrpc");

        prov.initialize(p);

        String name = prov.getProviderName();
        System.out.println("Name: " + name);

        System.out.println("Capabilities: " + prov.getCapabilities());

        Account a = new Account("a", AccountTypeEnum.SHARED);
        a.setParentPin("123");
        System.out.println("Shared Account: " + prov.getSharedAccount(a));

        ExtUserAccount userAcct = prov.getUserAccount("testuser");
        System.out.println("User Account (before): " + userAcct);

        prov.adjustUserBalance(userAcct.getUserName(), 100d, "this is a comment");

        ExtAccount userAcct2 = prov.getUserAccount("testuser");
        System.out.println("User Account (after): " + userAcct2);

        PrinterUsageLog log = new PrinterUsageLog();
        log.setTotalPages(123);
        log.setTotalSheets(61);
        log.setDuplex(true);
        log.setGrayScale(true);
        log.setUsageCost(321.1D);
        log.setUsedByUser(new User("testuser"));

        // Passing the same account twice makes chargeForUsage send a null associated account.
        prov.chargeForUsage(userAcct2, userAcct2, log, "!!!");

        // Fetched again so that the printed balance shows the server's state after the charge.
        userAcct2 = prov.getUserAccount("testuser");
        System.out.println("User Account (after2): " + userAcct2);

    }
}
