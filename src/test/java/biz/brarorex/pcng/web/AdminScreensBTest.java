package biz.brarorex.pcng.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.server.TestServer;

/** Printer and device admin screens (issue 17 part B) of a started server, used by the administrator. */
class AdminScreensBTest {

    private static final int PORT = Integer.getInteger("adminScreensBTest.port", 9520);
    private static final String BASE = "http://localhost:" + PORT;

    @TempDir
    static Path home;

    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    @BeforeAll
    static void startServer() throws Exception {
        // Scripts run only where security.properties in the server folder allows them.
        Files.writeString(home.resolve("security.properties"), "security.print-and-device.script.enabled=Y\n");
        TestServer.start(home, PORT);
        assertTrue(TestServer.callApi(PORT, "TestPw123", "setConfigValue", "system.setup-completed", "Y").contains("<boolean>1</boolean>"));
        assertTrue(TestServer.callApi(PORT, "TestPw123", "addNewUser", "bob").contains("<boolean>1</boolean>"));
    }

    @Test
    void scriptSetOnTheScriptingTabIsAppliedToTheNextJob() throws Exception {
        assertTrue(provider("registerPrinter", str("srv1") + str("script-q") + str("lobby")).contains("SUCCESS"));
        assertTrue(printJob("script-q", "job-1").contains("PRINT"));
        openPrinter("script-q");

        String tab = get("/app?service=direct/1/PrinterDetails/printerOptionsTab.$DirectLink&sp=4");
        Map<String, String> form = formFields(tab, "scriptForm");
        form.put("inputScriptEnabled", "on");
        form.put(submitNamed(tab, "Apply"), "Apply");
        form.put("inputScriptBody", "function printJobHook(inputs, actions) {\n  actions.job.cancel(;\n}\n");
        assertTrue(post(form).contains("The script has an error"));
        form.put("inputScriptBody", "function printJobHook(inputs, actions) {\n  actions.job.cancel();\n}\n");
        assertTrue(post(form).contains("The settings have been saved."));

        assertTrue(printJob("script-q", "job-2").contains("CANCEL"));
        assertTrue(get("/app?service=direct/1/PrinterDetails/printerOptionsTab.$DirectLink&sp=5").contains("jobLog.$DirectLink"));
        assertTrue(get("/app?service=direct/1/PrinterDetails/printerOptionsTab.$DirectLink&sp=6").contains("Statistics of srv1\\script-q"));
    }

    @Test
    void chargingBySizeCategoryIsSavedFromItsForm() throws Exception {
        assertTrue(provider("registerPrinter", str("srv1") + str("cost-q") + str("lobby")).contains("SUCCESS"));
        openPrinter("cost-q");
        String tab = get("/app?service=direct/1/PrinterDetails/printerOptionsTab.$DirectLink&sp=2");
        Map<String, String> type = formFields(tab, "chargeTypeForm");
        type.put("inputChargeType", "SIZE_CATEGORY");
        String page = post(type);

        Map<String, String> form = formFields(page, "categoryCharging.chargingForm");
        form.put(submitNamed(page, "Apply"), "Apply");
        form.put("$ValidField", "0.5");
        form.put("$TextField$1", "abc");
        assertTrue(post(form).contains("Grayscale discount must be a numeric value."));
        form.put("$TextField$1", "0.1");
        assertTrue(post(form).contains("The settings have been saved."));
        String answer = TestServer.callApi(PORT, "TestPw123", "getPrinterProperty", "srv1", "cost-q", "cost-model");
        assertTrue(answer.contains("SIZE_CATEGORY"), answer);
    }

    @Test
    void creatingAValueLoaderDeviceOpensItsDetailsWithTheAttributeEditor() throws Exception {
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "ext-device.integration-enabled", "Y");
        logInAsAdmin();
        String page = get("/app?service=page/DeviceCreate");
        Matcher acceptor = Pattern.compile("<option value=\"(\\d+)\">VCC Cash Acceptor").matcher(page);
        assertTrue(acceptor.find(), page);
        Map<String, String> form = formFields(page, "DeviceCreate");
        form.put("inputDeviceType", acceptor.group(1));
        form.put("$Submit", "Choose");
        page = post(form);
        form = formFields(page, "DeviceCreate");
        form.put("inputDeviceName", "cash1");
        form.put("inputDeviceHostName", "127.0.0.1");
        form.put(submitNamed(page, "Create device"), "Create device");
        page = post(form);
        assertTrue(page.contains("<!-- Page: DeviceDetails -->") && page.contains("VCC Cash Acceptor"), page);

