package biz.brarorex.pcng.web;

import static biz.brarorex.pcng.server.WebSession.fields;
import static biz.brarorex.pcng.server.WebSession.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.server.WebSession;

/**
 * Options › Advanced (card-number lookup, web single sign-on, HSTS, the job ticketing address, monitoring addresses,
 * dump buttons), the guest instructions e-mail of Mobile and BYOD and the user/group sync help texts, on a started
 * server.
 */
class OptionsAdvancedTest {

    private static final int PORT = Integer.getInteger("optionsAdvancedTest.port", 9840);
    private static final String PASSWORD = "TestPw123";

    @TempDir
    static Path home;

    private final WebSession web = new WebSession(PORT);

    @BeforeAll
    static void startServer() throws Exception {
        // A card-number lookup program in the folder security.properties allows programs from.
        Path lookup = Files.createDirectories(home.resolve("lookup")).resolve("cardlookup");
        Files.writeString(lookup, "#!/bin/sh\nexit 0\n");
        assertTrue(lookup.toFile().setExecutable(true));
        Files.writeString(home.resolve("security.properties"), "security.custom-executable.allowed-directory-list=" + lookup.getParent() + "\n");
        TestServer.start(home, PORT);
        TestServer.callApi(PORT, PASSWORD, "getConfigValue", "system.setup-completed"); // waits for the server
        new WebSession(PORT, true).runSetupWizard("inputPassword", PASSWORD, "inputPasswordVerify", PASSWORD, "orgTypeGroup", "0");
        api("setConfigValue", "ext-device.integration-enabled", "Y");
        api("addNewUser", "alice");
    }

