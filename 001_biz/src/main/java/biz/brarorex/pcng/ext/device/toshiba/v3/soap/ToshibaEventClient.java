/*
 * Subscribes a device's event service to push job-status and job-end-state scan notifications to a
 * given address, and ends such subscriptions, using WS-Eventing SOAP calls. Two static pools,
 * keyed by the endpoint URI held by the superclass, supply configured event-source and
 * subscription-manager proxies. The constructor acquires one of each and close() releases both, so
 * each instance must be closed once its calls are done. A subscription combines the id returned by
 * the device with two generated ids and is saved in the job registry before it is returned;
 * unsubscribing sends that returned id.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3.soap;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaUtils;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaClientBase;
import biz.brarorex.pcng.util.SimpleObjectPool;

import com.papercut.server.lang.ext.device.SOAPLogMessageHandler;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.ws.BindingProvider;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlsoap.schemas.ws._2004._08.addressing.EndpointReferenceType;
import org.xmlsoap.schemas.ws._2004._08.addressing.ReferenceParametersType;
import org.xmlsoap.schemas.ws._2004._08.eventing.DeliveryType;
import org.xmlsoap.schemas.ws._2004._08.eventing.EventService;
import org.xmlsoap.schemas.ws._2004._08.eventing.EventSource;
import org.xmlsoap.schemas.ws._2004._08.eventing.FilterType;
import org.xmlsoap.schemas.ws._2004._08.eventing.Subscribe;
import org.xmlsoap.schemas.ws._2004._08.eventing.SubscribeResponse;
import org.xmlsoap.schemas.ws._2004._08.eventing.SubscriptionManager;
import org.xmlsoap.schemas.ws._2004._08.eventing.Unsubscribe;

public class ToshibaEventClient extends ToshibaClientBase implements AutoCloseable {

  private static final Logger logger = LoggerFactory.getLogger(ToshibaEventClient.class);

  /**
   * ISO 8601 duration of one hour, sent as the Expires value of every Subscribe request.
   */
  private static final String SUBSCRIPTION_EXPIRY = "PT1H";

  private static final String DEVPROF_ACTION = "http://schemas.xmlsoap.org/ws/2006/02/devprof/Action";
  /**
   * Built once at class load from the bundled WSDL; the pool factories below read it, and
   * declaring it before them ensures it is set when they are created.
   */
  private static final EventService EVENT_SERVICE = createEventService();
  private static final String JOB_STATUS_EVENT = "http://schemas.microsoft.com/windows/2006/08/wdp/scan/JobStatusEvent";
  private static final String JOB_END_STATE_EVENT = "http://schemas.microsoft.com/windows/2006/08/wdp/scan/JobEndStateEvent";

  private static final String EVENT_SERVICE_URI = "/";

  /**
   * One event-source port per endpoint URI, each already pointed at that URI by configuredProxy;
   * the timeout values come from the superclass.
   */
  private static final SimpleObjectPool<URI, EventSource> EVENT_SOURCE_PORT_POOL = new SimpleObjectPool<>(
      uri -> configuredProxy(EVENT_SERVICE.getEventSourcePort(), uri),
      POOL_TIMEOUT, POOL_TIMEOUT_UNIT
  );

  private static final SimpleObjectPool<URI, SubscriptionManager> SUBSCRIPTION_MANAGER_PORT_POOL = new SimpleObjectPool<>(
      uri -> configuredProxy(EVENT_SERVICE.getSubscriptionManagerPort(), uri),
      POOL_TIMEOUT, POOL_TIMEOUT_UNIT
  );

  /**
   * Handles from the two static pools, held for the life of this client; the port fields below
   * come from them and close() releases them.
   */
  protected final SimpleObjectPool.PoolRef eventSourcePortRef;
  protected final SimpleObjectPool.PoolRef subscriptionManagerPortRef;

  protected final EventSource eventSourcePort;
  protected final SubscriptionManager subscriptionManagerPort;

  private final ToshibaScanJobRegistry jobRegistry;

  public ToshibaEventClient(String hostname, int port, boolean secure, ToshibaScanJobRegistry jobRegistry) {
    super(hostname, port, secure, EVENT_SERVICE_URI);

    logger.debug("ToshibaEventClient initializing for: {}", hostname);

    // uri is inherited from the superclass, which received hostname, port, secure flag and the "/"
    // service path, and it is the key into both pools.
    eventSourcePortRef = EVENT_SOURCE_PORT_POOL.acquire(uri);
    eventSourcePort = getEventSourcePort();

    subscriptionManagerPortRef = SUBSCRIPTION_MANAGER_PORT_POOL.acquire(uri);
    subscriptionManagerPort = getSubscriptionManagerPort();

    this.jobRegistry = jobRegistry;
  }

  public Subscription subscribeToScanEvents(String notificationAddress) {
    logger.debug("Subscribing to scan events with address: {}", notificationAddress);

    // operationId becomes the Identifier reference parameter of the NotifyTo address; under
    // WS-Addressing such parameters come back as headers on messages sent there, so notifications
    // can be matched to this subscription. fromId is sent as the From header.
    String operationId = JaxWsUtils.generateId();
    String fromId = JaxWsUtils.generateId();

    Subscribe subscribeRequest = new Subscribe();
    DeliveryType delivery = new DeliveryType();
    // Push mode has the device send notifications to the NotifyTo endpoint rather than hold them
    // for polling.
    delivery.setMode("http://schemas.xmlsoap.org/ws/2004/08/eventing/DeliveryModes/Push");

    // notifyTo
    EndpointReferenceType notifyTo = JaxWsUtils.reference(notificationAddress);
    ReferenceParametersType refParams = new ReferenceParametersType();

    JAXBElement<String> identifierElement = WsEventing.OBJECT_FACTORY.createIdentifier(operationId);
    refParams.getAny().add(identifierElement);
    notifyTo.setReferenceParameters(refParams);

    JAXBElement<EndpointReferenceType> notifyToElement = WsEventing.OBJECT_FACTORY.createNotifyTo(notifyTo);
    delivery.getContent().add(notifyToElement);
    subscribeRequest.setDelivery(delivery);

    FilterType filter = new FilterType();
    filter.setDialect(DEVPROF_ACTION);
    // The action filter holds a whitespace-separated list of action URIs; the separate " " text
    // node keeps the two URIs apart when the mixed content is serialised, otherwise they would
    // join into one string.
    filter.getContent().add(JOB_STATUS_EVENT);
    filter.getContent().add(" ");
    filter.getContent().add(JOB_END_STATE_EVENT);
    subscribeRequest.setFilter(filter);

    subscribeRequest.setExpires(SUBSCRIPTION_EXPIRY);

    // headers
    JaxWsUtils.applyOutboundHeaders(eventSourcePort,
        JaxWsUtils.addressingHeaders("http://schemas.xmlsoap.org/ws/2004/08/eventing/Subscribe", fromId, uri)
    );

    // Headers must be set on the pooled port before this call, as done just above.
    SubscribeResponse result = eventSourcePort.subscribeOp(subscribeRequest);
    // The subscription id is the first reference property of the returned SubscriptionManager
    // reference; if that list is empty, getFirst throws NoSuchElementException and nothing is
    // saved.
    @SuppressWarnings("unchecked")
    JAXBElement<String> subscriptionElem = (JAXBElement<String>) result.getSubscriptionManager().getReferenceProperties().getAny().getFirst();
    String subscriptionId = subscriptionElem.getValue();

    logger.debug("Subscribed to scan events of fromId={}, result subscriptionId={}", fromId, subscriptionId);

    Subscription subscription = new Subscription(fromId, operationId, subscriptionId);
    // Saved before returning, so the registry holds the subscription by the time the caller has
    // it.
    jobRegistry.saveSubscription(subscription);
    return subscription;
  }

  public void unsubscribeFromScanEvents(Subscription subscription) {
    logger.debug("Unsubscribing with: {}", subscription);
    Unsubscribe unsub = new Unsubscribe();
    // The Unsubscribe body is sent empty; the subscription id passed alongside it selects which
    // subscription to end.
    subscriptionManagerPort.unsubscribeOp(unsub, subscription.subscriptionId);
    logger.debug("Unsubscribed with: {}", subscription);
  }

  @SuppressWarnings("java:S1452")
  protected EventSource getEventSourcePort() {
    // PoolRef is untyped, so the value is cast back to the port type created by the pool factory.
    return (EventSource) eventSourcePortRef.getValue();
  }

  @SuppressWarnings("java:S1452")
  protected SubscriptionManager getSubscriptionManagerPort() {
    return (SubscriptionManager) subscriptionManagerPortRef.getValue();
  }

  private static EventService createEventService() {
    URL wsdlURL;
    try {
      // The WSDL is resolved relative to the location of the generated EventService class, so it
      // must be packaged under a WSDL folder next to it; a malformed URL becomes an unchecked
      // exception during class initialisation.
      URL baseURL = EventService.class.getResource("EventService.class");
      wsdlURL = new URL(baseURL, "WSDL/Eventing.wsdl");

    } catch (MalformedURLException e) {
      throw new RuntimeException(e.getMessage(), e);
    }

    return SOAPLogMessageHandler.attachPayloadLogger(
        new EventService(wsdlURL, new QName("http://schemas.xmlsoap.org/ws/2004/08/eventing", "EventService")),
        EventService.class
    );
  }

  /**
   * Factory step shared by both pools: points the port at uri through ToshibaUtils and returns the
   * same instance.
   */
  static <T> T configuredProxy(final T port, final URI uri) {
    ToshibaUtils.configureOutboundSoapPort((BindingProvider) port, uri);
    return port;
  }

  /**
   * Returns both ports to their pools; the client should not be used for calls afterwards.
   */
  @Override public void close() {
    logger.debug("Releasing port for device: {}", hostname);
    eventSourcePortRef.release();
    subscriptionManagerPortRef.release();
  }
}
