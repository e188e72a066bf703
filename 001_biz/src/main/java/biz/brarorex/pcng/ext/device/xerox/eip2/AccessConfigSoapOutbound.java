/*
 * Reads and writes a device's access configuration over its access-configuration SOAP endpoint on
 * HTTPS. It covers the accounting-method settings, the general access settings, the interface
 * version and the access display registered for an application. Every public method gets a port
 * from getProxy, which draws on one service built at class load and aims the port at the host
 * given to the constructor. Read calls send empty requests and wrap the returned XML string in a
 * payload object. Write calls serialise the payload with toXML and send it with a security header
 * built from the caller's username and password.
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

import jakarta.xml.ws.BindingProvider;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;

import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessConfigSoapOutbound {

	private final static Logger logger = LoggerFactory
			.getLogger(AccessConfigSoapOutbound.class);

	/**
	 * The host name is the only per-instance state; it feeds both the endpoint URL in getProxy and
	 * every debug log line.
	 */
	private final String _hostName;
	/**
	 * Shared by all instances and assigned exactly once by the static initializer below, so the
	 * WSDL is loaded once per class load rather than per call.
	 */
	private static final AccessConfigService ACCESS_CONFIG_SERVICE;

	public AccessConfigSoapOutbound(String hostName) {
		_hostName = hostName;
	}

	/**
	 * Unlike the other calls, this one checks the debug level explicitly before logging; the
	 * result is the same as the parameterised form.
	 */
	public String getInterfaceVersion() {
		if (logger.isDebugEnabled())
			logger.debug("getInterfaceVersion - Device: {}", _hostName);
		AccessConfigPort proxy = getProxy();
		InterfaceVersion r = proxy
				.getInterfaceVersion(new GetInterfaceVersionRequest());
		// Plain string concatenation, so major 2, minor 1, revision 5 gives "2.1.5"; a null part
		// would appear literally as "null", unlike the Joiner with skipNulls in
		// DeviceConfigurationSoapOutbound.
		return r.getMajorVersion() + "." + r.getMinorVersion() + "."
				+ r.getRevision();
	}

	/**
	 * Read-only call: no security header is sent, only an empty VoidRequest.
	 */
	public AccountingMethodConfigPayload getAccountingMethodConfiguration()
			throws IPLockoutException_Exception, XeroxParseException {
		logger.debug("getAccountingMethodConfiguration - Device: {}",
				_hostName);
		AccessConfigPort proxy = getProxy();
		GetAccountingMethodConfigurationResponseType acctMethodConfig = proxy
				.getAccountingMethodConfiguration(new VoidRequest());
		String configPayloadXML = acctMethodConfig
				.getAccessConfigSchemaAccountingMethodConfigurationPayload();
		logger.debug("getAccountingMethodConfig payload: {}", configPayloadXML);
		// Parsing of the returned XML happens in the payload constructor, which is where
		// XeroxParseException can arise.
		return new AccountingMethodConfigPayload(configPayloadXML);
	}

	public void setAccountingMethodConfiguration(
			AccountingMethodConfigPayload payload, String username,
			String password) throws AccountingMethodNotFoundException_Exception,
			ArgumentNotSupportedException_Exception,
			CopyAndPrintNotAllowedException_Exception,
			FailedAuthentication_Exception,
			FailedNoAuthenticationProvided_Exception,
			IPLockoutException_Exception, InternalServerError_Exception,
			InvalidXML_Exception,
			MultipleAccountingMethodsNotAllowedException_Exception,
			NotSupportedAuthorizationValueException_Exception,
			NotSupportedPromptOptionValueException_Exception,
			ValidationFailed_Exception,
			InvalidArgumentException_Exception {

		logger.debug("setAccountingMethodConfiguration - Device: {}",
				_hostName);
		// The payload is serialised before any request object or network call is made, so a
		// failure in toXML leaves the device untouched.
		String payloadStr = payload.toXML();

		SetAccountingMethodConfigurationRequestType acctMethodConfig = new SetAccountingMethodConfigurationRequestType();
		acctMethodConfig
				.setAccessConfigAccountingMethodConfigurationPayload(payloadStr);
		// Only the write calls carry credentials; the header travels alongside the request rather
		// than inside it.
		SecurityHeaderType security = SecurityHeader.createSecurityHeader(
				username, password);
		getProxy()
				.setAccountingMethodConfiguration(acctMethodConfig, security);
	}

	public AccessConfigPayload getAccessConfiguration()
			throws XeroxParseException, InternalServerError_Exception {
		logger.debug("getAccountingAccessConfiguration - Device: {}",
				_hostName);
		AccessConfigPort proxy = getProxy();
		GetAccessConfigurationResponseType accessConfig = proxy
				.getAccessConfiguration(new VoidRequest());
		String configPayloadXML = accessConfig
				.getAccessConfigSchemaAccessConfigurationPayload();
		logger.debug("getAccessConfig payload: {}", configPayloadXML);
		// Same shape as getAccountingMethodConfiguration: an empty request, then the raw XML
		// string logged at debug and handed to the payload constructor.
		return new AccessConfigPayload(configPayloadXML);
	}

	public void setAccessConfiguration(AccessConfigPayload payload,
			String username, String password)
			throws FailedAuthentication_Exception, InvalidXML_Exception,
			ValidationFailed_Exception, FailedNoAuthenticationProvided_Exception,
			NotSupportedRemoteUIEnabledException_Exception,
			InternalServerError_Exception,
			InvalidArgumentException_Exception,
			ArgumentNotSupportedException_Exception {
		logger.debug("setAccessConfiguration - Device: {}", _hostName);
		String payloadStr = payload.toXML();

		SetAccessConfigurationRequestType accessConfig = new SetAccessConfigurationRequestType();
		accessConfig
				.setAccessConfigAccessConfigurationPayload(payloadStr);
		SecurityHeaderType security = SecurityHeader.createSecurityHeader(
				username, password);
		// The long throws clause mirrors the checked faults the port declares for this operation,
		// so callers must handle each one.
		getProxy().setAccessConfiguration(accessConfig, security);
	}

	public void setAccessConfigInfo(String applicationName,
			AccessDisplayType displayType, String username, String password)
			throws RegistrationNotFoundException_Exception,
			InvalidArgumentException_Exception,
			FailedNoAuthenticationProvided_Exception,
			FailedAuthentication_Exception {

		logger.debug(
				"setAccessConfigInfo - Device: {}, application: {}, displayType: {}",
				_hostName, applicationName, displayType);

		// The header is built before the request here, while the other write methods build it
		// after; the order has no effect because nothing is sent until the port call.
		SecurityHeaderType security = SecurityHeader.createSecurityHeader(
				username, password);
		SetAccessConfigInfoRequest configInfoReq = new SetAccessConfigInfoRequest();
		AccessConfigInfo info = new AccessConfigInfo();
		info.setAccessDisplay(displayType);
		info.setAllowUserList("");
		configInfoReq.setAccessInfo(info);
		// The application name chosen by the caller selects which registration the device updates;
		// the port declares RegistrationNotFoundException_Exception for that case.
		configInfoReq.setApplicationName(applicationName);
		getProxy().setAccessConfigInfo(configInfoReq, security);
	}

	private AccessConfigPort getProxy() {
		URL url;
		try {
			url = new URL("https", _hostName, 443,
					"/webservices/office/accessconfig/1");
		} catch (MalformedURLException e) {
			// A malformed host surfaces as the runtime ServiceException, so callers see no checked
			// exception from URL building.
			throw new ServiceException(e.getMessage(), e);
		}
		// The port comes from the single shared service, and XeroxUtil then configures it with the
		// URL built above before it is returned.
		final AccessConfigPort port = ACCESS_CONFIG_SERVICE.getAccessConfig();
		XeroxUtil.configurePort((BindingProvider) port, url);
		return port;
	}

	static {
		// Runs once when the class is loaded, before any instance can call getProxy, which is what
		// allows the field to be final.
		ACCESS_CONFIG_SERVICE = createAccessConfigService();
	}

	private static AccessConfigService createAccessConfigService() {

		// The WSDL is loaded as a classpath resource relative to AccessConfigService. The QName
		// must match the service name declared in that WSDL, and the payload logger is attached to
		// the service before it is stored.
		return SOAPLogMessageHandler.attachPayloadLogger(new AccessConfigService(
				AccessConfigService.class.getResource("WSDL/AccessConfig.wsdl"),
				new QName(
						"http://www.xerox.com/webservices/office/accessconfig/1",
						"AccessConfigService")),
				AccessConfigService.class);
	}
}
