/*
 * Drives the device's SOAP setup interface over HTTPS. Stand-alone calls confirm the device and
 * list its registered applications. loginSetup returns a SetupSession, and later calls through it
 * register, configure or delete applications, change the authentication setting and log out. Every
 * request runs through one shared JAX-WS port in the synchronized handleCallResult, which points
 * the port at the target host and port, runs a ClientCall and turns faults, transport errors and
 * error results into SetupException. The session carries the auth key returned by login, so
 * loginSetup must come before any session call.
 */
package biz.brarorex.pcng.ext.device.konicaminolta2;

import biz.brarorex.pcng.ext.device.konicaminolta.KMDispatcher;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.util.Messages;

import com.konicaminolta.header.extopenapi.TypeHeaderReq;
import com.konicaminolta.header.extopenapi.TypeHeaderRes;
import com.konicaminolta.header.extopenapi.Version;
import com.konicaminolta.service.extopenapi.ClientService;
import com.konicaminolta.service.extopenapi.ClientServicePortTypes;
import com.konicaminolta.service.extopenapi.CmTypeControl;
import com.konicaminolta.service.extopenapi.CmTypeDetailSetting;
import com.konicaminolta.service.extopenapi.CmTypeFunctionVersion;
import com.konicaminolta.service.extopenapi.CmTypeRegistrationType;
import com.konicaminolta.service.extopenapi.CmTypeResult;
import com.konicaminolta.service.extopenapi.CmTypeScreen;
import com.konicaminolta.service.extopenapi.CmTypeSslSetting;
import com.konicaminolta.service.extopenapi.Fault;
import com.konicaminolta.service.extopenapi.Msg1TypeCustomSetting;
import com.konicaminolta.service.extopenapi.MsgTypeControl;
import com.konicaminolta.service.extopenapi.ReqAppButton;
import com.konicaminolta.service.extopenapi.ReqApplicationRegistration;
import com.konicaminolta.service.extopenapi.ReqAuthenticationInformation;
import com.konicaminolta.service.extopenapi.ReqOperatorInfo;
import com.konicaminolta.service.extopenapi.ResApplicationRegistration;
import com.konicaminolta.service.extopenapi.TypeAppReqExtChangeAuthenticationSetting;
import com.konicaminolta.service.extopenapi.TypeAppReqExtConfirm;
import com.konicaminolta.service.extopenapi.TypeAppReqExtDeleteApplication;
import com.konicaminolta.service.extopenapi.TypeAppReqExtGetApplicationList;
import com.konicaminolta.service.extopenapi.TypeAppReqExtLogin;
import com.konicaminolta.service.extopenapi.TypeAppReqExtLogout;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetApplication;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetApplicationDetails;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetCustomApplicationSetting;
import com.konicaminolta.service.extopenapi.TypeAppResExtChangeAuthenticationSetting;
import com.konicaminolta.service.extopenapi.TypeAppResExtConfirm;
import com.konicaminolta.service.extopenapi.TypeAppResExtDeleteApplication;
import com.konicaminolta.service.extopenapi.TypeAppResExtGetApplicationList;
import com.konicaminolta.service.extopenapi.TypeAppResExtLogin;
import com.konicaminolta.service.extopenapi.TypeAppResExtLogout;
import com.konicaminolta.service.extopenapi.TypeAppResExtSetApplication;
import com.konicaminolta.service.extopenapi.TypeAppResExtSetApplicationDetails;
import com.konicaminolta.service.extopenapi.TypeAppResExtSetCustomApplicationSetting;
import com.konicaminolta.service.extopenapi.TypeAuthentication;
import com.konicaminolta.service.extopenapi.TypeAuthenticationControlList;
import com.konicaminolta.service.extopenapi.TypeAuthenticationDevice;
import com.konicaminolta.service.extopenapi.TypeAuthenticationFunction;
import com.konicaminolta.service.extopenapi.TypeAuthenticationOpenAPIProtocolSetting;
import com.konicaminolta.service.extopenapi.TypeControlListButton;
import com.konicaminolta.service.extopenapi.TypeControlState;
import com.konicaminolta.service.extopenapi.TypeControlStateList;
import com.konicaminolta.service.extopenapi.TypeControlStringControl;
import com.konicaminolta.service.extopenapi.TypeControlStringSelectionControl;
import com.konicaminolta.service.extopenapi.TypeDisusedControlList;
import com.konicaminolta.service.extopenapi.TypeJobNotifySetting;
import com.konicaminolta.service.extopenapi.TypeMustControlList;
import com.konicaminolta.service.extopenapi.TypeOpenAPIProtocolSetting;
import com.konicaminolta.service.extopenapi.TypePrimarySetting;
import com.konicaminolta.service.extopenapi.TypePullFunction;
import com.konicaminolta.service.extopenapi.TypePullPrint;
import com.konicaminolta.service.extopenapi.TypeScreenLinkButtonList;
import com.konicaminolta.service.extopenapi.TypeScreenScreenAuthentication;
import com.konicaminolta.service.extopenapi.TypeSecondarySetting;
import com.konicaminolta.service.extopenapi.TypeState;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is all of the outgoing SOAP calls to the device
 * that form the setup routines.
 */
class SoapOutbound implements OpenAPIConstants, CustomizationConstants
{
    private static final Log logger = LogFactory.getLog(SoapOutbound.class);
    /**
     * Every Messages lookup in this class passes KMDispatcher as its class argument rather than
     * this class, so labels and instructions resolve against that class.
     */
    private static final Class<KMDispatcher> MESSAGES_CLASS = KMDispatcher.class;

    private static final String OPEN_API_PATH = "/OpenAPI";

    /**
     * Connect and read timeouts in milliseconds for outgoing calls, placed in the port's request
     * context on every call.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 30000;
    /**
     * Sent to the device as the callback timeout in both authentication and pull-print settings. A
     * short constant must fit the short range (at most 32767), so a larger value would not compile
     * here.
     */
    private static final short CALLBACK_TIMEOUT = 30000;

