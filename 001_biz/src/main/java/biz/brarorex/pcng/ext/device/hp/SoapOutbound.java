/*
 * Drives a multifunction device's SOAP web services over HTTPS port 7627 during setup. It checks
 * that the device answers, registers a quota agent, subscribes to and clears quota and
 * job-accounting events, sets job-accounting detail, acknowledges events, and adds or removes
 * top-level panel buttons. Each SOAP operation goes through one of four HpSoapService wrappers
 * built in the constructor from the same host, scheme, port and credentials. Callers pass a remote
 * path, optional WS-Management or WS-Addressing header elements, and a lambda that runs against
 * the typed proxy. Event subscriptions point the device back at this server and carry the device
 * id in a reference parameter, while the Omni UI check uses the OXPd discovery tree and two plain
 * HTTP probes read the device's root page.
 */
package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.server.ServerConfig;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.hp.www.oxpd.helpers.DiscoveryTreeTranslator;
import com.hp.www.oxpd.helpers.IUIConfigurationProxy;
import com.hp.www.oxpd.helpers.OXPdFaultException;
import com.hp.www.oxpd.helpers.UIConfigurationProxyFactory;
import com.hp.www.schemas.imaging.OXPd.common.KeyValuePair;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.hpjedi.schemas.imaging.con.dictionaries._1.AccountingDataIntegrityLevel;
import com.hpjedi.schemas.imaging.con.dictionaries._1.EnableDisable;
import com.hpjedi.schemas.imaging.con.security._2009._02._11.SimpleAuthenticationSettings;
import com.hpjedi.schemas.imaging.con.service.quotaagent._2010._02._10.QuotaAgentService;
import com.hpjedi.schemas.imaging.con.service.quotaagent._2010._02._10.QuotaAgentServiceSettings;
import com.hpjedi.schemas.imaging.oxpd.common._2010._04._14.Binding;
import com.hpjedi.schemas.imaging.oxpd.common._2010._04._14.LocalizedString;
import com.hpjedi.schemas.imaging.oxpd.common._2010._04._14.LocalizedStrings;
import com.hpjedi.schemas.imaging.oxpd.common._2010._04._14.WebResource;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.JobAccountingLevel;
import com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13.ServiceDefaults;
import com.hpjedi.schemas.imaging.oxpd.service.uiconfiguration._2010._04._14.BrowserTarget;
import com.hpjedi.schemas.imaging.oxpd.service.uiconfiguration._2010._04._14.IUIConfigurationService;
import com.hpjedi.schemas.imaging.oxpd.service.uiconfiguration._2010._04._14.TopLevelButtonRecord;
import com.hpjedi.schemas.imaging.oxpd.service.uiconfiguration._2010._04._14.UIConfigurationService;
import com.papercut.server.lang.helper.WsClientSslConfig;
import com.sun.xml.ws.developer.WSBindingProvider;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.ws.Service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.dmtf.schemas.wbem.wsman._1.wsman.ObjectFactory;
import org.dmtf.schemas.wbem.wsman._1.wsman.ResourceURI;
import org.dmtf.schemas.wbem.wsman._1.wsman.Selector;
import org.dmtf.schemas.wbem.wsman._1.wsman.SelectorSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
    private static final Logger logger = LoggerFactory.getLogger(SoapOutbound.class);

    /**
     * Shared by every outbound SOAP wrapper and by both root-page probes, so changing it moves all
     * device traffic at once.
     */
    private static final int OUTBOUND_SOAP_PORT = 7627;
    private static final String OUTBOUND_SOAP_SCHEME = "https";

    private static final String USER_INTERFACE_ID_ATTRIB = "userInterfaceId";
    private static final String OMNI_UI_ID = "Omni";
    private static final String loggerPrefix = "[HP FutureSmart] ";

    /**
     * Callback handed to HpSoapService.soapCall: it receives the typed service proxy and returns
     * the operation's result, or null for void operations; getFirstSubscription uses the returned
     * value directly.
     */
    interface ServiceCall<R, P> {
        @Nullable R call(P proxy);
    }

    /**
     * Shared JAXB factories that wrap header values (ResourceURI, SelectorSet, RelatesTo) as
     * JAXBElements for the SOAP header lists passed to soapCall.
     */
    private static final ObjectFactory WSMAN_FACTORY = new ObjectFactory();
    private static final org.xmlsoap.schemas.ws._2004._08.addressing.ObjectFactory WSE_FACTORY = new org.xmlsoap.schemas.ws._2004._08.addressing.ObjectFactory();

    /**
     * The service descriptors are static, so every instance builds its proxies from these same
     * objects; the eventing one backs both the event source and subscription manager wrappers.
     */
    private static final Service TRANSFER_SERVICE = new TransferService();

    private static final Service EVENTING_SERVICE = new EventingService();

    private static final Service UI_CONFIGURATION_SERVICE = new UIConfigurationService();

    private final String _hostname;
    private final String _deviceId;
    private final String _username;
    private final String _password;
    private final String _callbackHostname;

    /**
     * Created once per instance; all target the same host on port 7627 with the same username and
     * password, differing only in service descriptor and port interface.
     */
    private final HpSoapService<EventSource> _eventSourceService;
    private final HpSoapService<SubscriptionManager> _subscriptionManagerService;
    private final HpSoapService<Resource> _transferResourceService;
    private final HpSoapService<IUIConfigurationService> _uiConfigurationService;

    SoapOutbound(final String hostname, final String username, final String password, final String callbackHostname, final String deviceId) {
        _hostname = hostname;
        _username = username;
        _password = password;
        _callbackHostname = callbackHostname;
        _deviceId = deviceId;

        _eventSourceService = new HpSoapService<>(EVENTING_SERVICE, EventSource.class, OUTBOUND_SOAP_SCHEME, _hostname, OUTBOUND_SOAP_PORT, _username, _password);
        _subscriptionManagerService = new HpSoapService<>(EVENTING_SERVICE, SubscriptionManager.class, OUTBOUND_SOAP_SCHEME, _hostname, OUTBOUND_SOAP_PORT, _username, _password);
        _transferResourceService = new HpSoapService<>(TRANSFER_SERVICE, Resource.class, OUTBOUND_SOAP_SCHEME, _hostname, OUTBOUND_SOAP_PORT, _username, _password);
        _uiConfigurationService = new HpSoapService<>(UI_CONFIGURATION_SERVICE, IUIConfigurationService.class, OUTBOUND_SOAP_SCHEME, _hostname, OUTBOUND_SOAP_PORT, _username, _password);

        // Sets a JVM-wide system property on every construction, so it affects all JAX-WS clients
        // in the process, not only this instance.
        System.setProperty("com.sun.xml.ws.api.streaming.XMLStreamReaderFactory.woodstox", "true");
    }

    /**
     * Throws ConnectionException when the device root page cannot be reached or is plainly not a
     * supported device. Only a 404 is inspected further, and it must carry a Server header
     * starting with the expected marker. Any other status, including 200 or -1, passes with no
     * more checks.
     */
    public void confirm() throws ConnectionException {
        final HttpURLConnection conn;
        final int status;
        try {
            // getResponseCode performs the request, so connect and TLS failures surface here and
            // are rethrown as ConnectionException before conn is used.
            conn = (HttpURLConnection)new URL(OUTBOUND_SOAP_SCHEME, _hostname, OUTBOUND_SOAP_PORT, "/").openConnection();
            WsClientSslConfig.configureNoTrustAndHostnameChecks(conn);
            status = conn.getResponseCode();
        } catch (final IOException | GeneralSecurityException ex) {
            throw new ConnectionException(ex);
        }
        try {
            // getResponseCode returns -1 if there is no valid HTTP response
            if (status == 404) {
                // Supported devices answer 404 with a "Server" header marker
                final String server = conn.getHeaderField("Server");
                if (server == null || !server.startsWith("Microsoft-HTTPAPI")) {
                    throw new ConnectionException("Not a supported HP device");
                }
            }
        } finally {
            // Runs whether the header check passes or throws.
            conn.disconnect();
        }
    }

    /**
     * Wraps a WS-Management ResourceURI header, e.g.
     * "urn:hp:imaging:con:service:quotaagent:QuotaAgentService", which selects the resource at the
     * remote path.
     */
    private static JAXBElement<ResourceURI> resourceUri(final String uri) {
        ResourceURI resourceUri = new ResourceURI();
        resourceUri.setValue(uri);
        return WSMAN_FACTORY.createResourceURI(resourceUri);
    }

    /**
     * Builds the WS-Addressing RelatesTo header that ties an ack to the message id it answers.
     */
    private static JAXBElement<Relationship> relatesTo(final String messageId) {
        Relationship relationship = new Relationship();
        relationship.setValue(messageId);
        return WSE_FACTORY.createRelatesTo(relationship);
    }

    /**
     * Builds a WS-Management SelectorSet with a single EventID selector, e.g. EventID=jobComplete,
     * so a subscription covers just that event.
     */
    private static JAXBElement<SelectorSet> eventSelectorSet(final String eventId) {
        final Selector eventSelector = new Selector();
        eventSelector.setName("EventID");
        // The new Selector's content list starts empty, so addFirst leaves the event id as its
        // only entry.
        eventSelector.getContent().addFirst(eventId);

        final SelectorSet selectorSet = new SelectorSet();
        selectorSet.getSelector().add(eventSelector);
        return WSMAN_FACTORY.createSelectorSet(selectorSet);
    }

    void registerQuotaService(final boolean enabled, final boolean ssl) throws SetupException {
        logger.debug(loggerPrefix + "Registering quota service...");

        final QuotaAgentService config = new QuotaAgentService();
        final QuotaAgentServiceSettings settings = new QuotaAgentServiceSettings();
        config.setQuotaAgentServiceSettings(settings);
        settings.setQuotaAgentIdentifier("hp_UserBased_v1");
        settings.setQuotaAgentName("User Based Agent");
        settings.setEnableDisable(enabled ? EnableDisable.ENABLED : EnableDisable.DISABLED);
        final int callbackPort = ssl ? ServerConfig.getInstance().getServerSslPort() : ServerConfig.getInstance().getServerPort();
        settings.setURI("http" + (ssl ? "s" : "") + "://" + _callbackHostname + ":" + callbackPort + "/device/hp/soap/quota/" + _deviceId + "/");

        final SimpleAuthenticationSettings authSettings = new SimpleAuthenticationSettings();
        authSettings.setUserName("ouruser");
        authSettings.setPassword("ourpass");
        settings.setSimpleAuthenticationSettings(authSettings);

        try {
            final DatatypeFactory datatypeFactory = DatatypeFactory.newInstance();
            // Both durations parse to one minute. If DatatypeFactory cannot be created, the error
            // is logged, both timeouts stay unset and the put still goes ahead.
            settings.setConnectionTimeout(datatypeFactory.newDuration("P0DT0H1M0S"));
            settings.setResponseTimeout(datatypeFactory.newDuration("P0DT0H1M0S"));
        } catch (DatatypeConfigurationException ex) {
            logger.error(loggerPrefix + "{}", ex, ex);
        }

        // The lambda returns null because putQuota yields nothing used here; a SetupException from
        // soapCall propagates to the caller.
        _transferResourceService.soapCall("/quotaagent",
                List.of(
                        resourceUri("urn:hp:imaging:con:service:quotaagent:QuotaAgentService")
                ), (final Resource resource) -> {
                    resource.putQuota(config);
                    return null;
                }
        );

        logger.debug(loggerPrefix + "Quota service registration complete.");
    }

    /**
     * Subscribes to quotaDataAvailable events at /quotaagent; critical false selects plain Push
     * delivery.
     */
    void registerQuotaAgentService() throws SetupException {
        logger.debug(loggerPrefix + "Subscribing to quota agent events...");

        subscribeToEvent("/quotaagent", "urn:hp:eventing:HPEvent",
                "quotaDataAvailable", "/device/hp/soap/quotaagent", false
        );

        logger.debug(loggerPrefix + "Quota agent event subscription complete.");
    }

    /**
     * Reads the subscription list at the given path and returns the identifier of its first
     * subscription, or null. Null results when the list is null, holds no element, or its element
     * is not a Subscription in the bsi namespace. It is also null when the first child element is
     * not an Identifier in the eventing namespace.
     */
    @Nullable
    private String getFirstSubscription(final String remoteServicePath) throws SetupException {
        logger.debug(loggerPrefix + "Fetching first subscription at path {}...", remoteServicePath);

        final AnyXmlElement subscriptionList = _transferResourceService.soapCall(remoteServicePath,
                List.of(
                        resourceUri("urn:hp:imaging:con:service:eventing:SubscriptionList")
                ), Resource::get);
        String result = null;
        if (subscriptionList == null) {
            logger.error(loggerPrefix + "unexpected null result in subscription manager");
            return null;
        }
        // getAny yields one element, so only the first listed subscription is ever seen; the clear
        // loops depend on that.
        Element subscriptionElement = (Element) subscriptionList.getAny();
        if (subscriptionElement != null) {
            if (!"Subscription".equals(subscriptionElement.getLocalName()) || !"http://www.hp.com/schemas/imaging/con/bsi/2008/01/21".equals(subscriptionElement.getNamespaceURI())) {
                logger.error(loggerPrefix + "invalid subscription element in subscription manager");
            } else {
                final NodeList details = subscriptionElement.getChildNodes();
                Element identifierElement = null;
                // Stops at the first Element child, skipping text and whitespace nodes; later
                // children are never examined even if an Identifier appears among them.
                for (int i = 0; i < details.getLength() && identifierElement == null; i++) {
                    if (details.item(i) instanceof Element) {
                        identifierElement = (Element) details.item(i);
                    }
                }
                if (identifierElement != null && "Identifier".equals(identifierElement.getLocalName()) && "http://schemas.xmlsoap.org/ws/2004/08/eventing".equals(identifierElement.getNamespaceURI())) {
                    result = identifierElement.getTextContent();
                }
            }
        }

        logger.debug(loggerPrefix + "First subscription at path {} retrieved {}", remoteServicePath, result);
        return result;
    }

    /**
     * Removes every quota agent subscription by repeatedly fetching the first one and
     * unsubscribing it. The loop ends only when getFirstSubscription returns null, so each
     * unsubscribe must drop the entry from the device's list for the next fetch to move on.
     */
    void clearQuotaAgent() throws SetupException {
        logger.debug(loggerPrefix + "Unsubscribing from quota agent events...");

        for (String subscription; (subscription = getFirstSubscription("/quotaagent")) != null; ) {
            unsubscribe("/quotaagent", subscription);
        }

        logger.debug(loggerPrefix + "Quota agent event unsubscription complete.");
    }

    /**
     * Same repeat-until-null removal as clearQuotaAgent, applied to /jobaccounting subscriptions.
     */
    void clearJobAccounting() throws SetupException {
        logger.debug(loggerPrefix + "Unsubscribing from job accounting events...");

        for (String subscription; (subscription = getFirstSubscription("/jobaccounting")) != null; ) {
            unsubscribe("/jobaccounting", subscription);
        }

        logger.debug(loggerPrefix + "Job accounting event unsubscription complete.");
    }

    /**
     * True when /jobaccounting lists a first subscription with a readable identifier; a malformed
     * first entry counts as no subscription.
     */
    boolean hasJobAccounting() throws SetupException {
        logger.debug(loggerPrefix + "Checking if device has a job accounting subscription...");

        boolean hasSubscription = getFirstSubscription("/jobaccounting") != null;

        logger.debug(loggerPrefix + "Device {} a job accounting subscription.", hasSubscription ? "has" : "does not have");

        return hasSubscription;
    }


    /**
     * Subscribes to jobComplete events. critical selects PushWithAck delivery, under which each
     * notification is expected to be answered through ack.
     */
    public void registerJobAccounting(boolean critical) throws SetupException {
        logger.debug(loggerPrefix + "Registering job accounting service...");

        subscribeToEvent("/jobaccounting", "urn:hp:eventing:HPEvent", "jobComplete",
                "/device/hp/soap/jobaccounting/", critical);

        logger.debug(loggerPrefix + "Job accounting service registration complete.");
    }

    /**
     * true selects LEVEL_3 and false LEVEL_2, with page integrity in both cases; the defaults are
     * written with a WS-Transfer put on /jobaccounting.
     */
    public void setJobAccountingLevel(final boolean detailedJobInfo) throws SetupException {
        logger.debug(loggerPrefix + "Configuring job accounting level {}...", detailedJobInfo ? "3" : "2");

        final ServiceDefaults serviceDefaults = new ServiceDefaults();
        serviceDefaults.setJobAccountingLevel(detailedJobInfo ? JobAccountingLevel.LEVEL_3 : JobAccountingLevel.LEVEL_2);
        serviceDefaults.setJobAccountingDataIntegrityLevel(AccountingDataIntegrityLevel.PAGE);

        _transferResourceService.soapCall("/jobaccounting",
                List.of(
                        resourceUri("urn:hp:imaging:OXPd:service:jobaccounting:JobAccountingService:ServiceDefaults")
                ), (final Resource resource) -> {
                    resource.putServiceDefaults(serviceDefaults);
                    return null;
                }
        );

        logger.debug(loggerPrefix + "Job accounting level configuration complete.");
    }

    /**
     * No header elements are passed to soapCall, and the proxy's outbound headers are replaced
     * with an empty array before unsubscribeOp, which receives the identifier alongside an empty
     * Unsubscribe body.
     */
    private void unsubscribe(final String remoteServicePath, final String identifier) throws SetupException {
        _subscriptionManagerService.soapCall(remoteServicePath, null, (final SubscriptionManager subscriptionManager) -> {
                    ((WSBindingProvider) subscriptionManager).setOutboundHeaders(new ArrayList<>().toArray());
                    subscriptionManager.unsubscribeOp(new Unsubscribe(), identifier);
                    return null;
                }
        );
    }

    /**
     * Sends a WS-Eventing subscribe to the remote path with two headers: the resource URI and an
     * EventID selector. createSubscription builds the body with the callback endpoint.
     */
    private void subscribeToEvent(final String remoteServicePath, final String resourceUri, final String eventId, final String localServicePath, final boolean critical) throws SetupException {
        _eventSourceService.soapCall(remoteServicePath, Arrays.asList(resourceUri(resourceUri), eventSelectorSet(eventId)),
                (final EventSource eventSource) -> createSubscription(eventSource, localServicePath, critical)
        );
    }

    private SubscribeResponse createSubscription(final EventSource eventSource, final String localServicePath, final boolean critical) {

        final Subscribe subscribe = new Subscribe();

        try {
            final Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // The EventCookie element holds the device id as a WS-Addressing reference parameter,
            // which is echoed as a header on messages sent to this endpoint, so the receiving
            // handler can tell which device sent them.
            final Element node = doc.createElementNS("http://vendor.example/hp", "EventCookie");
            node.appendChild(doc.createTextNode(_deviceId));

            final EndpointReferenceType endPoint = new EndpointReferenceType();
            final AttributedURI callbackAddress = new AttributedURI();
            callbackAddress.setValue("http://" + _callbackHostname + ":" + ServerConfig.getInstance().getServerPort() + localServicePath);
            endPoint.setAddress(callbackAddress);

            final ReferenceParametersType refParams = new ReferenceParametersType();
            refParams.getAny().add(node);
            endPoint.setReferenceParameters(refParams);
            // The same endpoint serves as EndTo and as NotifyTo, so subscription-end messages and
            // event notifications reach the same local path.
            subscribe.setEndTo(endPoint);

            final DeliveryType delivery = new DeliveryType();
            delivery.setMode(critical ? "http://schemas.dmtf.org/wbem/wsman/1/wsman/PushWithAck" : "http://schemas.xmlsoap.org/ws/2004/08/eventing/DeliveryModes/Push");

            delivery.getContent().add(new org.xmlsoap.schemas.ws._2004._08.eventing.ObjectFactory().createNotifyTo(endPoint));
            subscribe.setDelivery(delivery);

        } catch (DOMException | ParserConfigurationException ex) {
            // If building the document fails, the error is logged and the subscribe is still sent,
            // possibly without EndTo or Delivery set.
            logger.error(loggerPrefix + "{}", ex, ex);
        }

        return eventSource.subscribeOp(subscribe);
    }

    /**
     * Acknowledges a PushWithAck notification by sending an ack to remoteServicePath, with a
     * RelatesTo header carrying that notification's message id.
     */
    public void ack(String remoteServicePath, final String messageId) throws SetupException {
        logger.debug(loggerPrefix + "Acknowledging message. [messageId={}]", messageId);
        _eventSourceService.soapCall(remoteServicePath, List.of(relatesTo(messageId)), (final EventSource eventSource) -> {
                    eventSource.ack();
                    return null;
                }
        );
        logger.debug(loggerPrefix + "Message acknowledged. [messageId={}]", messageId);
    }

    /**
     * Print release is removed first; if it throws, the account selection button is not attempted.
     */
    public void clearButtons() throws SetupException {
        unregisterButton(HPExtDevice.PRINT_RELEASE_UUID.toString());
        unregisterButton(HPExtDevice.ACCOUNT_SELECTION_UUID.toString());
    }

    /**
     * buttonId is the string form of the UUID used at registration.
     */
    public void unregisterButton(final String buttonId) throws SetupException {
        if (logger.isDebugEnabled()) {
            logger.debug(loggerPrefix + "unregistering button on device /" + _deviceId + ", buttonId: " + buttonId);
        }
        _uiConfigurationService.soapCall("/hp/device/webservices/OXPd/UIConfigurationService", null,
                (final IUIConfigurationService uiConfigurationService) -> {
                    uiConfigurationService.unregisterTopLevelButton(buttonId);
                    logger.debug(loggerPrefix + "button unregistered");
                    return null;
                }
        );
    }

    /**
     * The button record is built inside the soapCall lambda by the private overload, which
     * receives the UI configuration proxy.
     */
    public void registerButton(
            final UUID buttonId,
            final String buttonTitle,
            final String buttonDescription,
            final URL iconResource,
            final String buttonHref,
            final Map<String, String> buttonParams
    ) throws SetupException {
        if (logger.isDebugEnabled()) {
            logger.debug(loggerPrefix + "registering button on device /" + _deviceId + ", title: " + buttonTitle + ", href: " + buttonHref + ", params: " + buttonParams);
        }
        _uiConfigurationService.soapCall("/hp/device/webservices/OXPd/UIConfigurationService", null,
                (final IUIConfigurationService uiConfigurationService) ->
                        registerButton(uiConfigurationService, buttonId, buttonTitle, buttonDescription, iconResource, buttonHref, buttonParams)
        );
    }

    /**
     * Builds the TopLevelButtonRecord and registers it, returning a null Void so it fits
     * ServiceCall.
     */
    private Void registerButton(
            final IUIConfigurationService uiConfigurationService,
            final UUID buttonId,
            final String buttonTitle,
            final String buttonDescription,
            final URL iconResource,
            final String buttonHref,
            final Map<String, String> buttonParams
    ) {
        final TopLevelButtonRecord button = new TopLevelButtonRecord();
        final BrowserTarget target = new BrowserTarget();
        // Joins params as key=value pairs separated by &, in the map's iteration order:
        // {"a":"1","b":"2"} gives "a=1&b=2".
        final String postBody = Joiner.on("&").withKeyValueSeparator("=").join(buttonParams);
        // A body over 1024 characters throws IllegalArgumentException before the button is sent,
        // so callers must keep params short.
        Preconditions.checkArgument(postBody.length() <= 1024, loggerPrefix + "browser button params format to > 1024 chars");
        target.setInitialPostQueryFormatString(postBody);
        final WebResource buttonWebApp = new WebResource();
        buttonWebApp.setBinding(Binding.PLAIN);
        buttonWebApp.setUri(buttonHref);
        target.setWebApplication(buttonWebApp);
        button.setBrowserTarget(target);
        final LocalizedStrings descs = new LocalizedStrings();
        final LocalizedString desc = new LocalizedString();
        desc.setCode("en-US");
        desc.setValue(buttonDescription);
        descs.getLocalizedString().add(desc);
        button.setDescription(descs);
        // A failed icon read is logged and the button is still registered, without an icon.
        try (InputStream iconStream = iconResource.openStream()) {
            button.setIcon(IOUtils.toByteArray(iconStream));
        } catch (IOException ioe) {
            logger.error(loggerPrefix + "Unable to read from button icon resource", ioe);
        }
        button.setId(buttonId.toString());
        // Requested position 1 asks for this button to be placed first; title and description are
        // supplied only in en-US.
        button.setRequestedPosition(1);
        final LocalizedStrings titles = new LocalizedStrings();
        final LocalizedString title = new LocalizedString();
        title.setCode("en-US");
        title.setValue(buttonTitle);
        titles.getLocalizedString().add(title);
        button.setTitle(titles);
        uiConfigurationService.registerTopLevelButton(button);
        logger.debug(loggerPrefix + "button registered");
        return null;
    }

    /**
     * True only when the discovery tree loads, a UI configuration proxy can be created, and its
     * attributes include userInterfaceId=Omni. Every failure along the chain yields false instead
     * of an exception.
     */
    public boolean isOmniUi() {
        return createDiscoveryTree()
            .flatMap(this::createUiConfigProxy)
            .map(proxy -> {
                try {
                    final KeyValuePair[] uiAttributes = proxy.GetUIAttributes();
                    return uiAttributes != null && Arrays.stream(uiAttributes).anyMatch(this::isOmniUiAttribute);
                } catch (OXPdFaultException ex) {
                    logger.debug(loggerPrefix + "Could not get UI attributes", ex);
                    return false;
                }
            })
            .orElseGet(() -> {
                logger.debug(loggerPrefix + "No discovery tree or UI proxy");
                return false;
            });
    }

    /**
     * Key and value are compared case-insensitively, so "UserInterfaceId"/"omni" matches; a null
     * attribute, key or value does not, since equalsIgnoreCase returns false for null.
     */
    private boolean isOmniUiAttribute(@Nullable final KeyValuePair attribute) {
        //noinspection ConstantConditions
        return attribute != null &&
                USER_INTERFACE_ID_ATTRIB.equalsIgnoreCase(attribute.getKey()) &&
                OMNI_UI_ID.equalsIgnoreCase(attribute.getValueString());
    }

    /**
     * Returns empty for a null tree, a null proxy or any exception from the factory, which
     * receives the hostname and password but no username.
     */
    @SuppressWarnings("Guava")
    private Optional<IUIConfigurationProxy> createUiConfigProxy(@Nullable final OXPdDiscoveryTree discoveryTree) {
        if (discoveryTree == null) {
            return Optional.empty();
        }

        try {
            final IUIConfigurationProxy proxy = new UIConfigurationProxyFactory()
                    .CreateProxy(discoveryTree, _hostname, _password);
            return Optional.ofNullable(proxy);
        } catch (Exception ex) {
            logger.debug(loggerPrefix + "Could not create UI config proxy", ex);
            return Optional.empty();
        }
    }

    private Optional<OXPdDiscoveryTree> createDiscoveryTree() {
        try {
            // Reads the tree from the device's port 80. A null result makes Optional.of throw,
            // which the catch turns into empty like any other failure.
            final OXPdDiscoveryTree discoveryTree = DiscoveryTreeTranslator.GetOXPdDiscoveryTree(_hostname, (short) 80, false);
            return Optional.of(discoveryTree);
        } catch (Exception ex) {
            logger.info(loggerPrefix + "Could not read DiscoveryTree due to {}", ex.toString());
            return Optional.empty();
        }
    }

    /**
     * Reads the device's root service listing to decide whether the quota agent service is
     * available. Returns true when the quotaagent entry is listed and false when only the OXPd
     * QuotaService entry is. Throws SetupException("device-booting") when neither is listed, on a
     * non-200 status, or on any read or TLS failure.
     */
    public boolean isExistQuotaAgentService() throws SetupException {
        HttpURLConnection connection = null;
        try {
            logger.debug(loggerPrefix + "isExistQuotaAgentService");
            connection = (HttpURLConnection) new URL(OUTBOUND_SOAP_SCHEME, _hostname, OUTBOUND_SOAP_PORT, "/").openConnection();

            WsClientSslConfig.configureNoTrustAndHostnameChecks(connection);
            connection.setRequestMethod("GET");
            connection.connect();

            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                logger.debug(loggerPrefix + "Connection response code: {}. Device is offline or booting up.", responseCode);
                throw new SetupException("device-booting");
            }

            try (final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                // The device lists its own services under localhost
                final String quotaAgentService = "<br/>" + OUTBOUND_SOAP_SCHEME + "://" + "localhost" + ":" + SoapOutbound.OUTBOUND_SOAP_PORT + "/quotaagent" + "<br/>";
                final String oxpdQuotaService = "<br/>" + OUTBOUND_SOAP_SCHEME + "://" + "localhost" + ":" + SoapOutbound.OUTBOUND_SOAP_PORT + "/hp/device/webservices/OXPd/QuotaService<br/>";

                boolean existsOxpdQuotaService = false;
                String line;
                while ((line = reader.readLine()) != null) {
                    // Returns as soon as the quota agent marker appears, even if the OXPd marker
                    // shows up on a later line.
                    if (line.contains(quotaAgentService)) {
                        logger.debug(loggerPrefix + "QuotaAgent service is running.");
                        return true;
                    }
                    if (line.contains(oxpdQuotaService)) {
                        existsOxpdQuotaService = true;
                    }
                }
                if (!existsOxpdQuotaService) {
                    logger.debug(loggerPrefix + "QuotaAgent and OXPd QuotaService are not running. Device is booting up.");
                    throw new SetupException("device-booting");
                }
                logger.debug(loggerPrefix + "OXPd QuotaService is running. QuotaAgentService is not.");
                return false;
            }
        } catch (IOException | GeneralSecurityException ex) {
            // A SetupException thrown above is not an IOException, so it passes through this catch
            // unchanged.
            logger.debug(loggerPrefix + "Unable to read available services list. Device is offline or booting up.");
            throw new SetupException("device-booting", ex);
        } finally {
            // connection stays null if URL creation or openConnection fails, hence the check
            // before disconnecting.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
