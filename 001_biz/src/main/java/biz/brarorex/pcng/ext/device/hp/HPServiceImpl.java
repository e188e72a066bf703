/*
 * Tracks the jobs run on one HP device against escrow transactions opened through
 * ExtDeviceIntegrationAPI, and keeps the current user session that decides which account those
 * jobs are charged to. userLoggedIn and selectAccount build the session. newJob reads it to begin
 * a transaction and records that transaction by job id, and also by user or shared account when
 * the account is restricted. jobComplete or cancelJob later closes the transaction and drops it
 * from each map. Completion also ACKs the SOAP message on a daemon thread, keeping the message id
 * in device config while that ACK loop runs so handlePendingAcks can resend it.
 */
package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceUtils;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.concurrent.Runnables;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.Device;
import com.papercut.server.lang.ext.device.EscrowTransactionDetails;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.ext.device.JobDetails;
import com.papercut.server.lang.ext.device.JobType;
import com.papercut.server.lang.ext.device.SharedAccount;

import jakarta.xml.ws.WebServiceException;

import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HPServiceImpl implements HPServiceManager.DeviceService {
    private static final Logger logger = LoggerFactory.getLogger(HPServiceImpl.class);

    /**
     * A shared formatter for the last-inbound time in updateStatus; the null time zone means the
     * JVM default zone, and English fixes the wording of month names.
     */
    private static final FastDateFormat MEDIUM_DATE_TIME_FORMAT = FastDateFormat
            .getDateTimeInstance(FastDateFormat.MEDIUM, FastDateFormat.MEDIUM, null, Locale.ENGLISH);

    /**
     * Static, so one lock is shared by every device instance. The pending ACK list lives in device
     * config, and each update is a read-modify-write that must not interleave with another
     * thread's update.
     */
    private static final Object PENDING_ACKS_LOCK = new Object();
    private static final int ACK_RETRY_WAIT_MS = 10000; // 10 seconds (randomized)

    // static configuration
    private final ExtDeviceIntegrationAPI _extDevIntApi;
    /**
     * Sends ACKs under the /jobaccounting path, both from the per-message daemon threads and from
     * handlePendingAcks.
     */
    private final SoapOutbound _soapOutbound;
    private final long _deviceId;

    // dynamic info for status
    @GuardedBy("this")
    private final HPServiceManager.StatusCallback _statusCallback;

    // monitor/troubleshooting detail
    private final Map<String, Long> _knownUnAckedJobs = Maps.newLinkedHashMap();

    // runtime job data
    private final Map<String, EscrowTransactionDetails> _jobTxns = Maps.newHashMap();

    /**
     * Restricted personal-account transactions keyed by username, so that newJob can refuse a
     * second concurrent one for the same user.
     */
    private final Map<String, EscrowTransactionDetails> _userNameTxns = Maps.newHashMap();
    /**
     * Restricted shared-account transactions keyed by account id, used by newJob in the same way
     * as the username map.
     */
    private final Map<Long, EscrowTransactionDetails> _accountIdTxns = Maps.newHashMap();

    /**
     * Replaced, never mutated: each change builds a new immutable DeviceUserSessionImpl, so a
     * caller holding the old reference still sees one consistent snapshot.
     */
    @GuardedBy("this")
    private DeviceUserSession _deviceUserSession;

    /**
     * Starts with an anonymous session that requires account selection, so newJob and the cost
     * methods refuse to proceed until userLoggedIn or selectAccount clears that flag.
     */
    HPServiceImpl(ExtDeviceIntegrationAPI extDevIntApi, SoapOutbound soapOutbound, long deviceId, String debugName,
            HPServiceManager.StatusCallback statusCallback) {
        _extDevIntApi = extDevIntApi;
        _soapOutbound = soapOutbound;
        _deviceId = deviceId;
        _statusCallback = statusCallback;
        Locale userLocale = getUserLocale(extDevIntApi, deviceId);
        _deviceUserSession = new DeviceUserSessionImpl(null, userLocale, true, null);
    }

    /**
     * Uses the device's locale-override setting when the device id is valid and the value is not
     * blank, and otherwise the JVM default. The whole override string becomes the language, so
     * "fr" gives French with no country.
     */
    protected static Locale getUserLocale(ExtDeviceIntegrationAPI extDevIntApi, Long deviceId) {
        Locale userLocale = null;
        if (Device.isValidDeviceId(deviceId)) {
            String override = extDevIntApi.getDeviceConfig(deviceId, "ext-device.hp.locale-override");
            if (StringUtils.isNotBlank(override)) {
                userLocale = new Locale(override);
            }
        }
        if (userLocale == null) {
            userLocale = Locale.getDefault();
        }
        return userLocale;
    }

    @Override
    public synchronized HPServiceManager.DeviceService.DeviceUserSession getDeviceUserSession() {
        return _deviceUserSession;
    }

    /**
     * Reports the moment of this call as the last inbound time, plus the number of open job
     * transactions; for example, two open jobs give a count of 2 with inUse true, and none gives
     * inUse false.
     */
    @Override
    public synchronized void updateStatus() {
        StringBuilder msg = new StringBuilder();
        boolean inUse = (!_jobTxns.isEmpty());
        Date now = new Date();
        msg.append(Messages.getString(getClass(), "last-inbound")).append(" ")
                .append(MEDIUM_DATE_TIME_FORMAT.format(now));
        msg.append(", ");
        msg.append(Messages.getString(getClass(), "active-jobs")).append(": ").append(_jobTxns.size());
        _statusCallback.updateExternalStatus(msg.toString(), inUse);
    }

    private String getDeviceConfig(String key) {
        return _extDevIntApi.getDeviceConfig(_deviceId, key);
    }

    /**
     * Closes the job's escrow transaction with the reported details and removes it from all three
     * transaction maps; an unknown job id is only logged. The ACK below is sent either way.
     */
    @Override
    public void jobComplete(final String messageId, final String jobId, List<JobDetails> jobDetails) {
        synchronized (this) {
            EscrowTransactionDetails txn = _jobTxns.get(jobId);
            if (txn != null) {
                _extDevIntApi.completeEscrowTransaction(txn.getEscrowTransactionId(), -1, "", true, jobDetails);
                // Removal is by value because the username and account maps use other keys; a map
                // that never held this transaction is left unchanged.
                _jobTxns.values().remove(txn);
                _userNameTxns.values().remove(txn);
                _accountIdTxns.values().remove(txn);
            } else {
                logger.debug("unknown job: {}", jobId);
            }
        }

        // ACK as soon as we reasonably can, but register that we need to ACK in
        // the meantime, in case it fails and needs retrying later.
        Runnables.startInDaemonThread("hpfs-ack-" + messageId, () -> {
            // Stored in device config before the first attempt, so if the process stops mid-retry
            // the id is still there for handlePendingAcks.
            addPendingAck(messageId);
            ackWithRetry(messageId);
            synchronized (this) {
                // The job stops counting as un-ACKed once the retry loop ends, whether it
                // succeeded or gave up, so itLooksLikeWeMissedAnAck no longer sees it.
                _knownUnAckedJobs.remove(jobId);
            }
            // Cleared after the loop ends, again whether or not the ACK got through.
            clearPendingAck(messageId);
        });
    }

    /**
     * Resends each stored message id once and clears each id as soon as its ACK returns. If an ACK
     * throws, the loop stops, and that id and any not yet reached stay stored for the next call.
     */
    @Override
    public void handlePendingAcks() throws SetupException {
        for (String messageId : getPendingAcks()) {
            _soapOutbound.ack("/jobaccounting", messageId);
            clearPendingAck(messageId);
        }
    }

    /**
     * Retries the ACK with a wait of 10 to 10.5 seconds until it succeeds, the configured timeout
     * has passed, or the thread is interrupted. The jitter is drawn once per call, so every wait
     * within one call is equal, while separate ACK threads spread out.
     */
    private void ackWithRetry(String messageId) {
        boolean success = false;
        boolean timeout = false;
        int attempt = 1;
        int randomJitter = new Random().nextInt(500);
        int timeoutAfterMins = getAckAttemptsTimeout();
        Stopwatch sw = Stopwatch.createStarted();

        while (!success && !timeout) {
            // Logs on attempts 2, 12, 22 and so on, which keeps the debug log to one line per ten
            // failures.
            if (attempt % 10 == 2) {
                logger.debug("[HP FutureSmart] ACK attempt {} for {}", attempt, messageId);
            }
            try {
                _soapOutbound.ack("/jobaccounting", messageId);
                success = true;
            } catch (Throwable t) {
                attempt++;

                // if configuration changes while we're waiting, pick it up
                // at least once per day for retries
                if (sw.elapsed(TimeUnit.MINUTES) % (60 * 24) == 0) {
                    timeoutAfterMins = getAckAttemptsTimeout();
                }

                // Checked only after a failure, so with the default of 1440 the first failure at
                // or past 24 hours ends the loop.
                timeout = (sw.elapsed(TimeUnit.MINUTES) >= timeoutAfterMins);

                // Matches a socket timeout wrapped as a WebServiceException inside a
                // SetupException; that case is logged at debug, and every other failure is logged
                // at error with its stack trace.
                if (t instanceof SetupException && t.getCause() instanceof WebServiceException
                        && t.getCause().getCause() instanceof SocketTimeoutException) {
                    // don't fill the log yelling about this one.
                    logger.debug("[HP FutureSmart] timeout trying to ACK message {}", messageId);
                } else {
                    logger.error("[HP FutureSmart] error trying to ACK message {}: {}", messageId, t.getMessage(), t);
                }

                if (!timeout) {
                    try {
                        Thread.sleep(HPServiceImpl.ACK_RETRY_WAIT_MS + randomJitter);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and stops retrying.
                        Thread.currentThread().interrupt();
                        timeout = true;
                    }
                }
            }
        }

        if (timeout) {
            logger.debug("[HP FutureSmart] aborting ACK attempts for {}, {} attempts over {} minutes", messageId,
                    attempt, sw.elapsed(TimeUnit.MINUTES));
        }
    }

    /**
     * Reads ext-device.hp.acks.timeout-mins. A negative setting is returned unchanged and makes
     * ackWithRetry stop at its first failure, because any elapsed minutes are at least that value.
     */
    private int getAckAttemptsTimeout() {
        // Default to 1 day.
        int timeoutAfterMins = ExtDeviceUtils.getDeviceConfigInt(this._extDevIntApi, this._deviceId,
                "ext-device.hp.acks.timeout-mins", 60 * 24);

        // A timeout of 0 means no timeout.
        if (timeoutAfterMins == 0) {
            // Integer.MAX_VALUE minutes is over four thousand years, so ackWithRetry keeps going
            // until it succeeds or is interrupted.
            timeoutAfterMins = Integer.MAX_VALUE;
        }
        return timeoutAfterMins;
    }

    /**
     * Parses the comma-separated id list into a new mutable set. Commons-lang split drops empty
     * tokens, so ",a,,b" yields a and b, and duplicate ids collapse into one.
     */
    @GuardedBy("PENDING_ACKS_LOCK")
    private Set<String> getPendingAcks() {
        String acksString = getDeviceConfig("ext-device.hp.acks.pending");
        return Sets.newHashSet(StringUtils.split(acksString, ","));
    }

    /**
     * Overwrites the whole stored list, so callers read, change and write it inside
     * PENDING_ACKS_LOCK; otherwise an id added by another thread could be lost.
     */
    @GuardedBy("PENDING_ACKS_LOCK")
    private void setPendingAcks(Set<String> acks) {
        String acksString = StringUtils.join(acks, ",");
        _extDevIntApi.setDeviceConfig(_deviceId, "ext-device.hp.acks.pending", acksString);
    }

    private void addPendingAck(String messageId) {
        // Store the message id so that it can be ACKed later if needed.
        synchronized (PENDING_ACKS_LOCK) {
            Set<String> acks = getPendingAcks();
            acks.add(messageId);
            setPendingAcks(acks);
            logger.debug("[HP FutureSmart] stored new pending ACK for {}, total to ACK: {}", messageId, acks.size());
        }
    }

    /**
     * Removing an id that is not stored still rewrites the list, unchanged.
     */
    private void clearPendingAck(String messageId) {
        // Make sure we don't bother ACKing it at the next shot.
        synchronized (PENDING_ACKS_LOCK) {
            Set<String> acks = getPendingAcks();
            acks.remove(messageId);
            setPendingAcks(acks);
            logger.debug("[HP FutureSmart] cleared pending ACK: {}, remaining to ACK: {}", messageId, acks.size());
        }
    }

    /**
     * Cancels the escrow transaction instead of completing it, then drops it from all three maps
     * as jobComplete does; no ACK is sent here.
     */
    @Override
    public synchronized void cancelJob(String jobId) {
        EscrowTransactionDetails txn = _jobTxns.get(jobId);
        if (txn != null) {
            _extDevIntApi.cancelEscrowTransaction(txn.getEscrowTransactionId());
            _jobTxns.values().remove(txn);
            _userNameTxns.values().remove(txn);
            _accountIdTxns.values().remove(txn);
        } else {
            logger.debug("unknown job: {}", jobId);
        }
    }

    @Override
    public synchronized boolean allowColor() {
        String username = _extDevIntApi.getLoggedInUsername(_deviceId);
        return _extDevIntApi.allowColorCopying(_deviceId, username);
    }

    /**
     * Builds the session from the user's account options. An auto-charged shared account is
     * preselected. Personal-only access selects the personal account with a null id. Any other mix
     * leaves selection required, so jobs are refused until selectAccount is called.
     */
    @Override
    public synchronized void userLoggedIn(final String username) {
        AccountSelectionOptions aso = _extDevIntApi.getUserAccountSelectionOptions(username, _deviceId);

        Long selectedSharedAccountId;
        boolean accountSelectionRequired;
        SharedAccount autoChargeSharedAccount = aso.getAutoChargedSharedAccount();
        if (autoChargeSharedAccount != null) {
            selectedSharedAccountId = autoChargeSharedAccount.getAccountId();
            accountSelectionRequired = false;
        } else if (aso.isPersonalAccountAllowed() && !aso.isSharedAccountFromListAllowed()
                && !aso.isSharedAccountWithCodeAllowed()) {
            selectedSharedAccountId = null;
            accountSelectionRequired = false;
        } else {
            selectedSharedAccountId = null;
            accountSelectionRequired = true;
        }
        // Re-read at each login so that a changed override takes effect without registering the
        // device again.
        Locale userLocale = getUserLocale(_extDevIntApi, _deviceId);
        DeviceUserSession session = new DeviceUserSessionImpl(username, userLocale, accountSelectionRequired,
                selectedSharedAccountId);
        logger.debug("[HP FutureSmart] Created device user session {}", session);
        _deviceUserSession = session;
    }

    @Override
    public synchronized void userLoggedOut() {
        // Resets to the same anonymous, selection-required session that the constructor builds.
        logger.debug("[HP FutureSmart] Invalidating user session {}", _deviceUserSession);
        Locale userLocale = getUserLocale(_extDevIntApi, _deviceId);
        _deviceUserSession = new DeviceUserSessionImpl(null, userLocale, true, null);
    }

    @Override
    public synchronized void selectAccount(final Long accountId) {
        DeviceUserSession oldSession = _deviceUserSession;
        DeviceUserSession newSession = new DeviceUserSessionImpl(oldSession.getUsername(), oldSession.getUserLocale(),
                false, accountId);

        if (accountId == null) {
            logger.debug("[HP FutureSmart] Selecting personal account");
        } else {
            logger.debug("[HP FutureSmart] Selecting account #{}", accountId);
        }

        _deviceUserSession = newSession;
    }

    @Override
    public synchronized long newJob(JobType jobType, String jobUsername, String jobId) throws ServiceException {
        // track jobs until ACKed, so that a missed ACK can be detected.
        _knownUnAckedJobs.put(jobId, System.currentTimeMillis());

        String username = _extDevIntApi.getLoggedInUsername(_deviceId);
        if (username == null) {
            throw new ServiceException(Messages.getString(getClass(), "not-logged-in"));
        }

        // check configured device functions
        switch (jobType) {
            // print is never blocked here.
            case COPY:
                // Returns -1 without opening a transaction when the copier function is not
                // enabled; SCAN and FAX are gated the same way, and other job types pass straight
                // through.
                if (!_extDevIntApi.getDeviceFunctions(_deviceId).contains(ExtDeviceFunction.COPIER)) {
                    return -1;
                }
                break;
            case SCAN:
                if (!_extDevIntApi.getDeviceFunctions(_deviceId).contains(ExtDeviceFunction.SCANNER)) {
                    return -1;
                }
                break;
            case FAX:
                if (!_extDevIntApi.getDeviceFunctions(_deviceId).contains(ExtDeviceFunction.FAX)) {
                    return -1;
                }
                break;
        }

        DeviceUserSession session = getDeviceUserSession();
        if (session.isAccountSelectionRequired()) {
            throw new ServiceException("no-account-selected", Messages.getString(getClass(), "no-account-selected.msg"));
        }
        // A null id here means the personal account, because selection is no longer required at
        // this point.
        Long sharedAccountId = session.getSelectedSharedAccountId();

        EscrowTransactionDetails txn = _extDevIntApi.beginEscrowTransaction(_deviceId, username, sharedAccountId);
        // A non-negative escrow amount marks the account as restricted; only restricted
        // transactions are also recorded per user or per shared account.
        boolean accountIsRestricted = (txn.getEscrowAmount() >= 0);
        if (accountIsRestricted) {
            if (sharedAccountId == null) {
                // With ext-device.hp.restricted.multiple-txns on (the default), a second
                // restricted personal job for a user who already has one open is refused. The
                // transaction just begun is cancelled before throwing, so nothing is left open.
                if ((_userNameTxns.get(username) != null) && ExtDeviceUtils.getDeviceConfigBoolean(_extDevIntApi,
                        _deviceId, "ext-device.hp.restricted.multiple-txns", true)) {
                    _extDevIntApi.cancelEscrowTransaction(txn.getEscrowTransactionId());
                    throw new ServiceException("restricted-multiple-txns",
                            Messages.getString(getClass(), "restricted-multiple-txns.msg"));
                }
                _userNameTxns.put(username, txn);
            } else {
                // The same rule keyed by shared account id, so two users charging one restricted
                // shared account also conflict.
                if ((_accountIdTxns.get(sharedAccountId) != null) && ExtDeviceUtils.getDeviceConfigBoolean(
                        _extDevIntApi, _deviceId, "ext-device.hp.restricted.multiple-txns", true)) {
                    _extDevIntApi.cancelEscrowTransaction(txn.getEscrowTransactionId());
                    throw new ServiceException("restricted-multiple-txns",
                            Messages.getString(getClass(), "restricted-multiple-txns.msg"));
                }
                _accountIdTxns.put(sharedAccountId, txn);
            }
        }

        // Recorded for every accepted job, restricted or not, so that jobComplete and cancelJob
        // can find it.
        _jobTxns.put(jobId, txn);

        // scale the escrow amount to the smallest monetary unit
        int decimals = _extDevIntApi.getCurrencySettings().getCostSettingDecimals();
        // Multiplies by 10 to the power of decimals and truncates toward zero; with 2 decimals an
        // escrow of 4 becomes 400, and a negative amount such as -1 becomes -100.
        BigDecimal escrowAmount = BigDecimal.valueOf(txn.getEscrowAmount());
        BigDecimal escrowAmountScaled = escrowAmount.multiply(new BigDecimal(10).pow(decimals));
        return escrowAmountScaled.longValue();
    }

    @Override
    public long calculateCopyPageCost(@Nullable PaperSizeEnum paperSize, boolean grayscale) throws ServiceException {
        String username = _extDevIntApi.getLoggedInUsername(_deviceId);
        if (username == null) {
            throw new ServiceException(Messages.getString(getClass(), "not-logged-in"));
        }

        // The method itself is not synchronized; the session is read once through the synchronized
        // getter, so a session replaced mid-call does not affect this one.
        DeviceUserSession session = getDeviceUserSession();
        if (session.isAccountSelectionRequired()) {
            throw new ServiceException("no-account-selected", Messages.getString(getClass(), "no-account-selected.msg"));
        }
        boolean duplex = "Y"
                .equalsIgnoreCase(_extDevIntApi.getDeviceConfig(_deviceId, "ext-device.hp.limit-reference.duplex"));

        BigDecimal cost = BigDecimal.valueOf(_extDevIntApi.calculatePageCost(_deviceId, username,
                session.getSelectedSharedAccountId(), paperSize == null ? PaperSizeEnum.A4 : paperSize, grayscale,
                duplex));
        int decimals = _extDevIntApi.getCurrencySettings().getCostSettingDecimals();
        BigDecimal costScaled = cost.multiply(new BigDecimal(10).pow(decimals));
        return costScaled.longValue();
    }

    @Override
    public long calculateJobCost(JobDetails jobDetails) throws ServiceException {
        String username = _extDevIntApi.getLoggedInUsername(_deviceId);
        if (username == null) {
            throw new ServiceException(Messages.getString(getClass(), "not-logged-in"));
        }

        DeviceUserSession session = getDeviceUserSession();
        if (session.isAccountSelectionRequired()) {
            throw new ServiceException("no-account-selected", Messages.getString(getClass(), "no-account-selected.msg"));
        }

        BigDecimal cost = BigDecimal.valueOf(_extDevIntApi.calculateJobCost(_deviceId, username,
                session.getSelectedSharedAccountId(), Lists.newArrayList(jobDetails)));
        int decimals = _extDevIntApi.getCurrencySettings().getCostSettingDecimals();
        BigDecimal costScaled = cost.multiply(new BigDecimal(10).pow(decimals));
        return costScaled.longValue();
    }

    @Override
    public synchronized boolean itLooksLikeWeMissedAnAck() {
        Iterator<Long> jobTimes = _knownUnAckedJobs.values().iterator();
        if (jobTimes.hasNext()) {
            long oldestJobTime = jobTimes.next();
            long oldestJobAgeMins = (System.currentTimeMillis() - oldestJobTime) / 60000;
            int problematicJobAgeMins = ExtDeviceUtils.getDeviceConfigInt(_extDevIntApi, _deviceId,
                    "ext-device.hp.problematic-job-age-mins", 60);
            if (oldestJobAgeMins > problematicJobAgeMins) {
                logger.debug(
                        "[HP FutureSmart] oldest job is from {} = {} mins old, greater than problematic job age of {} mins.",
                        oldestJobTime, oldestJobAgeMins, problematicJobAgeMins);
                return true;
            }
        }
        return false;
    }

    /**
     * An immutable snapshot of who is logged in, their locale and their account choice; a null
     * username marks the anonymous session.
     */
    private static class DeviceUserSessionImpl implements DeviceUserSession {
        @Nullable
        private final String _username;
        private final Locale _userLocale;
        private final boolean _isAccountSelectionRequired;
        @Nullable
        private final Long _selectedSharedAccountId;

        public DeviceUserSessionImpl(@Nullable String username, Locale userLocale, boolean accountSelectionRequired,
                @Nullable Long selectedSharedAccountId) {
            _username = username;
            _userLocale = userLocale;
            _isAccountSelectionRequired = accountSelectionRequired;
            _selectedSharedAccountId = selectedSharedAccountId;
        }

        @Override
        @CheckForNull
        public String getUsername() {
            return _username;
        }

        @Override
        public Locale getUserLocale() {
            return _userLocale;
        }

        @Override
        public boolean isAccountSelectionRequired() {
            return _isAccountSelectionRequired;
        }

        @Override
        @CheckForNull
        public Long getSelectedSharedAccountId() {
            return _selectedSharedAccountId;
        }

        @Override
        public String toString() {
            return ObjectUtils.createToStringBuilder(this).append("username", _username)
                    .append("userLocale", _userLocale).append("isAccountSelectionRequired", _isAccountSelectionRequired)
                    .append("selectedSharedAccountId", _selectedSharedAccountId).toString();
        }
    }
}
