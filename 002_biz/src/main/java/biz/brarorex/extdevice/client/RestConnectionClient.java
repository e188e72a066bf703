/*
 * Calls the server's REST API over raw sockets, plain or SSL depending on which factory method
 * built the client. A private SocketFactory strategy hides that difference, so reachability checks
 * and streaming share one path. streamData writes an HTTP/1.1 POST by hand, streams the body
 * bytes, then scans response lines for a JSON object. The port is mutable because an HTTP client
 * starts without one.
 */
package biz.brarorex.extdevice.client;

import com.sun.net.ssl.SSLContext;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client to make REST calls to the server.
 */
public class RestConnectionClient {

    /**
     * Marks a client whose port has not been supplied yet; hasPortNumber compares against it.
     */
    private static final int NO_PORT_NUMBER = -1;
    private static final Logger logger = Logger.getLogger(RestConnectionClient.class);
    private static final String restBaseUrl = "/rpc/api/rest/";

    private final String host;
    /**
     * Not final because setPort may change it after construction; the synchronized accessors use
     * the instance lock, while createSocket and streamData read it directly.
     */
    private int port;
    private final int timeoutMs;
    private final SocketFactory socketFactory;

    /**
     * Create a REST client for an unsecured HTTP connection.
     *
     * @param host the server hostname
     * @param timeoutMs socket timeout (ms)
     * @return the new client
     */
    public static RestConnectionClient createHttpClient(String host, int timeoutMs) {
        // The port starts unset here, so setPort has to supply one before any socket is created.
        return new RestConnectionClient(host, NO_PORT_NUMBER, timeoutMs, new HttpSocketFactory());
    }

    /**
     * Create a REST client for a secured HTTPS connection.
     *
     * @param host the server hostname
     * @param port the server REST API port
     * @param timeoutMs socket timeout (ms)
     * @param sslProtocol the SSL protocol to use
     * @param pinningTrustManager the trust manager to use
     * @return the new client
     */
    public static RestConnectionClient createHttpsClient(String host, int port, int timeoutMs,
                                              String sslProtocol, SslHelper.PinningTrustManager pinningTrustManager) {
        SocketFactory socketFactory = new HttpsSocketFactory(sslProtocol, pinningTrustManager);
        return new RestConnectionClient(host, port, timeoutMs, socketFactory);
    }

    private RestConnectionClient(String host, int port, int timeoutMs, SocketFactory socketFactory) {

        this.host = host;
        this.port = port;
        this.timeoutMs = timeoutMs;
        this.socketFactory = socketFactory;
    }

    /**
     * Reachable means only that a socket could be opened; for HTTPS no handshake happens yet, so
     * certificate problems do not show here. Any IOException is logged and reported as false, and
     * the probe socket is closed either way.
     */
    public boolean isEndpointReachable() {

        logger.debug("Testing endpoint " + host + ":" + port);

        Socket socket = null;
        try {
            socket = socketFactory.create(host, port, timeoutMs);

            logger.debug("Endpoint reached successfully");
            return true;
        } catch (IOException e) {
            logger.error("Unable to reach endpoint. " + e.getMessage(), e);
            return false;
        } finally {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                logger.error("Unable to close socket", e);
            }
        }
    }

    public synchronized int getPort() {
        return port;
    }

    public synchronized void setPort(int port) {
        this.port = port;
    }

    public synchronized boolean hasPortNumber() {
        return port != NO_PORT_NUMBER;
    }

    public Socket createSocket() throws IOException {
        return socketFactory.create(host, port, timeoutMs);
    }

    public JSONObject streamData(String restService, InputStream data, long dataLen) throws IOException {

        Socket socket = null;
        try {
            socket = createSocket();

            logger.debug("streaming data on socket=" + socket);

            OutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());
            OutputStreamWriter out = new OutputStreamWriter(outputStream);
            try {
                out.write("POST " + restBaseUrl + restService + " HTTP/1.1\r\n");
                out.write("User-Agent: OuchSync v0.0.1\r\n");
                // Content-Length comes from dataLen as given, while the loop below sends however
                // many bytes data yields, so the caller has to pass the exact length.
                out.write("Content-Length: " + dataLen + "\r\n");
                out.write("Content-Type: application/octet-stream\r\n");
                out.write("Accept: application/json\r\n");
                out.write("Host: " + host + ":" + port + "\r\n");
                out.write("\r\n");
                // Flushing the writer pushes the header text into the shared buffered stream ahead
                // of the body; otherwise encoded headers still held by the writer could be emitted
                // after the raw body bytes.
                out.flush();

                logger.debug("stream writing...");

                int bytesRead;
                int totalBytes = 0;
                byte[] buffer = new byte[1024];
                while ((bytesRead = data.read(buffer)) >= 0) {
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytes = totalBytes + bytesRead;
                }
                outputStream.flush();

                logger.debug("stream wrote " + totalBytes + " bytes");

                // Each read waits at most timeoutMs because of the socket's SO_TIMEOUT, after
                // which readLine throws a SocketTimeoutException.
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                try {

                    String line;
                    JSONObject jsonResponse = null;
                    // Every line, including the status line and headers, is tried as JSON and
                    // skipped if unparsable; the loop stops at the first object with a "success"
                    // key or at end of stream. For example "HTTP/1.1 200 OK", "Content-Type:
                    // application/json", "" and {"success":true} yield the last. If the stream
                    // ends first, the last parsed object or null is returned.
                    do {
                        line = in.readLine();
                        if (line != null) {
                            try {
                                jsonResponse = new JSONObject(line);
                            } catch (JSONException e) {
                                // skip unparsable lines
                            }
                        }
                    } while (line != null && (jsonResponse == null || !jsonResponse.has("success")));

                    return jsonResponse;
                } finally {
                    in.close();
                }
            } finally {
                out.close();
            }
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    private interface SocketFactory {

        Socket create(String host, int port, int timeoutMs) throws IOException;
    }

    private static class HttpSocketFactory implements SocketFactory {

        public Socket create(String host, int port, int timeoutMs) throws IOException {

            // The connect here has no timeout; timeoutMs only limits later reads.
            Socket socket = new Socket(host, port);
            socket.setSoTimeout(timeoutMs);
            return socket;
        }
    }

    private static class HttpsSocketFactory implements SocketFactory {
        private final String sslProtocol;
        private final SslHelper.PinningTrustManager trustManager;

        public HttpsSocketFactory(String sslProtocol, SslHelper.PinningTrustManager trustManager) {
            this.sslProtocol = sslProtocol;
            this.trustManager = trustManager;
        }

        public Socket create(String host, int port, int timeoutMs) throws IOException {

            // A new SSLContext is built for each socket; an unsupported protocol name surfaces as
            // IOException from getSSLContext.
            SSLContext ct = SslHelper.getSSLContext(sslProtocol, trustManager);
            SSLSocketFactory factory = ct.getSocketFactory();

            // The handshake is deferred until the first read or write, so this only establishes
            // the TCP connection.
            Socket socket = factory.createSocket(host, port);
            socket.setSoTimeout(timeoutMs);
            return socket;
        }
    }
}
