/*
 * Serves a read-only LDAP subtree whose user entries are never stored: each one is built per
 * request from a UserProvider callback, next to a fixed root organizationalUnit entry and an admin
 * entry that init creates. init must run before hasEntry, lookup, search or authentication,
 * because all of them compare against the normalised suffix DN and the admin entry it sets up.
 * Lookups and object-scope searches resolve a DN through its uid or sAMAccountName RDN. Subtree
 * searches take the first supported equality term in the filter, turn it into a name, card or
 * PIN/ID lookup, and return at most one entry, which may be checked against a department term.
 * Binds go through the authenticator from createAuthenticator, which checks the admin password
 * locally and passes other users to the provider; add, delete, modify, move and rename are all
 * refused.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import biz.brarorex.pcng.util.ObjectUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.directory.server.core.CoreSession;
import org.apache.directory.server.core.DirectoryService;
import org.apache.directory.server.core.authn.AbstractAuthenticator;
import org.apache.directory.server.core.authn.Authenticator;
import org.apache.directory.server.core.authn.LdapPrincipal;
import org.apache.directory.server.core.entry.ClonedServerEntry;
import org.apache.directory.server.core.entry.DefaultServerEntry;
import org.apache.directory.server.core.entry.ServerEntry;
import org.apache.directory.server.core.filtering.BaseEntryFilteringCursor;
import org.apache.directory.server.core.filtering.EntryFilteringCursor;
import org.apache.directory.server.core.interceptor.context.AddOperationContext;
import org.apache.directory.server.core.interceptor.context.BindOperationContext;
import org.apache.directory.server.core.interceptor.context.DeleteOperationContext;
import org.apache.directory.server.core.interceptor.context.EntryOperationContext;
import org.apache.directory.server.core.interceptor.context.ListOperationContext;
import org.apache.directory.server.core.interceptor.context.LookupOperationContext;
import org.apache.directory.server.core.interceptor.context.ModifyOperationContext;
import org.apache.directory.server.core.interceptor.context.MoveAndRenameOperationContext;
import org.apache.directory.server.core.interceptor.context.MoveOperationContext;
import org.apache.directory.server.core.interceptor.context.RenameOperationContext;
import org.apache.directory.server.core.interceptor.context.SearchOperationContext;
import org.apache.directory.server.core.interceptor.context.UnbindOperationContext;
import org.apache.directory.server.core.partition.Partition;
import org.apache.directory.shared.ldap.constants.AuthenticationLevel;
import org.apache.directory.shared.ldap.cursor.EmptyCursor;
import org.apache.directory.shared.ldap.cursor.SingletonCursor;
import org.apache.directory.shared.ldap.exception.LdapAuthenticationException;
import org.apache.directory.shared.ldap.exception.LdapOperationNotSupportedException;
import org.apache.directory.shared.ldap.filter.BranchNode;
import org.apache.directory.shared.ldap.filter.EqualityNode;
import org.apache.directory.shared.ldap.filter.ExprNode;
import org.apache.directory.shared.ldap.filter.SearchScope;
import org.apache.directory.shared.ldap.message.ResultCodeEnum;
import org.apache.directory.shared.ldap.name.LdapDN;
import org.apache.directory.shared.ldap.name.Rdn;
import org.apache.directory.shared.ldap.schema.AttributeTypeOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read only LDAP partition for Toshiba eBandwidth devices.
 * 
 * User entries are not stored; they are built on demand from a {@link UserProvider}.
 * Searches by user name (uid, cn, sAMAccountName), card (eBMUserCard, pager) and
 * PIN/ID (eBMUserPIN) are supported, each returning at most a single matching entry.
 * Binds are authenticated either against the built-in admin account or via the
 * {@link UserProvider}.
 */
public class ToshibaLdapPartition implements Partition {

	private static final Logger logger = LoggerFactory.getLogger(ToshibaLdapPartition.class);
	
