/*
 * Sends XConfig-UI SOAP requests to one device, reached by host name, to read and change which UI
 * pathway is the default and which application a pathway opens by default. Each operation builds a
 * request object, fills the WS-Addressing To, Action and MessageId parts, and calls a proxy that
 * getProxy builds fresh for that call. Replies come back through JAX-WS Holder objects. Every
 * operation except getInterfaceVersion also sends a new WS-Security header built by
 * SecurityHeader.createSecurityHeader from the caller's username and password. The only shared
 * state is the host name, which sets the endpoint for every call.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.service.impl.ServiceException;
import biz.brarorex.pcng.util.ApplicationInfo;

import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.ApplicationNotEnabled_Exception;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.ApplicationType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.EnumerateApplicationListRequestType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.EnumerateApplicationListResponseType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.EnumeratePathwayListRequestType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.EnumeratePathwayListResponseType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetDefaultPathwayRequestType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetDefaultPathwayResponseType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetInterfaceVersionRequestType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetInterfaceVersionResponseType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetPathwayDefaultApplicationRequestType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.GetPathwayDefaultApplicationResponseType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.InterfaceVersionType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.InvalidApplication_Exception;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.InvalidPathway_Exception;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.NoSuchApplication_Exception;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.PathwayType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.SetDefaultPathwayRequestType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.SetDefaultPathwayResponseType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.SetPathwayDefaultApplicationRequestType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.SetPathwayDefaultApplicationResponseType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.UnsupportedArgs_Exception;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.XConfigUIType;
import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.XConfigUIWsdl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.SecurityHeaderType;
import org.xmlsoap.schemas.ws._2004._08.addressing.ActionType;
import org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType;
import org.xmlsoap.schemas.ws._2004._08.addressing.Relationship;
import org.xmlsoap.schemas.ws._2004._08.addressing.ReplyToType;
import org.xmlsoap.schemas.ws._2004._08.addressing.ToType;

public class UIConfigurationSoapOutbound {

    /**
     * Log output from this class appears under the logger name of UIRegistrationSoapOutbound, so
     * logging settings for that name control what is shown here.
     */
    private static final Log logger = LogFactory.getLog(UIRegistrationSoapOutbound.class);

    /**
     * getServicesPathway matches this as a case-insensitive substring, so a pathway named
     * "MyServices" or "SERVICES" also qualifies.
     */
    private static final String SERVICES_PATHWAY = "Services";

    /**
     * Read only by getTargetUrl, so every request goes over https on port 443 to this host.
     */
    private final String _hostName;

    public UIConfigurationSoapOutbound(String hostName) {
        _hostName = hostName;
    }

    /**
     * Returns the interface version string currently in use on the desktop device.
     * 
     * @return desktop device version string
     */
    public String getInterfaceVersion() {
        // The check avoids building the message string when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("getInterfaceVersion - Device: " + _hostName);
        }

        GetInterfaceVersionRequestType req = new GetInterfaceVersionRequestType();
        ToType to = new ToType();
        // The addressing To header carries the same URL that getProxy sets as the endpoint
        // address.
        to.setValue(getTargetUrl().toString());
        ReplyToType reply = new ReplyToType();
        ActionType action = new ActionType();
        // Each operation sends its own action URI, and it must name the operation the proxy method
        // invokes.
        action.setValue("http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/GetInterfaceVersion");
        MessageIdType messageId = new MessageIdType();

        // JAX-WS fills these Holder out parameters during the call: one holds the response body,
        // the others the reply's addressing headers. Only the body is read afterwards.
        Holder<GetInterfaceVersionResponseType> respVersion =                      //
                new Holder<GetInterfaceVersionResponseType>();
        Holder<ToType> respToType = new Holder<ToType>();
        Holder<ActionType> respAction = new Holder<ActionType>();
        Holder<MessageIdType> respMsgId = //
                new Holder<MessageIdType>();
        Holder<Relationship> respRelationship = new Holder<Relationship>();

        // Unlike the other operations, this call passes a ReplyTo and no security header, so it
        // needs no credentials.
        getProxy().getInterfaceVersion(req, to, reply, action, messageId, respVersion, respToType,
                respAction, respMsgId, respRelationship);

        InterfaceVersionType r = respVersion.value.getVersion();

        // The three parts are joined with dots, so major 2, minor 1 and revision 0 give "2.1.0".
        return r.getMajorVersion() + "." + r.getMinorVersion() + "." + r.getRevision();
    }

    /**
     * @param pathway
     * @param excludeVendor ignore any applications that match this vendor
     * @param username
     * @param password
     * @return the name of the first application which contains the word Home or the name of
     *         the first application listed
     * @throws InvalidPathway_Exception
     */
    public String findPathWayApplicationNotFromVendor(String pathway, String excludeVendor,
            String username, String password) throws InvalidPathway_Exception {

        // Holds the first application not from the excluded vendor, as the fallback when no name
        // contains "Home".
        String firstApp = null;

        List<ApplicationType> apps = enumerateApplicationList(pathway, username, password);
        for (ApplicationType type : apps) {
            // Applications whose vendor equals excludeVendor are skipped entirely. Example: for
            // [Copy (vendor A), Scan (B), Home Screen (B)] with A excluded, firstApp becomes Scan
            // and Home Screen is returned. Without Home Screen, Scan is returned. An empty list,
            // or one where every entry is excluded, gives null.
            if (!type.getVendor().equals(excludeVendor)) {

                if (firstApp == null) {
                    firstApp = type.getName();
                }

                // The match is a case-insensitive substring, so "homepage" or "HOME" also ends the
                // search at once.
                if (StringUtils.containsIgnoreCase(type.getName(), "Home")) {
                    return type.getName();
                }
            }
        }

        return firstApp;
    }

    /**
     * Returns the name of the pathway the device reports as its default. This request sends no
     * ReplyTo, unlike getInterfaceVersion.
     */
    public String getDefaultPathway(String username, String password) {

        GetDefaultPathwayRequestType req = new GetDefaultPathwayRequestType();

        ToType to = new ToType();
        to.setValue(getTargetUrl().toString());

        ActionType action = new ActionType();
        action.setValue("http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/GetDefaultPathway");
        MessageIdType messageId = new MessageIdType();

        Holder<GetDefaultPathwayResponseType> respPathway = //
                new Holder<GetDefaultPathwayResponseType>();
        Holder<ToType> respToType = new Holder<ToType>();
        Holder<ActionType> respAction = new Holder<ActionType>();
        Holder<MessageIdType> respMsgId = //
                new Holder<MessageIdType>();
        Holder<Relationship> respRelationship = new Holder<Relationship>();

        SecurityHeaderType security = SecurityHeader.createSecurityHeader(username, password);
        getProxy().getDefaultPathway(req, to, action, messageId, respPathway, respToType,
                respAction, respMsgId, respRelationship, security);

        // The call fills respPathway.value, so it can be read only after the proxy call returns.
        return respPathway.value.getPathway().getName();
    }

    public void setDefaultPathway(String pathway, String username, String password)
            throws InvalidPathway_Exception {

        // The pathway is named only by its string name; the device decides whether it is valid and
        // may raise InvalidPathway_Exception.
        SetDefaultPathwayRequestType req = new SetDefaultPathwayRequestType();
        PathwayType pwtype = new PathwayType();
        pwtype.setName(pathway);
        req.setPathway(pwtype);

        ToType to = new ToType();
        to.setValue(getTargetUrl().toString());

        ActionType action = new ActionType();
        action.setValue("http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/SetDefaultPathway");
        MessageIdType messageId = new MessageIdType();

        Holder<SetDefaultPathwayResponseType> respPathway = //
                new Holder<SetDefaultPathwayResponseType>();
        Holder<ToType> respToType = new Holder<ToType>();
        Holder<ActionType> respAction = new Holder<ActionType>();
        Holder<MessageIdType> respMsgId = //
                new Holder<MessageIdType>();
        Holder<Relationship> respRelationship = new Holder<Relationship>();

        SecurityHeaderType security = SecurityHeader.createSecurityHeader(username, password);
        getProxy().setDefaultPathway(req, to, action, messageId, respPathway, respToType,
                respAction, respMsgId, respRelationship, security);
    }

    /**
     * Returns the name of the application the device reports as the default for the given pathway.
     */
    public String getPathwayDefaultApplication(String pathway, String username, String password)
            throws InvalidPathway_Exception {

        GetPathwayDefaultApplicationRequestType req = //
                new GetPathwayDefaultApplicationRequestType();
        PathwayType pwtype = new PathwayType();
        pwtype.setName(pathway);
        req.setPathway(pwtype);

        ToType to = new ToType();
        to.setValue(getTargetUrl().toString());

        ActionType action = new ActionType();
        action
                .setValue("http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/GetPathwayDefaultApplication");
        MessageIdType messageId = new MessageIdType();

        Holder<GetPathwayDefaultApplicationResponseType> resp = //
                new Holder<GetPathwayDefaultApplicationResponseType>();
        Holder<ToType> respToType = new Holder<ToType>();
        Holder<ActionType> respAction = new Holder<ActionType>();
        Holder<MessageIdType> respMsgId = //
                new Holder<MessageIdType>();
        Holder<Relationship> respRelationship = new Holder<Relationship>();

        SecurityHeaderType security = SecurityHeader.createSecurityHeader(username, password);
        getProxy().getPathwayDefaultApplication(req, to, action, messageId, resp, respToType,
                respAction, respMsgId, respRelationship, security);

        return resp.value.getApplication().getName();
    }

    public void setPathwayDefaultApplication(String pathway, String appname, String username,
            String password) throws ApplicationNotEnabled_Exception, InvalidApplication_Exception,
            InvalidPathway_Exception, NoSuchApplication_Exception, UnsupportedArgs_Exception {

        SetPathwayDefaultApplicationRequestType req = //
                new SetPathwayDefaultApplicationRequestType();
        PathwayType pwtype = new PathwayType();
        pwtype.setName(pathway);
        req.setPathway(pwtype);

        ApplicationType apptype = new ApplicationType();
        apptype.setName(appname);
        apptype.setIsNative(false);
        apptype.setVendor(StringUtils.left(ApplicationInfo.getInstance().getCopyrightOwner(), 30));
        req.setApplication(apptype);

        ToType to = new ToType();
        to.setValue(getTargetUrl().toString());

        ActionType action = new ActionType();
        action
                .setValue("http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/SetPathwayDefaultApplication");
        MessageIdType messageId = new MessageIdType();

        Holder<SetPathwayDefaultApplicationResponseType> respPathway = //
                new Holder<SetPathwayDefaultApplicationResponseType>();
        Holder<ToType> respToType = new Holder<ToType>();
        Holder<ActionType> respAction = new Holder<ActionType>();
        Holder<MessageIdType> respMsgId = //
                new Holder<MessageIdType>();
        Holder<Relationship> respRelationship = new Holder<Relationship>();

        // A new header is built for each request, so each message gets a fresh nonce and its own
        // creation and expiry timestamps.
        SecurityHeaderType security = SecurityHeader.createSecurityHeader(username, password);
        getProxy().setPathwayDefaultApplication(req, to, action, messageId, respPathway, respToType,
                respAction, respMsgId, respRelationship, security);
    }

    public String getServicesPathway(String username, String password) {

        // Fetching the list is a separate SOAP round trip, so this method makes one device call
        // per use.
        List<PathwayType> pathwayList = listPathways(username, password);

        for (PathwayType pw : pathwayList) {
            // The first matching pathway, in the order the device lists them, wins. null means no
            // pathway name contains "Services".
            if (StringUtils.containsIgnoreCase(pw.getName(), SERVICES_PATHWAY)) {
                return pw.getName();
            }
        }
        return null;
    }

    /**
     * Returns the applications of one pathway in the order the device lists them;
     * findPathWayApplicationNotFromVendor depends on that order to pick its fallback.
     */
    private List<ApplicationType> enumerateApplicationList(String pathway, String username,
            String password) throws InvalidPathway_Exception {

        EnumerateApplicationListRequestType req = new EnumerateApplicationListRequestType();

        PathwayType pwtype = new PathwayType();
        pwtype.setName(pathway);
        req.setPathway(pwtype);

        ToType to = new ToType();
        to.setValue(getTargetUrl().toString());
        ActionType action = new ActionType();
        action.setValue("http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/EnumerateApplicationList");

        MessageIdType messageId = new MessageIdType();
        Holder<EnumerateApplicationListResponseType> resp = //
                new Holder<EnumerateApplicationListResponseType>();
        Holder<ToType> respToType = new Holder<ToType>();
        Holder<ActionType> respAction = new Holder<ActionType>();
        Holder<MessageIdType> respMsgId = //
                new Holder<MessageIdType>();
        Holder<Relationship> respRelationship = new Holder<Relationship>();

        SecurityHeaderType security = SecurityHeader.createSecurityHeader(username, password);
        getProxy().enumerateApplicationList(req, to, action, messageId, resp, respToType,
                respAction, respMsgId, respRelationship, security);

        // The returned list is the one held by the response object, not a separate copy made here.
        return resp.value.getApplication();
    }

    /**
     * Returns every pathway the device reports; getServicesPathway scans this list.
     */
    private List<PathwayType> listPathways(String username, String password) {

        EnumeratePathwayListRequestType req = new EnumeratePathwayListRequestType();

        ToType to = new ToType();
        to.setValue(getTargetUrl().toString());
        ActionType action = new ActionType();
        action.setValue("http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1/EnumeratePathwayList");

        MessageIdType messageId = new MessageIdType();

        Holder<EnumeratePathwayListResponseType> respList = //
                new Holder<EnumeratePathwayListResponseType>();
        Holder<ToType> respToType = new Holder<ToType>();
        Holder<ActionType> respAction = new Holder<ActionType>();
        Holder<MessageIdType> respMsgId = //
                new Holder<MessageIdType>();
        Holder<Relationship> respRelationship = new Holder<Relationship>();

        SecurityHeaderType security = SecurityHeader.createSecurityHeader(username, password);
        getProxy().enumeratePathwayList(req, to, action, messageId, respList, respToType,
                respAction, respMsgId, respRelationship, security);

        return respList.value.getPathway();

    }

    private URL getTargetUrl() {
        try {
            URL url = new URL("https", _hostName, 443, "/webservices/XConfig-UI/01");
            return url;
        } catch (MalformedURLException e) {
            // The checked MalformedURLException is wrapped in ServiceException, so the public
            // methods need not declare it.
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Builds a new service and port on each call from the WSDL stored as a classpath resource
     * beside XConfigUIWsdl. Its endpoint is then replaced with getTargetUrl, so the address given
     * in the WSDL is not used.
     */
    private XConfigUIType getProxy() {

        URL url = getTargetUrl();

        QName serviceName = new QName(
                "http://xml.namespaces.xerox.com/enterprise/XConfig-UI/1", "XConfigUI.wsdl");

        URL wsdlURL = XConfigUIWsdl.class.getResource("WS-XConfig-UI.wsdl");
        XConfigUIType svc = new XConfigUIWsdl(wsdlURL, serviceName).getXConfigUIPort();

        Map<String, Object> requestContext = ((BindingProvider) svc).getRequestContext();
        requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url.toString());
        // Both timeouts are in milliseconds: 10 seconds to connect and 30 seconds for the whole
        // request. These keys are the ones read by the JAX-WS reference implementation.
        requestContext.put("com.sun.xml.ws.connect.timeout", 10 * 1000);
        requestContext.put("com.sun.xml.ws.request.timeout", 30 * 1000);

        return svc;
    }
}
