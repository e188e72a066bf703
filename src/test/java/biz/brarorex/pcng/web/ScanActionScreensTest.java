/*
 * Runs a full server in this JVM and drives it two ways: as the admin through the web screens, and
 * as dan through an emulated Sharp panel. The tests then check how scan actions are saved, shown
 * and carried out, how scan notifications behave and how a user removes their cloud storage
 * authorisation. startServer does all the setup once. It creates the TLS key, sets the trust
 * store, starts the server, applies configuration through the API, starts the mail listener,
 * registers the device and logs the admin in. The tests share the server, the admin session and
 * the recorded device calls and mails. Each test therefore makes actions under its own labels and
 * folders rather than relying on a clean server.
 */
package biz.brarorex.pcng.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static biz.brarorex.pcng.ext.device.DeviceEndpointsTest.awaitCall;
import static biz.brarorex.pcng.ext.device.DeviceEndpointsTest.soap;
import static biz.brarorex.pcng.server.WebSession.button;
import static biz.brarorex.pcng.server.WebSession.form;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.ext.device.DeviceEndpointsTest;
import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.server.WebSession;

/**
 * The scan action screens (Devices > Scan actions, Options > Notifications > Scan notifications and the user's
 * Change Details) of a started server, with a third-generation Sharp device (a local listener, PORT + 5) on which
 * dan (ID number 4444, PIN 1357) scans, a mail server (PORT + 7) and the scan cloud service (PORT + 6) of its own.
 */
class ScanActionScreensTest {

    /**
     * The device, cloud and mail listeners sit at fixed offsets from this port (+5, +6, +7), so
     * all four ports must be free.
     */
    private static final int PORT = Integer.getInteger("scanActionScreensTest.port", 9850);
    /**
     * The device registers under this UUID in startServer, and every panel call in sharp3 sends it
     * again, so the two must match.
     */
    private static final String UUID = "SNAB00000051MNXY";

    static {
        // DeviceEndpointsTest's device and panel browser call this test's server
        System.setProperty("deviceEndpointsTest.port", String.valueOf(PORT));
    }

    /**
     * Static, so one directory serves every test as the server's home, the keystore's location and
     * the parent of each delivery folder.
     */
    @TempDir
    static Path home;

