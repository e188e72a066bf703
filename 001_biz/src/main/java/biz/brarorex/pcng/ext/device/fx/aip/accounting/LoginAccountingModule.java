/*
 * Reports per-feature copy, scan, fax and print quotas for the logged-in user to the device's
 * accounting SPI. initialize must run first: it takes the current UserSession from the
 * LoginSessionManager singleton and fails when none exists, and every later call reads that
 * session. getCurrentImpressions and getUpperLimits pair the profile's permission code for each
 * function (copy, scan, fax, ifax) with its per-feature limit, and the static helpers turn each
 * pair into a count or a sentinel. Both collections are logged feature by feature through the
 * toString helpers, which label those sentinels.
 */
package biz.brarorex.pcng.ext.device.fx.aip.accounting;

import biz.brarorex.pcng.ext.device.fx.aip.XCPUtils;
import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;
import biz.brarorex.pcng.ext.device.fx.aip.login.LoginSessionManager;
import biz.brarorex.pcng.ext.device.fx.aip.login.Profile;
import biz.brarorex.pcng.ext.device.fx.aip.login.UserSession;

import java.util.logging.Logger;

import jp.co.fujixerox.xcp.accounting.AccountAttribute;
import jp.co.fujixerox.xcp.accounting.AccountingException;
import jp.co.fujixerox.xcp.accounting.CurrentImpressionCollection;
import jp.co.fujixerox.xcp.accounting.Feature;
import jp.co.fujixerox.xcp.accounting.Parameters;
import jp.co.fujixerox.xcp.accounting.UpperLimitCollection;
import jp.co.fujixerox.xcp.accounting.UserPasswordCredential;
import jp.co.fujixerox.xcp.accounting.ValidationException;
import jp.co.fujixerox.xcp.accounting.spi.AccountingModule;

public class LoginAccountingModule implements AccountingModule {

    private static final Logger logger = LoggerFactory.getLogger(LoginAccountingModule.class.getName());
    /**
     * Feature.values() builds a new array on each call, so it is cached once for the two logging
     * loops.
     */
    private static final Feature[] FEATURES = Feature.values();

    /**
     * Singleton held for the module's lifetime; initialize reads the current session from it once.
     */
    private final LoginSessionManager _loginSessionManager = LoginSessionManager.getInstance();

    private UserPasswordCredential _credential;
    private Parameters _parameters;
    private UserSession _userSession;
    /**
     * One-element list holding the session's account name, set by initialize.
     */
    private String[] _accountIds;

    /**
     * Must succeed before any other method, since they all read _userSession; with no session set
     * it throws ValidationException and _userSession stays null. The credential and parameters are
     * only read by the log line below.
     */
    public void initialize(UserPasswordCredential credential, Parameters parameters) throws AccountingException {

        _credential = credential;
        _parameters = parameters;
        _userSession = _loginSessionManager.getUserSession();

        if (_userSession == null) {
            logger.severe("No user session set");
            throw new ValidationException("No user session present for accounting module");
        }

        // The account list comes from the session rather than the credential, so it always holds
        // exactly one name.
        _accountIds = new String[] { _userSession.getAccountInfo().getAccountName() };

        logger.info("initialize: username=" + _credential.getUsername() +
                ", icCardId=" + _parameters.get("icCardId") +
                ", realm=" + _parameters.get("realm") +
                ", accountIds=" + XCPUtils.toString(_accountIds));
    }

    public void validate(String accountId) throws AccountingException {

        logger.info("validate: accountId=" + accountId);

        // Compares with the session's current account name rather than _accountIds; a null
        // accountId throws NullPointerException here.
        if (! accountId.equals(_userSession.getAccountInfo().getAccountName())) {
            logger.severe("Account ID mismatch: " + accountId + ", expected: " + _userSession.getAccountInfo().getAccountName());
            throw new ValidationException("Account not currently logged on: " + accountId);
        }
    }

    public String[] getAccountIDList() throws AccountingException {

        logger.info("getAccountIDList: " + XCPUtils.toString(_accountIds));

        // The same array instance is returned on each call, so a caller writing into it changes
        // what later calls see.
        return _accountIds;
    }

    public CurrentImpressionCollection getCurrentImpressions() throws AccountingException {

        // Recomputed from the profile on every call; nothing is cached between calls.
        CurrentImpressionCollection cic = getImpressions(_userSession.getUserInfo().getProfile());

        for (int i = 0; i < FEATURES.length; i++) {
            Feature feature = FEATURES[i];
            logger.info("getCurrentImpressions: " + feature + '=' + toString(cic, feature));
        }

        return cic;
    }

