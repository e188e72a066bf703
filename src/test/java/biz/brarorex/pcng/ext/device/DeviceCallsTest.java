package biz.brarorex.pcng.ext.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.xerox.webservices.office.StandInDevice;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.server.CreateSSLKeystore;
import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.server.WebSession;

/**
 * The calls a started server makes to devices created on the Create device page: a Xerox EIP 1.5+ device
 * (the stand-in device on 127.0.0.1, SNMP and web services), the conversational login it starts, and an OKI
 * device, whose port a listener takes.
 */
class DeviceCallsTest {

    /**
     * Both ports can be moved with system properties when the defaults are taken.
     */
    private static final int PORT = Integer.getInteger("deviceCallsTest.port", 9645);
    private static final int OKI_PORT = Integer.getInteger("deviceCallsTest.okiPort", 10640);
    /**
     * Namespace attribute spliced into every conversational-login element this class sends.
     */
    private static final String SMART_AUTH = "xmlns=\"http://www.xerox.com/webservices/office/smart_auth/1\"";

    @TempDir
    static Path home;

    /**
     * One admin web session, logged in during setup, reused to create devices, change the release
     * setting and read the print log.
     */
    private static final WebSession admin = new WebSession(PORT);
    /**
     * The device listener and the server's id for it, both set during setup and used by every
     * test.
     */
    private static StandInDevice xerox;
    private static long xeroxId;

    /**
     * The listener is started before the device is created, so the server's first calls to it find
     * a running device.
     */
    @BeforeAll
    static void startServerAndXeroxDevice() throws Exception {
        TestServer.start(home, PORT);
        TestServer.callApi(PORT, "TestPw123", "getConfigValue", "system.setup-completed"); // waits for the server
        new WebSession(PORT, true).runSetupWizard("inputPassword", "TestPw123", "inputPasswordVerify", "TestPw123", "orgTypeGroup", "0");
        // Each row is an API method followed by its arguments; copyOfRange drops the method name,
        // so {"setUserProperty", "bob", "card-pin", "1234"} calls setUserProperty with the three
        // remaining values.
        String[][] calls = {{"setConfigValue", "ext-device.integration-enabled", "Y"},
            {"setConfigValue", "application.modules-enabled", "PRINT"}, {"setConfigValue", "ext-device.auth.allow-id-with-keypad", "Y"},
            {"setConfigValue", "ext-device.card-pin.enabled", "Y"}, {"addNewUser", "bob"},
            {"setUserProperty", "bob", "card-number", "5555"}, {"setUserProperty", "bob", "card-pin", "1234"}};
        for (String[] call : calls) {
            TestServer.callApi(PORT, "TestPw123", call[0], Arrays.copyOfRange(call, 1, call.length));
        }
        Path keyStore = home.resolve("device-keystore");
        CreateSSLKeystore.main(new String[] {"-k", keyStore.toString(), "-keystoreentry", "standard", "127.0.0.1"});
        // The keystore password given here must match the one the keystore was made with.
        xerox = StandInDevice.start(keyStore.toString(), "default");

        admin.logInAsAdmin("TestPw123");
        // The extra pair ticks the copier option on the Create device form; the returned id goes
        // into every device URL below.
        xeroxId = createDevice("Xerox (Secure Access EIP 1.5+)", "xeip", "inputEnableCopier", "on");
    }

    /**
     * Stops the device listener once every test has run.
     */
    @AfterAll
    static void stopXeroxDevice() throws Exception {
        xerox.stop();
    }

    @Test
    void xeroxDeviceIsSetUpForJobLimitsAndGetsTheAccountSelectionApp() throws Exception {
        // Searching from index 0 returns the first accounting configuration the device ever
        // received.
        String accessConfig = call("setAccountingMethodConfiguration", 0);
        assertTrue(accessConfig.contains("JobBasedAccounting") && accessConfig.contains(
                "/device/xerox/eip2/job-limits/soap/?deviceId=" + xeroxId), accessConfig);
        // The registration must name the account selection app and carry a username.
        String registration = call("putRegistration", 0);
        assertTrue(registration.contains("<ns2:name>PaperCut Account Selection</ns2:name>")
                && registration.contains("<ns3:Username>"), registration);
    }