    /**
     * Logged in once at the end of startServer and reused by all tests. Its session also remembers
     * the last opened action, which saveAdvanced depends on.
     */
    private static final WebSession admin = new WebSession(PORT);
    /**
     * Filled by the device listener's threads while the test thread reads it, hence a concurrent
     * list. scan clears it before each scan.
     */
    private static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Appended by the mail-server thread and read by the notification test, which clears it before
     * its scans.
     */
    private static final List<String> mails = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startServer() throws Exception {
        // the scan cloud service's certificate, which this process (the server's too) trusts
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        // Exit code 0 is required. The resulting PKCS12 file is both the trust store set below and
        // the key store of the HTTPS cloud listener in userRemovesTheirScanCloudAuthorisation.
        assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-keystore", home.resolve("cloud.p12").toString(), "-storepass", "changeit").start().waitFor());
        // The default SSL context reads these properties when it is first built, so they are set
        // before the server starts and makes any TLS call.
        System.setProperty("javax.net.ssl.trustStore", home.resolve("cloud.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        TestServer.start(home, PORT);
        api("getConfigValue", "system.setup-completed");
        // The password chosen here is the one api and logInAsAdmin use later.
        new WebSession(PORT, true).runSetupWizard("inputPassword", "TestPw123", "inputPasswordVerify", "TestPw123", "orgTypeGroup", "0");
        // Each row is an API method followed by its arguments. SMTP and the cloud API URL point at
        // this test's own listeners on PORT + 7 and PORT + 6.
        String[][] setup = {{"setConfigValue", "ext-device.integration-enabled", "Y"}, {"setConfigValue", "application.modules-enabled", "PRINT"},
            {"setConfigValue", "ext-device.auth.allow-id-with-keypad", "Y"}, {"setConfigValue", "ext-device.card-pin.enabled", "Y"},
            {"setConfigValue", "system.network-address", "127.0.0.1"}, {"setConfigValue", "internal-users.enable", "Y"},
            {"setConfigValue", "notify.smtp.server", "localhost"}, {"setConfigValue", "notify.smtp.port", String.valueOf(PORT + 7)},
            {"setConfigValue", "notify.mail.from", "scans@example.com"},
            {"setConfigValue", "system.scan.delivery.exp-backoff", "0"},
            {"setConfigValue", "system.scan.cloud.api-url", "https://localhost:" + (PORT + 6) + "/"},
            {"addNewInternalUser", "dan", "Secret123", "Dan D", "dan@example.com", "", ""},
            {"setUserProperty", "dan", "card-number", "4444"}, {"setUserProperty", "dan", "card-pin", "1357"}};
        for (String[] call : setup) {
            // For example, {"setUserProperty", "dan", "card-number", "4444"} calls setUserProperty
            // with dan, card-number and 4444. A reply without a true boolean fails the run, with
            // the method name as the message.
            assertTrue(api(call[0], Arrays.copyOfRange(call, 1, call.length)).contains("<boolean>1</boolean>"), call[0]);
        }
        // Started before any scan so that notification mails have somewhere to go.
        mailServer();
        HttpServer sharp = DeviceEndpointsTest.sharpDevice(calls, PORT + 5);
        // The hello names the device sharp-scan and gives only ":port/osa3" of the listener
        // started above as its web service. The reply must contain helloResponse for registration
        // to count.
        assertTrue(soap("/device/sharp_osa3/soap?name=sharp-scan", "<hello xmlns=\"urn:schemas-sc-jp:mfp:osa-1-1\"><deviceInfo><uuid>"
                + UUID + "</uuid></deviceInfo><generic>t</generic><mfpWebServices><webService>:" + sharp.getAddress().getPort()
                + "/osa3</webService></mfpWebServices><xmlDocAcl><userInfo><accountId>2000</accountId></userInfo></xmlDocAcl>"
                + "<xmlDocLimits/></hello>").contains("helloResponse"));
        // Per-device options, set after the hello so the device already exists. The replies are
        // not checked.
        for (String option : new String[] {"integrated-scanning.enabled", "scan-to-fax.advanced.enabled"}) {
            api("setPrinterProperty", "device", "sharp-scan", "advanced-config.ext-device." + option, "Y");
        }
        // Done last, after the wizard has set the admin password.
        admin.logInAsAdmin("TestPw123");
    }

    @Test
    void folderActionKeepsItsScanSettingsAndTheDeviceScansWithThem() throws Exception {
        // Keys are field names of the action form, so these values replace whatever the create
        // form held.
        Map<String, String> settings = Map.of("fileType", "JPEG", "resolution", "300", "colorModeModel", "COLOR", "jpegOptionEnabled", "on");
        // The target folder exists before the action is created and scanned to.
        Files.createDirectories(home.resolve("scans"));
        String page = createFolderAction("Colour JPEG", "scans", settings);
        // The details tab must show each saved setting as the selected option.
        for (String name : new String[] {"fileType", "resolution", "colorModeModel"}) {
            assertTrue(page.contains("<option value=\"" + settings.get(name) + "\" selected=\"selected\">"), name);
        }
        // createFolderAction drops pdfOptionEnabled whenever settings are given, so the PDF option
        // must come back unchecked.
        assertFalse(page.contains("name=\"pdfOptionEnabled\" checked"));

        String details = scan("Colour JPEG", Map.of());
        assertTrue(details.contains("Color, JPEG,\n300 dpi"), details);
        // The device receives the job settings in the server's own terms. For example, the
        // action's COLOR arrives as FULL_COLOR.
        String job = awaitCall(calls, "<setJobElements");
        for (String[] property : new String[][] {{"resolution", "300"}, {"color-mode", "FULL_COLOR"}, {"file-format", "JPEG"}}) {
            assertTrue(job.contains("<sysName>" + property[0] + "</sysName><value>" + property[1] + "<"), job);
        }
    }

    @Test
    void greyTiffActionLandsATiffInItsFolder() throws Exception {
        Files.createDirectories(home.resolve("tiffs"));
        createFolderAction("Grey TIFF", "tiffs", Map.of("fileType", "TIFF", "resolution", "600", "colorModeModel", "GRAYSCALE",
                "tiffOptionEnabled", "on"));
        scan("Grey TIFF", Map.of());
        // With no naming template, the delivered file is named scan with the format's extension.
        awaitFile(home.resolve("tiffs/scan.tif"));
        assertEquals("MM\0*", new String(Files.readAllBytes(home.resolve("tiffs/scan.tif")), 0, 4, StandardCharsets.ISO_8859_1)); // a TIFF
    }

    @Test
    void advancedActionAsksForItsFieldsAtTheDeviceAndNamesTheFileWithThem() throws Exception {
        Files.createDirectories(home.resolve("projects"));
        createFolderAction("Project scans", "projects", Map.of());
        // Keys without a suffix fill the first field row and keys ending in $0 fill the second.
        // configValue is the target folder and configValue$0 the file name template, so Apollo and
        // B give Apollo-B.pdf.
        String page = saveAdvanced(Map.of("advancedFieldId", "project", "advancedFieldLabel", "Project", "advancedFieldId$0", "choice",
                "advancedFieldLabel$0", "Choice", "advancedFieldType$0", "TABLE_DROPDOWN", "dropdownFieldData$0", "[\"A\", \"B\"]",
                "configValue", home.resolve("projects").toString(), "configValue$0", "{{fields.project}}-{{fields.choice}}"));
        assertTrue(page.contains("The scan action was saved."), page);
        // Reopening the action must show the second field's saved dropdown type.
        assertTrue(openAction("Project scans").contains("<option value=\"TABLE_DROPDOWN\" selected=\"selected\">"));

        // fieldName1 and fieldName2 are the panel's inputs for the two fields, in the order they
        // were defined.
        String details = scan("Project scans", Map.of("fieldName1", "Apollo", "fieldName2", "B"));
        // Collapsing whitespace lets each label and its input match however the panel page wraps
        // them.
        String screen = details.replaceAll("\\s+", " ");
        assertTrue(screen.contains("Project: <input type=\"text\" name=\"fieldName1\"")
                && screen.contains("Choice: <input type=\"text\" name=\"fieldName2\""), details);
        // Only the file name built from the typed values proves the template was applied.
        awaitFile(home.resolve("projects/Apollo-B.pdf"));
    }

    @Test
    void advancedFieldsNeedTheirOwnIdsAndADropdownItsOptions() throws Exception {
        // Each save below goes to this action, because createFolderAction leaves it open in the
        // admin session.
        createFolderAction("Checked fields", "checked", Map.of());
        Map<String, String> fields = Map.of("advancedFieldId", "project", "advancedFieldId$0", "project",
                "configValue", home.resolve("checked").toString(), "configValue$0", "{{fields.project}}");
        // Both rows use the id project, which must be refused.
        assertTrue(saveAdvanced(fields).contains("<p class=\"error\">Each field needs its own id.</p>"));
        // A dropdown with empty option data must be refused with its own message.
        fields = Map.of("advancedFieldId", "choice", "advancedFieldType", "TABLE_DROPDOWN", "dropdownFieldData", "",
                "configValue", home.resolve("checked").toString(), "configValue$0", "{{fields.choice}}");
        assertTrue(saveAdvanced(fields).contains("<p class=\"error\">The dropdown choice needs at least one option.</p>"));
    }

    @Test
    void viewAsAUserListsTheActionsTheUserIsGiven() throws Exception {
        createFolderAction("Given to dan", "given", Map.of());
        // A second action is applied without going on to add dan, so dan is not given it.
        String page = admin.get("/app?service=direct/1/ScanActionList/$DirectLink");
        Map<String, String> form = form(page, "scanActionForm");
        form.putAll(Map.of("label", "Not for dan", "scanActionType", "1", button(page, "Apply"), "Apply"));
        admin.submit(form);

        // A name that matches nobody gives an error instead of a list.
        assertTrue(viewAs("nobody-at-all").contains("<p class=\"error\">No single user or group matches.</p>"));
        String list = viewAs("dan");
        // The box shows the resolved user, and the list holds only the action given to dan.
        assertTrue(list.contains("value=\"User: dan - Dan D\""), list);
        assertTrue(list.contains(">Given to dan</a>") && !list.contains(">Not for dan</a>"), list);
    }

    @Test
    void userRemovesTheirScanCloudAuthorisation() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // The same key pair the server trusts through the trust store set in startServer.
        KeyStore keys = KeyStore.getInstance(home.resolve("cloud.p12").toFile(), "changeit".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Bound where system.scan.cloud.api-url points. Each request is recorded as method, URI
        // and body.
        HttpsServer cloud = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT + 6), 0);
        cloud.setHttpsConfigurator(new HttpsConfigurator(tls));
        cloud.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The length 2 matches the two bytes of "{}".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        cloud.start();
        api("setConfigValue", "system.scan.cloud.verify-registered-email.experimental", "Y");

        WebSession dan = new WebSession(PORT, true).okOnly();
        dan.logIn("/user", "dan", "Secret123");
        String options = dan.get("/app?service=page/UserOptions");
        dan.submit(form(options, "deleteScanCloudAuth"), "deleteScanCloudAuth", "Remove my cloud storage authorisation");
        // Stopped before the asserts, so the listener is gone even if one fails. Only requests
        // made during the removal are counted.
        cloud.stop(0);
        assertEquals(1, requests.size(), requests.toString());
        // Exactly one call: a DELETE of the auth resource whose body names dan.
        assertTrue(requests.getFirst().startsWith("DELETE /api/v1/auth ") && requests.getFirst().contains("\"dan\""), requests.toString());
    }

