/*
 * Reads and authenticates against an LDAP or Active Directory server through JNDI: it checks a
 * username and password by binding, fetches one user's details, lists all users and group names,
 * and resolves the members of a group. Each public method opens its own context bound as the
 * configured admin, runs filters taken from LdapConfig with "{0}" as the value placeholder, turns
 * returned attributes into BasicUserDetails through populateUserFromAttribs, and closes the
 * context in a finally block. Single lookups and binds use a 10-second read timeout;
 * whole-directory and group walks use 15 minutes. Bulk searches go through doSearch, which pages
 * results when the server lists support for paging, while getGroupMembers fetches large member
 * lists in ranges in its own loop. Contexts are rooted at the base DN through the provider URL, so
 * searches start at "" and full DNs are cut back to the part under the base before direct lookups.
 */
package biz.brarorex.pcng.ldap;

import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.StringDataUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static helpers only; the private constructor below keeps the class from being instantiated.
 */
public final class LdapUtils {

	private static final Log logger = LogFactory.getLog(LdapUtils.class);

	/**
	 * Control identifiers matched against the values in the server's supportedcontrol attribute:
	 * the first gates paged result sets in doSearch, the second gates ranged member fetching in
	 * getGroupMembers.
	 */
	private static final String CONTROL_ID_PAGED_RESULT_SETS = "1.2.840.113556.1.4.319";
    private static final String CONTROL_ID_RANGED_FIELDS	 = "1.2.840.113556.1.4.802";

	/**
	 * Passed as the JNDI read timeout: 10,000 ms for single lookups and binds, 900,000 ms for bulk
	 * listings and group walks.
	 */
	private static final long SHORT_TIMEOUT_MILLIS	= 1000 * 10;		// 10 Seconds
	private static final long LONG_TIMEOUT_MILLIS	= 1000 * 60 * 15;	// 15 mins

	private LdapUtils() {
	}

	//create a connection with a short timeout to a LDAP / AD server as the configured admin user.
	private static LdapContext createLDAPContextShortTimeout(LdapConfig config) throws NamingException {
	    // Connection pooling is only ever requested from here, and even then only if the config
	    // also enables it.
	    return createLDAPContext(config, config.getAdminDN(), config.getAdminPassword(), config.isPoolConnections(), SHORT_TIMEOUT_MILLIS);
    }

    //create a connection with a long timeout to a LDAP / AD server as the configured admin user.
    private static LdapContext createLDAPContextLongTimeout(LdapConfig config) throws NamingException {
        // Never pooled, so the long-running bulk connection gets a fresh socket that is closed
        // when the caller closes the context.
        return createLDAPContext(config, config.getAdminDN(), config.getAdminPassword(), false, LONG_TIMEOUT_MILLIS);
    }

	//create a connection to a LDAP / AD server as a specific user/pass combination.
	private static LdapContext createLDAPContext(LdapConfig config, String bindDN, String bindPassword, boolean poolConnections, long ldapReadTimeoutMillis) throws NamingException {
		// Builds the environment for InitialLdapContext; the constructor connects and binds at
		// once, so a bad host, DN or password surfaces here as a NamingException.
		Hashtable<String, Object> env = new Hashtable<String, Object>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		// The base DN is part of the URL, so every name used later on this context is relative to
		// that base.
		env.put(Context.PROVIDER_URL, getProviderURLWithBase(config));

		if (config.isUseSSL()) {
			env.put(Context.SECURITY_PROTOCOL, "ssl");
		}
		// A blank bind DN gives an anonymous bind ("none"); a DN with a blank password gives a
		// simple bind with no credentials set at all.
		if (StringUtils.isNotBlank(bindDN)) {
			env.put(Context.SECURITY_PRINCIPAL, bindDN);
			if (StringUtils.isNotBlank(bindPassword)) {
				env.put(Context.SECURITY_CREDENTIALS, bindPassword);
			}
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
		} else {
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		}

		// Both flags must be true; the long-timeout and user-bind paths pass false, so they never
		// share pooled connections.
		if (config.isPoolConnections() && poolConnections) {
			env.put("com.sun.jndi.ldap.connect.pool", "true");
		}

		if (config.isFollowReferrals()) {
			env.put(Context.REFERRAL, "follow");
		}

		if (StringUtils.isNotBlank(config.getDereferenceAliases())) {
			env.put("java.naming.ldap.derefAliases", config.getDereferenceAliases());
		}

		// A zero or negative timeout leaves the JNDI default in place instead of setting the
		// property.
		if (ldapReadTimeoutMillis > 0) {
			env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(ldapReadTimeoutMillis));
		}

		LdapContext context = new InitialLdapContext(env, null);

