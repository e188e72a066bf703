/*
 * Starts one server in a temporary home and, instead of running the setup wizard, marks setup as
 * done, turns on the PRINT and NET modules and adds two groups through the API. Each test logs in
 * as admin through its own WebSession and reaches pages by following links found in the HTML, for
 * example with link() and links(). It posts forms read back with fields(), then checks the page's
 * messages and, through api(), the stored config values. The class uses OrderAnnotation ordering,
 * and only the password test has an @Order, set to Integer.MAX_VALUE. The other tests get JUnit's
 * lower default order, so the password change runs after them.
 */
package biz.brarorex.pcng.web;

import static biz.brarorex.pcng.server.WebSession.fields;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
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

/** Admin screens (options tabs, licence, site servers, config editor, reports, self-registration, admin password), opened from the links the program offers on a started trial server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminScreensATest {

    /**
     * The system property adminScreensATest.port overrides the default 9510.
     */
    private static final int PORT = Integer.getInteger("adminScreensATest.port", 9510);
    /**
     * send() takes a full URI, so requests built by hand are made from BASE, whereas get and post
     * take paths.
     */
    private static final String BASE = "http://localhost:" + PORT;
    /**
     * Used by every login and api() call; it stays valid until the last test changes it.
     */
    private static final String PASSWORD = "TestPw123";

    @TempDir
    static Path home;

    private final WebSession web = new WebSession(PORT);

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start(home, PORT);
        // As after the setup wizard (its built-in groups too), with the Net module on before any page asks for it.
        api("setConfigValue", "system.setup-completed", "Y");
        api("setConfigValue", "application.modules-enabled", "PRINT,NET");
        api("addNewGroup", "!!All Users!!");
        api("addNewGroup", "!!Internal Users!!");
    }

    @Test
    void everyOptionsTabHelpAndTheErrorPageOpen() throws Exception {
        // logInAsAdmin returns the path it lands on, and that path is fetched here to get the
        // dashboard.
        String dashboard = web.get(web.logInAsAdmin(PASSWORD));
        // (?s) lets .*? span lines, and the lazy match stops at the first </ul>, so only the first
        // tabs list is read.
        Matcher tabs = Pattern.compile("(?s)<ul class=\"tabs\">(.*?)</ul>").matcher(web.get("/app?service=page/OptionsGeneral"));
        assertTrue(tabs.find());
        // Group 1 of the pattern is the page name after page/, so each tab becomes a bare name
        // such as OptionsAdvanced.
        List<String> pages = links(tabs.group(1), "/app\\?service=page/(\\w+)");
        assertTrue(pages.containsAll(List.of("JobTicketing", "OptionsCapture", "OptionsAdvanced")), pages.toString());
        // Each page is expected to carry an HTML comment naming itself.
        for (String page : pages) {
            assertTrue(web.get("/app?service=page/" + page).contains("<!-- Page: " + page + " -->"), page);
        }
        assertTrue(dashboard.contains("href=\"/app?service=page/Help\""));
        assertTrue(web.get("/app?service=page/Help").contains("Support ID"));
        // An unknown page name renders the Error page.
        assertTrue(web.get("/app?service=page/NoSuchPage").contains("<!-- Page: Error -->"));
    }

    @Test
    void scanningOptionsRefuseABadOcrServerNameAndAddAGoodOne() throws Exception {
        web.logInAsAdmin(PASSWORD);
        String page = web.get("/app?service=page/OptionsCapture");
        Map<String, String> form = fields(page);
        form.put("ocrMode", "1");
        form.put("onPremOCRServer", "bad host!");
        // A host name with a space and a '!' is refused; the same map then gets a valid name and
        // is posted again.
        form.put("addServerSubmit", "Add server");
        assertTrue(web.post(form).body().contains("not a valid host name"));
        form.put("onPremOCRServer", "ocr1.example.org");
        web.post(form);
        // The accepted host is stored inside an https URL with port 9181.
        assertTrue(api("getConfigValue", "system.scan.ocr.on-prem.api-url").contains("https://ocr1.example.org:9181"));

        // The cloud services activation reaches its controller; the activation service it calls is
        // pointed at this machine, where none answers.
        api("setConfigValue", "system.scan.cloud.use-custom-api-url", "Y");
        // Custom URL use is switched on first, so the address set next is the one the activation
        // calls.
        api("setConfigValue", "system.scan.cloud.api-url", "http://localhost:" + (PORT + 2) + "/");
        // The CSRF token comes from the capture page fetched earlier and is sent in X-CSRF-Token,
        // together with an Origin of BASE.
        Matcher csrf = Pattern.compile("data-csrf=\"([^\"]+)\"").matcher(page);
        assertTrue(csrf.find());
        HttpResponse<String> activation = web.send(HttpRequest.newBuilder(URI.create(BASE + "/api/cloud-services/activate"))
                .header("Content-Type", "application/x-www-form-urlencoded").header("X-CSRF-Token", csrf.group(1))
                .header("Origin", BASE).POST(HttpRequest.BodyPublishers.ofString("dataCentreId=us")));
        // The expected text matches JSON printed with spaces around the colon.
        assertTrue(activation.body().contains("\"status\" : \"error\""), activation.body());
    }

    @Test
    void mobileOptionsFromThePrintDeployTabCheckEmailPrintingAndSaveWebPrint() throws Exception {
        web.logInAsAdmin(PASSWORD);
        String printDeploy = web.get("/app?service=page/PrintDeploy");
        assertTrue(printDeploy.contains("href=\"/app?service=page/OptionsMobile\""));
        // The frame reaches the print deploy proxy, which finds no print deploy server here.
        Matcher frame = Pattern.compile("<iframe id=\"print-deploy-admin\" src=\"([^\"]+)\"").matcher(printDeploy);
        assertTrue(frame.find());
        assertEquals(502, web.send(HttpRequest.newBuilder(URI.create(BASE + frame.group(1))).GET()).statusCode());

        String mobile = web.get("/app?service=page/OptionsMobile");
        // Sender verification as the page shows it on a fresh server is the one e-mail printing applies.
        assertTrue(mobile.contains("<option value=\"1\" selected=\"selected\">Do not verify; send a confirmation</option>"), mobile);
        assertTrue(api("getConfigValue", "email-printing.verify-email").contains("<value>1</value>"));
        Map<String, String> form = fields(mobile);
        form.put("enableEmailPrinting", "on");
        // With e-mail printing on and an empty mail server the post is refused, yet the upload
        // limit sent in the same post is still stored, as the last assert checks.
        form.put("emailPrintingHost", "");
        form.put("webPrintMaxUploadMB", "25");
        String answer = web.post(form).body();
        assertTrue(answer.contains("Enter the mail server."), answer);
        assertTrue(api("getConfigValue", "user.web-print.max-upload-mb").contains("<value>25</value>"));
    }

    @Test
    void licencePagesKeepTheLicenceAndSubscriptionChecks() throws Exception {
        web.logInAsAdmin(PASSWORD);
        String registration = web.get("/app?service=page/Registration");
        // (?s) and the lazy match take the inside of the first multipart form; its fields are
        // copied into the body built below.
        Matcher upload = Pattern.compile("(?s)<form[^>]*multipart/form-data\">(.*?)</form>").matcher(registration);
        assertTrue(upload.find(), registration);
        // The multipart body is built by hand: each part starts with --boundary and CRLF and has a
        // Content-Disposition header and a blank line, and the body ends with --boundary--.
        String boundary = "----h1boundary";
        StringBuilder body = new StringBuilder();
        fields(upload.group(1)).forEach((k, v) -> body.append("--").append(boundary)
                .append("\r\nContent-Disposition: form-data; name=\"").append(k).append("\"\r\n\r\n").append(v).append("\r\n"));
        // The file part carries text that is not a licence, so the upload must be refused.
        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"licenseFile\"; filename=\"application.license\"\r\n")
                .append("Content-Type: application/octet-stream\r\n\r\nnot a licence\r\n--").append(boundary).append("--\r\n");
        HttpResponse<String> refused = web.send(web.toApp()
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        assertTrue(refused.body().contains("The licence file is not valid."), refused.body());

        // form(registration, 1) is the second form on the page, the activation form.
        Map<String, String> activation = fields(form(registration, 1));
        activation.put("activationCode", "ABC-123");
        activation.put("activateSubmit", "Activate");
        assertTrue(web.post(activation).body().contains("the subscriptions gateway cannot be reached"));
        // Without an activation code the activation page sends the browser back.
        HttpResponse<String> back = web.send(HttpRequest.newBuilder(URI.create(BASE + "/app?service=page/SubscriptionActivation")).GET());
        // Opening the activation page directly, with no code, answers with a redirect back to
        // Registration.
        assertEquals(BASE + "/app?service=page/Registration", back.headers().firstValue("Location").orElse(""));

        // About's update check: no address for it ships, so the page sends the browser to /app.
        Matcher update = Pattern.compile("href=\"(/app\\?service=external/ExternalLicenseURL[^\"]*)\"").matcher(web.get("/app?service=page/About"));
        assertTrue(update.find());
        // The href is taken from HTML, so &amp; must be turned back into & before URI.create.
        HttpResponse<String> redirect = web.send(HttpRequest.newBuilder(URI.create(BASE + update.group(1).replace("&amp;", "&"))).GET());
        assertEquals("/app", redirect.headers().firstValue("Location").orElse(""));
    }

    @Test
    void siteServerDetailsAndOfflinePolicies() throws Exception {
        registerSiteServer("site-1", "Site One");
        registerSiteServer("site-2", "Site Two");
        web.logInAsAdmin(PASSWORD);
        // Each match is the whole DirectLink href; two registered servers must give exactly two
        // links.
        List<String> servers = links(web.get("/app?service=page/SiteServerList"), "(/app\\?service=direct/1/SiteServerList/\\$DirectLink[^\"]*)");
        assertEquals(2, servers.size(), servers.toString());
        String details = web.get(servers.get(1).replace("&amp;", "&"));
        Map<String, String> form = fields(details);
        // The name of the other server is chosen so the rename collides whichever server the
        // second link opens; if the page shows Site Two, the name sent is Site One.
        form.put("inputServerName", details.contains("value=\"Site Two\"") ? "Site One" : "Site Two");
        form.put("applySubmit", "Apply");
        assertTrue(web.post(form).body().contains("Another site server is already named"));
        // The same form is posted again with a name no server has and a location.
        form.put("inputServerName", "Site Three");
        form.put("inputLocation", "Level 2");
        assertTrue(web.post(form).body().contains("The site server has been saved."));
        assertTrue(web.get("/app?service=page/SiteServerList").contains("Site Three"));

        String advanced = web.get("/app?service=page/OptionsAdvanced");
        Map<String, String> policies = fields(web.get(link(advanced, "Site server offline policies")));
        // The policy codes 1, 1 and 3 are sent as they stand; with creditPolicy 3 the overdraft
        // field is checked as a number.
        policies.put("unauthenticatedUserPolicy", "1");
        policies.put("accountSelectionPolicy", "1");
        policies.put("creditPolicy", "3");
        policies.put("inputOverdraft", "abc");
        assertTrue(web.post(policies).body().contains("Overdraft must be a numeric value."));
        policies.put("inputOverdraft", "12.5");
        assertTrue(web.post(policies).body().contains("The offline policies have been saved."));
        // After the save, creditPolicy 3 with an overdraft is stored as
        // USE_LOCAL_BALANCE_WITH_OVERDRAFT.
        assertTrue(api("getConfigValue", "system.site.offline-credit-policy").contains(">USE_LOCAL_BALANCE_WITH_OVERDRAFT<"));
    }

    @Test
    void accountApiWithoutAllowedAddressesIsNotTurnedOn() throws Exception {
        web.logInAsAdmin(PASSWORD);
        String page = web.get(link(web.get("/app?service=page/OptionsGeneral"), "External accounts"));
        Map<String, String> form = fields(page);
        // SERVER with an empty address list must be refused, and the next lines check both the
        // message and that the API flag was not stored as Y.
        form.put("inputOption", "SERVER");
        form.put("allowedAccountApiAddresses", "");
        form.put(WebSession.button(page, "Apply"), "Apply");
        String answer = web.post(form).body();
        assertTrue(answer.contains("Enter the addresses allowed to use the account API."), answer);
        assertTrue(!api("getConfigValue", "auth.account-api.enabled").contains("<value>Y</value>"));
    }

    @Test
    void multiplePersonalAccountsNeedTwoAndAreSetUp() throws Exception {
        web.logInAsAdmin(PASSWORD);
        Map<String, String> form = fields(web.get(link(web.get("/app?service=page/OptionsAdvanced"), "Multiple personal accounts")));
        // Turning the feature on with no named accounts is refused.
        form.put("chkEnableMultiAccounts", "on");
        form.put("saveSubmit", "Save");
        assertTrue(web.post(form).body().contains("Name and enable at least two accounts."));
        // The form is read again from a freshly loaded page, so it does not carry the refused
        // post's values; the $0 suffix addresses the first account row.
        form = fields(web.get("/app?service=page/OptionsMultiAccount"));
        form.put("chkEnableMultiAccounts", "on");
        form.put("inputName$0", "Printing");
        form.put("inputEnabled$0", "on");
        form.put("saveSubmit", "Save");
        String saved = web.post(form).body();
        assertTrue(saved.contains("The accounts have been saved"), saved);
        assertTrue(api("getConfigValue", "multi-personal-accounts.enable").contains("<value>Y</value>"));
        assertTrue(web.get("/app?service=page/OptionsMultiAccount").contains("value=\"Printing\""));
    }

    @Test
    void configEditorUpdatesAKeyAndKeepsAnExistingOneAndAReadOnlyOne() throws Exception {
        web.logInAsAdmin(PASSWORD);
        String editor = web.get(link(web.get("/app?service=page/OptionsGeneral"), "Config editor (advanced)"));
        // Forms are picked by position: 0 is quick find; on the result page 1 is the edit form and
        // 2 is the add form.
        Map<String, String> find = fields(form(editor, 0));
        find.put("inputQuickFind", "user.web-print.max-upload-mb");
        find.put("findSubmit", "Find");
        String found = web.post(find).body();
        Map<String, String> edit = fields(form(found, 1));
        edit.put("inputValue", "33");
        edit.put("updateSubmit", "Update");
        String updated = web.post(edit).body();
        assertTrue(updated.contains("Successfully updated key value."), updated);
        assertTrue(api("getConfigValue", "user.web-print.max-upload-mb").contains("<value>33</value>"));

        // Adding a key that already exists is refused, so the value 33 set above stays.
        Map<String, String> add = fields(form(updated, 2));
        add.put("inputNewKeyName", "user.web-print.max-upload-mb");
        add.put("inputNewKeyValue", "1");
        assertTrue(web.post(add).body().contains("A key by that name already existed."));

        // The key is set through the API first, then a delete from the editor is refused and the
        // value stays Y.
        api("setConfigValue", "print.script.sandboxed", "Y");
        find.put("inputQuickFind", "print.script.sandboxed");
        Map<String, String> delete = fields(form(web.post(find).body(), 1));
        delete.put("deleteSubmit", "Delete");
        String deleted = web.post(delete).body();
        assertTrue(deleted.contains("The key print.script.sandboxed can only be changed in the server's files."), deleted);
        assertTrue(api("getConfigValue", "print.script.sandboxed").contains("<value>Y</value>"));
    }

    @Test
    void internetSettingsWhileTheNetModuleIsOn() throws Exception {
        web.logInAsAdmin(PASSWORD);
        Map<String, String> form = fields(web.get(link(web.get("/app?service=page/Dashboard"), "Internet")));
        // A negative cost is refused, then 0.5 on the same form is saved and read back from
        // net.cost.per-megabyte.
        form.put("inputDataCost", "-1");
        form.put("saveSubmit", "Save");
        assertTrue(web.post(form).body().contains("Cost of data must not be smaller than 0."));
        form.put("inputDataCost", "0.5");
        assertTrue(web.post(form).body().contains("The internet settings have been saved."));
        assertTrue(api("getConfigValue", "net.cost.per-megabyte").contains("0.5"));
    }

    @Test
    void centralReportsAndDashboardStatistics() throws Exception {
        web.logInAsAdmin(PASSWORD);
        assertTrue(web.get("/app?service=page/Dashboard").contains("id=\"gadget-system-status\""));
        // The statistics endpoint answers with JSON that names totalUsers.
        String stats = web.get("/rpc/api/rest/internal/dashboard/system_stats");
        assertTrue(stats.contains("\"name\":\"totalUsers\""), stats);

        String loginPage = web.get("/central-reports");
        // loginForm fills the central reports login form, and the answer is a redirect to the
        // status page.
        HttpResponse<String> login = web.post(WebSession.loginForm(loginPage, "admin", PASSWORD));
        assertEquals("/app?service=page/CentralReportsStatus", login.headers().firstValue("Location").orElse(""));
        assertTrue(web.get("/app?service=page/CentralReportsStatus").contains("No report databases are set up"));
    }

    @Test
    void selfRegistrationConfirmationNamesTheNewUser() throws Exception {
        api("setConfigValue", "internal-users.enable", "Y");
        api("setConfigValue", "internal-users.self-registration.enable", "Y");
        web.logInAsAdmin(PASSWORD);
        // The confirmation message the next checks read depends on the template this page keeps.
        web.get("/app?service=page/OptionsUserSync"); // keeps the default confirmation template
        Map<String, String> form = fields(web.get("/app?service=page/RegisterInternalUser"));
        form.put("userInputFullName", "Carol C");
        form.put("userInputEmail", "carol@example.org");
        form.put("userInputUsername", "carol");
        form.put("userInputPassword", "CarolPw123");
        form.put("userInputPasswordVerify", "CarolPw123");
        String answer = web.post(form).body();
        assertTrue(answer.contains("Your account \"carol\" was created. Your ID number is"), answer);
        // The %id placeholder must be replaced in the message, not shown as it is.
        assertTrue(!answer.contains("%id"), answer);
    }

    /**
     * Opening the password page forces a new login, after which the login lands on that page. A
     * six-character password is refused, a longer one is saved, and the new password then logs in.
     */
    @Test
    @Order(Integer.MAX_VALUE) // changes the password the other tests log in with
    void builtInAdministratorPasswordChangesAfterLoggingInAgain() throws Exception {
        web.logInAsAdmin(PASSWORD);
        Matcher change = Pattern.compile("href=\"(/app\\?service=page/AdminPasswordChange)\"").matcher(web.get("/app?service=page/OptionsAdvanced"));
        assertTrue(change.find());
        // Without a fresh login the password page answers with a redirect to Home.
        HttpResponse<String> reauth = web.send(HttpRequest.newBuilder(URI.create(BASE + change.group(1))).GET());
        assertEquals("/app?service=page/Home", reauth.headers().firstValue("Location").orElse(""));
        // Logging in again now lands on the password page instead of the Dashboard.
        assertEquals("/app?service=page/AdminPasswordChange", web.logInAsAdmin(PASSWORD));

        Map<String, String> form = fields(web.get("/app?service=page/AdminPasswordChange"));
        form.put("inputPassword", "Short1");
        form.put("inputPasswordVerify", "Short1");
        // The six-character Short1 is refused because eight characters are needed.
        assertTrue(web.post(form).body().contains("at least 8 characters"));
        form.put("inputPassword", "NewPw12345");
        form.put("inputPasswordVerify", "NewPw12345");
        assertTrue(web.post(form).body().contains("The administrator password has been changed."));
        // After the change only NewPw12345 logs in, which is why this test must run after all the
        // others.
        assertEquals("/app?service=page/Dashboard", web.logInAsAdmin("NewPw12345"));
    }

    /**
     * Every API call fails the test when the XML-RPC answer holds a faultString; the raw answer is
     * returned so callers can check it with contains.
     */
    private static String api(String method, String... args) throws Exception {
        String answer = TestServer.callApi(PORT, PASSWORD, method, args);
        assertTrue(!answer.contains("faultString"), answer);
        return answer;
    }

    /** Registers a site server as one does with the application server (its primary REST call). */
    private void registerSiteServer(String uuid, String name) throws Exception {
        // Each value is a one-element array, with OFFLINE state and fixed version numbers; the
        // host name is the uuid plus .example.
        String json = "{\"uuid\":[\"" + uuid + "\"],\"hostname\":[\"" + uuid + ".example\"],\"displayName\":[\"" + name
                + "\"],\"state\":[\"OFFLINE\"],\"apiver\":[250000],\"majorver\":[25],\"minorver\":[0],\"buildid\":[\"1\"],"
                + "\"syncticks\":[0],\"adminUsername\":[\"admin\"],\"adminPassword\":[\"" + PASSWORD + "\"]}";
        HttpResponse<String> answer = web.send(HttpRequest.newBuilder(URI.create(BASE + "/rpc/api/rest/primary/registerCreate"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
        assertTrue(answer.body().contains("AUTHORIZED"), answer.body());
    }

    /** The href of the link whose text starts with the given text. */
    private static String link(String html, String text) {
        // Pattern.quote makes the link text match literally, \s* allows whitespace before it, and
        // the text only has to start the link's text.
        Matcher link = Pattern.compile("<a href=\"([^\"]+)\"[^>]*>\\s*" + Pattern.quote(text)).matcher(html);
        assertTrue(link.find(), text);
        // The href is unescaped, so the & it contains is ready for get.
        return link.group(1).replace("&amp;", "&");
    }

    /** The inside of the page's form number index (0 for the first). */
    private static String form(String html, int index) {
        // Forms are matched lazily with (?s) in page order; the assert fails, naming the page,
        // when fewer than index + 1 forms exist.
        List<String> forms = links(html, "(?s)<form[^>]*>(.*?)</form>");
        assertTrue(forms.size() > index, html);
        return forms.get(index);
    }

    /**
     * Collects group 1 of each match in order, so the regex must have a capturing group; the list
     * is empty when nothing matches.
     */
    private static List<String> links(String html, String regex) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(html);
        while (m.find()) {
            found.add(m.group(1));
        }
        return found;
    }
}
