/*
 * Answers the device's SOAP callbacks for login, usage accounting and pull printing, and turns
 * each request into calls on a KMServiceManager that is fetched lazily from the Spring web
 * context. Most request handlers follow the same order: run initIfRequired, create the response
 * body, run an anonymous callback through withDevice, withUserSession, withCurrentUserSession or
 * withPullPrintSession, then set the response header, function version and result. Those helpers
 * resolve the device from a node name with the "PPCT" prefix and run the work inside handleResult,
 * which turns exceptions into an error result with a wrapped message. Card reader bytes for login
 * reach the service out of band, through a per-thread array set with setAttachmentData. Pull print
 * screens and jobs are tied together by IDs of the form "JobDetail" plus a job number: getData
 * creates them, and getScreen, getData, startJob and deleteObject parse them back.
 */
package biz.brarorex.pcng.ext.device.konicaminolta3;

import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;

import com.konicaminolta.header.extopenapi.TypeHeaderDevReq;
import com.konicaminolta.header.extopenapi.TypeHeaderDevRes;
import com.konicaminolta.header.extopenapi.TypeHeaderReq;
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
import com.konicaminolta.service.extopenapi.TypeValueListListValueList;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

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

/*
 * SOAP endpoint for the Konica Minolta OpenAPI device callbacks
 * (authentication, accounting and pull print).
 */
