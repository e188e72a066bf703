/*
 * Charges a scan made at a simulated Sharp device against a user's balance, end to end. The test
 * starts a server and sets it up through its API. It registers a device with a SOAP hello whose
 * web service points at a listener on PORT + 5, and sets a scan cost on the device's Summary page.
 * It then logs dan in at the panel and replays the device's authorize, job-completed and logout
 * messages. The listener records the server's calls to the device, which yields the account id the
 * authorize must carry, and the test finally checks the balance the API reports.
 */
package biz.brarorex.pcng.ext.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.server.WebSession;

/**
 * A scan done at a device is charged at the scan cost its Summary page sets: a third-generation Sharp device (the
 * server's calls answered by DeviceEndpointsTest's listener) says hello, dan logs in at its panel, and the device
 * authorizes his scan and reports it done and his logout, as its accounting does.
 */
class DeviceScanChargeTest {

    /**
     * Read from the system property deviceScanChargeTest.port, default 9890; the device listener
     * takes PORT + 5, so both ports must be free.
     */
    private static final int PORT = Integer.getInteger("deviceScanChargeTest.port", 9890);
    /**
     * Namespace attributes and device info shared by every SOAP body; the events insert their
     * eventData by replacing the "<deviceInfo>" opening, and the uuid here equals the DeviceId
     * that panel() sends.
     */
    private static final String OSA = "xmlns=\"urn:schemas-sc-jp:mfp:osa-1-1\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><deviceInfo><uuid>SNAB00000050MNXY</uuid></deviceInfo>";

    /**
     * Static, so one directory serves as the server's home for the whole class.
     */
    @TempDir
    static Path home;

    /**
     * One session for the panel's pages and, through its client, for the device's SOAP calls.
     */
    private static final WebSession panel = new WebSession(PORT).agent("Mozilla/4.0 (NetFront/3.5)").okOnly();