    @Test
    void scanDeliveredNoticeTurnedOffStaysOffWhileAFailedDeliveryStillNotifies() throws Exception {
        String notify = admin.get("/app?service=page/OptionsNotify");
        assertTrue(notify.contains("<a href=\"/app?service=page/ScanNotifications\">Scan notifications</a>"));
        String page = admin.get("/app?service=page/ScanNotifications");
        // The checkbox's name is generated by the page, so it is captured from the checked
        // completed-delivery box.
        Matcher completed = Pattern.compile("name=\"([^\"]+)\" checked=\"checked\" id=\"chkscan-delivery-completed\"").matcher(page);
        assertTrue(completed.find(), page);
        Map<String, String> form = form(page, "chkscan-delivery-completed");
        // Browsers leave unchecked boxes out of a submit, so removing the name is the same as
        // unchecking it.
        form.remove(completed.group(1));
        admin.submit(form, button(page, "Apply"), "Apply");
        // After Apply the same box appears without checked, and the config value below is N.
        assertTrue(admin.get("/app?service=page/ScanNotifications").contains("name=\"" + completed.group(1) + "\" id=\"chkscan-delivery-completed\""));
        assertTrue(api("getConfigValue", "notify.scan-delivery-completed.enabled").contains("<value>N</value>"));

        Files.createDirectories(home.resolve("delivered"));
        createFolderAction("Delivered", "delivered", Map.of());
        // A plain file where a directory is expected, so the folder not-a-folder/scans cannot be
        // made and that delivery fails.
        Files.writeString(home.resolve("not-a-folder"), "");
        createFolderAction("Undeliverable", "not-a-folder/scans", Map.of());
        mails.clear();
        scan("Delivered", Map.of());
        // Waiting for the good delivery first gives any delivered notice time to reach the mail
        // server before the check at the end.
        awaitFile(home.resolve("delivered/scan.pdf"));
        scan("Undeliverable", Map.of());
        // Waits until the failure mail arrives; the asserts below then check its recipient and
        // that no delivered notice was sent.
        TestServer.await("the failed delivery mailed",
                () -> mails.stream().anyMatch(mail -> mail.contains("Your scan could not be delivered.")));
        assertTrue(mails.stream().anyMatch(mail -> mail.contains("RCPT TO:<dan@example.com>")
                && mail.contains("Your scan could not be delivered.")), mails.toString());
        assertTrue(mails.stream().noneMatch(mail -> mail.contains("Your scan has been delivered")), mails.toString());
    }

