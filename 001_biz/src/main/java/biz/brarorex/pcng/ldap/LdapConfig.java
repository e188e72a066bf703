/*
 * Holds the connection, bind, attribute-mapping and search-filter settings for one directory user
 * source. The constructor records the schema type and applies that schema's default attribute
 * names and filters, and setters then override single values. The user, email and group search
 * getters build a "(field={0})" filter from the mapped attribute when none is set, and they reject
 * custom filters that lack the {0} placeholder. When a domain name is set, group names are
 * qualified with an "@domain" suffix, and a configurable list of LDAP error codes marks user-scan
 * failures that callers may ignore.
 */
package biz.brarorex.pcng.ldap;

import biz.brarorex.pcng.domain.UserSourceType;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ObjectUtils;

import com.papercut.server.lang.service.ServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.ldap.LdapName;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapConfig {
    private static final Logger logger = LoggerFactory.getLogger(LdapConfig.class);

    private final UserSourceType userSourceType;
    private String _ldapHost = "localhost";
    /**
     * Stays -1 until setLdapPort is called; this class never replaces it with a port number.
     */
    private int _ldapPort = -1;
    private boolean _useSSL;
    private Class<? extends SSLSocketFactory> sslSocketFactory;
    /**
     * Defaults to 500; no range is enforced, so zero or negative values are stored as given.
     */
    private int _maxBatchSize = 500;
    private boolean _followReferrals;
    private boolean _poolConnections = true;
    private boolean _authenticateDuplicateUsers = true;
    private String _dereferenceAliases;

    private String _baseDN = "";
    /**
     * Kept in step with _baseDN by setBaseDN. It starts null even though _baseDN starts as "",
     * because the constructor never goes through setBaseDN.
     */
    private LdapName _parsedBaseDN;
    private String _adminDN;
    private String _adminPassword;

    private String _userNameField;
    private String _secondaryUserNameField;
    private String _userFullNameField;
    private String _userEmailField;
    private String emailSearch;
    private String fallbackEmailField;
    private String _userNameSearch;
    private String _userOtherEmailsField;
    private String _cardIdField;
    private String _secondCardIdField;
    private String _officeField;
    private String _departmentField;
    private String _homeField;

    private String _groupNameField;
    private String _groupMemberField;
    private String _groupSearch;
    /**
     * Starts true, and every schema preset sets it again explicitly.
     */
    private boolean _posixGroups = true;
    private String userPinField;

    private LdapSchemaType schemaType;
    private boolean skipCertCheck;
    private boolean useSASL;
    private boolean isUpnEnabledForUsername;
    /**
     * Read only by isIgnoredLDAPErrorUserScan. It is empty by default, so no error counts as
     * ignorable until setUserSearchIgnoredErrorLDAPCodes is called.
     */
    private List<String> userSearchIgnoredErrorLDAPCodes = new ArrayList<>();
    /**
     * While this is empty the group name suffix is "", so group names pass through qualification
     * unchanged.
     */
    private Optional<String> domainName = Optional.empty();

    /**
     * Package-private shortcut that uses the Unix schema defaults and an LDAP user source.
     */
    LdapConfig() {
        this(LdapSchemaType.STANDARD_UNIX, UserSourceType.LDAP);
    }

    public LdapConfig(LdapSchemaType schemaType, UserSourceType userSourceType) {
        this.userSourceType = userSourceType;
        // setupSchemaDefaults throws ServiceException for a null schema type or an unrecognised
        // one, so a constructed instance always has one preset applied.
        setupSchemaDefaults(schemaType);
    }

    public UserSourceType getUserSourceType() {
        return userSourceType;
    }

    public String getAdminDN() {
        return _adminDN;
    }

    public void setAdminDN(String adminDN) {
        _adminDN = adminDN;
    }

    public String getAdminPassword() {
        return _adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        _adminPassword = adminPassword;
    }

    public String getBaseDN() {
        return _baseDN;
    }

    public void setBaseDN(String baseDN) {
        _baseDN = baseDN;
        // A DN that does not parse is still stored as the raw string. Only the parsed copy becomes
        // null, and the error is logged rather than thrown, so callers of getParsedBaseDN must
        // handle null.
        try {
            _parsedBaseDN = new LdapName(baseDN);
        } catch (InvalidNameException e) {
            logger.error("Error parsing base DN. " + e.getMessage(), e);
            _parsedBaseDN = null;
        }
    }

    @Nullable
    public Name getParsedBaseDN() {
        return _parsedBaseDN;
    }

    public boolean isFollowReferrals() {
        return _followReferrals;
    }

    public void setFollowReferrals(boolean followReferrals) {
        _followReferrals = followReferrals;
    }

    public String getGroupMemberField() {
        return _groupMemberField;
    }

    public void setGroupMemberField(String groupMemberField) {
        _groupMemberField = groupMemberField;
    }

    public String getGroupNameField() {
        return _groupNameField;
    }

    public void setGroupNameField(String groupNameField) {
        _groupNameField = groupNameField;
    }

    public String getGroupSearch() {
        // A blank filter is derived from the member attribute and cached. For example, memberUid
        // gives "(memberUid={0})". Later changes to the member field only take effect after
        // setGroupSearch is given a blank value again. A non-blank filter without {0} throws on
        // every call.
        if (StringUtils.isBlank(_groupSearch)) {
            _groupSearch = "(" + _groupMemberField + "={0})";
        } else if (!_groupSearch.contains("{0}")) {
            throw new ApplicationException("Advanced LDAP configuration 'group-search' is missing group name " +
                "replacement '{0}'. Current setting: '" + _groupSearch + "'. Please see documentation and review " +
                "the configuration.");
        }
        return _groupSearch;
    }

    public void setGroupSearch(String groupNameSearch) {
        _groupSearch = groupNameSearch;
    }

    public String getLdapHost() {
        return _ldapHost;
    }

    public void setLdapHost(String ldapHost) {
        _ldapHost = ldapHost;
    }

    public int getLdapPort() {
        return _ldapPort;
    }

    public void setLdapPort(int ldapPort) {
        _ldapPort = ldapPort;
    }

    public boolean isPoolConnections() {
        return _poolConnections;
    }

    public void setPoolConnections(boolean poolConnections) {
        _poolConnections = poolConnections;
    }

    public boolean isAuthenticateDuplicateUsers() {
        return _authenticateDuplicateUsers;
    }

    public void setAuthenticateDuplicateUsers(boolean authenticateDuplicateUsers) {
        _authenticateDuplicateUsers = authenticateDuplicateUsers;
    }

    public boolean isPosixGroups() {
        return _posixGroups;
    }

    public void setPosixGroups(boolean posixGroups) {
        _posixGroups = posixGroups;
    }

    public LdapSchemaType getSchemaType() {
        return schemaType;
    }

    @Nullable
    public String getUserEmailField() {
        return _userEmailField;
    }

    public void setUserEmailField(String userEmailField) {
        _userEmailField = userEmailField;
    }

    public String getEmailSearch() {
        // Works like getGroupSearch. The user email field "mail" produces and caches "(mail={0})",
        // and a custom filter missing {0} throws ApplicationException.
        if (StringUtils.isBlank(emailSearch)) {
            emailSearch = "(" + _userEmailField + "={0})";
        } else if (!emailSearch.contains("{0}")) {
            throw new ApplicationException("Advanced LDAP configuration 'email-search' is missing email " +
                    "replacement '{0}'. Current setting: '" + emailSearch + "'. Please see documentation and review " +
                    "the configuration.");
        }
        return emailSearch;
    }

    public void setEmailSearch(String emailSearch) {
        this.emailSearch = emailSearch;
    }

    public Optional<String> getFallbackEmailField() {
        // Null or unset gives an empty Optional. An empty string is wrapped as given, because the
        // setter does not trim.
        return Optional.ofNullable(fallbackEmailField);
    }

    public void setFallbackEmailField(String fallbackEmailField) {
        this.fallbackEmailField = fallbackEmailField;
    }

    @Nullable
    public String getUserOtherEmailsField() {
        return _userOtherEmailsField;
    }

    public void setUserOtherEmailsField(String userOtherEmailsField) {
        _userOtherEmailsField = userOtherEmailsField;
    }

    public String getUserFullNameField() {
        return _userFullNameField;
    }

    public void setUserFullNameField(String userFullNameField) {
        _userFullNameField = userFullNameField;
    }

    public String getUserNameField() {
        return _userNameField;
    }

    public void setUserNameField(String userNameField) {
        _userNameField = userNameField;
    }

    public String getUserNameSearch() {
        if (StringUtils.isBlank(_userNameSearch)) {
            // For example, the Unix preset maps the user name to "uid" and clears the filter, so
            // the first call builds and stores "(uid={0})".
            _userNameSearch = "(" + _userNameField + "={0})";
        } else if (!_userNameSearch.contains("{0}")) {
            throw new ApplicationException("Advanced LDAP configuration 'user-name-search' is missing username " +
                "replacement '{0}'. Current setting: '" + _userNameSearch + "'. Please see documentation and review " +
                "the configuration.");
        }
        return _userNameSearch;
    }

    public void setUserNameSearch(String userNameSearch) {
        _userNameSearch = userNameSearch;
    }

    @Nullable
    public String getCardIdField() {
        return _cardIdField;
    }

    public void setCardIdField(String cardIdField) {
        // trimToNull turns an empty or whitespace-only value into null, so the getter reports "no
        // attribute" instead of "". The office and department setters do the same.
        _cardIdField = StringUtils.trimToNull(cardIdField);
    }

    @Nullable
    public String getUserOfficeField() {
        return _officeField;
    }

    public void setUserOfficeField(String officeField) {
        _officeField = StringUtils.trimToNull(officeField);
    }

    @Nullable
    public String getUserDepartmentField() {
        return _departmentField;
    }

    public void setUserDepartmentField(String departmentField) {
        _departmentField = StringUtils.trimToNull(departmentField);
    }

    @Nullable
    public String getHomeField() {
        return _homeField;
    }

    public void setHomeField(String homeField) {
        // Unlike the card, office and department setters, this stores the value without trimming.
        _homeField = homeField;
    }

    public boolean isUseSSL() {
        return _useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        _useSSL = useSSL;
    }

    @Nullable
    public String getDereferenceAliases() {
        return _dereferenceAliases;
    }

    public void setDereferenceAliases(String dereferenceAliases) {
        _dereferenceAliases = dereferenceAliases;
    }

    public void setUserSearchIgnoredErrorLDAPCodes(String errorCodes) {
        // Splits on commas, trims each part and drops empties. For example, " 32, ,49 " becomes
        // ["32", "49"]. Each call replaces the whole previous list.
        userSearchIgnoredErrorLDAPCodes = Arrays.stream(
            StringUtils.split(errorCodes, ","))
            .map(String::trim)
            .filter(StringUtils::isNotEmpty)
            .collect(Collectors.toList());
    }

    /**
     * Checks each configured code against the exception message as the prefix "[LDAP: error code
     * N". With the codes ["32"], the message "[LDAP: error code 32 - No Such Object]" matches
     * because the next character is a space. A null message never matches, because
     * StringUtils.startsWith returns false for null.
     */
    public boolean isIgnoredLDAPErrorUserScan(Exception e) {

        final String prefixErrorMessage = "[LDAP: error code %s";

        String errorMessage = e.getMessage();

        for (String code : this.userSearchIgnoredErrorLDAPCodes) {
            // The code must not be followed by another digit, so code "3" does not match a
            // message starting "[LDAP: error code 32".
            String prefix = String.format(prefixErrorMessage, code);
            if (StringUtils.startsWith(errorMessage, prefix)
                && (errorMessage.length() == prefix.length()
                    || !Character.isDigit(errorMessage.charAt(prefix.length())))) {
                return true;
            }
        }

        return false;
    }

    private void setupSchemaDefaults(LdapSchemaType schemaType) {
        // The type is recorded before the preset runs, so getSchemaType reflects the chosen schema
        // even though presets only touch the attribute fields.
        this.schemaType = schemaType;
        if (schemaType == LdapSchemaType.ACTIVE_DIRECTORY) {
            logger.debug("Set Active Directory defaults");
            setupActiveDirectoryDefaults();
        } else if (schemaType == LdapSchemaType.NOVELL_EDIRECTORY) {
            logger.debug("Set Novell defaults");
            setupNovellDefaults();
        } else if (schemaType == LdapSchemaType.STANDARD_UNIX) {
            logger.debug("Set unix defaults");
            setupStandardUnixDefaults();
        } else {
            throw new ServiceException("Unknown LDAP schema type: " + schemaType);
        }
    }

    /**
     * Clearing the user and group search filters lets their getters derive them later from the uid
     * and memberUid fields. Fields this preset does not name, such as office, email search and
     * card ids, keep whatever value they already had.
     */
    public void setupStandardUnixDefaults() {
        setUserNameField("uid");
        setUserFullNameField("cn");
        setUserEmailField("mail");
        setUserDepartmentField("departmentNumber");
        setUserNameSearch(null);

        setGroupNameField("cn");
        setGroupMemberField("memberUid");
        setGroupSearch(null);
        setPosixGroups(true);

        setHomeField(null);
    }

    /**
     * This preset does not start from the Unix set, so any field it does not name, such as office,
     * keeps its current value. Its search filters are explicit, so the derived defaults are never
     * used.
     */
    public void setupGSuiteLdapDefaults() {
        setUserNameField("uid");
        setUserFullNameField("displayName");
        setUserEmailField("mail");
        setUserDepartmentField("departmentNumber");
        setUserNameSearch("(uid={0})");
        setEmailSearch("(mail={0})");

        setGroupNameField("cn");
        setGroupMemberField("member");
        setGroupSearch("(&(cn={0})(objectClass=groupOfNames))");
        setPosixGroups(false);

        setHomeField("homeDirectory");
    }

    /**
     * Set looser configuration suitable for Novell eDirectory using its sub-classed object classes.
     */
    public void setupNovellDefaults() {
        // Starts from the Unix set and then overrides it. Because the user and group filters are
        // set explicitly here, the getters return them instead of deriving "(cn={0})" or
        // "(member={0})".
        setupStandardUnixDefaults();
        setUserNameField("cn");
        setUserOfficeField("l");
        setUserDepartmentField("OU");
        setUserFullNameField("fullName");
        setGroupMemberField("member");
        setGroupSearch("(&(member={0})(objectClass=groupOfNames))");
        setUserNameSearch("(&(cn={0})(objectClass=person))");
        setPosixGroups(false);
        setHomeField(null);
    }

    /**
     * Set strictly matching configuration suitable for Active Directory using its sub-classed object classes.
     */
    public void setupActiveDirectoryDefaults() {
        // Starts from the Unix set, so email stays "mail". The user and group filters are fixed
        // strings, and the user filter keys on sAMAccountName to match the user name field set
        // just above.
        setupStandardUnixDefaults();
        setUserNameField("sAMAccountName");
        setUserOfficeField("physicalDeliveryOfficeName");
        setUserDepartmentField("department");
        setUserFullNameField("displayName");
        setUserNameSearch("(&(sAMAccountName={0})(objectCategory=person)(objectClass=user)(sAMAccountType=805306368))");

        setGroupNameField("sAMAccountName");
        setGroupMemberField("member");
        setGroupSearch("(&(member={0})(objectCategory=group))");
        setPosixGroups(false);

        setHomeField("homeDirectory");
    }

    @Nullable
    public String getSecondCardIdField() {
        return _secondCardIdField;
    }

    public void setSecondCardIdField(String secondCardIdField) {
        // Stored as given; unlike the first card id field, this value is not trimmed.
        _secondCardIdField = secondCardIdField;
    }

    public void setSecondaryUserNameField(String secondaryUserNameField) {
        _secondaryUserNameField = secondaryUserNameField;
    }

    @Nullable
    public String getSecondaryUserNameField() {
        return _secondaryUserNameField;
    }

    public int getMaxBatchSize() {
        return _maxBatchSize;
    }

    public void setMaxBatchSize(int maxBatchSize) {
        // Stored unchecked and returned as is by getMaxBatchSize.
        _maxBatchSize = maxBatchSize;
    }

    public Optional<String> getUserPinField() {
        return Optional.ofNullable(userPinField);
    }

    public void setUserPinField(String userPinField) {
        this.userPinField = userPinField;
    }

    public boolean isSkipCertCheck() {
        return skipCertCheck;
    }

    public void setSkipCertCheck(boolean skipCertCheck) {
        this.skipCertCheck = skipCertCheck;
    }

    public boolean isUseSASL() {
        return useSASL;
    }

    public void setUseSASL(boolean useSASL) {
        this.useSASL = useSASL;
    }

    public void setSslSocketFactory(Class<? extends SSLSocketFactory> sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    public boolean isUpnEnabledForUsername() {
        return isUpnEnabledForUsername;
    }

    public void setUpnEnabledForUsername(boolean upnEnabledForUsername) {
        // Only stored and returned here; this class does not read it when building any search
        // filter.
        isUpnEnabledForUsername = upnEnabledForUsername;
    }

    @Nullable
    public Class<? extends SSLSocketFactory> getSslSocketFactory() {
        return sslSocketFactory;
    }

    public void setDomainName(String domainName) {
        // Optional.of throws NullPointerException on null, and this setter offers no way back to
        // an empty domain once one is set.
        this.domainName = Optional.of(domainName);
    }

    public Optional<String> getDomainName() {
        return domainName;
    }

    public String getQualifiedGroupName(String groupName) {
        // For example, with domain name "ad", "sales" becomes "sales@ad". Without a domain name
        // the name is returned unchanged.
        return groupName + getGroupNameSuffix();
    }

    public Optional<String> getUnqualifiedGroupName(String groupName) {
        // This is the reverse of getQualifiedGroupName. With domain "ad", "sales@ad" gives "sales"
        // and "sales" gives empty. With no domain the suffix is "", so every name matches and
        // comes back unchanged.
        String groupNameSuffix = getGroupNameSuffix();

        if (groupName.endsWith(groupNameSuffix)) {
            return Optional.of(groupName.substring(0, groupName.length() - groupNameSuffix.length()));
        }

        return Optional.empty();
    }

    private String getGroupNameSuffix() {
        return getDomainName().map(LdapConfig::getGroupNameSuffixForDomainName).orElse("");
    }

    public static String getGroupNameSuffixForDomainName(String domainName) {
        return "@" + domainName;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
            .append("host", _ldapHost)
            .append("port", _ldapPort)
            .append("useSSL", _useSSL)
            .append("baseDN", _baseDN)
            .append("parsedBaseDN", _parsedBaseDN)
            .append("adminDN", _adminDN)
            .append("adminPassword", StringUtils.isEmpty(_adminPassword)
                ? "<none-provided>"
                : StringUtils.leftPad("", _adminPassword.length(), "*"))
            .append("userNameField", _userNameField)
            .append("secondaryuserNameField", _secondaryUserNameField)
            .append("userNameSearch", _userNameSearch)
            .append("userFullNameField", _userFullNameField)
            .append("userEmailField", _userEmailField)
            .append("userOtherEmailsField", _userOtherEmailsField)
            .append("userNameSearch", _userNameSearch)
            .append("groupNameField", _groupNameField)
            .append("groupSearch", _groupSearch)
            .append("groupMemberField", _groupMemberField)
            .append("cardIdField", _cardIdField)
            .append("secondCardIdField", _secondCardIdField)
            .append("officeField", _officeField)
            .append("departmentField", _departmentField)
            .append("posixGroups", _posixGroups)
            .append("maxBatchSize", _maxBatchSize)
            .append("followReferrals", _followReferrals)
            .append("aliasDereference", _dereferenceAliases)
            .append("poolConnections", _poolConnections)
            .append("authenticateDuplicateUsers", _authenticateDuplicateUsers)
            .toString();
    }
}
