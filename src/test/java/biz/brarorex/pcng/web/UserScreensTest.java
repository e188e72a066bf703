/*
 * Runs the user pages under /user, and the internal REST resources they call, against one server
 * started for the whole class, as browser sessions would. startServer builds a temporary home with
 * edited payment-gateway plug-in settings and a local HTTP balance endpoint. It then starts the
 * server, completes the setup wizard and creates a funded internal user. Every test shares that
 * server, so settings and users added by one test stay for the others. Tests change settings
 * through the API helper, log in with WebSession, follow links and forms scraped from HTML with
 * regular expressions, and assert on page text or JSON fragments.
 */
package biz.brarorex.pcng.web;

import static biz.brarorex.pcng.server.WebSession.fields;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import biz.brarorex.pcng.ext.paymentgateway.commweb.CommWebPlugin;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.server.WebSession;
import biz.brarorex.pcng.webprint.WebPrintServerStandIn;

/** The user pages at /user of a started server, used by an internal user. */
class UserScreensTest {

    /**
     * Read from the system property userScreensTest.port, default 9540. PORT + 5 is only ever
     * written into the hosted payment page setting and compared in redirects and page text; no
     * test connects to it.
     */
    private static final int PORT = Integer.getInteger("userScreensTest.port", 9540);
    private static final String BASE = "http://localhost:" + PORT;
    /**
     * A desktop user-agent string, so pages answer as they would to a desktop browser; the mobile
     * test sends a phone string instead.
     */
    private static final String DESKTOP = "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0";

    /**
     * JUnit creates this directory once for the class because the field is static, and it serves
     * as the server's home for every test.
     */
    @TempDir
    static Path home;

