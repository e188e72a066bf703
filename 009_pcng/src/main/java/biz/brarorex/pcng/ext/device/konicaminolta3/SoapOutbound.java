/*
 * Registers and configures on-device applications for authentication and pull printing through a
 * multifunction device's SOAP OpenAPI, and reads the device's product name over plain HTTP. Every
 * SOAP operation is wrapped in a ClientCall callback that fills a response Holder and returns its
 * result block. handleCall logs around each call, while handleCallResult points the single shared
 * JAX-WS port at the target host, runs the callback, and turns faults, transport errors and
 * device-reported errors into SetupException. confirm and getApplicationList work without logging
 * in. loginSetup returns a SetupSession that sends the device's auth key with each request and
 * ends with logout. The callback host and ports given to the constructor are written into the
 * application detail settings so the device knows where to call back.
 */
package biz.brarorex.pcng.ext.device.konicaminolta3;

import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.konicaminolta.DotNetQuirksSOAPHandler;
import biz.brarorex.pcng.ext.device.konicaminolta.KMDispatcher;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;

import com.konicaminolta.header.extopenapi.TypeHeaderReq;
import com.konicaminolta.header.extopenapi.TypeHeaderRes;
import com.konicaminolta.header.extopenapi.Version;
import com.konicaminolta.service.extopenapi.AccountMapConfiguration;
import com.konicaminolta.service.extopenapi.AccountMapNotifyTiming;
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
import com.konicaminolta.service.extopenapi.TypeAppReqExtGetApplicationList;
import com.konicaminolta.service.extopenapi.TypeAppReqExtLogin;
import com.konicaminolta.service.extopenapi.TypeAppReqExtLogout;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetAccountMapConfiguration;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetApplication;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetApplicationDetails;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetCustomApplicationSetting;
import com.konicaminolta.service.extopenapi.TypeAppResExtChangeAuthenticationSetting;
import com.konicaminolta.service.extopenapi.TypeAppResExtConfirm;
import com.konicaminolta.service.extopenapi.TypeAppResExtDeleteApplication;
import com.konicaminolta.service.extopenapi.TypeAppResExtGetApplicationList;
import com.konicaminolta.service.extopenapi.TypeAppResExtLogin;
import com.konicaminolta.service.extopenapi.TypeAppResExtLogout;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.handler.PortInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One instance serves one device: it owns the port, the device ID used in node names and log
 * lines, and the callback endpoint, and all of its outbound SOAP calls share the port under the
 * instance's monitor.
 */
class SoapOutbound implements OpenAPIConstants, CustomizationConstants {

    private static final Log logger = LogFactory.getLog(SoapOutbound.class);

    /**
     * Localized labels and screen messages are looked up with KMDispatcher as the lookup class
     * rather than this class, so this code uses that class's message keys.
     */
    private static final Class<KMDispatcher> MESSAGES_CLASS = KMDispatcher.class;

    /**
     * The same path serves both the plain HTTP device description URL and the HTTPS SOAP endpoint
     * on the device.
     */
    private static final String OPEN_API_PATH = "/OpenAPI";

    /**
     * Put into the JAX-WS request context on every call; 30 * 1000 gives 30000 milliseconds, and
     * READ_TIMEOUT below is derived the same way.
     */
    private static final int CONNECT_TIMEOUT = 30 * 1000; // milliseconds

    private static final int READ_TIMEOUT = 30 * 1000; // milliseconds

    /**
     * Sent as the timeout value for the primary and secondary authentication callback servers and
     * for the pull print callback server; it is passed through without any unit conversion.
     */
    private static final short CALLBACK_TIMEOUT = 30;

    /**
     * Appended to a fixed prefix to form the registration node name, and included in every debug
     * line.
     */
    private final long _deviceID;

    private final String _debugName;

    /**
     * Host the device is told to call back on; it is paired with _callbackPortSSL for
     * authentication callbacks and with _callbackPortPlain for pull print callbacks.
     */
    private final String _callbackHostName;

    private final int _callbackPortPlain;

    private final int _callbackPortSSL;

    /**
     * Created once and reused for every device call; its request context is rewritten before each
     * call, which is why handleCallResult is synchronized.
     */
    private final ClientServicePortTypes _openApiPort;

    SoapOutbound(long deviceID, String debugName, String callbackHostName, int callbackPortPlain, int callbackPortSSL) {
        _deviceID = deviceID;
        _debugName = debugName;
        _callbackHostName = callbackHostName;
        _callbackPortPlain = callbackPortPlain;
        _callbackPortSSL = callbackPortSSL;

        // The WSDL is loaded from the classpath next to ClientService, so the service description
        // is not fetched from the device; the QName must match the service declared in that WSDL
        // or creating the service fails.
        final ClientService clientService = new ClientService(ClientService.class
                .getResource("ClientService.wsdl"),
                new QName("http://www.konicaminolta.com/service/ExtOpenAPI", "ClientService"));

        // The resolver is installed before getOpenApiPort because a port takes its handler chain
        // when it is created; each call of getHandlerChain builds a new DotNetQuirksSOAPHandler.
        clientService.setHandlerResolver(new HandlerResolver() {
            @Override
            @SuppressWarnings("rawtypes")
            public List<Handler> getHandlerChain(PortInfo portInfo) {
                return Collections.<Handler> singletonList(new DotNetQuirksSOAPHandler());
            }
        });

        _openApiPort = clientService.getOpenApiPort();
    }

