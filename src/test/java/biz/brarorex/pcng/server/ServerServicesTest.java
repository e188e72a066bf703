package biz.brarorex.pcng.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationContextBeanProvider;

/** Server services on a started server: batch import of internal users, the print log's document names and archive previews, report links. */
class ServerServicesTest {

    private static final int PORT = Integer.getInteger("serverServicesTest.port", 9580);
    private static final String BASE = "http://localhost:" + PORT;

    @TempDir
    static Path home;

    private static ServerCommandProxy api;

    private final WebSession web = new WebSession(PORT);

    @BeforeAll
    static void startServer() throws Exception {
        // The home gets the stub programs (archive renderer, fax connector) as the README says.
        FileUtils.copyDirectory(Path.of("stubs/bin").toFile(), home.resolve("bin").toFile());
        TestServer.start(home, PORT);
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "system.setup-completed", "Y");
        api = new ServerCommandProxy("localhost", PORT, "TestPw123");
        // The all-users group that the setup wizard creates and new users join.
        api.addNewGroup("!!All Users!!");
        waitForTask();
        api.addNewUser("alice");
    }

    @Test
    void batchImportCreatesTheInternalUsersOfTheFileAndSkipsARejectedLine() throws Exception {
        api.setConfigValue("internal-users.enable", "Y");
        Path file = home.resolve("users.tsv");
        Files.writeString(file, "ann\tPassw0rd1\t5\nbob\tPassw0rd2\tnot-a-number\ncarl\tPassw0rd3\t2.5\n");

        api.batchImportInternalUsers(file.toString(), true, true, null);
        String status = waitForTask();
        assertTrue(api.isUserExists("ann") && api.isUserExists("carl"), status);
        assertFalse(api.isUserExists("bob"), status);
    }

    @Test
    void printLogRecordsTheDocumentNameByDefault() throws Exception {
        printJob("job-1", "minutes.pdf", "", "");
        assertTrue(adminPage("PrinterLog").contains("minutes.pdf"));
    }

    @Test
    void archivedJobHasAPreviewInThePrintLog() throws Exception {
        api.setConfigValue("archiving.enabled", "Y");
        // The print provider copies the spool file into the archive before it reports the job.
        Path jobDir = Files.createDirectories(home.resolve("data/archive/2026/12/15/06/job7uid"));
        Files.writeString(jobDir.resolve("pdl.pdf"), "%PDF-1.4\n");
        printJob("job-7", "quarterly.pdf", "2026/12/15/06", "job7uid");

        Matcher preview = Pattern.compile("<img alt=\"quarterly.pdf\" src=\"([^\"]+)\"").matcher(adminPage("PrinterLog"));
        assertTrue(preview.find());
        HttpResponse<byte[]> image = null;
        for (int i = 0; i < 60 && (image == null || image.statusCode() == 202); i++) {
            Thread.sleep(image == null ? 0 : 500);
            image = web.client.send(HttpRequest.newBuilder(URI.create(BASE + preview.group(1))).build(), HttpResponse.BodyHandlers.ofByteArray());
        }
        assertEquals(200, image.statusCode());
        assertEquals("image/png", image.headers().firstValue("Content-Type").orElse(""));
    }

    @Test
    void anUnknownReportLinkOfTheCentralReportsShowsReportExpired() throws Exception {
        web.logIn("/central-reports", "admin", "TestPw123");
        String page = web.get("/app?service=report/no-such-job");
        assertTrue(page.contains("<!-- Page: ReportExpired -->") && page.contains("This report is no longer available."), page);
    }

    @Test
    void userSharedAccountsFromAnOffsetWithNoLimitListTheRest() throws Exception {
        api.addNewUser("dora");
        // The template account that the setup wizard creates and new shared accounts copy.
        TestServer.query(() -> ApplicationContextBeanProvider.getBean(AccountManager.class).createTemplateAccountIfRequired());
        for (String account : new String[] {"acct-a", "acct-b", "acct-c"}) {
            api.addNewSharedAccount(account);
            api.addSharedAccountAccessUser(account, "dora");
        }
        Vector<String> all = api.listUserSharedAccounts("dora", 0, 0, true);
        assertTrue(all.size() >= 3, all.toString());
        assertEquals(all.subList(1, all.size()), api.listUserSharedAccounts("dora", 1, 0, true));
    }

    /** Waits for the background task to end and returns its log. */
    private static String waitForTask() throws Exception {
        TestServer.await("the background task done", () -> api.getTaskStatus().isCompleted());
        return api.getTaskStatus().getMessage();
    }

    /** An older print provider reports alice's job on srv1\q1 (archived when the path and UID are given). */
    private static void printJob(String jobId, String document, String archivePath, String jobUid) throws Exception {
        TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", "q1", "lobby");
        TestServer.rpc(PORT, "printprovider.processPrintJob5", new Date(), "srv1", "q1", "ws1", jobId, "PDF", document, "alice",
                3, 1, true, false, "A4", 210, 297, 100, false, 0, "127.0.0.1", 0, "", "", jobUid, archivePath);
    }

    /** Logs in as the built-in administrator and returns the admin page. */
    private String adminPage(String page) throws Exception {
        web.logIn("/app", "admin", "TestPw123");
        return web.get("/app?service=page/" + page);
    }
}
