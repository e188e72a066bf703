/*
 * Starts one test server for the whole class and configures it through its API so that bob can log
 * in at a device with ID number 1234 and PIN 9999. It then registers a Toshiba device that talks
 * to a StandInDevice, and waits until the device's scanner port and capabilities are known before
 * any test runs. Each test drives the device pages with the browser client, whose CookieManager
 * keeps the session from the login post to later requests. The get and post helpers put the
 * device's page prefix, held in pages, before every page name. All tests share one server, so the
 * scan action, device and print job that some of them create stay for the rest of the class.
 */
package com.papercut.device.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.xerox.XeroxManager;
import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.server.WebSession;
import biz.brarorex.pcng.service.ApplicationContextBeanProvider;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.UserManager;

import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.ext.device.ExtDeviceFunction;
import com.papercut.server.lang.service.TransactionHelper;

import jp.co.toshibatec.e_studio.StandInDevice;

/** The device web pages of a started server, called as a Toshiba device's panel browser calls them. */
class DeviceWebScreensTest {

    /**
     * The system property deviceWebScreensTest.port overrides the port; without it the server
     * listens on 9550.
     */
    private static final int PORT = Integer.getInteger("deviceWebScreensTest.port", 9550);
    private static final String BASE = "http://localhost:" + PORT;

    /**
     * Static, so the BeforeAll method can use it; JUnit then makes one folder for the whole class,
     * and the server's home stays there for every test.
     */
    @TempDir
    static Path home;

    /**
     * Target folder of the scan-to-folder action; the scan test polls it for a delivered PDF.
     */
    @TempDir
    static Path scans;

    private static StandInDevice device;
    /**
     * Prefix of the created device's pages, /device-web/toshiba/ followed by the device id and a
     * slash. It is set once the device exists.
     */
    private static String pages;

    /**
     * Under JUnit's default per-method lifecycle, each test gets a new instance and so an empty
     * cookie store. A login made in one test therefore does not carry into another.
     */
    private final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    @BeforeAll
    static void startServerWithADevice() throws Exception {
        TestServer.start(home, PORT);
        api("setConfigValue", "system.setup-completed", "Y");
        // as the setup wizard's last step does with device integration on
        ApplicationContextBeanProvider.getBean(LicenseManager.class).setModuleEnabled(ApplicationModuleEnum.PRINT, true);
        api("setConfigValue", "ext-device.integration-enabled", "Y");
        // The login tests depend on these two settings: they post a typed ID number together with
        // a PIN, and a wrong PIN must be refused.
        api("setConfigValue", "ext-device.auth.allow-id-with-keypad", "Y");
        api("setConfigValue", "ext-device.card-pin.enabled", "Y");
        api("addNewUser", "bob");
        // The card number is also the ID number the tests post as id-number=1234.
        api("setUserProperty", "bob", "card-number", "1234");
        api("setUserProperty", "bob", "card-pin", "9999");

        // as the admin page Create device does: the device with its administrator login, then its
        // handler starts and registers the device
        device = StandInDevice.start(0, "admin", "123456");
        Printer created = ApplicationContextBeanProvider.getBean(TransactionHelper.class).runInTransaction(() -> {
            Printer p = ApplicationContextBeanProvider.getBean(ExtDeviceIntegrationAPI.class)
                    .createDeviceFromWebInterface("lobby-mfd", "127.0.0.1", "Lobby", "EXT_TOSHIBA_V3",
                            Set.of(ExtDeviceFunction.COPIER, ExtDeviceFunction.SCANNER));
            p.getAttributes().setString("ext-device.admin.username", "admin");
            p.getAttributes().setString("ext-device.admin.password", "123456");
            return p;
        });
        pages = "/device-web/toshiba/" + created.getId() + "/";
        setDevice("ext-device.toshiba.port-num", String.valueOf(device.getPort()));
        setDevice("ext-device.integrated-scanning.enabled", "Y");
        ApplicationContextBeanProvider.getBean(ExtDeviceManager.class).initialiseDevice(created);
        // The deadline is 120 seconds in nanoseconds. If it passes, the loop just ends and the
        // tests run anyway.
        long end = System.nanoTime() + 120_000_000_000L;
        // registered: the scanner's port and capabilities are known
        ToshibaDeviceManager manager = ApplicationContextBeanProvider.getBean(ToshibaDeviceManager.class);
        ExtDeviceAPI devices = ApplicationContextBeanProvider.getBean(ExtDeviceAPI.class);
        // Polls every 500 ms until all three are present: the scanner service port, the
        // capabilities and the integrated-scanning flag.
        while ((manager.getScannerServicePort(created.getId()) == null || devices.getDeviceCapabilities(created.getId()) == null
                || !devices.isIntegratedScanningEnabled(created.getId())) && System.nanoTime() < end) {
            Thread.sleep(500);
        }
    }

    @AfterAll
    static void stopDevice() throws Exception {
        device.stop();
    }

