/*
 * Drives a networked device's remote SOAP services over HTTPS on port 7627. It registers a quota
 * agent, subscribes to and clears event subscriptions, sets job accounting defaults, acknowledges
 * pushed events, and adds or removes top-level UI buttons. Each instance is bound to one device
 * host, its credentials, a callback hostname and a device ID. It builds four HpSoapService
 * wrappers from three JAX-WS Service objects that are created once in the static initializer.
 * Every operation passes a remote path, a vector of WS-Management or WS-Addressing elements, and a
 * ServiceCall callback to one wrapper's soapCall, and the callback invokes the actual port method.
 * Callback addresses sent to the device combine the callback hostname, a ServerConfig port and the
 * device ID, given either as a path segment or as an EventCookie.
 */
package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.NetworkUtils;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.hp.schemas.imaging.con.dictionaries._1.AccountingDataIntegrityLevel;
import com.hp.schemas.imaging.con.dictionaries._1.EnableDisable;
import com.hp.schemas.imaging.con.security._2009._02._11.SimpleAuthenticationSettings;
import com.hp.schemas.imaging.con.service.quotaagent._2010._02._10.QuotaAgentService;
import com.hp.schemas.imaging.con.service.quotaagent._2010._02._10.QuotaAgentServiceSettings;
import com.hp.schemas.imaging.oxpd.common._2010._04._14.Binding;
import com.hp.schemas.imaging.oxpd.common._2010._04._14.LocalizedString;
import com.hp.schemas.imaging.oxpd.common._2010._04._14.LocalizedStrings;
import com.hp.schemas.imaging.oxpd.common._2010._04._14.WebResource;
import com.hp.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.JobAccountingLevel;
import com.hp.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ServiceDefaults;
import com.hp.schemas.imaging.oxpd.service.uiconfiguration._2010._04._14.BrowserTarget;
import com.hp.schemas.imaging.oxpd.service.uiconfiguration._2010._04._14.IUIConfigurationService;
import com.hp.schemas.imaging.oxpd.service.uiconfiguration._2010._04._14.TopLevelButtonRecord;
import com.hp.schemas.imaging.oxpd.service.uiconfiguration._2010._04._14.UIConfigurationService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;
import javax.xml.bind.JAXBElement;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dmtf.schemas.wbem.wsman._1.wsman.ObjectFactory;
import org.dmtf.schemas.wbem.wsman._1.wsman.ResourceURI;
import org.dmtf.schemas.wbem.wsman._1.wsman.Selector;
import org.dmtf.schemas.wbem.wsman._1.wsman.SelectorSet;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlsoap.schemas.ws._2004._08.addressing.AttributedURI;
import org.xmlsoap.schemas.ws._2004._08.addressing.EndpointReferenceType;
import org.xmlsoap.schemas.ws._2004._08.addressing.ReferenceParametersType;
import org.xmlsoap.schemas.ws._2004._08.addressing.Relationship;
import org.xmlsoap.schemas.ws._2004._08.eventing.DeliveryType;
import org.xmlsoap.schemas.ws._2004._08.eventing.EventSource;
import org.xmlsoap.schemas.ws._2004._08.eventing.EventingService;
import org.xmlsoap.schemas.ws._2004._08.eventing.Subscribe;
import org.xmlsoap.schemas.ws._2004._08.eventing.SubscribeResponse;
import org.xmlsoap.schemas.ws._2004._08.eventing.SubscriptionManager;
import org.xmlsoap.schemas.ws._2004._08.eventing.Unsubscribe;
import org.xmlsoap.schemas.ws._2004._09.transfer.AnyXmlElement;
import org.xmlsoap.schemas.ws._2004._09.transfer.Resource;
import org.xmlsoap.schemas.ws._2004._09.transfer.TransferService;

public class SoapOutbound {
    private final static Log logger = LogFactory.getLog(SoapOutbound.class);

    /**
     * Every wrapper built in the constructor and the probe in confirm use this port with the https
     * scheme.
     */
    private static final int OUTBOUND_SOAP_PORT = 7627;
    private static final String OUTBOUND_SOAP_SCHEME = "https";

