/*
 * Runs an embedded Apache Directory LDAP server that serves users from a user provider through two
 * ToshibaLdapPartition suffixes, dc=toshiba,dc=local and dc=pc,dc=local. The constructor builds
 * the directory service and wires each partition's authenticator into authentication. It adds a
 * search interceptor that sends root DN searches to the caller's own partition, and it sets up a
 * plain TCP transport plus an optional LDAPS one. start() must follow construction: it starts the
 * service, adds the department, eBMUserCard, eBMUserPIN and sAMAccountName attribute types when
 * missing, then opens the listener.
 */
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

@SuppressWarnings("deprecation")
public class ToshibaLdapServer {

  private static final Logger logger = LoggerFactory.getLogger(ToshibaLdapServer.class);

  private final DirectoryService _service;
  private final LdapServer _server;
  private final int _port;
  /**
   * Not final because the constructor resets it to -1 when LDAPS is requested but no keystore file
   * exists; start() reads it to describe the open ports.
   */
  private int _ldapsPort;

  public ToshibaLdapServer(ServerConfig serverConfig, ToshibaLdapPartition.UserProvider userProvider, int port,
    int ldapsPort) throws Exception {
    _port = port;
    _ldapsPort = ldapsPort;

    // Anonymous access is refused here at the directory level and again on the LdapServer below;
    // the shutdown hook lets the service stop with the JVM.
    _service = new DefaultDirectoryService();
    _service.setAllowAnonymousAccess(false);
    _service.setShutdownHookEnabled(true);

    // Directory service files go in a fixed ttec-ldap folder under the JVM temp directory, so
    // instances using the same temp directory share it.
    File tempDir = new File(System.getProperty("java.io.tmpdir"));
    File workingDirectory = new File(tempDir, "ttec-ldap");
    _service.setWorkingDirectory(workingDirectory);

    // Both partitions take the same user provider and differ only in suffix and admin name; each
    // is initialised against the service before it is added.
    ToshibaLdapPartition toshibaPartition = new ToshibaLdapPartition("dc=toshiba,dc=local", "tosh-admin", userProvider);
    toshibaPartition.init(_service);
    _service.addPartition(toshibaPartition);

    ToshibaLdapPartition genericPartition = new ToshibaLdapPartition("dc=pc,dc=local", "pc-admin", userProvider);
    genericPartition.init(_service);
    _service.addPartition(genericPartition);

    // Register the partitions' authenticators, then add an interceptor that redirects root DN searches
    // to the partition of the searching user:
    List<Interceptor> interceptors = _service.getInterceptors();
    // The authenticator set of the AuthenticationInterceptor is replaced outright; the
    // LinkedHashSet keeps the order anonymous, Toshiba partition, generic partition.
    for (Interceptor interceptor : interceptors) {
      if (interceptor instanceof AuthenticationInterceptor) {
        AuthenticationInterceptor authInterceptor = (AuthenticationInterceptor) interceptor;
        Set<Authenticator> authenticators = new LinkedHashSet<Authenticator>();
        authenticators.add(new AnonymousAuthenticator());
        authenticators.add(toshibaPartition.createAuthenticator());
        authenticators.add(genericPartition.createAuthenticator());
        authInterceptor.setAuthenticators(authenticators);
      }
    }
    // The new interceptor is appended to the end of the existing chain, and the changed list is
    // then set back on the service.
    interceptors.add(new BaseInterceptor() {
      @Override
      public EntryFilteringCursor search(NextInterceptor next, SearchOperationContext opContext)
        throws Exception {
        // Sessions without a client address, and searches with any non-empty base such as
        // ou=schema, pass through unchanged.
        if (opContext.getSession().getClientAddress() != null && opContext.getDn().isEmpty()) {
          LdapDN principal = opContext.getEffectivePrincipal().getJndiName();
          // getPrefix(2) takes the two rightmost RDNs of the bound principal. For example,
          // uid=user1,ou=people,dc=toshiba,dc=local gives dc=toshiba,dc=local and picks the
          // Toshiba partition. Any other principal, including one under dc=pc,dc=local, gets the
          // generic partition.
          Partition partition = principal.getPrefix(2).equals(toshibaPartition.getSuffixDn()) ? toshibaPartition
            : genericPartition;
          opContext.setDn(new LdapDN(partition.getSuffixDn()));
          logger.debug("Root search by user: {}, force to search partition: {}", principal,
            partition.getSuffixDn());
        }
        return next.search(opContext);
      }
    });
    _service.setInterceptors(interceptors);

    _server = new LdapServer();
    _server.setDirectoryService(_service);
    _server.setAllowAnonymousAccess(false);

    // The plain LDAP transport is always configured; LDAPS is added only when ldapsPort is zero or
    // greater and the configured keystore file exists.
    TcpTransport ldapTransport = new TcpTransport(port);

    boolean usingLDAPS = false;
    if (ldapsPort >= 0) {
      if (new File(serverConfig.getServerSslKeystore()).exists()) {
        usingLDAPS = true;
      } else {
        // Turning LDAPS off here keeps start() from reporting a port that was never opened.
        _ldapsPort = -1;
        logger
          .warn(
            "Unable to find defined SSL keystore file to use for LDAPS:{}. LDAPS not configured. Create a keystore using the 'create-ssl-keystore' utility.",
            new File(serverConfig.getServerSslKeystore()).getAbsolutePath());
      }
    }

    if (usingLDAPS) {
      logger.debug("Setting up LDAPS port: {} for Toshiba LDAP server", ldapsPort);
      TcpTransport ldapsTransport = new TcpTransport(ldapsPort);
      ldapsTransport.setEnableSSL(true);
      _server.setTransports(ldapTransport, ldapsTransport);
      // The server's own keystore and key password from the server configuration are reused for
      // LDAPS.
      _server.setKeystoreFile(serverConfig.getServerSslKeystore());
      _server.setCertificatePassword(serverConfig.getServerSslKeyPassword());
    } else {
      _server.setTransports(ldapTransport);
    }
  }