    /**
     * The device ID appears in every log prefix and in the node name of each registration, for
     * example "PPCT" + 42 gives "PPCT42".
     */
    private final long _deviceID;
    private final String _debugName;

    /**
     * Address the device is told to call back on; the authentication setup sends the SSL port and
     * the pull-print setup sends the plain port.
     */
    private final String _callbackHostName;
    private final int _callbackPortPlain;
    private final int _callbackPortSSL;

    /**
     * One port per instance, reused for every call to every host; handleCallResult rewrites its
     * endpoint before each call, which is why that method is synchronized.
     */
    private final ClientServicePortTypes _openApiPort;

    /**
     * Only stores the values and builds the client port from the service description. No request
     * is sent until a call method runs, because the endpoint is set per call.
     */
    SoapOutbound(
            final long deviceID,
            final String debugName,
            final String callbackHostName,
            final int callbackPortPlain,
            final int callbackPortSSL)
    {
        _deviceID = deviceID;
        _debugName = debugName;

        _callbackHostName = callbackHostName;
        _callbackPortPlain = callbackPortPlain;
        _callbackPortSSL = callbackPortSSL;

        // The service description is loaded as a resource relative to the ClientService class, so
        // it must be packaged beside that class. The QName must match the service name declared in
        // it.
        _openApiPort = new ClientService(
                ClientService.class.getResource("ClientService.wsdl"),
                new QName("http://www.konicaminolta.com/service/ExtOpenAPI", "ClientService")).getOpenApiPort();
    }