    @Test
    void conversationalLoginIsCalledBackOnTheDeviceAndRefusesAWrongPin() throws Exception {
        // Element 1 of the login result is the server's last screen; with a wrong PIN it is the
        // denial.
        String wrong = login("9999")[1];
        assertTrue(wrong.contains("<windowTitle>Login denied</windowTitle>"), wrong);
        // Until the device has its account selection app, the user first confirms the login's summary.
        String[] right = login("1234");
        // validate with confirm and yes answers the summary screen and returns the server's next
        // one.
        String access = right[1].contains("<windowTitle>Login complete</windowTitle>") ? validate(right[0], "confirm", "yes") : right[1];
        assertTrue(access.contains("<accessAllowed>") && access.contains("<networkUserName>bob</networkUserName>"), access);
    }

    @Test
    void xeroxDeviceBecomesReadyAndChargesACopyToTheAccountChosenAtIt() throws Exception {
        // The device has to be ready before a login can reach the account selection app.
        TestServer.await("xeip ready for login",
                () -> TestServer.callApi(PORT, "TestPw123", "getDeviceStatus", "xeip").contains("Ready for login"));
        String status = TestServer.callApi(PORT, "TestPw123", "getDeviceStatus", "xeip");
        // "rror" matches both "Error" and "error" in the status text.
        assertTrue(status.contains("Ready for login") && !status.contains("rror"), status);
        TestServer.callApi(PORT, "TestPw123", "addNewSharedAccount", "Science");
        TestServer.callApi(PORT, "TestPw123", "addSharedAccountAccessUser", "Science", "bob");
        // Sets the user's account selection options; the flags are passed through positionally.
        TestServer.rpc(PORT, "api.setUserAccountSelectionStandardPopup", "TestPw123", "bob", true, true, false, false, false);
        assertTrue(login("1234")[1].contains("<networkUserName>bob</networkUserName>"));
        // The device's browser, running the panel's scripts: the account selection app lists bob's accounts, he picks
        // Science and confirms it; the server then writes the device's USB printing for him, the rest of its access
        // configuration kept.
        int before = xerox.calls.size();
        // The WebClient runs the page's scripts and is closed by try-with-resources.
        try (WebClient browser = new WebClient()) {
            browser.getPage("http://127.0.0.1:" + PORT + "/device-web/xerox/" + xeroxId + "/account-select");
            // Waits up to 10 s for the page's scripts before reading the current page.
            browser.waitForBackgroundJavaScript(10_000);
            HtmlPage page = (HtmlPage) browser.getCurrentWindow().getEnclosedPage();
            ((HtmlElement) page.getFirstByXPath("//button[text()='Science']")).click();
            browser.waitForBackgroundJavaScript(10_000);
            page = (HtmlPage) browser.getCurrentWindow().getEnclosedPage();
            // After an account is picked, the page moves on to the account details with
            // return=unlock.
            assertTrue(page.getUrl().toString().endsWith("/account-details?return=unlock"), page.getUrl().toString());
            // Submitting the details ends on the device's unlock page.
            page = ((HtmlElement) page.getFirstByXPath("//button[@type='submit']")).click();
            assertTrue(page.getUrl().toString().endsWith("/device-web/xerox/" + xeroxId + "/unlock"), page.getUrl().toString());
        }
        // the stand-in's USB printing starts off; bob may print from USB
        assertTrue(call("setAccountingMethodConfiguration", before).contains("PrintFromUSB&gt;true&lt;"));
        // A two-page copy by the user, with an empty third argument.
        xerox.copy("bob", 2, "");
        // Matches a print-log row: user, account, device name and 2 total pages; the four
        // backslashes in the Java string are a regex matching one backslash, as in device\xeip.
        Pattern charged = Pattern.compile("bob\\s*</td>\\s*<td class=\"accountNameColumnValue\">\\s*<a [^>]*>Science</a>\\s*</td>\\s*"
                + "<td class=\"printerDisplayNameColumnValue\">\\s*device\\\\xeip\\s*</td>\\s*<td class=\"totalPagesColumnValue\">\\s*2\\s");
        // the server reads the copy from the device's job log and records it
        TestServer.await("the copy recorded", () -> TestServer.printLogHas("xeip", copy -> copy.getTotalPages() == 2));
        // The admin's print log page, searched for the charged row.
        String log = admin.get("/app?service=page/PrinterLog");
        assertTrue(charged.matcher(log).find(), log);
    }

