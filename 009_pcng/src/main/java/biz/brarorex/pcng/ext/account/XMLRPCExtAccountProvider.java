package biz.brarorex.pcng.ext.account;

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
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpc;
import org.apache.xmlrpc.XmlRpcClient;
import org.apache.xmlrpc.XmlRpcException;

//****************************************************************************
/**
 * External account provider that talks to the account source via XML-RPC.
 */
public class XMLRPCExtAccountProvider implements ExtAccountProvider
{
    private static final Log logger = LogFactory.getLog(XMLRPCExtAccountProvider.class);
    
    public static final String PROP_SERVER_URL = "server-url";
    
    private static final String PREFIX = "ext-acct.";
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
    private static final String METHOD_ALLOWED_TO_USE_ACCOUNT_FOR_PRINT_USAGE = PREFIX + "isAllowedToUseAccountsForPrintUsage";
    private static final String METHOD_CALC_ADJ_PRINT_USAGE_COST = PREFIX + "calculateAdjustedPrintUsageCost";
    
    private static final String METHOD_CHARGE_FOR_NET_USAGE = PREFIX + "chargeForNetUsage";
    private static final String METHOD_REFUND_FOR_NET_USAGE = PREFIX + "refundNetUsage";
    private static final String METHOD_CALC_ADJ_NET_USAGE_COST = PREFIX + "calculateAdjustedNetUsageCost";
    
    private XmlRpcClient _xmlRpcClient;
    private String _providerName = null;
    private ProviderCapabilities _capabilities = null;
    
    /**
     * 10000 ms = 10 s. The timeout message in execute hard-codes "10 secs", so change both
     * together.
     */
    private static final long RPC_TIMEOUT_MILLIS = 10000l;
    private static final int RPC_MAX_THREADS = 10000;
    
    public XMLRPCExtAccountProvider()
    {
        
    }

    /**
     * Initialize this Provider using implementation specific properties that were configured by the admin.
     * Look for keys.
     * @param extAccountProps 
     */
    public void initialize(Properties extAccountProps)
    {
        // trimToEmpty makes a missing, empty or whitespace-only property fail the same way, with
        // IllegalArgumentException.
        String urlStr = StringUtils.trimToEmpty(extAccountProps.getProperty(PROP_SERVER_URL));
        if (urlStr.length() == 0)
        {
            throw new IllegalArgumentException("Server url property is required.");
        }
        
        URL url;
        try
        {
            url = new URL(urlStr);
        }
        catch (MalformedURLException ex)
        {
            throw new ExtAccountException("Invalid server url: " + urlStr + ". " + ex.getMessage(), ex);
        }
        
        XmlRpc.setKeepAlive(true);
        // These properties are JVM-wide, so they affect every URL connection in the process, not
        // just this provider. They are set before the client is built so they are in place before
        // the first call below.
        System.setProperty("sun.net.client.defaultReadTimeout", String.valueOf(RPC_TIMEOUT_MILLIS));
        System.setProperty("sun.net.client.defaultConnectTimeout", String.valueOf(RPC_TIMEOUT_MILLIS));
        
        _xmlRpcClient = new XmlRpcClient(url);
        _xmlRpcClient.setMaxThreads(RPC_MAX_THREADS);
        
        // Defaults to 4 so that any failure of the version call is treated as a compatible
        // provider. This includes transport errors and a non-Integer reply (ClassCastException).
        // Only a version that is successfully returned and differs from 4 aborts initialization.
        int protocolVersion = 4;
        try
        {
            protocolVersion = getProtocolVersion();
            logger.debug("Got XMLRPC external account provider protocol version: " + protocolVersion);
        }
        catch (Exception ex)
        {
            // keep assuming protocol version 4
        }
        
        // only supported protocol version is '4'
        if (protocolVersion != 4)
        {
            throw new ApplicationException("External account provider does not support required protocol: 4. Ensure that the the compatible version of the provider is installed.");
        }
        
        // get the provider name, and try get the external provider capabilities.
        try
        {
            // Failure is only logged. _providerName stays null, so a later getProviderName call
            // tries again.
            String provName = getProviderName();
            logger.debug("Initialized XMLRPC external account provider: " + provName);
        }
        catch (Exception e)
        {
            logger.debug("Unable to retrieve ext account provider name during initialisation. " + e.getMessage(), e);
        }
        
        try {
            // Failure is only logged and _capabilities stays null; the account lookups fetch
            // them again through getCapabilities.
            fetchCapabilitiesIfRequired();
        }
        catch (Exception ex) {
            logger.debug("Error fetching capabilities, during initialization.", ex);
        }
    }
    
