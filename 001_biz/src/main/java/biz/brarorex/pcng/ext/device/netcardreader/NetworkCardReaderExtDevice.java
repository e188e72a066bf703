/*
 * Runs one network card reader as an external device. execute loops until a stop is requested: it
 * builds a reader helper from the configured mode, host and port, polls its status and copies it
 * onto the device status. On an error it tears the helper down and retries after ten seconds. Card
 * reads come back through authenticate, which checks the card with the device API and tells the
 * helper the login outcome. deviceConfigurationChanged and requestStop stop the current helper.
 * The isConfigUpdated flag lets a configuration change restart the loop at once, without the retry
 * delay.
 */
package biz.brarorex.pcng.ext.device.netcardreader;

import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Formatter;

import com.google.common.base.Strings;
import com.papercut.server.lang.ext.device.CardIDAuthResponse;
import com.papercut.server.lang.ext.device.ExtDevice;
import com.papercut.server.lang.ext.device.ExtDeviceStopRequestedException;
import com.papercut.server.lang.ext.device.GeneralAuthStatus;
import com.papercut.server.lang.ext.device.NetworkCardReaderConnectionMode;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each device its own instance, so host, port and helper are never shared
 * between devices.
 */
@Component
@Scope("prototype")
public class NetworkCardReaderExtDevice extends ExtDevice {

    private static final Logger logger = LoggerFactory.getLogger(NetworkCardReaderExtDevice.class);

    /**
     * These are volatile so values written by deviceConfigurationChanged or requestStop are seen
     * by the execute loop even when those calls come from another thread.
     */
    private volatile String _hostName = "";
    private volatile int _port;
    private volatile NetworkCardReaderHelperAsync _readerHelper;
    private volatile NetworkCardReaderConnectionMode connectionMode;
    private volatile boolean isConfigUpdated;

    private NetworkCardReaderHelperAsyncBuilder readerHelperBuilder;

    @Override
    public void deviceConfigurationChanged() {
        logger.debug("Device configuration changed for: {}", getFullDeviceName());
        // Configuration is re-read before the old helper stops; a blank hostname throws here and
        // the running helper is left in place.
        readAndVerifyConfiguration();
        stopReaderHelper();
        interruptSleep();
        // Set last, so listenForCardReads and the wait loop exit and execute starts a new pass
        // without sleeping.
        isConfigUpdated = true;
    }

    @Override
    public void execute() {
        while (!isStopRequested()) {
            try {
                // Cleared at the start of every pass, so only a change made during this pass cuts
                // it short.
                isConfigUpdated = false;
                getDeviceAPI().clearDeviceErrorState(getDeviceId());
                getDeviceAPI()
                        .updateDeviceStatus(getDeviceId(), false, "Trying to connect ...");
                listenForCardReads();
            } catch (ExtDeviceStopRequestedException sre) {
                logger.debug(
                        "ExtDeviceStopRequestedException occurred during main loop, "
                                + "ignoring as this is expected when stop/restart occurs", sre);
            } catch (Throwable ioe) {
                handleErrorFromReaderHelper(ioe);
            } finally {
                // Runs on every exit path, so the next pass always builds a fresh helper.
                stopReaderHelper();
            }

            // A configuration change skips the ten second back-off and reconnects at once.
            if (!isStopRequested() && !isConfigUpdated) {
                sleep(10000);
            }
        }
    }

    private void listenForCardReads() {
        while (!isStopRequested() && !isConfigUpdated) {
            // stopReaderHelper nulls the field, so a helper is built only after a stop or on the
            // first pass.
            if (_readerHelper == null) {
                initCardReaderHelper();
            }

            // Polls every three seconds until connected; the status is read again on each pass
            // because the helper updates it from its own thread.
            while (!isStopRequested() && !isConfigUpdated && _readerHelper != null
                    && !_readerHelper.getStatus().isConnected()) {
                waitThenCheckReaderHelperConnection(3000);
            }

            // Once connected, the loop rechecks every ten seconds; a drop in connection sends it
            // back to the three second wait.
            if (!isStopRequested() && !isConfigUpdated && _readerHelper != null
                    && _readerHelper.getStatus().isConnected()) {
                sleep(10000);
            }
        }
    }

