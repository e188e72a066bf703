package biz.brarorex.hp;

import biz.brarorex.extdevice.client.BinaryRPCSocketConnectionClient;
import biz.brarorex.extdevice.client.ClientException;
import biz.brarorex.extdevice.client.DeviceUtils;
import biz.brarorex.extdevice.client.ServerConnection;
import biz.brarorex.hp.util.BooleanReference;
import biz.brarorex.hp.util.Reference;

import hp.laserjet.cgui.Window2Node;
import hp.laserjet.localization.LanguageInfo;
import hp.laserjet.security.agent.BaseAuthAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Start of the app on the device. The platform creates it with the app's data directory, whose
 * papercut.properties holds settings.serverHostname, settings.serverPort (the server's binary RPC
 * port), settings.deviceName and settings.localeOverride. start() sets job counting and the server
 * session going and returns the agents for the platform's security services (login, then scan);
 * getScreens() gives the release and account selection screens once a session exists.
 */
public class DeviceApp implements ApplicationInstance, Context {
  private static final Logger logger = Logger.getLogger(DeviceApp.class);
  private static final String DEVICE_TYPE = "HP";
  private static final int NETWORK_TIMEOUT = 10000; // milliseconds
  private static final int WAIT_AFTER_ERROR = 5000; // milliseconds

  private final File _dataDir;
  private LoginProfile _loginProfile;
  private JobCounter _jobCounter;
  private Thread _sessionThread;
  private Locale _localeOverride;
  private int _jobCount;
  private int _jobCountTimeoutSecs = 300;
  private Window2Node[] _screens = new Window2Node[0];

  public DeviceApp(File dataDir) {
    _dataDir = dataDir;
  }

  public File getDataFile(String name) {
    return new File(_dataDir, name);
  }

  public synchronized Locale getLocaleOverride() {
    return _localeOverride;
  }

  public synchronized boolean isBusyPrinting() {
    return _jobCount > 0;
  }

  public synchronized void setJobCount(int jobCount) {
    _jobCount = jobCount;
  }

  public synchronized int getJobCountTimeoutSecs() {
    return _jobCountTimeoutSecs;
  }

  public synchronized Window2Node[] getScreens() {
    return _screens;
  }

  public BaseAuthAgent[] start() {
    final SettingsWrapper settings = new SettingsWrapper(this);
    String localeOverride = settings.getString("settings.localeOverride");
    synchronized (this) {
      _localeOverride = StringUtils.isBlank(localeOverride) ? null
              : new Locale(StringUtils.substringBefore(localeOverride, "_"), StringUtils.substringAfter(localeOverride, "_"));
    }
    _loginProfile = new LoginProfile(this);
    ScanProfile scanProfile = new ScanProfile();
    _jobCounter = new JobCounter(this);
    _sessionThread = new Thread(new Runnable() {
      public void run() {
        runSessions(settings);
      }
    }, "device session");
    _sessionThread.start();
    return new BaseAuthAgent[] {_loginProfile, scanProfile};
  }

  public void stop() throws InterruptedException {
    _loginProfile.release();
    _sessionThread.interrupt();
    _sessionThread.join();
    _jobCounter.release();
  }

  /**
   * Connects and hands each session to the login agent until the thread is interrupted. An error
   * becomes the agent's status text and is retried after a pause.
   */
  private void runSessions(SettingsWrapper settings) {
    try {
      while (true) {
        _loginProfile.updateStatus("DeviceApp.connecting", null);
        ServerConnection connection = null;
        try {
          connection = connect(settings);
          DeviceSessionImpl session = createSession(connection, settings.getString("settings.serverHostname"));
          _loginProfile.updateDeviceSession(session);
          session.awaitRelease();
        } catch (MessageKeyException ex) {
          logger.error("Error: " + ex.getMessage() + " Key: " + ex.getMessageKey() + ", params: "
                  + Arrays.toString(ex.getParameters()));
          _loginProfile.updateStatus(ex.getMessageKey(), ex.getParameters());
          Thread.sleep(WAIT_AFTER_ERROR);
        } finally {
          _loginProfile.updateDeviceSession(null);
          if (connection != null) {
            connection.close();
          }
        }
      }
    } catch (InterruptedException ex) {
      logger.debug("device session thread stopped");
    }
  }