    /** Devices > Scan actions > Create: a folder action saving to the folder under the test's home, with the settings, for dan. */
    private static String createFolderAction(String label, String folder, Map<String, String> settings) throws Exception {
        // The list page's create form. Apply on it saves the action and returns its access screen.
        String page = admin.get("/app?service=direct/1/ScanActionList/$DirectLink");
        Map<String, String> form = form(page, "scanActionForm");
        form.putAll(Map.of("label", label, "scanActionType", "1", "selectedFolderTarget", "TARGET_SPECIFY",
                "FOLDERinputTarget", home.resolve(folder).toString(), button(page, "Apply"), "Apply"));
        // With explicit settings the PDF option is removed, so only the format the settings enable
        // stays on.
        if (!settings.isEmpty()) {
            form.remove("pdfOptionEnabled");
            form.putAll(settings);
        }
        // The page returned here is the access screen, where dan is added to the action.
        String access = admin.submit(form);
        Map<String, String> user = form(access, "inputAddUser");
        user.putAll(Map.of("inputAddUser", "dan", button(access, "Add user"), "Add user"));
        admin.submit(user);
        // Returns the details tab of the new action, which also leaves it open in the admin
        // session.
        return openAction(label);
    }

    /** The scan action of that label, opened from the list on its details tab. */
    private static String openAction(String label) throws Exception {
        // The first link on the list whose text is exactly the label. The label is placed into the
        // pattern as it is.
        Matcher link = Pattern.compile("href=\"([^\"]+)\">" + label + "</a>").matcher(admin.get("/app?service=page/ScanActionList"));
        assertTrue(link.find(), label);
        // Following the link selects the action in the session, so the fixed details-tab URL after
        // it shows this action.
        admin.get(link.group(1));
        return admin.get("/app?service=direct/1/ScanActionDetails/scanActionTabs.$DirectLink&sp=0");
    }

