/*
 * Checks Options > General on one server started from a temporary home: the class setup copies the
 * stub programs, completes the setup wizard, adds the users bob and alice and registers the
 * printer arch-q. Each test logs in as admin, changes fields through apply, which posts a freshly
 * fetched Options form, and then checks the effect from other sessions: alice's user pages, an
 * anonymous login page, or a new admin session's reloaded form. All tests share the same server
 * and home, so settings one test saves stay in place for the tests that run after it.
 */
package biz.brarorex.pcng.web;

import static biz.brarorex.pcng.server.WebSession.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.server.WebSession;

/** Options > General: its settings, the custom links of the user pages and the reset of the look, on a started server. */
class OptionsGeneralTest {

    /**
     * Integer.getInteger reads the system property optionsGeneralTest.port and falls back to 9830
     * when it is unset or not a number.
     */
    private static final int PORT = Integer.getInteger("optionsGeneralTest.port", 9830);
    private static final String OPTIONS = "/app?service=page/OptionsGeneral";

    /**
     * Static, so JUnit makes one folder for the whole class; it is the server's home and the place
     * the archive spool files are written.
     */
    @TempDir
    static Path home;

    /**
     * JUnit creates a new instance for each test method by default, so every test gets its own
     * admin session and must log in itself.
     */
    private final WebSession web = new WebSession(PORT, true).okOnly();

