/*
 * Serves user and group lookups and password checks from an LDAP directory by passing each query
 * to LdapUtils with the LdapConfig given at construction. Group names go out in qualified form
 * through the config and are turned back into unqualified names before each group query. A name
 * the config cannot unqualify yields an empty member list or false. Listing and group calls turn a
 * NamingException into a ServiceException with a sanitised message, while the two single-user
 * lookups log any failure and return null. Authentication may set a new base DN on the shared
 * config before it checks the password.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDir;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.ldap.LdapConfig;
import biz.brarorex.pcng.ldap.LdapUtils;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserDirectory;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.StringDataUtils;

import com.papercut.server.lang.service.ServiceException;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A user directory implementation that gets it's directory information from LDAP. 
 *
 */
public class LdapUserDirectory implements UserDirectory
{
    private static final Logger logger = LoggerFactory.getLogger(LdapUserDirectory.class);

    /**
     * Kept for the life of the directory and returned as is by getLdapConfig; authenticateUser may
     * change its base DN.
     */
    private final LdapConfig _ldapConfig;
    /**
     * Read only in authenticateUser, for the flag that allows usernames carrying their own domain.
     */
    private final ConfigManager configManager;

    public LdapUserDirectory(final LdapConfig ldapConfig, ConfigManager configManager) {
        logger.debug("Configuring LDAP User directory with config: {}", ldapConfig);
        this._ldapConfig = ldapConfig;
        this.configManager = configManager;
    }

    @Override
    public List<BasicUserDetailsFromDir> getAllUsers()
    {
        try
        {
            // A NamingException is logged and rethrown as a ServiceException through
            // convertNamingException, not returned as an empty list.
            return LdapUtils.getUsers(getLdapConfig());
        }
        catch (NamingException ne)
        {
            logger.error("Error getting LDAP users. {}", ne.getMessage(), ne);
            throw convertNamingException(ne);
        }
    }

    @Override
    public BasicUserDetailsFromDir getUserDetails(String externalUserName)
    {
        try
        {
            // Unlike the list methods, every exception is caught here, not only NamingException,
            // so any lookup failure reaches the caller as null instead of an exception.
            return LdapUtils.getUsersDetails(getLdapConfig(), externalUserName);
        }
        catch (Exception e)
        {
            // caught exception, gracefully continue
            logger.warn("Unable to retrieve user details for user: {}. Error: {}", externalUserName,
                    e.getMessage(), e);
        }
        return null;
    }

    @Override
    @Nullable
    public BasicUserDetailsFromDir getUserDetailsByEmail(String externalUserName) {
        try {
            // Same lookup as getUserDetails but with the extra true argument to LdapUtils;
            // failures are also logged and turned into null.
            return LdapUtils.getUsersDetails(getLdapConfig(), externalUserName, true);
        } catch (Exception e) {
            // caught exception, gracefully continue
            logger.warn("Unable to retrieve user details for user: {}. Error: {}", externalUserName,
                    e.getMessage(), e);
        }
        return null;
    }

    @Override
    public List<String> getAllGroupNames()
    {
        try
        {
            // Raw directory group names are passed through getQualifiedGroupName, and
            // getGroupMembers and isUserInGroup unqualify the name they receive before they query.
            return LdapUtils.getGroupNames(getLdapConfig()).stream().map(_ldapConfig::getQualifiedGroupName).collect(Collectors.toList());
        }
        catch (NamingException ne)
        {
            logger.error("Error getting LDAP groups. {}", ne.getMessage(), ne);
            throw convertNamingException(ne);
        }
    }

    @Override
    public List<String> getGroupMemberUserNames(String groupName)
    {
        List<BasicUserDetailsFromDir> members = getGroupMembers(groupName);
        // Names keep the order getGroupMembers returns, and a group the config cannot unqualify
        // gives an empty list here too.
        return members.stream().map(BasicUserDetails::getExternalUserName).collect(Collectors.toList());
    }

