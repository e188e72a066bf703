/*
 * Provides JNDI LDAP access for looking up users and groups, listing them and checking passwords
 * against a directory described by an LdapConfig. Each directory operation opens its own
 * LdapContext through createLDAPContext and closes it when done. That context's provider URL is
 * rooted at the base DN, so searches use the empty name and entry reads use DNs made relative by
 * getParsedDNWithoutBase. Bulk listings run through doSearch, which pages with a server control
 * when the root entry advertises it, while getGroupMembers reads large member attributes in
 * ranges. Entries become BasicUserDetailsFromDir objects through populateUserFromAttribs.
 */
package biz.brarorex.pcng.ldap;

import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDir;
import biz.brarorex.pcng.domain.UserSourceType;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.util.TrustAllSSLSocketFactory;

import com.google.common.base.MoreObjects;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members and keeps no state between calls beyond the logger and constants, so
 * callers share nothing except the configuration they pass in.
 */
public final class LdapUtils
{
    private static final Logger logger = LoggerFactory.getLogger(LdapUtils.class);

    // Paged result sets control ID.
    private static final String CONTROL_ID_PAGED_RESULT_SETS = "1.2.840.113556.1.4.319";
    // This allows us to retrieve multi-valued lists in batches, e.g. member > Range=0-999 field
    private static final String CONTROL_ID_RANGED_FIELDS = "1.2.840.113556.1.4.802";

    /**
     * Read timeout for single-entry lookups and authentication binds: ten seconds, handed to the
     * provider in milliseconds.
     */
    private static final long SHORT_TIMEOUT_MILLIS = 10000L;
    /**
     * Fifteen-minute read timeout for whole-directory listings and group scans, which can stream
     * many result pages over one connection.
     */
    private static final long LONG_TIMEOUT_MILLIS = 15 * 60 * 1000L;

    private LdapUtils()
    {
    }

    /**
     * Binds as the configured admin DN. Because the pooling flag passed here is true, pooling then
     * depends only on config.isPoolConnections().
     */
    private static LdapContext createLDAPContextShortTimeout(final LdapConfig config) throws NamingException
    {
        return createLDAPContext(config,
                config.getAdminDN(),
                config.getAdminPassword(),
                config.isPoolConnections(),
                SHORT_TIMEOUT_MILLIS);
    }

    /**
     * Used by the bulk operations. These contexts are never pooled whatever the configuration
     * says, since createLDAPContext pools only when both flags are true.
     */
    private static LdapContext createLDAPContextLongTimeout(final LdapConfig config) throws NamingException
    {
        return createLDAPContext(config,
                config.getAdminDN(),
                config.getAdminPassword(),
                false, // Don't pool longer connections
                LONG_TIMEOUT_MILLIS);
    }

    /**
     * Builds the JNDI environment and connects, returning a context rooted at the base DN that the
     * caller owns and must close. A blank bindDN gives authentication "none", unless SASL is on,
     * in which case the EXTERNAL mechanism set earlier stays.
     */
    private static LdapContext createLDAPContext(final LdapConfig config,
                                                @Nullable final String bindDN,
                                                @Nullable final String bindPassword,
                                                final boolean poolConnections,
                                                final long ldapReadTimeoutMillis)
            throws NamingException
    {
        final Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // Putting the base DN in the URL makes the empty name used by every search mean the base
        // DN. It is also why absolute DNs read back must be made relative with
        // getParsedDNWithoutBase.
        env.put(Context.PROVIDER_URL, getProviderURLWithBase(config));

        if (config.isUseSSL())
        {
            if (config.isSkipCertCheck())
            {
                env.put("java.naming.ldap.factory.socket", TrustAllSSLSocketFactory.class.getName());
            }
            // This is set after the skip-check factory, so a configured socket factory replaces
            // the trust-all one when both are set.
            if (config.getSslSocketFactory() != null)
            {
                env.put("java.naming.ldap.factory.socket", config.getSslSocketFactory().getName());
            }
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        if (config.isUseSASL())
        {
            env.put(Context.SECURITY_AUTHENTICATION, "EXTERNAL");
        }

        // A bind DN switches authentication to simple, overriding EXTERNAL if SASL was also
        // enabled. Without a password, the simple bind carries no credentials.
        if (StringUtils.isNotBlank(bindDN))
        {
            env.put(Context.SECURITY_PRINCIPAL, bindDN);
            if (StringUtils.isNotBlank(bindPassword))
            {
                env.put(Context.SECURITY_CREDENTIALS, bindPassword);
            }
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
        }
        else if (!config.isUseSASL())
        {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        }

        // Pooling needs both the config flag and the caller's flag. The long-timeout contexts and
        // the per-user authentication contexts pass false.
        if (config.isPoolConnections() && poolConnections)
        {
            env.put("com.sun.jndi.ldap.connect.pool", "true");
        }

        if (config.isFollowReferrals())
        {
            env.put(Context.REFERRAL, "follow");
        }

        if (StringUtils.isNotBlank(config.getDereferenceAliases()))
        {
            env.put("java.naming.ldap.derefAliases", config.getDereferenceAliases());
        }

        // Zero or a negative value adds no read-timeout property at all.
        if (ldapReadTimeoutMillis > 0)
        {
            env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(ldapReadTimeoutMillis));
        }

        // The provider connects and binds while constructing the context, so bad credentials
        // surface here as a NamingException; authenticateUserDN depends on that.
        return new InitialLdapContext(env, null);
    }

    /**
     * Username lookup that uses its own short-lived admin context. The four-argument overload does
     * the actual search.
     */
    private static String[] findUserDNs(final LdapConfig config, final String userName) throws NamingException {
        return findUserDNs(config, userName, false);
    }

    /**
     * Opens and closes a short-timeout admin context around the search, so each call costs one
     * connection and one bind.
     */
    private static String[] findUserDNs(final LdapConfig config, final String userName, boolean isEmail)
            throws NamingException
    {
        LdapContext ctx = null;
        try
        {
            ctx = createLDAPContextShortTimeout(config);
            return findUserDNs(ctx, config, userName, isEmail);
        }
        finally
        {
            closeQuietly(ctx);
        }
    }

    /**
     * Username lookup on a context the caller already owns. getGroupMembers and
     * authenticateUserName use it to avoid opening another connection.
     */
    private static String[] findUserDNs(final LdapContext ctx,
                                        final LdapConfig config,
                                        final String userName)
            throws NamingException {
        return findUserDNs(ctx, config, userName, false);
    }