    @Test
    void scanAtTheDeviceIsChargedAtTheScanCostOfItsSummaryPage() throws Exception {
        TestServer.start(home, PORT);
        TestServer.callApi(PORT, "TestPw123", "getConfigValue", "system.setup-completed"); // waits for the server
        // The wizard's password is the one every later API call passes.
        new WebSession(PORT, true).runSetupWizard("inputPassword", "TestPw123", "inputPasswordVerify", "TestPw123", "orgTypeGroup", "0");
        // Each row is an API method followed by its arguments: device integration, card-and-PIN
        // login with keypad ID entry, and user dan with card 4444 and PIN 1357.
        for (String[] call : new String[][] {{"setConfigValue", "ext-device.integration-enabled", "Y"},
                {"setConfigValue", "application.modules-enabled", "PRINT"}, {"setConfigValue", "ext-device.card-pin.enabled", "Y"},
                {"setConfigValue", "ext-device.auth.allow-id-with-keypad", "Y"}, {"addNewUser", "dan"},
                {"setUserProperty", "dan", "card-number", "4444"}, {"setUserProperty", "dan", "card-pin", "1357"}}) {
            // The sublist drops the method name; any call not answering boolean 1 fails, with the
            // method name as its message.
            assertTrue(TestServer.callApi(PORT, "TestPw123", call[0], List.of(call).subList(1, call.length).toArray(String[]::new))
                    .contains("<boolean>1</boolean>"), call[0]);
        }
        // Starts dan at 10.00, the base of the expected 9.25.
        TestServer.rpc(PORT, "api.adjustUserAccountBalance", "TestPw123", "dan", 10.0, "top-up");
        // Copy-on-write because the listener thread appends while this thread waits on the list.
        List<String> calls = new CopyOnWriteArrayList<>();
        HttpServer sharp = DeviceEndpointsTest.sharpDevice(calls, PORT + 5);
        // The hello's query names the device sharp50, and its web service address sends the
        // server's device calls to the listener.
        assertTrue(soap("?name=sharp50", "<hello " + OSA + "<generic>t</generic><mfpWebServices><webService>:" + (PORT + 5)
                + "/osa3</webService></mfpWebServices><xmlDocAcl><userInfo><accountId>2000</accountId></userInfo>"
                + "</xmlDocAcl><xmlDocLimits/></hello>").contains("helloResponse"));

        // the device's Summary page: it scans, at 0.25 a page
        WebSession admin = new WebSession(PORT);
        admin.logInAsAdmin("TestPw123");
        // Opens the Summary page of sharp50, found by its device id.
        String details = admin.get("/app?service=direct/1/DeviceList/$DirectLink&sp=l" + admin.deviceId("sharp50"));
        // The page's current form values are kept and only the scanner switch and scan cost are
        // replaced.
        Map<String, String> form = WebSession.form(details, "inputScanCostPerPage");
        form.putAll(Map.of("inputEnableScanner", "on", "inputScanCostPerPage", "0.25"));
        assertTrue(admin.submit(form, WebSession.button(details, "Apply"), "Apply").contains("The settings have been saved."));

        // A path starting with "/" is used as is; this first page must offer the ID/PIN field.
        assertTrue(panel("/device/sharp_osa3/ui/", null).contains("name=\"idpin\""));
        panel("controller/start.jsp", Map.of("idpin", ""));
        // The balance of 10.00 shows the top-up reached dan's account.
        assertTrue(panel("controller/loginIdNumber.jsp", Map.of("idNumber", "4444", "pin", "1357")).contains("Balance: 10.00"));
        assertTrue(panel("controller/accountConfirmation.jsp", Map.of()).contains("Press Logout when you are done."));
        // the device names dan's login by the account id it was enabled with, and scans 3 pages to e-mail
        String session = DeviceEndpointsTest.awaitCall(calls, "<enableDevice").replaceAll("(?s).*<accountId>([^<]*)<.*", "$1");
        // The same job id goes into the authorize and the completion event, tying the charge to
        // the authorized job.
        String job = "<mfpJobId><jobId><uid>scan-7</uid><jobType>SCAN</jobType></jobId></mfpJobId>";
        assertTrue(soap("", "<authorize " + OSA + job + "<jobSettings><jobMode><sysName>JOB_MODE_E_MAIL_SEND</sysName></jobMode>"
                + "</jobSettings><userInfo><accountId>" + session + "</accountId></userInfo></authorize>").contains("authorizeResponse"));
        // Reports 3 completed A4 pages; the response is not checked, only the later balance.
        soap("", "<event " + OSA.replace("<deviceInfo>", "<eventData><details xsi:type=\"detailsonjobcompletedtype\"><jobResults "
                + "xsi:type=\"jobresultsscantype\"><jobMode><sysName>JOB_MODE_E_MAIL_SEND</sysName></jobMode><jobStatus><status>"
                + "FINISHED</status></jobStatus>" + job + "<properties/><resources><paperOut><pageCount><at>COMPLETED</at><value>3</value>"
                + "</pageCount><property><sysName>papersize</sysName><value>A4</value></property></paperOut></resources>"
                + "</jobResults></details><deviceInfo>") + "</eventData></event>");
        soap("", "<event " + OSA.replace("<deviceInfo>", "<eventData><details xsi:type=\"detailsonuserlogouttype\"/><deviceInfo>")
                + "</eventData></event>");
        // 3 pages × 0.25 = 0.75, and 10.00 − 0.75 = 9.25; the regex keeps the text of the returned
        // double.
        assertEquals("9.25", TestServer.callApi(PORT, "TestPw123", "getUserAccountBalance", "dan")
                .replaceAll("(?s).*<double>([^<]*)<.*", "$1")); // 3 pages at 0.25 off 10.00
        // Reached only when every assertion passed.
        sharp.stop(0);
    }

    /** A call of the device's SOAP client. */
    private static String soap(String query, String body) throws Exception {
        // Wraps the body in a SOAP 1.1 envelope and posts it to the device's SOAP endpoint,
        // returning the reply body whatever its status.
        return panel.client.send(HttpRequest.newBuilder(URI.create(panel.base + "/device/sharp_osa3/soap" + query))
                .header("Content-Type", "text/xml; charset=utf-8").header("SOAPAction", "\"\"")
                .POST(HttpRequest.BodyPublishers.ofString("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<S:Body>" + body + "</S:Body></S:Envelope>")).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The panel's browser: it adds the device's ID and UI session to every address it opens. */
    private static String panel(String path, Map<String, String> form) throws Exception {
        // Relative paths resolve under the device's UI folder; the query is appended as is, so a
        // path must not carry its own.
        String url = (path.startsWith("/") ? "" : "/device/sharp_osa3/ui/") + path + "?DeviceId=SNAB00000050MNXY&UISessionId=ui-1";
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(panel.base + url));
        // With no form the builder's default GET is sent; otherwise the form is posted
        // URL-encoded.
        return panel.send(form == null ? request : request.header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(WebSession.encode(form)))).body();
    }
}
