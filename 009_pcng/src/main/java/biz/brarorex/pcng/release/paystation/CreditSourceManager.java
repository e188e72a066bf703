/*
 * Links the release station UI, the server's external device API and the credit source plugins.
 * initialize runs before any session: it reads both properties files, loads the sources of the
 * enabled modes, registers the station with the server, reads currency formatting from the
 * server's global config, checks the acknowledgement printer and starts each source with its own
 * Callbacks. A session is opened by startPayStationSession or startPayAndReleaseSession and closed
 * by endSession. The volatile session fields are shared between these methods and the source
 * callbacks, which send credit to the user's server account in pay-station mode or to the
 * session's available credit in pay-and-release mode.
 */
package biz.brarorex.pcng.release.paystation;

import biz.brarorex.pcng.common.release.ReleaseStationUser;
import biz.brarorex.pcng.release.ReleaseStationUtils;
import biz.brarorex.pcng.release.paystation.creditsource.AcknowledgementPrinterConfig;
import biz.brarorex.pcng.release.paystation.creditsource.CreditSource;
import biz.brarorex.pcng.release.paystation.creditsource.NotEnoughCreditListener;
import biz.brarorex.pcng.release.paystation.creditsource.Receipt;
import biz.brarorex.pcng.util.swing.flash.FlashMessage;
import biz.brarorex.pcng.util.swing.flash.FlashPane;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.LoggerFactory;

/**
 * Runs the release station's credit sources (coin/bill/card devices) in its two modes:
 * <ul>
 * <li>pay station ({@code extensions/pay-station.properties}): credit the user inserts is added to
 * their account on the server, with an optional acknowledgement slip;</li>
 * <li>pay-and-release ({@code extensions/pay-and-release.properties}): held jobs are paid from the
 * user's account and from the credit held in the source, and released with that payment.</li>
 * </ul>
 * Talks to the server's external device API as a "PC_PAY" device. One user session is open at a
 * time; the credit source's callbacks are passed on to the listener of the session's mode.
 */
public class CreditSourceManager
{
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(CreditSourceManager.class);

    /**
     * File names resolved against the extensions directory given to isAnyModeEnabled and
     * initialize; the two templates are handed to Receipt as paths.
     */
    private static final String PAY_STATION_CONFIG_FILE = "pay-station.properties";
    private static final String PAY_AND_RELEASE_CONFIG_FILE = "pay-and-release.properties";
    private static final String RECEIPT_TEMPLATE_FILE = "ack-printer-receipt.html";
    private static final String RECEIPT_ERROR_TEMPLATE_FILE = "ack-printer-error.html";

    /**
     * Receipt modes are compared case-insensitively; any other value, null included, prints no
     * acknowledgement.
     */
    private static final String RECEIPT_MODE_ALWAYS = "ALWAYS";
    private static final String RECEIPT_MODE_ASK = "ASK";

    /**
     * Thrown when the server has the pay station turned off (it no longer accepts value loading).
     */
    public static class DisabledException extends Exception
    {
        public DisabledException(String message)
        {
            super(message);
        }
    }

    /**
     * Creates credit source plugins by class name.
     */
    public static final class CreditSourcePluginManager
    {
        private CreditSourcePluginManager()
        {
        }

        /**
         * Creates the class through its no-argument constructor.
         */
        public static CreditSource loadByName(String className) throws Exception
        {
            // A class without a no-argument constructor fails here, and one that is not a
            // CreditSource fails with ClassCastException on the cast.
            final Class<?> c = Class.forName(className);
            return (CreditSource) c.getDeclaredConstructor().newInstance();
        }
    }

    /**
     * The outcome of one pay-and-release job.
     */
    public static class PayAndReleaseJobResponse
    {
        /**
         * Success when the server released the job; NotEnoughCredit when the account balance and
         * session credit together cannot cover the cost; Failure when no session is open, the
         * source refuses the debit or the release fails.
         */
        public enum Type
        {
            Success, NotEnoughCredit, Failure
        }

        private final Type _type;

        @Nullable
        private final String _message;

        public PayAndReleaseJobResponse(Type type, @Nullable String message)
        {
            _type = type;
            _message = message;
        }

        public Type getType()
        {
            return _type;
        }

        /**
         * @return why a job failed, or null
         */
        @Nullable
        public String getMessage()
        {
            return _message;
        }
    }

    /**
     * The release station's side of a credit source session: the UI panel of a mode. The dialog
     * methods block until the user answers.
     */
    public interface CreditSourceEventListener
    {
        /**
         * Consulted only by Callbacks.displayUserMessage: messages for an inactive listener go to
         * the flash pane instead.
         */
        boolean isActive();

        /**
         * Called whenever the source resets its activity timeout.
         */
        void reportActivity();

        /**
         * @param formattedTotalAmount the total credit added in this session
         * @param formattedNewBalance the user's balance after it
         */
        void credit(String formattedTotalAmount, String formattedNewBalance);

        /**
         * Receives the session's new available credit after a source report or a debit.
         */
        void updateAvailableCredit(Double amount);

        /**
         * The credit source asked for the session to end.
         */
        void endSession(CreditSourceSession session);

        void displayUserMessage(String message, CreditSource.Callbacks.MessageType type);

        void displayUserDialog(String title, String message, CreditSource.Callbacks.MessageType type);

