/*
 * Hands out one shared client-certificate SSL socket factory for the primary Google LDAP source.
 * It is rebuilt from the primary PKCS12 keystore whenever that file's modification time is later
 * than the one recorded at the last build.
 */
package biz.brarorex.pcng.service.userSync.gsuite;

import biz.brarorex.pcng.ldap.ClientCertSSLSocketFactory;

import java.security.KeyStore;

import javax.net.SocketFactory;

public class GSuiteLdapPrimarySSLSocketFactory extends ClientCertSSLSocketFactory {
    private static SocketFactory socketFactory;
    private static long clientStoreLoaded;

    /**
     * Synchronized so the check and both static fields change together. With no factory yet, a
     * missing file still triggers a build, and that build throws RuntimeException.
     */
    public static synchronized SocketFactory getDefault() {
        long clientTime = GSuiteSyncConfig.getClientCertificatePath(true).toFile().lastModified();
        if (socketFactory == null || clientTime > clientStoreLoaded) {
            socketFactory = new GSuiteLdapPrimarySSLSocketFactory(GSuiteSyncConfig.getClientKeyStore(true), GSuiteSyncConfig.getClientKeyStorePassword());
            clientStoreLoaded = clientTime;
        }
        return socketFactory;
    }

    private GSuiteLdapPrimarySSLSocketFactory(KeyStore clientKeyStore, char[] clientKeyStorePassword){
        super(clientKeyStore, clientKeyStorePassword);
    }
}