    @Test
    void aCopyIsRecordedWithTheCommentEnteredWhenTheAccountWasChosen() throws Exception {
        // Waits for the device to be ready before logging in.
        TestServer.await("xeip ready for login",
                () -> TestServer.callApi(PORT, "TestPw123", "getDeviceStatus", "xeip").contains("Ready for login"));
        TestServer.callApi(PORT, "TestPw123", "addNewSharedAccount", "Physics");
        TestServer.callApi(PORT, "TestPw123", "addSharedAccountAccessUser", "Physics", "bob");
        TestServer.rpc(PORT, "api.setUserAccountSelectionStandardPopup", "TestPw123", "bob", true, true, false, false, false);
        assertTrue(login("1234")[1].contains("<networkUserName>bob</networkUserName>"));
        // USB printing stays off meanwhile, so the device keeps the USB setting the other tests start from
        String usbPrint = "advanced-config.ext-device.xerox.enable-usb-print";
        // Turns USB printing off while choosing the account; the finally block sets it back to Y
        // even when the browser step fails.
        TestServer.callApi(PORT, "TestPw123", "setPrinterProperty", "device", "xeip", usbPrint, "N");
        try (WebClient browser = new WebClient()) {
            browser.getPage("http://127.0.0.1:" + PORT + "/device-web/xerox/" + xeroxId + "/account-select");
            browser.waitForBackgroundJavaScript(10_000);
            HtmlPage page = (HtmlPage) browser.getCurrentWindow().getEnclosedPage();
            ((HtmlElement) page.getFirstByXPath("//button[text()='Physics']")).click();
            browser.waitForBackgroundJavaScript(10_000);
            page = (HtmlPage) browser.getCurrentWindow().getEnclosedPage();
            ((HtmlElement) page.getElementByName("comment")).type("lab work");
            ((HtmlElement) page.getFirstByXPath("//button[@type='submit']")).click();
        } finally {
            TestServer.callApi(PORT, "TestPw123", "setPrinterProperty", "device", "xeip", usbPrint, "Y");
        }
        // the copy names no account, so the server charges the account bob last chose, with its comment
        xerox.copy("bob", 3, "");
        // Waits for the three-page copy to be recorded in the device's print log.
        TestServer.await("the copy recorded", () -> TestServer.printLogHas("xeip", copy -> copy.getTotalPages() == 3));
        // String.valueOf turns a null comment into "null", so a missing comment fails the check
        // instead of throwing.
        assertTrue(TestServer.printLogHas("xeip", copy -> copy.getTotalPages() == 3
                && String.valueOf(copy.getComment()).contains("lab work")));
    }

