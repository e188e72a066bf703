/*
 * Loads and saves the primary and secondary LDAP connection settings through the ConfigManager.
 * Primary settings use "ldap." keys and secondary settings use "ldap.2." keys. The loaders copy
 * every stored value into a fresh LdapConnectionConfig. The savers write only host, port, SSL
 * flag, schema type, admin DN, admin password, base DN and cert-check flag. The follow-referrals,
 * dereference-aliases, max-batch-size and duplicate-user settings are therefore left unchanged by
 * a save. Each saver passes the port through normalizeLDAPPort before it is stored.
 */
package biz.brarorex.pcng.service.userSync

import biz.brarorex.pcng.ldap.LdapSchemaType
import biz.brarorex.pcng.service.ConfigManager

import org.springframework.stereotype.Service

@Service
class LdapSettings(
    val cm: ConfigManager
) {
    fun loadConnectionConfig(): LdapConnectionConfig {
        // If getEnum returns null for the stored name, for example because the key was never
        // saved, the schema falls back to STANDARD_UNIX.
        val type = LdapSchemaType.getEnum(cm.getString("ldap.schema.type")) ?: LdapSchemaType.STANDARD_UNIX
        val ldapSyncOptions = LdapConnectionConfig(type)

        ldapSyncOptions.ldapHost = cm.getString("ldap.host")
        ldapSyncOptions.baseDN = cm.getString("ldap.base-dn")
        ldapSyncOptions.useSSL = cm.getBoolean("ldap.use-ssl")
        ldapSyncOptions.adminDN = cm.getString("ldap.admin-dn")
        ldapSyncOptions.adminPassword = cm.getString("ldap.admin-password")
        ldapSyncOptions.skipCertCheck = cm.getBoolean("ldap.skip-cert-check")
        ldapSyncOptions.ldapPort = cm.getInteger("ldap.port")
        ldapSyncOptions.followReferrals = cm.getBoolean("ldap.follow-referrals")
        ldapSyncOptions.dereferenceAliases = cm.getString("ldap.dereference-aliases")
        // Only the batch size is read with an explicit default, LDAP_DEFAULT_MAX_BATCH_SIZE (500),
        // which getInteger receives as its fallback argument.
        ldapSyncOptions.maxBatchSize = cm.getInteger("ldap.max-batch-size", LDAP_DEFAULT_MAX_BATCH_SIZE)
        ldapSyncOptions.authenticateDuplicateUsers = cm.getBoolean("ldap.authenticate-duplicate-users")

        return ldapSyncOptions
    }

    /**
     * Mirrors loadConnectionConfig key for key, with "ldap.2." in place of "ldap.", so both
     * sources fill the same LdapConnectionConfig fields.
     */
    fun loadSecondaryConnectionConfig(): LdapConnectionConfig {
        val type = LdapSchemaType.getEnum(cm.getString("ldap.2.schema.type")) ?: LdapSchemaType.STANDARD_UNIX
        val ldapSyncOptions = LdapConnectionConfig(type)

        ldapSyncOptions.ldapHost = cm.getString("ldap.2.host")
        ldapSyncOptions.baseDN = cm.getString("ldap.2.base-dn")
        ldapSyncOptions.useSSL = cm.getBoolean("ldap.2.use-ssl")
        ldapSyncOptions.adminDN = cm.getString("ldap.2.admin-dn")
        ldapSyncOptions.adminPassword = cm.getString("ldap.2.admin-password")
        ldapSyncOptions.skipCertCheck = cm.getBoolean("ldap.2.skip-cert-check")
        ldapSyncOptions.ldapPort = cm.getInteger("ldap.2.port")
        ldapSyncOptions.followReferrals = cm.getBoolean("ldap.2.follow-referrals")
        ldapSyncOptions.dereferenceAliases = cm.getString("ldap.2.dereference-aliases")
        ldapSyncOptions.maxBatchSize = cm.getInteger("ldap.2.max-batch-size", LDAP_DEFAULT_MAX_BATCH_SIZE)
        ldapSyncOptions.authenticateDuplicateUsers = cm.getBoolean("ldap.2.authenticate-duplicate-users")

        return ldapSyncOptions
    }

    fun saveConnectionConfig(ldapConnectionConfig: LdapConnectionConfig) {
        // The port is checked against the SSL flag that is being saved.
        val ldapPort = normalizeLDAPPort(ldapConnectionConfig.ldapPort, ldapConnectionConfig.useSSL)
        cm.setString("ldap.host", ldapConnectionConfig.ldapHost)
        cm.setInteger("ldap.port", ldapPort)
        cm.setBoolean("ldap.use-ssl", ldapConnectionConfig.useSSL)
        // The schema type is stored by getName(), and loadConnectionConfig reads it back through
        // LdapSchemaType.getEnum.
        cm.setString("ldap.schema.type", ldapConnectionConfig.ldapSchemaType.getName())
        cm.setString("ldap.admin-dn", ldapConnectionConfig.adminDN)
        cm.setString("ldap.admin-password", ldapConnectionConfig.adminPassword)
        cm.setString("ldap.base-dn", ldapConnectionConfig.baseDN)
        cm.setBoolean("ldap.skip-cert-check", ldapConnectionConfig.skipCertCheck)
    }

    /**
     * Counterpart of saveConnectionConfig for the secondary source; it applies the same port
     * normalisation under "ldap.2." keys.
     */
    fun saveSecondaryConnectionConfig(ldapConnectionConfig: LdapConnectionConfig) {
        val ldapPort = normalizeLDAPPort(ldapConnectionConfig.ldapPort, ldapConnectionConfig.useSSL)
        cm.setString("ldap.2.host", ldapConnectionConfig.ldapHost)
        cm.setInteger("ldap.2.port", ldapPort)
        cm.setBoolean("ldap.2.use-ssl", ldapConnectionConfig.useSSL)
        cm.setString("ldap.2.schema.type", ldapConnectionConfig.ldapSchemaType.getName())
        cm.setString("ldap.2.admin-dn", ldapConnectionConfig.adminDN)
        cm.setString("ldap.2.admin-password", ldapConnectionConfig.adminPassword)
        cm.setString("ldap.2.base-dn", ldapConnectionConfig.baseDN)
        cm.setBoolean("ldap.2.skip-cert-check", ldapConnectionConfig.skipCertCheck)
    }

    /**
     * Maps the standard port for the chosen transport to 0 and leaves any other port unchanged.
     * For example, (389, no SSL) gives 0, (636, SSL) gives 0, (636, no SSL) stays 636 and (389,
     * SSL) stays 389. A stored 0 is loaded back as port 0.
     */
    private fun normalizeLDAPPort(currentPort: Int, currentlyUsingSSL: Boolean): Int {
        val defaultLDAPPort = 389
        val defaultLDAPSPort = 636
        return when {
            !currentlyUsingSSL && currentPort == defaultLDAPPort ||
                    currentlyUsingSSL && currentPort == defaultLDAPSPort -> 0  // 0 stands for the default port of the SSL setting
            else -> currentPort
        }
    }

    companion object {
        /**
         * Shared fallback for both loaders, and also the initial maxBatchSize of a new
         * LdapConnectionConfig.
         */
        const val LDAP_DEFAULT_MAX_BATCH_SIZE = 500
    }

}
