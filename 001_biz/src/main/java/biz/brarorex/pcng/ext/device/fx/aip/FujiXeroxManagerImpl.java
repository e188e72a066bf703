/*
 * Hands out one cached session object per external device id and computes page limits for the user
 * logged in to that session; the device receives these limits as a JSON user session.
 * getDeviceSession builds a session lazily inside a transaction, after checking that the device is
 * registered, licensed and started. The session holds the logged-in username, comment, invoicing
 * flag and colour depth. A typical sequence is updateLoggedInUser, then startTxn, which turns the
 * user's credit and per-page costs into limits and records a transaction wrapper. The wrapper's
 * getEncodedUserSession serializes those limits, and clearLogin later closes every recorded
 * transaction.
 */
package biz.brarorex.pcng.ext.device.fx.aip;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.dell.DellManagerImpl;
import biz.brarorex.pcng.ext.device.fx.BooleanReference;
import biz.brarorex.pcng.ext.device.fx.DeviceSession;
import biz.brarorex.pcng.ext.device.fx.FujiXeroxManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.ObjectUtils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Ints;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.PerPageCostModel;
import com.papercut.server.lang.ext.device.AuthenticationOptions;
import com.papercut.server.lang.ext.device.AvailableCreditAndBalance;
import com.papercut.server.lang.ext.device.BasicUserDetails;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.ExtDeviceType;
import com.papercut.server.lang.ext.device.JobType;
import com.papercut.server.lang.ext.device.SharedAccount;
import com.papercut.server.lang.service.TransactionHelper;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the proprietary details of the Fuji Xerox API.
 */
public class FujiXeroxManagerImpl implements FujiXeroxManager {
  private static final Logger logger = LoggerFactory.getLogger(FujiXeroxManagerImpl.class);

  /** (2 hours) age after which released transactions are dropped from the recent list */
  private static final long EXPUNGE_RECENT_TXN_MILLIS = 1000L * 60L * 60L * 2L;

  /**
   * Permission codes written into the encoded user session; getEncodedUserSession uses only NONE,
   * MONO and FULL.
   */
  public static final int PERMISSION_NONE = 0;

  public static final int PERMISSION_MONO = 1;
  public static final int PERMISSION_COLOR = 2;

  public static final int PERMISSION_FULL = 3;

  public static final int PERMISSION_LIMITED_COLOR = 4;

  public static final int PERMISSION_FULL_COLOR = 5;



  /**
   * Source of device registration, configuration, credit, cost and service lookups for the manager
   * and every session; almost every method reads it, so it must be set through
   * setExtDeviceIntegrationAPI before any session is requested.
   */
  private ExtDeviceIntegrationAPI _extDeviceIntegrationAPI;
  private CreditUtilities _creditUtilities;

  /**
   * One session per device id, filled lazily by getDeviceSession; no method here removes an entry,
   * so once a session is built it is reused for that device on every later call.
   */
  private final Map<Long, DeviceSession> _deviceSessions = new ConcurrentHashMap<>();



  @Override
  @Nullable
  public DeviceSession getDeviceSession(long deviceId) {
    // ConcurrentHashMap.computeIfAbsent stores nothing when the factory returns null, so a device
    // that fails validation gets null now and is tried again on the next call rather than being
    // cached as missing.
    return _deviceSessions.computeIfAbsent(deviceId, (k) -> createDeviceSession(deviceId));
  }



  @Override
  public DeviceSession getAndValidateDeviceSession(long deviceId) {
    // Validation runs here even for a cached session, so a device that has since stopped or lost
    // its licence gets null although its session object stays in the map.
    if (!validateSession(deviceId)) {
      return null;
    }
    return getDeviceSession(deviceId);
  }



  @Nullable
  protected FujiXeroxDeviceImpl createDeviceSession(final long deviceId) {
    // The registered-type lookup and the validation both run inside a transaction supplied by the
    // transaction helper; because of the cast, the factory must return this class's inner session
    // type or null.
    return (FujiXeroxDeviceImpl) getTransactionHelper().
        runInTransaction((TransactionHelper.InTxnRunnable) () -> {
          final ExtDeviceType extDeviceType = _extDeviceIntegrationAPI.getRegisteredDeviceType(deviceId);
          if (extDeviceType == null) {
            logger.error("Cannot obtain session for non existent device: {}", deviceId);
            return null;
          }
          if (!validateSession(deviceId)) {
            return null;
          }
          // For the device type string checked here, a separate manager constructed around this
          // instance builds the session; every other registered type gets a plain session of the
          // inner class below.
          if ("EXT_DELL".equals(extDeviceType.getType())) {
            return new DellManagerImpl(this).createDeviceSession(deviceId);
          }
          else {
            return new FujiXeroxDeviceImpl(deviceId);
          }
        });
  }