  public void start() throws Exception {
    String portMsg;
    // Only a positive LDAPS port is included in the log message.
    if (_ldapsPort > 0) {
      portMsg = "ports: " + _port + " and " + _ldapsPort + "(LDAPS)";
    } else {
      portMsg = "port: " + _port;
    }
    logger.debug("Starting LDAP server for Toshiba devices on {}", portMsg);

    // The service must be running before the schema check, which uses its admin session. The
    // schema is updated before the listener accepts clients.
    _service.startup();

    // Check if department schema attribute is defined.
    // If not, spec additional attributes to be set to user objects
    checkAndUpdateSchema();

    _server.start();

    logger.debug("LDAP server started.");
  }

  /**
   * Looks up an attribute type by OID anywhere under ou=schema and reports whether at least one
   * entry matched; the cursor is closed even if iteration throws.
   */
  private boolean isAttributeDefined(CoreSession session, String attrOID) throws Exception {
    ExprNode filter = FilterParser.parse("(m-oid=" + attrOID + ")"); // $NON-NLS-1$ //$NON-NLS-2$
    EntryFilteringCursor cursor = session.search(new LdapDN("ou=schema"), SearchScope.SUBTREE, filter,
      AliasDerefMode.DEREF_ALWAYS, null);
    try {
      cursor.beforeFirst();
      return cursor.next();
    } finally {
      cursor.close();
    }
  }