    /**
     * Fetches /OpenAPI/DeviceDescription/ over HTTP on the default port and returns the text
     * between the ProductName tags; the result is null if the fetch fails or no line holds the
     * start tag.
     */
    String getProductName(String hostname) {
        String result = null;
        try {
            final InputStream input = new URL("http", hostname, OPEN_API_PATH + "/DeviceDescription/")
                    .openStream();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            String line;
            final String startTag = "<ProductName>";
            final String endTag = "</ProductName>";
            try {
                // Every line is scanned to the end, so when several lines hold the tag the last
                // one wins; a tag split across lines is not matched.
                while ((line = reader.readLine()) != null) {
                    if (line.contains(startTag)) {
                        // Math.max clamps the end index, so a missing end tag (indexOf gives -1)
                        // yields an empty string instead of an exception;
                        // "<ProductName>ABC</ProductName>" gives "ABC", while "<ProductName>ABC"
                        // gives "".
                        result = line.substring(line.indexOf(startTag) + startTag.length(), Math.max(line
                                .indexOf(endTag), line.indexOf(startTag) + startTag.length()));
                    }
                }
            } finally {
                // Closing the reader also closes the URL stream; a read failure still passes
                // through here before the catch below logs it.
                reader.close();
            }
        } catch (final IOException ex) {
            // Failures are logged and not rethrown, so the caller receives null and the lookup
            // never aborts setup.
            logger.info("Unable to retrieve device description: " + ex);
        }
        return result;
    }

    /**
     * Runs the confirm operation against the HTTPS endpoint at hostname:port without a login.
     * Nothing from the response is returned, so a normal return only means there was no fault,
     * transport error or error result.
     */
    void confirm(String hostname, final int port) throws SetupException {
        final TypeAppReqExtConfirm requestBody = new TypeAppReqExtConfirm();
        requestBody.setFunctionVersion(getSetupVersion());
        requestBody.setItem((short) 3);
        final Holder<TypeAppResExtConfirm> responseBody = new Holder<TypeAppResExtConfirm>();
        handleCall(hostname, port, "confirm", new ClientCall() {
            @Override
            public CmTypeResult run(ClientServicePortTypes client) throws Fault {
                client.appReqExtConfirm(getRequestHeader(), requestBody, getResponseHeader(),
                        responseBody);
                // The holder has been filled by the call above; returning its result lets
                // handleCallResult detect a device-reported error.
                return responseBody.value.getResult();
            }
        });
    }

    /**
     * Returns 20 slots in which index n-1 holds the name of the application registered under
     * number n, and null marks a free slot.
     */
    List<String> getApplicationList(String hostname, final int port) throws SetupException {
        final TypeAppReqExtGetApplicationList requestBody = new TypeAppReqExtGetApplicationList();
        requestBody.setFunctionVersion(getSetupVersion());

        final Holder<TypeAppResExtGetApplicationList> responseBody = new Holder<TypeAppResExtGetApplicationList>();
        handleCall(hostname, port, "getApplicationList", new ClientCall() {
            @Override
            public CmTypeResult run(ClientServicePortTypes client) throws Fault {
                client.appReqExtGetApplicationList(getRequestHeader(), requestBody,
                        getResponseHeader(), responseBody);
                return responseBody.value.getResult();
            }
        });

        final int maxAppNo = 20;
        // Arrays.asList over a new array gives a fixed-size list pre-filled with nulls: set works,
        // but add and remove throw UnsupportedOperationException.
        final List<String> names = Arrays.asList(new String[maxAppNo]);
        for (ResApplicationRegistration app : responseBody.value.getApplicationRegistrationList()
                .getApplicationRegistration()) {
            debug("-- " + app.getNo() + "=" + app.getName());
            // Numbers outside 1..20 are logged but dropped. For example, No 3 named "Scan" lands
            // at index 2, while No 0 or No 21 is skipped, and a duplicate number overwrites the
            // earlier name.
            if ((app.getNo() >= 1) && (app.getNo() <= maxAppNo)) {
                names.set(app.getNo() - 1, app.getName());
            }
        }
        return names;
    }