    /**
     * Sends a confirm request to the given host and port and returns normally only when the device
     * answers without a fault or an error result; anything else surfaces as SetupException from
     * handleCallResult.
     */
    void confirm(String hostname, int port) throws SetupException
    {
        final TypeAppReqExtConfirm requestBody = new TypeAppReqExtConfirm();
        requestBody.setFunctionVersion(getSetupVersion());
        requestBody.setItem((short) 3);
        final Holder<TypeAppResExtConfirm> responseBody = new Holder<TypeAppResExtConfirm>();

        handleCall(hostname, port, "confirm", new ClientCall()
        {
            @Override
            public CmTypeResult run(ClientServicePortTypes client) throws Fault
            {
                client.appReqExtConfirm(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
                return responseBody.value.getResult();
            }
        });
    }

    /**
     * Returns a fixed list of 20 slots in which slot n-1 holds the name of the application
     * registered as number n, and unused slots stay null.
     */
    List<String> getApplicationList(String hostname, int port) throws SetupException
    {
        final TypeAppReqExtGetApplicationList requestBody = new TypeAppReqExtGetApplicationList();
        requestBody.setFunctionVersion(getSetupVersion());
        final Holder<TypeAppResExtGetApplicationList> responseBody = new Holder<TypeAppResExtGetApplicationList>();

        handleCall(hostname, port, "getApplicationList", new ClientCall()
        {
            @Override
            public CmTypeResult run(ClientServicePortTypes client) throws Fault
            {
                client.appReqExtGetApplicationList(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
                return responseBody.value.getResult();
            }
        });

        // Application numbers outside 1..20 are skipped, so this bound decides which registrations
        // can be seen.
        int maxAppNo = 20;
        // Arrays.asList over a new array gives a fixed-size list of 20 nulls; set works on it, but
        // add or remove would throw.
        List<String> names = Arrays.asList(new String[maxAppNo]);
        // Reached only after handleCall succeeded, so responseBody.value was filled by the call.
        for (ResApplicationRegistration app :
                responseBody.value.getApplicationRegistrationList().getApplicationRegistration())
        {
            debug("-- " + app.getNo() + "=" + app.getName());
            // Example: a registration numbered 3 lands at index 2. A number of 0 or 21 is only
            // logged. If two registrations share a number, the later one in the response wins.
            if (app.getNo() >= 1 && app.getNo() <= maxAppNo)
            {
                names.set(app.getNo() - 1, app.getName());
            }
        }

        return names;
    }

    /**
     * Logs in to the device's setup function with the given credentials and wraps the returned
     * auth key in a SetupSession tied to the same host and port. Every session call sends that
     * key, so this must succeed first.
     */
    SetupSession loginSetup(String hostname, int port, String username, String password) throws SetupException
    {
        final TypeAppReqExtLogin requestBody = new TypeAppReqExtLogin();
        requestBody.setFunctionVersion(getSetupVersion());
        requestBody.setDeviceLock((short) 1);

        ReqOperatorInfo operator = new ReqOperatorInfo();
        operator.setUserName(username);
        operator.setUserPassword(password);
        requestBody.setOperatorInfo(operator);

        final Holder<TypeAppResExtLogin> responseBody = new Holder<TypeAppResExtLogin>();

        handleCall(hostname, port, "login", new ClientCall()
        {
            @Override
            public CmTypeResult run(ClientServicePortTypes client) throws Fault
            {
                // Only the user name is logged; the password is kept out of the log.
                debug("-- setup/username=" + requestBody.getOperatorInfo().getUserName() + ",password=<not logged>");
                client.appReqExtLogin(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
                return responseBody.value.getResult();
            }
        });

        // An error result would already have thrown in handleCallResult, so here the response
        // holds a successful login and its operator info carries the key.
        String authKey = responseBody.value.getOperatorInfo().getAuthKey();
        debug("--> authKey=<not logged>");

        // The key is passed in but never logged, and the session keeps it only inside its operator
        // object.
        return new SetupSession(hostname, port, authKey);
    }

    /**
     * One SOAP operation. run sends the request and fills the caller's Holder as a side effect,
     * then returns the result block so handleCallResult can check it for an error. The caller
     * reads the Holder after handleCall returns.
     */
    interface ClientCall
    {
        CmTypeResult run(ClientServicePortTypes client) throws Fault;
    }

    /**
     * Inner (non-static) class, so each session uses the outer instance's device ID, callback
     * address, shared port and logger. Sessions are created only by loginSetup.
     */
    class SetupSession
    {
        private final String _hostname;
        private final int _port;
        /**
         * Holds only the auth key from login. The same object is attached to every request this
         * session sends.
         */
        private final ReqOperatorInfo _operator;

        private SetupSession(String hostname, int port, String authKey)
        {
            _hostname = hostname;
            _port = port;

            _operator = new ReqOperatorInfo();
            _operator.setAuthKey(authKey);
        }

        /**
         * Registers the authentication application in slot appNo, with its name, ID and node
         * fixed, and returns what setApplication returns for the given tentative flag.
         */
        boolean setAuthApplication(short appNo, boolean tentative) throws SetupException
        {
            ReqApplicationRegistration registration = new ReqApplicationRegistration();
            registration.setFunctionVersion(getAuthVersion());
            registration.setName("PaperCut Authentication");
            registration.setID("PAPERCUT");
            registration.setNo(appNo);
            registration.setNode("PPCT" + _deviceID);

            return setApplication(registration, tentative);
        }

        /**
         * Same registration as setAuthApplication but with the pull-print function version. The
         * display name is built from a localized button label looked up without a locale argument.
         */
        boolean setPullPrintApplication(short appNo, boolean tentative) throws SetupException
        {
        	 ReqApplicationRegistration registration = new ReqApplicationRegistration();
             registration.setFunctionVersion(getPullPrintVersion());
             registration.setName("PaperCut - " + Messages.getString(MESSAGES_CLASS, "release-button-label"));
             registration.setID("PAPERCUT");
             registration.setNo(appNo);
             registration.setNode("PPCT" + _deviceID);

             return setApplication(registration, tentative);
        }

        /**
         * Send the request to register an application on the device
         */
        private boolean setApplication(final ReqApplicationRegistration registration, boolean tentative) throws SetupException
        {
           // Builds an overwrite registration, so an existing registration in the same slot is
           // replaced rather than rejected. When tentative, a failure returns false instead of
           // throwing; otherwise any SetupException propagates.
           final TypeAppReqExtSetApplication requestBody = new TypeAppReqExtSetApplication();
            requestBody.setFunctionVersion(getSetupVersion());
            requestBody.setOperatorInfo(_operator);
            requestBody.setApplicationRegistration(registration);

            CmTypeRegistrationType regType = new CmTypeRegistrationType();
            regType.setType((short) 3); // Type = overwrite
            requestBody.setRegistrationType(regType);

            final Holder<TypeAppResExtSetApplication> responseBody = new Holder<TypeAppResExtSetApplication>();

            boolean success;
            try
            {
                handleCall("setApplication", new ClientCall()
                {
                    @Override
                    public CmTypeResult run(ClientServicePortTypes client) throws Fault
                    {
                        debug("-- no=" + registration.getNo() + ",name=" + registration.getName() +
                                ",appType=" + registration.getFunctionVersion().getApplicationType());
                        client.appReqExtSetApplication(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
                        return responseBody.value.getResult();
                    }
                });

                // Only reached when handleCall returned without throwing, meaning no fault and no
                // error result.
                success = true;
            }
            catch (SetupException ex)
            {
                // Without tentative, the caller needs the error. With it, the caller can treat a
                // refused registration as a normal false result.
                if (!tentative)
                {
                    throw ex;
                }

                success = false;
                // The Holder is empty when the call failed before any response arrived, such as on
                // a fault or a transport error. It is filled when the device answered with an
                // error result, whose code and description are then logged.
                if (responseBody.value != null)
                {
                    CmTypeResult result = responseBody.value.getResult();
                    debug("--> error=" + result.getErrorInfo().getCode() + ", message=" + result.getErrorInfo().getDescription());
                }
            }

            return success;
        }

        /**
         * Send the request to delete an application on the device
         */
        boolean deleteApplication(final short appNo, boolean tentative) throws SetupException
        {
            // Deletes the registration in slot appNo; the registration sent carries only the
            // number. Failure handling matches setApplication: tentative returns false and logs
            // any error result, otherwise the SetupException propagates.
            final TypeAppReqExtDeleteApplication requestBody = new TypeAppReqExtDeleteApplication();
            requestBody.setFunctionVersion(getSetupVersion());
            requestBody.setOperatorInfo(_operator);

            ReqApplicationRegistration registration = new ReqApplicationRegistration();
            registration.setNo(appNo);
            requestBody.setApplicationRegistration(registration);

            final Holder<TypeAppResExtDeleteApplication> responseBody = new Holder<TypeAppResExtDeleteApplication>();

            boolean success;
            try
            {
                handleCall("deleteApplication", new ClientCall()
                {
                    @Override
                    public CmTypeResult run(ClientServicePortTypes client) throws Fault
                    {
                        debug("-- no=" + requestBody.getApplicationRegistration().getNo());
                        client.appReqExtDeleteApplication(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
                        return responseBody.value.getResult();
                    }
                });

                // True only when the device returned a non-error result.
                success = true;
            }
            catch (SetupException ex)
            {
                if (!tentative)
                {
                    throw ex;
                }

                // The Holder is empty if no response arrived, so only a returned error result is
                // logged.
                success = false;
                if (responseBody.value != null)
                {
                    CmTypeResult result = responseBody.value.getResult();
                    debug("--> error=" + result.getErrorInfo().getCode() + ", message=" + result.getErrorInfo().getDescription());
                }
            }

            return success;
        }

        /**
         * Set application details for for the screens and callbacks on a AUTH_APPLICATION_NO type application
         */
        void setAuthApplicationDetails(
                Locale locale,
                short appNo,
                boolean loginWithUsernameAndPassword,
                boolean showAccountOrUserList,
                boolean loginWithID,
                boolean loginWithMaskID,
                boolean requireIdPin,
                boolean showAccount,
                boolean showAccountList,
                boolean allowBlankAccount,
                boolean acceptCard,
                boolean requireCardPin,
                boolean loginConfirmation,
                String authScreenTitle,
                String welcomeMessageOverride1,
                String welcomeMessageOverride2,
                String usernameLabel,
                String passwordLabel,
                String idLabel) throws SetupException
        {
            // Builds the full authentication detail: callback address, function switches, input
            // controls, control state and the login screen text. It then sends the detail to slot
            // appNo through setApplicationDetails. The flags decide which controls exist and in
            // what order: Account, then Username and Password, then ID, then PIN.
            CmTypeDetailSetting detail = new CmTypeDetailSetting();
            TypeAuthentication authentication = new TypeAuthentication();

            TypeAuthenticationOpenAPIProtocolSetting callbackSetting = new TypeAuthenticationOpenAPIProtocolSetting();
            CmTypeSslSetting sslSetting = new CmTypeSslSetting();
            // This one SSL setting object is attached to both the primary and the secondary
            // callback setting, so both use SSL on the SSL port.
            sslSetting.setEnable((short) 2); // Enable:         Yes

            // Primary callback details
            TypePrimarySetting primarySetting = new TypePrimarySetting();
            primarySetting.setAddress(_callbackHostName);
            primarySetting.setPortNo(_callbackPortSSL);
            primarySetting.setSslSetting(sslSetting);
            primarySetting.setTimeOut(CALLBACK_TIMEOUT);
            callbackSetting.setPrimarySetting(primarySetting);

            // Secondary callback details
            TypeSecondarySetting secondarySetting = new TypeSecondarySetting();
            // The secondary callback repeats the primary's host, port and timeout, so both entries
            // send the device to the same place.
            secondarySetting.setAddress(_callbackHostName);
            secondarySetting.setPortNo(_callbackPortSSL);
            secondarySetting.setSslSetting(sslSetting);
            secondarySetting.setTimeOut(CALLBACK_TIMEOUT);
            callbackSetting.setSecondarySetting(secondarySetting);
            authentication.setAuthenticationOpenAPIProtocolSetting(callbackSetting);

            TypeAuthenticationFunction function = new TypeAuthenticationFunction();
            function.setAuthentication((short) 2); // Job Login:          Yes
            // Example: with loginConfirmation true the value is 2, which the existing comments
            // call Yes; with it false the value is 1.
            function.setConfirmationScreen(loginConfirmation?((short) 2):((short) 1)); // Confirmation Screen:  Yes if loginConfirmation
            function.setCounterLimit((short) 2); // Counter Limit:       No
            function.setCounterManagement((short) 2); // Counter Management:  No
            function.setDownloadType((short) 2); // Download Type:       No
            function.setFunctionLimit((short) 2); // Function Limit:      No
            function.setUserAddress((short) 1); // User Address:        No
            function.setUserBox((short) 1); // User Box:            No
            function.setUserDefault((short) 1); // User Default:        No

            authentication.setAuthenticationFunction(function);

            // Controls are appended one by one below; its array size is set only after the last
            // add, so any new control must be added before that point.
            TypeAuthenticationControlList controlList = new TypeAuthenticationControlList();

            // The Account control is added first when shown, so it comes first on the screen.
            if (showAccount)
            {
                // Set the Account field
                CmTypeControl item = new CmTypeControl();
                item.setCustomName(Messages.getString(MESSAGES_CLASS, locale, "account")); // Name
                item.setMessage(Messages.getString(MESSAGES_CLASS, locale, "account-instructions")); // Account Inputting/ChangingScreen Display Message
                item.setID("Account"); // ID
                item.setMeaningType((short) 1); // Meaning:                 Account
                item.setUsageType((short) 2); // Usage:                   Optional
                // With allowBlankAccount false the value is 3, which matches the Account entry
                // added to the disused list further down under the same condition.
                item.setEditType(allowBlankAccount?((short) 1):((short)3)); // Edit Type: Either button always available, or it's GONE

                // The account control is either a string selection with a list button or a plain
                // string input. Both accept 0 to 64 alphanumeric characters and start empty.
                if (showAccountList)
                {
                    item.setType((short) 9); // Type:                    String Selection
                    TypeControlStringSelectionControl stringSelectionControl = new TypeControlStringSelectionControl();
                    stringSelectionControl.setValue("");
                    stringSelectionControl.setListType((short) 1); // List Type:               AccountList

                    TypeControlListButton btn = new TypeControlListButton();
                    btn.setID("AccountList"); // ID
                    btn.setName(Messages.getString(MESSAGES_CLASS, locale, "account-list")); // Name
                    stringSelectionControl.setListButton(btn);
                    stringSelectionControl.setKeyBoardType((short) 1); // Key Board Type:        AlphaNumeric
                    stringSelectionControl.setMin((short) 0); // Min:                     0
                    stringSelectionControl.setMax((short) 64); // Max:                     64
                    item.setStringSelectionControl(stringSelectionControl);
                }
                else
                {
                    item.setType((short) 1); // Type:                    String
                    TypeControlStringControl stringControl = new TypeControlStringControl();
                    stringControl.setValue("");
                    stringControl.setDisplayType((short) 1); // StringDisplayType:        Normal
                    stringControl.setKeyBoardType((short) 1); // Key Board Type:        AlphaNumeric
                    stringControl.setMin((short) 0); // Min:                     0
                    stringControl.setMax((short) 64); // Max:                     64
                    item.setStringControl(stringControl);
                }

                // Controls are shown in the order they are added
                controlList.getControl().add(item);
            }

            // Username and Password are added as a pair, only when username/password login is on,
            // and both are Mandatory. Their edit type depends on loginWithID.
            if (loginWithUsernameAndPassword)
            {
	            // Set Username field
	            CmTypeControl item = new CmTypeControl();
	            item.setCustomName(usernameLabel);
	            item.setMessage(Messages.getString(MESSAGES_CLASS, locale, "username-instructions")); // UserName Inputting/ChangingScreen Display Message
	            item.setID("Username"); // ID
	            item.setMeaningType((short) 2); // Meaning:                 UserName
	            item.setUsageType((short) 1); // Usage:                   Mandatory
	            item.setEditType(loginWithID?((short) 1):((short)3)); // Edit Type: Either button always available, or it's GONE

	            // A selection control with a list button when showAccountOrUserList is on,
	            // otherwise a plain string input, both 0 to 64 alphanumeric characters.
	            if (showAccountOrUserList)
	            {
	                item.setType((short) 9); // Type:                    String Selection
	                TypeControlStringSelectionControl stringSelectionControl = new TypeControlStringSelectionControl();
	                stringSelectionControl.setValue("");
	                stringSelectionControl.setListType((short) 1);// List Type:               UserList
	                TypeControlListButton btn = new TypeControlListButton();
	                btn.setID("UserList"); // ID
	                btn.setName(Messages.getString(MESSAGES_CLASS, locale, "user-list")); // Name
	                stringSelectionControl.setListButton(btn);
	                stringSelectionControl.setKeyBoardType((short) 1); // Key Board Type:        AlphaNumeric
	                stringSelectionControl.setMin((short) 0); // Min:                     0
	                stringSelectionControl.setMax((short) 64); // Max:                     64
	                item.setStringSelectionControl(stringSelectionControl);
	            }
	            else
	            {
	                item.setType((short) 1); // Type:                    String
	                TypeControlStringControl stringControl = new TypeControlStringControl();
	                stringControl.setValue("");
	                stringControl.setDisplayType((short) 1); // StringDisplayType:        Normal
	                stringControl.setKeyBoardType((short) 1); // Key Board Type:        AlphaNumeric
	                stringControl.setMin((short) 0); // Min:                     0
	                stringControl.setMax((short) 64); // Max:                     64
	                item.setStringControl(stringControl);
	            }

	            controlList.getControl().add(item);

	            // Set Password field
	            CmTypeControl item1 = new CmTypeControl();
	            // The password control hides its input and uses a numeric keypad, as the existing
	            // comments on the display and keyboard types state.
	            item1.setCustomName(passwordLabel);
	            item1.setMessage(Messages.getString(MESSAGES_CLASS, locale, "password-instructions")); // Password Inputting/ChangingScreen Display Message
	            item1.setID("Password"); // ID
	            item1.setMeaningType((short) 3); // Meaning:                 PassWord
	            item1.setUsageType((short) 1); // Usage:                   Mandatory
	            item1.setEditType(loginWithID?((short) 1):((short)3)); // Edit Type: Either button always available, or it's GONE
	            item1.setType((short) 1); // Type:                    String
	            TypeControlStringControl stringControl1 = new TypeControlStringControl();
	            stringControl1.setValue("");
	            stringControl1.setDisplayType((short) 2); // StringDisplayType:        Phantom
	            stringControl1.setKeyBoardType((short) 2); // Key Board Type:        TenKey
	            stringControl1.setMin((short) 0); // Min:                     0
	            stringControl1.setMax((short) 64); // Max:                     64
	            item1.setStringControl(stringControl1);

	            controlList.getControl().add(item1);
            }

            // The ID control is added after any username and password controls. Its edit type
            // depends on the opposite login flag, loginWithUsernameAndPassword.
            if (loginWithID)
            {
	            // Set user ID field
	            CmTypeControl item = new CmTypeControl();
	            item.setCustomName(idLabel);
	            item.setMessage(Messages.getString(MESSAGES_CLASS, locale, "id-instructions")); // UserID Inputting/ChangingScreen Display Message
	            item.setID("ID"); // ID
	            item.setMeaningType((short) 1); // Meaning:                 Account
	            item.setUsageType((short) 2); // Usage:                   Optional
	            item.setEditType(loginWithUsernameAndPassword?((short) 1):((short)3)); // Edit Type: Either button always available, or it's GONE
	            item.setType((short) 1); // Type:                    String

	            TypeControlStringControl stringControl = new TypeControlStringControl();
	            stringControl.setValue("");
	            // One flag drives both settings. Example: loginWithMaskID true gives 2 and 2
	            // (hidden input, numeric keypad); false gives 1 and 1 (normal input, alphanumeric
	            // keypad).
	            stringControl.setDisplayType(loginWithMaskID?((short) 2):((short)1)); // StringDisplayType:        Phantom or normal
	            stringControl.setKeyBoardType(loginWithMaskID?((short) 2):((short)1)); // Key Board Type:        TenKey or AlphaNumeric
	            stringControl.setMin((short) 0); // Min:                     0
	            stringControl.setMax((short) 64); // Max:                     64
	            item.setStringControl(stringControl);

	            controlList.getControl().add(item);
            }

            // A single PIN control serves both ID PIN and card PIN, so it is added when either
            // flag is set and appears last.
            if (requireIdPin || requireCardPin)
            {
                // Set PIN field
                CmTypeControl item = new CmTypeControl();
                item.setCustomName(Messages.getString(MESSAGES_CLASS, locale, "pin"));
                item.setMessage(Messages.getString(MESSAGES_CLASS, locale, "pin-instructions"));
                item.setID("PIN");
                item.setMeaningType((short) 3); // Meaning:                 PassWord
                item.setUsageType((short) 2); // Usage:                   Optional
                item.setEditType(loginWithUsernameAndPassword?((short) 1):((short)3)); // Edit Type: Either button always available, or it's GONE

                item.setType((short) 1); // Type:                    String
                TypeControlStringControl stringControl = new TypeControlStringControl();
                stringControl.setValue("");
                stringControl.setDisplayType((short) 2); // StringDisplayType:        Phantom
                stringControl.setKeyBoardType((short) 2); // Key Board Type:        TenKey
                stringControl.setMin((short) 0); // Min:                     0
                stringControl.setMax((short) 64); // Max:                     64
                item.setStringControl(stringControl);

                controlList.getControl().add(item);
            }

            // Set once all controlList elements are added
            controlList.setArraySize((short) controlList.getControl().size());
            authentication.setControlList(controlList);

            // One control-state entry with fixed device identity strings and a state listing
            // disused controls and an empty must-have list. Its array size is set after the single
            // add.
            TypeControlStateList controlStateList = new TypeControlStateList();
            TypeControlState item1 = new TypeControlState();
            TypeAuthenticationDevice authenticationDevice = new TypeAuthenticationDevice();
            authenticationDevice.setProduct("HR330CS");
            authenticationDevice.setManufacturer("SAXA,Inc.");
            authenticationDevice.setSerialNum("0000000000000000");
            authenticationDevice.setFwVersion("00000000");
            item1.setAuthenticationDevice(authenticationDevice);

            TypeState state = new TypeState();
            // Username, Password and ID are always listed here, whether or not the matching
            // controls were added above.
            TypeDisusedControlList disusedControlList = new TypeDisusedControlList();

            MsgTypeControl username = new MsgTypeControl();
            username.setID("Username");
            disusedControlList.getControl().add(username);

            MsgTypeControl password = new MsgTypeControl();
            password.setID("Password");
            disusedControlList.getControl().add(password);

            MsgTypeControl userId = new MsgTypeControl();
            userId.setID("ID");
            disusedControlList.getControl().add(userId);

            // The PIN is listed as disused unless a card PIN is required. With only requireIdPin
            // set, the PIN control exists but is still listed here.
            if (!requireCardPin)
            {
	            MsgTypeControl pin = new MsgTypeControl();
	            pin.setID("PIN");
	            disusedControlList.getControl().add(pin);
            }

            // Same condition that gives the Account control edit type 3 above.
            if (showAccount && !allowBlankAccount)
            {
                MsgTypeControl account = new MsgTypeControl();
                account.setID("Account");
                disusedControlList.getControl().add(account);
            }

            // Each array size here and below is computed from the list after all adds, so adding
            // an entry above keeps the count right.
            disusedControlList.setArraySize((short) disusedControlList.getControl().size());
            state.setDisusedControlList(disusedControlList);

            TypeMustControlList mustControlList = new TypeMustControlList();
            mustControlList.setArraySize((short) 0);
            state.setMustControlList(mustControlList);

            item1.setState(state);
            controlStateList.getControlState().add(item1);
            controlStateList.setArraySize((short) controlStateList.getControlState().size());
            authentication.setControlStateList(controlStateList);

            authentication.setLangcode((short) 2); // Lang:                    JapaneseShiftJis

            CmTypeScreen screen = new CmTypeScreen();
            screen.setID("AuthScreen"); // ID
            // The screen text is built from messages only when both overrides are null. If either
            // is set, the override branch is used and the built text is not.
            if (welcomeMessageOverride1 == null && welcomeMessageOverride2 == null)
            {
            	// First line of the built message: the application name and short version from
            	// ApplicationInfo.
            	String appInfo = ApplicationInfo.getInstance().getApplicationName() + " " + ApplicationInfo.getInstance().getShortVersion();

            	String accountString = "";
            	// The account prompt appears only when the account is shown and cannot be left
            	// blank; otherwise accountString stays empty and no separating space is added.
            	if (showAccount && !allowBlankAccount)
            	{
            		if (showAccountList)
            		{
                		accountString = Messages.getString(MESSAGES_CLASS, locale, "select-account");
            		}
            		else
            		{
                		// Passes "0" as the message argument to the no-list variant of the account
                		// prompt.
                		accountString = Messages.getString(MESSAGES_CLASS, locale, "select-account-0", "0");
            		}
            	}

                String login = null;
                // Checked from the most to the least specific combination, so the first match
                // wins. Example: username/password plus ID plus requireIdPin picks
                // "input-username-id-pin", not "input-username-id". An ID PIN with
                // username/password but no ID falls through to "input-username".
                if (loginWithUsernameAndPassword && loginWithID && requireIdPin)
                {
                	login = Messages.getString(MESSAGES_CLASS, locale, "input-username-id-pin");
                }
                else if (loginWithUsernameAndPassword && loginWithID)
                {
                	login = Messages.getString(MESSAGES_CLASS, locale, "input-username-id");
                }
                else if (loginWithUsernameAndPassword)
                {
                	login = Messages.getString(MESSAGES_CLASS, locale, "input-username");
                }
                else if (loginWithID && requireIdPin)
                {
                	login = Messages.getString(MESSAGES_CLASS, locale, "input-id-pin");
                }
                else if (loginWithID)
                {
                	login = Messages.getString(MESSAGES_CLASS, locale, "input-id");
                }

                // No username or ID login gave a prompt, so the whole prompt is chosen from the
                // card flags or falls back to "press-login".
                if (login == null)
                {
                	// Nothing defined, default to card.
                    if (acceptCard)
                    {
                    	if (requireCardPin)
                    	{
                    		login = Messages.getString(MESSAGES_CLASS, locale, "pin-and-swipe");
                    	}
                    	else
                    	{
                    		login = Messages.getString(MESSAGES_CLASS, locale, "swipe-card");
                    	}
                    }
                    else
                    {
                    	login = Messages.getString(MESSAGES_CLASS, locale, "press-login");
                    }
                }
                else
                {
                	// Additionally allow card swipe if cards are accepted.
                    if (acceptCard)
                    {
                    	if (requireCardPin)
                    	{
                    		login = login + " " + Messages.getString(MESSAGES_CLASS, locale, "or-pin-and-swipe");
                    	}
                    	else
                    	{
                    		login = login + " " + Messages.getString(MESSAGES_CLASS, locale, "or-swipe");
                    	}
                    }
                }

                // The period is appended in every branch, so message texts should not end with
                // one.
                login = login + ".";

                // Example: username/password only, cards accepted without a PIN, account optional:
                // appInfo, newline, then the "input-username" text, a space, the "or-swipe" text
                // and ".". The account part and its space are both empty.
                screen.setMessage(
                		appInfo
                		+ "\n"
                		+ accountString
                		+ (StringUtils.isEmpty(accountString) ? "" : " ")
                		+ login);
            }
            else
            {
                // Example: override1 "Welcome" and override2 null gives "Welcome\n"; override1
                // null and override2 "Hi" gives "Hi".
                screen.setMessage(
                		(welcomeMessageOverride1 == null ? "" : welcomeMessageOverride1 + "\n") +
                		(welcomeMessageOverride2 == null ? "" : welcomeMessageOverride2));
            }
            screen.setType((short) 2); // Type:                    AuthenticationScreen
            TypeScreenLinkButtonList linkButtonList = new TypeScreenLinkButtonList();
            // No link buttons; the array size is set to 0 because the list stays empty.
            linkButtonList.setArraySize((short) 0);
            screen.setLinkButtonList(linkButtonList);

            TypeScreenScreenAuthentication screenAuthentication = new TypeScreenScreenAuthentication();
            screenAuthentication.setTitle(authScreenTitle); // Title
            Msg1TypeCustomSetting customSetting = new Msg1TypeCustomSetting();

            // There is only password login on the screen.
            customSetting.setType((short) 1); // Password
            screenAuthentication.setCustomSetting(customSetting);
            screen.setAuthentication(screenAuthentication);
            authentication.setScreen(screen);
            detail.setAuthentication(authentication);

            // The detail is sent only after every part is attached, so the device gets the whole
            // setting in one call.
            setApplicationDetails(appNo, detail);
        }

        /**
         * Set application details for for the screens and callbacks on a PULL_PRINT_APPLICATION_NO
         * type application
         */
        void setPullPrintApplicationDetails(short appNo) throws SetupException
        {
        	 // Builds and sends the pull-print detail for slot appNo. It has one callback on the
        	 // plain port with SSL off, and the same callback is reused for job-entry
        	 // notification.
        	 CmTypeDetailSetting detail = new CmTypeDetailSetting();

             // Set up Pull Print
             TypePullPrint pullPrint = new TypePullPrint();
             TypeOpenAPIProtocolSetting callbackSetting = new TypeOpenAPIProtocolSetting();
             CmTypeSslSetting sslSetting = new CmTypeSslSetting();
             sslSetting.setEnable((short) 1); // Enable:         No

             // Primary callback details, always set
             TypePrimarySetting primarySettingPP = new TypePrimarySetting();
             primarySettingPP.setAddress(_callbackHostName);
             // The plain port, paired with SSL turned off just above, in contrast to the
             // authentication setup's SSL port.
             primarySettingPP.setPortNo(_callbackPortPlain);
             primarySettingPP.setSslSetting(sslSetting);
             primarySettingPP.setTimeOut(CALLBACK_TIMEOUT);
             callbackSetting.setPrimarySetting(primarySettingPP);

             pullPrint.setOpenAPIProtocolSetting(callbackSetting);

             TypePullFunction function = new TypePullFunction();
             // The node name is sent as the literal "XXXX", unlike the registration node built
             // from the device ID.
             function.setAppNode("XXXX"); // Node Name           XXXX

             function.setAuthenticationType((short) 2); // Authentication:      On

             // Set up job notification
             TypeJobNotifySetting notifySetting = new TypeJobNotifySetting();
             notifySetting.setEntry((short)1); // Job Entry Notification:   Enable
             // The same callback setting object serves both pull print and job notification, so
             // both go to the plain port.
             notifySetting.setOpenAPIProtocolSetting(callbackSetting);

             function.setJobNotifySetting(notifySetting);

             pullPrint.setPullFunction(function);
             detail.setPullPrint(pullPrint);

             setApplicationDetails(appNo, detail);
        }

        /**
         * Runs the details request on either the Authentication or Pull Print application reference
         */
        void setApplicationDetails(final short appNo, final CmTypeDetailSetting detail) throws SetupException
        {
            // Sends a detail setting for slot appNo; the registration carries only the number.
            // Must follow a successful registration of that slot in the same session for the
            // device to have an application to update.
            final TypeAppReqExtSetApplicationDetails requestBody = new TypeAppReqExtSetApplicationDetails();
            requestBody.setFunctionVersion(getSetupVersion());
            requestBody.setOperatorInfo(_operator);

            ReqApplicationRegistration registration = new ReqApplicationRegistration();
            registration.setNo(appNo);
            requestBody.setApplicationRegistration(registration);
            requestBody.setDetailSetting(detail);

            final Holder<TypeAppResExtSetApplicationDetails> responseBody = new Holder<TypeAppResExtSetApplicationDetails>();

            handleCall("setApplicationDetails", new ClientCall()
            {
                @Override
                public CmTypeResult run(ClientServicePortTypes client) throws Fault
                {
                    debug("-- no=" + requestBody.getApplicationRegistration().getNo());
                    client.appReqExtSetApplicationDetails(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
                    return responseBody.value.getResult();
                }
            });

            // After a successful call the response carries the registration number, which is
            // logged.
            debug("--> no=" + responseBody.value.getApplicationRegistration().getNo());
        }

        void setCustomApplicationSetting(String buttonName) throws SetupException
        {
            // Sets the name of the custom application button, sent with the session's auth key.
            final TypeAppReqExtSetCustomApplicationSetting requestBody = new TypeAppReqExtSetCustomApplicationSetting();
            requestBody.setFunctionVersion(getSetupVersion());
            requestBody.setOperatorInfo(_operator);

            ReqAppButton reqAppButton = new ReqAppButton();
            reqAppButton.setName(buttonName);
            requestBody.setAppButton(reqAppButton);

            final Holder<TypeAppResExtSetCustomApplicationSetting> responseBody = new Holder<TypeAppResExtSetCustomApplicationSetting>();

            handleCall("setCustomApplicationSetting", new ClientCall()
            {
                @Override
                public CmTypeResult run(ClientServicePortTypes client) throws Fault
                {
                    debug("-- buttonName=" + requestBody.getAppButton().getName());
                    client.appReqExtSetCustomApplicationSetting(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
                    return responseBody.value.getResult();
                }
            });
        }

        void changeAuthenticationSetting(final boolean on) throws SetupException
        {
            // Switches device authentication between the values the comments below name: on gives
            // 4 and off gives 1. It uses the authentication function version, not the setup
            // version.
            final TypeAppReqExtChangeAuthenticationSetting requestBody = new TypeAppReqExtChangeAuthenticationSetting();
            requestBody.setFunctionVersion(getAuthVersion());
            requestBody.setOperatorInfo(_operator);

            ReqAuthenticationInformation authentication = new ReqAuthenticationInformation();
            // Off = 1;
            // Custom = 4;
            authentication.setAuthSetting(on?((short) 4) :((short) 1));
            authentication.setBoxAdmin((short) 2);
            authentication.setPublicSetting((short) 2);
            requestBody.setAuthenticationInformation(authentication);

            final Holder<TypeAppResExtChangeAuthenticationSetting> responseBody = new Holder<TypeAppResExtChangeAuthenticationSetting>();

            handleCall("changeAuthenticationSetting", new ClientCall()
            {
                @Override
                public CmTypeResult run(ClientServicePortTypes client) throws Fault
                {
                    debug("-- setting=" + requestBody.getAuthenticationInformation().getAuthSetting());
                    client.appReqExtChangeAuthenticationSetting(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
                    return responseBody.value.getResult();
                }
            });
        }

        void setIcon(short appNo) throws SetupException
        {
        }

        /**
         * Ends the session on the device using the stored auth key. Any error result or fault is
         * thrown like the other calls.
         */
        void logout() throws SetupException
        {
            final TypeAppReqExtLogout requestBody = new TypeAppReqExtLogout();
            requestBody.setFunctionVersion(getSetupVersion());
            requestBody.setOperatorInfo(_operator);

            final Holder<TypeAppResExtLogout> responseBody = new Holder<TypeAppResExtLogout>();

            handleCall("logout", new ClientCall()
            {
                @Override
                public CmTypeResult run(ClientServicePortTypes client) throws Fault
                {
                    client.appReqExtLogout(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
                    return responseBody.value.getResult();
                }
            });
        }

        /**
         * Same logging and dispatch as the outer handleCall, but targets the session's host and
         * port and logs with the session's "(setup): " prefix.
         */
        private void handleCall(String methodName, ClientCall clientCall) throws SetupException
        {
            debug(methodName + "?");
            handleCallResult(_hostname, _port, methodName, clientCall);
            debug(methodName + " ok");
        }

        private void debug(String string)
        {
            // Example: with debug name "dev" and device ID 7, logout logs "(dev/7):(setup):
            // logout?".
            SoapOutbound.this.debug("(setup): " + string);
        }
    }


    /**
     * Wraps handleCallResult with a "name?" log before the call and a "name ok" log after it; the
     * second line is skipped when the call throws.
     */
    private void handleCall(String hostname, int port, String methodName, ClientCall clientCall) throws SetupException
    {
        debug(methodName + "?");
        handleCallResult(hostname, port, methodName, clientCall);
        debug(methodName + " ok");
    }

    /**
     * Synchronized on this instance because every call shares _openApiPort and its request
     * context. Setting the endpoint and running the call must not interleave with another thread
     * retargeting the port.
     */
    private synchronized void handleCallResult(String hostname, int port, String methodName, ClientCall clientCall)
            throws SetupException
    {
        CmTypeResult result;
        try
        {
            URL url = new URL("https", hostname, port, OPEN_API_PATH);
            Map<String, Object> requestContext = ((BindingProvider) _openApiPort).getRequestContext();
            requestContext.put(javax.xml.ws.BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url.toString());

            // Set the connect and read timeouts
            requestContext.put("com.sun.xml.ws.connect.timeout", CONNECT_TIMEOUT);
            requestContext.put("com.sun.xml.ws.request.timeout", READ_TIMEOUT);

            // run sends the request and fills the caller's Holder, and its result block is checked
            // after the try.
            result = clientCall.run(_openApiPort);
        }
        catch (Fault fault)
        {
            // Converts a SOAP fault into a SetupException whose message is the fault code, a space
            // and the fault string.
            throw new SetupException(fault.getFaultInfo().getFaultcode() + " " + fault.getFaultInfo().getFaultstring(), fault);
        }
        catch (WebServiceException ex)
        {
            // Covers transport failures such as connection refused or a timeout from the settings
            // above.
            throw new SetupException(ex.getMessage(), ex);
        }
        catch (MalformedURLException ex)
        {
            throw new SetupException(ex.getMessage(), ex);
        }

        // Result info 2 = error
        if (result.getResultInfo() == 2)
        {
            // A result info of 2 becomes a SetupException naming the method, error code and
            // description. The Holder is already filled at this point, which lets tentative
            // callers log the error.
            throw new SetupException(methodName + ": error=" + result.getErrorInfo().getCode() + ", message=" + result.getErrorInfo().getDescription());
        }
    }

    /**
     * Builds a new header for each call, with application ID 0, a fixed protocol version and a
     * blank user name and password. No header object is shared between calls.
     */
    private TypeHeaderReq getRequestHeader()
    {
        TypeHeaderReq header = new TypeHeaderReq();

        header.setApplicationID(0);
        Version version = new Version();
        version.setMajor(101);
        version.setMinor(0);
        header.setVersion(version);

        // Blank username/password
        header.setUserName("");
        header.setPassword("");

        return header;
    }

    /**
     * A new empty Holder for the response header. It is filled by the call and then dropped, since
     * no caller keeps a reference.
     */
    private Holder<TypeHeaderRes> getResponseHeader()
    {
        return new Holder<TypeHeaderRes>();
    }

    /**
     * Function versions as type, major and minor. Setup-level requests use this one; registration,
     * login and authentication-setting requests use the others.
     */
    private CmTypeFunctionVersion getSetupVersion()
    {
        return getFunctionVersion(6, 1, 2); // setup
    }

    private CmTypeFunctionVersion getAuthVersion()
    {
        return getFunctionVersion(5, 1, 1); // authentication
    }

    private CmTypeFunctionVersion getPullPrintVersion()
    {
        return getFunctionVersion(3, 1, 1); // pull print
    }

    /**
     * Builds a function version from the three numbers, each narrowed to short, with an empty
     * special string.
     */
    private CmTypeFunctionVersion getFunctionVersion(int type, int major, int minor)
    {
        CmTypeFunctionVersion functionVersion = new CmTypeFunctionVersion();
        functionVersion.setApplicationType((short) type);
        functionVersion.setMajor((short) major);
        functionVersion.setMinor((short) minor);
        functionVersion.setSpecial("");

        return functionVersion;
    }

    /**
     * Every log line is prefixed with the debug name and device ID, so output from several devices
     * can be told apart.
     */
    private void debug(String string)
    {
        logger.debug("(" + _debugName + "/" + _deviceID + "):" + string);
    }
}