    /**
     * The order matters. The balance endpoint must be running before the properties are written,
     * because its OS-chosen port goes into balance-inquiry-url. Both files are written before
     * TestServer.start so they are in place when the server starts. The wizard must finish before
     * the admin password TestPw123, used by every later call, exists.
     */
    @BeforeAll
    static void startServer() throws Exception {
        // TouchNet OneCard's balance inquiry, answered for every account.
        HttpServer oneCard = HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0);
        oneCard.createContext("/balance", exchange -> {
            // The same JSON is sent for any request to /balance, whatever account is asked about;
            // its 12.5 is the balance the summary test expects to see as 12.50.
            byte[] answer = "{\"Status\":\"OK\",\"Result\":{\"TransactionPass\":true,\"BalancePlusCredit\":12.5}}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            // Closing the exchange finishes the response; without it the client would wait for
            // more of the body.
            exchange.close();
        });
        oneCard.start();
        // The shipped payment-gateway plug-ins, TouchNet OneCard's top-up on demand chosen instead of
        // the network API's, with the external credit source, CommWeb and its balance display on.
        Path libExt = Files.createDirectories(home.resolve("lib-ext"));
        // String.replace changes every match. The first replace comments out each network-API line
        // by matching it after a newline, so an entry on the file's very first line would not be
        // matched. The second replace uncomments every line for the OneCard classes.
        Files.writeString(libExt.resolve("payment-gateway.plugin"), Files.readString(Path.of("src/home/lib-ext/payment-gateway.plugin"))
                .replace("\nbiz.brarorex.pcng.ext.paymentgateway.networkapi.", "\n#biz.brarorex.pcng.ext.paymentgateway.networkapi.")
                .replace("#biz.brarorex.pcng.ext.paymentgateway.touchnetOnecard.", "biz.brarorex.pcng.ext.paymentgateway.touchnetOnecard."));
        // Most replacements match "key=\n", an empty value followed by a newline. If the shipped
        // file already holds a value for a key, or that line lacks a trailing newline, the replace
        // silently changes nothing and the shipped value stays.
        Files.writeString(libExt.resolve("ext-payment-gateway.properties"), Files.readString(Path.of("src/home/lib-ext/ext-payment-gateway.properties"))
                .replace("external-credit-source.enabled=N", "external-credit-source.enabled=Y")
                .replace("external-credit-source.source=\n", "external-credit-source.source=MY_STUDENT_ACCOUNT\n")
                .replace("external-credit-source.allowed-amounts=\n", "external-credit-source.allowed-amounts=5,10\n")
                .replace("commweb.enabled=N", "commweb.enabled=Y").replace("commweb.merchant-id=\n", "commweb.merchant-id=M1\n")
                .replace("commweb.access-code=\n", "commweb.access-code=A1\n").replace("commweb.secret-key=\n", "commweb.secret-key=00112233445566778899AABBCCDDEEFF\n")
                .replace("commweb.hosted-payment-page-url=\n", "commweb.hosted-payment-page-url=http://localhost:" + (PORT + 5) + "/vpcpay\n")
                .replace("commweb.allowed-amounts=\n", "commweb.allowed-amounts=5,10\n")
                .replace("touchnet-onecard.enabled=N", "touchnet-onecard.enabled=Y").replace("account-id-source=\n", "account-id-source=USERNAME\n")
                .replace("touchnet-onecard.on-demand-transfer.enabled=N", "touchnet-onecard.on-demand-transfer.enabled=Y")
                .replace("balance-display.enabled=N", "balance-display.enabled=Y").replace("balance-display.label=\n", "balance-display.label=Campus card\n")
                .replace("balance-inquiry-url=\n", "balance-inquiry-url=http://localhost:" + oneCard.getAddress().getPort() + "/balance\n"));
        TestServer.start(home, PORT);
        api("getConfigValue", "system.setup-completed"); // waits until the server answers
        // The setup wizard, as a new administrator goes through it: password, organisation type,
        // costs and credit as offered, no user directory ("Skip"), then Finish.
        new WebSession(PORT, true).agent(DESKTOP).runSetupWizard("inputPassword", "TestPw123", "inputPasswordVerify", "TestPw123",
                "inputLocale", "", "orgTypeGroup", "0", "inputPageCost", "0.10", "inputInitialCredit", "5.00");
        // Internal users are switched on before addNewInternalUser is called on the next line.
        api("setConfigValue", "internal-users.enable", "Y");
        api("addNewInternalUser", "alice", "Secret123", "Alice A", "alice@example.com", "", "");
        // Unlike api(), TestServer.rpc takes the admin password as its first argument and passes
        // the number as a double, here a top-up of 10.0.
        TestServer.rpc(PORT, "api.adjustUserAccountBalance", "TestPw123", "alice", 10.0, "top-up");
    }

    @Test
    void webPrintTakesAnUploadedPdfToThePrintLogAndRefusesOtherFiles() throws Exception {
        // This setting and the printer registered below stay in place for the tests that run after
        // this one.
        api("setConfigValue", "user.web-print.enable", "Y");
        TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", "web-q", "lobby");
        WebSession admin = browser("admin", "TestPw123", "/app");
        String list = admin.get("/app?service=page/PrinterList");
        // The pattern is a regex fragment, so the Java literal "srv1\\\\web-q" becomes the regex
        // srv1\\web-q, which matches the link text srv1\web-q with one literal backslash.
        String details = admin.get(link(list, "PrinterList/\\$DirectLink[^\"]*", "srv1\\\\web-q"));
        Map<String, String> form = fields(details);
        // NOT_DISABLED keeps the printer enabled, and inputWebPrint=on marks it as a Web Print
        // printer before the form is saved with OK.
        form.put("inputDisableUntil", "NOT_DISABLED");
        form.put("inputWebPrint", "on");
        form.put("$Submit", "OK");
        admin.submit(form);
        WebPrintServerStandIn webPrintServer = new WebPrintServerStandIn(home.resolve("data/web-print-hot-folder").toFile(), BASE);
        webPrintServer.poll();

        WebSession alice = browser("alice", "Secret123", "/user");
        form = fields(alice.get("/app?service=page/UserWebPrint"));
        form.put("submitJob", "Submit a Job");
        // The only Web Print printer is chosen for the user: the wizard opens at copies and account.
        String page = alice.submit(form);
        assertTrue(page.contains("<!-- Page: UserWebPrintOptionsAndAccountSelection -->") && page.contains("srv1\\web-q"), page);
        form = fields(page);
        // One copy; Next leads to the upload page whose /upload/<digits> action upload() reads.
        form.put("inputCopies", "1");
        form.put("nextSubmit", "Next");
        page = alice.submit(form);

        // The text file is refused only when Print is pressed. The refusal page still carries the
        // upload action, so the PDF is uploaded from that same page.
        upload(alice, page, "notes.txt", "some notes".getBytes(StandardCharsets.UTF_8));
        page = alice.submit(fields(page), "nextSubmit", "Print");
        assertTrue(page.contains("This type of file cannot be printed with Web Print."), page);
        upload(alice, page, "report.pdf", pdf(2));
        page = alice.submit(fields(page), "nextSubmit", "Print");
        assertTrue(page.contains("Your document has been submitted for printing."), page);

        webPrintServer.poll();
        page = alice.get("/app?service=page/UserWebPrint");
        // (?s) lets . cross line breaks, so the name cell, the pages cell and the status can sit
        // on different lines of the page.
        assertTrue(page.matches("(?s).*report\\.pdf</td>\\s*<td class=\"pagesColumnValue\">2</td>.*Sent to the printer.*"), page);
        page = alice.get("/app?service=page/UserPrintLogs");
        assertTrue(page.contains("srv1\\web-q"), page);

        // A running server whose activity file holds no status line: the Mobile options page shows.
        Files.writeString(home.resolve("data/web-print-hot-folder/web-print-stand-in.web-print-server.activity"), "last-activity=" + System.currentTimeMillis() + "\n#END");
        // The activity file written just above sits in the web print hot folder; with it present,
        // the Mobile options page shows the Web print server: label.
        page = admin.get("/app?service=page/OptionsMobile");
        assertTrue(page.contains("Web print server:"), page);
    }

    @Test
    void userReleasesAHeldJobAndSeesTheSharedAccountsItMayCharge() throws Exception {
        // Both settings are needed for the user release page: one enables the release station, the
        // other lets the user release jobs.
        api("setConfigValue", "user.release-station.enable", "Y");
        api("setConfigValue", "user.release-station.can-release", "Y");
        TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", "hold-q", "lobby");
        // STANDARD release-station mode makes the queue hold jobs, so heldJob first answers a
        // status starting with HOLD.
        api("setPrinterProperty", "srv1", "hold-q", "advanced-config.release-station.mode", "STANDARD");
        assertTrue(heldJob("hold-q", "job-1").startsWith("HOLD"));
        WebSession alice = browser("alice", "Secret123", "/user");
        String page = alice.get("/app?service=page/UserReleaseJobs");
        // The link whose text is Print releases the job; its page is not checked. The outcome is
        // read from the print provider's next ask about job-1.
        alice.get(link(page, "jobs\\.\\$DirectLink[^\"]*", "Print"));
        assertEquals("PRINT", heldJob("hold-q", "job-1"));

        api("setConfigValue", "user.shared-accounts.enable", "Y");
        api("addNewSharedAccount", "Projects");
        api("addSharedAccountAccessUser", "Projects", "alice");
        TestServer.rpc(PORT, "api.adjustSharedAccountAccountBalance", "TestPw123", "Projects", 7.5, "seed");
        // The true and false flags and the empty string are passed in the order this API method
        // takes them.
        TestServer.rpc(PORT, "api.setUserAccountSelectionStandardPopup", "TestPw123", "alice", true, true, true, false, false, "");
        page = alice.get("/app?service=page/UserSharedAccounts");
        assertTrue(page.matches("(?s).*>Projects</td>\\s*<td class=\"balanceColumnValue\">7\\.50</td>.*"), page);
        Map<String, String> form = fields(page);
        // No shared account has this PIN, so Find answers with the no-match message.
        form.put("inputPINOrCode", "no-such-pin");
        assertTrue(alice.submit(form, "$Submit", "Find").contains("No shared account matches that PIN or code."));
    }

    @Test
    void aMobileBrowserLandsOnTheMobileSummaryAndReachesCardRedemption() throws Exception {
        api("setConfigValue", "user.web.mobile-summary.enabled", "Y");
        api("setConfigValue", "topup-cards.enable", "Y");
        // A phone user-agent string, so the server treats this session as a mobile browser.
        WebSession phone = new WebSession(PORT, true)
                .agent("Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) Mobile/15E148 Safari/604.1");
        phone.logIn("/user", "alice", "Secret123");
        String page = phone.get("/app?service=page/UserSummaryMobile");
        // The viewport meta tag marks the mobile layout, and the user appears as username followed
        // by full name in parentheses.
        assertTrue(page.contains("name=\"viewport\"") && page.contains("alice (Alice A)"), page);
        page = phone.get(link(page, "UserTopUpCardsMobile", "Redeem a card"));
        Map<String, String> form = fields(page);
        // A card number that was never imported; redeeming it keeps the user on the same mobile
        // page with an error.
        form.put("inputCardNumber", "NO-SUCH-CARD-1");
        page = phone.submit(form, "redeem", "Redeem card");
        assertTrue(page.contains("<!-- Page: UserTopUpCardsMobile -->") && page.contains("The card number is not valid."), page);
    }

    @Test
    void deletingTheUsedTopUpCardsKeepsTheUserWhoRedeemedOne() throws Exception {
        api("setConfigValue", "topup-cards.enable", "Y");
        // A separate user, so the card redeemed here does not change alice's balance, which other
        // tests read.
        api("addNewInternalUser", "erin", "Secret123", "Erin E", "erin@example.com", "", "");
        WebSession admin = new WebSession(PORT).agent(DESKTOP);
        admin.logInAsAdmin("TestPw123");
        // An empty address fragment makes the pattern accept any href, so only the link text
        // Import cards picks the link.
        String page = admin.get(link(admin.get("/app?service=page/TopUpCardList"), "", "Import cards"));
        byte[] cards = "CardNumber,BatchID,ValueNumber,Value,ExpDate,ExpDateDisplay\n\"7001000100\",\"B1\",\"5.00\",\"$5.00\",\"2099-12-31\",\"-\"\n"
                .getBytes(StandardCharsets.UTF_8);
        // The arguments give no extra fields, the name of the button labelled Import, that label,
        // and the file field inputFile holding the CSV bytes.
        page = admin.submitMultipart(page, Map.of(), WebSession.button(page, "Import"), "Import", "inputFile", cards);
        assertTrue(page.contains("Loaded 1 cards of batch B1."), page);
        // Redeeming through the API marks the card as used, so the delete below has a used card to
        // remove.
        assertTrue(api("useCard", "erin", "7001000100").contains("SUCCESS"));
        // The link is taken from the import result page, which still carries the Delete all used
        // cards link.
        page = admin.get(link(page, "", "Delete all used cards"));
        assertTrue(page.contains("All used cards were deleted."), page);
        // The answer is a raw XML string; <boolean>1</boolean> means erin still exists after her
        // used card was deleted.
        assertTrue(api("isUserExists", "erin").contains("<boolean>1</boolean>"));
    }

    @Test
    void mobileReleaseViewReleasesAHeldJobThroughItsRestResources() throws Exception {
        api("setConfigValue", "mobile-release.enable", "Y");
        TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", "mobile-q", "lobby");
        api("setPrinterProperty", "srv1", "mobile-q", "advanced-config.release-station.mode", "STANDARD");
        assertTrue(heldJob("mobile-q", "job-2").startsWith("HOLD"));
        WebSession phone = new WebSession(PORT, true).agent(DESKTOP);
        // A printer's code link (/mr/<code>) opens the view, which finds the printer from #find/<code>.
        String page = phone.get("/mr/mobile-q");
        assertTrue(page.contains("internal/mobilerelease/api/") && page.contains("#find"), page);

        // Every REST call below goes to this base path through call(), which adds same-origin
        // Origin and Referer headers.
        String api = "/rpc/api/rest/internal/mobilerelease/api/";
        // Passwords travel Base64-encoded in the password form field. A wrong one is refused with
        // "success":false before the right one is accepted.
        String wrong = java.util.Base64.getEncoder().encodeToString("wrong".getBytes(StandardCharsets.UTF_8));
        assertTrue(call(phone, "POST", api + "alice/log-in", "password=" + wrong).contains("\"success\":false"));
        String password = java.util.Base64.getEncoder().encodeToString("Secret123".getBytes(StandardCharsets.UTF_8));
        assertTrue(call(phone, "POST", api + "alice/log-in", "password=" + password).contains("\"success\":true"));
        // With remember-me on, a log-in by username alone reuses alice's session from this address.
        api("setConfigValue", "mobile-release.remember-me", "Y");
        String again = call(phone, "POST", api + "alice/log-in", null);
        // The setting is switched back off right after the one call and before the assertion, so a
        // failing assertion cannot leave remember-me on for other tests.
        api("setConfigValue", "mobile-release.remember-me", "N");
        assertTrue(again.contains("\"success\":true"), again);
        assertEquals("srv1\\mobile-q", call(phone, "GET", api + "look-up-printer?username=alice&searchTerm=mobile-q", null));
        // %5C is an encoded backslash, so printerName is srv1\mobile-q, the name the look-up above
        // returned.
        String jobs = call(phone, "GET", api + "held-jobs?username=alice&printerName=srv1%5Cmobile-q", null);
        // Only the first id in the JSON answer is used; it names the held job-2.
        Matcher id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(jobs);
        assertTrue(id.find(), jobs);
        String released = call(phone, "POST", api + "held-jobs/release?username=alice", "printerName=srv1%5Cmobile-q&jobIds%5B%5D="
                + URLEncoder.encode(id.group(1), StandardCharsets.UTF_8));
        assertTrue(released.contains("\"statusMessage\":\"success\""), released);
        assertEquals("PRINT", heldJob("mobile-q", "job-2"));
        // a cancel of alice's next job and of bob's held job on the same queue cancels only hers, and his job is not hers to release
        api("addNewUser", "bob");
        Object[] bobs = {new java.util.Date(), "srv1", "mobile-q", "ws1", "job-3", "PCL", "held.pdf", "bob", 3, 1, true, false, "A4", 210,
            297, 100, false, 0};
        assertTrue(heldJob("mobile-q", "job-4").startsWith("HOLD")
                && TestServer.rpc(PORT, "printprovider.processPrintJob", bobs).toString().startsWith("HOLD"));
        // substring from indexOf('|') keeps the '|' and everything after it. For an id written
        // X|Q, the suffix is |Q, encoded, which turns job-4 and job-3 into ids on the same queue.
        String queueHash = URLEncoder.encode(id.group(1).substring(id.group(1).indexOf('|')), StandardCharsets.UTF_8);
        call(phone, "POST", api + "held-jobs/cancel?username=alice", "jobIds%5B%5D=job-4" + queueHash + "&jobIds%5B%5D=job-3" + queueHash);
        assertEquals("CANCEL", heldJob("mobile-q", "job-4"));
        // job-3 belongs to bob, so releasing it as alice answers DoesNotHavePermission.
        String refused = call(phone, "POST", api + "held-jobs/release?username=alice", "printerName=srv1%5Cmobile-q&jobIds%5B%5D=job-3" + queueHash);
        assertTrue(refused.contains("\"statusMessage\":\"DoesNotHavePermission\""), refused);
        // The print provider still gets HOLD for bob's job, so neither the cancel nor the refused
        // release touched it.
        assertTrue(TestServer.rpc(PORT, "printprovider.processPrintJob", bobs).toString().startsWith("HOLD"));
    }

    @Test
    void ssoSettingsAreCheckedTestedAndOfferedOnTheLoginPage() throws Exception {
        WebSession admin = browser("admin", "TestPw123", "/app");
        String page = admin.get("/app?service=page/OptionsSsoSaml2");
        Map<String, String> form = fields(page);
        // An empty name and an invalid metadata URL each produce their own message on the same
        // page after Apply.
        form.putAll(Map.of("name", "", "configMethod", "1", "idpMetadataUrl", "not a url"));
        page = admin.submit(form, "$Submit", "Apply");
        assertTrue(page.contains("Enter a name for the configuration.") && page.contains("The metadata URL is not a valid"), page);

        // The identity provider's metadata cannot be had here: the test login ends on the result page.
        Map<String, String> settings = Map.of("name", "Campus IdP", "dataSourceFile", "Campus login", "enabled", "on",
                "configMethod", "1", "idpMetadataUrl", BASE + "/no-such-idp/metadata");
        form = fields(page);
        form.putAll(settings);
        // $Submit$0 is the name of the form's Test button; Apply is plain $Submit.
        page = admin.submit(form, "$Submit$0", "Test");
        assertTrue(page.contains("<!-- Page: SsoTestResult -->") && page.contains("Failed to load SAML metadata"), page);
        // The form is fetched again from the options page, because the test result page is a
        // different page.
        form = fields(admin.get("/app?service=page/OptionsSsoSaml2"));
        form.putAll(settings);
        page = admin.submit(form, "$Submit", "Apply");
        assertTrue(page.contains("The single sign-on configuration has been saved."), page);

        // The login page offers the provider; its gateway goes back to the login page when the
        // identity provider cannot be reached.
        WebSession user = new WebSession(PORT, true).agent(DESKTOP);
        form = fields(user.get("/user"));
        // The login form is sent with javaScriptEnabledField set to T, as a browser running the
        // page's scripts would send it.
        form.put("javaScriptEnabledField", "T");
        page = user.submit(form, "ssoProviderSubmit", "Campus login");
        assertTrue(page.contains("Single sign-on login failed."), page);
    }

    @Test
    void addCreditPagesTakeTheAmountAndGoAsFarAsTheOutsideService() throws Exception {
        WebSession alice = browser("alice", "Secret123", "/user");
        String summary = alice.get("/app?service=page/UserSummary");
        // The external credit source's stand-in has no credit and refuses the withdrawal.
        Map<String, String> form = fields(alice.get(link(summary, "ExtnAddCredit", "Add Credit")));
        // An amount of 0 still reaches the external credit source, whose refusal text is what the
        // page shows.
        form.put("inputAmount", "0");
        String page = alice.submit(form);
        assertTrue(page.contains("Unable to perform transaction: My Student Account is not available."), page);

        // CommWeb: the order goes to the bank's hosted payment page, which is not reachable here.
        form = fields(alice.get(link(summary, "ExtnCommWeb", "Add Credit")));
        form.put("inputAmount", "1");
        // The redirect is not followed, so only the Location header, which points at the hosted
        // payment page, is checked.
        String location = redirectOf(alice, form);
        assertTrue(location.startsWith("http://localhost:" + (PORT + 5) + "/vpcpay?") && location.contains("vpc_Amount=1000"), location);
    }

    @Test
    void summaryShowsTheExternalBalanceAndRatesShowPrinterNamesAsTheyAre() throws Exception {
        api("setConfigValue", "user.rates.enable", "Y");
        TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", "rates-q", "lobby");
        WebSession alice = browser("alice", "Secret123", "/user");
        String page = alice.get("/app?service=page/UserSummary");
        // 12.5 comes from the local balance endpoint, shown as 12.50 under the label set as
        // balance-display.label in startServer.
        assertTrue(page.matches("(?s).*<th>Campus card</th>\\s*<td>12\\.50</td>.*"), page);
        page = alice.get("/app?service=page/UserRates");
        // Inside the Java regex "\\\\" is one literal backslash, so the cell must show
        // srv1\rates-q with a single backslash, not an escaped one.
        assertTrue(page.matches("(?s).*displayNameColumnValue\">\\s*srv1\\\\rates-q\\s*<.*"), page);
    }

    @Test
    void commWebAccount2HandsAKnownOrderToTheCheckoutAndConfirmsItOnReturn() throws Exception {
        // The settings file is rewritten with account2 on, and the finally block puts back the
        // exact text read here so later tests see the file as it was.
        Path settings = home.resolve("lib-ext/ext-payment-gateway.properties");
        String shipped = Files.readString(settings);
        Files.writeString(settings, shipped.replace("commweb.account2=N", "commweb.account2=Y"));
        try {
            // The order and checkout session as ExtnCommWeb stores them after CommWeb's session
            // call (CommWeb's API is not reachable here).
            CommWebPlugin commWeb = PluginManager.getInstance().getPluginByClass(CommWebPlugin.class);
            // The order for alice of 5 is registered in the plug-in's order map, with the values
            // its session call would have stored.
            String orderId = commWeb.createNewOrder("alice", 5);
            commWeb.getCommWebOrder().put(orderId, new CommWebPlugin.CommWebOrder("indicator-1", "SESSION-1", "5.0"));
            WebSession alice = browser("alice", "Secret123", "/user");
            // An order ID with no stored order keeps the user on the payment page with an unknown
            // order message.
            String page = alice.get("/app?service=page/CommWebRedirect&orderID=nope");
            assertTrue(page.contains("<!-- Page: ExtnCommWeb -->") && page.contains("unknown order"), page);

            page = alice.get("/app?service=page/CommWebRedirect&orderID=" + orderId);
            // The checkout page loads its script from the configured gateway host, returns to
            // external/ExtnCommWeb when done, and passes the stored session id SESSION-1.
            assertTrue(page.contains("src=\"http://localhost:" + (PORT + 5) + "/static/checkout/checkout.min.js\"")
                    && page.contains("data-complete=\"" + BASE + "/app?service=external/ExtnCommWeb\"") && page.contains("id: 'SESSION-1'"), page);
            double before = (Double) TestServer.rpc(PORT, "api.getUserAccountBalance", "TestPw123", "alice");
            // The resultIndicator equals the one stored for the order, indicator-1, so the order
            // is confirmed and its amount is credited.
            page = alice.get("/app?service=external/ExtnCommWeb&resultIndicator=indicator-1&sessionVersion=2");
            assertTrue(page.contains("Funds have been added to your account"), page);
            // The balance must rise by exactly the order's 5, within 0.001, measured against the
            // value read just before the return call.
            assertEquals(before + 5, (Double) TestServer.rpc(PORT, "api.getUserAccountBalance", "TestPw123", "alice"), 0.001);
        } finally {
            Files.writeString(settings, shipped);
        }
    }

    @Test
    void webClientLoginLastsPastItsFirstPoll() throws Exception {
        // A plain session with no browser agent, as the web client's script calls the REST
        // resources.
        WebSession client = new WebSession(PORT);
        String user = "/rpc/api/rest/internal/webclient/users/alice";
        String login = call(client, "POST", user + "/log-in", "password=" + Base64.getEncoder().encodeToString("Secret123".getBytes()));
        assertTrue(login.contains("\"success\":true"), login);
        // The balance change after log-in must show up as a BalanceUpdate action rather than an
        // AuthenticationExpired one.
        TestServer.rpc(PORT, "api.adjustUserAccountBalance", "TestPw123", "alice", 1.0, "gift");
        String actions = call(client, "GET", user + "/pending-actions", null);
        assertTrue(actions.contains("\"BalanceUpdate\"") && !actions.contains("AuthenticationExpired"), actions);
    }

    @Test
    void webClientListsTheJobsOfTheLastHalfHourWithTheirTexts() throws Exception {
        // A user of her own: alice may be asked to choose an account for each job (another test).
        api("addNewInternalUser", "carol", "Secret123", "Carol C", "carol@example.com", "", "");
        TestServer.rpc(PORT, "api.adjustUserAccountBalance", "TestPw123", "carol", 1.0, "top-up");
        TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", "client-q", "lobby");
        // printed returns the processPrintJob status. All three jobs must print; old.pdf is dated
        // 45 minutes back, outside the half hour.
        assertTrue("PRINT".equals(printed("grey.pdf", 0, true)) && "PRINT".equals(printed("colour.pdf", 0, false))
                && "PRINT".equals(printed("old.pdf", 45, true)));
        WebSession client = new WebSession(PORT);
        String user = "/rpc/api/rest/internal/webclient/users/carol";
        call(client, "POST", user + "/log-in", "password=" + Base64.getEncoder().encodeToString("Secret123".getBytes()));
        String jobs = call(client, "GET", user + "/jobs/status", null);
        // old.pdf must be missing, since its 45 minutes lie outside the listed half hour.
        assertTrue(!jobs.contains("old.pdf"), jobs);
        for (String[] expected : new String[][] {{"grey.pdf", "Yes"}, {"colour.pdf", "No"}}) {
            // The pattern matches one flat JSON object with no nested braces holding the document
            // name. A grayscale job (true) must show Yes, a colour one (false) No.
            Matcher job = Pattern.compile("\\{[^{}]*\"documentName\":\"" + expected[0] + "\"[^{}]*}").matcher(jobs);
            assertTrue(job.find() && job.group().contains("\"statusFormatted\":\"Printed\"")
                    && job.group().contains("\"grayscaleFormatted\":\"" + expected[1] + "\""), jobs);
        }
    }

    /** The print provider asks about alice's job on the hold queue, as it does while the job waits. */
    private static String heldJob(String queue, String job) throws Exception {
        // The status string is returned. The tests see it start with HOLD while the job waits,
        // then PRINT after a release and CANCEL after a cancel.
        return (String) TestServer.rpc(PORT, "printprovider.processPrintJob", new java.util.Date(), "srv1", queue, "ws1", job,
                "PCL", "held.pdf", "alice", 3, 1, true, false, "A4", 210, 297, 100, false, 0);
    }

    /** The print provider reports carol's one-page job on client-q, printed the given minutes ago. */
    private static Object printed(String document, int minutesAgo, boolean grayscale) throws Exception {
        // minutesAgo * 60_000L is computed as a long; for 45 minutes that is 2,700,000 ms
        // subtracted from the current time.
        return TestServer.rpc(PORT, "printprovider.processPrintJob", new java.util.Date(System.currentTimeMillis() - minutesAgo * 60_000L),
                "srv1", "client-q", "ws1", document, "PCL", document, "carol", 1, 1, grayscale, false, "A4", 210, 297, 100, false, 0);
    }

    /** A PDF of the given number of pages. */
    private static byte[] pdf(int pages) throws Exception {
        // try-with-resources closes both the document and the stream, even if save fails.
        try (PDDocument doc = new PDDocument(); var out = new java.io.ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * Calls the API with the admin password and fails the test unless the XML answer contains
     * <params>. The raw text is returned for callers to search, for example for SUCCESS or
     * <boolean>1</boolean>.
     */
    private static String api(String method, String... args) throws Exception {
        String answer = TestServer.callApi(PORT, "TestPw123", method, args);
        assertTrue(answer.contains("<params>"), answer);
        return answer;
    }

    /** The first link whose address matches the pattern and whose text is the given one. */
    private static String link(String html, String href, String text) {
        Matcher m = Pattern.compile("href=\"([^\"]*" + href + ")\"[^>]*>" + text + "<").matcher(html);
        assertTrue(m.find(), html);
        return m.group(1).replace("&amp;", "&");
    }

    /** A desktop browser, logged in at the page. */
    private static WebSession browser(String user, String password, String where) throws Exception {
        WebSession browser = new WebSession(PORT, true).agent(DESKTOP);
        browser.logIn(where, user, password);
        return browser;
    }

    /** Posts the form to /app and answers where the server sends the browser, without going there. */
    private static String redirectOf(WebSession browser, Map<String, String> form) throws Exception {
        // A new client that shares the session's cookie handler. HttpClient's default redirect
        // policy does not follow redirects, so the Location header can be read. If there is none,
        // the answer is "".
        HttpClient once = HttpClient.newBuilder().cookieHandler(browser.client.cookieHandler().orElseThrow()).build();
        return once.send(browser.toApp().header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(WebSession.encode(form))).build(), HttpResponse.BodyHandlers.ofString())
                .headers().firstValue("Location").orElse("");
    }

    /** A call of the mobile release view's script: same-origin, form-encoded body when given. */
    private static String call(WebSession browser, String method, String path, String form) throws Exception {
        // Origin and Referer name the server itself so the request is same-origin. A null form
        // sends no body, as the GET calls and remember-me log-in do.
        return browser.send(HttpRequest.newBuilder(URI.create(BASE + path)).header("Origin", BASE)
                .header("Referer", BASE + "/mobile/release").header("Content-Type", "application/x-www-form-urlencoded")
                .method(method, form == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form))).body();
    }

    /** Sends a file to the upload address of the Web Print upload page, as its file form does. */
    private static void upload(WebSession browser, String page, String name, byte[] content) throws Exception {
        // The upload address is the first /upload/<digits> action on the page; the test fails if
        // there is none.
        Matcher action = Pattern.compile("action=\"(/upload/\\d+)\"").matcher(page);
        assertTrue(action.find(), page);
        // System.nanoTime makes a boundary for this one request; it must not appear inside the
        // file bytes.
        String boundary = "----upload" + System.nanoTime();
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        // The body is the part header, the raw file bytes and the closing boundary, sent in that
        // order; any status but 200 fails the test.
        HttpResponse<String> answer = browser.client.send(HttpRequest.newBuilder(URI.create(BASE + action.group(1)))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArrays(java.util.List.of(head, content, tail))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, answer.statusCode(), answer.body());
    }
}