    /**
     * Synchronized with stopReaderHelper, so build-and-start and stop-and-null never interleave on
     * _readerHelper.
     */
    private synchronized void initCardReaderHelper() {
        logger.debug("Starting Card reader thread for Fast Release (Network Card Reader) device({})",
                getDeviceId());
        // this::authenticate becomes the helper's CardReaderListener; its boolean result is
        // dropped by cardRead's void signature.
        _readerHelper = readerHelperBuilder
                .build(connectionMode, _hostName, _port, this::authenticate);
        _readerHelper.start();
    }

    private void waitThenCheckReaderHelperConnection(long waitTime) {
        // Copied locally because requestStop or a configuration change can null the field between
        // checks.
        NetworkCardReaderHelperAsync readerHelper = _readerHelper;
        if (readerHelper == null) {
            return;
        }
        CardReaderStatus status = readerHelper.getStatus();
        // The helper's message, such as "Cannot receive heartbeat from Network card reader",
        // becomes the device status shown to users.
        if (!Strings.isNullOrEmpty(status.getErrorMessage())) {
            getDeviceAPI()
                    .updateDeviceStatus(getDeviceId(), false, status.getErrorMessage());
        }

        if (status.getException() != null) {
            logger.error(
                    "Card Reader thread for Fast Release (Network Card Reader) device({}) "
                            + "encountered an error", getDeviceId(), status.getException());
            getDeviceAPI().setDeviceErrorState(getDeviceId(), status.getException());
        }

        sleep(waitTime);

        // Re-read after the sleep, since the helper may have been stopped or replaced meanwhile.
        readerHelper = _readerHelper;
        if (readerHelper != null && readerHelper.getStatus().isConnected()) {
            logger.debug("Successfully reconnected to Fast Release (Network Card Reader) device({})",
                    getDeviceId());
            // Runs on the first check that finds the helper connected, since the caller's wait
            // loop then exits; it clears errors set while connecting.
            getDeviceAPI().clearDeviceErrorState(getDeviceId());
            getDeviceAPI()
                    .updateDeviceStatus(getDeviceId(), false,
                            "Awaiting user login.\nType: " + readerHelper
                                    .getReaderName()
                                    .orElse("Undetected"));
        }
    }

    private boolean authenticate(String cardNo) {
        NetworkCardReaderHelperAsync readerHelper = _readerHelper;
        // Card reads arriving after a stop are not authenticated.
        if (isStopRequested() || readerHelper == null) {
            logger.error("Card reader processed after reader has been stopped");
            return false;
        }

        // The empty third argument means no extra credential is sent with the card number.
        CardIDAuthResponse authResp = getDeviceAPI()
                .authenticateUserWithCard(getDeviceId(), cardNo, "");
        boolean loginSuccess = authResp.getStatus() == GeneralAuthStatus.SUCCESS;

        if (loginSuccess) {
            logger.debug("Successful login to device({}) by: {}", getDeviceId(),
                    authResp.getUserName());
            getDeviceAPI().updateDeviceStatus(
                    getDeviceId(), true, getUserLoginMessage(authResp,
                            readerHelper
                                    .getReaderName()
                                    .orElse("Undetected")));

            // Negative counts are clamped to zero: -1 gives 0, which selects loginNoJobsAvailable.
            int released = Math.max(0, authResp.getAutoReleasedJobs());
            try {
                if (released > 0) {
                    readerHelper.loginSuccessful(released);
                } else {
                    readerHelper.loginNoJobsAvailable();
                }
            } catch (IOException ioe) {
                // A failed notification is reported, but the login itself still counts as
                // successful.
                handleErrorFromReaderHelper(ioe);
            }
        } else {
            logger.error("Unsuccessful login attempt to device({}) by: {}", getDeviceId(),
                    authResp.getUserName());
            try {
                readerHelper.loginFailed();
            } catch (IOException ioe) {
                handleErrorFromReaderHelper(ioe);
            }
            // A one second pause follows each rejected card before this call returns.
            sleep(1000);
        }

        return loginSuccess;
    }