        /**
         * Where the manager asks itself, a null answer counts as no.
         */
        Boolean displayUserYesNoDialog(String title, String message, CreditSource.Callbacks.MessageType type);

        String displayUserInputDialog(String title, String message);

        String displayUserPasswordInputDialog(String title, String message);

        String displayUserCardInputDialog(String title, String message, String header, String trailer,
                                          Pattern pattern, Integer autoSubmitTimeMS);

        /**
         * @return true to give the unspent credit back, false to put it on the user's account
         */
        boolean userWantsRemainderReturned(String title, double amount);
    }

    /**
     * Set by initialize; before that the config getters return null and both source lookups return
     * null.
     */
    private PayStationConfig _payStationConfig;
    private PayAndReleaseConfig _payAndReleaseConfig;
    private AcknowledgementPrinterConfig _receiptPrinterConfig;
    /**
     * Null when receipts are disabled or the printer failed its startup check.
     */
    @Nullable
    private Receipt _receipt;
    private boolean _ackPrinterInError;

    /**
     * Registered device connection used for balances, adding credit and releasing jobs; set once
     * in initialize.
     */
    private PayAndReleaseServerConnection _serverConnection;
    private String _stationName;

    // global config from the server
    private String _currencySymbol = "$";
    /**
     * Defaults kept when the server's global config leaves a setting out; readGlobalConfig
     * overwrites them.
     */
    private boolean _currencySymbolAtStart = true;
    private String _decimalSymbol = ".";
    private int _balanceDecimals = 2;
    private int _costDecimals = 2;

    /**
     * Fallback for displayUserMessage when the mode's listener is missing or inactive; may stay
     * null.
     */
    @Nullable
    private FlashPane _flashPane;
    /**
     * Volatile because the UI sets the listeners while the source callbacks read them.
     */
    @Nullable
    private volatile CreditSourceEventListener _payStationEventListener;
    @Nullable
    private volatile CreditSourceEventListener _payAndReleaseEventListener;

    /**
     * The open session and its mode and source; all null between sessions.
     */
    @Nullable
    private volatile CreditSourceSession _session;
    @Nullable
    private volatile CreditSource _sessionSource;
    private volatile boolean _sessionIsPayStation;
    /**
     * Both start at a session's beginning; addCredit raises them together, and they feed the
     * credit message, the end-of-session log line and the receipt.
     */
    private volatile double _sessionTotalAdded;
    private volatile double _sessionBalance;

    /**
     * The settings each source returned from startup.
     */
    private final Map<CreditSource, Map<String, String>> _sourceExtraConfig = new HashMap<CreditSource, Map<String, String>>();

    /**
     * A copy-on-write list, so notEnoughCredit can iterate while a source adds a listener without
     * a ConcurrentModificationException.
     */
    private final List<NotEnoughCreditListener> _notEnoughCreditListeners = new CopyOnWriteArrayList<NotEnoughCreditListener>();

    /**
     * @param extensionsDir the folder holding pay-station.properties and pay-and-release.properties
     * @return true if either file exists and says "enabled=Y"
     */
    public static boolean isAnyModeEnabled(String extensionsDir)
    {
        // Reads the files directly, so it can be called before initialize.
        return PayAndReleaseConfig.isYes(loadProperties(extensionsDir, PAY_STATION_CONFIG_FILE).getProperty("enabled"))
                || PayAndReleaseConfig.isYes(loadProperties(extensionsDir, PAY_AND_RELEASE_CONFIG_FILE).getProperty("enabled"));
    }

    /**
     * A missing or unreadable file gives empty properties.
     */
    private static Properties loadProperties(String directory, String fileName)
    {
        final Properties props = new Properties();
        final File f = new File(directory, fileName);
        // A missing or unreadable file is skipped without logging; a read or format error is
        // logged and any properties loaded before it are kept.
        if (f.canRead())
        {
            try (InputStream in = new FileInputStream(f))
            {
                props.load(in);
            }
            catch (Exception e)
            {
                logger.error("Unable to read {}: {}", f, e.getMessage());
            }
        }
        return props;
    }

