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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.xmlrpc.XmlRpcClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.webprint.WebPrintServerStandIn;

/** The user pages at /user of a started server, used by an internal user. */
class UserScreensTest {

    private static final int PORT = Integer.getInteger("userScreensTest.port", 9540);
    private static final String BASE = "http://localhost:" + PORT;

    @TempDir
    static Path home;

    @BeforeAll
    static void startServer() throws Exception {
        // The shipped payment-gateway plug-ins, with the external credit source and CommWeb on.
        Path libExt = Files.createDirectories(home.resolve("lib-ext"));
        Files.copy(Path.of("src/home/lib-ext/payment-gateway.plugin"), libExt.resolve("payment-gateway.plugin"));
        Files.writeString(libExt.resolve("ext-payment-gateway.properties"), Files.readString(Path.of("src/home/lib-ext/ext-payment-gateway.properties"))
                .replace("external-credit-source.enabled=N", "external-credit-source.enabled=Y")
                .replace("external-credit-source.source=\n", "external-credit-source.source=MY_STUDENT_ACCOUNT\n")
                .replace("external-credit-source.allowed-amounts=\n", "external-credit-source.allowed-amounts=5,10\n")
                .replace("commweb.enabled=N", "commweb.enabled=Y").replace("commweb.merchant-id=\n", "commweb.merchant-id=M1\n")
                .replace("commweb.access-code=\n", "commweb.access-code=A1\n").replace("commweb.secret-key=\n", "commweb.secret-key=00112233445566778899AABBCCDDEEFF\n")
                .replace("commweb.hosted-payment-page-url=\n", "commweb.hosted-payment-page-url=http://localhost:" + (PORT + 5) + "/vpcpay\n")
                .replace("commweb.allowed-amounts=\n", "commweb.allowed-amounts=5,10\n"));
        TestServer.start(home, PORT);
        api("getConfigValue", "system.setup-completed"); // waits until the server answers
        // The setup wizard, as a new administrator goes through it: password, organisation type,
        // costs and credit as offered, no user directory ("Skip"), then Finish.
        Browser admin = new Browser();
        String page = admin.get("/app");
        for (String button : new String[] {"nextSubmit", "nextSubmit", "nextSubmit", "nextSubmit", "skipSubmit", "finishSubmit"}) {
            Map<String, String> form = fields(page);
            form.putAll(Map.of("inputPassword", "TestPw123", "inputPasswordVerify", "TestPw123", "inputLocale", "",
                    "orgTypeGroup", "0", "inputPageCost", "0.10", "inputInitialCredit", "5.00"));
            page = admin.post(form, button, "Go");
        }
        assertTrue(page.contains("<!-- Page: SetupCompleted -->"), page);
        api("setConfigValue", "internal-users.enable", "Y");
        api("addNewInternalUser", "alice", "Secret123", "Alice A", "alice@example.com", "", "");
        rpc("api.adjustUserAccountBalance", "TestPw123", "alice", 10.0, "top-up");
    }

    @Test
    void webPrintTakesAnUploadedPdfToThePrintLogAndRefusesOtherFiles() throws Exception {
        api("setConfigValue", "user.web-print.enable", "Y");
        rpc("printprovider.registerPrinter", "srv1", "web-q", "lobby");
        Browser admin = new Browser().logIn("admin", "TestPw123", "/app");
        String list = admin.get("/app?service=page/PrinterList");
        String details = admin.get(link(list, "PrinterList/\\$DirectLink[^\"]*", "srv1\\\\web-q"));
        Map<String, String> form = fields(details);
        form.put("inputDisableUntil", "NOT_DISABLED");
        form.put("inputWebPrint", "on");
        form.put("$Submit", "OK");
        admin.post(form);
        WebPrintServerStandIn webPrintServer = new WebPrintServerStandIn(home.resolve("data/web-print-hot-folder").toFile(), BASE);
        webPrintServer.poll();

        Browser alice = new Browser().logIn("alice", "Secret123", "/user");
        form = fields(alice.get("/app?service=page/UserWebPrint"));
        form.put("submitJob", "Submit a Job");
        // The only Web Print printer is chosen for the user: the wizard opens at copies and account.
        String page = alice.post(form);
        assertTrue(page.contains("<!-- Page: UserWebPrintOptionsAndAccountSelection -->") && page.contains("srv1\\web-q"), page);
        form = fields(page);
        form.put("inputCopies", "1");
        form.put("nextSubmit", "Next");
        page = alice.post(form);

        alice.upload(page, "notes.txt", "some notes".getBytes(StandardCharsets.UTF_8));
        page = alice.post(fields(page), "nextSubmit", "Print");
        assertTrue(page.contains("This type of file cannot be printed with Web Print."), page);
        alice.upload(page, "report.pdf", pdf(2));
        page = alice.post(fields(page), "nextSubmit", "Print");
        assertTrue(page.contains("Your document has been submitted for printing."), page);

        webPrintServer.poll();
        page = alice.get("/app?service=page/UserWebPrint");
        assertTrue(page.matches("(?s).*report\\.pdf</td>\\s*<td class=\"pagesColumnValue\">2</td>.*Sent to the printer.*"), page);
        page = alice.get("/app?service=page/UserPrintLogs");
        assertTrue(page.contains("srv1\\web-q"), page);
    }

