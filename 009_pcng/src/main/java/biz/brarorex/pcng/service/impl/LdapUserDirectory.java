/*
 * Serves user, group and login lookups from an LDAP directory, passing the LdapConfig given at
 * construction to LdapUtils for each call. Group name lists and membership checks are built on
 * getGroupMembers, so each of them costs one full group query. Naming failures are logged, then
 * rethrown as ServiceException with a message fit for display. getUserDetails instead logs a
 * warning and returns null.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.ldap.LdapConfig;
import biz.brarorex.pcng.ldap.LdapUtils;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserDirectory;
import biz.brarorex.pcng.util.StringDataUtils;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LdapUserDirectory implements UserDirectory {

  private static final Log logger = LogFactory.getLog(LdapUserDirectory.class);
  private final LdapConfig _ldapConfig;

  public LdapUserDirectory(final LdapConfig ldapConfig) {
    this._ldapConfig = ldapConfig;
  }

  @Override
  public List<BasicUserDetails> getAllUsers() {
    try {
      return LdapUtils.getUsers(getLdapConfig());
    } catch (NamingException ne) {
      logger.error("Error getting LDAP users. " + ne.getMessage(), ne);
      throw convertNamingException(ne);
    }
  }

  @Override
  public BasicUserDetails getUserDetails(final String externalUserName) {
    try {
      return LdapUtils.getUsersDetails(getLdapConfig(), externalUserName);
    } catch (Exception e) {
      if (logger.isWarnEnabled()) {
        logger.warn("Unable to retrieve user details for user: " + externalUserName + ". Error: " + e.getMessage(), e);
      }
    }

    // Reached only when the lookup threw.
    return null;
  }

  @Override
  public List<String> getAllGroupNames() {

    try {
      return LdapUtils.getGroupNames(getLdapConfig());
    } catch (NamingException ne) {
      logger.error("Error getting LDAP groups. " + ne.getMessage(), ne);
      throw convertNamingException(ne);
    }
  }

  @Override
  public List<String> getGroupMemberUserNames(String groupName) {
    final List<BasicUserDetails> members = getGroupMembers(groupName);
    // Sized to the member count, so adding every name needs no regrowth.
    final List<String> membersUserNames = new ArrayList<String>(members.size());

    for (BasicUserDetails member : members) {
      membersUserNames.add(member.getExternalUserName());
    }
    return membersUserNames;
  }

  @Override
  public List<BasicUserDetails> getGroupMembers(String groupName) {
    try {
      return LdapUtils.getGroupMembers(getLdapConfig(), groupName);
    } catch (NamingException ne) {
      logger.error("Error getting LDAP groups members for group " + groupName + ". " + ne.getMessage(), ne);
      throw convertNamingException(ne);
    }
  }

  @Override
  public boolean isUserInGroup(String externalUserName, String groupName) {
    // Fetches the whole group from LDAP on every call and scans it linearly.
    final List<BasicUserDetails> members = getGroupMembers(groupName);
    for (BasicUserDetails member : members) {
      // Case-insensitive match, so "JSmith" matches a member "jsmith"; two null names also count
      // as equal.
      if (StringUtils.equalsIgnoreCase(member.getExternalUserName(), externalUserName)) {
        return true;
      }
    }
    return false;
  }

  public LdapConfig getLdapConfig() {
    return _ldapConfig;
  }

  /**
   * Turns a NamingException into a ServiceException whose message can be shown to users. The
   * original exception is kept as the cause for logging.
   */
  private static ServiceException convertNamingException(NamingException ne) {
    String message = ne.getMessage();
    final Throwable rootCause = ne.getRootCause();

    // we want to display a more user friendly message about connectivity issues
    if (rootCause != null && (rootCause instanceof ConnectException || rootCause instanceof UnknownHostException)
        && StringUtils.isNotBlank(rootCause.getMessage())) {
      // Replaced only for a connect or unknown-host root cause that has a non-blank message;
      // otherwise the NamingException's own message stands.
      message = rootCause.getMessage();
    }

    // we are displaying the message in the front end and the passwords may end up in the error message
    // e.g. simple bind failed: <host>:389,bla,bla,bla/wrongpassword : simple bind failed
    message = StringDataUtils.sanitiseString(message);
    return new ServiceException(message, ne);
  }

  @Override
  public boolean isUserSourceValid(OptionsUserSourceType userSource) {
    // Accepts every source type without checking it.
    return true;
  }

  @Override
  public UserAuthenticationResponse authenticateUser(String networkUserName, String password) {
    final LdapUtils.AuthResponse authResponse = LdapUtils.authenticateUserName(this.getLdapConfig(), networkUserName, password);
    if (authResponse.isAuthenticated()) {
      // Reports the user name that LdapUtils resolved, not the networkUserName passed in.
      return UserAuthenticationResponse.success(authResponse.getActualUserName());
    }
    // Carries the error from LdapUtils through to the failed response.
    return UserAuthenticationResponse.fail(authResponse.getError());
  }
}