    /**
     * Logs in with the given credentials and device lock flag, and returns a session bound to the
     * same host and port. A failed login throws SetupException, so no session exists without a
     * valid auth key.
     */
    SetupSession loginSetup(String hostname, final int port, String username, String password)
            throws SetupException {
        final TypeAppReqExtLogin requestBody = new TypeAppReqExtLogin();
        requestBody.setFunctionVersion(getSetupVersion());
        requestBody.setDeviceLock((short) 1);
        final ReqOperatorInfo operator = new ReqOperatorInfo();
        operator.setUserName(username);
        operator.setUserPassword(password);
        requestBody.setOperatorInfo(operator);

        final Holder<TypeAppResExtLogin> responseBody = new Holder<TypeAppResExtLogin>();
        handleCall(hostname, port, "login", new ClientCall() {
            @Override
            public CmTypeResult run(ClientServicePortTypes client) throws Fault {
                // Only the user name is logged; the password is kept out of the debug output, as
                // is the auth key below.
                debug("-- setup/username=" + requestBody.getOperatorInfo().getUserName()
                        + ",password=<not logged>");
                client.appReqExtLogin(getRequestHeader(), requestBody, getResponseHeader(),
                        responseBody);
                return responseBody.value.getResult();
            }
        });

        // Read only after handleCall has returned without error, so the response body is present;
        // the key is kept only inside the session.
        final String authKey = responseBody.value.getOperatorInfo().getAuthKey();
        debug("--> authKey=<not logged>");
        return new SetupSession(hostname, port, authKey);
    }

    /**
     * Performs one SOAP operation on the given port, fills its own response holder and returns the
     * result block for handleCallResult to inspect. A Fault thrown here is converted to
     * SetupException by the caller.
     */
    interface ClientCall {
        CmTypeResult run(ClientServicePortTypes client) throws Fault;
    }

    /**
     * A non-static inner class, so its requests reuse the enclosing instance's port, device ID and
     * callback settings. It is created only by loginSetup and always targets the host and port
     * used at login.
     */
    class SetupSession {

        private final String _hostname;

        private final int _port;

        /**
         * Carries only the auth key; this one object is attached to every request the session
         * sends.
         */
        private final ReqOperatorInfo _operator;

        private SetupSession(String hostname, int port, String authKey) {
            _hostname = hostname;
            _port = port;
            _operator = new ReqOperatorInfo();
            _operator.setAuthKey(authKey);
        }

        /**
         * Registers the authentication application in slot appNo with the node name built from the
         * device ID. The method returns false instead of throwing only when tentative is true.
         */
        boolean setAuthApplication(final short appNo, final boolean tentative)
                throws SetupException {
            final ReqApplicationRegistration registration = new ReqApplicationRegistration();
            registration.setFunctionVersion(getAuthVersion());
            registration.setName("PaperCut Authentication");
            registration.setID("PAPERCUT");
            registration.setNo(appNo);
            registration.setNode("PPCT" + _deviceID);
            return setApplication(registration, tentative);
        }

        /**
         * Builds the same kind of registration as setAuthApplication, but with the pull print
         * function version and a name ending in the localized release-button-label string. The ID
         * and node are identical, so the two registrations differ in slot, name and function
         * version.
         */
        boolean setPullPrintApplication(short appNo, Locale locale, boolean tentative)
                throws SetupException {
            final ReqApplicationRegistration registration = new ReqApplicationRegistration();
            registration.setFunctionVersion(getPullPrintVersion());
            registration.setName("PaperCut - "
                    + Messages.getString(MESSAGES_CLASS, locale, "release-button-label"));
            registration.setID("PAPERCUT");
            registration.setNo(appNo);
            registration.setNode("PPCT" + _deviceID);
            return setApplication(registration, tentative);
        }

        /**
         * Shared by both registration methods with a fixed registration type code. With tentative
         * true, any SetupException becomes a false return so a caller can try a slot without
         * aborting; with tentative false the exception propagates unchanged.
         */
        private boolean setApplication(final ReqApplicationRegistration registration,
                boolean tentative) throws SetupException {
            final TypeAppReqExtSetApplication requestBody = new TypeAppReqExtSetApplication();
            requestBody.setFunctionVersion(getSetupVersion());
            requestBody.setOperatorInfo(_operator);
            requestBody.setApplicationRegistration(registration);
            final CmTypeRegistrationType regType = new CmTypeRegistrationType();
            regType.setType((short) 3);
            requestBody.setRegistrationType(regType);

            final Holder<TypeAppResExtSetApplication> responseBody = new Holder<TypeAppResExtSetApplication>();
            boolean success;
            try {
                handleCall("setApplication", new ClientCall() {
                    public CmTypeResult run(ClientServicePortTypes client) throws Fault {
                        debug("-- no=" + registration.getNo() + ",name="
                                + registration.getName() + ",appType="
                                + registration.getFunctionVersion().getApplicationType());
                        client.appReqExtSetApplication(getRequestHeader(), requestBody,
                                getResponseHeader(), responseBody);
                        return responseBody.value.getResult();
                    }
                });
                success = true;
            } catch (SetupException ex) {
                if (!tentative) {
                    throw ex;
                }
                success = false;
                // no response body when the call itself failed
                if (responseBody.value != null) {
                    // Reached when the device answered with an error result rather than a fault;
                    // the code and description are logged here because the exception is swallowed
                    // in tentative mode.
                    final CmTypeResult result = responseBody.value.getResult();
                    debug("--> error=" + result.getErrorInfo().getCode() + ", message="
                            + result.getErrorInfo().getDescription());
                }
            }
            return success;
        }