    /**
     * Reads both modes' settings, connects to the server (by name, then by IP) and starts the
     * enabled credit sources. Any failure is thrown.
     */
    public void initialize(String serverName, String serverIP, int serverPort, int serverSSLPort, String extensionsDir)
            throws Exception
    {
        // The pay-station file feeds both its own mode's config and the acknowledgement printer
        // settings.
        final Properties payStationProps = loadProperties(extensionsDir, PAY_STATION_CONFIG_FILE);
        _payStationConfig = new PayStationConfig(payStationProps);
        _payAndReleaseConfig = new PayAndReleaseConfig(loadProperties(extensionsDir, PAY_AND_RELEASE_CONFIG_FILE));
        _receiptPrinterConfig = new AcknowledgementPrinterConfig(payStationProps);

        // A source is looked up only for an enabled mode; an enabled mode whose source comes back
        // null stops startup below.
        final CreditSource payStationSource = _payStationConfig.isEnabled() ? _payStationConfig.getCreditSource() : null;
        final CreditSource payAndReleaseSource = _payAndReleaseConfig.isEnabled() ? _payAndReleaseConfig.getCreditSource() : null;
        if (_payStationConfig.isEnabled() && payStationSource == null)
        {
            throw new IllegalStateException("The pay station credit source could not be loaded. Check credit-source in "
                    + PAY_STATION_CONFIG_FILE);
        }
        if (_payAndReleaseConfig.isEnabled() && payAndReleaseSource == null)
        {
            throw new IllegalStateException("The pay and release credit source could not be loaded. Check credit-source in "
                    + PAY_AND_RELEASE_CONFIG_FILE);
        }

        // The pay-station name wins; the pay-and-release name is used when it is null or empty,
        // and the local host name when the result is still blank.
        _stationName = StringUtils.defaultIfEmpty(_payStationConfig.getStationName(), _payAndReleaseConfig.getStationName());
        if (StringUtils.isBlank(_stationName))
        {
            _stationName = InetAddress.getLocalHost().getHostName();
        }

        // The server session is opened with the vendor credentials of the pay-station source when
        // there is one, otherwise those of the pay-and-release source.
        final CreditSource vendor = payStationSource != null ? payStationSource : payAndReleaseSource;
        try
        {
            // Any failure by name, a refused registration included, leads to one retry by IP; an
            // exception from that retry leaves initialize.
            _serverConnection = connect(serverName, serverSSLPort, vendor);
        }
        catch (Exception e)
        {
            logger.debug("Unable to connect to server by name ({}), trying IP: {}", e.getMessage(), serverIP);
            _serverConnection = connect(serverIP, serverSSLPort, vendor);
        }
        // Must follow the connection; from here on formatBalance and formatCost use the server's
        // currency settings.
        readGlobalConfig(_serverConnection.getAllGlobalConfig());

        // If the startup check fails, the receipt is dropped and receipts are turned off in the
        // config, so printAcknowledgement does nothing and getIsAckPrinterInError reports true.
        if (_receiptPrinterConfig.getIsReceiptEnabled())
        {
            _receipt = new Receipt(_receiptPrinterConfig.getReceiptPrinterName(), _stationName,
                    _receiptPrinterConfig.getWidth(), _receiptPrinterConfig.getHeight(), _receiptPrinterConfig.getMargin(),
                    new File(extensionsDir, RECEIPT_TEMPLATE_FILE).getPath(),
                    new File(extensionsDir, RECEIPT_ERROR_TEMPLATE_FILE).getPath());
            if (!_receipt.performStartupCheck(_receiptPrinterConfig.getShouldPerformTest()))
            {
                _ackPrinterInError = true;
                _receiptPrinterConfig.setIsReceiptEnabled(false);
                _receipt = null;
            }
        }

        // Settings every source receives; startSource lays the source's own config file over them.
        final Map<String, String> baseConfig = new HashMap<String, String>();
        baseConfig.put("server-name", serverName);
        baseConfig.put("server-ip", serverIP);
        baseConfig.put("server-port", String.valueOf(serverPort));
        baseConfig.put("server-ssl-port", String.valueOf(serverSSLPort));
        baseConfig.put("station-name", _stationName);
        if (payStationSource != null)
        {
            startSource(payStationSource, true, extensionsDir, _payStationConfig.getCreditSourceConfigFileName(), baseConfig);
        }
        // The identity check keeps a source shared by both modes from being started twice; it is
        // then started with pay-station callbacks only.
        if (payAndReleaseSource != null && payAndReleaseSource != payStationSource)
        {
            startSource(payAndReleaseSource, false, extensionsDir, _payAndReleaseConfig.getCreditSourceConfigFileName(), baseConfig);
        }
        Logger.getInstance().logEvent("Credit source manager started. Station: " + _stationName);
    }

    /**
     * Relies on _stationName being set before it is called. Begins a server session with the
     * source's vendor id and key, then registers the device under the station name; a blank
     * deviceId in the reply means registration failed, and the reply's errorCode and errorMessage
     * go into the exception. The id is stored on the connection for later calls.
     */
    private PayAndReleaseServerConnection connect(String host, int sslPort, CreditSource vendor)
    {
        final PayAndReleaseServerConnection conn = new PayAndReleaseServerConnection(host, sslPort);
        conn.beginSession(vendor.getVendorId(), vendor.getVendorKey());
        final Map<String, Object> r = conn.registerDevice(_stationName);
        final String deviceId = (String) r.get("deviceId");
        if (StringUtils.isBlank(deviceId))
        {
            throw new IllegalStateException("Unable to register the pay station with the server (" + r.get("errorCode")
                    + "): " + r.get("errorMessage"));
        }
        conn.setDeviceId(deviceId);
        return conn;
    }

    /**
     * Each entry is a name and value pair; unknown names are ignored. For example a value "3" for
     * cost-decimals sets _costDecimals to 3, while a non-numeric decimals value throws
     * NumberFormatException out of initialize.
     */
    private void readGlobalConfig(Vector<Vector<Object>> values)
    {
        for (Vector<Object> v : values)
        {
            final String name = (String) v.get(0);
            final Object value = v.get(1);
            if ("currency-symbol".equals(name))
            {
                _currencySymbol = String.valueOf(value);
            }
            else if ("currency-symbol-position-start".equals(name))
            {
                _currencySymbolAtStart = Boolean.parseBoolean(String.valueOf(value));
            }
            else if ("decimal-symbol".equals(name))
            {
                _decimalSymbol = String.valueOf(value);
            }
            else if ("balance-decimals".equals(name))
            {
                _balanceDecimals = Integer.parseInt(String.valueOf(value));
            }
            else if ("cost-decimals".equals(name))
            {
                _costDecimals = Integer.parseInt(String.valueOf(value));
            }
        }
    }