  /**
   * Do some basic checks on whether the device is <b>ready</b> to spawn a new session
   * @param deviceId device id for external device
   * @return true if the device is licensed and <em>started</em>
   */
  private boolean validateSession(long deviceId) {
    // The licence check runs first, so an unlicensed device is refused with its own log line
    // before the device status is queried; a device that is licensed but not started fails the
    // second check.
    if (_extDeviceIntegrationAPI.isDeviceNotLicensed(deviceId)) {
      logger.error("Cannot obtain session for unlicensed device: {}", deviceId);
      return false;
    }
    if (!getExtDeviceManager().getDeviceStatus(deviceId).isStarted()) {
      logger.error("Cannot obtain session for non running device: {}", deviceId);
      return false;
    }
    return true;
  }



  @Override
  public String getApplicationName() {
    ApplicationInfo ai = ApplicationInfo.getInstance();
    // Example: application name App, major version 20, minor 1 and build 4 produce "App 20.1.4".
    return String.format("%1$s %2$s.%3$s.%4$s",
        ai.getApplicationName(),
        ai.getMajorVersion(),
        ai.getMinorVersion(),
        ai.getBuildID());
  }



  /**
   * Immutable per-function page limits for one transaction, as computed by startTxn; a value of 0
   * disables a function, and -1 is what startTxn leaves when it computed no limit.
   */
  static class TxnLimitsImpl implements DeviceSession.TxnLimits {
    final int _colorCopyPages;
    /**
     * Holds the grayscale copy page limit returned by getGrayScaleCopyPages; startTxn passes
     * maxCopyGrayScalePages into this slot.
     */
    final int _grayscaleColorPages;
    final int _scanPages;
    final int _faxPages;
    /**
     * startTxn always gives the two media-print limits the same values as the matching colour and
     * grayscale copy limits.
     */
    final int colorMediaPrintPages;
    final int grayscaleMediaPrintPages;



    TxnLimitsImpl(int colorCopyPages, int grayscaleColorPages, int scanPages, int faxPages, int colorMediaPrintPages, int grayscaleMediaPrintPages) {
      _colorCopyPages = colorCopyPages;
      _grayscaleColorPages = grayscaleColorPages;
      _scanPages = scanPages;
      _faxPages = faxPages;
      this.colorMediaPrintPages = colorMediaPrintPages;
      this.grayscaleMediaPrintPages = grayscaleMediaPrintPages;
    }



    @Override
    public int getColorCopyPages() {
      return _colorCopyPages;
    }



    @Override
    public int getGrayScaleCopyPages() {
      return _grayscaleColorPages;
    }



    @Override
    public int getScanPages() {
      return _scanPages;
    }



    @Override
    public int getFaxPages() {
      return _faxPages;
    }



    @Override
    public int getColorPrintPages() {
      return colorMediaPrintPages;
    }



    @Override
    public int getGrayScalePrintPages() {
      return grayscaleMediaPrintPages;
    }

  }





  /**
   * Session of a single device, tracking the logged in user and their recent transactions.
   */
  public class FujiXeroxDeviceImpl implements DeviceSession {
    private final long _deviceId;
    private final ExtDeviceType _deviceType;
    private String _loggedInUsername;
    private TxnWrapperImpl _currentTxn;
    /**
     * Starts at 16-bit colour and is kept across clearLogin, which resets only the login-related
     * fields.
     */
    private ColorDepth _colorDepth = ColorDepth.Color16bit;
    /** the user entered transaction comment, typically empty */
    @Nullable
    private String _comment;
    @Nullable
    private Boolean _invoiced;
    /**
     * Transactions started on this device; they stay listed after logout. startTxn drops those
     * that ended more than two hours earlier, and getRecentTxns hands out a copy.
     */
    private final List<TxnWrapperImpl> _recentTxns = Collections.synchronizedList(new LinkedList<TxnWrapperImpl>());



    /**
     * As an inner class, each session reads the manager's integration API and credit utilities.
     * Construction throws IllegalStateException when the device id has no registered type; the
     * factory checks for this beforehand.
     */
    protected FujiXeroxDeviceImpl(long deviceId) {
      _deviceId = deviceId;
      _deviceType = getExtDevAPI().getRegisteredDeviceType(_deviceId);
      Preconditions.checkState(_deviceType != null, "Unable to create new session. Unregistered device: " + _deviceId);
      logger.debug("Create new session for '{}' device: {}", _deviceType.getDisplayName(), deviceId);
    }



    protected String getDeviceConfig(String configName) {
      // Keys must start with system. or contain this device type's config namespace, otherwise
      // IllegalArgumentException is thrown before any lookup; the LookAndFeel getters call the API
      // directly and skip this check.
      Preconditions.checkArgument(configName.startsWith("system.") || configName.contains(_deviceType.getConfigNamespace()), "Wrong config key namespace: %s, expected: ", configName, _deviceType.getConfigNamespace());
      return _extDeviceIntegrationAPI.getDeviceConfig(_deviceId, configName);
    }



    @Override
    public String getDeviceConfig(String configName, @Nullable String def) {
      String val = getDeviceConfig(configName);
      return StringUtils.isEmpty(val) ? def : val;
    }



    @Override
    public Boolean getDeviceConfig(String configName, @Nullable Boolean def) {
      String val = getDeviceConfig(configName);
      // Only Y, in any case, gives true; any other non-empty value, such as N or yes, gives false,
      // and null or empty falls back to the default.
      return StringUtils.isEmpty(val) ? def : "Y".equalsIgnoreCase(val);
    }