    /**
     * A lookup table maps card 7777 to alice; with lookup on, that card, which no user holds, logs alice in at a Fuji
     * Xerox panel. The page offers the drivers the program names; the connection is opened by the URL's driver, so
     * the test's own embedded Derby database holds the table.
     */
    @Test
    void cardNumberLookupLogsAnUnknownCardInAsItsUser() throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:derby:memory:cardlookup;create=true");
                Statement sql = db.createStatement()) {
            sql.execute("create table card_map (card varchar(20), username varchar(40))");
            sql.execute("insert into card_map values ('7777', 'alice')");
        }
        web.logInAsAdmin(PASSWORD);
        Map<String, String> form = advancedForm();
        form.put("userLookupEnabled", "on");
        form.put("userLookupDBURL", "jdbc:derby:memory:cardlookup");
        assertTrue(web.submit(form, "saveSubmit", "Apply").contains("Enter the driver, URL, user name, password and query"));

        Matcher postgres = Pattern.compile("<option value=\"(\\d+)\">PostgreSQL ").matcher(web.get("/app?service=page/OptionsAdvanced"));
        assertTrue(postgres.find());
        form = advancedForm();
        form.putAll(Map.of("userLookupEnabled", "on", "userLookupDBDriver", postgres.group(1), "userLookupDBURL",
                "jdbc:derby:memory:cardlookup", "userLookupDBUsername", "app", "userLookupDBPassword", "app",
                "userLookupSQL", "select username from card_map where card = {cardnumber}", "userLookupSQLMapsTo", "USERNAME"));
        assertTrue(web.submit(form, "saveSubmit", "Apply").contains("The settings were saved."));

        String details = web.createDevicePage("Fuji Xerox (AIP)", "fx1", "inputAdminUsername", "admin", "inputAdminPassword", "x",
                "inputEnableCopier", "on");
        Matcher swipe = Pattern.compile("name=\"([^\"]+)\"/>\\s*Swipe card").matcher(details);
        assertTrue(swipe.find(), details);
        Map<String, String> device = form(details, "inputEnableCopier");
        device.put(swipe.group(1), "on");
        web.submit(device, WebSession.button(details, "Apply"), "Apply");

        String ui = "/device/fx/ui/" + web.deviceId("fx1") + "/";
        WebSession panel = new WebSession(PORT);
        TestServer.awaitDeviceStarted(web.deviceId("fx1")); // the screens answer once the device's handler has started
        assertEquals("start", panel.open(ui + "init").headers().firstValue("Location").orElse(""));
        assertEquals("loginok", panel.open(ui + "login?cardNo=7777").headers().firstValue("Location").orElse(""));
        assertTrue(panel.get(ui + "accountselection").contains(" - alice"));
        assertTrue(new WebSession(PORT).get(ui + "login?cardNo=8888").contains("Invalid username, password, card or PIN."));
    }

    /** With the header's user name trusted from 127.0.0.1 only, alice is logged in from there and not from 127.0.0.2. */
    @Test
    void webSsoByHeaderLogsInFromAnAllowedAddressOnly() throws Exception {
        web.logInAsAdmin(PASSWORD);
        Map<String, String> form = advancedForm();
        form.putAll(Map.of("enableSso", "on", "ssoMethod", "WEBAUTH", "webAuthHeaderKey", "X-Remote-User",
                "webAuthAllowedAddresses", "", "userSsoLoginMode", "DIRECT", "logoutURL", "http://localhost:" + PORT + "/user"));
        assertTrue(web.submit(form, "saveSubmit", "Apply").contains("Enter the addresses allowed to send the header."));
        form.put("webAuthAllowedAddresses", "127.0.0.1");
        assertTrue(web.submit(form, "saveSubmit", "Apply").contains("The settings were saved."));

        WebSession alice = new WebSession(PORT);
        HttpResponse<String> sso = alice.send(HttpRequest.newBuilder(URI.create(alice.base + "/user")).header("X-Remote-User", "alice"));
        assertTrue(sso.headers().firstValue("Location").orElse("").endsWith("/app?service=page/UserSummary"), sso.headers().map().toString());
        assertTrue(alice.get("/app?service=page/UserSummary").contains("alice"));

        HttpClient other = HttpClient.newBuilder().localAddress(InetAddress.getByName("127.0.0.2")).build();
        HttpResponse<String> refused = other.send(HttpRequest.newBuilder(URI.create(alice.base + "/user"))
                .header("X-Remote-User", "alice").build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, refused.statusCode());
        assertTrue(refused.body().contains("<!-- Page: Home -->"));
    }

    /** A save posted with a wrong CSRF token is refused and leaves the lookup program unset. */
    @Test
    void saveWithAWrongCsrfTokenLeavesTheLookupProgram() throws Exception {
        api("setConfigValue", "user-lookup.custom-program.show", "Y");
        web.logInAsAdmin(PASSWORD);
        Map<String, String> form = advancedForm();
        form.putAll(Map.of("userLookupProgramEnabled", "on", "userLookupProgram", "cardlookup", "csrfToken", "wrong"));
        assertTrue(web.submit(form, "saveSubmit", "Apply").contains("The form was not sent from this session."));
        String program = api("getConfigValue", "user-lookup.custom-program");
        assertFalse(program.contains("cardlookup"), program);
    }

    /** HSTS is kept off without SSL; with SSL it is written to server.properties for the next start. */
    @Test
    void hstsIsSavedForTheNextStartOnlyWithSsl() throws Exception {
        web.logInAsAdmin(PASSWORD);
        Map<String, String> form = advancedForm();
        form.put("webUseHsts", "on");
        assertFalse(fields(web.submit(form, "saveSubmit", "Apply")).containsKey("webUseHsts"));
        form.put("webUseSsl", "on");
        assertTrue(web.submit(form, "saveSubmit", "Apply").contains("Restart the server for them to take effect."));
        assertTrue(Files.readString(home.resolve("server.properties")).contains("server.ssl.hsts-enabled=Y"));
        form.remove("webUseSsl"); // back to plain HTTP logins for the other tests
        web.submit(form, "saveSubmit", "Apply");
    }

    /** The job ticketing service (a local listener) is told the user-facing address while the box is ticked. */
    @Test
    void jobTicketingGetsTheUserFacingAddress() throws Exception {
        HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT + 6), 0);
        service.createContext("/", exchange -> {
            byte[] host = String.valueOf(exchange.getRequestHeaders().getFirst("X-Forwarded-Host")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, host.length);
            exchange.getResponseBody().write(host);
            exchange.close();
        });
        service.start();
        try {
            api("setConfigValue", "job-ticketing.port", String.valueOf(PORT + 6));
            web.logInAsAdmin(PASSWORD);
            Map<String, String> form = advancedForm();
            assertEquals("on", form.get("useUserFacingServerAddressForJobTicketing"));
            form.put("userFacingAddress", "print.example.org");
            web.submit(form, "saveSubmit", "Apply");
            assertEquals("print.example.org:" + PORT, web.get("/api/internal/job-ticketing/orders"));
            form.remove("useUserFacingServerAddressForJobTicketing");
            web.submit(form, "saveSubmit", "Apply");
            assertEquals("localhost:" + PORT, web.get("/api/internal/job-ticketing/orders"));
        } finally {
            api("setConfigValue", "system.network-address.user-facing", "");
            service.stop(0);
        }
    }

    /** Every monitoring address the page lists answers with the key it carries; a wrong key is refused. */
    @Test
    void monitoringAddressesAnswerWithTheirKey() throws Exception {
        api("setConfigValue", "system.network-address", "localhost");
        web.logInAsAdmin(PASSWORD);
        Matcher links = Pattern.compile("<a href=\"http://localhost:" + PORT + "(/api/(?:health|stats)[^\"]+)\"")
                .matcher(web.get("/app?service=page/OptionsAdvanced"));
        int count = 0;
        for (; links.find(); count++) {
            assertEquals(200, new WebSession(PORT).open(links.group(1)).statusCode(), links.group(1));
        }
        assertEquals(8, count);
        assertEquals(401, new WebSession(PORT).open("/api/health/status?Authorization=wrong").statusCode());
    }

    /** The thread dump goes to the server log; the memory dump is written in the background to the file named. */
    @Test
    void dumpButtonsWriteTheThreadsAndTheMemory() throws Exception {
        web.logInAsAdmin(PASSWORD);
        assertTrue(web.submit(advancedForm(), "dumpThreads", "x").contains("The thread state was written to the server log."));
        assertTrue(Files.readString(home.resolve("logs/server.log")).contains("Thread state. Total threads"));
        Matcher file = Pattern.compile("The memory is being written to (.+)\\.</").matcher(web.submit(advancedForm(), "dumpMemory", "x"));
        assertTrue(file.find());
        TestServer.await("the memory written", () -> Files.exists(Path.of(file.group(1))));
        assertTrue(Files.size(Path.of(file.group(1))) > 0);
    }

    /** An edited guest instructions e-mail is saved and shown again. */
    @Test
    void guestInstructionsEmailIsKept() throws Exception {
        web.logInAsAdmin(PASSWORD);
        Map<String, String> form = form(web.get("/app?service=page/OptionsMobile"), "emailPrintingGuestInstructionsEmailBody");
        form.put("emailPrintingGuestInstructionsEmailBody", "Send your documents to print@example.org.");
        assertTrue(web.post(form).body().contains("The settings have been saved."));
        assertTrue(api("getConfigValue", "email-printing.guest-printing.instructions.email-body").contains("Send your documents to print@example.org."));
        assertTrue(web.get("/app?service=page/OptionsMobile").contains(">Send your documents to print@example.org.</textarea>"));
    }

    /** The sync page tells where an LDAP source's card number comes from, and that group sync is off when it is. */
    @Test
    void userSourceHelpTexts() throws Exception {
        web.logInAsAdmin(PASSWORD);
        Map<String, String> form = form(web.get("/app?service=page/OptionsUserSync"), "userSourceType");
        form.put("userSourceType", "LDAP");
        assertTrue(web.post(form).body().contains("Name of the LDAP attribute that holds the card number."));
        api("setConfigValue", "user-source.sync-groups", "NEVER");
        assertTrue(web.get("/app?service=page/OptionsUserSync").contains("Group sync is off"));
        api("setConfigValue", "user-source.sync-groups", "ALWAYS");
    }

    /** The fields of the Options › Advanced form as the browser sends them, without its buttons. */
    private Map<String, String> advancedForm() throws Exception {
        return form(web.get("/app?service=page/OptionsAdvanced"), "userLookupEnabled");
    }

    private static String api(String method, String... args) throws Exception {
        String answer = TestServer.callApi(PORT, PASSWORD, method, args);
        assertFalse(answer.contains("faultString"), answer);
        return answer;
    }
}