  private ServerConnection connect(SettingsWrapper settings) throws MessageKeyException {
    String host = settings.getString("settings.serverHostname");
    if (StringUtils.isBlank(host)) {
      throw new MessageKeyException("DeviceApp.hostNameNotSet", null, "serverHostname not set");
    }
    String deviceName = settings.getString("settings.deviceName");
    if (StringUtils.isBlank(deviceName)) {
      throw new MessageKeyException("DeviceApp.deviceNameNotSet", null, "deviceName not set");
    }
    ServerConnection connection = new ServerConnection(host, settings.getInt("settings.serverPort"),
            BinaryRPCSocketConnectionClient.getFactory(), NETWORK_TIMEOUT);
    Hashtable result;
    try {
      result = connection.registerDevice(deviceName, DEVICE_TYPE);
    } catch (ClientException ex) {
      connection.close();
      throw new MessageKeyException("DeviceApp.failedToConnect", new Object[] {host, ex.getMessage()}, ex.getMessage());
    }
    if (StringUtils.isBlank((String) result.get("deviceId"))) {
      connection.close();
      String logMessage = "error registering device: " + result.get("errorCode") + " / " + result.get("errorMessage");
      if ("DUPLICATE_NAME".equals(result.get("errorCode"))) {
        throw new MessageKeyException("DeviceApp.duplicateName", new Object[] {deviceName}, logMessage);
      } else if ("NOT_LICENSED".equals(result.get("errorCode"))) {
        throw new MessageKeyException("DeviceApp.licenseExceeded", new Object[] {DEVICE_TYPE}, logMessage);
      }
      throw new MessageKeyException("DeviceApp.registrationError",
              new Object[] {result.get("errorCode"), result.get("errorMessage")}, logMessage);
    }
    return connection;
  }

  /**
   * Reads the device's settings and texts from the server and builds the session and its screens.
   */
  private DeviceSessionImpl createSession(ServerConnection connection, String host) throws MessageKeyException {
    try {
      Hashtable globalConfig = connection.getAllGlobalConfig();
      Hashtable deviceConfig = connection.getAllDeviceConfig();
      if ("Y".equals(deviceConfig.get("system.disabled-by-admin"))) {
        throw new MessageKeyException("DeviceApp.deviceDisabled", null, "device disabled");
      }
      DecimalFormat balanceFormat = DeviceUtils.getCurrencyFormat((String) globalConfig.get("currency-symbol"),
              globalConfig.get("currency-symbol-position-start") == null
                      || ((Boolean) globalConfig.get("currency-symbol-position-start")).booleanValue(),
              (String) globalConfig.get("decimal-symbol"),
              globalConfig.get("balance-decimals") == null ? 2 : ((Integer) globalConfig.get("balance-decimals")).intValue());
      DeviceSessionImpl session = new DeviceSessionImpl(connection, deviceConfig, connection.getAllDeviceMessages(),
              balanceFormat);
      boolean small = "Y".equals(deviceConfig.get("ext-device.hp.screen.small"));
      Locale locale = getLocaleOverride() != null ? getLocaleOverride()
              : new Locale(LanguageInfo.getInstance().getLanguageAttribute(
                      LanguageInfo.getInstance().getPrinterLanguageID()).getISOLanguageCode(), "");
      synchronized (this) {
        try {
          _jobCountTimeoutSecs = Integer.parseInt((String) deviceConfig.get("ext-device.hp.release.show-busy.job-timeout"));
        } catch (NumberFormatException ex) {
          _jobCountTimeoutSecs = 300;
        }
        _screens = new Window2Node[] {new ReleaseProfile(this, session, locale, small),
                new AccountSelectionProfile(session, locale, small)};
      }
      return session;
    } catch (ClientException ex) {
      throw new MessageKeyException("DeviceApp.failedToConnect", new Object[] {host, ex.getMessage()}, ex.getMessage());
    }
  }

