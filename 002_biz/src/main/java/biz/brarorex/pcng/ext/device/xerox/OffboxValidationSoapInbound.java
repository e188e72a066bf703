/*
 * Serves the SOAP validation call a device makes when a user enters user and account codes. Each
 * request is parsed into a ValidationRequest holding the caller's address, the deviceId query
 * parameter and the XRX_USERID/XRX_ACCTID field values. The request is then checked against the
 * global integration switch and the device switch before validation is handed to XeroxManager. The
 * outcome either records a device login for the caller's address or clears it. It is then turned
 * into a response carrying an authorization value and, on failure, an error text plus a failed
 * entry for each field.
 */
package biz.brarorex.pcng.ext.device.xerox;

import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.xerox.webservices.office.validation._1.InterfaceVersion;
import com.xerox.webservices.office.validation._1.UnsupportedVersionException_Exception;
import com.xerox.webservices.office.validation._1.ValidationField;
import com.xerox.webservices.office.validation._1.ValidationFieldResponse;
import com.xerox.webservices.office.validation._1.ValidationFieldResponses;
import com.xerox.webservices.office.validation._1.XrxValidationPort;
import com.xerox.webservices.office.validation._1.XrxValidationRequest;
import com.xerox.webservices.office.validation._1.XrxValidationResponse;

import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@WebService(endpointInterface = "com.xerox.webservices.office.validation._1.XrxValidationPort")
public class OffboxValidationSoapInbound implements XrxValidationPort {
    private static final Logger logger = LoggerFactory.getLogger(OffboxValidationSoapInbound.class);
    /**
     * The local endpoint URI for this service.
     */
    public static final String ENDPOINT_URI = "/device/xerox/soap";
    /**
     * Set by the JAX-WS runtime through setWsContext; getServletRequest reads the HTTP request
     * from it, so it must be injected before xrxValidation runs.
     */
    private WebServiceContext _wsContext;
    private XeroxManager _xeroxManager;
    private ExtDeviceAPI _extDeviceAPI;

    /**
     * Names of the fields that carry the account code and the user code. Other field names are not
     * read for values, but fail responses still list them.
     */
    private static final String FIELD_XRX_ACCTID = "XRX_ACCTID";
    private static final String FIELD_XRX_USERID = "XRX_USERID";

    @Resource
    public final void setWsContext(WebServiceContext wsContext) {
        this._wsContext = wsContext;
    }

    @Autowired
    public OffboxValidationSoapInbound(XeroxManager xeroxManager, ExtDeviceAPI extDeviceAPI) {
        this._xeroxManager = xeroxManager;
        this._extDeviceAPI = extDeviceAPI;
    }

    private HttpServletRequest getServletRequest() {
        // Returns the HTTP request behind the current SOAP call, stored in the message context
        // under MessageContext.SERVLET_REQUEST.
        MessageContext msgCtx = _wsContext.getMessageContext();
        return (HttpServletRequest) msgCtx.get(MessageContext.SERVLET_REQUEST);
    }

