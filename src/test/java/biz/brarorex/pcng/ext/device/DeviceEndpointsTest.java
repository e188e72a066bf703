/*
 * Starts one server in a temporary home before all tests, sets it up through the setup wizard and
 * XML-RPC calls, and then plays each device family's side of its protocol over plain HTTP: SOAP
 * 1.1 and 1.2 envelopes, form posts to panel pages, and XML panel events. All tests share that
 * server, its admin web session, one HttpClient, and the users and shared account made in
 * startServer, so state a test changes stays for the tests after it; bob's restricted flag is one
 * example. Small builders assemble each request body, and send() returns the response. sharpDevice
 * and awaitCall stand in for a device that the server itself calls back.
 */
package biz.brarorex.pcng.ext.device;

import static biz.brarorex.pcng.server.WebSession.fields;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationEventMulticaster;

import biz.brarorex.pcng.ext.device.hp.HPServiceManager;
import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.server.WebSession;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationContextBeanProvider;
import biz.brarorex.pcng.service.RecentActivityLogManager;
import biz.brarorex.pcng.util.ThreadDetails;
import com.papercut.server.lang.service.TransactionHelper;

import toshiba.eraser.StandInEraser;

/**
 * The device families' endpoints of a started server, called the way each family's device calls
 * them, for the user bob (ID/card number 5555, PIN 1234). Devices are made on the Create device page.
 */
public class DeviceEndpointsTest {

    /**
     * Read from the system property deviceEndpointsTest.port, so a run can move the server to
     * another port; every URL and API call in the class is built from it.
     */
    private static final int PORT = Integer.getInteger("deviceEndpointsTest.port", 9560);
    private static final String BASE = "http://localhost:" + PORT;

    @TempDir
    static Path home;

    /**
     * One admin web session shared by all tests. It only works after startServer logs it in, and
     * createDevicePage, deviceId and eraserStatus all go through it.
     */
    private static final WebSession admin = new WebSession(PORT);
    /**
     * Every device-side request goes through this client. It is built with newHttpClient, which
     * sets no cookie handler, so a device request carries only what that request itself adds, such
     * as the DeviceId and UISessionId query values.
     */
    private static final HttpClient device = HttpClient.newHttpClient();

    /**
     * Runs once, and in this order: start the server, wait for it, run the wizard, set the
     * integration options, create bob with card 5555 and PIN 1234 and the shared account Projects,
     * and log admin in last.
     */
    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start(home, PORT);
        TestServer.callApi(PORT, "TestPw123", "getConfigValue", "system.setup-completed"); // waits for the server
        // The setup wizard with its defaults and no user source: it also makes the template account that shared accounts copy.
        new WebSession(PORT, true).runSetupWizard("inputPassword", "TestPw123", "inputPasswordVerify", "TestPw123", "orgTypeGroup", "0");
        // Each pair is a key and a value for setConfigValue. A reply without <boolean>1</boolean>
        // fails the setup, so no test runs against a partly configured server.
        String[][] config = {{"ext-device.integration-enabled", "Y"}, {"application.modules-enabled", "PRINT"},
            {"ext-device.auth.allow-id-with-keypad", "Y"}, {"ext-device.card-pin.enabled", "Y"}};
        for (String[] c : config) {
            assertTrue(TestServer.callApi(PORT, "TestPw123", "setConfigValue", c).contains("<boolean>1</boolean>"));
        }
        // bob's card number is also the ID number the panels take: the logins below enter 5555 as
        // ID, as card and as XRX_USERID.
        TestServer.callApi(PORT, "TestPw123", "addNewUser", "bob");
        TestServer.callApi(PORT, "TestPw123", "setUserProperty", "bob", "card-number", "5555");
        TestServer.callApi(PORT, "TestPw123", "setUserProperty", "bob", "card-pin", "1234");
        TestServer.callApi(PORT, "TestPw123", "addNewSharedAccount", "Projects"); // the Sharp panels' users may charge it

