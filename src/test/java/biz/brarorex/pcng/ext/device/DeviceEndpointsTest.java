package biz.brarorex.pcng.ext.device;

import static biz.brarorex.pcng.server.WebSession.fields;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.ext.device.hp.HPServiceManager;
import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.server.WebSession;
import biz.brarorex.pcng.service.ApplicationContextBeanProvider;
import biz.brarorex.pcng.util.ThreadDetails;
import com.papercut.server.lang.service.TransactionHelper;

/**
 * The device families' endpoints of a started server, called the way each family's device calls
 * them, for the user bob (ID/card number 5555, PIN 1234). Devices are made on the Create device page.
 */
class DeviceEndpointsTest {

    private static final int PORT = Integer.getInteger("deviceEndpointsTest.port", 9560);
    private static final String BASE = "http://localhost:" + PORT;

    @TempDir
    static Path home;

    private static final WebSession admin = new WebSession(PORT);
    private static final HttpClient device = HttpClient.newHttpClient();

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start(home, PORT);
        String[][] config = {{"system.setup-completed", "Y"}, {"ext-device.integration-enabled", "Y"}, {"application.modules-enabled", "PRINT"},
            {"ext-device.auth.allow-id-with-keypad", "Y"}, {"ext-device.card-pin.enabled", "Y"}};
        for (String[] c : config) {
            assertTrue(TestServer.callApi(PORT, "TestPw123", "setConfigValue", c).contains("<boolean>1</boolean>"));
        }
        TestServer.callApi(PORT, "TestPw123", "addNewUser", "bob");
        TestServer.callApi(PORT, "TestPw123", "setUserProperty", "bob", "card-number", "5555");
        TestServer.callApi(PORT, "TestPw123", "setUserProperty", "bob", "card-pin", "1234");