    /**
     * Stateless JAXB factories for WS-Management and WS-Addressing elements, shared by all
     * instances and calls.
     */
    private static final ObjectFactory WSMAN_FACTORY = new ObjectFactory();
    private static final org.xmlsoap.schemas.ws._2004._08.addressing.ObjectFactory WSE_FACTORY = new org.xmlsoap.schemas.ws._2004._08.addressing.ObjectFactory();

    /**
     * Built once per class load from WSDL files bundled beside the generated service classes, then
     * shared by every instance's wrappers.
     */
    private static final javax.xml.ws.Service TRANSFER_SERVICE;
    private static final javax.xml.ws.Service EVENTING_SERVICE;
    private static final javax.xml.ws.Service UI_CONFIGURATION_SERVICE;

    private final String _hostname;
    private final String _deviceId;
    private final String _username;
    private final String _password;
    private final String _callbackHostname;
    private final HpSoapService<EventSource> _eventSourceService;
    private final HpSoapService<SubscriptionManager> _subscriptionManagerService;
    private final HpSoapService<Resource> _transferResourceService;
    private final HpSoapService<IUIConfigurationService> _uiConfigurationService;

    static {
        try {
            NetworkUtils.setupHTTPSToIgnoreHostnameAndTrustErrors(SoapOutbound.class.getPackage().getName());
        } catch (Exception ex) {
            throw new ApplicationException(ex);
        }

        TRANSFER_SERVICE = new TransferService(TransferService.class.getResource("TransferWsManBinding.wsdl"), new QName("http://schemas.xmlsoap.org/ws/2004/09/transfer", "TransferService"));
        EVENTING_SERVICE = new EventingService(EventingService.class.getResource("EventingWsManBinding.wsdl"), new QName("http://schemas.xmlsoap.org/ws/2004/08/eventing", "EventingService"));
        UI_CONFIGURATION_SERVICE = new UIConfigurationService(UIConfigurationService.class.getResource("UIConfigurationSoap12Binding.wsdl"), new QName("http://www.hp.com/schemas/imaging/OXPd/service/uiconfiguration/2010/04/14", "UIConfigurationService"));
    }

    /**
     * Package-private; the fields are set before the wrappers, because each wrapper takes the
     * stored host and credentials.
     */
    SoapOutbound(String hostname, String username, String password, String callbackHostname, String deviceId) {
        _hostname = hostname;
        _username = username;
        _password = password;
        _callbackHostname = callbackHostname;
        _deviceId = deviceId;

        // The event source and subscription manager wrappers share EVENTING_SERVICE but use
        // different port interfaces. All four target the same host, port and credentials.
        _eventSourceService = new HpSoapService<EventSource>(EVENTING_SERVICE, EventSource.class, OUTBOUND_SOAP_SCHEME, _hostname, OUTBOUND_SOAP_PORT, _username, _password);
        _subscriptionManagerService = new HpSoapService<SubscriptionManager>(EVENTING_SERVICE, SubscriptionManager.class, OUTBOUND_SOAP_SCHEME, _hostname, OUTBOUND_SOAP_PORT, _username, _password);
        _transferResourceService = new HpSoapService<Resource>(TRANSFER_SERVICE, Resource.class, OUTBOUND_SOAP_SCHEME, _hostname, OUTBOUND_SOAP_PORT, _username, _password);
        _uiConfigurationService = new HpSoapService<IUIConfigurationService>(UI_CONFIGURATION_SERVICE, IUIConfigurationService.class, OUTBOUND_SOAP_SCHEME, _hostname, OUTBOUND_SOAP_PORT, _username, _password);
    }

    /**
     * Checks that the device answers on the SOAP port before any setup call.
     */
    public void confirm() throws ConnectionException {
        try {
            // Opens the HTTPS root and closes it without reading. Any IOException, such as a
            // refused connection or a failed handshake, is rethrown as ConnectionException.
            InputStream input = new URL("https", _hostname, OUTBOUND_SOAP_PORT, "/").openStream();
            input.close();
        } catch (IOException ex) {
            throw new ConnectionException(ex);
        }
    }

