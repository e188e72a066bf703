/*
 * Talks to one device's Xerox XConfig-UI SOAP service to read and change the default pathway, each
 * pathway's default application, the DADH default application, and the interface version. Every
 * public call builds a request, fills the WS-Addressing To and Action headers, and sends it
 * through a port that comes from one shared, statically built service object and points at https
 * on the device host. Every call except getInterfaceVersion also sends a WS-Security header made
 * from the stored user name and password. Two private helpers list pathways and applications, so
 * callers can pick names by substring.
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

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;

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

/** Soap Outbound Calls to Xerox **/
public class UIConfigurationSoapOutbound {
    private static final Logger logger = LoggerFactory.getLogger(UIConfigurationSoapOutbound.class);

    /**
     * Substring that getServicesPathway looks for in pathway names, ignoring case.
     */
    protected static final String SERVICES_PATHWAY = "Services";

    /**
     * Device host name; every call builds its https endpoint from it.
     */
    protected final String _hostName;
    /**
     * Credentials placed in the WS-Security header of every call except getInterfaceVersion.
     */
    protected final String _userName;
    protected final String _password;
    /**
     * Vendor written into every application that this class sets as a default, together with
     * isNative false.
     */
    protected final String _vendor;

    /**
     * Built once when the class loads and shared by all instances; getProxy asks it for a port on
     * every request.
     */
    private static final XConfigUIWsdl X_CONFIG_UI_WSDL = createXConfigUIWsdl();

    /**
     * Only stores the connection settings; no network call happens until a method is invoked.
     */
    public UIConfigurationSoapOutbound(String hostName, String userName, String password, String vendor) {
        _hostName = hostName;
        _userName = userName;
        _password = password;
        _vendor = vendor;
    }