    @BeforeAll
    static void startServer() throws Exception {
        // The archive and custom content folders of an installed server and the programs it runs (the archive
        // renderer stand-in).
        Files.createDirectories(home.resolve("data/archive"));
        Files.createDirectories(home.resolve("custom/web"));
        // Files.walk yields stubs/bin itself before its contents, so the bin folder is created in
        // the home before any file is copied into it; toList collects the paths before copying
        // starts.
        try (Stream<Path> bin = Files.walk(Path.of("stubs/bin"))) {
            for (Path file : bin.toList()) {
                // Relativizing against stubs keeps the bin prefix: stubs/bin/x becomes home/bin/x.
                // Without REPLACE_EXISTING the copy fails if the target exists, which the fresh
                // temporary home rules out.
                Files.copy(file, home.resolve(Path.of("stubs").relativize(file).toString()), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        TestServer.start(home, PORT);
        TestServer.callApi(PORT, "TestPw123", "getConfigValue", "system.setup-completed"); // waits for the server
        new WebSession(PORT, true).runSetupWizard("inputPassword", "TestPw123", "inputPasswordVerify", "TestPw123", "orgTypeGroup", "0");
        // Internal users are switched on before alice is added as one; each call must answer with
        // boolean 1, otherwise setup stops with the answer as the message.
        for (String[] call : new String[][] {{"setConfigValue", "internal-users.enable", "Y"}, {"addNewUser", "bob"},
                {"addNewInternalUser", "alice", "Secret123", "Alice A", "alice@example.com", "", ""}}) {
            // copyOfRange drops the method name, so {"addNewUser", "bob"} calls addNewUser with
            // the single argument bob.
            String answer = TestServer.callApi(PORT, "TestPw123", call[0], java.util.Arrays.copyOfRange(call, 1, call.length));
            assertTrue(answer.contains("<boolean>1</boolean>"), answer);
        }
        // Registers server srv1 with queue arch-q, the printer printArchivedJob sends its jobs to.
        TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", "arch-q", "lobby");
    }

    @Test
    void archivingTurnedOnHereArchivesTheNextJob() throws Exception {
        web.logIn("/app", "admin", "TestPw123");
        // Job 1 is printed while archiving is still off, so only job 2 should leave a preview.
        printArchivedJob(1);
        assertTrue(apply(Map.of("enableArchiving", "on"), null).contains("Archiving is on."));
        printArchivedJob(2);

        // The single captured digit after uid tells which job's archive image the PrinterLog page
        // shows.
        Matcher preview = Pattern.compile("src=\"(/archive/image/[^\"]*/uid(\\d)/[^\"]*)\"").matcher(web.get("/app?service=page/PrinterLog"));
        assertTrue(preview.find());
        String image = preview.group(1);
        assertEquals("2", preview.group(2));
        // A second match would mean job 1 was archived too.
        assertFalse(preview.find());
        assertEquals("image/png", web.open(image).headers().firstValue("Content-Type").orElse(""));
    }

    @Test
    void cardPinChangeAllowedHereLetsAUserChangeIt() throws Exception {
        WebSession alice = new WebSession(PORT, true).okOnly();
        alice.logIn("/user", "alice", "Secret123");
        // Before the setting is on, alice's options page has no PIN field at all.
        assertFalse(alice.get("/app?service=page/UserOptions").contains("inputCardPin"));
        web.logIn("/app", "admin", "TestPw123");
        apply(Map.of("enableChangeCardPin", "on"), null);

        Map<String, String> pin = form(alice.get("/app?service=page/UserOptions"), "inputCardPin");
        pin.putAll(Map.of("inputCardPin", "4711", "inputCardPinVerify", "4711"));
        assertTrue(alice.submit(pin, "changePin", "Change PIN").contains("Your PIN has been changed."));
        // The stored card-pin carries the $2a$ prefix of a BCrypt hash rather than the plain 4711.
        assertTrue(TestServer.callApi(PORT, "TestPw123", "getUserProperty", "alice", "card-pin").contains("$2a$"));
    }

    @Test
    void releaseStationSettingsAreKeptWithTheHeldJobTimeAtLeastFiveMinutes() throws Exception {
        web.logIn("/app", "admin", "TestPw123");
        // A held-job time of 3 is posted on purpose; it is read back as 5, the lowest value the
        // settings keep.
        apply(Map.of("releaseStationManager", "alice", "allowedReleaseStationAddresses", "127.0.0.1", "releaseTimeout", "3",
                "releaseAutoRefreshSecs", "30", "enableUserRSJobs", "on", "userReleaseOption", "user-release.any"), null);
        Map<String, String> kept = reloaded();
        // The expected values line up with the field names in the stream below; kept::get maps
        // each name to its reloaded value.
        assertEquals(List.of("alice", "127.0.0.1", "5", "30", "on", "user-release.any"),
                Stream.of("releaseStationManager", "allowedReleaseStationAddresses", "releaseTimeout", "releaseAutoRefreshSecs",
                        "enableUserRSJobs", "userReleaseOption").map(kept::get).toList());
        // Choosing user-release.any is also stored as Y under
        // user.release-station.can-release-any.
        assertTrue(TestServer.callApi(PORT, "TestPw123", "getConfigValue", "user.release-station.can-release-any").contains("Y"));
    }

    @Test
    void eachGroupOfSettingsIsKeptAfterApplyAndReload() throws Exception {
        // Map.of takes at most ten pairs, so the fields are spread over three maps, and HashMap
        // makes the result changeable for putAll.
        Map<String, String> set = new HashMap<>(Map.of("enableChangeCardID", "on", "cardNumberType", "SECONDARY",
                "enableRefundRequestsReason", "on", "refundRequestPolicy", "Jams only.", "enableTransferComments", "on",
                "enableChargeRates", "on", "chargeRates", "Staff:50%,Projects:0.10pp", "logOmitDocNames", "on",
                "redactDocumentInformation", "on", "redactOlderThanMonths", "9"));
        set.putAll(Map.of("accountSecurityAppliesTo", "LIST_AND_PIN", "recentAccountShowCount", "4", "overrideDefaultDecimals", "on",
                "creditDecimals", "3", "changeClientURL", "on", "clientLinkText", "Help", "clientLinkURL", "http://help.example/",
                "clientRequirePin", "on", "customPrinterFieldName1", "Room", "extDeviceUiTheme", "CLASSIC"));
        set.putAll(Map.of("userAccessToProjectJarrahEnabled", "on", "loginInstructions", "Use your staff ID."));
        web.logIn("/app", "admin", "TestPw123");
        assertTrue(apply(set, null).contains("The settings were saved."));
        Map<String, String> kept = reloaded();
        // Each posted field must come back unchanged; the field name is the failure message.
        set.forEach((field, value) -> assertEquals(value, kept.get(field), field));
    }

    @Test
    void customLinkAddedShowsInTheUserPagesUntilDeletedAndNeedsALabelAndAddress() throws Exception {
        web.logIn("/app", "admin", "TestPw123");
        Map<String, String> link = form(web.get(OPTIONS), "userWebCustomNavLinkLabel");
        link.putAll(Map.of("userWebCustomNavLinkURL", "http://intranet.example/", "userWebCustomNavLinkTarget", "_blank"));
        // The label is still empty here, so the label error is expected first; the next post fills
        // the label and empties the address.
        assertTrue(web.submit(link, "addCustomNavLinkSubmit", "Add link").contains("You must enter a value for Label."));
        link.putAll(Map.of("userWebCustomNavLinkLabel", "Intranet", "userWebCustomNavLinkURL", ""));
        assertTrue(web.submit(link, "addCustomNavLinkSubmit", "Add link").contains("You must enter a value for Address."));
        link.put("userWebCustomNavLinkURL", "http://intranet.example/");
        String page = web.submit(link, "addCustomNavLinkSubmit", "Add link");

        WebSession alice = new WebSession(PORT, true).okOnly();
        alice.logIn("/user", "alice", "Secret123");
        assertTrue(alice.get("/app?service=page/UserSummary").contains("<a href=\"http://intranet.example/\" target=\"_blank\">Intranet</a>"));
        // The delete link is taken from the page the successful add answered with and ends with
        // the link's label, Intranet.
        Matcher delete = Pattern.compile("href=\"([^\"]*sp=SIntranet)\">Delete<").matcher(page);
        assertTrue(delete.find(), page);
        web.get(delete.group(1));
        assertFalse(alice.get("/app?service=page/UserSummary").contains("intranet.example"));
    }

    @Test
    void resetRevertsAnUploadedLogoOfTheUserPages() throws Exception {
        web.logIn("/app", "admin", "TestPw123");
        // No field changes, only the logo upload, whose content is the bytes of the text PNG.
        String page = apply(Map.of(), "customUserLogoFile");
        WebSession alice = new WebSession(PORT, true).okOnly();
        alice.logIn("/user", "alice", "Secret123");
        assertTrue(alice.get("/app?service=page/UserSummary").contains("src=\"/custom/user-ui-logo.png"));

        web.get(resetLink(page, "customUserLogoFile"));
        // After the reset, the user pages fall back to the built-in header logo.
        assertTrue(alice.get("/app?service=page/UserSummary").contains("src=\"/images/user/header-logo3.png\""));
    }

    @Test
    void uploadedAdminLogoAndLoginLogoAndBackgroundShowUntilReset() throws Exception {
        web.logIn("/app", "admin", "TestPw123");
        apply(Map.of(), "customAdminLogoFile");
        apply(Map.of(), "customLoginLogoFile");
        // The page after the last upload is used for the reset links, since each reset link is
        // located after its field's name on it.
        String page = apply(Map.of(), "customLoginBackgroundFile");
        assertTrue(web.get("/app?service=page/Dashboard").contains("src=\"/custom/admin-logo.png?"));
        String login = new WebSession(PORT).get("/app");
        assertTrue(login.contains("src=\"/custom/login-logo.png?") && login.contains("background-image: url(/custom/login-bg.jpg?"), login);

        web.get(resetLink(page, "customAdminLogoFile"));
        web.get(resetLink(page, "customLoginLogoFile"));
        assertTrue(web.get("/app?service=page/Dashboard").contains("src=\"/images/header-logo3.png?"));
        login = new WebSession(PORT).get("/app");
        // Two resets are followed, and the check covers any /custom/ address left on the login
        // page.
        assertTrue(login.contains("src=\"/images/login-logo2.png?") && !login.contains("/custom/"), login);
    }

    @Test
    void loginButtonColourShowsOnTheAdminAndUserLoginPagesUntilReset() throws Exception {
        web.logIn("/app", "admin", "TestPw123");
        String page = apply(Map.of("loginButtonColor", "#336699"), null);
        // Restricting the match to the loginSubmit input keeps style attributes elsewhere on the
        // page out of the check.
        Pattern button = Pattern.compile("<input type=\"submit\" name=\"loginSubmit\"[^>]*>");
        for (String path : List.of("/admin", "/user")) {
            Matcher login = button.matcher(new WebSession(PORT).get(path));
            assertTrue(login.find(), path);
            assertTrue(login.group().contains("style=\"background-color: #336699\""), login.group());
        }
        web.get(resetLink(page, "loginButtonColor"));
        for (String path : List.of("/admin", "/user")) {
            Matcher login = button.matcher(new WebSession(PORT).get(path));
            assertTrue(login.find(), path);
            assertFalse(login.group().contains("style="), login.group());
        }
    }

    @Test
    void resetLoginLookIsNotSavedAgainByTheNextApply() throws Exception {
        web.logIn("/app", "admin", "TestPw123");
        String page = apply(Map.of("loginInstructions", "Ask at the desk."), null);
        assertTrue(new WebSession(PORT).get("/user").contains("Ask at the desk."));
        // The reset link found after forgotLoginDetailsLinkText is followed; the next Apply
        // fetches a fresh form, which must not bring the instructions back.
        web.get(resetLink(page, "forgotLoginDetailsLinkText"));
        apply(Map.of(), null);
        assertFalse(new WebSession(PORT).get("/user").contains("Ask at the desk."));
    }

    @Test
    void loginBackgroundAndButtonColourShowOnTheForgotLoginDetailsPageUntilReset() throws Exception {
        web.logIn("/app", "admin", "TestPw123");
        String page = apply(Map.of("showingForgotLoginDetailsLink", "on", "loginBackgroundSelection", "COLOR",
                "loginBackgroundColor", "#ffeecc", "loginButtonColor", "#336699"), null);
        WebSession visitor = new WebSession(PORT, true).okOnly();
        // The anonymous visitor reaches the forgot-login page through the link the login page
        // shows while showingForgotLoginDetailsLink is on.
        Matcher link = Pattern.compile("href=\"([^\"]*ForgotLoginDetails)\"").matcher(visitor.get("/app"));
        assertTrue(link.find());
        String forgot = visitor.get(link.group(1));
        assertTrue(forgot.contains("style=\"background-color: #ffeecc\"") && forgot.contains("style=\"background-color: #336699\" class=\"button\""), forgot);

        web.get(resetLink(page, "forgotLoginDetailsLinkText"));
        forgot = visitor.get(link.group(1));
        // Once reset, neither the background nor the button carries an inline style any more.
        assertTrue(forgot.contains("Back to login") && !forgot.contains("style="), forgot);
    }

    /** The first "Reset to the default" link after the named field. */
    private static String resetLink(String page, String field) {
        // The search starts at the field's name attribute; if the field is absent, indexOf gives
        // -1 and substring throws StringIndexOutOfBoundsException before any link is sought.
        Matcher reset = Pattern.compile("href=\"([^\"]*)\">Reset to the default<").matcher(page.substring(page.indexOf("name=\"" + field + "\"")));
        assertTrue(reset.find());
        return reset.group(1);
    }

    /** Job n of bob's, which the print provider archives (its spool file copied to the archive folder). */
    private static void printArchivedJob(int n) throws Exception {
        // The spool folder ends in uid n, the same uid passed to the print provider, so job 2
        // lives in .../2/uid2.
        Path spool = Files.createDirectories(home.resolve("data/archive/2026/12/15/" + n + "/uid" + n));
        // A bare PDF header is enough content for the spool file.
        Files.writeString(spool.resolve("pdl.pdf"), "%PDF-1.4\n");
        // The last two arguments repeat the uid and the folder path under data/archive, which tie
        // the job to the spool file written above.
        TestServer.rpc(PORT, "printprovider.processPrintJob5", new Date(), "srv1", "arch-q", "ws1", "job" + n, "PDF",
                "doc" + n + ".pdf", "bob", 1, 1, true, false, "A4", 210, 297, 100, false, 0, "127.0.0.1", 0, "", "", "uid" + n, "2026/12/15/" + n);
    }

    /** Options > General as a new administrator's session opens it: the main form's fields as saved. */
    private static Map<String, String> reloaded() throws Exception {
        // A new session reads the form as saved on the server, not as the test's own session last
        // posted it.
        WebSession admin = new WebSession(PORT, true).okOnly();
        admin.logIn("/app", "admin", "TestPw123");
        return form(admin.get(OPTIONS), "saveSubmit");
    }

    /** Presses Apply with the given fields changed, the form posted as the browser does (multipart; the named upload a logo); the page that answers. */
    private String apply(Map<String, String> changes, String upload) throws Exception {
        // Every Apply starts from a freshly fetched Options page, so unchanged fields are posted
        // with their saved values; with a null upload no file field is named.
        return web.submitMultipart(web.get(OPTIONS), changes, "saveSubmit", "Apply", upload, "PNG".getBytes(StandardCharsets.UTF_8));
    }
}
