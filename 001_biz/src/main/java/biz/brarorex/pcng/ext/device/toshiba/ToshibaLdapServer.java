package biz.brarorex.pcng.ext.device.toshiba;

import biz.brarorex.pcng.util.concurrent.Threads;

import com.papercut.server.lang.service.ServerConfig;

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
	private int _ldapsPort;

	public ToshibaLdapServer(ServerConfig serverConfig, ToshibaLdapPartition.UserProvider userProvider, int port, int ldapsPort) throws Exception {
		_port = port;
		_ldapsPort = ldapsPort;
		// Initialise the LDAP directory service.
		_service = new DefaultDirectoryService();

		// Turn off anonymous access.
		_service.setAllowAnonymousAccess(false);

		// Enable the shutdown hook
		_service.setShutdownHookEnabled(true);
		// Working folder in its own sub directory of the tmp dir
		File tempDir = new File(System.getProperty("java.io.tmpdir"));
		File wd = new File(tempDir, "ttec-ldap");
		_service.setWorkingDirectory(wd);

		// Init the Toshiba partition
		final ToshibaLdapPartition toshibaPartition = new ToshibaLdapPartition("dc=toshiba,dc=local", "tosh-admin",
				userProvider);
		toshibaPartition.init(_service);
		_service.addPartition(toshibaPartition);

		// Init the generic partition
		final ToshibaLdapPartition genericPartition = new ToshibaLdapPartition("dc=pc,dc=local", "pc-admin", userProvider);
		genericPartition.init(_service);
		_service.addPartition(genericPartition);

		// Setup the auth mechanism (anonymous and others) after initialising the partitions
		List<Interceptor> interceptors = _service.getInterceptors();
		for (Interceptor ic : interceptors) {
			if (ic instanceof AuthenticationInterceptor) {
				final AuthenticationInterceptor auth = (AuthenticationInterceptor) ic;
				final Set<Authenticator> authenticators = new LinkedHashSet<>();
				authenticators.add(new AnonymousAuthenticator());
				authenticators.add(toshibaPartition.createAuthenticator());
				authenticators.add(genericPartition.createAuthenticator());
				auth.setAuthenticators(authenticators);
			}
		}

		// Add our 'root' interceptor here so that root searches return our found user's partition.
		interceptors.add(new BaseInterceptor() {
			@Override
			public EntryFilteringCursor search(NextInterceptor next, SearchOperationContext opContext) throws Exception {
				if (opContext.getSession().getClientAddress() != null && opContext.getDn().isEmpty()) {
					// A null client-address indicates this is the internal server call
					// An empty DN indicates this is the root search
					// Pick the partition from the authenticated user's DN prefix
					final LdapDN principal = opContext.getEffectivePrincipal().getJndiName();
					final Partition partition =
							principal.getPrefix(2).equals(toshibaPartition.getSuffixDn()) ? toshibaPartition : genericPartition;
					opContext.setDn(new LdapDN(partition.getSuffixDn()));
					logger.debug("Root search by user: {}, force to search partition: {}", principal, partition.getSuffixDn());
				}
				return next.search(opContext);
			}
		});

		// Set the interceptors back in
		_service.setInterceptors(interceptors);

		// Init our LDAP server. This is the point at which we add the ports we intend to be listening on.
		_server = new LdapServer();
		_server.setDirectoryService(_service);
		_server.setAllowAnonymousAccess(false);
		TcpTransport ldapTransport = new TcpTransport(port);
		boolean usingLDAPS = false;
		if (ldapsPort >= 0) {
			if (new File(serverConfig.getServerSslKeystore()).exists()) {   // Only do LDAPS if the keystore exists.
			  usingLDAPS = true;
			} else {
			  _ldapsPort = -1; // LDAPS is not used.
			  logger.warn("Unable to find defined SSL keystore file to use for LDAPS:{}. " +
			      "LDAPS not configured. Create a keystore using the 'create-ssl-keystore' utility.", 
			      new File(serverConfig.getServerSslKeystore()).getAbsolutePath());
			}
		}
		if (usingLDAPS) {
			logger.debug("Setting up LDAPS port: {} for Toshiba LDAP server", ldapsPort);
			final TcpTransport ldapsTransport = new TcpTransport(ldapsPort);
			ldapsTransport.setEnableSSL(true); // Enable SSL on this transport
			_server.setTransports(new Transport[]{ldapTransport, ldapsTransport});
			// Configures the keystore etc for the embedded LDAP server
			_server.setKeystoreFile(serverConfig.getServerSslKeystore());
			_server.setCertificatePassword(serverConfig.getServerSslKeyPassword());
		} else {
			_server.setTransports(new Transport[]{ldapTransport}); // LDAP only
		}
	}

	public void start() throws Exception {
		String portMsg;
		if (_ldapsPort > 0) {
			portMsg = "ports: " + _port + " and " + _ldapsPort + "(LDAPS)";
		} else {
			portMsg = "port: " + _port;
		}
		logger.debug("Starting LDAP server for Toshiba devices on {}", portMsg);
		_service.startup();
		// Install missing attributes etc into the schema
		checkAndUpdateSchema();
		_server.start();
		logger.debug("LDAP server started.");
	}

	private boolean isAttributeDefined(CoreSession s, String attrOID) throws Exception {
		ExprNode filter = FilterParser.parse("(m-oid=" + attrOID + ")");
		// run query to search for the attribute
		EntryFilteringCursor r = s.search(new LdapDN("ou=schema"), SearchScope.SUBTREE, filter,
				AliasDerefMode.DEREF_ALWAYS, null);
		try {
			r.beforeFirst();
			return r.next();
		} finally {
			r.close();
		}
	}

	private void checkAndUpdateSchema() throws Exception {
		final CoreSession s = _service.getAdminSession();

		// Custom department attribute name
		final String DEPT_ATTR_OID = "1.2.840.113556.1.2.141";

		// Check and add department attribute with its own unique OID
		if (!isAttributeDefined(s, DEPT_ATTR_OID)) {
			addServerEntry(s, "department", DEPT_ATTR_OID);
		}

		// Check and add eBMUserCard attribute with its own unique OID
		if (!isAttributeDefined(s, DEPT_ATTR_OID + ".9999.9999.9999")) {
			addServerEntry(s, "eBMUserCard", DEPT_ATTR_OID + ".9999.9999.9999");
		}

		// Check and add eBMUserPIN attribute with its own unique OID (just not re-using the above eBMUserCard)
		if (!isAttributeDefined(s, DEPT_ATTR_OID + ".9999.9999.99991")) {
			addServerEntry(s, "eBMUserPIN", DEPT_ATTR_OID + ".9999.9999.99991");
		}

		// Check and add the sAMAccountName attribute
		if (!isAttributeDefined(s, "1.2.840.113556.1.4.221")) {
			addServerEntry(s, "sAMAccountName", "1.2.840.113556.1.4.221");
		}

		final String INET_ORD_PERSON_OID = "2.16.840.1.113730.3.2.2";
		final ExprNode filter = FilterParser.parse("(m-oid=" + INET_ORD_PERSON_OID + ")");
		// run query to search for the class objects for our 'inetorgperson'
		final EntryFilteringCursor r = s.search(new LdapDN("ou=schema"), SearchScope.SUBTREE, filter,
				AliasDerefMode.DEREF_ALWAYS, null);
		try {
		r.beforeFirst();
		if (r.next()) {
			final ClonedServerEntry inetOrgEntry = r.get();
			// Looking for the right objectclass
			final EntryAttribute mayAttr = inetOrgEntry.get("m-may");
			if (!mayAttr.contains("department")) {
				if (logger.isDebugEnabled()) {
					logger.debug("Adding department to the inet org schema: {}", inetOrgEntry);
				}
				mayAttr.add("department");
				// create the modification items
				final List<Modification> mods = new ArrayList<>();
				mods.add(new ServerModification(ModificationOperation.REPLACE_ATTRIBUTE, mayAttr));
				// now we perform the modify, oldAttr is now newAttr in the DB
				s.modify(inetOrgEntry.getDn(), mods);
			}
			if (!mayAttr.contains("eBMUserCard")) {
				if (logger.isDebugEnabled()) {
					logger.debug("Adding eBMUserCard to the inet org schema: {}", inetOrgEntry);
				}
				mayAttr.add("eBMUserCard");
				// create the modification items
				final List<Modification> mods = new ArrayList<>();
				mods.add(new ServerModification(ModificationOperation.REPLACE_ATTRIBUTE, mayAttr));
				// now we perform the modify, oldAttr is now newAttr in the DB
				s.modify(inetOrgEntry.getDn(), mods);
			}

		}
		} finally {
			r.close();
		}
	}

	private void addServerEntry(final CoreSession s, String attrName, String attrOID) throws Exception {
		// Defines a new string attribute type in the schema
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
			logger.debug("Adding {} attribute to schema: {}", attrName, attrEntry);
		}
		s.add(attrEntry);
	}

	static void main(String[] args) {
	}

	protected void startSessionDumper() {
		Threads.start("tosh-ldap-session-dumper", () -> {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			while (true) {
				try {
					LdapSession[] sessions = _server.getLdapSessionManager().getSessions();
					for (int i = 0; i < sessions.length; i++) {
						LdapSession s = sessions[i];
						IoSession ios = s.getIoSession();
						String remoteAddr = "?";
						if (ios != null) {
							remoteAddr = ios.getRemoteAddress().toString();
						}
						logger.debug("{}: {} Remote Addr: {} coreSession: {}", i, s, remoteAddr, s.getCoreSession());
					}
					if (sessions.length > 0) {
						logger.debug("=========================================");
					}
					Thread.sleep(500);
				} catch (Exception e) {
					logger.error("Error dumping sessions", e);
				}
			}
		});
	}

}
