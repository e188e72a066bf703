/*
 * Serves a device-facing SOAP endpoint that lets the panel log users in, report and limit
 * counters, and browse, print or delete held print jobs. Each web method first fetches the shared
 * KMServiceManager from the Spring web context. It then allocates its response body and runs a
 * callback through one of four wrappers that scope the work to a device, a user session, the
 * device's current user session or a pull-print session. Finally it fills the response header,
 * function version and result. Callback failures become an error result rather than a SOAP fault.
 * Later requests are resolved by the user ID that authenticate returns and the session ID that
 * connect returns.
 */
package biz.brarorex.pcng.ext.device.konicaminolta2;

import com.konicaminolta.header.extopenapi.TypeHeaderDevReq;
import com.konicaminolta.header.extopenapi.TypeHeaderDevRes;
import com.konicaminolta.header.extopenapi.TypeHeaderReq;
import com.konicaminolta.header.extopenapi.Version;
import com.konicaminolta.service.extopenapi.CmTypeFunctionLimitation;
import com.konicaminolta.service.extopenapi.CmTypeFunctionVersion;
import com.konicaminolta.service.extopenapi.CmTypeLinkButton;
import com.konicaminolta.service.extopenapi.CmTypeMessage;
import com.konicaminolta.service.extopenapi.CmTypePrintLimitation;
import com.konicaminolta.service.extopenapi.CmTypePrintSetting;
import com.konicaminolta.service.extopenapi.CmTypeResult;
import com.konicaminolta.service.extopenapi.CmTypeScreen;
import com.konicaminolta.service.extopenapi.CmTypeSelectionData;
import com.konicaminolta.service.extopenapi.CmTypeSession;
import com.konicaminolta.service.extopenapi.CmTypeUserInformation;
import com.konicaminolta.service.extopenapi.DevReqObjectFactory;
import com.konicaminolta.service.extopenapi.Fault;
import com.konicaminolta.service.extopenapi.Msg1TypeCustomSetting;
import com.konicaminolta.service.extopenapi.Msg1TypeIcon;
import com.konicaminolta.service.extopenapi.ReqAuthenticateAuthenticationDevice;
import com.konicaminolta.service.extopenapi.ReqDeleteObjectPrintObject;
import com.konicaminolta.service.extopenapi.ReqGetControlDataObtainCondition;
import com.konicaminolta.service.extopenapi.ReqGetCounterTicketRequestCounterInfo;
import com.konicaminolta.service.extopenapi.ReqStartJobPrintObject;
import com.konicaminolta.service.extopenapi.ResAuthenticateTrack;
import com.konicaminolta.service.extopenapi.ResAuthenticateUser;
import com.konicaminolta.service.extopenapi.ResGetCounterTicketCounterTicket;
import com.konicaminolta.service.extopenapi.ResGetCounterTicketRental;
import com.konicaminolta.service.extopenapi.ResGetDataLinkButton;
import com.konicaminolta.service.extopenapi.ResGetDataPrintObject;
import com.konicaminolta.service.extopenapi.ResGetDataPrintObjectData;
import com.konicaminolta.service.extopenapi.ResGetDataPrintObjectList;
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
import com.konicaminolta.service.extopenapi.TypeFunctionLimitationOutputLimitation;
import com.konicaminolta.service.extopenapi.TypeFunctionLimitationReferenceLevel;
import com.konicaminolta.service.extopenapi.TypePrintLimitationColor;
import com.konicaminolta.service.extopenapi.TypePrintLimitationMonochrome;
import com.konicaminolta.service.extopenapi.TypeResultErrorInfo;
import com.konicaminolta.service.extopenapi.TypeScreenDeleteButton;
import com.konicaminolta.service.extopenapi.TypeScreenFileList;
import com.konicaminolta.service.extopenapi.TypeSelectionDataSelection;
import com.konicaminolta.service.extopenapi.TypeSelectionDataSelectionList;
import com.konicaminolta.service.extopenapi.TypeUserInformationEmail;
import com.konicaminolta.service.extopenapi.TypeValueListListValueList;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Resource;
import javax.jws.Oneway;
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

@WebService(targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
            name = "DevicePortTypes")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso( { DevReqObjectFactory.class,
              com.konicaminolta.header.extopenapi.DevReqObjectFactory.class })