    /**
     * Writes the quota agent settings to the device: the identifier, enabled state, callback URI,
     * authentication and timeouts, all in one PUT.
     */
    void registerQuotaService(final boolean enabled, final boolean ssl) throws SetupException {
        logger.debug("[HP FutureSmart] Registering quota service...");

        final QuotaAgentService config = new QuotaAgentService() {{
            setQuotaAgentServiceSettings(new QuotaAgentServiceSettings() {{
                setQuotaAgentIdentifier("hp_UserBased_v1");
                setQuotaAgentName("User Based Agent");
                setEnableDisable(enabled ? EnableDisable.ENABLED : EnableDisable.DISABLED);

                // The callback port follows the ssl flag: ServerConfig's SSL port when ssl is
                // true, otherwise its plain server port.
                final int callbackPort = ssl ? ServerConfig.getInstance().getServerSslPort() : ServerConfig.getInstance().getServerPort();
                setURI("http" + (ssl ? "s" : "") + "://" + _callbackHostname + ":" + callbackPort + "/device/hp/soap/quota/" + _deviceId + "/");

                // Fixed simple-authentication credentials are sent in the settings alongside the
                // callback URI.
                setSimpleAuthenticationSettings(new SimpleAuthenticationSettings() {{
                    setUserName("ouruser");
                    setPassword("ourpass");
                }});

                // "P0DT0H1M0S" is an ISO 8601 duration of one minute. If no DatatypeFactory can be
                // made, the error is logged, both timeouts stay unset and the registration still
                // goes ahead.
                try {
                    final DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
                    setConnectionTimeout(datatypeFactory.newDuration("P0DT0H1M0S"));
                    setResponseTimeout(datatypeFactory.newDuration("P0DT0H1M0S"));
                } catch (DatatypeConfigurationException ex) {
                    logger.error(ex, ex);
                }
            }});
        }};

        // The ResourceURI element selects the QuotaAgentService resource under /quotaagent. The
        // callback returns null because the PUT result is not used.
        _transferResourceService.soapCall("/quotaagent", new Vector<JAXBElement<?>>() {{
            add(WSMAN_FACTORY.createResourceURI(new ResourceURI() {{
                setValue("urn:hp:imaging:con:service:quotaagent:QuotaAgentService");
            }}));
        }}, new ServiceCall<Void, Resource>() {
            public Void call(Resource resource) {
                resource.putQuota(config);
                return null;
            }
        });

        logger.debug("[HP FutureSmart] Quota service registration complete.");
    }

    /**
     * Subscribes to the quotaDataAvailable event with plain Push delivery, so these events are not
     * acknowledged through ack.
     */
    void registerQuotaAgentService() throws SetupException {
        logger.debug("[HP FutureSmart] Subscribing to quota agent events...");
        subscribeToEvent("/quotaagent", "urn:hp:eventing:HPEvent", "quotaDataAvailable", "/device/hp/soap/quotaagent", false);
        logger.debug("[HP FutureSmart] Quota agent event subscription complete.");
    }

    /**
     * Returns the identifier of the first subscription listed at the path. It returns null when
     * the list comes back null or empty, when its element is not a Subscription, or when the
     * Subscription's first child element is not an Identifier.
     */
    @CheckForNull
    private String getFirstSubscription(String remoteServicePath) throws SetupException {
        logger.debug("[HP FutureSmart] Fetching first subscription at path " + remoteServicePath + "...");

        // A transfer Get on the SubscriptionList resource; the result wraps at most the one
        // element read below.
        AnyXmlElement subscriptionList = _transferResourceService.soapCall(remoteServicePath, new Vector<JAXBElement<?>>() {{
            add(WSMAN_FACTORY.createResourceURI(new ResourceURI() {{
                setValue("urn:hp:imaging:con:service:eventing:SubscriptionList");
            }}));
        }}, new ServiceCall<AnyXmlElement, Resource>() {
            public AnyXmlElement call(Resource resource) {
                return resource.get();
            }
        });

        String result = null;

        if (subscriptionList == null) {
            logger.error("unexpected null result in subscription manager");
            return null;
        } else {
            // getAny is read as a DOM Element; a null here means the device listed no
            // subscription, and result stays null.
            Element subscriptionElement = (Element)subscriptionList.getAny();

            if (subscriptionElement != null) {
                // Both the local name and the namespace must match; a match on the name alone
                // falls to the error branch.
                if ("Subscription".equals(subscriptionElement.getLocalName()) && "http://www.hp.com/schemas/imaging/con/bsi/2008/01/21".equals(subscriptionElement.getNamespaceURI())) {

                    NodeList details = subscriptionElement.getChildNodes();

                    Element identifierElement = null;
                    // Stops at the first Element child and skips text nodes such as whitespace
                    // between tags, so the Identifier must come before any other child element.
                    for (int i = 0; i < details.getLength() && identifierElement == null; i++) {
                        if (details.item(i) instanceof Element) {
                            identifierElement = (Element)details.item(i);
                        }
                    }
                    // For example, a Subscription whose first child element is an
                    // eventing-namespace Identifier with text "uuid:42" yields "uuid:42"; an
                    // Expires element first yields null.
                    if (identifierElement != null && "Identifier".equals(identifierElement.getLocalName()) && "http://schemas.xmlsoap.org/ws/2004/08/eventing".equals(identifierElement.getNamespaceURI())) {
                        result = identifierElement.getTextContent();
                    }
                } else {
                    logger.error("invalid subscription element in subscription manager");
                }
            }
        }

        logger.debug("[HP FutureSmart] First subscription at path " + remoteServicePath + " retrieved: " + result);
        return result;
    }

