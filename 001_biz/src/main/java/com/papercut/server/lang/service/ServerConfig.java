package com.papercut.server.lang.service;

/**
 * Server settings read at start-up (ports, key store, data path).
 */
public interface ServerConfig {

    String getDataPath();

    int getServerPort();

    int getServerSslPort();

    String getServerSslKeystore();

    String getServerSslKeyPassword();

    /**
     * Blocks until the server has started, then waits the given extra milliseconds.
     */
    void waitForServerToStartPlusDelay(int millis);
}
