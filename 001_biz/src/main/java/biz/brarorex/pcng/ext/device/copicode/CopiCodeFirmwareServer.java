/*
 * Serves one firmware file over plain TCP to devices that ask for it. start binds a listening
 * socket, retrying on failure, and launches a daemon accept thread; every accepted connection gets
 * its own handler thread. The handler checks a two-line request and then streams the file from the
 * server data directory. stop clears the running flag and closes the socket, which breaks the
 * blocked accept so the thread exits and releases the shared socket field; start throws while the
 * server is still running.
 */
package biz.brarorex.pcng.ext.device.copicode;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.io.IOUtils;

import com.google.common.util.concurrent.Uninterruptibles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopiCodeFirmwareServer {

    private static final Logger logger =                LoggerFactory.getLogger(CopiCodeFirmwareServer.class);

    private static final int DEFAULT_SOCKET_TIMEOUT =    3000;
    private static final int DEFAULT_PORT =              5114;
    private static final int SERVER_RETRY_SLEEP_TIME =   500;

    private final int _port;


    /**
     * This read timeout is applied to each client socket as it is accepted, so a change affects
     * only later connections.
     */
    private int _socketTimeoutMillis = DEFAULT_SOCKET_TIMEOUT;

    private transient ServerSocket _serverSocket;
    /**
     * The accept thread polls this flag while start and stop set it from other threads.
     */
    private transient volatile boolean _running;

    public CopiCodeFirmwareServer() {
        _port = DEFAULT_PORT;
    }

    public int getSocketTimeoutMillis() {
        return _socketTimeoutMillis;
    }

    public void setSocketTimeoutMillis(int socketTimeoutMillis) {
        // Negative values are clamped to 0, which for a Java socket read timeout means waiting
        // indefinitely.
        _socketTimeoutMillis = Math.max(socketTimeoutMillis, 0);
    }

    public synchronized void start() throws IOException {
        if (_running) {
            throw new IllegalStateException("Server is already running.");
        } else {
            // The bind is tried up to 6 times. Tries 0 through 4 each fail, log and sleep 500 ms,
            // and a failure at tries 5 rethrows. A busy port therefore gets about 2.5 seconds to
            // free up.
            int retries = 5;
            int tries = 0;
            // An existing socket that is still open is reused; a new one is bound only when none
            // exists or the last one was closed.
            while (_serverSocket == null || _serverSocket.isClosed()) {
                try {
                    logger.debug("Starting copicode firmware server on port {}", _port);
                    _serverSocket = new ServerSocket(_port);
                } catch (IOException e) {
                    if (tries >= retries) {
                        throw e;
                    }

                    logger.debug("Problem starting copicode firmware server (Retry {} / {}). Error: {}", tries + 1, retries, String.valueOf(e));

                    Uninterruptibles.sleepUninterruptibly(SERVER_RETRY_SLEEP_TIME, TimeUnit.MILLISECONDS);

                    tries++;
                }
            }

            // The accept thread works on this local copy. Its cleanup can then tell whether the
            // field still holds its own socket or one from a later start.
            final ServerSocket serverSocket = _serverSocket;
            _running = true;

            Thread t = new Thread(() -> {
                while (_running && !serverSocket.isClosed()) {
                    Socket clientSocket = null;
                    try {
                        clientSocket = serverSocket.accept();
                        clientSocket.setSoTimeout(_socketTimeoutMillis);
                        clientSocket.setTcpNoDelay(true);
                        final ClientHandler handler = new ClientHandler(clientSocket);
                        handler.start();
                    } catch (Throwable t1) {
                        if (_running) {
                            logger.warn("Error accepting copicode firmware client: {}", String.valueOf(t1), t1);
                        }
                        IOUtils.closeQuietly(clientSocket);
                    }
                }

                IOUtils.closeQuietly(serverSocket);
                synchronized (CopiCodeFirmwareServer.this) {
                    // The field is cleared only when it still holds this thread's socket, so a
                    // socket bound by a later start is kept.
                    if (_serverSocket == serverSocket) {
                        _serverSocket = null;
                    }
                }
            }, "copicode-firmware: " + _port);
            t.setDaemon(true);
            t.start();
        }
    }

    public synchronized void stop() {
        _running = false;
        IOUtils.closeQuietly(_serverSocket);
    }

    private static class ClientHandler extends Thread {
        private final Socket _socket;

        public ClientHandler(Socket clientSocket) {
            super("Copicode firmware client handler: " + clientSocket.getInetAddress());
            _socket = clientSocket;
        }

        /**
         * Expects a "gupdate" line followed by a "." line from the client, then sends the firmware file.
         */
        @Override
        public void run() {
            String client = _socket.getInetAddress().getHostAddress();

            logger.debug("Handling copicode firmware download for client: {}", client);
            try (final BufferedReader reader = new BufferedReader(new InputStreamReader(_socket.getInputStream(), StandardCharsets.UTF_8))) {
                // readLine returns null when the client closes early. That fails the equality
                // check and ends the session like any other wrong command.
                String line = reader.readLine();
                if (!"gupdate".equals(line)) {
                    logger.error("Invalid CopiCode firmware command from client {}", client);
                    return;
                }

                line = reader.readLine();
                if (!".".equals(line)) {
                    logger.error("Expecting '.' in CopiCode firmware command from client {}", client);
                    return;
                }

                final File firmwareDir = new File(ServerConfig.getInstance().getDataPath(), "firmware/copicode");
                if (!firmwareDir.exists() || !firmwareDir.isDirectory()) {
                    logger.error("Copicode firmware directory does not exist ({}).  Cannot send firmware to client to {}", firmwareDir.getAbsolutePath(), client);
                    return;
                }
                final File firmwareFile = new File(firmwareDir, "copicode-firmware.bin");
                if (!firmwareFile.exists() || !firmwareFile.isFile()) {
                    logger.error("Copicode firmware file does not exist ({}).  Cannot send firmware to client to {}", firmwareFile.getAbsolutePath(), client);
                    return;
                }

                try (final FileInputStream fin = new FileInputStream(firmwareFile)) {
                    // The whole file is written while the reader is still open. Closing the reader
                    // closes the socket's input stream, and with it the socket.
                    IOUtils.copy(fin, _socket.getOutputStream(), false);
                }

                logger.debug("Completed firmware download to client: {}", client);

            } catch (Throwable t) {
                logger.error("Error occurred sending copicode firmware to client: {}. Error: {}", client, t.getMessage(), t);
            } finally {
                // This closes the socket on every path, including the early returns for a bad
                // command or a missing file.
                IOUtils.closeQuietly(_socket);
            }
        }
    }
}
