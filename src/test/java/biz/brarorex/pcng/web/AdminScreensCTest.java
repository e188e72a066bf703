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

/** Admin screens of user details, shared-account security and the user/group sync source, on a started server. */
class AdminScreensCTest {

    private static final int PORT = Integer.getInteger("adminScreensCTest.port", 9530);
    private static final String BASE = "http://localhost:" + PORT;

    @TempDir
    static Path home;

    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start(home, PORT);
        TestServer.callApi(PORT, "TestPw123", "getConfigValue", "system.setup-completed"); // waits for the server
        new AdminScreensCTest().runSetupWizard(); // its last step makes the template account that shared accounts copy
        for (String[] call : new String[][] {{"setConfigValue", "application.modules-enabled", "PRINT"},
                {"addNewUser", "bob"}, {"addNewSharedAccount", "Proj1"}}) {
            String answer = TestServer.callApi(PORT, "TestPw123", call[0], java.util.Arrays.copyOfRange(call, 1, call.length));
            assertTrue(answer.contains("<boolean>1</boolean>"), answer);
        }
    }

    /** The setup wizard with its defaults, the admin password TestPw123 and no user source (Skip). */
    private void runSetupWizard() throws Exception {
        String page = get("/app");
        for (int step = 0; step < 8 && !page.contains("<!-- Page: SetupCompleted -->"); step++) {
            Matcher service = Pattern.compile("name=\"service\" value=\"(direct/1/Setup\\w+/[^\"]*)\"").matcher(page);
            assertTrue(service.find(), page);
            Map<String, String> form = form(page, service.group(1));
            form.replace("inputPassword", "TestPw123");
            form.replace("inputPasswordVerify", "TestPw123");
            form.put(page.contains("name=\"skipSubmit\"") ? "skipSubmit"
                    : page.contains("name=\"finishSubmit\"") ? "finishSubmit" : "nextSubmit", "Next");
            page = post(form);
        }
        assertTrue(page.contains("<!-- Page: SetupCompleted -->"), page);
    }

    @Test
    void securityTabOfASharedAccountAddsAKnownUserOnly() throws Exception {
        logInAsAdmin();
        open(firstLink(get("/app?service=page/AccountList"), "AccountList/\\$DirectLink\\$0[^\"]*\">Proj1"));
        String tab = get("/app?service=direct/1/AccountDetails/accountTabs.$DirectLink&sp=2");

        Map<String, String> form = form(tab, "accountSecurity.userForm");
        form.put("inputAddUser", "nobody");
        form.put("$Submit$2", "Add user");
        String answer = post(form);
        assertTrue(answer.contains("No user has this user name."), answer);

        form = form(answer, "accountSecurity.userForm");
        form.put("inputAddUser", "bob");
        form.put("$Submit$2", "Add user");
        answer = post(form);
        assertTrue(answer.contains("name=\"userSelected\"/></td><td>bob</td>"), answer);
    }

    @Test
    void userDetailsSavesTheAccountSelectionAndPrinterOverridesAndOpensEveryTab() throws Exception {
        logInAsAdmin();
        open(firstLink(get("/app?service=page/UserList"), "UserList/\\$UserLink\\.\\$DirectLink[^\"]*"));
        String page = get("/app?service=page/UserDetails");

        Map<String, String> form = form(page, "UserDetails/userForm");
        form.put("inputMode", "AUTO_CHARGE_TO_SHARED");
        form.put("inputAutoSharedAccountName", "NoSuchAccount");
        form.put("$Submit$4", "Apply");
        String answer = post(form);
        assertTrue(answer.contains("The shared account \"NoSuchAccount\" does not exist."), answer);

        form = form(answer, "UserDetails/userForm");
        form.put("inputMode", "AUTO_CHARGE_TO_SHARED");
        form.put("inputAutoSharedAccountName", "Proj1");
        form.put("inputOverride", "on");
        form.put("inputDontHold", "on");
        form.put("$Submit$4", "Apply");
        assertTrue(post(form).contains("The user settings have been saved."));
        assertTrue(TestServer.callApi(PORT, "TestPw123", "getUserProperty", "bob", "account-selection.mode")
                .contains("AUTO_CHARGE_TO_SHARED"));
        page = get("/app?service=page/UserDetails");
        assertTrue(page.contains("name=\"inputOverride\" checked=\"checked\"")
                && page.contains("name=\"inputDontHold\" checked=\"checked\""), page);

        assertTrue(get("/app?service=direct/1/UserDetails/userTabs.$DirectLink&sp=2").contains("accountTransactions"));
        assertTrue(get("/app?service=direct/1/UserDetails/userTabs.$DirectLink&sp=3").contains("printLogs"));
    }

    @Test
    void userSyncPageSetsUpAnLdapSourceAndLinksTheSsoPage() throws Exception {
        logInAsAdmin();
        String page = get("/app?service=page/OptionsUserSync");
        assertTrue(page.contains("<option value=\"LDAP\">LDAP</option>") && page.contains("OptionsUserSync/$DirectLink"), page);

        Map<String, String> form = form(page, "userSourceForm");
        form.put("userSourceType", "LDAP");
        form.put("saveSubmit", "Apply");
        String answer = post(form);
        assertTrue(answer.contains("LDAP server is required."), answer);

        form = form(answer, "userSourceForm");
        form.put("userSourceType", "LDAP");
        form.put("ldapHost", "localhost");
        form.put("ldapBaseDN", "dc=example,dc=com");
        form.put("saveSubmit", "Apply");
        assertTrue(post(form).contains("The sync settings were saved."));
        assertTrue(TestServer.callApi(PORT, "TestPw123", "getConfigValue", "user-source.type").contains("LDAP"));
        assertTrue(TestServer.callApi(PORT, "TestPw123", "getConfigValue", "ldap.base-dn").contains("dc=example,dc=com"));
    }

    @Test
    void accountSyncFromTheAccountListImportsTheAccountsOfAFile() throws Exception {
        java.nio.file.Path file = java.nio.file.Files.writeString(home.resolve("accounts.txt"), "SyncA\t\tY\t111\t5.00\tN\n");
        logInAsAdmin();
        assertTrue(get("/app?service=page/AccountList").contains("href=\"/app?service=page/AccountSync\""));
        String page = get("/app?service=page/AccountSync");

        Map<String, String> form = form(page, "AccountSync/syncForm");
        form.put("inputImportPath", "");
        form.put("$Submit", "Apply");
        String answer = post(form);
        assertTrue(answer.contains("Enter the Import file."), answer);

        form = form(answer, "AccountSync/syncForm");
        form.put("inputImportPath", file.toString());
        form.put("$Submit$1", "Sync now");
        assertTrue(post(form).contains("The shared account sync has started."));
        for (int i = 0; i < 30 && !get("/app?service=page/AccountList").contains(">SyncA<"); i++) {
            Thread.sleep(500);
        }
        assertTrue(get("/app?service=page/AccountList").contains(">SyncA<"));
    }

    private void logInAsAdmin() throws Exception {
        Map<String, String> login = form(get("/app"), "Home/loginForm");
        login.put("javaScriptEnabledField", "T");
        login.put("inputUsername", "admin");
        login.put("inputPassword", "TestPw123");
        login.put("inputLanguage", "en");
        login.put("loginSubmit", "Log in");
        post(login);
    }

    private static String firstLink(String html, String pattern) {
        Matcher link = Pattern.compile("href=\"(/app\\?service=direct/1/" + pattern + ")").matcher(html);
        assertTrue(link.find(), html);
        return link.group(1).replaceAll("\">.*", "").replace("&amp;", "&");
    }

    /** The fields a browser sends for the form whose service contains the given text, without its buttons
     *  (a radio group without a choice takes its first button). */
    private static Map<String, String> form(String html, String service) {
        Matcher forms = Pattern.compile("(?s)<form[^>]*>(.*?)</form>").matcher(html);
        while (forms.find()) {
            String body = forms.group(1);
            if (!body.contains(service)) {
                continue;
            }
            Map<String, String> fields = new LinkedHashMap<>();
            Matcher input = Pattern.compile("<input type=\"(hidden|text|password|checkbox|radio)\" name=\"([^\"]+)\"([^>]*)>").matcher(body);
            while (input.find()) {
                Matcher value = Pattern.compile("value=\"([^\"]*)\"").matcher(input.group(3));
                String text = value.find() ? value.group(1).replace("&amp;", "&") : "";
                if (input.group(1).equals("radio")) {
                    if (input.group(3).contains("checked")) {
                        fields.put(input.group(2), text);
                    } else {
                        fields.putIfAbsent(input.group(2), text);
                    }
                } else if (!input.group(1).equals("checkbox")) {
                    fields.put(input.group(2), text);
                } else if (input.group(3).contains("checked")) {
                    fields.put(input.group(2), "on");
                }
            }
            Matcher select = Pattern.compile("(?s)<select name=\"([^\"]+)\"[^>]*>(.*?)</select>").matcher(body);
            while (select.find()) {
                Matcher option = Pattern.compile("<option value=\"([^\"]*)\"( selected)?").matcher(select.group(2));
                while (option.find()) {
                    if (option.group(2) != null || !fields.containsKey(select.group(1))) {
                        fields.put(select.group(1), option.group(1));
                    }
                }
            }
            Matcher area = Pattern.compile("(?s)<textarea name=\"([^\"]+)\"[^>]*>(.*?)</textarea>").matcher(body);
            while (area.find()) {
                fields.put(area.group(1), area.group(2));
            }
            return fields;
        }
        throw new AssertionError("no form " + service + " in " + html);
    }

    private String get(String path) throws IOException, InterruptedException {
        HttpResponse<String> answer = send(HttpRequest.newBuilder(URI.create(BASE + path)).GET());
        assertEquals(200, answer.statusCode(), answer.body());
        return answer.body();
    }

    private void open(String path) throws IOException, InterruptedException {
        send(HttpRequest.newBuilder(URI.create(BASE + path)).GET());
    }

    private String post(Map<String, String> form) throws IOException, InterruptedException {
        String body = form.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return send(HttpRequest.newBuilder(URI.create(BASE + "/app"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Origin", BASE).header("Referer", BASE + "/app")
                .POST(HttpRequest.BodyPublishers.ofString(body))).body();
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