    @Override
    public Integer getDeviceConfig(String configName, @Nullable Integer def) {
      String val = getDeviceConfig(configName);
      // A non-numeric stored value makes Integer.valueOf throw NumberFormatException instead of
      // returning the default.
      return StringUtils.isEmpty(val) ? def : Integer.valueOf(val);
    }



    @Override
    public String toString() {
      return ObjectUtils.createToStringBuilder(this)
          .append("deviceId", _deviceId)
          .append("colorDepth", _colorDepth)
          .append("loggedInUser", _loggedInUsername)
          .append("currentTxn", _currentTxn)
          .toString();
    }



    @Override
    public AuthenticationOptions getAuthenticationOptions() {
      return _extDeviceIntegrationAPI.getAuthenticationOptions(_deviceId);
    }



    /**
     * Resets the user, current transaction, comment and invoicing flag, and closes each recorded
     * transaction. The transactions stay in the recent list with their end times, and the colour
     * depth is kept.
     */
    @Override
    public synchronized void clearLogin() {
      logger.debug("Clear login. Current: {}", _currentTxn);
      _loggedInUsername = null;
      _currentTxn = null;
      _comment = null;
      _invoiced = null;
      for (TxnWrapperImpl recentTxn : _recentTxns) {
        recentTxn.release();
      }
    }



    @Override
    public synchronized ColorDepth getColorDepth() {
      return _colorDepth;
    }



    @Override
    public synchronized void setColorDepth(ColorDepth colorDepth) {
      _colorDepth = colorDepth;
    }



    @Override
    public long getDeviceId() {
      return _deviceId;
    }



    @Override
    public synchronized void updateLoggedInUser(String username) {
      logger.debug("Setting logged in user: {}", username);
      _loggedInUsername = username;
    }



    @Override
    public LookAndFeel getLookAndFeel() {
      // Returns a fresh view on each call. Every getter reads the current device config through
      // the API, so changed messages or colours show up without a new session.
      return new DeviceSession.LookAndFeel() {
        @Override
        public Map <String, String> getCustomMessages() {
          return _extDeviceIntegrationAPI.getAllDeviceMessages(_deviceId);
        }



        @Override
        public String getHeaderColor() {
          return StringUtils.defaultIfEmpty(_extDeviceIntegrationAPI.getDeviceConfig(_deviceId, "ext-device.fuji_xerox_aip.ui.header-color"), "DEFAULT");
        }



        @Override
        public String getHeaderTextColor() {
          return StringUtils.defaultIfEmpty(_extDeviceIntegrationAPI.getDeviceConfig(_deviceId, "ext-device.fuji_xerox_aip.ui.header-text-color"), "DEFAULT");
        }



        @Override
        public Object getLogo() {
          return null;
        }



        @Override
        public String getReleaseListFormat() {
          String config = _extDeviceIntegrationAPI.getDeviceConfig(_deviceId, "ext-device.fuji_xerox_aip.release.list-format");
          // An empty config or DEFAULT, in any case, yields the %document% pattern; any other
          // value is returned unchanged as the format.
          return StringUtils.isEmpty(config) || "DEFAULT".equalsIgnoreCase(config) ? "%document%" : config;
        }



        @Override
        public String toString() {
          return MoreObjects.toStringHelper(this)
              .add("deviceID", _deviceId)
              .add("headerColor", getHeaderColor())
              .add("headerTextColor", getHeaderTextColor())
              .toString();
        }



        @Override
        public int getInactivityTimeout() {
          String config = _extDeviceIntegrationAPI.getDeviceConfig(_deviceId, "system.inactivity-timeout-secs");
          // Ints.tryParse yields null for a non-numeric value, which firstNonNull turns into 60
          // seconds; for example "120" gives 120 and "abc" gives 60.
          return MoreObjects.firstNonNull(Ints.tryParse(config), 60);
        }
      };
    }



    @Override
    public boolean isReleaseStation() {
      return _extDeviceIntegrationAPI.isPrintReleaseEnabled(_deviceId);
    }



    @Override
    public synchronized String getLoggedInUsername() {
      return _loggedInUsername;
    }



    @Override
    public void setComment(@Nullable String comment) {
      _comment = comment;
    }



    /** get the (possibly) user entered comment */
    @Nullable
    @Override
    public String getComment() {
      return _comment;
    }



    /** get the optional user entered <em>invoicing</em> flag */
    @Nullable
    @Override
    public Boolean getInvoiced() {
      return _invoiced;
    }



    @Override
    public void setInvoiced(@Nullable Boolean invoiced) {
      _invoiced = invoiced;
    }



    @Override
    public boolean isShowAccountConfirmation() {
      return _extDeviceIntegrationAPI.isAccountConfirmationEnabled(_deviceId);
    }



    @Override
    public boolean isPersonalizedEmail() {
      // The true default selects the Boolean overload of getDeviceConfig, so an unset key means
      // personalized, and since the default is non-null the unboxing never meets null.
      return getDeviceConfig("ext-device.fuji_xerox_aip.email.personalized-sender", true);
    }