    /**
     * Repeats fetch-first-then-unsubscribe until the device lists no subscription at /quotaagent.
     * Each pass depends on the unsubscribe removing the entry just read.
     */
    void clearQuotaAgent() throws SetupException {
        logger.debug("[HP FutureSmart] Unsubscribing from quota agent events...");
        String subscription;
        while ((subscription = getFirstSubscription("/quotaagent")) != null) {
            unsubscribe("/quotaagent", subscription);
        }
        logger.debug("[HP FutureSmart] Quota agent event unsubscription complete.");
    }

    /**
     * Same loop as clearQuotaAgent, applied to the /jobaccounting subscriptions.
     */
    void clearJobAccounting() throws SetupException {
        logger.debug("[HP FutureSmart] Unsubscribing from job accounting events...");
        String subscription;
        while ((subscription = getFirstSubscription("/jobaccounting")) != null) {
            unsubscribe("/jobaccounting", subscription);
        }
        logger.debug("[HP FutureSmart] Job accounting event unsubscription complete.");
    }

    /**
     * True when at least one subscription is listed at /jobaccounting; this costs one remote Get.
     */
    boolean hasJobAccounting() throws SetupException {
        logger.debug("[HP FutureSmart] Checking if device has a job accounting subscription...");
        boolean hasSubscription = getFirstSubscription("/jobaccounting") != null;
        logger.debug("[HP FutureSmart] Device " + (hasSubscription ? "has" : "does not have") + " a job accounting subscription.");
        return hasSubscription;
    }

    /**
     * Subscribes to jobComplete with critical true, so the device pushes with acknowledgement and
     * each message needs a matching ack call.
     */
    void registerJobAccounting() throws SetupException {
        logger.debug("[HP FutureSmart] Registering job accounting service...");
        subscribeToEvent("/jobaccounting", "urn:hp:eventing:HPEvent", "jobComplete", "/device/hp/soap/jobaccounting/", true);
        logger.debug("[HP FutureSmart] Job accounting service registration complete.");
    }

    /**
     * Sets accounting level 3 with page-level data integrity as the job accounting service
     * defaults, in one PUT to the ServiceDefaults resource.
     */
    void setJobAccountingLevel() throws SetupException {
        logger.debug("[HP FutureSmart] Configuring job accounting level...");

        final ServiceDefaults serviceDefaults = new ServiceDefaults() {{
            setJobAccountingLevel(JobAccountingLevel.LEVEL_3);
            setJobAccountingDataIntegrityLevel(AccountingDataIntegrityLevel.PAGE);
        }};

        _transferResourceService.soapCall("/jobaccounting", new Vector<JAXBElement<?>>() {{
            add(WSMAN_FACTORY.createResourceURI(new ResourceURI() {{
                setValue("urn:hp:imaging:OXPd:service:jobaccounting:JobAccountingService:ServiceDefaults");
            }}));
        }}, new ServiceCall<Void, Resource>() {
            public Void call(Resource resource) {
                resource.putServiceDefaults(serviceDefaults);
                return null;
            }
        });

        logger.debug("[HP FutureSmart] Job accounting level configuration complete.");
    }

