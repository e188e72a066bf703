/*
 * Serves the device's SOAP OpenAPI operations as a JAX-WS endpoint and turns each request into a
 * call on a shared device manager. Every operation first calls initIfRequired to load that
 * manager, creates its response body, and passes a callback to withDevice, withUserSession,
 * withCurrentUserSession or withPullPrintSession. Those helpers turn the node name into a numeric
 * device ID and run through handleResult, which turns any exception into an error result with
 * wrapped text, so the header, function version and result are always set afterwards. Identifiers
 * issued in one reply come back in later requests: the numeric user ID from authentication, the
 * session ID from connect, and JobDetail<n> IDs that tie screens and print objects to job numbers.
 * Card decoding during authentication reads attachment bytes that setAttachmentData stores per
 * thread.
 */
package biz.brarorex.pcng.ext.device.konicaminolta3;

import com.papercut.server.lang.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Objects;
import com.google.common.base.Throwables;
import com.konicaminolta.header.extopenapi.TypeHeaderDevReq;
import com.konicaminolta.header.extopenapi.TypeHeaderDevRes;
import com.konicaminolta.header.extopenapi.Version;
import com.konicaminolta.service.extopenapi.AccountLimitation;
import com.konicaminolta.service.extopenapi.AccountMap;
import com.konicaminolta.service.extopenapi.AccountMapType;
import com.konicaminolta.service.extopenapi.AuthenticationState;
import com.konicaminolta.service.extopenapi.CmTypeFunctionLimitation;
import com.konicaminolta.service.extopenapi.CmTypeFunctionVersion;
import com.konicaminolta.service.extopenapi.CmTypeLimitation;
import com.konicaminolta.service.extopenapi.CmTypeLinkButton;
import com.konicaminolta.service.extopenapi.CmTypeMessage;
import com.konicaminolta.service.extopenapi.CmTypePrintSetting;
import com.konicaminolta.service.extopenapi.CmTypeResult;
import com.konicaminolta.service.extopenapi.CmTypeScreen;
import com.konicaminolta.service.extopenapi.CmTypeSelectionData;
import com.konicaminolta.service.extopenapi.CmTypeSession;
import com.konicaminolta.service.extopenapi.CmTypeUserInformation;
import com.konicaminolta.service.extopenapi.ColorTypeAccount;
import com.konicaminolta.service.extopenapi.CopyMap;
import com.konicaminolta.service.extopenapi.DevReqObjectFactory;
import com.konicaminolta.service.extopenapi.DocumentAccount;
import com.konicaminolta.service.extopenapi.DocumentAccountList;
import com.konicaminolta.service.extopenapi.Fault;
import com.konicaminolta.service.extopenapi.FaxDocumentAccount;
import com.konicaminolta.service.extopenapi.FaxDocumentAccountList;
import com.konicaminolta.service.extopenapi.FaxMap;
import com.konicaminolta.service.extopenapi.FaxMapList;
import com.konicaminolta.service.extopenapi.FinishUpAccount;
import com.konicaminolta.service.extopenapi.Fold;
import com.konicaminolta.service.extopenapi.MediaInfo;
import com.konicaminolta.service.extopenapi.MediaInfoList;
import com.konicaminolta.service.extopenapi.Msg1TypeCustomSetting;
import com.konicaminolta.service.extopenapi.Msg1TypeIcon;
import com.konicaminolta.service.extopenapi.NotifyCounterAccountCopy;
import com.konicaminolta.service.extopenapi.NotifyCounterAccountFax;
import com.konicaminolta.service.extopenapi.NotifyCounterAccountPrint;
import com.konicaminolta.service.extopenapi.NotifyCounterAccountScan;
import com.konicaminolta.service.extopenapi.PrintMap;
import com.konicaminolta.service.extopenapi.PrintSideAccount;
import com.konicaminolta.service.extopenapi.ReqAuthenticateAuthenticationDevice;
import com.konicaminolta.service.extopenapi.ReqDeleteObjectPrintObject;
import com.konicaminolta.service.extopenapi.ReqGetControlDataObtainCondition;
import com.konicaminolta.service.extopenapi.ReqStartJobPrintObject;
import com.konicaminolta.service.extopenapi.ResAuthenticateTrack;
import com.konicaminolta.service.extopenapi.ResAuthenticateUser;
import com.konicaminolta.service.extopenapi.ResGetCounterTicketCounterTicket;
import com.konicaminolta.service.extopenapi.ResGetCounterTicketRemain;
import com.konicaminolta.service.extopenapi.ResGetCounterTicketRental;
import com.konicaminolta.service.extopenapi.ResGetCounterTicketUser;
import com.konicaminolta.service.extopenapi.ResGetDataLinkButton;
import com.konicaminolta.service.extopenapi.ResGetDataPrintObject;
import com.konicaminolta.service.extopenapi.ResGetDataPrintObjectData;
import com.konicaminolta.service.extopenapi.ResGetDataPrintObjectList;
import com.konicaminolta.service.extopenapi.ResGetFunctionLimitationUser;
import com.konicaminolta.service.extopenapi.ResNotifyCounterUser;
import com.konicaminolta.service.extopenapi.ResReturnCounterTicketUser;
import com.konicaminolta.service.extopenapi.ScanColorTypeAccount;
import com.konicaminolta.service.extopenapi.ScanDocumentAccount;
import com.konicaminolta.service.extopenapi.ScanDocumentAccountList;
import com.konicaminolta.service.extopenapi.ScanMap;
import com.konicaminolta.service.extopenapi.ScanTypeAccount;
import com.konicaminolta.service.extopenapi.Staple;
import com.konicaminolta.service.extopenapi.TypeDevReqExtAuthenticate;
import com.konicaminolta.service.extopenapi.TypeDevReqExtCloseScreen;
import com.konicaminolta.service.extopenapi.TypeDevReqExtConfirmConnect;
import com.konicaminolta.service.extopenapi.TypeDevReqExtConfirmStartJob;
import com.konicaminolta.service.extopenapi.TypeDevReqExtConnect;
import com.konicaminolta.service.extopenapi.TypeDevReqExtDeleteObject;
import com.konicaminolta.service.extopenapi.TypeDevReqExtGetAccountMap;
import com.konicaminolta.service.extopenapi.TypeDevReqExtGetApplicationConfiguration;
import com.konicaminolta.service.extopenapi.TypeDevReqExtGetControlData;
import com.konicaminolta.service.extopenapi.TypeDevReqExtGetCounterTicket;
import com.konicaminolta.service.extopenapi.TypeDevReqExtGetData;
import com.konicaminolta.service.extopenapi.TypeDevReqExtGetFunctionLimitation;
import com.konicaminolta.service.extopenapi.TypeDevReqExtGetScreen;
import com.konicaminolta.service.extopenapi.TypeDevReqExtGetUserConfiguration;
import com.konicaminolta.service.extopenapi.TypeDevReqExtNotifyCounter;
import com.konicaminolta.service.extopenapi.TypeDevReqExtNotifyCustomData;
import com.konicaminolta.service.extopenapi.TypeDevReqExtNotifyLogout;
import com.konicaminolta.service.extopenapi.TypeDevReqExtReturnCounterTicket;
import com.konicaminolta.service.extopenapi.TypeDevReqExtSetDefaultApplication;
import com.konicaminolta.service.extopenapi.TypeDevReqExtSetMyPanelInfo;
import com.konicaminolta.service.extopenapi.TypeDevReqExtSetPrintLimitation;
import com.konicaminolta.service.extopenapi.TypeDevReqExtStartJob;
import com.konicaminolta.service.extopenapi.TypeDevResExtAuthenticate;
import com.konicaminolta.service.extopenapi.TypeDevResExtCloseScreen;
import com.konicaminolta.service.extopenapi.TypeDevResExtConfirmConnect;
import com.konicaminolta.service.extopenapi.TypeDevResExtConfirmStartJob;
import com.konicaminolta.service.extopenapi.TypeDevResExtConnect;
import com.konicaminolta.service.extopenapi.TypeDevResExtDeleteObject;
import com.konicaminolta.service.extopenapi.TypeDevResExtGetAccountMap;
import com.konicaminolta.service.extopenapi.TypeDevResExtGetApplicationConfiguration;
import com.konicaminolta.service.extopenapi.TypeDevResExtGetControlData;
import com.konicaminolta.service.extopenapi.TypeDevResExtGetCounterTicket;
import com.konicaminolta.service.extopenapi.TypeDevResExtGetData;
import com.konicaminolta.service.extopenapi.TypeDevResExtGetFunctionLimitation;
import com.konicaminolta.service.extopenapi.TypeDevResExtGetScreen;
import com.konicaminolta.service.extopenapi.TypeDevResExtGetUserConfiguration;
import com.konicaminolta.service.extopenapi.TypeDevResExtNotifyCounter;
import com.konicaminolta.service.extopenapi.TypeDevResExtNotifyCustomData;
import com.konicaminolta.service.extopenapi.TypeDevResExtNotifyLogout;
import com.konicaminolta.service.extopenapi.TypeDevResExtReturnCounterTicket;
import com.konicaminolta.service.extopenapi.TypeDevResExtSetDefaultApplication;
import com.konicaminolta.service.extopenapi.TypeDevResExtSetMyPanelInfo;
import com.konicaminolta.service.extopenapi.TypeDevResExtSetPrintLimitation;
import com.konicaminolta.service.extopenapi.TypeDevResExtStartJob;
import com.konicaminolta.service.extopenapi.TypeDevRptExtDisconnect;
import com.konicaminolta.service.extopenapi.TypeDevRptExtJobStatus;
import com.konicaminolta.service.extopenapi.TypeDevRptExtNotifyCloseScreen;
import com.konicaminolta.service.extopenapi.TypeDocumentCharge;
import com.konicaminolta.service.extopenapi.TypeDocumentChargeList;
import com.konicaminolta.service.extopenapi.TypeFaxDocument;
import com.konicaminolta.service.extopenapi.TypeFunctionLimitationOutputLimitation;
import com.konicaminolta.service.extopenapi.TypeFunctionLimitationReferenceLevel;
import com.konicaminolta.service.extopenapi.TypeResultErrorInfo;
import com.konicaminolta.service.extopenapi.TypeScanDocumentCharge;
import com.konicaminolta.service.extopenapi.TypeScreenDeleteButton;
import com.konicaminolta.service.extopenapi.TypeScreenFileList;
import com.konicaminolta.service.extopenapi.TypeSelectionDataSelection;
import com.konicaminolta.service.extopenapi.TypeSelectionDataSelectionList;
import com.konicaminolta.service.extopenapi.TypeUserInformationEmail;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.annotation.Nullable;
import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.servlet.ServletContext;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Implements the device port type with bare SOAP parameters. The XmlSeeAlso list names both object
 * factories so that the header and the body types of the device schema can be bound. Each instance
 * holds its lazily loaded manager in a field, while the attachment slot is static and per thread,
 * so it is shared by all instances.
 */