	/**
	 * Attribute names paired with OIDs that a search filter may carry instead of the name;
	 * findAndNormaliseSupportedFilter accepts either form, and the authenticator also accepts the
	 * sAMAccountName OID.
	 */
	public static final String TOSHIBA_CARD_FIELD_OID = "1.2.840.113556.1.2.141.9999.9999.9999";
	public static final String TOSHIBA_CARD_FIELD_NAME = "eBMUserCard";
	public static final String TOSHIBA_PIN_FIELD_OID = "1.2.840.113556.1.2.141.9999.9999.99991";
	public static final String TOSHIBA_PIN_FIELD_NAME = "eBMUserPIN";
	public static final String SAM_ACCOUNT_NAME_FIELD_OID = "1.2.840.113556.1.4.221";
	public static final String SAM_ACCOUNT_NAME_FIELD_NAME = "sAMAccountName";
	/**
	 * Matched by extractDepartmentSearch, alongside the name department, to find a department
	 * restriction in a search filter.
	 */
	public static final String DEPT_ATTR_OID = "1.2.840.113556.1.2.141";
	
	/**
	 * Interface to callback to application when a new LDAP directory
	 * entry has been detected against the expected suffix.
	 *
	 */
	public interface UserProvider {
		/**
		 * Call back to check whether the application would consider
		 * the provided username as existing based on it's application
		 * rules.
		 * 
		 * @param userName The nominated username to test.
		 * @return TRUE if the user exists, else false.
		 */
		boolean userExists(String userName);

		/**
		 * Find a user matching the userName supplied.
		 * 
		 * @param clientAddress The client IP address attempting the lookup.
		 * @param userName The nominated username to test.
		 * @param populateDepartment If TRUE then return populated department attribute.
		 * @return The UserInfo data object populated with populated data.
		 */
		UserInfo lookupUserByName(String clientAddress, String userName, boolean populateDepartment);

		/**
		 * Return the user corresponding to the nominated card value.
		 * 
		 * @param clientAddress The client IP address attempting the lookup.
		 * @param card The card value to search for.
		 * @param populateDepartment If TRUE then return populated department attribute.
		 * @return The UserInfo data object populated with populated data.
		 */
		UserInfo lookupUserByCard(String clientAddress, String card, boolean populateDepartment);

		/**
		 * Return the user corresponding to the nominated PIN/ID value.
		 * 
		 * @param clientAddress The client IP address attempting the lookup.
		 * @param pinOrId The PIN+ID value to search for.
		 * @param populateDepartment If TRUE then return populated department attribute.
		 * @return The UserInfo data object populated with populated data.
		 */
		UserInfo lookupUserByID(String clientAddress, String pinOrId, boolean populateDepartment);

		/**
		 * Validate user login credentials provided.
		 * 
		 * @param clientAddress The address that the request if coming from (if known).
		 * @param userName The nominated user name.
		 * @param password The associated password.
		 * @return The nominated user name if authentication succeeds else null.
		 */
		String authenticateUser(String clientAddress, String userName, String password);
	}
	
	/**
	 * Object used to return to caller informatin 
	 * about directory entries.
	 */
	public static class UserInfo {
		/**
		 * Set once in the constructor and any may be null; createUserEntry leaves out blank
		 * department, email, display name and PIN values.
		 */
		private final String _userName;
		private final String _displayName;
		private final String _department;
		private final String _email;
		private final String _pin;
		
		public UserInfo(String userName, String displayName, String department, String email, String pin) {
			_userName = userName;
			_displayName = displayName;
			_department = department;
			_email = email;
			_pin = pin;
		}
		
		public String getUserName() {
			return _userName;
		}
		
		public String getDisplayName() {
			return _displayName;
		}
		
		public String getDepartment() {
			return _department;
		}
		
		public String getEmail() {
			return _email;
		}
		
		public String getPIN() {
			return _pin;
		}
		
