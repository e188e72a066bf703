// Stand-in for the device platform's com.sun.net.ssl.HostnameVerifier (the JSSE 1.0 API that the device's Java runtime
// still ships and current JDKs no longer have). It holds only the members this project calls and
// works by handing over to javax.net.ssl.

package com.sun.net.ssl;

/** Decides whether a host name that differs from the certificate's host name is accepted. */
public interface HostnameVerifier {
    boolean verify(String urlHostname, String certHostname);
}