        /**
         * Deletes the application in slot appNo, sending only the slot number in the registration.
         * It follows the same tentative rule as setApplication, so a slot that may already be
         * empty can be cleared without failing the caller.
         */
        boolean deleteApplication(final short appNo, boolean tentative) throws SetupException {
            final TypeAppReqExtDeleteApplication requestBody = new TypeAppReqExtDeleteApplication();
            requestBody.setFunctionVersion(getSetupVersion());
            requestBody.setOperatorInfo(_operator);
            final ReqApplicationRegistration registration = new ReqApplicationRegistration();
            registration.setNo(appNo);
            requestBody.setApplicationRegistration(registration);

            final Holder<TypeAppResExtDeleteApplication> responseBody = new Holder<TypeAppResExtDeleteApplication>();
            boolean success;
            try {
                handleCall("deleteApplication", new ClientCall() {
                    public CmTypeResult run(ClientServicePortTypes client) throws Fault {
                        debug("-- no="
                                + requestBody.getApplicationRegistration().getNo());
                        client.appReqExtDeleteApplication(getRequestHeader(), requestBody,
                                getResponseHeader(), responseBody);
                        return responseBody.value.getResult();
                    }
                });
                success = true;
            } catch (SetupException ex) {
                if (!tentative) {
                    throw ex;
                }
                success = false;
                // no response body when the call itself failed
                if (responseBody.value != null) {
                    final CmTypeResult result = responseBody.value.getResult();
                    debug("--> error=" + result.getErrorInfo().getCode() + ", message="
                            + result.getErrorInfo().getDescription());
                }
            }
            return success;
        }

