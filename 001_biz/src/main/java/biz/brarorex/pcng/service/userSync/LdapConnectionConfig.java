/*
 * Carries the connection settings for one LDAP directory and turns them into an LdapConfig for
 * either a plain LDAP source or the G_SUITE_LDAP source type. Fields start at empty strings, port
 * 0, SSL off and certificate checks skipped, and are filled through setters, as LdapSettings does
 * when loading. For G_SUITE_LDAP, createLdapConfig switches on SASL, picks a client-certificate
 * socket factory for the primary or secondary source, and rewrites the base DN from a dotted
 * domain into dc components.
 */
package biz.brarorex.pcng.service.userSync;

import biz.brarorex.pcng.domain.UserSourceType;
import biz.brarorex.pcng.ldap.ClientCertSSLSocketFactory;
import biz.brarorex.pcng.ldap.LdapConfig;
import biz.brarorex.pcng.ldap.LdapSchemaType;
import biz.brarorex.pcng.service.userSync.gsuite.GSuiteLdapPrimarySSLSocketFactory;
import biz.brarorex.pcng.service.userSync.gsuite.GSuiteLdapSecondarySSLSocketFactory;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public final class LdapConnectionConfig {

    private LdapSchemaType ldapSchemaType = LdapSchemaType.STANDARD_UNIX;
    private String ldapHost = "";
    private String baseDN = "";
    private String adminDN = "";
    private String adminPassword = "";
    private boolean useSSL = false;
    private boolean skipCertCheck = true;
    private int ldapPort = 0;
    private boolean followReferrals = false;
    private String dereferenceAliases = "";
    /**
     * Starts at 500 through LdapSettings' shared constant until a loaded value replaces it.
     */
    private int maxBatchSize = LdapSettings.LDAP_DEFAULT_MAX_BATCH_SIZE;
    private boolean authenticateDuplicateUsers = true;


    public LdapConnectionConfig (final LdapSchemaType ldapSchemaType) {
        this.ldapSchemaType = ldapSchemaType;
    }

    public LdapConnectionConfig () {
    }

    public LdapConfig createLdapConfig (final UserSourceType sourceType, final boolean usePrimarySource) {
        // For G_SUITE_LDAP an empty base DN is passed on, which makes the conversion fall back to
        // the base DN stored on this object. Other sources get the stored base DN unchanged.
        return createLdapConfig(sourceType, usePrimarySource, UserSourceType.G_SUITE_LDAP == sourceType ? "" : baseDN);
    }

    /**
     * Copies host, port, admin credentials and SSL flag. Only the base DN and the G_SUITE_LDAP
     * extras depend on the arguments. skipCertCheck, followReferrals, dereferenceAliases,
     * maxBatchSize and authenticateDuplicateUsers are not copied here.
     */
    public LdapConfig createLdapConfig (final UserSourceType sourceType, final boolean usePrimarySource, final String baseDN) {
        final LdapConfig conf = new LdapConfig(this.ldapSchemaType, sourceType);
        conf.setLdapHost(this.ldapHost);
        conf.setLdapPort(this.ldapPort);
        conf.setAdminDN(this.adminDN);
        conf.setAdminPassword(this.adminPassword);
        conf.setUseSSL(this.useSSL);

        if (sourceType == UserSourceType.G_SUITE_LDAP) {
            conf.setUseSASL(true);
            conf.setSslSocketFactory(getSSLSocketFactory(usePrimarySource));
            // Both branches go through convertDnsNameToDN. A non-empty argument also overwrites
            // this object's baseDN field, so later getBaseDN calls return it.
            if (StringUtils.isEmpty(baseDN)) {
                conf.setBaseDN(convertDnsNameToDN(""));
            } else {
                conf.setBaseDN(convertDnsNameToDN(baseDN));
            }
            conf.setupGSuiteLdapDefaults();
        } else {
            conf.setBaseDN(baseDN);
        }

        return conf;
    }

    /**
     * The primary and secondary sources use separate client-certificate socket factory classes,
     * and the class itself, not an instance, is handed to LdapConfig.
     */
    private Class<? extends ClientCertSSLSocketFactory> getSSLSocketFactory (final boolean usePrimarySource) {
        return usePrimarySource ? GSuiteLdapPrimarySSLSocketFactory.class : GSuiteLdapSecondarySSLSocketFactory.class;
    }

    /**
     * Turns a dotted domain into a DN by prefixing each trimmed label with dc= and joining them
     * with commas, e.g. "corp.example.com" gives "dc=corp,dc=example,dc=com". A non-empty argument
     * first replaces the stored baseDN, while an empty one reuses it. If the stored value already
     * contains a comma, it is treated as a DN already and an empty string is returned.
     */
    private String convertDnsNameToDN (final String dns) {

        if (!StringUtils.isEmpty(dns)) {
            this.baseDN = dns;
        }

        if (this.baseDN.contains(",")) {
            return "";
        }

        return Arrays.stream(this.baseDN.split("\\."))
                .map(String::trim)
                .map(x -> "dc=" + x)
                .collect(Collectors.joining(","));

    }

    public String getLdapHost () {
        return this.ldapHost;
    }

    public void setLdapHost (final String ldapHost) {
        this.ldapHost = ldapHost;
    }

    public String getBaseDN () {
        return this.baseDN;
    }

    public void setBaseDN (final String baseDN) {
        this.baseDN = baseDN;
    }

    public String getAdminDN () {
        return this.adminDN;
    }

    public void setAdminDN (final String adminDN) {
        this.adminDN = adminDN;
    }

    public String getAdminPassword () {
        return this.adminPassword;
    }

    public void setAdminPassword (final String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public boolean getUseSSL () {
        return this.useSSL;
    }

    public void setUseSSL (final boolean useSSL) {
        this.useSSL = useSSL;
    }

    public boolean getSkipCertCheck () {
        return this.skipCertCheck;
    }

    public void setSkipCertCheck (final boolean skipCertCheck) {
        this.skipCertCheck = skipCertCheck;
    }

    public int getLdapPort () {
        return this.ldapPort;
    }

    public void setLdapPort (final int ldapPort) {
        this.ldapPort = ldapPort;
    }

    public boolean getFollowReferrals () {
        return this.followReferrals;
    }

    public void setFollowReferrals (final boolean followReferrals) {
        this.followReferrals = followReferrals;
    }

    public String getDereferenceAliases () {
        return this.dereferenceAliases;
    }

    public void setDereferenceAliases (final String dereferenceAliases) {
        this.dereferenceAliases = dereferenceAliases;
    }

    public int getMaxBatchSize () {
        return this.maxBatchSize;
    }

    public void setMaxBatchSize (final int maxBatchSize) {
        this.maxBatchSize = maxBatchSize;
    }

    public boolean getAuthenticateDuplicateUsers () {
        return this.authenticateDuplicateUsers;
    }

    public void setAuthenticateDuplicateUsers (final boolean authenticateDuplicateUsers) {
        this.authenticateDuplicateUsers = authenticateDuplicateUsers;
    }

    public LdapSchemaType getLdapSchemaType () {
        return this.ldapSchemaType;
    }

    public void setLdapSchemaType (final LdapSchemaType ldapSchemaType) {
        this.ldapSchemaType = ldapSchemaType;
    }

}