@WebService(name = "DevicePortTypes", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso(
{ DevReqObjectFactory.class,
        com.konicaminolta.header.extopenapi.DevReqObjectFactory.class })
public class KMService implements DevicePortTypes, OpenAPIConstants, CustomizationConstants {

    private static final Log logger = LogFactory.getLog(KMService.class);

    // Raw attachment bytes for the request running on the current thread. devReqExtAuthenticate
    // passes whatever was set on this thread to decodeCard, or null if nothing was set.
    private static final ThreadLocal<byte[]> attachmentData = new ThreadLocal<byte[]>();

    // Stores the bytes for the current thread or, for null, removes the thread's entry instead of
    // storing null. A later get() on the same thread then returns null and the thread keeps no
    // reference to an earlier payload.
    public static void setAttachmentData(@Nullable final byte[] attachmentData) {
        if(attachmentData == null) {
            KMService.attachmentData.remove();
        }
        else {
            KMService.attachmentData.set(attachmentData);
        }
    }

    // Web service context that initIfRequired reads inside a request to reach the servlet context
    // and from there the application context.
    @Resource
    private final WebServiceContext _wsContext;

    // Device manager that every with* helper delegates to. It stays null until the first
    // initIfRequired call and is then kept, so each operation calls initIfRequired before any
    // helper dereferences it. A helper that runs while it is still null fails inside handleResult.
    private KMServiceManager _deviceManager;

    // Receives the context that initIfRequired later uses to find the application context. The
    // manager is not looked up here but on the first request.
    public KMService(WebServiceContext wsContext) {
        this._wsContext = wsContext;

    }

    // Only logs the call and makes sure the device manager is loaded.
    public void devReqExtCloseScreen(TypeHeaderDevReq devReqExtCloseScreenHeader,
            TypeDevReqExtCloseScreen devReqExtCloseScreenBody, Holder<TypeHeaderDevRes> devResExtCloseScreenHeader,
            Holder<TypeDevResExtCloseScreen> devResExtCloseScreenBody) throws Fault {
        logger.debug("closeScreen");

        initIfRequired();
    }

    // Confirms the connection for the device named by the request's node. The device service does
    // the work, and only the result and the version data come back.
    @WebMethod(operationName = "DevReqExtConfirmConnect", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtConfirmConnect")
    public void devReqExtConfirmConnect(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq requestHeader,
            @WebParam(name = "DevReqExtConfirmConnect", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") final TypeDevReqExtConfirmConnect requestBody,
            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true) final Holder<TypeHeaderDevRes> responseHeader,
            @WebParam(name = "DevResExtConfirmConnect", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body") final Holder<TypeDevResExtConfirmConnect> responseBody)
            throws Fault {

        initIfRequired();

        logger.debug("confirmConnect");

        // The body is created before the call because the setters after it need a body even when
        // the device call fails.
        responseBody.value = new TypeDevResExtConfirmConnect();

        // withDevice never throws. A bad node name or any exception from confirmConnect is folded
        // into the returned result, so the lines below always run.
        final CmTypeResult result = withDevice(requestBody.getApplicationRegistration().getNode(),
                new KMServiceManager.DeviceWrapper() {
                    public void run(final KMServiceManager.DeviceService deviceService) {
                        deviceService.confirmConnect();
                    }
                });

        // Header, function version and result are filled in after the call on success and on
        // failure alike. This handler reports the authentication version from getAuthVersion.
        responseHeader.value = this.getResponseHeader();
        responseBody.value.setFunctionVersion(this.getAuthVersion());
        responseBody.value.setResult(result);
    }

    // Only logs the call and makes sure the device manager is loaded.
    public void devReqExtConfirmStartJob(TypeHeaderDevReq devReqExtConfirmStartJobHeader,
            TypeDevReqExtConfirmStartJob devReqExtConfirmStartJobBody,
            Holder<TypeHeaderDevRes> devResExtConfirmStartJobHeader,
            Holder<TypeDevResExtConfirmStartJob> devResExtConfirmStartJobBody) throws Fault {
        logger.debug("confirmStartJob");

        initIfRequired();
    }

    // Handles every step of panel login. The ID of the submitted screen chooses which fields are
    // read from the custom auth value and which pre-check runs on the device service. When the
    // pre-check is ok, the user is authenticated and the reply carries login message, e-mail,
    // account and user ID. Any other outcome names the next screen to show.
    @WebMethod(operationName = "DevReqExtAuthenticate", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtAuthenticate")
    public void devReqExtAuthenticate(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq requestHeader,
            @WebParam(name = "DevReqExtAuthenticate", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") final TypeDevReqExtAuthenticate requestBody,
            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true) final Holder<TypeHeaderDevRes> responseHeader,
            @WebParam(name = "DevResExtAuthenticate", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body") final Holder<TypeDevResExtAuthenticate> responseBody)
            throws Fault {

        initIfRequired();

        logger.debug("authenticate");

        // Created before withDevice because the callback writes the authentication state or the
        // user details straight into it.
        responseBody.value = new TypeDevResExtAuthenticate();

        final CmTypeResult result = withDevice(requestBody.getApplicationRegistration().getNode(),
                new KMServiceManager.DeviceWrapper() {
                    public void run(final KMServiceManager.DeviceService deviceService) throws ServiceException {
                        logger.debug("screen="
                                + (requestBody.getScreen() == null ? "<null>" : requestBody.getScreen().getID()));

                        // Starts as ok so that a request without a screen goes straight to the ok
                        // branch of the switch below.
                        KMServiceManager.PreAuthResult preAuthResult = KMServiceManager.PreAuthResult.ok;

                        // A request with no screen runs no pre-check and does not call
                        // deviceService.authenticate(). Its ok branch reads
                        // getCurrentPanelOrHostBasedUserSession instead of the panel-only session.
                        if(requestBody.getScreen() == null) {
                            preAuthResult = KMServiceManager.PreAuthResult.ok;
                        }
                        else {

                            // The parsed auth data is looked up by the control names of the
                            // submitted screen, such as Username and Password on StartScreen or
                            // Pin on PinEntry.
                            final KMAuthData authData = new KMAuthData(requestBody.getCustomAuthValue());

                            // StartScreen hands the typed username, password and ID, plus a card
                            // number when a reader sent one, to preAuthenticate in one call.
                            if("StartScreen".equals(requestBody.getScreen().getID())) {

                                final String username = authData.get("Username");
                                final String password = authData.get("Password");
                                final String idNumber = authData.get("ID");

                                final String cardNumber;

                                // A card is decoded only when the request names an authentication
                                // device with a non-empty manufacturer. Manufacturer, product,
                                // card type as a short, and this thread's attachment bytes go to
                                // decodeCard. Otherwise preAuthenticate is given null for the
                                // card.
                                if(requestBody.getAuthenticationDevice() != null
                                        && !StringUtils.isEmpty(requestBody.getAuthenticationDevice().getManufacturer())) {
                                    final ReqAuthenticateAuthenticationDevice authenticationDevice = requestBody
                                            .getAuthenticationDevice();

                                    cardNumber = deviceService.decodeCard(authenticationDevice.getManufacturer(),
                                            authenticationDevice.getProduct(), authenticationDevice.getCardType()
                                                    .shortValue(), attachmentData.get());
                                }
                                else {
                                    cardNumber = null;
                                }

                                // The returned outcome decides the reply. An ok result goes on to
                                // authenticate below, and the other results send the panel to a
                                // follow-up screen in the switch.
                                preAuthResult = deviceService.preAuthenticate(username, password, idNumber, cardNumber);
                            }
                            else if("PinEntry".equals(requestBody.getScreen().getID())) {
                                // PinEntry submits only the Pin field, which is checked by
                                // checkPin. The switch below names this screen when a call returns
                                // pinRequired.
                                final String pin = authData.get("Pin");

                                preAuthResult = deviceService.checkPin(pin);
                            }
                            else if("AccountSelection".equals(requestBody.getScreen().getID())) {
                                // AccountSelection reads the chosen entry of AccountList and the
                                // typed AccountPin. The list is filled page by page by
                                // devReqExtGetControlData for the same screen and control IDs.
                                final String accountName = authData.get("AccountList");
                                final String accountCode = authData.get("AccountPin");

                                preAuthResult = deviceService.setAccount(accountName, accountCode);
                            }
                            else if("SelfAssocScreen".equals(requestBody.getScreen().getID())) {
                                // SelfAssocScreen passes the typed association username and
                                // password to associateCard, with null as the third argument.
                                final String username = authData.get("AssocUsername");
                                final String password = authData.get("AssocPassword");

                                preAuthResult = deviceService.associateCard(username, password, null);
                            }
                            else {
                                // Any other screen ID fails the whole call. handleResult turns the
                                // exception into an error result, and nothing is written into the
                                // body.
                                throw new ServiceException("invalid auth screen id: " + requestBody.getScreen().getID());
                            }

                            // Only an ok pre-check leads to deviceService.authenticate(). The
                            // follow-up outcomes return without it, so authentication happens in
                            // the later request that completes the last screen.
                            if(preAuthResult == KMServiceManager.PreAuthResult.ok) {
                                deviceService.authenticate();
                            }
                        }

                        // Each follow-up outcome replies with state 2 and the ID of the screen to
                        // show next. These IDs are the same strings the branches above dispatch
                        // on, so renaming one side breaks the round trip.
                        switch (preAuthResult) {
                        case pinRequired: {
                            final AuthenticationState authState = new AuthenticationState();
                            authState.setState((short)2);

                            final CmTypeScreen screen = new CmTypeScreen();
                            screen.setID("PinEntry");
                            authState.setScreen(screen);

                            responseBody.value.setAuthenticationState(authState);
                            break;
                        }
                        case selfAssocRequired: {
                            final AuthenticationState authState = new AuthenticationState();
                            authState.setState((short)2);

                            final CmTypeScreen screen = new CmTypeScreen();
                            screen.setID("SelfAssocScreen");
                            authState.setScreen(screen);

                            responseBody.value.setAuthenticationState(authState);
                            break;
                        }
                        case accountRequired: {
                            final AuthenticationState authState = new AuthenticationState();
                            authState.setState((short)2);

                            final CmTypeScreen screen = new CmTypeScreen();
                            screen.setID("AccountSelection");
                            authState.setScreen(screen);

                            responseBody.value.setAuthenticationState(authState);
                            break;
                        }
                        // The ok branch fills the login message, e-mail address, account track and
                        // user record from the session chosen below.
                        case ok: {

                            // Which session is read depends on whether a screen was submitted.
                            // After a screen request the panel session just authenticated is used,
                            // while a request without a screen may also be served by the
                            // host-based session.
                            final KMServiceManager.UserSession userSession =
                                requestBody.getScreen() != null ?
                                        deviceService.getCurrentPanelUserSession() : deviceService.getCurrentPanelOrHostBasedUserSession();

                            // The login message lines are wrapped to 68 characters, and each line
                            // ends with a newline. A single 80-character line without spaces
                            // becomes 68 characters, a newline, the last 12 characters and a final
                            // newline.
                            final CmTypeMessage message = new CmTypeMessage();
                            message.setValue(formatMultiline(userSession.getLoginMessage(), 68));
                            responseBody.value.setMessage(message);

                            final CmTypeUserInformation userInfo = new CmTypeUserInformation();

                            final TypeUserInformationEmail userEmail = new TypeUserInformationEmail();
                            userEmail.setAddress(userSession.getEmailAddress());
                            userInfo.setEmail(userEmail);

                            responseBody.value.setUserInformation(userInfo);

                            // The track ID is always 1 and carries the session's account name.
                            final ResAuthenticateTrack track = new ResAuthenticateTrack();
                            track.setID(BigInteger.ONE);
                            track.setName(userSession.getAccountName());
                            responseBody.value.setTrack(track);

                            // The user ID is the session ID as a decimal string. Later requests
                            // that carry a user ID reach withUserSession, which parses it with
                            // Long.valueOf, so it has to stay numeric. The server name is a fixed
                            // string.
                            final ResAuthenticateUser user = new ResAuthenticateUser();
                            user.setID(String.valueOf(userSession.getId()));
                            user.setName(userSession.getExternalUsername());
                            user.setServerName("papercut");

                            responseBody.value.setUser(user);
                            break;
                        }
                        // Any other pre-check outcome leaves the body without state or user
                        // details, so only the result and the version data are sent.
                        default:
                            break;
                        }
                    }
                });

        responseHeader.value = this.getResponseHeader();
        responseBody.value.setFunctionVersion(this.getAuthVersion());
        responseBody.value.setResult(result);
    }

    // Deletes held jobs from the pull-print session named in the request, either a listed set or
    // all of them. The reply carries the pull-print version and the result.
    @WebMethod(operationName = "DevReqExtDeleteObject", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtDeleteObject")
    public void devReqExtDeleteObject(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq header,
            @WebParam(name = "DevReqExtDeleteObject", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") final TypeDevReqExtDeleteObject requestBody,
            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true) Holder<TypeHeaderDevRes> devResExtDeleteObjectHeader,
            @WebParam(name = "DevResExtDeleteObject", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body") final Holder<TypeDevResExtDeleteObject> devResExtDeleteObjectBody)
            throws Fault {
        initIfRequired();

        logger.debug("deleteObject");

        // Created before the call so that the version and result can be set even if the session
        // lookup fails.
        devResExtDeleteObjectBody.value = new TypeDevResExtDeleteObject();

        // The request's session ID selects the pull-print session that devReqExtConnect started
        // and returned on this device.
        final CmTypeResult result =
                withPullPrintSession(
                        requestBody.getApplicationRegistration().getNode(),
                        requestBody.getSession().getID(),
                        new KMServiceManager.PullPrintSessionWrapper() {
                            public void run(final KMServiceManager.PullPrintSession pullPrintSession) throws ServiceException {
                                // The print object type picks the mode. Type 2 deletes the listed
                                // jobs, type 1 deletes every job of the session, and any other
                                // value fails the call.
                                final short printObjectType = requestBody.getPrintObjectSetting().getPrintObjectType();

                                if(printObjectType == 2) {
                                    final List<Integer> jobIDs = new LinkedList<Integer>();

                                    // All IDs are parsed before deleteJobs runs, so one bad ID
                                    // fails the request without deleting any job. IDs take the
                                    // form JobDetail<n> issued by devReqExtGetData: JobDetail42
                                    // gives 42, while JobDetailX or Job42 throws.
                                    for (final ReqDeleteObjectPrintObject printObject : requestBody
                                            .getPrintObjectSetting()
                                            .getPrintObjectList()
                                            .getPrintObject()) {

                                        if(printObject.getID().startsWith("JobDetail")) {
                                            try {
                                                jobIDs.add(Integer.valueOf(printObject.getID().substring(
                                                        "JobDetail".length())));
                                            }
                                            catch (final NumberFormatException ex) {
                                                throw new ServiceException("invalid print object id: "
                                                        + printObject.getID());
                                            }
                                        }
                                        else {
                                            throw new ServiceException("invalid print object id: " + printObject.getID());
                                        }
                                    }

                                    pullPrintSession.deleteJobs(jobIDs);
                                }
                                else if(printObjectType == 1) {
                                    // Type 1 ignores any listed objects and clears the whole
                                    // session.
                                    pullPrintSession.deleteAllJobs();
                                }
                                else {
                                    throw new ServiceException("Invalid print object type: " + printObjectType);
                                }
                            }
                        });

        devResExtDeleteObjectHeader.value = this.getResponseHeader();
        devResExtDeleteObjectBody.value.setFunctionVersion(this.getPullPrintVersion());
        devResExtDeleteObjectBody.value.setResult(result);
    }

    // Sends the per-page prices the device uses to account copy, print, scan and fax work for a
    // known user session. The map is built only for the job types the session tracks.
    @WebMethod(operationName = "DevReqExtGetAccountMap", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetAccountMap")
    public void devReqExtGetAccountMap(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq header,
            @WebParam(name = "DevReqExtGetAccountMap", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") final TypeDevReqExtGetAccountMap requestBody,
            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true) Holder<TypeHeaderDevRes> devResExtGetAccountMapHeader,
            @WebParam(name = "DevResExtGetAccountMap", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body") final Holder<TypeDevResExtGetAccountMap> devResExtGetAccountMapBody)
            throws Fault {
        logger.debug("getAccountMap");

        initIfRequired();

        devResExtGetAccountMapBody.value = new TypeDevResExtGetAccountMap();

        final CmTypeResult result =
                withUserSession(
                        requestBody.getApplicationRegistration().getNode(),
                        requestBody.getUser().getID(),
                        new KMServiceManager.UserSessionWrapper() {
                            public void run(final KMServiceManager.UserSession userSession) {
                                // Each tracked type adds its map and sets its map-type flag to 1.
                                // Untracked types leave both unset, so a session that tracks
                                // nothing gets an empty AccountMap.
                                final AccountMapType accountMapType = new AccountMapType();

                                final AccountMap accountMap = new AccountMap();

                                if(userSession.isTracking(ExtDeviceIntegrationAPI.JobType.COPY)) {
                                    accountMapType.setCopyMapType((short)1);

                                    final DocumentAccountList accountList = new DocumentAccountList();

                                    // One media-info list with a single entry (type 1, every other
                                    // field 0) is shared by all three document accounts below.
                                    // Array size fields are set from the list lengths, since the
                                    // schema carries the count apart from the entries.
                                    final MediaInfoList noFuzzMediaInfo = new MediaInfoList();
                                    final MediaInfo mediaInfo = new MediaInfo();

                                    mediaInfo.setType((short)1);
                                    mediaInfo.setWeight((short)0);
                                    mediaInfo.setIndex((short)0);
                                    mediaInfo.setColor((short)0);
                                    mediaInfo.setOther((short)0);
                                    noFuzzMediaInfo.getMediaInfo().add(mediaInfo);
                                    noFuzzMediaInfo.setArraySize((short)noFuzzMediaInfo.getMediaInfo().size());

                                    // Local helper that captures accountList, the shared media
                                    // info and the user session. Each addAccount call appends one
                                    // document account whose ID is the given number and whose
                                    // prices come from calculateCopyPageCost for that group of
                                    // paper sizes.
                                    class CopyCostCalculator {
                                        void addAccount(final int id, final PaperSizeEnum[] paperSizes) {
                                            final DocumentAccount doc = new DocumentAccount();

                                            doc.setID((short)id);
                                            doc.setMediaInfoList(noFuzzMediaInfo);

                                            final ColorTypeAccount colorType = new ColorTypeAccount();

                                            final PrintSideAccount color = new PrintSideAccount();
                                            // The second cost argument is false for this colour
                                            // table and true for the grayscale table below, and
                                            // the third is true for the duplex price. One colour
                                            // object serves both full colour and mono colour.
                                            color.setDuplex(userSession.calculateCopyPageCost(paperSizes, false, true));
                                            color.setSimplex(userSession.calculateCopyPageCost(paperSizes, false, false));

                                            colorType.setFullColor(color);
                                            colorType.setMonoColor(color);

                                            // Grayscale prices serve both the black and the
                                            // no-image colour types.
                                            final PrintSideAccount grayscale = new PrintSideAccount();
                                            grayscale.setDuplex(userSession.calculateCopyPageCost(paperSizes, true, true));
                                            grayscale
                                                    .setSimplex(userSession.calculateCopyPageCost(paperSizes, true, false));

                                            colorType.setBlack(grayscale);
                                            colorType.setNoImage(grayscale);

                                            doc.setColorTypeAccount(colorType);

                                            accountList.getDocumentAccount().add(doc);
                                        }
                                    }

                                    final CopyCostCalculator calculator = new CopyCostCalculator();

                                    // Account IDs 0, 1 and 2 group the paper sizes as A5, then A4
                                    // and Letter, then A3 and 11x17. Each group is priced by
                                    // passing the whole array to calculateCopyPageCost.
                                    calculator.addAccount(0, new PaperSizeEnum[] { PaperSizeEnum.A5 });
                                    calculator.addAccount(1, new PaperSizeEnum[] { PaperSizeEnum.A4, PaperSizeEnum.LETTER });
                                    calculator.addAccount(2, new PaperSizeEnum[] { PaperSizeEnum.A3,
                                        PaperSizeEnum.SIZE_11X17 });

                                    // Three accounts were added, so the array size is 3.
                                    accountList.setArraySize((short)accountList.getDocumentAccount().size());

                                    // Every finishing charge is the string 0: booklet and other
                                    // fold, punch, and one-point and multi-point staple.
                                    final FinishUpAccount finishUpAccount = new FinishUpAccount();
                                    final Fold fold = new Fold();
                                    fold.setBooklet("0");
                                    fold.setOther("0");
                                    finishUpAccount.setFold(fold);
                                    finishUpAccount.setPunch("0");
                                    final Staple staple = new Staple();
                                    staple.setOnePoint("0");
                                    staple.setMultiPoint("0");
                                    finishUpAccount.setStaple(staple);

                                    final CopyMap copyMap = new CopyMap();
                                    copyMap.setDocumentAccountList(accountList);
                                    copyMap.setFinishUpAccount(finishUpAccount);

                                    accountMap.setCopyMap(copyMap);
                                }
                                // Builds the print map the same way as the copy map, with the same
                                // three paper-size accounts, shared media info and zero finishing
                                // charges. It stores the result as the print map and sets the
                                // print map type.
                                if(userSession.isTracking(ExtDeviceIntegrationAPI.JobType.COPY)) {
                                    accountMapType.setPrintMapType((short)1);

                                    final DocumentAccountList accountList = new DocumentAccountList();

                                    final MediaInfoList noFuzzMediaInfo = new MediaInfoList();
                                    final MediaInfo mediaInfo = new MediaInfo();

                                    mediaInfo.setType((short)1);
                                    mediaInfo.setWeight((short)0);
                                    mediaInfo.setIndex((short)0);
                                    mediaInfo.setColor((short)0);
                                    mediaInfo.setOther((short)0);
                                    noFuzzMediaInfo.getMediaInfo().add(mediaInfo);
                                    noFuzzMediaInfo.setArraySize((short)noFuzzMediaInfo.getMediaInfo().size());

                                    // Second local class with the same name. Each is scoped to its
                                    // own block, so the two do not clash, and this one fills the
                                    // print map's account list.
                                    class CopyCostCalculator {
                                        void addAccount(final int id, final PaperSizeEnum[] paperSizes) {
                                            final DocumentAccount doc = new DocumentAccount();

                                            doc.setID((short)id);
                                            doc.setMediaInfoList(noFuzzMediaInfo);

                                            final ColorTypeAccount colorType = new ColorTypeAccount();

                                            final PrintSideAccount color = new PrintSideAccount();
                                            color.setDuplex(userSession.calculateCopyPageCost(paperSizes, false, true));
                                            color.setSimplex(userSession.calculateCopyPageCost(paperSizes, false, false));

                                            colorType.setFullColor(color);
                                            colorType.setMonoColor(color);

                                            final PrintSideAccount grayscale = new PrintSideAccount();
                                            grayscale.setDuplex(userSession.calculateCopyPageCost(paperSizes, true, true));
                                            grayscale
                                                    .setSimplex(userSession.calculateCopyPageCost(paperSizes, true, false));

                                            colorType.setBlack(grayscale);
                                            colorType.setNoImage(grayscale);

                                            doc.setColorTypeAccount(colorType);

                                            accountList.getDocumentAccount().add(doc);
                                        }
                                    }

                                    final CopyCostCalculator calculator = new CopyCostCalculator();

                                    calculator.addAccount(0, new PaperSizeEnum[] { PaperSizeEnum.A5 });
                                    calculator.addAccount(1, new PaperSizeEnum[] { PaperSizeEnum.A4, PaperSizeEnum.LETTER });
                                    calculator.addAccount(2, new PaperSizeEnum[] { PaperSizeEnum.A3,
                                        PaperSizeEnum.SIZE_11X17 });

                                    accountList.setArraySize((short)accountList.getDocumentAccount().size());

                                    final FinishUpAccount finishUpAccount = new FinishUpAccount();
                                    final Fold fold = new Fold();
                                    fold.setBooklet("0");
                                    fold.setOther("0");
                                    finishUpAccount.setFold(fold);
                                    finishUpAccount.setPunch("0");
                                    final Staple staple = new Staple();
                                    staple.setOnePoint("0");
                                    staple.setMultiPoint("0");
                                    finishUpAccount.setStaple(staple);

                                    final PrintMap printMap = new PrintMap();
                                    printMap.setDocumentAccountList(accountList);
                                    printMap.setFinishUpAccount(finishUpAccount);

                                    accountMap.setPrintMap(printMap);
                                }
                                // Scanning uses one flat price from calculateScanPageCost for
                                // network fax, pull scan and push scan alike.
                                if(userSession.isTracking(ExtDeviceIntegrationAPI.JobType.SCAN)) {
                                    accountMapType.setScanMapType((short)1);

                                    final String scanCost = userSession.calculateScanPageCost();

                                    final ScanMap scanMap = new ScanMap();

                                    final ScanDocumentAccountList scanAccountList = new ScanDocumentAccountList();

                                    // A single type account and a single colour account are shared
                                    // by black, full colour and grayscale and by all three size
                                    // IDs 0 to 2, so every scan entry reports the same price.
                                    final ScanColorTypeAccount scanColorAccount = new ScanColorTypeAccount();

                                    final ScanTypeAccount scanTypeAccount = new ScanTypeAccount();
                                    scanTypeAccount.setNetWorkFax(scanCost);
                                    scanTypeAccount.setPullScan(scanCost);
                                    scanTypeAccount.setPushScan(scanCost);

                                    scanColorAccount.setBlack(scanTypeAccount);
                                    scanColorAccount.setFullColor(scanTypeAccount);
                                    scanColorAccount.setGrayScale(scanTypeAccount);

                                    // Size IDs 0, 1 and 2 match the three document accounts of the
                                    // copy map.
                                    final ScanDocumentAccount scanBelowA4 = new ScanDocumentAccount();
                                    scanBelowA4.setID((short)0);
                                    scanBelowA4.setScanColorTypeAccount(scanColorAccount);
                                    scanAccountList.getScanDocumentAccount().add(scanBelowA4);

                                    final ScanDocumentAccount scanA4 = new ScanDocumentAccount();
                                    scanA4.setID((short)1);
                                    scanA4.setScanColorTypeAccount(scanColorAccount);
                                    scanAccountList.getScanDocumentAccount().add(scanA4);

                                    final ScanDocumentAccount scanAboveA4 = new ScanDocumentAccount();
                                    scanAboveA4.setID((short)2);
                                    scanAboveA4.setScanColorTypeAccount(scanColorAccount);
                                    scanAccountList.getScanDocumentAccount().add(scanAboveA4);

                                    scanAccountList.setArraySize((short)scanAccountList.getScanDocumentAccount().size());

                                    scanMap.setScanDocumentAccountList(scanAccountList);

                                    accountMap.setScanMap(scanMap);
                                }

                                // Fax also uses one price, from calculateFaxPageCost, for all four
                                // resolutions. Communication and connection charges are the string
                                // 0.
                                if(userSession.isTracking(ExtDeviceIntegrationAPI.JobType.FAX)) {
                                    accountMapType.setFaxMapType((short)1);

                                    final String faxCost = userSession.calculateFaxPageCost();

                                    final FaxMapList faxMapList = new FaxMapList();

                                    final FaxMap faxMap = new FaxMap();
                                    faxMap.setCommunicationAccount("0");
                                    faxMap.setConnectAccount("0");

                                    final FaxDocumentAccountList faxAccountList = new FaxDocumentAccountList();

                                    // The three fax accounts use the string IDs 0, 1 and 2, each
                                    // with the same price for standard, fine, super fine and ultra
                                    // fine.
                                    final FaxDocumentAccount faxBelowA4Account = new FaxDocumentAccount();
                                    faxBelowA4Account.setID("0");
                                    faxBelowA4Account.setFine(faxCost);
                                    faxBelowA4Account.setStandard(faxCost);
                                    faxBelowA4Account.setSuperFine(faxCost);
                                    faxBelowA4Account.setUltraFine(faxCost);

                                    faxAccountList.getFaxDocumentAccount().add(faxBelowA4Account);

                                    final FaxDocumentAccount faxA4Account = new FaxDocumentAccount();
                                    faxA4Account.setID("1");
                                    faxA4Account.setFine(faxCost);
                                    faxA4Account.setStandard(faxCost);
                                    faxA4Account.setSuperFine(faxCost);
                                    faxA4Account.setUltraFine(faxCost);

                                    faxAccountList.getFaxDocumentAccount().add(faxA4Account);

                                    final FaxDocumentAccount faxAboveA4Account = new FaxDocumentAccount();
                                    faxAboveA4Account.setID("2");
                                    faxAboveA4Account.setFine(faxCost);
                                    faxAboveA4Account.setStandard(faxCost);
                                    faxAboveA4Account.setSuperFine(faxCost);
                                    faxAboveA4Account.setUltraFine(faxCost);

                                    faxAccountList.getFaxDocumentAccount().add(faxAboveA4Account);

                                    // Unlike the other lists, the fax list's array size is a
                                    // string, fixed at 3 for the three accounts added above.
                                    faxAccountList.setArraySize("3");
                                    faxMap.setFaxDocumentAccountList(faxAccountList);

                                    // Line number 3 gets two entries in the fax map list, both the
                                    // same FaxMap object, and any other value gets one. The array
                                    // size is set to match. getFaxMapRequest() is dereferenced
                                    // only when fax is tracked.
                                    if(requestBody.getFaxMapRequest().getLineNumber() == 3) {
                                        faxMapList.setArraySize((short)2);
                                        faxMapList.getFaxMap().add(faxMap);
                                        faxMapList.getFaxMap().add(faxMap);
                                    }
                                    else {
                                        faxMapList.setArraySize((short)1);
                                        faxMapList.getFaxMap().add(faxMap);
                                    }

                                    accountMap.setFaxMapList(faxMapList);
                                }

                                // Both are set inside the callback, so a failed session lookup
                                // leaves the body with only the result and the version.
                                devResExtGetAccountMapBody.value.setAccountMap(accountMap);
                                devResExtGetAccountMapBody.value.setAccountMapType(accountMapType);
                            }
                        });

        devResExtGetAccountMapHeader.value = this.getResponseHeader();
        devResExtGetAccountMapBody.value.setFunctionVersion(this.getAuthVersion());
        devResExtGetAccountMapBody.value.setResult(result);
    }

    // Supplies one page of selectable items for a list control on the login screens: accounts
    // filtered by the search keyword, or the user names. The item count, the page and the end flag
    // are worked out from the one-based start and the page length.
    @WebMethod(operationName = "DevReqExtGetControlData", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetControlData")
    public void devReqExtGetControlData(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq requestHeader,
            @WebParam(name = "DevReqExtGetControlData", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") final TypeDevReqExtGetControlData requestBody,
            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true) final Holder<TypeHeaderDevRes> responseHeader,
            @WebParam(name = "DevResExtGetControlData", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body") final Holder<TypeDevResExtGetControlData> responseBody)
            throws Fault {

        initIfRequired();

        logger.debug("getControlData");

        responseBody.value = new TypeDevResExtGetControlData();

        final CmTypeResult result = withDevice(requestBody.getApplicationRegistration().getNode(),
                new KMServiceManager.DeviceWrapper() {
                    public void run(final KMServiceManager.DeviceService deviceService) throws ServiceException {
                        // The start position is one-based, so start - 1 becomes the zero-based
                        // offset passed to the device service, and length is the page size.
                        final ReqGetControlDataObtainCondition obtainCondition = requestBody.getObtainCondition();
                        final int start = obtainCondition.getStart().intValue();
                        final int length = obtainCondition.getLength();
                        final String searchText = obtainCondition.getKeyword();

                         // Screen and control IDs are read without null checks. A request missing
                         // either fails inside handleResult.
                         final String screenId = obtainCondition.getScreen().getID();
                         final String controlId = obtainCondition.getControl().getID();

                         // The account list is counted and paged with the same search text, so the
                         // total and the page describe the same filtered set.
                         if("AccountSelection".equals(screenId) && "AccountList".equals(controlId) ) {
                             final int totalAccounts = deviceService.getAccountCount(searchText);
                             final int offset = start - 1;
                             final List<Pair<String,String>> accountNames = deviceService.getAccountNames(searchText, offset, length);

                             final CmTypeSelectionData selectionData = new CmTypeSelectionData();

                             final TypeSelectionDataSelectionList selectionList = new TypeSelectionDataSelectionList();

                             int index = 0;

                             for(Pair<String,String> accountName : accountNames) {
                                 final TypeSelectionDataSelection selectionItem = new TypeSelectionDataSelection();
                                 // Item IDs are zero-based positions in the whole filtered list.
                                 // With start 11 and length 10 the first item gets ID 10 and the
                                 // last at most 19.
                                 selectionItem.setID(String.valueOf(offset + index++));

                                 // When the pair's second value is present, the name is the first
                                 // value cut to 12 characters, a backslash and the second value,
                                 // so Research Projects and Alpha give Research Pro\Alpha. Without
                                 // a second value the first value is used uncut.
                                 selectionItem.setName(
                                         accountName.get1() != null
                                           ? StringUtils.substring(accountName.get0(), 0, 12) + "\\" + accountName.get1()
                                           : accountName.get0());

                                 selectionList.getSelection().add(selectionItem);
                             }

                             selectionList.setArraySize((short)selectionList.getSelection().size());
                             selectionData.setSelectionList(selectionList);
                             selectionData.setTotalItem(BigInteger.valueOf(totalAccounts));
                             // The end flag is 2 when more items lie past this page and 1
                             // otherwise. With 25 accounts, start 11 and length 10 the test 25 >
                             // 20 gives 2, and with start 21 the test 25 > 30 gives 1.
                             selectionData.setEndFlag(totalAccounts > (start - 1) + length ? (short)2 : (short)1);

                             responseBody.value.setSelectionData(selectionData);
                         }
                         else if("StartScreen".equals(screenId) && "Username".equals(controlId) ) {
                             // The user list pages the same way but takes no search text and uses
                             // each name as returned.
                             final int totalUsers = deviceService.getUserCount();
                             final int offset = start - 1;

                             final List<String> userNames = deviceService.getUserNames(offset, length);

                             final CmTypeSelectionData selectionData = new CmTypeSelectionData();
                             final TypeSelectionDataSelectionList selectionList = new TypeSelectionDataSelectionList();

                             int index = 0;

                             for(String userName : userNames) {
                                 final TypeSelectionDataSelection selectionItem = new TypeSelectionDataSelection();
                                 selectionItem.setID(String.valueOf(offset + index++));
                                 selectionItem.setName(userName);

                                 selectionList.getSelection().add(selectionItem);
                             }

                             selectionList.setArraySize((short)selectionList.getSelection().size());
                             selectionData.setSelectionList(selectionList);
                             selectionData.setTotalItem(BigInteger.valueOf(totalUsers));
                             // Same end-flag test as the account list, using the user count.
                             selectionData.setEndFlag(totalUsers > (start - 1) + length ? (short)2 : (short)1);

                             responseBody.value.setSelectionData(selectionData);
                         }
                         else {
                             // Any other screen and control pair fails the call, and no selection
                             // data is set.
                             throw new ServiceException("invalid screen control: " + screenId + "/" + controlId);
                         }
                    }
                });

        responseHeader.value = this.getResponseHeader();
        responseBody.value.setFunctionVersion(this.getAuthVersion());
        responseBody.value.setResult(result);
    }

    // Reports how much the user may spend on the device. The user ID is offered to
    // tentativeOrphanAdoption first, and then the session's counter ticket is turned into
    // remaining and rental limits.
    @WebMethod(operationName = "DevReqExtGetCounterTicket", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetCounterTicket")
    public void devReqExtGetCounterTicket(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq header,
            @WebParam(name = "DevReqExtGetCounterTicket", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") final TypeDevReqExtGetCounterTicket requestBody,
            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true) Holder<TypeHeaderDevRes> devResExtGetCounterTicketHeader,
            @WebParam(name = "DevResExtGetCounterTicket", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body") final Holder<TypeDevResExtGetCounterTicket> devResExtGetCounterTicketBody)
            throws Fault {

        initIfRequired();

        logger.debug("getCounterTicket");

        devResExtGetCounterTicketBody.value = new TypeDevResExtGetCounterTicket();

        // The requested limit is read only for the debug log and does not affect the reply.
        final String requestedLimit =
                requestBody.getRequestAccountInfo().getTotalAccount().getAccountLimit();
        logger.debug("-- requestedLimit=" + requestedLimit);

        // This first device call parses the user ID and calls tentativeOrphanAdoption before the
        // session lookup below. Its result is discarded, so a failure here is only logged by
        // handleResult and the ticket lookup still runs.
        withDevice(requestBody.getApplicationRegistration().getNode(),
                new KMServiceManager.DeviceWrapper() {
                    public void run(final KMServiceManager.DeviceService deviceService) throws ServiceException {
                        final String userId = requestBody.getUser().getID();
                        try {
                            deviceService.tentativeOrphanAdoption(Long.valueOf(userId));
                        }
                        catch (final NumberFormatException ex) {
                            throw new ServiceException("user id must be a number: " + userId);
                        }
                    }
                }
        );

        // Uses the four-argument overload with mustExist false, unlike the three-argument
        // overload, which always passes true.
        final CmTypeResult result =
                withUserSession(
                        requestBody.getApplicationRegistration().getNode(),
                        requestBody.getUser().getID(),
                        new KMServiceManager.UserSessionWrapper() {
                            public void run(final KMServiceManager.UserSession userSession) throws ServiceException {
                                final ResGetCounterTicketCounterTicket counterTicket =
                                        new ResGetCounterTicketCounterTicket();

                                // The session's counter ticket is a string amount, or null when
                                // there is none.
                                final String escrowAmount = userSession.getCounterTicket();

                                // With no amount, the remaining and rental limits are both sent
                                // with entry 2 and the string 99999999. With an amount, both use
                                // entry 1 and that amount as the limit.
                                if(escrowAmount == null) {
                                    final ResGetCounterTicketRemain remain = new ResGetCounterTicketRemain();
                                    final AccountLimitation remainLimit = new AccountLimitation();
                                    remainLimit.setEntry((short)2);
                                    remainLimit.setAccountLimit("99999999");
                                    remain.setAccountLimitation(remainLimit);
                                    counterTicket.setRemain(remain);

                                    final ResGetCounterTicketRental rental = new ResGetCounterTicketRental();
                                    final AccountLimitation rentalLimit = new AccountLimitation();
                                    rentalLimit.setEntry((short)2);
                                    rentalLimit.setAccountLimit("99999999");
                                    rental.setAccountLimitation(rentalLimit);
                                    final CmTypeLimitation limit2 = new CmTypeLimitation();
                                    limit2.setEntry((short)2);
                                    rental.setBoxLimitation(limit2);
                                    rental.setGroupBoxLimitation(limit2);
                                    counterTicket.setRental(rental);
                                }
                                else {
                                    final ResGetCounterTicketRemain remain = new ResGetCounterTicketRemain();
                                    final AccountLimitation remainLimit = new AccountLimitation();
                                    remainLimit.setEntry((short)1);
                                    remainLimit.setAccountLimit(escrowAmount);
                                    remain.setAccountLimitation(remainLimit);
                                    counterTicket.setRemain(remain);

                                    final ResGetCounterTicketRental rental = new ResGetCounterTicketRental();
                                    final AccountLimitation rentalLimit = new AccountLimitation();
                                    rentalLimit.setEntry((short)1);
                                    rentalLimit.setAccountLimit(escrowAmount);
                                    rental.setAccountLimitation(rentalLimit);
                                    // Box and group box limits use entry 2 in both cases, and one
                                    // limitation object is shared by the two.
                                    final CmTypeLimitation limit2 = new CmTypeLimitation();
                                    limit2.setEntry((short)2);
                                    rental.setBoxLimitation(limit2);
                                    rental.setGroupBoxLimitation(limit2);
                                    counterTicket.setRental(rental);
                                }

                                devResExtGetCounterTicketBody.value.setCounterTicket(counterTicket);

                                final ResGetCounterTicketUser user = new ResGetCounterTicketUser();

                                // The user ID is echoed as received rather than taken from the
                                // session.
                                user.setID(requestBody.getUser().getID());
                                devResExtGetCounterTicketBody.value.setUser(user);
                            }
                        },
                        false);

        devResExtGetCounterTicketHeader.value = this.getResponseHeader();
        devResExtGetCounterTicketBody.value.setFunctionVersion(this.getAuthVersion());
        devResExtGetCounterTicketBody.value.setResult(result);
    }

    // Fills the content of pull-print screens. JobListScreen gets one page of jobs with summaries
    // and links, and a JobDetail<n> screen gets the wrapped details of job n.
    @WebMethod(operationName = "DevReqExtGetData", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetData")
    public void devReqExtGetData(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq header,
            @WebParam(name = "DevReqExtGetData", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") final TypeDevReqExtGetData requestBody,
            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true) Holder<TypeHeaderDevRes> devResExtGetDataHeader,
            @WebParam(name = "DevResExtGetData", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body") final Holder<TypeDevResExtGetData> devResExtGetDataBody)
            throws Fault {

        initIfRequired();

        logger.debug("getData");

        devResExtGetDataBody.value = new TypeDevResExtGetData();

        final CmTypeResult result =
                withPullPrintSession(
                        requestBody.getApplicationRegistration().getNode(),
                        requestBody.getSession().getID(),
                        new KMServiceManager.PullPrintSessionWrapper() {
                            public void run(final KMServiceManager.PullPrintSession pullPrintSession) throws ServiceException {

                                // The screen ID is dereferenced directly, so a request without a
                                // screen fails inside handleResult.
                                final String screenId = requestBody.getScreen().getID();

                                if(screenId.equals("JobListScreen")) {
                                    // The start position is one-based like the control data
                                    // requests, and the length is narrowed through shortValue.
                                    final int start = requestBody.getObtainCondition().getStart().intValue();
                                    final int length = requestBody.getObtainCondition().getLength().shortValue();

                                    devResExtGetDataBody.value.setType((short)7);

                                    // Total count and ID page are fetched separately from the
                                    // session. The end flag compares them as
                                    // devReqExtGetControlData does: 12 jobs with start 1 and
                                    // length 10 give 12 > 10, so 2.
                                    final int totalCount = pullPrintSession.getJobCount();

                                    final List<Integer> jobIDs = pullPrintSession.getJobIDs(start-1, length);

                                    final ResGetDataPrintObjectData printObjects =
                                            new ResGetDataPrintObjectData();

                                    printObjects.setEndFlag(totalCount > (start - 1) + length ? (short)2 : (short)1);
                                    printObjects.setTotalItem(new BigInteger(String.valueOf(totalCount)));

                                    final ResGetDataPrintObjectList printObjectList =
                                            new ResGetDataPrintObjectList();

                                    // Each job becomes one print object named by its display
                                    // summary, with icon number 1 and a link button.
                                    for(Integer jobID : jobIDs) {
                                        final ResGetDataPrintObject printObject = new ResGetDataPrintObject();
                                        printObject.setName(pullPrintSession.getJobDisplaySummary(jobID));
                                        // The JobDetail prefix plus the job ID is the ID that
                                        // devReqExtGetScreen, devReqExtDeleteObject and
                                        // devReqExtStartJob parse back, so its format must stay in
                                        // step with them.
                                        printObject.setID("JobDetail" + jobID);

                                        final Msg1TypeIcon icon = new Msg1TypeIcon();
                                        icon.setNo((short)1);
                                        printObject.setIcon(icon);

                                        // The link button reuses the object's ID and takes its
                                        // label from getJobDetailsLink, which is the same for
                                        // every job.
                                        final ResGetDataLinkButton linkButton = new ResGetDataLinkButton();
                                        linkButton.setID("JobDetail" + jobID);
                                        linkButton.setName(pullPrintSession.getJobDetailsLink());
                                        printObject.setLinkButton(linkButton);

                                        printObjectList.getPrintObject().add(printObject);
                                    }

                                    printObjectList.setArraySize((short)printObjectList.getPrintObject().size());
                                    printObjects.setPrintObjectList(printObjectList);

                                    devResExtGetDataBody.value.setPrintObjectData(printObjects);
                                }
                                else if(screenId.startsWith("JobDetail")) {

                                    // JobDetail42 yields job 42, and a non-numeric suffix fails
                                    // the call before anything is written.
                                    final int jobID;
                                    try {
                                        jobID = Integer.valueOf(screenId.substring(
                                                "JobDetail".length()));
                                    }
                                    catch (final NumberFormatException ex) {
                                        throw new ServiceException("no numeric job id: " + screenId);
                                    }

                                    // The detail view is a type 3 message whose lines from
                                    // getJobDisplayDetails are wrapped to 40 characters.
                                    devResExtGetDataBody.value.setType((short)3);

                                    final CmTypeMessage message = new CmTypeMessage();
                                    message.setValue(formatMultiline(pullPrintSession.getJobDisplayDetails(jobID), 40));
                                    devResExtGetDataBody.value.setMessage(message);
                                }
                                else {
                                    // Any other screen ID fails the call.
                                    throw new ServiceException("unknown screen ID: " + screenId);
                                }
                            }
                        });

        devResExtGetDataHeader.value = this.getResponseHeader();
        devResExtGetDataBody.value.setFunctionVersion(this.getPullPrintVersion());
        devResExtGetDataBody.value.setResult(result);
    }

    // Reports which device functions the user may use. Every flag is fixed apart from colour
    // print, which follows the session's colour copy right.
    @WebMethod(operationName = "DevReqExtGetFunctionLimitation", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetFunctionLimitation")
    public void devReqExtGetFunctionLimitation(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq header,
            @WebParam(name = "DevReqExtGetFunctionLimitation", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") final TypeDevReqExtGetFunctionLimitation requestBody,
            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true) Holder<TypeHeaderDevRes> devResExtGetFunctionLimitationHeader,
            @WebParam(name = "DevResExtGetFunctionLimitation", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body") final Holder<TypeDevResExtGetFunctionLimitation> devResExtGetFunctionLimitationBody)
            throws Fault {
        initIfRequired();

        logger.debug("getFunctionLimitation");

        devResExtGetFunctionLimitationBody.value = new TypeDevResExtGetFunctionLimitation();

        final CmTypeResult result =
                withUserSession(
                        requestBody.getApplicationRegistration().getNode(),
                        requestBody.getUser().getID(),
                        new KMServiceManager.UserSessionWrapper() {
                            public void run(final KMServiceManager.UserSession userSession) {

                                // The session's function limitation is read, but the reply below
                                // is built from fixed values and canColorCopy.
                                userSession.getFunctionLimitation();

                                final CmTypeFunctionLimitation functionLimitation = new CmTypeFunctionLimitation();

                                // Every function flag is 2 and the reference level is 5 whatever
                                // the session holds.
                                functionLimitation.setAddressManualInput((short)2);
                                functionLimitation.setBox((short)2);
                                functionLimitation.setFax((short)2);
                                functionLimitation.setCopy((short)2);
                                functionLimitation.setPrint((short)2);
                                functionLimitation.setPrintSend((short)2);
                                functionLimitation.setScan((short)2);
                                functionLimitation.setScanToUsb((short)2);

                                final TypeFunctionLimitationReferenceLevel referenceLevel = new TypeFunctionLimitationReferenceLevel();
                                referenceLevel.setLevel((short)5);
                                functionLimitation.setReferenceLevel(referenceLevel);

                                final TypeFunctionLimitationOutputLimitation outputLimitation = new TypeFunctionLimitationOutputLimitation();

                                // Colour print is 2 when canColorCopy() is true and 1 otherwise.
                                // Colour send and monochrome print are always 2.
                                outputLimitation.setColorPrint(userSession.canColorCopy() ? (short)2 : (short)1);
                                outputLimitation.setColorSend((short)2);
                                outputLimitation.setMonochromePrint((short)2);

                                functionLimitation.setOutputLimitation(outputLimitation);

                                devResExtGetFunctionLimitationBody.value.setFunctionLimitation(functionLimitation);

                                final ResGetFunctionLimitationUser user = new ResGetFunctionLimitationUser();
                                // The user ID is echoed as received.
                                user.setID(requestBody.getUser().getID());
                                devResExtGetFunctionLimitationBody.value.setUser(user);
                            }
                        });

        devResExtGetFunctionLimitationHeader.value = this.getResponseHeader();
        devResExtGetFunctionLimitationBody.value.setFunctionVersion(this.getAuthVersion());
        devResExtGetFunctionLimitationBody.value.setResult(result);
    }

    // Returns the next screen for a panel event. The application type in the request decides
    // whether it is handled as an authentication screen or as a pull-print screen.
    @WebMethod(operationName = "DevReqExtGetScreen", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetScreen")
    public void devReqExtGetScreen(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq header,
            @WebParam(name = "DevReqExtGetScreen", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") final TypeDevReqExtGetScreen requestBody,
            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true) Holder<TypeHeaderDevRes> devResExtGetScreenHeader,
            @WebParam(name = "DevResExtGetScreen", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body") final Holder<TypeDevResExtGetScreen> devResExtGetScreenBody)
            throws Fault {

        initIfRequired();

        // The request's application type is compared with the type in getAuthVersion (5) and in
        // getPullPrintVersion (3). A type matching neither leaves both response holders untouched.
        if(requestBody.getFunctionVersion().getApplicationType() == this.getAuthVersion().getApplicationType()) {
            logger.debug("getScreen - auth");

            devResExtGetScreenBody.value = new TypeDevResExtGetScreen();

            final CmTypeResult result =
                    withDevice(
                            requestBody.getApplicationRegistration().getNode(),
                            new KMServiceManager.DeviceWrapper() {
                                public void run(final KMServiceManager.DeviceService deviceService) throws ServiceException {

                                    // The event type and source ID are read without null checks,
                                    // so a request missing them fails inside handleResult.
                                    final int eventType = requestBody.getEventInfo().getType();
                                    final String sourceId = requestBody.getEventInfo().getSource().getID();

                                    // Only event type 0 from the cancel button is accepted, and it
                                    // returns the panel to StartScreen with screen type 2.
                                    // Anything else fails the call.
                                    if(eventType == 0 && (
                                            "CancelButton".equals(sourceId) ||
                                            "CancelButton".equals(sourceId) ||
                                            "CancelButton".equals(sourceId) ||
                                            "CancelButton".equals(sourceId))) {
                                        final CmTypeScreen screen = new CmTypeScreen();

                                        screen.setID("StartScreen");
                                        screen.setType((short)2);

                                        devResExtGetScreenBody.value.setScreen(screen);
                                    }
                                    else {
                                        throw new ServiceException("invalid event type/source ID: " + eventType + "/" + sourceId);
                                    }
                                }
                            });

            devResExtGetScreenHeader.value = this.getResponseHeader();
            devResExtGetScreenBody.value.setFunctionVersion(this.getAuthVersion());
            devResExtGetScreenBody.value.setResult(result);

        }
        else if(requestBody.getFunctionVersion().getApplicationType() == this.getPullPrintVersion()
                .getApplicationType()) {
            // The pull-print branch works on the session named in the request rather than on the
            // device.
            logger.debug("getScreen - pullPrint");

            devResExtGetScreenBody.value = new TypeDevResExtGetScreen();

            final CmTypeResult result =
                    withPullPrintSession(
                            requestBody.getApplicationRegistration().getNode(),
                            requestBody.getSession().getID(),
                            new KMServiceManager.PullPrintSessionWrapper() {
                                public void run(final KMServiceManager.PullPrintSession pullPrintSession) throws ServiceException {

                                    final int eventType = requestBody.getEventInfo().getType();
                                    final String sourceId = requestBody.getEventInfo().getSource().getID();

                                    // Event type 1 refreshes the session's job list and then
                                    // answers with the list screen, type 8, titled by
                                    // getJobListTitle.
                                    if(eventType == 1) {
                                        pullPrintSession.updateJobList();

                                        final CmTypeScreen screen = new CmTypeScreen();

                                        screen.setID("JobListScreen");
                                        screen.setMessage(pullPrintSession.getJobListTitle());
                                        screen.setType((short)8);

                                        final TypeScreenFileList fileList = new TypeScreenFileList();

                                        fileList.setListType((short)1);

                                        // The list is set up with list type 1, delete button entry
                                        // 2, dynamic link buttons entry 1 and custom setting type
                                        // 1. The rows themselves are sent by devReqExtGetData for
                                        // JobListScreen.
                                        final TypeScreenDeleteButton deleteButton = new TypeScreenDeleteButton();
                                        deleteButton.setEntry((short)2);

                                        fileList.setDeleteButton(deleteButton);

                                        final CmTypeLinkButton link = new CmTypeLinkButton();
                                        link.setEntry((short)1);
                                        fileList.setDynamicLinkButton(link);

                                        final Msg1TypeCustomSetting custom = new Msg1TypeCustomSetting();
                                        custom.setType((short)1);
                                        fileList.setCustomSetting(custom);

                                        screen.setFileList(fileList);

                                        devResExtGetScreenBody.value.setScreen(screen);
                                    }
                                    else if(eventType == 0 && sourceId.startsWith("JobDetail")) {
                                        // Event type 0 from a JobDetail<n> source opens a screen
                                        // with that same ID and type 3. devReqExtGetData then
                                        // parses the job number out of this ID to fill in the
                                        // details.
                                        final CmTypeScreen screen = new CmTypeScreen();

                                        screen.setID(sourceId);
                                        screen.setMessage(pullPrintSession.getJobDetailsTitle());
                                        screen.setType((short)3);

                                        devResExtGetScreenBody.value.setScreen(screen);
                                    }
                                    else {
                                        // Any other event fails the call, and no screen is set.
                                        throw new ServiceException("invalid event type/source ID: " + eventType + "/" + sourceId);
                                    }
                                }
                            });

            devResExtGetScreenHeader.value = this.getResponseHeader();
            devResExtGetScreenBody.value.setFunctionVersion(this.getPullPrintVersion());
            devResExtGetScreenBody.value.setResult(result);
        }

    }

    // Only logs the call and makes sure the device manager is loaded.
    public void devReqExtGetUserConfiguration(TypeHeaderDevReq header,
            TypeDevReqExtGetUserConfiguration devReqExtGetUserConfigurationBody,
            Holder<TypeHeaderDevRes> devResExtGetUserConfigurationHeader,
            Holder<TypeDevResExtGetUserConfiguration> devResExtGetUserConfigurationBody) throws Fault {
        logger.debug("getUserConfiguration");

        initIfRequired();
    }

    // Records the work the device has just counted for a user session. Copy and print charges
    // become batches of copy details with counter totals, and scan and fax charges become one job
    // entry per charge, each only for tracked job types.
    @WebMethod(operationName = "DevReqExtNotifyCounter", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtNotifyCounter")
    public void devReqExtNotifyCounter(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq devReqExtNotifyCounterHeader,
            @WebParam(name = "DevReqExtNotifyCounter", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") final TypeDevReqExtNotifyCounter requestBody,
            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true) Holder<TypeHeaderDevRes> devResExtNotifyCounterHeader,
            @WebParam(name = "DevResExtNotifyCounter", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body") final Holder<TypeDevResExtNotifyCounter> devResExtNotifyCounterBody)
            throws Fault {

        initIfRequired();

        logger.debug("notifyCounter");

        devResExtNotifyCounterBody.value = new TypeDevResExtNotifyCounter();

        final CmTypeResult result =
                withUserSession(
                        requestBody.getApplicationRegistration().getNode(),
                        requestBody.getUser().getID(),
                        new KMServiceManager.UserSessionWrapper() {
                            public void run(final KMServiceManager.UserSession userSession) throws ServiceException {

                                // The copy block is read from the account section without a null
                                // check on the account itself.
                                final NotifyCounterAccountCopy copyDetails = requestBody.getAccount().getCopy();

                              // Local helper that turns one document charge list into a batch of
                              // CopyDetails. It then hands the whole batch to addCopyJobDetails
                              // together with the two counters, so the session receives all
                              // charges of one notification at once.
                              class CopyDetailsFromDocumentChargeList {
                                  void run(final TypeDocumentChargeList documentChargeList, final int counterTotal, final int counterGrayscale) {
                                      final Vector<ExtDeviceIntegrationAPI.CopyDetails> preliminaryJobDetails = new Vector<ExtDeviceIntegrationAPI.CopyDetails>();

                                      for(final TypeDocumentCharge charge : documentChargeList.getDocumentCharge()) {
                                          // Print side 2 counts as duplex, and colour types 2 and
                                          // 4 count as grayscale. Every other value counts as
                                          // simplex or colour.
                                          final boolean isDuplex = charge.getPrintSide() == 2;
                                          final boolean isGrayscale = charge.getColorType() == 2
                                                  || charge.getColorType() == 4;

                                          // The paper size name comes from PaperSizeMap by the
                                          // charge code. Pages are documentCount doubled for
                                          // duplex: 3 duplex documents give 6 pages and 3 simplex
                                          // documents give 3.
                                          final ExtDeviceIntegrationAPI.CopyDetails details = new ExtDeviceIntegrationAPI.CopyDetails(PaperSizeMap.get((int)charge
                                                  .getCode()).getName(), isGrayscale,
                                                  isDuplex,
                                                  (int)charge.getDocumentCount() * (isDuplex ? 2 : 1));

                                          preliminaryJobDetails.add(details);
                                      }

                                      userSession.addCopyJobDetails(preliminaryJobDetails, counterTotal, counterGrayscale);
                                  }
                              }

                              // Copy charges are read only when copy tracking is on and the
                              // request carries a charge list.
                              if(userSession.isTracking(ExtDeviceIntegrationAPI.JobType.COPY) && copyDetails != null
                                        && copyDetails.getDocumentChargeList() != null) {
                                    logger.debug("analyzing COPY charge list");

                                    // Counters leave out large-size pages. A copy total of 12 with
                                    // 2 large and a black count of 7 with 1 large pass 10 and 6.
                                    final int counterTotal = requestBody.getCounter().getCopyTotal().intValue() - requestBody.getCounter().getCopyTotalLarge().intValue();
                                    final int counterGrayscale =
                                            requestBody.getCounter().getCopyBlack().intValue()
                                          - requestBody.getCounter().getCopyBlackLarge().intValue();

                              new CopyDetailsFromDocumentChargeList().run(copyDetails.getDocumentChargeList(), counterTotal, counterGrayscale);
                              }

                                final NotifyCounterAccountPrint printDetails = requestBody.getAccount()
                                        .getPrint();

                                // Print charges go through the same helper, so they are also
                                // recorded with addCopyJobDetails, using the print counters minus
                                // their large-size parts.
                                if(userSession.isTracking(ExtDeviceIntegrationAPI.JobType.COPY) && printDetails != null
                                        && printDetails.getDocumentChargeList() != null) {
                                    logger.debug("analyzing PRINT charge list");

                                    final int counterTotal = requestBody.getCounter().getPrintTotal().intValue() - requestBody.getCounter().getPrintTotalLarge().intValue();
                                    final int counterGrayscale =
                                            requestBody.getCounter().getPrintBlack().intValue()
                                          - requestBody.getCounter().getPrintBlackLarge().intValue();

                              new CopyDetailsFromDocumentChargeList().run(printDetails.getDocumentChargeList(), counterTotal, counterGrayscale);
                              }

                                final NotifyCounterAccountScan scanDetails = requestBody.getAccount().getScan();

                              if(userSession.isTracking(ExtDeviceIntegrationAPI.JobType.SCAN) && scanDetails != null
                                        && scanDetails.getScanDocumentChargeList() != null) {

                                    // The destination is the first address in the destination
                                    // list, or an empty string when the list is missing or empty.
                                    final String destination =
                                    scanDetails.getDestinationList() != null && scanDetails.getDestinationList().getDestination().size() > 0
                                            ? scanDetails.getDestinationList().getDestination().get(0).getAddress() : "";

                                    // One ScanJobDetails is added per charge with its document
                                    // count, and all of them share the same destination.
                                    for(final TypeScanDocumentCharge charge : scanDetails
                                            .getScanDocumentChargeList().getDocumentCharge()) {

                              userSession.addJobDetails(new ExtDeviceIntegrationAPI.ScanJobDetails(destination,
                                                (int)charge.getDocumentCount()));
                                    }
                              }

                              final NotifyCounterAccountFax faxDetails = requestBody.getAccount().getFax();

                              if(userSession.isTracking(ExtDeviceIntegrationAPI.JobType.FAX) && faxDetails != null &&
                                      faxDetails.getFaxDocumentChargeList() != null) {

                                    // Fax charges use the request's phone number as the
                                    // destination and add one FaxJobDetails per fax document.
                                    final String destination = faxDetails.getPhoneNumber();

                              for(final TypeFaxDocument faxCharge : faxDetails.getFaxDocumentChargeList().getFaxDocument()) {

                              userSession.addJobDetails(new ExtDeviceIntegrationAPI.FaxJobDetails(destination,
                                                (int)faxCharge.getDocumentCount()));
                                    }
                              }

                                // The user ID is echoed as received, and mustExist is false for
                                // this lookup.
                                final ResNotifyCounterUser user = new ResNotifyCounterUser();

                                user.setID(requestBody.getUser().getID());
                                devResExtNotifyCounterBody.value.setUser(user);
                            }
                        },
                        false);

        devResExtNotifyCounterHeader.value = this.getResponseHeader();
        devResExtNotifyCounterBody.value.setFunctionVersion(this.getAuthVersion());
        devResExtNotifyCounterBody.value.setResult(result);
    }

    // Only logs the call and makes sure the device manager is loaded.
    public void devReqExtNotifyCustomData(TypeHeaderDevReq devReqExtNotifyCustomDataHeader,
            TypeDevReqExtNotifyCustomData devReqExtNotifyCustomDataBody,
            Holder<TypeHeaderDevRes> devResExtNotifyCustomDataHeader,
            Holder<TypeDevResExtNotifyCustomData> devResExtNotifyCustomDataBody) throws Fault {
        logger.debug("notifyCustomData");

        initIfRequired();
    }

    // Only logs the call and makes sure the device manager is loaded.
    public void devReqExtNotifyLogout(TypeHeaderDevReq devReqExtNotifyLogoutHeader,
            TypeDevReqExtNotifyLogout devReqExtNotifyLogoutBody,
            Holder<TypeHeaderDevRes> devResExtNotifyLogoutHeader,
            Holder<TypeDevResExtNotifyLogout> devResExtNotifyLogoutBody) throws Fault {
        logger.debug("notifyLogout");

        initIfRequired();
    }

    // Hands the user's counter ticket back to the session when the device is done with it, looking
    // up the session with mustExist false.
    @WebMethod(operationName = "DevReqExtReturnCounterTicket", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtReturnCounterTicket")
    public void devReqExtReturnCounterTicket(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq header,
            @WebParam(name = "DevReqExtReturnCounterTicket", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") final TypeDevReqExtReturnCounterTicket requestBody,
            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true) Holder<TypeHeaderDevRes> devResExtReturnCounterTicketHeader,
            @WebParam(name = "DevResExtReturnCounterTicket", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body") final Holder<TypeDevResExtReturnCounterTicket> devResExtReturnCounterTicketBody)
            throws Fault {
        initIfRequired();

        logger.debug("returnCounterTicket");

        devResExtReturnCounterTicketBody.value = new TypeDevResExtReturnCounterTicket();

        final CmTypeResult result =
                withUserSession(requestBody.getApplicationRegistration().getNode(),
                        requestBody.getUser().getID(),
                        new KMServiceManager.UserSessionWrapper() {
                            public void run(final KMServiceManager.UserSession userSession) throws ServiceException {
                                // The rental limit is read only for the debug line, where entry 1
                                // is logged as controlled. A request without a rental section
                                // fails inside handleResult.
                                final AccountLimitation accountLimit =
                                        requestBody.getCounterTicket().getRental().getAccountLimitation();

                                logger.debug("-- limit=" + accountLimit.getAccountLimit() + " (controlled: "
                                        + (accountLimit.getEntry().shortValue() == 1 ? "yes" : "no") + ")");

                                // The session returns its own ticket. No amount from the request
                                // is passed in.
                                userSession.returnCounterTicket();

                                final ResReturnCounterTicketUser user = new ResReturnCounterTicketUser();

                                // The reply carries the session's own ID rather than echoing the
                                // request string.
                                user.setID(String.valueOf(userSession.getId()));
                                devResExtReturnCounterTicketBody.value.setUser(user);
                            }
                        },
                        false);

        devResExtReturnCounterTicketHeader.value = this.getResponseHeader();
        devResExtReturnCounterTicketBody.value.setFunctionVersion(this.getAuthVersion());
        devResExtReturnCounterTicketBody.value.setResult(result);
    }

    // Only logs the call and makes sure the device manager is loaded.
    public void devReqExtSetDefaultApplication(TypeHeaderDevReq devReqExtSetDefaultApplicationHeader,
            TypeDevReqExtSetDefaultApplication devReqExtSetDefaultApplicationBody,
            Holder<TypeHeaderDevRes> devResExtSetDefaultApplicationHeader,
            Holder<TypeDevResExtSetDefaultApplication> devResExtSetDefaultApplicationBody) throws Fault {
        logger.debug("setDefaultApplication");

        initIfRequired();
    }

    // Only logs the call and makes sure the device manager is loaded.
    public void devReqExtSetMyPanelInfo(TypeHeaderDevReq devReqExtSetMyPanelInfoHeader,
            TypeDevReqExtSetMyPanelInfo devReqExtSetMyPanelInfoBody,
            Holder<TypeHeaderDevRes> devResExtSetMyPanelInfoHeader,
            Holder<TypeDevResExtSetMyPanelInfo> devResExtSetMyPanelInfoBody) throws Fault {
        logger.debug("setMyPanelInfo");

        initIfRequired();
    }

    // Passes the device's black-and-white and colour print limits, as sent, to the pull-print
    // session named in the request.
    @WebMethod(operationName = "DevReqExtSetPrintLimitation", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtSetPrintLimitation")
    public void devReqExtSetPrintLimitation(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq header,
            @WebParam(name = "DevReqExtSetPrintLimitation", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") final TypeDevReqExtSetPrintLimitation requestBody,
            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true) Holder<TypeHeaderDevRes> devResExtSetPrintLimitationHeader,
            @WebParam(name = "DevResExtSetPrintLimitation", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body") final Holder<TypeDevResExtSetPrintLimitation> devResExtSetPrintLimitationBody)
            throws Fault {
        initIfRequired();

        logger.debug("setPrintLimitation");

        devResExtSetPrintLimitationBody.value = new TypeDevResExtSetPrintLimitation();

        final CmTypeResult result =
                withPullPrintSession(requestBody.getApplicationRegistration().getNode(),
                        requestBody.getSession().getID(),
                        new KMServiceManager.PullPrintSessionWrapper() {
                            public void run(final KMServiceManager.PullPrintSession pullPrintSession) throws ServiceException {
                                pullPrintSession.setPrintLimitation(requestBody.getPrintLimitation().getBwPrint(),
                                        requestBody.getPrintLimitation().getColorPrint());
                            }
                        });

        devResExtSetPrintLimitationHeader.value = this.getResponseHeader();
        devResExtSetPrintLimitationBody.value.setFunctionVersion(this.getPullPrintVersion());
        devResExtSetPrintLimitationBody.value.setResult(result);
    }

    // Releases held jobs of the pull-print session, either a listed set or all of them, and sends
    // back the session's wrapped outcome message.
    @WebMethod(operationName = "DevReqExtStartJob", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtStartJob")
    public void devReqExtStartJob(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq header,
            @WebParam(name = "DevReqExtStartJob", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") final TypeDevReqExtStartJob requestBody,
            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true) Holder<TypeHeaderDevRes> devResExtStartJobHeader,
            @WebParam(name = "DevResExtStartJob", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body") final Holder<TypeDevResExtStartJob> devResExtStartJobBody)
            throws Fault {
        initIfRequired();

        logger.debug("startJob");

        devResExtStartJobBody.value = new TypeDevResExtStartJob();

        final CmTypeResult result =
                withPullPrintSession(
                        requestBody.getApplicationRegistration().getNode(),
                        requestBody.getSession().getID(),
                        new KMServiceManager.PullPrintSessionWrapper() {
                            public void run(final KMServiceManager.PullPrintSession pullPrintSession) throws ServiceException {
                                final short printObjectType = requestBody.getPrintObjectSetting().getPrintObjectType();

                                // IDs are parsed as in devReqExtDeleteObject. Every JobDetail<n>
                                // ID is parsed before any job is printed, so one bad ID prints
                                // nothing.
                                if(printObjectType == 2) {
                                    final List<Integer> jobIDs = new LinkedList<Integer>();

                                    for (final ReqStartJobPrintObject printObject : requestBody
                                            .getPrintObjectSetting()
                                            .getPrintObjectList()
                                            .getPrintObject()) {

                                        if(printObject.getID().startsWith("JobDetail")) {
                                            try {
                                                jobIDs.add(Integer.valueOf(printObject.getID().substring(
                                                        "JobDetail".length())));
                                            }
                                            catch (final NumberFormatException ex) {
                                                throw new ServiceException("invalid print object id: "
                                                        + printObject.getID());
                                            }
                                        }
                                        else {
                                            throw new ServiceException("invalid print object id: " + printObject.getID());
                                        }
                                    }

                                    // printJobs returns the lines shown to the user, wrapped here
                                    // to 40 characters.
                                    final CmTypeMessage message = new CmTypeMessage();

                                    message.setValue(formatMultiline(pullPrintSession.printJobs(jobIDs), 40));
                                    devResExtStartJobBody.value.setMessage(message);
                                }
                                else if(printObjectType == 1) {
                                    // Type 1 releases every job of the session through
                                    // printAllJobs, with the same message handling.
                                    final CmTypeMessage message = new CmTypeMessage();

                                    message.setValue(formatMultiline(pullPrintSession.printAllJobs(), 40));
                                    devResExtStartJobBody.value.setMessage(message);
                                }
                                else {
                                    throw new ServiceException("Invalid print object type: " + printObjectType);
                                }
                            }
                        });

        devResExtStartJobHeader.value = this.getResponseHeader();
        devResExtStartJobBody.value.setFunctionVersion(this.getPullPrintVersion());
        devResExtStartJobBody.value.setResult(result);
    }

    // Opens pull-print for the user currently logged in on the device and returns the new
    // session's ID.
    @WebMethod(operationName = "DevReqExtConnect", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtConnect")
    public void devReqExtConnect(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq requestHeader,
            @WebParam(name = "DevReqExtConnect", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") final TypeDevReqExtConnect requestBody,
            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true) final Holder<TypeHeaderDevRes> responseHeader,
            @WebParam(name = "DevResExtConnect", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body") final Holder<TypeDevResExtConnect> responseBody)
            throws Fault {
        initIfRequired();

        logger.debug("connect");

        responseBody.value = new TypeDevResExtConnect();

        // Connect carries no user ID, so the device's current user session is used. The session it
        // starts is identified by the ID returned here, which the pull-print requests send back.
        final CmTypeResult result =
                withCurrentUserSession(
                        requestBody.getApplicationRegistration().getNode(),
                        new KMServiceManager.UserSessionWrapper() {
                            public void run(final KMServiceManager.UserSession userSession) throws ServiceException {

                                final KMServiceManager.PullPrintSession pullPrintSession = userSession.startPullPrintSession();

                              final CmTypeSession session = new CmTypeSession();

                              session.setID(pullPrintSession.getSessionID());
                              responseBody.value.setSession(session);
                            }
                        });

        responseHeader.value = this.getResponseHeader();
        responseBody.value.setFunctionVersion(this.getPullPrintVersion());
        responseBody.value.setResult(result);
    }

    // Answers the pull-print configuration request for the named session with a print setting
    // whose entry is 2.
    @WebMethod(operationName = "DevReqExtGetApplicationConfiguration", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetApplicationConfiguration")
    public void devReqExtGetApplicationConfiguration(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq requestHeader,
            @WebParam(name = "DevReqExtGetApplicationConfiguration", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") final TypeDevReqExtGetApplicationConfiguration requestBody,
            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true) final Holder<TypeHeaderDevRes> responseHeader,
            @WebParam(name = "DevResExtGetApplicationConfiguration", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body") final Holder<TypeDevResExtGetApplicationConfiguration> responseBody)
            throws Fault {
        initIfRequired();

        logger.debug("getApplicationConfiguration");

        responseBody.value = new TypeDevResExtGetApplicationConfiguration();

        final CmTypeResult result =
                withPullPrintSession(
                        requestBody.getApplicationRegistration().getNode(),
                        requestBody.getSession().getID(),
                        new KMServiceManager.PullPrintSessionWrapper() {
                            public void run(final KMServiceManager.PullPrintSession pullPrintSession) throws ServiceException {
                                // The session's configuration is requested, but the reply below
                                // sets only the fixed print setting.
                                pullPrintSession.getApplicationConfiguration();

                                final CmTypePrintSetting printSetting = new CmTypePrintSetting();
                                printSetting.setEntry((short)2);
                                responseBody.value.setPrintSetting(printSetting);
                            }
                        });

        responseHeader.value = this.getResponseHeader();
        responseBody.value.setFunctionVersion(this.getPullPrintVersion());
        responseBody.value.setResult(result);
    }

    // One-way report with no response. The result of withPullPrintSession is dropped, so a failed
    // disconnect is only logged by handleResult.
    public void devRptExtDisconnect(final TypeHeaderDevReq header,
            final TypeDevRptExtDisconnect requestBody) {
        logger.debug("disconnect");

        initIfRequired();

        withPullPrintSession(
                requestBody.getApplicationRegistration().getNode(),
                requestBody.getSession().getID(),
                new KMServiceManager.PullPrintSessionWrapper() {
                    public void run(final KMServiceManager.PullPrintSession pullPrintSession) {
                        pullPrintSession.disconnect();
                    }
                });
    }

    // Only logs the call and makes sure the device manager is loaded.
    public void devRptExtNotifyCloseScreen(TypeHeaderDevReq devRptExtNotifyCloseScreenHeader,
            TypeDevRptExtNotifyCloseScreen devRptExtNotifyCloseScreenBody) {
        logger.debug("notifyCloseScreen");

        initIfRequired();
    }

    // Only logs the call and makes sure the device manager is loaded.
    public void devRptExtJobStatus(TypeHeaderDevReq devRptExtJobStatusHeader,
            TypeDevRptExtJobStatus devRptExtJobStatusBody) {
        logger.debug("notifyCloseScreen");

        initIfRequired();
    }

    // Loads the device manager bean from the web application context, reached through the servlet
    // context of the current message. The method is synchronized, so concurrent first requests
    // look it up once, and after that it only checks the field.
    private synchronized void initIfRequired() {
        if(this._deviceManager == null) {
            // The message context is only available while a request is being handled, which is why
            // the lookup happens here and not in the constructor.
            final MessageContext msgCtx = this._wsContext.getMessageContext();

            final ServletContext servletContext =
                    (ServletContext)msgCtx.get(MessageContext.SERVLET_CONTEXT);

            final ApplicationContext applicationContext =
                    WebApplicationContextUtils
                            .getWebApplicationContext(servletContext);

            this._deviceManager =
                    (KMServiceManager)applicationContext.getBean("konicaMinoltaDeviceManager3");
        }
    }

    // One unit of work for handleResult, allowed to throw ServiceException. Any other exception it
    // throws is caught there as well.
    static interface ServiceCall {
        void run() throws ServiceException;
    }

    // Runs the call and reports the outcome as a result object instead of throwing. Success gives
    // result info 1. Any exception gives result info 2 with error code 1, a description for the
    // panel, and a logged stack trace.
    private CmTypeResult handleResult(final ServiceCall call) {
        final CmTypeResult result = new CmTypeResult();

        try {
            call.run();
            result.setResultInfo((short)1);
        }
        catch (final Exception ex) {
            final TypeResultErrorInfo errorInfo = new TypeResultErrorInfo();
            errorInfo.setCode((short)1);

            // Only a ServiceException can supply a user message. For every other exception the
            // message stays empty and the generic text below is used.
            String message = "";
            if(ex instanceof ServiceException) {
                message = ((ServiceException)ex).getUserMessage();
            }

            // A blank user message falls back to a fixed system-error sentence followed by the
            // message of the exception's root cause.
            if(StringUtils.isBlank(message)) {
                final List<String> messageLines = Arrays.asList(
                        "System error. Please contact the system administrator.",
                        Objects.firstNonNull(Throwables.getRootCause(ex), ex).getLocalizedMessage());

                // Lines are wrapped to 68 characters and the newlines then become backslashes. A
                // root cause message of Connection refused gives the system-error sentence, a
                // backslash, Connection refused and a trailing backslash.
                errorInfo.setDescription(formatMultiline(messageLines, 68).replace('\n', '\\'));
            }
            else {
                // Backslashes in a user message become slashes first, so that the only backslashes
                // left are the line breaks wordWrap inserts at no more than 40 characters per
                // line.
                errorInfo.setDescription(wordWrap(message.replace('\\', '/'), 40, "\\"));
            }

            result.setErrorInfo(errorInfo);
            result.setResultInfo((short)2);
            // The exception is logged at error level as both message and stack trace, whatever
            // description the panel gets.
            logger.error(ex, ex);
        }

        return result;
    }

    // Wraps at spaces with the given separator and also splits words longer than the limit. With
    // width 10, print job ready becomes print job, the separator and ready.
    private String wordWrap(final String text, final int maxLineLength, final String lineSeparator) {
        return WordUtils.wrap(text, maxLineLength, lineSeparator, true);
    }

    // Wraps each line to the width with newlines and ends every line, including the last, with a
    // newline. The list a and b gives a, newline, b, newline.
    private String formatMultiline(final List<String> lines, final int maxLineLength) {
        final StringBuilder message = new StringBuilder();

        for(final String line : lines) {
            message.append(wordWrap(line, maxLineLength, "\n")).append('\n');
        }

        return message.toString();
    }

    // Three-argument form that requires the session to exist by passing mustExist true.
    private CmTypeResult withUserSession(final String nodeName, final String userID,
            final KMServiceManager.UserSessionWrapper wrapper) {
        return withUserSession(nodeName, userID, wrapper, true);
    }

    // Resolves the device ID and parses the user ID as a Long before handing both, with the
    // callback and mustExist, to the manager. Any failure is turned into an error result by
    // handleResult.
    private CmTypeResult withUserSession(final String nodeName, final String userID,
            final KMServiceManager.UserSessionWrapper wrapper, final boolean mustExist) {
        return handleResult(new ServiceCall() {
            public void run() throws ServiceException {
                try {
                    // getDeviceIdFromNodeName is evaluated before the user ID is parsed, so a bad
                    // node name is reported ahead of a bad user ID.
                    _deviceManager.withUserSession(getDeviceIdFromNodeName(nodeName),
                            Long.valueOf(userID), wrapper, mustExist);
                }
                catch (final NumberFormatException ex) {
                    // Only a non-numeric user ID is rewritten here. A NumberFormatException raised
                    // inside the callback is also caught by this block and reported with the same
                    // message.
                    throw new ServiceException("user id must be a number: " + userID);
                }
            }
        });
    }

    // Runs the callback on the device's current user session, for requests that carry no user ID.
    private CmTypeResult withCurrentUserSession(final String nodeName, final KMServiceManager.UserSessionWrapper wrapper) {
        return handleResult(new ServiceCall() {
            public void run() throws ServiceException {
                _deviceManager.withCurrentUserSession(getDeviceIdFromNodeName(nodeName), wrapper);
            }
        });
    }

    // Runs the callback on the pull-print session with the given ID on the resolved device.
    private CmTypeResult withPullPrintSession(final String nodeName, final String sessionID,
            final KMServiceManager.PullPrintSessionWrapper wrapper) {
        return handleResult(new ServiceCall() {
            public void run() throws ServiceException {
                _deviceManager.withPullPrintSession(getDeviceIdFromNodeName(nodeName), sessionID, wrapper);
            }
        });
    }

    // Runs the callback on the device service of the resolved device, for requests that need no
    // session.
    private CmTypeResult withDevice(final String nodeName, final KMServiceManager.DeviceWrapper wrapper) {
        return handleResult(new ServiceCall() {
            public void run() throws ServiceException {
                _deviceManager.withDevice(getDeviceIdFromNodeName(nodeName), wrapper);
            }
        });
    }

    // Node names are PPCT followed by the device number, so PPCT17 gives 17 and PPCT-5 parses to
    // -5. Names without the prefix, or with a non-numeric rest such as PPCTx, fail. A null name
    // throws NullPointerException, which handleResult also turns into an error result.
    private long getDeviceIdFromNodeName(final String nodeName) throws ServiceException {
        if(!nodeName.startsWith("PPCT")) {
            throw new ServiceException("invalid node name prefix: " + nodeName);
        }

        try {
            final long deviceID = Long.valueOf(nodeName.substring("PPCT".length()));
            return deviceID;
        }
        catch (final NumberFormatException ex) {
            throw new ServiceException("invalid number format: " + nodeName);
        }
    }

    // Builds a new header for every reply, with application ID 0 and protocol version 101.0.
    private TypeHeaderDevRes getResponseHeader() {
        final TypeHeaderDevRes responseHeader = new TypeHeaderDevRes();
        responseHeader.setApplicationID(BigInteger.ZERO);

        final Version version = new Version();
        version.setMajor(101L);
        version.setMinor(0L);

        responseHeader.setVersion(version);

        return responseHeader;
    }

    // Version for authentication-side replies: application type 5, version 2.0. devReqExtGetScreen
    // also compares its type with the request's type.
    private CmTypeFunctionVersion getAuthVersion() {
        return getFunctionVersion(5, 2, 0);
    }

    // Version for pull-print replies: application type 3, version 2.0, also used by
    // devReqExtGetScreen to pick its branch.
    private CmTypeFunctionVersion getPullPrintVersion() {
        return getFunctionVersion(3, 2, 0);
    }

    // Builds a new version object from the three numbers narrowed to short, with an empty special
    // field.
    private CmTypeFunctionVersion getFunctionVersion(final int type, final int major, final int minor) {
        final CmTypeFunctionVersion functionVersion = new CmTypeFunctionVersion();

        functionVersion.setApplicationType((short)type);
        functionVersion.setMajor((short)major);
        functionVersion.setMinor((short)minor);
        functionVersion.setSpecial("");

        return functionVersion;
    }

}
