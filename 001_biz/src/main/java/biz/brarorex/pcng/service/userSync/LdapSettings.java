/*
 * Reads and writes the settings of two LDAP directories in the ConfigManager, a primary under keys
 * prefixed "ldap." and a secondary under "ldap.2.", mapping them to and from LdapConnectionConfig.
 * The load methods build a full config object from stored values. The save methods write back a
 * subset of those keys and store the port in a normalised form in which the protocol's default
 * port becomes 0.
 */
package biz.brarorex.pcng.service.userSync;

import biz.brarorex.pcng.ldap.LdapSchemaType;
import biz.brarorex.pcng.service.ConfigManager;

import org.springframework.stereotype.Service;

@Service
public class LdapSettings {

    /**
     * Used both as the fallback when no batch size is stored and as LdapConnectionConfig's initial
     * value.
     */
    public static final int LDAP_DEFAULT_MAX_BATCH_SIZE = 500;

    private final ConfigManager cm;

    public LdapSettings (final ConfigManager cm) {
        this.cm = cm;
    }

    public LdapConnectionConfig loadConnectionConfig () {

        // When getEnum returns null for the stored name, the schema falls back to STANDARD_UNIX,
        // matching LdapConnectionConfig's own default.
        LdapSchemaType ldapSchemaType = LdapSchemaType.getEnum(getCm().getString("ldap.schema.type"));
        if (ldapSchemaType == null) {
            ldapSchemaType = LdapSchemaType.STANDARD_UNIX;
        }

        final LdapConnectionConfig ldapSyncOptions = new LdapConnectionConfig(ldapSchemaType);

        ldapSyncOptions.setLdapHost(getCm().getString("ldap.host"));
        ldapSyncOptions.setBaseDN(getCm().getString("ldap.base-dn"));
        ldapSyncOptions.setUseSSL(getCm().getBoolean("ldap.use-ssl"));
        ldapSyncOptions.setAdminDN(getCm().getString("ldap.admin-dn"));
        ldapSyncOptions.setAdminPassword(getCm().getString("ldap.admin-password"));
        ldapSyncOptions.setSkipCertCheck(getCm().getBoolean("ldap.skip-cert-check"));
        // A port saved through saveConnectionConfig may be 0, meaning the default port for the SSL
        // setting, so callers get 0 back rather than 389 or 636.
        ldapSyncOptions.setLdapPort(getCm().getInteger("ldap.port"));
        ldapSyncOptions.setFollowReferrals(getCm().getBoolean("ldap.follow-referrals"));
        ldapSyncOptions.setDereferenceAliases(getCm().getString("ldap.dereference-aliases"));
        ldapSyncOptions.setMaxBatchSize(getCm().getInteger("ldap.max-batch-size", LDAP_DEFAULT_MAX_BATCH_SIZE));
        ldapSyncOptions.setAuthenticateDuplicateUsers(getCm().getBoolean("ldap.authenticate-duplicate-users"));

        return ldapSyncOptions;

    }

    /**
     * Same mapping as loadConnectionConfig, but every key carries the "ldap.2." prefix so the two
     * directories never share values.
     */
    public LdapConnectionConfig loadSecondaryConnectionConfig () {

        LdapSchemaType ldapSchemaType = LdapSchemaType.getEnum(getCm().getString("ldap.2.schema.type"));
        if (ldapSchemaType == null) {
            ldapSchemaType = LdapSchemaType.STANDARD_UNIX;
        }

        final LdapConnectionConfig ldapSyncOptions = new LdapConnectionConfig(ldapSchemaType);

        ldapSyncOptions.setLdapHost(getCm().getString("ldap.2.host"));
        ldapSyncOptions.setBaseDN(getCm().getString("ldap.2.base-dn"));
        ldapSyncOptions.setUseSSL(getCm().getBoolean("ldap.2.use-ssl"));
        ldapSyncOptions.setAdminDN(getCm().getString("ldap.2.admin-dn"));
        ldapSyncOptions.setAdminPassword(getCm().getString("ldap.2.admin-password"));
        ldapSyncOptions.setSkipCertCheck(getCm().getBoolean("ldap.2.skip-cert-check"));
        ldapSyncOptions.setLdapPort(getCm().getInteger("ldap.2.port"));
        ldapSyncOptions.setFollowReferrals(getCm().getBoolean("ldap.2.follow-referrals"));
        ldapSyncOptions.setDereferenceAliases(getCm().getString("ldap.2.dereference-aliases"));
        ldapSyncOptions.setMaxBatchSize(getCm().getInteger("ldap.2.max-batch-size", LDAP_DEFAULT_MAX_BATCH_SIZE));
        ldapSyncOptions.setAuthenticateDuplicateUsers(getCm().getBoolean("ldap.2.authenticate-duplicate-users"));

        return ldapSyncOptions;

    }

