/*
 * Sends SOAP calls to one device's access-configuration web service, at https on port 443 under
 * /webservices/office/accessconfig/1 for the host given at construction. Each public method logs
 * the host at debug, gets a port from getProxy and makes exactly one call. getProxy rebuilds the
 * URL each time and asks the single static service, built once from a bundled WSDL with a payload
 * logger attached, for a port aimed at that URL. The read calls send no credentials; the two
 * configuration getters turn the returned XML string into a payload object. The three setters
 * attach a WS-Security header made from the caller's username and password, and no state other
 * than the host name is kept between calls.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.ext.device.xerox.XeroxUtil;

import com.papercut.server.lang.ext.device.SOAPLogMessageHandler;
import com.papercut.server.lang.service.ServiceException;
import com.xerox.webservices.office.accessconfig._1.AccessConfigInfo;
import com.xerox.webservices.office.accessconfig._1.AccessConfigPort;
import com.xerox.webservices.office.accessconfig._1.AccessConfigService;
import com.xerox.webservices.office.accessconfig._1.AccessDisplayType;
import com.xerox.webservices.office.accessconfig._1.AccountingMethodNotFoundException_Exception;
import com.xerox.webservices.office.accessconfig._1.ArgumentNotSupportedException_Exception;
import com.xerox.webservices.office.accessconfig._1.CopyAndPrintNotAllowedException_Exception;
import com.xerox.webservices.office.accessconfig._1.FailedAuthentication_Exception;
import com.xerox.webservices.office.accessconfig._1.FailedNoAuthenticationProvided_Exception;
import com.xerox.webservices.office.accessconfig._1.GetAccessConfigurationResponseType;
import com.xerox.webservices.office.accessconfig._1.GetAccountingMethodConfigurationResponseType;
import com.xerox.webservices.office.accessconfig._1.GetInterfaceVersionRequest;
import com.xerox.webservices.office.accessconfig._1.IPLockoutException_Exception;
import com.xerox.webservices.office.accessconfig._1.InterfaceVersion;
import com.xerox.webservices.office.accessconfig._1.InternalServerError_Exception;
import com.xerox.webservices.office.accessconfig._1.InvalidArgumentException_Exception;
import com.xerox.webservices.office.accessconfig._1.InvalidXML_Exception;
import com.xerox.webservices.office.accessconfig._1.MultipleAccountingMethodsNotAllowedException_Exception;
import com.xerox.webservices.office.accessconfig._1.NotSupportedAuthorizationValueException_Exception;
import com.xerox.webservices.office.accessconfig._1.NotSupportedPromptOptionValueException_Exception;
import com.xerox.webservices.office.accessconfig._1.NotSupportedRemoteUIEnabledException_Exception;
import com.xerox.webservices.office.accessconfig._1.RegistrationNotFoundException_Exception;
import com.xerox.webservices.office.accessconfig._1.SetAccessConfigInfoRequest;
import com.xerox.webservices.office.accessconfig._1.SetAccessConfigurationRequestType;
import com.xerox.webservices.office.accessconfig._1.SetAccountingMethodConfigurationRequestType;
import com.xerox.webservices.office.accessconfig._1.ValidationFailed_Exception;
import com.xerox.webservices.office.accessconfig._1.VoidRequest;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;

import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessConfigSoapOutbound {

    private static final Logger logger = LoggerFactory.getLogger(AccessConfigSoapOutbound.class);

    /**
     * Host name for the device; it is used only to build the endpoint URL in getProxy and in log
     * messages.
     */
    private final String _hostName;

    /**
     * Shared by every instance and created during class initialisation, so the WSDL is read once;
     * per-device addressing is applied to each port in getProxy instead.
     */
    private static final AccessConfigService ACCESS_CONFIG_SERVICE = createAccessConfigService();

    public AccessConfigSoapOutbound(String hostName) {
        _hostName = hostName;
    }

    /**
     * Reads the service's interface version without a security header.
     */
    public String getInterfaceVersion() {
        if (logger.isDebugEnabled()) {
            logger.debug("getInterfaceVersion - Device: {}", _hostName);
        }
        final InterfaceVersion r = getProxy().getInterfaceVersion(new GetInterfaceVersionRequest());
        // Joins the three parts with dots, e.g. major 2, minor 1, revision 0 gives "2.1.0"; each
        // part is turned into text by string concatenation.
        return r.getMajorVersion() + "." + r.getMinorVersion() + "." + r.getRevision();
    }

    /**
     * @throws FailedNoAuthenticationProvided_Exception
     * @throws FailedAuthentication_Exception
     */
    public AccountingMethodConfigPayload getAccountingMethodConfiguration()
            throws FailedNoAuthenticationProvided_Exception, FailedAuthentication_Exception, IPLockoutException_Exception,
            XeroxParseException {
        logger.debug("getAccountingMethodConfiguration - Device: {}", _hostName);

        // Sent as a VoidRequest with no security header, unlike the matching setter.
        final GetAccountingMethodConfigurationResponseType acctMethodConfig = getProxy().getAccountingMethodConfiguration(new VoidRequest());

        // The configuration comes back as one XML string rather than typed fields; it is logged in
        // full at debug before parsing.
        final String configPayloadXML = acctMethodConfig.getAccessConfigSchemaAccountingMethodConfigurationPayload();
        logger.debug("getAccountingMethodConfig payload: {}", configPayloadXML);

        // Parsing happens in the payload constructor, which is where a XeroxParseException would
        // surface for a malformed reply.
        final AccountingMethodConfigPayload payload = new AccountingMethodConfigPayload(configPayloadXML);
        return payload;
    }

    /**
     * @param payload accounting method configuration payload
     * @param username user name
     * @param password password
     * @throws AccountingMethodNotFoundException_Exception
     * @throws ArgumentNotSupportedException_Exception
     * @throws CopyAndPrintNotAllowedException_Exception
     * @throws FailedAuthentication_Exception
     * @throws FailedNoAuthenticationProvided_Exception
     * @throws IPLockoutException_Exception
     * @throws InternalServerError_Exception
     * @throws InvalidXML_Exception
     * @throws MultipleAccountingMethodsNotAllowedException_Exception
     * @throws NotSupportedAuthorizationValueException_Exception
     * @throws NotSupportedPromptOptionValueException_Exception
     * @throws ValidationFailed_Exception
     * @throws InvalidArgumentException_Exception
     */
    public void setAccountingMethodConfiguration(AccountingMethodConfigPayload payload, String username, String password)
            throws AccountingMethodNotFoundException_Exception, ArgumentNotSupportedException_Exception,
            CopyAndPrintNotAllowedException_Exception, FailedAuthentication_Exception,
            FailedNoAuthenticationProvided_Exception, IPLockoutException_Exception, InternalServerError_Exception,
            InvalidXML_Exception, MultipleAccountingMethodsNotAllowedException_Exception,
            NotSupportedAuthorizationValueException_Exception, NotSupportedPromptOptionValueException_Exception,
            ValidationFailed_Exception, InvalidArgumentException_Exception {

        logger.debug("setAccountingMethodConfiguration - Device: " + _hostName);

        // The payload is serialized before any request object or network work, so a failure in
        // toXML stops the method before the device is contacted.
        final String payloadStr = payload.toXML();

        final SetAccountingMethodConfigurationRequestType acctMethodConfig = new SetAccountingMethodConfigurationRequestType();
        acctMethodConfig.setAccessConfigAccountingMethodConfigurationPayload(payloadStr);

        // Credentials travel only in the WS-Security header built by SecurityHeader, not in the
        // request body.
        final SecurityHeaderType security = SecurityHeader.createSecurityHeader(username, password);
        // Device-side rejections come back as the checked exceptions declared on this method,
        // passed through unchanged.
        getProxy().setAccountingMethodConfiguration(acctMethodConfig, security);
    }

    /**
     * @throws FailedNoAuthenticationProvided_Exception
     * @throws FailedAuthentication_Exception
     */
    public AccessConfigPayload getAccessConfiguration()
            throws FailedNoAuthenticationProvided_Exception, FailedAuthentication_Exception,
            IPLockoutException_Exception, XeroxParseException, InternalServerError_Exception {
        logger.debug("getAccountingAccessConfiguration - Device: {}", _hostName);

        final GetAccessConfigurationResponseType accessConfig
                = getProxy().getAccessConfiguration(new VoidRequest());

        // As with the accounting-method getter, the reply is a single XML string that is logged at
        // debug and then parsed by the payload constructor.
        final String configPayloadXML = accessConfig.getAccessConfigSchemaAccessConfigurationPayload();
        logger.debug("getAccessConfig payload: {}", configPayloadXML);

        final AccessConfigPayload payload = new AccessConfigPayload(configPayloadXML);
        return payload;
    }

    /**
     * @throws FailedAuthentication_Exception
     * @throws InvalidXML_Exception
     * @throws ValidationFailed_Exception
     * @throws FailedNoAuthenticationProvided_Exception
     * @throws NotSupportedRemoteUIEnabledException_Exception
     * @throws InternalServerError_Exception
     * @throws InvalidArgumentException_Exception
     */
    public void setAccessConfiguration(AccessConfigPayload payload, String username, String password)
            throws FailedAuthentication_Exception, InvalidXML_Exception, ValidationFailed_Exception,
            FailedNoAuthenticationProvided_Exception, NotSupportedRemoteUIEnabledException_Exception,
            InternalServerError_Exception, InvalidArgumentException_Exception, ArgumentNotSupportedException_Exception {

        logger.debug("setAccessConfiguration - Device: {}", _hostName);

        // Same order as setAccountingMethodConfiguration: serialize first, then wrap the string in
        // the request, then add the security header.
        final String payloadStr = payload.toXML();

        final SetAccessConfigurationRequestType accessConfig = new SetAccessConfigurationRequestType();
        accessConfig.setAccessConfigAccessConfigurationPayload(payloadStr);

        final SecurityHeaderType security = SecurityHeader.createSecurityHeader(username, password);
        // Sent with the same kind of header as the other setters; this method does not log the
        // payload it sends.
        getProxy().setAccessConfiguration(accessConfig, security);
    }

    /**
     * @param applicationName name of the application
     * @param displayType     access display type
     * @param username        username
     * @param password        password
     * @throws RegistrationNotFoundException_Exception
     * @throws InvalidArgumentException_Exception
     * @throws FailedNoAuthenticationProvided_Exception
     * @throws FailedAuthentication_Exception
     */
    public void setAccessConfigInfo(String applicationName, AccessDisplayType displayType, String username, String password)
            throws RegistrationNotFoundException_Exception, InvalidArgumentException_Exception,
            FailedNoAuthenticationProvided_Exception, FailedAuthentication_Exception {

        // Logs the application name and display type but not the username or password.
        logger.debug("setAccessConfigInfo - Device: {}, application: {}, displayType: {}",
                _hostName, applicationName, displayType);

        // The header is built before the request body, though neither depends on the other.
        final SecurityHeaderType security = SecurityHeader.createSecurityHeader(username, password);

        final SetAccessConfigInfoRequest configInfoReq = new SetAccessConfigInfoRequest();
        final AccessConfigInfo info = new AccessConfigInfo();
        info.setAccessDisplay(displayType);
        // The allow-user list is always sent as an empty string, so callers cannot pass a list of
        // users through this method.
        info.setAllowUserList("");

        configInfoReq.setAccessInfo(info);
        // The application name selects which registered application the display setting applies
        // to; the declared RegistrationNotFoundException_Exception is how the device reports an
        // unknown one.
        configInfoReq.setApplicationName(applicationName);

        getProxy().setAccessConfigInfo(configInfoReq, security);
    }

    /**
     * Builds a port for this device on every call, so concurrent calls on one instance each get
     * their own port object.
     */
    private AccessConfigPort getProxy() {
        final URL url;
        try {
            // Scheme, port 443 and path are fixed; only the host varies between instances.
            url = new URL("https", _hostName, 443, "/webservices/office/accessconfig/1");
        } catch (MalformedURLException e) {
            // Rethrows as ServiceException, which must be unchecked because getProxy declares no
            // checked exceptions, so callers see it without a throws clause.
            throw new ServiceException(e.getMessage(), e);
        }

        AccessConfigPort port = ACCESS_CONFIG_SERVICE.getAccessConfig();
        // JAX-WS proxies implement BindingProvider, which makes the cast valid;
        // XeroxUtil.configurePort receives that view together with this device's URL before the
        // port is used.
        XeroxUtil.configurePort((BindingProvider) port, url);
        return port;
    }

    private static AccessConfigService createAccessConfigService() {
        // Loads WSDL/AccessConfig.wsdl as a resource relative to the AccessConfigService class and
        // names the service by namespace and local name, then wraps the result so SOAP payloads
        // are logged.
        return SOAPLogMessageHandler.attachPayloadLogger(
                new AccessConfigService(AccessConfigService.class.getResource("WSDL/AccessConfig.wsdl"),
                        new QName("http://www.xerox.com/webservices/office/accessconfig/1", "AccessConfigService")),
                AccessConfigService.class);
    }

}