    @Override
    public List<BasicUserDetailsFromDir> getGroupMembers(String groupName)
    {
        try
        {
            // An empty Optional means the config cannot map the name back to a directory group, so
            // no query is made and an empty list is returned.
            Optional<String> unqualifiedGroupName = getLdapConfig().getUnqualifiedGroupName(groupName);
            if (unqualifiedGroupName.isPresent()) {
                return LdapUtils.getGroupMembers(getLdapConfig(), unqualifiedGroupName.get());
            } else {
                return Collections.emptyList();
            }
        }
        catch (NamingException ne)
        {
            logger.error("Error getting LDAP groups members for group {}. {}", groupName, ne.getMessage(), ne);
            throw convertNamingException(ne);
        }
    }

    @Override
    public boolean isUserInGroup(String externalUserName, String groupName) {
        try {
            Optional<String> unqualifiedGroupName = getLdapConfig().getUnqualifiedGroupName(groupName);
            // An unmappable group name counts as "not a member" and does not raise an error.
            if (!unqualifiedGroupName.isPresent()) {
                return false;
            }
            return LdapUtils.isUserInGroup(getLdapConfig(), externalUserName, unqualifiedGroupName.get());
        } catch (NamingException e) {
            logger.error("Error checking if user {} is member of group {} {}.", externalUserName, groupName, e.getMessage(), e);
            throw convertNamingException(e);
        }
    }

    /**
     * Returns the field itself, so a change made through it, such as the base DN set in
     * authenticateUser, is seen by every method here.
     */
    public LdapConfig getLdapConfig()
    {
        return _ldapConfig;
    }

    /**
     * Will convert the NamingException into a more presentable exception.
     *
     * @param ne NamingException as thrown from ldap
     * @return ServiceException wrapper of the exception.
     */
    private static ServiceException convertNamingException(NamingException ne)
    {
        String message = ne.getMessage();
        Throwable rootCause = ne.getRootCause();
        // Uses the root cause's message only when the cause is a ConnectException or
        // UnknownHostException with non-blank text. For example, a refused connection surfaces the
        // network error text instead of the naming message. Otherwise the NamingException's own
        // message is kept.
        if ((rootCause != null) &&
                (rootCause instanceof ConnectException || rootCause instanceof UnknownHostException) &&
                StringUtils.isNotBlank(rootCause.getMessage()))
        {
            message = rootCause.getMessage();
        }
        // The chosen message is passed through sanitiseString before it is wrapped, and the
        // NamingException stays attached as the cause.
        message = StringDataUtils.sanitiseString(message);
        return new ServiceException(message, ne);
    }

    @Override
    public boolean isUserSourceValid(OptionsUserSourceType userSource) {
        // Accepts every user source type without checking it.
        return true;
    }

    @Override
    public UserAuthenticationResponse authenticateUser(String networkUserName, String password) {
        // This is the directory's own config object, not a copy, so setBaseDN below also affects
        // later calls on this directory.
        LdapConfig ldapConfig = getLdapConfig();

        // For gsuite, a user may log in with an email address from a different domain.
        // In that case point the base DN at the domain taken from the username.
        if (configManager.getBoolean("user-source.gsuite.username-with-domain")
            && UserUtils.isUserInUpnFormat(networkUserName)) {
            // The search base becomes the DN built from the domain part of the username. The
            // username is then stripped of its domain, so the check below uses the bare name
            // against that base.
            String baseDN = LdapUtils
                .convertDnsNameToLdapDn(NetworkUtils.getDomainOfUsername(networkUserName));
            ldapConfig.setBaseDN(baseDN);
            networkUserName = NetworkUtils.stripDomainOffUsername(networkUserName);
        }
        // On success the actual user name that LdapUtils reports is returned instead of the name
        // passed in. On failure its error is passed on.
        LdapUtils.AuthResponse authResponse =  LdapUtils.authenticateUserName(ldapConfig, networkUserName, password);
        if (authResponse.isAuthenticated()) {
            return UserAuthenticationResponse.success(authResponse.getActualUserName());
        }
        return UserAuthenticationResponse.fail(authResponse.getError());
    }

    @Override
    public String toString()
    {
        return "LdapUserDirectory[" + _ldapConfig + "]";
    }
}