    /**
     * The source gets the base settings plus its own config file. The settings it returns are
     * kept with it and handed back in each beginSession's details.
     */
    private void startSource(CreditSource source, boolean payStation, String extensionsDir,
                             @Nullable String configFileName, Map<String, String> baseConfig)
    {
        // A copy, so one source's file never changes the shared base map; file entries replace
        // base keys with the same name.
        final Map<String, String> config = new HashMap<String, String>(baseConfig);
        if (configFileName != null)
        {
            for (Map.Entry<Object, Object> e : loadProperties(extensionsDir, configFileName).entrySet())
            {
                config.put((String) e.getKey(), (String) e.getValue());
            }
        }
        // The Callbacks instance carries the mode, which picks the listener for the source's UI
        // requests and where its credit goes.
        final Map<String, String> returned = source.startup(new Callbacks(payStation), config);
        if (returned != null)
        {
            _sourceExtraConfig.put(source, returned);
        }
        logger.info("Started credit source: {}", source.getClass().getSimpleName());
    }

    /**
     * Stops the credit sources. Errors are logged.
     */
    public void shutdown()
    {
        // Before initialize both lookups give null, so only the event is logged.
        for (CreditSource source : new CreditSource[]{getPayStationSource(), getPayAndReleaseSource()})
        {
            if (source != null)
            {
                try
                {
                    source.shutdown();
                }
                catch (Exception e)
                {
                    logger.error("Error shutting down credit source: " + e.getMessage(), e);
                }
            }
        }
        Logger.getInstance().logEvent("Credit source manager shut down.");
    }

    /**
     * Null before initialize or when the mode is disabled.
     */
    @Nullable
    private CreditSource getPayStationSource()
    {
        return _payStationConfig != null && _payStationConfig.isEnabled() ? _payStationConfig.getCreditSource() : null;
    }

    @Nullable
    private CreditSource getPayAndReleaseSource()
    {
        return _payAndReleaseConfig != null && _payAndReleaseConfig.isEnabled() ? _payAndReleaseConfig.getCreditSource() : null;
    }

    /**
     * Opens a pay-station session: the user's balance is read from the server and the source's
     * session begun.
     *
     * @return the user's balance
     * @throws DisabledException if the server does not accept value loading from this station
     */
    public Double startPayStationSession(CreditSourceSession session) throws DisabledException
    {
        final ReleaseStationUser user = session.getUser();
        final Hashtable<String, Object> r = _serverConnection.beginAddCreditToUser(user.getUserName());
        // OTHER means the server does not let this station load value; any status other than
        // SUCCESS is an error carrying the server's statusMessage. On success the reply must hold
        // a balance, or the unboxing below throws.
        final String status = (String) r.get("status");
        if ("OTHER".equals(status))
        {
            throw new DisabledException((String) r.get("statusMessage"));
        }
        if (!"SUCCESS".equals(status))
        {
            throw new IllegalStateException((String) r.get("statusMessage"));
        }
        final double balance = ((Number) r.get("balance")).doubleValue();
        // The session fields are set only after the server check passes, so a refused user leaves
        // no session behind.
        beginSession(session, getPayStationSource(), true, balance);
        Logger.getInstance().logEvent("Session started for user: " + user.getUserName() + ", balance: " + formatBalance(balance));
        return balance;
    }

    /**
     * Opens a pay-and-release session for the user.
     *
     * @return the credit available in the source, or null if it has not reported any yet
     */
    public Double startPayAndReleaseSession(CreditSourceSession session)
    {
        final ReleaseStationUser user = session.getUser();
        // Uses the balance already held for the user instead of asking the server.
        beginSession(session, getPayAndReleaseSource(), false, user.getAccountDetails().getBalance());
        // Whatever the session object holds at this point; null if the source has reported
        // nothing.
        return session.getAvailableCredit();
    }

    /**
     * Overwrites the fields of any open session without ending it. The details start from the
     * settings the source returned at startup, and the fixed keys then replace any of the same
     * name; null user name and card values are sent as empty strings.
     */
    private void beginSession(CreditSourceSession session, CreditSource source, boolean payStation, double balance)
    {
        _session = session;
        _sessionSource = source;
        _sessionIsPayStation = payStation;
        _sessionTotalAdded = 0;
        _sessionBalance = balance;

        final ReleaseStationUser user = session.getUser();
        final Map<String, String> details = new HashMap<String, String>();
        final Map<String, String> extra = _sourceExtraConfig.get(source);
        if (extra != null)
        {
            details.putAll(extra);
        }
        details.put(CreditSource.BEGIN_SESSION_DETAILS_ANONYMOUS, String.valueOf(user.isAnonymous()));
        details.put(CreditSource.BEGIN_SESSION_DETAILS_USERNAME, StringUtils.trimToEmpty(user.getUserName()));
        details.put(CreditSource.BEGIN_SESSION_DETAILS_BALANCE, String.valueOf(balance));
        details.put(CreditSource.BEGIN_SESSION_DETAILS_AUTHENTICATED_WITH_CARD_NUMBER,
                StringUtils.trimToEmpty(user.getAuthenticatedWithCardNumber()));
        details.put(CreditSource.BEGIN_SESSION_DETAILS_AUTHENTICATED_WITH_CARD_PIN,
                StringUtils.trimToEmpty(user.getAuthenticatedWithCardPIN()));
        source.beginSession(details);
    }

