/*
 * Drives the admin web screens of a server started once for the whole class, checking both the
 * pages and the settings read back through the API. The setup in startServer completes the wizard,
 * enables the print module and adds user bob and shared account Proj1, which later tests look up
 * by name. Each test logs in with its own WebSession, since JUnit makes a new instance per test.
 * Under OrderAnnotation the two LDAP tests marked Order run before the unmarked ones, so their
 * sync settings are in place for them. Tests that change the user source type save its value first
 * and restore it before asserting.
 */
package biz.brarorex.pcng.web;

import static biz.brarorex.pcng.server.WebSession.form;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.server.WebSession;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

/**
 * Admin screens of user details, shared-account security, the user/group sync source and single sign-on list, and the
 * archive status, on a started server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminScreensCTest {

    /**
     * Integer.getInteger reads the system property and falls back to 9530 when it is unset or not
     * a number.
     */
    private static final int PORT = Integer.getInteger("adminScreensCTest.port", 9530);

    /**
     * Static, so JUnit creates the directory once before startServer and all tests share it as the
     * server home.
     */
    @TempDir
    static Path home;

    /**
     * Built fresh for every test, so every test logs in again before opening a page.
     */
    private final WebSession web = new WebSession(PORT, true);

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start(home, PORT);
        TestServer.callApi(PORT, "TestPw123", "getConfigValue", "system.setup-completed"); // waits for the server
        // The setup wizard with its defaults (the first organisation type) and no user source; its last step makes the
        // template account that shared accounts copy.
        new WebSession(PORT, true).runSetupWizard("inputPassword", "TestPw123", "inputPasswordVerify", "TestPw123", "orgTypeGroup", "0");
        // Each row is an API method name followed by its arguments; copyOfRange drops the name, so
        // {"addNewUser", "bob"} calls addNewUser with the single argument "bob".
        for (String[] call : new String[][] {{"setConfigValue", "application.modules-enabled", "PRINT"},
                {"addNewUser", "bob"}, {"addNewSharedAccount", "Proj1"}}) {
            String answer = TestServer.callApi(PORT, "TestPw123", call[0], java.util.Arrays.copyOfRange(call, 1, call.length));
            // In an XML-RPC reply a true boolean comes back as <boolean>1</boolean>, so anything
            // else fails setup with the reply as message.
            assertTrue(answer.contains("<boolean>1</boolean>"), answer);
        }
    }

    @Test
    void securityTabOfASharedAccountAddsAKnownUserOnly() throws Exception {
        web.logIn("/app", "admin", "TestPw123");
        // The pattern runs past the link's closing quote to the text Proj1, so only the link whose
        // label is Proj1 matches; firstLink cuts that tail off again.
        web.open(firstLink(get("/app?service=page/AccountList"), "AccountList/\\$DirectLink\\$0[^\"]*\">Proj1"));
        // Tab index 2 of the account tabs is the one holding the security form used below.
        String tab = get("/app?service=direct/1/AccountDetails/accountTabs.$DirectLink&sp=2");

        Map<String, String> form = form(tab, "accountSecurity.userForm");
        form.put("inputAddUser", "nobody");
        // The key and value name the button pressed, as a browser would send them.
        form.put("$Submit$2", "Add user");
        String answer = web.submit(form);
        assertTrue(answer.contains("No user has this user name."), answer);

        // The form is read again from the answer page, not reused, so the second submit carries
        // that page's fields.
        form = form(answer, "accountSecurity.userForm");
        form.put("inputAddUser", "bob");
        form.put("$Submit$2", "Add user");
        answer = web.submit(form);
        // The markup checks that bob now appears as a table row after its selection checkbox.
        assertTrue(answer.contains("name=\"userSelected\"/></td><td>bob</td>"), answer);
    }

    @Test
    void userDetailsSavesTheAccountSelectionAndPrinterOverridesAndOpensEveryTab() throws Exception {
        web.logIn("/app", "admin", "TestPw123");
        web.open(firstLink(get("/app?service=page/UserList"), "UserList/\\$UserLink\\.\\$DirectLink[^\"]*"));
        // Opening the user link first selects the user that UserDetails shows; bob is the one
        // checked at the end.
        String page = get("/app?service=page/UserDetails");

        Map<String, String> form = form(page, "UserDetails/userForm");
        form.put("inputMode", "AUTO_CHARGE_TO_SHARED");
        form.put("inputAutoSharedAccountName", "NoSuchAccount");
        form.put("$Submit$4", "Apply");
        String answer = web.submit(form);
        assertTrue(answer.contains("The shared account \"NoSuchAccount\" does not exist."), answer);

        // After the rejected Apply the same mode is sent with an existing account plus both
        // checkboxes ticked.
        form = form(answer, "UserDetails/userForm");
        form.put("inputMode", "AUTO_CHARGE_TO_SHARED");
        form.put("inputAutoSharedAccountName", "Proj1");
        form.put("inputOverride", "on");
        form.put("inputDontHold", "on");
        form.put("$Submit$4", "Apply");
        assertTrue(web.submit(form).contains("The user settings have been saved."));
        // The saved mode is checked through the API as well, not only by the page's message.
        assertTrue(TestServer.callApi(PORT, "TestPw123", "getUserProperty", "bob", "account-selection.mode")
                .contains("AUTO_CHARGE_TO_SHARED"));
        // Loading the page again shows whether the two checkboxes were stored, not just echoed
        // from the submit.
        page = get("/app?service=page/UserDetails");
        assertTrue(page.contains("name=\"inputOverride\" checked=\"checked\"")
                && page.contains("name=\"inputDontHold\" checked=\"checked\""), page);

        // Tab indexes 2 and 3 are expected to render the transactions and print logs sections.
        assertTrue(get("/app?service=direct/1/UserDetails/userTabs.$DirectLink&sp=2").contains("accountTransactions"));
        assertTrue(get("/app?service=direct/1/UserDetails/userTabs.$DirectLink&sp=3").contains("printLogs"));
    }

    @Test
    void userDetailsWithAnUnknownAutoChargeAccountIsNotReportedSaved() throws Exception {
        web.logIn("/app", "admin", "TestPw123");
        web.open(firstLink(get("/app?service=page/UserList"), "UserList/\\$UserLink\\.\\$DirectLink[^\"]*"));
        Map<String, String> form = form(get("/app?service=page/UserDetails"), "UserDetails/userForm");
        form.put("inputMode", "AUTO_CHARGE_TO_SHARED");
        form.put("inputAutoSharedAccountName", "NoSuchAccount");
        form.put("$Submit$4", "Apply");
        // Unlike the test above, this also requires that no success message appears beside the
        // error.
        String answer = web.submit(form);
        assertTrue(answer.contains("The shared account \"NoSuchAccount\" does not exist.")
                && !answer.contains("The user settings have been saved."), answer);
    }

    @Test
    void balanceChartOfUserDetailsIsDrawnOnItsOwnRequest() throws Exception {
        web.logIn("/app", "admin", "TestPw123");
        web.open(firstLink(get("/app?service=page/UserList"), "UserList/\\$UserLink\\.\\$DirectLink[^\"]*"));
        // Group 1 captures the image source of the balance chart, a separate chart service URL on
        // the UserDetails page.
        Matcher chart = Pattern.compile("src=\"(/app\\?service=chart/UserDetails/[^\"]*balanceChart[^\"]*)\"")
                .matcher(get("/app?service=page/UserDetails"));
        assertTrue(chart.find());
        // A PNG file begins with a signature byte followed by the letters PNG, so the body of a
        // drawn chart contains them.
        assertTrue(get(chart.group(1)).contains("PNG"));
    }

    /**
     * Runs first among all tests, so the LDAP source it saves is the one later tests start from.
     */
    @Test
    @Order(1)
    void userSyncPageSetsUpAnLdapSourceAndLinksTheSsoPage() throws Exception {
        web.logIn("/app", "admin", "TestPw123");
        String page = get("/app?service=page/OptionsUserSync");
        assertTrue(page.contains("<option value=\"LDAP\">LDAP</option>") && page.contains("OptionsUserSync/$DirectLink"), page);
        assertTrue(page.contains("name=\"userSourceType\" onchange=\"javascript:this.form.submit();\""), page);

        // Choosing the type sends the form without a button; the Apply after it keeps the port typed.
        Map<String, String> form = form(page, "userSourceForm");
        form.put("userSourceType", "LDAP");
        String answer = web.submit(form);
        assertTrue(answer.contains("The sync source changed"), answer);

        form = form(answer, "userSourceForm");
        form.put("saveSubmit", "Apply");
        answer = web.submit(form);
        // With no host entered, Apply is refused and the settings stay unsaved.
        assertTrue(answer.contains("LDAP server is required."), answer);

        form = form(answer, "userSourceForm");
        form.put("ldapHost", "localhost");
        form.put("ldapPort", "19208");
        form.put("ldapBaseDN", "dc=example,dc=com");
        form.put("saveSubmit", "Apply");
        assertTrue(web.submit(form).contains("The sync settings were saved."));
        assertTrue(TestServer.callApi(PORT, "TestPw123", "getConfigValue", "user-source.type").contains("LDAP"));
        // The port is read back to confirm the typed value, not a default, was stored.
        assertTrue(TestServer.callApi(PORT, "TestPw123", "getConfigValue", "ldap.port").contains("19208"));
    }

    /**
     * Runs right after the test marked 1 and replaces its host, port and base with the in-memory
     * directory's.
     */
    @Test
    @Order(2)
    void secondaryLdapSourceIsSavedWithAliasesOffAndSyncsItsUsers() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // The admin DN with password secret is accepted for binds, matching the credentials both
        // sources send.
        config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", "secret");
        config.setSchema(null); // the Unix (posixAccount) users of a directory such as slapd's
        // Only erin exists, and she lies under ou=others, so she can reach the server only through
        // the secondary source, whose base is that unit.
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        for (String ou : new String[] {"people", "others"}) {
            ldap.add("dn: ou=" + ou + ",dc=example,dc=com", "objectClass: organizationalUnit", "ou: " + ou);
        }
        ldap.add("dn: uid=erin,ou=others,dc=example,dc=com", "objectClass: inetOrgPerson", "objectClass: posixAccount",
                "uid: erin", "cn: Erin E", "sn: E", "uidNumber: 1003", "gidNumber: 2001", "homeDirectory: /home/erin");
        ldap.startListening();
        // The port the listener actually took when it started is read back and typed into both
        // sources.
        String port = String.valueOf(ldap.getListenPort());
        try {
            web.logIn("/app", "admin", "TestPw123");
            String page = get("/app?service=page/OptionsUserSync");
            Map<String, String> form = form(page, "userSourceForm");
            // The fields are split over two putAll calls because Map.of takes at most ten pairs
            // and here there are eleven.
            form.putAll(Map.of("userSourceType", "LDAP", "ldapHost", "localhost", "ldapPort", port,
                    "ldapBaseDN", "ou=people,dc=example,dc=com", "ldapAdminDN", "cn=admin,dc=example,dc=com"));
            form.putAll(Map.of("userSource2Enabled", "on", "secondaryUserSourceType", "LDAP", "ldap2Host", "localhost",
                    "ldap2BaseDN", "ou=others,dc=example,dc=com", "ldap2AdminDN", "cn=admin,dc=example,dc=com"));
            // Username aliases are off. A new secondary type is saved with its default port, so the port is typed again.
            for (int apply = 0; apply < 2; apply++) {
                // Passwords and the secondary port are put again on each pass and not taken from
                // the form read back at 185.
                form.putAll(Map.of("ldapAdminPassword", "secret", "ldap2Port", port, "ldap2AdminPassword", "secret"));
                page = web.submit(form, "saveSubmit", "Apply");
                assertTrue(page.contains("The sync settings were saved."), page);
                form = form(page, "userSourceForm");
            }
            form.putAll(Map.of("ldapAdminPassword", "secret", "ldap2AdminPassword", "secret"));
            // WebSession.button finds the field name of the Synchronize now button on the last
            // saved page.
            web.submit(form, WebSession.button(page, "Synchronize now"), "Synchronize now");
            // The sync finishes after the reply, so the test waits until the API reports erin as a
            // user.
            TestServer.await("erin synchronized",
                    () -> TestServer.callApi(PORT, "TestPw123", "isUserExists", "erin").contains("<boolean>1</boolean>"));
        } finally {
            // In finally, so the directory stops even when an assertion fails; true also closes
            // its open connections.
            ldap.shutDown(true);
        }
    }

    @Test
    void archiveStatusAnswersBeforeAnythingIsArchived() throws Exception {
        web.logIn("/app", "admin", "TestPw123");
        // The token value on the page starts with S, which the regex leaves outside group 1;
        // value="Sabc" sends abc as the header.
        Matcher csrf = Pattern.compile("name=\"csrfToken\" value=\"S([^\"]+)\"").matcher(get("/app?service=page/OptionsAdvanced"));
        assertTrue(csrf.find());
        HttpResponse<String> status = web.send(HttpRequest.newBuilder(URI.create(web.base + "/archive/status"))
                .header("X-CSRF-Token", csrf.group(1)));
        // The status reply is expected as JSON carrying a freeDiskSpaceMb field even though
        // nothing has been archived.
        assertTrue(status.statusCode() == 200 && status.body().contains("\"freeDiskSpaceMb\""), status.body());
    }

    @Test
    void customUserSourceWithProgramsNotAllowedIsNotSaved() throws Exception {
        web.logIn("/app", "admin", "TestPw123");
        Map<String, String> form = form(get("/app?service=page/OptionsUserSync"), "userSourceForm");
        form.putAll(Map.of("userSourceType", "CUSTOM", "customUserProgram", "/bin/false", "customAuthProgram", "/bin/false"));
        String answer = web.submit(form, "saveSubmit", "Apply");
        assertTrue(answer.contains("cannot be found or is not allowed") && !answer.contains("The sync settings were saved."), answer);
        // Checked through the API too, so a save that showed the error but still stored CUSTOM
        // would fail.
        assertTrue(!TestServer.callApi(PORT, "TestPw123", "getConfigValue", "user-source.type").contains("CUSTOM"));
    }

    @Test
    void leavingAzureAdGraphLetsUnknownUsersBeCreatedAgain() throws Exception {
        // Kept as returned by the RPC call and turned back into text at 227 to restore the type.
        Object type = TestServer.rpc(PORT, "api.getConfigValue", "TestPw123", "user-source.type");
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "user-source.type", "AZURE_AD_GRAPH");
        // This scheme is set so the test can see it change back to CREATE when the source leaves
        // Azure AD Graph.
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "user.creation.scheme", "DONT_CREATE_DONT_ALLOW_USAGE");
        web.logIn("/app", "admin", "TestPw123");
        Map<String, String> form = form(get("/app?service=page/OptionsUserSync"), "userSourceForm");
        form.put("userSourceType", "NONE");
        // An unticked checkbox is not sent by a browser, so removing the field turns the secondary
        // source off.
        form.remove("userSource2Enabled");
        String answer = web.submit(form, "saveSubmit", "Apply");
        // The scheme is read, and the type restored, before any assertion, so a failure still
        // leaves the type as it was.
        String scheme = TestServer.callApi(PORT, "TestPw123", "getConfigValue", "user.creation.scheme");
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "user-source.type", String.valueOf(type));
        assertTrue(answer.contains("The sync settings were saved."), answer);
        assertTrue(scheme.contains("<value>CREATE</value>"), scheme);
    }

    @Test
    void sambaPasswordWithAnEqualsSignIsShownWhole() throws Exception {
        Object type = TestServer.rpc(PORT, "api.getConfigValue", "TestPw123", "user-source.type");
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "user-source.type", "UNIX_SAMBA");
        // The variables are KEY=VALUE pairs joined by a pipe, and the password value itself
        // contains an equals sign.
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "user-source.env-vars", "SMBSERVER=smb1|SMBUSER=joe|SMBPASSWD=pa=ss");
        web.logIn("/app", "admin", "TestPw123");
        String page = get("/app?service=page/OptionsUserSync");
        // The type is restored before the assertion, so a failure does not leave the Samba source
        // in place.
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "user-source.type", String.valueOf(type));
        assertTrue(page.contains("value=\"pa=ss\""), page);
    }

    @Test
    void singleSignOnTableListsEveryConfiguration() throws Exception {
        web.logIn("/app", "admin", "TestPw123");
        for (String name : new String[] {"Campus IdP", "Staff IdP"}) {
            // The add link is found on a freshly loaded list on each pass, since the page changes
            // after every save.
            Matcher add = Pattern.compile("href=\"([^\"]*OptionsUserSync/\\$DirectLink)\">").matcher(get("/app?service=page/OptionsUserSync"));
            assertTrue(add.find());
            // WebSession.fields takes the fields of the whole page, not of a named form.
            Map<String, String> form = WebSession.fields(get(add.group(1)));
            // The metadata URL points at a path on this server that has no IdP, yet saving is
            // still expected to succeed.
            form.putAll(Map.of("name", name, "dataSourceFile", name, "configMethod", "1",
                    "idpMetadataUrl", "http://localhost:" + PORT + "/no-such-idp/metadata"));
            assertTrue(web.submit(form, "$Submit", "Apply").contains("The single sign-on configuration has been saved."));
        }
        String page = get("/app?service=page/OptionsUserSync");
        assertTrue(page.contains(">Campus IdP<") && page.contains(">Staff IdP<"), page);
    }

    @Test
    void accountSyncFromTheAccountListImportsTheAccountsOfAFile() throws Exception {
        // One tab-separated line for a shared account named SyncA, written into the shared temp
        // home.
        java.nio.file.Path file = java.nio.file.Files.writeString(home.resolve("accounts.txt"), "SyncA\t\tY\t111\t5.00\tN\n");
        web.logIn("/app", "admin", "TestPw123");
        assertTrue(get("/app?service=page/AccountList").contains("href=\"/app?service=page/AccountSync\""));
        String page = get("/app?service=page/AccountSync");

        Map<String, String> form = form(page, "AccountSync/syncForm");
        // An empty path with Apply is refused before any sync starts.
        form.put("inputImportPath", "");
        form.put("$Submit", "Apply");
        String answer = web.submit(form);
        assertTrue(answer.contains("Enter the Import file."), answer);

        form = form(answer, "AccountSync/syncForm");
        // The full path of the written file is given, with the Sync now button pressed instead of
        // Apply.
        form.put("inputImportPath", file.toString());
        form.put("$Submit$1", "Sync now");
        assertTrue(web.submit(form).contains("The shared account sync has started."));
        // The import runs after the reply, so the test waits until the API knows the account
        // before checking the list.
        TestServer.await("SyncA synchronized",
                () -> TestServer.callApi(PORT, "TestPw123", "isSharedAccountExists", "SyncA").contains("<boolean>1</boolean>"));
        assertTrue(get("/app?service=page/AccountList").contains(">SyncA<"));
    }

    private static String firstLink(String html, String pattern) {
        // The given pattern is appended to the direct service prefix, and group 1 takes everything
        // up to the end of the match.
        Matcher link = Pattern.compile("href=\"(/app\\?service=direct/1/" + pattern + ")").matcher(html);
        assertTrue(link.find(), html);
        // Anything from the closing quote on, as when the pattern matched the link text, is cut
        // off, and the HTML-escaped ampersands are turned back into real ones so the URL can be
        // requested.
        return link.group(1).replaceAll("\">.*", "").replace("&amp;", "&");
    }

    private String get(String path) throws Exception {
        // The response goes through WebSession.ok before its body is returned, so every page fetch
        // in the tests passes that check.
        return WebSession.ok(web.open(path)).body();
    }
}
