/*
 * Immutable bundle of the settings HeartlandConnection uses to open a socket: host, port, SSL flag
 * and three millisecond timeouts. Values are stored as given, without validation.
 */
package biz.brarorex.pcng.ext.paymentgateway.heartland;

import biz.brarorex.pcng.util.ObjectUtils;

/**
 * Bundles together configuration settings used to communicate with HPS Heartland.
 * 
 */
public class HeartlandConnectionConfig
{

    private final String _serverHost;
    private final int _serverPort;
    private final boolean _ssl;
    /**
     * Limits how long the socket connect may take.
     */
    private final int _socketConnectTimeoutMS;
    /**
     * Applied as the socket read timeout, so it bounds each single blocking read.
     */
    private final int _socketReadTimeoutMS;
    /**
     * Caps the time for a whole response. HeartlandConnection checks this limit between
     * single-character reads.
     */
    private final int _messageReceiveTimeoutMS;

    public HeartlandConnectionConfig(
            String serverHost,
            int serverPort,
            boolean ssl,
            int socketConnectTimeoutMS,
            int socketReadTimeoutMS,
            int messageReceiveTimeoutMS)
    {

        _serverHost = serverHost;
        _serverPort = serverPort;
        _ssl = ssl;
        _socketConnectTimeoutMS = socketConnectTimeoutMS;
        _socketReadTimeoutMS = socketReadTimeoutMS;
        _messageReceiveTimeoutMS = messageReceiveTimeoutMS;
    }

    public String getServerHost()
    {
        return _serverHost;
    }

    public int getServerPort()
    {
        return _serverPort;
    }

    public boolean isSsl()
    {
        return _ssl;
    }

    public int getSocketConnectTimeoutMS()
    {
        return _socketConnectTimeoutMS;
    }

    public int getSocketReadTimeoutMS()
    {
        return _socketReadTimeoutMS;
    }

    public int getMessageReceiveTimeoutMS()
    {
        return _messageReceiveTimeoutMS;
    }

    @Override
    public String toString()
    {
        // Printed in the debug log line written when a connection is opened.
        return
                ObjectUtils.createToStringBuilder(this)
                        .append("serverHost", _serverHost)
                        .append("serverPort", _serverPort)
                        .append("ssl", _ssl)
                        .append("socketConnectTimeoutMS", _socketConnectTimeoutMS)
                        .append("socketReadTimeoutMS", _socketReadTimeoutMS)
                        .append("messageReceiveTimeoutMS", _messageReceiveTimeoutMS)
                        .toString();
    }

}
