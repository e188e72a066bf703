package biz.brarorex.pcng.service.proxy;

import biz.brarorex.pcng.util.TrustAllSSLSocketFactory;

import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.springframework.stereotype.Service;

/**
 * Builds the HTTP clients that the reverse-proxy controllers use to forward requests to local
 * helper servers (print deploy, universal print, remote support).
 */
@Service
public class ProxyClientFactory {

    /**
     * @param timeoutSeconds connect, read and write timeout
     * @param verifyTLSCert  false accepts any server certificate and host name, for servers with a
     *                       self-signed certificate
     * @return a client that connects directly (no outbound proxy) and passes redirects back to the
     *         caller instead of following them
     */
    public OkHttpClient create(long timeoutSeconds, boolean verifyTLSCert) {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .proxy(Proxy.NO_PROXY);

        if (!verifyTLSCert) {
            builder.sslSocketFactory(TrustAllSSLSocketFactory.getDefault(),
                    TrustAllSSLSocketFactory.getTrustAllTrustManager());
            builder.hostnameVerifier((hostname, session) -> true);
        }

        return builder.build();
    }
}
