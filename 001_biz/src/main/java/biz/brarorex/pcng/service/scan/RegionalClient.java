/*
 * Holds one lazily built client of type T together with the settings it was built from: the base
 * URL, the trust-all-certificates flag and the proxy-disable flag. Each setter compares the new
 * value with the stored one and drops the cached client only when the value changes. The next
 * getClient call then asks the ClientFactory to build a fresh client from the current settings.
 * The settings and the cached client are changed only inside synchronized methods, so a rebuild
 * reads one consistent set of values.
 */
package biz.brarorex.pcng.service.scan;

import com.google.common.base.MoreObjects;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
The class is used to wrap clients created via okhttp + retrofit wrappers that are dependent on a configured
baseUrl. We need to recreate clients in case baseUrl has been updated.
 */
public abstract class RegionalClient<T> {

    private static final Logger logger = LoggerFactory.getLogger(RegionalClient.class);

    private final ClientFactory<T> clientFactory;
    @GuardedBy("this")
    private String baseUrl;
    @GuardedBy("this")
    private boolean trustAllCerts;
    @GuardedBy("this")
    private boolean disableProxy;
    @Nullable
    @GuardedBy("this")
    private T client;

    public RegionalClient(ClientFactory<T> clientFactory, String baseUrl) {
        this.clientFactory = clientFactory;
        this.baseUrl = baseUrl;
    }

    /**
     * Compared with equals, so passing the current URL again keeps the cached client.
     */
    protected synchronized void setBaseUrl(String baseUrl) {
        if (!this.baseUrl.equals(baseUrl)) {
            this.baseUrl = baseUrl;
            client = null; // mark for re-create
        }
    }

    protected synchronized void setTrustAllCerts(boolean trustAllCerts) {
        if (this.trustAllCerts != trustAllCerts) {
            this.trustAllCerts = trustAllCerts;
            client = null; // mark for re-create
        }
    }

    protected synchronized boolean isTrustAllCerts() {
        return trustAllCerts;
    }

    protected synchronized void setDisableProxy(boolean disableProxy) {
        if (this.disableProxy != disableProxy) {
            this.disableProxy = disableProxy;
            client = null; // mark for re-create
        }
    }

    protected synchronized boolean isDisableProxy() {
        return disableProxy;
    }

    /**
     * The client is created inside the synchronized helper, and the debug log runs after that lock
     * is released.
     */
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
     * Builds a separate OkHttpClient from the current flags on every call. It is not cached in the
     * client field and does not use baseUrl.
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
                .toString();
    }
}
