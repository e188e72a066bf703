/*
 * Connects to a network card reader over TCP, reads card numbers from it, authenticates each one
 * through the integration API, and reports the result both to the reader and as the device status.
 * execute keeps reconnecting every 10 seconds until a stop is requested. Once connected,
 * handleDeviceInternal reads in a loop with a 10 second timeout so it regularly rechecks the stop
 * flag and sends a keep-alive after 30 seconds of silence. Host and port come from
 * readAndVerifyConfiguration. deviceConfigurationChanged and requestStop close the shared _socket,
 * which makes a blocked connect or read in the loop fail.
 */
package biz.brarorex.pcng.ext.device.netcardreader;

import biz.brarorex.binrpc.common.IOUtils;
import biz.brarorex.pcng.ext.device.ExtDevice;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceStopRequestedException;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Formatter;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NetworkCardReaderExtDevice extends ExtDevice {
    private static final Log logger = LogFactory.getLog(NetworkCardReaderExtDevice.class);

    /**
     * Volatile so that values written by the configuration and stop calls are seen by the loop
     * running execute.
     */
    private volatile String _hostName = "";
    private volatile int _port;
    private volatile Socket _socket = null;

    public void deviceConfigurationChanged() {
        logger.debug("Device configuration changed for: " + getFullDeviceName());

        readAndVerifyConfiguration();
        // Closing the socket makes the blocked read fail, so the connection ends and the next
        // attempt in execute uses the host and port that were just read.
        IOUtils.closeQuietly(_socket);
        interruptSleep();
    }

    protected void execute() {
        while (!isStopRequested()) {
            try {
                getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, "Trying to connect ...");
                logger.debug("Connecting to card reader - " + _hostName + ":" + _port);
                // A new socket is created for each attempt and kept in the field so that
                // requestStop and deviceConfigurationChanged can close it.
                _socket = new Socket();
                _socket.connect(new InetSocketAddress(_hostName, _port), 10 * 1000);

                // The error state is cleared only after the connect succeeds, so a failed attempt
                // leaves the previous error visible.
                getDeviceIntegrationAPI().clearDeviceErrorState(getDeviceId());

                handleDeviceInternal();
            } catch (ExtDeviceStopRequestedException sre) {
                // Ignore! PCNG is stopping.
            } catch (Throwable ioe) {
                // Closing the socket on stop makes connect or read throw, so that case is only
                // logged at debug and not reported as a device error.
                if (isStopRequested()) {
                    logger.debug("Error after stop requested: " + ioe.getMessage(), ioe);
                } else {
                    // Reporting errors has its own catch so that a failure while updating the
                    // status cannot escape the retry loop.
                    try {
                        getDeviceIntegrationAPI().setDeviceErrorState(getDeviceId(), ioe);
                        getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false, "Error occurred, retrying to connect.");
                    } catch (Exception e2) {
                        logger.error("Error updating device status. " + e2.getMessage(), e2);
                    }
                }

            } finally {
                // Runs for every outcome, including a stop; the next pass of the loop creates a
                // new socket.
                IOUtils.closeQuietly(_socket);
            }

            // The wait is skipped once a stop is requested so that the loop exits without delay.
            if (!isStopRequested()) {
                sleep(10 * 1000);
            }
        }
    }

    private void handleDeviceInternal() throws IOException {
        InputStream is = _socket.getInputStream();
        // available() counts only the bytes that can be read without blocking, so this discards
        // data buffered before reader detection and never waits.
        while (is.available() > 0) {
            // Clear garbage from socket
            is.read();
        }

        ReaderHandler handler = ReaderHandler.detectReaderType(_socket);
        final int READ_TIMEOUT = 10 * 1000; // 10 seconds, important so loop does not block - so we can check isStop.
        // With the timeout, readCardNo throws SocketTimeoutException after 10 seconds of silence.
        // The catch below absorbs it, and the outer loop then rechecks the stop flag and the
        // keep-alive.
        _socket.setSoTimeout(READ_TIMEOUT);
        long lastCommunicationTime = System.currentTimeMillis();

        long lastLoginTime = 0;
        String lastLoginUser = "";

        while (!isStopRequested()) {
            getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), false,
                    "Awaiting user login.\nType: " + handler.getReaderName()
                            + (lastLoginTime > 0 ?
                     "\nLast login: " + lastLoginUser + " at " + Formatter.formatStandardDateTime(new Date(lastLoginTime), Locale.getDefault())
                     : ""));

            // Reads time out every 10 seconds, so an idle link passes this check on the first pass
            // after more than 30 seconds have gone by, which is within about 40 seconds.
            if (System.currentTimeMillis() - lastCommunicationTime > 30 * 1000) {
                logger.debug("Send keep alive");
                handler.sendKeepAlive();
                lastCommunicationTime = System.currentTimeMillis();
            }

            String cardNo;
            try {
                // A null result ends the inner loop, and the outer loop then refreshes the waiting
                // status.
                while ((cardNo = handler.readCardNo()) != null) {
                    // We have communication in or out
                    lastCommunicationTime = System.currentTimeMillis();

                    if (logger.isDebugEnabled()) {
                        // The hex form exposes non-printing characters in the card number, using
                        // the bytes of the default charset.
                        logger.debug("Read: " + cardNo + " Len: " + cardNo.length() + " Hex: " + new String(Hex.encodeHex(cardNo.getBytes())));
                    }
                    if (StringUtils.isBlank(cardNo)) {
                        sleep(1000);    // do not busy loop
                        continue;
                    }

                    // Cards are authenticated with an empty PIN.
                    ExtDeviceIntegrationAPI.CardIDAuthResponse authResp = getDeviceIntegrationAPI().authenticateUserWithCard(
                            getDeviceId(), cardNo, "");        // no pin here

                    if (authResp.getStatus() == ExtDeviceIntegrationAPI.CardIDAuthResponse.CardIDAuthStatus.SUCCESS) {
                        // Negative counts are clamped. For example, -1 becomes 0 and leads to
                        // loginNoJobsAvailable.
                        int released = Math.max(0, authResp.getAutoReleasedJobs());
                        lastLoginUser = authResp.getUserName();
                        lastLoginTime = System.currentTimeMillis();
                        getDeviceIntegrationAPI().updateDeviceStatus(getDeviceId(), true, "User '" + authResp.getUserName() + "' has logged in. " + released + " jobs released." +
                                "\nType: " + handler.getReaderName() +
                                "\nLast login: " + lastLoginUser + " at " + Formatter.formatStandardDateTime(new Date(lastLoginTime), Locale.getDefault()));
                        if (released > 0) {
                            handler.loginSuccess(released);
                        } else {
                            handler.loginNoJobsAvailable();
                        }
                    } else {
                        handler.loginFailed();
                        // Pauses before the next read so that repeated failed cards do not spin
                        // the loop.
                        sleep(1000);    // do not busy loop
                    }
                }
            } catch (SocketTimeoutException ste) {
                // ignore
            }
        }
    }

    @SuppressWarnings("Duplicates")
    protected void readAndVerifyConfiguration() {
        // The hostname is required; a blank value throws ApplicationException.
        _hostName = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), "system.hostname");
        if (StringUtils.isBlank(_hostName)) {
            throw new ApplicationException("Device '" + getFullDeviceName() + "' hostname not specified. ");
        }

        // The port is optional. A blank value gives 7778, while a value such as "abc" throws
        // ApplicationException.
        String s = getDeviceIntegrationAPI().getDeviceConfig(getDeviceId(), "system.port");
        if (StringUtils.isNotBlank(s)) {
            try {
                _port = Integer.parseInt(s);
            } catch (NumberFormatException nfe) {
                throw new ApplicationException("Invalid port number.");
            }
        } else {
            // set default port
            _port = 7778;
        }
    }

    public void requestStop(boolean isBeingDeleted) {
        // Closing the socket makes a blocked connect or read in execute fail, and execute then
        // skips error reporting if the stop flag is set.
        IOUtils.closeQuietly(_socket);
    }
}