    /**
     * Returns the device's interface version as major.minor.revision; for example, parts 2, 1 and
     * 3 give "2.1.3". It sends no WS-Security header and, unlike the other calls, passes an empty
     * ReplyTo.
     */
    public String getInterfaceVersion() throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("getInterfaceVersion - Device: " + _hostName);
        }
        GetInterfaceVersionRequestType req = new GetInterfaceVersionRequestType();

        // The To header carries the same URL that getProxy points the port at.
        ToType to = new ToType();
        to.setValue(getTargetUrl().toString());
        ReplyToType reply = new ReplyToType();
        ActionType action = new ActionType();
        action
                .setValue("http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/GetInterfaceVersion");
        // The message id header object is sent with no value set, here and in every other call.
        MessageIdType messageId = new MessageIdType();

        // Holders are out-parameters that the port fills from the response; only the body holder
        // is read afterwards.
        Holder<GetInterfaceVersionResponseType> respVersion = new Holder<>();
        Holder<ToType> respToType = new Holder<>();
        Holder<AttributedURI> respAction = new Holder<>();
        Holder<MessageIdType> respMsgId = new Holder<>();
        Holder<Relationship> respRelationship = new Holder<>();

        getProxy().getInterfaceVersion(req, to, reply, action, messageId,
                respVersion, respToType, respAction, respMsgId,
                respRelationship);
        // respVersion.value is filled by the call, and the three version parts are joined with
        // dots.
        InterfaceVersionType r = respVersion.value.getVersion();
        return r.getMajorVersion() + "." + r.getMinorVersion() + "."
                + r.getRevision();
    }

    /**
     * Picks an application on the pathway from any vendor other than excludeVendor. It returns the
     * first one whose name contains "Home" in any case, otherwise the first such application,
     * otherwise null. For example, with A from the excluded vendor and then Copy and HomeScreen
     * from others, Copy is remembered first but HomeScreen is returned.
     */
    public String findPathWayApplicationNotFromVendor(String pathway,
            String excludeVendor) throws Exception {
        // Name of the first qualifying application, kept as the fallback when no name contains
        // Home.
        String firstApp = null;
        List<ApplicationType> apps = enumerateApplicationList(pathway);
        for (ApplicationType type : apps) {
            // The vendor test is exact and case-sensitive, while the Home test ignores case.
            if (!type.getVendor().equals(excludeVendor)) {
                if (firstApp == null)
                    firstApp = type.getName();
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
        to.setValue(getTargetUrl().toString());
        ActionType action = new ActionType();
        action
                .setValue("http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/GetDefaultPathway");
        MessageIdType messageId = new MessageIdType();

        Holder<GetDefaultPathwayResponseType> respPathway = new Holder<>();
        Holder<ToType> respToType = new Holder<>();
        Holder<AttributedURI> respAction = new Holder<>();
        Holder<MessageIdType> respMsgId = new Holder<>();
        Holder<Relationship> respRelationship = new Holder<>();

        // Credentials go in a WS-Security header that this port method takes as its last argument,
        // and no ReplyTo is passed, unlike getInterfaceVersion.
        SecurityHeaderType security = SecurityHeader.createSecurityHeader(
                _userName, _password);
        getProxy().getDefaultPathway(req, to, action, messageId, respPathway,
                respToType, respAction, respMsgId, respRelationship, security);
        return respPathway.value.getPathway().getName();
    }

    /**
     * Makes the named pathway the device default; the PathwayType carries only the name.
     */
    public void setDefaultPathway(String pathway) throws Exception {
        SetDefaultPathwayRequestType req = new SetDefaultPathwayRequestType();

        PathwayType pwtype = new PathwayType();
        pwtype.setName(pathway);
        req.setPathway(pwtype);

        ToType to = new ToType();
        to.setValue(getTargetUrl().toString());
        ActionType action = new ActionType();
        action
                .setValue("http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/SetDefaultPathway");
        MessageIdType messageId = new MessageIdType();

        // The set calls read nothing from their response holders.
        Holder<SetDefaultPathwayResponseType> respPathway = new Holder<>();
        Holder<ToType> respToType = new Holder<>();
        Holder<AttributedURI> respAction = new Holder<>();
        Holder<MessageIdType> respMsgId = new Holder<>();
        Holder<Relationship> respRelationship = new Holder<>();

        SecurityHeaderType security = SecurityHeader.createSecurityHeader(
                _userName, _password);
        // No result is read; a SOAP fault reaches the caller as an exception from the port call.
        getProxy().setDefaultPathway(req, to, action, messageId, respPathway,
                respToType, respAction, respMsgId, respRelationship, security);
    }

    /**
     * Returns the name of the default application configured for the given pathway.
     */
    public String getPathwayDefaultApplication(String pathway) throws Exception {
        GetPathwayDefaultApplicationRequestType req = new GetPathwayDefaultApplicationRequestType();

        PathwayType pwtype = new PathwayType();
        pwtype.setName(pathway);
        req.setPathway(pwtype);

        ToType to = new ToType();
        to.setValue(getTargetUrl().toString());
        ActionType action = new ActionType();
        action
                .setValue("http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/GetPathwayDefaultApplication");
        MessageIdType messageId = new MessageIdType();

        Holder<GetPathwayDefaultApplicationResponseType> resp = new Holder<>();
        Holder<ToType> respToType = new Holder<>();
        Holder<AttributedURI> respAction = new Holder<>();
        Holder<MessageIdType> respMsgId = new Holder<>();
        Holder<Relationship> respRelationship = new Holder<>();

        SecurityHeaderType security = SecurityHeader.createSecurityHeader(
                _userName, _password);
        getProxy().getPathwayDefaultApplication(req, to, action, messageId,
                resp, respToType, respAction, respMsgId, respRelationship,
                security);
        // Only the application's name is returned, not its vendor or native flag.
        return resp.value.getApplication().getName();
    }

    /**
     * Makes appname the default application of the pathway, sent as non-native and from the
     * configured vendor.
     */
    public void setPathwayDefaultApplication(String pathway, String appname)
            throws Exception {
        SetPathwayDefaultApplicationRequestType req = new SetPathwayDefaultApplicationRequestType();

        PathwayType pwtype = new PathwayType();
        pwtype.setName(pathway);
        req.setPathway(pwtype);

        ApplicationType apptype = new ApplicationType();
        apptype.setName(appname);
        apptype.setIsNative(false);
        apptype.setVendor(_vendor);
        req.setApplication(apptype);

        ToType to = new ToType();
        to.setValue(getTargetUrl().toString());
        ActionType action = new ActionType();
        action
                .setValue("http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/SetPathwayDefaultApplication");
        MessageIdType messageId = new MessageIdType();

        Holder<SetPathwayDefaultApplicationResponseType> respPathway = new Holder<>();
        Holder<ToType> respToType = new Holder<>();
        Holder<AttributedURI> respAction = new Holder<>();
        Holder<MessageIdType> respMsgId = new Holder<>();
        Holder<Relationship> respRelationship = new Holder<>();

        SecurityHeaderType security = SecurityHeader.createSecurityHeader(
                _userName, _password);
        getProxy().setPathwayDefaultApplication(req, to, action, messageId,
                respPathway, respToType, respAction, respMsgId,
                respRelationship, security);
    }

    /**
     * Returns the name of the DADH default application.
     */
    public String getDADHDefaultApplication() throws Exception {
        GetDADHDefaultApplicationRequestType req = new GetDADHDefaultApplicationRequestType();

        ToType to = new ToType();
        to.setValue(getTargetUrl().toString());
        ActionType action = new ActionType();
        action
                .setValue("http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/GetDADHDefaultApplication");
        MessageIdType messageId = new MessageIdType();

        Holder<GetDADHDefaultApplicationResponseType> resp = new Holder<>();
        Holder<ToType> respToType = new Holder<>();
        Holder<AttributedURI> respAction = new Holder<>();
        Holder<MessageIdType> respMsgId = new Holder<>();
        Holder<Relationship> respRelationship = new Holder<>();

        SecurityHeaderType security = SecurityHeader.createSecurityHeader(
                _userName, _password);
        getProxy().getDADHDefaultApplication(req, to, action, messageId, resp,
                respToType, respAction, respMsgId, respRelationship, security);
        return resp.value.getApplication().getName();
    }

    /**
     * Sets the DADH default application. The ApplicationType is always created, but it is attached
     * only when appname has non-whitespace text, so a null or blank name sends the request with no
     * application.
     */
    public void setDADHDefaultApplication(String appname) throws Exception {
        SetDADHDefaultApplicationRequestType req = new SetDADHDefaultApplicationRequestType();

        ApplicationType apptype = new ApplicationType();
        if (!StringUtils.isBlank(appname)) {
            apptype.setName(appname);
            apptype.setIsNative(false);
            apptype.setVendor(_vendor);
            req.setApplication(apptype);
        }

        ToType to = new ToType();
        to.setValue(getTargetUrl().toString());
        ActionType action = new ActionType();
        action
                .setValue("http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/SetDADHDefaultApplication");
        MessageIdType messageId = new MessageIdType();

        Holder<SetDADHDefaultApplicationResponseType> respPathway = new Holder<>();
        Holder<ToType> respToType = new Holder<>();
        Holder<AttributedURI> respAction = new Holder<>();
        Holder<MessageIdType> respMsgId = new Holder<>();
        Holder<Relationship> respRelationship = new Holder<>();

        SecurityHeaderType security = SecurityHeader.createSecurityHeader(
                _userName, _password);
        getProxy().setDADHDefaultApplication(req, to, action, messageId,
                respPathway, respToType, respAction, respMsgId,
                respRelationship, security);
    }

    /**
     * Lists the device's pathways and returns the first, in list order, whose name contains
     * "Services" in any case, or null when none matches.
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
     * Lists the applications registered on the named pathway; the port's checked
     * InvalidPathway_Exception passes straight to callers.
     */
    private List<ApplicationType> enumerateApplicationList(String pathway)
            throws InvalidPathway_Exception {
        EnumerateApplicationListRequestType req = new EnumerateApplicationListRequestType();

        PathwayType pwtype = new PathwayType();
        pwtype.setName(pathway);
        req.setPathway(pwtype);

        ToType to = new ToType();
        to.setValue(getTargetUrl().toString());
        ActionType action = new ActionType();
        action
                .setValue("http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/EnumerateApplicationList");
        MessageIdType messageId = new MessageIdType();

        Holder<EnumerateApplicationListResponseType> resp = new Holder<>();
        Holder<ToType> respToType = new Holder<>();
        Holder<AttributedURI> respAction = new Holder<>();
        Holder<MessageIdType> respMsgId = new Holder<>();
        Holder<Relationship> respRelationship = new Holder<>();

        SecurityHeaderType security = SecurityHeader.createSecurityHeader(
                _userName, _password);
        getProxy().enumerateApplicationList(req, to, action, messageId, resp,
                respToType, respAction, respMsgId, respRelationship, security);

        // Returns the response's list as it is, and findPathWayApplicationNotFromVendor iterates
        // it directly.
        return resp.value.getApplication();
    }

    /**
     * Lists every pathway on the device; unlike the other calls it declares no checked exception.
     */
    private List<PathwayType> listPathways() {
        EnumeratePathwayListRequestType req = new EnumeratePathwayListRequestType();

        ToType to = new ToType();
        to.setValue(getTargetUrl().toString());
        ActionType action = new ActionType();
        action
                .setValue("http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/EnumeratePathwayList");
        MessageIdType messageId = new MessageIdType();

        Holder<EnumeratePathwayListResponseType> respList = new Holder<>();
        Holder<ToType> respToType = new Holder<>();
        Holder<AttributedURI> respAction = new Holder<>();
        Holder<MessageIdType> respMsgId = new Holder<>();
        Holder<Relationship> respRelationship = new Holder<>();

        SecurityHeaderType security = SecurityHeader.createSecurityHeader(
                _userName, _password);
        getProxy().enumeratePathwayList(req, to, action, messageId, respList,
                respToType, respAction, respMsgId, respRelationship, security);
        return respList.value.getPathway();
    }

    /**
     * Builds the endpoint from the host with a fixed https scheme, port 443 and service path, so
     * the scheme and port cannot be configured per device.
     */
    private URL getTargetUrl() {
        try {
            URL url = new URL("https", _hostName, 443,
                    "/webservices/XConfig-UI/01");
            return url;
        } catch (MalformedURLException e) {
            // Wrapped in ServiceException, which must be unchecked, since neither this method nor
            // listPathways declares it.
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Fetches a port from the shared service object and hands it to XeroxUtil.configurePort with
     * the target URL; it runs again for every request rather than being cached.
     */
    private XConfigUIType getProxy() {
        URL url = getTargetUrl();
        XConfigUIType svc = X_CONFIG_UI_WSDL.getXConfigUIPort();
        logger.debug("Get UI Config proxy for url: " + url);
        XeroxUtil.configurePort((BindingProvider) svc, url);
        return svc;
    }

    /**
     * Loads the WSDL bundled as a resource under WSDL/ next to XConfigUIWsdl and names the service
     * by its namespace and local name. It then passes the result through
     * SOAPLogMessageHandler.attachPayloadLogger before it is stored in the static field.
     */
    private static XConfigUIWsdl createXConfigUIWsdl() {
        return SOAPLogMessageHandler.attachPayloadLogger(
                new XConfigUIWsdl(XConfigUIWsdl.class
                        .getResource("WSDL/WS-XConfig-UI.wsdl"),
                        new QName(
                                "http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1",
                                "XConfigUI.wsdl")), XConfigUIWsdl.class);
    }

}
