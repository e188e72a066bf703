package biz.brarorex.binrpc.client;

import biz.brarorex.binrpc.common.Deserializer;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.common.Serializer;

import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/**
 * Calls a binary RPC socket server. The connection is opened by the first call and kept for the
 * following ones until {@link #close()}.
 */
public class RPCSocketClient {

    private final String _hostName;
    private final int _port;
    private Socket _socket;
    private Serializer _serializer;
    private Deserializer _deserializer;

    public RPCSocketClient(String hostName, int port) {
        _hostName = hostName;
        _port = port;
    }

    public synchronized Object execute(String methodName, Vector params) throws IOException, RPCFault {
        try {
            if (_socket == null) {
                _socket = new Socket(_hostName, _port);
                _serializer = new Serializer(_socket.getOutputStream());
                _deserializer = new Deserializer(_socket.getInputStream());
            }
            _serializer.call(methodName, params);
            _serializer.flush();
            return _deserializer.readReply();
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    public synchronized void close() {
        if (_socket != null) {
            try {
                _socket.close();
            } catch (IOException e) {
                // Nothing more to do with a socket that will not close.
            }
            _socket = null;
        }
    }
}