		return context;
	}

	//try to find the user DN using the config search setting.
	private static String[] findUserDNs(LdapConfig config, String userName) throws NamingException {

		LdapContext ctx	= null;
		try {
			ctx	= createLDAPContextShortTimeout(config);

			return findUserDNs(ctx, config, userName);
		} finally {
			closeQuietly(ctx);
		}
	}


	/**
	 * Try to find the user DN using the config search setting.
	 * @param userName
	 * @return the DNs of all matching users. If we cant find any users, an empty array is returned.
	 * @throws NamingException
	 */
	private static String[] findUserDNs(LdapContext ctx, LdapConfig config, String userName) throws NamingException {

		if (logger.isDebugEnabled()) {
			logger.debug("findUserDNs - Username: " + userName + " Search: " + config.getUserNameSearch() + ". BaseDN: "+ config.getBaseDN());
		}

		// The username is sent as a filter argument for "{0}", which JNDI escapes; without the
		// placeholder the filter ignores the username entirely, so the mismatch is only logged.
		if (!config.getUserNameSearch().contains("{0}")) {
			logger.warn("Username search configuration does not contain '{0}' replacement. Search: " + config.getUserNameSearch() + ". Please check your LDAP configuration.");
		}

		NamingEnumeration<SearchResult> result	= null;
		try {
			SearchControls searchCtls = new SearchControls();
			searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// Only the username attribute is requested, since the DN comes from the result itself
			// and nothing else is read.
			searchCtls.setReturningAttributes(new String[] { config.getUserNameField() });

			result = ctx.search("", config.getUserNameSearch(), new String[] { userName }, searchCtls);

			// A set, so the same DN found twice is returned once; HashSet order is not fixed, so
			// with several matches which one comes first can vary.
			Set<String> results = new HashSet<String>();

			while (result.hasMoreElements()) {
				SearchResult element = result.next();

				String userDN = null;
				try {
					//might fail in some dodgy LDAP systems
					userDN = element.getNameInNamespace();
				} catch (Exception e) {
					logger.warn("Unable get full DN using getNameInNamespace(). " + e.getMessage(), e);
				}
				// Fallback when the full DN is unavailable: getName is relative to the search
				// base, so the base is appended, e.g. "CN=Bob,OU=Staff" plus base "DC=x,DC=y"
				// gives "CN=Bob,OU=Staff,DC=x,DC=y".
				if (StringUtils.isBlank(userDN)) {
					try {
						//might not be the full DN
						userDN = element.getName();
						if (StringUtils.isNotBlank(config.getBaseDN())) {
							userDN = userDN + ',' + config.getBaseDN();
						}
					} catch (Exception e) {
						logger.warn("Unable to get DN from getName(). " + e.getMessage(), e);
					}
				}

				if (StringUtils.isNotBlank(userDN)) {
					if (logger.isDebugEnabled()) {
						logger.debug("Found user DN: " + userDN);
					}
					results.add(userDN);
				}		}

			if (results.size() == 0) {
				logger.debug("user not found");
			} else if (results.size() > 1) {
				logger.debug("Found multiple matches for user '" + userName + "' in LDAP directory.");
			}
			// Never null: no matches give an empty array, which callers test by length.
			return results.toArray(new String[results.size()]);

		} finally {
			closeQuietly(result);
		}
	}

	/**
	 * Get all the users in the LDAP/AD server.
	 * @return the users, sorted by username
	 * @throws NamingException
	 */
	public static List<BasicUserDetails> getUsers(final LdapConfig config) throws NamingException {
		// Tracks usernames already added so that entries sharing a username keep only the first
		// one met and count the rest as duplicates.
		final HashSet<String>		existingUsernames	= new HashSet<String>();
		final List<BasicUserDetails> users				= new ArrayList<BasicUserDetails>();

		LdapContext ctx	= null;
		try {
			ctx	= createLDAPContextLongTimeout(config);

			SearchControls searchCtls = new SearchControls();
			searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			String[] fieldsToReturn = getUserAttributesToRetrieve(config);
			searchCtls.setReturningAttributes(fieldsToReturn);

			// MessageFormat swaps the "{0}" placeholder for "*", turning the single-user filter
			// into a wildcard, e.g. "(sAMAccountName={0})" becomes "(sAMAccountName=*)".
			String search = MessageFormat.format(config.getUserNameSearch(), "*");

			if (logger.isDebugEnabled()) {
				logger.debug("Getting all users with search: " + search + " Fields: " + Arrays.toString(fieldsToReturn));
			}

			doSearch(ctx, config, search, null, searchCtls, config.getMaxBatchSize(), new ResultHandler() {

				private int _duplicateCount = 0;

				// Called once per search result across all pages; count is the running total from
				// doSearch and drives a progress log every 250 results.
				public void handleResult(SearchResult result, int count) throws NamingException {
					Attributes	attrs	= result.getAttributes();

					String userDN = null;
					try {
						userDN = result.getNameInNamespace();
					} catch (Exception e) {
						logger.debug("Unable to determine the user DN.", e);
					}

					BasicUserDetails u = populateUserFromAttribs(config, userDN, attrs);

					// A null user means the entry had no usable username and is dropped silently.
					if (u != null) {
						if (existingUsernames.contains(u.getUserName())) {
							// dup
							_duplicateCount++;
						} else {
							users.add(u);
							existingUsernames.add(u.getUserName());
						}
					}

					if (logger.isDebugEnabled() && (count % 250) == 0) {
						logger.debug("getUsers progress. Unique users: " + users.size() + " Duplicates: " + _duplicateCount + " Results: " + count);
					}
				}
			});

		} finally {
			closeQuietly(ctx);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("User count: " + existingUsernames.size());
		}

		// Sorted only after the context is closed, using the username comparator from UserUtils.
		Collections.sort(users, UserUtils.buildBasicDetailsUserNameComparator());

		return users;
	}

	/**
	 * Username, full name and email are always requested; card id, office and department are added
	 * only when configured, and populateUserFromAttribs reads exactly the same optional fields.
	 */
	private static String[] getUserAttributesToRetrieve(LdapConfig config) {
		List<String> fieldsToReturn = new ArrayList<String>(10);
		fieldsToReturn.addAll(Arrays.asList(config.getUserNameField(), config.getUserFullNameField(), config.getUserEmailField()));
		if (config.getCardIdField() != null) {
			fieldsToReturn.add(config.getCardIdField());
		}
		if (config.getUserOfficeField() != null) {
			fieldsToReturn.add(config.getUserOfficeField());
		}
		if (config.getUserDepartmentField() != null) {
			fieldsToReturn.add(config.getUserDepartmentField());
		}
		return fieldsToReturn.toArray(new String[0]);
	}

	/**
	 * Returns null when the entry has no attributes, no username attribute or a blank username;
	 * otherwise each optional field is set only when the entry holds it, and all fields but card
	 * id take just the first value.
	 */
	private static BasicUserDetails populateUserFromAttribs(LdapConfig config, String userDN, Attributes attrs) throws NamingException {

		if (attrs == null) {
			return null;
		}

		Attribute attr = attrs.get(config.getUserNameField());
		if ((attr == null) || (attr.size() == 0)) {
			return null;
		}

		String userName = determineUserName(config, attr, userDN);
		if (StringUtils.isBlank(userName)) {
			return null;
		}
		BasicUserDetails u = new BasicUserDetails(userName);


		attr = attrs.get(config.getUserFullNameField());
		if (attr != null) {
			u.setFullName(StringDataUtils.sanitiseString((String) attr.get()));
		}

		attr = attrs.get(config.getUserEmailField());
		if (attr != null) {
			u.setEmail(StringDataUtils.sanitiseString((String) attr.get()));
		}

		if (config.getCardIdField() != null) {
			attr = attrs.get(config.getCardIdField());
			if (attr != null) {
				// Card id is the only field that keeps every value, joined by tabs, e.g. values
				// "123" and "456" become "123\t456".
				String cardNumber = getMultivaluedString(attr, '\t');
				u.setCardNumber(StringDataUtils.sanitiseString(cardNumber));
			}
		}

		if (config.getUserOfficeField() != null) {
			attr = attrs.get(config.getUserOfficeField());
			if (attr != null) {
				u.setOffice(StringDataUtils.sanitiseString((String) attr.get()));
			}
		}

		if (config.getUserDepartmentField() != null) {
			attr = attrs.get(config.getUserDepartmentField());
			if (attr != null) {
				u.setDepartment(StringDataUtils.sanitiseString((String) attr.get()));
			}
		}

		return u;
	}

	/**
	 * A single-valued attribute is returned as its one string; with several values each is
	 * appended in enumeration order with the separator placed only between values.
	 */
	private static String getMultivaluedString(Attribute attr, char separator) throws NamingException {
		String r;
		if (attr.size() > 1) {
			StringBuilder	sb	= new StringBuilder();
			NamingEnumeration<?> e	= attr.getAll();
			while (e.hasMoreElements()) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(e.nextElement());
			}
			r = sb.toString();
		} else {
			r = (String) attr.get();
		}
		return r;
	}

	/**
	 * Starts from the first value of the username attribute and only replaces it when the
	 * attribute holds several values and the field is uid or cn.
	 */
	private static String determineUserName(LdapConfig config, Attribute userNameAttr, String userDN) throws NamingException {

		String userName = StringDataUtils.sanitiseString((String) userNameAttr.get());

		//try to handle cases where the user has multiple values for the username field in the LDAP server
		try {
			if (userNameAttr.size() > 1) {

				if (logger.isDebugEnabled()) {
					logger.debug("Multi-valued username detected: " + userNameAttr.toString());
				}

				if (usersCanHaveMultipleUsernames(config)) {
					// If the config has been set to the username field to 'uid' or 'cn', then this is a user object itself in the LDAP tree. So we can try to determine
					// the actual username using the users DN.

					// Can use the user DN to work out the actual username for the user.
					if (StringUtils.isNotBlank(userDN)) {

						if (logger.isDebugEnabled()) {
							logger.debug("Try determining the real username for the DN: " + userDN);
						}

						Name parsedUserDN = new LdapName(userDN);

						String userNameInDN = null;
						// LdapName indexes its RDNs from the right, so the suffix at size-1 is the
						// leftmost RDN, e.g. "uid=jsmith,ou=People,dc=x" (size 3) gives
						// "uid=jsmith", split into "uid" and "jsmith".
						Name firstPart = parsedUserDN.getSuffix(parsedUserDN.size()-1);
						String[] split = firstPart.toString().toLowerCase().split("=");
						// The RDN type must equal the configured username field, otherwise no name
						// is taken from the DN and the first value stays.
						if (config.getUserNameField().equalsIgnoreCase(split[0])) {
							userNameInDN = StringUtils.trimToEmpty(split[1]);
						}

						if (StringUtils.isNotBlank(userNameInDN)) {

							for (final Enumeration<?> e = userNameAttr.getAll(); e.hasMoreElements();) {
								String name = (String) e.nextElement();
								// Compared ignoring case because the RDN text was lowercased; the
								// value kept is the attribute's own spelling, e.g. values "JSmith"
								// and "john.smith" with DN name "jsmith" pick "JSmith".
								if (userNameInDN.equalsIgnoreCase(name)) {
									// found username in the DN
									if (logger.isDebugEnabled()) {
										logger.debug("Found real username: " + name);
									}
									userName = StringDataUtils.sanitiseString(name);
									break;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any parse problem, such as an RDN with no "=", only logs and falls back to the first
			// value.
			logger.debug("Unable to determine actual username.", e);
		}
		return userName;
	}


	/**
	 * @param externalUserName The username to look up against the LDAP/AD server.
	 * @return the details of the user with the given user name. Returns null if the user can't be found.
	 * @throws NamingException
	 */
	public static BasicUserDetails getUsersDetails(LdapConfig config, String externalUserName) throws NamingException {

		LdapContext ctx	= null;
		try {
			ctx = createLDAPContextShortTimeout(config);

			// This overload opens and closes its own context, separate from ctx, which is only
			// used for reading the user's attributes.
			String[] userDNs = findUserDNs(config, externalUserName);
			if (userDNs.length == 0) {
				return null;
			}
			// Only get first one.
			BasicUserDetails bd	= getUser(ctx, config, userDNs[0]);

			return bd;

		} finally {
			closeQuietly(ctx);
		}
	}


	/**
	 * Collects the first value of the group name field from every group matched by the wildcarded
	 * group search; the set removes repeated names and the result is sorted ignoring case.
	 */
	public static List<String> getGroupNames(final LdapConfig config) throws NamingException {
		final HashSet<String>	groupNames	= new HashSet<String>();
		LdapContext ctx				= null;
		try {
			ctx = createLDAPContextLongTimeout(config);

			SearchControls searchCtls = new SearchControls();
			searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			searchCtls.setReturningAttributes(new String[] { config.getGroupNameField() });

			String search = MessageFormat.format(config.getGroupSearch(), "*");

			if (logger.isDebugEnabled()) {
				logger.debug("Getting all group names with search: " + search);
			}

			doSearch(ctx, config, search, null, searchCtls, config.getMaxBatchSize(), new ResultHandler() {

				public void handleResult(SearchResult result, int count) throws NamingException {
					Attributes	attrs	= result.getAttributes();

					Attribute attr = attrs.get(config.getGroupNameField());
					if (attr != null) {
						groupNames.add(StringDataUtils.sanitiseString((String) attr.get()));
					}
				}
			});
		} finally {
			closeQuietly(ctx);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Group count: " + groupNames.size());
		}

		ArrayList<String> groupList = new ArrayList<String>(groupNames);
		Collections.sort(groupList, String.CASE_INSENSITIVE_ORDER);

		return groupList;
	}

	/**
	 * Finds one group by name, gathers its member DNs (in ranges when the server supports it),
	 * then reads each DN as a user, dropping repeated usernames and entries with no usable
	 * username; the members come back sorted by username.
	 */
	public static List<BasicUserDetails> getGroupMembers(final LdapConfig config, final String groupName) throws NamingException {

		if (logger.isDebugEnabled()) {
			logger.debug("getGroupMembers: " + groupName);
		}

		final List<String>			 memberDNs		    = new ArrayList<String>();
		final HashSet<String>		 existingUserNames	= new HashSet<String>();
		final List<BasicUserDetails> members			= new ArrayList<BasicUserDetails>();

		int rangeStart	  = 0;
		int batchSize 	  = config.getMaxBatchSize();
		// With batch size 200 the first request is for values 0-199; when the batch size is zero
		// or less the range is never used because ranged fetching stays off.
		int rangeEnd	  = batchSize - 1;
		boolean batchFetchMembers = false;
		int searchResults = 0;

		LdapContext ctx 			= null;
		NamingEnumeration<SearchResult> results = null;
		NamingEnumeration memberEnum	= null;
		try {
			ctx	= createLDAPContextLongTimeout(config);

			if (batchSize > 0) {
				batchFetchMembers = serverSupportsControl(ctx, config, CONTROL_ID_RANGED_FIELDS);
				if (batchFetchMembers) {
					logger.debug("Server does support batch fetching of fields. Batch size: " + batchSize);
				} else {
					logger.debug("Server does not support batch fetching of fields.");
				}
			}

			SearchControls searchCtls = new SearchControls();
			searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// The group name field is matched against the escaped "{0}" argument and ANDed with
			// the configured group search, whose own "{0}" has become a wildcard.
			String search = "(&(" + config.getGroupNameField() + "={0})(" + MessageFormat.format(config.getGroupSearch(), "*") + "))";

			if (logger.isDebugEnabled()) {
				logger.debug("Getting group members with search: " + search);
			}

			boolean finished = false;
			do {
				// In ranged mode the attribute is requested as e.g. "member;range=0-199";
				// otherwise the plain field is requested and the loop runs only once.
				String groupField = batchFetchMembers ? (config.getGroupMemberField() + ";range=" + rangeStart + '-' + rangeEnd) : config.getGroupMemberField();
				searchCtls.setReturningAttributes(new String[] { groupField });
                               
                                if (logger.isDebugEnabled()) {
			                logger.debug("Getting group members with search: " + search + " Field: " + groupField);			        
                                }

				results = ctx.search("", search, new String[] {groupName}, searchCtls);

				// No matching group ends the walk, leaving the member list empty.
				if (!results.hasMoreElements()) {
					// Hmm, suspicious...means cant find the group with the configured GroupNameField under the BaseDN
					finished = true;
					break;
				}

				SearchResult	result	= (SearchResult) results.next();

				Attributes	attrs	= result.getAttributes();
				if ((attrs == null) || (attrs.size() <= 0)) {
					finished = true;
					break; // no group members
				}

				// Only one attribute was requested, so the first one returned is the member list,
				// whose ID may carry the range the server actually sent.
				Attribute groupMemberAttr = (Attribute) attrs.getAll().next();

				// The server marks the final range with an ID ending in "*", e.g.
				// "member;range=200-*", which stops the loop after these values are read.
				if (batchFetchMembers && groupMemberAttr.getID().endsWith("*")) {
					// trailing range wildcard means this is the last set of results.
					finished = true;
				}

				memberEnum = groupMemberAttr.getAll();
				while (memberEnum.hasMoreElements()) {
					String s = (String) memberEnum.next();

					searchResults++;
					String userDN = "";
					// For posix groups the member values are usernames rather than DNs, so each is
					// looked up with the username search and its first matching DN is used; names
					// that match nothing are skipped.
					if (config.isPosixGroups()) {
						// Look up the user DN from the member name
						String[] allDNs = findUserDNs(ctx, config, s);
						if (allDNs.length > 0) {
							userDN = allDNs[0];
						}
					} else {
						userDN = s;
					}
					if (StringUtils.isNotBlank(userDN)) {
						memberDNs.add(userDN);
					}
				}

				closeQuietly(memberEnum);

				closeQuietly(results);

				// Advances by the number of values actually received rather than the requested
				// size, so a server returning fewer than asked still continues from the right
				// point.
				rangeStart += groupMemberAttr.size();
				rangeEnd   = rangeStart + batchSize - 1;

			} while (batchFetchMembers && !finished);

			if (logger.isDebugEnabled()) {
				logger.debug("Member DN count: " + memberDNs.size() + " LDAP search result count: " + searchResults);
			}

			// getUser throws ApplicationException on a lookup failure, so one unreadable member DN
			// ends the whole call.
			for (String userDN : memberDNs) {
				BasicUserDetails u = getUser(ctx, config, userDN);
				if (u == null) {
					continue;
				}

				if (!existingUserNames.contains(u.getUserName())) {
					members.add(u);
					existingUserNames.add(u.getUserName());
				}
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Member count: " + existingUserNames.size());
			}

			Collections.sort(members, UserUtils.buildBasicDetailsUserNameComparator());

		} finally {
			closeQuietly(memberEnum);
			closeQuietly(results);
			closeQuietly(ctx);
		}

		return members;
	}

	/**
	 * Get the user details from the LDAP provider.
	 * @param ctx
	 * @param userDN The full DN of the user
	 * @return the user details, or null if the DN is blank or the user has no username
	 */
	private static BasicUserDetails getUser(LdapContext ctx, LdapConfig config, String userDN) {
		if (StringUtils.isBlank(userDN)) {
			return null;
		}

		try {
			Name	name	   = getParsedDNWithoutBase(config, userDN);
			Attributes attrs = ctx.getAttributes(name, getUserAttributesToRetrieve(config));
			return populateUserFromAttribs(config, userDN, attrs);
		} catch (Exception e) {
			throw new ApplicationException("Error occurred getting user: " + userDN + ". " + e.getMessage(), e);
		}
	}

	//is the specified LDAP control supported by the server?
	private static boolean serverSupportsControl(LdapContext ctx, LdapConfig config, String controlID) {

		Set<String> controls = getSupportedControls(ctx, config);

		boolean supported = controls.contains(controlID);

		if (logger.isDebugEnabled()) {
			logger.debug("Checking for server control: " + controlID + " Supported: " + supported + " Server supports: " + controls);
		}
		return supported;
	}

	/**
	 * Reads the supportedcontrol attribute from the root entry by naming the server URL with no
	 * base DN; a missing attribute, often due to permissions, or any exception yields an empty
	 * set.
	 */
	private static Set<String> getSupportedControls(LdapContext ctx, LdapConfig config) {
		Set<String> result = new HashSet<String>();

		try {
			String controlsField = "supportedcontrol";
			Attributes attrs = ctx.getAttributes(getProviderURLWithoutBaseDN(config), new String[] { controlsField });
			if (attrs == null) {
				return result;
			}

			Attribute attr = attrs.get(controlsField);
			if (attr == null) {
				logger.debug("No supported control field. Possibly not enough permissions to query for the controls");
			} else {
				NamingEnumeration controls = null;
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
			logger.debug("Unable to retrieve supported controls. " + e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Callback for doSearch; count is the 1-based number of the result across all pages.
	 */
	private interface ResultHandler {
		void handleResult(SearchResult result, int count) throws NamingException;
	}

	/**
	 * Runs one search and feeds every result to the handler; with a positive batch size and server
	 * support, pages are fetched in a loop that carries the server's cookie until it comes back
	 * null or empty.
	 */
	private static void doSearch(LdapContext ctx, LdapConfig config, String search, String[] searchArgs, SearchControls searchCtls, int batchSize, ResultHandler resultHandler) throws NamingException {

		// Caps the results handled at 1,000,000 so that a cookie that never empties cannot loop
		// forever.
		final int MAX_RESULT_SANITY_LIMIT = 1000 * 1000; // To prevent infinite loops

		boolean usePagedResultSets = false;
		byte[] cookie   = null;
		int	 totalResults = 0;

		if (batchSize > 0) {
			usePagedResultSets = serverSupportsControl(ctx, config, CONTROL_ID_PAGED_RESULT_SETS);
			if (usePagedResultSets) {
				logger.debug("Server supports paged result sets. Batch size: " + batchSize);
			    try {
				    // Request controls stay on ctx, which each caller creates for this search
				    // alone, so every following search on it is paged.
				    ctx.setRequestControls(new Control[]{new PagedResultsControl(batchSize, true)});
			    } catch (IOException ioe) {
					logger.error("Problem setting up batched paged result sets: " + ioe.getMessage(), ioe);
					usePagedResultSets = false;
			    }
			} else {
				logger.debug("Server does not support paged result sets.");
			}
		}

		int batches = 0;

		NamingEnumeration<SearchResult> results = null;
		try {
			do {
				if ((searchArgs != null) && (searchArgs.length > 0)) {
					results = ctx.search("", search, searchArgs, searchCtls);
				} else {
					results = ctx.search("", search, searchCtls);
				}

				if (usePagedResultSets) {
					if (logger.isDebugEnabled()) {
						logger.debug("LDAP result batch: " + batches + "  Batch size: " + batchSize);
					}
				}

				while ((results != null) && results.hasMoreElements()) {
	                totalResults++;
	                resultHandler.handleResult((SearchResult) results.next(), totalResults);

	                if (totalResults > MAX_RESULT_SANITY_LIMIT) {
	                	// Sanity~ish check in-case things go wrong.
	                	logger.warn("LDAP search '" + search + "' exceeded sanity limit of " + MAX_RESULT_SANITY_LIMIT + " results.  UsingPaged: " + usePagedResultSets + " Batch: " + batches + " BatchSize: " + batchSize);
	                	// Turning paging off both skips the cookie handling below and fails the
	                	// loop condition, so the search stops after this page.
	                	usePagedResultSets	= false;
	                	break;
	                }
				}

				if (usePagedResultSets) {
					// examine the paged results control response
					boolean foundPageSetResponseControl = false;
			        logger.debug("Check response controls");
			        Control[] controls = ctx.getResponseControls();
			        if (controls != null) {
			        	logger.debug("Got controls: " + controls.length);
			            for (int i = 0; i < controls.length; i++) {
			                if (controls[i] instanceof PagedResultsResponseControl) {
			                	foundPageSetResponseControl = true;
			                    PagedResultsResponseControl prrc = (PagedResultsResponseControl)controls[i];
			                    cookie = prrc.getCookie();

							    if (logger.isDebugEnabled()) {
			                        logger.debug("Page response control - Estimated results: " + prrc.getResultSize() + ", Cookie: " + (( cookie == null) ? cookie : new String(Hex.encodeHex(cookie))));
								}
			                }
			            }
			        }
			        logger.debug("Done checking response controls");

			        try {
			        	// Re-activate paged results
			            ctx.setRequestControls(new Control[] {new PagedResultsControl(batchSize, cookie, true)});
			        } catch (IOException ioe) {
						logger.error("Problem re-activating batched LDAP results: " + ioe.getMessage(), ioe);
						usePagedResultSets = false;
			        }

			        // With no response control the cookie is cleared, which ends the loop after
			        // this single page.
			        if (!foundPageSetResponseControl) {
			        	//This may occur if the LDAP server can handle all the results in the one payload
					    if (logger.isDebugEnabled()) {
			        		logger.debug("No PagedResultsResponseControl found for batch: " + batches + ". Assuming results completed.");
			        	}
			        	cookie = null;
			        }
				}

				closeQuietly(results);
				batches++;

			} while (usePagedResultSets && (cookie != null) && (cookie.length > 0));

		} finally {
			closeQuietly(results);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Total search results: " + totalResults);
		}
	}

	/**
	 * LdapName.startsWith compares the rightmost RDNs, so "CN=Bob,OU=Staff,DC=x,DC=y" under base
	 * "DC=x,DC=y" (size 2) becomes "CN=Bob,OU=Staff"; a DN outside the base comes back whole.
	 */
	private static Name getParsedDNWithoutBase(LdapConfig config, String dn) throws InvalidNameException {
		LdapName parsedDN = new LdapName(dn);
		Name parsedBaseDN = config.getParsedBaseDN();

		if (parsedBaseDN != null) {
			if (parsedDN.startsWith(parsedBaseDN)) {
				return parsedDN.getSuffix(parsedBaseDN.size());
			}
		}

		return parsedDN;
	}

	private static boolean authenticateUserDN(LdapConfig config, String userDN, String password) {

		try {
			if (StringUtils.isBlank(userDN)) {
				return false;
			}

			// Opening the context performs the bind, so reaching the next line means the server
			// accepted this DN and password; the context is not kept.
			LdapContext ctx = createLDAPContext(config, userDN, password, false, SHORT_TIMEOUT_MILLIS);
			closeQuietly(ctx);

			return true;
		} catch (NamingException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Error attempting to authenticate user: " + userDN, e);
			}
			return false;
		}
	}

    /**
     * Immutable result of authenticateUserName; failures all share the one constant, while a
     * success carries an empty error and the username to use from then on.
     */
    public static final class AuthResponse {
    	private final boolean _authenticated;
    	private final String  _actualUserName;
    	private final String  _error;

    	public static final AuthResponse FAIL_INVALID_USER_PASS = new AuthResponse(false, "Invalid username or password.", "");

    	private AuthResponse(boolean authenticated, String error, String actualUserName) {
    		_authenticated	  = authenticated;
    		_actualUserName	  = actualUserName;
    		_error = error;
    	}

    	public final boolean isAuthenticated() {
			return _authenticated;
		}
    	public final String getActualUserName() {
			return _actualUserName;
		}
		public final String getError() {
			return _error;
		}
    }

	/**
	 * Try to authenticate a user with the given username and password using the config search setting.
	 * @param userName
	 * @param password
	 * @return an AuthResponse detailing the result of the request.
	 */
	public static AuthResponse authenticateUserName(LdapConfig config, String userName, String password) {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Authenticating user: " + userName);
			}

			if (StringUtils.isBlank(userName)) {
				return AuthResponse.FAIL_INVALID_USER_PASS;
			}

			// Blank passwords are refused here because createLDAPContext leaves out blank
			// credentials, so the bind would not test any password.
			if (StringUtils.isBlank(password)) {
				return AuthResponse.FAIL_INVALID_USER_PASS;
			}

			String[] userDNs = findUserDNs(config, userName);
			if ((userDNs == null) || (userDNs.length == 0)) {
				logger.debug("Cannot find user DN, so don't authenticate");
				return AuthResponse.FAIL_INVALID_USER_PASS;
			}

			// Several matching DNs fail unless the config allows trying each of them.
			if ((userDNs.length > 1) && !config.isAuthenticateDuplicateUsers() ) {
				logger.debug("Duplicate user's found.");
				return AuthResponse.FAIL_INVALID_USER_PASS;
			}

			boolean authSuccess = false;
			String	successfulUserDN = "";
			for (String userDN : userDNs) {
				authSuccess = authenticateUserDN(config, userDN, password);
				if (logger.isDebugEnabled()) {
					logger.debug("Attempted to authenticate user with userDN: " + userDN + " with result: " + authSuccess);
				}
				if (authSuccess) {
					successfulUserDN = userDN;
					break;
				}
			}

			if (!authSuccess) {
				return AuthResponse.FAIL_INVALID_USER_PASS;
			}

			String actualUserName = userName;
			// The stored username may differ in case or form from what was typed, so it is taken
			// from the entry via determineUserName; any error there keeps the typed name.
			if (usersCanHaveMultipleUsernames(config)) {
				// If the config has been set to the username field to 'uid' or 'cn', then this is a user object itself in the LDAP tree. So we can try to determine
				// the actual username using the users DN.

				LdapContext ctx = null;
				try {
					ctx	= createLDAPContextShortTimeout(config);

					BasicUserDetails bd = getUser(ctx, config, successfulUserDN);
					if (bd != null) {
						actualUserName = bd.getUserName();
					}
				} catch (Exception e) {
					logger.debug("Problem determining the actual username. Assume the passed in username is correct. " + e.getMessage(), e);
				} finally {
					closeQuietly(ctx);
				}
			}

			return new AuthResponse(authSuccess, "", actualUserName);
		} catch (NamingException e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Error attempting to authenticate user: " + userName, e);
			}
			return AuthResponse.FAIL_INVALID_USER_PASS;
		}
	}

	/**
	 * Only uid and cn, compared ignoring case, are treated as possibly multi-valued username
	 * fields.
	 */
	private static boolean usersCanHaveMultipleUsernames(LdapConfig config) {
		return ("uid".equalsIgnoreCase(config.getUserNameField()) || "cn".equalsIgnoreCase(config.getUserNameField()));
	}

	/**
	 * Null-safe close that discards NamingException so cleanup in finally blocks cannot hide the
	 * original exception.
	 */
	private static void closeQuietly(LdapContext ctx) {
		if (ctx != null) {
			try {
				ctx.close();
			} catch (NamingException ne) {
				//ignore
			}
		}
	}

	private static void closeQuietly(NamingEnumeration<?> namingEnum) {
		if (namingEnum != null) {
			try {
				namingEnum.close();
			} catch (NamingException e) {
				// ignore
			}
		}
	}


	private static String getProviderURLWithBase(LdapConfig config) {
		String url = getProviderURLWithoutBaseDN(config);

		// Spaces in the base DN are percent-encoded for the URL, e.g. "DC=a, DC=b" becomes
		// "DC=a,%20DC=b".
		return url + config.getBaseDN().replace(" ", "%20"); // encode spaces
	}

	private static String getProviderURLWithoutBaseDN(LdapConfig config) {
		StringBuilder url = new StringBuilder(100);

		if (config.isUseSSL()) {
			url.append("ldaps://");
		} else {
			url.append("ldap://");
		}

		url.append(config.getLdapHost());

		if (config.getLdapPort() > 0) {
			url.append(':').append(config.getLdapPort());
		}

		url.append('/');

		return url.toString();
	}

    /**
     * Runs lookup, user listing, group listing with members, and two bind checks in sequence
     * against one configured directory, printing each result.
     */
    public static void main (String[] args) throws NamingException {

    	LdapConfig conf = new LdapConfig();
    	conf.setMaxBatchSize(200);
    	String userName = "Administrator";

    	conf.setLdapHost("192.168.1.80");
    	conf.setupActiveDirectoryDefaults();
    	conf.setAdminDN("CN=Administrator,CN=Users,DC=test-vm,DC=example");
    	conf.setAdminPassword("password");
    	conf.setBaseDN("DC=test-vm, Dc=EXAMPLE");

		String[] userDNs = findUserDNs(conf, userName);
		String userDN = userDNs.length == 0 ? null : userDNs[0];

		System.out.println("UserDN: " + userDN);

		BasicUserDetails userDetails = getUsersDetails(conf, userName);
		System.out.println("User Details: " + userDetails);

    	List<BasicUserDetails> users = LdapUtils.getUsers(conf);

		System.out.println("\n** All users **");

		System.out.println("UserCount: " + users.size());

		for (BasicUserDetails user : users) {
			System.out.println(user);
		}

		List<String> groups = LdapUtils.getGroupNames(conf);
		// If the search finds no group with this name, getGroupMembers breaks out at once and the
		// count printed is 0.
		groups.add("invalidgroup");

		System.out.println("\n** All group names **");

		for (String groupName : groups) {
			System.out.println("\n" + groupName);
			List<BasicUserDetails> members = LdapUtils.getGroupMembers(conf, groupName);
			System.out.println("MemberCount: " + members.size());

			for (BasicUserDetails member : members) {
				System.out.println("\t" + member);
			}
		}

		System.out.println("\n");

		// Calls the private bind check directly with the first DN found, so each line prints
		// whether that DN and password were accepted.
		System.out.println("Auth? " + authenticateUserDN(conf, userDN, "password"));

		System.out.println("Auth? " + authenticateUserDN(conf, userDN, "password1"));
    }
}
