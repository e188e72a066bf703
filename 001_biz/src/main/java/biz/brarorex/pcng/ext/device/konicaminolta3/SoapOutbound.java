/*
 * Sends SOAP requests to a device's OpenAPI service to register, configure and remove applications
 * on it, and reads the device's product name from its description page. Each request method builds
 * a generated request body and a response Holder. It wraps the port call in a ClientCall and
 * passes that to handleCallResult. handleCallResult points the one shared port at the device's
 * HTTPS endpoint, sets timeouts, and turns SOAP faults, transport errors or a fault result code
 * into SetupException. Calls that carry no operator auth key run on the outer object. Calls that
 * do carry it run on a SetupSession, which only loginSetup can create, and which sends the
 * returned key with each request until logout.
 */
package biz.brarorex.pcng.ext.device.konicaminolta3;

import com.papercut.server.lang.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.konicaminolta.DotNetQuirksSOAPHandler;
import biz.brarorex.pcng.ext.device.konicaminolta.KMDispatcher;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;

import com.google.common.base.Objects;
import com.konicaminolta.header.extopenapi.TypeHeaderReq;
import com.konicaminolta.header.extopenapi.TypeHeaderRes;
import com.konicaminolta.header.extopenapi.Version;
import com.konicaminolta.service.extopenapi.AccountMapConfiguration;
import com.konicaminolta.service.extopenapi.AccountMapNotifyTiming;
import com.konicaminolta.service.extopenapi.AuthenticationState;
import com.konicaminolta.service.extopenapi.ClientService;
import com.konicaminolta.service.extopenapi.ClientServicePortTypes;
import com.konicaminolta.service.extopenapi.CmTypeDetailSetting;
import com.konicaminolta.service.extopenapi.CmTypeFunctionVersion;
import com.konicaminolta.service.extopenapi.CmTypeRegistrationType;
import com.konicaminolta.service.extopenapi.CmTypeResult;
import com.konicaminolta.service.extopenapi.CmTypeScreen;
import com.konicaminolta.service.extopenapi.CmTypeSslSetting;
import com.konicaminolta.service.extopenapi.CounterLimitSetting;
import com.konicaminolta.service.extopenapi.CounterManagementSetting;
import com.konicaminolta.service.extopenapi.DocumentSize;
import com.konicaminolta.service.extopenapi.DocumentSizeList;
import com.konicaminolta.service.extopenapi.Fault;
import com.konicaminolta.service.extopenapi.JobDelete;
import com.konicaminolta.service.extopenapi.Msg1TypeCustomSetting;
import com.konicaminolta.service.extopenapi.PrintConfiguration;
import com.konicaminolta.service.extopenapi.ReqAppButton;
import com.konicaminolta.service.extopenapi.ReqApplicationRegistration;
import com.konicaminolta.service.extopenapi.ReqAuthenticationInformation;
import com.konicaminolta.service.extopenapi.ReqOperatorInfo;
import com.konicaminolta.service.extopenapi.ResApplicationRegistration;
import com.konicaminolta.service.extopenapi.ScanConfiguration;
import com.konicaminolta.service.extopenapi.ScreenPartsList;
import com.konicaminolta.service.extopenapi.SpecialAddressList;
import com.konicaminolta.service.extopenapi.TypeAppReqExtChangeAuthenticationSetting;
import com.konicaminolta.service.extopenapi.TypeAppReqExtConfirm;
import com.konicaminolta.service.extopenapi.TypeAppReqExtDeleteApplication;
import com.konicaminolta.service.extopenapi.TypeAppReqExtGetApplicationDetails;
import com.konicaminolta.service.extopenapi.TypeAppReqExtGetApplicationList;
import com.konicaminolta.service.extopenapi.TypeAppReqExtLogin;
import com.konicaminolta.service.extopenapi.TypeAppReqExtLogout;
import com.konicaminolta.service.extopenapi.TypeAppReqExtNotifyAuthenticate;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetAccountMapConfiguration;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetApplication;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetApplicationDetails;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetCustomApplicationSetting;
import com.konicaminolta.service.extopenapi.TypeAppResExtChangeAuthenticationSetting;
import com.konicaminolta.service.extopenapi.TypeAppResExtConfirm;
import com.konicaminolta.service.extopenapi.TypeAppResExtDeleteApplication;
import com.konicaminolta.service.extopenapi.TypeAppResExtGetApplicationDetails;
import com.konicaminolta.service.extopenapi.TypeAppResExtGetApplicationList;
import com.konicaminolta.service.extopenapi.TypeAppResExtLogin;
import com.konicaminolta.service.extopenapi.TypeAppResExtLogout;
import com.konicaminolta.service.extopenapi.TypeAppResExtNotifyAuthenticate;
import com.konicaminolta.service.extopenapi.TypeAppResExtSetAccountMapConfiguration;
import com.konicaminolta.service.extopenapi.TypeAppResExtSetApplication;
import com.konicaminolta.service.extopenapi.TypeAppResExtSetApplicationDetails;
import com.konicaminolta.service.extopenapi.TypeAppResExtSetCustomApplicationSetting;
import com.konicaminolta.service.extopenapi.TypeAuthentication;
import com.konicaminolta.service.extopenapi.TypeAuthenticationControlList;
import com.konicaminolta.service.extopenapi.TypeAuthenticationFunction;
import com.konicaminolta.service.extopenapi.TypeAuthenticationOpenAPIProtocolSetting;
import com.konicaminolta.service.extopenapi.TypeControlStateList;
import com.konicaminolta.service.extopenapi.TypeJobNotifySetting;
import com.konicaminolta.service.extopenapi.TypeOpenAPIProtocolSetting;
import com.konicaminolta.service.extopenapi.TypePrimarySetting;
import com.konicaminolta.service.extopenapi.TypePullFunction;
import com.konicaminolta.service.extopenapi.TypePullPrint;
import com.konicaminolta.service.extopenapi.TypeScreenLinkButtonList;
import com.konicaminolta.service.extopenapi.TypeScreenScreenAuthentication;
import com.konicaminolta.service.extopenapi.TypeSecondarySetting;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.handler.PortInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds one generated port per device instance. All calls funnel through the synchronized
 * handleCallResult, so concurrent callers on the same instance are serialized.
 */
class SoapOutbound implements OpenAPIConstants, CustomizationConstants {