    @Override
    public boolean isPersonalizedHomeDirectory() {
      return getDeviceConfig("ext-device.fuji_xerox_aip.home-directory.personalized", true);
    }



    @Override
    public String formatBalance(double value) {
      // Formats with the server's default locale rather than any per-user locale;
      // setCreditUtilities must have been called first.
      return _creditUtilities.formatBalance(value, Locale.getDefault());
    }



    @Override
    public boolean isCopier() {
      return _extDeviceIntegrationAPI.getDeviceFunctions(_deviceId).contains(ExtDeviceFunction.COPIER);
    }



    @Override
    public boolean isScanner() {
      return _extDeviceIntegrationAPI.getDeviceFunctions(_deviceId).contains(ExtDeviceFunction.SCANNER);
    }



    @Override
    public boolean isFax() {
      return _extDeviceIntegrationAPI.getDeviceFunctions(_deviceId).contains(ExtDeviceFunction.FAX);
    }





    /**
     * holder for getting user basic details and simplifying creating the json
     */
    protected class TxnWrapperImpl implements DeviceSession.TxnWrapper {
      private final String _username;
      @Nullable
      private final Long _accountId;

      /**
       * whether the user has unlimited credit
       */
      private final boolean _unrestricted;
      /**
       * Balance reported by the credit lookup when the transaction started, not the rounded
       * available credit that startTxn uses for limits.
       */
      private final double _balance;
      private final DeviceSession.TxnLimits _userLimits;
      private final long _startSystemTime;
      private final boolean _invoiced;
      @Nullable
      private final String _comment;
      /**
       * Device clock minus server clock, in ms; it stays 0 until logDeviceTime is called, so until
       * then device times equal server times.
       */
      private volatile long _deviceTimeOffset;
      /**
       * 0 while the transaction is open; release sets it once.
       */
      private volatile long _endSystemTime;
      /**
       * Serializes fields directly, whatever their getters or visibility, and omits null values,
       * so the JSON for a user without a personalized email or home directory simply lacks those
       * properties.
       */
      private final ObjectMapper _mapper =
          new ObjectMapper()
                  .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                  .setSerializationInclusion(JsonInclude.Include.NON_NULL);



      @Override
      public String toString() {
        return ObjectUtils.createToStringBuilder(this)
            .append("deviceId", getDeviceId())
            .append("username", _username)
            .append("accountId", _accountId)
            .append("unrestricted", _unrestricted)
            .append("balance", _balance)
            .append("invoiced", _invoiced)
            .append("comment", _comment)
            .append("startTime", new Date(_startSystemTime))
            .append("endSystemTime", new Date(_endSystemTime))
            .append("startDeviceTime", new Date(getStartDeviceTime()))
            .append("endDeviceTime", new Date(getEndDeviceTime()))
            .toString();
      }



      public TxnWrapperImpl(String username, @Nullable Long accountId, boolean unrestricted, double balance, TxnLimits userLimits, boolean invoiced, @Nullable String comment) {
        _username = username;
        _accountId = accountId;
        _balance = balance;
        _userLimits = userLimits;
        _unrestricted = unrestricted;
        _invoiced = invoiced;
        _comment = comment;
        // The start time is taken at construction, which startTxn reaches only after all limits
        // have been computed.
        _startSystemTime = System.currentTimeMillis();
        logger.debug("Starting new transaction: {}", this);
      }



      @Override
      public String getUsername() {
        return _username;
      }




      @Override
      @Nullable
      public Long getAccountId() {
        return _accountId;
      }




      @Override
      public boolean isUnrestricted() {
        return _unrestricted;
      }



      @Override
      public double getBalance() {
        return _balance;
      }



      /** copying is enabled if either the colour or the grayscale copy limit is non-zero */
      @Override
      public boolean isEnableCopy() {
        return _userLimits.getColorCopyPages() != 0 || _userLimits.getGrayScaleCopyPages() != 0;
      }




      @Override
      public boolean isEnableColorCopy() {
        return _userLimits.getColorCopyPages() != 0;
      }



      @Override
      public boolean isEnableScan() {
        return _userLimits.getScanPages() != 0;
      }



      @Override
      public boolean isEnableFax() {
        return _userLimits.getFaxPages() != 0;
      }