@SuppressWarnings("EmptyMethod")
@WebService(
    name = "DevicePortTypes",
    targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI")

@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({
    // Both the service-package and the header-package object factories are listed so that JAXB
    // knows the body types and the SOAP header types these operations bind.
    DevReqObjectFactory.class,
    com.konicaminolta.header.extopenapi.DevReqObjectFactory.class
})
public class KMService
    implements DevicePortTypes, OpenAPIConstants, CustomizationConstants {

  private static final Log logger = LogFactory.getLog(KMService.class);
  // Holds the raw card reader bytes for the request handled on the current thread.
  // devReqExtAuthenticate reads it when it decodes card data, so setAttachmentData has to run on
  // the same thread before that handler. If it has not, the decoder gets whatever this thread
  // stored last, or null if nothing was stored.
  private static final ThreadLocal<byte[]> attachmentData = new ThreadLocal<byte[]>();

  // Filled by the container through @Resource, and also set by the constructor; initIfRequired
  // reads its message context to reach the servlet context.
  @Resource
  private WebServiceContext _wsContext;
  // Set once by initIfRequired and null until then. Each with... helper calls methods on it, so
  // every handler must run initIfRequired before it calls one of those helpers.
  private KMServiceManager _deviceManager;

  // Stores the bytes for the calling thread only; other threads handling requests at the same time
  // keep their own value.
  public static void setAttachmentData(byte[] data) {
    attachmentData.set(data);
  }

  // Assigns the same field that the @Resource injection targets; initIfRequired relies on it to
  // find the servlet context.
  public KMService(WebServiceContext wsContext) {
    _wsContext = wsContext;
  }

  /*
  Confirms the connection of the device and reports the authentication
  function version.
     */
  @WebMethod(operationName = "DevReqExtConfirmConnect",
      action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtConfirmConnect")
  public void devReqExtConfirmConnect(
      @WebParam(name = "DevReqHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          partName = "header", header = true)
      TypeHeaderDevReq requestHeader,
      @WebParam(name = "DevReqExtConfirmConnect",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          partName = "body")
      TypeDevReqExtConfirmConnect requestBody,
      @WebParam(name = "DevResHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "header", header = true)
      Holder<TypeHeaderDevRes> responseHeader,
      @WebParam(name = "DevResExtConfirmConnect",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "body")
      Holder<TypeDevResExtConfirmConnect> responseBody) throws Fault {

    // This has to come before withDevice, because the wrapper helpers dereference _deviceManager,
    // which stays null until the first initIfRequired call on this instance.
    initIfRequired();

    logger.debug("confirmConnect");

    // The body is created before the callback runs so callbacks can fill it; this callback adds
    // nothing, so only the function version and the result are set afterwards.
    responseBody.value = new TypeDevResExtConfirmConnect();
    // The node name in the application registration identifies the device, so "PPCT42" resolves to
    // device 42. A failure in that lookup or in confirmConnect comes back as an error result and
    // is not thrown to the caller.
    CmTypeResult result = withDevice(requestBody.getApplicationRegistration().getNode(), new KMServiceManager.DeviceWrapper() {

      @Override
      public void run(KMServiceManager.DeviceService deviceService) {
        deviceService.confirmConnect();
      }
    });

    // The header and function version are set on both success and failure, so the device gets a
    // response that carries the result either way.
    responseHeader.value = getResponseHeader();
    responseBody.value.setFunctionVersion(getAuthVersion());

    responseBody.value.setResult(result);
  }

  /*
  Handles authentication events from the device: credentials and/or card data
  from the start screen, a PIN from the PIN entry screen, or an account from the
  account selection screen.

  The pre-authentication result decides the next screen (PIN entry, account
  selection). Once it succeeds, the user is authenticated and the user details
  are returned to the device.
     */
  @WebMethod(operationName = "DevReqExtAuthenticate",
      action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtAuthenticate")
  public void devReqExtAuthenticate(
      @WebParam(name = "DevReqHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          partName = "header", header = true)
      TypeHeaderDevReq requestHeader,
      @WebParam(name = "DevReqExtAuthenticate",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          partName = "body")
      TypeDevReqExtAuthenticate requestBody,
      @WebParam(name = "DevResHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "header", header = true)
      Holder<TypeHeaderDevRes> responseHeader,
      @WebParam(name = "DevResExtAuthenticate",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "body")
      Holder<TypeDevResExtAuthenticate> responseBody) throws Fault {

    initIfRequired();

    logger.debug("authenticate");

    responseBody.value = new TypeDevResExtAuthenticate();

    // The callback first runs a pre-authentication step chosen by the screen ID the device
    // reports. It completes the login only if that step returned ok, and then turns the outcome
    // into either a next-screen instruction or the user's details.
    CmTypeResult result = withDevice(requestBody.getApplicationRegistration().getNode(), new KMServiceManager.DeviceWrapper() {

      @Override
      public void run(KMServiceManager.DeviceService deviceService) throws ServiceException {

        KMServiceManager.PreAuthResult rc;
        logger.debug("screen=" + (requestBody.getScreen() == null ? "<null>" : requestBody.getScreen().getID()));

        // A request with no screen counts as already passed: rc is ok, authenticate() is skipped
        // below, and only the user details are filled in.
        if (requestBody.getScreen() == null) {
          rc = KMServiceManager.PreAuthResult.ok;

        } else if ("StartScreen".equals(requestBody.getScreen().getID())) {
          //Credentials entered on the start screen, optionally with card data.

          String username = null;
          String password = null;
          String id = null;
          String cardData = null;

          // Each value list entry must carry exactly one value; an entry with zero or several
          // values fails the whole request with an error result. Unknown IDs are ignored, and a
          // Username, Password or ID that is not sent stays null when it reaches preAuthenticate.
          int listSize = requestBody.getCustomAuthValue().getValueListList().getArraySize();
          for (int listIndex = 0; listIndex < listSize; listIndex++) {
            TypeValueListListValueList entry =
                requestBody.getCustomAuthValue().getValueListList().getValueList().get(listIndex);
            if (entry.getArraySize() != 1) {
              throw new ServiceException("index=" + listIndex + "/id=" + entry.getID()
                  + "invalid value list size: " + entry.getArraySize());
            }

            if (entry.getArraySize() == 1) {
              // When the same ID appears twice, the later entry wins, because each match
              // overwrites the variable.
              if (entry.getID().equals("Username")) {
                username = entry.getValue().get(0);
              }
              if (entry.getID().equals("Password")) {
                password = entry.getValue().get(0);
              }
              if (entry.getID().equals("ID")) {
                id = entry.getValue().get(0);
              }
            }
          }

          //decode the card data if a card reader supplied it
          if (requestBody.getAuthenticationDevice() != null) {
            // Card decoding runs only when the request names a device and that device has a
            // non-empty manufacturer; otherwise cardData stays null and preAuthenticate works from
            // the typed values alone.
            if (!StringUtils.isEmpty(requestBody.getAuthenticationDevice().getManufacturer())) {
              ReqAuthenticateAuthenticationDevice card = requestBody.getAuthenticationDevice();
              // The decoder receives the manufacturer, the product, the card type narrowed to
              // short, and the bytes stored for this thread by setAttachmentData.
              cardData = deviceService.decodeCard(
                  card.getManufacturer(),
                  card.getProduct(),
                  card.getCardType().shortValue(), attachmentData.get());
            }
          }

          //handle username+password and/or cardNumber
          rc = deviceService.preAuthenticate(username, password, id, cardData);

        } else if ("PinEntry".equals(requestBody.getScreen().getID())) {
          //The user is on the pin entry screen and has submitted a pin
          String pin = null;

          // Only the "Pin" entry is read; other single-value entries are accepted and ignored, and
          // if Pin is not sent, checkPin receives null.
          int listSize = requestBody.getCustomAuthValue().getValueListList().getArraySize();
          for (int listIndex = 0; listIndex < listSize; listIndex++) {
            TypeValueListListValueList entry =
                requestBody.getCustomAuthValue().getValueListList().getValueList().get(listIndex);
            if (entry.getArraySize() != 1) {
              throw new ServiceException("index=" + listIndex + "/id=" + entry.getID()
                  + "invalid value list size: " + entry.getArraySize());
            }

            if (entry.getArraySize() == 1) {
              if (entry.getID().equals("Pin")) {
                pin = entry.getValue().get(0);
              }
            }
          }

          // The result of checkPin decides the next step in the same way as on the start screen,
          // so it can lead to account selection or finish the login.
          rc = deviceService.checkPin(pin);

        } else if ("AccountSelection".equals(requestBody.getScreen().getID())) {

          //the user is on the account selection screen and has selected an account
          String acct = null;
          String pin = null;

          // AccountList holds the choice made in the list that devReqExtGetControlData fills, and
          // AccountPin is read from the same request; either one stays null if it is not sent.
          int listSize = requestBody.getCustomAuthValue().getValueListList().getArraySize();
          for (int listIndex = 0; listIndex < listSize; listIndex++) {
            TypeValueListListValueList entry =
                requestBody.getCustomAuthValue().getValueListList().getValueList().get(listIndex);
            if (entry.getArraySize() != 1) {
              throw new ServiceException("index=" + listIndex + "/id=" + entry.getID()
                  + "invalid value list size: " + entry.getArraySize());
            }

            if (entry.getArraySize() == 1) {
              if (entry.getID().equals("AccountList")) {
                acct = entry.getValue().get(0);
              }
              if (entry.getID().equals("AccountPin")) {
                pin = entry.getValue().get(0);
              }
            }
          }

          // setAccount receives both values, and its result goes through the same
          // authenticate-then-switch handling as the other screens.
          rc = deviceService.setAccount(acct, pin);

        } else {
          // Any other screen ID fails the request with an error result that names the ID.
          throw new ServiceException("invalid auth screen id: " + requestBody.getScreen().getID());
        }

        //without a screen the user is already authenticated
        if (requestBody.getScreen() != null && rc == KMServiceManager.PreAuthResult.ok) {
          // authenticate() runs only after a pre-authentication step on a real screen returns ok.
          // A pinRequired or accountRequired result skips it, so the login is not completed until
          // the last screen succeeds.
          deviceService.authenticate();
        }

        // State 2 plus a screen ID tells the device which screen to show next, and the branches
        // above handle those IDs when the device reports them. For example, a start screen login
        // that needs a PIN returns state 2 with "PinEntry", and the next request is handled by the
        // PinEntry branch.
        switch (rc) {
          case pinRequired:
            AuthenticationState s1 = new AuthenticationState();
            s1.setState((short) 2);
            CmTypeScreen scrPin = new CmTypeScreen();
            scrPin.setID("PinEntry");
            s1.setScreen(scrPin);
            responseBody.value.setAuthenticationState(s1);
            break;
          case accountRequired:
            AuthenticationState s2 = new AuthenticationState();
            s2.setState((short) 2);
            CmTypeScreen scrAcc = new CmTypeScreen();
            scrAcc.setID("AccountSelection");
            s2.setScreen(scrAcc);
            responseBody.value.setAuthenticationState(s2);
            break;
          case ok:
            // The user details come from the node's current user session, which is looked up by
            // device only, because this request is not handled through a user ID.
            withCurrentUserSession(requestBody.getApplicationRegistration().getNode(),
                new KMServiceManager.UserSessionWrapper() {

                  @Override
                  public void run(KMServiceManager.UserSession userSession) {
                    CmTypeMessage msg = new CmTypeMessage();
                    // The session's login message lines are each word-wrapped to 68 characters and
                    // ended with a newline.
                    msg.setValue(formatMultiline(
                        userSession.getLoginMessage(), 68));
                    responseBody.value.setMessage(msg);

                    CmTypeUserInformation userType = new CmTypeUserInformation();
                    TypeUserInformationEmail email = new TypeUserInformationEmail();
                    email.setAddress(userSession.getEmailAddress());
                    userType.setEmail(email);
                    responseBody.value.setUserInformation(userType);

                    ResAuthenticateTrack userTrack = new ResAuthenticateTrack();
                    // The track gets ID 1 and carries the session's account name.
                    userTrack.setID(BigInteger.ONE);
                    userTrack.setName(userSession.getAccountName());
                    responseBody.value.setTrack(userTrack);

                    ResAuthenticateUser user = new ResAuthenticateUser();
                    // The numeric session ID is sent as text. withUserSession later parses the
                    // user ID of incoming requests with Integer.valueOf, and this string form
                    // satisfies that parse.
                    user.setID(String.valueOf(userSession.getId()));
                    user.setName(userSession.getExternalUsername());
                    user.setServerName("papercut");
                    responseBody.value.setUser(user);
                  }
                });
            break;
        }
      }
    });

    responseHeader.value = getResponseHeader();
    responseBody.value.setFunctionVersion(getAuthVersion());

    responseBody.value.setResult(result);
  }

  /*
  Returns the function limitations for the user. All functions are allowed;
  only color printing depends on whether the user may copy in color.
     */
  @WebMethod(operationName = "DevReqExtGetFunctionLimitation",
      action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetFunctionLimitation")
  public void devReqExtGetFunctionLimitation(
      @WebParam(name = "DevReqHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          partName = "header", header = true)
      TypeHeaderDevReq requestHeader,
      @WebParam(name = "DevReqExtGetFunctionLimitation",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          partName = "body")
      TypeDevReqExtGetFunctionLimitation requestBody,
      @WebParam(name = "DevResHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "header", header = true)
      Holder<TypeHeaderDevRes> responseHeader,
      @WebParam(name = "DevResExtGetFunctionLimitation",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "body")
      Holder<TypeDevResExtGetFunctionLimitation> responseBody) throws Fault {

    initIfRequired();

    logger.debug("getFunctionLimitation");

    responseBody.value = new TypeDevResExtGetFunctionLimitation();

    // The user ID in the request must parse as an integer; anything else produces an error result
    // with the message "user id must be a number".
    CmTypeResult result = withUserSession(requestBody.getApplicationRegistration().getNode(),
        requestBody.getUser().getID(), new KMServiceManager.UserSessionWrapper() {
      @Override
      public void run(KMServiceManager.UserSession userSession) {
        userSession.getFunctionLimitation();
        CmTypeFunctionLimitation functionLimitation = new CmTypeFunctionLimitation();
        // Each function limit here is set to the same value, 2; among the values below, only color
        // print can differ.
        functionLimitation.setAddressManualInput((short) 2);
        functionLimitation.setBox((short) 2);
        functionLimitation.setFax((short) 2);
        functionLimitation.setCopy((short) 2);
        functionLimitation.setPrint((short) 2);
        functionLimitation.setPrintSend((short) 2);
        functionLimitation.setScan((short) 2);
        functionLimitation.setScanToUsb((short) 2);

        TypeFunctionLimitationReferenceLevel funcLevel = new TypeFunctionLimitationReferenceLevel();
        funcLevel.setLevel((short) 5);
        functionLimitation.setReferenceLevel(funcLevel);

        TypeFunctionLimitationOutputLimitation outputLimitation = new TypeFunctionLimitationOutputLimitation();
        // Color print gets 2 when canColorCopy() is true and 1 when it is false; monochrome print
        // and color send stay at 2 in both cases.
        outputLimitation.setColorPrint(userSession.canColorCopy() ? (short) 2 : (short) 1);
        outputLimitation.setColorSend((short) 2);
        outputLimitation.setMonochromePrint((short) 2);
        functionLimitation.setOutputLimitation(outputLimitation);
        responseBody.value.setFunctionLimitation(functionLimitation);

        ResGetFunctionLimitationUser user = new ResGetFunctionLimitationUser();
        user.setID(String.valueOf(userSession.getId()));
        responseBody.value.setUser(user);
      }
    });

    responseHeader.value = getResponseHeader();
    responseBody.value.setFunctionVersion(getAuthVersion());
    responseBody.value.setResult(result);
  }

  /*
  Records the copy, print, scan and fax usage that the device reports for
  the user's session.
  */
  @WebMethod(operationName = "DevReqExtNotifyCounter",
      action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtNotifyCounter")
  public void devReqExtNotifyCounter(
      @WebParam(name = "DevReqHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          partName = "header", header = true)
      TypeHeaderDevReq requestHeader,
      @WebParam(name = "DevReqExtNotifyCounter",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          partName = "body")
      TypeDevReqExtNotifyCounter requestBody,
      @WebParam(name = "DevResHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "header", header = true)
      Holder<TypeHeaderDevRes> responseHeader,
      @WebParam(name = "DevResExtNotifyCounter",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "body")
      Holder<TypeDevResExtNotifyCounter> responseBody) throws Fault {

    initIfRequired();

    logger.debug("notifyCounter");

    responseBody.value = new TypeDevResExtNotifyCounter();

    // Passes false as throwExcOnMissingSessionId, which the manager receives unchanged.
    // returnCounterTicket does the same, while the other user session handlers use the overload
    // that passes true.
    CmTypeResult result = withUserSession(requestBody.getApplicationRegistration().getNode(),
        requestBody.getUser().getID(), new KMServiceManager.UserSessionWrapper() {

      @Override
      public void run(KMServiceManager.UserSession userSession) throws ServiceException {
        // Local helper shared by the copy and print sections. It turns each charge into a
        // CopyDetails and hands the whole list, together with the two counters, to the session in
        // a single addCopyJobDetails call.
        class CopyDetailsFromDocumentChargeList {

          void run(TypeDocumentChargeList documentChargeList, int total, int gray) {
            Vector<ExtDeviceIntegrationAPI.CopyDetails> cdl = new Vector<ExtDeviceIntegrationAPI.CopyDetails>();
            for (TypeDocumentCharge charge : documentChargeList.getDocumentCharge()) {

              // A print side of 2 marks a duplex charge, and a color type of 2 or 4 marks a
              // grayscale charge.
              boolean dup = (charge.getPrintSide() == 2);
              boolean gs = (charge.getColorType() == 2) || (charge.getColorType() == 4);

              // The paper size is looked up in PaperSizeMap by the charge's code, narrowed to int.
              PaperSizeEnum ps = PaperSizeMap.get((int) charge.getCode());
              // The page count doubles for duplex charges: a duplex charge with a document count
              // of 3 becomes 6 pages, while a simplex one stays at 3. The cast narrows the count
              // to int.
              ExtDeviceIntegrationAPI.CopyDetails cd = new ExtDeviceIntegrationAPI.CopyDetails(ps.getName(), gs, dup, (int) charge.getDocumentCount() * (dup ? 2 : 1));
              cdl.add(cd);
            }
            userSession.addCopyJobDetails(cdl, total, gray);
          }
        }
        NotifyCounterAccountCopy copyData = requestBody.getAccount().getCopy();
        // Copy details are recorded only when the session tracks copies and the device sent a copy
        // charge list; a missing section is skipped and is not an error.
        if (userSession.isTracking(ExtDeviceIntegrationAPI.JobType.COPY) && copyData != null && copyData.getDocumentChargeList() != null) {
          logger.debug("analyzing COPY charge list");
          //the large paper counts are excluded from the totals
          int bwTotal = requestBody.getCounter().getCopyTotal().intValue() - requestBody.getCounter().getCopyTotalLarge().intValue();
          int bwColor = requestBody.getCounter().getCopyBlack().intValue() - requestBody.getCounter().getCopyBlackLarge().intValue();
          // Example: a copy total of 10 with 2 large and a black count of 7 with 1 large gives 8
          // and 6, passed as the total and gray arguments.
          new CopyDetailsFromDocumentChargeList().run(copyData.getDocumentChargeList(), bwTotal, bwColor);
        }

        NotifyCounterAccountPrint printData = requestBody.getAccount().getPrint();
        if (userSession.isTracking(ExtDeviceIntegrationAPI.JobType.COPY) && printData != null && printData.getDocumentChargeList() != null) {
          logger.debug("analyzing PRINT charge list");
          //the large paper counts are excluded from the totals
          int bwTotal = requestBody.getCounter().getPrintTotal().intValue() - requestBody.getCounter().getPrintTotalLarge().intValue();
          int bwColor = requestBody.getCounter().getPrintBlack().intValue() - requestBody.getCounter().getPrintBlackLarge().intValue();
          // Same subtraction as for copies, applied to the print counters, before the print charge
          // list is converted.
          new CopyDetailsFromDocumentChargeList().run(printData.getDocumentChargeList(), bwTotal, bwColor);
        }

        NotifyCounterAccountScan scanData = requestBody.getAccount().getScan();
        if (userSession.isTracking(ExtDeviceIntegrationAPI.JobType.SCAN) && scanData != null && scanData.getScanDocumentChargeList() != null) {
          // The scan target is the address of the first destination, or an empty string when there
          // is none. Each scan document charge in the list becomes its own ScanJobDetails with
          // that target and its document count.
          String target = "";
          if (scanData.getDestinationList() != null && scanData.getDestinationList().getDestination().size() > 0) {
            target = scanData.getDestinationList().getDestination().get(0).getAddress();
          }
          for (TypeScanDocumentCharge scanDoc : scanData.getScanDocumentChargeList().getDocumentCharge()) {
            ExtDeviceIntegrationAPI.ScanJobDetails details = new ExtDeviceIntegrationAPI.ScanJobDetails(target, (int) scanDoc.getDocumentCount());
            userSession.addJobDetails(details);
          }
        }

        NotifyCounterAccountFax faxData = requestBody.getAccount().getFax();
        if (userSession.isTracking(ExtDeviceIntegrationAPI.JobType.FAX) && faxData != null && faxData.getFaxDocumentChargeList() != null) {
          // The single phone number of the fax section is used for every fax document charge, and
          // each charge is recorded separately with its own count.
          String faxnumber = faxData.getPhoneNumber();
          for (TypeFaxDocument faxDoc : faxData.getFaxDocumentChargeList().getFaxDocument()) {
            ExtDeviceIntegrationAPI.FaxJobDetails details = new ExtDeviceIntegrationAPI.FaxJobDetails(faxnumber, (int) faxDoc.getDocumentCount());
            userSession.addJobDetails(details);
          }
        }

        ResNotifyCounterUser user = new ResNotifyCounterUser();
        // The user ID is echoed back as the string that was received, without the integer parsing
        // that withUserSession applies.
        user.setID(requestBody.getUser().getID());
        responseBody.value.setUser(user);
      }
    }, false);

    responseHeader.value = getResponseHeader();
    responseBody.value.setFunctionVersion(getAuthVersion());
    responseBody.value.setResult(result);
  }

  /*
  Reports the amount available to the user. Without a limited balance the
  user is treated as unrestricted.
     */
  @WebMethod(operationName = "DevReqExtGetCounterTicket",
      action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetCounterTicket")
  public void devReqExtGetCounterTicket(
      @WebParam(name = "DevReqHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          partName = "header", header = true)
      TypeHeaderDevReq requestHeader,
      @WebParam(name = "DevReqExtGetCounterTicket",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          partName = "body")
      TypeDevReqExtGetCounterTicket requestBody,
      @WebParam(name = "DevResHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "header", header = true)
      Holder<TypeHeaderDevRes> responseHeader,
      @WebParam(name = "DevResExtGetCounterTicket",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "body")
      Holder<TypeDevResExtGetCounterTicket> responseBody) throws Fault {

    initIfRequired();

    logger.debug("getCounterTicket");

    responseBody.value = new TypeDevResExtGetCounterTicket();

    CmTypeResult result = withUserSession(requestBody.getApplicationRegistration().getNode(),
        requestBody.getUser().getID(), new KMServiceManager.UserSessionWrapper() {

      @Override
      public void run(KMServiceManager.UserSession userSession) throws ServiceException {
        // The limit the device asks for is only logged; the answer is built from the session's own
        // balance.
        String requestedBalance = requestBody.getRequestAccountInfo().getTotalAccount().getAccountLimit();
        logger.debug("-- requestedLimit=" + requestedBalance);

        ResGetCounterTicketCounterTicket ct = new ResGetCounterTicketCounterTicket();
        // A null balance selects the unlimited answer; any other string is forwarded to the device
        // as it is.
        String balance = userSession.getCounterTicket();

        if (balance == null) {
          //we are acting as if there are no limits on the user

          ResGetCounterTicketRemain remain = new ResGetCounterTicketRemain();
          AccountLimitation accountLimitation = new AccountLimitation();
          // In this branch, entry 2 goes with the fixed limit "99999999" on both the remaining and
          // the rental amount; returnCounterTicket's log reports entry 2 as not controlled.
          accountLimitation.setEntry((short) 2);
          accountLimitation.setAccountLimit("99999999");
          remain.setAccountLimitation(accountLimitation);
          ct.setRemain(remain);

          ResGetCounterTicketRental rental = new ResGetCounterTicketRental();
          AccountLimitation rentalAccountLimitation = new AccountLimitation();
          rentalAccountLimitation.setEntry((short) 2);
          rentalAccountLimitation.setAccountLimit("99999999");
          rental.setAccountLimitation(rentalAccountLimitation);
          // One limitation object with entry 2 is shared by the box and group box limits, in both
          // branches.
          CmTypeLimitation boxLimit = new CmTypeLimitation();
          boxLimit.setEntry((short) 2);
          rental.setBoxLimitation(boxLimit);
          rental.setGroupBoxLimitation(boxLimit);

          ct.setRental(rental);
        } else {
          //the user's amount is limited

          ResGetCounterTicketRemain remain = new ResGetCounterTicketRemain();
          AccountLimitation accountLimitation = new AccountLimitation();
          // Entry 1 marks the amount as controlled, and the same balance string serves as both the
          // remaining amount and the rental amount.
          accountLimitation.setEntry((short) 1);
          accountLimitation.setAccountLimit(balance);
          remain.setAccountLimitation(accountLimitation);
          ct.setRemain(remain);

          //the escrowed ticket amount
          ResGetCounterTicketRental rental = new ResGetCounterTicketRental();

          AccountLimitation rentalAccountLimitation = new AccountLimitation();
          rentalAccountLimitation.setEntry((short) 1);
          rentalAccountLimitation.setAccountLimit(balance);
          rental.setAccountLimitation(rentalAccountLimitation);

          CmTypeLimitation boxLimit = new CmTypeLimitation();
          boxLimit.setEntry((short) 2);
          rental.setBoxLimitation(boxLimit);
          rental.setGroupBoxLimitation(boxLimit);

          ct.setRental(rental);
        }

        responseBody.value.setCounterTicket(ct);

        ResGetCounterTicketUser user = new ResGetCounterTicketUser();
        user.setID(String.valueOf(userSession.getId()));
        responseBody.value.setUser(user);
      }
    });

    responseHeader.value = getResponseHeader();
    responseBody.value.setFunctionVersion(getAuthVersion());
    responseBody.value.setResult(result);
  }

  /*
  Returns the counter ticket of the user's session.
  */
  @WebMethod(operationName = "DevReqExtReturnCounterTicket",
      action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtReturnCounterTicket")
  public void devReqExtReturnCounterTicket(
      @WebParam(name = "DevReqHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          partName = "header", header = true)
      TypeHeaderDevReq requestHeader,
      @WebParam(name = "DevReqExtReturnCounterTicket",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          partName = "body")
      TypeDevReqExtReturnCounterTicket requestBody,
      @WebParam(name = "DevResHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "header", header = true)
      Holder<TypeHeaderDevRes> responseHeader,
      @WebParam(name = "DevResExtReturnCounterTicket",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "body")
      Holder<TypeDevResExtReturnCounterTicket> responseBody) throws Fault {

    initIfRequired();

    logger.debug("returnCounterTicket");

    responseBody.value = new TypeDevResExtReturnCounterTicket();

    // False passes through to the manager, as in notifyCounter.
    CmTypeResult result = withUserSession(requestBody.getApplicationRegistration().getNode(),
        requestBody.getUser().getID(), new KMServiceManager.UserSessionWrapper() {

      @Override
      public void run(KMServiceManager.UserSession userSession) throws ServiceException {
        // The rental limit the device hands back is only logged; returnCounterTicket() takes no
        // arguments, so the session decides on its own what to return.
        AccountLimitation limit = requestBody.getCounterTicket().getRental().getAccountLimitation();
        logger.debug("-- limit=" + limit.getAccountLimit() + " (controlled: " + (limit.getEntry().shortValue() == 1 ? "yes" : "no") + ")");

        userSession.returnCounterTicket();

        ResReturnCounterTicketUser user = new ResReturnCounterTicketUser();
        user.setID(String.valueOf(userSession.getId()));
        responseBody.value.setUser(user);
      }
    }, false);

    responseHeader.value = getResponseHeader();
    responseBody.value.setFunctionVersion(getAuthVersion());
    responseBody.value.setResult(result);
  }

  /*
  Supplies paged selection lists: the account list on the account selection
  screen (filtered by the entered keyword) and the user name list on the
  start screen.
     */
  @WebMethod(operationName = "DevReqExtGetControlData",
      action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetControlData")
  public void devReqExtGetControlData(
      @WebParam(name = "DevReqHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          partName = "header", header = true)
      TypeHeaderDevReq requestHeader,
      @WebParam(name = "DevReqExtGetControlData",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          partName = "body")
      TypeDevReqExtGetControlData requestBody,
      @WebParam(name = "DevResHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "header", header = true)
      Holder<TypeHeaderDevRes> responseHeader,
      @WebParam(name = "DevResExtGetControlData",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "body")
      Holder<TypeDevResExtGetControlData> responseBody) throws Fault {

    initIfRequired();

    logger.debug("getControlData");

    responseBody.value = new TypeDevResExtGetControlData();

    CmTypeResult result = withDevice(requestBody.getApplicationRegistration().getNode(), new KMServiceManager.DeviceWrapper() {

      @Override
      public void run(KMServiceManager.DeviceService deviceService) throws ServiceException {
        ReqGetControlDataObtainCondition condition = requestBody.getObtainCondition();
        // The device's start index is one-based, while the manager takes a zero-based offset:
        // start 1 with length 10 asks for offset 0 and up to 10 names.
        int start = condition.getStart().intValue();
        int batchsize = condition.getLength();
        String keyword = condition.getKeyword();
        String screenID = condition.getScreen().getID();
        String controlID = condition.getControl().getID();

        if ("AccountSelection".equals(screenID)
            && "AccountList".equals(controlID)) {

          // The total is counted with the same keyword as the batch, so the total and the end flag
          // describe the filtered list.
          int total = deviceService.getAccountCount(keyword);

          List<String> accountBatch = deviceService.getAccountNames(keyword, start - 1, batchsize);
          CmTypeSelectionData selectionData = new CmTypeSelectionData();
          TypeSelectionDataSelectionList selectionList = new TypeSelectionDataSelectionList();

          int numberInTransaction = 0;
          for (String accountName : accountBatch) {
            TypeSelectionDataSelection currSelection = new TypeSelectionDataSelection();
            // Each selection ID is the zero-based position of the name in the full filtered list:
            // with start 11, the first name gets "10", the next "11", and so on.
            currSelection.setID(String.valueOf(start - 1 + numberInTransaction++));
            currSelection.setName(accountName);
            selectionList.getSelection().add(currSelection);
          }

          //the number of entries in the list
          selectionList.setArraySize((short) selectionList.getSelection().size());
          selectionData.setSelectionList(selectionList);
          // End flag example: with a total of 25, start 11 and length 10, the test 25 > 20 holds,
          // so the flag is 2; with start 21, the test 25 > 30 fails, so it is 1.
          selectionData.setTotalItem(BigInteger.valueOf(total));

          //2 if more items follow this batch, otherwise 1
          selectionData.setEndFlag(total > (start - 1) + batchsize ? (short) 2 : (short) 1);
          responseBody.value.setSelectionData(selectionData);

        } else if ("StartScreen".equals(screenID)
            && "Username".equals(controlID)) {

          // The user name list ignores the keyword. It pages through all users with the same
          // one-based start and zero-based IDs as the account list.
          int total = deviceService.getUserCount();
          List<String> userBatch = deviceService.getUserNames(start - 1, batchsize);
          CmTypeSelectionData selectionData = new CmTypeSelectionData();
          TypeSelectionDataSelectionList selectionList = new TypeSelectionDataSelectionList();

          int numberInTransaction = 0;
          for (String userName : userBatch) {
            TypeSelectionDataSelection currSelection = new TypeSelectionDataSelection();
            currSelection.setID(String.valueOf(start - 1 + numberInTransaction++));
            currSelection.setName(userName);
            selectionList.getSelection().add(currSelection);
          }

          //the number of entries in the list
          selectionList.setArraySize((short) selectionList.getSelection().size());
          selectionData.setSelectionList(selectionList);
          selectionData.setTotalItem(BigInteger.valueOf(total));

          //2 if more items follow this batch, otherwise 1
          selectionData.setEndFlag(total > (start - 1) + batchsize ? (short) 2 : (short) 1);

          responseBody.value.setSelectionData(selectionData);
        } else {
          // Any other pair of screen and control fails with an error result that names both.
          throw new ServiceException("invalid screen control: " + screenID + "/" + controlID);
        }
      }
    });

    responseHeader.value = getResponseHeader();
    responseBody.value.setFunctionVersion(getAuthVersion());
    responseBody.value.setResult(result);
  }

  /*
  Starts a pull print session for the current user.
     */
  @WebMethod(operationName = "DevReqExtConnect",
      action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtConnect")
  public void devReqExtConnect(
      @WebParam(name = "DevReqHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          partName = "header", header = true)
      TypeHeaderDevReq requestHeader,
      @WebParam(name = "DevReqExtConnect",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          partName = "body")
      TypeDevReqExtConnect requestBody,
      @WebParam(name = "DevResHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "header", header = true)
      Holder<TypeHeaderDevRes> responseHeader,
      @WebParam(name = "DevResExtConnect",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "body")
      Holder<TypeDevResExtConnect> responseBody) throws Fault {

    initIfRequired();

    logger.debug("connect");

    responseBody.value = new TypeDevResExtConnect();

    /*
    The session ID returned in the CmTypeSession object is referenced by
    the subsequent pull print calls.
    */
    CmTypeResult result = withCurrentUserSession(requestBody.getApplicationRegistration().getNode(),
        new KMServiceManager.UserSessionWrapper() {

          @Override
          public void run(KMServiceManager.UserSession userSession) {
            // The new session's ID is what getApplicationConfiguration, setPrintLimitation,
            // getScreen, getData, startJob, deleteObject and disconnect later pass to
            // withPullPrintSession.
            KMServiceManager.PullPrintSession pullPrintSession = userSession.startPullPrintSession();

            CmTypeSession session = new CmTypeSession();
            session.setID(pullPrintSession.getSessionID());
            responseBody.value.setSession(session);
          }
        });

    responseHeader.value = getResponseHeader();
    // Pull print responses carry the pull print function version, application type 3, instead of
    // the authentication version.
    responseBody.value.setFunctionVersion(getPullPrintVersion());
    responseBody.value.setResult(result);
  }

  /*
  Returns the application configuration with the print setting entry set to 2.
     */
  @WebMethod(operationName = "DevReqExtGetApplicationConfiguration",
      action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetApplicationConfiguration")
  public void devReqExtGetApplicationConfiguration(
      @WebParam(name = "DevReqHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          partName = "header", header = true)
      TypeHeaderDevReq requestHeader,
      @WebParam(name = "DevReqExtGetApplicationConfiguration",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          partName = "body")
      TypeDevReqExtGetApplicationConfiguration requestBody,
      @WebParam(name = "DevResHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "header", header = true)
      Holder<TypeHeaderDevRes> responseHeader,
      @WebParam(name = "DevResExtGetApplicationConfiguration",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "body")
      Holder<TypeDevResExtGetApplicationConfiguration> responseBody) throws Fault {

    initIfRequired();

    logger.debug("getApplicationConfiguration");

    responseBody.value = new TypeDevResExtGetApplicationConfiguration();

    CmTypeResult result = withPullPrintSession(requestBody.getApplicationRegistration().getNode(),
        requestBody.getSession().getID(), new KMServiceManager.PullPrintSessionWrapper() {

      @Override
      public void run(KMServiceManager.PullPrintSession pullPrintSession) throws ServiceException {
        pullPrintSession.getApplicationConfiguration();
        CmTypePrintSetting printSetting = new CmTypePrintSetting();
        printSetting.setEntry((short) 2);
        responseBody.value.setPrintSetting(printSetting);
      }
    });

    responseHeader.value = getResponseHeader();
    responseBody.value.setFunctionVersion(getPullPrintVersion());
    responseBody.value.setResult(result);
  }

  /*
  Passes the black & white and color print limitations of the device to the
  pull print session.
     */
  @WebMethod(operationName = "DevReqExtSetPrintLimitation",
      action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtSetPrintLimitation")
  public void devReqExtSetPrintLimitation(
      @WebParam(name = "DevReqHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          partName = "header", header = true)
      TypeHeaderDevReq requestHeader,
      @WebParam(name = "DevReqExtSetPrintLimitation",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          partName = "body")
      TypeDevReqExtSetPrintLimitation requestBody,
      @WebParam(name = "DevResHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "header", header = true)
      Holder<TypeHeaderDevRes> responseHeader,
      @WebParam(name = "DevResExtSetPrintLimitation",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "body")
      Holder<TypeDevResExtSetPrintLimitation> responseBody) throws Fault {

    initIfRequired();

    logger.debug("setPrintLimitation");

    responseBody.value = new TypeDevResExtSetPrintLimitation();

    CmTypeResult result = withPullPrintSession(requestBody.getApplicationRegistration().getNode(),
        requestBody.getSession().getID(), new KMServiceManager.PullPrintSessionWrapper() {

      @Override
      public void run(KMServiceManager.PullPrintSession pullPrintSession) throws ServiceException {
        // Both limitation values are passed to the session exactly as the device sent them; what
        // they mean is decided by the session.
        pullPrintSession.setPrintLimitation(
            requestBody.getPrintLimitation().getBwPrint(),
            requestBody.getPrintLimitation().getColorPrint());
      }
    });

    responseHeader.value = getResponseHeader();
    responseBody.value.setFunctionVersion(getPullPrintVersion());
    responseBody.value.setResult(result);
  }

  /*
  Returns the next screen, either for the authentication application (cancel
  returns to the start screen) or for pull print (job list and job details).
     */
  @WebMethod(operationName = "DevReqExtGetScreen",
      action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetScreen")
  public void devReqExtGetScreen(
      @WebParam(name = "DevReqHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          partName = "header", header = true)
      TypeHeaderDevReq requestHeader,
      @WebParam(name = "DevReqExtGetScreen",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          partName = "body")
      TypeDevReqExtGetScreen requestBody,
      @WebParam(name = "DevResHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "header", header = true)
      Holder<TypeHeaderDevRes> responseHeader,
      @WebParam(name = "DevResExtGetScreen",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "body")
      Holder<TypeDevResExtGetScreen> responseBody) throws Fault {

    initIfRequired();

    // The application type in the request's function version picks the branch: 5, the value from
    // getAuthVersion, selects the cancel handling, and 3, from getPullPrintVersion, selects the
    // job screens.
    if (requestBody.getFunctionVersion().getApplicationType()
        == getAuthVersion().getApplicationType()) {

      logger.debug("getScreen - auth");
      responseBody.value = new TypeDevResExtGetScreen();

      CmTypeResult result = withDevice(requestBody.getApplicationRegistration().getNode(), new KMServiceManager.DeviceWrapper() {

        @Override
        public void run(KMServiceManager.DeviceService deviceService) throws ServiceException {
          int eventType = requestBody.getEventInfo().getType();
          String eventSrc = requestBody.getEventInfo().getSource().getID();
          // The only event accepted here is type 0 from CancelButton, which sends the device back
          // to StartScreen with screen type 2; anything else fails with an error result.
          if (eventType == 0
              && ("CancelButton".equals(eventSrc)
              || "CancelButton".equals(eventSrc)
              || "CancelButton".equals(eventSrc))) {
            CmTypeScreen screen = new CmTypeScreen();
            screen.setID("StartScreen");
            screen.setType((short) 2);
            responseBody.value.setScreen(screen);
          } else {
            throw new ServiceException("invalid event type/source ID: " + eventType + "/" + eventSrc);
          }
        }
      });

      responseHeader.value = getResponseHeader();
      responseBody.value.setFunctionVersion(getAuthVersion());
      responseBody.value.setResult(result);
    } else if (requestBody.getFunctionVersion().getApplicationType()
        == getPullPrintVersion().getApplicationType()) {

      logger.debug("getScreen - pullPrint");

      responseBody.value = new TypeDevResExtGetScreen();

      CmTypeResult result = withPullPrintSession(requestBody.getApplicationRegistration().getNode(),
          requestBody.getSession().getID(), new KMServiceManager.PullPrintSessionWrapper() {

        @Override
        public void run(KMServiceManager.PullPrintSession pullPrintSession) throws ServiceException {
          int eventType = requestBody.getEventInfo().getType();
          String eventSource = requestBody.getEventInfo().getSource().getID();

          // Event type 1 refreshes the session's job list before the screen is described, so
          // getJobCount and getJobIDs in later getData calls see the refreshed list.
          if (eventType == 1) {
            //the job list screen with a file list of the user's jobs
            pullPrintSession.updateJobList();

            CmTypeScreen baseScreen = new CmTypeScreen();
            baseScreen.setID("JobListScreen");
            // The job list title comes from the session, and the screen is marked type 8 with a
            // file list whose settings are fixed values.
            baseScreen.setMessage(pullPrintSession.getJobListTitle());
            baseScreen.setType((short) 8);

            TypeScreenFileList fileList = new TypeScreenFileList();
            fileList.setListType((short) 1);

            TypeScreenDeleteButton deleteButton = new TypeScreenDeleteButton();
            deleteButton.setEntry((short) 2);
            fileList.setDeleteButton(deleteButton);

            CmTypeLinkButton linkButton = new CmTypeLinkButton();
            linkButton.setEntry((short) 1); //This is a dynamic link button
            fileList.setDynamicLinkButton(linkButton);

            Msg1TypeCustomSetting customSetting = new Msg1TypeCustomSetting();
            customSetting.setType((short) 1);
            fileList.setCustomSetting(customSetting);

            baseScreen.setFileList(fileList);
            responseBody.value.setScreen(baseScreen);
          } else if (eventType == 0 && eventSource.startsWith("JobDetail")) {
            //the job detail screen of the selected job

            CmTypeScreen baseScreen = new CmTypeScreen();
            // The screen ID is the link button ID itself, for example "JobDetail17", so getData
            // can parse the job number back out of the screen ID it receives later.
            baseScreen.setID(eventSource);
            baseScreen.setMessage(pullPrintSession.getJobDetailsTitle());
            baseScreen.setType((short) 3);
            responseBody.value.setScreen(baseScreen);
          } else {
            throw new ServiceException("invalid event type/source ID: " + eventType + "/" + eventSource);
          }
        }
      });

      responseHeader.value = getResponseHeader();
      responseBody.value.setFunctionVersion(getPullPrintVersion());
      responseBody.value.setResult(result);
    }
  }

  /*
  Supplies the data of a screen: the entries of the job list or the details
  of a single job.
     */
  @WebMethod(operationName = "DevReqExtGetData",
      action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetData")
  public void devReqExtGetData(
      @WebParam(name = "DevReqHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          partName = "header", header = true)
      TypeHeaderDevReq requestHeader,
      @WebParam(name = "DevReqExtGetData",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          partName = "body")
      TypeDevReqExtGetData requestBody,
      @WebParam(name = "DevResHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "header", header = true)
      Holder<TypeHeaderDevRes> responseHeader,
      @WebParam(name = "DevResExtGetData",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "body")
      Holder<TypeDevResExtGetData> responseBody) throws Fault {

    initIfRequired();

    logger.debug("getData");

    responseBody.value = new TypeDevResExtGetData();

    CmTypeResult result = withPullPrintSession(requestBody.getApplicationRegistration().getNode(),
        requestBody.getSession().getID(), new KMServiceManager.PullPrintSessionWrapper() {

      @Override
      public void run(KMServiceManager.PullPrintSession pullPrintSession) throws ServiceException {
        String screenId = requestBody.getScreen().getID();
        if (screenId.equals("JobListScreen")) {

          // startNum is one-based, as in the control data paging. Example: start 1, length 5 and
          // 12 jobs fetch from offset 0, and the end flag is 2 because 12 > 5.
          int startNum = requestBody.getObtainCondition().getStart().intValue();
          int batchSize = requestBody.getObtainCondition().getLength().shortValue();

          //job list data is of type 7
          responseBody.value.setType((short) 7);

          int total = pullPrintSession.getJobCount();
          // The session supplies the job IDs for this page; the loop below turns each one into a
          // list entry.
          List<Integer> jobBatch = pullPrintSession.getJobIDs(startNum - 1, batchSize);
          ResGetDataPrintObjectData resGetDataPrintObjectData = new ResGetDataPrintObjectData();

          //2 if more jobs follow this batch, otherwise 1
          resGetDataPrintObjectData.setEndFlag(total > (startNum - 1) + batchSize ? (short) 2 : (short) 1);

          resGetDataPrintObjectData.setTotalItem(new BigInteger(String.valueOf(total)));

          ResGetDataPrintObjectList resGetDataPrintObjectList = new ResGetDataPrintObjectList();

          //Each printObject is an entry:
          for (Integer i : jobBatch) {
            ResGetDataPrintObject resGetDataPrintObject = new ResGetDataPrintObject();
            resGetDataPrintObject.setName(pullPrintSession.getJobDisplaySummary(i));
            // The object ID and its link button ID share the form "JobDetail" plus the job ID, so
            // job 17 gives "JobDetail17"; getScreen, startJob and deleteObject depend on that
            // prefix.
            resGetDataPrintObject.setID("JobDetail" + i);

            Msg1TypeIcon icon = new Msg1TypeIcon();
            icon.setNo((short) 1);
            resGetDataPrintObject.setIcon(icon);

            ResGetDataLinkButton btn = new ResGetDataLinkButton();
            //The next screen will have a similar JobDetail + id as its ID.  
            btn.setID("JobDetail" + i);
            // The link button label is the same session text for every entry; only the ID differs.
            btn.setName(pullPrintSession.getJobDetailsLink());
            resGetDataPrintObject.setLinkButton(btn);
            resGetDataPrintObjectList.getPrintObject().add(resGetDataPrintObject);
          }

          resGetDataPrintObjectList.setArraySize((short) resGetDataPrintObjectList.getPrintObject().size());
          resGetDataPrintObjectData.setPrintObjectList(resGetDataPrintObjectList);

          //add the entries to the resGetDataPrintObjectData
          responseBody.value.setPrintObjectData(resGetDataPrintObjectData);
        } else if (screenId.startsWith("JobDetail")) {
          //Type 3 screens have an object typed message

          int i;
          try {
            // The characters after the prefix must form an int: "JobDetail" alone or "JobDetailX"
            // fails with "no numeric job id".
            i = Integer.valueOf(screenId.substring("JobDetail".length()));
          } catch (NumberFormatException ex) {
            throw new ServiceException("no numeric job id: " + screenId);
          }

          responseBody.value.setType((short) 3);
          CmTypeMessage msg = new CmTypeMessage();
          //should split up the lines according to 40 character wide line length
          msg.setValue(formatMultiline(pullPrintSession.getJobDisplayDetails(i), 40));
          responseBody.value.setMessage(msg);
        } else {
          throw new ServiceException("unknown screen ID: " + screenId);
        }
      }
    });

    responseHeader.value = getResponseHeader();
    responseBody.value.setFunctionVersion(getPullPrintVersion());
    responseBody.value.setResult(result);
  }

  /* 
  Prints the selected jobs or all jobs.
     */
  @WebMethod(operationName = "DevReqExtStartJob",
      action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtStartJob")
  public void devReqExtStartJob(
      @WebParam(name = "DevReqHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          partName = "header", header = true)
      TypeHeaderDevReq requestHeader,
      @WebParam(name = "DevReqExtStartJob",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          partName = "body")
      TypeDevReqExtStartJob requestBody,
      @WebParam(name = "DevResHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "header", header = true)
      Holder<TypeHeaderDevRes> responseHeader,
      @WebParam(name = "DevResExtStartJob",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "body")
      Holder<TypeDevResExtStartJob> responseBody) throws Fault {

    initIfRequired();

    logger.debug("startJob");

    responseBody.value = new TypeDevResExtStartJob();

    CmTypeResult result = withPullPrintSession(requestBody.getApplicationRegistration().getNode(),
        requestBody.getSession().getID(), new KMServiceManager.PullPrintSessionWrapper() {

      @Override
      public void run(KMServiceManager.PullPrintSession pullPrintSession) throws ServiceException {
        // Object type 2 prints the jobs listed in the request, type 1 prints all jobs of the
        // session, and any other type fails.
        short type = requestBody.getPrintObjectSetting().getPrintObjectType();

        if (type == 2) {
          List<Integer> jobIDs = new LinkedList<Integer>();
          // All IDs are checked before anything prints. A single ID without the prefix, or with a
          // non-numeric suffix, aborts the request, and printJobs is not called for the valid IDs
          // either.
          for (ReqStartJobPrintObject printObject
              : requestBody.getPrintObjectSetting().getPrintObjectList().getPrintObject()) {

            if (printObject.getID().startsWith("JobDetail")) {
              Integer i;
              try {
                i = Integer.valueOf(printObject.getID().substring("JobDetail".length()));
                jobIDs.add(i);
              } catch (NumberFormatException ex) {
                throw new ServiceException("invalid print object id: " + printObject.getID());
              }
            } else {
              throw new ServiceException("invalid print object id: " + printObject.getID());
            }
          }
          CmTypeMessage msg = new CmTypeMessage();
          // The lines returned by the session become the device message, each wrapped to 40
          // characters and ended with a newline.
          msg.setValue(formatMultiline(
              pullPrintSession.printJobs(jobIDs), 40));
          responseBody.value.setMessage(msg);
        } else if (type == 1) {
          CmTypeMessage msg = new CmTypeMessage();
          msg.setValue(formatMultiline(
              pullPrintSession.printAllJobs(), 40));
          responseBody.value.setMessage(msg);
        } else {
          throw new ServiceException("Invalid print object type: " + type);
        }
      }
    });

    responseHeader.value = getResponseHeader();
    responseBody.value.setFunctionVersion(getPullPrintVersion());
    responseBody.value.setResult(result);
  }

  /*
  Deletes the selected jobs or all jobs.
     */
  @WebMethod(operationName = "DevReqExtDeleteObject",
      action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtDeleteObject")
  public void devReqExtDeleteObject(
      @WebParam(name = "DevReqHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          partName = "header", header = true)
      TypeHeaderDevReq requestHeader,
      @WebParam(name = "DevReqExtDeleteObject",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          partName = "body")
      TypeDevReqExtDeleteObject requestBody,
      @WebParam(name = "DevResHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "header", header = true)
      Holder<TypeHeaderDevRes> responseHeader,
      @WebParam(name = "DevResExtDeleteObject",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "body")
      Holder<TypeDevResExtDeleteObject> responseBody) throws Fault {

    initIfRequired();

    logger.debug("deleteObject");

    responseBody.value = new TypeDevResExtDeleteObject();

    CmTypeResult result = withPullPrintSession(requestBody.getApplicationRegistration().getNode(),
        requestBody.getSession().getID(), new KMServiceManager.PullPrintSessionWrapper() {

      @Override
      public void run(KMServiceManager.PullPrintSession pullPrintSession) throws ServiceException {
        // Same type values and ID checks as startJob; because the check finishes before deleteJobs
        // is called, a single bad ID leaves all listed jobs in place.
        short type = requestBody.getPrintObjectSetting().getPrintObjectType();

        if (type == 2) {
          List<Integer> jobIDs = new LinkedList<Integer>();
          for (ReqDeleteObjectPrintObject printObject
              : requestBody.getPrintObjectSetting().getPrintObjectList().getPrintObject()) {

            if (printObject.getID().startsWith("JobDetail")) {
              Integer i;
              try {
                i = Integer.valueOf(printObject.getID().substring("JobDetail".length()));
                jobIDs.add(i);
              } catch (NumberFormatException ex) {
                throw new ServiceException("invalid print object id: " + printObject.getID());
              }
            } else {
              throw new ServiceException("invalid print object id: " + printObject.getID());
            }
          }
          pullPrintSession.deleteJobs(jobIDs);
        } else if (type == 1) {
          pullPrintSession.deleteAllJobs();
        } else {
          throw new ServiceException("Invalid print object type: " + type);
        }
      }
    });

    responseHeader.value = getResponseHeader();
    responseBody.value.setFunctionVersion(getPullPrintVersion());
    responseBody.value.setResult(result);
  }

  /*
  Disconnects the pull print session; no response is sent.
  */
  @WebMethod(operationName = "DevRptExtDisconnect",
      action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevRptExtDisconnect")
  @Oneway
  public void devRptExtDisconnect(
      @WebParam(name = "DevRptHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          partName = "header", header = true)
      TypeHeaderReq requestHeader,
      @WebParam(name = "DevRptExtDisconnect",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          partName = "responseBody.value")
      TypeDevRptExtDisconnect requestBody) {

    initIfRequired();

    logger.debug("disconnect");

    // This operation is one-way, so the CmTypeResult is dropped and a failure shows up only in the
    // log written by handleResult.
    withPullPrintSession(requestBody.getApplicationRegistration().getNode(),
        requestBody.getSession().getID(), new KMServiceManager.PullPrintSessionWrapper() {

      @Override
      public void run(KMServiceManager.PullPrintSession pullPrintSession) {
        pullPrintSession.disconnect();
      }
    });
  }

  /* 
  The device queries the server for its eligible account mappings.
  */
  @WebMethod(operationName = "DevReqExtGetAccountMap",
      action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetAccountMap")
  public void devReqExtGetAccountMap(
      @WebParam(name = "DevReqHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          partName = "header", header = true)
      TypeHeaderDevReq requestHeader,
      @WebParam(name = "DevReqExtGetAccountMap",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          partName = "body")
      TypeDevReqExtGetAccountMap requestBody,
      @WebParam(name = "DevResHeader",
          targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "header", header = true)
      Holder<TypeHeaderDevRes> responseHeader,
      @WebParam(name = "DevResExtGetAccountMap",
          targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
          mode = WebParam.Mode.OUT, partName = "body")
      Holder<TypeDevResExtGetAccountMap> responseBody) throws Fault {

    logger.debug("getAccountMap");

    initIfRequired();
    responseBody.value = new TypeDevResExtGetAccountMap();

    CmTypeResult result = withUserSession(requestBody.getApplicationRegistration().getNode(),
        requestBody.getUser().getID(), new KMServiceManager.UserSessionWrapper() {

      @Override
      public void run(KMServiceManager.UserSession userSession) {
        // Each section is filled only when the session tracks the matching job type; its map type
        // is then set to 1 next to the map, and sections that are not tracked stay unset.
        AccountMapType type = new AccountMapType();
        AccountMap map = new AccountMap();

        if (userSession.isTracking(ExtDeviceIntegrationAPI.JobType.COPY)) {

          type.setCopyMapType((short) 1);

          DocumentAccountList docList = new DocumentAccountList();

          // A single media info entry, with type 1 and the other fields at 0, is built once and
          // shared by the three document accounts below.
          MediaInfoList mil = new MediaInfoList();
          MediaInfo mi = new MediaInfo();
          mi.setType((short) 1);
          mi.setWeight((short) 0);
          mi.setIndex((short) 0);
          mi.setColor((short) 0);
          mi.setOther((short) 0);
          mil.getMediaInfo().add(mi);

          mil.setArraySize((short) mil.getMediaInfo().size());

          // Local helper: for one index and its paper sizes, it asks the session for four page
          // costs. Simplex and duplex with the first flag false fill the full color and mono color
          // entries; with the flag true they fill black and no-image. The resulting
          // DocumentAccount is added to the list.
          class CopyCostCalculator {

            void addAccount(int ix, PaperSizeEnum[] sizes) {
              DocumentAccount da = new DocumentAccount();
              da.setID((short) ix);
              da.setMediaInfoList(mil);

              ColorTypeAccount cta = new ColorTypeAccount();
              PrintSideAccount psa = new PrintSideAccount();

              psa.setDuplex(userSession.calculateCopyPageCost(sizes, false, true));
              psa.setSimplex(userSession.calculateCopyPageCost(sizes, false, false));
              // The same PrintSideAccount object is set on both full color and mono color, so the
              // two entries carry identical costs; black and no-image share gpsa in the same way.
              cta.setFullColor(psa);
              cta.setMonoColor(psa);

              PrintSideAccount gpsa = new PrintSideAccount();
              gpsa.setDuplex(userSession.calculateCopyPageCost(sizes, true, true));
              gpsa.setSimplex(userSession.calculateCopyPageCost(sizes, true, false));
              cta.setBlack(gpsa);
              cta.setNoImage(gpsa);
              da.setColorTypeAccount(cta);

              docList.getDocumentAccount().add(da);
            }
          }
          CopyCostCalculator ccc = new CopyCostCalculator();
          // Index 0 covers A5, index 1 covers A4 and Letter, and index 2 covers A3 and 11x17;
          // calculateCopyPageCost receives the whole size array for each index.
          ccc.addAccount(0, new PaperSizeEnum[]{PaperSizeEnum.A5});
          ccc.addAccount(1, new PaperSizeEnum[]{PaperSizeEnum.A4, PaperSizeEnum.LETTER});
          ccc.addAccount(2, new PaperSizeEnum[]{PaperSizeEnum.A3, PaperSizeEnum.SIZE_11X17});
          docList.setArraySize((short) docList.getDocumentAccount().size());

          //Set the finishUpAccount information (cost for finishers)
          FinishUpAccount finishUpAccount = new FinishUpAccount();
          // Finisher costs for fold, punch and staple are all sent as "0".
          Fold foldAccount = new Fold();
          foldAccount.setBooklet("0");
          foldAccount.setOther("0");
          finishUpAccount.setFold(foldAccount);
          finishUpAccount.setPunch("0");
          Staple stapleAccount = new Staple();
          stapleAccount.setOnePoint("0");
          stapleAccount.setMultiPoint("0");
          finishUpAccount.setStaple(stapleAccount);

          //set accounting info
          CopyMap copyMap = new CopyMap();
          copyMap.setDocumentAccountList(docList);
          copyMap.setFinishUpAccount(finishUpAccount);
          map.setCopyMap(copyMap);
        }

        if (userSession.isTracking(ExtDeviceIntegrationAPI.JobType.COPY)) {
          type.setPrintMapType((short) 1);

          // The print map is built the same way as the copy map, with the same three paper size
          // groups, the same cost calls and zero finisher costs.
          DocumentAccountList docList = new DocumentAccountList();

          MediaInfoList mil = new MediaInfoList();
          MediaInfo mi = new MediaInfo();
          mi.setType((short) 1);
          mi.setWeight((short) 0);
          mi.setIndex((short) 0);
          mi.setColor((short) 0);
          mi.setOther((short) 0);
          mil.getMediaInfo().add(mi);
          mil.setArraySize((short) mil.getMediaInfo().size());

          class CopyCostCalculator {

            void addAccount(int ix, PaperSizeEnum[] sizes) {
              DocumentAccount da = new DocumentAccount();
              da.setID((short) ix);
              da.setMediaInfoList(mil);

              ColorTypeAccount cta = new ColorTypeAccount();
              PrintSideAccount psa = new PrintSideAccount();

              psa.setDuplex(userSession.calculateCopyPageCost(sizes, false, true));
              psa.setSimplex(userSession.calculateCopyPageCost(sizes, false, false));
              cta.setFullColor(psa);
              cta.setMonoColor(psa);

              PrintSideAccount gpsa = new PrintSideAccount();
              gpsa.setDuplex(userSession.calculateCopyPageCost(sizes, true, true));
              gpsa.setSimplex(userSession.calculateCopyPageCost(sizes, true, false));
              cta.setBlack(gpsa);
              cta.setNoImage(gpsa);
              da.setColorTypeAccount(cta);

              docList.getDocumentAccount().add(da);
            }
          }
          CopyCostCalculator ccc = new CopyCostCalculator();
          ccc.addAccount(0, new PaperSizeEnum[]{PaperSizeEnum.A5});
          ccc.addAccount(1, new PaperSizeEnum[]{PaperSizeEnum.A4, PaperSizeEnum.LETTER});
          ccc.addAccount(2, new PaperSizeEnum[]{PaperSizeEnum.A3, PaperSizeEnum.SIZE_11X17});
          docList.setArraySize((short) docList.getDocumentAccount().size());

          FinishUpAccount finishUpAccount = new FinishUpAccount();
          Fold foldAccount = new Fold();
          foldAccount.setBooklet("0");
          foldAccount.setOther("0");
          finishUpAccount.setFold(foldAccount);
          finishUpAccount.setPunch("0");
          Staple stapleAccount = new Staple();
          stapleAccount.setOnePoint("0");
          stapleAccount.setMultiPoint("0");
          finishUpAccount.setStaple(stapleAccount);

          PrintMap printMap = new PrintMap();
          printMap.setDocumentAccountList(docList);
          printMap.setFinishUpAccount(finishUpAccount);
          map.setPrintMap(printMap);
        }

        if (userSession.isTracking(ExtDeviceIntegrationAPI.JobType.SCAN)) {

          type.setScanMapType((short) 1);

          // One scan page cost string serves every scan type and every color mode.
          String cost = userSession.calculateScanPageCost();

          ScanMap scanMap = new ScanMap();
          ScanDocumentAccountList scanDocList = new ScanDocumentAccountList();
          ScanColorTypeAccount scta = new ScanColorTypeAccount();
          ScanTypeAccount sta = new ScanTypeAccount();

          sta.setNetWorkFax(cost);
          sta.setPullScan(cost);
          sta.setPushScan(cost);

          scta.setBlack(sta);
          scta.setFullColor(sta);
          scta.setGrayScale(sta);

          // Three scan document accounts, with IDs 0 to 2, share the same color type account
          // object, so they all carry the same cost.
          ScanDocumentAccount sda = new ScanDocumentAccount();
          sda.setID((short) 0);
          sda.setScanColorTypeAccount(scta);
          scanDocList.getScanDocumentAccount().add(sda);

          ScanDocumentAccount sda2 = new ScanDocumentAccount();
          sda2.setID((short) 1);
          sda2.setScanColorTypeAccount(scta);
          scanDocList.getScanDocumentAccount().add(sda2);

          ScanDocumentAccount sda3 = new ScanDocumentAccount();
          sda3.setID((short) 2);
          sda3.setScanColorTypeAccount(scta);
          scanDocList.getScanDocumentAccount().add(sda3);

          scanDocList.setArraySize((short) scanDocList.getScanDocumentAccount().size());
          scanMap.setScanDocumentAccountList(scanDocList);
          map.setScanMap(scanMap);
        }

        if (userSession.isTracking(ExtDeviceIntegrationAPI.JobType.FAX)) {
          type.setFaxMapType((short) 1);
          // One fax page cost fills every resolution of the three fax document accounts, while
          // communication and connect costs are "0".
          String cost = userSession.calculateFaxPageCost();

          FaxMapList faxMapList = new FaxMapList();
          FaxMap faxMap = new FaxMap();
          faxMap.setCommunicationAccount("0");
          faxMap.setConnectAccount("0");

          FaxDocumentAccountList faxDocumentAccountList = new FaxDocumentAccountList();
          FaxDocumentAccount faxDocumentAccount = new FaxDocumentAccount();
          faxDocumentAccount.setID("0");
          faxDocumentAccount.setFine(cost);
          faxDocumentAccount.setStandard(cost);
          faxDocumentAccount.setSuperFine(cost);
          faxDocumentAccount.setUltraFine(cost);
          faxDocumentAccountList.getFaxDocumentAccount().add(faxDocumentAccount);

          FaxDocumentAccount faxDocumentAccount2 = new FaxDocumentAccount();
          faxDocumentAccount2.setID("1");
          faxDocumentAccount2.setFine(cost);
          faxDocumentAccount2.setStandard(cost);
          faxDocumentAccount2.setSuperFine(cost);
          faxDocumentAccount2.setUltraFine(cost);
          faxDocumentAccountList.getFaxDocumentAccount().add(faxDocumentAccount2);

          FaxDocumentAccount faxDocumentAccount3 = new FaxDocumentAccount();
          faxDocumentAccount3.setID("2");
          faxDocumentAccount3.setFine(cost);
          faxDocumentAccount3.setStandard(cost);
          faxDocumentAccount3.setSuperFine(cost);
          faxDocumentAccount3.setUltraFine(cost);
          faxDocumentAccountList.getFaxDocumentAccount().add(faxDocumentAccount3);

          // Unlike the other lists, this one takes its array size as the string "3", which matches
          // the three entries added above.
          faxDocumentAccountList.setArraySize("3");
          faxMap.setFaxDocumentAccountList(faxDocumentAccountList);

          // A request line number of 3 produces two fax map entries, both the same object; any
          // other line number produces one.
          if (requestBody.getFaxMapRequest().getLineNumber() == 3) {
            faxMapList.setArraySize((short) 2);
            faxMapList.getFaxMap().add(faxMap);
            faxMapList.getFaxMap().add(faxMap);
          } else {
            faxMapList.setArraySize((short) 1);
            faxMapList.getFaxMap().add(faxMap);
          }
          map.setFaxMapList(faxMapList);
        }

        // The map and its type markers are set together, so a section present in the map has its
        // type set to 1.
        responseBody.value.setAccountMap(map);
        responseBody.value.setAccountMapType(type);
      }
    });

    responseHeader.value = getResponseHeader();
    responseBody.value.setFunctionVersion(getAuthVersion());
    responseBody.value.setResult(result);
  }

  //----------------------------------------------
  // non-implemented webservice methods
  //----------------------------------------------
  @SuppressWarnings("EmptyMethod")
  public void devReqExtCloseScreen(TypeHeaderDevReq devReqExtCloseScreenHeader, TypeDevReqExtCloseScreen devReqExtCloseScreenBody, Holder<TypeHeaderDevRes> devResExtCloseScreenHeader, Holder<TypeDevResExtCloseScreen> devResExtCloseScreenBody) throws Fault {
    logger.debug("closeScreen");
    initIfRequired();
  }

  @SuppressWarnings("EmptyMethod")
  public void devReqExtGetUserConfiguration(TypeHeaderDevReq devReqExtGetUserConfigurationHeader, TypeDevReqExtGetUserConfiguration devReqExtGetUserConfigurationBody, Holder<TypeHeaderDevRes> devResExtGetUserConfigurationHeader, Holder<TypeDevResExtGetUserConfiguration> devResExtGetUserConfigurationBody) throws Fault {
    logger.debug("getUserConfiguration");
    initIfRequired();
  }

  @SuppressWarnings("EmptyMethod")
  public void devReqExtNotifyLogout(TypeHeaderDevReq devReqExtNotifyLogoutHeader, TypeDevReqExtNotifyLogout devReqExtNotifyLogoutBody, Holder<TypeHeaderDevRes> devResExtNotifyLogoutHeader, Holder<TypeDevResExtNotifyLogout> devResExtNotifyLogoutBody) throws Fault {
    logger.debug("notifyLogout");
    initIfRequired();
  }

  @SuppressWarnings("EmptyMethod")
  public void devReqExtSetDefaultApplication(TypeHeaderDevReq devReqExtSetDefaultApplicationHeader, TypeDevReqExtSetDefaultApplication devReqExtSetDefaultApplicationBody, Holder<TypeHeaderDevRes> devResExtSetDefaultApplicationHeader, Holder<TypeDevResExtSetDefaultApplication> devResExtSetDefaultApplicationBody) throws Fault {
    logger.debug("setDefaultApplication");
    initIfRequired();
  }

  @SuppressWarnings("EmptyMethod")
  public void devReqExtSetMyPanelInfo(TypeHeaderDevReq devReqExtSetMyPanelInfoHeader, TypeDevReqExtSetMyPanelInfo devReqExtSetMyPanelInfoBody, Holder<TypeHeaderDevRes> devResExtSetMyPanelInfoHeader, Holder<TypeDevResExtSetMyPanelInfo> devResExtSetMyPanelInfoBody) throws Fault {
    logger.debug("setMyPanelInfo");
    initIfRequired();
  }

  @SuppressWarnings("EmptyMethod")
  public void devRptExtNotifyCloseScreen(TypeHeaderDevReq devRptExtNotifyCloseScreenHeader, TypeDevRptExtNotifyCloseScreen devRptExtNotifyCloseScreenBody) {
    logger.debug("notifyCloseScreen");
    initIfRequired();
  }

  @SuppressWarnings("EmptyMethod")
  public void devRptExtDisconnect(TypeHeaderDevReq devRptExtDisconnectHeader, TypeDevRptExtDisconnect devRptExtDisconnectBody) {
    logger.debug("disconnect");
    initIfRequired();
  }

  @SuppressWarnings("EmptyMethod")
  public void devRptExtJobStatus(TypeHeaderDevReq devRptExtJobStatusHeader, TypeDevRptExtJobStatus devRptExtJobStatusBody) {
    logger.debug("notifyCloseScreen");
    initIfRequired();
  }

  @SuppressWarnings("EmptyMethod")
  public void devReqExtConfirmStartJob(TypeHeaderDevReq devReqExtConfirmStartJobHeader, TypeDevReqExtConfirmStartJob devReqExtConfirmStartJobBody, Holder<TypeHeaderDevRes> devResExtConfirmStartJobHeader, Holder<TypeDevResExtConfirmStartJob> devResExtConfirmStartJobBody) throws Fault {
    logger.debug("confirmStartJob");
    initIfRequired();
  }

  @SuppressWarnings("EmptyMethod")
  public void devReqExtNotifyCustomData(TypeHeaderDevReq devReqExtNotifyCustomDataHeader, TypeDevReqExtNotifyCustomData devReqExtNotifyCustomDataBody, Holder<TypeHeaderDevRes> devResExtNotifyCustomDataHeader, Holder<TypeDevResExtNotifyCustomData> devResExtNotifyCustomDataBody) throws Fault {
    logger.debug("notifyCustomData");
    initIfRequired();
  }

  /**
   * Lazily looks up the device manager from the Spring application context
   * of the servlet context of the current request.
   */
  private synchronized void initIfRequired() {
    // The check runs under the instance lock, so requests that arrive together on a fresh instance
    // perform the lookup only once; later calls find the field set and return at once.
    if (_deviceManager == null) {
      final MessageContext msgCtx = _wsContext.getMessageContext();
      // The servlet context is read from the JAX-WS message context under the standard servlet
      // context key, and WebApplicationContextUtils returns the Spring root context stored on it.
      final ApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext((ServletContext) msgCtx.get("javax.xml.ws.servlet.context"));
      _deviceManager = (KMServiceManager) ctx.getBean("konicaMinoltaDeviceManager3");
    }
  }

  // Runs the call and encodes the outcome: result info 1 on success, or result info 2 with error
  // code 1 when an exception is thrown. Each failure is logged together with its stack trace.
  private CmTypeResult handleResult(ServiceCall call) {
    final CmTypeResult result = new CmTypeResult();
    try {
      call.run();
      result.setResultInfo((short) 1);
    } catch (Exception ex) {
      final TypeResultErrorInfo resultInfo = new TypeResultErrorInfo();
      resultInfo.setCode((short) 1);
      String errorText = "";
      // Only a ServiceException supplies a user message. Other exceptions, such as a
      // NullPointerException from a request field that was not sent, and a ServiceException with a
      // blank message, show the generic administrator message instead.
      if (ex instanceof ServiceException) {
        errorText = ((ServiceException) ex).getUserMessage();
      }
      if (StringUtils.isBlank(errorText)) {
        resultInfo.setDescription(wordWrap(
            "System error. Please contact the system administrator.", 40, "\\"));
      } else {
        // The description is wrapped to 40 characters with a backslash as the line separator, so
        // backslashes in the message are replaced with '/' first; otherwise they could not be told
        // apart from the line breaks.
        resultInfo.setDescription(wordWrap(errorText.replace('\\', '/'), 40, "\\"));
      }
      result.setErrorInfo(resultInfo);
      result.setResultInfo((short) 2);
      logger.error(ex, ex);
    }
    return result;
  }

  // WordUtils.wrap with wrapLongWords set to true also splits words longer than the limit: with a
  // limit of 40, a 50-character token becomes one line of 40 and one of 10.
  private String wordWrap(String text, int maxLineLength, String sep) {
    return WordUtils.wrap(text, maxLineLength, sep, true);
  }

  // Each input line is wrapped on its own and followed by a newline, so ["Hello"] with a limit of
  // 40 gives "Hello\n", and an empty list gives an empty string.
  private String formatMultiline(List<String> lines, int maxLineLength) {
    final StringBuilder msg = new StringBuilder();
    for (String line : lines) {
      msg.append(wordWrap(line, maxLineLength, "\n")).append('\n');
    }
    return msg.toString();
  }

  private CmTypeResult withUserSession(final String node, final String userid, final KMServiceManager.UserSessionWrapper wrap) {
    // This overload passes true as throwExcOnMissingSessionId; notifyCounter and
    // returnCounterTicket call the four-argument form with false.
    return withUserSession(node, userid, wrap, true);
  }

  // Runs the manager call inside handleResult. A user ID that fails Integer.valueOf is reported as
  // "user id must be a number", while a bad node name is reported by getDeviceIdFromNodeName with
  // its own message.
  private CmTypeResult withUserSession(final String node, final String userid, final KMServiceManager.UserSessionWrapper wrap, final boolean throwExcOnMissingSessionId) {
    return handleResult(new ServiceCall() {

      @Override
      public void run() throws ServiceException {
        try {
          _deviceManager.withUserSession(
              getDeviceIdFromNodeName(node), Integer.valueOf(userid), wrap, throwExcOnMissingSessionId);
        } catch (NumberFormatException nex) {
          throw new ServiceException("user id must be a number: " + userid);
        }
      }
    });
  }

  // No user ID is involved: the manager finds the current user session from the device ID alone.
  private CmTypeResult withCurrentUserSession(final String node, final KMServiceManager.UserSessionWrapper wrap) {
    return handleResult(new ServiceCall() {

      @Override
      public void run() throws ServiceException {
        _deviceManager.withCurrentUserSession(getDeviceIdFromNodeName(node), wrap);
      }
    });
  }

  // The session ID string is passed to the manager unchanged; only the node name is parsed here.
  private CmTypeResult withPullPrintSession(final String node, final String sessionId, final KMServiceManager.PullPrintSessionWrapper wrap) {
    return handleResult(new ServiceCall() {

      @Override
      public void run() throws ServiceException {
        _deviceManager.withPullPrintSession(getDeviceIdFromNodeName(node), sessionId, wrap);
      }
    });
  }

  private CmTypeResult withDevice(final String node, final KMServiceManager.DeviceWrapper wrap) {
    return handleResult(new ServiceCall() {

      @Override
      public void run() throws ServiceException {
        _deviceManager.withDevice(getDeviceIdFromNodeName(node), wrap);
      }
    });
  }

  // The node name must be "PPCT" followed by a number that Long.valueOf accepts, so "PPCT42" gives
  // 42. "PPCT" alone or "PPCTabc" fails with "invalid number format", and any other prefix fails
  // with "invalid node name prefix".
  private long getDeviceIdFromNodeName(final String nodeName) throws ServiceException {
    if (!nodeName.startsWith("PPCT")) {
      throw new ServiceException("invalid node name prefix: " + nodeName);
    }
    try {
      return Long.valueOf(nodeName.substring("PPCT".length()));
    } catch (NumberFormatException nex) {
      throw new ServiceException("invalid number format: " + nodeName);
    }
  }

  private TypeHeaderDevRes getResponseHeader() {
    // Each call builds a new header with application ID 0 and version 101.0, so responses do not
    // share header objects.
    final TypeHeaderDevRes hd = new TypeHeaderDevRes();
    hd.setApplicationID(BigInteger.ZERO);
    final Version version = new Version();
    version.setMajor(101L);
    version.setMinor(0L);
    hd.setVersion(version);
    return hd;
  }

  private CmTypeFunctionVersion getAuthVersion() {
    // Authentication responses report application type 5 with version 2.0; getScreen compares
    // incoming application types against this value.
    return getFunctionVersion(5, 2, 0);
  }

  private CmTypeFunctionVersion getPullPrintVersion() {
    // Pull print responses report application type 3 with version 2.0; getScreen uses this type
    // for its second branch.
    return getFunctionVersion(3, 2, 0);
  }

  private CmTypeFunctionVersion getFunctionVersion(int appType, int majorVersion, int minorVersion) {
    final CmTypeFunctionVersion version = new CmTypeFunctionVersion();
    // The int arguments are narrowed to short for the JAXB fields.
    version.setApplicationType((short) appType);
    version.setMajor((short) majorVersion);
    version.setMinor((short) minorVersion);
    version.setSpecial("");
    return version;
  }

  // The unit of work that handleResult runs; it can throw a ServiceException to supply a
  // user-facing message, and handleResult catches other exceptions as well.
  interface ServiceCall {

    void run() throws ServiceException;
  }
}