    /**
     * The subscription is named only by the Identifier element in the eventing namespace sent with
     * the call; the Unsubscribe body itself is empty.
     */
    private void unsubscribe(String remoteServicePath, final String identifier) throws SetupException {
        _subscriptionManagerService.soapCall(remoteServicePath, new Vector<JAXBElement<?>>() {{
            add(new JAXBElement<String>(new QName("http://schemas.xmlsoap.org/ws/2004/08/eventing", "Identifier"), String.class, identifier));
        }}, new ServiceCall<Void, SubscriptionManager>() {
            public Void call(SubscriptionManager subscriptionManager) {
                subscriptionManager.unsubscribeOp(new Unsubscribe());
                return null;
            }
        });
    }

    /**
     * remoteServicePath is the device path, and resourceUri and eventId select the event.
     * localServicePath is appended to this server's address for delivery, and critical picks the
     * delivery mode.
     */
    private void subscribeToEvent(String remoteServicePath, final String resourceUri, final String eventId, final String localServicePath, final boolean critical) throws SetupException {
        _eventSourceService.soapCall(remoteServicePath, new Vector<JAXBElement<?>>() {
            {
                add(WSMAN_FACTORY.createResourceURI(new ResourceURI() {
                    {
                        setValue(resourceUri);
                    }
                }));

                // The EventID selector names the single event, such as "jobComplete", within the
                // resource given by resourceUri.
                add(WSMAN_FACTORY.createSelectorSet(new SelectorSet() {
                    {
                        getSelector().add(new Selector() {
                            {
                                setName("EventID");
                                getContent().add(0, eventId);
                            }
                        });
                    }
                }));
            }
        }, new ServiceCall<SubscribeResponse, EventSource>() {
            public SubscribeResponse call(EventSource eventSource) {
                return eventSource.subscribeOp(new Subscribe() {
                    {
                        try {
                            // A throwaway DOM document exists only to create the EventCookie
                            // element.
                            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                            // The device ID travels as a WS-Addressing reference parameter, which
                            // the standard has the receiver echo as a header on every notification
                            // sent to this endpoint.
                            final Element node = doc.createElementNS("http://biz.brarorex.com/hp", "EventCookie");
                            node.appendChild(doc.createTextNode(_deviceId));

                            final EndpointReferenceType endPoint = new EndpointReferenceType() {
                                {
                                    setAddress(new AttributedURI() {
                                        {
                                            setValue("http://" + _callbackHostname + ":" + ServerConfig.getInstance().getServerPort() + localServicePath);
                                        }
                                    });

                                    setReferenceParameters(new ReferenceParametersType() {
                                        {
                                            getAny().add(node);
                                        }
                                    });
                                }
                            };

                            // The same endpoint, cookie included, serves as both EndTo and
                            // NotifyTo.
                            setEndTo(endPoint);
                            setDelivery(new DeliveryType() {
                                {
                                    // critical true selects the WS-Management PushWithAck mode;
                                    // false selects the WS-Eventing Push mode.
                                    setMode(critical ? "http://schemas.dmtf.org/wbem/wsman/1/wsman/PushWithAck" : "http://schemas.xmlsoap.org/ws/2004/08/eventing/DeliveryModes/Push");
                                    getContent().add(new org.xmlsoap.schemas.ws._2004._08.eventing.ObjectFactory().createNotifyTo(endPoint));
                                }
                            });
                        } catch (DOMException ex) {
                            logger.error(ex, ex);
                        } catch (ParserConfigurationException ex) {
                            logger.error(ex, ex);
                        }
                    }
                });
            }
        });
    }

    /**
     * Acknowledges one pushed message. messageId goes in a WS-Addressing RelatesTo element, tying
     * this ack to the delivered message on the event source at remoteServicePath.
     */
    public void ack(String remoteServicePath, final String messageId) throws SetupException {
        logger.debug("[HP FutureSmart] Acknowledging message. [messageId=" + messageId + "]");

        _eventSourceService.soapCall(remoteServicePath, new Vector<JAXBElement<?>>() {{
            add(WSE_FACTORY.createRelatesTo(new Relationship() {{
                setValue(messageId);
            }}));
        }}, new ServiceCall<Void, EventSource>() {
            public Void call(EventSource eventSource) {
                eventSource.ack();
                return null;
            }
        });

        logger.debug("[HP FutureSmart] Message acknowledged. [messageId=" + messageId + "]");
    }