    @Test
    void closingAnEarlierLoginSessionLeavesTheDevicesCurrentOneSignedIn() throws Exception {
        // Keeps only the session id of the first login.
        String earlier = login("1234")[0];
        String[] current = login("1234");
        // The second login is confirmed when it ends on the summary screen, so it becomes the
        // device's current session.
        if (current[1].contains("<windowTitle>Login complete</windowTitle>")) {
            validate(current[0], "confirm", "yes");
        }
        // Closes the first session by its id.
        convAuth("<closeSession " + SMART_AUTH + "><sessionID>" + earlier + "</sessionID></closeSession>");
        // A 200 from the account list page shows the current session is still signed in.
        HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT
                + "/device-web/xerox/" + xeroxId + "/account-select/list")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode(), page.body());
    }

    @Test
    void theReleaseScreenCancelsTheLoggedInUsersHeldJobAndNotAnotherUsers() throws Exception {
        call("putRegistration", 0); // the device's first set-up is done before its print release is ticked
        // The finally block clears the release setting so the other tests keep their
        // configuration.
        releaseStation(true);
        try {
            TestServer.callApi(PORT, "TestPw123", "addNewUser", "sue");
            // Registers the hold queue the two jobs are sent to.
            TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", "hold-q", "lobby");
            TestServer.callApi(PORT, "TestPw123", "setPrinterProperty", "srv1", "hold-q", "advanced-config.release-station.mode", "STANDARD");
            // bob chooses no account, so his held job waits for no choice
            TestServer.rpc(PORT, "api.setUserAccountSelectionStandardPopup", "TestPw123", "bob", false, true, false, false, false);
            // Both jobs must first be held; heldJob's reply starts with the action the server
            // decides.
            assertTrue(heldJob("job-b", "bob").startsWith("HOLD") && heldJob("job-s", "sue").startsWith("HOLD"));
            TestServer.await("xeip ready for login",
                    () -> TestServer.callApi(PORT, "TestPw123", "getDeviceStatus", "xeip").contains("Ready for login"));
            String[] login = login("1234");
            if (login[1].contains("<windowTitle>Login complete</windowTitle>")) {
                validate(login[0], "confirm", "yes");
            }
            String release = "/device-web/xerox/" + xeroxId + "/print-release";
            // The first ten held jobs on the release screen, as JSON.
            String jobs = panel(release, "offset=0&limit=10");
            // Captures the user's job event id, which starts with "job-b|"; the spaces around the
            // colon are optional.
            Matcher bobs = Pattern.compile("\"jobEventId\" ?: ?\"(job-b\\|[^\"]+)\"").matcher(jobs);
            assertTrue(bobs.find(), jobs);
            // sue's job on the same queue, its id posted to the cancel call: it stays held
            String sues = "job-s" + bobs.group(1).substring(bobs.group(1).indexOf('|'));
            // The other user's id is built from the captured suffix: "job-b|X" becomes "job-s|X".
            // Posting it to cancel-event must still return a job list.
            String answer = panel(release + "/cancel-event", "job-id=" + URLEncoder.encode(sues, StandardCharsets.UTF_8) + "&offset=0&limit=10");
            assertTrue(answer.contains("\"totalJobs\""), answer);
            // The other user's job must stay held after each cancel attempt.
            assertTrue(heldJob("job-s", "sue").startsWith("HOLD"));
            panel(release + "/cancel", "job-id=" + URLEncoder.encode(sues, StandardCharsets.UTF_8));
            assertTrue(heldJob("job-s", "sue").startsWith("HOLD"));
            // Cancelling the logged-in user's own job turns its next answer into CANCEL.
            panel(release + "/cancel-event", "job-id=" + URLEncoder.encode(bobs.group(1), StandardCharsets.UTF_8) + "&offset=0&limit=10");
            assertEquals("CANCEL", heldJob("job-b", "bob"));
        } finally {
            releaseStation(false);
        }
    }

    @Test
    void okiDevicesFirstCallCarriesItsAction() throws Exception {
        // offer drops requests once ten are queued, which does not matter since only the first is
        // read.
        BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
        HttpServer oki = HttpServer.create(new InetSocketAddress("127.0.0.1", OKI_PORT), 0);
        // Records the SOAPAction header and body of each request, then answers 500 with no body.
        oki.createContext("/", exchange -> {
            received.offer(exchange.getRequestHeaders().getFirst("SOAPAction") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        oki.start();
        try {
            // The device is created with admin credentials, which the first call must carry as its
            // login name.
            createDevice("OKI (Open Platform)", "oki1", "inputAdminUsername", "admin", "inputAdminPassword", "secret");
            // Points the device at the listener's port before the settings are applied.
            TestServer.callApi(PORT, "TestPw123", "setPrinterProperty", "device", "oki1",
                    "advanced-config.ext-device.oki.v2.port-num", String.valueOf(OKI_PORT));
            TestServer.callApi(PORT, "TestPw123", "applyDeviceSettings", "oki1");
            // Waits up to 60 s for the first request; on timeout it is null and the assertion
            // prints null.
            String login = received.poll(60, TimeUnit.SECONDS);
            assertTrue(login != null && login.startsWith("\"http://www.okiprintingsolutions.com/type_tt/schemas/v1/"
                    + "OutputManagementService/login\" ") && login.contains("<loginName>admin</loginName>"), login);
        } finally {
            oki.stop(0);
        }
    }

    /** Ticks or clears the Xerox device's print release on its Summary tab. */
    private static void releaseStation(boolean on) throws Exception {
        // The device's details page, picked by the device id in the link.
        String details = admin.get("/app?service=direct/1/DeviceList/$DirectLink&sp=l" + xeroxId);
        // An unticked checkbox is not sent with a form, so removing the key clears the setting.
        Map<String, String> form = WebSession.form(details, "inputEnableReleaseStation");
        if (on) {
            form.put("inputEnableReleaseStation", "on");
        } else {
            form.remove("inputEnableReleaseStation");
        }
        // Submits the form with the page's Apply button.
        admin.submit(form, WebSession.button(details, "Apply"), "Apply");
    }

    /** The print provider asks about the user's job on the hold queue, as it does while the job waits. */
    private static String heldJob(String job, String user) throws Exception {
        // The job name is also the document name with ".pdf"; the reply string starts with the
        // action the server chose, such as HOLD or CANCEL.
        return (String) TestServer.rpc(PORT, "printprovider.processPrintJob", new java.util.Date(), "srv1", "hold-q", "ws1", job,
                "PCL", job + ".pdf", user, 3, 1, true, false, "A4", 210, 297, 100, false, 0);
    }

    /** The device's browser posts the form to the device page; the answer. */
    private static String panel(String path, String form) throws Exception {
        // Returns the reply body whatever the HTTP status.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + path))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The first call of that operation the Xerox device receives after its first calls (waiting up to 60 s); its request. */
    private static String call(String operation, int after) throws InterruptedException {
        // 120 rounds of 500 ms give the 60 s wait; a copy of the list is taken so calls arriving
        // meanwhile don't disturb the scan.
        for (int i = 0; i < 120; i++) {
            List<String> calls = List.copyOf(xerox.calls);
            // subList skips the first "after" calls, so only calls made after that point count;
            // each recorded call starts with its operation and a space.
            for (String call : calls.subList(after, calls.size())) {
                if (call.startsWith(operation + " ")) {
                    return call;
                }
            }
            Thread.sleep(500);
        }
        // The error lists every call the device received.
        throw new AssertionError("no " + operation + " in " + xerox.calls);
    }

    /**
     * The device's login button: the server calls the device back to start its login, whose session the
     * device's panel then goes through with bob's ID and the PIN; the session and the server's last screen.
     */
    private static String[] login(String pin) throws Exception {
        // The call count before the login, so only the initiateLogin from this login is taken.
        int before = xerox.calls.size();
        convAuth("<initAuthenticationSession " + SMART_AUTH + "/>");
        // The session id comes from the server's callback to the device.
        Matcher session = Pattern.compile("sessionID>([^<]+)<").matcher(call("initiateLogin", before));
        assertTrue(session.find());
        // An empty field and value asks for the first screen, which must ask for the user id.
        assertTrue(validate(session.group(1), "", "").contains("<fieldID>userid</fieldID>"));
        // Card number 5555 leads to the password screen.
        assertTrue(validate(session.group(1), "userid", "5555").contains("<fieldID>password</fieldID>"));
        // Returns the session id and the screen that follows the PIN.
        return new String[] {session.group(1), validate(session.group(1), "password", pin)};
    }

    /** The device's panel: the user's last entry, posted as the device does; the server's next screen. */
    private static String validate(String session, String field, String value) throws Exception {
        // Sends the last field id and its value, as the device's panel does.
        return convAuth("<validateAndContinue " + SMART_AUTH + "><sessionID>" + session + "</sessionID><lastFieldID>" + field
                + "</lastFieldID><lastFieldValue>" + value + "</lastFieldValue></validateAndContinue>");
    }

    private static String convAuth(String body) throws Exception {
        // Wraps the element in a SOAP 1.1 envelope and posts it with an empty quoted SOAPAction
        // and the device id in the query.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + "/device/xerox-conv-auth/soap?deviceId="
                + xeroxId)).header("Content-Type", "text/xml; charset=utf-8").header("SOAPAction", "\"\"")
                .POST(HttpRequest.BodyPublishers.ofString("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                        + body + "</S:Body></S:Envelope>")).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Fails unless the Create device page ends on the device details page, then looks up the new
     * device's id by its name.
     */
    private static long createDevice(String type, String name, String... extra) throws Exception {
        String page = admin.createDevicePage(type, name, extra);
        assertTrue(page.contains("<!-- Page: PrinterDetails -->"), page);
        return admin.deviceId(name);
    }
}