    @Test
    void userReleasesAHeldJobAndSeesTheSharedAccountsItMayCharge() throws Exception {
        api("setConfigValue", "user.release-station.enable", "Y");
        api("setConfigValue", "user.release-station.can-release", "Y");
        rpc("printprovider.registerPrinter", "srv1", "hold-q", "lobby");
        api("setPrinterProperty", "srv1", "hold-q", "advanced-config.release-station.mode", "STANDARD");
        assertTrue(heldJob("hold-q", "job-1").startsWith("HOLD"));
        Browser alice = new Browser().logIn("alice", "Secret123", "/user");
        String page = alice.get("/app?service=page/UserReleaseJobs");
        alice.get(link(page, "jobs\\.\\$DirectLink[^\"]*", "Print"));
        assertEquals("PRINT", heldJob("hold-q", "job-1"));

        api("setConfigValue", "user.shared-accounts.enable", "Y");
        api("addNewSharedAccount", "Projects");
        api("addSharedAccountAccessUser", "Projects", "alice");
        rpc("api.adjustSharedAccountAccountBalance", "TestPw123", "Projects", 7.5, "seed");
        rpc("api.setUserAccountSelectionStandardPopup", "TestPw123", "alice", true, true, true, false, false, "");
        page = alice.get("/app?service=page/UserSharedAccounts");
        assertTrue(page.matches("(?s).*>Projects</td>\\s*<td class=\"balanceColumnValue\">7\\.50</td>.*"), page);
        Map<String, String> form = fields(page);
        form.put("inputPINOrCode", "no-such-pin");
        assertTrue(alice.post(form, "$Submit", "Find").contains("No shared account matches that PIN or code."));
    }

    @Test
    void aMobileBrowserLandsOnTheMobileSummaryAndReachesCardRedemption() throws Exception {
        api("setConfigValue", "user.web.mobile-summary.enabled", "Y");
        api("setConfigValue", "topup-cards.enable", "Y");
        Browser phone = new Browser("Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) Mobile/15E148 Safari/604.1");
        String page = phone.logIn("alice", "Secret123", "/user").get("/app?service=page/UserSummaryMobile");
        assertTrue(page.contains("name=\"viewport\"") && page.contains("alice (Alice A)"), page);
        page = phone.get(link(page, "UserTopUpCardsMobile", "Redeem a card"));
        Map<String, String> form = fields(page);
        form.put("inputCardNumber", "NO-SUCH-CARD-1");
        page = phone.post(form, "redeem", "Redeem card");
        assertTrue(page.contains("<!-- Page: UserTopUpCardsMobile -->") && page.contains("The card number is not valid."), page);
    }

