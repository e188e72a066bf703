/*
 * Keeps one lazily built client of type T, made by a ClientFactory from the base URL, the
 * trust-all-certificates flag and the proxy-disable flag. Each setter clears the cached client
 * under the instance lock, but only when its value actually changes. The next getClient call then
 * rebuilds the client from the settings in force at that moment. createHttpClient builds an
 * uncached OkHttpClient from the same two flags.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.service.cloud.ClientFactory;

import com.google.common.base.MoreObjects;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RegionalClient<T> {

    private static final Logger logger = LoggerFactory.getLogger(RegionalClient.class);

    private final ClientFactory<T> clientFactory;

    @GuardedBy("this")
    private String baseUrl;

    @GuardedBy("this")
    private boolean trustAllCerts;

    @GuardedBy("this")
    private boolean disableProxy;

    /**
     * Null until first requested and again after any setting change; read and written only while
     * holding this instance's lock.
     */
    @Nullable
    @GuardedBy("this")
    private T client;

    public RegionalClient(ClientFactory<T> clientFactory, String baseUrl) {
        this.clientFactory = clientFactory;
        this.baseUrl = baseUrl;
    }

    /**
     * An equal URL keeps the cached client, so setting the current value again causes no rebuild.
     */
    protected synchronized void setBaseUrl(String baseUrl) {
        if (!this.baseUrl.equals(baseUrl)) {
            this.baseUrl = baseUrl;
            this.client = null;
        }
    }

    protected synchronized void setTrustAllCerts(boolean trustAllCerts) {
        if (this.trustAllCerts != trustAllCerts) {
            this.trustAllCerts = trustAllCerts;
            this.client = null;
        }
    }

    protected synchronized boolean isTrustAllCerts() {
        return trustAllCerts;
    }

    protected synchronized void setDisableProxy(boolean disableProxy) {
        if (this.disableProxy != disableProxy) {
            this.disableProxy = disableProxy;
            this.client = null;
        }
    }

    protected synchronized boolean isDisableProxy() {
        return disableProxy;
    }

    protected T getClient() {
        T client = getOrCreateClient();
        logger.debug("Using client: {}", this);
        return client;
    }

    private synchronized T getOrCreateClient() {
        if (client == null) {
            client = clientFactory.create(baseUrl, trustAllCerts, disableProxy);
        }
        return client;
    }

    /**
     * Returns a new OkHttpClient on each call. The two flags are read through separate
     * synchronized getters, so a setter running between them can mix an old value with a new one.
     */
    protected OkHttpClient createHttpClient(Protocol... protocols) {
        return clientFactory.createHttpClient(isTrustAllCerts(), isDisableProxy(), protocols);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .omitNullValues()
                .add("baseUrl", baseUrl)
                .add("clientFactory", clientFactory)
                .add("trustAllCerts", trustAllCerts)
                .add("disableProxy", disableProxy)
                .toString();
    }
}