    /**
     * Synchronized so concurrent first callers make a single capabilities call. Once set, the
     * result is kept for the provider's lifetime and never refreshed.
     */
    private synchronized void fetchCapabilitiesIfRequired()
    {
        if (_capabilities == null)
        {
            Hashtable capabilities = (Hashtable)execute(METHOD_GET_PROVIDER_CAPABILITIES);
            _capabilities = ExtAccountUtils.capabilitiesFromHashtable(capabilities);
        }
    }
    
    /**
     * Execute an RPC call. Consolidated exception handling and logging. Returns result, or throws ExtAccountException
     * for any problems.
     * @param method
     * @param parameters
     * @return
     * @throws ExtAccountException
     */
    private Object execute(String method, Object...parameters)
    {
        try
        {
            // XML-RPC parameters are positional. The Vector keeps the varargs order, which must
            // match the remote method's signature.
            Vector v = new Vector(parameters.length);
            for (Object param : parameters) {
                v.add(param);
            }
            
            // DEBUG
            if (logger.isDebugEnabled()) {
                logger.debug("Executing ext account xml-rpc call: " + method + "(" + StringUtils.join(parameters, ", ") + ")");
            }
            
            long startTime = System.currentTimeMillis();
            Object result = _xmlRpcClient.execute(method, v);
            
            // DEBUG
            if (logger.isDebugEnabled()) {
                long endTime = System.currentTimeMillis();
                logger.debug("Ext account xml-rpc result: " + result + " Took: " + (endTime-startTime) + "ms");
            }
            
            // A fault can arrive as the return value instead of being thrown. It is rethrown so
            // that it goes through the same message clean-up below.
            if (result instanceof XmlRpcException) {
                throw (XmlRpcException)result;
            }
            
            return result;
        }
        catch (XmlRpcException ex)
        {
            // clean up exception message
            String msg = ex.getMessage();
            // Removes dotted names followed by a colon. For example,
            // "org.apache.xmlrpc.XmlRpcException: java.lang.Exception: User not found" becomes
            // "User not found". Any dotted word in the text is also stripped, so "file.txt:
            // missing" becomes "missing".
            msg = msg.replaceAll("[\\w]+\\.[\\w\\.]+:\\s?", ""); // regular expression for java.reflect.... :
            
            throw new ExtAccountException(msg, ex);
        }
        catch (SocketTimeoutException ex)
        {
            // This catch must stay before the IOException catch. SocketTimeoutException is a
            // subclass of IOException, and the reverse order does not compile.
            String providerText = "";
            if (StringUtils.isNotBlank(_providerName)) {
                providerText = "Provider: " + _providerName;
            }
            throw new ExtAccountException("Timed-out waiting for response from the external account source. Time-out: 10 secs. " + providerText, ex);
        }
        catch (IOException ex)
        {
            throw new ExtAccountException("Problem communicating with account source: " + ex.getMessage(), ex);
        }
    }

    /**
     * @return The Name of this Provider. 
     */
    public String getProviderName()
    {
        // The cache is not synchronized, so concurrent first calls may each query the source. A
        // null reply leaves the cache empty, so the name is fetched again next time.
        if (_providerName == null)
        {
            _providerName = (String)execute(METHOD_GET_PROVIDER_NAME);
        }
        return _providerName;
    }
    
    /**
     * Get account details for the user, or ExtAccountException if not found (or problem).
     * @param userName
     * @return The User's account - based on userName key.
     * @throws ExtAccountException if not found, or other problem.
     */
    public ExtUserAccount getUserAccount(String userName)
    {
        // The user name is set from the argument after conversion, overriding whatever the reply
        // contained.
        Hashtable ht = (Hashtable)execute(METHOD_GET_USER_DETAILS, userName);
        ExtUserAccount userAcct = (ExtUserAccount)ExtAccountUtils.fromHashtable(ht, AccountTypeEnum.USER, getCapabilities().isRequiresSharedAccountNameLookup());
        userAcct.setUserName(userName);
        return userAcct;
    }
    
