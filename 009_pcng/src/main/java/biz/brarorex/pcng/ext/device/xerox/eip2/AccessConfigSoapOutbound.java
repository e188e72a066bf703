/*
 * Talks to one device's access-configuration SOAP web service, identified only by the host name
 * given at construction. Each public call builds a fresh JAX-WS port through getProxy and makes a
 * single request on it. getInterfaceVersion reports the interface version as a dotted string.
 * getAccountingMethodConfiguration fetches the accounting-method XML and parses it into an
 * AccountingMethodConfigPayload. setAccountingMethodConfiguration serializes a payload back to XML
 * and sends it with a WS-Security header built from the supplied credentials. Nothing is kept
 * between calls except the host name, so calls may come in any order.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.service.impl.ServiceException;

import com.xerox.webservices.office.accessconfig._1.AccessConfigPort;
import com.xerox.webservices.office.accessconfig._1.AccessConfigService;
import com.xerox.webservices.office.accessconfig._1.AccountingMethodNotFoundException_Exception;
import com.xerox.webservices.office.accessconfig._1.ArgumentNotSupportedException_Exception;
import com.xerox.webservices.office.accessconfig._1.CopyAndPrintNotAllowedException_Exception;
import com.xerox.webservices.office.accessconfig._1.FailedAuthentication_Exception;
import com.xerox.webservices.office.accessconfig._1.FailedNoAuthenticationProvided_Exception;
import com.xerox.webservices.office.accessconfig._1.GetAccountingMethodConfigurationResponseType;
import com.xerox.webservices.office.accessconfig._1.GetInterfaceVersionRequest;
import com.xerox.webservices.office.accessconfig._1.IPLockoutException_Exception;
import com.xerox.webservices.office.accessconfig._1.InterfaceVersion;
import com.xerox.webservices.office.accessconfig._1.InternalServerError_Exception;
import com.xerox.webservices.office.accessconfig._1.InvalidXML_Exception;
import com.xerox.webservices.office.accessconfig._1.MultipleAccountingMethodsNotAllowedException_Exception;
import com.xerox.webservices.office.accessconfig._1.NotSupportedAuthorizationValueException_Exception;
import com.xerox.webservices.office.accessconfig._1.NotSupportedPromptOptionValueException_Exception;
import com.xerox.webservices.office.accessconfig._1.SetAccountingMethodConfigurationRequestType;
import com.xerox.webservices.office.accessconfig._1.ValidationFailed_Exception;
import com.xerox.webservices.office.accessconfig._1.VoidRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType;

public class AccessConfigSoapOutbound {

    private static final Log logger = LogFactory.getLog(AccessConfigSoapOutbound.class);

    /**
     * Becomes the host part of the https endpoint URL built in getProxy.
     */
    private final String _hostName;

    public AccessConfigSoapOutbound(String hostName) {
        _hostName = hostName;
    }

    /**
     * Joins the three version parts with dots, so parts 2, 1 and 0 give "2.1.0"; like the get call
     * below, it sends no security header.
     */
    public String getInterfaceVersion() {
        if (logger.isDebugEnabled()) {
            logger.debug("getInterfaceVersion - Device: " + _hostName);
        }
        AccessConfigPort accessConfig = getProxy();
        InterfaceVersion r =
            accessConfig.getInterfaceVersion(new GetInterfaceVersionRequest());
        return r.getMajorVersion() + "." + r.getMinorVersion() + "." + r.getRevision();
    }

    public AccountingMethodConfigPayload getAccountingMethodConfiguration()
            throws FailedNoAuthenticationProvided_Exception, FailedAuthentication_Exception,
            IPLockoutException_Exception, XeroxParseException {

        logger.debug("getAccountingMethodConfiguration - Device: " + _hostName);

        AccessConfigPort accessConfig = getProxy();
        // The request carries no credentials; authentication or lockout failures come back as the
        // checked exceptions declared above.
        GetAccountingMethodConfigurationResponseType acctMethodConfig =
                accessConfig.getAccountingMethodConfiguration(new VoidRequest());
        String configPayloadXML = acctMethodConfig.getAccessConfigSchemaAccountingMethodConfigurationPayload();
        logger.debug("getAccountingMethodConfig payload: " + configPayloadXML);
        // Parsing the returned XML string can fail with XeroxParseException, which the caller must
        // handle.
        AccountingMethodConfigPayload payload = new AccountingMethodConfigPayload(configPayloadXML);
        return payload;
    }

    public void setAccountingMethodConfiguration(AccountingMethodConfigPayload payload, String username,
            String password) throws
                AccountingMethodNotFoundException_Exception, ArgumentNotSupportedException_Exception,
                CopyAndPrintNotAllowedException_Exception, FailedAuthentication_Exception,
                FailedNoAuthenticationProvided_Exception, IPLockoutException_Exception,
                InternalServerError_Exception, InvalidXML_Exception,
                MultipleAccountingMethodsNotAllowedException_Exception,
                NotSupportedAuthorizationValueException_Exception,
                NotSupportedPromptOptionValueException_Exception, ValidationFailed_Exception {

        logger.debug("setAccountingMethodConfiguration - Device: " + _hostName);

        AccessConfigPort accessConfig = getProxy();
        // The payload object is turned back into the XML string form the service expects in the
        // request field.
        String payloadStr = payload.toXML();
        SetAccountingMethodConfigurationRequestType acctMethodConfig =
            new SetAccountingMethodConfigurationRequestType();
        acctMethodConfig.setAccessConfigAccountingMethodConfigurationPayload(payloadStr);
        // Only this write call passes a WS-Security header, built from the caller's username and
        // password.
        SecurityHeaderType security =
            SecurityHeader.createSecurityHeader(username, password);

        accessConfig.setAccountingMethodConfiguration(acctMethodConfig, security);
    }

    /**
     * Creates a new service and port on every call rather than caching one, so each request gets
     * its own request context.
     */
    private AccessConfigPort getProxy() {
        URL url;
        try {
            // A bad host name turns the checked MalformedURLException into the unchecked
            // ServiceException.
            url = new URL("https", _hostName, 443, "/webservices/office/accessconfig/1");
        }
        catch (MalformedURLException e) {
            throw new ServiceException(e.getMessage(), e);
        }

        // The WSDL is read from the classpath beside the generated service class, so no network
        // fetch is needed; its built-in address is replaced below.
        URL wsdlURL = AccessConfigService.class.getResource("AccessConfig.wsdl");
        AccessConfigService svc = new AccessConfigService(wsdlURL,
            new QName("http://www.xerox.com/webservices/office/accessconfig/1", "AccessConfigService"));
        AccessConfigPort port = svc.getAccessConfig();

        Map<String, Object> requestContext = ((BindingProvider) port).getRequestContext();
        // Setting the standard endpoint-address property sends the request to this instance's host
        // instead of the address in the bundled WSDL.
        requestContext.put("javax.xml.ws.service.endpoint.address", url.toString());
        // JAX-WS reference-implementation timeouts in milliseconds: 10 seconds to connect and 30
        // seconds for the whole request.
        requestContext.put("com.sun.xml.ws.connect.timeout", 10000);
        requestContext.put("com.sun.xml.ws.request.timeout", 30000);
        return port;
    }

}
