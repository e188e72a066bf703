/*
 * Tracks one HP device's logged-in user session and its escrow transactions, and turns costs and
 * escrow amounts into scaled whole numbers for the device. userLoggedIn builds an immutable
 * session, and selectAccount replaces it. newJob reads that session, begins an escrow transaction
 * through the integration API and records it by job id, and also by user name or shared account
 * when the account is limited. jobComplete or cancelJob then settles that transaction and drops it
 * from all three maps. Session and map access synchronizes on the instance, while job-complete
 * ACKs go out on a daemon thread and are kept meanwhile in a comma-separated device config value
 * under a class-wide lock, so handlePendingAcks can resend them later.
 */
package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceFunction;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.AccountSelectionOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.EscrowTransactionDetails;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.JobDetails;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.JobType;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.SharedAccount;
import biz.brarorex.pcng.ext.device.hp.HPServiceManager.DeviceService;
import biz.brarorex.pcng.ext.device.hp.HPServiceManager.DeviceService.DeviceUserSession;
import biz.brarorex.pcng.ext.device.hp.HPServiceManager.StatusCallback;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.concurrent.Runnables;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.xml.ws.WebServiceException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HPServiceImpl implements DeviceService {

      private static final Log logger = LogFactory.getLog(HPServiceImpl.class);

      /**
       * Formats the status timestamp in medium date and time styles in English; FastDateFormat is
       * thread-safe, so one static instance serves every device.
       */
      private static final FastDateFormat MEDIUM_DATE_TIME_FORMAT = FastDateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.MEDIUM, null, Locale.ENGLISH);
      
      /**
       * Static, so one lock serializes the read-modify-write of the pending-ACK config value
       * across every instance in the JVM, not just per device.
       */
      private static final Object PENDING_ACKS_LOCK = new Object();
      
      /**
       * Pause of 10 seconds between failed ACK attempts in ackWithRetryForever.
       */
      private static final int ACK_RETRY_WAIT_MS = 10000;

      private final ExtDeviceIntegrationAPI _extDevIntApi;

      private final SoapOutbound _soapOutbound;

      private final long _deviceId;

      @GuardedBy("this")
      private final StatusCallback _statusCallback;

      /**
       * Open escrow transactions keyed by device job id, restricted or not; its size is the
       * active-job count shown by updateStatus.
       */
      private final Map<String, EscrowTransactionDetails> _jobTxns = new HashMap<String, EscrowTransactionDetails>();

      /**
       * Restricted personal-account transactions keyed by user name, consulted by newJob to refuse
       * a second concurrent one for the same user.
       */
      private final Map<String, EscrowTransactionDetails> _userNameTxns = new HashMap<String, EscrowTransactionDetails>();

      /**
       * Restricted shared-account transactions keyed by account id, consulted by newJob in the
       * same way as the user-name map.
       */
      private final Map<Long, EscrowTransactionDetails> _accountIdTxns = new HashMap<Long, EscrowTransactionDetails>();

      /**
       * Replaced as a whole and never changed in place, since DeviceUserSessionImpl is immutable,
       * so a caller always gets one consistent snapshot.
       */
      @GuardedBy("this")
      private DeviceUserSession _deviceUserSession;

      HPServiceImpl(ExtDeviceIntegrationAPI extDevIntApi,
            SoapOutbound soapOutbound, long deviceId, String debugName,
            StatusCallback statusCallback) {
            _extDevIntApi = extDevIntApi;
            _soapOutbound = soapOutbound;
            _deviceId = deviceId;
            _statusCallback = statusCallback;

            Locale userLocale = getUserLocale(extDevIntApi, deviceId);
            // Starts with no user and with account selection required, so newJob and the cost
            // methods refuse work with no-account-selected until a login and a selection have
            // replaced this session.
            _deviceUserSession = new DeviceUserSessionImpl(null, userLocale, true, null);
      }

      /**
       * Determines the user locale to use.
       */
      protected static Locale getUserLocale(ExtDeviceIntegrationAPI extDevIntApi,
            Long deviceId) {
            Locale userLocale = null;
            // A null or non-positive id skips the config lookup and falls back to the JVM default
            // locale.
            if (deviceId != null && deviceId > 0) {
                  /*
                   * By default use the default system locale, but allow an
                   * override for specific devices
                   */
                  String override = extDevIntApi.getDeviceConfig(deviceId,
                        "ext-device.hp.locale-override");
                  if (StringUtils.isNotBlank(override)) {
                        // The override is used as the language part only, so a value such as de
                        // gives German with no country.
                        userLocale = new Locale(override);
                  }
            }
            if (userLocale == null) {
                  userLocale = Locale.getDefault();
            }
            return userLocale;
      }

      /**
       * {@inheritDoc}
       */
      public synchronized DeviceUserSession getDeviceUserSession() {
            return _deviceUserSession;
      }

      /**
       * {@inheritDoc}
       */
      public synchronized void updateStatus() {
            StringBuilder msg = new StringBuilder();
            // The device counts as in use while at least one job transaction is open.
            boolean inUse = _jobTxns.size() > 0;

            Date now = new Date();
            msg.
                  append(
                        Messages.getString(getClass(), "last-inbound")).
                  append(" ").
                  append(MEDIUM_DATE_TIME_FORMAT.format(now));
            msg.append(", ");

            msg.
                  append(
                        Messages.getString(getClass(), "active-jobs")).
                  append(": ").
                  append(_jobTxns.size());

            // The message is the localized last-inbound label and the current time, then the
            // localized active-jobs label and the open job count.
            _statusCallback.updateExternalStatus(msg.toString(), inUse);
      }

      /**
       * Read a configuration value for the current {@link #_deviceId}.
       *
       * @param key the key.
       * @return the value, or {@code null} if never set.
       */
      private String getDeviceConfig(String key) {
            String value = _extDevIntApi.getDeviceConfig(_deviceId,
                  key);
            return value;
      }


      /**
       * Read a boolean configuration value for the current {@link #_deviceId}.
       *
       * @param key the key.
       * @return the value, or {@code false} if not set, or set with any value
       *       not starting with {@code Y} ignoring case.
       */
      private boolean getDeviceConfigBoolean(String key) {
            String value = _extDevIntApi.getDeviceConfig(_deviceId,
                  key);
            // Only the first character counts, so yes or Y give true, while no, true or an unset
            // key give false.
            return value != null && value.toUpperCase().startsWith("Y");
      }

      /**
       * {@inheritDoc}
       */
      public void jobComplete(final String messageId, String jobId,
            List<JobDetails> jobDetails) throws SetupException {
            synchronized (this) {
                  // Unknown job ids are only logged, so a repeated completion for the same job
                  // does nothing but still sends an ACK below.
                  EscrowTransactionDetails txn = _jobTxns.get(jobId);
                  if (txn != null) {
                        _extDevIntApi.completeEscrowTransaction(
                              txn.getEscrowTransactionId(), -1, "", true, jobDetails);

                        // values().remove deletes by value, because the user-name or account key
                        // is not known here; each call removes at most one matching entry, and a
                        // map without the transaction is left unchanged.
                        _jobTxns.values().remove(txn);
                        _userNameTxns.values().remove(txn);
                        _accountIdTxns.values().remove(txn);
                  }
                  else {
                        logger.debug("unknown job: " + jobId);
                  }
            }
            
            /*
             * Send back an ACK, or remember the ACK until the device is
             * available to be sent to again 
             */
            Runnables.startInDaemonThread("hpfs-ack-" + messageId, new Runnable() {
                  @Override
                  public void run() {
                        // The ACK runs outside the synchronized block, so retries never hold the
                        // device lock; it is stored as pending before the first attempt, so a
                        // restart mid-retry leaves it in device config, and it is cleared only
                        // after a successful send.
                        addPendingAck(messageId);
                        ackWithRetryForever(messageId);
                        clearPendingAck(messageId);
                  }
            });
      }

      @Override
      public void handlePendingAcks() throws SetupException {
            // Each id is cleared just after its own ACK succeeds; if ack throws, the loop stops
            // and that id plus any not yet reached stay stored for a later call.
            for (String messageId : getPendingAcks()) {
                  _soapOutbound.ack("/jobaccounting", messageId);
                  clearPendingAck(messageId); // only if no exception yet
            }
      }
      
      /**
       * Loops until one ACK call returns without throwing, sleeping ACK_RETRY_WAIT_MS after each
       * failure, with no limit on attempts.
       */
      private void ackWithRetryForever(String messageId) {
            boolean success = false;
            int attempt = 0;
            while (!success) {
                  attempt++;
                  // The first attempt is not logged, so each of these debug lines marks a retry.
                  if (logger.isDebugEnabled() && attempt > 1) {
                        logger.debug("[HP FutureSmart] ACK attempt " + attempt + " for " + messageId);
                  }
                  
                  try {
                        _soapOutbound.ack("/jobaccounting", messageId);
                        success = true;
                  }
                  catch (Throwable t) {
                        // A socket timeout wrapped in a WebServiceException inside a
                        // SetupException is the expected failure while the device is unreachable,
                        // so it goes to debug; any other failure is logged as an error with its
                        // stack trace.
                        if (t instanceof SetupException &&
                              t.getCause() instanceof WebServiceException &&
                              t.getCause().getCause() instanceof SocketTimeoutException) {
                              logger.debug("[HP FutureSmart] timeout trying to ACK message " + messageId);
                        }
                        else {
                              logger.error("[HP FutureSmart] error trying to ACK message " + messageId + ": " + t.getMessage(), t);
                        }

                        try {
                              Thread.sleep(ACK_RETRY_WAIT_MS);
                        }
                        catch (InterruptedException e) {
                              // Restores the thread's interrupt status rather than discarding it.
                              Thread.currentThread().interrupt();
                        }
                  }
            }
      }

      @GuardedBy("PENDING_ACKS_LOCK")
      private Set<String> getPendingAcks() {
            String acksString = getDeviceConfig("ext-device.hp.acks.pending");
            // A null value becomes an empty string that split turns into no tokens, so an unset
            // key gives an empty, mutable set; adjacent commas yield no empty ids and duplicate
            // ids collapse.
            Set<String> ackSet = Sets.newHashSet(StringUtils.split(StringUtils.defaultString(acksString), ","));
            return ackSet;
      }
      
      @GuardedBy("PENDING_ACKS_LOCK")
      private void setPendingAcks(Set<String> acks) {
            // The set's iteration order is arbitrary, so the order of ids in the stored value
            // carries no meaning.
            String acksString = StringUtils.join(acks, ",");
            _extDevIntApi.setDeviceConfig(_deviceId, "ext-device.hp.acks.pending", acksString);
      }

      private void addPendingAck(String messageId) {
            // The whole read, change and write of the config value happens under the static lock,
            // so two ACK threads adding or clearing at once cannot overwrite each other's change.
            synchronized (PENDING_ACKS_LOCK) {
                  Set<String> acks = getPendingAcks();
                  acks.add(messageId);
                  setPendingAcks(acks);
                  logger.debug("[HP FutureSmart] stored new pending ACK for " + messageId +
                        ", total to ACK: " + acks.size());
            }
      }

      private void clearPendingAck(String messageId) {
            synchronized (PENDING_ACKS_LOCK) {
                  Set<String> acks = getPendingAcks();
                  // Clearing an id that is not stored still rewrites the same value unchanged.
                  acks.remove(messageId);
                  setPendingAcks(acks);
                  logger.debug("[HP FutureSmart] cleared pending ACK: " + messageId +
                        ", remaining to ACK: " + acks.size());
            }
      }
      
      /**
       * {@inheritDoc}
       */
      public synchronized void cancelJob(String jobId) {
            // Mirrors jobComplete but cancels the escrow hold instead of completing it, and sends
            // no ACK.
            EscrowTransactionDetails txn = _jobTxns.get(jobId);
            if (txn != null) {
                  _extDevIntApi.cancelEscrowTransaction(txn.getEscrowTransactionId());

                  _jobTxns.values().remove(txn);
                  _userNameTxns.values().remove(txn);
                  _accountIdTxns.values().remove(txn);
            }
            else {
                  logger.debug("unknown job: " + jobId);
            }
      }

      /**
       * {@inheritDoc}
       */
      public synchronized boolean allowColor() {
            // Color permission is judged for whoever the integration API reports as logged in on
            // this device, not for the stored session's user name.
            String username = _extDevIntApi.getLoggedInUsername(_deviceId);
            return _extDevIntApi.allowColorCopying(_deviceId, username);
      }

      /**
       * {@inheritDoc}
       */
      public synchronized void userLoggedIn(String username) {
            AccountSelectionOptions aso = _extDevIntApi.
                  getUserAccountSelectionOptions(username);

            SharedAccount autoChargeSharedAccount = aso.
                  getAutoChargeToSharedAccount();

            Long selectedSharedAccountId;
            boolean accountSelectionRequired;

            // Three outcomes: an auto-charge shared account is preselected; a user whose only
            // option is the personal account needs no selection; anyone else must pick, so
            // personal charging plus choosing from a list falls into the last case.
            if (autoChargeSharedAccount != null) {
                  selectedSharedAccountId = autoChargeSharedAccount.
                        getAccountId();
                  accountSelectionRequired = false;
            }
            else if (aso.isChargePersonal() &&
                  !aso.isChargeSharedAccountFromList() &&
                  !aso.isChargeSharedAccountWithCode()) {
                  /*
                   * the user has only the personal account to charge to.
                   */
                  selectedSharedAccountId = null;
                  accountSelectionRequired = false;
            }
            else {
                  /*
                   * the user has accounts to choose from, so require selection.
                   */
                  selectedSharedAccountId = null;
                  accountSelectionRequired = true;
            }

            // The locale is read again at each login, so a changed override takes effect from the
            // next login.
            Locale userLocale = getUserLocale(_extDevIntApi, _deviceId);

            DeviceUserSession session = new DeviceUserSessionImpl(username,
                  userLocale, accountSelectionRequired, selectedSharedAccountId);

            logger.debug("[HP FutureSmart] Created device user session "
                  + session);

            // The new session drops any account chosen earlier through selectAccount.
            _deviceUserSession = session;
      }

      /**
       * {@inheritDoc}
       */
      public synchronized void selectAccount(Long accountId) {
            DeviceUserSession oldSession = _deviceUserSession;
            // Keeps user name and locale and marks selection as done; a null id means the personal
            // account, and if no login came first the null user name of the initial session is
            // carried over.
            DeviceUserSession newSession = new DeviceUserSessionImpl(oldSession.
                  getUsername(), oldSession.getUserLocale(), false, accountId);

            if (logger.isDebugEnabled()) {
                  if (accountId == null) {
                        logger.debug("[HP FutureSmart] Selecting personal account");
                  }
                  else {
                        logger.debug("[HP FutureSmart] Selecting account #"
                              + accountId);
                  }
            }

            _deviceUserSession = newSession;
      }

      /**
       * {@inheritDoc}
       */
      public synchronized long newJob(JobType jobType, String jobUsername,
            String jobId) throws ServiceException {
            // The user is taken from the integration API rather than the session; jobUsername
            // plays no part in the checks or the transaction.
            String username = _extDevIntApi.getLoggedInUsername(_deviceId);
            if (username == null) {
                  throw new ServiceException(Messages.getString(getClass(), "not-logged-in"));
            }

            // Returns -1 without starting any transaction when the device lacks the function for
            // the job type; a job type not listed here passes without a check.
            switch (jobType) {
            case COPY:
                  if (!_extDevIntApi.getDeviceFunctions(_deviceId).
                        contains(ExtDeviceFunction.COPIER)) {
                        return -1;
                  }
                  break;
            case SCAN:
                  if (!_extDevIntApi.getDeviceFunctions(_deviceId).
                        contains(ExtDeviceFunction.SCANNER)) {
                        return -1;
                  }
                  break;
            case FAX:
                  if (!_extDevIntApi.getDeviceFunctions(_deviceId).
                        contains(ExtDeviceFunction.FAX)) {
                        return -1;
                  }
                  break;
            }

            DeviceUserSession session = getDeviceUserSession();
            // Checked before beginEscrowTransaction, so a refused job leaves no transaction
            // behind.
            if (session.isAccountSelectionRequired()) {
                  throw new ServiceException("no-account-selected",
                        Messages.getString(getClass(), "no-account-selected.msg"));
            }
            Long sharedAccountId = session.getSelectedSharedAccountId();

            EscrowTransactionDetails txn = _extDevIntApi.
                  beginEscrowTransaction(_deviceId, username, sharedAccountId);

            // A negative escrow amount means the account is not limited, so such a job is tracked
            // only by job id and never blocks another.
            boolean accountIsRestricted = txn.getEscrowAmount() >= 0;

            /*
             * Check if the on-the-fly limits (as indicated by an escrow amount
             * >= 0) prohibit multiple transactions. Escrow transactions for a
             * user are stored in a map, but the user might log in to one device
             * and start several jobs. The first escrow transaction must be
             * completed or cancelled, before a new one can be started.
             */
            if (accountIsRestricted) {
                  if (sharedAccountId == null) {
                        if (_userNameTxns.get(username) != null) {
                              // The just-begun transaction is cancelled before throwing, so the
                              // refused job leaves no escrow hold behind.
                              _extDevIntApi.cancelEscrowTransaction(txn.getEscrowTransactionId());
                              throw new ServiceException("restricted-multiple-txns", 
                            		  Messages.getString(getClass(), "restricted-multiple-txns.msg"));
                        }

                        /* add to map for tracking concurrent txns, unless multiple txns are allowed */
                        if (!getDeviceConfigBoolean("ext-device.hp.restricted.multiple-txns")) {
                              // With the multiple-txns setting on, nothing is stored here, so the
                              // check above never trips for this user.
                              _userNameTxns.put(username, txn);
                        }
                  }
                  else {
                        // Same rule per shared account, so two users charging one restricted
                        // shared account on this device also block each other.
                        if (_accountIdTxns.get(sharedAccountId) != null) {
                              _extDevIntApi.cancelEscrowTransaction(txn.getEscrowTransactionId());
                              throw new ServiceException("restricted-multiple-txns", 
                            		  Messages.getString(getClass(), "restricted-multiple-txns.msg"));
                        }
                        
                        /* add to map for tracking concurrent txns, unless multiple txns are allowed */
                        if (!getDeviceConfigBoolean("ext-device.hp.restricted.multiple-txns")) {
                              _accountIdTxns.put(sharedAccountId, txn);
                        }
                  }
            }

            // Every accepted transaction is tracked by job id so jobComplete and cancelJob can
            // find it; a repeated job id replaces the earlier entry.
            _jobTxns.put(jobId, txn);
            
            /* Scale the cost by the currency coefficient */
            int decimals = _extDevIntApi.getCurrencySettings().getCostSettingDecimals();
            BigDecimal escrowAmount = BigDecimal.valueOf(txn.getEscrowAmount());
            // Example: an escrow of 12.5 with 2 cost decimals gives 12.5 × 100 = 1250, and
            // longValue drops any remaining fraction, so 12.345 gives 1234.
            BigDecimal escrowAmountScaled = escrowAmount.multiply(
                  new BigDecimal(10).pow(decimals));

            return escrowAmountScaled.longValue();
      }

      /**
       * {@inheritDoc}
       */
      public long calculateCopyPageCost(@Nullable PaperSizeEnum paperSize,
            boolean grayscale) throws ServiceException {
            String username = _extDevIntApi.getLoggedInUsername(_deviceId);
            if (username == null) {
                  throw new ServiceException(Messages.getString(getClass(), "not-logged-in"));
            }

            // The session is read once, so the selection check and the account id passed below
            // come from the same snapshot even though this method is not synchronized.
            DeviceUserSession session = getDeviceUserSession();
            if (session.isAccountSelectionRequired()) {
                  throw new ServiceException("no-account-selected",
                        Messages.getString(getClass(), "no-account-selected.msg"));
            }

            // Only an exact Y in either case enables duplex here, unlike getDeviceConfigBoolean,
            // which accepts any value starting with Y.
            boolean duplex = "Y".equalsIgnoreCase(_extDevIntApi.getDeviceConfig(
                  _deviceId, "ext-device.hp.limit-reference.duplex"));
            
            /* Default to A4 if the device sent no paper size */
            BigDecimal cost = BigDecimal.valueOf(_extDevIntApi.calculatePageCost(_deviceId, username,
                  session.getSelectedSharedAccountId(),
                  (paperSize == null ? PaperSizeEnum.A4 : paperSize), grayscale,
                  duplex));
            
            /* Scale the cost by the currency coefficient */
            int decimals = _extDevIntApi.getCurrencySettings().getCostSettingDecimals();
            // Scaled as in newJob, so a page cost of 0.15 with 2 decimals returns 15.
            BigDecimal costScaled = cost.multiply(
                  new BigDecimal(10).pow(decimals));

            return costScaled.longValue();
      }

      /**
       * {@inheritDoc}
       */
      public long calculateJobCost(JobDetails jobDetails) throws ServiceException {
            String username = _extDevIntApi.getLoggedInUsername(_deviceId);
            if (username == null) {
                  throw new ServiceException(Messages.getString(getClass(), "not-logged-in"));
            }

            DeviceUserSession session = getDeviceUserSession();
            if (session.isAccountSelectionRequired()) {
                  throw new ServiceException("no-account-selected",
                        Messages.getString(getClass(), "no-account-selected.msg"));
            }

            // The single job goes into a one-element list for the list-based cost call, charged to
            // the session's shared account or, when that is null, the personal account.
            BigDecimal cost = BigDecimal.valueOf(_extDevIntApi.calculateJobCost(_deviceId, username,
                  session.getSelectedSharedAccountId(),
                  Lists.newArrayList(jobDetails)));
            
            /* Scale the cost by the currency coefficient */
            int decimals = _extDevIntApi.getCurrencySettings().getCostSettingDecimals();
            BigDecimal costScaled = cost.multiply(new BigDecimal(10).pow(decimals));
            
            return costScaled.longValue();
      }

      /**
       * Immutable session value; every login or account choice builds a new instance, which lets
       * getDeviceUserSession hand it out without copying.
       */
      private static class DeviceUserSessionImpl implements DeviceUserSession {

            @Nullable
            private final String _username;

            private final Locale _userLocale;

            private final boolean _isAccountSelectionRequired;

            @Nullable
            private final Long _selectedSharedAccountId;

            public DeviceUserSessionImpl(@Nullable String username,
                  Locale userLocale, boolean accountSelectionRequired,
                  @Nullable Long selectedSharedAccountId) {
                  _username = username;
                  _userLocale = userLocale;
                  _isAccountSelectionRequired = accountSelectionRequired;
                  _selectedSharedAccountId = selectedSharedAccountId;
            }

            @CheckForNull
            public String getUsername() {
                  return _username;
            }

            public Locale getUserLocale() {
                  return _userLocale;
            }

            public boolean isAccountSelectionRequired() {
                  return _isAccountSelectionRequired;
            }

            @CheckForNull
            public Long getSelectedSharedAccountId() {
                  return _selectedSharedAccountId;
            }

            /**
             * Used by the debug log in userLoggedIn to show every session field.
             */
            @Override
            public String toString() {
                  return ObjectUtils.createToStringBuilder(this).
                        append("username", _username).
                        append("userLocale", _userLocale).
                        append("isAccountSelectionRequired",
                              _isAccountSelectionRequired).
                        append("selectedSharedAccountId",
                              _selectedSharedAccountId).
                        toString();
            }
      }

}