    /**
     * Returns the distinct DNs of entries that match the username or email filter, searched over
     * the whole subtree under the base DN. An empty array means no match; several DNs mean the
     * filter is ambiguous, which authenticateUserName handles separately. Only the username
     * attribute is requested, because just the entry names are used.
     */
    private static String[] findUserDNs(final LdapContext ctx,
                                        final LdapConfig config,
                                        final String userName,
                                        boolean isEmail) throws NamingException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("findUserDNs - Username: {} Search: {}. BaseDN: {}", userName, config.getUserNameSearch(), config.getBaseDN());
        }
        // A filter without the placeholder still runs. The typed name is then ignored, and every
        // entry the filter matches is returned.
        if (!config.getUserNameSearch().contains("{0}"))
        {
            logger.warn("Username search configuration does not contain '{0}' replacement. Search: {}. Please check your LDAP configuration.",
                    config.getUserNameSearch());
        }
        NamingEnumeration<SearchResult> result = null;
        try
        {
            // The set drops repeated DNs. Its iteration order, not the server's result order,
            // decides which DN callers later take as the first one.
            final Set<String> results = new HashSet<>();

            final SearchControls searchCtls = new SearchControls();
            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchCtls.setReturningAttributes(new String[] {config.getUserNameField()});
            if (isEmail) {
                // userName is passed as a filter argument, so JNDI escapes it when substituting
                // {0}. For example, an input containing ( or * matches literally instead of
                // changing the filter.
                result = ctx.search("", config.getEmailSearch(), new String[] {userName}, searchCtls);
            } else {
                result = ctx.search("", config.getUserNameSearch(), new String[] {userName}, searchCtls);
            }
            while (result.hasMoreElements())
            {
                final SearchResult element = result.next();
                final String userDN = getUserDN(config, element);
                // Entries whose DN neither method in getUserDN could resolve are skipped.
                if (StringUtils.isNotBlank(userDN))
                {
                    logger.debug("Found user DN: {}", userDN);
                    results.add(userDN);
                }
            }
            if (results.isEmpty())
            {
                logger.debug("user not found: {}", userName);
            }
            else if (results.size() > 1)
            {
                logger.debug("Found multiple matches for user '{}' in LDAP directory.", userName);
            }

            return results.toArray(new String[0]);
        }
        finally
        {
            closeQuietly(result);
        }
    }

    @Nullable
    private static String getUserDN(final LdapConfig config, final SearchResult element)
    {
        String userDN = null;
        try
        {
            userDN = element.getNameInNamespace();
        }
        catch (Exception e)
        {
            logger.warn("Unable get full DN using getNameInNamespace(). {}", e.getMessage(), e);
        }

        if (StringUtils.isBlank(userDN))
        {
            try
            {
                // Fall back to the relative name and append the base DN
                userDN = element.getName();
                if (StringUtils.isNotBlank(config.getBaseDN()))
                {
                    userDN += "," + config.getBaseDN();
                }
            }
            catch (Exception e)
            {
                logger.warn("Unable to get DN from getName(). {}", e.getMessage(), e);
            }
        }
        return userDN;
    }

    /**
     * Converts a FQDN to an LDAP DN. E.g. domain1.domain2.com converts to:
     * dc=domain1,dc=domain2,dc=com.
     *
     * @param dnsName The DNS domain name, e.g. domain1.domain2.com
     */
    public static String convertDnsNameToLdapDn(final String dnsName) {
        // Each label is trimmed, but empty labels are kept. So "a..com" gives "dc=a,dc=,dc=com",
        // and an empty input gives "dc=".
        return Arrays.stream(dnsName.split("\\."))
                .map(String::trim)
                .map(s -> "dc=" + s)
                .collect(Collectors.joining(","));
    }

    /**
     * Get all users in the LDAP directory.
     *
     * @param config The LDAP search configuration.
     * @return List of all users in the LDAP directory.
     * @throws NamingException the naming exception
     */
    public static List<BasicUserDetailsFromDir> getUsers(final LdapConfig config) throws NamingException {
        // Tracks usernames already added. The first entry seen for a username wins, and later ones
        // are only counted as duplicates.
        final HashSet<String> existingUsernames = new HashSet<>();
        final List<BasicUserDetailsFromDir> users = new ArrayList<>();

        LdapContext ctx = null;
        try {
            // A full listing can run over many pages, hence the long-timeout, unpooled context.
            ctx = createLDAPContextLongTimeout(config);

            final SearchControls searchCtls = new SearchControls();
            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            String[] fieldsToReturn = getUserAttributesToRetrieve(config);
            searchCtls.setReturningAttributes(fieldsToReturn);

            // Substitutes * for {0}, turning the username filter into a presence match. For
            // example, "(&(objectClass=user)(uid={0}))" becomes "(&(objectClass=user)(uid=*))".
            final String search = MessageFormat.format(config.getUserNameSearch(), "*");
            if (logger.isDebugEnabled()) {
                logger.debug("Getting all users with search: {} Fields: {}", search, Arrays.toString(fieldsToReturn));
            }
            // An anonymous class is used rather than a lambda because the handler keeps its own
            // duplicate counter across calls. The count argument is the running total across all
            // pages.
            doSearch(ctx, config, search, null, searchCtls, config.getMaxBatchSize(), new ResultHandler() {
                private int _duplicateCount;

                @Override
                public void handleResult(final SearchResult result, final int count) throws NamingException {
                    final Attributes attrs = result.getAttributes();
                    String userDN = null;
                    try {
                        // A failure here leaves userDN null. That only affects multi-valued
                        // username resolution and UPN building in determineUserName; for the UPN
                        // case it makes the entry be skipped.
                        userDN = result.getNameInNamespace();
                    } catch (Exception e) {
                        logger.debug("Unable to determine the user DN.", e);
                    }
                    BasicUserDetailsFromDir u = populateUserFromAttribs(config, userDN, attrs);
                    // A null user means the entry had no usable username; it is dropped without
                    // being counted as a duplicate.
                    if (u != null) {
                        if (existingUsernames.contains(u.getUserName())) {
                            _duplicateCount++;
                        } else {
                            users.add(u);
                            existingUsernames.add(u.getUserName());
                        }
                    }

                    // Logs progress on every 250th result, counting all results and not just
                    // unique users.
                    if (count % 250 == 0) {
                        logger.debug("getUsers progress. Unique users: {} Duplicates: {} Results: {}",
                                users.size(), _duplicateCount, count);
                    }
                }
            });
        } finally {
            closeQuietly(ctx);
        }
        logger.debug("User count: {}", existingUsernames.size());
        // Sorted by username with the shared comparator, so the returned order does not depend on
        // server paging.
        users.sort(UserUtils.buildBasicDetailsUserNameComparator());
        return users;
    }

    /**
     * Lists the attributes every user read needs: the three core fields always, then each optional
     * field only when it is configured, so no null attribute name is sent. getUsers, getUser and
     * getGroupMembers all pass this same list, which supplies every attribute
     * populateUserFromAttribs reads, including the fallback email.
     */
    private static String[] getUserAttributesToRetrieve(final LdapConfig config) {
        final List<String> fieldsToReturn = new ArrayList<>(10);
        fieldsToReturn.addAll(Arrays.asList(
                config.getUserNameField(),
                config.getUserFullNameField(),
                config.getUserEmailField()
        ));
        if (config.getCardIdField() != null) {
            fieldsToReturn.add(config.getCardIdField());
        }
        if (config.getSecondCardIdField() != null) {
            fieldsToReturn.add(config.getSecondCardIdField());
        }
        if (config.getUserOfficeField() != null) {
            fieldsToReturn.add(config.getUserOfficeField());
        }
        if (config.getUserDepartmentField() != null) {
            fieldsToReturn.add(config.getUserDepartmentField());
        }
        if (config.getUserOtherEmailsField() != null) {
            fieldsToReturn.add(config.getUserOtherEmailsField());
        }
        if (config.getSecondaryUserNameField() != null) {
            fieldsToReturn.add(config.getSecondaryUserNameField());
        }
        if (config.getHomeField() != null) {
            fieldsToReturn.add(config.getHomeField());
        }
        config.getUserPinField().ifPresent(fieldsToReturn::add);
        config.getFallbackEmailField().ifPresent(fieldsToReturn::add);
        return fieldsToReturn.toArray(new String[0]);
    }

    /**
     * Converts the LDAP user attributes into a user object.
     *
     * @param config the LDAP config
     * @param userDN the user DN or null if unavailable
     * @param attrs  LDAP attributes
     * @return BasicDetailsUser with LDAP attributes mapped
     * @throws NamingException the naming exception
     */
    @Nullable
    private static BasicUserDetailsFromDir populateUserFromAttribs(final LdapConfig config,
                                                                   @Nullable final String userDN,
                                                                   final Attributes attrs)
            throws NamingException
    {
        // The username attribute is mandatory. If it is missing or holds no values, the entry is
        // not treated as a user and null is returned.
        Attribute attr = attrs.get(config.getUserNameField());
        if (attr == null || attr.size() == 0) {
            return null;
        }

        // determineUserName may replace the first value, for example with the value matching the
        // DN or with an appended domain. A blank result also discards the entry.
        final String userName = determineUserName(config, attr, userDN);
        if (StringUtils.isBlank(userName)) {
            return null;
        }

        final BasicUserDetailsFromDir u = new BasicUserDetailsFromDir(userName, config.getUserSourceType());

        attr = attrs.get(config.getUserFullNameField());
        if (attr != null) {
            u.setFullName(getAttributeValue(attr));
        }

        // The fallback is consulted only when the primary email attribute is absent from the
        // entry, not when it is present but empty.
        attr = attrs.get(config.getUserEmailField());
        if (attr != null) {
            u.setEmail(getAttributeValue(attr));
        } else {
            attr = config.getFallbackEmailField().map(attrs::get).orElse(null);
            if (attr != null) {
                u.setEmail(getAttributeValue(attr));
            }
        }

        if (config.getCardIdField() != null) {
            attr = attrs.get(config.getCardIdField());
            if (attr != null) {
                // Several card values are joined into one string with a tab between each pair
                // before sanitising. For example, values "1234" and "5678" are stored as "1234", a
                // tab, then "5678".
                String cardNumber = getMultivaluedString(attr, '\t');
                u.setCardNumber(StringDataUtils.sanitiseString(cardNumber));
            }
        }
        if (config.getSecondCardIdField() != null) {
            attr = attrs.get(config.getSecondCardIdField());
            if (attr != null) {
                String secondCardNumber = getMultivaluedString(attr, '\t');
                u.setCardNumber2(StringDataUtils.sanitiseString(secondCardNumber));
            }
        }
        if (config.getUserOfficeField() != null) {
            attr = attrs.get(config.getUserOfficeField());
            if (attr != null) {
                u.setOffice(getAttributeValue(attr));
            }
        }
        if (config.getUserDepartmentField() != null) {
            attr = attrs.get(config.getUserDepartmentField());
            if (attr != null) {
                u.setDepartment(getAttributeValue(attr));
            }
        }
        if (config.getUserOtherEmailsField() != null) {
            attr = attrs.get(config.getUserOtherEmailsField());
            if (attr != null) {
                // Each value is added separately rather than joined; values that sanitise to null
                // are skipped.
                for (int i = 0; i < attr.size(); i++) {
                    final String email = StringDataUtils.sanitiseString((String) attr.get(i));
                    if (email != null) {
                        u.addOtherEmail(email);
                    }
                }
            }
        }
        if (config.getSecondaryUserNameField() != null) {
            attr = attrs.get(config.getSecondaryUserNameField());
            if (attr != null) {
                u.setSecondaryUserName(getAttributeValue(attr));
            }
        }
        if (config.getHomeField() != null) {
            attr = attrs.get(config.getHomeField());
            if (attr != null) {
                u.setHomeDirectory(getAttributeValue(attr));
            }
        }
        if (config.getUserPinField().isPresent()) {
            attr = attrs.get(config.getUserPinField().get());
            if (attr != null) {
                u.setUserPin(getAttributeValue(attr));
            }
        }
        return u;
    }

    /**
     * Returns only the attribute's first value, sanitised, or an empty string when the attribute
     * exists but holds no values.
     */
    private static String getAttributeValue(final Attribute attr) throws NamingException
    {
        try
        {
            return StringDataUtils.sanitiseString((String) attr.get());
        }
        catch (NoSuchElementException e)
        {
            return "";
        }
    }

    /**
     * Convert multivalued LDAP attribute value to a single value.
     *
     * @param attr      the attribute
     * @param separator the separator character
     * @return the converted multivalued LDAP attribute
     */
    private static String getMultivaluedString(final Attribute attr, final char separator) throws NamingException
    {
        String r;
        // With exactly one value, that value is returned as is. With none, the caught
        // NoSuchElementException yields an empty string.
        if (attr.size() > 1)
        {
            final StringBuilder sb = new StringBuilder();
            final NamingEnumeration<?> e = attr.getAll();
            while (e.hasMoreElements())
            {
                if (sb.length() > 0)
                {
                    sb.append(separator);
                }
                // Values are appended in the attribute's enumeration order, using their string
                // form.
                sb.append(e.nextElement());
            }
            r = sb.toString();
        }
        else
        {
            try
            {
                r = (String) attr.get();
            }
            catch (NoSuchElementException e)
            {
                logger.debug("Unable to get attribute value as: {}", e.getMessage());
                r = "";
            }
        }
        return r;
    }

    /**
     * Determines the username from the username attribute. When the attribute has several values and the
     * username field may hold more than one value (uid or cn), the value matching the leftmost RDN of the
     * user DN is used. For G Suite LDAP with UPN enabled, the domain taken from the user DN is appended.
     *
     * @param config       the LDAP config
     * @param userNameAttr the username attribute (e.g. sAMAccountName)
     * @param userDN       the full LDAP user DN
     * @return the real username
     * @throws NamingException the naming exception
     */
    @Nullable
    private static String determineUserName(final LdapConfig config,
                                            final Attribute userNameAttr,
                                            @Nullable final String userDN)
            throws NamingException
    {
        // The first value is the default. It stands when the attribute is single-valued, when the
        // field is not uid or cn, when the DN is missing, or when no value matches the DN.
        String userName = StringDataUtils.sanitiseString((String) userNameAttr.get());
        try {

            if (userNameAttr.size() > 1) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Multi-valued username detected: {}", userNameAttr);
                }

                if (usersCanHaveMultipleUsernames(config) && StringUtils.isNotBlank(userDN)) {

                    logger.debug("Try determining the real username for the DN: {}", userDN);

                    // Any parse or lookup failure below is caught at the end of the method and
                    // leaves the first value in place.
                    final Name parsedUserDN = new LdapName(userDN);

                    String userNameInDN = null;
                    // LdapName indexes RDNs from the right, so the suffix starting at size-1 is
                    // just the leftmost RDN. For example, "uid=jsmith,ou=People,dc=ex,dc=com"
                    // gives "uid=jsmith", which is split into "uid" and "jsmith".
                    final Name firstPart = parsedUserDN.getSuffix(parsedUserDN.size() - 1);
                    // The RDN is lowercased before splitting, and the values are then compared
                    // ignoring case.
                    final String[] split = firstPart.toString().toLowerCase().split("=");
                    if (config.getUserNameField().equalsIgnoreCase(split[0])) {
                        userNameInDN = StringUtils.trimToEmpty(split[1]);
                    }

                    if (StringUtils.isNotBlank(userNameInDN)) {
                        final Enumeration<?> e = userNameAttr.getAll();
                        while (e.hasMoreElements()) {
                            final String name = (String) e.nextElement();
                            // The chosen value keeps the casing stored in the attribute. For
                            // example, values "John" and "JSmith" with the RDN uid=jsmith yield
                            // "JSmith".
                            if (userNameInDN.equalsIgnoreCase(name)) {
                                logger.debug("Found real username: {}", name);
                                userName = StringDataUtils.sanitiseString(name);
                                break;
                            }
                        }
                    }

                }

            }

        } catch (Exception e) {
            logger.debug("Unable to determine actual username.", e);
        }

        // For the G_SUITE_LDAP source type with UPN usernames, the domain taken from the DN is
        // appended. A null result makes populateUserFromAttribs drop the entry.
        if (config.getUserSourceType() == UserSourceType.G_SUITE_LDAP && config.isUpnEnabledForUsername()) {
            return getUpnUsername(userName, userDN);
        }

        return userName;
    }

    @Nullable
    private static String getUpnUsername(@Nullable final String userName, @Nullable final String userDN) {
        String ldapDomain = getLdapDomain(userDN);
        if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(ldapDomain)) {
            return null;
        }
        return userName + '@' + ldapDomain;
    }

    @Nullable
    private static String getLdapDomain(@Nullable final String userDN) {
        try {
            if (StringUtils.isEmpty(userDN)) {
                return null;
            }
            final LdapName ldapName = new LdapName(userDN);
            final List<String> filteredDcValues = ldapName.getRdns().stream()
                    .filter(rdn -> "DC".equalsIgnoreCase(rdn.getType()))
                    .map(rdn -> String.valueOf(rdn.getValue()))
                    .collect(Collectors.toList());
            Collections.reverse(filteredDcValues);
            return String.join(".", filteredDcValues);
        } catch (Exception e) {
            logger.error("Failed to extract LDAP domain value.", e);
        }
        return null;
    }

    /**
     * Get individual user details from LDAP.
     *
     * @param config       the LDAP config
     * @param externalUserName Username/Email to lookup
     * @return BasicUserDetails or <code>null</code> if no user found
     * @throws NamingException the naming exception
     */
    @Nullable
    public static BasicUserDetailsFromDir getUsersDetails(final LdapConfig config, final String externalUserName)
            throws NamingException {
        // Uses the username filter rather than the email filter.
        return getUsersDetails(config, externalUserName, false);
    }

    /**
     * Get individual user details from LDAP.
     *
     * @param config       the LDAP config
     * @param externalUserName Username/Email to lookup
     * @param searchByEmail whether to look the user up by email
     * @return BasicUserDetails or <code>null</code> if no user found
     * @throws NamingException the naming exception
     */
    @Nullable
    public static BasicUserDetailsFromDir getUsersDetails(final LdapConfig config,
                                                          final String externalUserName,
                                                          final boolean searchByEmail)
            throws NamingException
    {
        LdapContext ctx = null;
        try
        {
            // Two connections are involved: this context reads the entry, while findUserDNs opens
            // and closes its own for the search. When several DNs match, only the first in the
            // returned array is read.
            ctx = createLDAPContextShortTimeout(config);
            final String[] userDNs = findUserDNs(config, externalUserName, searchByEmail);
            if (userDNs.length == 0)
            {
                return null;
            }
            return getUser(ctx, config, userDNs[0]);
        }
        finally
        {
            closeQuietly(ctx);
        }
    }

    /**
     * Gets group names from the LDAP directory.
     *
     * @param config the LDAP config
     * @return sorted list of group names.
     * @throws NamingException the naming exception
     */
    public static List<String> getGroupNames(final LdapConfig config) throws NamingException {
        // A set of exact strings, so names that differ only in case are both kept, even though the
        // final sort ignores case.
        final HashSet<String> groupNames = new HashSet<>();

        LdapContext ctx = null;
        try {
            ctx = createLDAPContextLongTimeout(config);

            final SearchControls searchCtls = new SearchControls();
            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            searchCtls.setReturningAttributes(new String[] {config.getGroupNameField()});

            // The group filter gets * for {0}, so it matches every group the filter allows.
            final String search = MessageFormat.format(config.getGroupSearch(), "*");
            logger.debug("Getting all group names with search: {}", search);
            doSearch(ctx, config, search, null, searchCtls, config.getMaxBatchSize(),
                    (result, count) -> {
                        final Attributes attrs = result.getAttributes();
                        final Attribute attr = attrs.get(config.getGroupNameField());
                        if (attr != null) {
                            // Only the first value of the name attribute is taken for each group.
                            groupNames.add(getAttributeValue(attr));
                        }
                    });
        } finally {
            closeQuietly(ctx);
        }
        logger.debug("Group count: {}", groupNames.size());

        final ArrayList<String> groupList = new ArrayList<>(groupNames);
        groupList.sort(String.CASE_INSENSITIVE_ORDER);
        return groupList;
    }

    /**
     * If the user is a member of the given group.
     *
     * @param config         the LDAP configuration
     * @param externalUserName the username
     * @param groupName      the group name to test
     * @return <code>true</code> if the user belongs to the given group
     * @throws NamingException the naming exception
     */
    public static boolean isUserInGroup(final LdapConfig config,
                                        final String externalUserName,
                                        final String groupName) throws NamingException
    {
        logger.debug("ldap schema type is {}", config.getSchemaType());
        // The ACTIVE_DIRECTORY schema type checks the user's memberOf values. Any other schema
        // loads every member of the group and compares external usernames ignoring case, which
        // costs one entry read per member.
        if (config.getSchemaType() == LdapSchemaType.ACTIVE_DIRECTORY)
        {
            return isUserMemberOfActiveDirectoryGroup(config, groupName, externalUserName);
        }
        else
        {
            final List<BasicUserDetailsFromDir> groupMembers = getGroupMembers(config, groupName);
            return groupMembers.stream()
                    .anyMatch(member -> StringUtils.equalsIgnoreCase(member.getExternalUserName(), externalUserName));
        }
    }

    private static boolean isUserMemberOfActiveDirectoryGroup(final LdapConfig config, final String groupName, final String username)
            throws NamingException
    {
        // An AtomicBoolean is used because the lambda below cannot assign a local variable; it
        // only ever changes from false to true.
        final AtomicBoolean belongsToGroup = new AtomicBoolean(false);
        // Created before the try block, so a failed connection propagates with nothing to close.
        final LdapContext ctx = createLDAPContextLongTimeout(config);
        try
        {
            final SearchControls searchCtls = new SearchControls();
            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            String[] fieldsToReturn = new String[1];
            fieldsToReturn[0] = "memberOf";
            searchCtls.setReturningAttributes(fieldsToReturn);

            // The username is passed as a filter argument so that it gets escaped
            final String search = config.getUserNameSearch();
            if (logger.isDebugEnabled())
            {
                logger.debug("Getting all groups, {} is member of, with search: {} Fields: {}", username, search, Arrays.toString(fieldsToReturn));
            }

            // Every entry matched by the username filter is examined. The break below stops
            // scanning only the current entry's memberOf values; later entries are still handled.
            doSearch(ctx, config, search, new String[] {username}, searchCtls, config.getMaxBatchSize(), (result, count) ->
            {
                final Attributes attrs = result.getAttributes();
                final Attribute memberOf = attrs.get("memberOf");
                if (memberOf == null)
                {
                    return;
                }
                final NamingEnumeration<?> vals = memberOf.getAll();
                while (vals.hasMoreElements())
                {
                    // Each memberOf value is a group DN. That group's name attribute is read over
                    // the same context and compared to groupName ignoring case.
                    if (isMember(config, groupName, ctx, (String)vals.nextElement()))
                    {
                        logger.debug("User {} is member of {} group", username, groupName);
                        belongsToGroup.set(true);
                        break;
                    }
                }
            });
        }
        finally
        {
            closeQuietly(ctx);
        }
        return belongsToGroup.get();
    }

    private static boolean isMember(final LdapConfig config, final String groupName, final LdapContext ctx, final String val)
    {
        // A group entry without the name attribute counts as not a match.
        return getGroupNameFromActiveDirectory(ctx, config, val)
                .map(grpName -> grpName.equalsIgnoreCase(groupName))
                .orElse(false);
    }

    /**
     * Reads the group name attribute of the entry at groupDN, made relative to the context's base
     * DN. Returns an empty Optional when the entry lacks that attribute. Any failure, including
     * the inner one, becomes an ApplicationException; that exception is unchecked, since it is
     * thrown from a lambda and from a method with no throws clause. So one unreadable group ends
     * the whole membership check.
     */
    private static Optional<String> getGroupNameFromActiveDirectory(final LdapContext ctx, final LdapConfig config, final String groupDN)
    {
        try
        {
            final Name name = getParsedDNWithoutBase(config, groupDN);
            final Attributes attrs = ctx.getAttributes(name, new String[] {config.getGroupNameField()});
            return Optional.ofNullable(attrs.get(config.getGroupNameField())).map(attr -> {
                try
                {
                    return attr.get().toString();
                }
                catch (NamingException ex)
                {
                    throw new ApplicationException("Error occurred while retrieving " + config.getGroupNameField() + "from " + String.valueOf(attr) + " : " + ex.getMessage(), ex);
                }
            });
        }
        catch (Exception e)
        {
            throw new ApplicationException("Error occurred getting group name: " + groupDN + ". " + e.getMessage(), e);
        }
    }

    /**
     * Gets all group members, as user objects.
     *
     * @param config    the LDAP configuration
     * @param groupName Group name
     * @return List of group member users
     * @throws NamingException the naming exception
     */
    public static List<BasicUserDetailsFromDir> getGroupMembers(final LdapConfig config,
                                                                final String groupName) throws NamingException
    {
        logger.debug("getGroupMembers: {}", groupName);
        // Member DNs are all gathered first and read only after every range has been fetched, so
        // range searches and entry reads never interleave.
        final List<String> memberDNs = new ArrayList<>();
        final HashSet<String> existingUserNames = new HashSet<>();
        final List<BasicUserDetailsFromDir> members = new ArrayList<>();

        // Range bounds for ranged reads of the member attribute; with a batch size of 1000, the
        // first request asks for values 0-999. When batchSize is zero or less, ranged reads are
        // never attempted and these bounds go unused.
        int rangeStart = 0;
        final int batchSize = config.getMaxBatchSize();
        int rangeEnd = batchSize - 1;
        boolean batchFetchMembers = false;

        // Counts every member value received, whether kept or not, because it also serves as the
        // start offset of the next range.
        int searchResults = 0;

        LdapContext ctx = null;
        NamingEnumeration<SearchResult> results = null;
        NamingEnumeration<?> memberEnum = null;
        try
        {
            ctx = createLDAPContextLongTimeout(config);

            if (batchSize > 0)
            {
                // Ranged fetching needs the server to list that control on its root entry.
                // Otherwise the whole attribute is requested in a single round.
                batchFetchMembers = serverSupportsControl(ctx, config, CONTROL_ID_RANGED_FIELDS);
                if (batchFetchMembers)
                {
                    logger.debug("Server does support batch fetching of fields. Batch size: {}", batchSize);
                }
                else
                {
                    logger.debug("Server does not support batch fetching of fields.");
                }
            }

            final SearchControls searchCtls = new SearchControls();
            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // Combines an equality match on the group name field, which is filled in and escaped
            // from groupName, with the group filter after its {0} is replaced by *.
            final String search = "(&(" + config.getGroupNameField() + "={0})(" + MessageFormat.format(config.getGroupSearch(), "*") + "))";
            logger.debug("Getting group members with search: {}", search);

            boolean finished = false;
            do
            {
                // A ranged request names the attribute with a range option, such as
                // "member;range=0-999". The server answers with the range it actually returned and
                // marks the final chunk with *, as in "member;range=1000-*".
                final String groupField = batchFetchMembers ?
                            config.getGroupMemberField() + ";range=" + rangeStart + "-" + rangeEnd
                            : config.getGroupMemberField();

                searchCtls.setReturningAttributes(new String[] {groupField});
                logger.debug("Getting group members with search: {} Field: {}", search, groupField);
                // Each round repeats the full search, and only its first result, the first
                // matching group, is used.
                results = ctx.search("", search, new String[] {groupName}, searchCtls);

                // No matching group ends the loop, so an unknown group yields an empty list.
                if (!results.hasMoreElements())
                {
                    break;
                }

                final SearchResult result = results.next();
                final Attributes attrs = result.getAttributes();
                if (attrs != null && attrs.size() > 0)
                {
                    // Only one attribute was requested, so the first returned attribute is the
                    // member attribute, under whatever range name the server used.
                    final Attribute groupMemberAttr = attrs.getAll().next();
                    // A returned range ending in * marks the final chunk, so this is the last
                    // round.
                    if (batchFetchMembers && groupMemberAttr.getID().endsWith("*"))
                    {
                        finished = true;
                    }

                    memberEnum = groupMemberAttr.getAll();
                    while (memberEnum.hasMoreElements())
                    {
                        final String s = (String) memberEnum.next();

                        searchResults++;

                        String userDN = "";
                        // Posix groups store usernames, and each is resolved to a DN by a search
                        // on this context. A name that resolves to several DNs uses the first one.
                        if (config.isPosixGroups())
                        {
                            // Handle posix groups, where the member attribute stores only username
                            // rather than the DN
                            final String[] allDNs = findUserDNs(ctx, config, s);
                            if (allDNs.length > 0)
                            {
                                userDN = allDNs[0];
                            }
                        }
                        else
                        {
                            // Handle value as a DN
                            userDN = s;
                        }

                        if (StringUtils.isNotBlank(userDN))
                        {
                            // When a base DN is set, a member is kept only if its dc domain ends
                            // with the base DN's domain. For example, base "dc=ex,dc=com" keeps
                            // "cn=u,dc=sub,dc=ex,dc=com" ("sub.ex.com") but drops a member under
                            // "dc=other,dc=org". Without a base DN, every member is kept.
                            if (StringUtils.isNotBlank(config.getBaseDN()) && getLdapDomain(userDN) != null && getLdapDomain(userDN).toLowerCase().endsWith(getLdapDomain(config.getBaseDN()).toLowerCase())) {
                                memberDNs.add(userDN);
                            } else if (StringUtils.isBlank(config.getBaseDN())) {
                                logger.debug("When BaseDn is empty added users are {}", userDN);
                                memberDNs.add(userDN);
                            }
                        }
                    }
                    closeQuietly(memberEnum);
                }
                else
                {
                    // There are no more values. We've got to the end.
                    finished = true;
                }

                // Close result set for the current range, and set up next search
                closeQuietly(results);
                // The server may return fewer values than asked, so go on after the last one received
                rangeStart = searchResults;
                // For example, with a batch size of 1000, after 1000 values the next request is
                // 1000-1999; if the server had sent only 500, the next range is 500-1499.
                rangeEnd = rangeStart + batchSize - 1;
            } while (batchFetchMembers && !finished);

            logger.debug("Member DN count: {} LDAP search result count: {}", memberDNs.size(), searchResults);

            for (final String userDN : memberDNs)
            {
                // Each member DN costs one entry read. DNs that fail with an error the config
                // marks as ignorable come back null and are skipped.
                final BasicUserDetailsFromDir u = getUser(ctx, config, userDN, getUserAttributesToRetrieve(config));
                if (u != null)
                {
                    // Check duplicates
                    if (!existingUserNames.contains(u.getUserName()))
                    {
                        members.add(u);
                        existingUserNames.add(u.getUserName());
                    }
                }
            }
            logger.debug("Member count: {}", existingUserNames.size());
            members.sort(UserUtils.buildBasicDetailsUserNameComparator());

            return members;
        }
        finally
        {
            // The loop already closes these per round; closing them again here covers an exception
            // thrown partway through a round.
            closeQuietly(memberEnum);
            closeQuietly(results);
            closeQuietly(ctx);
        }
    }

    @Nullable
    private static BasicUserDetailsFromDir getUser(final LdapContext ctx,
                                                   final LdapConfig config,
                                                   final String userDN) {
        // Reads the entry with the full user attribute list from getUserAttributesToRetrieve.
        return getUser(ctx, config, userDN, getUserAttributesToRetrieve(config));
    }

    // ctx should be closed by method that creates it
    @Nullable
    private static BasicUserDetailsFromDir getUser(final LdapContext ctx,
                                                   final LdapConfig config,
                                                   final String userDN,
                                                   final String... attrIds)
    {
        // A blank DN gives null without contacting the server.
        if (StringUtils.isBlank(userDN))
        {
            return null;
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("Getting user attributes, DN: {}, attributes: {}", userDN, Arrays.toString(attrIds));
        }
        try
        {
            // The context is rooted at the base DN, so an absolute DN under it must be made
            // relative before the read.
            final Name name = getParsedDNWithoutBase(config, userDN);
            final Attributes attrs = ctx.getAttributes(name, attrIds);
            return populateUserFromAttribs(config, userDN, attrs);
        }
        catch (Exception e)
        {
            if (config.isIgnoredLDAPErrorUserScan(e))
            {
                // The configuration marks this error as ignorable, so skip this user
                logger.warn("Ignored error occurred getting user: {}. {}", userDN, e.getMessage());
                return null;
            }

            // Any other failure, such as a missing entry or a malformed DN, is rethrown unchecked
            // and ends the calling operation, for example a whole group listing.
            throw new ApplicationException("Error occurred getting user: " + userDN + ". " + e.getMessage(), e);
        }
    }

    private static boolean serverSupportsControl(final LdapContext ctx,
                                                 final LdapConfig config,
                                                 final String controlID) {
        // Queried afresh on every call. An empty set from a failed lookup counts as the control
        // not being supported.
        final Set<String> controls = getSupportedControls(ctx, config);
        final boolean supported = controls.contains(controlID);
        logger.debug("Checking for server control: '{}', Supported: {}, Server supports: {}", controlID, supported, controls);

        return supported;
    }

    /**
     * Reads the supportedcontrol attribute of the server's root entry. The name given is the
     * provider URL without the base DN, which JNDI resolves as an absolute URL rather than
     * relative to the context. Any failure, such as lacking permission, yields an empty set.
     */
    private static Set<String> getSupportedControls(final LdapContext ctx, final LdapConfig config) {
        final Set<String> result = new HashSet<>();
        try {
            final String controlsField = "supportedcontrol";
            final Attributes attrs = ctx.getAttributes(getProviderURLWithoutBaseDN(config), new String[]{controlsField});
            if (attrs == null) {
                return result;
            }
            final Attribute attr = attrs.get(controlsField);
            if (attr == null) {
                logger.debug("No supported control field. Possibly not enough permissions to query for the controls");
            } else {
                NamingEnumeration<?> controls = null;
                try {
                    controls = attr.getAll();
                    while (controls.hasMoreElements()) {
                        result.add((String) controls.next());
                    }
                } finally {
                    closeQuietly(controls);
                }
            }
        } catch (Exception e) {
            logger.debug("Unable to retrieve supported controls. {}", e.getMessage(), e);
        }
        return result;
    }

    /**
     * Perform the LDAP search operation.  Use paged result sets if a batch size is set and the server
     * supports it.
     */
    private static void doSearch(final LdapContext ctx,
                                 final LdapConfig config,
                                 final String search,
                                 @Nullable final String[] searchArgs,
                                 final SearchControls searchCtls,
                                 final int batchSize,
                                 final ResultHandler resultHandler)
            throws NamingException {
        // Checked after each result is handled, so the handler sees at most 1,000,001 results
        // before the loop stops.
        final int maxResultSanityLimit = 1000000; // Limit to prevent any possible runaway search

        boolean usePagedResultSets = false;
        byte[] cookie = null;
        int totalResults = 0;

        // Paging needs a positive batch size and server support. Otherwise a single unpaged search
        // returns whatever the server sends.
        if (batchSize > 0) {
            usePagedResultSets = serverSupportsControl(ctx, config, CONTROL_ID_PAGED_RESULT_SETS);
            // The paging control is set on the caller's context and stays there after this method
            // returns.
            if (usePagedResultSets) {
                logger.debug("Server supports paged result sets. Batch size: {}", batchSize);
                try {
                    // Activate paged results
                    ctx.setRequestControls(new Control[]{new PagedResultsControl(batchSize, true)});
                } catch (IOException ioe) {
                    logger.error("Problem setting up batched paged result sets: {}", ioe.getMessage(), ioe);
                    // Falls back to a single unpaged search.
                    usePagedResultSets = false;
                }
            } else {
                logger.debug("Server does not support paged result sets.");
            }
        }

        int batches = 0;
        NamingEnumeration<SearchResult> results = null;
        try {
            // Each pass re-issues the same search. With paging on, the request controls on the
            // context carry the cookie that selects the next page.
            do {
                // Callers that pass no arguments supply filters already expanded with
                // MessageFormat.
                if (searchArgs != null && searchArgs.length > 0) {
                    results = ctx.search("", search, searchArgs, searchCtls);
                } else {
                    results = ctx.search("", search, searchCtls);
                }

                if (usePagedResultSets) {
                    logger.debug("LDAP result batch: {}  Batch size: {}", batches, batchSize);
                }

                while (results != null && results.hasMoreElements()) {
                    totalResults++;
                    resultHandler.handleResult(results.next(), totalResults);

                    if (totalResults > maxResultSanityLimit) {
                        logger.warn("LDAP search '{}' exceeded sanity limit of {} results.  UsingPaged: {} Batch: {} BatchSize: {}",
                                search, maxResultSanityLimit, usePagedResultSets, batches, batchSize);
                        // Clearing the flag also ends the outer page loop.
                        usePagedResultSets = false;
                        break;
                    }
                }

                if (usePagedResultSets) {
                    boolean foundPageSetResponseControl = false;
                    logger.debug("Check response controls");
                    // Read after the page's enumeration is exhausted, when the search's response
                    // controls are available on the context.
                    final Control[] controls = ctx.getResponseControls();
                    if (controls != null) {
                        logger.debug("Got controls: {}", controls.length);
                        for (Control control : controls) {
                            if (control instanceof PagedResultsResponseControl) {
                                final PagedResultsResponseControl prrc = (PagedResultsResponseControl) control;
                                // A null or empty cookie means the server has no more pages, which
                                // ends the do-while.
                                cookie = prrc.getCookie();
                                if (logger.isDebugEnabled()) {
                                    logger.debug("Page response control - Estimated results: {}, Cookie: {}",
                                            prrc.getResultSize(), cookie == null ? "N/A" : new String(Hex.encodeHex(cookie)));
                                }
                                foundPageSetResponseControl = true;
                            }
                        }
                    }
                    logger.debug("Done checking response controls");

                    try {
                        // Tell the server we're ready for the next batch of results
                        ctx.setRequestControls(new Control[]{new PagedResultsControl(batchSize, cookie, true)});
                    } catch (IOException ioe) {
                        logger.error("Problem re-activating batched LDAP results: {}", ioe.getMessage(), ioe);
                        usePagedResultSets = false;
                    }

                    // Check for the case where the response control is missing... then assume we're done
                    if (!foundPageSetResponseControl) {
                        logger.debug("No PagedResultsResponseControl found for batch: {}. Assuming results completed.", batches);
                        cookie = null;
                    }
                }
                closeQuietly(results);
                batches++;
            } while (usePagedResultSets && cookie != null && cookie.length > 0); // The cookie marks our place for the next batch of results
        } finally {
            closeQuietly(results);
        }
        logger.debug("Total search results: {}", totalResults);
    }

    /**
     * Strips the base DN from the right end of dn when dn ends with it. For example,
     * "cn=u,ou=x,dc=ex,dc=com" with base "dc=ex,dc=com" gives "cn=u,ou=x". DNs outside the base,
     * or any DN when the parsed base is null, are returned whole.
     */
    private static Name getParsedDNWithoutBase(final LdapConfig config,
                                               final String dn)
            throws InvalidNameException {
        final Name parsedDN  = new LdapName(dn);
        final Name parsedBaseDN = config.getParsedBaseDN();
        if (parsedBaseDN != null && parsedDN.startsWith(parsedBaseDN))
        {
            // Make the DN relative to the base DN of the context
            return parsedDN.getSuffix(parsedBaseDN.size());
        }

        return parsedDN;
    }

    /**
     * Checks a password by opening a fresh, unpooled context bound as userDN. Success means the
     * bind did not throw, and the context is closed at once. A blank DN returns false without
     * contacting the server.
     */
    private static boolean authenticateUserDN(final LdapConfig config,
                                              @Nullable final String userDN,
                                              final String password)
    {
        try
        {
            if (StringUtils.isBlank(userDN))
            {
                return false;
            }

            final LdapContext ctx = createLDAPContext(config, userDN, password, false, SHORT_TIMEOUT_MILLIS);
            closeQuietly(ctx);
            return true;
        }
        catch (NamingException e)
        {
            // Authentication failed
            logger.debug("Error attempting to authenticate user: {}", userDN, e);
        }

        return false;
    }

    /**
     * Resolves the username to DNs over the admin context, binds as each candidate until one
     * succeeds, then reads that entry to report the directory's own form of the username. Every
     * NamingException, including lookup errors, returns the shared FAIL_INVALID_USER_PASS
     * response, so callers cannot tell a wrong password from a connection problem.
     */
    public static AuthResponse authenticateUserName(final LdapConfig config, final String userName, final String password)
    {
        try
        {
            logger.debug("Authenticating user: {}", userName);

            if (StringUtils.isBlank(userName))
            {
                return AuthResponse.FAIL_INVALID_USER_PASS;
            }

            // A blank password would reach createLDAPContext with no credentials set, so it is
            // refused before any lookup.
            if (StringUtils.isBlank(password))
            {
                return AuthResponse.FAIL_INVALID_USER_PASS;
            }

            final LdapContext ctx = createLDAPContextShortTimeout(config);
            try
            {
                final String[] userDNs = findUserDNs(ctx, config, userName);
                if (userDNs.length == 0)
                {
                    logger.debug("Cannot find user DN, so don't authenticate");
                    return AuthResponse.FAIL_INVALID_USER_PASS;
                }

                // Several DNs for one name are tried only when the config allows it. Otherwise the
                // login fails even if one of the DNs would bind.
                if (userDNs.length > 1 && !config.isAuthenticateDuplicateUsers())
                {
                    logger.debug("Duplicate user's found.");
                    return AuthResponse.FAIL_INVALID_USER_PASS;
                }

                boolean authSuccess = false;
                String successfulUserDN = "";
                // Stops at the first DN that binds; the order follows the array returned by
                // findUserDNs.
                for (final String userDN : userDNs)
                {
                    authSuccess = authenticateUserDN(config, userDN, password);
                    logger.debug("Attempted to authenticate user with userDN: {} with result: {}", userDN, authSuccess);
                    if (authSuccess)
                    {
                        successfulUserDN = userDN;
                        break;
                    }
                }

                if (!authSuccess)
                {
                    return AuthResponse.FAIL_INVALID_USER_PASS;
                }

                // For example, a login typed as "JSMITH" can report "jsmith" as stored in the
                // directory.
                final String actualUserName = getActualUserName(ctx, config, userName, successfulUserDN);
                return new AuthResponse(true, "", actualUserName);
            }
            finally
            {
                closeQuietly(ctx);
            }
        }
        catch (NamingException e)
        {
            logger.debug("Error attempting to authenticate user: '{}': {}", userName, String.valueOf(e));
            return AuthResponse.FAIL_INVALID_USER_PASS;
        }
    }

    /**
     * Falls back to the typed name when the entry cannot be read or yields no user. getUser's
     * ApplicationException is caught here, so it cannot fail a login whose bind already succeeded.
     */
    private static String getActualUserName(final LdapContext ctx,
                                            final LdapConfig config,
                                            final String userName,
                                            final String successfulUserDN) {
        String actualUserName = userName;
        try
        {
            final BasicUserDetails bd = getUser(ctx, config, successfulUserDN);
            if (bd != null)
            {
                actualUserName = bd.getUserName();
                logger.debug("Entered username: {}, actual username: {}", userName, actualUserName);
            }
        }
        catch (Exception e)
        {
            // If things go wrong here, just move on..., assume that the user entered the right username.
            logger.debug("Problem determining the actual username. Assume the passed in username is correct. {}", e.getMessage(), e);
        }
        return actualUserName;
    }

    private static boolean usersCanHaveMultipleUsernames(final LdapConfig config)
    {
        // Only these username fields may hold several values for one user
        return "uid".equalsIgnoreCase(config.getUserNameField())
                || "cn".equalsIgnoreCase(config.getUserNameField());
    }

    /**
     * Callback for doSearch. Its count is the 1-based running number of the result across all
     * pages.
     */
    private interface ResultHandler
    {
        void handleResult(SearchResult result, int count) throws NamingException;
    }

    /**
     * Immutable outcome of authenticateUserName. A success carries the resolved username and an
     * empty error; a failure carries the fixed message and an empty username.
     */
    public static final class AuthResponse
    {
        private final boolean _authenticated;
        private final String _actualUserName;
        private final String _error;

        /**
         * Shared failure instance. The constructor is private, so callers get either this instance
         * or a success built in this file.
         */
        static final AuthResponse FAIL_INVALID_USER_PASS = new AuthResponse(false, "Invalid username or password.", "");

        private AuthResponse(boolean authenticated, String error, String actualUserName)
        {
            this._authenticated = authenticated;
            this._actualUserName = actualUserName;
            this._error = error;
        }

        public boolean isAuthenticated()
        {
            return _authenticated;
        }

        public String getActualUserName()
        {
            return _actualUserName;
        }

        public String getError() { return _error; }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("_authenticated", _authenticated)
                    .add("_actualUserName", _actualUserName)
                    .add("_error", _error)
                    .toString();
        }
    }

    /**
     * Closing errors are swallowed so that cleanup in finally blocks cannot replace the original
     * exception or result.
     */
    private static void closeQuietly(@Nullable final LdapContext ctx)
    {
        if (ctx != null)
        {
            try
            {
                ctx.close();
            }
            catch (NamingException e)
            {
                // do nothing...
            }
        }
    }

    private static void closeQuietly(@Nullable final NamingEnumeration<?> namingEnum)
    {
        if (namingEnum != null)
        {
            try
            {
                namingEnum.close();
            }
            catch (NamingException e)
            {
                // do nothing...
            }
        }
    }

    private static String getProviderURLWithBase(final LdapConfig config) {
        final String url = getProviderURLWithoutBaseDN(config);
        return url + config.getBaseDN().replace(" ", "%20");
    }

    /**
     * The scheme follows the SSL flag. A port of zero or less is omitted, leaving the scheme's
     * default port. The trailing slash is always added, ready for a DN to follow.
     */
    private static String getProviderURLWithoutBaseDN(final LdapConfig config) {
        final StringBuilder url = new StringBuilder(100);
        if (config.isUseSSL())
        {
            url.append("ldaps://");
        }
        else
        {
            url.append("ldap://");
        }
        url.append(config.getLdapHost());

        if (config.getLdapPort() > 0)
        {
            url.append(':');
            url.append(config.getLdapPort());
        }

        url.append('/');
        return url.toString();
    }

    /**
     * Runs each lookup once against a configuration built in place, prints the results, then binds
     * as the found DN with two different passwords.
     */
    public static void main(final String[] args) throws NamingException
    {
        final LdapConfig conf = new LdapConfig();
        conf.setMaxBatchSize(200);

        final String userName = "Administrator";

        conf.setLdapHost("192.168.1.80");
        conf.setupActiveDirectoryDefaults();
        conf.setAdminDN("CN=Administrator,CN=Users,DC=test-domain,DC=example");
        conf.setAdminPassword("password");
        conf.setBaseDN("DC=test-domain, Dc=EXAMPLE");

        final String[] userDNs = findUserDNs(conf, userName);
        final String userDN = userDNs.length == 0 ? null : userDNs[0];
        System.out.println("UserDN: " + userDN);

        final BasicUserDetails userDetails = getUsersDetails(conf, userName);
        System.out.println("User Details: " + userDetails);

        final List<BasicUserDetailsFromDir> users = getUsers(conf);
        System.out.println("\n** All users **");
        System.out.println("UserCount: " + users.size());
        users.forEach(System.out::println);

        final List<String> groups = getGroupNames(conf);
        // getGroupNames returns a mutable list, so a name that should match no group can be added
        // to exercise the empty-member path.
        groups.add("invalidgroup");

        System.out.println("\n** All group names **");
        for (String groupName : groups)
        {
            System.out.println("\n" + groupName);
            final List<BasicUserDetailsFromDir> members = getGroupMembers(conf, groupName);
            System.out.println("MemberCount: " + members.size());
            for (final BasicUserDetails member : members)
            {
                System.out.println("\t" + member);
            }
        }

        System.out.println("\n");
        // Calls authenticateUserDN directly; a null userDN from an empty lookup prints false
        // without contacting the server.
        System.out.println("Auth? " + authenticateUserDN(conf, userDN, "password"));
        System.out.println("Auth? " + authenticateUserDN(conf, userDN, "password1"));
    }
}
