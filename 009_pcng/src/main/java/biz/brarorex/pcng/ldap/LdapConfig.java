/*
 * Holds the settings used to reach one LDAP server and to map its attributes and search filters.
 * The constructor applies the standard unix preset, and setupSchemaDefaults picks a preset by
 * schema type. The Novell and Active Directory presets first run the unix preset and then override
 * part of it, so anything they leave alone keeps the unix value. The user and group search filters
 * may be left blank; their getters then build a filter from the matching field name and store it,
 * and they reject a configured filter that lacks the {0} placeholder. setBaseDN keeps a parsed
 * copy of the DN beside the raw string.
 */
package biz.brarorex.pcng.ldap;

import biz.brarorex.pcng.service.impl.ServiceException;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.ObjectUtils;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.ldap.LdapName;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class encapsulates the configuration data needed to connect and query a specific LDAP server.
 */
public class LdapConfig {

  private static final Log logger = LogFactory.getLog(LdapConfig.class);

  // Connection
  private String _ldapHost = "localhost";
  /**
   * Starts at -1 and getLdapPort returns it unchanged; no default port is chosen in this class.
   */
  private int _ldapPort = -1;
  private boolean _useSSL = false;
  private int _maxBatchSize = 500;
  private boolean _followReferrals = false;
  private boolean _poolConnections = true;

  /**
   * If the account exists in multiple directories, should we try to authenticate against each.
   */
  private boolean _authenticateDuplicateUsers = true;

  /**
   * Alias dereferencing setting; null if not configured.
   */
  private String _dereferenceAliases = null;

  /**
   * Starts empty while _parsedBaseDN starts null; the two only match once setBaseDN has run.
   */
  private String _baseDN = "";
  private LdapName _parsedBaseDN;
  private String _adminDN;
  private String _adminPassword;

  // Fields
  private String _userNameField;
  private String _userFullNameField;
  private String _userEmailField;
  private String _userNameSearch;

  /**
   * The card id, office and department setters trim their input and turn blank input into null, so
   * these fields are either null or non-blank text; no preset ever sets the card id field.
   */
  private String _cardIdField;
  private String _officeField;
  private String _departmentField;

  private String _groupNameField;
  private String _groupMemberField;
  private String _groupSearch;

  private boolean _posixGroups = true;

