// Stand-in for the https protocol handler of the device platform's JSSE 1.0 (the runtime the
// device-side apps run on), under which an https URL opens a com.sun.net.ssl.HttpsURLConnection.
// It hands each connection over to the JDK's own https connection. A platform stand-in installs it
// for the VM with install().

package com.sun.net.ssl.internal.www.protocol.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    /** An https URL made before install(), so URLs built on it keep the JDK's handler. */
    private final URL jdkHttps;

    private Handler(URL jdkHttps) {
        this.jdkHttps = jdkHttps;
    }

    public static void install() throws IOException {
        final Handler handler = new Handler(new URL("https://localhost/"));
        URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? handler : null);
    }

    protected URLConnection openConnection(URL u) throws IOException {
        return new Connection(u, (javax.net.ssl.HttpsURLConnection) new URL(jdkHttps, u.toExternalForm()).openConnection());
    }

    private static class Connection extends com.sun.net.ssl.HttpsURLConnection {
        private final javax.net.ssl.HttpsURLConnection jdk;

        Connection(URL url, javax.net.ssl.HttpsURLConnection jdk) {
            super(url);
            this.jdk = jdk;
        }

        /** The socket factory and host name check set on this connection go to the JDK's before it connects. */
        public void connect() throws IOException {
            if (connected) {
                return;
            }
            if (sslSocketFactory != null) {
                jdk.setSSLSocketFactory(sslSocketFactory);
            }
            if (hostnameVerifier != null) {
                jdk.setHostnameVerifier((host, session) -> {
                    try {
                        return hostnameVerifier.verify(host, session.getPeerPrincipal().getName());
                    } catch (javax.net.ssl.SSLPeerUnverifiedException e) {
                        return false;
                    }
                });
            }
            jdk.connect();
            connected = true;
        }

        public void setRequestProperty(String key, String value) { jdk.setRequestProperty(key, value); }
        public void setRequestMethod(String method) throws java.net.ProtocolException { jdk.setRequestMethod(method); }
        public void setDoOutput(boolean doOutput) { jdk.setDoOutput(doOutput); }
        public OutputStream getOutputStream() throws IOException { connect(); return jdk.getOutputStream(); }
        public InputStream getInputStream() throws IOException { connect(); return jdk.getInputStream(); }
        public InputStream getErrorStream() { return jdk.getErrorStream(); }
        public int getResponseCode() throws IOException { connect(); return jdk.getResponseCode(); }
        public String getResponseMessage() throws IOException { return jdk.getResponseMessage(); }
        public void disconnect() { jdk.disconnect(); }
        public boolean usingProxy() { return jdk.usingProxy(); }
    }
}