    @Override
    public XrxValidationResponse xrxValidation(XrxValidationRequest requestIn) throws UnsupportedVersionException_Exception {

        ValidationRequest req = createValidationRequest(requestIn);
        if (logger.isDebugEnabled()) {
            logger.debug(req.toString());
        }

        // The global switch is checked before the device, so a disabled integration reports that
        // reason even when the device is also disabled.
        if (!_extDeviceAPI.isDeviceIntegrationEnabled()) {
            logger.debug("Device integration not enabled, don't allow login.");
            return createFailResponse(req, "Device integration not enabled by the administrator.");
        }

        if (!_extDeviceAPI.isDeviceEnabled(req.deviceId)) {
            logger.debug("Device not enabled, don't allow login.");
            return createFailResponse(req, "Device has been disabled by the administrator.");
        }

        // Validation itself is delegated; this method only turns the outcome into device login
        // state and a SOAP response.
        XeroxManager.XeroxValidationResponse authResp = _xeroxManager.validateOffboxUserAndAccount(req.deviceId, req.userId, req.accountId);
        if (authResp.isValid()) {
            // Records the validated user name against the device and the caller's address.
            _xeroxManager.registerDeviceLogin(req.deviceId, req.remoteAddress, authResp.getValidUserName());

            if (logger.isDebugEnabled()) {
                logger.debug("Xerox validation success on " + req.remoteAddress + " - User: " + authResp.getValidUserName() + " Account: " + authResp.getValidSharedAccountId());
            }
            return createSuccessResponse();
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Xerox validation failed on " + req.remoteAddress + ": " + authResp.getErrorMessage());
            }
            // A rejected attempt clears the login recorded for this remote address.
            _xeroxManager.clearDeviceLogin(req.remoteAddress);
            return createFailResponse(req, authResp.getErrorMessage());
        }
    }

    private ValidationRequest createValidationRequest(XrxValidationRequest xrxRequest) {
        ValidationRequest r = new ValidationRequest();

        HttpServletRequest httpRequest = getServletRequest();
        // The remote address is best-effort; any failure leaves the default empty string.
        try {
            r.remoteAddress = StringUtils.trimToEmpty(httpRequest.getRemoteAddr());
        } catch (Exception e) {
        }

        // deviceId comes from the URL query string, not the SOAP body. A missing parameter (null)
        // or a non-numeric one throws NumberFormatException, which is logged and leaves deviceId
        // at 0.
        try {
            r.deviceId = Long.parseLong(httpRequest.getParameter("deviceId"));
        } catch (NumberFormatException nfe) {
            logger.error("Invalid/missing device id provided with Xerox validation request: " + httpRequest.getParameter("deviceId") + " From address: " + r.remoteAddress);
        }

        // Null field lists are replaced by empty lists, so toString and createFailResponse can
        // iterate them without null checks.
        if (xrxRequest.getParameters() != null) {
            r.valFields = xrxRequest.getParameters().getValidationField();
        }
        if (r.valFields == null) {
            r.valFields = Collections.emptyList();
        }

        if (xrxRequest.getSystemParameters() != null) {
            r.sysFields = xrxRequest.getSystemParameters().getSystemField();
        }
        if (r.sysFields == null) {
            r.sysFields = Collections.emptyList();
        }
        // Names are matched exactly and case-sensitively, and values are trimmed, with null
        // becoming "". If a field repeats, the last one wins. An absent field leaves userId or
        // accountId null.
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
        XrxValidationResponse resp = new XrxValidationResponse();
        ValidationFieldResponses valResps = new ValidationFieldResponses();
        resp.setValidationFieldResponses(valResps);
        // This class sends -1 as the authorization value on success and 0 on failure; success
        // responses carry no per-field entries.
        resp.setAuthorization(-1L);
        return resp;
    }

    private XrxValidationResponse createFailResponse(ValidationRequest req, String errorMsg) {
        XrxValidationResponse resp = new XrxValidationResponse();
        ValidationFieldResponses valResps = new ValidationFieldResponses();
        resp.setValidationFieldResponses(valResps);
        // A blank message from validation becomes 'Unknown error', so every fail response has an
        // error description.
        errorMsg = StringUtils.isBlank(errorMsg) ? "Unknown error" : errorMsg;
        resp.setAuthorization(0L);
        resp.setErrorDescription(errorMsg);

        // Notify per-field failure as well
        // e.g. In case user code is valid,
        // but account code is not
        for (final ValidationField f : req.valFields) {
            // Every received field is marked invalid, not only the one that actually failed.
            addFieldValidation(valResps, f.getName(), false);
        }

        return resp;
    }

    private void addFieldValidation(ValidationFieldResponses valResps,
                                    String name, boolean valid) {
        ValidationFieldResponse valResp = new ValidationFieldResponse();
        valResp.setName(name);
        valResp.setValidated(valid);
        valResps.getValidationFieldResponse().add(valResp);
    }

    /**
     * Mutable holder for the parsed request. remoteAddress starts as an empty string, and
     * valFields and sysFields are non-null once createValidationRequest has filled them.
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
            StringBuilder sb = new StringBuilder();
            sb.append("Xerox validation request from: ").append(remoteAddress);
            if (clientVersion != null) {
                sb.append(" Client version: ");
                sb.append(clientVersion.getMajorVersion())
                        .append(".")
                        .append(clientVersion.getMinorVersion())
                        .append(".")
                        .append(clientVersion.getRevision());
            }

            sb.append(" ValFields: ");
            for (ValidationField f : valFields) {
                String value = (String) f.getValue().getValue();
                // Builds '*' repeated to the value's length, for example '****' for a
                // four-character account code, or an empty string for a null value.
                String maskedValue = StringUtils.rightPad("", value != null ? value.length() : 0, "*");
                /* XRX_ACCTID is masked and must not be logged */
                String showValue = f.getName().equalsIgnoreCase(FIELD_XRX_ACCTID) ? maskedValue : value;
                sb.append(f.getName()).append("=").append(showValue).append(" ");
            }

            // System fields are logged unmasked, and only when at least one is present.
            if (sysFields.size() > 0) {
                sb.append(" SysFields: ");

                for (ValidationField f : sysFields) {
                    sb.append(f.getName()).append("=").append((String) f.getValue().getValue()).append(" ");
                }
            }

            return sb.toString();
        }
    }
}
