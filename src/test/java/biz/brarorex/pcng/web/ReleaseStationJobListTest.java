/*
 * Checks the browser release station against a server started once for the class. A held job shown
 * on the release page is printed by following its Print link, and the page's meta refresh follows
 * the configured interval with a floor of 15 seconds. The release station's own connection must
 * leave the JVM's default host name verifier unchanged. Setup is marked completed through the API
 * rather than by running the wizard.
 */
package biz.brarorex.pcng.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Path;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.server.WebSession;

/** The browser release station (/release): a release station manager releases a held job and the print provider is told to print it; the page refreshes itself. */
class ReleaseStationJobListTest {

    /**
     * Port from the releaseStationTest.port property, or 9866 when it is unset.
     */
    private static final int PORT = Integer.getInteger("releaseStationTest.port", 9866);
    private static final String BASE = "http://localhost:" + PORT;

    @TempDir
    static Path home;

    private final WebSession web = new WebSession(PORT, true);

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start(home, PORT);
        // Marks setup as completed through the API instead of running the setup wizard.
        assertTrue(TestServer.callApi(PORT, "TestPw123", "setConfigValue", "system.setup-completed", "Y").contains("<boolean>1</boolean>"));
    }

    @Test
    void adminReleasesAHeldJob() throws Exception {
        assertTrue(TestServer.callApi(PORT, "TestPw123", "addNewUser", "alice").contains("<boolean>1</boolean>"));
        assertTrue(TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", "hold-q", "lobby").toString().contains("SUCCESS"));
        TestServer.callApi(PORT, "TestPw123", "setPrinterProperty", "srv1", "hold-q", "advanced-config.release-station.mode", "STANDARD");
        // The STANDARD release mode set just before makes the server hold the job.
        assertTrue(printJob().contains("HOLD"));

        String page = web.logIn("/release", "admin", "TestPw123").body();
        assertTrue(page.contains("<!-- Page: ReleaseStationJobList -->") && page.contains("report.pdf"), page);

        // The job list's Print link, recognised by its jobs.$DirectLink address.
        Matcher release = Pattern.compile("href=\"([^\"]*jobs\\.\\$DirectLink[^\"]*)\"[^>]*>Print<").matcher(page);
        assertTrue(release.find(), page);
        // The link is sent with &amp; decoded and a Referer of the app's address; its response is
        // not checked, only the effect on the job below.
        web.send(HttpRequest.newBuilder(URI.create(BASE + release.group(1).replace("&amp;", "&"))).header("Referer", BASE + "/app").GET());
        // Asking about the same job again must now get a PRINT answer.
        String answer = printJob();
        assertTrue(answer.contains("PRINT"), answer);
    }

    @Test
    void pageRefreshesAfterTheConfiguredSecondsAtLeastFifteen() throws Exception {
        String page = web.logIn("/release", "admin", "TestPw123").body();
        // With nothing configured, the page refreshes every 60 seconds.
        assertTrue(page.contains("<meta http-equiv=\"Refresh\" content=\"60; URL=" + BASE + "/app?service=page/ReleaseStationJobList\"/>"), page);
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "release-station.auto-refresh-secs", "5");
        page = web.get("/app?service=page/ReleaseStationJobList");
        // A configured 5 seconds is raised to the 15-second minimum.
        assertTrue(page.contains("<meta http-equiv=\"Refresh\" content=\"15; URL="), page);
    }

    /** The release station program's connection to this server skips certificate checks for its own calls only. */
    @Test
    void releaseStationConnectionLeavesHostNameChecksOfOtherCallersOn() {
        // Constructing the connection is enough here; the check below then looks at the JVM-wide
        // default verifier.
        new biz.brarorex.pcng.release.ServerConnection("localhost", PORT + 1, true);
        // HttpsURLConnection's default verifier is global, so it must still reject a host name
        // nobody set it up for.
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("other.example", null));
    }

    /** The print provider asks about job-1 of alice on srv1\hold-q, as it does while the job waits. */
    private static String printJob() throws Exception {
        // The fixed time and job id are the same on every call, so the server treats the hold and
        // the later release as one job.
        return (String) TestServer.rpc(PORT, "printprovider.processPrintJob", new GregorianCalendar(2026, 11, 15, 6, 0).getTime(),
                "srv1", "hold-q", "ws1", "job-1", "PCL", "report.pdf", "alice", 3, 1, true, false, "A4", 210, 297, 100, false, 0);
    }
}
