/*
 * Same caching as the primary factory, but keyed to the secondary keystore file. Each source
 * therefore reloads only when its own certificate changes.
 */
package biz.brarorex.pcng.service.userSync.gsuite;

import biz.brarorex.pcng.ldap.ClientCertSSLSocketFactory;

import java.security.KeyStore;

import javax.net.SocketFactory;

public class GSuiteLdapSecondarySSLSocketFactory extends ClientCertSSLSocketFactory {
    private static SocketFactory socketFactory;
    private static long clientStoreLoaded;

    /**
     * Synchronized for the same reason. Once built, a deleted file reports lastModified 0, so the
     * cached factory stays in use.
     */
    public static synchronized SocketFactory getDefault() {
        long clientTime = GSuiteSyncConfig.getClientCertificatePath(false).toFile().lastModified();
        if (socketFactory == null || clientTime > clientStoreLoaded) {
            socketFactory = new GSuiteLdapSecondarySSLSocketFactory(GSuiteSyncConfig.getClientKeyStore(false), GSuiteSyncConfig.getClientKeyStorePassword());
            clientStoreLoaded = clientTime;
        }
        return socketFactory;
    }

    private GSuiteLdapSecondarySSLSocketFactory(KeyStore clientKeyStore, char[] clientKeyStorePassword){
        super(clientKeyStore, clientKeyStorePassword);
    }
}