		@Override
		public String toString() {
			// A non-null PIN is shown only as four asterisks, so the user logged by search never
			// exposes it.
			return ObjectUtils.createToStringBuilder(this)
				.append("user", _userName)
				.append("displayName", _displayName)
				.append("dept", _department)
				.append("email", _email)
				.append("pin", _pin == null ? null : "****")
				.toString();
		}	
	}
	
	/**
	 * _id and _cacheSize are only stored and returned through the Partition accessors; nothing
	 * else here reads them.
	 */
	private String _id;
	private int _cacheSize;
	/**
	 * _suffix is fixed at construction, while _suffixDn, _ouEntry and _adminEntry stay null until
	 * init; isInitialized reports whether _ouEntry has been set.
	 */
	private final String _suffix;
	private LdapDN _suffixDn;
	private ServerEntry _ouEntry;
	private final String _adminName;
	/**
	 * Compared byte for byte, as UTF-8, with the credentials of a bind to the admin DN.
	 */
	private final String _adminPassword = "<ADMIN_PASSWORD>";
	private ServerEntry _adminEntry;
	private final UserProvider _userProvider;
	
	/**
	 * The provider may be null, in which case only the root and admin entries resolve, subtree
	 * searches return nothing and only the admin can bind.
	 */
	ToshibaLdapPartition(String suffix, String adminName, UserProvider userProvider) {
		_suffix = suffix;
		_adminName = adminName;
		_userProvider = userProvider;
	}

	@Override
	public void init(DirectoryService core) throws Exception {
		
		String infoMsg = String.format("Initializing %s with suffix %s", this.getClass().getSimpleName(), _suffix);
		logger.debug(infoMsg);
		// The suffix DN is normalised against the server's attribute-type registry, so the later
		// equals checks against it use the normalised form.
		_suffixDn = new LdapDN(_suffix);
		_suffixDn.normalize(core.getRegistries().getAttributeTypeRegistry().getNormalizerMapping());
		// The root entry's ou is the user-provided value of the suffix's leaf RDN; for a suffix of
		// ou=users,dc=example it is users.
		Rdn rdn = _suffixDn.getRdn();
		ServerEntry entry = new DefaultServerEntry(core.getRegistries(), _suffixDn);
		entry.put("objectClass", "top", "organizationalUnit");
		entry.put("ou", rdn.getUpValue().toString());
		entry.put("description", "server partition");
		
		_ouEntry = entry;
		
		// Create admin user entry
		_adminEntry = createUserEntry(core, _adminName, null, null, null, null); 
		
		logger.debug("Initialising done.");
	}
	
	/**
	 * Builds an inetOrgPerson entry in memory for one user under the suffix; it is never
	 * persisted, so every lookup or search builds a new one.
	 */
	private ServerEntry createUserEntry(DirectoryService core, String uid, String displayName, String dept, String email, String pin) {
		try {
            // The DN is the uid joined to the suffix, so uid alice under ou=users,dc=example gives
            // uid=alice,ou=users,dc=example.
            String dnStr = "uid=" + uid + "," + _suffix;
			LdapDN dn = new LdapDN(dnStr);
            dn.normalize(core.getRegistries().getAttributeTypeRegistry().getNormalizerMapping());
			ServerEntry entry = new DefaultServerEntry(core.getRegistries(), dn);
			entry.put("objectClass", "top", "person", "organizationalPerson", "inetOrgPerson");
		
			entry.put("uid", uid);
			// sAMAccountName mirrors the uid for every user except the admin.
			if (!uid.equals(_adminName)) {
				entry.put(SAM_ACCOUNT_NAME_FIELD_NAME, uid);
			}
			
			// The standard person class requires sn and cn, so sn gets an empty value and cn
			// repeats the uid.
			entry.put("sn", "");
			entry.put("cn", uid);
			
			// Blank optional values are left out entirely rather than stored as empty attributes.
			if (StringUtils.isNotBlank(dept)) {
				entry.put("department", dept);
			}
			
			if (StringUtils.isNotBlank(email)) {
				entry.put("mail", email);
			}
			if (StringUtils.isNotBlank(displayName)) {
				entry.put("displayName", displayName);
			}
			if (StringUtils.isNotBlank(pin)) {
				entry.put(TOSHIBA_PIN_FIELD_NAME, pin);
			}
			return entry;
		} catch (Exception e) {
			// DN parsing errors become unchecked exceptions, so callers such as lookupInternal and
			// search need not declare them.
			throw new RuntimeException("Error constructing user entry: " + e.getMessage(), e);
		}
	}
	
