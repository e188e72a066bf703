/*
 * Static helpers for the Toshiba device code: converting XML dates, picking an account id from
 * selection options, comparing dotted version strings, and turning SOAP or connection failures
 * into a device error state. The three handle methods follow one pattern. Each logs the failure,
 * sets an error through ExtDeviceAPI, then marks the device as not connected with a retry note.
 * isConnectionError tells whether a WebServiceException is a transport-level failure.
 * configureOutboundSoapPort gives a SOAP port its endpoint address and timeouts.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import biz.brarorex.pcng.util.ApplicationException;

import com.papercut.server.lang.ext.device.AccountSelectionOptions;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.SharedAccount;
import com.papercut.server.lang.helper.WsClientSslConfig;
import com.sun.xml.ws.client.ClientTransportException;

import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.WebServiceException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import jp.co.toshibatec.e_studio.outputmanagementservice.EBridgeServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ToshibaUtils {
    private static final Logger logger = LoggerFactory.getLogger(ToshibaUtils.class);

    private ToshibaUtils() {
        // Utility class.
    }

    public static Date xmlGregorianCalendarToDate(XMLGregorianCalendar greg) {
        GregorianCalendar calendar = greg.toGregorianCalendar();
        return calendar.getTime();
    }

    /**
     * The auto-charged shared account wins over the default one. Null options, or options with
     * neither account set, return null rather than an id.
     */
    public static Long getDefaultSelectedAccount(AccountSelectionOptions accSelOpts) {
        SharedAccount acct = null;

        if (accSelOpts != null) {
            if (accSelOpts.getAutoChargedSharedAccount() != null) {
                acct = accSelOpts.getAutoChargedSharedAccount();
            } else if (accSelOpts.getDefaultSharedAccount() != null) {
                acct = accSelOpts.getDefaultSharedAccount();
            }
        }

        return acct == null ? null : Long.valueOf(acct.getAccountId());
    }

    /**
     * Compares dotted numeric versions part by part and returns -1, 0 or 1. For example, 1.2.10
     * against 1.2.9 skips the equal 1 and 2, then compares 10 with 9 as integers and returns 1, so
     * the parts are not ordered as text.
     */
    public static int versionCompare(String str1, String str2) {
        String[] components1 = str1.split("\\.");
        String[] components2 = str2.split("\\.");
        int i = 0;
        while (i < components1.length && i < components2.length && components1[i].equals(components2[i])) {
            i++;
        }
        if (i < components1.length && i < components2.length) {
            // A part that is not an integer makes Integer.valueOf throw NumberFormatException.
            int diff = Integer.valueOf(components1[i]).compareTo(Integer.valueOf(components2[i]));
            return Integer.signum(diff);
        } else {
            // Reached when one version is a prefix of the other, and the longer one counts as
            // greater, so 1.2 against 1.2.0 returns -1 and equal strings return 0.
            return Integer.signum(components1.length - components2.length);
        }
    }

    /**
     * When the direct cause is an EBridgeServiceException, that cause is unwrapped, so the
     * device's own text is matched and logged instead of the wrapper's.
     */
    public static void handleEBridgeServiceException(final Exception e, final long deviceId, final ExtDeviceAPI api) {
        Exception bridgeException = e;
        try {
            if (e.getCause() instanceof EBridgeServiceException) {
                bridgeException = (EBridgeServiceException) e.getCause();
            }
            String message = bridgeException.getMessage();

            // Known fragments of the device's text are replaced with advice for the administrator.
            // Any other text reaches the error state unchanged.
            if (message.contains("Invalid user name") || message.contains("User does not have the rights")) {
                message = "Device's Administrator username and/or password are invalid.";
            } else if (message.contains("User is operating another service")) {
                message = "Issue configuring the copier. Will try again in 60 seconds. " +
                        "If this persists, restart the device and reconfigure.";
            }

            logger.error("SOAP error: {}", bridgeException.getMessage(), bridgeException);
            api.setDeviceErrorState(deviceId, message);
            api.updateDeviceStatus(deviceId, false, "Error occurred, retrying to connect.");
        } catch (Exception e2) {
            // An Exception raised while reporting is only logged and not rethrown, so the caller
            // carries on.
            logger.error("Error updating device status. {}", e2.getMessage(), e2);
        }
    }

    public static void handleConnectionException(final Exception e, final long deviceId, final ExtDeviceAPI api) {
        try {
            String message = e.getMessage();
            // Timeout and refusal texts from the socket error are mapped to hints. The log line
            // keeps only the original message, without a stack trace.
            if (message.contains("Connection timed out") || message.contains("Read timed out")) {
                message = "Timed out connecting to device. Is the device offline or the IP address correct?";
            } else if (message.contains("Connection refused")) {
                message = "The device refused the connection. Check that the ODCA setting in TopAccess is correct.";
            }

            logger.error("Connection error: {}", e.getMessage());
            api.setDeviceErrorState(deviceId, message);
            api.updateDeviceStatus(deviceId, false, "Error occurred, retrying to connect.");
        } catch (Exception e2) {
            logger.error("Error updating device status. {}", e2.getMessage(), e2);
        }
    }

    public static void handleThrowable(final Throwable e, final long deviceId, final ExtDeviceAPI api) {
        try {
            logger.error("Encountered error: {}", e.getMessage(), e);
            // The Throwable itself is passed rather than a text, so ExtDeviceAPI decides how it is
            // shown.
            api.setDeviceErrorState(deviceId, e);
            api.updateDeviceStatus(deviceId, false, "Error occurred, retrying to connect.");
        } catch (Exception e2) {
            logger.error("Error updating device status. {}", e2.getMessage(), e2);
        }
    }

    /**
     * Based on Exception type determine if this is a connection error.
     */
    public static boolean isConnectionError(final WebServiceException wsException) {
        Throwable cause = wsException.getCause();
        // A ClientTransportException counts by its own type. Otherwise only the direct cause is
        // checked, so a timeout wrapped two levels deep returns false.
        return wsException instanceof ClientTransportException
                || cause instanceof SocketTimeoutException
                || cause instanceof ConnectException;
    }

    public static void configureOutboundSoapPort(final BindingProvider port, final URI uri) {
        try {
            WsClientSslConfig.configureNoTrustAndHostnameChecks(port);
            logger.debug("Configured SOAP client to trust all device certificates and ignore hostname verification");
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            logger.error("Error configuring SOAP client SSL trust and hostname verification parameters", e);
            // If SSL setup fails, the method throws here, and the address and timeouts below are
            // never set on the port.
            throw new ApplicationException(e);
        }
        Map<String, Object> requestContext = port.getRequestContext();

        requestContext.put("jakarta.xml.ws.service.endpoint.address", uri.toString());
        // Both timeouts are in milliseconds: 10,000 to connect and 30,000 for a request.
        requestContext.put("com.sun.xml.ws.connect.timeout", 1000 * 10);
        requestContext.put("com.sun.xml.ws.request.timeout", 1000 * 30);
    }
}
