/*
 * Reads and changes a Xerox device's UI settings over its XConfig-UI SOAP web service: the default
 * pathway, the default application of a pathway, and the DADH default application. Each public
 * operation builds a request body and WS-Addressing headers, then allocates Holders for the
 * response body and response headers. The headers are a To value taken from getTargetUrl, a fixed
 * Action URI per operation, and an empty MessageId. It then calls a port that getProxy obtains
 * from one WSDL service object shared by all instances. Every call except getInterfaceVersion also
 * sends a WS-Security header built from the stored user name and password. Two helpers,
 * findPathWayApplicationNotFromVendor and getServicesPathway, fetch a list from the device and
 * choose a name locally.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.ext.device.xerox.XeroxUtil;

import com.papercut.server.lang.ext.device.SOAPLogMessageHandler;
import com.papercut.server.lang.service.ServiceException;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.ApplicationType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.EnumerateApplicationListRequestType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.EnumerateApplicationListResponseType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.EnumeratePathwayListRequestType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.EnumeratePathwayListResponseType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetDADHDefaultApplicationRequestType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetDADHDefaultApplicationResponseType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetDefaultPathwayRequestType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetDefaultPathwayResponseType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetInterfaceVersionRequestType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetInterfaceVersionResponseType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetPathwayDefaultApplicationRequestType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetPathwayDefaultApplicationResponseType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.InterfaceVersionType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.InvalidPathway_Exception;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.PathwayType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.SetDADHDefaultApplicationRequestType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.SetDADHDefaultApplicationResponseType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.SetDefaultPathwayRequestType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.SetDefaultPathwayResponseType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.SetPathwayDefaultApplicationRequestType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.SetPathwayDefaultApplicationResponseType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.XConfigUIType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.XConfigUIWsdl;

import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Holder;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlsoap.schemas.ws._2004._08.addressing.ActionType;
import org.xmlsoap.schemas.ws._2004._08.addressing.AttributedURI;
import org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType;
import org.xmlsoap.schemas.ws._2004._08.addressing.Relationship;
import org.xmlsoap.schemas.ws._2004._08.addressing.ReplyToType;
import org.xmlsoap.schemas.ws._2004._08.addressing.ToType;

public class UIConfigurationSoapOutbound {

  private static final Logger logger = LoggerFactory.getLogger(UIConfigurationSoapOutbound.class);

  /**
   * Matched as a case-insensitive substring in getServicesPathway, so a pathway named "My
   * services" would match.
   */
  protected static final String SERVICES_PATHWAY = "Services";

  /**
   * Used only to build the target URL, so it fixes which device every request goes to.
   */
  protected final String _hostName;

  /**
   * Together with _password, this goes into a fresh WS-Security header on every request except
   * getInterfaceVersion.
   */
  protected final String _userName;

  protected final String _password;

  /**
   * Stamped as the vendor on each application that this class sets as a default.
   */
  protected final String _vendor;

  /**
   * Created once when the class loads and shared by all instances; getProxy asks it for a port on
   * every call.
   */
  private static final XConfigUIWsdl X_CONFIG_UI_WSDL;

  static {
    X_CONFIG_UI_WSDL = createXConfigUIWsdl();
  }

  /**
   * Only stores the arguments, without checking them; nothing contacts the device until an
   * operation is called.
   */
  public UIConfigurationSoapOutbound(String hostName, String userName, String password,
      String vendor) {
    super();
    this._hostName = hostName;
    this._userName = userName;
    this._password = password;
    this._vendor = vendor;
  }

  /**
   * Formats the reply as major.minor.revision, so parts 2, 1 and 5 give "2.1.5". Unlike the other
   * operations, it sends no security header and does send an empty ReplyTo header.
   */
  public String getInterfaceVersion() throws Exception {

    if (logger.isDebugEnabled()) {
      logger.debug("getInterfaceVersion - Device: {}", this._hostName);
    }

    GetInterfaceVersionRequestType req = new GetInterfaceVersionRequestType();

    ToType to = new ToType();
    // The To header carries the same https URL that getProxy configures the port with, so the two
    // must stay in step.
    to.setValue(this.getTargetUrl().toString());

    ReplyToType reply = new ReplyToType();

    ActionType action = new ActionType();
    action.setValue(
        "http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/GetInterfaceVersion");

    // No id value is set, so the MessageId header goes out empty; every operation below does the
    // same.
    MessageIdType messageId = new MessageIdType();

    // The proxy fills these Holders with the response body and headers; only the body holder is
    // read afterwards.
    Holder<GetInterfaceVersionResponseType> respVersion = new Holder<>();

    Holder<ToType> respToType = new Holder<>();

    Holder<AttributedURI> respAction = new Holder<>();

    Holder<MessageIdType> respMsgId = new Holder<>();

    Holder<Relationship> respRelationship = new Holder<>();

    this.getProxy().getInterfaceVersion(req, to, reply, action, messageId,
        respVersion, respToType, respAction, respMsgId, respRelationship);

    // Reads the version from the body the proxy placed in the holder; the response headers are
    // ignored.
    InterfaceVersionType r = respVersion.value.getVersion();
    return r.getMajorVersion() + "." + r.getMinorVersion() + "." + r.getRevision();
  }

  /**
   * Example: apps (Acme, "Copy"), (Other, "Scan"), (Other, "My Home") with excludeVendor "Acme"
   * set firstApp to "Scan" and then return "My Home". If the list is empty or every app is from
   * the excluded vendor, it returns null. Vendor names are compared exactly, case included.
   */
  public String findPathWayApplicationNotFromVendor(String pathway, String excludeVendor)
      throws Exception {
    String firstApp = null;
    List<ApplicationType> apps = this.enumerateApplicationList(pathway);
    for (ApplicationType type : apps) {
      if (!type.getVendor().equals(excludeVendor)) {
        if (firstApp == null) {
          // Grab the first non-vendor application. This is the default if
          // no 'Home' app is present.
          firstApp = type.getName();
        }
        // A case-insensitive substring test, so "HOMEPAGE" also matches; the first such app in
        // device order wins over firstApp.
        if (StringUtils.containsIgnoreCase(type.getName(), "Home")) {
          return type.getName();
        }
      }
    }
    return firstApp;
  }

  /**
   * Returns the name of the pathway the device currently uses as its default.
   */
  public String getDefaultPathway() throws Exception {
    GetDefaultPathwayRequestType req = new GetDefaultPathwayRequestType();

    ToType to = new ToType();
    to.setValue(this.getTargetUrl().toString());

    ActionType action = new ActionType();
    action.setValue(
        "http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/GetDefaultPathway");

    MessageIdType messageId = new MessageIdType();

    Holder<GetDefaultPathwayResponseType> respPathway = new Holder<>();

    Holder<ToType> respToType = new Holder<>();

    Holder<AttributedURI> respAction = new Holder<>();

    Holder<MessageIdType> respMsgId = new Holder<>();

    Holder<Relationship> respRelationship = new Holder<>();

    // The header is built anew from the stored credentials for each request and passed as the last
    // proxy argument.
    SecurityHeaderType security = SecurityHeader.createSecurityHeader(this._userName,
        this._password);

    this.getProxy().getDefaultPathway(req,
        to, action, messageId, respPathway, respToType, respAction, respMsgId,
        respRelationship, security);

    return respPathway.value.getPathway().getName();
  }

  /**
   * The response is not inspected, so success means only that the proxy call returned without an
   * exception.
   */
  public void setDefaultPathway(String pathway) throws Exception {
    SetDefaultPathwayRequestType req = new SetDefaultPathwayRequestType();
    // Only the name is sent; the device identifies the pathway by it.
    PathwayType pwtype = new PathwayType();
    pwtype.setName(pathway);
    req.setPathway(pwtype);

    ToType to = new ToType();
    to.setValue(this.getTargetUrl().toString());

    ActionType action = new ActionType();
    action.setValue(
        "http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/SetDefaultPathway");

    MessageIdType messageId = new MessageIdType();

    Holder<SetDefaultPathwayResponseType> respPathway = new Holder<>();

    Holder<ToType> respToType = new Holder<>();

    Holder<AttributedURI> respAction = new Holder<>();

    Holder<MessageIdType> respMsgId = new Holder<>();

    Holder<Relationship> respRelationship = new Holder<>();

    SecurityHeaderType security = SecurityHeader.createSecurityHeader(this._userName,
        this._password);

    this.getProxy().setDefaultPathway(req, to,
        action, messageId, respPathway, respToType, respAction, respMsgId,
        respRelationship, security);
  }

  /**
   * Asks for the default application of the named pathway and returns only that application's
   * name.
   */
  public String getPathwayDefaultApplication(String pathway) throws Exception {
    GetPathwayDefaultApplicationRequestType req =
        new GetPathwayDefaultApplicationRequestType();
    PathwayType pwtype = new PathwayType();
    pwtype.setName(pathway);
    req.setPathway(pwtype);

    ToType to = new ToType();
    to.setValue(this.getTargetUrl().toString());

    ActionType action = new ActionType();
    action.setValue(
        "http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/GetPathwayDefaultApplication");

    MessageIdType messageId = new MessageIdType();

    Holder<GetPathwayDefaultApplicationResponseType> resp = new Holder<>();

    Holder<ToType> respToType = new Holder<>();

    Holder<AttributedURI> respAction = new Holder<>();

    Holder<MessageIdType> respMsgId = new Holder<>();

    Holder<Relationship> respRelationship = new Holder<>();

    SecurityHeaderType security = SecurityHeader.createSecurityHeader(this._userName,
        this._password);

    this.getProxy().getPathwayDefaultApplication(req,
        to, action, messageId, resp, respToType, respAction, respMsgId,
        respRelationship, security);

    return resp.value.getApplication().getName();

  }

  /**
   * Describes the application by name, marks it as non-native and gives it this instance's
   * _vendor, so it can only name applications of that vendor. The response is not read.
   */
  public void setPathwayDefaultApplication(String pathway, String appname) throws Exception {
    SetPathwayDefaultApplicationRequestType req =
        new SetPathwayDefaultApplicationRequestType();
    PathwayType pwtype = new PathwayType();
    pwtype.setName(pathway);
    req.setPathway(pwtype);
    ApplicationType apptype = new ApplicationType();
    apptype.setName(appname);
    apptype.setIsNative(false);
    apptype.setVendor(this._vendor);
    req.setApplication(apptype);

    ToType to = new ToType();
    to.setValue(this.getTargetUrl().toString());

    ActionType action = new ActionType();
    action.setValue(
        "http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/SetPathwayDefaultApplication");

    MessageIdType messageId = new MessageIdType();

    Holder<SetPathwayDefaultApplicationResponseType> respPathway = new Holder<>();

    Holder<ToType> respToType = new Holder<>();

    Holder<AttributedURI> respAction = new Holder<>();

    Holder<MessageIdType> respMsgId = new Holder<>();

    Holder<Relationship> respRelationship = new Holder<>();

    SecurityHeaderType security = SecurityHeader.createSecurityHeader(this._userName,
        this._password);

    this.getProxy().setPathwayDefaultApplication(req,
        to, action, messageId, respPathway, respToType, respAction, respMsgId,
        respRelationship, security);
  }

  /**
   * Reads the DADH default application and returns only its name.
   */
  public String getDADHDefaultApplication() throws Exception {
    GetDADHDefaultApplicationRequestType req = new GetDADHDefaultApplicationRequestType();

    ToType to = new ToType();
    to.setValue(this.getTargetUrl().toString());

    ActionType action = new ActionType();
    action.setValue(
        "http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/GetDADHDefaultApplication");

    MessageIdType messageId = new MessageIdType();

    Holder<GetDADHDefaultApplicationResponseType> resp = new Holder<>();

    Holder<ToType> respToType = new Holder<>();

    Holder<AttributedURI> respAction = new Holder<>();

    Holder<MessageIdType> respMsgId = new Holder<>();

    Holder<Relationship> respRelationship = new Holder<>();

    SecurityHeaderType security = SecurityHeader.createSecurityHeader(this._userName,
        this._password);

    this.getProxy().getDADHDefaultApplication(req, to,
        action, messageId, resp, respToType, respAction, respMsgId, respRelationship,
        security);

    return resp.value.getApplication().getName();
  }

  /**
   * For a null, empty or whitespace-only appname, the request goes out with no application set.
   * The ApplicationType built here is then left unused.
   */
  public void setDADHDefaultApplication(String appname) throws Exception {
    SetDADHDefaultApplicationRequestType req =
        new SetDADHDefaultApplicationRequestType();

    ApplicationType apptype = new ApplicationType();
    // Name, native flag and vendor are filled only for a non-blank name, matching what
    // setPathwayDefaultApplication sends.
    if (!StringUtils.isBlank(appname)) {
      apptype.setName(appname);
      apptype.setIsNative(false);
      apptype.setVendor(this._vendor);
      req.setApplication(apptype);
    }
    ToType to = new ToType();
    to.setValue(this.getTargetUrl().toString());

    ActionType action = new ActionType();
    action.setValue(
        "http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/SetDADHDefaultApplication");

    MessageIdType messageId = new MessageIdType();

    Holder<SetDADHDefaultApplicationResponseType> respPathway = new Holder<>();

    Holder<ToType> respToType = new Holder<>();

    Holder<AttributedURI> respAction = new Holder<>();

    Holder<MessageIdType> respMsgId = new Holder<>();

    Holder<Relationship> respRelationship = new Holder<>();

    SecurityHeaderType security = SecurityHeader.createSecurityHeader(this._userName,
        this._password);

    this.getProxy().setDADHDefaultApplication(req,
        to, action, messageId, respPathway, respToType, respAction, respMsgId,
        respRelationship, security);
  }

  /**
   * Lists all pathways and returns the first whose name contains "Services" ignoring case, in the
   * device's order, or null if none does.
   */
  public String getServicesPathway() throws Exception {
    List<PathwayType> pathwayList = listPathways();
    for (PathwayType pw : pathwayList) {
      if (StringUtils.containsIgnoreCase(pw.getName(), SERVICES_PATHWAY)) {
        return pw.getName();
      }
    }
    return null;
  }

  /**
   * Returns the device's application list for the pathway as received, without filtering or
   * sorting. Declares InvalidPathway_Exception, which the proxy call throws for a pathway name the
   * device rejects.
   */
  private List<ApplicationType> enumerateApplicationList(String pathway)
      throws InvalidPathway_Exception {
    EnumerateApplicationListRequestType req = new EnumerateApplicationListRequestType();
    PathwayType pwtype = new PathwayType();
    pwtype.setName(pathway);
    req.setPathway(pwtype);

    ToType to = new ToType();
    to.setValue(this.getTargetUrl().toString());

    ActionType action = new ActionType();
    action.setValue(
        "http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/EnumerateApplicationList");

    MessageIdType messageId = new MessageIdType();

    Holder<EnumerateApplicationListResponseType> resp = new Holder<>();

    Holder<ToType> respToType = new Holder<>();

    Holder<AttributedURI> respAction = new Holder<>();

    Holder<MessageIdType> respMsgId = new Holder<>();

    Holder<Relationship> respRelationship = new Holder<>();

    SecurityHeaderType security = SecurityHeader.createSecurityHeader(this._userName,
        this._password);

    this.getProxy().enumerateApplicationList(req, to,
        action, messageId, resp, respToType, respAction, respMsgId,
        respRelationship, security);

    return resp.value.getApplication();
  }

  /**
   * Returns the device's pathway list as received. It declares no checked exception, so
   * getServicesPathway adds nothing beyond the Exception it already declares.
   */
  private List<PathwayType> listPathways() {
    EnumeratePathwayListRequestType req = new EnumeratePathwayListRequestType();

    ToType to = new ToType();
    to.setValue(this.getTargetUrl().toString());

    ActionType action = new ActionType();
    action.setValue(
        "http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/EnumeratePathwayList");

    MessageIdType messageId = new MessageIdType();

    Holder<EnumeratePathwayListResponseType> respList = new Holder<>();

    Holder<ToType> respToType = new Holder<>();

    Holder<AttributedURI> respAction = new Holder<>();

    Holder<MessageIdType> respMsgId = new Holder<>();

    Holder<Relationship> respRelationship = new Holder<>();

    SecurityHeaderType security = SecurityHeader.createSecurityHeader(this._userName,
        this._password);

    this.getProxy().enumeratePathwayList(req, to, action, messageId,
        respList, respToType, respAction, respMsgId, respRelationship, security);

    return respList.value.getPathway();
  }

  /**
   * Always targets https on port 443 at path /webservices/XConfig-UI/01 of _hostName. A
   * MalformedURLException is rethrown as the unchecked ServiceException, so callers need not
   * declare it. Each request calls this twice: once for the To header and once inside getProxy.
   */
  protected URL getTargetUrl() {

    try {
      return new URL("https", this._hostName, 443, "/webservices/XConfig-UI/01");
    } catch (MalformedURLException e) {
      throw new ServiceException(e.getMessage(), e);
    }
  }

  /**
   * Fetches a port from the shared service and passes it to XeroxUtil.configurePort with the
   * current target URL before handing it back. This runs on every request, so each call gets its
   * port set up for this instance's host.
   */
  private XConfigUIType getProxy() {

    URL url = this.getTargetUrl();
    XConfigUIWsdl service = UIConfigurationSoapOutbound.X_CONFIG_UI_WSDL;
    XConfigUIType svc = service.getXConfigUIPort();
    // Logged at debug level before configuration, with the URL the port is about to be pointed at.
    UIConfigurationSoapOutbound.logger.debug("Get UI Config proxy for url: {}", url);
    XeroxUtil.configurePort((BindingProvider) svc, url);
    return svc;

  }

  /**
   * Loads the WSDL from the classpath resource WSDL/WS-XConfig-UI.wsdl, relative to
   * XConfigUIWsdl's package. It builds the service under the XConfig-UI namespace QName and passes
   * it through SOAPLogMessageHandler.attachPayloadLogger, whose return value becomes the shared
   * service.
   */
  private static XConfigUIWsdl createXConfigUIWsdl() {
    return SOAPLogMessageHandler.attachPayloadLogger(
        new XConfigUIWsdl(XConfigUIWsdl.class.getResource("WSDL/WS-XConfig-UI.wsdl"),
            new QName("http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1",
                "XConfigUI.wsdl")),
        XConfigUIWsdl.class);
  }
}