    /**
     * Update the user's account details.
     * @param userName
     * @param details
     */
    public void setUserAccountDetails(String userName, ExtUserAccount details)
    {
        Hashtable ht = ExtAccountUtils.toHashtable(details);
        execute(METHOD_SET_USER_DETAILS, userName, ht);
    }
    
    
    /**
     * Retrieve an Shared account, based on it's PIN and Name properties, depending on the {@link ProviderCapabilities#isRequiresSharedAccountNameLookup()}
     * This method is called to retrieve the latest account data for a Shared account during an operational transaction - ie 
     * balance checks before authorising a print, or user/admin requests for balance data.
     *
     * @param sharedAccount
     * @return The ExtAccount or null if no PIN is available for the lookup.
     */
    public ExtSharedAccount getSharedAccount(Account sharedAccount)
    {
        // Name mode sends "parent\sub", e.g. parent "Sales" and sub "East" give "Sales\East". A
        // top-level account sends just the parent name. No blank check is made on this path.
        boolean requiresConcatNames = getCapabilities().isRequiresSharedAccountNameLookup();
	  	String concatPin;
	  	Hashtable ht;
	  	if (requiresConcatNames)
	  	{
            //  concatenate code (?) = parent + "\\" + subCode
            String fullName = StringUtils.trimToEmpty(
				StringUtils.trimToEmpty(sharedAccount.getParentName()) +
				(sharedAccount.isSubAccount() ? "\\" + StringUtils.trimToEmpty(sharedAccount.getSubName()) : ""));
	  		
	  		ht = (Hashtable)execute(METHOD_GET_SHARED_ACCT, fullName);
	  	}
	  	else {
            //  concatenate code (!) = parent + subCode
	  		concatPin = StringUtils.trimToEmpty(
	  			StringUtils.trimToEmpty(sharedAccount.getParentPin()) +
	  			StringUtils.trimToEmpty(sharedAccount.getSubPin()));
	  		
	  		if (StringUtils.isBlank(concatPin)) {
				return null;
	  		}
	  
            ht = (Hashtable)execute(METHOD_GET_SHARED_ACCT, concatPin);
	  	}
        return (ExtSharedAccount)ExtAccountUtils.fromHashtable(ht, AccountTypeEnum.SHARED, _capabilities.isRequiresSharedAccountNameLookup());
    }
    
    public Double adjustSharedAccountBalance(ExtSharedAccount account, double adjustment, String comment)
    {
        Double newBalance = (Double)execute(METHOD_ADJ_SHARED_ACCOUNT_BALANCE, ExtAccountUtils.toHashtable(account, true), adjustment, StringUtils.trimToEmpty(comment));
        // A balance at or below the threshold means the source does not know the balance, so null
        // is returned.
        return (newBalance <= ExtAccountUtils.UNKNOWN_BALANCE_THRESHOLD) ? null : newBalance;
    }
    
    /**
     * Adjusts a user's balance by the given adjustment.
     * @param userName
     * @param adjustment
     * @param comment
     * @return The user's new balance, or null if the external source reports it as unknown
     */
    public Double adjustUserBalance(String userName, double adjustment, String comment)
    {
        Double newBalance = (Double)execute(METHOD_ADJ_USER_BALANCE, userName, adjustment, StringUtils.trimToEmpty(comment));
        return (newBalance <= ExtAccountUtils.UNKNOWN_BALANCE_THRESHOLD) ? null : newBalance;
    }
    