  /**
   * The session with the server: its settings, the logged-in user and the current transaction. It
   * ends when a server call fails, and runSessions then connects again.
   */
  class DeviceSessionImpl implements DeviceSession {
    private final ServerConnection _connection;
    private final Hashtable _deviceConfig;
    private final Hashtable _customMessages;
    private final DecimalFormat _balanceFormat;
    private boolean _valid = true;
    private String _loggedInUsername;
    private TxnWrapperImpl _currentTxn;

    DeviceSessionImpl(ServerConnection connection, Hashtable deviceConfig, Hashtable customMessages,
                      DecimalFormat balanceFormat) {
      _connection = connection;
      _deviceConfig = deviceConfig;
      _customMessages = customMessages;
      _balanceFormat = balanceFormat;
    }

    synchronized void awaitRelease() throws InterruptedException {
      while (_valid) {
        wait();
      }
    }

    public DecimalFormat getBalanceFormat() {
      return _balanceFormat;
    }

    public LookAndFeel getLookAndFeel() {
      return new LookAndFeel() {
        public Hashtable getCustomMessages() {
          return _customMessages;
        }

        public String getReleaseListFormat() {
          return (String) _deviceConfig.get("ext-device.hp.release.list-format");
        }
      };
    }

    public boolean isShowBusyOnRelease() {
      return "Y".equals(_deviceConfig.get("ext-device.hp.release.show-busy"));
    }

    public boolean isPersonalizedSender() {
      return "Y".equals(_deviceConfig.get("ext-device.hp.email.personalized-sender"));
    }

    public synchronized void withServerConnection(ServerRunnable operation) throws ClientException, InterruptedException {
      try {
        operation.run(_connection);
      } catch (ServerConnection.ConnectionException ex) {
        _valid = false;
        notifyAll();
        throw ex;
      }
    }

    /**
     * Ends the current transaction, if any, and forgets the user.
     */
    public synchronized void clearLogin() throws ClientException {
      if (_currentTxn != null) {
        final TxnWrapperImpl txn = _currentTxn;
        _currentTxn = null;
        try {
          withServerConnection(new ServerRunnable() {
            public void run(ServerConnection connection) {
              connection.completeDeviceTransaction(txn._details.transactionId, -1, null, "", null);
            }
          });
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
        }
      }
      _loggedInUsername = null;
    }

    public synchronized void updateLoggedInUser(String user) {
      _loggedInUsername = user;
    }

    public synchronized String getLoggedInUsername() {
      return _loggedInUsername;
    }

    /**
     * A restricted account without credit gets no transaction.
     */
    public synchronized TxnWrapper startTxn(final boolean personal, final ServerConnection.SharedAccount account,
                                            BooleanReference isRestricted) throws ClientException, InterruptedException {
      final Reference details = new Reference();
      withServerConnection(new ServerRunnable() {
        public void run(ServerConnection connection) {
          details.value = connection.beginDeviceTransaction(_loggedInUsername, personal ? null : account.sharedAccountId);
        }
      });
      final TxnWrapperImpl txn = new TxnWrapperImpl((ServerConnection.DeviceTransactionDetails) details.value);
      if (!txn._details.isSuccess() || (!txn.isUnrestricted() && txn._details.availableCredit == 0)) {
        logger.debug("no transaction: " + txn._details);
        if (txn._details.isSuccess()) {
          withServerConnection(new ServerRunnable() {
            public void run(ServerConnection connection) {
              connection.completeDeviceTransaction(txn._details.transactionId, 0, null, "", null);
            }
          });
        }
        isRestricted.value = txn._details.isSuccess() && !txn.isUnrestricted();
        return null;
      }
      _currentTxn = txn;
      return txn;
    }

    public synchronized TxnWrapper getCurrentTxn() {
      return _currentTxn;
    }
  }

  static class TxnWrapperImpl implements DeviceSession.TxnWrapper {
    final ServerConnection.DeviceTransactionDetails _details;

    TxnWrapperImpl(ServerConnection.DeviceTransactionDetails details) {
      _details = details;
    }

    /**
     * The server gives a negative available credit for an unrestricted account.
     */
    public boolean isUnrestricted() {
      return _details.availableCredit < 0;
    }

    public double getBalance() {
      return _details.balance;
    }
  }
}
