package biz.brarorex.pcng.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static biz.brarorex.pcng.server.WebSession.button;
import static biz.brarorex.pcng.server.WebSession.fields;
import static biz.brarorex.pcng.server.WebSession.form;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.snmp4j.Snmp;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.server.WebSession;
import biz.brarorex.pcng.service.ApplicationContextBeanProvider;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.snmp.SNMPToolTest;

import jp.co.toshibatec.e_studio.StandInDevice;

/** The Summary, Advanced and link jobs of the printer and device details page (PrinterDetails) of a started server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PrinterDetailsSettingsTest {

    /**
     * Read from a system property with 9800 as the default; PORT + 5 and PORT + 6 are used by the
     * device tests.
     */
    private static final int PORT = Integer.getInteger("printerDetailsSettingsTest.port", 9800);
    /** The printer's address for its toner levels: SNMP on UDP 161 there (another loopback address if 161 is taken). */
    private static final String SNMP_HOST = System.getProperty("printerDetailsSettingsTest.snmp-host", "127.0.0.1");

    @TempDir
    static Path home;

    /**
     * A new session per test method, so each test logs in again.
     */
    private final WebSession web = new WebSession(PORT, true).okOnly();

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start(home, PORT);
        TestServer.callApi(PORT, "TestPw123", "getConfigValue", "system.setup-completed");
        new WebSession(PORT, true).okOnly().runSetupWizard("inputPassword", "TestPw123", "inputPasswordVerify", "TestPw123",
                "orgTypeGroup", "1");
        TestServer.callApi(PORT, "TestPw123", "addNewUser", "bob");
        // Device integration must be on for the device tests to create and run devices.
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "ext-device.integration-enabled", "Y");
    }

    @Test
    void holdReleaseTurnedOnHoldsBobsNextJobForRelease() throws Exception {
        String page = openPrinter("hold-q");
        Map<String, String> form = summary(page, "OK");
        // Turns on release station hold in standard mode, then saves with OK.
        form.putAll(Map.of("inputReleaseStationEnabled", "on", "inputReleaseStationMode", "STANDARD"));
        assertTrue(web.submit(form).contains("The settings have been saved."));
        // The job answer starts with HOLD once the queue holds jobs for release.
        assertTrue(printJob("hold-q", "held.pdf").startsWith("HOLD"));
        assertTrue(web.get("/app?service=page/PrinterRelease").contains("held.pdf"));
    }

    @Test
    void virtualQueueRedirectsToTheQueueTicked() throws Exception {
        // Registered first so that target-q is offered as a tick box on the virtual queue's page.
        registerPrinter("target-q", "");
        Map<String, String> form = summary(openPrinter("virtual-q"), "Apply");
        form.put("inputQueueType", "VIRTUAL");
        String page = web.submit(form);
        // Saving a virtual queue with no target ticked is refused with this message.
        assertTrue(page.contains("Select at least one queue to forward jobs to."));
        form = summary(page, "Apply"); // the queue type chosen is kept
        // The label reads srv1\target-q; the quadruple backslash in Java source becomes one
        // escaped backslash in the regex.
        Matcher target = Pattern.compile("name=\"([^\"]+)\"/> srv1\\\\target-q<").matcher(page);
        assertTrue(target.find());
        form.put(target.group(1), "on");
        assertTrue(web.submit(form).contains("The settings have been saved."));
        // The job answer names the queue it was forwarded to.
        assertTrue(printJob("virtual-q", "moved.pdf").contains("printer=target-q;"));
    }

    @Test
    void watermarkColourHardwareCheckChargeRatesAndSnmpv3AreKeptAfterOk() throws Exception {
        Map<String, String> values = Map.of("inputWatermarkEnabled", "on", "watermarkText", "%user%", "inputColorDetectionMode", "GRAYSCALE",
                "inputHardwareCheckEnabled", "on", "inputHardwareCheckAdjustMode", "ADJUST", "inputEnableChargeRates", "on",
                "inputChargeRates", "Urgent:+20%", "inputEnableSnmpv3", "on", "inputSnmpv3Username", "monitor",
                "inputSnmpv3AuthProtocol", "SHA");
        registerPrinter("kept-q", "net://" + SNMP_HOST); // SNMP settings are offered for a printer with a network address
        Map<String, String> form = summary(openPrinter("kept-q"), "OK");
        form.putAll(values);
        // OK saves and returns to the printer list.
        assertTrue(web.submit(form).contains("<!-- Page: PrinterList -->"));
        // The reopened page's field values are the saved ones, and each value set above must come
        // back unchanged; the field name serves as the failure message.
        Map<String, String> saved = fields(openPrinter("kept-q"));
        values.forEach((name, value) -> assertEquals(value, saved.get(name), name));
    }

    @Test
    void mistakesTheSummaryChecksAnswerTheirText() throws Exception {
        // One form is reused: each submit fixes the previous mistake and adds the next one, so the
        // three checks fail in this order.
        Map<String, String> form = summary(openPrinter("wrong-q"), "Apply");
        form.putAll(Map.of("inputWatermarkEnabled", "on", "watermarkText", "%bates% %sig_sha1%"));
        assertTrue(web.submit(form).contains("The watermark may contain only one kind of signature."));
        form.putAll(Map.of("watermarkText", "%user%", "inputWatermarkPositionOverrideX", "left"));
        assertTrue(web.submit(form).contains("Custom position across must be a numeric value."));
        form.putAll(Map.of("inputWatermarkPositionOverrideX", "10", "inputEnableChargeRates", "on", "inputChargeRates", "Urgent"));
        assertTrue(web.submit(form).contains("The cost adjustments are not in a valid format."));
    }

    @Test
    void deniedDocumentPatternWithAnUppercaseClassDeniesTheNameItMatches() throws Exception {
        openPrinter("docname-q");
        // The printer options tab with sp=3 holds the document name filter.
        String tab = web.get("/app?service=direct/1/PrinterDetails/printerOptionsTab.$DirectLink&sp=3");
        Map<String, String> form = form(tab, "docNames");
        // Finds the tick box whose label begins with "Deny documents named" and captures its field
        // name.
        Matcher active = Pattern.compile("name=\"([^\"]+)\"[^>]*> Deny documents named").matcher(tab);
        assertTrue(active.find(), tab);
        // The pattern /\D+/ uses the uppercase class \D, non-digits, which matches all of
        // "report.pdf".
        form.putAll(Map.of(active.group(1), "on", "docNames", "/\\D+/"));
        assertTrue(web.submit(form, button(tab, "Apply"), "Apply").contains("The settings have been saved."));
        // filters apply to restricted users only
        TestServer.callApi(PORT, "TestPw123", "addNewUser", "dora");
        // Marks dora as restricted, since the filter applies only to restricted users.
        TestServer.callApi(PORT, "TestPw123", "setUserProperty", "dora", "restricted", "TRUE");
        // dora has 10.0 of credit for the 3-page job.
        TestServer.rpc(PORT, "api.adjustUserAccountBalance", "TestPw123", "dora", 10.0, "");
        String answer = (String) TestServer.rpc(PORT, "printprovider.processPrintJob", new Date(), "srv1", "docname-q", "ws1", "report.pdf",
                "PCL", "report.pdf", "dora", 3, 1, true, false, "A4", 210, 297, 100, false, 0);
        // CANCEL means the job was refused.
        assertTrue(answer.startsWith("CANCEL"), answer);
    }

    @Test
    void resetCountsSetsThePrintersPagesAndJobsToZero() throws Exception {
        registerPrinter("count-q", "");
        assertEquals("PRINT", printJob("count-q", "counted.pdf"));
        logInAsAdmin();
        // the statistics are written every few seconds
        TestServer.await("count-q's pages counted",
                () -> "3".equals(TestServer.rpc(PORT, "api.getPrinterProperty", "TestPw123", "srv1", "count-q", "print-stats.page-count")));
        assertEquals("3", pagesInList("count-q"));
        String page = openPrinter("count-q");
        // The location changes after the page is loaded, so the reset answer must show the current
        // "upstairs" rather than the page's stale value.
        TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", "count-q", "upstairs"); // changed while the page is open
        String reset = web.get(link(page, "Reset counts"));
        assertTrue(reset.contains("The page and job counts have been reset.") && reset.contains("value=\"upstairs\""), reset);
        // The printer list then shows 0 pages.
        assertEquals("0", pagesInList("count-q"));
    }

    @Test
    void queueLinkedToAParentIsFoundAsItself() throws Exception {
        registerPrinter("parent-q", "");
        registerPrinter("child-q", "");
        // Runs in the server's JVM so that the parent can be set through PrinterManager and saved.
        TestServer.query(() -> {
            PrinterManager printers = ApplicationContextBeanProvider.getBean(PrinterManager.class);
            Printer child = printers.getPrinter("srv1", "child-q");
            child.setParentPrinter(printers.getPrinter("srv1", "parent-q"));
            printers.savePrinter(child);
            return null;
        });
        // A lookup of the child by its own name must return the child, not its parent.
        assertEquals("child-q", TestServer.printer("srv1", "child-q", Printer::getPrinterName));
    }

    @Test
    void alternateIdSavedAgainWithATrailingSpaceIsKept() throws Exception {
        Map<String, String> form = summary(openPrinter("alt-q"), "Apply");
        form.put("inputAlternateId", "alt-7");
        String page = web.submit(form);
        assertTrue(page.contains("The settings have been saved."), page);
        form = summary(page, "Apply");
        // Saving the same ID again with a trailing space must not clash with this printer's own
        // earlier value.
        form.put("inputAlternateId", "alt-7 ");
        page = web.submit(form);
        assertFalse(page.contains("Another printer has this alternate ID."), page);
    }

    @Test
    void deletedPrinterLeavesThePrinterList() throws Exception {
        String list = web.get(link(openPrinter("gone-q"), "Delete this printer"));
        // In Java source "srv1\\gone-q" is srv1\gone-q, the name as the list shows it.
        assertTrue(list.contains("<!-- Page: PrinterList -->") && !list.contains("srv1\\gone-q"), list);
    }

    @Test
    void deviceLogsInWithTheAdministratorPasswordSetAndKeepsItsSettings() throws Exception {
        StandInDevice device = StandInDevice.start(PORT + 5, "admin", "123456");
        try {
            logInAsAdmin();
            web.createDevicePage("Toshiba v3+", "tosh-a", "inputAdminUsername", "admin", "inputAdminPassword", "wrong");
            setDevicePort("tosh-a", device.getPort());
            // Waits until the status reports the failed login.
            assertTrue(waitForStatus("tosh-a", "Authentication failed for admin").contains("Authentication failed for admin"));

            String page = openDevice("tosh-a");
            Map<String, String> values = Map.of("inputAdminPassword", "123456", "inputScanCostPerPage", "0.25",
                    "inputLanguageSelection", "ALLOW_LANGUAGE_SELECTION", "inputLanguage", "on");
            Map<String, String> form = summary(page, "Apply");
            form.putAll(values);
            // Removing inputLanguage leaves language selection on with no language ticked, which
            // is refused.
            form.remove("inputLanguage");
            assertTrue(web.submit(form).contains("Select at least one language."));
            // Puts the language back along with the right password, so the second save passes.
            form.putAll(values);
            assertTrue(web.submit(form).contains("The settings have been saved."));
            // With the right password, the device reaches Started.
            String details = waitForStatus("tosh-a", ">Started<");
            assertTrue(details.contains("Started <br/>"), details);
            Map<String, String> saved = fields(details);
            values.forEach((name, value) -> assertEquals(value, saved.get(name), name));
        } finally {
            device.stop();
        }
    }

    @Test
    void deletedDeviceStopsAndLeavesTheDeviceList() throws Exception {
        logInAsAdmin();
        String page = web.createDevicePage("Toshiba v3+", "tosh-b", "inputAdminUsername", "admin", "inputAdminPassword", "123456");
        setDevicePort("tosh-b", PORT + 6);
        TestServer.await("tosh-b's device thread running", () -> deviceThreadRuns("tosh-b"));
        assertTrue(deviceThreadRuns("tosh-b"));
        String list = web.get(link(page, "Delete this device"));
        assertTrue(list.contains("<!-- Page: DeviceList -->") && !list.contains("tosh-b"), list);
        // Deleting the device must end its thread, not just remove it from the list.
        TestServer.await("tosh-b's device thread ended", () -> !deviceThreadRuns("tosh-b"));
        assertFalse(deviceThreadRuns("tosh-b"));
    }

    @Test
    @Order(1) // before other printers and devices of SNMP addresses queue their reads
    void tonerLevelsAreShownAndUpdatedNow() throws Exception {
        // Binds UDP 161 at SNMP_HOST with a toner level of 40.
        Snmp agent = SNMPToolTest.startAgent(SNMP_HOST + "/161", tonerMib(40));
        try {
            registerPrinter("toner-q", "net://" + SNMP_HOST); // its registration reads the levels
            TestServer.await("toner-q's toner at 40%", () -> tonerLevels("toner-q").contains(40L));
            String page = openPrinter("toner-q");
            assertTrue(page.contains("<td>Black</td>") && page.contains("width: 40%"), page);
        } finally {
            // Closed before the next agent binds the same address and port.
            agent.close();
        }
        // Same address, now reporting 4, so only "Update now" can bring the new value.
        agent = SNMPToolTest.startAgent(SNMP_HOST + "/161", tonerMib(4));
        try {
            assertTrue(web.get(link(openPrinter("toner-q"), "Update now")).contains("The toner levels are being updated."));
            TestServer.await("toner-q's toner at 4%", () -> tonerLevels("toner-q").contains(4L));
            String page = openPrinter("toner-q");
            // The 4% level is shown inside the styled span that the page uses for it.
            assertTrue(page.contains("<span style=\"color: #CC0000;\">4%</span>"), page);
        } finally {
            agent.close();
        }
    }

    /** One black toner at the given level of 100, as the Printer MIB reports it. */
    private static TreeMap<OID, Variable> tonerMib(int level) {
        // Only the level entry changes between calls; the other entries are fixed.
        TreeMap<OID, Variable> mib = new TreeMap<>();
        mib.put(new OID("1.3.6.1.2.1.1.1.0"), new OctetString("Test printer"));
        mib.put(new OID("1.3.6.1.2.1.43.11.1.1.5.1.1"), new Integer32(3));
        mib.put(new OID("1.3.6.1.2.1.43.11.1.1.8.1.1"), new Integer32(100));
        mib.put(new OID("1.3.6.1.2.1.43.11.1.1.9.1.1"), new Integer32(level));
        return mib;
    }

    /** The Summary form as the browser sends it with the given button pressed. */
    private static Map<String, String> summary(String page, String buttonLabel) {
        // Adds the pressed button's field to the form, as a browser would.
        Map<String, String> form = form(page, "inputLocation");
        form.put(button(page, buttonLabel), buttonLabel);
        return form;
    }

    /** Sets the device's port on its Advanced tab (the raw settings): updates the key, or adds it before the device has. */
    private void setDevicePort(String device, int port) throws Exception {
        openDevice(device);
        String tab = web.get("/app?service=direct/1/PrinterDetails/printerOptionsTab.$DirectLink&sp=7");
        Map<String, String> find = form(tab, "attributeEditor.quickFindForm");
        find.put("$TextField", "ext-device.toshiba.port-num");
        String found = web.submit(find, button(tab, "Find"), "Find");
        // The key is known once the find result shows a row for it.
        boolean known = found.contains("port-num</td>");
        Map<String, String> form = form(found, known ? "attributeEditor.editForm" : "attributeEditor.addForm");
        // The text inputs named $TextField…, in form order.
        List<String> inputs = form.keySet().stream().filter(name -> name.startsWith("$TextField")).toList();
        // When the key is known, the first and last inputs may be the same field and both get the
        // port; when it is new, the first takes the key name and the last the port.
        form.put(inputs.get(0), known ? String.valueOf(port) : "ext-device.toshiba.port-num");
        form.put(inputs.get(inputs.size() - 1), String.valueOf(port));
        String label = known ? "Update" : "Add";
        assertTrue(web.submit(form, button(found, label), label).contains(known ? "Successfully updated key value." : "New key added."));
    }

    /** The device's page once the server's status of the device holds the text. */
    private String waitForStatus(String device, String status) throws Exception {
        // Polls the API status text, then opens the device page.
        TestServer.await(device + " " + status, () -> TestServer.callApi(PORT, "TestPw123", "getDeviceStatus", device).contains(status));
        return openDevice(device);
    }

    /** The toner levels (whole percents) the server holds for the printer. */
    private static List<Long> tonerLevels(String printer) {
        // Empty percents are dropped, and fractions become rounded whole percents, e.g. 0.4 gives
        // 40.
        return TestServer.printer("srv1", printer, p -> p.getTonerInfo().getTonerLevels().values().stream()
                .flatMap(level -> level.getPercent().stream()).map(fraction -> Math.round(fraction * 100)).toList());
    }

    private static boolean deviceThreadRuns(String device) {
        // Looks in this JVM for a thread named dev\ followed by the device name.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("dev\\" + device));
    }

    private String openDevice(String device) throws Exception {
        // Opens the device through the list's direct link, sp=l followed by its ID.
        return web.get("/app?service=direct/1/DeviceList/$DirectLink&sp=l" + web.deviceId(device));
    }

    /** Registers the printer (if new) and opens its details from the printer list as the administrator. */
    private String openPrinter(String name) throws Exception {
        registerPrinter(name, "");
        logInAsAdmin();
        // The quadruple backslash matches the single backslash in srv1\name.
        Matcher link = Pattern.compile("href=\"(/app\\?service=direct/1/PrinterList/\\$DirectLink[^\"]*)\"[^>]*>srv1\\\\" + name + "<")
                .matcher(web.get("/app?service=page/PrinterList"));
        assertTrue(link.find());
        return web.get(link.group(1));
    }

    private String pagesInList(String name) throws Exception {
        // (?s) with the lazy .*? takes the first page count after the printer's link.
        Matcher pages = Pattern.compile("(?s)>srv1\\\\" + name + "</a>.*?totalPagesColumnValue\">(\\d+)<")
                .matcher(web.get("/app?service=page/PrinterList"));
        // Gives "" when not found, so assertEquals fails with a value rather than throwing.
        return pages.find() ? pages.group(1) : "";
    }

    private static String link(String page, String text) {
        // Pattern.quote keeps the link text literal.
        Matcher link = Pattern.compile("href=\"([^\"]*)\"[^>]*>" + Pattern.quote(text) + "<").matcher(page);
        assertTrue(link.find(), text);
        return link.group(1);
    }

    private void logInAsAdmin() throws Exception {
        assertTrue(web.logIn("/app", "admin", "TestPw123").body().contains("<!-- Page: Dashboard -->"));
    }

    private static String printJob(String printer, String document) throws Exception {
        // bob prints a 3-page job; the answer is returned as text.
        return (String) TestServer.rpc(PORT, "printprovider.processPrintJob", new Date(), "srv1", printer, "ws1", document, "PCL",
                document, "bob", 3, 1, true, false, "A4", 210, 297, 100, false, 0);
    }

    private static void registerPrinter(String name, String physicalId) throws Exception {
        TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", name, "lobby", physicalId, "");
    }
}