    /**
     * Returns the amount to charge to an account given the provided usage.
     * @param accountToCharge
     * @param associatedAccount
     * @param usage
     * @return The amount to charge (negative means add credit to account)
     */
    public double calculateAdjustedUsageCharge(ExtAccount accountToCharge, ExtAccount associatedAccount, UsageLog usage)
    {
        // For ExtUserAccount, equality is by user name. When the user charges their own account,
        // the associated account is sent as null so the source sees a single account.
        if (associatedAccount.equals(accountToCharge)) {
            associatedAccount = null;
        }
        if (usage instanceof PrinterUsageLog) {
            PrinterUsageLog pl = (PrinterUsageLog)usage;
            return ((Double)execute(METHOD_CALC_ADJ_PRINT_USAGE_COST, 
                ExtAccountUtils.toHashtable(accountToCharge, true), 
                ExtAccountUtils.toHashtable(associatedAccount, true),
                ExtAccountUtils.printLogToHashtable(pl)));
        }
        else if (usage instanceof NetUsageLog) {
            NetUsageLog nl = (NetUsageLog)usage;
            return ((Double)execute(METHOD_CALC_ADJ_NET_USAGE_COST, 
                ExtAccountUtils.toHashtable(accountToCharge, true), 
                ExtAccountUtils.toHashtable(associatedAccount, true),
                ExtAccountUtils.netLogToHashtable(nl))).doubleValue();
        }
        else {
            throw new NotImplementedException("The XMLRPC external account provider does'nt support this usage type: " + usage);
        }
    }
    
    /**
     * Returns boolean identifying whether the directly associated user is allowed to use the accountToCharge for the given usage.
     * Optionally the provided usage can provide extra details of the usage, such as the pages involved etc. Useful if
     * there are configurable limits for account usage based on factors other than gross balance.
     * @param accountToCharge The account to charge.
     * @param associatedAccount The user's personal account - linked to the usage.
     * @param usage The usage details.
     * @return True if the user is allowed to use the account.
     */
    public boolean isAllowedToUseAccountsForUsage(ExtAccount accountToCharge, ExtAccount associatedAccount, UsageLog usage)
    {
        if (associatedAccount.equals(accountToCharge)) {
            associatedAccount = null;
        }
        // Only print usage is checked remotely.
        if (usage instanceof PrinterUsageLog)
        {
            PrinterUsageLog pl = (PrinterUsageLog)usage;
            Boolean result = ((Boolean)execute(METHOD_ALLOWED_TO_USE_ACCOUNT_FOR_PRINT_USAGE, 
                ExtAccountUtils.toHashtable(accountToCharge, true), 
                ExtAccountUtils.toHashtable(associatedAccount, true),
                ExtAccountUtils.printLogToHashtable(pl)));
            
            return result;
        }
        else if (usage instanceof NetUsageLog)
        {
            // just allow it!!!
            return true;
        }
        else
        {
            throw new NotImplementedException("The XMLRPC external account provider does'nt support this usage type: " + usage);
        }
    }
    
    /**
     * Charges the given account for the given usage.
     * @param accountToCharge The account to charge - can be Personal or shared.
     * @param associatedAccount The user's personal account - linked to the usage
     * @param usage The usage details.
     * @param comment See balance change comment.
     */
    public void chargeForUsage(ExtAccount accountToCharge, ExtAccount associatedAccount, UsageLog usage, String comment)
    {
        if (associatedAccount.equals(accountToCharge)) {
            associatedAccount = null;
        }
        
        // Print and net usage go to different remote methods, but both take the same positional
        // arguments: charged account, associated account, usage map, comment.
        if (usage instanceof PrinterUsageLog)
        {
            PrinterUsageLog pl = (PrinterUsageLog)usage;
            execute(METHOD_CHARGE_FOR_PRINT_USAGE, 
                ExtAccountUtils.toHashtable(accountToCharge, true), 
                ExtAccountUtils.toHashtable(associatedAccount, true),
                ExtAccountUtils.printLogToHashtable(pl),
                StringUtils.trimToEmpty(comment));
        }
        else if (usage instanceof NetUsageLog)
        {
            NetUsageLog nl = (NetUsageLog)usage;
            execute(METHOD_CHARGE_FOR_NET_USAGE, 
                ExtAccountUtils.toHashtable(accountToCharge, true), 
                ExtAccountUtils.toHashtable(associatedAccount, true),
                ExtAccountUtils.netLogToHashtable(nl),
                StringUtils.trimToEmpty(comment));
        }
        else
        {
            throw new NotImplementedException("The XMLRPC external account provider does'nt support this usage type: " + usage);
        }
    }
    
