/*
 * Runs an embedded ApacheDS directory that serves users from a supplied UserProvider through two
 * ToshibaLdapPartition instances, one under dc=toshiba,dc=local and one under dc=pc,dc=local. The
 * constructor wires up the partitions, the authenticators, a root-search redirecting interceptor
 * and the TCP transports, but nothing listens until start is called. start brings up the directory
 * service, adds any missing attribute types to its schema, and only then opens the LDAP ports. An
 * optional daemon thread can periodically log the open LDAP sessions for diagnosis.
 */
package biz.brarorex.pcng.ext.device.toshiba;

import biz.brarorex.pcng.server.ServerConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.directory.server.core.CoreSession;
import org.apache.directory.server.core.DefaultDirectoryService;
import org.apache.directory.server.core.DirectoryService;
import org.apache.directory.server.core.authn.AnonymousAuthenticator;
import org.apache.directory.server.core.authn.AuthenticationInterceptor;
import org.apache.directory.server.core.authn.Authenticator;
import org.apache.directory.server.core.entry.ClonedServerEntry;
import org.apache.directory.server.core.entry.DefaultServerEntry;
import org.apache.directory.server.core.entry.ServerEntry;
import org.apache.directory.server.core.entry.ServerModification;
import org.apache.directory.server.core.filtering.EntryFilteringCursor;
import org.apache.directory.server.core.interceptor.BaseInterceptor;
import org.apache.directory.server.core.interceptor.Interceptor;
import org.apache.directory.server.core.interceptor.NextInterceptor;
import org.apache.directory.server.core.interceptor.context.SearchOperationContext;
import org.apache.directory.server.core.partition.Partition;
import org.apache.directory.server.ldap.LdapServer;
import org.apache.directory.server.ldap.LdapSession;
import org.apache.directory.server.protocol.shared.transport.TcpTransport;
import org.apache.directory.server.protocol.shared.transport.Transport;
import org.apache.directory.shared.ldap.entry.EntryAttribute;
import org.apache.directory.shared.ldap.entry.Modification;
import org.apache.directory.shared.ldap.entry.ModificationOperation;
import org.apache.directory.shared.ldap.filter.ExprNode;
import org.apache.directory.shared.ldap.filter.FilterParser;
import org.apache.directory.shared.ldap.filter.SearchScope;
import org.apache.directory.shared.ldap.message.AliasDerefMode;
import org.apache.directory.shared.ldap.name.LdapDN;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToshibaLdapServer {
	private static final Logger logger = LoggerFactory.getLogger(ToshibaLdapServer.class);

	private final DirectoryService _service;

	private final LdapServer _server;

	private final int _port;

	/**
	 * Not final because it is reset to -1 when the configured keystore file is missing, so start
	 * then reports only the plain port.
	 */
	private int _ldapsPort;

	/**
	 * A negative ldapsPort disables LDAPS. The working directory is a fixed "ttec-ldap" folder
	 * under java.io.tmpdir, so every instance using the same temp directory shares it.
	 */
	public ToshibaLdapServer(ToshibaLdapPartition.UserProvider userProvider, int port, int ldapsPort) throws Exception {
		_port = port;
		_ldapsPort = ldapsPort;
		_service = new DefaultDirectoryService();
		_service.setAllowAnonymousAccess(false);
		_service.setShutdownHookEnabled(true);
		
		File tempDir = new File(System.getProperty("java.io.tmpdir"));
		File wd = new File(tempDir, "ttec-ldap");
		
		_service.setWorkingDirectory(wd);

		// Each partition is initialised with the service before it is registered with it.
		ToshibaLdapPartition toshibaPartition = new ToshibaLdapPartition("dc=toshiba,dc=local", "tosh-admin", userProvider);
		toshibaPartition.init(_service);
		_service.addPartition(toshibaPartition);
		
		ToshibaLdapPartition genericPartition = new ToshibaLdapPartition("dc=pc,dc=local", "pc-admin", userProvider);
		genericPartition.init(_service);
		_service.addPartition(genericPartition);

		List<Interceptor> interceptors = _service.getInterceptors();
		for (Interceptor ic : interceptors) {
			if (ic instanceof AuthenticationInterceptor) {
				AuthenticationInterceptor auth = (AuthenticationInterceptor) ic;
				// LinkedHashSet keeps insertion order, so the anonymous authenticator comes first,
				// followed by the toshiba and then the generic partition authenticators. This set
				// replaces whatever authenticators the interceptor already had.
				Set<Authenticator> authenticators = new LinkedHashSet<Authenticator>();
				authenticators.add(new AnonymousAuthenticator());
				authenticators.add(toshibaPartition.createAuthenticator());
				authenticators.add(genericPartition.createAuthenticator());
				auth.setAuthenticators(authenticators);
			}
		}

		// Appended after the default interceptors, this one rewrites searches whose base DN is
		// empty (the root) so the search runs against the partition that the bound user belongs
		// to.
		interceptors.add(new BaseInterceptor(){
			@Override
			public EntryFilteringCursor search(NextInterceptor next, SearchOperationContext opContext) throws Exception {
				// Only sessions with a client address are redirected. Sessions without one pass
				// through untouched.
				if (opContext.getSession().getClientAddress() != null && opContext.getDn().isEmpty()) {
					LdapDN principal = opContext.getEffectivePrincipal().getJndiName();
					Partition partition;
					// Example: a principal under dc=toshiba,dc=local has a two-RDN prefix that
					// equals that suffix, so it searches the toshiba partition. Any other
					// principal, including one under dc=pc,dc=local, falls to the generic
					// partition.
					if (principal.getPrefix(2).equals(toshibaPartition.getSuffixDn())) {
						partition = toshibaPartition;
					} else {
						partition = genericPartition;
					}
					opContext.setDn(new LdapDN(partition.getSuffixDn()));
					logger.debug("Root search by user: " + principal + ", force to search partition: " + partition.getSuffixDn());
				}
				return next.search(opContext);
			}
		});

		// Hands the modified list back so the chain includes the appended search interceptor.
		_service.setInterceptors(interceptors);

		_server = new LdapServer();
		_server.setDirectoryService(_service);
		_server.setAllowAnonymousAccess(false);
		
		// The plain LDAP transport is always present. LDAPS is added as a second transport only
		// when ldapsPort is non-negative and the keystore file named by ServerConfig exists.
		TcpTransport ldapTransport = new TcpTransport(port);
		ServerConfig appSrvConfig = null;
		boolean usingLDAPS = false;
		if (ldapsPort >= 0) {
			appSrvConfig = ServerConfig.getInstance();
			// check it exists!
			if (new File(appSrvConfig.getServerSslKeystore()).exists()) {
				usingLDAPS = true;
			} else {
				_ldapsPort = -1;
				logger.warn("Unable to find defined SSL keystore file to use for LDAPS:" + new File(appSrvConfig.getServerSslKeystore()).getAbsolutePath() + ". " +
						"LDAPS not configured. Create a keystore using the 'create-ssl-keystore' utility.");
			}
		}
		
		// The LDAPS transport reuses the application server's keystore and key password.
		if (usingLDAPS) {
			logger.debug("Setting up LDAPS port: " + ldapsPort + " for Toshiba LDAP server");
			TcpTransport ldapsTransport = new TcpTransport(ldapsPort);
			ldapsTransport.setEnableSSL(true);
			_server.setTransports(new Transport[] {ldapTransport, ldapsTransport});
			_server.setKeystoreFile(appSrvConfig.getServerSslKeystore());
			_server.setCertificatePassword(appSrvConfig.getServerSslKeyPassword());
		} else {
			_server.setTransports(new Transport[] {ldapTransport});
		}
	}

	/**
	 * The order of steps matters: the schema check uses the running service's admin session, and
	 * the schema is patched before the server accepts clients.
	 */
	public void start() throws Exception {
		String portMsg = null;
		if (_ldapsPort > 0) {
			portMsg = "ports: " + _port + " and " + _ldapsPort + "(LDAPS)";
		} else {
			portMsg = "port: " + _port;
		}
		logger.debug("Starting LDAP server for Toshiba devices on " + portMsg);
		_service.startup();
		checkAndUpdateSchema();
		_server.start();
		logger.debug("LDAP server started.");
	}

	/**
	 * Searches the whole ou=schema subtree for an entry whose m-oid equals the given OID and
	 * reports whether at least one exists. The cursor is closed even when iteration throws.
	 */
	private boolean isAttributeDefined(CoreSession s, String attrOID) throws Exception {
		ExprNode filter = FilterParser.parse("(m-oid=" + attrOID + ")");
		EntryFilteringCursor r = s.search(new LdapDN("ou=schema"), SearchScope.SUBTREE, filter, AliasDerefMode.DEREF_ALWAYS, null);
		try {
			r.beforeFirst();
			return r.next();
		} finally {
			r.close();
		}
	}

	/**
	 * Each attribute type is added only if no schema entry with its OID exists yet, so restarting
	 * with the same working directory does not add it twice.
	 */
	private void checkAndUpdateSchema() throws Exception {
		CoreSession s = _service.getAdminSession();
		String DEPT_ATTR_OID = "1.2.840.113556.1.2.141";
		
		if (!isAttributeDefined(s, DEPT_ATTR_OID)) {
			addServerEntry(s, "department", DEPT_ATTR_OID);
		}

		if (!isAttributeDefined(s, "1.2.840.113556.1.2.141.9999.9999.9999")) {
			addServerEntry(s, "eBMUserCard", "1.2.840.113556.1.2.141.9999.9999.9999");
		}
		
		if (!isAttributeDefined(s, "1.2.840.113556.1.2.141.9999.9999.99991")) {
			addServerEntry(s, "eBMUserPIN", "1.2.840.113556.1.2.141.9999.9999.99991");
		}

		if (!isAttributeDefined(s, "1.2.840.113556.1.4.221")) {
			addServerEntry(s, "sAMAccountName", "1.2.840.113556.1.4.221");
		}

		// Then extends the object class found by this OID so that its entries may carry department
		// and eBMUserCard. eBMUserPIN and sAMAccountName are only defined as attribute types and
		// are not added here.
		String INET_ORD_PERSON_OID = "2.16.840.1.113730.3.2.2";
		ExprNode filter = FilterParser.parse("(m-oid=" + INET_ORD_PERSON_OID + ")");
		EntryFilteringCursor r = s.search(new LdapDN("ou=schema"), SearchScope.SUBTREE, filter, AliasDerefMode.DEREF_ALWAYS, null);
		try {
			r.beforeFirst();
			if (r.next()) {
				ClonedServerEntry inetOrgEntry = r.get();
				EntryAttribute mayAttr = inetOrgEntry.get("m-may");
				// mayAttr is the entry's own attribute and is changed in place, and each modify
				// replaces the whole m-may value set. Example: a may list {a, b} becomes {a, b,
				// department}, and the second modify then writes {a, b, department, eBMUserCard}.
				if (!mayAttr.contains("department")) {
					if (logger.isDebugEnabled()) {
						logger.debug("Adding department to the inet org schema: " + inetOrgEntry);
					}
					mayAttr.add("department");
					List<Modification> mods = new ArrayList<Modification>();
					mods.add(new ServerModification(ModificationOperation.REPLACE_ATTRIBUTE, mayAttr));
					s.modify(inetOrgEntry.getDn(), mods);
				}
				if (!mayAttr.contains("eBMUserCard")) {
					if (logger.isDebugEnabled()) {
						logger.debug("Adding eBMUserCard to the inet org schema: " + inetOrgEntry);
					}
					mayAttr.add("eBMUserCard");
					List<Modification> mods = new ArrayList<Modification>();
					mods.add(new ServerModification(ModificationOperation.REPLACE_ATTRIBUTE, mayAttr));
					s.modify(inetOrgEntry.getDn(), mods);
				}
			}
		} finally {
			r.close();
		}
	}

	/**
	 * Creates a single-valued attribute type entry with case-insensitive equality and substring
	 * matching, keyed by its OID under cn=other in the schema, and stores it through the given
	 * session.
	 */
	private void addServerEntry(CoreSession s, String attrName, String attrOID) throws Exception {
		LdapDN dn = new LdapDN("m-oid=" + attrOID + ",ou=attributeTypes,cn=other,ou=schema");
		ServerEntry attrEntry = new DefaultServerEntry(_service.getRegistries(), dn);
		attrEntry.put("objectClass", "top", "metaTop", "metaAttributeType");
		attrEntry.put("m-oid", attrOID);
		attrEntry.put("m-syntax", "1.3.6.1.4.1.1466.115.121.1.15");
		attrEntry.put("m-substr", "caseIgnoreSubstringsMatch");
		attrEntry.put("m-noUserModification", "FALSE");
		attrEntry.put("m-obsolete", "FALSE");
		attrEntry.put("m-collective", "FALSE");
		attrEntry.put("m-singleValue", "TRUE");
		attrEntry.put("m-usage", "USER_APPLICATIONS");
		attrEntry.put("m-name", attrName);
		attrEntry.put("m-equality", "caseIgnoreMatch");
		attrEntry.put("m-description", "Added by system to support Toshiba");
		
		if (logger.isDebugEnabled()) {
			logger.debug("Adding " + attrName + " attribute to schema: " + attrEntry);
		}
		s.add(attrEntry);
	}
	
	public static void main(String[] args) throws Exception {
	}

	/**
	 * Diagnostic only. It starts a daemon thread, which therefore never keeps the JVM alive; the
	 * thread waits three seconds and then, every 500 ms, logs each open LDAP session with its
	 * remote address.
	 */
	protected void startSessionDumper() {
		Thread t = new Thread(new Runnable(){

			public void run() {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The loop never ends. Any exception is logged and the next pass still runs.
				while (true) {
					try {
						LdapSession[] sessions = _server.getLdapSessionManager().getSessions();
						for (int i = 0; i < sessions.length; i++) {
							LdapSession s = sessions[i];
							IoSession ios = s.getIoSession();
							String remoteAddr = "?";
							// Sessions without an IoSession are logged with "?" as their address.
							if (ios != null) {
								remoteAddr = ios.getRemoteAddress().toString();
							}
							logger.debug(i + ": " + s.toString() + " Remote Addr: " + remoteAddr +
									" coreSession: " + s.getCoreSession());
						}
						// A separator is written only after a non-empty batch, so idle periods add
						// no log lines.
						if (sessions.length > 0) {
							logger.debug("=========================================");
						}
						Thread.sleep(500);
					} catch (Exception e) {
						logger.error("Error dumping sessions", e);
					}
				}
			}

		}, "tosh-ldap-session-dumper");
		t.setDaemon(true);
		t.start();
	}
}