        /**
         * Builds the complete authentication detail tree and sends it in one setApplicationDetails
         * request for slot appNo. The flags decide which start-screen fields, account screens and
         * messages are shown.
         */
        void setAuthApplicationDetails(Locale locale, final short appNo,
                boolean showUsernameAndPassword, boolean showUserList, boolean showID,
                boolean maskID, boolean showAccountCode, boolean showAccountSearch,
                boolean acceptCard, boolean loginConfirmation, String authScreenTitle,
                String welcomeOverride1, String welcomeOverride2, String usernameButtonLabel,
                String passwordButtonLabel, String idNumberButtonLabel, boolean displayBalance)
                throws SetupException {

            final CmTypeDetailSetting detail = new CmTypeDetailSetting();
            final TypeAuthentication authDetail = new TypeAuthentication();

            final TypeAuthenticationOpenAPIProtocolSetting apiSetting = new TypeAuthenticationOpenAPIProtocolSetting();
            final CmTypeSslSetting sslSetting = new CmTypeSslSetting();
            // Authentication callbacks use the SSL callback port with this enable code, while the
            // pull print setup uses the plain port with a different code.
            sslSetting.setEnable((short) 2);
            final TypePrimarySetting primaryServer = new TypePrimarySetting();
            primaryServer.setAddress(_callbackHostName);
            primaryServer.setPortNo(_callbackPortSSL);
            primaryServer.setSslSetting(sslSetting);
            primaryServer.setTimeOut(CALLBACK_TIMEOUT);
            apiSetting.setPrimarySetting(primaryServer);
            // The secondary server repeats the primary's host and port and reuses the very same
            // sslSetting object, so it names the same endpoint as the primary.
            final TypeSecondarySetting secondaryServer = new TypeSecondarySetting();
            secondaryServer.setAddress(_callbackHostName);
            secondaryServer.setPortNo(_callbackPortSSL);
            secondaryServer.setSslSetting(sslSetting);
            secondaryServer.setTimeOut(CALLBACK_TIMEOUT);
            apiSetting.setSecondarySetting(secondaryServer);
            authDetail.setAuthenticationOpenAPIProtocolSetting(apiSetting);

            final TypeAuthenticationFunction function = new TypeAuthenticationFunction();
            function.setAuthentication((short) 2);
            // Boolean options become two-valued codes, with true sending 2 and false sending 1;
            // displayBalance below uses the same mapping.
            function.setConfirmationScreen(loginConfirmation ? (short) 2 : (short) 1);
            function.setCounterLimit((short) 2);
            function.setCounterManagement((short) 2);
            function.setDownloadType((short) 2);
            function.setFunctionLimit((short) 2);
            function.setUserAddress((short) 1);
            function.setUserBox((short) 1);
            function.setUserDefault((short) 1);
            function.setNetworkDeviceAuthentication((short) 1);
            authDetail.setAuthenticationFunction(function);

            final CounterLimitSetting counterLimitSetting = new CounterLimitSetting();
            final JobDelete jobDelete = new JobDelete();
            jobDelete.setDeleteTime((short) 1);
            jobDelete.setDeleteType((short) 2);
            counterLimitSetting.setJobDelete(jobDelete);
            counterLimitSetting.setLimitType((short) 2);
            counterLimitSetting.setDisplayBalance(displayBalance ? (short) 2 : (short) 1);
            counterLimitSetting.setDisplayBalanceType((short) 2);
            final AccountMapNotifyTiming accountMapNotifyTiming = new AccountMapNotifyTiming();
            accountMapNotifyTiming.setFaxAccountMapNotifyTiming((short) 1);
            counterLimitSetting.setAccountMapNotifyTiming(accountMapNotifyTiming);
            counterLimitSetting.setOffHookQuickSendType((short) 1);
            authDetail.setCounterLimitSetting(counterLimitSetting);

            final CounterManagementSetting counterManagementSetting = new CounterManagementSetting();
            counterManagementSetting.setNotifyTiming((short) 2);
            authDetail.setCounterManagementSetting(counterManagementSetting);

            authDetail.setLangcode((short) 2);

            // The three lists start empty and are filled by the screen setup calls that follow.
            final TypeAuthenticationControlList controlList = new TypeAuthenticationControlList();
            authDetail.setControlList(controlList);
            final ScreenPartsList screenPartsList = new ScreenPartsList();
            authDetail.setScreenPartsList(screenPartsList);
            final TypeControlStateList controlStateList = new TypeControlStateList();
            authDetail.setControlStateList(controlStateList);

            // These three calls must run before the array sizes are set below, because they append
            // the entries that are counted there.
            ScreenStart.setup(authDetail, locale, showUsernameAndPassword, showUserList,
                    usernameButtonLabel, passwordButtonLabel, idNumberButtonLabel, showID, maskID);
            ScreenPinEntry.setup(authDetail, locale);
            ScreenAccountSelection.setup(authDetail, locale, showAccountCode, showAccountSearch);

            // Each declared array size is set to the actual element count after filling; the count
            // is narrowed to short, so more than 32767 entries would wrap.
            authDetail.getControlList().setArraySize(
                    (short) authDetail.getControlList().getControl().size());
            authDetail.getScreenPartsList().setArraySize(
                    (short) authDetail.getScreenPartsList().getScreenParts().size());
            authDetail.getControlStateList().setArraySize(
                    (short) authDetail.getControlStateList().getControlState().size());

            final CmTypeScreen screen = new CmTypeScreen();
            screen.setID("StartScreen");
            // The default message is built only when both overrides are null, and an empty string
            // counts as set. The default is the application name and short version, a newline,
            // then the prompt.
            if ((welcomeOverride1 == null) && (welcomeOverride2 == null)) {
                String appInfo = ApplicationInfo.getInstance().getApplicationName() + " "
                        + ApplicationInfo.getInstance().getShortVersion();
                String authMessage = null;
                // For example, username/password and ID shown with cards accepted gives
                // input-username-id, a space, or-swipe and a final "."; with neither shown and no
                // card it gives press-login followed by ".".
                if (showUsernameAndPassword && showID) {
                    authMessage = Messages.getString(MESSAGES_CLASS, locale, "input-username-id");
                } else if (showUsernameAndPassword) {
                    authMessage = Messages.getString(MESSAGES_CLASS, locale, "input-username");
                } else if (showID) {
                    authMessage = Messages.getString(MESSAGES_CLASS, locale, "input-id");
                }
                if (authMessage == null) {
                    if (acceptCard) {
                        authMessage = Messages.getString(MESSAGES_CLASS, locale, "swipe-card");
                    } else {
                        authMessage = Messages.getString(MESSAGES_CLASS, locale, "press-login");
                    }
                } else {
                    if (acceptCard) {
                        authMessage = authMessage + " "
                                + Messages.getString(MESSAGES_CLASS, locale, "or-swipe");
                    }
                }
                authMessage = authMessage + ".";
                screen.setMessage(appInfo + "\n" + authMessage);
            } else {
                // Each override is used only if non-null, with a newline after the first. Only
                // welcomeOverride1 "Hi" gives "Hi\n", only welcomeOverride2 "Hi" gives "Hi", and
                // both give "Hi\nThere".
                screen.setMessage((welcomeOverride1 == null ? "" : welcomeOverride1 + "\n")
                        + (welcomeOverride2 == null ? "" : welcomeOverride2));
            }
            screen.setType((short) 2);
            final TypeScreenLinkButtonList linkButtonList = new TypeScreenLinkButtonList();
            // There are no link buttons, but an explicit array size of 0 is still sent, as with
            // every list here.
            linkButtonList.setArraySize((short) 0);
            screen.setLinkButtonList(linkButtonList);
            final TypeScreenScreenAuthentication screenAuth = new TypeScreenScreenAuthentication();
            screenAuth.setTitle(authScreenTitle);
            final Msg1TypeCustomSetting customMsg = new Msg1TypeCustomSetting();
            customMsg.setType((short) 1);
            screenAuth.setCustomSetting(customMsg);
            screen.setAuthentication(screenAuth);
            authDetail.setScreen(screen);

            detail.setAuthentication(authDetail);

            // Nothing reaches the device until this single request; a failure leaves the slot's
            // earlier details as the device had them.
            setApplicationDetails(appNo, detail);
        }

