/*
 * Supplies, on each call, a message giving a client key store's type and its aliases.
 */
package biz.brarorex.pcng.ldap

import java.security.KeyStore

private class ClientCertSSLContextInfo(private val keyStore: KeyStore) : () -> String {
    override fun invoke(): String {
        // Collections.list turns the alias Enumeration into a list, so the aliases print as "[a,
        // b]".
        return "Create SSL context for '" + keyStore.type + "' client key store: " + java.util.Collections.list(keyStore.aliases())
    }
}
