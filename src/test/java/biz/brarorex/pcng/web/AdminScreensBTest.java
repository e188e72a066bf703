package biz.brarorex.pcng.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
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

import biz.brarorex.pcng.domain.card.CardAssociationUrlLinkBuilder;
import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.service.ApplicationContextBeanProvider;
import biz.brarorex.pcng.service.ConfigManager;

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
        // A fax connector (a program the server runs) and the custom web folder of an installed server.
        Path fax = Files.createDirectories(home.resolve("bin/linux-x64/connectors/scan/fax")).resolve("testfax");
        Files.writeString(fax, "#!/bin/sh\nexit 0\n");
        assertTrue(fax.toFile().setExecutable(true));
        Files.createDirectories(home.resolve("custom/web"));
        TestServer.start(home, PORT);
        TestServer.callApi(PORT, "TestPw123", "getConfigValue", "system.setup-completed");
        // The setup wizard, as a new administrator goes through it: it also makes the template
        // account that new shared accounts copy and the groups that new internal users join.
        new AdminScreensBTest().completeSetupWizard();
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

    @Test
    void bulkAccountOperationAdjustsTheAccountsChosenByName() throws Exception {
        for (String account : new String[] {"dept-a", "dept-b", "other"}) {
            TestServer.callApi(PORT, "TestPw123", "addNewSharedAccount", account);
        }
        logInAsAdmin();
        Matcher link = Pattern.compile("href=\"([^\"]*)\">Bulk account operations").matcher(get("/app?service=page/AccountList"));
        assertTrue(link.find());
        String page = get(link.group(1));
        Map<String, String> form = formFields(page, "operationsForm");
        form.putAll(Map.of("inputChkAccountNameLike", "on", "inputAccountNameLike", "dept", "inputCreditOption", "1",
                "inputAdjustCreditValue", "5", "inputAddUsers", "on", "inputAddUserName", "nobody", submitNamed(page, "OK"), "OK"));
        assertTrue(post(form).contains("The user \"nobody\" does not exist."));
        form.remove("inputAddUsers");
        assertTrue(post(form).contains("The bulk account operation was started."));
        for (int i = 0; i < 20 && !balance("dept-b").equals("5.0"); i++) {
            Thread.sleep(500);
        }
        assertEquals("5.0", balance("dept-a"));
        assertEquals("5.0", balance("dept-b"));
        assertEquals("0.0", balance("other"));
    }

    @Test
    void scanActionsOfOtherTypesAreCreatedAndEdited() throws Exception {
        logInAsAdmin();
        get("/app?service=page/ScanActionList");
        String page = get("/app?service=direct/1/ScanActionList/$DirectLink");
        Map<String, String> form = formFields(page, "scanActionForm");
        form.putAll(Map.of("label", "To folder", "scanActionType", "1", "selectedFolderTarget", "TARGET_SPECIFY", submitNamed(page, "Apply"), "Apply"));
        assertTrue(post(form).contains("A destination folder is required."));
        form.put("FOLDERinputTarget", "/srv/scans");
        assertTrue(post(form).contains("The scan action was created."));

        page = get("/app?service=direct/1/ScanActionList/$DirectLink");
        form = formFields(page, "scanActionForm");
        form.putAll(Map.of("label", "To fax", "scanActionType", "3", "faxProvider", "testfax", "faxNumber", "5550000", submitNamed(page, "Apply"), "Apply"));
        assertTrue(post(form).contains("The scan action was created."));

        Matcher folder = Pattern.compile("href=\"([^\"]*)\">To folder<").matcher(get("/app?service=page/ScanActionList"));
        assertTrue(folder.find());
        page = get(folder.group(1));
        form = formFields(page, "scanActionForm");
        form.put("FOLDERinputTarget", "/srv/other");
        form.put(submitNamed(page, "OK"), "OK");
        String list = post(form);
        assertTrue(list.contains("The scan action was saved.") && list.contains("/srv/other") && list.contains("5550000"), list);
    }

    @Test
    void cardAssociationLinkSetsTheCardOfTheLoggedInUser() throws Exception {
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "internal-users.enable", "Y");
        TestServer.callApi(PORT, "TestPw123", "addNewInternalUser", "carol", "Carol123!", "Carol", "Carol@Example.com", "", "");
        // The link as the device API e-mails it after a card swipe that needs a second factor.
        String link = new CardAssociationUrlLinkBuilder(ApplicationContextBeanProvider.getBean(ConfigManager.class))
                .withDefaultServerAddress("localhost", PORT + 1).withEncryptionKey("ENCRYPTION_KEY_PLACEHOLDER")
                .withEncryptionSalt("ENCRYPTION_KEY_PLACEHOLDER" + "carol@example.com").withEncryptionKeyLength(128)
                .withCardNumber("7788").build();
        String path = link.substring(link.indexOf("/app"));
        Map<String, String> form = formFields(get("/user"), "Home");
        form.putAll(Map.of("inputUsername", "carol", "inputPassword", "Carol123!", "loginSubmit", "Log in"));
        post(form);
        assertTrue(get(path).contains("Your card was associated with your account."));
        assertTrue(TestServer.callApi(PORT, "TestPw123", "getUserProperty", "carol", "primary-card-number").contains("7788"));
        assertTrue(get(path.replace("cardnumber=", "cardnumber=x")).contains("This link is not valid."));
    }

    @Test
    void releaseStationKeepsTheQueuesToReleaseFromAndTo() throws Exception {
        for (String queue : new String[] {"rel-a", "rel-b"}) {
            provider("registerPrinter", str("srv1") + str(queue) + str("lobby"));
        }
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "ext-device.integration-enabled", "Y");
        logInAsAdmin();
        String page = get("/app?service=page/DeviceCreate");
        Matcher type = Pattern.compile("<option value=\"(\\d+)\">Fast Release").matcher(page);
        assertTrue(type.find());
        Map<String, String> form = formFields(page, "DeviceCreate");
        form.put("inputDeviceType", type.group(1));
        form.put("$Submit", "Choose");
        page = post(form);
        form = formFields(page, "DeviceCreate");
        form.putAll(Map.of("inputDeviceName", "fr1", "inputDeviceHostName", "10.1.1.1", "$PropertySelection", "MULTIPLE_QUEUES",
                checkboxBefore(page, "Release jobs to other printers"), "on", submitNamed(page, "Create device"), "Create device"));
        form.put(checkboxBefore(page, "Print release station"), "on");
        form.put(checkboxBefore(page, "srv1\\rel-a"), "on");
        form.put(checkboxBefore(page.substring(page.indexOf("Queues to release to")), "srv1\\rel-b"), "on");
        page = post(form);
        assertTrue(page.contains("<!-- Page: PrinterDetails -->"), page);
        assertTrue(page.contains("checked=\"checked\"/> srv1\\rel-a"));
        assertTrue(page.substring(page.indexOf("Queues to release to")).contains("checked=\"checked\"/> srv1\\rel-b"));

        form = formFields(page, "inputSelected");
        form.remove(checkboxBefore(page.substring(page.indexOf("Queues to release to")), "srv1\\rel-b"));
        form.put(submitNamed(page, "Apply"), "Apply");
        assertTrue(post(form).contains("Choose the print queues to release jobs to."));
    }

    @Test
    void adminLogoLayoutIsChosenWithTheLogo() throws Exception {
        logInAsAdmin();
        String page = get("/app?service=page/OptionsGeneral");
        Map<String, String> form = formFields(page, "ImageSelect");
        form.put("$ImageSelect", "ABOVE_NAVIGATION");
        form.put(submitNamed(page, "Apply"), "Apply");
        String boundary = "----b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, String> field : form.entrySet()) {
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                    + field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        Matcher upload = Pattern.compile("<input type=\"file\" name=\"([^\"]+)\"").matcher(page);
        while (upload.find()) {
            boolean logo = upload.group(1).equals("customAdminLogoFile");
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + upload.group(1) + "\"; filename=\""
                    + (logo ? "logo.png" : "") + "\"\r\nContent-Type: image/png\r\n\r\n" + (logo ? "PNG" : "") + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        String saved = send(HttpRequest.newBuilder(URI.create(BASE + "/app")).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .header("Origin", BASE).header("Referer", BASE + "/app").POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
        assertTrue(saved.contains("value=\"ABOVE_NAVIGATION\" checked=\"checked\""), saved);
        assertTrue(Files.exists(home.resolve("custom/web/admin-main-logo.png")));
    }

    private void completeSetupWizard() throws Exception {
        String page = get("/app");
        for (String button : new String[] {"Next", "Next", "Next", "Skip", "Finish"}) {
            Map<String, String> form = formFields(page, "setupForm");
            form.putAll(Map.of("inputPassword", "TestPw123", "inputPasswordVerify", "TestPw123", "orgTypeGroup", "1"));
            form.put(submitNamed(page, button), button);
            page = post(form);
        }
        assertTrue(page.contains("<!-- Page: SetupCompleted -->"), page);
    }

    private static String balance(String account) throws Exception {
        Matcher value = Pattern.compile("<double>([^<]*)").matcher(TestServer.callApi(PORT, "TestPw123", "getSharedAccountAccountBalance", account));
        return value.find() ? value.group(1) : "";
    }

    /** The name of the last check box written before the given text. */
    private static String checkboxBefore(String html, String text) {
        Matcher box = Pattern.compile("<input type=\"checkbox\" name=\"([^\"]+)\"").matcher(html.substring(0, html.indexOf(text)));
        String name = null;
        while (box.find()) {
            name = box.group(1);
        }
        assertTrue(name != null, text);
        return name;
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

    /** The name and value of each text, hidden, ticked check box and select field of the form whose service names the given text. */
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
        Matcher box = Pattern.compile("<input type=\"checkbox\" name=\"([^\"]+)\"[^>]*checked").matcher(form);
        while (box.find()) {
            fields.put(box.group(1), "on");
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