        /**
         * Sends the account map configuration for slot appNo: empty special address lists for
         * print and scan, an empty currency unit and two document size thresholds.
         */
        void setAccountMapConfiguration(final short appNo) throws SetupException {
            final TypeAppReqExtSetAccountMapConfiguration requestBody = new TypeAppReqExtSetAccountMapConfiguration();
            requestBody.setFunctionVersion(getSetupVersion());
            requestBody.setOperatorInfo(_operator);
            final ReqApplicationRegistration registration = new ReqApplicationRegistration();
            registration.setNo(appNo);
            registration.setID("PAPERCUT");
            requestBody.setApplicationRegistration(registration);
            final AccountMapConfiguration accountConfig = new AccountMapConfiguration();
            final PrintConfiguration printConfig = new PrintConfiguration();
            final SpecialAddressList printSpecialAddresses = new SpecialAddressList();
            printSpecialAddresses.setArraySize((short) 0);
            printConfig.setSpecialAddressList(printSpecialAddresses);
            accountConfig.setPrintConfiguration(printConfig);
            final ScanConfiguration scanConfig = new ScanConfiguration();
            final SpecialAddressList scanSpecialAddresses = new SpecialAddressList();
            scanSpecialAddresses.setArraySize((short) 0);
            scanConfig.setSpecialAddressList(scanSpecialAddresses);
            accountConfig.setScanConfiguration(scanConfig);
            requestBody.setConfiguration(accountConfig);
            requestBody.setCurrencyUnit("");

            // The threshold is the truncated midpoint of the A5 and A4 heights, taken as
            // Math.round of their sum and then integer division by 2; heights of 210 and 297 give
            // 507, halved to 253.
            final int belowA4Cm = (int) (Math.round(PaperSizeEnum.A5.getHeightMM()
                    + PaperSizeEnum.A4.getHeightMM()) / 2);
            final DocumentSizeList documentSizes = new DocumentSizeList();
            final DocumentSize belowA4Size = new DocumentSize();
            belowA4Size.setSize(BigInteger.valueOf(belowA4Cm));
            documentSizes.getDocumentSize().add(belowA4Size);

            // The second threshold is the midpoint of the A4 and A3 heights; 297 and 420 give 717,
            // halved to 358. The smaller threshold is added first, so the list is in ascending
            // order.
            final int aboveA4Cm = (int) (Math.round(PaperSizeEnum.A4.getHeightMM()
                    + PaperSizeEnum.A3.getHeightMM()) / 2);
            final DocumentSize aboveA4Size = new DocumentSize();
            aboveA4Size.setSize(BigInteger.valueOf(aboveA4Cm));
            documentSizes.getDocumentSize().add(aboveA4Size);

            // The size is taken from the list itself, which is 2 here.
            documentSizes.setArraySize((short) documentSizes.getDocumentSize().size());
            requestBody.setDocumentSizeList(documentSizes);

            requestBody.setScanAccountForm((short) 1);
            requestBody.setUnitSize((short) 2);

            final Holder<TypeAppResExtSetAccountMapConfiguration> responseBody = new Holder<TypeAppResExtSetAccountMapConfiguration>();
            handleCall("setAccountMapConfiguration", new ClientCall() {
                @Override
                public CmTypeResult run(ClientServicePortTypes client) throws Fault {
                    client.appReqExtSetAccountMapConfiguration(getRequestHeader(), requestBody,
                            getResponseHeader(), responseBody);
                    return responseBody.value.getResult();
                }
            });
        }

        /**
         * Configures pull print for slot appNo with one callback server on the plain callback
         * port; unlike authentication, no secondary server is set.
         */
        void setPullPrintApplicationDetails(final short appNo) throws SetupException {
            final CmTypeDetailSetting detail = new CmTypeDetailSetting();
            final TypePullPrint pullPrintDetail = new TypePullPrint();
            final TypeOpenAPIProtocolSetting callbackSetting = new TypeOpenAPIProtocolSetting();
            final CmTypeSslSetting sslSetting = new CmTypeSslSetting();
            sslSetting.setEnable((short) 1);
            final TypePrimarySetting primaryServer = new TypePrimarySetting();
            primaryServer.setAddress(_callbackHostName);
            primaryServer.setPortNo(_callbackPortPlain);
            primaryServer.setSslSetting(sslSetting);
            primaryServer.setTimeOut(CALLBACK_TIMEOUT);
            callbackSetting.setPrimarySetting(primaryServer);
            pullPrintDetail.setOpenAPIProtocolSetting(callbackSetting);
            final TypePullFunction functionDetail = new TypePullFunction();
            functionDetail.setAppNode("");
            functionDetail.setAuthenticationType((short) 2);
            final TypeJobNotifySetting jobNotify = new TypeJobNotifySetting();
            jobNotify.setEntry((short) 1);
            // The same callbackSetting object is reused for job notifications, so pull requests
            // and job notifications always go to the same host and port.
            jobNotify.setOpenAPIProtocolSetting(callbackSetting);
            functionDetail.setJobNotifySetting(jobNotify);
            pullPrintDetail.setPullFunction(functionDetail);
            detail.setPullPrint(pullPrintDetail);
            setApplicationDetails(appNo, detail);
        }

