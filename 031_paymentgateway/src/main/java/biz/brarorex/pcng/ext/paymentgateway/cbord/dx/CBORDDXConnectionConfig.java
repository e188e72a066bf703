/*
 * Carries the settings needed to open a CBORDDXConnection: server type, host, port, whether to use
 * SSL, and three timeouts in milliseconds. All fields are final and set once in the constructor,
 * so an instance's values never change after construction.
 */
package biz.brarorex.pcng.ext.paymentgateway.cbord.dx;

import biz.brarorex.pcng.util.ObjectUtils;

public class CBORDDXConnectionConfig {

    /**
     * Copied into every RequestMessage the connection builds.
     */
    private final CBORDDXPlugin.ServerType _serverType;
    
    private final String _serverHost;
    private final int _serverPort;
    private final boolean _ssl;
    /**
     * Bounds only connection setup in Socket.connect; 0 means no limit.
     */
    private final int _socketConnectTimeoutMS;
    /**
     * Applied to each socket read; 0 means a read may block indefinitely.
     */
    private final int _socketReadTimeoutMS;
    /**
     * Bounds a whole reply in the connection's receive loop, checked between single-character
     * reads.
     */
    private final int _messageReceiveTimeoutMS;

    public CBORDDXConnectionConfig(
            CBORDDXPlugin.ServerType serverType,
            String serverHost,
            int serverPort,
            boolean ssl,
            int socketConnectTimeoutMS,
            int socketReadTimeoutMS,
            int messageReceiveTimeoutMS
            ) {
        super();
        _serverType = serverType;
        _serverHost = serverHost;
        _serverPort = serverPort;
        _ssl = ssl;
        _socketConnectTimeoutMS = socketConnectTimeoutMS;
        _socketReadTimeoutMS = socketReadTimeoutMS;
        _messageReceiveTimeoutMS = messageReceiveTimeoutMS;
    }

    public CBORDDXPlugin.ServerType getServerType() {
        return _serverType;
    }

    public String getServerHost() {
        return _serverHost;
    }

    public int getServerPort() {
        return _serverPort;
    }

    public boolean isSsl() {
        return _ssl;
    }

    public int getSocketConnectTimeoutMS() {
        return _socketConnectTimeoutMS;
    }

    public int getSocketReadTimeoutMS() {
        return _socketReadTimeoutMS;
    }

    public int getMessageReceiveTimeoutMS() {
        return _messageReceiveTimeoutMS;
    }

    @Override
    public String toString() {
        // The connection logs this at debug level when it opens, so all seven settings appear
        // there.
        return ObjectUtils.createToStringBuilder(this)
                .append("serverType", _serverType)
                .append("serverHost", _serverHost)
                .append("serverPort", _serverPort)
                .append("ssl", _ssl)
                .append("socketConnectTimeoutMS", _socketConnectTimeoutMS)
                .append("socketReadTimeoutMS", _socketReadTimeoutMS)
                .append("messageReceiveTimeoutMS", _messageReceiveTimeoutMS)
                .toString();
    }

}