    /**
     * Asks the external source whether the given print usage may go ahead.
     * @param extAccountToCharge The account to charge.
     * @param associatedExtAccount The user's personal account - linked to the usage.
     * @param usage The usage details; must be a PrinterUsageLog.
     * @return True - allow the print. False, deny the print.
     */
    public Boolean allowForPrintUsage(ExtAccount extAccountToCharge, ExtAccount associatedExtAccount, UsageLog usage)
    {
        if (associatedExtAccount.equals(extAccountToCharge)) {
            associatedExtAccount = null;
        }
        
        if (usage instanceof PrinterUsageLog)
        {
            PrinterUsageLog pl = (PrinterUsageLog)usage;
            return (Boolean)execute(METHOD_ALLOW_FOR_PRINT_USAGE, 
                ExtAccountUtils.toHashtable(extAccountToCharge, true), 
                ExtAccountUtils.toHashtable(associatedExtAccount, true),
                ExtAccountUtils.printLogToHashtable(pl));
        }
        // Only print usage is accepted here. Other types raise IllegalArgumentException rather
        // than the NotImplementedException used by the sibling methods.
        throw new IllegalArgumentException("Expected a PrinterUsageLog for argument 'usage'.");
    }
    
    /**
     * Passes a refund for the given usage to the external source.
     * @param accountToRefund : Account to adjust the balance amount of.
     * @param associatedAccount : The user's original account that was used to authorise the original JOB, ie the personal account.
     * @param refundAdjustment : This is calculated by this application, and passed to the external source for account update.
     * @param refundedUsage : The usage details object.
     * @param comment See balance change comment.
     */
    public void refundUsage(ExtAccount accountToRefund, ExtAccount associatedAccount, double refundAdjustment, UsageLog refundedUsage, String comment)
    {
        if (associatedAccount.equals(accountToRefund)) {
            associatedAccount = null;
        }
        
        if (refundedUsage instanceof PrinterUsageLog)
        {
            PrinterUsageLog pl = (PrinterUsageLog)refundedUsage;
            // The refund amount is calculated locally, not by the source. It is passed third,
            // before the usage map, which differs from the charge argument order.
            execute(METHOD_REFUND_FOR_PRINT_USAGE, 
                ExtAccountUtils.toHashtable(accountToRefund, true), 
                ExtAccountUtils.toHashtable(associatedAccount, true),
                refundAdjustment,
                ExtAccountUtils.printLogToHashtable(pl),
                StringUtils.trimToEmpty(comment));
        }
        else if (refundedUsage instanceof NetUsageLog)
        {
            NetUsageLog nl = (NetUsageLog)refundedUsage;
            execute(METHOD_REFUND_FOR_NET_USAGE, 
                ExtAccountUtils.toHashtable(accountToRefund, true), 
                ExtAccountUtils.toHashtable(associatedAccount, true),
                refundAdjustment,
                ExtAccountUtils.netLogToHashtable(nl),
                StringUtils.trimToEmpty(comment));
        }
        else
        {
            throw new NotImplementedException("The XMLRPC external account provider does'nt support this usage type: " + refundedUsage);
        }
    }
    
    private int getProtocolVersion()
    {
        // A non-Integer reply throws ClassCastException. A null reply throws NullPointerException
        // on unboxing.
        Integer version = (Integer)execute(METHOD_GET_PROTOCOL_VERSION);
        return version;
    }
    
    public ProviderCapabilities getCapabilities()
    {
        // Retries the fetch on every call while _capabilities is still null. Errors propagate as
        // ExtAccountException.
        fetchCapabilitiesIfRequired();
        return _capabilities;
    }
    
    //--------------------------------------------------------------------------------
    public static void main(String[] args)
    {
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
        log.setUsageCost(321.1);
        log.setUsedByUser(new User("testuser"));
        
        // The same account is passed as both arguments, so the associated account is sent as null.
        prov.chargeForUsage(userAcct2, userAcct2, log, "!!!");

        userAcct2 = prov.getUserAccount("testuser");
        System.out.println("User Account (after2): " + userAcct2);
        
    }
}