        /**
         * Both detail builders end here. After success, the slot number the device echoes back is
         * logged, which assumes the response carries an application registration.
         */
        void setApplicationDetails(final short appNo, final CmTypeDetailSetting detail)
                throws SetupException {
            final TypeAppReqExtSetApplicationDetails requestBody = new TypeAppReqExtSetApplicationDetails();
            requestBody.setFunctionVersion(getSetupVersion());
            requestBody.setOperatorInfo(_operator);
            final ReqApplicationRegistration registration = new ReqApplicationRegistration();
            registration.setNo(appNo);
            requestBody.setApplicationRegistration(registration);
            requestBody.setDetailSetting(detail);

            final Holder<TypeAppResExtSetApplicationDetails> responseBody = new Holder<TypeAppResExtSetApplicationDetails>();
            handleCall("setApplicationDetails", new ClientCall() {
                @Override
                public CmTypeResult run(ClientServicePortTypes client) throws Fault {
                    debug("-- no="
                            + requestBody.getApplicationRegistration().getNo());
                    client.appReqExtSetApplicationDetails(getRequestHeader(), requestBody,
                            getResponseHeader(), responseBody);
                    return responseBody.value.getResult();
                }
            });

            debug("--> no="
                    + responseBody.value.getApplicationRegistration().getNo());
        }

        /**
         * Sets the custom application button name; the request carries no slot number.
         */
        void setCustomApplicationSetting(final String buttonName) throws SetupException {
            final TypeAppReqExtSetCustomApplicationSetting requestBody = new TypeAppReqExtSetCustomApplicationSetting();
            requestBody.setFunctionVersion(getSetupVersion());
            requestBody.setOperatorInfo(_operator);
            final ReqAppButton appButton = new ReqAppButton();
            appButton.setName(buttonName);
            requestBody.setAppButton(appButton);

            final Holder<TypeAppResExtSetCustomApplicationSetting> responseBody = new Holder<TypeAppResExtSetCustomApplicationSetting>();
            handleCall("setCustomApplicationSetting", new ClientCall() {
                @Override
                public CmTypeResult run(ClientServicePortTypes client) throws Fault {
                    debug("-- buttonName="
                            + requestBody.getAppButton().getName());
                    client.appReqExtSetCustomApplicationSetting(getRequestHeader(), requestBody,
                            getResponseHeader(), responseBody);
                    return responseBody.value.getResult();
                }
            });
        }

        /**
         * Sends authentication setting 4 when on is true and 1 otherwise, using the authentication
         * function version instead of the setup version; the box admin and public settings are
         * sent as 2 in both cases.
         */
        void changeAuthenticationSetting(final boolean on) throws SetupException {
            final TypeAppReqExtChangeAuthenticationSetting requestBody = new TypeAppReqExtChangeAuthenticationSetting();
            requestBody.setFunctionVersion(getAuthVersion());
            requestBody.setOperatorInfo(_operator);
            final ReqAuthenticationInformation authentication = new ReqAuthenticationInformation();
            authentication.setAuthSetting(on ? (short) 4 : (short) 1);
            authentication.setBoxAdmin((short) 2);
            authentication.setPublicSetting((short) 2);
            requestBody.setAuthenticationInformation(authentication);

            final Holder<TypeAppResExtChangeAuthenticationSetting> responseBody = new Holder<TypeAppResExtChangeAuthenticationSetting>();
            handleCall("changeAuthenticationSetting", new ClientCall() {
                @Override
                public CmTypeResult run(ClientServicePortTypes client) throws Fault {
                    debug("-- setting="
                            + requestBody.getAuthenticationInformation().getAuthSetting());
                    client.appReqExtChangeAuthenticationSetting(getRequestHeader(), requestBody,
                            getResponseHeader(), responseBody);
                    return responseBody.value.getResult();
                }
            });
        }

        void setIcon(final short appNo) throws SetupException {
        }

        /**
         * Ends the session with the same operator info, so it belongs after every other session
         * call; the session's fields are not cleared by it.
         */
        void logout() throws SetupException {
            final TypeAppReqExtLogout requestBody = new TypeAppReqExtLogout();
            requestBody.setFunctionVersion(getSetupVersion());
            requestBody.setOperatorInfo(_operator);
            final Holder<TypeAppResExtLogout> responseBody = new Holder<TypeAppResExtLogout>();
            handleCall("logout", new ClientCall() {
                @Override
                public CmTypeResult run(ClientServicePortTypes client) throws Fault {
                    client.appReqExtLogout(getRequestHeader(), requestBody, getResponseHeader(),
                            responseBody);
                    return responseBody.value.getResult();
                }
            });
        }

