/*
 * Adapts a binary RPC socket client to the ServerConnection client interface. The factory holds no
 * state and builds one client bound to a host and port per create call; execute delegates
 * directly, turning server faults into ConnectionException with the fault kept as cause, and close
 * releases the underlying client.
 */
package biz.brarorex.extdevice.client;

import biz.brarorex.binrpc.client.RPCSocketClient;
import biz.brarorex.binrpc.common.RPCFault;

import java.io.IOException;
import java.util.Vector;

public class BinaryRPCSocketConnectionClient extends ServerConnection.RpcConnectionClient {

    private static class BinaryRPCSocketConnectionClientFactory implements ServerConnection.RpcConnectionClientFactory {

        public ServerConnection.RpcConnectionClient create(String hostName, int port) throws IOException {

            return new BinaryRPCSocketConnectionClient(hostName, port);
        }
    }

    public static ServerConnection.RpcConnectionClientFactory getFactory() {

        return new BinaryRPCSocketConnectionClientFactory();
    }

    private final RPCSocketClient _client;

    private BinaryRPCSocketConnectionClient(String hostName, int port) {
        super(port);
        // Built once here and reused by every execute call until close.
        _client = new RPCSocketClient(hostName, port);
    }

    public Object execute(final String methodName, final Vector params) throws IOException, ServerConnection.ConnectionException {

        try {
            return _client.execute(methodName, params);
        } catch (RPCFault e) {
            throw new ServerConnection.ConnectionException(e.getMessage(), e);
        }
    }

    public void close() {
        _client.close();
    }
}