  /**
   * Each attribute type is added only if its OID is not yet in the schema, so later starts add
   * nothing once the entries exist.
   */
  private void checkAndUpdateSchema() throws Exception {

    CoreSession session = _service.getAdminSession();

    final String DEPT_ATTR_OID = "1.2.840.113556.1.2.141";

    if (!isAttributeDefined(session, DEPT_ATTR_OID)) {
      addServerEntry(session, "department", DEPT_ATTR_OID);
    }

    // Make arbitrary eBMUserCard attribute to retrieve specified value for users
    if (!isAttributeDefined(session, DEPT_ATTR_OID + ".9999.9999.9999")) {
      addServerEntry(session, "eBMUserCard", DEPT_ATTR_OID + ".9999.9999.9999");
    }

    // eBMUserPIN's OID differs from eBMUserCard's only by a trailing 1 on the last arc, so the two
    // checks look for separate schema entries.
    if (!isAttributeDefined(session, DEPT_ATTR_OID + ".9999.9999.99991")) {
      addServerEntry(session, "eBMUserPIN", DEPT_ATTR_OID + ".9999.9999.99991");
    }

    if (!isAttributeDefined(session, "1.2.840.113556.1.4.221")) {
      addServerEntry(session, "sAMAccountName", "1.2.840.113556.1.4.221");
    }

    final String INET_ORD_PERSON_OID = "2.16.840.1.113730.3.2.2";
    // Finds the inetOrgPerson object class definition in the schema; if no entry matches, the
    // object class is left unchanged.
    ExprNode filter = FilterParser.parse("(m-oid=" + INET_ORD_PERSON_OID + ")"); // $NON-NLS-1$ //$NON-NLS-2$
    EntryFilteringCursor cursor = session.search(new LdapDN("ou=schema"), SearchScope.SUBTREE, filter,
      AliasDerefMode.DEREF_ALWAYS, null);
    try {
      cursor.beforeFirst();
      if (cursor.next()) {
        ClonedServerEntry inetOrgEntry = (ClonedServerEntry) cursor.get();
        EntryAttribute mayAttr = inetOrgEntry.get("m-may");
        // mayAttr is mutated in place, and each modify replaces the whole m-may value with it, so
        // the second modify also carries department.
        if (!mayAttr.contains("department")) {
          if (logger.isDebugEnabled()) {
            logger.debug("Adding department to the inet org schema: {}", inetOrgEntry);
          }
          mayAttr.add("department");

          List<Modification> mods = new ArrayList<Modification>();
          mods.add(new ServerModification(ModificationOperation.REPLACE_ATTRIBUTE, mayAttr));
          session.modify(inetOrgEntry.getDn(), mods);

        }
        if (!mayAttr.contains("eBMUserCard")) {
          if (logger.isDebugEnabled()) {
            logger.debug("Adding eBMUserCard to the inet org schema: {}", inetOrgEntry);
          }
          mayAttr.add("eBMUserCard");

          List<Modification> mods = new ArrayList<Modification>();
          mods.add(new ServerModification(ModificationOperation.REPLACE_ATTRIBUTE, mayAttr));
          session.modify(inetOrgEntry.getDn(), mods);
        }
      }
    } finally {
      cursor.close();
    }
  }

  /**
   * Builds a schema entry named by the OID under ou=attributeTypes,cn=other,ou=schema, e.g.
   * m-oid=1.2.840.113556.1.4.221,ou=attributeTypes,cn=other,ou=schema for sAMAccountName. Adding
   * it defines a single-valued, user-modifiable string attribute type with case-insensitive
   * equality and substring matching.
   */
  private void addServerEntry(final CoreSession session, final String attrName, final String attrOID)
    throws Exception {
    LdapDN dn = new LdapDN("m-oid=" + attrOID + ",ou=attributeTypes,cn=other,ou=schema");
    // The entry is created against the service's registries so its attributes resolve to schema
    // types.
    ServerEntry attrEntry = new DefaultServerEntry(_service.getRegistries(), dn);
    attrEntry.put("objectClass", new String[] {
      "top", "metaTop", "metaAttributeType"
    });
    attrEntry.put("m-oid", new String[] { attrOID });
    // Directory string syntax OID:
    attrEntry.put("m-syntax",
      new String[] { "1.3.6.1.4.1.1466.115.121.1.15" });
    // caseIgnoreSubstringsMatch matching rule:
    attrEntry.put("m-substr",
      new String[] { "caseIgnoreSubstringsMatch" });
    attrEntry.put("m-noUserModification", new String[] { "FALSE" });
    attrEntry.put("m-obsolete", new String[] { "FALSE" });
    attrEntry.put("m-collective", new String[] { "FALSE" });
    attrEntry.put("m-singleValue", new String[] { "TRUE" });
    attrEntry.put("m-usage", new String[] { "USER_APPLICATIONS" });
    attrEntry.put("m-name", new String[] { attrName });
    // caseIgnoreMatch matching rule:
    attrEntry.put("m-equality",
      new String[] { "caseIgnoreMatch" });
    attrEntry.put("m-description",
      new String[] { "Added by system to support Toshiba" });

    if (logger.isDebugEnabled()) {
      logger.debug("Adding {} attribute to schema: {}", attrName, attrEntry);
    }
    session.add(attrEntry);
  }

  public static void main(String[] args) {
  }

  /**
   * Starts a named background thread that waits 3 seconds, then every 500 ms logs each LDAP
   * session with its index, remote address (or ? when there is no IoSession) and core session; the
   * loop has no exit condition.
   */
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
            LdapSession session = sessions[i];
            IoSession ioSession = session.getIoSession();
            String remoteAddr = "?";
            if (ioSession != null) {
              remoteAddr = ioSession.getRemoteAddress().toString();
            }
            logger.debug("{}: {} Remote Addr: {} coreSession: {}", i, session, remoteAddr,
              session.getCoreSession());
          }
          // The separator is logged only after a pass that found sessions.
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