    /**
     * Labels the two sentinels from currentImpressionsLimited and currentImpressionsNone; every
     * other value, including the 0 from toImpressions, prints as a number.
     */
    static String toString(CurrentImpressionCollection cic, Feature feature) {

        int value = cic.getCurrentImpression(feature);

        switch (value) {
        case -2:
            return "UNKNOWN (Unlimited)";
        case -1:
            return "UNCOUNTABLE (No Access)";
        default:
            return Integer.toString(value);
        }
    }

    public UpperLimitCollection getUpperLimits() throws AccountingException {

        UpperLimitCollection ulc = getUpperLimits(_userSession.getUserInfo().getProfile());

        for (int i = 0; i < FEATURES.length; i++) {
            Feature feature = FEATURES[i];
            logger.info("getUpperLimits: " + feature + '=' + toString(ulc, feature));
        }

        return ulc;
    }

    /**
     * Labels the sentinels from upperLimitsNone and upperLimitsLimited; a real limit such as 250
     * prints as "250".
     */
    static String toString(UpperLimitCollection ulc, Feature feature) {

        int upperLimit = ulc.getUpperLimit(feature);

        switch (upperLimit) {
        case -2147483648:
            return "NONUSABLE";
        case -1:
            return "UNLIMITED";
        default:
            return Integer.toString(upperLimit);
        }
    }

    public AccountAttribute getAttribute() throws AccountingException {

        logger.info("getAttribute");

        return null;
    }

    /**
     * Clears only the fields set from initialize's arguments; the session and account list keep
     * their values.
     */
    public void terminate() {

        logger.info("terminate");

        _credential = null;
        _parameters = null;
    }

    // -2 means unknown (unlimited)
    static int currentImpressionsLimited(Integer limit) {
        return limit == null ? -2 : limit.intValue();
    }

    // -1 means uncountable (no access)
    static int currentImpressionsNone() {
        return -1;
    }

    // -1 means unlimited
    static int upperLimitsLimited(Integer limit) {
        return limit == null ? -1 : limit.intValue();
    }

    // Integer.MIN_VALUE marks the feature as not usable
    static int upperLimitsNone() {
        return Integer.MIN_VALUE;
    }

    /**
     * Permission codes 2, 3 and 5 allow full colour and pass the limit on; any other code gives
     * -1. Example: code 3 with a 100-copy limit gives 0 once toImpressions has turned 100 into 0,
     * and code 4 gives -1.
     */
    static int currentFullColorImpressions(int permission, Integer limit) {
        
        switch (permission) {
        case 2:
        case 3:
        case 5:
            return currentImpressionsLimited(limit);
        default:
            return currentImpressionsNone();
        }
    }

    /**
     * Codes 2, 3 and 4 allow limited colour, so code 4 allows limited but not full colour and code
     * 5 the reverse.
     */
    static int currentLimitedColorImpressions(int permission, Integer limit) {

        switch (permission) {
        case 2:
        case 3:
        case 4:
            return currentImpressionsLimited(limit);
        default:
            return currentImpressionsNone();
        }
    }

    /**
     * Only codes 1 and 3 allow monochrome; code 2 allows both colour modes but reports monochrome
     * as -1.
     */
    static int currentMonochromeImpressions(int permission, Integer limit) {
        
        switch (permission) {
        case 1:
        case 3:
            return currentImpressionsLimited(limit);
        default:
            return currentImpressionsNone();
        }
    }

    /**
     * Same code set as currentFullColorImpressions but passes the limit itself: code 5 with limit
     * 40 gives 40, with a null limit -1 (unlimited), and code 1 gives Integer.MIN_VALUE.
     */
    static int upperLimitsFullColor(int permission, Integer limit) {
        
        switch (permission) {
        case 2:
        case 3:
        case 5:
            return upperLimitsLimited(limit);
        default:
            return upperLimitsNone();
        }
    }

    /**
     * Codes 2, 3 and 4 pass the limit; e.g. code 4 with a null limit gives -1 and code 1 gives
     * Integer.MIN_VALUE.
     */
    static int upperLimitsLimitedColor(int permission, Integer limit) {

        switch (permission) {
        case 2:
        case 3:
        case 4:
            return upperLimitsLimited(limit);
        default:
            return upperLimitsNone();
        }
    }