        admin.logInAsAdmin("TestPw123");
    }

    @Test
    void sharpDeviceRegistersAndOnlyItsBlankUserAuthenticates() throws Exception {
        // The namespace attribute used by every OSA call of the first-generation tests.
        String osa = "xmlns=\"urn:schemas-sc-jp:mfp:osa-1-1\"";
        // The hello registers the device under the name from the query and the uuid. The answer
        // must echo the generic token that was sent in, token-1.
        String hello = soap("/device/sharp_osa/soap?name=sharp1", "<hello " + osa + "><deviceInfo><uuid>SNAB12345678MNXY</uuid>"
                + "</deviceInfo><generic>token-1</generic><mfpWebServices><webService>/MFPCoreWS</webService>"
                + "</mfpWebServices><xmlDocAcl><userInfo><accountId>2000</accountId></userInfo></xmlDocAcl></hello>");
        assertTrue(hello.contains("helloResponse") && hello.contains("token-1"), hello);

        // authenticate() always sends sharp1's uuid. Only the blank account 2000, the one named in
        // the hello's xmlDocAcl, gets its accountId back; bob's name fails.
        String blank = soap("/device/sharp_osa/soap", authenticate(osa, "blankuser"));
        assertTrue(blank.contains("<accountId>2000</accountId>"), blank);
        String other = soap("/device/sharp_osa/soap", authenticate(osa, "bob"));
        assertTrue(other.contains("User authentication failed."), other);
    }

    @Test
    void sharpHelloAcceptsTheCardReaderAndOfflineExtensionsOnce() throws Exception {
        String hello = soap("/device/sharp_osa/soap?name=sharp66", "<hello xmlns=\"urn:schemas-sc-jp:mfp:osa-1-1\"><deviceInfo>"
                + "<uuid>SNAB00000066MNXY</uuid></deviceInfo><generic>t</generic><mfpWebServices><webService>/MFPCoreWS</webService>"
                + "</mfpWebServices><xmlDocAcl><userInfo><accountId>2000</accountId></userInfo></xmlDocAcl><extensions><authExtension>"
                + "<dataType>hid</dataType></authExtension><authExtension><dataType>offline-support</dataType></authExtension>"
                + "</extensions></hello>");
        // Splitting with limit -1 keeps trailing empty pieces, so exactly one occurrence gives two
        // pieces. The answer must name hid and list offline-support exactly once.
        assertTrue(hello.contains(">hid</") && hello.split("offline-support", -1).length == 2, hello);
    }

    @Test
    void sharpPanelLogsInByIdReleasesOneHeldJobCancelsTheOtherAndSelectsASharedAccount() throws Exception {
        String osa = "xmlns=\"urn:schemas-sc-jp:mfp:osa-1-1\"";
        soap("/device/sharp_osa/soap?name=sharp1", "<hello " + osa + "><deviceInfo><uuid>SNAB12345678MNXY</uuid></deviceInfo>"
                + "<generic>token-1</generic><mfpWebServices><webService>/MFPCoreWS</webService></mfpWebServices><xmlDocAcl>"
                + "<userInfo><accountId>2000</accountId></userInfo></xmlDocAcl><xmlDocLimits></xmlDocLimits></hello>");
        // sharp1 is registered and its blank user authenticated here too, so this test does not
        // depend on the registration test having run.
        soap("/device/sharp_osa/soap", authenticate(osa, "blankuser"));
        // carol (ID 6666, PIN 4321), with access to the shared account Projects; two of her jobs wait on a hold queue
        for (String[] call : new String[][] {{"addNewUser", "carol"}, {"setUserProperty", "carol", "card-number", "6666"},
            {"setUserProperty", "carol", "card-pin", "4321"}, {"addSharedAccountAccessUser", "Projects", "carol"}}) {
            // copyOfRange drops the method name and leaves the arguments. Each call must answer
            // <boolean>1</boolean>, and the method name serves as the failure message.
            assertTrue(TestServer.callApi(PORT, "TestPw123", call[0], java.util.Arrays.copyOfRange(call, 1, call.length))
                    .contains("<boolean>1</boolean>"), call[0]);
        }
        // Registers hold-q on srv1 and sets its release-station mode to STANDARD; the assert below
        // shows carol's jobs then come back as HOLD.
        TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", "hold-q", "lobby");
        TestServer.callApi(PORT, "TestPw123", "setPrinterProperty", "srv1", "hold-q", "advanced-config.release-station.mode", "STANDARD");
        // heldJob submits the job and asks for the decision in one call, so these two calls put
        // sharp-1 and sharp-2 on the queue for carol.
        assertTrue(heldJob("sharp-1").startsWith("HOLD") && heldJob("sharp-2").startsWith("HOLD"));
        // the device releases from that queue (its Summary tab: print release station, queue ticked)
        String details = admin.get("/app?service=direct/1/DeviceList/$DirectLink&sp=l" + deviceId("sharp1"));
        // The device's details page, read as a form keyed by its release-station checkbox, so that
        // the fields the page already holds are sent back unchanged.
        Map<String, String> form = WebSession.form(details, "inputEnableReleaseStation");
        // In the Java literal, \\\\ becomes the regex \\, which matches the single backslash in
        // the label srv1\hold-q. Group 1 is that checkbox's name, read from the page rather than
        // written in.
        Matcher queue = Pattern.compile("name=\"(inputSelected[^\"]*)\"/> srv1\\\\hold-q<").matcher(details);
        assertTrue(queue.find(), details);
        // Ticks both the release-station box and that queue's box on top of the page's own values
        // before Apply.
        form.putAll(Map.of("inputEnableReleaseStation", "on", queue.group(1), "on"));
        admin.submit(form, WebSession.button(details, "Apply"), "Apply");

        // The panel's entry page must point to start.jsp. This begins the UI session ui-1, which
        // sharpPanel sends on every later post.
        assertTrue(send(device, HttpRequest.newBuilder(URI.create(BASE + "/device/sharp_osa/ui/?DeviceId=SNAB12345678MNXY"
                + "&UISessionId=ui-1")).GET()).body().contains("/device/sharp_osa/ui/controller/start.jsp"));
        assertTrue(sharpPanel("start.jsp", "id_ok", "Start").contains("name='idpin'"));
        assertTrue(sharpPanel("loginchoice.jsp", "idpin", "ID number").contains("name='pin'"));
        // A wrong PIN (9999 for ID 6666) gives the error screen. Its OK in message.jsp returns to
        // the ID form, and the right PIN 4321 then reaches the menu with the print button.
        assertTrue(sharpPanel("loginidpin.jsp", "id", "6666", "pin", "9999").contains("Invalid login."));
        sharpPanel("message.jsp", "id_ok", "OK");
        assertTrue(sharpPanel("loginidpin.jsp", "id", "6666", "pin", "4321").contains("name='print'"));
        String jobs = sharpPanel("copyorprint.jsp", "print", "Release print jobs");
        // Group 1 is the job id the panel offers as print_job_id, and group 2 is the digit in
        // sharp-N.pdf. Keying the map by that digit makes first and second follow the job names,
        // not the order on screen.
        Matcher job = Pattern.compile("name='print_job_id' value='([^']*)'>sharp-(\\d)\\.pdf<").matcher(jobs);
        Map<String, String> ids = new java.util.HashMap<>();
        while (job.find()) {
            ids.put(job.group(2), job.group(1));
        }
        assertEquals(2, ids.size(), jobs);
        String first = ids.get("1");
        String second = ids.get("2");

        // Selecting the first job, releasing it, and then pressing OK returns to the list, which
        // still shows sharp-2.
        assertTrue(sharpPanel("printjoblist.jsp", "print_job_id", first).contains("sharp-1.pdf"));
        assertTrue(sharpPanel("printjobaction.jsp", "print_job", first).contains("The job is sent to the printer."));
        assertTrue(sharpPanel("message.jsp", "id_ok", "OK").contains("sharp-2.pdf"));
        sharpPanel("printjoblist.jsp", "print_job_id", second);
        assertTrue(sharpPanel("printjobaction.jsp", "cancel_job", second).contains("The job is cancelled."));
        // The print provider's next question about each job shows what the panel did: sharp-1 now
        // answers PRINT and sharp-2 answers CANCEL.
        assertEquals("PRINT", heldJob("sharp-1"));
        assertEquals("CANCEL", heldJob("sharp-2"));

        // With both jobs gone the list is empty; the OK after it leaves that screen.
        assertTrue(sharpPanel("message.jsp", "id_ok", "OK").contains("You have no held print jobs."));
        sharpPanel("message.jsp", "id_ok", "OK");
        // she now chooses the account (jobs held while she had to choose in the client would wait for that choice)
        TestServer.rpc(PORT, "api.setUserAccountSelectionStandardPopup", "TestPw123", "carol", true, true, true, false, false, "");
        // After the popup is switched on for carol, the copy button leads to the account list
        // instead of straight to the device.
        String accounts = sharpPanel("copyorprint.jsp", "copy", "Copy, scan or fax");
        // Reads the Projects id from the list and posts it back. The screen that follows must name
        // the chosen account.
        Matcher projects = Pattern.compile("name='account_id' value='(\\d+)'>Projects<").matcher(accounts);
        assertTrue(projects.find(), accounts);
        String ready = sharpPanel("accountselectionshortlist.jsp", "account_id", projects.group(1));
        assertTrue(ready.contains("Account: Projects"), ready);
    }

    /** Posts a first-generation panel form as the device does, with its device and UI session ids; the next screen. */
    private static String sharpPanel(String page, String... fields) throws Exception {
        Map<String, String> form = new java.util.LinkedHashMap<>(Map.of("DeviceId", "SNAB12345678MNXY", "UISessionId", "ui-1"));
        // Fields come as name, value pairs, and an odd count throws ArrayIndexOutOfBoundsException
        // on the last name. The LinkedHashMap keeps DeviceId and UISessionId first and the other
        // pairs in order; a name given twice keeps its last value.
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        HttpResponse<String> answer = postTo(BASE + "/device/sharp_osa/ui/controller/" + page, form);
        assertEquals(200, answer.statusCode(), answer.body());
        return answer.body();
    }

    /** The print provider asks about carol's job on the hold queue, as it does while the job waits. */
    private static String heldJob(String job) throws Exception {
        // The job as the provider sees it on srv1's hold-q from ws1: the job name, PCL, the
        // document name job + .pdf, the owner carol, then fixed page and paper values. The reply
        // string is the decision: HOLD while the job waits, and PRINT or CANCEL once the panel has
        // acted.
        return (String) TestServer.rpc(PORT, "printprovider.processPrintJob", new java.util.Date(),
                "srv1", "hold-q", "ws1", job, "PCL", job + ".pdf", "carol", 3, 1, true, false, "A4", 210, 297, 100, false, 0);
    }

    @Test
    void hpQuotaTicketIgnoresOtherAgentsAndStopsJobsOfUnknownDevices() throws Exception {
        // Only the authenticationAgentUUID differs between the two tickets. other-agent is
        // answered IGNORE, while the fixed UUID gets STOP with the reason unknown device: 1.
        assertTrue(hpTicket("other-agent").contains(":action>IGNORE</"));
        String ours = hpTicket("9b7d4006-fb2e-4820-a6cd-f01eea733006");
        assertTrue(ours.contains(":action>STOP</") && ours.contains("unknown device: 1"), ours);
    }

    @Test
    void xeroxValidatesIdAndPinLimitsJobsToTheCreditAndNamesUnknownSessions() throws Exception {
        // Makes one device of each of the three types named, each with copying enabled; the third
        // type is also given both custom fields.
        long jba = createDevice("Xerox (Network accounting / JBA)", "xjba", "inputEnableCopier", "on");
        long eip = createDevice("Xerox (Secure Access EIP 1.5+)", "xeip2", "inputEnableCopier", "on");
        long caa = createDevice("Xerox (Secure Access EIP 1.0+)", "xcaa", "inputEnableCopier", "on",
                "inputCustomField", "x", "inputCustomField2", "x");

        // The ID 5555 is fixed inside xrxValidation. The matching PIN answers authorization -1,
        // and a wrong one answers 0.
        assertTrue(xrxValidation(jba, "1234").contains("<authorization>-1</authorization>"));
        assertTrue(xrxValidation(jba, "9999").contains("<authorization>0</authorization>"));

        // bob is restricted from here on, and he stays so for every test that runs after this one.
        TestServer.callApi(PORT, "TestPw123", "setUserProperty", "bob", "restricted", "true");
        // At 0.1 a page, 10 pages cost 1.0 and 100 pages cost 10.0. The asserts rely on bob's
        // balance after the 5.0 top-up lying between those two costs.
        TestServer.rpc(PORT, "api.setPrinterCostSimple", "TestPw123", "device", "xeip2", 0.1);
        TestServer.rpc(PORT, "api.adjustUserAccountBalance", "TestPw123", "bob", 5.0, "top-up");
        // The decision comes back as escaped text, so the test looks for &gt; after ProceedState.
        assertTrue(jobApproval(eip, 10).contains("ProceedState&gt;Release"));
        String over = jobApproval(eip, 100);
        assertTrue(over.contains("ProceedState&gt;Reject") && over.contains("Not enough credit"), over);

        String smartAuth = "xmlns=\"http://www.xerox.com/webservices/office/smart_auth/1\"";
        // The session ID names this device's id followed by 99. The reply must quote that ID back
        // as unknown and must carry residual text.
        String unknown = soap("/device/xerox-conv-auth/soap?deviceId=" + caa, "<validateAndContinue " + smartAuth
                + "><sessionID>u-" + caa + "-99</sessionID><lastFieldID>username</lastFieldID>"
                + "<lastFieldValue>bob</lastFieldValue></validateAndContinue>");
        assertTrue(unknown.contains("Unknown device session: u-" + caa + "-99") && unknown.contains("<residualText>"),
                unknown);
    }

    @Test
    void toshibaEventServiceTakesDeviceAndUserEvents() throws Exception {
        // One device event and one user event for SER1. Each must be answered with an empty SOAP
        // body.
        String events = "xmlns=\"http://www.toshibatec.co.jp/e-STUDIO/EventService\"";
        for (String event : new String[] {
            "<deviceEventNotification " + events + "><deviceID>SER1</deviceID><name>PowerOn</name></deviceEventNotification>",
            "<userEventNotification " + events + "><deviceID>SER1</deviceID><name>Login</name><userName>bob</userName>"
                    + "<accessType>PANEL</accessType></userEventNotification>"}) {
            String answer = soap("/device/toshiba/soap/", event);
            assertTrue(answer.contains("<soap:Body></soap:Body>"), answer);
        }
    }

    @Test
    void hpScreensShowTheUserLoggedInOnTheDeviceAndPostTheirChoice() throws Exception {
        // The HP app registers the device and logs bob in with his ID as the extdevice XML-RPC handler does once the
        // app's vendor session is checked (no vendor key is shipped); no HP device answers here, so the test adds the
        // device's service as its handler would once connected.
        ExtDeviceIntegrationAPI api = ApplicationContextBeanProvider.getBean(ExtDeviceIntegrationAPI.class);
        // Sets the RPC_REMOTE_ADDRESS thread value that an XML-RPC call would carry, before
        // registerDevice runs on this same thread. The beans are taken from the server running in
        // this JVM.
        ThreadDetails.setValue("RPC_REMOTE_ADDRESS", "127.0.0.1");
        long id = api.registerDevice("hp1", "HP_JEDI", Set.of()).getDeviceId();
        // Gives hp1 its service, with a callback that ignores the status and in-use updates.
        ApplicationContextBeanProvider.getBean(HPServiceManager.class).newService(null, id, "hp1", (status, inUse) -> { });
        TransactionHelper transaction = ApplicationContextBeanProvider.getBean(TransactionHelper.class);

        String ui = BASE + "/device/hp/futuresmart/ui/";
        Map<String, String> button = Map.of("deviceId", String.valueOf(id));
        assertEquals(401, postTo(ui + "select-account", button).statusCode()); // no user on the device yet
        // The login reaches the device once the server has started the device's handler.
        TestServer.awaitDeviceStarted(id);
        // The cast makes the lambda a Runnable for runInTransaction, so the login returns nothing.
        // bob logs in with ID 5555 and PIN 1234.
        transaction.runInTransaction((Runnable) () -> api.authenticateUserWithID(id, "5555", "1234"));
        for (String screen : new String[] {"select-account", "print-release"}) {
            HttpResponse<String> page = postTo(ui + screen, button);
            assertEquals(200, page.statusCode(), page.body());
            assertTrue(page.body().contains("User: <span id=\"username\">bob</span>"), page.body());
            // fields() reads the page's form inputs. The deviceId and username values carry the
            // login into the next post.
            Map<String, String> form = fields(page.body());
            assertEquals(String.valueOf(id), form.get("deviceId"));
            assertEquals("bob", form.get("username"));
            if (screen.equals("select-account")) {
                // No account has been chosen yet, so accountId is empty. Posting the form
                // unchanged to api/select-account must still return 200.
                assertEquals("", form.get("accountId"), page.body());
                assertEquals(200, postTo(ui + "api/select-account", form).statusCode());
            }
        }
    }

    @Test
    void aDeviceAppsLoginStatusPublishesOneDeviceLogin() throws Exception {
        // The Ricoh app reports bob's login as its status (in use, no error); the extdevice XML-RPC handler hands it to
        // the device state manager once the app's vendor session is checked (no vendor key is shipped).
        ThreadDetails.setValue("RPC_REMOTE_ADDRESS", "127.0.0.1");
        long id = ApplicationContextBeanProvider.getBean(ExtDeviceIntegrationAPI.class)
                .registerDevice("ricoh1", "RICOH_V4", Set.of()).getDeviceId();
        // Waits until the device's handler has started, before any status is reported for it.
        TestServer.awaitDeviceStarted(id);
        List<Long> logins = new CopyOnWriteArrayList<>();
        // Keeps only DeviceLoginEvents for this id, since the shared multicaster also carries
        // events from other devices.
        ApplicationListener<ApplicationEvent> listener = event -> {
            if (event instanceof ExtDeviceStateManager.DeviceLoginEvent login && login.getDeviceId() == id) {
                logins.add(id);
            }
        };
        // The listener is removed in finally, so it stops collecting after this test even when the
        // update throws.
        ApplicationEventMulticaster events = ApplicationContextBeanProvider.getBean(ApplicationEventMulticaster.class);
        events.addApplicationListener(listener);
        try {
            ApplicationContextBeanProvider.getBean(ExtDeviceStateManager.class)
                    .updateDeviceStatus(id, true, false, false, "User 'bob' logged in");
        } finally {
            events.removeApplicationListener(listener);
        }
        // List.of(id) requires exactly one login event: none would fail, and so would two.
        assertEquals(List.of(id), logins);
        List<String> activity = ApplicationContextBeanProvider.getBean(RecentActivityLogManager.class)
                .getLogsAfter(Optional.empty()).stream().map(RecentActivityLogManager.Log::getMessage).toList();
        // The activity log must hold the message exactly once, with the prefix device\ricoh1: in
        // front of the text sent.
        assertEquals(1, activity.stream().filter("device\\ricoh1: User 'bob' logged in"::equals).count(), activity.toString());
    }

    @Test
    void aDeviceLogUploadIsAppendedAndLeavesNoTemporaryFile() throws Exception {
        ThreadDetails.setValue("RPC_REMOTE_ADDRESS", "127.0.0.1");
        long id = ApplicationContextBeanProvider.getBean(ExtDeviceIntegrationAPI.class)
                .registerDevice("ricoh2", "RICOH_V4", Set.of()).getDeviceId();
        // A snapshot of java.io.tmpdir taken before the upload. Only files that appear after it
        // count at the end, so other temporary files do not matter.
        Path tmp = Path.of(System.getProperty("java.io.tmpdir"));
        List<Path> before;
        try (java.util.stream.Stream<Path> files = Files.list(tmp)) {
            before = files.toList();
        }
        // 20000 bytes of log, over the 10 KB that an upload keeps in memory
        String log = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"device.log\"\r\n\r\n"
                + "line\n".repeat(4000) + "\r\n--b--\r\n";
        // The multipart body uses boundary b. 4000 lines of 5 bytes each make the 20000 bytes, and
        // the written log must hold exactly those 4000 lines.
        send(device, HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PORT + "/api/device/log/" + id))
                .header("Content-Type", "multipart/form-data; boundary=b").POST(HttpRequest.BodyPublishers.ofString(log)));
        try (java.util.stream.Stream<Path> logs = Files.list(home.resolve("logs/devices"));
                java.util.stream.Stream<Path> files = Files.list(tmp)) {
            // The device's log is found under logs/devices by its -<id>.log suffix. orElseThrow
            // fails the test when no such file was written.
            Path written = logs.filter(f -> f.toString().endsWith("-" + id + ".log")).findFirst().orElseThrow();
            assertEquals(4000, Files.readAllLines(written).size());
            // No new file whose name starts with upload_ may remain in the temp directory.
            assertEquals(List.of(), files.filter(f -> !before.contains(f) && f.getFileName().toString().startsWith("upload_")).toList());
        }
    }

    @Test
    void brotherPanelLogsAUserInWithIdAndPin() throws Exception {
        // The first launch registers the device by name; it answers with the command that reads the model.
        String launch = "<LaunchReqReceived><UserId></UserId><LaunchArguments></LaunchArguments></LaunchReqReceived>";
        // <ReadDb> in the reply shows that the launch registered bro1. deviceId then finds its id
        // by that name.
        assertTrue(serio("name=bro1", launch).contains("<ReadDb>"));
        long id = deviceId("bro1");
        String dbReadDone = "<DbReadDone><ErrorInfo>1</ErrorInfo><ReadResults></ReadResults></DbReadDone>";
        // Two rounds, with the wrong PIN 9999 first. Each round starts again from the launch
        // event, and DbReadDone must bring back the welcome screen.
        for (String pin : new String[] {"9999", "1234"}) {
            serio("deviceid=" + id, launch);
            assertTrue(serio("deviceid=" + id, dbReadDone).contains("<Title>Welcome</Title>"));
            // The ID form is fetched with a GET carrying action=idnumber, not posted as a panel
            // event.
            String idForm = send(device, HttpRequest.newBuilder(
                    URI.create(BASE + "/device/brother?deviceid=" + id + "&action=idnumber")).GET()).body();
            assertTrue(idForm.contains("<Title>idnumber</Title>"), idForm);
            assertTrue(serio("deviceid=" + id, userInput("idnumber", "5555")).contains("<Title>idnumberpin</Title>"));
            String answer = serio("deviceid=" + id, userInput("idnumberpin", pin));
            // The right PIN 1234 is answered by asking the device for its last user log; the wrong
            // PIN gets the ID-or-PIN error.
            assertTrue(answer.contains(pin.equals("1234") ? "<GetLastUserLog>" : "The ID number or PIN"), answer);
        }
    }

    @Test
    void brotherPanelChargesAPersonalSessionsScansToThePersonalAccountNotToTheSharedAccountOfTheSessionBefore() throws Exception {
        String launch = "<LaunchReqReceived><UserId></UserId><LaunchArguments></LaunchArguments></LaunchReqReceived>";
        serio("name=bro2", launch);
        long id = deviceId("bro2");
        String details = admin.get("/app?service=direct/1/DeviceList/$DirectLink&sp=l" + id);
        Map<String, String> form = WebSession.form(details, "inputScanCostPerPage");
        form.putAll(Map.of("inputEnableScanner", "on", "inputScanCostPerPage", "0.25"));
        // Turns on scanning at 0.25 a page for bro2 through its details page, keeping the page's
        // other fields. The save message must appear.
        assertTrue(admin.submit(form, WebSession.button(details, "Apply"), "Apply").contains("The settings have been saved."));
        // The session before bob's was charged to Projects.
        long projects = ApplicationContextBeanProvider.getBean(TransactionHelper.class).runInTransaction(
                () -> ApplicationContextBeanProvider.getBean(AccountManager.class).getSharedAccountByName("Projects", null).getId());
        // Stores Projects' id, looked up by name inside a transaction, as the device's last
        // account, as if the session before bob's had charged it.
        ApplicationContextBeanProvider.getBean(ExtDeviceIntegrationAPI.class)
                .setDeviceConfig(id, "ext-device.brother.last-account-id", String.valueOf(projects));
        // (?s) lets .* cross the line breaks in the XML-RPC reply; the regex keeps only the text
        // inside <double>.
        double before = Double.parseDouble(TestServer.callApi(PORT, "TestPw123", "getUserAccountBalance", "bob")
                .replaceAll("(?s).*<double>([^<]*)<.*", "$1"));
        // bob logs in twice on his personal account; the second login brings the log of the 3 pages he scanned in the first.
        String scan = "<JobLogs><JobLog func=\"ScanAndSend\"><LogItem attr=\"NumSendPages\">3</LogItem>"
                + "<LogItem attr=\"JobResult\">1</LogItem></JobLog></JobLogs>";
        // The first login sends no job log. The second sends the log of the 3 pages scanned in the
        // first session, which is where the charge happens.
        for (String logs : new String[] {"", scan}) {
            serio("deviceid=" + id, launch);
            serio("deviceid=" + id, "<DbReadDone><ErrorInfo>1</ErrorInfo><ReadResults></ReadResults></DbReadDone>");
            send(device, HttpRequest.newBuilder(URI.create(BASE + "/device/brother?deviceid=" + id + "&action=idnumber")).GET());
            serio("deviceid=" + id, userInput("idnumber", "5555"));
            assertTrue(serio("deviceid=" + id, userInput("idnumberpin", "1234")).contains("<GetLastUserLog>"));
            serio("deviceid=" + id, "<LastUserLog><ErrorInfo>1</ErrorInfo><UserId>bob</UserId>" + logs + "</LastUserLog>");
        }
        // 3 pages at 0.25 take 0.75 off bob's own balance; a charge to Projects would leave his
        // balance unchanged. The 1e-9 delta absorbs double rounding.
        assertEquals(before - 0.75, Double.parseDouble(TestServer.callApi(PORT, "TestPw123", "getUserAccountBalance", "bob")
                .replaceAll("(?s).*<double>([^<]*)<.*", "$1")), 1e-9);
    }

    @Test
    void brotherScreensDeclareXmlVersion10() throws Exception {
        String launch = "<LaunchReqReceived><UserId></UserId><LaunchArguments></LaunchArguments></LaunchReqReceived>";
        serio("name=bro3", launch);
        long id = deviceId("bro3");
        // The welcome text contains &, so the screen must escape it.
        ApplicationContextBeanProvider.getBean(ExtDeviceIntegrationAPI.class).setDeviceConfig(id, "ext-device.brother.welcome-text", "Print & Copy");
        serio("deviceid=" + id, launch);
        String welcome = serio("deviceid=" + id, "<DbReadDone><ErrorInfo>1</ErrorInfo><ReadResults></ReadResults></DbReadDone>");
        // The screen travels as CDATA that begins with a version 1.0, utf-8 declaration, and
        // inside it the title carries the & as &amp;.
        assertTrue(welcome.contains("<![CDATA[<?xml version=\"1.0\" encoding=\"utf-8\"?>"), welcome);
        assertTrue(welcome.contains("<Title>Print &amp; Copy</Title>"), welcome);
    }

    @Test
    void createDevicePageMakesANetworkCardReaderFromItsQueuesAndErasersThatLogInAsTheirAdministrator() throws Exception {
        // Registers hold-q so the Create device page has a queue to offer.
        Object queue = TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", "hold-q", "lobby");
        assertTrue(queue.toString().contains("SUCCESS"), queue.toString());

        // Without the extra fields, the page stays on creation and asks for the queues.
        String withoutQueue = createDevicePage("Fast Release (Network Card Reader)", "ncr1");
        assertTrue(withoutQueue.contains("Choose the print queues this device releases jobs from."), withoutQueue);
        // The second try gives port 7778 and GENERIC mode, ticks inputSelected and picks
        // SINGLE_QUEUE. A positive id shows that the device exists.
        assertTrue(createDevice("Fast Release (Network Card Reader)", "ncr1", "inputDevicePort", "7778",
                "inputNetworkCardReaderConnectionMode", "GENERIC", "inputSelected", "on", "$PropertySelection", "SINGLE_QUEUE") > 0);
        // Erasers log in to the device with the administrator's credentials they were created with.
        StandInEraser device = StandInEraser.start(0, "admin", "secret", 120, 3, 7);
        try {
            assertTrue(eraserStatus("eraser1", "x", device.getPort()).contains("Administrator username and/or password are invalid."));
            assertTrue(eraserStatus("eraser2", "secret", device.getPort()).contains("Started - Successfully retrieved counters from device."));
        } finally {
            device.stop();
        }
    }

    /** Creates an Eraser, points it at the device's port, applies its page (which makes it reconnect) and returns its page once it reports. */
    private static String eraserStatus(String name, String password, int port) throws Exception {
        // The returned page is the new eraser's details page, which holds the form with
        // inputLocation.
        String page = createDevicePage("Toshiba Eraser", name, "inputAdminUsername", "admin", "inputAdminPassword", password);
        // The port is set as a printer property only after creation, so the Apply on the next line
        // is what makes the eraser use it.
        TestServer.callApi(PORT, "TestPw123", "setPrinterProperty", "device", name, "advanced-config.ext-device.toshiba.eraser.port-num", "" + port);
        admin.submit(WebSession.form(page, "inputLocation"), WebSession.button(page, "Apply"), "Apply");
        // Polls getDeviceStatus until it holds one of the two outcome messages; the caller checks
        // which one.
        TestServer.await(name + " reported", () -> TestServer.callApi(PORT, "TestPw123", "getDeviceStatus", name)
                .matches("(?s).*(are invalid\\.|counters from device\\.).*"));
        return admin.get("/app?service=direct/1/DeviceList/$DirectLink&sp=l" + deviceId(name));
    }

    /**
     * Always names sharp1's uuid; the third-generation test replaces it in the returned string.
     */
    private static String authenticate(String osa, String account) {
        return "<authenticate " + osa + "><deviceInfo><uuid>SNAB12345678MNXY</uuid></deviceInfo><userInfo><accountId>"
                + account + "</accountId></userInfo></authenticate>";
    }

    private static String hpTicket(String agent) throws Exception {
        // The quota ticket asks about job-1, printed by bob to PRINT_ENGINE; only the agent UUID
        // varies between calls.
        String body = "<q:GetTransactionTicket xmlns:q=\"http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01\""
                + " xmlns:j=\"http://www.hp.com/schemas/imaging/OXPd/service/jobaccounting/2009/01/13\""
                + " xmlns:d=\"http://www.hp.com/schemas/imaging/con/dictionaries/1.0/\"><d:UUID>job-1</d:UUID>"
                + "<j:UserInfo><j:authenticationAgentUUID>" + agent + "</j:authenticationAgentUUID>"
                + "<j:fullyQualifiedUserName>bob</j:fullyQualifiedUserName></j:UserInfo>"
                + "<j:Destinations><j:destination>PRINT_ENGINE</j:destination></j:Destinations></q:GetTransactionTicket>";
        return soap12("/device/hp/soap/quota/1/", body);
    }

    private static String xrxValidation(long deviceId, String pin) throws Exception {
        // XRX_USERID carries the fixed ID 5555 and XRX_ACCTID carries the PIN, both as validation
        // fields in a SOAP 1.1 envelope.
        return soap("/device/xerox/soap?deviceId=" + deviceId,
                "<xrxValidation xmlns=\"http://www.xerox.com/webservices/office/validation/1\"><parameters>"
                + "<validationField><name>XRX_USERID</name><value>5555</value></validationField>"
                + "<validationField><name>XRX_ACCTID</name><value>" + pin + "</value></validationField>"
                + "</parameters></xrxValidation>");
    }

    /** A copy job of the given black-and-white pages for bob, as the device's job-limits client sends it. */
    private static String jobApproval(long deviceId, int pages) throws Exception {
        // The job id job-<pages> changes with the page count. The account attributes name bob with
        // an empty account, and pages fills both the output image count and the black-and-white
        // impressions.
        String payload = "<eipjoblimits:JobApprovalRequestPayload xmlns:eipjoblimits=\"urn:jl\" xmlns:eipjobmodel=\"urn:jm\">"
                + "<eipjobmodel:JobIdentifier><eipjobmodel:JobIdentifierType>JobId</eipjobmodel:JobIdentifierType>"
                + "<eipjobmodel:JobIdentifierString>job-" + pages + "</eipjobmodel:JobIdentifierString></eipjobmodel:JobIdentifier>"
                + acctInfo("XRX_USERID", "bob") + acctInfo("XRX_ACCTID", "")
                + "<eipjobmodel:JobType>Copy</eipjobmodel:JobType><eipjoblimits:JobEstimationDetails><eipjoblimits:CopyJobEstimation>"
                + "<eipjoblimits:NumberOfOutputImages>" + pages + "</eipjoblimits:NumberOfOutputImages><eipjoblimits:PageSet>"
                + "<eipjoblimits:numOfBWImpressionsThisMedia>" + pages + "</eipjoblimits:numOfBWImpressionsThisMedia>"
                + "</eipjoblimits:PageSet></eipjoblimits:CopyJobEstimation></eipjoblimits:JobEstimationDetails>"
                + "</eipjoblimits:JobApprovalRequestPayload>";
        // The payload goes inside the element as escaped text, not as child elements, so < and >
        // become &lt; and &gt;.
        return soap12("/device/xerox/eip2/job-limits/soap?deviceId=" + deviceId,
                "<jobApproval xmlns=\"http://www.xerox.com/webservices/joblimitsdeviceclient/1\">"
                + "<jobLimitsDeviceClientSchemaJobApprovalRequestPayload>" + payload.replace("<", "&lt;").replace(">", "&gt;")
                + "</jobLimitsDeviceClientSchemaJobApprovalRequestPayload></jobApproval>");
    }

    private static String acctInfo(String name, String value) {
        return "<eipjoblimits:AcctInfo><eipjoblimits:AcctAttrName>" + name + "</eipjoblimits:AcctAttrName>"
                + "<eipjoblimits:AcctAttrValue>" + value + "</eipjoblimits:AcctAttrValue></eipjoblimits:AcctInfo>";
    }

    private static String userInput(String key, String value) {
        // One key and one value, as the panel reports typed input, with ErrorInfo 1 as in the
        // other events here.
        return "<UserInput><UserInputValues><KeyValueData><Key>" + key + "</Key><Value>" + value
                + "</Value></KeyValueData></UserInputValues><ErrorInfo>1</ErrorInfo></UserInput>";
    }

    /** Posts a panel event to the Brother endpoint, form-encoded as a plain HTTP client posts it. */
    private static String serio(String query, String event) throws Exception {
        // The raw XML event goes inside SerioEvent behind an XML declaration. The body is not
        // form-encoded, even though the content type says it is.
        return send(device, HttpRequest.newBuilder(URI.create(BASE + "/device/brother?" + query))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SerioEvent version=\"1\">"
                        + event + "</SerioEvent>"))).body();
    }

    public static String soap(String path, String body) throws Exception {
        // SOAP 1.1: a text/xml content type, an empty quoted SOAPAction, and the 1.1 envelope
        // namespace. The status is not checked; callers read only the body.
        return send(device, HttpRequest.newBuilder(URI.create(BASE + path)).header("Content-Type", "text/xml; charset=utf-8")
                .header("SOAPAction", "\"\"").POST(HttpRequest.BodyPublishers.ofString(
                        "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" + body
                        + "</S:Body></S:Envelope>"))).body();
    }

    private static String soap12(String path, String body) throws Exception {
        // Differs from soap() in the SOAP 1.2 envelope namespace and the application/soap+xml
        // content type, and it sends no SOAPAction header.
        return send(device, HttpRequest.newBuilder(URI.create(BASE + path))
                .header("Content-Type", "application/soap+xml; charset=utf-8").POST(HttpRequest.BodyPublishers.ofString(
                        "<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\"><S:Body>" + body
                        + "</S:Body></S:Envelope>"))).body();
    }

    /** Creates a device on the Create device page (type, then name, host 127.0.0.1 and the given fields); its id. */
    private static long createDevice(String type, String name, String... extra) throws Exception {
        String page = createDevicePage(type, name, extra);
        // A successful creation lands on the new device's details page, and the page marker
        // differs by type. Any other page fails the test, with the page as the message.
        assertTrue(page.contains("<!-- Page: PrinterDetails -->") || page.contains("<!-- Page: DeviceDetails -->"), page);
        return deviceId(name);
    }

    private static String createDevicePage(String type, String name, String... extra) throws Exception {
        return admin.createDevicePage(type, name, extra);
    }

    private static long deviceId(String name) throws Exception {
        return admin.deviceId(name);
    }

    private static HttpResponse<String> postTo(String url, Map<String, String> form) throws Exception {
        // WebSession.encode turns the map into the form body.
        return send(device, HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(WebSession.encode(form))));
    }

    private static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws IOException, InterruptedException {
        // A blocking send that returns the whole body as a string. HttpClient does not throw on
        // error statuses, so each caller checks the status when it matters.
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void sharpThirdGenerationPanelLogsInReleasesAHeldJobCancelsTheOtherAndSelectsASharedAccount() throws Exception {
        // The replies are not checked. sue gets card 3333, PIN 4321 and access to Projects.
        for (String[] call : new String[][] {{"addNewUser", "sue"}, {"setUserProperty", "sue", "card-number", "3333"},
                {"setUserProperty", "sue", "card-pin", "4321"}, {"addSharedAccountAccessUser", "Projects", "sue"}}) {
            TestServer.callApi(PORT, "TestPw123", call[0], Arrays.copyOfRange(call, 1, call.length));
        }

        String osa = "xmlns=\"urn:schemas-sc-jp:mfp:osa-1-1\"";
        // Registers sharp3 with the third-generation endpoint and its own uuid, SNAB00000003MNXY,
        // which the sharp3(path, form) overload sends.
        assertTrue(soap("/device/sharp_osa3/soap?name=sharp3", "<hello " + osa + "><deviceInfo><uuid>SNAB00000003MNXY</uuid></deviceInfo>"
                + "<generic>t</generic><mfpWebServices><webService>/MFPCoreWS</webService></mfpWebServices><xmlDocAcl><userInfo>"
                + "<accountId>2000</accountId></userInfo></xmlDocAcl><xmlDocLimits/></hello>").contains("helloResponse"));
        assertTrue(soap("/device/sharp_osa3/soap", authenticate(osa, "blankuser").replace("SNAB12345678MNXY", "SNAB00000003MNXY"))
                .contains("<accountId>2000</accountId>"));
        String details = admin.get("/app?service=direct/1/DeviceList/$DirectLink&sp=l" + deviceId("sharp3"));
        Map<String, String> form = WebSession.form(details, "inputEnableReleaseStation");
        form.put("inputEnableReleaseStation", "on");
        // The Apply button's name and value go into the form itself, and admin.post then submits
        // the form as it is.
        form.put(WebSession.button(details, "Apply"), "Apply");
        admin.post(form);
        // The job's arguments by position: index 4 is the job name and index 7 the owner, and
        // later lines change only these. The cost on hold3 is set to 0.0 below.
        Object[] job = {new GregorianCalendar(2026, 11, 15, 6, 0).getTime(), "srv3", "hold3", "ws1", "", "PCL", "report.pdf", "sue",
            3, 1, true, false, "A4", 210, 297, 100, false, 0};
        TestServer.rpc(PORT, "printprovider.registerPrinter", "srv3", "hold3", "lobby");
        TestServer.callApi(PORT, "TestPw123", "setPrinterProperty", "srv3", "hold3", "advanced-config.release-station.mode", "STANDARD");
        TestServer.rpc(PORT, "api.setPrinterCostSimple", "TestPw123", "srv3", "hold3", 0.0);
        for (String name : new String[] {"job-3a", "job-3b"}) {
            job[4] = name;
            // Both jobs, owned by sue, must be held on hold3.
            assertTrue(TestServer.rpc(PORT, "printprovider.processPrintJob", job).toString().startsWith("HOLD"));
        }
        // from now on sue chooses the account to charge (the jobs above are charged to her)
        TestServer.rpc(PORT, "api.setUserAccountSelectionStandardPopup", "TestPw123", "sue", true, true, false, false, false, "");

        // Each sharp3 call adds DeviceId and the UI session ui-3. The entry page offers the idpin
        // button.
        assertTrue(sharp3("/device/sharp_osa3/ui/", null).contains("name=\"idpin\""));
        assertTrue(sharp3("controller/start.jsp", Map.of("idpin", "")).contains("name=\"idNumber\""));
        String wrong = sharp3("controller/loginIdNumber.jsp", Map.of("idNumber", "3333", "pin", "9999"));
        // A wrong PIN leads to message.jsp and not to the release list; message.jsp then returns
        // to the start screen.
        assertTrue(wrong.contains("controller/message.jsp") && !wrong.contains("releasejoblist"), wrong);
        assertTrue(sharp3("controller/message.jsp", Map.of()).contains("name=\"idpin\""));
        assertTrue(sharp3("controller/loginIdNumber.jsp", Map.of("idNumber", "3333", "pin", "4321")).contains("releasejoblist"));
        // the release page's script lists the held jobs from the REST API
        Matcher ids = Pattern.compile("\"printJobId\":\"([^\"]+)\"")
                .matcher(sharp3("/rpc/api/rest/internal/device/sharp_osa3/releasejoblist?pageSize=9", null));
        // The list comes back as JSON with pageSize 9. The first two printJobId values are taken
        // in list order, which need not be job-3a first and job-3b second.
        assertTrue(ids.find());
        String first = ids.group(1);
        assertTrue(ids.find());
        assertTrue(sharp3("controller/printRelease.jsp", Map.of("print_job", first)).contains("The jobs are sent to the printer."));
        assertTrue(sharp3("controller/printRelease.jsp", Map.of("cancel_job", ids.group(1))).contains("The jobs were cancelled."));
        // bob's held job on the same queue: its id posted to the cancel path is refused and the job stays held
        Object[] bobs = job.clone();
        bobs[4] = "job-3c";
        bobs[7] = "bob";
        assertTrue(TestServer.rpc(PORT, "printprovider.processPrintJob", bobs).toString().startsWith("HOLD"));
        // Job ids have the form name|rest. bob's id reuses the part after | from sue's first id,
        // with his own job name in front.
        String bobsId = "job-3c" + first.substring(first.indexOf('|'));
        // Cancelling another user's job is refused, and the provider's next question about that
        // job still answers HOLD.
        assertTrue(sharp3("controller/printRelease.jsp", Map.of("cancel_job", bobsId)).contains("The jobs could not be cancelled."));
        assertTrue(TestServer.rpc(PORT, "printprovider.processPrintJob", bobs).toString().startsWith("HOLD"));
        // The released job's name is the part of first before |, and the other of job-3a and
        // job-3b must be the cancelled one.
        job[4] = first.substring(0, first.indexOf('|'));
        String other = job[4].equals("job-3a") ? "job-3b" : "job-3a";
        assertEquals("PRINT", TestServer.rpc(PORT, "printprovider.processPrintJob", job));
        job[4] = other;
        assertEquals("CANCEL", TestServer.rpc(PORT, "printprovider.processPrintJob", job));

        // Because account selection is now on for sue, the device functions button goes to the
        // account screen.
        assertTrue(sharp3("controller/printRelease.jsp", Map.of("device_functions", "")).contains("<title>Select an account</title>"));
        Matcher account = Pattern.compile("\"sharedAccountId\":\"(\\d+)\"")
                .matcher(sharp3("/rpc/api/rest/internal/device/sharp_osa3/accountlist?pageSize=9", null));
        assertTrue(account.find());
        // The account id from the JSON list opens the confirmation, which names Projects;
        // confirming it leaves the panel at the logout prompt.
        String confirmation = sharp3("controller/accountSelection.jsp?id=" + account.group(1), null);
        assertTrue(confirmation.contains("Account: Projects"), confirmation);
        assertTrue(sharp3("controller/accountConfirmation.jsp", Map.of()).contains("Press Logout when you are done."));
    }

    @Test
    void sharpDeviceGetsTheServersCallsLogsACardInAndScansToAFolder() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        HttpServer sharp = sharpDevice(calls, 0);
        String osa = "xmlns=\"urn:schemas-sc-jp:mfp:osa-1-1\"";
        String uuid = "<deviceInfo><uuid>SNAB00000033MNXY</uuid></deviceInfo>";
        soap("/device/sharp_osa3/soap?name=sharp3s", "<hello " + osa + ">" + uuid + "<generic>t</generic><mfpWebServices><webService>:"
                + sharp.getAddress().getPort() + "/osa3</webService></mfpWebServices><xmlDocAcl><userInfo><accountId>2000</accountId>"
                + "</userInfo></xmlDocAcl><xmlDocLimits/></hello>");
        for (String[] call : new String[][] {{"addNewUser", "dan"}, {"setUserProperty", "dan", "card-number", "4444"},
                {"setUserProperty", "dan", "card-pin", "1357"}, {"setConfigValue", "system.network-address", "127.0.0.1"}}) {
            TestServer.callApi(PORT, "TestPw123", call[0], Arrays.copyOfRange(call, 1, call.length));
        }
        // Each option is set to Y for sharp3s through the property
        // advanced-config.ext-device.<option>.
        for (String option : new String[] {"auth-mode.username-password", "auth-mode.identity-no", "auth-mode.card",
                "auth.pin-required-for-card", "integrated-scanning.enabled"}) {
            TestServer.callApi(PORT, "TestPw123", "setPrinterProperty", "device", "sharp3s", "advanced-config.ext-device." + option,
                    "Y");
        }
        // Devices > Scan actions: scans to a folder, for dan
        Files.createDirectories(home.resolve("scans"));
        String page = admin.get("/app?service=direct/1/ScanActionList/$DirectLink");
        Map<String, String> form = WebSession.form(page, "scanActionForm");
        // Fills in the new scan action: its label, its type, and a folder target under the test
        // home. The Apply button goes in as part of the form.
        form.putAll(Map.of("label", "To folder", "scanActionType", "1", "selectedFolderTarget", "TARGET_SPECIFY",
                "FOLDERinputTarget", home.resolve("scans").toString(), WebSession.button(page, "Apply"), "Apply"));
        String created = admin.submit(form);
        // The saved action's page holds the user access form, where dan is added so that the
        // action is listed for him.
        Map<String, String> access = WebSession.form(created, "inputAddUser");
        access.putAll(Map.of("inputAddUser", "dan", WebSession.button(created, "Add user"), "Add user"));
        admin.submit(access);

        // a card sent by the device opens its login on the panel: an unknown one is refused after the PIN, dan's logs him in
        sharp3("SNAB00000033MNXY", "/device/sharp_osa3/ui/", null);
        // The entry page is opened first. Then two cards follow in turn, each with PIN 1357: 9999
        // belongs to no user and is refused after the PIN, while 4444 is dan's and reaches the
        // home screen with its scanning button.
        for (String[] card : new String[][] {{"9999", "The card or PIN is not valid."}, {"4444", "name=\"scanning\""}}) {
            // The card number is sent Base64-encoded in the metadata of notifyUserCredentials.
            soap("/device/sharp_osa3/soap", "<notifyUserCredentials " + osa + ">" + uuid + "<userInfo><metadata><card>"
                    + Base64.getEncoder().encodeToString(card[0].getBytes()) + "</card></metadata></userInfo></notifyUserCredentials>");
            // The server answers a card by calling the device. The call carrying cardNo=<card>
            // holds the login address in appScreen, and its &amp; is turned back into &.
            String login = awaitCall(calls, "cardNo=" + card[0]).replaceAll("(?s).*<appScreen>([^<]*)<.*", "$1")
                    .replace("&amp;", "&");
            assertTrue(sharp3("SNAB00000033MNXY", login, null).contains("name=\"pin\""));
            assertTrue(sharp3("SNAB00000033MNXY", "controller/enterPin.jsp", Map.of("pin", "1357")).contains(card[1]));
        }
        // Scan enables the device and opens its scan application, which lists dan's action
        sharp3("SNAB00000033MNXY", "controller/home.jsp", Map.of("scanning", ""));
        // The scan button makes the server call the device: first enableDevice, then showScreen
        // for OSA_APPLICATION_1, the sub-mode that getDeviceSettings mapped to scanApp.jsp.
        awaitCall(calls, "<enableDevice");
        assertTrue(awaitCall(calls, "<subMode>OSA_APPLICATION_1<").contains("<showScreen"));
        // scanApp.jsp lists the scan actions, and the first actionId found is posted to
        // scanActions.jsp.
        Matcher action = Pattern.compile("name=\"actionId\" value=\"(\\d+)\"")
                .matcher(sharp3("SNAB00000033MNXY", "scanApp.jsp", null));
        assertTrue(action.find());
        assertTrue(sharp3("SNAB00000033MNXY", "controller/scanActions.jsp", Map.of("actionId", action.group(1)))
                .contains("value=\"scan\"")); // the file name
        // After the screen size is posted, the server log must not hold the failed session persist
        // message.
        sharp3("SNAB00000033MNXY", "/rpc/api/rest/internal/device/sharp_osa3/setscreendimensions?width=640&height=480", null);
        assertFalse(Files.readString(home.resolve("logs/server.log")).contains("Unable to persist sharp device session"));
        sharp3("SNAB00000033MNXY", "controller/scanDetails.jsp", Map.of("submitType", "scan"));
        // Starting the scan makes the server send setJobElements, with the sink URL built from the
        // network address and the device id.
        sharp3("SNAB00000033MNXY", "controller/scanProgress.jsp?scan=", null);
        assertTrue(awaitCall(calls, "<setJobElements")
                .contains(BASE.replace("localhost", "127.0.0.1") + "/device/sharp_osa3/sink?DeviceId=SNAB00000033MNXY"));
        // Waits until the server has sent the device to scanPromptForward.jsp, then opens that
        // page.
        awaitCall(calls, "scanPromptForward.jsp");
        assertTrue(sharp3("SNAB00000033MNXY", "scanPromptForward.jsp", null).contains("The scan is complete."));
        TestServer.await("the scan delivered", () -> Files.exists(home.resolve("scans/scan.pdf")));
        assertEquals("%PDF-1.4 scan", Files.readString(home.resolve("scans/scan.pdf")));
        sharp.stop(0);
    }

    /** The first call to the device that holds the text, waiting for it up to 30 s. */
    public static String awaitCall(List<String> calls, String text) throws InterruptedException {
        // Checks the whole list 60 times, 500 ms apart, and returns the first match in arrival
        // order. The list is a CopyOnWriteArrayList, so it can be read while the handler adds to
        // it. The error lists every call received.
        for (int i = 0; i < 60; i++) {
            for (String call : calls) {
                if (call.contains(text)) {
                    return call;
                }
            }
            Thread.sleep(500);
        }
        throw new AssertionError("the device got no call with " + text + ": " + calls);
    }

    /**
     * Plays a Sharp device's web service on 127.0.0.1 at the port (0: a free one): it keeps the server's calls, has the
     * scan application at /device/sharp_osa3/ui/scanApp.jsp, and scans one page when its job runs (a TIFF when the job
     * asks for one, else a PDF), sending it to the job's sink at once.
     */
    public static HttpServer sharpDevice(List<String> calls, int port) throws IOException {
        // Bound to 127.0.0.1. A backlog of 0 leaves the queue length to the system default.
        HttpServer sharp = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        sharp.createContext("/osa3", exchange -> {
            // Every request body is kept, in arrival order, before the request is answered.
            String call = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            calls.add(call);
            // The operation is the first element name inside <S:Body>. When the pattern does not
            // match, replaceAll returns the whole call, and the switch falls to default, an empty
            // answer.
            String operation = call.replaceAll("(?s).*<S:Body><(\\w+).*", "$1");
            // Canned answers: getDeviceSettings maps OSA_APPLICATION_1 to the scan app, createJob
            // returns job-1, getJobSettableElements offers the scan, delivery and http-destination
            // properties, and getJobStatus reports FINISHED.
            String answer = switch (operation) {
                case "getDeviceSettings" -> "<deviceSetting><osaInfo><property><sysName>acm</sysName><value>enabled</value></property>"
                        + "</osaInfo></deviceSetting><screens><screen><mainMode>SHARP_OSA</mainMode><subMode>OSA_APPLICATION_1</subMode>"
                        + "<appAddress>" + BASE + "/device/sharp_osa3/ui/scanApp.jsp</appAddress></screen></screens>";
                case "createJob" -> "<jobId><uid>job-1</uid></jobId>";
                case "getJobSettableElements" -> "<xmlDocOut><complex><sysName>scan</sysName><property><sysName>original-size</sysName>"
                        + "<allowedValueList><allowed>A4</allowed></allowedValueList></property><property><sysName>resolution</sysName>"
                        + "</property><property><sysName>color-mode</sysName></property><property><sysName>file-format</sysName>"
                        + "</property><complex><sysName>delivery-info</sysName>"
                        + "<property><sysName>file-name</sysName></property><complex><sysName>http-destination</sysName><property>"
                        + "<sysName>url</sysName></property></complex></complex></complex></xmlDocOut>";
                case "getJobStatus" -> "<jobStatus><status>FINISHED</status></jobStatus>";
                default -> "";
            };
            if (operation.equals("executeJob")) {
                // The job's settings come from the first setJobElements call in the list.
                // orElseThrow fails when executeJob arrives before any such call.
                String job = calls.stream().filter(c -> c.contains("<setJobElements")).findFirst().orElseThrow();
                // property() returns the whole call when the element is missing, and that never
                // equals TIFF, so a PDF is sent.
                boolean tiff = property(job, "file-format").equals("TIFF"); // a grey page as a TIFF, else a PDF's text
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                // The part header uses file-name plus _0001 and the extension for the type. A
                // PDF's content is the text %PDF-1.4 scan; a TIFF's content is written after the
                // header.
                file.writeBytes(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + property(job, "file-name")
                        + (tiff ? "_0001.tif\"\r\nContent-Type: image/tiff" : "_0001.pdf\"\r\nContent-Type: application/pdf")
                        + "\r\n\r\n" + (tiff ? "" : "%PDF-1.4 scan")).getBytes(StandardCharsets.UTF_8));
                if (tiff) {
                    // An 8 by 8 grey image, written by ImageIO's TIFF writer into the same stream.
                    ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_GRAY), "tiff", file);
                }
                file.writeBytes("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
                try {
                    // Posts the file to the url property from setJobElements before executeJob is
                    // answered.
                    send(device, HttpRequest.newBuilder(URI.create(property(job, "url")))
                            .header("Content-Type", "multipart/form-data; boundary=b")
                            .POST(HttpRequest.BodyPublishers.ofByteArray(file.toByteArray())));
                } catch (InterruptedException e) {
                    // An HttpHandler may only throw IOException, so an interrupt is wrapped in
                    // one.
                    throw new IOException(e);
                }
            }
            // The reply repeats the operation name with Response appended, in the OSA namespace,
            // around the canned answer.
            byte[] body = ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><" + operation + "Response "
                    + "xmlns=\"urn:schemas-sc-jp:mfp:osa-1-1\">" + answer + "</" + operation + "Response></S:Body></S:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            // The exact byte count is given, so the body is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        sharp.start();
        return sharp;
    }

    private static String property(String call, String name) {
        // Returns the text of the <value> that directly follows <sysName>name</sysName>. With no
        // match, the call comes back unchanged.
        return call.replaceAll("(?s).*<sysName>" + name + "</sysName><value>([^<]*)<.*", "$1");
    }

    private static String sharp3(String path, Map<String, String> form) throws Exception {
        // Short form for the device registered as sharp3 and its uuid.
        return sharp3("SNAB00000003MNXY", path, form);
    }

    /** The third-generation Sharp panel's browser: it adds the device's ID and UI session to every address it opens. */
    public static String sharp3(String deviceId, String path, Map<String, String> form) throws Exception {
        // Paths that start with / go on the server root, and others go under
        // /device/sharp_osa3/ui/. The ids are added with & when the path already has a query, so
        // controller/accountSelection.jsp?id=7 becomes
        // .../ui/controller/accountSelection.jsp?id=7&DeviceId=...&UISessionId=ui-3.
        String url = (path.startsWith("/") ? BASE : BASE + "/device/sharp_osa3/ui/") + path + (path.contains("?") ? "&" : "?")
                + "DeviceId=" + deviceId + "&UISessionId=ui-3";
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("User-Agent", "Mozilla/4.0 (NetFront/3.5)");
        // A null form means a GET; any map, even an empty one, is posted form-encoded.
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(WebSession.encode(form)));
        }
        HttpResponse<String> answer = send(device, request);
        assertEquals(200, answer.statusCode(), answer.body());
        return answer.body();
    }
}
