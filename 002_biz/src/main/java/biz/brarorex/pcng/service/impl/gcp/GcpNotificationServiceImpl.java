/*
 * Keeps a daemon thread connected to Google's XMPP push server and subscribed to Cloud Print
 * notifications, and turns each push message it receives into an event on the shared event bus.
 * start builds one Smack connection (proxy, TLS, OAuth2 SASL) on the caller's thread and hands it
 * to XMPPConnectionRunner. The runner's loop connects, logs in, subscribes and polls the packet
 * collector until stop clears the shared _keepRunning flag. subscribe publishes the current
 * collector in _notificationQueue, and the runner calls it again after Smack reconnects on its
 * own. handlePacket decodes the Base64 data of each message and posts either a new-jobs event or a
 * printer-deleted event.
 */
package biz.brarorex.pcng.service.impl.gcp;

import biz.brarorex.pcng.service.network.NetworkSettings;
import biz.brarorex.pcng.util.EventBusImpl;
import biz.brarorex.pcng.util.SecureXmlProcessing;
import biz.brarorex.pcng.util.concurrent.Runnables;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;
import com.papercut.server.lang.service.ServiceException;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionWithSni;
import org.jivesoftware.smackx.ping.PingManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class GcpNotificationServiceImpl implements GcpNotificationService {

    private static final Logger logger = LoggerFactory.getLogger(GcpNotificationServiceImpl.class);

    private static final String GCP_XMPP_HOST = "talk.google.com";
    private static final int GCP_XMPP_PORT = 5222;

    /**
     * Pauses used by the runner loop: 10 s after a RuntimeException, 30 s when a pass ends still
     * disconnected, and at most 10 s blocked on each poll of the queue. A stop therefore takes
     * effect only once the current poll or sleep has ended.
     */
    private static final long WAIT_AFTER_ERROR_MS = 10 * 1000L;
    private static final long WAIT_AFTER_DISCONNECTION_MS = 30 * 1000L;
    private static final long WAIT_FOR_NOTIFICATION_MS = 10 * 1000L;
    /**
     * handlePacket checks for this suffix before its general check for a slash, so deletions are
     * not reported as unknown notification types.
     */
    private static final String NOTIFICATION_DATA_DELETE_SUFFIX = "/delete";
    /**
     * 120 seconds, set in createXmppConnection through the static PingManager default rather than
     * on one connection.
     */
    private static final int XMPP_KEEP_ALIVE_INTERVAL_SEC = 2 * 60;

    private final String _serviceName;
    private final String _resourceName;
    private final String _clientId;
    private final Callable<Optional<String>> _accessTokenProvider;
    /**
     * Reused for every notification and only used on the runner thread, through
     * waitForNotification and handlePacket. A DocumentBuilder must not be used by several threads
     * at once.
     */
    private final DocumentBuilder _xmlParser;
    /**
     * Compiled once. It selects the text of /message/push/data, which decodeData treats as Base64.
     */
    private final XPathExpression _notificationDataXPath;
    /**
     * Starts false. start sets it before launching the thread and stop clears it; the runner loop
     * and both wait helpers read it.
     */
    private final AtomicBoolean _keepRunning = new AtomicBoolean();

    private final SmackLogger _smackLogger = new SmackLogger();
    private final NetworkSettings networkSettings;

    /** Not null after {@link #start()} */
    @Nullable
    private volatile Thread _notificationThread;

    /** Not null once subscribed to notifications */
    @Nullable
    private volatile PacketCollector _notificationQueue;

    /**
     * Only stores the settings and builds the parser and the XPath; no network or token access
     * happens until start. Checked setup exceptions are rethrown as ServiceException, so
     * construction fails instead of yielding an unusable instance.
     */
    public GcpNotificationServiceImpl(String clientId, Callable<Optional<String>> accessTokenProvider, String serviceName, String resourceName, NetworkSettings networkSettings) {
        _clientId = clientId;
        _accessTokenProvider = accessTokenProvider;
        _serviceName = serviceName;
        _resourceName = resourceName;
        this.networkSettings = networkSettings;
        try {
            DocumentBuilderFactory documentBuilderFactory = SecureXmlProcessing.documentBuilderFactory();
            _xmlParser = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
            throw new ServiceException(pce);
        }
        try {
            _notificationDataXPath = XPathFactory.newInstance()
                                                 .newXPath()
                                                 .compile("/message/push/data/text()");
        } catch (XPathExpressionException xpee) {
            throw new ServiceException(xpee);
        }
    }

    /**
     * Creates the connection on the caller's thread, then sets _keepRunning before starting the
     * daemon thread. In the reverse order, the runner could see the initial false and exit at
     * once.
     */
    @Override
    public void start() {
        // The thread reference is never cleared. Every call after the first, including one after
        // stop, therefore logs an error and returns without starting anything.
        if (_notificationThread != null) {
            logger.error("");
            return;
        }

        logger.debug("[GCP] Starting Google Cloud Print notification service: {}", _serviceName);
        final XMPPConnection xmppConnection = createXmppConnection(_serviceName, _smackLogger);
        _keepRunning.set(true);
        _notificationThread = Runnables.startInDaemonThread("gcp-notification", new XMPPConnectionRunner(xmppConnection));
        logger.debug("[GCP] Google Cloud Print notification service startup complete.");
    }

    /**
     * Only clears the flag. The runner thread is neither interrupted nor joined; it disconnects
     * and clears the queue itself the next time its loop checks the flag.
     */
    @Override
    public void stop() {
        _keepRunning.set(false);
    }

    /**
     * Any exception from the provider is logged and turned into an empty Optional, so the runner
     * skips connecting for that pass instead of failing.
     */
    private Optional<String> getAccessToken() {
        try {
            return getAccessTokenProvider().call();
        } catch (Exception e) {
            logger.error("[GCP] Error obtaining access token for notification service", e);
            return Optional.empty();
        }
    }

    private Callable<Optional<String>> getAccessTokenProvider() {
        return _accessTokenProvider;
    }

    /**
     * Skips the sleep once stop has cleared the flag, so shutdown is not delayed further. An
     * interrupt does not cut the sleep short.
     */
    private void waitAfterDisconnection() {
        if (_keepRunning.get()) {
            logger.debug("[GCP] Waiting before reconnecting to GCP notification service...");
            Uninterruptibles.sleepUninterruptibly(WAIT_AFTER_DISCONNECTION_MS, TimeUnit.MILLISECONDS);
        }
    }

    private void waitAfterError() {
        if (_keepRunning.get()) {
            Uninterruptibles.sleepUninterruptibly(WAIT_AFTER_ERROR_MS, TimeUnit.MILLISECONDS);
        }
    }

    private XMPPConnection createXmppConnection(String serviceName, SmackLogger smackLogger) {

        final NetworkSettings.ProxyConfig proxyConfig = networkSettings.getProxyConfig();

        final ProxyInfo proxyInfo;
        // An explicit HTTP proxy is used only when the host is non-blank and the port is set. For
        // example, host "proxy" with a null port falls back to ProxyInfo.forDefaultProxy().
        if (StringUtils.isNotBlank(proxyConfig.host) && proxyConfig.port != null) {
            proxyInfo = new ProxyInfo(ProxyInfo.ProxyType.HTTP, proxyConfig.host, proxyConfig.port, proxyConfig.user, proxyConfig.password);
        } else {
            proxyInfo = ProxyInfo.forDefaultProxy();
        }

        final ConnectionConfiguration connConfig = new ConnectionConfiguration(
                GCP_XMPP_HOST, GCP_XMPP_PORT, serviceName, proxyInfo );
        // TLS is mandatory, and Smack's own reconnection is enabled, which is what leads to
        // reconnectionSuccessful in the runner. The connection neither loads a roster nor sends
        // presence.
        connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        connConfig.setCompressionEnabled(true);
        connConfig.setReconnectionAllowed(true);
        // do not load the roster
        connConfig.setRosterLoadedAtLogin(false);

        connConfig.setSendPresence(false);  // no presence packets are sent

        // The mechanism is registered below by class, so it reads the provider from a static
        // field. Every X-OAUTH2 login therefore uses the provider of the most recently created
        // connection.
        GoogleOAuth2SASLMechanism.setAccessTokenProvider(getAccessTokenProvider());
        // change default ping interval (keep-alive)
        PingManager.setDefaultPingInterval(XMPP_KEEP_ALIVE_INTERVAL_SEC);

        XMPPConnection xmppConnection = new XMPPTCPConnectionWithSni(connConfig);
        // Registers X-OAUTH2 and puts it first in Smack's mechanism preference order.
        SASLAuthentication.registerSASLMechanism("X-OAUTH2", GoogleOAuth2SASLMechanism.class);
        SASLAuthentication.supportSASLMechanism("X-OAUTH2", 0);
        // A null filter means the logger sees all incoming and outgoing packets.
        xmppConnection.addPacketListener(smackLogger, null);
        xmppConnection.addPacketInterceptor(smackLogger, null);
        return xmppConnection;
    }

    /**
     * Connects first, then logs in only if the connection is not yet authenticated. The X-OAUTH2
     * mechanism shown sends the token it fetches from the provider itself rather than the
     * accessToken argument. Both kinds of failure are rethrown as ServiceException, which the
     * runner's connect catches and answers with a disconnect.
     */
    protected static void connect(XMPPConnection xmppConnection, String serviceName, String clientId, String accessToken, String resourceName, SmackLogger smackLogger) {
        try {
            logger.debug("[GCP] Connecting to Google Cloud Print notification server using service name \"{}\"...", serviceName);
            xmppConnection.connect();
        } catch (Exception e) {
            logger.error("[GCP] Error connecting to the Google Cloud Print notification server.", e);
            throw new ServiceException(e);
        }
        logger.debug("Connected to XMPP service '{}' with ID: {}", serviceName, xmppConnection.getConnectionID());
        xmppConnection.addConnectionListener(smackLogger);
        if (!xmppConnection.isAuthenticated()) {
            try {
                logger.debug("[GCP] Logging into Google Cloud Print notification server using resource name \"{}\"...", resourceName);
                xmppConnection.login(clientId, accessToken, resourceName);
            } catch (Exception e) {
                logger.debug("[GCP] Error logging into Google Cloud Print notification server.", e);
                throw new ServiceException(e);
            }
        }
    }

    /**
     * Creates the collector for normal-type messages before sending the subscription IQ, so pushes
     * that follow the subscription are not missed. A failed send is only logged, and the new
     * collector is installed anyway. The new collector is published before the old one is
     * cancelled, so the runner never finds the field null between the two steps.
     */
    protected void subscribe(XMPPConnection xmppConnection) {
        final PacketCollector packetCollector = xmppConnection.createPacketCollector(new MessageTypeFilter(Message.Type.normal));
        final String fullJid = xmppConnection.getUser();
        logger.debug("[GCP] Subscribing to Google Cloud Print notifications using JID \"{}\"...", fullJid);
        final GcpSubscriptionIq subscriptionIq = new GcpSubscriptionIq(fullJid);
        try {
            xmppConnection.sendPacket(subscriptionIq);
        } catch (SmackException.NotConnectedException e) {
            logger.error("[GCP] Unable to subscribe to the xmpp connection", e);
        }
        final PacketCollector previousQueue = _notificationQueue;
        _notificationQueue = packetCollector;
        if (previousQueue != null) {
            previousQueue.cancel();
        }
    }

    /**
     * Posts on the runner thread to the EventBusImpl singleton. Decoded "abc" posts a new-jobs
     * event for "abc", "abc/delete" posts a deletion event for "abc", "abc/x" is only logged as
     * unknown, and null is logged as an error. A message with no data element decodes to an empty
     * string and so posts a new-jobs event with an empty id.
     */
    private static void handlePacket(Packet packet, DocumentBuilder xmlParser, XPathExpression notificationDataXPath) {
        final String data = decodeData(packet, xmlParser, notificationDataXPath);
        if (data == null) {
            logger.error("[GCP] Unable to parse notification data: {}", packet.toXML());
        } else if (data.endsWith(NOTIFICATION_DATA_DELETE_SUFFIX)) {
            // a printer deletion is notified as "<gcpPrinterId>/delete"
            String gcpPrinterId = StringUtils.substringBefore(data, "/");
            logger.warn("[GCP] Printer deleted from GCP. [gcpPrinterId={}]", gcpPrinterId);
            EventBusImpl.getInstance().post(new GcpPrinterDeletedEvent(gcpPrinterId));
        } else if (data.contains("/")) {
            logger.warn("[GCP] Unknown notification type: {}", packet.toXML());
        } else {
            logger.debug("[GCP] Notified about new jobs on printer. [gcpPrinterId={}]", data);
            EventBusImpl.getInstance().post(new GcpNewJobsOnPrinterEvent(data));
        }
    }

    /** @return the decoded data or null if it can't be decoded */
    @Nullable
    private static String decodeData(Packet packet, DocumentBuilder xmlParser, XPathExpression notificationDataXPath) {
        String dataBase64;
        // Turns the Smack packet back into XML and parses it so the XPath can run. The decoded
        // bytes become a String in the platform default charset. Any failure is logged and yields
        // null.
        String xml = packet.toXML().toString();
        try {
            final Document doc = xmlParser.parse(IOUtils.toInputStream(xml, Charsets.UTF_8.name()));
            dataBase64 = (String)notificationDataXPath.evaluate(doc, XPathConstants.STRING);
            return new String(Base64.decodeBase64(dataBase64.getBytes(Charsets.UTF_8)));
        } catch (Exception e) {
            // assume it was badly formed XML
            logger.error("[GCP] Unable to parse notification. XML: {}", xml);
            return null;
        }
    }

    /**
     * Runs the connect-and-poll loop on the daemon thread. Its constructor also registers it for
     * this connection's Smack connection events.
     */
    private class XMPPConnectionRunner implements Runnable, ConnectionListener {

        private final XMPPConnection xmppConnection;

        XMPPConnectionRunner(XMPPConnection xmppConnection) {
            this.xmppConnection = xmppConnection;
            xmppConnection.addConnectionListener(this);
        }

        @Override
        public void run() {
            // Each pass connects if needed and polls once, then pauses 10 s after a
            // RuntimeException and 30 s more if still disconnected. For example, with no token
            // available, connect does nothing, the poll returns at once, and the loop retries
            // about every 30 s.
            while (_keepRunning.get()) {
                try {
                    if (!xmppConnection.isConnected()) { connect(); }

                    waitForNotification();
                } catch (RuntimeException re) {
                    logger.warn("[GCP] Unable to communicate with Google Cloud Print notification service.", re);
                    waitAfterError();
                }

                if (!xmppConnection.isConnected()) {
                    waitAfterDisconnection();
                }
            }
            // Reached only after stop; clearing the queue leaves a stopped service holding no
            // collector.
            logger.info("[GCP] Disconnecting from GCP notification service...");
            disconnect();
            _notificationQueue = null;
            logger.info("[GCP] Notification polling thread ending.");
        }

        /**
         * Without a token the pass ends disconnected. The provider is called a second time for the
         * login argument. Any RuntimeException from connecting, logging in or subscribing is
         * swallowed after a disconnect, including NoSuchElementException when that second call
         * returns empty. The loop's 30 s pause then paces the retries.
         */
        private void connect() {
            if (getAccessToken().isPresent()) {
                logger.debug("Establish XMPP connection: {}", _serviceName);
                try {
                    GcpNotificationServiceImpl.connect(xmppConnection, _serviceName, _clientId, getAccessToken().get(), _resourceName, _smackLogger);
                    subscribe(xmppConnection);
                } catch (RuntimeException se) {
                    disconnect();
                }
            } else {
                logger.debug("Skip XMPP connection when access token is already present");
            }
        }

        /**
         * Returns at once when disconnected. If connected but never subscribed, checkState throws
         * IllegalStateException, which the loop handles like any other error. nextResult blocks up
         * to 10 s and returns null on timeout, in which case nothing is handled.
         */
        private void waitForNotification() {
            if (!xmppConnection.isConnected()) {
                logger.debug("Skip wait - connection not yet established");
                return;
            }

            final PacketCollector notificationQueue = _notificationQueue;
            Preconditions.checkState(notificationQueue != null, "Notification queue not subscribed to yet");

            Optional.ofNullable(notificationQueue.nextResult(WAIT_FOR_NOTIFICATION_MS))
                    .ifPresent((packet) -> handlePacket(packet, _xmlParser, _notificationDataXPath));
        }

        /**
         * A NotConnectedException is only logged, so the caller carries on.
         */
        private void disconnect() {
            try {
                xmppConnection.disconnect();
            } catch (SmackException.NotConnectedException e) {
                logger.warn("[GCP] Disconnect from Google Cloud Print notification service failed as were not connected.", e);
            }
        }

        /**
         * After Smack reconnects on its own, the push subscription is sent again and a fresh
         * collector replaces the queue.
         */
        @Override
        public void reconnectionSuccessful() {
            subscribe(xmppConnection);
        }

        @Override
        public void connected(XMPPConnection connection) {
            logger.debug("Connected to {}", toString(xmppConnection));
        }

        @Override
        public void authenticated(XMPPConnection connection) {
            logger.debug("Authenticated to {}", toString(xmppConnection));
        }

        @Override
        public void connectionClosed() {
            logger.debug("Connection closed to {}", toString(xmppConnection));
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            logger.warn("Connection closed to {} on error: {}", toString(xmppConnection), String.valueOf(e));
        }

        @Override
        public void reconnectingIn(int seconds) {
            logger.debug("Reconnecting to {} in: {}", toString(xmppConnection), seconds);
        }

        @Override
        public void reconnectionFailed(Exception e) {
            logger.debug("Reconnection to {} failed: {}", toString(xmppConnection), String.valueOf(e));
        }

        /**
         * Builds the description only when debug logging is enabled. Otherwise it returns an empty
         * string, so the warning in connectionClosedOnError then names no service.
         */
        String toString(XMPPConnection xmppConnection) {
            return logger.isDebugEnabled() ? String.format("service '%s' (ID:%s)", xmppConnection.getServiceName(), xmppConnection.getConnectionID()) : "";
        }
    }

    /**
     * A set-type subscription sent from the full JID to the bare JID; for example, "user@host/res"
     * gives "user@host". A JID without a slash is used unchanged for both. Every subscription uses
     * packet ID "1" and the same fixed child element.
     */
    protected static class GcpSubscriptionIq extends IQ {

        private static final String PACKET_ID = "1";
        private static final String XML = "<subscribe xmlns=\"google:push\"><item channel=\"cloudprint.google.com\" from=\"cloudprint.google.com\"/></subscribe>";
        private final String _fullJid;
        private final String _bareJid;

        GcpSubscriptionIq(String fullJid) {
            _fullJid = fullJid;
            _bareJid = StringUtils.substringBeforeLast(fullJid, "/");
            setType(Type.SET);
        }

        @Override
        public String getFrom() { return _fullJid; }

        @Override
        public String getTo() { return _bareJid; }

        @Override
        public String getPacketID() { return PACKET_ID; }

        @Override
        public String getChildElementXML() { return XML; }
    }
}
