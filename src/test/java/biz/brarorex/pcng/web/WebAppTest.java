/*
 * Runs the administrator's pages under /app and the REST API against one server started for the
 * class, with setup marked complete and the user bob added. JUnit makes a new instance per test,
 * so each test gets its own WebSession, logs in as admin, then submits forms scraped from pages or
 * calls REST resources. Results are checked through page markers, the API's XML answers, or files
 * under the temporary home. Server state is shared across tests, so settings and bob's data
 * changed by one test stay for the others.
 */
package biz.brarorex.pcng.web;

import static biz.brarorex.pcng.server.WebSession.fields;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.server.WebSession;

/** The web pages at /app and the REST API of a started server, used by the administrator. */
class WebAppTest {

    /**
     * Read from the system property webAppTest.port, default 9394.
     */
    private static final int PORT = Integer.getInteger("webAppTest.port", 9394);
    private static final String BASE = "http://localhost:" + PORT;

    @TempDir
    static Path home;

    /**
     * A fresh session for each test, since JUnit builds a new instance per test method.
     */
    private final WebSession web = new WebSession(PORT);

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start(home, PORT);

        // The setup wizard comes first on a fresh install; mark it done as server-command set-config does.
        String answer = TestServer.callApi(PORT, "TestPw123", "setConfigValue", "system.setup-completed", "Y");
        assertTrue(answer.contains("<boolean>1</boolean>"), answer);
        // bob is the user the REST, email and adjustment tests work on.
        answer = TestServer.callApi(PORT, "TestPw123", "addNewUser", "bob");
        assertTrue(answer.contains("<boolean>1</boolean>"), answer);
    }

    @Test
    void adminLogsInAndReachesTheDashboard() throws Exception {
        // logInAsAdmin answers the address the login sends the browser to next, resolved against
        // BASE below.
        String next = web.logInAsAdmin("TestPw123");
        assertTrue(next.endsWith("service=page/Dashboard"), next);

        HttpResponse<String> dashboard = web.send(HttpRequest.newBuilder(URI.create(BASE).resolve(next)).GET());
        assertEquals(200, dashboard.statusCode());
        assertTrue(dashboard.body().contains("<!-- Page: Dashboard -->"), dashboard.body());
        assertTrue(dashboard.body().contains("<span id=\"header-user\">admin</span>"), dashboard.body());
    }

    @Test
    void adminLoginFromAnOldInternetExplorerShowsTheIncompatibleBrowserPage() throws Exception {
        // An old browser's user-agent string, sent both when the login page is fetched and when
        // its form is posted.
        String ie6 = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)";
        String loginPage = web.send(HttpRequest.newBuilder(URI.create(BASE + "/app")).header("User-Agent", ie6).GET()).body();
        HttpResponse<String> login = web.post(WebSession.loginForm(loginPage, "admin", "TestPw123"), "User-Agent", ie6);
        assertEquals(200, login.statusCode(), login.body());
        assertTrue(login.body().contains("<!-- Page: IncompatibleBrowser -->"), login.body());
    }

    @Test
    void restApiAnswersFromTheDatabase() throws Exception {
        HttpRequest.Builder status = HttpRequest.newBuilder(URI.create(BASE + "/rpc/api/rest/public/status")).GET();
        // The whole body must equal this JSON exactly, not just contain it.
        assertEquals("{\"database\":{\"online\":true}}", web.send(status).body());

        HttpRequest.Builder user = HttpRequest.newBuilder(URI.create(BASE + "/rpc/api/rest/internal/users/bob")).GET();
        // The same request builder gets 401 before login and 200 after it, once the session holds
        // the admin login cookie.
        assertEquals(401, web.send(user).statusCode());
        web.logInAsAdmin("TestPw123");
        HttpResponse<String> answer = web.send(user);
        assertEquals(200, answer.statusCode(), answer.body());
        assertTrue(answer.body().contains("\"username\":\"bob\""), answer.body());
    }

    @Test
    void adminVerifiesAnEmailAddressWithTheUserNameInCapitals() throws Exception {
        web.logInAsAdmin("TestPw123");
        // The capture leaves out the leading S of the hidden csrfToken value; only the rest is
        // sent as X-CSRF-Token.
        Matcher csrf = Pattern.compile("name=\"csrfToken\" value=\"S([^\"]+)\"").matcher(web.get("/app?service=page/OptionsAdvanced"));
        assertTrue(csrf.find());
        String users = BASE + "/rpc/api/rest/internal/users/";
        HttpResponse<String> added = web.send(HttpRequest.newBuilder(URI.create(users + "bob/emails/bob.home@example.com"))
                .header("X-CSRF-Token", csrf.group(1)).header("Origin", BASE).PUT(HttpRequest.BodyPublishers.noBody()));
        assertEquals(200, added.statusCode(), added.body());

        // The user name is written Bob while the address was added for bob; the verify must still
        // answer 200 and name the address.
        HttpResponse<String> verified = web.send(HttpRequest.newBuilder(URI.create(users + "Bob/emails/bob.home@example.com/verify"))
                .header("Content-Type", "application/x-www-form-urlencoded").header("X-CSRF-Token", csrf.group(1))
                .header("Origin", BASE).POST(HttpRequest.BodyPublishers.ofString("")));
        assertEquals(200, verified.statusCode(), verified.body());
        assertTrue(verified.body().contains("bob.home@example.com"), verified.body());
    }

    @Test
    void adminEnablesInternalUsersOnTheOptionsPage() throws Exception {
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "internal-users.enable", "N");
        web.logInAsAdmin("TestPw123");
        String page = web.get("/app?service=page/OptionsUserSync");
        assertTrue(page.contains("<!-- Page: OptionsUserSync -->"), page);

        // The internal users form is the page's second form (Form1); its hidden fields name the service.
        Map<String, String> form = fields(page.substring(page.indexOf("name=\"Form1\"")));
        form.put("enableInternalUsers", "on");
        form.put("saveSubmit", "Apply");
        HttpResponse<String> saved = web.post(form);
        assertEquals(200, saved.statusCode(), saved.body());

        String answer = TestServer.callApi(PORT, "TestPw123", "getConfigValue", "internal-users.enable");
        assertTrue(answer.contains("<value>Y</value>"), answer);
    }

    @Test
    void backUpNowOnTheBackupsTabWritesAnExportUnderTheServerHome() throws Exception {
        web.logInAsAdmin("TestPw123");
        String page = web.get("/app?service=page/OptionsBackup");
        assertTrue(page.contains("<!-- Page: OptionsBackup -->"), page);

        // The "Back up now" form: its fields plus its button.
        Matcher form = Pattern.compile("(?s)<form[^>]*>(.*?)</form>").matcher(page);
        assertTrue(form.find() && form.group(1).contains("backupNowForm"), page);
        Map<String, String> backUp = fields(form.group(1));
        backUp.put(WebSession.button(form.group(1), "Back up now"), "Back up now");
        HttpResponse<String> answer = web.post(backUp);
        assertTrue(answer.body().contains("The backup has started."), answer.body());

        // The export runs as a background task.
        Path backups = home.resolve("data/backups");
        // The check runs again after waiting, so the test fails if no export file has appeared.
        TestServer.await("the backup exported", () -> hasExport(backups));
        assertTrue(hasExport(backups), "no export-*.zip in " + backups);
    }

    @Test
    void adjustmentOnTheUsersAdjustmentsTabChangesTheBalance() throws Exception {
        web.logInAsAdmin("TestPw123");
        String list = web.get("/app?service=page/UserList");
        Matcher userLink = Pattern.compile("href=\"(/app\\?service=direct/1/UserList/\\$UserLink[^\"]*)\"").matcher(list);
        assertTrue(userLink.find(), list);
        web.open(userLink.group(1));
        // The tab link with sp=1 opens the page holding the adjustment form.
        String page = web.get("/app?service=direct/1/UserDetails/userTabs.$DirectLink&sp=1");
        assertTrue(page.contains("accountAdjustment.adjustmentForm"), page);

        Map<String, String> form = fields(page);
        form.put("inputAdjustment", "5");
        form.put("inputComment", "test +5");
        form.put("$Submit", "Apply");
        HttpResponse<String> applied = web.post(form);
        assertTrue(applied.body().contains("The adjustment has been applied."), applied.body());

        String answer = TestServer.callApi(PORT, "TestPw123", "getUserAccountBalance", "bob");
        // Exactly 5.0 holds only while bob's balance starts at zero, and no other test in this
        // class adjusts it.
        assertTrue(answer.contains("<double>5.0</double>"), answer);
    }

    @Test
    void aChangeMadeWithAuditLoggingOnShowsInTheAuditLog() throws Exception {
        // Audit logging is on before bob's department changes, so that change is logged.
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "logging.audit-logging-enabled", "Y");
        TestServer.callApi(PORT, "TestPw123", "setUserProperty", "bob", "department", "Audited Dept");
        web.logInAsAdmin("TestPw123");

        String page = web.get("/app?service=page/AuditLog");
        assertTrue(page.contains("<!-- Page: AuditLog -->"), page);
        assertTrue(page.contains("Audited Dept"), page);
    }

    /**
     * False while the backups directory does not exist yet; otherwise true once any file named
     * export-*.zip is in it. The listing stream is closed after the check.
     */
    private static boolean hasExport(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return false;
        }
        try (var files = Files.list(dir)) {
            return files.anyMatch(f -> f.getFileName().toString().matches("export-.*\\.zip"));
        }
    }
}