    @Override
    public void readAndVerifyConfiguration() {
        _hostName = getDeviceAPI().getDeviceConfig(getDeviceId(), "system.hostname");
        if (StringUtils.isBlank(_hostName)) {
            throw new ApplicationException(
                    "Device '" + getFullDeviceName() + "' hostname not specified. ");
        }

        // A blank port means 7778. A non-numeric port throws, and a negative one parses here but
        // is rejected by the builder in socket mode.
        String s = getDeviceAPI().getDeviceConfig(getDeviceId(), "system.port");
        if (StringUtils.isNotBlank(s)) {
            try {
                _port = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                throw new ApplicationException("Invalid port number.");
            }
        } else {
            _port = 7778;
        }

        String connTypeName = getDeviceAPI().getDeviceConfig(getDeviceId(),
                "ext-device.net-card-reader.connection-mode");

        // Only the two recognised modes are kept; a missing or unknown value falls back to
        // GENERIC, which the builder serves with a socket helper.
        if (NetworkCardReaderConnectionMode.getEnum(connTypeName) == NetworkCardReaderConnectionMode.RFIDEAS_241){
            connectionMode = NetworkCardReaderConnectionMode.RFIDEAS_241;
        }
        else if (NetworkCardReaderConnectionMode.getEnum(connTypeName) == NetworkCardReaderConnectionMode.ELATEC_TCP3){
          connectionMode = NetworkCardReaderConnectionMode.ELATEC_TCP3;
        }
        else
          connectionMode = NetworkCardReaderConnectionMode.GENERIC;
    }

    /**
     * Only the helper is stopped here; the execute loop ends through its own isStopRequested
     * checks.
     */
    public void requestStop(boolean isBeingDeleted) {
        logger.debug("Stopping device({})", getDeviceId());
        stopReaderHelper();
    }

    /**
     * Synchronized and null-checked, so calls from requestStop, a configuration change and
     * execute's finally block can overlap without stopping a helper twice.
     */
    private synchronized void stopReaderHelper() {
        if (_readerHelper != null) {
            _readerHelper.stop();
            _readerHelper = null;
        }
    }

    /**
     * The last-login user is the same user and the time is now, e.g. "User 'alice' has logged in.
     * 2 jobs released.\nType: Elatec TCP3 (Client Mode)\nLast login: alice at " followed by the
     * formatted time.
     */
    private String getUserLoginMessage(CardIDAuthResponse authResp, String readerType) {
        int released = Math.max(0, authResp.getAutoReleasedJobs());
        String lastLoginUser = authResp.getUserName();
        long lastLoginTime = System.currentTimeMillis();

        return "User '" + authResp.getUserName() + "' has logged in. " + released
                + " jobs released.\nType: " + readerType + "\nLast login: " + lastLoginUser +
                " at "
                + Formatter.formatStandardDateTime(new Date(lastLoginTime), Locale.getDefault());
    }

    private void handleErrorFromReaderHelper(Throwable err) {
        // Errors during a stop or reconfiguration are expected and only logged at debug, so they
        // do not leave the device in an error state.
        if (!isStopRequested() && !isConfigUpdated) {
            try {
                getDeviceAPI().setDeviceErrorState(getDeviceId(), err);
                getDeviceAPI().updateDeviceStatus(getDeviceId(), false,
                        "Error occurred, retrying to connect.");
            } catch (Exception updateException) {
                logger.error("Error updating device status. {}", updateException.getMessage(),
                        updateException);
            }
        } else {
            logger.debug("Error after stop requested: {}", err.getMessage(), err);
        }
    }

    /**
     * Must be injected before execute runs; initCardReaderHelper dereferences it without a check.
     */
    @Autowired
    public void setReaderHelperBuilder(NetworkCardReaderHelperAsyncBuilder readerHelperBuilder) {
        this.readerHelperBuilder = readerHelperBuilder;
    }
}
