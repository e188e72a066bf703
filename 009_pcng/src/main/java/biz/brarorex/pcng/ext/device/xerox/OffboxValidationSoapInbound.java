package biz.brarorex.pcng.ext.device.xerox;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;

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
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * SOAP/SMB "Off-Box Validation" inbound API implementation.
 */
@WebService(endpointInterface = "com.xerox.webservices.office.validation._1.XrxValidationPort")
public class OffboxValidationSoapInbound implements XrxValidationPort {

  private static final Log logger =
          LogFactory.getLog(OffboxValidationSoapInbound.class);

  /** Standard URI of the off-box validation endpoint. */
  public static final String ENDPOINT_URI = "/device/xerox/soap";

  /**
   * The container injects this, and it gives access to the HTTP request and servlet context of the
   * current call.
   */
  @Resource
  private WebServiceContext _wsContext;

  // We have to do a hokey spring initialisation on these fields because these are webservice beans
  // and are instantiated outside the spring context.
  private XeroxManager _xeroxManager;
  /**
   * Both fields are set together in initIfRequired and stay null until the first request.
   */
  private ExtDeviceIntegrationAPI _extDeviceIntegrationAPI;

  /*
   * Validation field names for the user id and account id.
   */
  private static final String FIELD_XRX_ACCTID = "XRX_ACCTID";
  private static final String FIELD_XRX_USERID = "XRX_USERID";

  private ServletContext getServletContext() {
    MessageContext msgCtx = _wsContext.getMessageContext();
    return (ServletContext) msgCtx.get(MessageContext.SERVLET_CONTEXT);
  }

  private HttpServletRequest getServletRequest() {
    MessageContext msgCtx = _wsContext.getMessageContext();
    return (HttpServletRequest) msgCtx.get(MessageContext.SERVLET_REQUEST);
  }

  @Override
  public XrxValidationResponse xrxValidation(XrxValidationRequest requestIn)
          throws UnsupportedVersionException_Exception {
    // This must run first, because both getters return null until the beans are looked up.
    initIfRequired();

    // Pull out the relevant values of the request in an easy internal
    // format.
    ValidationRequest req = createValidationRequest(requestIn);

    if (logger.isDebugEnabled()) {
      logger.debug(req);
    }

    // All we can do is verify the userId is valid at this point.
    // No scan yet has been started.

    if (!getExtDeviceIntegrationAPI().isDeviceIntegrationEnabled()) {
      logger.debug("Device integration not enabled, don't allow login.");
      return createFailResponse(req, "Device integration not enabled by the administrator.");
    }

    // When the deviceId parameter is missing or not numeric, req.deviceId is 0, so this check runs
    // against device 0.
    if (!getExtDeviceIntegrationAPI().isDeviceEnabled(req.deviceId)) {
      logger.debug("Device not enabled, don't allow login.");
      return createFailResponse(req, "Device has been disabled by the administrator.");
    }

    XeroxManager.XeroxValidationResponse authResp =
            getXeroxManager().validateOffboxUserAndAccount(req.deviceId, req.userId,
                    req.accountId);

    if (authResp.isValid()) {
      // The login is recorded against both the device id and the caller's remote address.
      getXeroxManager().registerDeviceLogin(req.deviceId, req.remoteAddress,
              authResp.getValidUserName());

      if (logger.isDebugEnabled()) {
        logger.debug("Xerox validation success on " + req.remoteAddress + " - User: "
                + authResp.getValidUserName() + " Account: "
                + authResp.getValidSharedAccountId());
      }

      return createSuccessResponse();
    }
    else {
      if (logger.isDebugEnabled()) {
        logger.debug("Xerox validation failed on " + req.remoteAddress + ": "
                + authResp.getErrorMessage());
      }

      // One or more fields are invalid. Clear the recorded device login for this address.
      getXeroxManager().clearDeviceLogin(req.remoteAddress);

      return createFailResponse(req, authResp.getErrorMessage());
    }
  }

