package biz.brarorex.pcng.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.server.TestServer;

/** The browser release station (/release): a release station manager releases a held job and the print provider is told to print it. */
class ReleaseStationJobListTest {

    private static final int PORT = Integer.getInteger("releaseStationTest.port", 9866);
    private static final String BASE = "http://localhost:" + PORT;

    @TempDir
    static Path home;

    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    @Test
    void adminReleasesAHeldJob() throws Exception {
        TestServer.start(home, PORT);
        assertTrue(TestServer.callApi(PORT, "TestPw123", "setConfigValue", "system.setup-completed", "Y").contains("<boolean>1</boolean>"));
        assertTrue(TestServer.callApi(PORT, "TestPw123", "addNewUser", "alice").contains("<boolean>1</boolean>"));
        assertTrue(provider("registerPrinter", str("srv1") + str("hold-q") + str("lobby")).contains("SUCCESS"));
        TestServer.callApi(PORT, "TestPw123", "setPrinterProperty", "srv1", "hold-q", "advanced-config.release-station.mode", "STANDARD");
        assertTrue(printJob().contains("HOLD"));

        String page = send(HttpRequest.newBuilder(URI.create(BASE + "/release")).GET());
        StringBuilder form = new StringBuilder("javaScriptEnabledField=T&inputUsername=admin&inputPassword=TestPw123&loginSubmit=Log+in");
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"(service|sp|Form0)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) {
            form.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), StandardCharsets.UTF_8));
        }
        page = send(HttpRequest.newBuilder(URI.create(BASE + "/app")).header("Content-Type", "application/x-www-form-urlencoded")
                .header("Origin", BASE).header("Referer", BASE + "/app").POST(HttpRequest.BodyPublishers.ofString(form.toString())));
        assertTrue(page.contains("<!-- Page: ReleaseStationJobList -->") && page.contains("report.pdf"), page);

        Matcher release = Pattern.compile("href=\"([^\"]*jobs\\.\\$DirectLink[^\"]*)\"[^>]*>Print<").matcher(page);
        assertTrue(release.find(), page);
        send(HttpRequest.newBuilder(URI.create(BASE + release.group(1).replace("&amp;", "&"))).header("Referer", BASE + "/app").GET());
        String answer = printJob();
        assertTrue(answer.contains("PRINT"), answer);
    }

    /** The print provider asks about job-1 of alice on srv1\hold-q, as it does while the job waits. */
    private String printJob() throws Exception {
        return provider("processPrintJob", "<param><value><dateTime.iso8601>20261215T06:00:00</dateTime.iso8601></value></param>"
                + str("srv1") + str("hold-q") + str("ws1") + str("job-1") + str("PCL") + str("report.pdf") + str("alice")
                + num(3) + num(1) + bool(true) + bool(false) + str("A4") + num(210) + num(297) + num(100) + bool(false) + num(0));
    }

    private String provider(String method, String params) throws Exception {
        String call = "<?xml version=\"1.0\"?><methodCall><methodName>printprovider." + method + "</methodName><params>" + params
                + "</params></methodCall>";
        return send(HttpRequest.newBuilder(URI.create(BASE + "/rpc/providers/xmlrpc")).header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString(call)));
    }

    private static String str(String s) {
        return "<param><value><string>" + s + "</string></value></param>";
    }

    private static String num(int i) {
        return "<param><value><int>" + i + "</int></value></param>";
    }

    private static String bool(boolean b) {
        return "<param><value><boolean>" + (b ? 1 : 0) + "</boolean></value></param>";
    }

    private String send(HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