    /**
     * Ends the open session. In pay-and-release mode a source that can give change first lets the
     * user choose to have unspent credit returned or put on their account; in pay-station mode an
     * acknowledgement is printed as configured.
     *
     * @return false if the credit source refused to end the session (it stays open)
     */
    public boolean endSession()
    {
        final CreditSourceSession session = _session;
        final CreditSource source = _sessionSource;
        if (session == null || source == null)
        {
            return true;
        }

        final Double remainder = session.getAvailableCredit();
        // Unspent credit is handled only for pay-and-release sessions whose source can give change
        // and whose remainder is above zero by compareCredit.
        if (!_sessionIsPayStation && source.canGiveChange() && remainder != null
                && ReleaseStationUtils.compareCredit(remainder, 0) > 0)
        {
            final CreditSourceEventListener l = getListener(false);
            // If the user does not want the remainder returned, it is debited from the source and
            // the amount the source actually took is added to the user's server account as one
            // "other" denomination. With no listener the remainder is left as is. A refusal by the
            // server makes addCredit throw, and the session stays open.
            if (l != null && !l.userWantsRemainderReturned(null, remainder))
            {
                final DebitResponse debit = debitSource(source, remainder);
                if (debit != null)
                {
                    addCredit(session, singleDenomination(debit.getAmount()), "Unspent pay and release credit");
                }
            }
        }

        // A refusal returns false with the session, its source and its totals untouched, so
        // endSession can be called again.
        if (!source.endSession())
        {
            return false;
        }

        if (_sessionIsPayStation)
        {
            printAcknowledgement(session);
        }
        Logger.getInstance().logEvent("Session ended for user: " + session.getUser().getUserName()
                + ", credit added: " + formatBalance(_sessionTotalAdded));
        // Only the session and its source are cleared; the mode flag and totals keep their values
        // until the next beginSession resets them.
        _session = null;
        _sessionSource = null;
        return true;
    }

    private void printAcknowledgement(CreditSourceSession session)
    {
        final Receipt receipt = _receipt;
        if (receipt == null || !_receiptPrinterConfig.getIsReceiptEnabled())
        {
            return;
        }
        // The mode depends on whether credit was added: with 5.00 added the credit mode applies,
        // with nothing added the no-credit mode.
        final boolean creditAdded = ReleaseStationUtils.compareCredit(_sessionTotalAdded, 0) > 0;
        final String mode = creditAdded ? _receiptPrinterConfig.getReceiptPrinterModeCredit()
                : _receiptPrinterConfig.getReceiptPrinterModeNoCredit();
        boolean print = RECEIPT_MODE_ALWAYS.equalsIgnoreCase(mode);
        if (RECEIPT_MODE_ASK.equalsIgnoreCase(mode))
        {
            final CreditSourceEventListener l = getListener(true);
            // ASK prints only on an explicit yes from the pay-station listener; a null answer or a
            // missing listener prints nothing.
            print = l != null && Boolean.TRUE.equals(l.displayUserYesNoDialog(null,
                    _receiptPrinterConfig.getPromptMessage(), CreditSource.Callbacks.MessageType.Information));
        }
        if (!print)
        {
            return;
        }
        final ReleaseStationUser user = session.getUser();
        try
        {
            receipt.printAcknowledgement(user.getUserName(), StringUtils.trimToEmpty(user.getAuthenticatedWithCardNumber()),
                    _sessionTotalAdded, _receiptPrinterConfig.getReceiptPrinterTaxPercent(),
                    _receiptPrinterConfig.getReceiptPrinterTaxPercentDigits(), _sessionBalance);
        }
        catch (Exception e)
        {
            // A print failure is logged only; the session still ends.
            logger.error("Unable to print acknowledgement: " + e.getMessage(), e);
            Logger.getInstance().logEvent("ERROR: Unable to print acknowledgement: " + e.getMessage());
        }
    }

    @Nullable
    public CreditSourceSession getCreditSourceSession()
    {
        return _session;
    }

    public PayStationConfig getPayStationConfig()
    {
        return _payStationConfig;
    }

    public PayAndReleaseConfig getPayAndReleaseConfig()
    {
        return _payAndReleaseConfig;
    }

    public AcknowledgementPrinterConfig getReceiptPrinterConfig()
    {
        return _receiptPrinterConfig;
    }

    /**
     * True when the acknowledgement printer was enabled but not found at startup (it is then
     * disabled).
     */
    public boolean getIsAckPrinterInError()
    {
        return _ackPrinterInError;
    }

    public void setFlashPane(FlashPane flashPane)
    {
        _flashPane = flashPane;
    }

    public void setPayStationEventListener(CreditSourceEventListener listener)
    {
        _payStationEventListener = listener;
    }

    public void setPayAndReleaseEventListener(CreditSourceEventListener listener)
    {
        _payAndReleaseEventListener = listener;
    }

    @Nullable
    private CreditSourceEventListener getListener(boolean payStation)
    {
        return payStation ? _payStationEventListener : _payAndReleaseEventListener;
    }

    public boolean isPayAndReleaseEnabledForUser(String userName, boolean anonymous)
    {
        return getPayAndReleaseSource() != null && _payAndReleaseConfig.isEnabledForUser(anonymous);
    }