	String getAdminName() {
		return _adminName;
	}
	
	@Override
	public boolean isInitialized() {
		return _ouEntry != null;
	}

	@Override
	public void destroy() throws Exception {
		logger.debug("destroying partition");
	}
	
	@Override
	public LdapDN getSuffixDn() throws Exception {
		return _suffixDn;
	}

	@Override
	public LdapDN getUpSuffixDn() throws Exception {
		// Builds a new, non-normalised DN from the suffix string on each call, keeping the form
		// the user supplied.
		return new LdapDN(_suffix);
	}

	@Override
	public boolean hasEntry(EntryOperationContext ctx) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("has entry: " + ctx.getDn());
		}
		LdapDN dn = ctx.getDn();

		// The root and admin DNs always exist; any other DN exists only if the provider confirms
		// its user.
		if (dn.equals(_suffixDn)) {
			return true;
		}
		if (dn.equals(_adminEntry.getDn())) {
			return true;
		}
		UserProvider up = _userProvider;
		if (up != null) {
			Rdn rdn = dn.getRdn();
			// Only RDNs typed uid or sAMAccountName, compared case-insensitively on the
			// user-provided type, go to the provider, and the value is passed as written, whereas
			// lookupInternal lowercases and trims it.
			if ("uid".equalsIgnoreCase(rdn.getUpType()) || SAM_ACCOUNT_NAME_FIELD_NAME.equalsIgnoreCase(rdn.getUpType())) {
				String userName = rdn.getUpValue();
				return _userProvider.userExists(userName);
			}
		}
		return false;  
	}
	
	private boolean isAdminDN(LdapDN dn) {
		return dn.equals(_adminEntry.getDn());
	}
	
	@Override
	public ClonedServerEntry lookup(LookupOperationContext ctx) {

		if (logger.isDebugEnabled()) {
			logger.debug("lookup(dn=" + ctx.getDn() + "), attrs: " + ctx.getAttrsId());
		}
		
		// The provider is asked for department data only when the requested attribute ids include
		// department, matched case-insensitively.
		boolean requestedDeptAttrib = false;
		String[] attribs = ctx.getAttrsIdArray();
		for (String attr : attribs) {
			if ("department".equalsIgnoreCase(attr)) {
				requestedDeptAttrib = true;
				break;
			}
		}
		
		return lookupInternal(ctx.getSession(), ctx.getDn(), requestedDeptAttrib);
	}

	/**
	 * Resolves a DN to a cloned entry: the root, the admin, or a provider user found through a uid
	 * or sAMAccountName RDN; it returns null for anything else or when no provider is set.
	 */
	private ClonedServerEntry lookupInternal(CoreSession session, LdapDN dn, boolean populateDepartment) {
		if (dn.equals(_suffixDn)) {
			// virtual top level root entry
			return new ClonedServerEntry(_ouEntry);
		}
		if (dn.equals(_adminEntry.getDn())) {
			return new ClonedServerEntry(_adminEntry);
		}
		
		UserProvider up = _userProvider;
		if (up != null) {
			Rdn rdn = dn.getRdn();
			if ("uid".equalsIgnoreCase(rdn.getUpType()) || SAM_ACCOUNT_NAME_FIELD_NAME.equalsIgnoreCase(rdn.getUpType())) {
				String addrStr = getClientIPAddress(session);
				// The name is lowercased and trimmed before it reaches the provider, so an RDN
				// value of Alice is looked up as alice.
				String userName = StringUtils.trimToEmpty(rdn.getUpValue().toLowerCase());
				
				// With department requested, the full UserInfo builds the entry; without it, only
				// existence is checked and the entry carries just the uid-derived attributes.
				if (populateDepartment) { 
					UserInfo userInfo = up.lookupUserByName(addrStr, userName, populateDepartment);
					if (userInfo != null) {
						// The PIN is never put on entries returned by lookup; only subtree
						// searches include it.
						ServerEntry se = createUserEntry(session.getDirectoryService(), userInfo.getUserName(), userInfo.getDisplayName(),
								userInfo.getDepartment(), userInfo.getEmail(), null);
						return new ClonedServerEntry(se);
					}
				} else if (up.userExists(userName)) {
					ServerEntry se = createUserEntry(session.getDirectoryService(), userName, null, null, null, null);
					return new ClonedServerEntry(se);
				}
			}
		}
		return null;
	}
	
	@Override
	public EntryFilteringCursor search(SearchOperationContext ctx) throws Exception {
		
		if (logger.isDebugEnabled()) {
			logger.debug("search((dn=" + ctx.getDn() + ", filter=" + ctx.getFilter() 
					+ ", scope=" + ctx.getScope() + ", attribs=" + ctx.getReturningAttributes());
		}

		// Returning attributes may be null, in which case the department is not requested unless
		// the filter names one.
		boolean departmentAttribRequested = false;
		Set<AttributeTypeOptions> attribs = ctx.getReturningAttributes();
		if (attribs != null) {
			for (AttributeTypeOptions ato : attribs) {
				if ("department".equalsIgnoreCase(ato.getAttributeType().getName())) {
					departmentAttribRequested = true;
					break;
				}
			}
		}
		
		
		SearchScope scope = ctx.getScope();
		// OBJECT scope resolves the base DN like lookup, SUBTREE runs one provider lookup, and
		// every other scope falls through to an empty result.
		switch (scope) {
			case OBJECT:
				ClonedServerEntry e = lookupInternal(ctx.getSession(), ctx.getDn(), departmentAttribRequested);
				if (e != null) {
					return singleResult(e, ctx);
				}
				break;
			case SUBTREE:
				
				// The attribute is already renamed to uid, eBMUserCard, eBMUserPIN or pager, so
				// the comparisons below match on those exact names.
				EqualityNode<?> f = findAndNormaliseSupportedFilter(ctx.getFilter());
				if (f != null) {
					logger.debug("Performing supported search: " + f);
					
					String attrib = f.getAttribute();
					String value = f.getValue().getString();
					UserProvider up = _userProvider; 
					if (up != null) {
						String addrStr = getClientIPAddress(ctx.getSession());
						
						String searchDeptName = extractDepartmentSearch(ctx.getFilter());
						if (!departmentAttribRequested && StringUtils.isNotBlank(searchDeptName)) {
							// The filter names a department, so fetch the department attribute
							// to confirm that the found user is in that department.
							logger.debug("Looking for dept '" + searchDeptName + "' retrieve dept attrib.");
							departmentAttribRequested = true;
						}
						
						UserInfo user = null;
						// cn, commonName and sAMAccountName terms also arrive here as uid, because
						// findAndNormaliseSupportedFilter renames them.
						if (attrib.equals("uid")) {
							if (logger.isDebugEnabled()) {
								logger.debug("search for user: " + value + ", client: " + addrStr + ", return dept: " + departmentAttribRequested);
							}
							user = up.lookupUserByName(addrStr, value, departmentAttribRequested);
						} else if (attrib.equals(TOSHIBA_CARD_FIELD_NAME) || attrib.equals("pager")) {
							// Card searches may use either the "eBMUserCard" or the "pager" field.
							if (logger.isDebugEnabled()) {
								logger.debug("search for card: " + value + ", client: " + addrStr + ", return dept: " + departmentAttribRequested);
							}
							user = up.lookupUserByCard(addrStr, value, departmentAttribRequested);
						} else if (attrib.equals(TOSHIBA_PIN_FIELD_NAME)) {
							if (logger.isDebugEnabled()) {
								logger.debug("search for PIN/ID, client: " + addrStr + ", return dept: " + departmentAttribRequested);
							}
							user = up.lookupUserByID(addrStr, value, departmentAttribRequested);
						}
						// Breaking out of the switch falls through to the empty cursor at the end
						// of the method.
						if (user == null) {
							logger.debug("No user found matching search");
							break;
						}
						logger.debug("Found: " + user);
						// With filter (&(uid=bob)(department=Sales)), a user whose department is
						// sales still matches because the check ignores case, while Finance, or no
						// department, gives an empty result.
						if (StringUtils.isNotBlank(searchDeptName) && !searchDeptName.equalsIgnoreCase(user.getDepartment())) {
							logger.debug("User '" + user.getUserName() + "' does not have role/dept '" + searchDeptName 
									+ "'.  User dept: " + user.getDepartment());
							break;
						}
						// Unlike lookup, search results carry the PIN when the provider returned
						// one.
						ServerEntry se = createUserEntry(ctx.getSession().getDirectoryService(), user.getUserName(), user.getDisplayName(), 
									user.getDepartment(), user.getEmail(), user.getPIN());
						return singleResult(se, ctx);
					}
				} else {
					logger.debug("Unsupported filter: " + ctx.getFilter());
				}
				break;		
			default:
				break;
		}
		// Reached whenever no single entry was found, so callers always get a cursor and never
		// null.
		return new BaseEntryFilteringCursor(new EmptyCursor(), ctx);
	}

	/**
	 * Walks the filter depth first and returns the value of the first equality term on department
	 * or its OID, or null if there is none; a NOT or OR around it is not taken into account.
	 */
	private String extractDepartmentSearch(ExprNode filter) {

		if (filter instanceof EqualityNode) {
			@SuppressWarnings("unchecked")
			EqualityNode<String> eqNode = (EqualityNode<String>) filter;
			String attr = eqNode.getAttribute();
			if (DEPT_ATTR_OID.equals(attr) || "department".equalsIgnoreCase(attr)) {
				return eqNode.getValue().get();
			}
			return null;
		}
		
		if (filter instanceof BranchNode) {
			logger.debug("Branch node: " + filter);
			BranchNode branchNode = (BranchNode) filter;
			for (ExprNode node : branchNode.getChildren()) {
				String n = extractDepartmentSearch(node);
				if (n != null)
					return n;
			}
		} else {
			logger.debug("Unhandled filter node type: " + filter.getClass().getSimpleName());
		}
		return null;
	}

	/**
	 * Returns a new equality node renamed to a canonical attribute, keeping the original value,
	 * for the first supported term found depth first in child order; a filter such as
	 * (|(cn=a)(uid=b)) therefore searches only for a.
	 */
	private EqualityNode<?> findAndNormaliseSupportedFilter(ExprNode filter) {
		if (filter instanceof EqualityNode) {
			@SuppressWarnings("unchecked")
			EqualityNode<String> eqNode = (EqualityNode<String>) filter;
			String attr = eqNode.getAttribute();
			if ("0.9.2342.19200300.100.1.1".equals(attr) || "uid".equalsIgnoreCase(attr)) {
				return new EqualityNode<String>("uid", eqNode.getValue());
			}
			if ("2.5.4.3".equals(attr) || "cn".equalsIgnoreCase(attr) || "commonName".equalsIgnoreCase(attr)) {
				logger.debug("Converting 'cn' search to 'uid' search.");
				return new EqualityNode<String>("uid", eqNode.getValue());
			}
			if (SAM_ACCOUNT_NAME_FIELD_OID.equals(attr) || SAM_ACCOUNT_NAME_FIELD_NAME.equalsIgnoreCase(attr)) {
				logger.debug("Converting 'sAMAccountName' search to 'uid' search.");
				return new EqualityNode<String>("uid", eqNode.getValue());
			}
			// Unlike the other names, the card and PIN names are matched case-sensitively.
			if (TOSHIBA_CARD_FIELD_OID.equals(attr) || TOSHIBA_CARD_FIELD_NAME.equals(attr)) {
				return new EqualityNode<String>(TOSHIBA_CARD_FIELD_NAME, eqNode.getValue());
			}
			if (TOSHIBA_PIN_FIELD_OID.equals(attr) || TOSHIBA_PIN_FIELD_NAME.equals(attr)) {
				return new EqualityNode<String>(TOSHIBA_PIN_FIELD_NAME, eqNode.getValue());
			}
			if ("0.9.2342.19200300.100.1.42".equals(attr) || "pager".equalsIgnoreCase(attr)) {
				return new EqualityNode<String>("pager", eqNode.getValue());
			}
			return null;
		}
		
		// Children are tried in order and the first supported descendant wins; other node types,
		// such as substring or presence terms, yield null.
		if (filter instanceof BranchNode) {
			logger.debug("Branch node: " + filter);
			BranchNode branchNode = (BranchNode) filter;
			for (ExprNode node : branchNode.getChildren()) {
				EqualityNode<?> n = findAndNormaliseSupportedFilter(node);
				if (n != null)
					return n;
			}
		} else {
			logger.debug("Unhandled filter node type: " + filter.getClass().getSimpleName());
		}
		return null;
	}


	/**
	 * Wraps one entry in a cursor bound to the search context, which applies the context's
	 * filtering to it.
	 */
	private EntryFilteringCursor singleResult(ServerEntry entry, SearchOperationContext ctx) {
		return new BaseEntryFilteringCursor(new SingletonCursor(entry), ctx);
	}

	@Override
	public EntryFilteringCursor list(ListOperationContext opContext) {
		if (logger.isDebugEnabled()) {
			logger.debug("list: " + opContext);
		}
		return null;
	}

	@Override
	public ClonedServerEntry lookup(Long id) {
		if (logger.isDebugEnabled()) {
			logger.debug("lookup: " + id);
		}
		return null;
	}

	/**
	 * The authenticator checks admin binds against the local admin password and all other binds
	 * through the provider; every failure ends in LdapAuthenticationException.
	 */
	public Authenticator createAuthenticator() {
		return new AbstractAuthenticator(AuthenticationLevel.SIMPLE.toString()) {
			@Override
			public LdapPrincipal authenticate(BindOperationContext opContext) throws Exception {

				LdapDN dn = opContext.getDn();
				// The bind DN's two-RDN prefix must equal the normalised suffix DN, or the bind is
				// refused here before any password check.
				if (!dn.getPrefix(2).equals(getSuffixDn())) {
					throw new LdapAuthenticationException("This partition not responsible.");
				}
				// An admin bind never reaches the provider; a wrong password fails at once.
				if (isAdminDN(dn)) {
					if (Arrays.equals(opContext.getCredentials(), _adminPassword.getBytes("UTF-8"))) {
						return new LdapPrincipal(dn, AuthenticationLevel.SIMPLE);
					} else {
						throw new LdapAuthenticationException("Failed authentication");
					}
				}
				if (logger.isDebugEnabled()) {
					logger.debug("Authenticate: " + dn);
				}

				// The user name comes from the RDN at index size minus one, and its normalised
				// type must be uid, sAMAccountName or one of their OIDs.
				Rdn rdn = dn.getRdn(dn.size() - 1);
				String normType = rdn.getNormType();
				if (normType.equalsIgnoreCase("uid") || normType.equals("0.9.2342.19200300.100.1.1") ||
						normType.equals("sAMAccountName") || normType.equals(SAM_ACCOUNT_NAME_FIELD_OID)) {		// <- AD
					String userName = rdn.getUpValue();
					// Credentials are decoded as UTF-8 for the provider; an empty password is
					// still passed on, and the provider decides.
					String password = new String(opContext.getCredentials(), "UTF-8");
					UserProvider up = _userProvider;
					if (up != null) {
						String ipAddr = getClientIPAddress(opContext.getSession());
						if (logger.isDebugEnabled()) {
							logger.debug("authenticate user: " + userName + ", client: " + ipAddr);
						}
						// Any non-null returned name counts as success, and the principal is built
						// from the bind DN, not from the returned name.
						String authUserName = up.authenticateUser(ipAddr, userName, password);
						if (authUserName != null) {
							logger.debug("Successfully authenticated as: " + authUserName);
							return new LdapPrincipal(dn, AuthenticationLevel.SIMPLE);
						}
					}
				}
				throw new LdapAuthenticationException("Failed authentication");
			}
		};
	}

	/**
	 * Gives the provider the client's textual IP address, or null when the session, its address or
	 * a non-IP socket address leaves it unknown.
	 */
	private String getClientIPAddress(CoreSession coreSession) {
		if (coreSession == null) {
			if (logger.isDebugEnabled())
				logger.debug("Unknown client address - unknown session");
			return null;
		}
		SocketAddress addr = coreSession.getClientAddress();
		if (addr == null) {
			if (logger.isDebugEnabled())
				logger.debug("Unknown client address");
			return null;
		}
		
		if (addr instanceof InetSocketAddress) {
			InetSocketAddress inetAddr = (InetSocketAddress) addr;
			InetAddress ad = inetAddr.getAddress();
			return ad.getHostAddress();
		} else {
			if (logger.isDebugEnabled())
				logger.debug("Unexpected address type: " + addr.getClass().getSimpleName() + " - " + addr);
		}
		return null;
	}

	@Override
	public void bind(BindOperationContext opContext) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("bind: " + opContext);
		}
	}

	@Override
	public void unbind(UnbindOperationContext opContext) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("unbind: " + opContext);
		}
	}

	/**
	 * add, delete, modify, move, rename and moveAndRename all fail through notSupportedReadOnly
	 * with an UNWILLING_TO_PERFORM result.
	 */
	@Override
	public void add(AddOperationContext opContext) throws LdapOperationNotSupportedException {
		notSupportedReadOnly();
	}

	@Override
	public void delete(DeleteOperationContext opContext) throws LdapOperationNotSupportedException {
		notSupportedReadOnly();
	}

	@Override
	public void modify(ModifyOperationContext opContext) throws LdapOperationNotSupportedException {
		notSupportedReadOnly();
	}

	@Override
	public void move(MoveOperationContext opContext) throws LdapOperationNotSupportedException {
		notSupportedReadOnly();
	}

	@Override
	public void rename(RenameOperationContext opContext) throws LdapOperationNotSupportedException {
		notSupportedReadOnly();
	}

	@Override
	public void moveAndRename(MoveAndRenameOperationContext opContext) throws LdapOperationNotSupportedException {
		notSupportedReadOnly();
	}
	private void notSupportedReadOnly() throws LdapOperationNotSupportedException {
		throw new LdapOperationNotSupportedException("Not supported, read only.", ResultCodeEnum.UNWILLING_TO_PERFORM);
	}


	@Override
	public void sync() {
	}

	@Override
	public String getId() {
		return _id;
	}

	@Override
	public void setId(String id) {
		this._id = id;
	}

	@Override
	public int getCacheSize() {
		return _cacheSize;
	}

	@Override
	public void setCacheSize(int cacheSize) {
		this._cacheSize = cacheSize;
	}

	@Override
	public String getSuffix() {
		return _suffix;
	}

	@Override
	public void setSuffix(String suffix) {
		// The suffix is final and the normalised DN and entries are built from it in init, so it
		// cannot be replaced afterwards.
		throw new NotImplementedException("Toshiba partition suffix cannot be changed.");
	}
	
	
}
