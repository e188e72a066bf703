package biz.brarorex.pcng.service.userSync

import biz.brarorex.pcng.domain.UserSourceType
import biz.brarorex.pcng.ldap.LdapConfig
import biz.brarorex.pcng.ldap.LdapSchemaType
import biz.brarorex.pcng.service.userSync.gsuite.GSuiteLdapPrimarySSLSocketFactory
import biz.brarorex.pcng.service.userSync.gsuite.GSuiteLdapSecondarySSLSocketFactory

import javax.net.ssl.SSLSocketFactory

/**
 * Mutable settings for one LDAP source, copied field by field into a new LdapConfig by
 * createLdapConfig.
 */
class LdapConnectionConfig(var ldapSchemaType: LdapSchemaType = LdapSchemaType.STANDARD_UNIX) {
    var ldapHost = ""
    var baseDN = ""
    var adminDN = ""
    var adminPassword = ""
    var useSSL = false

    var skipCertCheck = true
    /**
     * A port of 0 is what LdapSettings saves when the port equals the default for the SSL setting.
     */
    var ldapPort = 0

    var followReferrals = false
    var dereferenceAliases = ""
    var maxBatchSize = LdapSettings.LDAP_DEFAULT_MAX_BATCH_SIZE
    var authenticateDuplicateUsers = true

    fun createLdapConfig(sourceType: UserSourceType, isPrimary: Boolean): LdapConfig {
        // G Suite sources pass an empty base DN so the overload converts this object's own baseDN.
        val bdn = if (sourceType == UserSourceType.G_SUITE_LDAP) {
            "" // leave empty so the configured base DN gets converted
        } else baseDN

        return createLdapConfig(sourceType, isPrimary, bdn)
    }


    /**
     * For G Suite, a non-empty baseDN argument is converted to dc= form and also replaces this
     * object's baseDN property.
     */
    fun createLdapConfig(sourceType: UserSourceType, isPrimary: Boolean, baseDN: String): LdapConfig {
        val conf = LdapConfig(ldapSchemaType, sourceType)

        conf.ldapHost = (ldapHost)
        conf.ldapPort = (ldapPort)
        conf.adminDN = (adminDN)
        conf.adminPassword = (adminPassword)
        conf.isUseSSL = (useSSL)

        if (sourceType == UserSourceType.G_SUITE_LDAP) {
            conf.isUseSASL = (true)
            // The primary and secondary sources each get their own socket factory class.
            conf.setSslSocketFactory(getSSLSocketFactory(isPrimary))
            if (baseDN.isEmpty()) {
                // Derive the DN from the configured base DN
                conf.baseDN = (convertDnsNameToDN())
            } else {
                conf.baseDN = (convertDnsNameToDN(baseDN))
            }
            conf.setupGSuiteLdapDefaults()
        } else {
            conf.baseDN = (baseDN)
        }

        return conf
    }

    /**
     * Return the G Suite LDAP SSL socket factory class for the primary or secondary source
     * */
    private fun getSSLSocketFactory(isPrimary: Boolean = true): Class<out SSLSocketFactory> {
        return when (isPrimary) {
            true -> GSuiteLdapPrimarySSLSocketFactory::class.java
            false -> GSuiteLdapSecondarySSLSocketFactory::class.java
        }
    }


    /**
     * Attempt to convert a dns name to its equivalent DN format.
     *
     *  e.g. ad.example.com => dc=ad,dc=example,dc=com
     */
    private fun convertDnsNameToDN(dns: String = ""): String {
        // Side effect: a non-blank argument overwrites the stored baseDN before conversion.
        if (!dns.isBlank()) {
            baseDN = dns
        }

        if (baseDN.contains(",")) return baseDN // we already have a DN like format.

        // Parts are trimmed, so " ad . example.com" gives "dc=ad,dc=example,dc=com"; an empty
        // baseDN gives "dc=".
        return baseDN.split(".").asSequence()
            .map { it.trim() }
            .map { "dc=$it" }
            .joinToString(",")

    }
}
