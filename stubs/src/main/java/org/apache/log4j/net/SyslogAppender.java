// Stand-in for log4j 1.2's org.apache.log4j.net.SyslogAppender, used by the device-side app (which
// runs on the device's own log4j 1.2). The log4j 1.2 bridge on this class path has no such class,
// and the log4j 1.2 jar itself cannot sit beside the bridge. Only the members this project uses:
// each event is sent as one BSD syslog datagram ("<priority>message") over UDP.

package org.apache.log4j.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

public class SyslogAppender extends AppenderSkeleton {

    /** Facility of user-level messages. */
    public static final int LOG_USER = 1 << 3;

    private static final int DEFAULT_PORT = 514;
    /** Longest datagram sent; longer messages are cut. */
    private static final int MAX_MESSAGE_BYTES = 1024;

    private final int facility;
    private final String host;
    private final int port;
    private DatagramSocket socket;

    /**
     * @param layout formats each event
     * @param syslogHost host name or address of the syslog server, optionally followed by ":port"
     * @param facility syslog facility, e.g. {@link #LOG_USER}
     */
    public SyslogAppender(Layout layout, String syslogHost, int facility) {
        this.layout = layout;
        this.facility = facility;
        String h = syslogHost == null ? "localhost" : syslogHost.trim();
        int p = DEFAULT_PORT;
        int colon = h.lastIndexOf(':');
        if (colon > 0 && h.indexOf(':') == colon) {
            try {
                p = Integer.parseInt(h.substring(colon + 1));
                h = h.substring(0, colon);
            } catch (NumberFormatException e) {
                // not a port: keep the whole text as the host
            }
        }
        this.host = h;
        this.port = p;
    }

    @Override
    protected synchronized void append(LoggingEvent event) {
        if (closed) {
            return;
        }
        String text = layout == null ? event.getRenderedMessage() : layout.format(event);
        int priority = facility | event.getLevel().getSyslogEquivalent();
        byte[] bytes = ("<" + priority + ">" + text).getBytes(StandardCharsets.UTF_8);
        int length = Math.min(bytes.length, MAX_MESSAGE_BYTES);
        try {
            if (socket == null) {
                socket = new DatagramSocket();
            }
            socket.send(new DatagramPacket(bytes, length, InetAddress.getByName(host), port));
        } catch (IOException e) {
            if (errorHandler != null) {
                errorHandler.error("Could not send to syslog server " + host + ":" + port, e, 0);
            }
        }
    }

    public synchronized void close() {
        closed = true;
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    public boolean requiresLayout() {
        return true;
    }
}