        page = get("/app?service=direct/1/DeviceDetails/deviceOptionsTab.$DirectLink&sp=2");
        form = formFields(page, "attributeEditor.addForm");
        form.put("$TextField$1", "ext-device.note");
        form.put("$TextField$2", "by the door");
        form.put(submitNamed(page, "Add"), "Add");
        assertTrue(post(form).contains("New key added."));
        assertTrue(post(form).contains("Not Saved. A key by that name already existed."));
    }

    /** Logs in as admin and opens the printer's details from the printer list. */
    private void openPrinter(String name) throws Exception {
        logInAsAdmin();
        Matcher link = Pattern.compile("href=\"(/app\\?service=direct/1/PrinterList/\\$DirectLink[^\"]*)\"[^>]*>srv1\\\\" + name + "<")
                .matcher(get("/app?service=page/PrinterList"));
        assertTrue(link.find());
        assertTrue(get(link.group(1)).contains("<!-- Page: PrinterDetails -->"));
    }

    private void logInAsAdmin() throws Exception {
        Map<String, String> form = formFields(get("/app"), "Home");
        form.putAll(Map.of("javaScriptEnabledField", "T", "inputUsername", "admin", "inputPassword", "TestPw123",
                "inputLanguage", "en", "loginSubmit", "Log in"));
        assertTrue(post(form).contains("<!-- Page: Dashboard -->"));
    }

    /** The name and value of each text, hidden and select field of the form whose service names the given text. */
    private static Map<String, String> formFields(String html, String formService) {
        Matcher forms = Pattern.compile("(?s)<form[^>]*>.*?</form>").matcher(html);
        String form = "";
        while (forms.find()) {
            if (forms.group().contains(formService)) {
                form = forms.group();
                break;
            }
        }
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher input = Pattern.compile("<input type=\"(?:hidden|text)\" name=\"([^\"]+)\"[^>]*? value=\"([^\"]*)\"").matcher(form);
        while (input.find()) {
            fields.put(input.group(1), input.group(2).replace("&amp;", "&"));
        }
        Matcher select = Pattern.compile("(?s)<select name=\"([^\"]+)\"[^>]*>(.*?)</select>").matcher(form);
        while (select.find()) {
            Matcher chosen = Pattern.compile("<option value=\"([^\"]*)\" selected").matcher(select.group(2));
            Matcher first = Pattern.compile("<option value=\"([^\"]*)\"").matcher(select.group(2));
            fields.put(select.group(1), chosen.find() ? chosen.group(1) : first.find() ? first.group(1) : "");
        }
        Matcher area = Pattern.compile("(?s)<textarea name=\"([^\"]+)\"[^>]*>(.*?)</textarea>").matcher(form);
        while (area.find()) {
            fields.put(area.group(1), area.group(2));
        }
        return fields;
    }

    private static String submitNamed(String html, String label) {
        Matcher submit = Pattern.compile("<input type=\"submit\" name=\"([^\"]+)\"[^>]*value=\"" + label + "\"").matcher(html);
        assertTrue(submit.find(), label);
        return submit.group(1);
    }

    private String printJob(String printer, String jobId) throws Exception {
        return provider("processPrintJob", "<param><value><dateTime.iso8601>20261215T06:00:00</dateTime.iso8601></value></param>"
                + str("srv1") + str(printer) + str("ws1") + str(jobId) + str("PCL") + str("report.pdf") + str("bob")
                + num(3) + num(1) + "<param><value><boolean>1</boolean></value></param>"
                + "<param><value><boolean>0</boolean></value></param>" + str("A4") + num(210) + num(297) + num(100)
                + "<param><value><boolean>0</boolean></value></param>" + num(0));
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

    private String get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(BASE + path.replace("&amp;", "&"))).GET());
    }

    private String post(Map<String, String> form) throws Exception {
        String body = form.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return send(HttpRequest.newBuilder(URI.create(BASE + "/app")).header("Content-Type", "application/x-www-form-urlencoded")
                .header("Origin", BASE).header("Referer", BASE + "/app").POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    private String send(HttpRequest.Builder request) throws Exception {
        HttpResponse<String> answer = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, answer.statusCode(), answer.body());
        return answer.body();
    }
}
