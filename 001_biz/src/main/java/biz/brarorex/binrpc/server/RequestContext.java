package biz.brarorex.binrpc.server;

import java.net.InetAddress;

/**
 * Where a call came from, handed to the {@link RPCServerHook}.
 */
public class RequestContext {

    private final InetAddress _remoteAddress;

    public RequestContext(InetAddress remoteAddress) {
        _remoteAddress = remoteAddress;
    }

    public InetAddress getRemoteAddress() {
        return _remoteAddress;
    }
}