	private final static Log logger = LogFactory.getLog(SoapOutbound.class);

	/**
	 * Used only as the anchor class passed to Messages.getString, so localized labels and
	 * instructions are looked up against that class rather than this one.
	 */
	private final static Class<KMDispatcher> MESSAGES_CLASS = KMDispatcher.class;

	private static final String OPEN_API_PATH = "/OpenAPI";

	/**
	 * Both timeouts are in milliseconds (30 * 1000 = 30000). They are put into the request context
	 * on every call; per the existing note there, 0 would mean waiting forever.
	 */
	private static final int CONNECT_TIMEOUT = 30 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	/**
	 * Sent as the timeout of every callback server setting: the primary and secondary settings of
	 * the authentication details and the single primary setting of the pull print details.
	 */
	private static final short CALLBACK_TIMEOUT = 30;

	// the unique PaperCut device ID
	private final long _deviceID;

	/**
	 * Used twice: with _port for the HTTPS SOAP endpoint, and alone for the plain HTTP device
	 * description fetch, which therefore uses the default HTTP port.
	 */
	private final String _hostname;

	private final int _port;

	/**
	 * Only used as a log prefix and in SetupSession.toString; it has no effect on requests.
	 */
	private final String _debugName;
	/**
	 * Address the device is told to call back on. The SSL port goes into the authentication
	 * details and the plain port into the pull print details.
	 */
	private final String _callbackHostName;
	private final int _callbackPortPlain;
	private final int _callbackPortSSL;

	/**
	 * Shared by every call. Its request context is rewritten before each call, which is why
	 * handleCallResult is synchronized.
	 */
	private final ClientServicePortTypes _openApiPort;

	/**
	 * Stores the connection and callback settings and builds the port, but does not contact the
	 * device. The endpoint address is set later, per call, in handleCallResult.
	 */
	SoapOutbound(final long deviceID, String hostname, int port, String debugName, String callbackHostName,
			int callbackPortPlain, int callbackPortSSL) {

		_deviceID = deviceID;

		_hostname = hostname;
		_port = port;

		_debugName = debugName;
		_callbackHostName = callbackHostName;
		_callbackPortPlain = callbackPortPlain;
		_callbackPortSSL = callbackPortSSL;

		// Loads the WSDL bundled as a class-path resource beside ClientService. The QName must
		// match the service name declared in that WSDL, or the generated service cannot resolve
		// its port.
		ClientService service = new ClientService(ClientService.class.getResource("ClientService.wsdl"), new QName(
				"http://www.konicaminolta.com/service/ExtOpenAPI", "ClientService"));
		// Every port the service creates gets a chain with exactly one DotNetQuirksSOAPHandler. A
		// new handler instance is made each time a chain is requested.
		service.setHandlerResolver(new HandlerResolver() {
			@Override
			@SuppressWarnings("rawtypes")
			public List<Handler> getHandlerChain(PortInfo arg0) {
				return Collections.singletonList((Handler) new DotNetQuirksSOAPHandler());
			}
		});
		// The port is created after the handler resolver is set, so the resolver applies to it.
		_openApiPort = service.getOpenApiPort();
	}

	/**
	 * Returns the text between ProductName tags in the device description, or null if the page has
	 * no such tag or cannot be read.
	 */
	String getProductName() {

		String productName = null;
		BufferedReader br = null;

		try {
			// Uses plain HTTP on the default port, unlike the SOAP calls, which use HTTPS and
			// _port.
			InputStream descXML = new URL("http", _hostname, "/OpenAPI/DeviceDescription/").openStream();
			br = new BufferedReader(new InputStreamReader(descXML));

			String line;
			String beginToken = "<ProductName>";
			String endToken = "</ProductName>";
			// Reads the whole page and keeps overwriting productName, so the last line containing
			// the begin tag wins.
			while ((line = br.readLine()) != null) {
				if (line.contains(beginToken)) {
					// The end index is clamped to at least the start index. For
					// "<ProductName>X1</ProductName>" this yields "X1". A line with the begin tag
					// but no end tag makes indexOf return -1, so the clamp yields an empty string
					// instead of throwing.
					productName = line.substring(line.indexOf(beginToken) + beginToken.length(),
							Math.max(line.indexOf(endToken), line.indexOf(beginToken) + beginToken.length()));
				}
			}
			br.close();
		} catch (IOException ioe) {
			// A read failure is only logged at info level, and the method then returns whatever
			// was found before the failure, possibly null.
			logger.info("Unable to retrieve device description: " + ioe);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}

		return productName;
	}

	/**
	 * One port operation. It fills the caller's response Holder and returns that response's
	 * result, so handleCallResult can check the result code after the call returns.
	 */
	interface ClientCall {
		CmTypeResult run(ClientServicePortTypes port) throws Fault;
	}

