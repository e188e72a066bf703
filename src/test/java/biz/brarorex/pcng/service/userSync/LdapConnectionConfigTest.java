/*
 * Tests how an LDAP connection setting becomes a directory configuration, and how an Azure AD
 * source lists users. The SASL test runs an in-memory directory that turns away searches until a
 * bind has been made. Its EXTERNAL handler accepts any bind, so the group lookup succeeds only if
 * the configuration actually binds with that mechanism. The Azure AD test gives the directory an
 * HTTP client whose interceptor answers the token and users paths itself, so no request leaves the
 * machine.
 */
package biz.brarorex.pcng.service.userSync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import biz.brarorex.pcng.domain.BasicUserDetailsFromDir;
import biz.brarorex.pcng.domain.UserSourceType;
import biz.brarorex.pcng.ldap.LdapConfig;
import biz.brarorex.pcng.ldap.LdapUtils;
import biz.brarorex.pcng.service.impl.AADUserDirectory;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryRequestHandler;
import com.unboundid.ldap.listener.InMemorySASLBindHandler;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.OperationType;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.jupiter.api.Test;

class LdapConnectionConfigTest {

    @Test
    void gSuiteBaseDnInDnFormIsKept() {
        LdapConnectionConfig config = new LdapConnectionConfig();
        config.setBaseDN("dc=example,dc=com");

        // A base DN already in dc= form must come back unchanged for a G Suite LDAP source.
        assertEquals("dc=example,dc=com", config.createLdapConfig(UserSourceType.G_SUITE_LDAP, true).getBaseDN());
    }

    @Test
    void saslSourceWithoutAdminDnBindsWithTheExternalMechanism() throws Exception {
        // A directory that answers searches only after a bind, and takes EXTERNAL binds as a client-certificate server does.
        InMemoryDirectoryServerConfig dirConfig = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // A search from an unbound connection is refused, so the group lookup fails unless a bind
        // came first.
        dirConfig.setAuthenticationRequiredOperationTypes(OperationType.SEARCH);
        // This handler accepts every EXTERNAL bind without looking at its credentials.
        dirConfig.addSASLBindHandler(new InMemorySASLBindHandler() {
            @Override
            public String getSASLMechanismName() {
                return "EXTERNAL";
            }

            @Override
            public BindResult processSASLBind(InMemoryRequestHandler handler, int messageID, DN bindDN,
                                              ASN1OctetString credentials, List<Control> controls) {
                // Setting an authenticated DN marks the connection as bound, so later searches are
                // let through.
                handler.setAuthenticatedDN(new DN(new RDN("cn", "client")));
                return new BindResult(messageID, ResultCode.SUCCESS, null, null, null, null);
            }
        });
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(dirConfig);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        // One group with one member; its cn is the name the lookup must return.
        ldap.add("dn: cn=staff,dc=example,dc=com", "objectClass: groupOfNames", "cn: staff", "member: uid=ann,dc=example,dc=com");
        // The directory listens on a port it picks itself, read back below with getListenPort.
        ldap.startListening();
        try {
            // No admin DN is set, which is the case this test covers.
            LdapConnectionConfig source = new LdapConnectionConfig();
            source.setLdapHost("localhost");
            source.setLdapPort(ldap.getListenPort());
            source.setBaseDN("dc=example,dc=com");
            LdapConfig config = source.createLdapConfig(UserSourceType.LDAP, true);
            config.setupGSuiteLdapDefaults();
            config.setUseSASL(true);

            // Exactly one group name is expected, in a one-element list.
            assertEquals(List.of("staff"), LdapUtils.getGroupNames(config));
        } finally {
            // true also closes connections that are still open.
            ldap.shutDown(true);
        }
    }

    @Test
    void azureAdGraphSourceListsTheUsersFromTheTokenAndUsersPaths() {
        // A stand-in for the login and Graph servers: a token at the token path, one user at the users path.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            // The path alone picks the answer; host and query are ignored.
            String path = chain.request().url().encodedPath();
            // The token path carries the tenant id given to the directory below, and expires_in is
            // sent as a string.
            String body = path.equals("/tenant1/oauth2/v2.0/token") ? "{\"access_token\":\"t1\",\"expires_in\":\"3600\"}"
                    : path.equals("/v1.0/users") ? "{\"value\":[{\"userPrincipalName\":\"ann@example.com\",\"accountEnabled\":true}]}"
                    : null;
            // Any other path gets a 404 with an empty body.
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                    .code(body == null ? 404 : 200).message(body == null ? "Not Found" : "OK")
                    .body(ResponseBody.create(body == null ? "" : body, MediaType.get("application/json"))).build();
        }).build();
        // The intercepting client is passed in, so every request the directory makes goes through
        // the handler above.
        AADUserDirectory directory = new AADUserDirectory("tenant1", "app1", "secret1", false, "global", "", "", "", "", client);

        List<BasicUserDetailsFromDir> users = directory.getAllUsers();

        // Each user's name must be the userPrincipalName from the users answer, here a single
        // user.
        assertEquals(List.of("ann@example.com"), users.stream().map(u -> u.getUserNameInfo().getUserName()).toList());
    }
}