    /**
     * Codes 1 and 3 pass the limit; e.g. code 3 with limit 500 gives 500 and code 5 gives
     * Integer.MIN_VALUE.
     */
    static int upperLimitsMonochrome(int permission, Integer limit) {
        
        switch (permission) {
        case 1:
        case 3:
            return upperLimitsLimited(limit);
        default:
            return upperLimitsNone();
        }
    }

    /**
     * Keeps null and turns any set limit into 0, so a limited feature reports 0 impressions used
     * while an unlimited one reaches currentImpressionsLimited as null and becomes -2; e.g. 100
     * gives 0.
     */
    static Integer toImpressions(Integer impressions) {
        return impressions == null ? null : new Integer(0);
    }

    /**
     * Fills seven features: three copy colour modes, two scan modes and monochrome fax and ifax,
     * each pairing its function's permission code with the matching limit; both colour copy modes
     * share the colour-copy limit.
     */
    static CurrentImpressionCollection getImpressions(Profile profile) {
        
        CurrentImpressionCollection cic = new CurrentImpressionCollection();

        cic.setCurrentImpression(Feature.COPY_FULL_COLOR,
                currentFullColorImpressions(profile.getCopyPermission(), toImpressions(profile.getLimits().getColorCopies())));
        cic.setCurrentImpression(Feature.COPY_LIMITED_COLOR,
                currentLimitedColorImpressions(profile.getCopyPermission(), toImpressions(profile.getLimits().getColorCopies())));
        cic.setCurrentImpression(Feature.COPY_MONOCHROME,
                currentMonochromeImpressions(profile.getCopyPermission(), toImpressions(profile.getLimits().getMonoCopies())));

        cic.setCurrentImpression(Feature.SCAN_FULL_COLOR,
                currentFullColorImpressions(profile.getScanPermission(), toImpressions(profile.getLimits().getColorScans())));
        cic.setCurrentImpression(Feature.SCAN_MONOCHROME,
                currentMonochromeImpressions(profile.getScanPermission(), toImpressions(profile.getLimits().getMonoScans())));

        cic.setCurrentImpression(Feature.FAX_MONOCHROME,
                currentMonochromeImpressions(profile.getFaxPermission(), toImpressions(profile.getLimits().getFaxes())));

        cic.setCurrentImpression(Feature.IFAX_MONOCHROME,
                currentMonochromeImpressions(profile.getIfaxPermission(), toImpressions(profile.getLimits().getIfaxes())));

        return cic;
    }

    /**
     * Fills the same seven features as getImpressions with the raw limits rather than
     * toImpressions values, plus three print features from the media-print limits.
     */
    static UpperLimitCollection getUpperLimits(Profile profile) {

        UpperLimitCollection ulc = new UpperLimitCollection();

        ulc.setUpperLimit(Feature.COPY_FULL_COLOR,
                upperLimitsFullColor(profile.getCopyPermission(), profile.getLimits().getColorCopies()));
        ulc.setUpperLimit(Feature.COPY_LIMITED_COLOR,
                upperLimitsLimitedColor(profile.getCopyPermission(), profile.getLimits().getColorCopies()));
        ulc.setUpperLimit(Feature.COPY_MONOCHROME,
                upperLimitsMonochrome(profile.getCopyPermission(), profile.getLimits().getMonoCopies()));

        ulc.setUpperLimit(Feature.SCAN_FULL_COLOR,
                upperLimitsFullColor(profile.getScanPermission(), profile.getLimits().getColorScans()));
        ulc.setUpperLimit(Feature.SCAN_MONOCHROME,
                upperLimitsMonochrome(profile.getScanPermission(), profile.getLimits().getMonoScans()));

        ulc.setUpperLimit(Feature.FAX_MONOCHROME,
                upperLimitsMonochrome(profile.getFaxPermission(), profile.getLimits().getFaxes()));

        ulc.setUpperLimit(Feature.IFAX_MONOCHROME,
                upperLimitsMonochrome(profile.getIfaxPermission(), profile.getLimits().getIfaxes()));

        ulc.setUpperLimit(Feature.PRINT_FULL_COLOR,
                upperLimitsFullColor(profile.getCopyPermission(), profile.getLimits().getColorMediaPrints()));
        ulc.setUpperLimit(Feature.PRINT_LIMITED_COLOR,
                upperLimitsLimitedColor(profile.getCopyPermission(), profile.getLimits().getColorMediaPrints()));
        ulc.setUpperLimit(Feature.PRINT_MONOCHROME,
                upperLimitsMonochrome(profile.getCopyPermission(), profile.getLimits().getMonoMediaPrints()));

        return ulc;
    }
}
