/*
 * Writes Smack connection events, and each packet it is handed, to the log. It keeps no state, so
 * one instance can serve at the same time as connection listener, packet listener and packet
 * interceptor, which is how GcpNotificationServiceImpl registers it.
 */
package biz.brarorex.pcng.service.impl.gcp;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmackLogger implements ConnectionListener, PacketListener, PacketInterceptor {

    protected static final Logger logger = LoggerFactory.getLogger(SmackLogger.class);

    @Override
    public void reconnectionSuccessful() {
        logger.info("[GCP] Reconnected to Google Cloud Print notification service.");
    }

    @Override
    public void reconnectionFailed(Exception e) {
        logger.warn("[GCP] Failed to reconnect to notification service.", e);
    }

    @Override
    public void reconnectingIn(int seconds) {
        // Logs only positive multiples of five. A countdown from 30 is logged at 30, 25, 20, 15,
        // 10 and 5, but not at 0 or at the values in between.
        if (seconds > 0 && seconds % 5 == 0) {
            logger.trace("[GCP] Reconnecting to notification service in {} seconds.", seconds);
        }
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        logger.warn("[GCP] Lost connection to Google Cloud Print notification service", e);
    }

    @Override
    public void connected(XMPPConnection connection) {
        logger.info("[GCP] Connected to Google Cloud Print notification service.");
    }

    @Override
    public void authenticated(XMPPConnection connection) {
        logger.info("[GCP] Authentication completed to Google Cloud Print notification service.");
    }

    @Override
    public void connectionClosed() {
        logger.warn("[GCP] Lost connection to Google Cloud Print notification (connection closed).");
    }

    /**
     * Called for outgoing packets. It logs the sender, the recipient, the packet ID and the full
     * XML at trace level.
     */
    @Override
    public void interceptPacket(Packet packet) {
        final String from = packet.getFrom();
        final String to = packet.getTo();
        final String packetID = packet.getPacketID();
        final CharSequence xml = packet.toXML();
        logger.trace("[GCP] Sending notification: [from={},to={},id={},xml={}]", from, to, packetID, xml);
    }

    /**
     * Logs the same fields for incoming packets, also at trace level.
     */
    @Override
    public void processPacket(Packet packet) {
        logger.trace("[GCP] Received notification: [from={},to={},id={},xml={}]", packet.getFrom(), packet.getTo(), packet.getPacketID(), packet.toXML());
    }
}
