/*
 * Embeds an ApacheDS LDAP server that serves users through two ToshibaLdapPartition instances, one
 * under dc=toshiba,dc=local and one under dc=pc,dc=local, both backed by the same UserProvider.
 * The constructor configures the directory service, replaces the authentication interceptor's
 * authenticators, and appends an interceptor that redirects root searches to one partition. It
 * then sets a plain transport, plus an LDAPS transport when a keystore exists. start() must be
 * called after construction: it starts the service, adds missing schema attribute types and
 * inetOrgPerson MAY values through the admin session, and only then opens the network listener.
 * startSessionDumper is an optional diagnostic loop over open sessions.
 */
package biz.brarorex.pcng.ext.device.toshiba;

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

    /**
     * Not final because the constructor resets it to -1 when no keystore is found; start() reads
     * it only to word the startup log message.
     */
    private int _ldapsPort;

    public ToshibaLdapServer(ServerConfig serverConfig, ToshibaLdapPartition.UserProvider userProvider, int port,
            int ldapsPort) throws Exception {
        _port = port;
        _ldapsPort = ldapsPort;
        // Anonymous access is refused at the directory service level here, and again on the
        // LdapServer below.
        _service = new DefaultDirectoryService();
        _service.setAllowAnonymousAccess(false);
        _service.setShutdownHookEnabled(true);

        // The service's working directory is the "ttec-ldap" folder under the JVM temp directory;
        // the existence checks in checkAndUpdateSchema let start() run against a folder left by an
        // earlier run.
        File tempDir = new File(System.getProperty("java.io.tmpdir"));

        File wd = new File(tempDir, "ttec-ldap");
        _service.setWorkingDirectory(wd);

        // Each partition is initialised with the service before it is added; the two differ only
        // in suffix DN and admin name, and they share one userProvider.
        ToshibaLdapPartition toshibaPartition = new ToshibaLdapPartition("dc=toshiba,dc=local", "tosh-admin",
                userProvider);
        toshibaPartition.init(_service);
        _service.addPartition(toshibaPartition);

        ToshibaLdapPartition genericPartition = new ToshibaLdapPartition("dc=pc,dc=local", "pc-admin", userProvider);
        genericPartition.init(_service);
        _service.addPartition(genericPartition);

        // This list is edited here, with authenticators swapped and a search interceptor appended
        // at its end, and is passed back through setInterceptors after the loop.
        List<Interceptor> interceptors = _service.getInterceptors();
        for (Interceptor ic : interceptors) {
            if (ic instanceof AuthenticationInterceptor) {
                AuthenticationInterceptor auth = (AuthenticationInterceptor) ic;

                // The LinkedHashSet keeps insertion order: the anonymous authenticator first, then
                // the toshiba partition's, then the generic partition's.
                Set<Authenticator> authenticators = new LinkedHashSet<>();
                authenticators.add(new AnonymousAuthenticator());

                // Support both partitions:
                authenticators.add(toshibaPartition.createAuthenticator());
                authenticators.add(genericPartition.createAuthenticator());

                auth.setAuthenticators(authenticators);
            }
        }

        // Root ('') searches by clients are redirected to the partition matching the bound user's principal.
        interceptors.add(new BaseInterceptor() {
            public EntryFilteringCursor search(NextInterceptor next, SearchOperationContext opContext) throws Exception {

                // Sessions without a client address pass straight through, so only searches from
                // network clients can be redirected.
                if (opContext.getSession().getClientAddress() != null) {

                    if (opContext.getDn().isEmpty()) {
                        // Client searching root!

                        LdapDN principal = opContext.getEffectivePrincipal().getJndiName();
                        // getPrefix(2) takes the two rightmost RDNs of the bound principal's DN.
                        // For example, uid=alice,dc=toshiba,dc=local gives dc=toshiba,dc=local and
                        // selects the toshiba partition, while any other principal, such as one
                        // under dc=pc,dc=local, gets the generic partition.
                        Partition partition = principal.getPrefix(2).equals(toshibaPartition.getSuffixDn())
                                ? toshibaPartition
                                : genericPartition;
                        opContext.setDn(new LdapDN(partition.getSuffixDn()));

                        logger.debug("Root search by user: " + principal + ", force to search partition: "
                                + partition.getSuffixDn());
                    }
                }

                // Whether or not it was redirected, the operation continues down the rest of the
                // interceptor chain.
                return next.search(opContext);
            }
        });

        _service.setInterceptors(interceptors);

        _server = new LdapServer();
        _server.setDirectoryService(_service);

        _server.setAllowAnonymousAccess(false);

        // The plain LDAP transport is set up in every case; LDAPS is only ever added beside it.
        TcpTransport ldapTransport = new TcpTransport(port);

        boolean usingLDAPS = false;
        // A negative ldapsPort disables LDAPS. A zero or positive one enables it only when the
        // configured keystore file exists; otherwise a warning is logged and plain LDAP alone is
        // served.
        if (ldapsPort >= 0) {
            if (new File(serverConfig.getServerSslKeystore()).exists()) {
                usingLDAPS = true;
            } else {
                _ldapsPort = -1; // set the port to -1 so we don't print the confusing ldaps port msg after the below
                logger.warn("Unable to find defined SSL keystore file to use for LDAPS:"
                        + new File(serverConfig.getServerSslKeystore()).getAbsolutePath()
                        + ". LDAPS not configured. Create a keystore using the 'create-ssl-keystore' utility.");
            }
        }

        if (usingLDAPS) {
            logger.debug("Setting up LDAPS port: " + ldapsPort + " for Toshiba LDAP server");

            TcpTransport ldapsTransport = new TcpTransport(ldapsPort);
            ldapsTransport.setEnableSSL(true);

            // Both listeners are registered, and the LDAPS one uses the keystore path and key
            // password taken from serverConfig.
            _server.setTransports(ldapTransport, ldapsTransport);
            _server.setKeystoreFile(serverConfig.getServerSslKeystore());
            _server.setCertificatePassword(serverConfig.getServerSslKeyPassword());
        } else {
            _server.setTransports(ldapTransport);
        }
    }

    public void start() throws Exception {

        String portMsg;

        // This reflects the constructor's reset. For example, port 389 and ldapsPort 636 with a
        // keystore log "ports: 389 and 636(LDAPS)", while a missing keystore leaves -1 and logs
        // "port: 389".
        if (_ldapsPort > 0) {
            portMsg = "ports: " + _port + " and " + _ldapsPort + "(LDAPS)";
        } else {
            portMsg = "port: " + _port;
        }

        logger.debug("Starting LDAP server for Toshiba devices on " + portMsg);

        // The service must be running before its admin session can search and modify the schema,
        // and the schema is updated before the listener starts accepting clients.
        _service.startup();

        checkAndUpdateSchema();

        _server.start();
        logger.debug("LDAP server started.");
    }

    /**
     * Searches the whole ou=schema subtree for an entry whose m-oid equals attrOID and reports
     * whether the cursor yields at least one result; the cursor is closed even when the search or
     * iteration throws.
     */
    private boolean isAttributeDefined(CoreSession s, String attrOID) throws Exception {
        ExprNode filter = FilterParser.parse("(m-oid=" + attrOID + ")");
        EntryFilteringCursor r = s.search(new LdapDN("ou=schema"), SearchScope.SUBTREE, filter, AliasDerefMode.DEREF_ALWAYS,
                null);
        try {
            r.beforeFirst();
            return r.next();
        } finally {
            r.close();
        }
    }

    private void checkAndUpdateSchema() throws Exception {
        // Users carry some MS extended attributes, so these are added to the schema
        // programmatically using the admin session.

        CoreSession s = _service.getAdminSession();

        // Each attribute type is added only when no schema entry already carries its OID, so
        // repeated starts do not try to add it a second time.
        String DEPT_ATTR_OID = "1.2.840.113556.1.2.141";

        // Dept
        if (!isAttributeDefined(s, DEPT_ATTR_OID)) {
            addServerEntry(s, "department", DEPT_ATTR_OID);
        }

        // Toshiba eBMUserCard custom attr
        if (!isAttributeDefined(s, "1.2.840.113556.1.2.141.9999.9999.9999")) {
            addServerEntry(s, "eBMUserCard", "1.2.840.113556.1.2.141.9999.9999.9999");
        }

        // Toshiba: eBMUserPIN custom attr
        if (!isAttributeDefined(s, "1.2.840.113556.1.2.141.9999.9999.99991")) {
            addServerEntry(s, "eBMUserPIN", "1.2.840.113556.1.2.141.9999.9999.99991");
        }

        // sAMAccountName attribute
        if (!isAttributeDefined(s, "1.2.840.113556.1.4.221")) {
            addServerEntry(s, "sAMAccountName", "1.2.840.113556.1.4.221");
        }

        // Next we need to find the 'inetOrgPerson' obj class.
        String INET_ORD_PERSON_OID = "2.16.840.1.113730.3.2.2";

        // This is the same lookup as isAttributeDefined, but the matching object class entry is
        // kept so its m-may values can be changed.
        ExprNode filter = FilterParser.parse("(m-oid=" + INET_ORD_PERSON_OID + ")");
        EntryFilteringCursor r = s.search(new LdapDN("ou=schema"), SearchScope.SUBTREE, filter, AliasDerefMode.DEREF_ALWAYS,
                null);
        try {
            r.beforeFirst();

            // We add the 'department' and 'eBMUserCard' attrs to be MAY
            if (r.next()) {
                ClonedServerEntry inetOrgEntry = r.get();
                EntryAttribute mayAttr = inetOrgEntry.get("m-may");
                // mayAttr is changed in place and written back as a whole with REPLACE_ATTRIBUTE.
                // The second check below reuses the same object, so when both names are missing,
                // the second replace carries department and eBMUserCard together.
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

    private void addServerEntry(CoreSession s, String attrName, String attrOID) throws Exception {
        // Builds a user attribute type entry under ou=attributeTypes,cn=other,ou=schema, keyed by
        // its OID: single-valued, user-modifiable, with case-insensitive equality and substring
        // matching.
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

        // An LDAP add of an existing DN fails, which is why every call here is guarded by
        // isAttributeDefined.
        s.add(attrEntry);
    }

    public static void main(String[] args) throws Exception {
    }

    /**
     * Starts a daemon thread that waits three seconds, then every half second logs each LDAP
     * session's index, remote address and core session. It writes a separator line only when at
     * least one session exists, and as a daemon it does not keep the JVM alive.
     */
    protected void startSessionDumper() {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(3000L);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            while (true) {
                try {
                    LdapSession[] sessions = _server.getLdapSessionManager().getSessions();
                    for (int i = 0; i < sessions.length; i++) {
                        LdapSession s = sessions[i];

                        IoSession ios = s.getIoSession();
                        String remoteAddr = "?";
                        // A session without an underlying MINA IoSession is logged with "?" as its
                        // remote address.
                        if (ios != null) {
                            remoteAddr = ios.getRemoteAddress().toString();
                        }
                        logger.debug(i + ": " + s.toString() + " Remote Addr: " + remoteAddr + " coreSession: "
                                + s.getCoreSession());
                    }

                    if (sessions.length > 0) {
                        logger.debug("=========================================");
                    }

                    Thread.sleep(500L);

                } catch (Exception e) {
                    // Errors are logged and the loop carries on, so one failed pass does not stop
                    // the dumper.
                    logger.error("Error dumping sessions", e);
                }
            }
        },"tosh-ldap-session-dumper");
        t.setDaemon(true);
        t.start();
    }
}
