/*
 * Holds one device's network card reader settings as a mutable bean: an enabled flag, host, port
 * and connection mode, each with a getter and setter. Values are stored as given with no checks,
 * so an out-of-range port or a null host or mode passes through unchanged.
 */
package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.util.ObjectUtils;

/**
 * The network card reader attached to a device: whether it is used, where it is and how to talk to it. The device
 * pages' form sets them in place.
 */
public final class NetworkCardReaderConfig {
    private boolean _networkCardReaderEnabled;
    private String _networkCardReaderHost;
    private int _networkCardReaderPort;
    /**
     * Its isSupportsPortNo flag tells whether a port number applies, but the port is kept either
     * way.
     */
    private NetworkCardReaderConnectionMode _connectionMode;

    /**
     * Takes all four settings at once; the setters then change them one by one in place.
     */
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

    public void setNetworkCardReaderEnabled(boolean networkCardReaderEnabled) {
        _networkCardReaderEnabled = networkCardReaderEnabled;
    }

    public String getNetworkCardReaderHost() {
        return _networkCardReaderHost;
    }

    public void setNetworkCardReaderHost(String networkCardReaderHost) {
        _networkCardReaderHost = networkCardReaderHost;
    }

    public int getNetworkCardReaderPort() {
        return _networkCardReaderPort;
    }

    public void setNetworkCardReaderPort(int networkCardReaderPort) {
        _networkCardReaderPort = networkCardReaderPort;
    }

    public NetworkCardReaderConnectionMode getConnectionMode() {
        return _connectionMode;
    }

    public void setConnectionMode(NetworkCardReaderConnectionMode connectionMode) {
        _connectionMode = connectionMode;
    }

    /**
     * Labels the fields with short names: enabled, host, port and connectionMode.
     */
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