    @Test
    void mobileReleaseViewReleasesAHeldJobThroughItsRestResources() throws Exception {
        api("setConfigValue", "mobile-release.enable", "Y");
        rpc("printprovider.registerPrinter", "srv1", "mobile-q", "lobby");
        api("setPrinterProperty", "srv1", "mobile-q", "advanced-config.release-station.mode", "STANDARD");
        assertTrue(heldJob("mobile-q", "job-2").startsWith("HOLD"));
        Browser phone = new Browser();
        // A printer's code link (/mr/<code>) opens the view, which finds the printer from #find/<code>.
        String page = phone.get("/mr/mobile-q");
        assertTrue(page.contains("internal/mobilerelease/api/") && page.contains("#find"), page);

        String api = "/rpc/api/rest/internal/mobilerelease/api/";
        String wrong = java.util.Base64.getEncoder().encodeToString("wrong".getBytes(StandardCharsets.UTF_8));
        assertTrue(phone.call("POST", api + "alice/log-in", "password=" + wrong).contains("\"success\":false"));
        String password = java.util.Base64.getEncoder().encodeToString("Secret123".getBytes(StandardCharsets.UTF_8));
        assertTrue(phone.call("POST", api + "alice/log-in", "password=" + password).contains("\"success\":true"));
        assertEquals("srv1\\mobile-q", phone.call("GET", api + "look-up-printer?username=alice&searchTerm=mobile-q", null));
        String jobs = phone.call("GET", api + "held-jobs?username=alice&printerName=srv1%5Cmobile-q", null);
        Matcher id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(jobs);
        assertTrue(id.find(), jobs);
        String released = phone.call("POST", api + "held-jobs/release?username=alice", "printerName=srv1%5Cmobile-q&jobIds%5B%5D="
                + URLEncoder.encode(id.group(1), StandardCharsets.UTF_8));
        assertTrue(released.contains("\"statusMessage\":\"success\""), released);
        assertEquals("PRINT", heldJob("mobile-q", "job-2"));
    }

    @Test
    void ssoSettingsAreCheckedTestedAndOfferedOnTheLoginPage() throws Exception {
        Browser admin = new Browser().logIn("admin", "TestPw123", "/app");
        String page = admin.get("/app?service=page/OptionsSsoSaml2");
        Map<String, String> form = fields(page);
        form.putAll(Map.of("name", "", "configMethod", "1", "idpMetadataUrl", "not a url"));
        page = admin.post(form, "$Submit", "Apply");
        assertTrue(page.contains("Enter a name for the configuration.") && page.contains("The metadata URL is not a valid"), page);

        // The identity provider's metadata cannot be had here: the test login ends on the result page.
        Map<String, String> settings = Map.of("name", "Campus IdP", "dataSourceFile", "Campus login", "enabled", "on",
                "configMethod", "1", "idpMetadataUrl", BASE + "/no-such-idp/metadata");
        form = fields(page);
        form.putAll(settings);
        page = admin.post(form, "$Submit$0", "Test");
        assertTrue(page.contains("<!-- Page: SsoTestResult -->") && page.contains("Failed to load SAML metadata"), page);
        form = fields(admin.get("/app?service=page/OptionsSsoSaml2"));
        form.putAll(settings);
        page = admin.post(form, "$Submit", "Apply");
        assertTrue(page.contains("The single sign-on configuration has been saved."), page);

        // The login page offers the provider; its gateway goes back to the login page when the
        // identity provider cannot be reached.
        Browser user = new Browser();
        form = fields(user.get("/user"));
        form.put("javaScriptEnabledField", "T");
        page = user.post(form, "ssoProviderSubmit", "Campus login");
        assertTrue(page.contains("Single sign-on login failed."), page);
    }

    @Test
    void addCreditPagesTakeTheAmountAndGoAsFarAsTheOutsideService() throws Exception {
        Browser alice = new Browser().logIn("alice", "Secret123", "/user");
        String summary = alice.get("/app?service=page/UserSummary");
        // The external credit source's stand-in has no credit and refuses the withdrawal.
        Map<String, String> form = fields(alice.get(link(summary, "ExtnAddCredit", "Add Credit")));
        form.put("inputAmount", "0");
        String page = alice.post(form);
        assertTrue(page.contains("Unable to perform transaction: My Student Account is not available."), page);

        // CommWeb: the order goes to the bank's hosted payment page, which is not reachable here.
        form = fields(alice.get(link(summary, "ExtnCommWeb", "Add Credit")));
        form.put("inputAmount", "1");
        String location = alice.redirectOf(form);
        assertTrue(location.startsWith("http://localhost:" + (PORT + 5) + "/vpcpay?") && location.contains("vpc_Amount=1000"), location);
    }

    /** The print provider asks about alice's job on the hold queue, as it does while the job waits. */
    private static String heldJob(String queue, String job) throws Exception {
        return (String) rpc("printprovider.processPrintJob", new java.util.Date(), "srv1", queue, "ws1", job, "PCL",
                "held.pdf", "alice", 3, 1, true, false, "A4", 210, 297, 100, false, 0);
    }

