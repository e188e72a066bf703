/*
 * Answers the device's SOAP validation call for a user ID and an account ID. Each call first turns
 * the SOAP request and the underlying HTTP request into a ValidationRequest. It refuses if device
 * integration or this device is disabled, and otherwise hands the check to
 * XeroxManager.validateOffboxUserAndAccount. A valid result registers a login for the caller's
 * remote address and returns an empty authorized response; a failure clears that address's login
 * and returns a response that marks every supplied field invalid.
 */
package biz.brarorex.pcng.ext.device.xerox;

import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.xerox.webservices.office.validation._1.InterfaceVersion;
import com.xerox.webservices.office.validation._1.ValidationField;
import com.xerox.webservices.office.validation._1.ValidationFieldResponse;
import com.xerox.webservices.office.validation._1.ValidationFieldResponses;
import com.xerox.webservices.office.validation._1.XrxValidationPort;
import com.xerox.webservices.office.validation._1.XrxValidationRequest;
import com.xerox.webservices.office.validation._1.XrxValidationResponse;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implements the Xerox Offbox validation SOAP interface.
 * <p>
 * The device identifies itself with the <code>deviceId</code> request parameter.
 */
@Service
@WebService(endpointInterface = "com.xerox.webservices.office.validation._1.XrxValidationPort")
public class OffboxValidationSoapInbound implements XrxValidationPort {

    private static final Logger logger = LoggerFactory.getLogger(OffboxValidationSoapInbound.class);

    public static final String ENDPOINT_URI = "/device/xerox/soap";

    private WebServiceContext _wsContext;

    private final XeroxManager _xeroxManager;

    private final ExtDeviceAPI _extDeviceAPI;

    /**
     * Field names are matched exactly when parsing, but case-insensitively when masking in
     * ValidationRequest.toString.
     */
    private static final String FIELD_XRX_ACCTID = "XRX_ACCTID";
    private static final String FIELD_XRX_USERID = "XRX_USERID";

    @Resource
    public final void setWsContext(final WebServiceContext wsContext) {
        _wsContext = wsContext;
    }

    @Autowired
    public OffboxValidationSoapInbound(final XeroxManager xeroxManager,
            final ExtDeviceAPI extDeviceAPI) {
        _xeroxManager = xeroxManager;
        _extDeviceAPI = extDeviceAPI;
    }

    private HttpServletRequest getServletRequest() {
        final MessageContext msgCtx = _wsContext.getMessageContext();
        // This key is the value of MessageContext.SERVLET_REQUEST, and it yields the HTTP request
        // when the call arrives over a servlet transport.
        return (HttpServletRequest) msgCtx.get("jakarta.xml.ws.servlet.request");
    }

    @Override
    public XrxValidationResponse xrxValidation(XrxValidationRequest requestIn) {

        // The request is built before the enablement checks, so even a refusal can list the
        // supplied fields in its response.
        final ValidationRequest req = createValidationRequest(requestIn);

        if (logger.isDebugEnabled()) {
            // toString is only built when debug is on; it masks the account ID but shows the user
            // ID and the system fields as they were sent.
            logger.debug(req.toString());
        }

        if (!_extDeviceAPI.isDeviceIntegrationEnabled()) {
            logger.debug("Device integration not enabled, don't allow login.");
            return createFailResponse(req, "Device integration not enabled by the administrator.");
        }

        // When the deviceId parameter was missing or not a number, req.deviceId keeps its default
        // of 0, and that is the value checked here.
        if (!_extDeviceAPI.isDeviceEnabled(req.deviceId)) {
            logger.debug("Device not enabled, don't allow login.");
            return createFailResponse(req, "Device has been disabled by the administrator.");
        }
        final XeroxManager.XeroxValidationResponse authResp = _xeroxManager.validateOffboxUserAndAccount(req.deviceId,
                req.userId, req.accountId);

        if (authResp.isValid()) {
            // The login is keyed by the caller's remote address, which is "" if it could not be
            // read.
            _xeroxManager.registerDeviceLogin(req.deviceId, req.remoteAddress, authResp.getValidUserName());

            if (logger.isDebugEnabled()) {
                logger.debug("Xerox validation success on {} - User: {} Account: {}",
                        req.remoteAddress,
                        authResp.getValidUserName(),
                        authResp.getValidSharedAccountId());
            }
            return createSuccessResponse();

        } else {

            if (logger.isDebugEnabled()) {
                logger.debug("Xerox validation failed on {}: {}",
                        req.remoteAddress,
                        authResp.getErrorMessage());
            }
            // A failed attempt also drops any earlier login held for the same address.
            _xeroxManager.clearDeviceLogin(req.remoteAddress);
            return createFailResponse(req, authResp.getErrorMessage());
        }
    }