      /**
       * Serializes the user, their permissions, limits and account as JSON for the device.
       */
      @Override
      public String getEncodedUserSession() {
        // Looks up the user's full name, email and home directory each time the session is
        // encoded.
        BasicUserDetails userDetails = getExtDevAPI().getBasicUserDetails(_username);

        // A null account id means the personal account. A shared account's full name loses its
        // commas and semicolons, e.g. "Sales, East; Team" becomes "Sales East Team".
        String accountName =
            _accountId == null ? "personal"
            : getExtDevAPI().getSharedAccountById(_accountId).getAccountFullName()
                // strip separator characters from the account name
                .replace(",", "")
                .replace(";", "");

        logger.debug("getEncodedUserSession: username={}, accountname={} ({}), allowCopying={}, allowColorCopying={}",
            _username,
            accountName,
            isUnrestricted() ? "unrestricted" : "restricted",
            isEnableCopy(),
            isEnableColorCopy());
        // Both copy entries get FULL when copy and colour copy are enabled, MONO when only
        // grayscale copy is, and NONE otherwise. Example: colour limit 0 with grayscale -1 gives
        // MONO. Scan maps to FULL or NONE and the two fax entries to MONO or NONE. The scan and
        // fax limits are each passed twice. A new random UUID is made per call, so repeated calls
        // produce different session ids.
        final UserSessionDetails userSession = new UserSessionDetails(
            new UserSessionDetails.UserSession(
                UUID.randomUUID().toString(),
                new UserSessionDetails.User(_username,
                    userDetails.getFullName(),
                    isPersonalizedEmail() ? userDetails.getEmailAddress() : null,
                    isPersonalizedHomeDirectory() ? userDetails.getHomeDirectory() : null,
                    new UserSessionDetails.UserProfile(
                        isEnableCopy() ? (isEnableColorCopy() ? PERMISSION_FULL : PERMISSION_MONO) : PERMISSION_NONE,
                        isEnableCopy() ? (isEnableColorCopy() ? PERMISSION_FULL : PERMISSION_MONO) : PERMISSION_NONE,
                        isEnableScan() ? PERMISSION_FULL : PERMISSION_NONE,
                        isEnableFax() ? PERMISSION_MONO : PERMISSION_NONE,
                        isEnableFax() ? PERMISSION_MONO : PERMISSION_NONE,
                        new UserSessionDetails.UserLimits(
                            _userLimits.getColorCopyPages(),
                            _userLimits.getGrayScaleCopyPages(),
                            _userLimits.getScanPages(),
                            _userLimits.getScanPages(),
                            _userLimits.getFaxPages(),
                            _userLimits.getFaxPages(),
                            _userLimits.getColorPrintPages(),
                            _userLimits.getGrayScalePrintPages()))
                ),
            new UserSessionDetails.Account(
                false,
                _accountId,
                accountName)));
        // On a serialization failure the error is logged and null is returned, so callers must
        // cope with a null session string.
        try {
          String session = _mapper.writeValueAsString(userSession);
          logger.debug("Write encoded session: {}", session);
          return session;
        } catch (IOException e) {
          logger.error("Failed to serialize user session", e);
        }
        return null;
      }



      @Override
      public synchronized void logDeviceTime(long deviceTime) {
        // Example: a device clock 5000 ms ahead of the server gives an offset of 5000, which both
        // device-time getters add to the server times.
        _deviceTimeOffset = deviceTime - System.currentTimeMillis();
        logger.debug("Device time: {} Offset: {} ms", new Date(deviceTime), _deviceTimeOffset);
      }



      /**
       * Only the first call records the end time, so clearLogin and startTxn can release the same
       * transaction repeatedly without moving its end.
       */
      public synchronized void release() {
        if (_endSystemTime == 0) {
          _endSystemTime = System.currentTimeMillis();
          logger.debug("Closing session: {}", this);
        }
      }



      @Override
      public long getStartSystemTime() {
        return _startSystemTime;
      }



      @Override
      public long getEndSystemTime() {
        return _endSystemTime;
      }




      @Override
      public boolean isInvoiced() {
        return _invoiced;
      }



      @Override
      @Nullable
      public String getComment() {
        return _comment;
      }




      @Override
      public synchronized long getStartDeviceTime() {
        return _startSystemTime + _deviceTimeOffset;
      }



      @Override
      public synchronized long getEndDeviceTime() {
        // An open transaction reports 0 rather than start time plus offset, matching the 0 stored
        // in _endSystemTime.
        if (_endSystemTime == 0) {
          return 0;
        }
        return _endSystemTime + _deviceTimeOffset;
      }



      @Override
      public TxnLimits getUserLimits() {
        return _userLimits;
      }
    }