        admin.logInAsAdmin("TestPw123");
    }

    @Test
    void sharpDeviceRegistersAndOnlyItsBlankUserAuthenticates() throws Exception {
        String osa = "xmlns=\"urn:schemas-sc-jp:mfp:osa-1-1\"";
        String hello = soap("/device/sharp_osa/soap?name=sharp1", "<hello " + osa + "><deviceInfo><uuid>SNAB12345678MNXY</uuid>"
                + "</deviceInfo><generic>token-1</generic><mfpWebServices><webService>/MFPCoreWS</webService>"
                + "</mfpWebServices><xmlDocAcl><userInfo><accountId>2000</accountId></userInfo></xmlDocAcl></hello>");
        assertTrue(hello.contains("helloResponse") && hello.contains("token-1"), hello);

        String blank = soap("/device/sharp_osa/soap", authenticate(osa, "blankuser"));
        assertTrue(blank.contains("<accountId>2000</accountId>"), blank);
        String other = soap("/device/sharp_osa/soap", authenticate(osa, "bob"));
        assertTrue(other.contains("User authentication failed."), other);
    }

    @Test
    void hpQuotaTicketIgnoresOtherAgentsAndStopsJobsOfUnknownDevices() throws Exception {
        assertTrue(hpTicket("other-agent").contains("<ns4:action>IGNORE</ns4:action>"));
        String ours = hpTicket("9b7d4006-fb2e-4820-a6cd-f01eea733006");
        assertTrue(ours.contains("<ns4:action>STOP</ns4:action>") && ours.contains("unknown device: 1"), ours);
    }

    @Test
    void xeroxValidatesIdAndPinLimitsJobsToTheCreditAndNamesUnknownSessions() throws Exception {
        long jba = createDevice("Xerox (Network accounting / JBA)", "xjba", "inputEnableCopier", "on");
        long eip = createDevice("Xerox (Secure Access EIP 1.5+)", "xeip2", "inputEnableCopier", "on");
        long caa = createDevice("Xerox (Secure Access EIP 1.0+)", "xcaa", "inputEnableCopier", "on",
                "inputCustomField", "x", "inputCustomField2", "x");

        assertTrue(xrxValidation(jba, "1234").contains("<authorization>-1</authorization>"));
        assertTrue(xrxValidation(jba, "9999").contains("<authorization>0</authorization>"));

        TestServer.callApi(PORT, "TestPw123", "setUserProperty", "bob", "restricted", "true");
        TestServer.rpc(PORT, "api.setPrinterCostSimple", "TestPw123", "device", "xeip2", 0.1);
        TestServer.rpc(PORT, "api.adjustUserAccountBalance", "TestPw123", "bob", 5.0, "top-up");
        assertTrue(jobApproval(eip, 10).contains("ProceedState&gt;Release"));
        String over = jobApproval(eip, 100);
        assertTrue(over.contains("ProceedState&gt;Reject") && over.contains("Not enough credit"), over);

        String smartAuth = "xmlns=\"http://www.xerox.com/webservices/office/smart_auth/1\"";
        String unknown = soap("/device/xerox-conv-auth/soap?deviceId=" + caa, "<validateAndContinue " + smartAuth
                + "><sessionID>u-" + caa + "-99</sessionID><lastFieldID>username</lastFieldID>"
                + "<lastFieldValue>bob</lastFieldValue></validateAndContinue>");
        assertTrue(unknown.contains("Unknown device session: u-" + caa + "-99") && unknown.contains("<residualText>"),
                unknown);
    }

    @Test
    void toshibaEventServiceTakesDeviceAndUserEvents() throws Exception {
        String events = "xmlns=\"http://www.toshibatec.co.jp/e-STUDIO/EventService\"";
        for (String event : new String[] {
            "<deviceEventNotification " + events + "><deviceID>SER1</deviceID><name>PowerOn</name></deviceEventNotification>",
            "<userEventNotification " + events + "><deviceID>SER1</deviceID><name>Login</name><userName>bob</userName>"
                    + "<accessType>PANEL</accessType></userEventNotification>"}) {
            String answer = soap("/device/toshiba/soap/", event);
            assertTrue(answer.contains("<soap:Body></soap:Body>"), answer);
        }
    }

    @Test
    void fujiXeroxAndDellScreensLogInWithIdAndPinAndHpScreensWantAUser() throws Exception {
        for (String[] family : new String[][] {{"Fuji Xerox (AIP)", "fx1", "fx"}, {"Dell (AIP)", "dell1", "dell"}}) {
            long id = createDevice(family[0], family[1], "inputEnableCopier", "on", "inputAdminUsername", "admin",
                    "inputAdminPassword", "x");
            String ui = BASE + "/device/" + family[2] + "/ui/" + id;
            // The screens answer once the device's handler has started.
            HttpResponse<String> init = null;
            for (int i = 0; i < 60; i++) {
                init = send(device, HttpRequest.newBuilder(URI.create(ui + "/init")).GET());
                if ("start".equals(init.headers().firstValue("Location").orElse(""))) {
                    break;
                }
                Thread.sleep(500);
            }
            assertEquals("start", init.headers().firstValue("Location").orElse(""), init.body());

            HttpResponse<String> right = postTo(ui + "/login", Map.of("idNumber", "5555", "pin", "1234"));
            assertEquals(303, right.statusCode());
            assertEquals("loginok", right.headers().firstValue("Location").orElse(""));
            HttpResponse<String> wrong = postTo(ui + "/login", Map.of("idNumber", "5555", "pin", "9999"));
            assertNotEquals(303, wrong.statusCode());
        }
        HttpResponse<String> hp = send(device,
                HttpRequest.newBuilder(URI.create(BASE + "/device/hp/futuresmart/ui/select-account?deviceId=1")).GET());
        assertEquals(401, hp.statusCode());
    }

    @Test
    void hpScreensShowTheUserLoggedInOnTheDeviceAndPostTheirChoice() throws Exception {
        // The HP app registers the device and logs bob in with his ID as the extdevice XML-RPC handler does once the
        // app's vendor session is checked (no vendor key is shipped); no HP device answers here, so the test adds the
        // device's service as its handler would once connected.
        ExtDeviceIntegrationAPI api = ApplicationContextBeanProvider.getBean(ExtDeviceIntegrationAPI.class);
        ThreadDetails.setValue("RPC_REMOTE_ADDRESS", "127.0.0.1");
        long id = api.registerDevice("hp1", "HP_JEDI", Set.of()).getDeviceId();
        ApplicationContextBeanProvider.getBean(HPServiceManager.class).newService(null, id, "hp1", (status, inUse) -> { });
        TransactionHelper transaction = ApplicationContextBeanProvider.getBean(TransactionHelper.class);

        String ui = BASE + "/device/hp/futuresmart/ui/";
        Map<String, String> button = Map.of("deviceId", String.valueOf(id));
        // The login reaches the device once the server has started the device's handler.
        for (int i = 0; i < 60 && postTo(ui + "select-account", button).statusCode() == 401; i++) {
            transaction.runInTransaction((Runnable) () -> api.authenticateUserWithID(id, "5555", "1234"));
            Thread.sleep(500);
        }
        for (String screen : new String[] {"select-account", "print-release"}) {
            HttpResponse<String> page = postTo(ui + screen, button);
            assertEquals(200, page.statusCode(), page.body());
            assertTrue(page.body().contains("User: <span id=\"username\">bob</span>"), page.body());
            Map<String, String> form = fields(page.body());
            assertEquals(String.valueOf(id), form.get("deviceId"));
            assertEquals("bob", form.get("username"));
            if (screen.equals("select-account")) {
                assertEquals("", form.get("accountId"), page.body());
                assertEquals(200, postTo(ui + "api/select-account", form).statusCode());
            }
        }
    }

    @Test
    void brotherPanelLogsAUserInWithIdAndPin() throws Exception {
        // The first launch registers the device by name; it answers with the command that reads the model.
        String launch = "<LaunchReqReceived><UserId></UserId><LaunchArguments></LaunchArguments></LaunchReqReceived>";
        assertTrue(serio("name=bro1", launch).contains("<ReadDb>"));
        long id = deviceId("bro1");
        String dbReadDone = "<DbReadDone><ErrorInfo>1</ErrorInfo><ReadResults></ReadResults></DbReadDone>";
        for (String pin : new String[] {"9999", "1234"}) {
            serio("deviceid=" + id, launch);
            assertTrue(serio("deviceid=" + id, dbReadDone).contains("<Title>Welcome</Title>"));
            String idForm = send(device, HttpRequest.newBuilder(
                    URI.create(BASE + "/device/brother?deviceid=" + id + "&action=idnumber")).GET()).body();
            assertTrue(idForm.contains("<Title>idnumber</Title>"), idForm);
            assertTrue(serio("deviceid=" + id, userInput("idnumber", "5555")).contains("<Title>idnumberpin</Title>"));
            String answer = serio("deviceid=" + id, userInput("idnumberpin", pin));
            assertTrue(answer.contains(pin.equals("1234") ? "<GetLastUserLog>" : "The ID number or PIN"), answer);
        }
    }

    @Test
    void createDevicePageMakesANetworkCardReaderFromItsQueuesAndAnEraser() throws Exception {
        Object queue = TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", "hold-q", "lobby");
        assertTrue(queue.toString().contains("SUCCESS"), queue.toString());

        String withoutQueue = createDevicePage("Fast Release (Network Card Reader)", "ncr1");
        assertTrue(withoutQueue.contains("Choose the print queues this device releases jobs from."), withoutQueue);
        assertTrue(createDevice("Fast Release (Network Card Reader)", "ncr1", "inputDevicePort", "7778",
                "inputNetworkCardReaderConnectionMode", "GENERIC", "inputSelected", "on", "$PropertySelection", "SINGLE_QUEUE") > 0);
        assertTrue(createDevice("Toshiba Eraser", "eraser1", "inputAdminUsername", "admin", "inputAdminPassword", "x") > 0);
    }

    private static String authenticate(String osa, String account) {
        return "<authenticate " + osa + "><deviceInfo><uuid>SNAB12345678MNXY</uuid></deviceInfo><userInfo><accountId>"
                + account + "</accountId></userInfo></authenticate>";
    }

    private static String hpTicket(String agent) throws Exception {
        String body = "<q:GetTransactionTicket xmlns:q=\"http://www.hp.com/schemas/imaging/con/service/quota/2010/03/01\""
                + " xmlns:j=\"http://www.hp.com/schemas/imaging/OXPd/service/jobaccounting/2009/01/13\""
                + " xmlns:d=\"http://www.hp.com/schemas/imaging/con/dictionaries/1.0/\"><d:UUID>job-1</d:UUID>"
                + "<j:UserInfo><j:authenticationAgentUUID>" + agent + "</j:authenticationAgentUUID>"
                + "<j:fullyQualifiedUserName>bob</j:fullyQualifiedUserName></j:UserInfo>"
                + "<j:Destinations><j:destination>PRINT_ENGINE</j:destination></j:Destinations></q:GetTransactionTicket>";
        return soap12("/device/hp/soap/quota/1/", body);
    }

    private static String xrxValidation(long deviceId, String pin) throws Exception {
        return soap("/device/xerox/soap?deviceId=" + deviceId,
                "<xrxValidation xmlns=\"http://www.xerox.com/webservices/office/validation/1\"><parameters>"
                + "<validationField><name>XRX_USERID</name><value>5555</value></validationField>"
                + "<validationField><name>XRX_ACCTID</name><value>" + pin + "</value></validationField>"
                + "</parameters></xrxValidation>");
    }

    /** A copy job of the given black-and-white pages for bob, as the device's job-limits client sends it. */
    private static String jobApproval(long deviceId, int pages) throws Exception {
        String payload = "<eipjoblimits:JobApprovalRequestPayload xmlns:eipjoblimits=\"urn:jl\" xmlns:eipjobmodel=\"urn:jm\">"
                + "<eipjobmodel:JobIdentifier><eipjobmodel:JobIdentifierType>JobId</eipjobmodel:JobIdentifierType>"
                + "<eipjobmodel:JobIdentifierString>job-" + pages + "</eipjobmodel:JobIdentifierString></eipjobmodel:JobIdentifier>"
                + acctInfo("XRX_USERID", "bob") + acctInfo("XRX_ACCTID", "")
                + "<eipjobmodel:JobType>Copy</eipjobmodel:JobType><eipjoblimits:JobEstimationDetails><eipjoblimits:CopyJobEstimation>"
                + "<eipjoblimits:NumberOfOutputImages>" + pages + "</eipjoblimits:NumberOfOutputImages><eipjoblimits:PageSet>"
                + "<eipjoblimits:numOfBWImpressionsThisMedia>" + pages + "</eipjoblimits:numOfBWImpressionsThisMedia>"
                + "</eipjoblimits:PageSet></eipjoblimits:CopyJobEstimation></eipjoblimits:JobEstimationDetails>"
                + "</eipjoblimits:JobApprovalRequestPayload>";
        return soap12("/device/xerox/eip2/job-limits/soap?deviceId=" + deviceId,
                "<jobApproval xmlns=\"http://www.xerox.com/webservices/joblimitsdeviceclient/1\">"
                + "<jobLimitsDeviceClientSchemaJobApprovalRequestPayload>" + payload.replace("<", "&lt;").replace(">", "&gt;")
                + "</jobLimitsDeviceClientSchemaJobApprovalRequestPayload></jobApproval>");
    }

    private static String acctInfo(String name, String value) {
        return "<eipjoblimits:AcctInfo><eipjoblimits:AcctAttrName>" + name + "</eipjoblimits:AcctAttrName>"
                + "<eipjoblimits:AcctAttrValue>" + value + "</eipjoblimits:AcctAttrValue></eipjoblimits:AcctInfo>";
    }

    private static String userInput(String key, String value) {
        return "<UserInput><UserInputValues><KeyValueData><Key>" + key + "</Key><Value>" + value
                + "</Value></KeyValueData></UserInputValues><ErrorInfo>1</ErrorInfo></UserInput>";
    }

    /** Posts a panel event to the Brother endpoint, form-encoded as a plain HTTP client posts it. */
    private static String serio(String query, String event) throws Exception {
        return send(device, HttpRequest.newBuilder(URI.create(BASE + "/device/brother?" + query))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SerioEvent version=\"1\">"
                        + event + "</SerioEvent>"))).body();
    }

    private static String soap(String path, String body) throws Exception {
        return send(device, HttpRequest.newBuilder(URI.create(BASE + path)).header("Content-Type", "text/xml; charset=utf-8")
                .header("SOAPAction", "\"\"").POST(HttpRequest.BodyPublishers.ofString(
                        "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" + body
                        + "</S:Body></S:Envelope>"))).body();
    }

    private static String soap12(String path, String body) throws Exception {
        return send(device, HttpRequest.newBuilder(URI.create(BASE + path))
                .header("Content-Type", "application/soap+xml; charset=utf-8").POST(HttpRequest.BodyPublishers.ofString(
                        "<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\"><S:Body>" + body
                        + "</S:Body></S:Envelope>"))).body();
    }

    /** Creates a device on the Create device page (type, then name, host 127.0.0.1 and the given fields); its id. */
    private static long createDevice(String type, String name, String... extra) throws Exception {
        String page = createDevicePage(type, name, extra);
        assertTrue(page.contains("<!-- Page: PrinterDetails -->") || page.contains("<!-- Page: DeviceDetails -->"), page);
        return deviceId(name);
    }

    private static String createDevicePage(String type, String name, String... extra) throws Exception {
        String page = admin.get("/app?service=page/DeviceCreate");
        Matcher option = Pattern.compile("<option value=\"(\\d+)\"[^>]*>" + Pattern.quote(type) + "</option>").matcher(page);
        assertTrue(option.find(), page);
        Map<String, String> form = fields(page);
        form.put("inputDeviceType", option.group(1));
        page = admin.post(form).body();

        form = fields(page);
        form.put("inputDeviceType", option.group(1));
        form.put("inputDeviceName", name);
        form.put("inputDeviceHostName", "127.0.0.1");
        for (int i = 0; i < extra.length; i += 2) {
            form.put(extra[i], extra[i + 1]);
        }
        form.put(WebSession.button(page, "Create device"), "Create device");
        return admin.post(form).body();
    }

    private static long deviceId(String name) throws Exception {
        String list = admin.get("/app?service=page/DeviceList");
        Matcher link = Pattern.compile("sp=l(\\d+)\">device\\\\" + name + "<").matcher(list);
        assertTrue(link.find(), list);
        return Long.parseLong(link.group(1));
    }

    private static HttpResponse<String> postTo(String url, Map<String, String> form) throws Exception {
        return send(device, HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(WebSession.encode(form))));
    }

    private static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws IOException, InterruptedException {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
