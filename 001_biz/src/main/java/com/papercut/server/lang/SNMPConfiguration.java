/*
 * Carries the settings for reaching a printer over SNMP. The short constructor is for versions
 * below 3: it fills every version 3 field with an empty string, so none of those getters return
 * null. The auth and privacy protocols are kept as raw text and only turned into enum values when
 * read. Unknown or blank text falls back to MD5 and DES. Only the timeout and community can change
 * after construction.
 */
package com.papercut.server.lang;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * How to reach a printer over SNMP. Version 3 uses the user, context and auth/privacy settings;
 * lower versions use the community string.
 */
public class SNMPConfiguration {

    /**
     * Stored protocol text is compared with these constant names, so renaming a constant changes
     * which stored values are recognised.
     */
    public enum Snmpv3AuthProtocol {
        MD5, SHA
    }

    public enum Snmpv3PrivacyProtocol {
        DES, AES
    }

    private final int retries;
    /**
     * Not final, unlike most fields, because setTimeoutMillis may change it later.
     */
    private long timeoutMillis;
    private final int version;
    @Nullable
    private String community;
    private final String contextName;
    private final String authUsername;
    private final String authPassword;
    private final String authProtocol;
    private final String privacyPassword;
    private final String privacyProtocol;

    /**
     * Configuration for SNMP versions below 3.
     */
    public SNMPConfiguration(int retries, long timeoutMillis, int version, @Nullable String community) {
        // With empty protocol strings, getAuthProtocol gives MD5 and getPrivacyProtocol gives DES.
        this(retries, timeoutMillis, version, community, "", "", "", "", "", "");
    }

    /**
     * @param authProtocol    the name of a {@link Snmpv3AuthProtocol}
     * @param privacyProtocol the name of a {@link Snmpv3PrivacyProtocol}
     */
    public SNMPConfiguration(int retries, long timeoutMillis, int version, @Nullable String community,
                             String contextName, String authUsername, String authPassword, String authProtocol,
                             String privacyPassword, String privacyProtocol) {
        this.retries = retries;
        this.timeoutMillis = timeoutMillis;
        this.version = version;
        this.community = community;
        this.contextName = contextName;
        this.authUsername = authUsername;
        this.authPassword = authPassword;
        this.authProtocol = authProtocol;
        this.privacyPassword = privacyPassword;
        this.privacyProtocol = privacyProtocol;
    }

    public int getRetries() {
        return retries;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public int getVersion() {
        return version;
    }

    @Nullable
    public String getCommunity() {
        return community;
    }

    public void setCommunity(@Nullable String community) {
        this.community = community;
    }

    public String getContextName() {
        return contextName;
    }

    public String getAuthUsername() {
        return authUsername;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    /**
     * @return the auth protocol; MD5 unless SHA is set
     */
    public Snmpv3AuthProtocol getAuthProtocol() {
        // trimToEmpty turns null into "" and drops surrounding whitespace, so " SHA " gives SHA
        // and null gives MD5. The match is case-sensitive, so "sha" also gives MD5.
        return Snmpv3AuthProtocol.SHA.name().equals(StringUtils.trimToEmpty(authProtocol))
                ? Snmpv3AuthProtocol.SHA : Snmpv3AuthProtocol.MD5;
    }

    public String getPrivacyPassword() {
        return privacyPassword;
    }

    /**
     * @return the privacy protocol; DES unless AES is set
     */
    public Snmpv3PrivacyProtocol getPrivacyProtocol() {
        // Works like getAuthProtocol: "AES" with or without surrounding whitespace gives AES;
        // anything else, including null or "aes", gives DES.
        return Snmpv3PrivacyProtocol.AES.name().equals(StringUtils.trimToEmpty(privacyProtocol))
                ? Snmpv3PrivacyProtocol.AES : Snmpv3PrivacyProtocol.DES;
    }

    /**
     * Leaves out the passwords.
     */
    @Override
    public String toString() {
        // The community is never printed. User, context and protocols appear only from version 3
        // on, so version 2 with 1 retry and a 5000 ms timeout prints "SNMPConfiguration[version=2,
        // retries=1, timeoutMillis=5000]".
        return "SNMPConfiguration[version=" + version + ", retries=" + retries + ", timeoutMillis=" + timeoutMillis
                + (version < 3 ? "" : ", user=" + authUsername + ", context=" + contextName + ", auth="
                + getAuthProtocol() + ", privacy=" + getPrivacyProtocol()) + "]";
    }
}