    /**
     * Computes per-function page limits from the user's available credit and page costs and
     * records them in a new current transaction. It returns null only when copying, scanning and
     * faxing are all tracked and all lack credit. It throws IllegalStateException when no user is
     * logged in.
     */
    @Override
    public synchronized TxnWrapper startTxn(@Nullable SharedAccount sharedAccount, BooleanReference multipleTxnRef) {
      logger.debug("startTxn: sharedAccount={}", sharedAccount);


      final long now = System.currentTimeMillis();
      // Cleanup runs before the login check, so old entries are pruned even when the call then
      // fails. Each entry is released first, so a still-open one gets an end time and becomes
      // removable two hours later.
      for (Iterator <TxnWrapperImpl> txnIterator = _recentTxns.iterator(); txnIterator.hasNext(); ) {
        final TxnWrapperImpl recentTxn = txnIterator.next();
        recentTxn.release();  // just satisfy ourselves not one was left lying around
        // Example: a transaction that ended three hours ago is removed, while one that ended an
        // hour ago stays; after the release above, the > 0 test holds for every entry.
        if (recentTxn.getEndSystemTime() > 0 && recentTxn.getEndSystemTime() < now - EXPUNGE_RECENT_TXN_MILLIS) {
          logger.debug("Remove old login session: {}", recentTxn);
          txnIterator.remove();
        }
      }



      Preconditions.checkState(_loggedInUsername != null, "Invalid device session: no user is currently logged in to the device '%s'", getDeviceId());

      boolean personal = sharedAccount == null;
      // A null shared account selects the user's personal account, passed on as a null account id
      // to the credit and cost lookups.
      final Long accountId = personal ? null : sharedAccount.getAccountId();
      final AvailableCreditAndBalance creditAndBalance = _extDeviceIntegrationAPI.getAvailableCreditAndBalance(_deviceId, _loggedInUsername, accountId);
      final double availableCredit = creditAndBalance.getAvailableCredit();

      Set<ExtDeviceFunction> functions = _extDeviceIntegrationAPI.getDeviceFunctions(_deviceId);
      logger.debug("Configured device functions: {}", functions);
      final boolean trackCopying = functions.contains(ExtDeviceFunction.COPIER);
      final boolean trackScanning = functions.contains(ExtDeviceFunction.SCANNER);
      final boolean trackFaxing = functions.contains(ExtDeviceFunction.FAX);

      // round the available credit to the configured cost decimals
      int decimals = FujiXeroxManagerImpl.this.getExtDevAPI().getCurrencySettings().getCostSettingDecimals();
      // new BigDecimal(double) takes the exact binary value before HALF_UP rounding; for example
      // 3.456 with 2 decimals becomes "3.46". toPlainString avoids exponent notation for the parse
      // below.
      String balance = new BigDecimal(availableCredit).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
      // Doubles.tryParse returns null for an unparseable string, in which case the balance falls
      // back to 0.0.
      double userBalance = MoreObjects.firstNonNull(Doubles.tryParse(balance), 0.0d);

      // Only restricted users have a negative balance raised to 0, e.g. -2.50 becomes 0.0, so any
      // priced function gets a limit of 0 pages rather than a negative one; unrestricted users
      // keep the rounded balance.
      if (creditAndBalance.isRestricted()) {
        // a negative balance is treated as zero when computing limits
        userBalance = userBalance < 0.0d ? 0.0d : userBalance;
        logger.debug("Setting per function job limits for user '{}' with effective balance of {}", _loggedInUsername, userBalance);
      }


      // A flag can only become true for a function that is tracked and a user who is restricted;
      // the null return further down needs all three flags.
      boolean notEnoughCreditForCopying = false;
      boolean notEnoughCreditForScanning = false;
      boolean notEnoughCreditForFaxing = false;

      // -1 means no limit was computed; TxnWrapperImpl treats only 0 as disabled, so -1 still
      // counts as enabled.
      int maxPrintGrayScalePages = -1;
      int maxPrintColorPages = -1;
      int maxCopyGrayScalePages = -1;
      int maxCopyColorPages = -1;
      if (trackCopying) {
        // When copying is refused outright, all copy and media-print limits become 0 while
        // notEnoughCreditForCopying stays false, so a refused copier never leads to the null
        // return.
        if (!allowCopying()) {
          maxPrintGrayScalePages = 0;
          maxPrintColorPages = 0;
          maxCopyGrayScalePages = 0;
          maxCopyColorPages = 0;
        } else {
          if (creditAndBalance.isRestricted()) {
            // Limits are computed only when zero-stop is on; with it off, a restricted user keeps
            // -1 limits and is never reported as lacking credit. Example: a balance of 5.00 and a
            // reference page cost of 0.10 give 50 pages.
            if (isZeroStopEnabled(creditAndBalance)) {
              maxPrintColorPages = getCopyPageLimit(accountId, userBalance, false);
              maxPrintGrayScalePages = getCopyPageLimit(accountId, userBalance, true);
              maxCopyColorPages = maxPrintColorPages;
              maxCopyGrayScalePages = maxPrintGrayScalePages;
            }
            // Copying counts as out of credit only when both colour and grayscale limits are 0; a
            // grayscale limit of 3 with colour 0 still allows copying.
            if (maxCopyColorPages == 0 && maxCopyGrayScalePages == 0) {
              notEnoughCreditForCopying = true;
              logger.debug("Not enough credit for Copying: {}", availableCredit);
            }
          }
          // When colour copying is refused by policy, the colour limits are zeroed after the
          // credit check, including a -1 value, so this never sets notEnoughCreditForCopying.
          if (maxCopyColorPages != 0 && !allowColorCopying()) {
            maxPrintColorPages = 0;
            maxCopyColorPages = 0;
          }
          logger.debug("Setting copy limits on user '{}': {} color pages, {} grayscale pages", _loggedInUsername, maxCopyColorPages, maxCopyGrayScalePages);
          logger.debug("Setting media-print limits on user '{}': {} color pages, {} grayscale pages", _loggedInUsername, maxPrintColorPages, maxPrintGrayScalePages);
        }
      }

      int maxScanPages = -1;
      // Scan limits apply only to restricted users on a device that tracks scanning; a scan cost
      // of 0 makes getScanPageLimit return -1, so free scanning is never flagged as lacking
      // credit.
      if (trackScanning && creditAndBalance.isRestricted()) {
        if (isZeroStopEnabled(creditAndBalance)) {
          maxScanPages = getScanPageLimit(accountId, userBalance);
          logger.debug("Setting scan limits on user '{}': {} pages", _loggedInUsername, maxScanPages);
        }
        if (maxScanPages == 0) {
          notEnoughCreditForScanning = true;
          logger.debug("Not enough credit for Scanning: {}", availableCredit);
        }
      }

      int maxFaxPages = -1;
      // Follows the scan branch, using the fax cost model.
      if (trackFaxing && creditAndBalance.isRestricted()) {
        if (isZeroStopEnabled(creditAndBalance)) {
          maxFaxPages = getFaxPageLimit(accountId, userBalance);
          logger.debug("Setting fax limits on user '{}': {} pages", _loggedInUsername, maxFaxPages);
        }
        if (maxFaxPages == 0) {
          notEnoughCreditForFaxing = true;
          logger.debug("Not enough credit for Faxing: {}", availableCredit);
        }
      }

      // no transaction when none of the native functions can be used
      if (notEnoughCreditForCopying && notEnoughCreditForScanning && notEnoughCreditForFaxing) {
        logger.debug("Not enough credit for all native functions: {}", availableCredit);
        return null;
      }

      // Invoicing defaults to on: a null or true session flag both give true, and only an explicit
      // false gives false. The comment and flag are copied into the transaction, so later
      // setComment calls do not change it.
      TxnWrapperImpl newTxn = createTxn(
          accountId,
          creditAndBalance,
          new TxnLimitsImpl(maxCopyColorPages, maxCopyGrayScalePages, maxScanPages, maxFaxPages, maxPrintColorPages, maxPrintGrayScalePages),
          !Boolean.FALSE.equals(getInvoiced()),
          getComment());
      // The new transaction replaces the current one and is appended to the recent list, where
      // clearLogin or the next startTxn will close it.
      _recentTxns.add(newTxn);
      _currentTxn = newTxn;
      return newTxn;
    }