    /** The open action set to the advanced metadata mode with the fields and configuration, applied. */
    private static String saveAdvanced(Map<String, String> fields) throws Exception {
        // Works on whichever action the admin session last opened.
        String page = admin.get("/app?service=direct/1/ScanActionDetails/scanActionTabs.$DirectLink&sp=0");
        // Finds the Advanced radio's value whether or not it is already checked.
        Matcher advanced = Pattern.compile("name=\"scanActionMode\" (?:checked=\"checked\" )?value=\"(\\d+)\"/> Advanced").matcher(page);
        assertTrue(advanced.find(), page);
        Map<String, String> form = form(page, "scanActionForm");
        form.put("scanActionMode", advanced.group(1));
        form.putAll(fields);
        // Returns the page after Apply, with either the saved notice or a validation error.
        return admin.submit(form, button(page, "Apply"), "Apply");
    }

    private static String viewAs(String name) throws Exception {
        String page = admin.get("/app?service=page/ScanActionList");
        Map<String, String> form = form(page, "viewAsData");
        // the page's script empties the hidden field once another name is typed in
        form.putAll(Map.of("viewAsData", name, "viewAsDataHidden", ""));
        // The button is searched from the view-as field onward, so the Go of that form is found
        // and not an earlier one.
        return admin.submit(form, button(page.substring(page.indexOf("viewAsData")), "Go"), "Go");
    }

