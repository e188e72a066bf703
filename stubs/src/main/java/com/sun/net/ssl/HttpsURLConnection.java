// Stand-in for the device platform's com.sun.net.ssl.HttpsURLConnection (the JSSE 1.0 API that the device's Java runtime
// still ships and current JDKs no longer have). It holds only the members this project calls and
// works by handing over to javax.net.ssl.

package com.sun.net.ssl;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

/** An HTTP connection over SSL whose socket factory and host name check can be set. */
public abstract class HttpsURLConnection extends HttpURLConnection {
    protected SSLSocketFactory sslSocketFactory;
    protected HostnameVerifier hostnameVerifier;

    protected HttpsURLConnection(URL url) {
        super(url);
    }

    public void setSSLSocketFactory(SSLSocketFactory factory) {
        sslSocketFactory = factory;
    }

    public void setHostnameVerifier(HostnameVerifier verifier) {
        hostnameVerifier = verifier;
    }
}