    /**
     * Reads the job-limits device setting, which defaults to on, and combines it with the
     * restricted flag, so an unrestricted user never gets zero-stop limits even with the setting
     * on.
     */
    boolean isZeroStopEnabled(AvailableCreditAndBalance creditAndBalance) {
      boolean zeroStopEnabled = getDeviceConfig("ext-device.fuji_xerox_aip.login.job-limits", true);
      boolean zeroStop = creditAndBalance.isRestricted() && zeroStopEnabled;
      logger.debug("Zero Stop: {}, Enabled: {}", zeroStop, zeroStopEnabled);
      return zeroStop;
    }



    /**
     * Builds the wrapper for the currently logged-in user; the unrestricted flag and balance come
     * from the credit lookup, and the limits are the ones startTxn computed.
     */
    TxnWrapperImpl createTxn(@Nullable Long accountId, AvailableCreditAndBalance creditAndBalance, TxnLimits userLimits, boolean invoiced, @Nullable String comment) {
      return new TxnWrapperImpl(_loggedInUsername, accountId, creditAndBalance.isUnrestricted(), creditAndBalance.getBalance(), userLimits, invoiced, comment);
    }



    /**
     * Requires a fax cost model for this device and user, otherwise it throws
     * NullPointerException. The higher of the normal and volume per-page costs is used, e.g. 0.10
     * and 0.08 give 0.10, so limits rest on the dearer rate.
     */
    private double getFaxPageCost(@Nullable Long accountId) {
      PerPageCostModel m = getExtDevAPI().getJobCostModel(_deviceId, _loggedInUsername, accountId, JobType.FAX);
      Preconditions.checkNotNull(m, "Cannot calculate page cost for device %s - FAX not tracked", _deviceId);
      return Math.max(m.getCostPerPage(), m.getVolumeCostPerPage());
    }



    /**
     * Same as the fax cost, but for the scan job type.
     */
    private double getScanPageCost(@Nullable Long accountId) {
      PerPageCostModel m = getExtDevAPI().getJobCostModel(_deviceId, _loggedInUsername, accountId, JobType.SCAN);
      Preconditions.checkNotNull(m, "Cannot calculate page cost for device %s - SCAN not tracked", _deviceId);
      return Math.max(m.getCostPerPage(), m.getVolumeCostPerPage());
    }



    /** cost of a single page of the configured limit reference paper size and duplex setting */
    private double getCopierLimitReferenceCost(@Nullable Long accountId, boolean grayScale) {
      // The reference paper size and duplex setting are read from device config on every call;
      // duplex defaults to false when unset.
      PaperSizeEnum limitRefPaperSize = PaperSizeEnum.findMatchingSize(getDeviceConfig("ext-device.fuji_xerox_aip.limit-reference.paper-size"));
      boolean limitRefDuplex = getDeviceConfig("ext-device.fuji_xerox_aip.limit-reference.duplex", false);
      logger.debug("Limit reference paper size is: '{}', duplex: {}", limitRefPaperSize, limitRefDuplex);
      return getExtDevAPI().calculatePageCost(_deviceId, _loggedInUsername, accountId, limitRefPaperSize, grayScale, limitRefDuplex);
    }



    /**
     * Asks the integration API about the logged-in user on each call, so a change in copy
     * permission applies from the next startTxn.
     */
    @Override
    public synchronized boolean allowCopying() {
      return FujiXeroxManagerImpl.this.getExtDevAPI().allowCopying(_deviceId, _loggedInUsername);
    }



