/*
 * Exercises the report screens of a server started once for the class, through admin pages and RPC
 * calls. It covers period comparison reports, the user list report, scheduled reports, a user's
 * transaction history and its reports, credit added at a value loader device, and the report
 * header logo. Setup completes the wizard, enables device integration and creates users alice, bob
 * and carl and queues q1 to q3, which all tests share, so jobs and transactions build up across
 * tests. Forms are read from page HTML with WebSession.form and submitted back, and the helpers
 * find links, check boxes and rows by regex. comparisonForm stores the fetched parameters page in
 * comparisonPage, which checkboxOf then reads, so it must be called first.
 */
package biz.brarorex.pcng.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static biz.brarorex.pcng.server.WebSession.button;
import static biz.brarorex.pcng.server.WebSession.form;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.server.WebSession;
import biz.brarorex.pcng.service.ApplicationContextBeanProvider;

/** Report parameters, scheduled reports and the transaction history of a started server. */
class ReportScreensTest {

    /**
     * Port from the reportScreensTest.port property, or 9870 when it is unset.
     */
    private static final int PORT = Integer.getInteger("reportScreensTest.port", 9870);

    @TempDir
    static Path home;

    private final WebSession web = new WebSession(PORT, true).okOnly();

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start(home, PORT);
        TestServer.callApi(PORT, "TestPw123", "getConfigValue", "system.setup-completed");
        new WebSession(PORT, true).okOnly().runSetupWizard("inputPassword", "TestPw123", "inputPasswordVerify", "TestPw123",
                "orgTypeGroup", "1");
        // Device integration is enabled up front for the value loader device in the transaction
        // test.
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "ext-device.integration-enabled", "Y");
        for (String user : new String[] {"alice", "bob", "carl"}) {
            assertTrue(TestServer.callApi(PORT, "TestPw123", "addNewUser", user).contains("<boolean>1</boolean>"));
        }
        for (String queue : new String[] {"q1", "q2", "q3"}) {
            // registerPrinter must answer the string SUCCESS for each new queue.
            assertEquals("SUCCESS", TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", queue, "lobby"));
        }
    }

    @Test
    void periodComparisonOfLastWeekWithThisWeekShowsBothPeriodsPages() throws Exception {
        // The Monday of the current week; on a Monday it is today.
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        // Six days before that Monday, at 10:00, is the Tuesday of last week, which falls inside
        // period 1 below.
        Date lastWeek = Date.from(monday.minusDays(6).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant());
        // Last week, alice prints 3 pages and bob 5 on q1; this week, alice prints 7 on q2 and bob
        // 11 on q1.
        print(lastWeek, "q1", "alice", 3);
        print(lastWeek, "q1", "bob", 5);
        print(new Date(), "q2", "alice", 7);
        print(new Date(), "q1", "bob", 11);
        logIn();

        Map<String, String> form = comparisonForm();
        // Period 1 runs from last week's Monday to Sunday and period 2 from this Monday to today;
        // CSV export lets rows be matched as text.
        form.putAll(Map.of("inputPeriod1FromDate", monday.minusDays(7).toString(), "inputPeriod1ToDate", monday.minusDays(1).toString(),
                "inputPeriod2FromDate", monday.toString(), "inputPeriod2ToDate", LocalDate.now().toString(), "inputExportType", "CSV"));
        String report = web.submit(form, "runButton", "Run report");
        assertTrue(report.contains("\nalice,,3,1,") && report.contains("\nbob,,5,1,"), report);
        // In each row the regex reads the last-week values 3,1 (or 5,1), skips one field, then
        // expects 3,7,1 for alice and 5,11,1 for bob.
        assertTrue(report.matches("(?s).*\nalice,,3,1,[^,]*,3,7,1,.*") && report.matches("(?s).*\nbob,,5,1,[^,]*,5,11,1,.*"), report);

        // Only the ticked printer q1: alice's job of this week on q2 is left out.
        form = comparisonForm();
        // checkboxOf reads comparisonPage, which the comparisonForm call just before has set;
        // inputPrinterChoice 1 with the q1 tick limits the report to q1.
        form.putAll(Map.of("inputPeriod1FromDate", monday.minusDays(7).toString(), "inputPeriod1ToDate", monday.minusDays(1).toString(),
                "inputPeriod2FromDate", monday.toString(), "inputPeriod2ToDate", LocalDate.now().toString(), "inputExportType", "CSV",
                "inputPrinterChoice", "1", checkboxOf(comparisonPage, "srv1\\q1"), "on"));
        report = web.submit(form, "runButton", "Run report");
        // alice's this-week figures drop to 0,0 because her job was on q2, while bob's q1 figures
        // stay the same.
        assertTrue(report.matches("(?s).*\nalice,,3,1,[^,]*,3,0,0,.*") && report.matches("(?s).*\nbob,,5,1,[^,]*,5,11,1,.*"), report);

        form.put("inputPeriod2ToDate", "");
        // Leaving one of the period dates empty is refused with a message.
        assertTrue(web.submit(form, "runButton", "Run report").contains("All four period dates must be entered."));
    }

    @Test
    void periodComparisonHeaderAndUserListLastActivityAreShownWhole() throws Exception {
        assertTrue(TestServer.callApi(PORT, "TestPw123", "addNewUser", "dora").contains("<boolean>1</boolean>"));
        print(new Date(), "q3", "dora", 2);
        logIn();
        Map<String, String> form = comparisonForm();
        // Fixed months for both periods, exported as HTML so the header text can be checked.
        form.putAll(Map.of("inputPeriod1FromDate", "2026-01-01", "inputPeriod1ToDate", "2026-01-31",
                "inputPeriod2FromDate", "2026-02-01", "inputPeriod2ToDate", "2026-02-28", "inputExportType", "HTML"));
        String report = web.submit(form, "runButton", "Run report");
        assertTrue(report.contains(">Print Summary by User - Period Comparison<"), report);
        // The report header must spell out both periods in full.
        assertTrue(report.contains("Period 1: Jan 1, 2026 - Jan 31, 2026<br/>Period 2: Feb 1, 2026 - Feb 28, 2026"), report);

        // dora's job reaches her last activity with the server's next statistics update, as it does her page count
        TestServer.await("dora's job counted",
                () -> TestServer.callApi(PORT, "TestPw123", "getUserProperty", "dora", "print-stats.page-count").contains(">2<"));
        // Follows the user list's first report link, exported as HTML.
        String list = web.get(reportLink(web.get("/app?service=page/UserList"), 0, "HTML"));
        // Within dora's row (the tempered dot stops at </tr>), last activity must show a date and
        // a time with seconds and AM or PM; \W accepts whichever non-word separator comes before
        // the marker.
        assertTrue(Pattern.compile("(?s)>dora<(?:(?!</tr>).)*>\\w{3} \\d{1,2}, \\d{4}, \\d{1,2}:\\d{2}:\\d{2}\\W[AP]M</span>")
                .matcher(list).find(), list);
    }

    @Test
    void userListCsvRowsHaveEveryColumnOfItsHeader() throws Exception {
        logIn();
        // The user list report, fetched as CSV.
        String csv = web.get(reportLink(web.get("/app?service=page/UserList"), 0, "CSV"));
        // secondary user names are off: the username alias column stays, empty
        List<String> header = null;
        List<String> alice = null;
        try (CsvListReader reader = new CsvListReader(new StringReader(csv), CsvPreference.STANDARD_PREFERENCE)) {
            // Reads every record; the header is recognised by its Username alias column and
            // alice's row by its first field.
            for (List<String> record; (record = reader.read()) != null; ) {
                if (record.contains("Username alias")) {
                    header = record;
                } else if ("alice".equals(record.get(0))) {
                    alice = record;
                }
            }
        }
        assertTrue(header != null && alice != null, csv);
        // alice's row must have as many fields as the header, empty ones included.
        assertEquals(header.size(), alice.size(), csv);
    }

    @Test
    void scheduleLimitedToSomePrintersListsThem() throws Exception {
        logIn();
        // Schedules the printer summary, limited to q2.
        String page = addSchedule("Print Summary by Printer", "by-printer", "srv1\\q2");
        assertTrue(scheduleRow(page, "Print Summary by Printer").contains("Printers: srv1\\q2<br/>"), page);
        // the texts the page reads: no invalid schedule settings or recipients of a file, the confirmations of Run now and Delete
        assertFalse(page.contains("is not valid") || page.contains("has an invalid recipient"), page);
        assertTrue(page.contains("Delete this scheduled report?") && page.contains("Do you want to continue?"), page);
    }

    @Test
    void scheduleIsEditedCopiedAndItsExampleOpens() throws Exception {
        logIn();
        // Schedules the printer list with no printer limit, written to the file printers.
        String page = addSchedule("Printer List", "printers", null);
        String row = scheduleRow(page, "Printer List");

        page = web.get(link(row, "Edit"));
        Map<String, String> form = form(page, "scheduleForm");
        // The edit form comes prefilled with the schedule's file name.
        assertEquals("printers", form.get("reportFileName"));
        form.put("reportSchedulePeriod", "MONTHLY");
        page = web.submit(form, "save", "Save");
        // Once saved as monthly, the row must show the new period.
        assertTrue(page.contains("The scheduled report has been saved.") && scheduleRow(page, "Printer List").contains(">monthly<"), page);

        page = web.get(link(scheduleRow(page, "Printer List"), "Copy"));
        form = form(page, "scheduleForm");
        // The copy form prefixes the title with Copy of.
        assertEquals("Copy of Printer List", form.get("reportTitle"));
        // The copy gets its own file name.
        form.put("reportFileName", "printers-copy");
        page = web.submit(form, button(page, "Add"), "Add");
        assertTrue(scheduleRow(page, "Copy of Printer List").contains(">monthly<"), page);
        // scheduleRow matches the title cell exactly, so this finds the original, still writing
        // printers.csv, and not the copy.
        assertTrue(scheduleRow(page, "Printer List").contains("printers.csv"), page);

        String example = web.get(link(scheduleRow(page, "Printer List"), "Show example"));
        // The example output of the printer list must contain rows for srv1's q1 and q3.
        assertTrue(example.contains("\nsrv1,q1,") && example.contains("\nsrv1,q3,"), example);
    }

    @Test
    void transactionsAreFilteredClearedAndReported() throws Exception {
        // carl gets adjustments of +5.00 and -1.50, each with a comment, and then a 4-page job on
        // q3 at 0.1 per page.
        TestServer.rpc(PORT, "api.adjustUserAccountBalance", "TestPw123", "carl", 5.0, "refill for trip");
        TestServer.rpc(PORT, "api.adjustUserAccountBalance", "TestPw123", "carl", -1.5, "paper fee");
        TestServer.rpc(PORT, "api.setPrinterCostSimple", "TestPw123", "srv1", "q3", 0.1);
        print(new Date(), "q3", "carl", 4);
        // a top-up in a later minute than the others, for the time of the date filter
        Thread.sleep((61 - LocalDateTime.now().getSecond()) * 1000L);
        // Sleeping 61 minus the current second lands one second into the next minute; at second
        // 45, for example, it waits 16 s. later is that minute's HH:mm, after the three earlier
        // transactions.
        String later = LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        TestServer.rpc(PORT, "api.adjustUserAccountBalance", "TestPw123", "carl", 2.0, "late top-up");
        logIn();
        // The link to carl's details in the user list, kept for reopening after the device credit.
        Matcher user = Pattern.compile("href=\"([^\"]*)\"[^>]*>carl<").matcher(web.get("/app?service=page/UserList"));
        assertTrue(user.find());
        // carl's details page is opened first; the fixed direct link then opens tab sp=2 of that
        // page, where the transactions are checked.
        web.get(user.group(1));
        String page = web.get("/app?service=direct/1/UserDetails/userTabs.$DirectLink&sp=2");
        // The job has no comment, so its type Print job stands in; being capitalised, it sorts
        // first.
        assertEquals(List.of("Print job", "late top-up", "paper fee", "refill for trip"), comments(page));

        Map<String, String> filter = form(page, "accountTransactions.filterForm");
        filter.put("inputFilterTransType", "ADJUST");
        // The ADJUST type leaves only the three manual adjustments.
        assertEquals(List.of("late top-up", "paper fee", "refill for trip"), comments(web.submit(filter, "$Submit", "Apply filter")));
        // Clears the type and filters on comment text; fee matches only paper fee.
        filter.putAll(Map.of("inputFilterTransType", "", "inputFilterCommentText", "fee"));
        assertEquals(List.of("paper fee"), comments(web.submit(filter, "$Submit", "Apply filter")));
        // Starting from today at the later minute, only the late top-up remains.
        filter.putAll(Map.of("inputFilterCommentText", "", "inputFilterMinDate", LocalDate.now().toString(), "inputFilterMinTime", later));
        page = web.submit(filter, "$Submit", "Apply filter");
        assertEquals(List.of("late top-up"), comments(page));

        // the report links run with the filter and the user
        String report = web.get(reportLink(page, 0, "CSV"));
        // The first report must list carl's filtered 2.00 top-up and nothing with fee in it.
        assertTrue(report.contains(",carl,2.00,") && !report.contains("fee"), report);
        // The second report link's CSV must contain ADJUST,2.00,1 for the one filtered adjustment.
        assertTrue(web.get(reportLink(page, 1, "CSV")).contains("ADJUST,2.00,1,"));

        // Clear filter brings back all four rows.
        page = web.submit(form(page, "accountTransactions.filterForm"), "clearFilter", "Clear filter");
        assertEquals(4, comments(page).size());

        // credit added at a value loader links to the device
        assertTrue(web.createDevicePage("VCC Cash Acceptor", "cash1").contains("<!-- Page: DeviceDetails -->"));
        // The id of the new device, which addCreditToUser needs.
        long device = web.deviceId("cash1");
        // as the device's call does, in a transaction of the server
        Boolean added = new TransactionTemplate(ApplicationContextBeanProvider.getBean(PlatformTransactionManager.class)).execute(
                status -> ApplicationContextBeanProvider.getBean(ExtDeviceIntegrationAPI.class).addCreditToUser(device, "carl", 3.0, "coins"));
        // addCreditToUser must return true.
        assertEquals(Boolean.TRUE, added);
        // Reopens carl's details so the transaction tab shows the device credit.
        web.get(user.group(1));
        page = web.get("/app?service=direct/1/UserDetails/userTabs.$DirectLink&sp=2");
        // The description of the new transaction must link to the device's details.
        Matcher atDevice = Pattern.compile("href=\"([^\"]*)\">Transaction at [^<]*cash1</a>").matcher(page);
        assertTrue(atDevice.find(), page);
        assertTrue(web.get(atDevice.group(1)).contains("<!-- Page: DeviceDetails -->"));
    }

    @Test
    void uploadedReportLogoHeadsTheUserListInHtmlAndPdfUntilReset() throws Exception {
        // The custom/web directory under the server home is created before the upload.
        Files.createDirectories(home.resolve("custom/web"));
        logIn();
        ByteArrayOutputStream logo = new ByteArrayOutputStream();
        // A blank 3 × 2 PNG serves as the logo, so the PDF check can recognise it by its width of
        // 3.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", logo);
        // Apply on Options > General with the report logo chosen, posted as the browser does
        String page = web.submitMultipart(web.get("/app?service=page/OptionsGeneral"), Map.of(), "saveSubmit", "Apply",
                "customReportLogoFile", logo.toByteArray());
        // The options page must now show the custom header image.
        assertTrue(page.contains("src=\"/custom/report-header.png?"), page);

        // HTML: the browser loads the logo from the server; PDF: the exporter fetched it, the PDF holds the 3 x 2 image
        String users = web.get("/app?service=page/UserList");
        String html = web.get(reportLink(users, 0, "HTML"));
        assertTrue(html.contains("url('/custom/report-header.png')"), html);
        assertEquals(3, headerImageWidth(reportLink(users, 0, "PDF")));

        // The search for the reset link starts at the logo's file field, so the first reset link
        // after that field is taken.
        Matcher reset = Pattern.compile("href=\"([^\"]*)\">Reset to the default<")
                .matcher(page.substring(page.indexOf("name=\"customReportLogoFile\"")));
        assertTrue(reset.find());
        assertTrue(web.get(reset.group(1)).contains("src=\"/images/report-header3.png?"));
        assertTrue(web.get(reportLink(users, 0, "HTML")).contains("url('/images/report-header3.png')"));
        // After the reset, the header image in the PDF is expected to be 1 pixel wide.
        assertEquals(1, headerImageWidth(reportLink(users, 0, "PDF")));
    }

    /**
     * Set by comparisonForm and read by checkboxOf; it holds the last parameters page fetched.
     */
    private String comparisonPage;

    /** Opens the period comparison of users from the User tab of the reports: the fields of its parameters page. */
    private Map<String, String> comparisonForm() throws Exception {
        // DOTALL and the tempered dot keep the match inside one link whose text contains the
        // report name.
        Matcher link = Pattern.compile("href=\"([^\"]*)\"[^>]*>(?:(?!</a>).)*Print Summary by User - Period Comparison", Pattern.DOTALL)
                .matcher(web.get("/app?service=page/ReportsUser"));
        assertTrue(link.find());
        // Stored so that the printer check boxes of this same page can be found later.
        comparisonPage = web.get(link.group(1));
        return form(comparisonPage, "paramsForm");
    }

    /** Adds a weekly CSV schedule of the report written to the file, limited to the printer if one is given; the page that answers. */
    private String addSchedule(String report, String file, String printer) throws Exception {
        String page = web.get("/app?service=page/ReportSchedule");
        Map<String, String> form = form(page, "scheduleForm");
        // Report option values are numeric, and the report name must be the option's whole text.
        Matcher option = Pattern.compile("<option value=\"(\\d+)\">" + Pattern.quote(report) + "</option>").matcher(page);
        assertTrue(option.find());
        form.put("selectedReport", option.group(1));
        // Submitting the chosen report brings back a schedule form with that report's fields, so
        // the form is read again.
        page = web.submit(form);
        form = form(page, "scheduleForm");
        form.putAll(Map.of("reportSchedulePeriod", "WEEKLY", "reportExportType", "CSV", "reportScheduleDeliveryMethod", "WRITE_TO_FILE",
                "reportFileName", file));
        if (printer != null) {
            // Printer choice 1 with the printer's box ticked restricts the schedule to that
            // printer.
            form.putAll(Map.of("inputPrinterChoice", "1", checkboxOf(page, printer), "on"));
        }
        page = web.submit(form, "add", "Add");
        assertTrue(page.contains("The report has been scheduled."), page);
        return page;
    }

    private void logIn() throws Exception {
        assertTrue(web.logIn("/app", "admin", "TestPw123").body().contains("<!-- Page: Dashboard -->"));
    }

    private static void print(Date date, String queue, String user, int pages) throws Exception {
        // Job names of the form user-pages-queue keep calls apart, and every job must be answered
        // PRINT.
        assertEquals("PRINT", TestServer.rpc(PORT, "printprovider.processPrintJob", date, "srv1", queue, "ws1",
                user + "-" + pages + "-" + queue, "PCL", "report.pdf", user, pages, 1, true, false, "A4", 210, 297, 100, false, 0));
    }

    /** The name of the check box of the printer in the printer list of the page. */
    private static String checkboxOf(String page, String printer) {
        // Needs the exact rendered markup: a checkbox input with the name, then /> and the printer
        // name closed by </label>.
        Matcher box = Pattern.compile("<input type=\"checkbox\" name=\"([^\"]+)\"/> " + Pattern.quote(printer) + "</label>").matcher(page);
        assertTrue(box.find(), printer);
        return box.group(1);
    }

    /** The row of the scheduled reports list with that title. */
    private static String scheduleRow(String page, String title) {
        // Starting at a row's report name cell, the tempered dot stays within one row up to the
        // exact title cell, and the lazy .*? then ends at that row's </tr>.
        Matcher row = Pattern.compile("(?s)<tr>\\s*<td class=\"reportNameColumnValue\">(?:(?!</tr>).)*"
                + "<td class=\"reportTitleColumnValue\">" + Pattern.quote(title) + "</td>.*?</tr>").matcher(page);
        assertTrue(row.find(), title);
        return row.group();
    }

    private static String link(String html, String text) {
        // The text must be the link's whole content, closed by </a>.
        Matcher link = Pattern.compile("href=\"([^\"]*)\"[^>]*>" + Pattern.quote(text) + "</a>").matcher(html);
        assertTrue(link.find(), text);
        return link.group(1);
    }

    /** The n-th report link of the transaction history for the export type. */
    private static String reportLink(String page, int n, String type) {
        Matcher link = Pattern.compile("href=\"([^\"]*ReportLink[^\"]*sp=S" + type + "[^\"]*)\"").matcher(page);
        // Calls find n + 1 times, so n counts from zero; n = 1 takes the second matching link, and
        // too few links fail the test.
        for (int i = 0; i <= n; i++) {
            assertTrue(link.find());
        }
        return link.group(1);
    }

    /** The width in pixels of the image on the first page of the PDF report of the link (the logo of its header). */
    private int headerImageWidth(String link) throws Exception {
        // Fetched through the session's client, with &amp; turned back into &.
        byte[] pdf = web.client.send(HttpRequest.newBuilder(URI.create(web.base + link.replace("&amp;", "&"))).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        try (PDDocument document = Loader.loadPDF(pdf)) {
            PDResources resources = document.getPage(0).getResources();
            // Returns the width of the first image XObject among the first page's resources, or 0
            // when there is none.
            for (COSName name : resources.getXObjectNames()) {
                if (resources.getXObject(name) instanceof PDImageXObject image) {
                    return image.getWidth();
                }
            }
        }
        return 0;
    }

    /** The comment (or, for a print job, the type) of each row of the transaction history, sorted. */
    private static List<String> comments(String page) {
        // Each match pairs a type cell with the next comment cell, both trimmed by the surrounding
        // \s*.
        Matcher row = Pattern.compile("(?s)<td class=\"transTypeColumnValue\">\\s*([^<]*?)\\s*<.*?<td class=\"commentColumnValue\">\\s*([^<]*?)\\s*<")
                .matcher(page);
        List<String> comments = new ArrayList<>();
        while (row.find()) {
            // An empty comment is replaced by the row's type, as happens for print jobs.
            comments.add(row.group(2).isEmpty() ? row.group(1) : row.group(2));
        }
        // sort(null) uses natural String order, in which capitalised entries come before
        // lower-case ones.
        comments.sort(null);
        return comments;
    }
}