    /**
     * The server balance counts the user's external balance, which comes from the same source as
     * the session credit; leaving it out keeps that credit from being shown twice.
     */
    public double getServerBalanceExcludingServerCreditSource(ReleaseStationUser.AccountDetails accountDetails)
    {
        return accountDetails.getInternalBalance();
    }

    public boolean hasEnoughSessionCreditFor(double amount)
    {
        final CreditSourceSession session = _session;
        final Double available = session == null ? null : session.getAvailableCredit();
        // A missing session or unreported credit counts as 0; equal amounts count as enough.
        return ReleaseStationUtils.compareCredit(available == null ? 0d : available, amount) >= 0;
    }

    /**
     * Gives the credit source's listeners the chance to make more credit available.
     *
     * @return true if the user is still short (none made more credit available)
     */
    public boolean notEnoughCredit(double balance, double jobCost)
    {
        final CreditSourceSession session = _session;
        final Double sessionCredit = session == null ? null : session.getAvailableCredit();
        // E.g. a balance of 1.50 and session credit of 2.00 give 3.50, passed to each listener
        // with the job cost. The first listener returning true stops the loop and makes the method
        // return false; with no listeners it returns true.
        final double available = balance + (sessionCredit == null ? 0d : sessionCredit);
        for (NotEnoughCreditListener l : _notEnoughCreditListeners)
        {
            if (l.notEnoughCredit(jobCost, available))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Pays for a held job from the user's account and the session's credit, in the configured
     * order, debiting the credit source for its part and releasing the job with that payment.
     */
    public PayAndReleaseJobResponse payAndReleaseJob(String userToCharge, double cost,
                                                     @Nullable Vector<String> releaseToQueues, String jobEventId)
    {
        final CreditSourceSession session = _session;
        final CreditSource source = _sessionSource;
        if (session == null || source == null)
        {
            return new PayAndReleaseJobResponse(PayAndReleaseJobResponse.Type.Failure, null);
        }

        // Splits the cost between the personal account and the source's credit in the configured
        // charge order.
        final PayAndReleasePaymentDetails payment = new PayAndReleasePaymentDetails(cost,
                _payAndReleaseConfig.getAccountChargeOrder());
        final Hashtable<String, Object> account = _serverConnection.beginAddCreditToUser(userToCharge);
        // A missing balance counts as 0, and a negative one is raised to 0 below so it cannot
        // reduce what the source credit covers.
        final double serverBalance = account.get("balance") == null ? 0d : ((Number) account.get("balance")).doubleValue();
        payment.setAccountBalance(PayAndReleaseConfig.AccountToCharge.Personal, Math.max(0d, serverBalance));
        final Double sessionCredit = session.getAvailableCredit();
        payment.setAccountBalance(PayAndReleaseConfig.AccountToCharge.CreditSource, sessionCredit == null ? 0d : sessionCredit);
        // False means the two balances together cannot cover the cost; nothing is debited or
        // released.
        if (!payment.calculateAccountContributions())
        {
            logger.debug("Not enough credit to pay for job {}: {}", jobEventId, payment);
            return new PayAndReleaseJobResponse(PayAndReleaseJobResponse.Type.NotEnoughCredit, null);
        }

        final Double fromSource = payment.getContribution(PayAndReleaseConfig.AccountToCharge.CreditSource);
        double debited = 0d;
        // The source is debited only for a share above zero.
        if (fromSource != null && ReleaseStationUtils.compareCredit(fromSource, 0d) > 0)
        {
            final DebitResponse debit = debitSource(source, fromSource);
            if (debit == null)
            {
                return new PayAndReleaseJobResponse(PayAndReleaseJobResponse.Type.Failure,
                        "The credit source did not accept the payment.");
            }
            debited = debit.getAmount();
            // The source may take a different amount than asked; the difference is passed to the
            // payment so the split matches what was actually debited.
            if (ReleaseStationUtils.compareCredit(debited, fromSource) != 0)
            {
                payment.increaseContributionAndRecalculate(PayAndReleaseConfig.AccountToCharge.CreditSource, debited - fromSource);
            }
        }

        // The server gets the full cost and the source debit as a single denomination, empty when
        // nothing was debited; a null queue list is sent as an empty one. The debit is logged
        // below whether or not the release succeeds.
        final boolean released = _serverConnection.releaseReleaseStationJobWithPayment(userToCharge, jobEventId, cost,
                singleDenomination(debited), releaseToQueues == null ? new Vector<String>() : releaseToQueues,
                "Pay and release at " + _stationName);
        if (ReleaseStationUtils.compareCredit(debited, 0d) > 0)
        {
            Logger.getInstance().logTransaction(userToCharge, debited, _stationName);
        }
        return released ? new PayAndReleaseJobResponse(PayAndReleaseJobResponse.Type.Success, null)
                : new PayAndReleaseJobResponse(PayAndReleaseJobResponse.Type.Failure, null);
    }

    /**
     * Debits the source and lowers the session's available credit by what it took.
     *
     * @return null if the source refused the debit
     */
    @Nullable
    private DebitResponse debitSource(CreditSource source, double amount)
    {
        // A null or unsuccessful response leaves the session credit unchanged. On success the
        // session's available credit is lowered by the amount the source reports rather than the
        // amount asked, and the pay-and-release listener is told; credit that was never reported
        // stays null.
        final CreditSource.DebitResponse r = source.debit(amount);
        if (r == null || !r.isSuccess())
        {
            logger.info("Credit source refused a debit of {}: {}", amount, r == null ? null : r.getComment());
            return null;
        }
        final CreditSourceSession session = _session;
        if (session != null && session.getAvailableCredit() != null)
        {
            session.setAvailableCredit(session.getAvailableCredit() - r.getAmount());
            final CreditSourceEventListener l = getListener(false);
            if (l != null)
            {
                l.updateAvailableCredit(session.getAvailableCredit());
            }
        }
        return new DebitResponse(r.getAmount());
    }

    /**
     * Holds only the amount the source actually debited, taken from its own response.
     */
    private static final class DebitResponse
    {
        private final double _amount;

        DebitResponse(double amount)
        {
            _amount = amount;
        }

        double getAmount()
        {
            return _amount;
        }
    }

    /**
     * An amount at or below zero by compareCredit gives an empty vector; 2.50 gives one entry
     * ["other", 2.50, 1].
     */
    private static Vector<Vector<Object>> singleDenomination(double amount)
    {
        final Vector<Vector<Object>> denominations = new Vector<Vector<Object>>(1);
        if (ReleaseStationUtils.compareCredit(amount, 0d) > 0)
        {
            denominations.add(denomination("other", amount, 1));
        }
        return denominations;
    }

    /**
     * The layout addCredit reads back: type, unit value as Double, count as Integer.
     */
    private static Vector<Object> denomination(String type, double value, int count)
    {
        final Vector<Object> v = new Vector<Object>(3);
        v.add(type);
        v.add(Double.valueOf(value));
        v.add(Integer.valueOf(count));
        return v;
    }

    /**
     * Adds credit to the session user's account on the server and tells the pay-station listener.
     */
    private void addCredit(CreditSourceSession session, Vector<Vector<Object>> denominations, String comment)
    {
        // Sums value times count, e.g. a 1.00 coin and a 5.00 note give 6.00.
        double amount = 0d;
        for (Vector<Object> d : denominations)
        {
            amount += ((Double) d.get(1)) * ((Integer) d.get(2));
        }
        final String userName = session.getUser().getUserName();
        // An empty comment is replaced by one naming the station; on refusal the exception is
        // thrown before the session totals change.
        final boolean ok = _serverConnection.addCreditToUserWithDenominations(userName, denominations,
                StringUtils.defaultIfEmpty(comment, "Credit added at " + _stationName));
        if (!ok)
        {
            throw new IllegalStateException("The server did not accept credit of " + amount + " for user " + userName);
        }
        // Both totals rise by the same amount, and the pay-station listener, if set, gets the
        // formatted total added and new balance.
        _sessionTotalAdded += amount;
        _sessionBalance += amount;
        Logger.getInstance().logTransaction(userName, amount, _stationName);
        final CreditSourceEventListener l = getListener(true);
        if (l != null)
        {
            l.credit(formatBalance(_sessionTotalAdded), formatBalance(_sessionBalance));
        }
    }

    public String formatBalance(double amount)
    {
        return format(amount, _balanceDecimals);
    }

    public String formatCost(double amount)
    {
        return format(amount, _costDecimals);
    }

    /**
     * Digits use US symbols except the decimal separator, which is the first character of the
     * server's setting; a comma there switches grouping to a dot. The value is rounded half-even
     * and the minus sign goes before the currency symbol, e.g. -1234.5 with "$" at the start,
     * decimal "," and 2 decimals gives "-$1.234,50"; 0 decimals uses no fraction part.
     */
    private String format(double amount, int decimals)
    {
        final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        if (!_decimalSymbol.isEmpty())
        {
            symbols.setDecimalSeparator(_decimalSymbol.charAt(0));
            if (_decimalSymbol.charAt(0) == ',')
            {
                symbols.setGroupingSeparator('.');
            }
        }
        final DecimalFormat df = new DecimalFormat(decimals > 0 ? "#,##0." + StringUtils.repeat("0", decimals) : "#,##0", symbols);
        final String number = df.format(Math.abs(amount));
        final String s = _currencySymbolAtStart ? _currencySymbol + number : number + _currencySymbol;
        return amount < 0 ? "-" + s : s;
    }

    /**
     * The callbacks one credit source gets. They act on the open session and pass UI requests on
     * to the listener of the source's mode.
     */
    private class Callbacks implements CreditSource.Callbacks
    {
        /**
         * Fixed when the source is started; picks the listener and decides where reported credit
         * goes.
         */
        private final boolean _payStation;

        Callbacks(boolean payStation)
        {
            _payStation = payStation;
        }

        @Nullable
        private CreditSourceEventListener listener()
        {
            return getListener(_payStation);
        }

        /**
         * In pay-station mode credit goes to the user's account; in pay-and-release mode it adds
         * to the credit available for jobs.
         */
        @Override
        public void credit(double amount, String whyManualCredit)
        {
            // A single amount becomes one payment of type Other, so 2.00 is handled like one
            // "other" denomination of 2.00.
            credit(List.of(new Payment(amount, Payment.DenominationType.Other)), whyManualCredit);
        }

        @Override
        public void credit(List<Payment> insAndOuts, String comment)
        {
            // Credit reported with no open session is logged as an error and dropped; it is not
            // kept for a later session.
            final CreditSourceSession session = _session;
            if (session == null)
            {
                logMessage("Credit reported with no open session: " + insAndOuts.size() + " payment(s). " + comment,
                        MessageType.Error);
                return;
            }
            if (_payStation)
            {
                // Each payment becomes one denomination with count 1: bills map to "note", coins
                // to "coin", anything else to "other". If the server refuses, addCredit throws
                // back to the source.
                final Vector<Vector<Object>> denominations = new Vector<Vector<Object>>(insAndOuts.size());
                for (Payment p : insAndOuts)
                {
                    final String type = p.getType() == Payment.DenominationType.Bill ? "note"
                            : p.getType() == Payment.DenominationType.Coin ? "coin" : "other";
                    denominations.add(denomination(type, p.getAmount(), 1));
                }
                addCredit(session, denominations, comment);
            }
            else
            {
                // Pay-and-release credit stays in the session: 1.00 available plus payments of
                // 0.50 and 2.00 gives 3.50, passed through updateAvailableCredit so the listener
                // sees it.
                double amount = 0d;
                for (Payment p : insAndOuts)
                {
                    amount += p.getAmount();
                }
                final Double available = session.getAvailableCredit();
                updateAvailableCredit((available == null ? 0d : available) + amount);
            }
        }

        @Override
        public void updateAvailableCredit(double amount)
        {
            // Replaces the session's credit rather than adding to it; with no session only the
            // listener is told.
            final CreditSourceSession session = _session;
            if (session != null)
            {
                session.setAvailableCredit(amount);
            }
            final CreditSourceEventListener l = listener();
            if (l != null)
            {
                l.updateAvailableCredit(amount);
            }
        }

        @Override
        public void reportInsAndOuts(List<Payment> ins, List<Payment> outs)
        {
            // Writes one event line such as "Payments in: Coin $1.00. Change out: Coin $0.20"; no
            // session state changes.
            final StringBuilder sb = new StringBuilder("Payments in:");
            for (Payment p : ins)
            {
                sb.append(' ').append(p.getType()).append(' ').append(formatBalance(p.getAmount()));
            }
            sb.append(". Change out:");
            for (Payment p : outs)
            {
                sb.append(' ').append(p.getType()).append(' ').append(formatBalance(p.getAmount()));
            }
            Logger.getInstance().logEvent(sb.toString());
        }

        @Override
        public void resetActivityTimeout()
        {
            final CreditSourceEventListener l = listener();
            if (l != null)
            {
                l.reportActivity();
            }
        }

        @Override
        public void endSession()
        {
            // Passes on the current session, which may be null.
            final CreditSourceEventListener l = listener();
            if (l != null)
            {
                l.endSession(_session);
            }
        }

        @Override
        public void logMessage(String message, MessageType type)
        {
            // Error and Warning map to the matching logger levels and everything else to info;
            // each message also goes to the event log prefixed by the upper-cased type name.
            switch (type)
            {
            case Error:
                logger.error(message);
                break;
            case Warning:
                logger.warn(message);
                break;
            default:
                logger.info(message);
                break;
            }
            Logger.getInstance().logEvent(type.name().toUpperCase() + ": " + message);
        }

        /**
         * With no active listener the message goes to the station's flash pane.
         */
        @Override
        public void displayUserMessage(String message, MessageType type)
        {
            // Any type other than Information shows as a warning flash; with neither an active
            // listener nor a flash pane the message is dropped.
            final CreditSourceEventListener l = listener();
            if (l != null && l.isActive())
            {
                l.displayUserMessage(message, type);
            }
            else if (_flashPane != null)
            {
                _flashPane.show(type == MessageType.Information ? new FlashMessage.Builder(message).build()
                        : new FlashMessage.WarnBuilder(message).build());
            }
        }

        @Override
        public void displayUserDialog(String title, String message, MessageType type)
        {
            final CreditSourceEventListener l = listener();
            if (l != null)
            {
                l.displayUserDialog(title, message, type);
            }
        }

        @Override
        public Boolean displayUserYesNoDialog(String title, String message, MessageType type)
        {
            final CreditSourceEventListener l = listener();
            // Null when the mode has no listener; the input dialogs below do the same.
            return l == null ? null : l.displayUserYesNoDialog(title, message, type);
        }

        @Override
        public String displayUserInputDialog(String title, String prompt)
        {
            final CreditSourceEventListener l = listener();
            return l == null ? null : l.displayUserInputDialog(title, prompt);
        }

        @Override
        public String displayUserPasswordInputDialog(String title, String prompt)
        {
            final CreditSourceEventListener l = listener();
            return l == null ? null : l.displayUserPasswordInputDialog(title, prompt);
        }

        @Override
        public String displayUserCardInputDialog(String title, String prompt, String initialValue, String hint,
                                                 Pattern cardBarcodePattern, Integer maxLength)
        {
            final CreditSourceEventListener l = listener();
            return l == null ? null
                    : l.displayUserCardInputDialog(title, prompt, initialValue, hint, cardBarcodePattern, maxLength);
        }

        @Override
        public void addNotEnoughCreditListener(NotEnoughCreditListener listener)
        {
            // One list serves both modes; notEnoughCredit consults every listener in it.
            _notEnoughCreditListeners.add(listener);
        }
    }
}