    /**
     * Builds a ValidationRequest from the incoming Xerox request and the HTTP request.
     */
    private ValidationRequest createValidationRequest(final XrxValidationRequest xrxRequest) {
        final ValidationRequest r = new ValidationRequest();

        final HttpServletRequest httpRequest = getServletRequest();
        try {
            // Any exception here leaves remoteAddress at its "" default.
            r.remoteAddress = StringUtils.trimToEmpty(httpRequest.getRemoteAddr());
        } catch (Exception e) {
        }

        try {
            // Long.parseLong throws NumberFormatException for null as well, so a missing parameter
            // takes this path and is logged with its raw value.
            r.deviceId = Long.parseLong(httpRequest.getParameter("deviceId"));
        } catch (NumberFormatException nfe) {
            logger.error("Invalid/missing device id provided with Xerox validation request: {} From address: {}",
                    httpRequest.getParameter("deviceId"),
                    r.remoteAddress);
        }

        if (xrxRequest.getParameters() != null) {
            r.valFields = xrxRequest.getParameters().getValidationField();
        }

        // The list is replaced with an empty one so that the loops here, in createFailResponse and
        // in toString need no null checks.
        if (r.valFields == null) {
            // at least make it a valid list
            r.valFields = Collections.emptyList();
        }

        if (xrxRequest.getSystemParameters() != null) {
            r.sysFields = xrxRequest.getSystemParameters().getSystemField();
        }

        if (r.sysFields == null) {
            r.sysFields = Collections.emptyList();
        }

        // If a field name repeats, the last value wins. An absent field leaves userId or accountId
        // null, while a present null value becomes "" through trimToEmpty.
        for (final ValidationField f : r.valFields) {
            if (f.getName().equals(FIELD_XRX_USERID)) {
                r.userId = StringUtils.trimToEmpty((String) f.getValue().getValue());
            } else if (f.getName().equals(FIELD_XRX_ACCTID)) {
                r.accountId = StringUtils.trimToEmpty((String) f.getValue().getValue());
            }
        }

        r.clientVersion = xrxRequest.getClientVersion();

        return r;
    }

    private XrxValidationResponse createSuccessResponse() {
        final XrxValidationResponse resp = new XrxValidationResponse();
        final ValidationFieldResponses valResps = new ValidationFieldResponses();
        resp.setValidationFieldResponses(valResps);
        // Success sets authorization to -1 with an empty field-response list, while a failure sets
        // 0.
        resp.setAuthorization(-1L);
        return resp;
    }

    private XrxValidationResponse createFailResponse(final ValidationRequest req, String errorMsg) {
        final XrxValidationResponse resp = new XrxValidationResponse();
        final ValidationFieldResponses valResps = new ValidationFieldResponses();
        resp.setValidationFieldResponses(valResps);
        // A null or blank message from the manager is replaced, so the device always gets some
        // error text.
        errorMsg = StringUtils.isBlank(errorMsg) ? "Unknown error" : errorMsg;
        resp.setAuthorization(0L);
        resp.setErrorDescription(errorMsg);

        // all supplied fields are reported as invalid
        for (ValidationField f : req.valFields) {
            addFieldValidation(valResps, f.getName(), false);
        }
        return resp;
    }

    private void addFieldValidation(final ValidationFieldResponses valResps, final String name,
            final boolean valid) {
        ValidationFieldResponse valResp = new ValidationFieldResponse();
        valResp.setName(name);
        valResp.setValidated(valid);
        valResps.getValidationFieldResponse().add(valResp);
    }

    /**
     * Holds the parsed values for a single call; a new instance is built for each request.
     */
    private static class ValidationRequest {
        public String remoteAddress = "";

        public String userId;

        public String accountId;

        public long deviceId;

        public InterfaceVersion clientVersion;

        public List<ValidationField> valFields;

        public List<ValidationField> sysFields;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("Xerox validation request from: ").append(remoteAddress);
            if (clientVersion != null) {
                sb.append(" Client version: ");
                sb.append(clientVersion.getMajorVersion()).append(".")
                        .append(clientVersion.getMinorVersion())
                        .append(".").append(clientVersion.getRevision());
            }
            sb.append(" ValFields: ");
            for (final ValidationField f : valFields) {
                final String value = (String) f.getValue().getValue();
                // Writes one asterisk per character, so an account ID of "4711" logs as "****",
                // and a null value logs as an empty string.
                final String maskedValue = StringUtils.rightPad("", value != null ? value.length() : 0, "*");
                final String showValue = f.getName().equalsIgnoreCase(FIELD_XRX_ACCTID) ? maskedValue : value;
                sb.append(f.getName()).append("=").append(showValue).append(" ");
            }
            if (!sysFields.isEmpty()) {
                sb.append(" SysFields: ");
                for (final ValidationField f : sysFields) {
                    // System fields are only logged and play no part in validation.
                    sb.append(f.getName()).append("=").append((String) f.getValue().getValue()).append(" ");
                }
            }
            return sb.toString();
        }
    }

}
