/*
 * Checks the print log screens of one server that starts once in a temporary home and is shared by
 * every test. startServer turns on scan archiving in the features file, starts the server, runs
 * the setup wizard and adds the users bob and alice. Each test then records jobs through print or
 * a direct RPC call, logs in as the administrator and reads the log through filter and documents.
 * Jobs stay in the shared log across tests, so each test prints to a queue name of its own and
 * filters on it. The date-range test runs first because it counts every row in the log.
 */
package biz.brarorex.pcng.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static biz.brarorex.pcng.server.WebSession.button;
import static biz.brarorex.pcng.server.WebSession.form;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.server.WebSession;
import biz.brarorex.pcng.service.ApplicationContextBeanProvider;

import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import jp.co.toshibatec.e_studio.StandInDevice;

/** The print log's filter, report, hardware check, view and archived scans (Logs › Print Log) of a started server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PrintLogScreensTest {

    private static final int PORT = Integer.getInteger("printLogScreensTest.port", 9820);

    /**
     * Static, so one directory serves the whole class; the server's data, configuration and
     * archived scans live under it.
     */
    @TempDir
    static Path home;

    /**
     * The folder that the scan action saves to.
     */
    @TempDir
    static Path scans;

    /**
     * JUnit makes a new test instance per method, so each test gets a fresh session and has to log
     * in again through logInAsAdmin.
     */
    private final WebSession web = new WebSession(PORT, true).okOnly();

    @BeforeAll
    static void startServer() throws Exception {
        // Scan archiving is a feature switched on in the server's features file.
        Files.writeString(Files.createDirectories(home.resolve("data/conf")).resolve("features.properties"), "SCAN_ARCHIVING=true\n");
        TestServer.start(home, PORT);
        TestServer.callApi(PORT, "TestPw123", "getConfigValue", "system.setup-completed");
        // The password set here is the one that every later API call and administrator login
        // passes.
        new WebSession(PORT, true).okOnly().runSetupWizard("inputPassword", "TestPw123", "inputPasswordVerify", "TestPw123",
                "orgTypeGroup", "1");
        for (String user : new String[] {"bob", "alice"}) {
            // The API answers in XML-RPC form, and a boolean 1 in that answer means the user was
            // added.
            assertTrue(api("addNewUser", user).contains("<boolean>1</boolean>"));
        }
    }

    @Test
    @Order(1)
    void filterByUserAndDateRangeListsOnlyThoseJobsAndClearListsAll() throws Exception {
        // GregorianCalendar months count from zero, so 2 is March and 3 is April: bob prints on 10
        // and 20 March and 2 April, and alice prints on 12 March.
        print("flt-q", "bob", new GregorianCalendar(2025, 2, 10, 9, 0).getTime(), "march-bob.pdf", 1);
        print("flt-q", "bob", new GregorianCalendar(2025, 2, 20, 9, 0).getTime(), "late-march-bob.pdf", 1);
        print("flt-q", "alice", new GregorianCalendar(2025, 2, 12, 9, 0).getTime(), "march-alice.pdf", 1);
        print("flt-q", "bob", new GregorianCalendar(2025, 3, 2, 9, 0).getTime(), "april-bob.pdf", 1);
        logInAsAdmin();

        // Dates go in month/day/year form; with user bob and 1–31 March, only bob's two March jobs
        // pass, while alice's March job and bob's April job drop out.
        String page = filter(Map.of("inputFilterUserName", "bob", "inputFilterMinDate", "03/01/2025", "inputFilterMaxDate", "03/31/2025"));
        // Sorted so that only which rows appear is checked here; the newest-first order has its
        // own test.
        assertEquals(List.of("late-march-bob.pdf", "march-bob.pdf"), documents(page).stream().sorted().toList());
        // the filter stays while the administrator comes back to the log
        assertEquals(2, documents(web.get("/app?service=page/PrinterLog")).size());

        // Built from the filtered page, so the form carries the filter that is set, and the Clear
        // filter button is found by its label.
        Map<String, String> clear = form(page, "printLogs.filterForm");
        clear.put(button(page, "Clear filter"), "Clear filter");
        // Four is the number of jobs this test printed, which holds only while no other test has
        // added jobs, hence @Order(1).
        assertEquals(4, documents(web.submit(clear)).size());
    }

    @Test
    void reportOfTheFilteredJobsHoldsJustThoseRows() throws Exception {
        // Both jobs are dated now on rep-q: 2 pages for bob and 3 for alice, so the filter on user
        // and printer must drop alice's row.
        print("rep-q", "bob", new Date(), "bob-report.pdf", 2);
        print("rep-q", "alice", new Date(), "alice-report.pdf", 3);
        logInAsAdmin();
        String page = filter(Map.of("inputFilterUserName", "bob", "inputFilterPrinterName", "rep-q"));

        // The CSV bytes are read as UTF-8 text before the document names are searched for.
        String csv = new String(report(page, "USER", "CSV"), StandardCharsets.UTF_8);
        assertTrue(csv.contains("bob-report.pdf") && !csv.contains("alice-report.pdf"), csv);
        // PDFBox parses the report bytes; the text stripper gives the page text to search, and
        // try-with-resources closes the document.
        try (PDDocument pdf = Loader.loadPDF(report(page, "USER", "PDF"))) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("bob-report.pdf") && !text.contains("alice-report.pdf"), text);
        }

        // The job log tab of a user's details is limited to the user, its report too.
        Matcher alice = Pattern.compile("href=\"([^\"]*)\"[^>]*>alice<").matcher(web.get("/app?service=page/UserList"));
        assertTrue(alice.find());
        // Opening alice's details page makes her the user that the following tab link works on, so
        // this request must come before the next one.
        web.get(alice.group(1));
        // This userTabs direct link, with sp=3, is the tab fetched here as alice's job log.
        String jobLog = web.get("/app?service=direct/1/UserDetails/userTabs.$DirectLink&sp=3");
        // Grouped by printer this time; the rows still come only from alice's log.
        String aliceCsv = new String(report(jobLog, "PRINTER", "CSV"), StandardCharsets.UTF_8);
        assertTrue(aliceCsv.contains("alice-report.pdf") && !aliceCsv.contains("bob-report.pdf"), aliceCsv);
    }

    @Test
    void jobLogListsTheNewestJobFirst() throws Exception {
        // Dated one minute before the second job, so the log must list later.pdf above
        // earlier.pdf.
        print("order-q", "alice", new Date(System.currentTimeMillis() - 60_000), "earlier.pdf", 1);
        print("order-q", "alice", new Date(), "later.pdf", 1);
        logInAsAdmin();
        // Left unsorted on purpose: the list must come back in this exact order.
        assertEquals(List.of("later.pdf", "earlier.pdf"), documents(filter(Map.of("inputFilterPrinterName", "order-q"))));
    }

    @Test
    void jobWhosePrintSourceIsEmptyIsPrintedAndLogged() throws Exception {
        TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", "source-q", "lobby");
        // processPrintJob4 takes more arguments than processPrintJob; the last is a
        // newline-separated property string whose printsource entry is empty, and the answer PRINT
        // means the job was allowed.
        assertEquals("PRINT", TestServer.rpc(PORT, "printprovider.processPrintJob4", new Date(), "srv1", "source-q", "ws1", "no-source.pdf",
                "PCL", "no-source.pdf", "bob", 1, 1, true, false, "A4", 210, 297, 100, false, 0, "", 0, "", "port=n\nprintsource="));
        logInAsAdmin();
        assertEquals(List.of("no-source.pdf"), documents(filter(Map.of("inputFilterPrinterName", "source-q"))));
    }

    @Test
    void appliedHardwareCheckChargesTheCheckedCostAndItsLinkGoes() throws Exception {
        TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", "hw-q", "lobby");
        // Hardware checking is turned on for the queue before the job, so the later check result
        // is taken for it.
        assertTrue(api("setPrinterProperty", "srv1", "hw-q", "advanced-config.hw-check.enabled", "Y").contains("<boolean>1</boolean>"));
        // With 0.10 a page and 10.0 of credit, bob's 2-page job is charged 0.20.
        TestServer.rpc(PORT, "api.setPrinterCostSimple", "TestPw123", "srv1", "hw-q", 0.10);
        TestServer.rpc(PORT, "api.adjustUserAccountBalance", "TestPw123", "bob", 10.0, "");
        print("hw-q", "bob", new Date(), "hw-check.pdf", 2);
        // The printer counted 5 pages: more than charged, so "only adjust if less" leaves it to the administrator.
        TestServer.rpc(PORT, "printprovider.processPrintJobHardwareCheck", "srv1", "hw-q", "hw-check.pdf", 5, -1, "", "SNMP", "OK", "");
        // Read after the check is reported, so the balance change measured below comes only from
        // applying the check.
        double before = balance("bob");
        logInAsAdmin();

        String page = filter(Map.of("inputFilterPrinterName", "hw-q"));
        // Captures the href of the apply link, whose id is applyhwcheck followed by digits.
        Matcher apply = Pattern.compile("href=\"([^\"]*)\" id=\"applyhwcheck\\d+\" onclick=\"displayHWCheckDialog").matcher(page);
        assertTrue(page.contains("Checked, not adjusted") && apply.find(), page);
        String applied = web.get(apply.group(1));
        // Counted 5 minus charged 2 leaves 3 more pages, and 3 × 0.10 = 0.30; the 1e-9 tolerance
        // covers floating-point rounding.
        assertEquals(before - 0.30, balance("bob"), 1e-9);
        // Once applied, the row's status text changes and the apply link is no longer offered.
        assertTrue(applied.contains("Checked and adjusted") && !applied.contains("applyhwcheck"), applied);
    }

    @Test
    void hardwareCheckOfAJobLoggedWithNoPagesChargesTheCheckedPages() throws Exception {
        TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", "hw0-q", "lobby");
        assertTrue(api("setPrinterProperty", "srv1", "hw0-q", "advanced-config.hw-check.enabled", "Y").contains("<boolean>1</boolean>"));
        TestServer.rpc(PORT, "api.setPrinterCostSimple", "TestPw123", "srv1", "hw0-q", 0.10);
        TestServer.rpc(PORT, "api.adjustUserAccountBalance", "TestPw123", "alice", 10.0, "");
        // Logged with 0 pages, so nothing is charged when the job is printed.
        print("hw0-q", "alice", new Date(), "no-pages.pdf", 0);
        // The printer counted 3 pages for a job logged with none.
        assertTimeoutPreemptively(Duration.ofMinutes(1), () -> TestServer.rpc(PORT, "printprovider.processPrintJobHardwareCheck",
                "srv1", "hw0-q", "no-pages.pdf", 3, -1, "", "SNMP", "OK", ""));
        double before = balance("alice");
        logInAsAdmin();

        String page = filter(Map.of("inputFilterPrinterName", "hw0-q"));
        Matcher apply = Pattern.compile("href=\"([^\"]*)\" id=\"applyhwcheck\\d+\" onclick=\"displayHWCheckDialog").matcher(page);
        assertTrue(page.contains("Checked, not adjusted") && apply.find(), page);
        web.get(apply.group(1));
        // Checked 3 minus logged 0 is 3 pages at 0.10, again 0.30.
        assertEquals(before - 0.30, balance("alice"), 1e-9);
    }

    @Test
    void previewColumnFollowsTheViewChosenWithArchivingOn() throws Exception {
        // The preview column is tested with archiving turned on.
        api("setConfigValue", "archiving.enabled", "Y");
        logInAsAdmin();
        String page = web.get("/app?service=page/PrinterLog");
        Map<String, String> view = form(page, "printLogs.viewForm");
        view.put("inputJobListView", "0"); // details
        // With view 0 chosen, the answer to Change view has no thumbnail column header.
        assertFalse(web.submit(view, button(page, "Change view"), "Change view").contains("thumbnailColumnHeader"));
        view.put("inputJobListView", "1"); // details with previews
        web.submit(view, button(page, "Change view"), "Change view");
        // A fresh load of the log after choosing view 1 shows the column, so the chosen view is
        // kept in the session.
        assertTrue(web.get("/app?service=page/PrinterLog").contains("thumbnailColumnHeader"));
    }

    @Test
    void archivedFilesOfAScanAreDeletedFromThePrintLog() throws Exception {
        // Turns on device integration, keypad ID login, card PIN and scan archiving, which the
        // panel login and the archived scan need.
        for (String setting : new String[] {"ext-device.integration-enabled", "ext-device.auth.allow-id-with-keypad",
                "ext-device.card-pin.enabled", "scan.archiving.enabled"}) {
            api("setConfigValue", setting, "Y");
        }
        // bob's card number and PIN are the values that the panel login posts in scanAtTheDevice.
        api("setUserProperty", "bob", "card-number", "1234");
        api("setUserProperty", "bob", "card-pin", "9999");
        // Its admin user and password match those in the CSV row, and its port is the one set on
        // the device below.
        StandInDevice device = StandInDevice.start(PORT + 3, "admin", "123456");
        try {
            Path devices = home.resolve("devices.csv");
            // created staged; once staged, pointed at the stand-in and deployed
            Files.writeString(devices, "deviceType,deviceName,deviceHostnameOrIp,deviceAdminUser,deviceAdminPass,siteServerName,"
                    + "printQueues,findMeQueues,deploy,groups,location\ntoshiba_v3,tosh1,127.0.0.1,admin,123456,,,,N,,Lobby\n");
            TestServer.rpc(PORT, "api.batchCreateDevices", "TestPw123", devices.toString(), 0);
            // Polls the API until the device's status reads Staged.
            TestServer.await("tosh1 staged", () -> api("getDeviceStatus", "tosh1").contains(">Staged<"));
            api("setPrinterProperty", "device", "tosh1", "advanced-config.ext-device.toshiba.port-num", "" + (PORT + 3));
            api("setPrinterProperty", "device", "tosh1", "advanced-config.ext-device.integrated-scanning.enabled", "Y");
            TestServer.rpc(PORT, "api.deployStagedDevice", "TestPw123", "tosh1");
            logInAsAdmin();
            // Saved through the admin pages, so it needs the login just above.
            String action = saveFolderScanActionForBob();

            scanAtTheDevice(web.deviceId("tosh1"), action, device);
            // The device's job log reports the scan; the server gives it the scan job's UID.
            api("processJob", "user=bob,server=device,printer=tosh1,job-type=scan,total-pages=1,document-name=scan");
            // the scan's archive status is saved in its print log row 30 s after it is sent
            TestServer.await("the scan's print log row archived",
                    () -> TestServer.printLogHas("tosh1", log -> log.getArchiveInfo().isArchived()));
            // Group 1 is the whole delete link, and group 2 is the text after sp=S, which the
            // checks below compare with file names in the scan archive.
            Matcher delete = Pattern.compile("href=\"([^\"]*sp=S([^\"]+))\" onclick=\"return confirm\\('Delete the archived")
                    .matcher(web.get("/app?service=page/PrinterLog"));
            assertTrue(delete.find());
            // Files.walk returns a stream that holds open directories, so it is closed by
            // try-with-resources.
            try (var archived = Files.walk(home.resolve("data/archive-scan"))) {
                assertTrue(archived.anyMatch(file -> file.getFileName().toString().equals(delete.group(2))));
            }
            // Following the link deletes the files, and the answering log no longer offers to
            // delete them.
            assertFalse(web.get(delete.group(1)).contains("Delete archived files"));
            try (var archived = Files.walk(home.resolve("data/archive-scan"))) {
                assertTrue(archived.noneMatch(file -> file.getFileName().toString().equals(delete.group(2))));
            }
        } finally {
            device.stop();
        }
    }

    /** A folder scan action given to bob on its Access tab; its name. */
    private String saveFolderScanActionForBob() throws Exception {
        // Opens the form for a new scan action; type 1 with TARGET_SPECIFY saves to the scans
        // directory given in FOLDERinputTarget.
        String page = web.get("/app?service=direct/1/ScanActionList/$DirectLink");
        Map<String, String> form = form(page, "scanActionForm");
        form.putAll(Map.of("label", "To folder", "scanActionType", "1", "selectedFolderTarget", "TARGET_SPECIFY",
                "FOLDERinputTarget", scans.toString()));
        web.submit(form, button(page, "Apply"), "Apply");
        // Opens the Access tab (sp=1) of the action just applied, which this session still has
        // open.
        String access = web.get("/app?service=direct/1/ScanActionDetails/scanActionTabs.$DirectLink&sp=1");
        Map<String, String> user = form(access, "access.userForm");
        user.put("inputAddUser", "bob");
        web.submit(user, button(access, "Add user"), "Add user");
        // The label doubles as the name that scanAtTheDevice looks up in the panel's list.
        return "To folder";
    }

    /** Bob logs in at the device's panel with his ID and PIN, scans with the action and sends the scan. */
    private void scanAtTheDevice(long deviceId, String action, StandInDevice device) throws Exception {
        // A separate session, so the panel's login cookies stay apart from the administrator's
        // session.
        WebSession panel = new WebSession(PORT, true);
        String pages = "/device-web/toshiba/" + deviceId + "/";
        // registered: the server knows the device's scanner and has integrated scanning on for it
        TestServer.await("tosh1 registered",
                () -> ApplicationContextBeanProvider.getBean(ExtDeviceAPI.class).isIntegratedScanningEnabled(deviceId));
        panel.send(HttpRequest.newBuilder(URI.create(panel.base + pages + "login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("id-number=1234&pin=9999")));
        String list = panel.get(pages + "scan-list");
        // Pattern.quote keeps the action name literal; the match yields the numeric action-id of
        // that entry.
        Matcher actionId = Pattern.compile("name=\"action-id\" value=\"(\\d+)\"[^>]*>" + Pattern.quote(action) + "<").matcher(list);
        assertTrue(actionId.find(), list);
        panel.get(pages + "scan-action?action-id=" + actionId.group(1));
        panel.send(HttpRequest.newBuilder(URI.create(panel.base + pages + "scan-start")).POST(HttpRequest.BodyPublishers.noBody()));
        // the server has the scanned page and opens the send screen on the device's panel
        TestServer.await("the scan-send screen on tosh1", () -> String.valueOf(device.getPanelPage()).endsWith(pages + "scan-send"));
        String send = panel.get(pages + "scan-send");
        assertTrue(send.contains("Send the scan?"), send);
        String complete = panel.send(HttpRequest.newBuilder(URI.create(panel.base + pages + "scan-finish"))
                .POST(HttpRequest.BodyPublishers.noBody())).body();
        assertTrue(complete.contains("The scan was sent."), complete);
    }

    /** The print log filtered with the given fields; the page that answers. */
    private String filter(Map<String, String> fields) throws Exception {
        // Starts from a fresh log page each time so that the form's hidden fields are current; the
        // given fields then replace the form's own values.
        Map<String, String> form = form(web.get("/app?service=page/PrinterLog"), "printLogs.filterForm");
        form.putAll(fields);
        return web.submit(form);
    }

    /** The report of the listed rows (their logs, grouped as given) in the format, as the page's report choice makes it. */
    private byte[] report(String page, String group, String format) throws Exception {
        // The report form of the given page, set to a logs report with the given grouping and
        // format.
        Map<String, String> form = form(page, "reportForm");
        form.putAll(Map.of("inputReportType", "LOGS", "inputReportGroup", group, "inputReportFormat", format));
        form.put(button(page, "Generate report"), "Generate report");
        // Posted through the client itself with a byte-array handler, so that a PDF answer arrives
        // as raw bytes.
        HttpResponse<byte[]> answer = web.client.send(web.toApp().header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(WebSession.encode(form))).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, answer.statusCode());
        return answer.body();
    }

    /**
     * Document names in page order.
     */
    private static List<String> documents(String page) {
        // Takes the first run of non-space characters after each name cell opens, so a name
        // containing a space would be cut at the space.
        return Pattern.compile("(?s)<td class=\"documentNameColumnValue\">\\s*(\\S+)").matcher(page).results().map(match -> match.group(1)).collect(Collectors.toList());
    }

    private void logInAsAdmin() throws Exception {
        // The login must land on the Dashboard page.
        assertTrue(web.logIn("/app", "admin", "TestPw123").body().contains("<!-- Page: Dashboard -->"));
    }

    private static void print(String printer, String user, Date date, String document, int pages) throws Exception {
        // Registering an existing queue again is allowed, so every call registers its queue first.
        TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", printer, "lobby");
        // The server must answer PRINT, which means the job was allowed and logged.
        assertEquals("PRINT", TestServer.rpc(PORT, "printprovider.processPrintJob", date, "srv1", printer, "ws1", document,
                "PCL", document, user, pages, 1, true, false, "A4", 210, 297, 100, false, 0));
    }

    private static double balance(String user) throws Exception {
        // The API answers with a Double, so it is cast here.
        return (Double) TestServer.rpc(PORT, "api.getUserAccountBalance", "TestPw123", user, "");
    }

    /**
     * Calls the API with the administrator password; the answer is the raw XML text.
     */
    private static String api(String method, String... args) throws Exception {
        return TestServer.callApi(PORT, "TestPw123", method, args);
    }
}
