/*
 * Serves one firmware file over TCP to clients that send the line "gupdate" followed by a line
 * ".". start binds the listening socket, retrying on failure, and launches a daemon accept thread.
 * Each accepted connection gets its own ClientHandler thread, which checks the command and streams
 * data/firmware/copicode/copicode-firmware.bin from the server home. stop clears _running and
 * closes the listening socket, which ends the accept loop. _running and _serverSocket are shared
 * between the synchronized start and stop methods and the accept thread.
 */
package biz.brarorex.pcng.ext.device.copicode;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CopiCodeFirmwareServer {

    private static final Log logger = LogFactory.getLog(biz.brarorex.pcng.ext.device.copicode.CopiCodeFirmwareServer.class);

    /**
     * Read timeout, in milliseconds, applied to every accepted client socket.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 3000;
    private static final int DEFAULT_PORT = 5114;
    private static final int SERVER_RETRY_SLEEP_TIME = 500;

    /**
     * Set only by the constructor, to DEFAULT_PORT.
     */
    private int _port;
    private int _socketTimeoutMillis = DEFAULT_SOCKET_TIMEOUT;

    private transient ServerSocket _serverSocket = null;
    private transient boolean _running = false;

    public CopiCodeFirmwareServer() {
        _port = DEFAULT_PORT;
    }

    public int getSocketTimeoutMillis() {
        return _socketTimeoutMillis;
    }

    /**
     * Negative values are stored as 0, which setSoTimeout treats as waiting without limit.
     */
    public void setSocketTimeoutMillis(int socketTimeoutMillis) {
        if (socketTimeoutMillis < 0) {
            _socketTimeoutMillis = 0;
        } else {
            _socketTimeoutMillis = socketTimeoutMillis;
        }
    }

    /**
     * Throws IllegalStateException if called again before stop.
     */
    public synchronized void start() throws IOException {

        if (_running) {
            throw new IllegalStateException("Server is already running.");
        }

        // A failed bind is attempted 6 times in all: the first try plus 5 retries, each after a
        // 500 ms sleep. After about 2.5 s the last IOException is thrown and _running stays false.
        int retries = 5;
        int tries = 0;
        while (_serverSocket == null) {
            try {
                logger.debug("Starting copicode firmware server on port " + _port);
                _serverSocket = new ServerSocket(_port);
            } catch (IOException e) {
                if (tries >= retries) {
                    throw e;
                }
                logger.debug("Problem starting copicode firmware server (Retry " + (tries + 1) + " / " + retries + "). Error: " + e.getMessage(), e);
                try {
                    Thread.sleep(SERVER_RETRY_SLEEP_TIME);
                } catch (InterruptedException ie) {
                }
                tries++;
            }
        }

        _running = true;

        // The accept thread works with this local copy, so stop nulling the field or a later start
        // replacing it does not change which socket the thread closes.
        final ServerSocket serverSocket = _serverSocket;
        Thread t = new Thread(new Runnable() {

            public void run() {
                // stop closes the socket, which makes accept throw. The catch below swallows that,
                // and this condition then ends the loop.
                while (_running && !serverSocket.isClosed()) {
                    Socket clientSocket = null;
                    try {
                        clientSocket = serverSocket.accept();
                        clientSocket.setSoTimeout(_socketTimeoutMillis);
                        clientSocket.setTcpNoDelay(true);
                        ClientHandler handler = new ClientHandler(clientSocket);
                        handler.start();
                    } catch (Throwable t) {
                        IOUtils.closeQuietly(clientSocket);
                    }
                }
                // The accept thread closes its own server socket once the loop ends, and clears
                // the field only if no newer socket has replaced it.
                IOUtils.closeQuietly(serverSocket);
                synchronized (CopiCodeFirmwareServer.this) {
                    if (_serverSocket == serverSocket) {
                        _serverSocket = null;
                    }
                }
            }
        }, "copicode-firmware: " + _port);
        // As a daemon, the accept thread does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        _running = false;
        IOUtils.closeQuietly(_serverSocket);
        _serverSocket = null;
    }

    /**
     * Handles exactly one download per connection on its own thread, and always closes the socket
     * when done.
     */
    private static class ClientHandler extends Thread {

        private Socket _socket;

        public ClientHandler(Socket clientSocket) {
            super("Copicode firmware client handler: " + clientSocket.getInetAddress());
            _socket = clientSocket;
        }

        public void run() {
            FileInputStream fin = null;
            String client = _socket.getInetAddress().getHostAddress();
            try {
                if (logger.isDebugEnabled()) logger.debug("Handling copicode firmware download for client: " + client);

                // expecting: gupdate\n.\n

                BufferedReader reader = new BufferedReader(new InputStreamReader(_socket.getInputStream(), "UTF-8"));
                // A client that stays silent longer than the socket timeout makes readLine throw;
                // the catch below logs it and the finally closes the socket.
                String line = reader.readLine();

                if (!"gupdate".equals(line)) {
                    logger.error("Invalid CopiCode firmware command from client " + client);
                    IOUtils.closeQuietly(_socket);
                    return;
                }

                line = reader.readLine();
                if (!".".equals(line)) {
                    logger.error("Expecting '.' in CopiCode firmware command from client " + client);
                    IOUtils.closeQuietly(_socket);
                    return;
                }

                // The directory and file are resolved again on every request, so a replaced
                // firmware file is served on the next download.
                File firmwareDir = new File(ServerConfig.getInstance().getServerHome(), "data/firmware/copicode");
                if (!firmwareDir.exists() || !firmwareDir.isDirectory()) {
                    logger.error("Copicode firmware directory does not exist (" + firmwareDir.getAbsolutePath() + ").  Cannot send firmware to client to " + client);
                    IOUtils.closeQuietly(_socket);
                    return;
                }

                File firmwareFile = new File(firmwareDir, "copicode-firmware.bin");
                if (!firmwareFile.exists() || !firmwareFile.isFile()) {
                    logger.error("Copicode firmware file does not exist (" + firmwareFile.getAbsolutePath() + ").  Cannot send firmware to client to " + client);
                    IOUtils.closeQuietly(_socket);
                    return;
                }

                fin = new FileInputStream(firmwareFile);
                IOUtils.copy(fin, _socket.getOutputStream(), false);

                if (logger.isDebugEnabled()) logger.debug("Completed firmware download to client: " + client);

            } catch (Throwable t) {
                logger.error("Error occurred sending copicode firmware to client: " + client + ". Error: " + t.getMessage(), t);
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                    }
                }
                IOUtils.closeQuietly(_socket);
            }
        }
    }
}