    /** dan logs in at the device with his ID number and PIN and scans with the action; the action's details screen. */
    private static String scan(String label, Map<String, String> fields) throws Exception {
        // Cleared so that awaitCall below only sees calls made by this scan.
        calls.clear();
        // The panel path: start page, ID-and-PIN login as 4444 with 1357, account confirmation,
        // then the scanning app.
        sharp3("/device/sharp_osa3/ui/", null);
        sharp3("controller/start.jsp", Map.of("idpin", ""));
        sharp3("controller/loginIdNumber.jsp", Map.of("idNumber", "4444", "pin", "1357"));
        sharp3("controller/accountConfirmation.jsp", Map.of());
        sharp3("controller/home.jsp", Map.of("scanning", ""));
        // Matches the action's button by its label and captures its actionId.
        Pattern button = Pattern.compile("name=\"actionId\" value=\"(\\d+)\">\\s*<img[^>]*>\\s*" + label + "<");
        String list = sharp3("scanApp.jsp", null);
        Matcher action = button.matcher(list);
        // While the label is not on the current page, the "&gt;" link's page number is followed.
        // If there is no such link, the label is missing and the test fails.
        while (!action.find()) { // the next page of actions
            Matcher next = Pattern.compile("name=\"page\" value=\"(\\d+)\">&gt;").matcher(list);
            assertTrue(next.find(), label);
            action = button.matcher(list = sharp3("controller/scanActions.jsp", Map.of("page", next.group(1))));
        }
        // Choosing the action returns its details screen, which is what scan returns.
        String details = sharp3("controller/scanActions.jsp", Map.of("actionId", action.group(1)));
        // Copied because Map.of maps are immutable and submitType must be added.
        Map<String, String> scan = new java.util.HashMap<>(fields);
        scan.put("submitType", "scan");
        sharp3("controller/scanDetails.jsp", scan);
        sharp3("controller/scanProgress.jsp?scan=", null);
        // Waits until the device is sent to the prompt page, which must then report the scan
        // complete.
        awaitCall(calls, "scanPromptForward.jsp");
        assertTrue(sharp3("scanPromptForward.jsp", null).contains("The scan is complete."));
        // Leaves the scan flow through the panel's index page.
        sharp3("controller/index.jsp", Map.of());
        return details;
    }

    /** The device's panel browser, as DeviceEndpointsTest plays it (its server is this test's, see the class's start). */
    private static String sharp3(String path, Map<String, String> form) throws Exception {
        return DeviceEndpointsTest.sharp3(UUID, path, form);
    }

    private static void awaitFile(Path file) throws Exception {
        // Polls through TestServer.await until the file exists.
        TestServer.await(file + " delivered", () -> Files.exists(file));
    }

    /** A mail server on 127.0.0.1 (PORT + 7) that keeps each message it is given, from MAIL FROM to its end. */
    private static void mailServer() throws Exception {
        // Bound to loopback only, with a backlog of 5. The thread below serves one connection at a
        // time.
        ServerSocket server = new ServerSocket(PORT + 7, 5, java.net.InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket client = server.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                     PrintWriter out = new PrintWriter(client.getOutputStream(), true)) {
                    // The SMTP greeting goes first; the client waits for it before sending
                    // commands.
                    out.print("220 localhost\r\n");
                    out.flush();
                    StringBuilder mail = new StringBuilder();
                    boolean data = false;
                    // Reads until the client says QUIT or closes the connection.
                    for (String line = in.readLine(); line != null && !line.equals("QUIT"); line = in.readLine()) {
                        // A lone dot ends the message. Every line since the last message end is
                        // stored, SMTP commands such as RCPT TO included, which is why the test
                        // can look for the recipient.
                        if (data && line.equals(".")) {
                            mails.add(mail.toString());
                            mail.setLength(0);
                            data = false;
                        } else {
                            mail.append(line).append('\n');
                        }
                        // Outside DATA each line gets 250 and DATA gets 354. Inside DATA nothing
                        // is answered until the dot, which clears data and so gets the 250 that
                        // accepts the message.
                        if (!data) {
                            data = line.equals("DATA");
                            out.print(data ? "354 go on\r\n" : "250 ok\r\n");
                            out.flush();
                        }
                    }
                    out.print("221 bye\r\n");
                } catch (Exception e) {
                    // Any I/O error ends the listener thread.
                    return;
                }
            }
        }, "mail-server");
        // A daemon, so the endless accept loop does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
    }

    private static String api(String method, String... args) throws Exception {
        // Authenticates with the admin password set by the setup wizard.
        return TestServer.callApi(PORT, "TestPw123", method, args);
    }
}