    @Test
    void userLogsInWithIdAndPinAndTheDeviceUnlocks() throws Exception {
        // A wrong PIN (1111 instead of 9999) redirects back to the login page. Only the path of
        // the Location header is compared, so the host part does not matter.
        HttpResponse<String> refused = post("login", "id-number=1234&pin=1111");
        assertEquals(pages + "login", URI.create(refused.headers().firstValue("Location").orElseThrow()).getPath());
        // The failure text appears on the following GET, made with the same cookies.
        assertTrue(get("login").body().contains("Login failed."));

        // With the right PIN, the redirect carries a login token to the unlock page.
        String next = post("login", "id-number=1234&pin=9999").headers().firstValue("Location").orElseThrow();
        assertTrue(next.contains("/unlock?login-token="), next);
        // Cutting the Location up to and including the pages prefix leaves a name such as
        // unlock?login-token=..., which get puts after the prefix again.
        HttpResponse<String> unlocked = get(next.substring(next.indexOf(pages) + pages.length()));
        assertTrue(unlocked.body().contains("The device is unlocked."), unlocked.body());
        assertEquals("native:Copy", device.getPanelPage());
    }

    @Test
    void scanFromThePanelIsDeliveredToTheActionsFolder() throws Exception {
        TransactionHelper transactions = ApplicationContextBeanProvider.getBean(TransactionHelper.class);
        long actionId = transactions.runInTransaction(() -> {
            // A folder action writing into the scans folder; bob is added to it, and the test
            // expects it in his scan list.
            ScanAction action = new ScanAction("Scan to folder", scans.toString(), ScanActionTypeEnum.FOLDER);
            action.addUser(ApplicationContextBeanProvider.getBean(UserManager.class).getUser("bob"));
            ApplicationContextBeanProvider.getBean(ScanActionManager.class).saveScanAction(action);
            return action.getId();
        });
        // Each test logs in again, because its client starts without cookies; following the unlock
        // link completes the login.
        String next = post("login", "id-number=1234&pin=9999").headers().firstValue("Location").orElseThrow();
        assertTrue(get(next.substring(next.indexOf(pages) + pages.length())).statusCode() == 200);
        assertTrue(get("scan-list").body().contains("Scan to folder"));
        assertTrue(get("scan-action?action-id=" + actionId).body().contains("Scan to folder"));

        // An empty form starts the scan. The server answers with a 302 redirect to
        // scan-in-progress, not with the page itself.
        HttpResponse<String> started = post("scan-start", "");
        assertEquals(302, started.statusCode(), started.body());
        assertTrue(started.headers().firstValue("Location").orElseThrow().endsWith("scan-in-progress"),
                started.headers().toString());
        // One 60-second deadline covers both the wait for the panel and the later wait for the
        // file.
        long end = System.nanoTime() + 60_000_000_000L;
        // String.valueOf turns a null panel page into the text "null", so the loop keeps waiting
        // instead of failing before the device has moved.
        while (!String.valueOf(device.getPanelPage()).endsWith("/scan-send") && System.nanoTime() < end) {
            Thread.sleep(200);
        }
        // Checked again after the loop, because the loop also ends when the deadline passes.
        assertTrue(device.getPanelPage().endsWith(pages + "scan-send"), device.getPanelPage());
        assertTrue(get("scan-send").body().contains("Send the scan?"));
        // Posting scan-finish confirms the send; the completion page is then read with its own
        // GET.
        post("scan-finish", "");
        assertTrue(get("scan-complete").body().contains("The scan was sent."));

        // The file may arrive after the completion page, so the folder is listed every 500 ms
        // until a .pdf appears or the shared deadline passes.
        while (System.nanoTime() < end) {
            // try-with-resources closes each directory listing before the next poll.
            try (Stream<Path> files = Files.list(scans)) {
                if (files.anyMatch(file -> file.toString().endsWith(".pdf"))) {
                    return;
                }
            }
            Thread.sleep(500);
        }
        throw new AssertionError("no scan delivered to " + scans);
    }

    @Test
    void scanSettingsPageKeepsAChosenSetting() throws Exception {
        // Only the session cookie from the login is needed here; the unlock redirect is not
        // followed.
        post("login", "id-number=1234&pin=9999");
        HttpResponse<String> settings = get("scan-settings");
        assertEquals(200, settings.statusCode(), settings.body());
        // 600 must be offered but not yet selected, so the later check shows that the post changed
        // it.
        assertTrue(settings.body().contains("<option value=\"600\">600</option>"), settings.body());
        post("scan-settings", "dpi=600");
        assertTrue(get("scan-settings").body().contains("<option value=\"600\" selected=\"selected\">"));
    }

    @Test
    void refusedRequestsShowTheirReason() throws Exception {
        // Without a login, account-select redirects to the login page.
        assertTrue(get("account-select").headers().firstValue("Location").orElseThrow().endsWith("login"));
        post("login", "id-number=1234&pin=9999");
        HttpResponse<String> release = get("print-release");
        assertEquals(200, release.statusCode());
        // The device has only the COPIER and SCANNER functions. Print release still answers 200,
        // with the reason in the page body.
        assertTrue(release.body().contains("Print release is not enabled on this device."), release.body());
    }