    /**
     * Removes the two buttons whose fixed UUIDs are held on HPExtDevice, one remote call for each.
     */
    public void clearButtons() throws SetupException {
        unregisterButton(HPExtDevice.PRINT_RELEASE_UUID.toString());
        unregisterButton(HPExtDevice.ACCOUNT_SELECTION_UUID.toString());
    }

    /**
     * No extra elements are sent, so null is passed in place of the vector; the button is named
     * only by its ID string.
     */
    public void unregisterButton(final String buttonId) throws SetupException {
        if (logger.isDebugEnabled()) {
            logger.debug("[HP FutureSmart] unregistering button on device /" + _deviceId + ", buttonId: " + buttonId);
        }

        _uiConfigurationService.soapCall("/hp/device/webservices/OXPd/UIConfigurationService", null, new ServiceCall<Void, IUIConfigurationService>() {
            @Nullable
            public Void call(IUIConfigurationService uiConfigurationService) {
                uiConfigurationService.unregisterTopLevelButton(buttonId);
                logger.debug("[HP FutureSmart] button unregistered");
                return null;
            }
        });
    }

    /**
     * Registers one top-level button that opens buttonHref with buttonParams posted as its initial
     * query. The title and description are given in en-US only, and the icon is read from
     * iconResource.
     */
    public void registerButton(final UUID buttonId, final String buttonTitle, final String buttonDescription, final URL iconResource, final String buttonHref, final Map<String,String> buttonParams) throws SetupException {
        if (logger.isDebugEnabled()) {
            logger.debug("[HP FutureSmart] registering button on device /" + _deviceId + ", title: " + buttonTitle + ", href: " + buttonHref + ", params: " + buttonParams);
        }

        _uiConfigurationService.soapCall("/hp/device/webservices/OXPd/UIConfigurationService", null, new ServiceCall<Void, IUIConfigurationService>() {
            @Nullable
            public Void call(IUIConfigurationService uiConfigurationService) {
                uiConfigurationService.registerTopLevelButton(new TopLevelButtonRecord() {
                    {
                        setBrowserTarget(new BrowserTarget() {
                            {
                                // Joins the map as key=value pairs separated by "&", in the map's
                                // iteration order; {a=1, b=2} gives "a=1&b=2".
                                String postBody = Joiner.on("&").withKeyValueSeparator("=").join(buttonParams);
                                // A body longer than 1024 characters makes Guava throw
                                // IllegalArgumentException before any request is sent.
                                Preconditions.checkArgument(postBody.length() <= 1024, "[HP FutureSmart] browser button params format to > 1024 chars");
                                setInitialPostQueryFormatString(postBody);
                                setWebApplication(new WebResource() {
                                    {
                                        setBinding(Binding.PLAIN);
                                        setUri(buttonHref);
                                    }
                                });
                            }
                        });
                        setDescription(new LocalizedStrings() {
                            {
                                getLocalizedString().add(new LocalizedString() {
                                    {
                                        setCode("en-US");
                                        setValue(buttonDescription);
                                    }
                                });
                            }
                        });
                        // The stream is closed in finally even if reading fails. An IOException is
                        // logged, and the button is then registered without an icon.
                        try {
                            InputStream iconStream = iconResource.openStream();
                            try {
                                setIcon(IOUtils.toByteArray(iconStream));
                            } finally {
                                iconStream.close();
                            }
                        } catch (IOException ioe) {
                            logger.error("Unable to read from button icon resource", ioe);
                        }
                        setId(buttonId.toString());
                        // Requests the first position on the device's top-level screen.
                        setRequestedPosition(1);
                        setTitle(new LocalizedStrings() {
                            {
                                getLocalizedString().add(new LocalizedString() {
                                    {
                                        setCode("en-US");
                                        setValue(buttonTitle);
                                    }
                                });
                            }
                        });
                    }
                });
                logger.debug("[HP FutureSmart] button registered");
                return null;
            }
        });
    }

    /**
     * Callback that soapCall hands the bound port to. Its result, which may be null as Void
     * callers return, becomes soapCall's result, as getFirstSubscription relies on.
     */
    interface ServiceCall<ReturnType, PortType> {
        @CheckForNull
        ReturnType call(PortType port);
    }
}