  private ValidationRequest createValidationRequest(XrxValidationRequest xrxRequest) {
    ValidationRequest r = new ValidationRequest();

    HttpServletRequest httpRequest = getServletRequest();

    try {
      // Any failure here is ignored, and remoteAddress keeps its initial "".
      r.remoteAddress = StringUtils.trimToEmpty(httpRequest.getRemoteAddr());
    }
    catch (Exception ex) {
    }

    try {
      // A parse failure is only logged; deviceId stays 0 and processing continues.
      r.deviceId = Long.parseLong(httpRequest.getParameter("deviceId"));
    }
    catch (NumberFormatException nfe) {
      logger.error("Invalid/missing device id provided with Xerox validation request: "
              + httpRequest.getParameter("deviceId") + " From address: " + r.remoteAddress);
    }

    if (xrxRequest.getParameters() != null) {
      r.valFields = xrxRequest.getParameters().getValidationField();
    }
    // Missing lists become empty, so later loops and toString never see null.
    if (r.valFields == null) {
      r.valFields = Collections.emptyList();
    }

    if (xrxRequest.getSystemParameters() != null) {
      r.sysFields = xrxRequest.getSystemParameters().getSystemField();
    }
    if (r.sysFields == null) {
      r.sysFields = Collections.emptyList();
    }

    // Names match case-sensitively and a repeated field overwrites the earlier one. An absent
    // field leaves userId or accountId null.
    for (ValidationField f : r.valFields) {
      if (f.getName().equals(FIELD_XRX_USERID)) {
        r.userId = StringUtils.trimToEmpty((String) f.getValue().getValue());
      }
      else if (f.getName().equals(FIELD_XRX_ACCTID)) {
        r.accountId = StringUtils.trimToEmpty((String) f.getValue().getValue());
      }
    }

    r.clientVersion = xrxRequest.getClientVersion();

    return r;
  }

  /**
   * Indicates the <em>complete</em> success of the validation.
   */
  private XrxValidationResponse createSuccessResponse() {
    XrxValidationResponse resp = new XrxValidationResponse();

    // An empty ValidationFieldResponses means server did not specifically
    // respond to
    // anything!
    ValidationFieldResponses valResps = new ValidationFieldResponses();
    resp.setValidationFieldResponses(valResps);

    // This value of -1 means "all set".
    resp.setAuthorization(-1L);

    return resp;
  }

  /**
   * Indicates the <em>complete</em> failure of the validation. The error message is returned to the
   * user.
   * 
   * @param errorMsg reported back to error, can be null or empty.
   */
  private XrxValidationResponse createFailResponse(ValidationRequest req, String errorMsg) {
    XrxValidationResponse resp = new XrxValidationResponse();

    ValidationFieldResponses valResps = new ValidationFieldResponses();
    resp.setValidationFieldResponses(valResps);

    // A blank message becomes "Unknown error", so the device always shows some text.
    errorMsg = StringUtils.isBlank(errorMsg) ? "Unknown error" : errorMsg;

    // This value of 0 means not authorized.
    resp.setAuthorization(0L);
    resp.setErrorDescription(errorMsg);

    // Add each field and mark it as not validated.
    // This way the Xerox device causes a field by field failure instead
    // of just whole form failure.
    // This is preferred just because it gives more info to the user and
    // admin.
    for (ValidationField f : req.valFields) {
      // Every field in the request is marked as not validated, including any that were not the
      // cause.
      addFieldValidation(valResps, f.getName(), false);
    }

    return resp;
  }

  private void addFieldValidation(ValidationFieldResponses valResps, String name, boolean valid) {
    ValidationFieldResponse valResp = new ValidationFieldResponse();
    valResp.setName(name);
    valResp.setValidated(valid);

    valResps.getValidationFieldResponse().add(valResp);
  }

  /**
   * Looks up the spring beans from the web application context on first use.
   */
  private synchronized void initIfRequired() {
    // This is synchronized, so the beans are looked up once. It needs the Spring web application
    // context registered in the servlet context.
    if (_xeroxManager == null) {
      ApplicationContext ctx =
              WebApplicationContextUtils.getWebApplicationContext(getServletContext());
      _xeroxManager = (XeroxManager) ctx.getBean("xeroxManager");
      _extDeviceIntegrationAPI = (ExtDeviceIntegrationAPI) ctx.getBean("extDeviceIntegrationAPI");
    }
  }

  /**
   * A flattened view of the inbound request. After createValidationRequest, both field lists are
   * non-null.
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
        sb.append(clientVersion.getMajorVersion()).append(".")
                .append(clientVersion.getMinorVersion()).append(".")
                .append(clientVersion.getRevision());
      }

      sb.append(" ValFields: ");
      for (ValidationField f : valFields) {
        String value = (String) f.getValue().getValue();
        // Values are logged as asterisks of the same length ("1234" becomes "****"). A null value
        // logs as empty.
        String maskedValue = StringUtils.rightPad("", value != null ? value.length() : 0, "*");
        sb.append(f.getName()).append("=").append(maskedValue).append(" ");
      }

      if (sysFields.size() > 0) {
        sb.append(" SysFields: ");
        for (ValidationField f : sysFields) {
          // System field values are logged as received, without masking.
          sb.append(f.getName()).append("=").append((String) f.getValue().getValue()).append(" ");
        }
      }

      return sb.toString();
    }
  }

  public final XeroxManager getXeroxManager() {
    return _xeroxManager;
  }

  /**
   * This shares the lock with initIfRequired.
   */
  public synchronized ExtDeviceIntegrationAPI getExtDeviceIntegrationAPI() {
    return _extDeviceIntegrationAPI;
  }
}