        /**
         * The session's variant of handleCall targets the host and port stored at login; the " ok"
         * line is logged only when the call returns normally.
         */
        private void handleCall(String methodName, final ClientCall clientCall)
                throws SetupException {
            debug(methodName + "?");
            SoapOutbound.this.handleCallResult(_hostname, _port, methodName, clientCall);
            debug(methodName + " ok");
        }

        /**
         * Adds "(setup): " so session traffic can be told apart in the log; the outer debug method
         * then prepends the device prefix.
         */
        private void debug(String message) {
            SoapOutbound.this.debug("(setup): " + message);
        }
    }

    /**
     * Used for calls made without a session; as in the session variant, " ok" is logged only if
     * handleCallResult does not throw.
     */
    private void handleCall(String hostname, final int port, String methodName,
            final ClientCall clientCall) throws SetupException {
        debug(methodName + "?");
        handleCallResult(hostname, port, methodName, clientCall);
        debug(methodName + " ok");
    }

    /**
     * Synchronized on the SoapOutbound instance because the shared port's endpoint is set per
     * call. Without it, two threads targeting different hosts could overwrite each other's
     * endpoint between setting it and running the call.
     */
    private synchronized void handleCallResult(String hostname, final int port, String methodName,
            final ClientCall clientCall) throws SetupException {
        try {
            final Map<String, Object> requestContext = ((BindingProvider) _openApiPort)
                    .getRequestContext();
            // The endpoint is always HTTPS, built from the given host, the given port and the
            // OpenAPI path; a port of -1 falls back to the scheme's default port.
            final URL url = new URL("https", hostname, port, OPEN_API_PATH);
            requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url.toString());
            // These keys are the ones read by the JAX-WS reference implementation, and their
            // values are integers in milliseconds.
            requestContext.put("com.sun.xml.ws.connect.timeout", CONNECT_TIMEOUT);
            requestContext.put("com.sun.xml.ws.request.timeout", READ_TIMEOUT);

            // Any result info other than 2 is treated as success.
            final CmTypeResult result = clientCall.run(_openApiPort);
            // result info 2 signals an error reported by the device
            if (result.getResultInfo() == 2) {
                throw new SetupException(methodName + ": error=" + result.getErrorInfo().getCode()
                        + ", message=" + result.getErrorInfo().getDescription());
            }
        } catch (Fault fault) {
            // SOAP faults declared by the service become SetupException, with the fault code and
            // fault string as the message and the fault as the cause.
            throw new SetupException(fault.getFaultInfo().getFaultcode() + " "
                    + fault.getFaultInfo().getFaultstring(), fault);
        } catch (WebServiceException ex) {
            // Transport failures such as timeouts or refused connections arrive as
            // WebServiceException and are wrapped with their message.
            throw new SetupException(ex.getMessage(), ex);
        } catch (MalformedURLException ex) {
            // Raised by the URL constructor, for example for a port below -1.
            throw new SetupException(ex.getMessage(), ex);
        }
    }

    /**
     * Builds a new header for each request with application ID 0, version 101.0 and empty user
     * name and password; the operator's credentials or auth key travel in the request body
     * instead.
     */
    private TypeHeaderReq getRequestHeader() {
        final TypeHeaderReq requestHeader = new TypeHeaderReq();
        requestHeader.setApplicationID(0L);
        final Version version = new Version();
        version.setMajor(101L);
        version.setMinor(0L);
        requestHeader.setVersion(version);
        requestHeader.setUserName("");
        requestHeader.setPassword("");
        return requestHeader;
    }

    /**
     * A fresh holder for each request; the device's response header lands in it and is then
     * discarded.
     */
    private Holder<TypeHeaderRes> getResponseHeader() {
        return new Holder<TypeHeaderRes>();
    }

    /**
     * The three function versions differ only in application type (6, 5 or 3); major 2 and minor 0
     * are shared by all of them.
     */
    private CmTypeFunctionVersion getSetupVersion() {
        return getFunctionVersion(6, 2, 0);
    }

    private CmTypeFunctionVersion getAuthVersion() {
        return getFunctionVersion(5, 2, 0);
    }

    private CmTypeFunctionVersion getPullPrintVersion() {
        return getFunctionVersion(3, 2, 0);
    }

    /**
     * Builds a new object on every call, narrowing each int to short and leaving the special field
     * empty, so no two requests share a mutable version object.
     */
    private CmTypeFunctionVersion getFunctionVersion(int type, int major, int minor) {
        final CmTypeFunctionVersion functionVersion = new CmTypeFunctionVersion();
        functionVersion.setApplicationType((short) type);
        functionVersion.setMajor((short) major);
        functionVersion.setMinor((short) minor);
        functionVersion.setSpecial("");
        return functionVersion;
    }

    /**
     * Prefixes each message with the debug name and device ID. For example, name "lobby" and ID 7
     * give "(lobby/7):confirm?", and session calls read "(lobby/7):(setup): logout?".
     */
    private void debug(String message) {
        logger.debug("(" + _debugName + "/" + _deviceID + "):" + message);
    }
}