	/**
	 * Sends a confirm request tagged with the setup function version. It has no return value; a
	 * fault or failed result surfaces only as SetupException.
	 */
	void confirm() throws SetupException {

		final TypeAppReqExtConfirm requestBody = new TypeAppReqExtConfirm();
		requestBody.setFunctionVersion(getSetupVersion());
		requestBody.setItem((short) 3);

		final Holder<TypeAppResExtConfirm> responseBody = new Holder<TypeAppResExtConfirm>();

		handleCall("confirm", new ClientCall() {
			@Override
			public CmTypeResult run(ClientServicePortTypes port) throws Fault {
				port.appReqExtConfirm(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
				return responseBody.value.getResult();
			}
		});
	}

	/**
	 * Reads the current detail settings of the application registered under number no, using the
	 * setup function version and no operator auth key.
	 */
	CmTypeDetailSetting getApplicationDetails(final short no) throws SetupException {

		final TypeAppReqExtGetApplicationDetails requestBody = new TypeAppReqExtGetApplicationDetails();
		requestBody.setFunctionVersion(getSetupVersion());

		ReqApplicationRegistration reqAppReg = new ReqApplicationRegistration();
		reqAppReg.setNo(no);
		// The same fixed ID string is sent with every registration built in this file that sets an
		// ID.
		reqAppReg.setID("PAPERCUT");
		requestBody.setApplicationRegistration(reqAppReg);

		final Holder<TypeAppResExtGetApplicationDetails> responseBody = new Holder<TypeAppResExtGetApplicationDetails>();

		handleCall("getApplicationDetails", new ClientCall() {
			@Override
			public CmTypeResult run(ClientServicePortTypes port) throws Fault {
				debug("getApplicationDetails/appNo=" + no);
				port.appReqExtGetApplicationDetails(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
				return responseBody.value.getResult();
			}
		});

		// Safe to dereference only because handleCall returns normally just after run has filled
		// the Holder. Any failure has already thrown.
		return responseBody.value.getDetailSetting();
	}

	/**
	 * Returns a 20-entry list in which index i holds the name of the application registered under
	 * number i + 1, or null where no application was reported.
	 */
	List<String> getApplicationList() throws SetupException {

		final TypeAppReqExtGetApplicationList requestBody = new TypeAppReqExtGetApplicationList();
		requestBody.setFunctionVersion(getSetupVersion());

		final Holder<TypeAppResExtGetApplicationList> responseBody = new Holder<TypeAppResExtGetApplicationList>();

		handleCall("getApplicationList", new ClientCall() {
			@Override
			public CmTypeResult run(ClientServicePortTypes port) throws Fault {
				debug("getApplicationList");
				port.appReqExtGetApplicationList(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
				return responseBody.value.getResult();
			}
		});

		// Fixes the size of the returned list. Registration numbers outside 1..20 are logged but
		// otherwise ignored.
		final int maxAppNo = 20;

		// Arrays.asList over a fresh array gives a fixed-size list of nulls. set works on it, but
		// add or remove would throw UnsupportedOperationException.
		List<String> names = Arrays.asList(new String[maxAppNo]);
		for (ResApplicationRegistration app : responseBody.value.getApplicationRegistrationList()
				.getApplicationRegistration()) {
			debug("-- " + app.getNo() + "=" + app.getName());
			// For example, an application numbered 3 goes to index 2, while numbers 0 and 21 are
			// skipped.
			if (app.getNo() >= 1 && app.getNo() <= maxAppNo) {
				names.set(app.getNo() - 1, app.getName());
			}
		}

		return names;
	}

	/**
	 * Unlike the other outer calls, this one is tagged with the authentication function version,
	 * not the setup version.
	 */
	void notifyAuthenticate(final short no) throws SetupException {

		final TypeAppReqExtNotifyAuthenticate requestBody = new TypeAppReqExtNotifyAuthenticate();
		requestBody.setFunctionVersion(getAuthVersion());
		requestBody.setConfirmConnectType((short) 1); // confirmation screen

		ReqApplicationRegistration reqAppReg = new ReqApplicationRegistration();
		reqAppReg.setNo(no);
		reqAppReg.setID("PAPERCUT");
		requestBody.setApplicationRegistration(reqAppReg);

		AuthenticationState authenticationState = new AuthenticationState();
		authenticationState.setState((short) 2); // set authentication to ON

		// No authentication device is sent; the request carries only the function version, confirm
		// connect type and registration.
		requestBody.setAuthenticationDevice(null);

		final Holder<TypeAppResExtNotifyAuthenticate> responseBody = new Holder<TypeAppResExtNotifyAuthenticate>();

		handleCall("notifyAuthenticate", new ClientCall() {
			@Override
			public CmTypeResult run(ClientServicePortTypes port) throws Fault {
				debug("-- notifyAuthenticate/appNo=" + no);
				port.appReqExtNotifyAuthenticate(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
				return responseBody.value.getResult();
			}
		});
	}

	/**
	 * Logs in as an operator and returns a SetupSession holding the auth key from the response.
	 * Session operations can only be reached through this method, because the SetupSession
	 * constructor is private.
	 */
	SetupSession loginSetup(final String username, final String password) throws SetupException {

		final TypeAppReqExtLogin requestBody = new TypeAppReqExtLogin();
		requestBody.setFunctionVersion(getSetupVersion());
		// Passed with the login request as the device lock value. The session's later requests do
		// not resend it.
		requestBody.setDeviceLock((short) 1);

		ReqOperatorInfo operatorInfo = new ReqOperatorInfo();
		operatorInfo.setUserName(username);
		operatorInfo.setUserPassword(password); // might be null
		requestBody.setOperatorInfo(operatorInfo);

		final Holder<TypeAppResExtLogin> responseBody = new Holder<TypeAppResExtLogin>();

		handleCall("login", new ClientCall() {
			@Override
			public CmTypeResult run(ClientServicePortTypes port) throws Fault {
				// The user name is logged but the password never is.
				debug("-- setup/username=" + requestBody.getOperatorInfo().getUserName() + ",password=<not logged>");
				port.appReqExtLogin(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
				return responseBody.value.getResult();
			}
		});

		// Reached only after a non-fault result. If the response lacked operator info, this would
		// throw NullPointerException instead of SetupException.
		String authKey = responseBody.value.getOperatorInfo().getAuthKey();
		debug("--> authKey=" + authKey);

		return new SetupSession(authKey);
	}

	/**
	 * A login session. Every request it sends includes the same ReqOperatorInfo, holding only the
	 * auth key, and its debug output is prefixed with that key. Inner-class access lets it reuse
	 * the outer port, headers, versions and synchronized result handling.
	 */
	class SetupSession {

		/**
		 * Limit on custom controls that the authentication screens may add.
		 * setAuthApplicationDetails checks it before adding the self-association screen.
		 */
		private static final int MAX_FIELDS = 6;

		/**
		 * Built once per session and attached to each request body, so every call in the session
		 * presents the same auth key.
		 */
		private final ReqOperatorInfo _operator;

		private SetupSession(String authKey) {
			super();

			_operator = new ReqOperatorInfo();

			_operator.setAuthKey(authKey);
		}

		/**
		 * Registers the authentication application under number no. It returns false instead of
		 * throwing when tolerateFailure is true and the device rejects the call.
		 */
		boolean setAuthApplication(final short no, boolean tolerateFailure) throws SetupException {

			ReqApplicationRegistration reqAppReg = new ReqApplicationRegistration();
			reqAppReg.setFunctionVersion(getAuthVersion());
			reqAppReg.setName("PaperCut Authentication");
			reqAppReg.setID("PAPERCUT");
			reqAppReg.setNo(no);
			// The node string is the fixed prefix followed by the device ID, so device 42
			// registers node "PPCT42". The same scheme is used for pull print registrations.
			reqAppReg.setNode("PPCT" + _deviceID);

			return setApplication(reqAppReg, tolerateFailure);
		}

		/**
		 * Registers the pull print application. The caller's name wins when it is non-null;
		 * otherwise a default is built from a fixed prefix and the localized release-button label.
		 */
		boolean setPullPrintApplication(final short no, String pullPrintName, Locale locale, boolean tolerateFailure)
				throws SetupException {

			String pullPrintTitle = Messages.getString(MESSAGES_CLASS, locale, "release-button-label");
			// firstNonNull throws if both arguments are null. The second is never null here
			// because string concatenation always yields a string.
			String name = (String) Objects.firstNonNull(pullPrintName, "PaperCut - " + pullPrintTitle);

			ReqApplicationRegistration reqAppReg = new ReqApplicationRegistration();
			reqAppReg.setFunctionVersion(getPullPrintVersion());
			// Names longer than 64 characters are cut to their first 64 characters; shorter names
			// pass through unchanged.
			reqAppReg.setName(StringUtils.left(name, 64));
			reqAppReg.setID("PAPERCUT");
			reqAppReg.setNo(no);
			reqAppReg.setNode("PPCT" + _deviceID);

			return setApplication(reqAppReg, tolerateFailure);
		}

		/**
		 * Shared by both registration methods. It wraps the prepared registration in a
		 * setApplication request that carries the session auth key and the setup function version.
		 */
		private boolean setApplication(final ReqApplicationRegistration reqAppReg, boolean tolerateFailure)
				throws SetupException {

			final TypeAppReqExtSetApplication requestBody = new TypeAppReqExtSetApplication();
			requestBody.setFunctionVersion(getSetupVersion());
			requestBody.setOperatorInfo(_operator);

			requestBody.setApplicationRegistration(reqAppReg);

			CmTypeRegistrationType registerType = new CmTypeRegistrationType();

			// 3 - auto select a number (not deleted)
			registerType.setType((short) 3);

			requestBody.setRegistrationType(registerType);

			final Holder<TypeAppResExtSetApplication> responseBody = new Holder<TypeAppResExtSetApplication>();

			// Set only after handleCall returns normally. When tolerating failure, the catch block
			// sets it to false.
			boolean success;
			try {
				handleCall("setApplication", new ClientCall() {
					@Override
					public CmTypeResult run(ClientServicePortTypes port) throws Fault {
						debug("-- no=" + reqAppReg.getNo() + ",name=" + reqAppReg.getName() + ",appType="
								+ reqAppReg.getFunctionVersion().getApplicationType());
						port.appReqExtSetApplication(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
						return responseBody.value.getResult();
					}
				});
				success = true;
			} catch (SetupException se) {
				// Without tolerance the SetupException propagates unchanged to the caller, so any
				// wrapped fault or transport cause is preserved.
				if (!tolerateFailure) {
					throw se;
				}
				success = false;
				// The response Holder is filled only if the port call completed. A transport error
				// or SOAP fault leaves it null, so the message from the exception is logged
				// instead.
				if (responseBody.value != null) {
					CmTypeResult result = responseBody.value.getResult();
					debug("--> error=" + result.getErrorInfo().getCode() + ", message="
							+ result.getErrorInfo().getDescription());
				} else {
					debug("--> error=" + se.getMessage());
				}
			}

			return success;
		}

		/**
		 * Deletes the registration with number no. It follows the same tolerate-or-throw rule as
		 * setApplication.
		 */
		boolean deleteApplication(final short no, boolean tolerateFailure) throws SetupException {

			final TypeAppReqExtDeleteApplication requestBody = new TypeAppReqExtDeleteApplication();
			requestBody.setFunctionVersion(getSetupVersion());
			requestBody.setOperatorInfo(_operator);

			ReqApplicationRegistration reqAppReg = new ReqApplicationRegistration();
			reqAppReg.setNo(no);
			// Only the registration number is sent; unlike setApplication, no ID or name is needed
			// to identify what to delete.
			requestBody.setApplicationRegistration(reqAppReg);

			final Holder<TypeAppResExtDeleteApplication> responseBody = new Holder<TypeAppResExtDeleteApplication>();

			boolean success;
			try {
				handleCall("deleteApplication", new ClientCall() {
					@Override
					public CmTypeResult run(ClientServicePortTypes port) throws Fault {
						debug("-- no=" + requestBody.getApplicationRegistration().getNo());
						port.appReqExtDeleteApplication(getRequestHeader(), requestBody, getResponseHeader(),
								responseBody);
						return responseBody.value.getResult();
					}
				});
				success = true;
			} catch (SetupException se) {
				if (!tolerateFailure) {
					throw se;
				}
				success = false;
				if (responseBody.value != null) {
					CmTypeResult result = responseBody.value.getResult();
					debug("--> error=" + result.getErrorInfo().getCode() + ", message="
							+ result.getErrorInfo().getDescription());
				} else {
					debug("--> error=" + se.getMessage());
				}
			}

			return success;
		}

		/**
		 * Builds the complete authentication detail setting, sends it for appNo, and returns the
		 * set of pre-authentication screens it configured. The Screen* helpers append controls,
		 * screen parts and control states to the lists created here, so those lists must exist on
		 * authDetail before the helpers run.
		 */
		Set<KMServiceManager.PreAuthResult> setAuthApplicationDetails(final Locale locale, final short appNo,
				final AuthenticationOptions options, final boolean showUserList, final boolean showAccountCode,
				final boolean showAccountSearch, final boolean showLoginConfirmation, final boolean allowHostBasedLogin,
				final String scanToSelfName, final String authMessageOverride1, final String authMessageOverride2,
				final String usernameButtonLabel, final String passwordButtonLabel, final String idNumberButtonLabel,
				final boolean showBalanceInConfirmPage, final boolean advancedFeatures) throws SetupException {

			final CmTypeDetailSetting detail = new CmTypeDetailSetting();

			final TypeAuthentication authDetail = new TypeAuthentication();

			TypeAuthenticationOpenAPIProtocolSetting authOpenApiProtocolSetting = new TypeAuthenticationOpenAPIProtocolSetting();

			// One SSL setting object is shared by the primary and secondary callback settings, so
			// both carry the same enable value.
			CmTypeSslSetting sslSetting = new CmTypeSslSetting();
			sslSetting.setEnable((short) 2);

			TypePrimarySetting primarySetting = new TypePrimarySetting();
			primarySetting.setAddress(_callbackHostName);
			primarySetting.setPortNo((long) _callbackPortSSL);
			primarySetting.setSslSetting(sslSetting);
			primarySetting.setTimeOut(CALLBACK_TIMEOUT);
			authOpenApiProtocolSetting.setPrimarySetting(primarySetting);

			// The secondary setting mirrors the primary exactly, with the same host, SSL port and
			// timeout.
			TypeSecondarySetting secondarySetting = new TypeSecondarySetting();
			secondarySetting.setAddress(_callbackHostName);
			secondarySetting.setPortNo((long) _callbackPortSSL);
			secondarySetting.setSslSetting(sslSetting);
			secondarySetting.setTimeOut(CALLBACK_TIMEOUT);
			authOpenApiProtocolSetting.setSecondarySetting(secondarySetting);

			authDetail.setAuthenticationOpenAPIProtocolSetting(authOpenApiProtocolSetting);

			TypeAuthenticationFunction functionDetail = new TypeAuthenticationFunction();
			functionDetail.setAuthentication((short) 2);
			// The only flag in this block that depends on a parameter: showLoginConfirmation true
			// sends 2 and false sends 1.
			functionDetail.setConfirmationScreen((short) (showLoginConfirmation ? 2 : 1));
			functionDetail.setCounterLimit((short) 2);
			functionDetail.setCounterManagement((short) 2);
			functionDetail.setDownloadType((short) 2);
			functionDetail.setFunctionLimit((short) 2);
			functionDetail.setUserAddress((short) 1);
			functionDetail.setUserBox((short) 1);
			functionDetail.setUserDefault((short) 1);
			functionDetail.setNetworkDeviceAuthentication((short) 2);
			authDetail.setAuthenticationFunction(functionDetail);

			CounterLimitSetting counterLimitSetting = new CounterLimitSetting();

			JobDelete jobDelete = new JobDelete();
			jobDelete.setDeleteTime((short) 1);
			jobDelete.setDeleteType((short) 2);
			counterLimitSetting.setJobDelete(jobDelete);

			counterLimitSetting.setLimitType((short) 2);
			// Sends 2 when showBalanceInConfirmPage is true and 1 when it is false; the other
			// counter limit values are fixed.
			counterLimitSetting.setDisplayBalance((short) (showBalanceInConfirmPage ? 2 : 1));
			counterLimitSetting.setDisplayBalanceType((short) 2);
			AccountMapNotifyTiming accountMapNotifyTiming = new AccountMapNotifyTiming();
			accountMapNotifyTiming.setFaxAccountMapNotifyTiming((short) 1);
			counterLimitSetting.setAccountMapNotifyTiming(accountMapNotifyTiming);
			counterLimitSetting.setOffHookQuickSendType((short) 1);

			authDetail.setCounterLimitSetting(counterLimitSetting);

			CounterManagementSetting counterManagement = new CounterManagementSetting();
			counterManagement.setNotifyTiming((short) 2);
			authDetail.setCounterManagementSetting(counterManagement);

			authDetail.setLangcode((short) 2);

			// Left empty here. The screen helpers below fill it, and its array size is set only
			// after they finish.
			TypeAuthenticationControlList controlList = new TypeAuthenticationControlList();

			authDetail.setControlList(controlList);

			ScreenPartsList screenParts = new ScreenPartsList();
			authDetail.setScreenPartsList(screenParts);

			TypeControlStateList controlStateList = new TypeControlStateList();

			authDetail.setControlStateList(controlStateList);

			// Starts with ok. accountRequired is added unconditionally below, so the returned set
			// always contains at least those two values.
			EnumSet<KMServiceManager.PreAuthResult> authScreens = EnumSet.of(KMServiceManager.PreAuthResult.ok);

			// Sets up the start screen from the login options and button labels. Its controls
			// count toward MAX_FIELDS.
			ScreenStart.setup(authDetail, locale, options.isAllowLoginByUsernamePassword(), showUserList,
					usernameButtonLabel, passwordButtonLabel, idNumberButtonLabel, options.isAllowLoginById(),
					options.isMaskIdNumber(), advancedFeatures);

			ScreenAccountSelection.setup(authDetail, locale, showAccountCode, showAccountSearch, allowHostBasedLogin);
			authScreens.add(KMServiceManager.PreAuthResult.accountRequired);

			// PIN entry is needed if either card or ID login is allowed with a PIN. For example,
			// card login with PIN required and ID login off still adds the PIN screen.
			boolean allowPinAuth = (options.isAllowLoginByCard() && options.isPinRequiredForCard())
					|| (options.isAllowLoginById() && options.isPinRequiredForId());

			if (allowPinAuth) {
				ScreenPinEntry.setup(authDetail, locale, advancedFeatures);
				authScreens.add(KMServiceManager.PreAuthResult.pinRequired);
				logger.debug("Add custom PIN screen");
			}

			// the self-association screen is only added if enough custom controls are left
			int controlsUsed = authDetail.getControlList().getControl().size();
			// For example, 4 controls used leaves 2, so self-association can be added if allowed;
			// 5 used leaves 1 and the screen is skipped.
			int controlsRemaining = MAX_FIELDS - controlsUsed;
			if (controlsRemaining >= 2) {
				if (options.isAllowSelfAssociationWithCard()) {
					ScreenSelfAssociation.setup(authDetail, locale, true, showUserList, usernameButtonLabel,
							passwordButtonLabel, advancedFeatures);
					authScreens.add(KMServiceManager.PreAuthResult.selfAssocRequired);
					logger.debug("Add custom self-association screen");
				}
			} else {
				logger.debug("Not enough custom controls spots left for additional screens: " + controlsRemaining);
			}

			// The array sizes must be set after every helper has appended its entries; setting
			// them earlier would send counts that do not match the lists.
			authDetail.getControlList().setArraySize((short) authDetail.getControlList().getControl().size());
			authDetail.getScreenPartsList().setArraySize((short) authDetail.getScreenPartsList().getScreenParts().size());
			authDetail.getControlStateList().setArraySize(
					(short) authDetail.getControlStateList().getControlState().size());

			if (logger.isDebugEnabled()) {
				logger.debug("Auth screens: " + authDetail.getScreenPartsList().getArraySize());
				logger.debug("Auth controls: " + authDetail.getControlList().getArraySize());
				logger.debug("Auth screen parts: " + authDetail.getScreenPartsList().getArraySize());
				logger.debug("Auth control state list: " + authDetail.getControlStateList().getArraySize());
				logger.debug("Auth screens in use: " + authScreens);
			}

			CmTypeScreen screen = new CmTypeScreen();
			screen.setID("StartScreen");

			// The default message is used only when both overrides are null. If either is set, the
			// overrides replace the whole message.
			if (authMessageOverride1 == null && authMessageOverride2 == null) {

				String productName = ApplicationInfo.getInstance().getApplicationName() + " "
						+ ApplicationInfo.getInstance().getShortVersion();
				String loginInstruction = null;

				// Username and ID both allowed picks the combined prompt. Card login then appends
				// the localized "or swipe" text, e.g. username only plus card gives the username
				// prompt followed by that text.
				if (options.isAllowLoginByUsernamePassword() && options.isAllowLoginById()) {
					loginInstruction = Messages.getString(MESSAGES_CLASS, locale, "input-username-id");
				} else if (options.isAllowLoginByUsernamePassword()) {
					loginInstruction = Messages.getString(MESSAGES_CLASS, locale, "input-username");
				} else if (options.isAllowLoginById()) {
					loginInstruction = Messages.getString(MESSAGES_CLASS, locale, "input-id");
				}

				// With neither username nor ID login, the prompt is the swipe-card text if card
				// login is allowed, otherwise the press-login text. In that case the "or swipe"
				// text is never appended.
				if (loginInstruction == null) {
					if (options.isAllowLoginByCard()) {
						loginInstruction = Messages.getString(MESSAGES_CLASS, locale, "swipe-card");
					} else {
						loginInstruction = Messages.getString(MESSAGES_CLASS, locale, "press-login");
					}
				} else if (options.isAllowLoginByCard()) {
					loginInstruction = loginInstruction + " " + Messages.getString(MESSAGES_CLASS, locale, "or-swipe");
				}
				// Every default instruction ends with a period, after any appended swipe text. The
				// message is then the application name and short version on one line, with the
				// instruction on the next.
				loginInstruction = loginInstruction + ".";

				screen.setMessage(productName + "\n" + loginInstruction);
			} else {
				// Null overrides become empty strings. For example, override1 "Hello" with
				// override2 null gives "Hello\n", and override1 null with override2 "Hi" gives
				// "Hi".
				screen.setMessage((authMessageOverride1 == null ? "" : authMessageOverride1 + "\n")
						+ (authMessageOverride2 == null ? "" : authMessageOverride2));
			}

			screen.setType((short) 2);

			TypeScreenLinkButtonList linkButtonList = new TypeScreenLinkButtonList();
			// The start screen is sent with an empty link button list whose array size is
			// explicitly zero.
			linkButtonList.setArraySize((short) 0);
			screen.setLinkButtonList(linkButtonList);

			TypeScreenScreenAuthentication authentication = new TypeScreenScreenAuthentication();
			// scanToSelfName is used as the title of the authentication screen; it may be null if
			// the caller passes null.
			authentication.setTitle(scanToSelfName);
			Msg1TypeCustomSetting customSetting = new Msg1TypeCustomSetting();

			// 1 - no load of any default functions
			customSetting.setType((short) 1);
			authentication.setCustomSetting(customSetting);

			screen.setAuthentication(authentication);

			authDetail.setScreen(screen);

			detail.setAuthentication(authDetail);

			// Sends the assembled settings through the same session, so this call needs the
			// session's auth key. The set of screens is returned only if the device accepts them.
			setApplicationDetails(appNo, detail);

			return authScreens;
		}

		/**
		 * Sends the account map configuration for registration no: empty print and scan special
		 * address lists, an empty currency unit, and two document size thresholds.
		 */
		void setAccountMapConfiguration(final short no) throws SetupException {

			final TypeAppReqExtSetAccountMapConfiguration requestBody = new TypeAppReqExtSetAccountMapConfiguration();
			requestBody.setFunctionVersion(getSetupVersion());
			requestBody.setOperatorInfo(_operator);

			ReqApplicationRegistration reqAppReg = new ReqApplicationRegistration();
			reqAppReg.setNo(no);
			reqAppReg.setID("PAPERCUT");
			requestBody.setApplicationRegistration(reqAppReg);

			AccountMapConfiguration configuration = new AccountMapConfiguration();

			PrintConfiguration printConfiguration = new PrintConfiguration();
			SpecialAddressList printSpecialAddressList = new SpecialAddressList();
			// Each empty list is sent with an explicit array size of zero, matching the
			// count-plus-list pattern used for the other lists in this file.
			printSpecialAddressList.setArraySize((short) 0);
			printConfiguration.setSpecialAddressList(printSpecialAddressList);
			configuration.setPrintConfiguration(printConfiguration);

			ScanConfiguration scanConfiguration = new ScanConfiguration();
			SpecialAddressList scanSpecialAddressList = new SpecialAddressList();
			scanSpecialAddressList.setArraySize((short) 0);
			scanConfiguration.setSpecialAddressList(scanSpecialAddressList);
			configuration.setScanConfiguration(scanConfiguration);

			requestBody.setConfiguration(configuration);
			// Sent as an empty string rather than left unset.
			requestBody.setCurrencyUnit("");

			// (A5+A4)/2
			int sizeBetweenA5OrLetterAndA4Mm = (int) (Math.round(PaperSizeEnum.A5.getHeightMM()
					+ PaperSizeEnum.A4.getHeightMM()) / 2);

			// Each threshold is the midpoint of two paper heights, truncated by integer division.
			// If the heights are 210 and 297, the sum 507 halves to 253; if they are 297 and 420,
			// the sum 717 halves to 358.
			DocumentSizeList documentSizeList = new DocumentSizeList();
			DocumentSize doc1 = new DocumentSize();
			doc1.setSize(BigInteger.valueOf(sizeBetweenA5OrLetterAndA4Mm));
			documentSizeList.getDocumentSize().add(doc1);

			// (A4+A3)/2
			int sizeBetweenA4OrLegalAndA3Mm = (int) (Math.round(PaperSizeEnum.A4.getHeightMM()
					+ PaperSizeEnum.A3.getHeightMM()) / 2);

			DocumentSize doc2 = new DocumentSize();
			doc2.setSize(BigInteger.valueOf(sizeBetweenA4OrLegalAndA3Mm));
			documentSizeList.getDocumentSize().add(doc2);

			// The count is taken from the list after both entries are added, so it is 2 here.
			documentSizeList.setArraySize((short) (documentSizeList.getDocumentSize().size()));
			requestBody.setDocumentSizeList(documentSizeList);

			requestBody.setScanAccountForm((short) 1);
			requestBody.setUnitSize((short) 2);

			final Holder<TypeAppResExtSetAccountMapConfiguration> responseBody = new Holder<TypeAppResExtSetAccountMapConfiguration>();

			handleCall("setAccountMapConfiguration", new ClientCall() {
				@Override
				public CmTypeResult run(ClientServicePortTypes port) throws Fault {
					port.appReqExtSetAccountMapConfiguration(getRequestHeader(), requestBody, getResponseHeader(),
							responseBody);
					return responseBody.value.getResult();
				}
			});
		}

		/**
		 * Configures pull print for registration no. Job notifications and pull requests share one
		 * callback setting on the plain port, with SSL disabled and no secondary server.
		 */
		void setPullPrintApplicationDetails(final short no) throws SetupException {

			final CmTypeDetailSetting detail = new CmTypeDetailSetting();

			TypePullPrint pullPrint = new TypePullPrint();

			TypeOpenAPIProtocolSetting openAPIProtocolSetting = new TypeOpenAPIProtocolSetting();

			CmTypeSslSetting sslSetting = new CmTypeSslSetting();
			sslSetting.setEnable((short) 1);

			TypePrimarySetting primarySetting = new TypePrimarySetting();
			primarySetting.setAddress(_callbackHostName);
			// Uses the plain callback port, whereas the authentication details use the SSL port.
			primarySetting.setPortNo((long) _callbackPortPlain);
			primarySetting.setSslSetting(sslSetting);
			primarySetting.setTimeOut(CALLBACK_TIMEOUT);
			openAPIProtocolSetting.setPrimarySetting(primarySetting);

			// no secondary
			pullPrint.setOpenAPIProtocolSetting(openAPIProtocolSetting);

			TypePullFunction pullFunction = new TypePullFunction();

			// The application node is sent as an empty string.
			pullFunction.setAppNode("");

			// 2 - ON
			pullFunction.setAuthenticationType((short) 2);

			TypeJobNotifySetting jobNotifySetting = new TypeJobNotifySetting();

			// 1 - ON
			jobNotifySetting.setEntry((short) 1);

			// The same protocol setting object is attached both to the pull print and to its job
			// notify setting, so the two always point at the same callback.
			jobNotifySetting.setOpenAPIProtocolSetting(openAPIProtocolSetting);
			pullFunction.setJobNotifySetting(jobNotifySetting);
			pullPrint.setPullFunction(pullFunction);
			detail.setPullPrint(pullPrint);

			setApplicationDetails(no, detail);
		}

		/**
		 * Common sender for both detail setting builders. It identifies the application by number
		 * only and carries the session auth key.
		 */
		void setApplicationDetails(final short no, final CmTypeDetailSetting detail) throws SetupException {

			final TypeAppReqExtSetApplicationDetails requestBody = new TypeAppReqExtSetApplicationDetails();
			requestBody.setFunctionVersion(getSetupVersion());
			requestBody.setOperatorInfo(_operator);

			ReqApplicationRegistration reqAppReg = new ReqApplicationRegistration();
			reqAppReg.setNo(no);
			requestBody.setApplicationRegistration(reqAppReg);

			requestBody.setDetailSetting(detail);

			final Holder<TypeAppResExtSetApplicationDetails> responseBody = new Holder<TypeAppResExtSetApplicationDetails>();

			handleCall("setApplicationDetails", new ClientCall() {
				@Override
				public CmTypeResult run(ClientServicePortTypes port) throws Fault {
					debug("-- no=" + requestBody.getApplicationRegistration().getNo());
					port.appReqExtSetApplicationDetails(getRequestHeader(), requestBody, getResponseHeader(),
							responseBody);
					return responseBody.value.getResult();
				}
			});

			// The logged number comes from the device's response, which may differ from the number
			// requested.
			debug("--> no=" + responseBody.value.getApplicationRegistration().getNo());
		}

		/**
		 * Sets the custom application button name. The name is passed as given, with no truncation
		 * or null check.
		 */
		void setCustomApplicationSetting(final String name) throws SetupException {

			final TypeAppReqExtSetCustomApplicationSetting requestBody = new TypeAppReqExtSetCustomApplicationSetting();
			requestBody.setFunctionVersion(getSetupVersion());
			requestBody.setOperatorInfo(_operator);

			ReqAppButton reqAppButton = new ReqAppButton();
			reqAppButton.setName(name);
			requestBody.setAppButton(reqAppButton);

			final Holder<TypeAppResExtSetCustomApplicationSetting> responseBody = new Holder<TypeAppResExtSetCustomApplicationSetting>();

			handleCall("setCustomApplicationSetting", new ClientCall() {
				@Override
				public CmTypeResult run(ClientServicePortTypes port) throws Fault {
					debug("-- buttonName=" + requestBody.getAppButton().getName());
					port.appReqExtSetCustomApplicationSetting(getRequestHeader(), requestBody, getResponseHeader(),
							responseBody);
					return responseBody.value.getResult();
				}
			});
		}

		/**
		 * Switches the device's authentication setting: acquire true sends 4 and false sends 1,
		 * while the box admin and public settings are always sent as 2.
		 */
		void changeAuthenticationSetting(final boolean acquire) throws SetupException {

			final TypeAppReqExtChangeAuthenticationSetting requestBody = new TypeAppReqExtChangeAuthenticationSetting();
			requestBody.setFunctionVersion(getAuthVersion());
			requestBody.setOperatorInfo(_operator);

			ReqAuthenticationInformation reqAuthenticationInformation = new ReqAuthenticationInformation();
			reqAuthenticationInformation.setAuthSetting((short) (acquire ? 4 : 1));
			reqAuthenticationInformation.setBoxAdmin((short) 2);
			reqAuthenticationInformation.setPublicSetting((short) 2);
			requestBody.setAuthenticationInformation(reqAuthenticationInformation);

			final Holder<TypeAppResExtChangeAuthenticationSetting> responseBody = new Holder<TypeAppResExtChangeAuthenticationSetting>();

			handleCall("changeAuthenticationSetting", new ClientCall() {
				@Override
				public CmTypeResult run(ClientServicePortTypes port) throws Fault {
					debug("-- setting=" + requestBody.getAuthenticationInformation().getAuthSetting());
					port.appReqExtChangeAuthenticationSetting(getRequestHeader(), requestBody, getResponseHeader(),
							responseBody);
					return responseBody.value.getResult();
				}
			});
		}

		void setIcon(short no) throws SetupException {
		}

		/**
		 * Ends the session on the device. Afterwards the auth key held by this session is not
		 * cleared, so the object can still issue calls.
		 */
		void logout() throws SetupException {

			final TypeAppReqExtLogout requestBody = new TypeAppReqExtLogout();
			requestBody.setFunctionVersion(getSetupVersion());
			requestBody.setOperatorInfo(_operator);

			final Holder<TypeAppResExtLogout> responseBody = new Holder<TypeAppResExtLogout>();

			handleCall("logout", new ClientCall() {
				@Override
				public CmTypeResult run(ClientServicePortTypes port) throws Fault {
					port.appReqExtLogout(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
					return responseBody.value.getResult();
				}
			});
		}

		/**
		 * Same as the outer handleCall, except that the debug lines carry the session prefix with
		 * the auth key.
		 */
		private void handleCall(String methodName, ClientCall call) throws SetupException {
			debug(methodName + "?");
			handleCallResult(methodName, call);
			debug(methodName + " ok");
		}

		@Override
		public String toString() {
			// Reports the outer instance's debug name, not the auth key.
			return Objects.toStringHelper(this).add("name", _debugName).toString();
		}

		/**
		 * Prefixes messages with "setup/" and the auth key before delegating to the outer logger,
		 * which adds the debug name and device ID.
		 */
		private void debug(String message) {
			SoapOutbound.this.debug("(setup/" + _operator.getAuthKey() + "): " + message);
		}
	}

	/**
	 * Logs before and after the call. The "ok" line appears only when handleCallResult returns
	 * without throwing.
	 */
	private void handleCall(String methodName, ClientCall call) throws SetupException {
		debug(methodName + "?");
		handleCallResult(methodName, call);
		debug(methodName + " ok");
	}

	/**
	 * Synchronized because the endpoint and timeouts are written into the shared port's request
	 * context right before the call. Without the lock, a concurrent call could change that context
	 * mid-request.
	 */
	private synchronized void handleCallResult(String methodName, ClientCall call) throws SetupException {

		CmTypeResult result;

		try {
			// The generated port also implements BindingProvider, which is what exposes the
			// mutable request context.
			Map<String, Object> context = ((BindingProvider) _openApiPort).getRequestContext();

			// The endpoint is rebuilt on every call rather than once, so it always reflects
			// _hostname and _port. A malformed host or port surfaces as SetupException.
			URL endPointURL = new URL("https", _hostname, _port, OPEN_API_PATH);
			context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endPointURL.toString());

			// everything can be disabled by setting to 0 (wait forever)
			context.put("com.sun.xml.ws.connect.timeout", CONNECT_TIMEOUT);
			context.put("com.sun.xml.ws.request.timeout", READ_TIMEOUT);

			// The ClientCall fills its Holder and returns the result. Any Fault or
			// WebServiceException it throws is wrapped below.
			result = call.run(_openApiPort);
		} catch (Fault fault) {
			// The message combines the fault code and fault string separated by a space, and the
			// Fault is kept as the cause.
			throw new SetupException(fault.getFaultInfo().getFaultcode() + " " + fault.getFaultInfo().getFaultstring(),
					fault);
		} catch (WebServiceException wse) {
			throw new SetupException(wse.getMessage(), wse);
		} catch (MalformedURLException mue) {
			throw new SetupException(mue.getMessage(), mue);
		}

		// int success(0), noData(1), fault(2)
		if (result.getResultInfo() == 2) {
			// Only the fault code 2 raises an exception here. A noData result (1) passes as
			// success, so callers may read a response carrying no data.
			throw new SetupException(methodName + ": error=" + result.getErrorInfo().getCode() + ", message="
					+ result.getErrorInfo().getDescription());
		}
	}

	/**
	 * A fresh header is built for every request: application ID 0, version 101.0, and empty user
	 * name and password.
	 */
	private TypeHeaderReq getRequestHeader() {
		TypeHeaderReq typeHeaderReq = new TypeHeaderReq();
		typeHeaderReq.setApplicationID(0L);
		Version version = new Version();
		version.setMajor(101L);
		version.setMinor(0L);
		typeHeaderReq.setVersion(version);
		typeHeaderReq.setUserName("");
		typeHeaderReq.setPassword("");
		return typeHeaderReq;
	}

	/**
	 * An empty Holder that the port fills with the response header. Its contents are never read in
	 * this class.
	 */
	private Holder<TypeHeaderRes> getResponseHeader() {
		Holder<TypeHeaderRes> typeHeaderRes = new Holder<TypeHeaderRes>();
		return typeHeaderRes;
	}

	private CmTypeFunctionVersion getSetupVersion() {
		// 6 - extended setup service
		return getFunctionVersion(6, 2, 0);
	}

	private CmTypeFunctionVersion getAuthVersion() {
		// 5 - authentication
		return getFunctionVersion(5, 2, 0);
	}

	private CmTypeFunctionVersion getPullPrintVersion() {
		// 3 - pull print
		return getFunctionVersion(3, 2, 0);
	}

	/**
	 * Builds the version block sent in request bodies and registrations. The three callers differ
	 * only by application type and all pass major 2, minor 0, with an empty special field.
	 */
	private CmTypeFunctionVersion getFunctionVersion(int type, int major, int minor) {
		CmTypeFunctionVersion functionVersion = new CmTypeFunctionVersion();
		functionVersion.setApplicationType((short) type);
		functionVersion.setMajor((short) major);
		functionVersion.setMinor((short) minor);
		functionVersion.setSpecial("");

		return functionVersion;
	}

	/**
	 * Every log line is tagged with the debug name and device ID, and is written at debug level
	 * only.
	 */
	private void debug(String message) {
		logger.debug("(" + _debugName + "/" + _deviceID + "):" + message);
	}

}