    /** A PDF of the given number of pages. */
    private static byte[] pdf(int pages) throws Exception {
        try (PDDocument doc = new PDDocument(); var out = new java.io.ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static String api(String method, String... args) throws Exception {
        String answer = TestServer.callApi(PORT, "TestPw123", method, args);
        assertTrue(answer.contains("<params>"), answer);
        return answer;
    }

    /** An XML-RPC call with typed arguments (the print provider's, or api.* with the token first). */
    private static Object rpc(String method, Object... args) throws Exception {
        String path = method.startsWith("api.") ? "/rpc/api/xmlrpc" : "/rpc/providers/xmlrpc";
        return new XmlRpcClient(BASE + path).execute(method, new Vector<>(Arrays.asList(args)));
    }

    /** The first link whose address matches the pattern and whose text is the given one. */
    private static String link(String html, String href, String text) {
        Matcher m = Pattern.compile("href=\"([^\"]*" + href + ")\"[^>]*>" + text + "<").matcher(html);
        assertTrue(m.find(), html);
        return m.group(1).replace("&amp;", "&");
    }

    /** The hidden fields of the page's forms (the service, its parameters and the form's field list). */
    private static Map<String, String> fields(String html) {
        Map<String, String> form = new LinkedHashMap<>();
        Matcher input = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\"(?: id=\"[^\"]*\")? value=\"([^\"]*)\"").matcher(html);
        while (input.find()) {
            form.put(input.group(1), input.group(2).replace("&amp;", "&"));
        }
        return form;
    }

    /** A browser session: cookies kept, redirects followed. */
    private static final class Browser {
        private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NORMAL).build();
        private final String userAgent;

        Browser() {
            this("Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0");
        }

        Browser(String userAgent) {
            this.userAgent = userAgent;
        }

        Browser logIn(String user, String password, String where) throws Exception {
            String page = get(where);
            // With single sign-on on, the login page first offers the providers.
            Matcher passwordLogin = Pattern.compile("href=\"([^\"]*Home/\\$DirectLink[^\"]*)\">Log in with username and password<").matcher(page);
            if (passwordLogin.find()) {
                page = get(passwordLogin.group(1).replace("&amp;", "&"));
            }
            Map<String, String> form = fields(page);
            form.put("javaScriptEnabledField", "T");
            form.put("inputUsername", user);
            form.put("inputPassword", password);
            form.put("loginSubmit", "Log in");
            post(form);
            return this;
        }

        String get(String path) throws Exception {
            return send(HttpRequest.newBuilder(URI.create(BASE + path)).GET());
        }

        /** Posts the form to /app with one more field, as a press of that button does. */
        String post(Map<String, String> form, String... field) throws Exception {
            if (field.length == 2) {
                form.put(field[0], field[1]);
            }
            String body = form.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
            return send(HttpRequest.newBuilder(URI.create(BASE + "/app")).header("Origin", BASE).header("Referer", BASE + "/app")
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)));
        }

        /** Posts the form to /app and answers where the server sends the browser, without going there. */
        String redirectOf(Map<String, String> form) throws Exception {
            String body = form.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
            HttpClient once = HttpClient.newBuilder().cookieHandler(client.cookieHandler().orElseThrow()).build();
            return once.send(HttpRequest.newBuilder(URI.create(BASE + "/app")).header("Origin", BASE).header("Referer", BASE + "/app")
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                    HttpResponse.BodyHandlers.ofString()).headers().firstValue("Location").orElse("");
        }

        /** A call of the mobile release view's script: same-origin, form-encoded body when given. */
        String call(String method, String path, String form) throws Exception {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path)).header("Origin", BASE)
                    .header("Referer", BASE + "/mobile/release").header("Content-Type", "application/x-www-form-urlencoded")
                    .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form));
            return send(request);
        }

        /** Sends a file to the upload address of the Web Print upload page, as its file form does. */
        void upload(String page, String name, byte[] content) throws Exception {
            Matcher action = Pattern.compile("action=\"(/upload/\\d+)\"").matcher(page);
            assertTrue(action.find(), page);
            String boundary = "----upload" + System.nanoTime();
            byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
            byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
            HttpResponse<String> answer = client.send(HttpRequest.newBuilder(URI.create(BASE + action.group(1)))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArrays(java.util.List.of(head, content, tail))).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, answer.statusCode(), answer.body());
        }

        private String send(HttpRequest.Builder request) throws Exception {
            return client.send(request.header("User-Agent", userAgent).build(), HttpResponse.BodyHandlers.ofString()).body();
        }
    }
}
