package biz.brarorex.pcng.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.server.TestServer;

/** The web pages at /app and the REST API of a started server, used by the administrator. */
class WebAppTest {

    private static final int PORT = Integer.getInteger("webAppTest.port", 9394);
    private static final String BASE = "http://localhost:" + PORT;

    @TempDir
    static Path home;

    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start(home, PORT);

        // The setup wizard comes first on a fresh install; mark it done as server-command set-config does.
        String answer = TestServer.callApi(PORT, "TestPw123", "setConfigValue", "system.setup-completed", "Y");
        assertTrue(answer.contains("<boolean>1</boolean>"), answer);
        answer = TestServer.callApi(PORT, "TestPw123", "addNewUser", "bob");
        assertTrue(answer.contains("<boolean>1</boolean>"), answer);
    }

    @Test
    void adminLogsInAndReachesTheDashboard() throws Exception {
        String next = logInAsAdmin();
        assertTrue(next.endsWith("service=page/Dashboard"), next);

        HttpResponse<String> dashboard = send(HttpRequest.newBuilder(URI.create(BASE).resolve(next)).GET());
        assertEquals(200, dashboard.statusCode());
        assertTrue(dashboard.body().contains("<!-- Page: Dashboard -->"), dashboard.body());
        assertTrue(dashboard.body().contains("<span id=\"header-user\">admin</span>"), dashboard.body());
    }

    @Test
    void adminLoginFromAnOldInternetExplorerShowsTheIncompatibleBrowserPage() throws Exception {
        String ie6 = "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)";
        String loginPage = send(HttpRequest.newBuilder(URI.create(BASE + "/app")).header("User-Agent", ie6).GET()).body();
        HttpResponse<String> login = post(adminLogin(loginPage), "User-Agent", ie6);
        assertEquals(200, login.statusCode(), login.body());
        assertTrue(login.body().contains("<!-- Page: IncompatibleBrowser -->"), login.body());
    }

    @Test
    void restApiAnswersFromTheDatabase() throws Exception {
        HttpRequest.Builder status = HttpRequest.newBuilder(URI.create(BASE + "/rpc/api/rest/public/status")).GET();
        assertEquals("{\"database\":{\"online\":true}}", send(status).body());

        HttpRequest.Builder user = HttpRequest.newBuilder(URI.create(BASE + "/rpc/api/rest/internal/users/bob")).GET();
        assertEquals(401, send(user).statusCode());
        logInAsAdmin();
        HttpResponse<String> answer = send(user);
        assertEquals(200, answer.statusCode(), answer.body());
        assertTrue(answer.body().contains("\"username\":\"bob\""), answer.body());
    }

    @Test
    void adminEnablesInternalUsersOnTheOptionsPage() throws Exception {
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "internal-users.enable", "N");
        logInAsAdmin();
        String page = send(HttpRequest.newBuilder(URI.create(BASE + "/app?service=page/OptionsUserSync")).GET()).body();
        assertTrue(page.contains("<!-- Page: OptionsUserSync -->"), page);

        // The internal users form is the page's second form (Form1); its hidden fields name the service.
        Map<String, String> form = fields(page.substring(page.indexOf("name=\"Form1\"")), "hidden");
        form.put("enableInternalUsers", "on");
        form.put("saveSubmit", "Apply");
        HttpResponse<String> saved = post(form);
        assertEquals(200, saved.statusCode(), saved.body());

        String answer = TestServer.callApi(PORT, "TestPw123", "getConfigValue", "internal-users.enable");
        assertTrue(answer.contains("<value>Y</value>"), answer);
    }

    @Test
    void backUpNowOnTheBackupsTabWritesAnExportUnderTheServerHome() throws Exception {
        logInAsAdmin();
        String page = send(HttpRequest.newBuilder(URI.create(BASE + "/app?service=page/OptionsBackup")).GET()).body();
        assertTrue(page.contains("<!-- Page: OptionsBackup -->"), page);

        // The "Back up now" form: its hidden fields plus its button.
        Matcher form = Pattern.compile("(?s)<form[^>]*>(.*?)</form>").matcher(page);
        assertTrue(form.find() && form.group(1).contains("backupNowForm"), page);
        HttpResponse<String> answer = post(fields(form.group(1), "hidden|submit"));
        assertTrue(answer.body().contains("The backup has started."), answer.body());

        // The export runs as a background task.
        Path backups = home.resolve("data/backups");
        for (int i = 0; i < 60 && !hasExport(backups); i++) {
            Thread.sleep(500);
        }
        assertTrue(hasExport(backups), "no export-*.zip in " + backups);
    }

    @Test
    void adjustmentOnTheUsersAdjustmentsTabChangesTheBalance() throws Exception {
        logInAsAdmin();
        String list = send(HttpRequest.newBuilder(URI.create(BASE + "/app?service=page/UserList")).GET()).body();
        Matcher userLink = Pattern.compile("href=\"(/app\\?service=direct/1/UserList/\\$UserLink[^\"]*)\"").matcher(list);
        assertTrue(userLink.find(), list);
        send(HttpRequest.newBuilder(URI.create(BASE + userLink.group(1).replace("&amp;", "&"))).GET());
        String page = send(HttpRequest.newBuilder(
                URI.create(BASE + "/app?service=direct/1/UserDetails/userTabs.$DirectLink&sp=1")).GET()).body();
        assertTrue(page.contains("accountAdjustment.adjustmentForm"), page);

        Map<String, String> form = fields(page, "hidden");
        form.put("inputAdjustment", "5");
        form.put("inputComment", "test +5");
        form.put("$Submit", "Apply");
        HttpResponse<String> applied = post(form);
        assertTrue(applied.body().contains("The adjustment has been applied."), applied.body());

        String answer = TestServer.callApi(PORT, "TestPw123", "getUserAccountBalance", "bob");
        assertTrue(answer.contains("<double>5.0</double>"), answer);
    }

    @Test
    void aChangeMadeWithAuditLoggingOnShowsInTheAuditLog() throws Exception {
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "logging.audit-logging-enabled", "Y");
        TestServer.callApi(PORT, "TestPw123", "setUserProperty", "bob", "department", "Audited Dept");
        logInAsAdmin();

        String page = send(HttpRequest.newBuilder(URI.create(BASE + "/app?service=page/AuditLog")).GET()).body();
        assertTrue(page.contains("<!-- Page: AuditLog -->"), page);
        assertTrue(page.contains("Audited Dept"), page);
    }

    private static boolean hasExport(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return false;
        }
        try (var files = Files.list(dir)) {
            return files.anyMatch(f -> f.getFileName().toString().matches("export-.*\\.zip"));
        }
    }

    /** Submits the login form of /app as a browser does; returns where the server sends the browser next. */
    private String logInAsAdmin() throws Exception {
        String loginPage = send(HttpRequest.newBuilder(URI.create(BASE + "/app")).GET()).body();
        HttpResponse<String> login = post(adminLogin(loginPage));
        assertEquals(302, login.statusCode(), login.body());
        return login.headers().firstValue("Location").orElseThrow();
    }

    /** The login form's fields, filled in with the built-in administrator's name and password. */
    private static Map<String, String> adminLogin(String loginPage) {
        Map<String, String> form = fields(loginPage, "hidden");
        form.put("javaScriptEnabledField", "T");
        form.put("inputUsername", "admin");
        form.put("inputPassword", "TestPw123");
        form.put("inputLanguage", "en");
        form.put("loginSubmit", "Log in");
        return form;
    }

    /** The name and value of each input of the given types ("hidden", "hidden|submit") in the HTML. */
    private static Map<String, String> fields(String html, String types) {
        Map<String, String> form = new LinkedHashMap<>();
        Matcher input = Pattern.compile("<input type=\"(?:" + types + ")\" name=\"([^\"]+)\"(?: id=\"[^\"]*\")? value=\"([^\"]*)\"")
                .matcher(html);
        while (input.find()) {
            form.put(input.group(1), input.group(2));
        }
        return form;
    }

    /** Posts the form to /app as the browser on this page does (same-origin headers, plus the given ones). */
    private HttpResponse<String> post(Map<String, String> form, String... headers) throws IOException, InterruptedException {
        String body = form.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + "/app"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Origin", BASE).header("Referer", BASE + "/app")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return send(request);
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
