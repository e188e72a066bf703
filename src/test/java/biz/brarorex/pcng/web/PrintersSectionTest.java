/*
 * Drives a server started once for the class through its admin web pages and RPC calls to check
 * the Printers section: refund requests, resetting counts, releasing a held job onto a shared
 * account, the printer charts and the list filters. The static setup starts the server on PORT
 * under a temporary home, completes the setup wizard and creates three internal users. Each test
 * then registers its own uniquely named queues, so its assertions can pick out its own rows on the
 * shared server. Pages are handled as HTML strings and navigated with the regex helpers link,
 * rowOf, rowLink and checkbox, while printJob, registerPrinter, api and balance call the server
 * directly.
 */
package biz.brarorex.pcng.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static biz.brarorex.pcng.server.WebSession.button;
import static biz.brarorex.pcng.server.WebSession.form;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.server.WebSession;

/** The Printers section's refund requests, reset of all counts, charts, list filters and admin release on a started server. */
class PrintersSectionTest {

    /**
     * Read from the system property printersSectionTest.port, falling back to 9810 when it is
     * unset.
     */
    private static final int PORT = Integer.getInteger("printersSectionTest.port", 9810);
    /**
     * One day in milliseconds (86,400,000); the long literal makes daysAgo * DAY a long product,
     * so larger day counts cannot overflow int.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @TempDir
    static Path home;

    /**
     * JUnit creates a new instance for each test method by default, so each test gets a fresh
     * session and must log in itself, as logInAsAdmin does.
     */
    private final WebSession web = new WebSession(PORT, true).okOnly();

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start(home, PORT);
        TestServer.callApi(PORT, "TestPw123", "getConfigValue", "system.setup-completed"); // waits for the server
        // Completes the setup wizard with the admin password that every later API call and
        // logInAsAdmin pass.
        new WebSession(PORT, true).okOnly().runSetupWizard("inputPassword", "TestPw123", "inputPasswordVerify", "TestPw123",
                "orgTypeGroup", "1");
        // Internal users and refund requests are switched on here, ahead of the calls and pages
        // below that use them.
        api("setConfigValue", "internal-users.enable", "Y");
        api("setConfigValue", "user.refund-requests.enable", "Y");
        for (String user : new String[] {"alice", "bob", "carol"}) {
            // Each user gets the password Pw-<name>1, for example Pw-alice1, which the user logins
            // below rely on.
            api("addNewInternalUser", user, "Pw-" + user + "1", user, user + "@example.com", "", "");
        }
    }

    @Test
    void refundRequestsOfAUserAreApprovedRejectedOrOpenedForAnotherAmount() throws Exception {
        // At 0.5 per page, the 2-page refund-1.pdf costs 1.0 and the 4-page refund-2.pdf costs
        // 2.0; the balance of 10.0 covers both.
        registerPrinter("refund-q", 0.5);
        TestServer.rpc(PORT, "api.adjustUserAccountBalance", "TestPw123", "alice", 10.0, "");
        printJob("refund-q", "alice", "refund-1.pdf", 2, 0);
        printJob("refund-q", "alice", "refund-2.pdf", 4, 0);
        WebSession alice = new WebSession(PORT, true).okOnly();
        alice.logIn("/user", "alice", "Pw-alice1");
        // Two passes through alice's print log, each following the first Request refund link and
        // sending its form; the admin list below expects both jobs to have a pending request
        // afterwards.
        for (int i = 0; i < 2; i++) {
            String request = alice.get(link(alice.get("/app?service=page/UserPrintLogs"), "Request refund"));
            alice.submit(form(request, "refundForm"), "send", "Send");
        }
        // Taken after both jobs are charged, so the later checks measure only what the refunds
        // add.
        double balance = balance("alice");

        logInAsAdmin();
        String list = web.get(link(web.get("/app?service=page/PrinterList"), "Refund requests"));
        assertTrue(list.contains("Pending refund requests: 2") && list.contains("refund-1.pdf") && list.contains("refund-2.pdf"), list);
        // Other opens the refund page for a different amount instead of deciding the request, so
        // the pending count is not checked here.
        assertTrue(web.get(rowLink(list, "refund-2.pdf", "Other")).contains("<!-- Page: PrintLogRefund -->"));

        // The link is kept so it can be followed twice; approving the 2-page job adds 2 × 0.5 =
        // 1.0 to alice's balance.
        String approve = rowLink(list, "refund-1.pdf", "Approve");
        assertTrue(web.get(approve).contains("Pending refund requests: 1"));
        assertEquals(balance + 1.0, balance("alice"), 1e-9);
        // a second approval of the same request (a stale link) gives nothing more
        assertTrue(web.get(approve).contains("Pending refund requests: 1"));
        assertEquals(balance + 1.0, balance("alice"), 1e-9);

        // Rejecting refund-2.pdf empties the queue but leaves the balance at the +1.0 from the
        // approval.
        assertTrue(web.get(rowLink(list, "refund-2.pdf", "Reject")).contains("Pending refund requests: 0"));
        assertEquals(balance + 1.0, balance("alice"), 1e-9);
        String log = web.get("/app?service=page/PrinterLog");
        // rowOf cuts out the <tr> around each file name, so each status is checked in its own
        // job's row and not anywhere on the page.
        assertTrue(rowOf(log, "refund-1.pdf").contains("Refunded") && rowOf(log, "refund-2.pdf").contains("Refund request rejected"), log);
    }

    @Test
    void resetAllCountsOnThePrinterListZeroesThePrintersCounts() throws Exception {
        // A cost of 0.0 means bob needs no credit for the job.
        registerPrinter("count-q", 0.0);
        printJob("count-q", "bob", "count.pdf", 3, 0);
        logInAsAdmin();
        // the printer's counts are brought up to date in the background
        TestServer.await("count-q's pages counted",
                () -> "3".equals(TestServer.rpc(PORT, "api.getPrinterProperty", "TestPw123", "srv1", "count-q", "print-stats.page-count")));
        String list = web.get("/app?service=page/PrinterList");
        // Printer rows are found by the server-qualified name srv1\count-q; the backslash is
        // doubled only in the Java literal.
        assertTrue(rowOf(list, "srv1\\count-q").contains("<td class=\"totalPagesColumnValue\">3</td>"), list);
        // Follows the Reset all counts link and checks the list page that comes back.
        list = web.get(link(list, "Reset all counts"));
        assertTrue(list.contains("The counts of all printers were reset."), list);
        assertTrue(rowOf(list, "srv1\\count-q").contains("<td class=\"totalPagesColumnValue\">0</td>"), list);
    }

    @Test
    void heldJobReleasedByAnAdminOntoASharedAccountIsChargedToItWithTheComment() throws Exception {
        // At 1.0 per page, the 3-page held job costs 3.0, which later shows on dept-a as -3.0.
        registerPrinter("hold-q", 1.0);
        // The STANDARD release-station mode makes the server hold the job, as the HOLD answer
        // below asserts.
        api("setPrinterProperty", "srv1", "hold-q", "advanced-config.release-station.mode", "STANDARD");
        api("addNewSharedAccount", "dept-a");
        api("addSharedAccountAccessUser", "dept-a", "carol");
        // A zero balance leaves bob unable to pay, so the first release attempt must fail.
        TestServer.rpc(PORT, "api.setUserAccountBalance", "TestPw123", "bob", 0.0, "");
        assertTrue(printJob("hold-q", "bob", "held.pdf", 3, 0).startsWith("HOLD"));
        // carol, an administrator who may charge dept-a
        logInAsAdmin();
        String rights = web.get("/app?service=page/AdminRightsList");
        Map<String, String> admin = form(rights, "inputAddUser");
        admin.put("inputAddUser", "carol");
        // Grants admin rights through the Admin rights list; the answer must link carol.
        assertTrue(web.submit(admin, button(rights, "Add user"), "Add user").contains("carol</a>"));
        WebSession carol = new WebSession(PORT, true).okOnly();
        carol.logIn("/app", "carol", "Pw-carol1");

        String page = carol.get(link(carol.get("/app?service=page/PrinterList"), "Jobs pending release"));
        // The first data-event attribute on the pending page is taken as the held job's event id.
        Matcher job = Pattern.compile("data-event=\"([^\"]+)\"").matcher(page);
        assertTrue(job.find(), page);
        Map<String, String> form = form(page, "overrideForm");
        form.put("inputOverrideEventId", job.group(1));
        form.put(button(page, "Print"), "Print");
        // With no account chosen, the release is charged to bob, who has no credit.
        assertTrue(carol.submit(form).contains("The user does not have enough credit to release this job."));

        // Looks up dept-a's numeric option value on the same page; orElseThrow fails the test if
        // the option is missing.
        form.put("inputOverrideAccount", Pattern.compile("<option value=\"(\\d+)\">dept-a<").matcher(page).results().findFirst().orElseThrow().group(1));
        form.put("inputOverrideComment", "paper for the project");
        carol.submit(form);
        // The print provider asks about the same job again and is now told to print it.
        assertEquals("PRINT", printJob("hold-q", "bob", "held.pdf", 3, 0));
        // dept-a pays for 3 pages at 1.0, while bob's balance stays at 0.0.
        assertEquals(-3.0, (Double) TestServer.rpc(PORT, "api.getSharedAccountAccountBalance", "TestPw123", "dept-a"), 1e-9);
        assertEquals(0.0, balance("bob"), 1e-9);
        String log = rowOf(web.get("/app?service=page/PrinterLog"), "held.pdf");
        assertTrue(log.contains("dept-a"), log);
        // The comment entered at release must appear in the log entry's edit form.
        assertTrue(web.get(link(log, "Edit")).contains("paper for the project</textarea>"));
    }

    @Test
    void printerChartsOfTheChosenPrintersAndPeriodFollowTheSelection() throws Exception {
        registerPrinter("chart-a", 0.0);
        registerPrinter("chart-b", 0.0);
        // Today's job goes on chart-a and a job from 3 days ago on chart-b, so both fall inside
        // LAST_7_DAYS.
        printJob("chart-a", "bob", "today.pdf", 5, 0);
        printJob("chart-b", "bob", "earlier.pdf", 7, 3);
        logInAsAdmin();
        String page = web.get(link(web.get("/app?service=page/PrinterList"), "Printer charts"));
        // The chart form is located by its inputHistoryDays field.
        Map<String, String> form = form(page, "inputHistoryDays");
        // Drops every printer tick the page would send by default, so only the two ticked below
        // are submitted.
        form.keySet().removeIf(field -> field.startsWith("inputSelected"));
        form.put(checkbox(page, "srv1\\chart-a"), "on");
        form.put(checkbox(page, "srv1\\chart-b"), "on");
        form.put("inputHistoryDays", "LAST_7_DAYS");
        // the first printer's slice is drawn in the first series colour, the second's in the second
        page = web.submit(form, "$Submit", "Show");
        // With both printers selected, both series colours must appear in the utilization chart.
        assertEquals(List.of(true, true), slices(page));

        // only chart-a now; the ticks stand where the page that answered listed the printers
        form.keySet().removeIf(field -> field.startsWith("inputSelected"));
        form.put(checkbox(page, "srv1\\chart-a"), "on");
        // With only chart-a selected, only the first colour may remain.
        assertEquals(List.of(true, false), slices(web.submit(form, "$Submit", "Show")));
    }

    @Test
    void printerListFiltersByStatusAndCustomFieldUntilCleared() throws Exception {
        registerPrinter("filter-a", 0.0);
        registerPrinter("filter-b", 0.0);
        api("setConfigValue", "printer.custom-fields.enable", "Y");
        api("setConfigValue", "printer.custom-field-name.1", "Building");
        api("setPrinterProperty", "srv1", "filter-a", "custom-field-1", "North");
        // The print provider reports a paper jam for filter-b; the wait below covers the time
        // until it is stored.
        TestServer.rpc(PORT, "printprovider.reportPrinterStatus", "srv1", "filter-b", "PAPER_JAM", 0, true);
        logInAsAdmin();
        String list = web.get("/app?service=page/PrinterList");
        assertTrue(list.contains("Building"), list);
        // The filter form, found by its inputFilterStatus field, is reused for every filter step
        // that follows.
        Map<String, String> form = form(list, "inputFilterStatus");

        // The lower-case fragment nor is expected to match filter-a's North, so the match ignores
        // case and needs only part of the value.
        form.put("inputFilterCustomField", "nor");
        assertEquals(List.of("filter-a"), filtered(web.submit(form)));
        // The custom field filter is emptied so the next submit filters by status alone.
        form.put("inputFilterCustomField", "");
        form.put("inputFilterStatus", "PAPER_JAM");
        // the status is stored in the background
        TestServer.await("filter-b's status stored",
                () -> TestServer.printer("srv1", "filter-b", p -> p.getStatusWithoutUpdate().getName()).equals("PAPER_JAM"));
        List<String> jammed = filtered(web.submit(form));
        assertEquals(List.of("filter-b"), jammed);
        // An unparsable upper last-used date is rejected with a message instead of a filtered
        // list.
        form.put("inputFilterMaxLastUsageDate", "not a date");
        assertTrue(web.submit(form).contains("Invalid date format for Last used to."));
        form.put("inputFilterMaxLastUsageDate", "");
        // Clear filter must list both filter printers again, in this order.
        assertEquals(List.of("filter-a", "filter-b"), filtered(web.submit(form, button(list, "Clear filter"), "Clear filter")));
    }

    @Test
    void printerListLastUsedFromAndToTodayListsAPrinterUsedToday() throws Exception {
        registerPrinter("used-today", 0.0);
        printJob("used-today", "bob", "today.pdf", 1, 0);
        // Polls until the printer's last usage date is set, so the date filter below has something
        // to match.
        TestServer.await("used-today's last use stored",
                () -> TestServer.printer("srv1", "used-today", p -> p.getLastUsageDate() != null));
        logInAsAdmin();
        Map<String, String> form = form(web.get("/app?service=page/PrinterList"), "inputFilterStatus");
        // The filter takes month/day/year; using today as both bounds must still include a job
        // printed earlier today.
        String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
        form.put("inputFilterMinLastUsageDate", today);
        form.put("inputFilterMaxLastUsageDate", today);
        String list = web.submit(form);
        assertTrue(list.contains(">srv1\\used-today<"), list);
    }

    @Test
    void emailPrintingFilterNoListsEveryPrinterWithoutAnAddress() throws Exception {
        registerPrinter("mail-yes", 0.0);
        registerPrinter("mail-never", 0.0);
        api("setConfigValue", "email-printing.enabled", "Y");
        logInAsAdmin();
        // Opens mail-yes's details page from its link in the printer list.
        String details = web.get(link(web.get("/app?service=page/PrinterList"), "srv1\\mail-yes"));
        // The summary form is found by its email field.
        Map<String, String> summary = form(details, "name=\"email\"");
        summary.put("email", "print@example.com");
        web.submit(summary, button(details, "Apply"), "Apply");
        // Reloads the list to get a fresh filter form that includes the e-mail printing filter.
        Map<String, String> form = form(web.get("/app?service=page/PrinterList"), "inputFilterEmailPrinting");
        form.put("inputFilterEmailPrinting", "1"); // Yes
        String yes = web.submit(form);
        assertTrue(yes.contains(">srv1\\mail-yes<") && !yes.contains(">srv1\\mail-never<"), yes);
        form.put("inputFilterEmailPrinting", "2"); // No: also the printer that never had an address
        String no = web.submit(form);
        assertTrue(no.contains(">srv1\\mail-never<") && !no.contains(">srv1\\mail-yes<"), no);
    }

    /** The printers filter-* the list shows. */
    private static List<String> filtered(String list) {
        // \w takes a single character, so filter-a and filter-b are captured in page order and
        // other printers are ignored.
        return Pattern.compile(">srv1\\\\(filter-\\w)<").matcher(list).results().map(m -> m.group(1)).toList();
    }

    /** Whether the utilization chart of the page has a slice of the first and of the second series colour. */
    private List<Boolean> slices(String page) throws Exception {
        // Both flags start false and are only ever set to true, so one matching pixel in any chart
        // is enough.
        List<Boolean> found = new ArrayList<>(List.of(false, false));
        // Every chart image on the page is fetched; &amp; entities in the src are turned back into
        // & before the URI is built.
        for (String src : Pattern.compile("src=\"([^\"]*service=chart[^\"]*)\"").matcher(page).results().map(m -> m.group(1)).toList()) {
            HttpResponse<byte[]> image = web.client.send(HttpRequest.newBuilder(URI.create(web.base + src.replace("&amp;", "&"))).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            // Each image must come back as PNG before ImageIO decodes it.
            assertEquals("image/png", image.headers().firstValue("Content-Type").orElse(""), src);
            BufferedImage png = ImageIO.read(new ByteArrayInputStream(image.body()));
            // Only utilization charts are scanned; for other charts the loop condition is false
            // from the start.
            for (int x = 0; src.contains("utilizationChart") && x < png.getWidth(); x++) {
                for (int y = 0; y < png.getHeight(); y++) {
                    // Alpha is masked off so only the RGB value is compared.
                    int rgb = png.getRGB(x, y) & 0xFFFFFF;
                    found.set(0, found.get(0) || rgb == 0xFF5555);
                    found.set(1, found.get(1) || rgb == 0x5555FF);
                }
            }
        }
        return found;
    }

    /** The name of the check box labelled with the text. */
    private static String checkbox(String html, String label) {
        // The check box name must come right before "/> " and the label text, as the page renders
        // them.
        Matcher box = Pattern.compile("name=\"([^\"]+)\"[^>]*/> " + Pattern.quote(label) + "<").matcher(html);
        assertTrue(box.find(), label);
        return box.group(1);
    }

    /** The table row holding the text. */
    private static String rowOf(String html, String text) {
        int at = html.indexOf(text);
        // Returns the text from the enclosing <tr up to just before </tr>, or an empty string when
        // the text is absent; only its first occurrence counts.
        return at < 0 ? "" : html.substring(html.lastIndexOf("<tr", at), html.indexOf("</tr>", at));
    }

    /**
     * Searches for the labelled link only inside the row of the text, so links with the same label
     * in other rows are not taken.
     */
    private static String rowLink(String html, String text, String label) {
        return link(rowOf(html, text), label);
    }

    /** The address of the first link with the label. */
    private static String link(String html, String label) {
        // The label must sit directly between the tag's > and the next <, so it has to be the
        // whole link text.
        Matcher link = Pattern.compile("href=\"([^\"]*)\"[^>]*>" + Pattern.quote(label) + "<").matcher(html);
        assertTrue(link.find(), label + " in " + html);
        return link.group(1);
    }

    private void logInAsAdmin() throws Exception {
        // A successful admin login lands on the Dashboard page.
        assertTrue(web.logIn("/app", "admin", "TestPw123").body().contains("<!-- Page: Dashboard -->"));
    }

    private static void api(String method, String... args) throws Exception {
        String answer = TestServer.callApi(PORT, "TestPw123", method, args);
        // XML-RPC encodes true as <boolean>1</boolean>; any other answer fails the test and shows
        // the answer.
        assertTrue(answer.contains("<boolean>1</boolean>"), answer);
    }

    private static double balance(String user) throws Exception {
        return (Double) TestServer.rpc(PORT, "api.getUserAccountBalance", "TestPw123", user, "");
    }

    private static void registerPrinter(String queue, double cost) throws Exception {
        // Registers the queue on srv1, then gives it the simple cost.
        TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", queue, "lobby");
        TestServer.rpc(PORT, "api.setPrinterCostSimple", "TestPw123", "srv1", queue, cost);
    }

    /** The print provider's job of the user, printed the given number of days ago; the server's answer. */
    private static String printJob(String printer, String user, String document, int pages, int daysAgo) throws Exception {
        // The job time is daysAgo whole days before now; the server's answer, such as PRINT or one
        // starting with HOLD, is returned unchanged.
        return (String) TestServer.rpc(PORT, "printprovider.processPrintJob", new Date(System.currentTimeMillis() - daysAgo * DAY),
                "srv1", printer, "ws1", document, "PCL", document, user, pages, 1, true, false, "A4", 210, 297, 100, false, 0);
    }
}