public class KMService implements DevicePortTypes, OpenAPIConstants,
    CustomizationConstants {
    // handleResult logs every exception it catches here at error level, together with its stack
    // trace.
    private static final Log logger = LogFactory.getLog(KMService.class);

    // Holds raw attachment bytes per thread, so requests running on different threads never see
    // each other's data. Only the authenticate callback reads it, as input to card decoding. The
    // value must be stored through setAttachmentData on the same thread before that request
    // reaches decodeCard. Nothing in this class clears it, so a stored value stays on that thread
    // until it is set again.
    private static final ThreadLocal<byte[]> attachmentData =
        new ThreadLocal<byte[]>();

    // Injected by the container through @Resource and also accepted by the constructor.
    // initIfRequired reads the current message context from it to reach the servlet context.
    @Resource
    private WebServiceContext _wsContext;

    // Starts as null and is filled lazily by initIfRequired. Every wrapper method dereferences it,
    // so each web method must call initIfRequired before using any wrapper.
    private KMServiceManager _deviceManager;

    // Static because the ThreadLocal is shared by all instances. The caller must run on the thread
    // that will process the authenticate request, or decodeCard receives whatever was stored on
    // that thread before, or null if nothing was stored.
    public static void setAttachmentData(byte[] data) {
        attachmentData.set(data);
    }

    // Keeps the given context so initIfRequired can use it even when no container injection takes
    // place.
    public KMService(WebServiceContext wsContext) {
        _wsContext = wsContext;
    }

    // Handles the connection check by running the manager's confirmConnect for the device named in
    // the request. The response carries the auth function version and a result that reports
    // success, or the error description built by handleResult.
    @WebMethod(action =
               "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtConfirmConnect",
               operationName = "DevReqExtConfirmConnect")
    public void devReqExtConfirmConnect(@WebParam(name = "DevReqHeader",
                                                  targetNamespace =
                                                  "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                                  partName = "header",
                                                  header = true) TypeHeaderDevReq devReqExtConfirmConnectHeader,
                                        @WebParam(name =
                                                  "DevReqExtConfirmConnect",
                                                  targetNamespace =
                                                  "http://www.konicaminolta.com/service/ExtOpenAPI",
                                                  partName =
                                                  "body") TypeDevReqExtConfirmConnect devReqExtConfirmConnectBody,
                                        @WebParam(name = "DevResHeader",
                                                  targetNamespace =
                                                  "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                                  mode =
                                                  WebParam.Mode.OUT,
                                                  partName = "header",
                                                  header = true) Holder<TypeHeaderDevRes> devResExtConfirmConnectHeader,
                                        @WebParam(name =
                                                  "DevResExtConfirmConnect",
                                                  targetNamespace =
                                                  "http://www.konicaminolta.com/service/ExtOpenAPI",
                                                  mode =
                                                  WebParam.Mode.OUT,
                                                  partName =
                                                  "body") Holder<TypeDevResExtConfirmConnect> devResExtConfirmConnectBody) throws Fault {

        // Must come first in every operation, because the wrappers dereference _deviceManager,
        // which stays null until this runs.
        initIfRequired();
        logger.debug("confirmConnect");

        // The body is created before the callback runs because callbacks in the other operations
        // write into this same holder value. If it were created afterwards, their writes would be
        // lost or would fail.
        devResExtConfirmConnectBody.value = new TypeDevResExtConfirmConnect();

        // The node name is read here, as an argument, before handleResult starts. An exception
        // thrown while reading it therefore escapes the result handling instead of becoming an
        // error result.
        CmTypeResult result =
            withDevice(devReqExtConfirmConnectBody.getApplicationRegistration().getNode(),
                       new KMServiceManager.DeviceWrapper() {
                @Override
                public void run(KMServiceManager.DeviceService devService) {
                    devService.confirmConnect();
                }
            });

        // The header, function version and result are set after the callback, whether it succeeded
        // or not. A failed call therefore still returns a complete response, with the error
        // carried in the result.
        devResExtConfirmConnectHeader.value = getResponseHeader();
        devResExtConfirmConnectBody.value.setFunctionVersion(getAuthVersion());
        devResExtConfirmConnectBody.value.setResult(result);
    }

    // Authenticates a panel user from the values entered on the authentication screen, optionally
    // combined with a decoded card. On success the response carries a login message, an empty
    // email address, the account as track 1, and a user record whose ID later user-scoped requests
    // send back.
    @WebMethod(action =
               "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtAuthenticate",
               operationName = "DevReqExtAuthenticate")
    public void devReqExtAuthenticate(@WebParam(name = "DevReqHeader",
                                                targetNamespace =
                                                "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                                partName = "header",
                                                header = true) TypeHeaderDevReq devReqExtAuthenticateHeader,
                                      @WebParam(name = "DevReqExtAuthenticate",
                                                targetNamespace =
                                                "http://www.konicaminolta.com/service/ExtOpenAPI",
                                                partName =
                                                "body") TypeDevReqExtAuthenticate devReqExtAuthenticateBody,
                                      @WebParam(name = "DevResHeader",
                                                targetNamespace =
                                                "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                                mode =
                                                WebParam.Mode.OUT,
                                                partName = "header",
                                                header = true) Holder<TypeHeaderDevRes> devResExtAuthenticateHeader,
                                      @WebParam(name = "DevResExtAuthenticate",
                                                targetNamespace =
                                                "http://www.konicaminolta.com/service/ExtOpenAPI",
                                                mode =
                                                WebParam.Mode.OUT,
                                                partName =
                                                "body") Holder<TypeDevResExtAuthenticate> devResExtAuthenticateBody) throws Fault {

        initIfRequired();
        logger.debug("authenticate");

        devResExtAuthenticateBody.value = new TypeDevResExtAuthenticate();

        CmTypeResult result =
            withDevice(devReqExtAuthenticateBody.getApplicationRegistration().getNode(),
                       new KMServiceManager.DeviceWrapper() {
                @Override
                public void run(KMServiceManager.DeviceService devService) throws ServiceException {
                    // Every credential starts as null, and any field the request does not supply
                    // reaches devService.authenticate as null.
                    String username = null;
                    String password = null;

                    String id = null;
                    String pin = null;
                    String account = null;
                    String cardNumber = null;

                    // Only the screen ID "AuthScreen" is accepted; any other ID aborts the login
                    // with a ServiceException. A null ID also fails here, through a
                    // NullPointerException that handleResult turns into the generic error.
                    if (!devReqExtAuthenticateBody.getCustomAuthValue().getID().equals("AuthScreen")) {
                        throw new ServiceException("invalid auth value id: " + devReqExtAuthenticateBody.getCustomAuthValue().getID());
                    }

                    // The loop bound is the declared array size, not the actual list length. If
                    // the declared size is larger than the list, get throws and the request ends
                    // as an error result.
                    int valueListListArraySize =
                        devReqExtAuthenticateBody.getCustomAuthValue().getValueListList().getArraySize();

                    for (int valueListIndex =
                         0; valueListIndex < valueListListArraySize;
                         valueListIndex++) {
                        TypeValueListListValueList valueList =
                            devReqExtAuthenticateBody.getCustomAuthValue().getValueListList().getValueList().get(valueListIndex);

                        // Each value list must hold exactly one value. For example, a Username
                        // list with two entries aborts the whole login before any credentials are
                        // used.
                        if (valueList.getArraySize() != 1) {
                            throw new ServiceException("index=" +
                                                       valueListIndex +
                                                       "/id=" +
                                                       valueList.getID() +
                                                       "invalid value list size: " +
                                                       valueList.getArraySize());
                        }

                        // Because of the check above, this branch always runs. IDs other than the
                        // five recognised ones are skipped, and when an ID repeats, the later list
                        // overwrites the earlier value.
                        if (valueList.getArraySize() == 1) {
                            if (valueList.getID().equals("Username")) {
                                username = valueList.getValue().get(0);
                            }

                            if (valueList.getID().equals("Password")) {
                                password = valueList.getValue().get(0);
                            }

                            if (valueList.getID().equals("ID")) {
                                id = valueList.getValue().get(0);
                            }

                            if (valueList.getID().equals("PIN")) {
                                pin = valueList.getValue().get(0);
                            }

                            if (valueList.getID().equals("Account")) {
                                account = valueList.getValue().get(0);
                            }
                        }
                    }

                    // A card is decoded only when the request names an authentication device with
                    // a non-empty manufacturer. Otherwise cardNumber stays null and authentication
                    // relies on the screen values alone.
                    if (devReqExtAuthenticateBody.getAuthenticationDevice() != null &&
                        !StringUtils.isEmpty(devReqExtAuthenticateBody.getAuthenticationDevice().getManufacturer())) {
                        ReqAuthenticateAuthenticationDevice authDevice =
                            devReqExtAuthenticateBody.getAuthenticationDevice();

                        // The card type is narrowed with shortValue. The raw bytes come from the
                        // per-thread attachment set through setAttachmentData, which may be null
                        // if nothing was stored on this thread.
                        cardNumber =
                                devService.decodeCard(authDevice.getManufacturer(),
                                                      authDevice.getProduct(),
                                                      authDevice.getCardType().shortValue(),
                                                      attachmentData.get());
                    }

                    // Any exception from this call skips the rest of the callback, so the response
                    // then carries no message, user or track, only the error result.
                    KMServiceManager.UserSession userSession =
                                devService.authenticate(username, password,
                                                        id, pin, account,
                                                        cardNumber);

                    CmTypeMessage message = new CmTypeMessage();
                    // The login message lines are wrapped at 68 columns and joined with newlines
                    // by formatMultiline.
                    message.setValue(formatMultiline(userSession.getLoginMessage(),
                                                     68));
                    devResExtAuthenticateBody.value.setMessage(message);

                    CmTypeUserInformation userInfo =
                        new CmTypeUserInformation();
                    TypeUserInformationEmail userEmail =
                        new TypeUserInformationEmail();
                    // The email address is always sent as an empty string; no address comes from
                    // the user session.
                    userEmail.setAddress("");
                    userInfo.setEmail(userEmail);
                    devResExtAuthenticateBody.value.setUserInformation(userInfo);

                    // The track ID is fixed at 1, and its name is the account name from the user
                    // session.
                    ResAuthenticateTrack track = new ResAuthenticateTrack();
                    track.setID(BigInteger.ONE);
                    track.setName(userSession.getAccountName());
                    devResExtAuthenticateBody.value.setTrack(track);

                    // The numeric session ID is sent as a string. withUserSession later parses the
                    // user ID in follow-up requests back into an int, so this value must stay
                    // numeric.
                    ResAuthenticateUser user = new ResAuthenticateUser();
                    user.setID(String.valueOf(userSession.getId()));
                    user.setName(userSession.getExternalUsername());
                    // The server name is a fixed literal, the same for every user.
                    user.setServerName("printhub");
                    devResExtAuthenticateBody.value.setUser(user);
                }
            });

        devResExtAuthenticateHeader.value = getResponseHeader();
        devResExtAuthenticateBody.value.setFunctionVersion(getAuthVersion());
        devResExtAuthenticateBody.value.setResult(result);
    }

    // Answers the function limitation query for an authenticated user with a fixed set of
    // limitation codes. The user session is resolved and called first, so an unknown or malformed
    // user ID ends the request with an error result.
    @WebMethod(action =
               "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetFunctionLimitation",
               operationName = "DevReqExtGetFunctionLimitation")
    public void devReqExtGetFunctionLimitation(@WebParam(name =
                                                         "DevReqHeader",
                                                         targetNamespace =
                                                         "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                                         partName =
                                                         "header",
                                                         header =
                                                         true) TypeHeaderDevReq devReqExtGetFunctionLimitationHeader,
                                               @WebParam(name =
                                                         "DevReqExtGetFunctionLimitation",
                                                         targetNamespace =
                                                         "http://www.konicaminolta.com/service/ExtOpenAPI",
                                                         partName =
                                                         "body") TypeDevReqExtGetFunctionLimitation devReqExtGetFunctionLimitationBody,
                                               @WebParam(name = "DevResHeader",
                                                         targetNamespace =
                                                         "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                                         mode =
                                                         WebParam.Mode.OUT,
                                                         partName =
                                                         "header",
                                                         header =
                                                         true) Holder<TypeHeaderDevRes> devResExtGetFunctionLimitationHeader,
                                               @WebParam(name =
                                                         "DevResExtGetFunctionLimitation",
                                                         targetNamespace =
                                                         "http://www.konicaminolta.com/service/ExtOpenAPI",
                                                         mode =
                                                         WebParam.Mode.OUT,
                                                         partName =
                                                         "body") Holder<TypeDevResExtGetFunctionLimitation> devResExtGetFunctionLimitationBody) throws Fault {

        initIfRequired();
        logger.debug("getFunctionLimitation");

        devResExtGetFunctionLimitationBody.value =
                new TypeDevResExtGetFunctionLimitation();

        // The user ID from the request must parse as an int; withUserSession turns a non-numeric
        // value into a ServiceException.
        CmTypeResult result =
            withUserSession(devReqExtGetFunctionLimitationBody.getApplicationRegistration().getNode(),
                            devReqExtGetFunctionLimitationBody.getUser().getID(),
                            new KMServiceManager.UserSessionWrapper() {
                @Override
                public void run(KMServiceManager.UserSession userSession) {
                    userSession.getFunctionLimitation();

                    // Every value below is a constant and does not depend on the session, so all
                    // users get identical limitations.
                    CmTypeFunctionLimitation functionLimitation =
                        new CmTypeFunctionLimitation();
                    functionLimitation.setAddressManualInput((short)2);
                    functionLimitation.setBox((short)2);
                    functionLimitation.setFax((short)2);
                    functionLimitation.setCopy((short)2);
                    functionLimitation.setPrint((short)2);
                    functionLimitation.setPrintSend((short)2);
                    functionLimitation.setScan((short)2);
                    functionLimitation.setScanToUsb((short)2);

                    TypeFunctionLimitationReferenceLevel referenceLevel =
                        new TypeFunctionLimitationReferenceLevel();
                    // The reference level is fixed at 0, while every other limitation code in this
                    // response is 2.
                    referenceLevel.setLevel((short)0);
                    functionLimitation.setReferenceLevel(referenceLevel);

                    TypeFunctionLimitationOutputLimitation outputLimitation =
                        new TypeFunctionLimitationOutputLimitation();
                    outputLimitation.setColorPrint((short)2);
                    outputLimitation.setColorSend((short)2);
                    outputLimitation.setMonochromePrint((short)2);
                    functionLimitation.setOutputLimitation(outputLimitation);

                    devResExtGetFunctionLimitationBody.value.setFunctionLimitation(functionLimitation);
                }
            });

        devResExtGetFunctionLimitationHeader.value = getResponseHeader();
        devResExtGetFunctionLimitationBody.value.setFunctionVersion(getAuthVersion());
        devResExtGetFunctionLimitationBody.value.setResult(result);
    }

    // Forwards the device's counter report for the given user to the user session. The response
    // carries only the auth version and the result.
    @WebMethod(action =
               "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtNotifyCounter",
               operationName = "DevReqExtNotifyCounter")
    public void devReqExtNotifyCounter(@WebParam(name = "DevReqHeader",
                                                 targetNamespace =
                                                 "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                                 partName = "header",
                                                 header = true) TypeHeaderDevReq devReqExtNotifyCounterHeader,
                                       @WebParam(name = "DevReqExtNotifyCounter",
                                                 targetNamespace =
                                                 "http://www.konicaminolta.com/service/ExtOpenAPI",
                                                 partName =
                                                 "body") TypeDevReqExtNotifyCounter devReqExtNotifyCounterBody,
                                       @WebParam(name = "DevResHeader",
                                                 targetNamespace =
                                                 "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                                 mode =
                                                 WebParam.Mode.OUT,
                                                 partName = "header",
                                                 header = true) Holder<TypeHeaderDevRes> devResExtNotifyCounterHeader,
                                       @WebParam(name = "DevResExtNotifyCounter",
                                                 targetNamespace =
                                                 "http://www.konicaminolta.com/service/ExtOpenAPI",
                                                 mode =
                                                 WebParam.Mode.OUT,
                                                 partName =
                                                 "body") Holder<TypeDevResExtNotifyCounter> devResExtNotifyCounterBody) throws Fault {

        initIfRequired();
        logger.debug("notifyCounter");

        devResExtNotifyCounterBody.value = new TypeDevResExtNotifyCounter();

        CmTypeResult result =
            withUserSession(devReqExtNotifyCounterBody.getApplicationRegistration().getNode(),
                            devReqExtNotifyCounterBody.getUser().getID(),
                            new KMServiceManager.UserSessionWrapper() {
                @Override
                public void run(KMServiceManager.UserSession userSession) throws ServiceException {
                    // The 24 counters are passed positionally, each converted with intValue.
                    // Because every parameter is an int, swapping two arguments here or in
                    // notifyCounter would compile yet attribute the counts to the wrong fields. A
                    // missing counter element throws inside the callback and is reported as an
                    // error result.
                    userSession.notifyCounter(devReqExtNotifyCounterBody.getCounter().getCopyTotal().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getCopyTotalLarge().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getNumberOfPrints().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getCopyBlack().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getCopyBlackLarge().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getCopySingleColor().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getCopySingleColorLarge().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getCopy2Color().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getCopy2ColorLarge().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getCopyFullColor().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getCopyFullColorLarge().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getPrintBlack().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getPrintBlackLarge().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getPrint2Color().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getPrint2ColorLarge().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getPrintFullColor().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getPrintFullColorLarge().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getScanFaxPrintBlack().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getScanFaxPrintBlackLarge().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getScanFaxPrintFullColor().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getScanFaxPrintFullColorLarge().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getScanFaxScans().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getScanFaxScansLarge().intValue(),
                                              devReqExtNotifyCounterBody.getCounter().getFaxTx().intValue());
                }
            });

        devResExtNotifyCounterHeader.value = getResponseHeader();
        devResExtNotifyCounterBody.value.setFunctionVersion(getAuthVersion());
        devResExtNotifyCounterBody.value.setResult(result);
    }

    // Hands out a print allowance for the user. The three requested limits go to the user session,
    // and the limits it grants are returned as monochrome and color entries.
    @WebMethod(action =
               "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetCounterTicket",
               operationName = "DevReqExtGetCounterTicket")
    public void devReqExtGetCounterTicket(@WebParam(name = "DevReqHeader",
                                                    targetNamespace =
                                                    "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                                    partName = "header",
                                                    header = true) TypeHeaderDevReq devReqExtGetCounterTicketHeader,
                                          @WebParam(name = "DevReqExtGetCounterTicket",
                                                    targetNamespace =
                                                    "http://www.konicaminolta.com/service/ExtOpenAPI",
                                                    partName =
                                                    "body") TypeDevReqExtGetCounterTicket devReqExtGetCounterTicketBody,
                                          @WebParam(name = "DevResHeader",
                                                    targetNamespace =
                                                    "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                                    mode =
                                                    WebParam.Mode.OUT,
                                                    partName = "header",
                                                    header = true) Holder<TypeHeaderDevRes> devResExtGetCounterTicketHeader,
                                          @WebParam(name = "DevResExtGetCounterTicket",
                                                    targetNamespace =
                                                    "http://www.konicaminolta.com/service/ExtOpenAPI",
                                                    mode =
                                                    WebParam.Mode.OUT,
                                                    partName =
                                                    "body") Holder<TypeDevResExtGetCounterTicket> devResExtGetCounterTicketBody) throws Fault {

        initIfRequired();
        logger.debug("getCounterTicket");

        devResExtGetCounterTicketBody.value =
                new TypeDevResExtGetCounterTicket();

        CmTypeResult result =
            withUserSession(devReqExtGetCounterTicketBody.getApplicationRegistration().getNode(),
                            devReqExtGetCounterTicketBody.getUser().getID(),
                            new KMServiceManager.UserSessionWrapper() {
                @Override
                public void run(KMServiceManager.UserSession userSession) throws ServiceException {
                    // Only request types 1 and 2 are accepted; any other value aborts with a
                    // ServiceException before the session is asked for a ticket.
                    int type =
                        devReqExtGetCounterTicketBody.getReqestCounterInfo().getType();

                    if (type != 1 &&
                        type != 2) {
                        throw new ServiceException("invalid counter ticket type: " +
                                                   type);
                    }

                    ReqGetCounterTicketRequestCounterInfo counterInfo =
                        devReqExtGetCounterTicketBody.getReqestCounterInfo();

                    // The total limit is passed to the session along with the monochrome and color
                    // limits, but the response built below carries only the monochrome and color
                    // limits.
                    KMServiceManager.UserSession.CounterTicket ct =
                        userSession.getCounterTicket(counterInfo.getMonochrome().getLimit().intValue(),
                                                     counterInfo.getColor().getLimit().intValue(),
                                                     counterInfo.getTotal().getLimit().intValue());

                    ResGetCounterTicketCounterTicket counterTicket =
                        new ResGetCounterTicketCounterTicket();

                    ResGetCounterTicketRental rental =
                        new ResGetCounterTicketRental();

                    CmTypePrintLimitation printLimitation =
                        new CmTypePrintLimitation();

                    TypePrintLimitationMonochrome monochrome =
                        new TypePrintLimitationMonochrome();
                    // A negative limit from the ticket becomes entry 2 with a limit of 0, and a
                    // non-negative limit becomes entry 1 with that limit. For example, monochrome
                    // -1 and color 50 produce (2, 0) and (1, 50).
                    monochrome.setEntry(ct.getMonochromeLimit() >= 0 ?
                                        (short)1 : (short)2);
                    monochrome.setLimit(BigInteger.valueOf(Math.max(0,
                                                                    ct.getMonochromeLimit())));
                    printLimitation.setMonochrome(monochrome);

                    TypePrintLimitationColor color =
                        new TypePrintLimitationColor();
                    color.setEntry(ct.getColorLimit() >= 0 ? (short)1 :
                                   (short)2);
                    color.setLimit(BigInteger.valueOf(Math.max(0,
                                                               ct.getColorLimit())));
                    printLimitation.setColor(color);

                    // The limitation type in the response is always 2, whatever type the request
                    // named.
                    printLimitation.setType((short)2);

                    rental.setPrintLimitation(printLimitation);
                    
                    counterTicket.setRental(rental);
                    
                    devResExtGetCounterTicketBody.value.setCounterTicket(counterTicket);
                }
            });

        devResExtGetCounterTicketHeader.value = getResponseHeader();
        devResExtGetCounterTicketBody.value.setFunctionVersion(getAuthVersion());
        devResExtGetCounterTicketBody.value.setResult(result);
    }

    // Takes back a previously issued allowance. The request's print limitation is forwarded to the
    // user session together with a flag derived from its type.
    @WebMethod(action =
               "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtReturnCounterTicket",
               operationName = "DevReqExtReturnCounterTicket")
    public void devReqExtReturnCounterTicket(@WebParam(name = "DevReqHeader",
                                                       targetNamespace =
                                                       "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                                       partName = "header",
                                                       header = true) TypeHeaderDevReq devReqExtReturnCounterTicketHeader,
                                             @WebParam(name = "DevReqExtReturnCounterTicket",
                                                       targetNamespace =
                                                       "http://www.konicaminolta.com/service/ExtOpenAPI",
                                                       partName =
                                                       "body") TypeDevReqExtReturnCounterTicket devReqExtReturnCounterTicketBody,
                                             @WebParam(name = "DevResHeader",
                                                       targetNamespace =
                                                       "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                                       mode =
                                                       WebParam.Mode.OUT,
                                                       partName = "header",
                                                       header = true) Holder<TypeHeaderDevRes> devResExtReturnCounterTicketHeader,
                                             @WebParam(name = "DevResExtReturnCounterTicket",
                                                       targetNamespace =
                                                       "http://www.konicaminolta.com/service/ExtOpenAPI",
                                                       mode =
                                                       WebParam.Mode.OUT,
                                                       partName =
                                                       "body") Holder<TypeDevResExtReturnCounterTicket> devResExtReturnCounterTicketBody) throws Fault {

        initIfRequired();
        logger.debug("returnCounterTicket");

        devResExtReturnCounterTicketBody.value =
                new TypeDevResExtReturnCounterTicket();
        
        CmTypeResult result =
            withUserSession(devReqExtReturnCounterTicketBody.getApplicationRegistration().getNode(),
                            devReqExtReturnCounterTicketBody.getUser().getID(),
                            new KMServiceManager.UserSessionWrapper() {
                @Override
                public void run(KMServiceManager.UserSession userSession) throws ServiceException {
                    
                    CmTypePrintLimitation printLimitation =
                        devReqExtReturnCounterTicketBody.getCounterTicket().getRental().getPrintLimitation();

                    // Types other than 1 and 2 abort before the session is touched.
                    if (printLimitation.getType()
                                       .shortValue() != 1 &&
                        printLimitation.getType().shortValue() != 2) {
                             
                        throw new ServiceException("invalid print limit type" + printLimitation.getType());
                    }
                    
                    // The last argument is true only for type 1, so type 2 passes false. The total
                    // limit is read here as well, so a ticket without a total element fails and
                    // ends as an error result.
                    userSession.returnCounterTicket(printLimitation.getMonochrome().getLimit().intValue(), 
                                                    printLimitation.getColor().getLimit().intValue(),
                                                    printLimitation.getTotal().getLimit().intValue(),
                                                    printLimitation.getType().shortValue() == 1);
                }
            });

        devResExtReturnCounterTicketHeader.value = getResponseHeader();
        devResExtReturnCounterTicketBody.value.setFunctionVersion(getAuthVersion());
        devResExtReturnCounterTicketBody.value.setResult(result);
    }

    // Supplies paged selection lists for the authentication screen's Account and Username
    // controls. Each control reads a device-wide count and one page of names, then returns them
    // with absolute IDs, the total and an end flag.
    @WebMethod(action =
               "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetControlData",
               operationName = "DevReqExtGetControlData")
    public void devReqExtGetControlData(@WebParam(name = "DevReqHeader",
                                                  targetNamespace =
                                                  "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                                  partName = "header",
                                                  header = true) TypeHeaderDevReq devReqExtGetControlDataHeader,
                                        @WebParam(name = "DevReqExtGetControlData",
                                                  targetNamespace =
                                                  "http://www.konicaminolta.com/service/ExtOpenAPI",
                                                  partName =
                                                  "body") TypeDevReqExtGetControlData devReqExtGetControlDataBody,
                                        @WebParam(name = "DevResHeader",
                                                  targetNamespace =
                                                  "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                                  mode =
                                                  WebParam.Mode.OUT,
                                                  partName = "header",
                                                  header = true) Holder<TypeHeaderDevRes> devResExtGetControlDataHeader,
                                        @WebParam(name = "DevResExtGetControlData",
                                                  targetNamespace =
                                                  "http://www.konicaminolta.com/service/ExtOpenAPI",
                                                  mode =
                                                  WebParam.Mode.OUT,
                                                  partName =
                                                  "body") Holder<TypeDevResExtGetControlData> devResExtGetControlDataBody) throws Fault {

        initIfRequired();
        logger.debug("getControlData");

        devResExtGetControlDataBody.value = new TypeDevResExtGetControlData();

        CmTypeResult result =
            withDevice(devReqExtGetControlDataBody.getApplicationRegistration().getNode(),
                       new KMServiceManager.DeviceWrapper() {
                @Override
                public void run(KMServiceManager.DeviceService devService) throws ServiceException {
                    ReqGetControlDataObtainCondition obtainCondition =
                        devReqExtGetControlDataBody.getObtainCondition();
                    // start is 1-based, as the start - 1 conversions below show. length is the
                    // page size the device asks for.
                    int start = obtainCondition.getStart().intValue();
                    int length = obtainCondition.getLength();

                    String screenId = obtainCondition.getScreen().getID();
                    String controlId = obtainCondition.getControl().getID();

                    // Only the Account and Username controls on "AuthScreen" are served. Any other
                    // screen or control pair falls through to the exception at the end.
                    if ("AuthScreen".equals(screenId) &&
                        "Account".equals(controlId)) {
                        // The count is read separately from the page, so the total and the end
                        // flag describe the whole list rather than just this page.
                        int accountCount = devService.getAccountCount();
                        int startIndex = start - 1;
                        List<String> accounts =
                            devService.getAccountNames(startIndex, length);

                        CmTypeSelectionData selectionData =
                            new CmTypeSelectionData();
                        TypeSelectionDataSelectionList selectionList =
                            new TypeSelectionDataSelectionList();

                        // Each selection ID is its 0-based absolute position. With start 11 the
                        // page starts at index 10, so the entries get IDs "10", "11" and so on, in
                        // the order returned by getAccountNames.
                        int acctNumber = 0;
                        for (String acct : accounts) {
                            TypeSelectionDataSelection selection =
                                new TypeSelectionDataSelection();
                            selection.setID(String.valueOf(startIndex +
                                                           acctNumber++));
                            selection.setName(acct);

                            selectionList.getSelection().add(selection);
                        }

                        // The array size is cast to short, so it must match the number of
                        // selections actually added.
                        selectionList.setArraySize((short)selectionList.getSelection().size());

                        selectionData.setSelectionList(selectionList);
                        selectionData.setTotalItem(BigInteger.valueOf(accountCount));
                        // The end flag is 2 while entries remain past this page, and 1 otherwise.
                        // For example, with 25 accounts, start 11 and length 10, 25 > 20 gives 2;
                        // with exactly 20 accounts it gives 1.
                        selectionData.setEndFlag(accountCount >
                                                 start - 1 + length ?
                                                 (short)2 :
                                                 (short)1);

                        devResExtGetControlDataBody.value.setSelectionData(selectionData);
                    } else if ("AuthScreen".equals(screenId) &&
                               "Username".equals(controlId)) {

                        // Mirrors the Account branch exactly, with user names in place of account
                        // names, including 0-based IDs and the same end-flag rule.
                        int userCount = devService.getUserCount();
                        int startIndex = start - 1;
                        List<String> users =
                            devService.getUserNames(startIndex, length);

                        CmTypeSelectionData selectionData =
                            new CmTypeSelectionData();
                        TypeSelectionDataSelectionList selectionList =
                            new TypeSelectionDataSelectionList();

                        int userNumber = 0;
                        for (String user : users) {
                            TypeSelectionDataSelection selection =
                                new TypeSelectionDataSelection();
                            selection.setID(String.valueOf(startIndex +
                                                           userNumber++));
                            selection.setName(user);

                            selectionList.getSelection().add(selection);
                        }

                        selectionList.setArraySize((short)selectionList.getSelection().size());

                        selectionData.setSelectionList(selectionList);
                        selectionData.setTotalItem(BigInteger.valueOf(userCount));
                        selectionData.setEndFlag(userCount >
                                                 start - 1 + length ?
                                                 (short)2 :
                                                 (short)1);

                        devResExtGetControlDataBody.value.setSelectionData(selectionData);
                    } else {
                        // A missing screen or control ID shows as "null" in this message, since
                        // the comparisons above tolerate null.
                        throw new ServiceException("invalid screen control: " +
                                                   screenId + "/" + controlId);
                    }
                }
            });

        devResExtGetControlDataHeader.value = getResponseHeader();
        devResExtGetControlDataBody.value.setFunctionVersion(getAuthVersion());
        devResExtGetControlDataBody.value.setResult(result);
    }

    // Opens a pull-print session for the user currently logged in on the device. The returned
    // session ID is what the pull-print operations below carry to find that session again.
    @WebMethod(action =
               "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtConnect",
               operationName = "DevReqExtConnect")
    public void devReqExtConnect(@WebParam(name = "DevReqHeader",
                                           targetNamespace =
                                           "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                           partName = "header",
                                           header = true) TypeHeaderDevReq devReqExtConnectHeader,
                                 @WebParam(name = "DevReqExtConnect",
                                           targetNamespace =
                                           "http://www.konicaminolta.com/service/ExtOpenAPI",
                                           partName =
                                           "body") TypeDevReqExtConnect devReqExtConnectBody,
                                 @WebParam(name = "DevResHeader",
                                           targetNamespace =
                                           "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                           mode =
                                           WebParam.Mode.OUT,
                                           partName = "header",
                                           header = true) Holder<TypeHeaderDevRes> devResExtConnectHeader,
                                 @WebParam(name = "DevResExtConnect",
                                           targetNamespace =
                                           "http://www.konicaminolta.com/service/ExtOpenAPI",
                                           mode =
                                           WebParam.Mode.OUT,
                                           partName =
                                           "body") Holder<TypeDevResExtConnect> devResExtConnectBody) throws Fault {

        initIfRequired();
        logger.debug("connect");

        devResExtConnectBody.value = new TypeDevResExtConnect();

        // No user ID is taken from the request; the manager decides which user session is current
        // for the device.
        CmTypeResult result =
            withCurrentUserSession(devReqExtConnectBody.getApplicationRegistration().getNode(),
                                   new KMServiceManager.UserSessionWrapper() {
                @Override
                public void run(KMServiceManager.UserSession userSession) {
                    // A session is started on every connect call; this class does not check for an
                    // existing one.
                    KMServiceManager.PullPrintSession session =
                        userSession.startPullPrintSession();

                    CmTypeSession type = new CmTypeSession();
                    type.setID(session.getSessionID());

                    devResExtConnectBody.value.setSession(type);
                }
            });

        devResExtConnectHeader.value = getResponseHeader();
        // From connect on, responses use the pull-print function version instead of the auth
        // version.
        devResExtConnectBody.value.setFunctionVersion(getPullPrintVersion());
        devResExtConnectBody.value.setResult(result);
    }

    // Reports the print settings for a pull-print session. The session is called first, and the
    // response always carries a print setting with entry 2.
    @WebMethod(action =
               "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetApplicationConfiguration",
               operationName = "DevReqExtGetApplicationConfiguration")
    public void devReqExtGetApplicationConfiguration(@WebParam(name =
                                                              "DevReqHeader",
                                                              targetNamespace =
                                                              "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                                              partName =
                                                              "header",
                                                              header =
                                                              true) TypeHeaderDevReq devReqExtGetApplicationConfigurationHeader,
                                                     @WebParam(name =
                                                               "DevReqExtGetApplicationConfiguration",
                                                               targetNamespace =
                                                               "http://www.konicaminolta.com/service/ExtOpenAPI",
                                                               partName =
                                                               "body") TypeDevReqExtGetApplicationConfiguration devReqExtGetApplicationConfigurationBody,
                                                     @WebParam(name =
                                                               "DevResHeader",
                                                               targetNamespace =
                                                               "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                                               mode =
                                                               WebParam.Mode.OUT,
                                                               partName =
                                                               "header",
                                                               header =
                                                               true) Holder<TypeHeaderDevRes> devResExtGetApplicationConfigurationHeader,
                                                     @WebParam(name =
                                                               "DevResExtGetApplicationConfiguration",
                                                               targetNamespace =
                                                               "http://www.konicaminolta.com/service/ExtOpenAPI",
                                                               mode =
                                                               WebParam.Mode.OUT,
                                                               partName =
                                                               "body") Holder<TypeDevResExtGetApplicationConfiguration> devResExtGetApplicationConfigurationBody) throws Fault {

        initIfRequired();
        logger.debug("getApplicationConfiguration");

        devResExtGetApplicationConfigurationBody.value =
                new TypeDevResExtGetApplicationConfiguration();

        CmTypeResult result =
            withPullPrintSession(devReqExtGetApplicationConfigurationBody.getApplicationRegistration().getNode(),
                                 devReqExtGetApplicationConfigurationBody.getSession().getID(),
                                 new KMServiceManager.PullPrintSessionWrapper() {
                @Override
                public void run(KMServiceManager.PullPrintSession session) throws ServiceException {
                  
                    session.getApplicationConfiguration();
                  
                    CmTypePrintSetting printSetting = new CmTypePrintSetting();
                    // The entry is a constant and does not depend on the session's configuration.
                    printSetting.setEntry((short)2);

                    devResExtGetApplicationConfigurationBody.value.setPrintSetting( printSetting );
                }
            });

        devResExtGetApplicationConfigurationHeader.value =
                getResponseHeader();
        devResExtGetApplicationConfigurationBody.value.setFunctionVersion(getPullPrintVersion());
        devResExtGetApplicationConfigurationBody.value.setResult(result);
    }

    // Passes the device's monochrome and color print limitations to the pull-print session
    // unchanged.
    @WebMethod(action =
               "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtSetPrintLimitation",
               operationName = "DevReqExtSetPrintLimitation")
    public void devReqExtSetPrintLimitation(@WebParam(name = "DevReqHeader",
                                                      targetNamespace =
                                                      "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                                      partName = "header",
                                                      header = true) TypeHeaderDevReq devReqExtSetPrintLimitationHeader,
                                            @WebParam(name = "DevReqExtSetPrintLimitation",
                                                      targetNamespace =
                                                      "http://www.konicaminolta.com/service/ExtOpenAPI",
                                                      partName =
                                                      "body") TypeDevReqExtSetPrintLimitation devReqExtSetPrintLimitationBody,
                                            @WebParam(name = "DevResHeader",
                                                      targetNamespace =
                                                      "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                                      mode =
                                                      WebParam.Mode.OUT,
                                                      partName = "header",
                                                      header = true) Holder<TypeHeaderDevRes> devResExtSetPrintLimitationHeader,
                                            @WebParam(name = "DevResExtSetPrintLimitation",
                                                      targetNamespace =
                                                      "http://www.konicaminolta.com/service/ExtOpenAPI",
                                                      mode =
                                                      WebParam.Mode.OUT,
                                                      partName =
                                                      "body") Holder<TypeDevResExtSetPrintLimitation> devResExtSetPrintLimitationBody) throws Fault {

        initIfRequired();
        logger.debug("setPrintLimitation");

        devResExtSetPrintLimitationBody.value =
                new TypeDevResExtSetPrintLimitation();

        CmTypeResult result =
            withPullPrintSession(devReqExtSetPrintLimitationBody.getApplicationRegistration().getNode(),
                                 devReqExtSetPrintLimitationBody.getSession().getID(),
                                 new KMServiceManager.PullPrintSessionWrapper() {
                @Override
                public void run(KMServiceManager.PullPrintSession session) throws ServiceException {
                    // Both values come straight from the request, and a missing print limitation
                    // element ends the call as an error result.
                    session.setPrintLimitation(devReqExtSetPrintLimitationBody.getPrintLimitation().getBwPrint(), 
                                               devReqExtSetPrintLimitationBody.getPrintLimitation().getColorPrint());
                }
            });

        devResExtSetPrintLimitationHeader.value = getResponseHeader();
        devResExtSetPrintLimitationBody.value.setFunctionVersion(getPullPrintVersion());
        devResExtSetPrintLimitationBody.value.setResult(result);
    }

    // Builds the panel screen for a pull-print session. Event type 1 produces the job list screen,
    // and event type 0 with a "JobDetail" source produces a details screen for one job.
    @WebMethod(action =
               "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetScreen",
               operationName = "DevReqExtGetScreen")
    public void devReqExtGetScreen(@WebParam(name = "DevReqHeader",
                                             targetNamespace =
                                             "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                             partName = "header",
                                             header = true) TypeHeaderDevReq devReqExtGetScreenHeader,
                                   @WebParam(name = "DevReqExtGetScreen",
                                             targetNamespace =
                                             "http://www.konicaminolta.com/service/ExtOpenAPI",
                                             partName =
                                             "body") TypeDevReqExtGetScreen devReqExtGetScreenBody,
                                   @WebParam(name = "DevResHeader",
                                             targetNamespace =
                                             "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                             mode =
                                             WebParam.Mode.OUT,
                                             partName = "header",
                                             header = true) Holder<TypeHeaderDevRes> devResExtGetScreenHeader,
                                   @WebParam(name = "DevResExtGetScreen",
                                             targetNamespace =
                                             "http://www.konicaminolta.com/service/ExtOpenAPI",
                                             mode =
                                             WebParam.Mode.OUT,
                                             partName =
                                             "body") Holder<TypeDevResExtGetScreen> devResExtGetScreenBody) throws Fault {

        initIfRequired();
        logger.debug("getScreen");

        devResExtGetScreenBody.value = new TypeDevResExtGetScreen();

        CmTypeResult result =
            withPullPrintSession(devReqExtGetScreenBody.getApplicationRegistration().getNode(),
                                 devReqExtGetScreenBody.getSession().getID(),
                                 new KMServiceManager.PullPrintSessionWrapper() {
                @Override
                public void run(KMServiceManager.PullPrintSession session) throws ServiceException {
                  
                    // The source ID is read before the branches, so a request without a source
                    // element fails here even for event type 1.
                    int eventType = devReqExtGetScreenBody.getEventInfo().getType();
                    String sourceID = devReqExtGetScreenBody.getEventInfo().getSource().getID();
                  
                    // updateJobList runs before the screen is built, so the title from
                    // getJobListTitle and the later getData pages reflect the refreshed list.
                    if (eventType == 1) {
                        
                        session.updateJobList();
                      
                        CmTypeScreen screen = new CmTypeScreen();
                        // getData recognises exactly this ID to return the paged job list, so both
                        // places must change together.
                        screen.setID( "JobListScreen" );
                        screen.setMessage( session.getJobListTitle() );
                        // The screen and list codes here are constants passed through unchanged;
                        // the delete button uses entry 2 and the dynamic link button uses entry 1.
                        screen.setType( (short)8 );

                        TypeScreenFileList fileList = new TypeScreenFileList();
                        fileList.setListType( (short)1 );

                        TypeScreenDeleteButton deleteButton = new TypeScreenDeleteButton();
                        deleteButton.setEntry((short)2);
                        fileList.setDeleteButton(deleteButton);

                        CmTypeLinkButton dynamicLinkButton = new CmTypeLinkButton();
                        dynamicLinkButton.setEntry( (short)1 );
                        fileList.setDynamicLinkButton( dynamicLinkButton );

                        Msg1TypeCustomSetting customSetting = new Msg1TypeCustomSetting();
                        customSetting.setType( (short)1 );
                        fileList.setCustomSetting( customSetting );

                        screen.setFileList(fileList);
                      
                        devResExtGetScreenBody.value.setScreen(screen);
                    } else if (eventType == 0 && sourceID.startsWith( "JobDetail" )){
                        CmTypeScreen screen = new CmTypeScreen();
                        screen.setID( sourceID );
                        screen.setMessage(session.getJobDetailsTitle());
                        screen.setType((short)3);

                        devResExtGetScreenBody.value.setScreen(screen);
                    } else{
                        // Any other combination, including event type 0 with a source lacking the
                        // prefix, ends as an error result.
                        throw new ServiceException("invalid event type/source ID: " + eventType + "/" + sourceID);
                    }
                }
            });

        devResExtGetScreenHeader.value = getResponseHeader();
        devResExtGetScreenBody.value.setFunctionVersion(getPullPrintVersion());
        devResExtGetScreenBody.value.setResult(result);
    }

    // Returns screen data for a pull-print session. "JobListScreen" yields one page of jobs, each
    // with a details link, and a "JobDetail<n>" screen yields the wrapped details text for job n.
    @WebMethod(action =
               "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetData",
               operationName = "DevReqExtGetData")
    public void devReqExtGetData(@WebParam(name = "DevReqHeader",
                                           targetNamespace =
                                           "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                           partName = "header",
                                           header = true) TypeHeaderDevReq devReqExtGetDataHeader,
                                 @WebParam(name = "DevReqExtGetData",
                                           targetNamespace =
                                           "http://www.konicaminolta.com/service/ExtOpenAPI",
                                           partName =
                                           "body") TypeDevReqExtGetData devReqExtGetDataBody,
                                 @WebParam(name = "DevResHeader",
                                           targetNamespace =
                                           "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                           mode =
                                           WebParam.Mode.OUT,
                                           partName = "header",
                                           header = true) Holder<TypeHeaderDevRes> devResExtGetDataHeader,
                                 @WebParam(name = "DevResExtGetData",
                                           targetNamespace =
                                           "http://www.konicaminolta.com/service/ExtOpenAPI",
                                           mode =
                                           WebParam.Mode.OUT,
                                           partName =
                                           "body") Holder<TypeDevResExtGetData> devResExtGetDataBody) throws Fault {

        initIfRequired();
        logger.debug("getData");

        devResExtGetDataBody.value = new TypeDevResExtGetData();

        CmTypeResult result =
            withPullPrintSession(devReqExtGetDataBody.getApplicationRegistration().getNode(),
                                 devReqExtGetDataBody.getSession().getID(),
                                 new KMServiceManager.PullPrintSessionWrapper() {
                @Override
                public void run(KMServiceManager.PullPrintSession session) throws ServiceException {
                    String screenId = devReqExtGetDataBody.getScreen().getID();

                    if (screenId.equals("JobListScreen")) {
                        int start = devReqExtGetDataBody.getObtainCondition().getStart().intValue();
                        // The length is narrowed through shortValue before widening back to int,
                        // so the requested page size is taken as a short.
                        int length = devReqExtGetDataBody.getObtainCondition().getLength().shortValue();
                        
                        devResExtGetDataBody.value.setType((short)7);

                        int jobCount = session.getJobCount();
                        // The 1-based start is turned into a 0-based offset for getJobIDs, in the
                        // same way as in getControlData.
                        List<Integer> jobs = session.getJobIDs(start - 1, length);

                        ResGetDataPrintObjectData printObjectData = new ResGetDataPrintObjectData();
                        // The end flag follows the same rule as in getControlData. For example, 12
                        // jobs with start 1 and length 10 gives 12 > 10, so the flag is 2 and more
                        // pages follow.
                        short end = (jobCount > start-1+length) ? (short)2 : (short)1;
                        printObjectData.setEndFlag( end );
                        printObjectData.setTotalItem( new BigInteger( String.valueOf( jobCount )));
                      
                        ResGetDataPrintObjectList list = new ResGetDataPrintObjectList();
                      
                        for (Integer id : jobs) {
                            ResGetDataPrintObject obj = new ResGetDataPrintObject();
                          
                            obj.setName(session.getJobDisplaySummary( id ));
                            // Both the object ID and the link button ID use the "JobDetail" prefix
                            // plus the job ID. startJob, deleteObject, getScreen and the branch
                            // below all rely on that prefix.
                            obj.setID("JobDetail" + id);
                          
                            Msg1TypeIcon icon = new Msg1TypeIcon();
                            icon.setNo((short)1);
                            obj.setIcon(icon);

                            ResGetDataLinkButton linkButton = new ResGetDataLinkButton();
                            linkButton.setID("JobDetail" + id);
                            linkButton.setName("Details");
                            obj.setLinkButton(linkButton);

                            list.getPrintObject().add( obj );
                        }
                      
                        // The array size is cast to short and must equal the number of print
                        // objects added above.
                        list.setArraySize((short)list.getPrintObject().size());
                      
                        printObjectData.setPrintObjectList(list);

                        devResExtGetDataBody.value.setPrintObjectData(printObjectData);
                    } else if (screenId.startsWith("JobDetail")) {
                        int jobID;
                        try{
                            jobID = Integer.valueOf(screenId.substring("JobDetail".length()));
                        } catch (NumberFormatException ex){
                            throw new ServiceException("no numeric job id: " + screenId );
                        }

                        devResExtGetDataBody.value.setType((short)3);

                        CmTypeMessage message = new CmTypeMessage();
                        // Detail lines are wrapped at 40 columns, narrower than the 68 used for
                        // the login message.
                        message.setValue(formatMultiline(session.getJobDisplayDetails( jobID ),
                                                         40));
                        devResExtGetDataBody.value.setMessage( message );
                    } else {
                        throw new ServiceException("unknown screen ID: " + screenId );
                    }
                }
            });

        devResExtGetDataHeader.value = getResponseHeader();
        devResExtGetDataBody.value.setFunctionVersion(getPullPrintVersion());
        devResExtGetDataBody.value.setResult(result);
    }

    // Prints held jobs for a pull-print session. Type 2 prints the listed jobs, type 1 prints all
    // of them, and any other type is rejected; the lines the session returns become the response
    // message.
    @WebMethod(action =
               "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtStartJob",
               operationName = "DevReqExtStartJob")
    public void devReqExtStartJob(@WebParam(name = "DevReqHeader",
                                            targetNamespace =
                                            "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                            partName = "header",
                                            header = true) TypeHeaderDevReq devReqExtStartJobHeader,
                                  @WebParam(name = "DevReqExtStartJob",
                                            targetNamespace =
                                            "http://www.konicaminolta.com/service/ExtOpenAPI",
                                            partName =
                                            "body") TypeDevReqExtStartJob devReqExtStartJobBody,
                                  @WebParam(name = "DevResHeader",
                                            targetNamespace =
                                            "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                            mode =
                                            WebParam.Mode.OUT,
                                            partName = "header",
                                            header = true) Holder<TypeHeaderDevRes> devResExtStartJobHeader,
                                  @WebParam(name = "DevResExtStartJob",
                                            targetNamespace =
                                            "http://www.konicaminolta.com/service/ExtOpenAPI",
                                            mode =
                                            WebParam.Mode.OUT,
                                            partName =
                                            "body") Holder<TypeDevResExtStartJob> devResExtStartJobBody) throws Fault {

        initIfRequired();
        logger.debug("startJob");

        devResExtStartJobBody.value = new TypeDevResExtStartJob();

        CmTypeResult result =
            withPullPrintSession(devReqExtStartJobBody.getApplicationRegistration().getNode(),
                                 devReqExtStartJobBody.getSession().getID(),
                                 new KMServiceManager.PullPrintSessionWrapper() {
                @Override
                public void run(KMServiceManager.PullPrintSession session) throws ServiceException {
                    short printObjectType =
                        devReqExtStartJobBody.getPrintObjectSetting().getPrintObjectType();

                    // All IDs are parsed before printJobs is called. A single malformed ID, such
                    // as "Job57" or "JobDetailx", therefore aborts the request before any job is
                    // printed.
                    if (printObjectType == 2) {
                        List<Integer> ids = new LinkedList<Integer>();

                        for (ReqStartJobPrintObject printObject : devReqExtStartJobBody.getPrintObjectSetting().getPrintObjectList().getPrintObject()) {
                            if (printObject.getID().startsWith("JobDetail")) {
                                try{
                                    ids.add(Integer.valueOf(printObject.getID().substring("JobDetail".length())));
                                } catch (NumberFormatException e){
                                    throw new ServiceException("invalid print object id: " + printObject.getID());
                                }
                            } else {
                                throw new ServiceException("invalid print object id: " + printObject.getID());
                            }
                        }
                      
                        CmTypeMessage message = new CmTypeMessage();
                        // An empty print object list still reaches printJobs, as an empty list of
                        // IDs.
                        message.setValue( formatMultiline(session.printJobs( ids ), 40));
                        devResExtStartJobBody.value.setMessage( message );
                    } else if (printObjectType == 1){
                        CmTypeMessage message = new CmTypeMessage();
                        message.setValue( formatMultiline(session.printAllJobs(), 40));
                        devResExtStartJobBody.value.setMessage( message );                      
                    } else {
                        throw new ServiceException("Invalid print object type: " + printObjectType);
                    }

                }
            });

        devResExtStartJobHeader.value = getResponseHeader();
        devResExtStartJobBody.value.setFunctionVersion(getPullPrintVersion());
        devResExtStartJobBody.value.setResult(result);
    }

    // Deletes held jobs for a pull-print session. It uses the same type rules and "JobDetail" ID
    // parsing as startJob, but returns no message.
    @WebMethod(action =
               "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtDeleteObject",
               operationName = "DevReqExtDeleteObject")
    public void devReqExtDeleteObject(@WebParam(name = "DevReqHeader",
                                                targetNamespace =
                                                "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                                partName = "header",
                                                header = true) TypeHeaderDevReq devReqExtDeleteObjectHeader,
                                      @WebParam(name = "DevReqExtDeleteObject",
                                                targetNamespace =
                                                "http://www.konicaminolta.com/service/ExtOpenAPI",
                                                partName =
                                                "body") TypeDevReqExtDeleteObject devReqExtDeleteObjectBody,
                                      @WebParam(name = "DevResHeader",
                                                targetNamespace =
                                                "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                                mode =
                                                WebParam.Mode.OUT,
                                                partName = "header",
                                                header = true) Holder<TypeHeaderDevRes> devResExtDeleteObjectHeader,
                                      @WebParam(name = "DevResExtDeleteObject",
                                                targetNamespace =
                                                "http://www.konicaminolta.com/service/ExtOpenAPI",
                                                mode =
                                                WebParam.Mode.OUT,
                                                partName =
                                                "body") Holder<TypeDevResExtDeleteObject> devResExtDeleteObjectBody) throws Fault {

        initIfRequired();
        logger.debug("deleteObject");

        devResExtDeleteObjectBody.value = new TypeDevResExtDeleteObject();

        CmTypeResult result =
            withPullPrintSession(devReqExtDeleteObjectBody.getApplicationRegistration().getNode(),
                                 devReqExtDeleteObjectBody.getSession().getID(),
                                 new KMServiceManager.PullPrintSessionWrapper() {
                @Override
                public void run(KMServiceManager.PullPrintSession session) throws ServiceException {
                    short printObjectType =
                        devReqExtDeleteObjectBody.getPrintObjectSetting().getPrintObjectType();
                  
                    if (printObjectType == 2) {
                        List<Integer> ids = new LinkedList<Integer>();

                        for (ReqDeleteObjectPrintObject printObject : devReqExtDeleteObjectBody.getPrintObjectSetting().getPrintObjectList().getPrintObject()) {
                            if (printObject.getID().startsWith("JobDetail")) {
                                try{
                                    ids.add(Integer.valueOf(printObject.getID().substring("JobDetail".length())));
                                } catch (NumberFormatException e){
                                    throw new ServiceException("invalid print object id: " + printObject.getID());
                                }
                            } else {
                                throw new ServiceException("invalid print object id: " + printObject.getID());
                            }
                        }
                      
                        // As in startJob, every ID is validated first, so a bad ID deletes
                        // nothing.
                        session.deleteJobs(ids);
                    } else if (printObjectType == 1){
                        session.deleteAllJobs();
                    } else{
                        throw new ServiceException("Invalid print object type: " + printObjectType);
                    }
                }
            });

        devResExtDeleteObjectHeader.value = getResponseHeader();
        devResExtDeleteObjectBody.value.setFunctionVersion(getPullPrintVersion());
        devResExtDeleteObjectBody.value.setResult(result);
    }

    // A one-way operation: no response is sent, so nothing here fills a header or result.
    @WebMethod(action =
               "http://www.konicaminolta.com/service/ExtOpenAPI#DevRptExtDisconnect",
               operationName = "DevRptExtDisconnect")
    @Oneway
    public void devRptExtDisconnect(@WebParam(name = "DevRptHeader",
                                              targetNamespace =
                                              "http://www.konicaminolta.com/Header/ExtOpenAPI",
                                              partName = "header",
                                              header = true) TypeHeaderReq devRptExtDisconnectHeader,
                                    @WebParam(name = "DevRptExtDisconnect",
                                              targetNamespace =
                                              "http://www.konicaminolta.com/service/ExtOpenAPI",
                                              partName =
                                              "responseBody.value") TypeDevRptExtDisconnect devRptExtDisconnectBody) {

        initIfRequired();
        logger.debug("disconnect");

        // The result from handleResult is discarded, so a failure to find or disconnect the
        // session is only logged.
        withPullPrintSession(devRptExtDisconnectBody.getApplicationRegistration().getNode(),
                             devRptExtDisconnectBody.getSession().getID(),
                             new KMServiceManager.PullPrintSessionWrapper() {
                @Override
                public void run(KMServiceManager.PullPrintSession session) {
                    session.disconnect();
                }
            });
    }

    // Looks up the manager bean from the Spring root web application context, which it reaches
    // through the servlet context of the current message. The method is synchronized on this
    // instance, so concurrent first calls cannot race on the field, and every later call still
    // takes the lock for the null check. It runs outside handleResult, so a missing context or
    // bean makes the web method itself throw.
    private synchronized void initIfRequired() {
        if (_deviceManager == null) {
            MessageContext msgCtx = _wsContext.getMessageContext();

            ServletContext servletContext =
                (ServletContext)msgCtx.get(MessageContext.SERVLET_CONTEXT);
            ApplicationContext ac =
                WebApplicationContextUtils.getWebApplicationContext(servletContext);

            // The lookup is by the fixed bean name "konicaMinoltaDeviceManager", and the cast
            // requires that bean to be a KMServiceManager.
            _deviceManager =
                    (KMServiceManager)ac.getBean("konicaMinoltaDeviceManager");
        }
    }

    // Runs one unit of work and turns its outcome into a protocol result: resultInfo 1 on success,
    // or resultInfo 2 with error code 1 and a wrapped description on any exception. Catching
    // Exception means runtime failures inside callbacks, such as a null request element, also
    // become error results instead of faults.
    private CmTypeResult handleResult(ServiceCall service) {
        CmTypeResult result = new CmTypeResult();

        try {
            service.run();
            result.setResultInfo((short)1);
        } catch (Exception e) {
            TypeResultErrorInfo errorInfo = new TypeResultErrorInfo();
            errorInfo.setCode((short)1);

            // Only a ServiceException can supply a user-facing message; any other exception, or a
            // blank user message, falls back to the generic text.
            String errorMessage = "";
            if (e instanceof ServiceException) {
                errorMessage = ((ServiceException)e).getUserMessage();
            }

            if (StringUtils.isBlank(errorMessage)) {
                errorInfo.setDescription(wordWrap("System error. Please contact the system administrator.", 40,
                                                  "\\"));
            } else {
                // Backslashes in the message are replaced with '/' because a backslash is used as
                // the line separator in the wrapped description. For example, a 45-character
                // message "Account balance too low to print this job now" becomes "Account balance
                // too low to print this", a backslash, then "job now".
                errorInfo.setDescription(wordWrap(errorMessage.replace('\\',
                                                                       '/'),
                                                  40, "\\"));
            }

            result.setErrorInfo(errorInfo);
            result.setResultInfo((short)2);
            
            // The log call happens after the result is built, so the device still gets its error
            // result.
            logger.error(e, e);
        }

        return result;
    }

    // Wraps text with commons-lang WordUtils at lineLen columns, inserting newLine at each break.
    // Because the last argument is true, words longer than lineLen are split as well.
    private String wordWrap(String msg, int lineLen, String newLine) {
        return WordUtils.wrap(msg, lineLen, newLine, true);
    }

    // Wraps each line on its own and ends every line with '\n', including the last. For example,
    // ["Done"] becomes "Done\n", and an empty list gives an empty string.
    private String formatMultiline(List<String> lines, int lineLen) {
        StringBuilder buffer = new StringBuilder();

        for (String line : lines) {
            buffer.append(wordWrap(line, lineLen, "\n")).append('\n');
        }

        return buffer.toString();
    }

    // Adapts a user-session callback to handleResult. The user ID is parsed as an int and the node
    // name is turned into a device ID inside the ServiceCall, so both parse failures become error
    // results.
    private CmTypeResult withUserSession(final String nodeName,
                                         final String userID,
                                         final KMServiceManager.UserSessionWrapper service) {

        return handleResult(new ServiceCall() {
                @Override
                public void run() throws ServiceException {
                    int id;

                    try{
                        // Integer.valueOf rejects null, blanks and non-digits, so "12" becomes 12
                        // while "abc" ends the call through the ServiceException below.
                        id = Integer.valueOf(userID);
                    } catch(NumberFormatException ex){
                        throw new ServiceException("user id must be a number: " + userID);
                    }
                  
                    _deviceManager.withUserSession(getDeviceIdFromNodeName(nodeName),
                                                   id, service);
                }
            });
    }

    // Like withUserSession, but no user ID is passed; the manager picks the device's current user
    // session.
    private CmTypeResult withCurrentUserSession(final String nodeName,
                                                final KMServiceManager.UserSessionWrapper service) {

        return handleResult(new ServiceCall() {
                @Override
                public void run() throws ServiceException {
                    _deviceManager.withCurrentUserSession(getDeviceIdFromNodeName(nodeName),
                                                          service);
                }
            });
    }

    // The session ID is passed through as a string without checks; only the node name is validated
    // here.
    private CmTypeResult withPullPrintSession(final String nodeName,
                                              final String sessionID,
                                              final KMServiceManager.PullPrintSessionWrapper service) {

        return handleResult(new ServiceCall() {
                @Override
                public void run() throws ServiceException {
                    _deviceManager.withPullPrintSession(getDeviceIdFromNodeName(nodeName),
                                                        sessionID, service);
                }
            });
    }

    // Used by the operations that run before any user is known: confirmConnect, authenticate and
    // getControlData.
    private CmTypeResult withDevice(final String nodeName,
                                    final KMServiceManager.DeviceWrapper service) {

        return handleResult(new ServiceCall() {
                @Override
                public void run() throws ServiceException {
                    _deviceManager.withDevice(getDeviceIdFromNodeName(nodeName),
                                              service);
                }
            });
    }

    // Node names must be "PPCT" followed by a number parsable as a long. For example, "PPCT42"
    // gives device ID 42, while "PPCT" alone or "XY42" ends in a ServiceException. A null node
    // name fails with a NullPointerException, which the surrounding handleResult catches as well.
    private long getDeviceIdFromNodeName(String nodeName) throws
        ServiceException {

        if (!nodeName.startsWith("PPCT")) {
            throw new ServiceException("invalid node name prefix: " + nodeName);
        }

        try{
            return Long.valueOf(nodeName.substring( "PPCT".length() ));
        }catch(NumberFormatException e ){
            throw new ServiceException("invalid number format: " + nodeName);
        }
    }

    // Every response gets the same header: application ID 0 and protocol version 101.0, whatever
    // the request header contained.
    private TypeHeaderDevRes getResponseHeader() {
        TypeHeaderDevRes result = new TypeHeaderDevRes();
        result.setApplicationID(BigInteger.ZERO);

        Version version = new Version();
        version.setMajor(101L);
        version.setMinor(0L);

        result.setVersion(version);

        return result;
    }

    // Used by confirmConnect, authenticate, getFunctionLimitation, notifyCounter,
    // getCounterTicket, returnCounterTicket and getControlData, with application type 5, version
    // 1.1.
    private CmTypeFunctionVersion getAuthVersion() {
        return getFunctionVersion(5, 1,
                                  1);
    }

    // Used by connect and all the operations that take a pull-print session ID, with application
    // type 3, version 1.1.
    private CmTypeFunctionVersion getPullPrintVersion() {
        return getFunctionVersion(3,
                                  1,
                                  1);
    }

    // The int arguments are cast to short without range checks, so values outside the short range
    // would wrap.
    private CmTypeFunctionVersion getFunctionVersion(int applicationType,
                                                     int majorVersion,
                                                     int minorVersion) {
        CmTypeFunctionVersion functionVersion = new CmTypeFunctionVersion();
        functionVersion.setApplicationType((short)applicationType);
        functionVersion.setMajor((short)majorVersion);
        functionVersion.setMinor((short)minorVersion);
        functionVersion.setSpecial("");

        return functionVersion;
    }

    @Override
    public void devReqExtNotifyCustomData(TypeHeaderDevReq devReqExtNotifyCustomDataHeader,
                                          TypeDevReqExtNotifyCustomData devReqExtNotifyCustomDataBody,
                                          Holder<TypeHeaderDevRes> devResExtNotifyCustomDataHeader,
                                          Holder<TypeDevResExtNotifyCustomData> devResExtNotifyCustomDataBody) throws Fault {

    }

    @Override
    public void devReqExtConfirmStartJob(TypeHeaderDevReq devReqExtConfirmStartJobHeader,
                                         TypeDevReqExtConfirmStartJob devReqExtConfirmStartJobBody,
                                         Holder<TypeHeaderDevRes> devResExtConfirmStartJobHeader,
                                         Holder<TypeDevResExtConfirmStartJob> devResExtConfirmStartJobBody) throws Fault {

    }

    @Override
    public void devRptExtJobStatus(TypeHeaderDevReq devRptExtJobStatusHeader,
                                   TypeDevRptExtJobStatus devRptExtJobStatusBody) {

    }

    @Override
    public void devReqExtCloseScreen(TypeHeaderDevReq devReqExtCloseScreenHeader,
                                     TypeDevReqExtCloseScreen devReqExtCloseScreenBody,
                                     Holder<TypeHeaderDevRes> devResExtCloseScreenHeader,
                                     Holder<TypeDevResExtCloseScreen> devResExtCloseScreenBody) throws Fault {

    }

    @Override
    public void devReqExtGetAccountMap(TypeHeaderDevReq devReqExtGetAccountMapHeader,
                                       TypeDevReqExtGetAccountMap devReqExtGetAccountMapBody,
                                       Holder<TypeHeaderDevRes> devResExtGetAccountMapHeader,
                                       Holder<TypeDevResExtGetAccountMap> devResExtGetAccountMapBody) throws Fault {

    }

    @Override
    public void devReqExtGetUserConfiguration(TypeHeaderDevReq devReqExtGetUserConfigurationHeader,
                                              TypeDevReqExtGetUserConfiguration devReqExtGetUserConfigurationBody,
                                              Holder<TypeHeaderDevRes> devResExtGetUserConfigurationHeader,
                                              Holder<TypeDevResExtGetUserConfiguration> devResExtGetUserConfigurationBody) throws Fault {

    }

    @Override
    public void devReqExtNotifyLogout(TypeHeaderDevReq devReqExtNotifyLogoutHeader,
                                      TypeDevReqExtNotifyLogout devReqExtNotifyLogoutBody,
                                      Holder<TypeHeaderDevRes> devResExtNotifyLogoutHeader,
                                      Holder<TypeDevResExtNotifyLogout> devResExtNotifyLogoutBody) throws Fault {

    }

    @Override
    public void devReqExtSetDefaultApplication(TypeHeaderDevReq devReqExtSetDefaultApplicationHeader,
                                               TypeDevReqExtSetDefaultApplication devReqExtSetDefaultApplicationBody,
                                               Holder<TypeHeaderDevRes> devResExtSetDefaultApplicationHeader,
                                               Holder<TypeDevResExtSetDefaultApplication> devResExtSetDefaultApplicationBody) throws Fault {

    }

    @Override
    public void devReqExtSetMyPanelInfo(TypeHeaderDevReq devReqExtSetMyPanelInfoHeader,
                                        TypeDevReqExtSetMyPanelInfo devReqExtSetMyPanelInfoBody,
                                        Holder<TypeHeaderDevRes> devResExtSetMyPanelInfoHeader,
                                        Holder<TypeDevResExtSetMyPanelInfo> devResExtSetMyPanelInfoBody) throws Fault {

    }

    @Override
    public void devRptExtNotifyCloseScreen(TypeHeaderDevReq devRptExtNotifyCloseScreenHeader,
                                           TypeDevRptExtNotifyCloseScreen devRptExtNotifyCloseScreenBody) {

    }

    public void devRptExtDisconnect(TypeHeaderDevReq devRptExtDisconnectHeader,
                                    TypeDevRptExtDisconnect devRptExtDisconnectBody) {

    }

    // The unit of work that handleResult runs. Only ServiceException is declared, but handleResult
    // also catches unchecked exceptions thrown from run.
    interface ServiceCall {
        void run() throws ServiceException;
    }
}