  public LdapConfig() {
    setupSchemaDefaults(LdapSchemaType.STANDARD_UNIX);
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

  /**
   * The raw string is stored even when parsing fails, so getBaseDN and getParsedBaseDN can
   * disagree: an unparseable DN leaves the parsed value null after the error is logged.
   */
  public void setBaseDN(String baseDN) {
    _baseDN = baseDN;
    try {
      _parsedBaseDN = new LdapName(baseDN);
    } catch (InvalidNameException e) {
      logger.error("Error parsing base DN. " + e.getMessage(), e);
      _parsedBaseDN = null;
    }
  }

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

  /**
   * Builds the default filter lazily, e.g. member field memberUid gives (memberUid={0}), and
   * stores it. A later change to the member field therefore has no effect until the search is
   * reset to null or a preset runs.
   */
  public String getGroupSearch() {
    if (StringUtils.isBlank(_groupSearch)) {
      _groupSearch = "(" + _groupMemberField + "={0})";
    } else if (!_groupSearch.contains("{0}")) {
      // A non-blank filter without {0}, such as (objectClass=group), stays stored as it is and
      // throws on every call.
      throw new ApplicationException(
          "Advanced LDAP configuration 'group-search' is missing group name replacement '{0}'. Current setting: '"
              + _groupSearch + "'. Please see documentation and review the configuration.");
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

  public String getUserEmailField() {
    return _userEmailField;
  }

  public void setUserEmailField(String userEmailField) {
    _userEmailField = userEmailField;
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

  /**
   * @return the _userNameSearch
   */
  public String getUserNameSearch() {
    // Same scheme as getGroupSearch: with user name field uid and no filter set, this returns
    // (uid={0}) and keeps it.
    if (StringUtils.isBlank(_userNameSearch)) {
      _userNameSearch = "(" + _userNameField + "={0})";
    } else if (!_userNameSearch.contains("{0}")) {
      throw new ApplicationException(
          "Advanced LDAP configuration 'user-name-search' is missing username replacement '{0}'. Current setting: '"
              + _userNameSearch + "'. Please see documentation and review the configuration.");
    }
    return _userNameSearch;
  }

  /**
   * @param userNameSearch the _userNameSearch to set
   */
  public void setUserNameSearch(String userNameSearch) {
    _userNameSearch = userNameSearch;
  }

  public String getCardIdField() {
    return _cardIdField;
  }

  public void setCardIdField(String cardIdField) {
    _cardIdField = StringUtils.trimToNull(cardIdField);
  }

  public String getUserOfficeField() {
    return _officeField;
  }

  public void setUserOfficeField(String officeField) {
    _officeField = StringUtils.trimToNull(officeField);
  }

  public String getUserDepartmentField() {
    return _departmentField;
  }

  public void setUserDepartmentField(String departmentField) {
    _departmentField = StringUtils.trimToNull(departmentField);
  }

  public boolean isUseSSL() {
    return _useSSL;
  }

  public void setUseSSL(boolean useSSL) {
    _useSSL = useSSL;
  }

  public String getDereferenceAliases() {
    return _dereferenceAliases;
  }

  public void setDereferenceAliases(String dereferenceAliases) {
    _dereferenceAliases = dereferenceAliases;
  }

  /**
   * Types are compared by reference, so only the shared constants match; null or any other
   * instance, even one built with the same name, ends in ServiceException.
   */
  public void setupSchemaDefaults(LdapSchemaType schemaType) {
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
   * Resets both search filters to null so the getters rebuild them from the new field names. The
   * office and card id fields are not touched here, so a value left by an earlier preset remains.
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
  }

  /**
   * Running the unix preset first supplies the values kept unchanged here, such as group name
   * field cn and email field mail.
   */
  public void setupNovellDefaults() {
    setupStandardUnixDefaults();

    setUserNameField("cn");
    setUserOfficeField("l");
    setUserDepartmentField("OU");
    setUserFullNameField("fullName");

    setGroupMemberField("member");
    setGroupSearch("(&(member={0})(objectClass=groupOfNames))");

    setUserNameSearch("(&(cn={0})(objectClass=person))");
    setPosixGroups(false);
  }

  /**
   * Like the Novell preset, this builds on the unix one and keeps email field mail, then replaces
   * the user and group fields and gives both searches explicit filters.
   */
  public void setupActiveDirectoryDefaults() {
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
  }

  /**
   * Reads the raw fields rather than the getters, so under the unix preset the search filters show
   * null until a getter has built them; the admin password is not included.
   */
  @Override
  public String toString() {
    return ObjectUtils.createToStringBuilder(this).append("host", _ldapHost).append("port", _ldapPort)
        .append("useSSL", _useSSL).append("baseDN", _baseDN).append("parsedBaseDN", _parsedBaseDN)
        .append("adminDN", _adminDN).append("userNameField", _userNameField)
        .append("userNameSearch", _userNameSearch).append("userFullNameField", _userFullNameField)
        .append("userEmailField", _userEmailField).append("userNameSearch", _userNameSearch)
        .append("groupNameField", _groupNameField).append("groupSearch", _groupSearch)
        .append("groupMemberField", _groupMemberField).append("cardIdField", _cardIdField)
        .append("officeField", _officeField).append("departmentField", _departmentField)
        .append("posixGroups", _posixGroups).append("maxBatchSize", _maxBatchSize)
        .append("followReferrals", _followReferrals).append("aliasDereference", _dereferenceAliases)
        .append("poolConnections", _poolConnections)
        .append("authenticateDuplicateUsers", _authenticateDuplicateUsers).toString();
  }

  /**
   * Defaults to 500; nothing in this class checks the value that is set.
   */
  public int getMaxBatchSize() {
    return _maxBatchSize;
  }

  public void setMaxBatchSize(int maxBatchSize) {
    _maxBatchSize = maxBatchSize;
  }
}
