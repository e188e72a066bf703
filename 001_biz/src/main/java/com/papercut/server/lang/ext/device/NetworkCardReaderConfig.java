package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.ObjectUtils;

/**
 * The network card reader attached to a device: whether it is used, where it is and how to talk to it.
 */
public final class NetworkCardReaderConfig {
    private final boolean _networkCardReaderEnabled;
    private final String _networkCardReaderHost;
    private final int _networkCardReaderPort;
    private final NetworkCardReaderConnectionMode _connectionMode;

    public NetworkCardReaderConfig(boolean networkCardReaderEnabled, String networkCardReaderHost,
            int networkCardReaderPort, NetworkCardReaderConnectionMode connectionMode) {
        _networkCardReaderEnabled = networkCardReaderEnabled;
        _networkCardReaderHost = networkCardReaderHost;
        _networkCardReaderPort = networkCardReaderPort;
        _connectionMode = connectionMode;
    }

    public boolean isNetworkCardReaderEnabled() {
        return _networkCardReaderEnabled;
    }

    public String getNetworkCardReaderHost() {
        return _networkCardReaderHost;
    }

    public int getNetworkCardReaderPort() {
        return _networkCardReaderPort;
    }

    public NetworkCardReaderConnectionMode getConnectionMode() {
        return _connectionMode;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("enabled", _networkCardReaderEnabled)
                .append("host", _networkCardReaderHost)
                .append("port", _networkCardReaderPort)
                .append("connectionMode", _connectionMode)
                .toString();
    }
}