    @Test
    void panelPagesOpenFromTheDevicesUrls() throws Exception {
        // This client follows redirects and keeps its own cookies, apart from the browser client.
        HttpClient panel = HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        // Each pair is an entry path on the server root, outside the pages prefix, and a title
        // that the final page must contain.
        for (String[] page : new String[][] {{"/device/toshiba/", "<title>Home</title>"},
                {"/app?service=page/ToshibaRelease", "<title>Release jobs</title>"},
                {"/app?service=page/ToshibaAccountSelect", "<title>Select account</title>"},
                {"/app?service=page/ToshibaAssociateCard", "<title>Associate card</title>"},
                {"/device/xerox/release/", "<title>Release jobs</title>"},
                {"/app?service=page/XeroxReleaseSingleJob", "<title>Release job</title>"}}) {
            HttpResponse<String> answer = panel.send(HttpRequest.newBuilder(URI.create(BASE + page[0])).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, answer.statusCode(), page[0]);
            assertTrue(answer.body().contains(page[1]), answer.body());
        }
    }

    @Test
    void xeroxReleaseOpensTheChosenJobOfADeviceBehindATrustedProxy() throws Exception {
        // a releasing copier that bob has logged in at, whose browser reaches the server through a proxy
        StandInDevice releaser = StandInDevice.start(0, "admin", "123456");
        try {
            Printer copier = ApplicationContextBeanProvider.getBean(TransactionHelper.class).runInTransaction(() -> {
                Printer p = ApplicationContextBeanProvider.getBean(ExtDeviceIntegrationAPI.class)
                        .createDeviceFromWebInterface("release-mfd", "127.0.0.1", "Lobby", "EXT_TOSHIBA_V3",
                                Set.of(ExtDeviceFunction.COPIER, ExtDeviceFunction.RELEASE));
                p.getAttributes().setString("ext-device.admin.username", "admin");
                p.getAttributes().setString("ext-device.admin.password", "123456");
                // Here the port is set as an attribute inside the creating transaction, not
                // through the API after creation as in setup.
                p.getAttributes().setString("ext-device.toshiba.port-num", String.valueOf(releaser.getPort()));
                return p;
            });
            ApplicationContextBeanProvider.getBean(ExtDeviceManager.class).initialiseDevice(copier);
            api("setConfigValue", "auth.trusted-proxy-addresses", "127.0.0.1");
            TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", "hold-q", "lobby");
            api("setPrinterProperty", "srv1", "hold-q", "advanced-config.release-station.mode", "STANDARD");
            // The answer for bob's report.pdf on queue hold-q of srv1 must start with HOLD, so the
            // job waits in the release list.
            assertTrue(String.valueOf(TestServer.rpc(PORT, "printprovider.processPrintJob", new Date(), "srv1", "hold-q", "ws1",
                    "x-job", "PCL", "report.pdf", "bob", 3, 1, true, false, "A4", 210, 297, 100, false, 0)).startsWith("HOLD"));
            ApplicationContextBeanProvider.getBean(XeroxManager.class).registerDeviceLogin(copier.getId(), "10.9.8.7", "bob");

            WebSession panel = new WebSession(PORT, true);
            String list = panel.send(HttpRequest.newBuilder(URI.create(BASE + "/device/xerox/release/"))
                    .header("X-Forwarded-For", "10.9.8.7")).body();
            Map<String, String> form = WebSession.form(list, "report.pdf");
            form.put(WebSession.button(list, "Select"), "Select");
            String job = panel.post(form, "X-Forwarded-For", "10.9.8.7").body();
            // The page reached through Select must have the Release job title and name the chosen
            // file.
            assertTrue(job.contains("<title>Release job</title>") && job.contains("report.pdf"), job);
        } finally {
            releaser.stop();
        }
    }

    /**
     * page may carry a query string; it is appended to the prefix as given.
     */
    private HttpResponse<String> get(String page) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(BASE + pages + page)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Sends the form string as it is, so values must already be URL-encoded; an empty string posts
     * an empty body.
     */
    private HttpResponse<String> post(String page, String form) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(BASE + pages + page))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Server API call with the fixed test password; setup and setDevice use it.
     */
    private static String api(String method, String... args) throws Exception {
        return TestServer.callApi(PORT, "TestPw123", method, args);
    }

    private static void setDevice(String attribute, String value) throws Exception {
        // Device attributes go under advanced-config. The reply must contain <boolean>1</boolean>,
        // and a failed assertion shows the whole reply.
        String answer = api("setPrinterProperty", "device", "lobby-mfd", "advanced-config." + attribute, value);
        assertTrue(answer.contains("<boolean>1</boolean>"), answer);
    }
}