    @Override
    public synchronized boolean allowColorCopying() {
      return FujiXeroxManagerImpl.this.getExtDevAPI().allowColorCopying(_deviceId, _loggedInUsername);
    }



    /**
     * A zero or negative page cost gives 999999 pages here, where the scan and fax limits give -1;
     * otherwise the balance is divided by the cost and truncated, e.g. 1.25 at 0.10 per page gives
     * 12 pages.
     */
    int getCopyPageLimit(@Nullable Long accountId, double balance, boolean grayScale) {
      int maxPages = 999999;
      double pageCost = getCopierLimitReferenceCost(accountId, grayScale);
      if (pageCost > 0) {
        maxPages = (int) (balance / pageCost);
      }
      return maxPages;
    }



    /**
     * A zero or negative scan cost leaves -1; otherwise the balance divided by the cost is
     * truncated toward zero, e.g. 0.95 at 0.20 per page gives 4.
     */
    int getScanPageLimit(@Nullable Long accountId, double userBalance) {
      int maxPages = -1;
      double pageCost = getScanPageCost(accountId);
      if (pageCost > 0) {
        maxPages = (int) (userBalance / pageCost);
      }
      return maxPages;
    }



    /**
     * The same calculation as getScanPageLimit, but with the fax cost: a free fax leaves -1, and a
     * positive cost truncates balance divided by cost.
     */
    int getFaxPageLimit(@Nullable Long accountId, double userBalance) {
      int maxPages = -1;
      double pageCost = getFaxPageCost(accountId);
      if (pageCost > 0) {
        maxPages = (int) (userBalance / pageCost);
      }
      return maxPages;
    }



    @Override
    public List <? extends TxnWrapper> getRecentTxns() {
      // Returns a snapshot copy, so callers can iterate while startTxn adds or removes entries in
      // the live list.
      return Lists.newArrayList(_recentTxns);
    }



    /**
     * This getter and the next two stay enabled unless the setting is N, in any case; an unset or
     * empty value, or any other text, keeps the option shown.
     */
    @Override
    public boolean isShowReleaseOnLogin() {
      return !"N".equalsIgnoreCase(getDeviceConfig("ext-device.fuji_xerox_aip.login.show-release"));
    }



    @Override
    public boolean isShowCostOnRelease() {
      return !"N".equalsIgnoreCase(getDeviceConfig("ext-device.fuji_xerox_aip.release.show-cost"));
    }



    @Override
    public boolean isShowReleaseAll() {
      return !"N".equalsIgnoreCase(getDeviceConfig("system.allow-release-all"));
    }



    /**
     * Both busy checks return a fixed false, so this session never reports a busy state.
     */
    @Override
    public boolean isShowBusyOnRelease() {
      return false;
    }



    @Override
    public boolean isBusyPrinting() {
      return false;
    }



    @Override
    @Nullable
    public Double getDeviceGenerationNumber() {
      // Returns null when the setting is empty or not a parseable number, e.g. "2.5" gives 2.5 and
      // "x" gives null.
      final String val = getDeviceConfig("ext-device.fuji_xerox_aip.device-platform-generation");
      if (StringUtils.isNotEmpty(val)) {
        return Doubles.tryParse(val);
      }

      return null;
    }



    /**
     * Null after login until the first successful startTxn, and after clearLogin; a startTxn that
     * returns null leaves the previous value in place.
     */
    @Override
    public synchronized TxnWrapper getCurrentTxn() {
      return _currentTxn;
    }



    /**
     * The stored value is returned as is and may be null or empty; the key goes through the
     * namespace check in getDeviceConfig.
     */
    @Override
    public String getAccountsInitialTab() {
      return getDeviceConfig("ext-device.fuji_xerox_aip.accounts.initial-tab");
    }

  }



  @Override
  public ExtDeviceIntegrationAPI getExtDevAPI() {
    return _extDeviceIntegrationAPI;
  }



  /**
   * Must be set before getDeviceSession or any session method runs, since validation, service
   * lookups and every session query go through this API.
   */
  public void setExtDeviceIntegrationAPI(ExtDeviceIntegrationAPI extDeviceIntegrationAPI) {
    _extDeviceIntegrationAPI = extDeviceIntegrationAPI;
  }



  public CreditUtilities getCreditUtilities() {
    return _creditUtilities;
  }



  public void setCreditUtilities(CreditUtilities creditUtilities) {
    _creditUtilities = creditUtilities;
  }



  /**
   * Resolves the service by name on every call; the cast throws ClassCastException if the named
   * service has another type.
   */
  protected ExtDeviceManager getExtDeviceManager() {
    return (ExtDeviceManager) _extDeviceIntegrationAPI.getService("extDeviceManager");
  }



  /**
   * Supplies the transaction in which createDeviceSession looks up and validates the device; like
   * the manager lookup, it is resolved by name on each call.
   */
  protected TransactionHelper getTransactionHelper() {
    return (TransactionHelper) _extDeviceIntegrationAPI.getService("transactionHelper");
  }
}