    /**
     * Writes host, port, SSL flag, schema name, admin DN and password, base DN and the
     * certificate-check flag. The referral, alias, batch-size and duplicate-user keys are not
     * written and keep whatever value is already stored.
     */
    public void saveConnectionConfig (final LdapConnectionConfig ldapConnectionConfig) {

        // The port is normalised against the SSL flag being saved with it.
        final int ldapPort =
                normalizeLDAPPort(ldapConnectionConfig.getLdapPort(), ldapConnectionConfig.getUseSSL());
        getCm().setString("ldap.host", ldapConnectionConfig.getLdapHost());
        getCm().setInteger("ldap.port", ldapPort);
        getCm().setBoolean("ldap.use-ssl", ldapConnectionConfig.getUseSSL());
        getCm().setString("ldap.schema.type", ldapConnectionConfig.getLdapSchemaType().getName());
        getCm().setString("ldap.admin-dn", ldapConnectionConfig.getAdminDN());
        getCm().setString("ldap.admin-password", ldapConnectionConfig.getAdminPassword());
        getCm().setString("ldap.base-dn", ldapConnectionConfig.getBaseDN());
        getCm().setBoolean("ldap.skip-cert-check", ldapConnectionConfig.getSkipCertCheck());

    }

    /**
     * Mirror of saveConnectionConfig for the "ldap.2." keys, with the same port normalisation.
     */
    public void saveSecondaryConnectionConfig (final LdapConnectionConfig ldapConnectionConfig) {

        final int ldapPort =
                normalizeLDAPPort(ldapConnectionConfig.getLdapPort(), ldapConnectionConfig.getUseSSL());
        getCm().setString("ldap.2.host", ldapConnectionConfig.getLdapHost());
        getCm().setInteger("ldap.2.port", ldapPort);
        getCm().setBoolean("ldap.2.use-ssl", ldapConnectionConfig.getUseSSL());
        getCm().setString("ldap.2.schema.type", ldapConnectionConfig.getLdapSchemaType().getName());
        getCm().setString("ldap.2.admin-dn", ldapConnectionConfig.getAdminDN());
        getCm().setString("ldap.2.admin-password", ldapConnectionConfig.getAdminPassword());
        getCm().setString("ldap.2.base-dn", ldapConnectionConfig.getBaseDN());
        getCm().setBoolean("ldap.2.skip-cert-check", ldapConnectionConfig.getSkipCertCheck());

    }

    /**
     * Returns 0 when the port is the standard one for the chosen protocol, 389 without SSL or 636
     * with SSL, e.g. (389, false) gives 0. A mismatched pair keeps its number, so (389, true) is
     * stored as 389, as is any other port such as 10389.
     */
    private int normalizeLDAPPort (final int currentPort, final boolean currentlyUsingSSL) {
        final int defaultLDAPPort = 389;
        final int defaultLDAPSPort = 636;

        if (!currentlyUsingSSL && (currentPort == defaultLDAPPort)
                || (currentlyUsingSSL && (currentPort == defaultLDAPSPort))) {
            // Default ports are saved as 0
            return 0;
        }

        return currentPort;
    }

    public ConfigManager getCm () {
        return cm;
    }
}
