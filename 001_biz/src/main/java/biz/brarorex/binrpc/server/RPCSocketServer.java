package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.Deserializer;
import biz.brarorex.binrpc.common.Serializer;

import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves binary RPC over plain TCP. Each connection gets its own thread and carries any number of
 * calls, one after another, until the client closes it.
 */
public class RPCSocketServer extends RPCServer {

    private static final Logger logger = LoggerFactory.getLogger(RPCSocketServer.class);

    private final int _port;

    public RPCSocketServer(int port) {
        _port = port;
    }

    /**
     * Binds the port (a failure is thrown here) and accepts connections on a new thread.
     */
    public void start(boolean daemon) throws IOException {
        final ServerSocket serverSocket = new ServerSocket(_port);
        Thread acceptThread = new Thread(() -> acceptLoop(serverSocket, daemon), "bin-rpc-server-" + _port);
        acceptThread.setDaemon(daemon);
        acceptThread.start();
    }

    private void acceptLoop(ServerSocket serverSocket, boolean daemon) {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "bin-rpc-" + socket.getInetAddress().getHostAddress());
                t.setDaemon(daemon);
                t.start();
            } catch (IOException e) {
                logger.error("Binary RPC server failed to accept a connection: {}", e.getMessage(), e);
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            RequestContext ctx = new RequestContext(socket.getInetAddress());
            Serializer serializer = new Serializer(socket.getOutputStream());
            Deserializer deserializer = new Deserializer(socket.getInputStream());
            while (true) {
                executeOnce(ctx, serializer, deserializer);
            }
        } catch (EOFException e) {
            // The client closed the connection.
        } catch (IOException e) {
            logger.debug("Binary RPC connection from {} ended: {}", socket.getInetAddress(), e.getMessage());
        }
    }
}
