// Stand-in for the device platform's com.sun.net.ssl.X509TrustManager (the JSSE 1.0 API that the device's Java runtime
// still ships and current JDKs no longer have). It holds only the members this project calls and
// works by handing over to javax.net.ssl.

package com.sun.net.ssl;

import java.security.cert.X509Certificate;

public interface X509TrustManager extends TrustManager {
    boolean isClientTrusted(X509Certificate[] chain);

    boolean isServerTrusted(X509Certificate[] chain);

    X509Certificate[] getAcceptedIssuers();
}
