/*
 * Prepares the server home before start: a security.properties file that allows scripts, an
 * executable fax connector and a custom/web folder. It then starts the server, runs the setup
 * wizard and adds user bob. Tests register print queues and send jobs through print provider RPC,
 * then use admin pages in a WebSession to read forms by a field name with form(page, name) and
 * press buttons found by their label. Some tests call server beans directly through
 * ApplicationContextBeanProvider. The Help test alone has @Order(1), so it runs before the rest.
 */
package biz.brarorex.pcng.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static biz.brarorex.pcng.server.WebSession.button;
import static biz.brarorex.pcng.server.WebSession.form;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.domain.card.CardAssociationUrlLinkBuilder;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.server.WebSession;
import biz.brarorex.pcng.service.ApplicationContextBeanProvider;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ThreadDetails;

import toshiba.eraser.StandInEraser;

/** Printer and device admin screens (scripting, charging, dashboard, admin rights, devices, scan actions, card association, release stations) of a started server, used by the administrator. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminScreensBTest {

    /**
     * The system property adminScreensBTest.port overrides the default 9520.
     */
    private static final int PORT = Integer.getInteger("adminScreensBTest.port", 9520);

    @TempDir
    static Path home;

    private final WebSession web = new WebSession(PORT, true).okOnly();

    @BeforeAll
    static void startServer() throws Exception {
        // Scripts run only where security.properties in the server folder allows them.
        Files.writeString(home.resolve("security.properties"), "security.print-and-device.script.enabled=Y\n");
        // A fax connector (a program the server runs) and the custom web folder of an installed server.
        Path fax = Files.createDirectories(home.resolve("bin/linux-x64/connectors/scan/fax")).resolve("testfax");
        // A shell script that only exits with status 0; setExecutable must succeed, because the
        // file is kept as a program to run.
        Files.writeString(fax, "#!/bin/sh\nexit 0\n");
        assertTrue(fax.toFile().setExecutable(true));
        // The logo test later expects its upload to appear in this folder.
        Files.createDirectories(home.resolve("custom/web"));
        TestServer.start(home, PORT);
        // Called with the password the wizard sets next; the answer is not checked.
        TestServer.callApi(PORT, "TestPw123", "getConfigValue", "system.setup-completed");
        // The setup wizard, as a new administrator goes through it: it also makes the template
        // account that new shared accounts copy and the groups that new internal users join.
        new WebSession(PORT, true).okOnly().runSetupWizard("inputPassword", "TestPw123", "inputPasswordVerify", "TestPw123",
                "orgTypeGroup", "1");
        // A boolean 1 in the XML-RPC answer means bob was added; his jobs are the ones printed and
        // charged below.
        assertTrue(TestServer.callApi(PORT, "TestPw123", "addNewUser", "bob").contains("<boolean>1</boolean>"));
    }

    /**
     * job-1 prints before any script exists. A script with a syntax error is refused and its line
     * is reported, then a script that loops and cancels is saved. job-2 is then cancelled, and the
     * job log and statistics tabs open.
     */
    @Test
    void scriptSetOnTheScriptingTabIsAppliedToTheNextJob() throws Exception {
        assertTrue(registerPrinter("script-q").contains("SUCCESS"));
        assertTrue(printJob("script-q", "job-1").contains("PRINT"));
        openPrinter("script-q");

        // sp selects the tab by its index: 4 holds scriptForm, while 5 and 6 are the job log and
        // statistics tabs checked at the end.
        String tab = web.get("/app?service=direct/1/PrinterDetails/printerOptionsTab.$DirectLink&sp=4");
        Map<String, String> form = form(tab, "scriptForm");
        form.put("inputScriptEnabled", "on");
        form.put(button(tab, "Apply"), "Apply");
        form.put("inputScriptBody", "function printJobHook(inputs, actions) {\n  actions.job.cancel(;\n}\n");
        String refused = web.submit(form);
        assertTrue(refused.contains("The script has an error"));
        // the failing line is marked
        assertTrue(refused.contains("The error is on line 2."), refused);
        // The loop runs past the run-time checks (every 10,000 instructions) and ends in time.
        form.put("inputScriptBody", "function printJobHook(inputs, actions) {\n  for (var i = 0; i < 100000; i++) {}\n"
                + "  actions.job.cancel();\n}\n");
        assertTrue(web.submit(form).contains("The settings have been saved."));

        // The saved hook cancels every job, so the next job's answer is CANCEL where job-1's was
        // PRINT.
        assertTrue(printJob("script-q", "job-2").contains("CANCEL"));
        assertTrue(web.get("/app?service=direct/1/PrinterDetails/printerOptionsTab.$DirectLink&sp=5").contains("jobLog.$DirectLink"));
        // In Java source \\ is one backslash, so the expected page text is srv1 followed by a
        // backslash and script-q.
        assertTrue(web.get("/app?service=direct/1/PrinterDetails/printerOptionsTab.$DirectLink&sp=6").contains("Statistics of srv1\\script-q"));
    }

    @Test
    void printerEmailPrintingAddressMustBeValidAndItsOwn() throws Exception {
        assertTrue(registerPrinter("mail-q1").contains("SUCCESS") && registerPrinter("mail-q2").contains("SUCCESS"));
        assertTrue(saveEmail("mail-q1", "not an address").contains("The email address is not valid."));
        assertTrue(saveEmail("mail-q1", "q1@example.com").contains("The settings have been saved."));
        // The address already set on mail-q1 is refused for mail-q2.
        assertTrue(saveEmail("mail-q2", "q1@example.com").contains("Another printer has this email address."));
    }

    @Test
    @Order(1)
    void helpOpensOnTheFirstVisitAfterTheSetupWizard() throws Exception {
        logInAsAdmin();
        assertTrue(web.get("/app?service=page/Help").contains("Support ID"));
    }

    @Test
    void chargingBySizeCategoryChargesItsSurchargeAndDiscount() throws Exception {
        assertTrue(registerPrinter("cost-q").contains("SUCCESS"));
        openPrinter("cost-q");
        String tab = web.get("/app?service=direct/1/PrinterDetails/printerOptionsTab.$DirectLink&sp=2");
        // Choosing SIZE_CATEGORY and submitting reloads the tab with the category charging form
        // read next.
        Map<String, String> type = form(tab, "chargeTypeForm");
        type.put("inputChargeType", "SIZE_CATEGORY");
        String page = web.submit(type);

        Map<String, String> form = form(page, "categoryCharging.chargingForm");
        form.put(button(page, "Apply"), "Apply");
        // The field names are generated by position: a base price of 1.00, 50 PERCENT_EXTRA for
        // one category and a malformed 1.2.3 PERCENT_LESS for the grayscale discount.
        form.putAll(Map.of("$ValidField", "1.00", "$TextField", "50", "$PropertySelection", "PERCENT_EXTRA",
                "$TextField$1", "1.2.3", "$PropertySelection$1", "PERCENT_LESS"));
        assertTrue(web.submit(form).contains("Grayscale discount must be a numeric value."));
        // Replacing the malformed value with 50 lets the same form save.
        form.put("$TextField$1", "50");
        assertTrue(web.submit(form).contains("The settings have been saved."));
        String answer = TestServer.callApi(PORT, "TestPw123", "getPrinterProperty", "srv1", "cost-q", "cost-model");
        assertTrue(answer.contains("SIZE_CATEGORY"), answer);

        // An A3 colour page costs 50 % more, an A4 grayscale page 50 % less.
        TestServer.rpc(PORT, "api.adjustUserAccountBalance", "TestPw123", "bob", 10.0, "");
        // With a base of 1.00 per page, A3 colour costs 1.00 × 1.5 = 1.50 and A4 grayscale costs
        // 1.00 × 0.5 = 0.50; the 1e-9 tolerance absorbs floating-point error.
        assertEquals(1.5, charge("cost-q", "a3-colour", false, "A3", 297, 420), 1e-9);
        assertEquals(0.5, charge("cost-q", "a4-grayscale", true, "A4", 210, 297), 1e-9);
    }

    @Test
    void environmentalDashboardShowsTheSheetsOfAUsersPrintedJobs() throws Exception {
        assertTrue(TestServer.callApi(PORT, "TestPw123", "addNewUser", "dora").contains("<boolean>1</boolean>"));
        assertTrue(registerPrinter("eco-q").contains("SUCCESS"));
        TestServer.rpc(PORT, "api.setPrinterCostSimple", "TestPw123", "srv1", "eco-q", 0.0);
        // Jobs of 3 and 5 pages add up to the 8 sheets that both the property wait and the
        // dashboard checks expect.
        for (int pages : new int[] {3, 5}) {
            assertEquals("PRINT", TestServer.rpc(PORT, "printprovider.processPrintJob", new Date(), "srv1", "eco-q", "ws1",
                    "eco-" + pages, "PCL", "report.pdf", "dora", pages, 1, true, false, "A4", 210, 297, 100, false, 0));
        }
        logInAsAdmin();
        // The server brings the printing statistics up to date every few seconds.
        TestServer.await("dora's pages counted",
                () -> TestServer.callApi(PORT, "TestPw123", "getUserProperty", "dora", "print-stats.page-count").contains(">8<"));
        // The dashboard is fetched after the wait, so the count has already been updated.
        String dashboard = web.get("/environment/dashboard/dora");
        assertTrue(dashboard.contains("<h2 id=\"user\">dora</h2>") && dashboard.contains("<td id=\"mySheetsWeek\">8</td>"), dashboard);
    }

    @Test
    void imagesOfTheDashboardTilesAndTheFujiXeroxAndDellScreensAnswer() throws Exception {
        logInAsAdmin();
        // Two fixed device images plus the image each of the five live tiles points to.
        List<String> images = new ArrayList<>(List.of("/device/fx/img/logo.png", "/device/dell/img/logo.png"));
        for (int tile = 1; tile <= 5; tile++) {
            // The src is an absolute URL; the regex drops scheme and host so the path is fetched
            // from this server, and every tile must hold an image.
            Matcher image = Pattern.compile("<image id=\"1\" src=\"http://[^/]+([^\"]+)\"").matcher(web.get("/environment/livetile/all/" + tile));
            assertTrue(image.find());
            images.add(image.group(1));
        }
        for (String image : images) {
            // open gives the raw response, so the Content-Type header can be checked for each
            // image.
            assertEquals("image/png", web.open(image).headers().firstValue("Content-Type").orElse(""), image);
        }
    }

    @Test
    void anAdministratorAddedOnAdminRightsLogsInWithTheirRights() throws Exception {
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "internal-users.enable", "Y");
        TestServer.callApi(PORT, "TestPw123", "addNewInternalUser", "dave", "DavePw123", "Dave", "dave@example.com", "", "");
        logInAsAdmin();
        String page = web.get("/app?service=page/AdminRightsList");
        Map<String, String> form = form(page, "inputAddUser");
        // Success is shown by the list linking dave with his full name in brackets.
        form.putAll(Map.of("inputAddUser", "dave", button(page, "Add user"), "Add user"));
        assertTrue(web.submit(form).contains("dave</a> (Dave)"));

        // A separate session logs dave in, so the admin session stays as it is.
        WebSession dave = new WebSession(PORT, true).okOnly();
        assertTrue(dave.logIn("/app", "dave", "DavePw123").body().contains("<!-- Page: Dashboard -->"));
        assertTrue(dave.get("/app?service=page/UserList").contains("<!-- Page: UserList -->"));

        page = web.get("/app?service=page/AdminRightsList");
        Matcher remove = Pattern.compile("href=\"([^\"]*)\"[^>]*>(?:<span>)?Remove<").matcher(page);
        // find starts at dave's entry, so the first Remove link after it is his; if the entry were
        // missing, indexOf would give -1 and find would throw.
        assertTrue(remove.find(page.indexOf("dave</a> (Dave)")), page);
        // Following the Remove link answers with the list, which must no longer show dave.
        assertFalse(web.get(remove.group(1)).contains("dave</a> (Dave)"));
    }

    @Test
    void creatingAValueLoaderDeviceOpensItsDetailsWithTheAttributeEditor() throws Exception {
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "ext-device.integration-enabled", "Y");
        logInAsAdmin();
        String page = web.get("/app?service=page/DeviceCreate");
        Matcher acceptor = Pattern.compile("<option value=\"(\\d+)\">VCC Cash Acceptor").matcher(page);
        assertTrue(acceptor.find(), page);
        Map<String, String> form = form(page, "DeviceCreate");
        form.put("inputDeviceType", acceptor.group(1));
        // Choose only reloads the form for the picked type, which then shows the name and host
        // fields.
        form.put("$Submit", "Choose");
        page = web.submit(form);
        form = form(page, "DeviceCreate");
        form.put("inputDeviceName", "cash1");
        form.put("inputDeviceHostName", "127.0.0.1");
        form.put(button(page, "Create device"), "Create device");
        page = web.submit(form);
        assertTrue(page.contains("<!-- Page: DeviceDetails -->") && page.contains("VCC Cash Acceptor"), page);

        // sp=2 opens the device tab that holds the attribute editor's add form.
        page = web.get("/app?service=direct/1/DeviceDetails/deviceOptionsTab.$DirectLink&sp=2");
        form = form(page, "attributeEditor.addForm");
        form.put("$TextField$1", "ext-device.note");
        form.put("$TextField$2", "by the door");
        form.put(button(page, "Add"), "Add");
        assertTrue(web.submit(form).contains("New key added."));
        // Submitting the same add form a second time is refused as a duplicate key.
        assertTrue(web.submit(form).contains("Not Saved. A key by that name already existed."));
    }

    @Test
    void bulkAccountOperationAdjustsTheAccountsChosenByName() throws Exception {
        for (String account : new String[] {"dept-a", "dept-b", "other"}) {
            TestServer.callApi(PORT, "TestPw123", "addNewSharedAccount", account);
        }
        logInAsAdmin();
        Matcher link = Pattern.compile("href=\"([^\"]*)\">Bulk account operations").matcher(web.get("/app?service=page/AccountList"));
        assertTrue(link.find());
        String page = web.get(link.group(1));
        Map<String, String> form = form(page, "operationsForm");
        // The name filter dept picks dept-a and dept-b but not other, and the credit change of 5
        // applies to them; adding the unknown user nobody makes the whole operation refused.
        form.putAll(Map.of("inputChkAccountNameLike", "on", "inputAccountNameLike", "dept", "inputCreditOption", "1",
                "inputAdjustCreditValue", "5", "inputAddUsers", "on", "inputAddUserName", "nobody", button(page, "OK"), "OK"));
        assertTrue(web.submit(form).contains("The user \"nobody\" does not exist."));
        // Unchecked boxes are not sent, so removing the key unticks adding users.
        form.remove("inputAddUsers");
        assertTrue(web.submit(form).contains("The bulk account operation was started."));
        // The operation runs in the background, so the test waits until dept-b shows 5.0 and then
        // checks all three accounts.
        TestServer.await("the bulk operation done", () -> balance("dept-b").equals("5.0"));
        assertEquals("5.0", balance("dept-a"));
        assertEquals("5.0", balance("dept-b"));
        assertEquals("0.0", balance("other"));
    }

    @Test
    void scanActionsOfOtherTypesAreCreatedAndEdited() throws Exception {
        logInAsAdmin();
        web.get("/app?service=page/ScanActionList");
        String page = web.get("/app?service=direct/1/ScanActionList/$DirectLink");
        Map<String, String> form = form(page, "scanActionForm");
        // Type 1 with TARGET_SPECIFY and no folder is refused; the folder is added next on the
        // same form.
        form.putAll(Map.of("label", "To folder", "scanActionType", "1", "selectedFolderTarget", "TARGET_SPECIFY", button(page, "Apply"), "Apply"));
        assertTrue(web.submit(form).contains("A destination folder is required."));
        form.put("FOLDERinputTarget", "/srv/scans");
        String created = web.submit(form);
        assertTrue(created.contains("The scan action was created."));
        // its Access tab: an unknown user is refused, a known one may use the action
        Map<String, String> access = form(created, "inputAddUser");
        access.putAll(Map.of("inputAddUser", "nobody", button(created, "Add user"), "Add user"));
        assertTrue(web.submit(access).contains("No user has this user name."));
        access.put("inputAddUser", "bob");
        assertTrue(web.submit(access).contains("<td>bob</td>"));

        page = web.get("/app?service=direct/1/ScanActionList/$DirectLink");
        form = form(page, "scanActionForm");
        // faxProvider testfax names the connector file written before the server started.
        form.putAll(Map.of("label", "To fax", "scanActionType", "3", "faxProvider", "testfax", "faxNumber", "5550000", button(page, "Apply"), "Apply"));
        assertTrue(web.submit(form).contains("The scan action was created."));

        Matcher folder = Pattern.compile("href=\"([^\"]*)\">To folder<").matcher(web.get("/app?service=page/ScanActionList"));
        assertTrue(folder.find());
        page = web.get(folder.group(1));
        form = form(page, "scanActionForm");
        form.put("FOLDERinputTarget", "/srv/other");
        form.put(button(page, "OK"), "OK");
        String list = web.submit(form);
        // The saved list must show the new folder together with the fax action's number.
        assertTrue(list.contains("The scan action was saved.") && list.contains("/srv/other") && list.contains("5550000"), list);
    }

    @Test
    void cardAssociationLinkSetsTheCardOfTheLoggedInUser() throws Exception {
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "internal-users.enable", "Y");
        // carol is created with capitals in her e-mail address, while the link's salt below uses
        // its lower-case form, and the link is still accepted.
        TestServer.callApi(PORT, "TestPw123", "addNewInternalUser", "carol", "Carol123!", "Carol", "Carol@Example.com", "", "");
        // The link as the device API e-mails it after a card swipe that needs a second factor.
        String link = new CardAssociationUrlLinkBuilder(ApplicationContextBeanProvider.getBean(ConfigManager.class))
                .withDefaultServerAddress("localhost", PORT + 1).withEncryptionKey("ENCRYPTION_KEY_PLACEHOLDER")
                .withEncryptionSalt("ENCRYPTION_KEY_PLACEHOLDER" + "carol@example.com").withEncryptionKeyLength(128)
                .withCardNumber("7788").build();
        // Only the part from /app on is kept, so the host and port built into the link are dropped
        // and the request goes to this session's server.
        String path = link.substring(link.indexOf("/app"));
        web.logIn("/user", "carol", "Carol123!");
        assertTrue(web.get(path).contains("Your card was associated with your account."));
        assertTrue(TestServer.callApi(PORT, "TestPw123", "getUserProperty", "carol", "primary-card-number").contains("7788"));
        // Changing the cardnumber parameter makes the link invalid.
        assertTrue(web.get(path.replace("cardnumber=", "cardnumber=x")).contains("This link is not valid."));
    }

    /**
     * erin has an empty e-mail address and the link's salt has none appended, and the link is
     * refused.
     */
    @Test
    void cardAssociationLinkOpenedByAUserWithoutEmailIsNotValid() throws Exception {
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "internal-users.enable", "Y");
        TestServer.callApi(PORT, "TestPw123", "addNewInternalUser", "erin", "Erin123!", "Erin", "", "", "");
        // Built in this JVM from the ConfigManager bean, with the same key, key length and server
        // address as the other card test.
        String link = new CardAssociationUrlLinkBuilder(ApplicationContextBeanProvider.getBean(ConfigManager.class))
                .withDefaultServerAddress("localhost", PORT + 1).withEncryptionKey("ENCRYPTION_KEY_PLACEHOLDER")
                .withEncryptionSalt("ENCRYPTION_KEY_PLACEHOLDER").withEncryptionKeyLength(128)
                .withCardNumber("7799").build();
        web.logIn("/user", "erin", "Erin123!");
        assertTrue(web.get(link.substring(link.indexOf("/app"))).contains("This link is not valid."));
    }

    @Test
    void releaseStationKeepsTheQueuesToReleaseFromAndTo() throws Exception {
        // Their SUCCESS answers are not checked here.
        for (String queue : new String[] {"rel-a", "rel-b"}) {
            registerPrinter(queue);
        }
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "ext-device.integration-enabled", "Y");
        logInAsAdmin();
        String page = web.get("/app?service=page/DeviceCreate");
        Matcher type = Pattern.compile("<option value=\"(\\d+)\">Fast Release").matcher(page);
        assertTrue(type.find());
        Map<String, String> form = form(page, "DeviceCreate");
        form.put("inputDeviceType", type.group(1));
        form.put("$Submit", "Choose");
        page = web.submit(form);
        form = form(page, "DeviceCreate");
        // checkboxBefore finds a box by the label written after it; Map.of takes at most ten
        // pairs, so the remaining boxes are added with put.
        form.putAll(Map.of("inputDeviceName", "fr1", "inputDeviceHostName", "10.1.1.1", "$PropertySelection", "MULTIPLE_QUEUES",
                checkboxBefore(page, "Release jobs to other printers"), "on", button(page, "Create device"), "Create device"));
        form.put(checkboxBefore(page, "Print release station"), "on");
        form.put(checkboxBefore(page, "srv1\\rel-a"), "on");
        // Both queue lists show srv1\rel-b, so the search starts at the release-to heading to tick
        // the box in the second list.
        form.put(checkboxBefore(page.substring(page.indexOf("Queues to release to")), "srv1\\rel-b"), "on");
        page = web.submit(form);
        assertTrue(page.contains("<!-- Page: PrinterDetails -->"), page);
        // A ticked box renders as checked="checked"/> followed by its label.
        assertTrue(page.contains("checked=\"checked\"/> srv1\\rel-a"));
        assertTrue(page.substring(page.indexOf("Queues to release to")).contains("checked=\"checked\"/> srv1\\rel-b"));

        form = form(page, "inputSelected");
        // Unticking the only queue to release to must be refused.
        form.remove(checkboxBefore(page.substring(page.indexOf("Queues to release to")), "srv1\\rel-b"));
        form.put(button(page, "Apply"), "Apply");
        assertTrue(web.submit(form).contains("Choose the print queues to release jobs to."));
    }

    @Test
    void loginMethodsOfAnHpDeviceAreSetOnItsSummaryTab() throws Exception {
        registerPrinter("hp-q");
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "ext-device.integration-enabled", "Y");
        // The HP app's registration, as the extdevice XML-RPC handler makes it once the app's vendor session is
        // checked (no vendor key is shipped).
        ThreadDetails.setValue("RPC_REMOTE_ADDRESS", "127.0.0.1");
        long id = ApplicationContextBeanProvider.getBean(ExtDeviceIntegrationAPI.class).registerDevice("hp1", "HP_JEDI", Set.of()).getDeviceId();
        logInAsAdmin();
        // sp=l followed by the device id opens that device's Summary tab.
        String page = web.get("/app?service=direct/1/DeviceList/$DirectLink&sp=l" + id);
        String username = checkboxBefore(page, "Username and password");
        String idNumber = checkboxBefore(page, "Identity number");
        Map<String, String> form = form(page, "inputEnableReleaseStation");
        form.putAll(Map.of(idNumber, "on", "inputEnableReleaseStation", "on", checkboxBefore(page, "srv1\\hp-q"), "on",
                button(page, "Apply"), "Apply"));
        // With both login boxes on, the post is refused; a copy is submitted so the form can be
        // posted again without the username box.
        assertTrue(web.submit(new HashMap<>(form)).contains("This device type cannot offer both username and identity number login."));
        form.remove(username);
        assertTrue(web.submit(form).contains("The settings have been saved."));

        // The checks treat the keys fields() returns from the reloaded page as the boxes that are
        // on.
        Map<String, String> saved = WebSession.fields(web.get("/app?service=direct/1/DeviceList/$DirectLink&sp=l" + id));
        assertTrue(saved.containsKey(idNumber) && !saved.containsKey(username) && saved.containsKey("inputEnableReleaseStation"), saved.toString());
    }

    @Test
    void secondPageOfAPrintersJobLogWithArchivingOnListsItsJobsWithTheirPreviews() throws Exception {
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "archiving.enabled", "Y");
        registerPrinter("arch-q");
        for (int job = 0; job < 11; job++) { // one more than a page holds, each archived by the print provider
            // One spool file per job, in the folder named by the job's last two arguments.
            Path spool = Files.createDirectories(home.resolve("data/archive/2026/12/15/" + job + "/uid" + job));
            Files.writeString(spool.resolve("pdl.pdf"), "%PDF-1.4\n");
            TestServer.rpc(PORT, "printprovider.processPrintJob5", new Date(), "srv1", "arch-q", "ws1", "arch-" + job, "PDF",
                    "doc" + job + ".pdf", "bob", 1, 1, true, false, "A4", 210, 297, 100, false, 0, "127.0.0.1", 0, "", "",
                    "uid" + job, "2026/12/15/" + job);
        }
        openPrinter("arch-q");
        // The href of page 2 of the job log table; the pattern ends in sp=2.
        Matcher page2 = Pattern.compile("href=\"([^\"]*jobLog\\.table\\.tablePages\\.linkPage[^\"]*sp=2)\"")
                .matcher(web.get("/app?service=direct/1/PrinterDetails/printerOptionsTab.$DirectLink&sp=5"));
        assertTrue(page2.find());
        String page = web.get(page2.group(1));
        // matches tests the whole string, so (?s) and a .* on both sides are needed.
        assertTrue(page.contains("<!-- Page: PrinterDetails -->") && page.matches("(?s).*<img alt=\"doc\\d+\\.pdf\" src=\"/archive/image/.*"), page);
    }

    @Test
    void dashboardShowsTheFiguresOfAnEraserOnceItHasErasedSheets() throws Exception {
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "ext-device.integration-enabled", "Y");
        // Port 0 is passed, and the actual port is read back with getPort.
        StandInEraser device = StandInEraser.start(0, "admin", "secret", 100, 10, 5);
        int port = device.getPort();
        logInAsAdmin();
        String page = web.createDevicePage("Toshiba Eraser", "eraser1", "inputAdminUsername", "admin", "inputAdminPassword", "secret");
        // The device's port is stored as a printer property, so the server reads counters from
        // there.
        TestServer.callApi(PORT, "TestPw123", "setPrinterProperty", "device", "eraser1", "advanced-config.ext-device.toshiba.eraser.port-num", "" + port);
        String details = "";
        String stats = "";
        try {
            // The first counters read are the device's baseline; the sheets it erases after them count.
            web.submit(form(page, "inputLocation"), button(page, "Apply"), "Apply");
            // Waits for the first read, which fixes the baseline.
            TestServer.await("eraser1's counters read",
                    () -> TestServer.callApi(PORT, "TestPw123", "getDeviceStatus", "eraser1").contains("counters from device."));
            details = web.get("/app?service=direct/1/DeviceList/$DirectLink&sp=l" + web.deviceId("eraser1"));
            // The second device on the same port reports higher counters: 130 − 100 = 30 erased
            // sheets.
            device.stop();
            device = StandInEraser.start(port, "admin", "secret", 130, 12, 6);
            web.submit(form(details, "inputLocation"), button(details, "Apply"), "Apply");
            // the erased, rejected and reused sheets are added up in that order
            TestServer.await("eraser1's sheets added up",
                    () -> TestServer.callApi(PORT, "TestPw123", "getConfigValue", "ext-device.toshiba.eraser.total-erased-sheets").contains(">30<")
                            && TestServer.callApi(PORT, "TestPw123", "getConfigValue", "ext-device.toshiba.eraser.total-reused-sheets").contains(">2<"));
            // Read inside try, so the device is stopped whether or not the waits succeed.
            stats = web.get("/rpc/api/rest/internal/dashboard/eraser_stats");
        } finally {
            // device points at the second one by now; the first was stopped inside the try.
            device.stop();
        }
        assertTrue(stats.contains("30 sheets erased") && stats.contains("67% of sheets erased"), stats);
        assertTrue(web.get("/app?service=page/Dashboard").contains("<div class=\"gadget\" id=\"gadget-eraser\">"));
    }

    @Test
    void adminLogoLayoutIsChosenWithTheLogo() throws Exception {
        logInAsAdmin();
        String page = web.get("/app?service=page/OptionsGeneral");
        Map<String, String> form = form(page, "ImageSelect");
        form.put("$ImageSelect", "ABOVE_NAVIGATION");
        form.put(button(page, "Apply"), "Apply");
        // nanoTime makes a boundary that the field values are unlikely to contain.
        String boundary = "----b" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, String> field : form.entrySet()) {
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                    + field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // Each file input on the page gets a part; only customAdminLogoFile carries a file,
        // logo.png with body PNG, and the others have an empty file name and body.
        Matcher upload = Pattern.compile("<input type=\"file\" name=\"([^\"]+)\"").matcher(page);
        while (upload.find()) {
            boolean logo = upload.group(1).equals("customAdminLogoFile");
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + upload.group(1) + "\"; filename=\""
                    + (logo ? "logo.png" : "") + "\"\r\nContent-Type: image/png\r\n\r\n" + (logo ? "PNG" : "") + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        String saved = web.send(web.toApp().header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))).body();
        assertTrue(saved.contains("value=\"ABOVE_NAVIGATION\" checked=\"checked\""), saved);
        // The upload is saved as a file in the custom/web folder made before start.
        assertTrue(Files.exists(home.resolve("custom/web/admin-main-logo.png")));
    }

    /**
     * Returns the first double in the answer as text, such as 5.0, or an empty string when there
     * is none, so the waits keep polling.
     */
    private static String balance(String account) throws Exception {
        Matcher value = Pattern.compile("<double>([^<]*)").matcher(TestServer.callApi(PORT, "TestPw123", "getSharedAccountAccountBalance", account));
        return value.find() ? value.group(1) : "";
    }

    /** The name of the last check box written before the given text. */
    private static String checkboxBefore(String html, String text) {
        // The HTML is cut at the first occurrence of the text and the last check box before it is
        // kept; if the text is missing, indexOf gives -1 and substring throws.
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
        // Logs in anew before each printer is opened; the regex \\\\ matches the literal backslash
        // between srv1 and the queue name.
        logInAsAdmin();
        Matcher link = Pattern.compile("href=\"(/app\\?service=direct/1/PrinterList/\\$DirectLink[^\"]*)\"[^>]*>srv1\\\\" + name + "<")
                .matcher(web.get("/app?service=page/PrinterList"));
        assertTrue(link.find());
        assertTrue(web.get(link.group(1)).contains("<!-- Page: PrinterDetails -->"));
    }

    /** Enters the e-mail printing address on the printer's Summary tab and presses OK; the page that answers. */
    private String saveEmail(String printer, String email) throws Exception {
        // sp=0 is the Summary tab; NOT_DISABLED and the OK button are added to what the page
        // already holds.
        openPrinter(printer);
        Map<String, String> form = WebSession.fields(web.get("/app?service=direct/1/PrinterDetails/printerOptionsTab.$DirectLink&sp=0"));
        form.putAll(Map.of("inputDisableUntil", "NOT_DISABLED", "email", email, "$Submit", "OK"));
        return web.submit(form);
    }

    private void logInAsAdmin() throws Exception {
        // Fails the test unless the login lands on the Dashboard.
        assertTrue(web.logIn("/app", "admin", "TestPw123").body().contains("<!-- Page: Dashboard -->"));
    }

    private static String printJob(String printer, String jobId) throws Exception {
        // A 3-page job from bob with a fixed calendar time; the answer, PRINT or CANCEL, is
        // returned as it stands.
        return (String) TestServer.rpc(PORT, "printprovider.processPrintJob", new GregorianCalendar(2026, 11, 15, 6, 0).getTime(),
                "srv1", printer, "ws1", jobId, "PCL", "report.pdf", "bob", 3, 1, true, false, "A4", 210, 297, 100, false, 0);
    }

    /** What bob is charged for a one-page job of the given paper size. */
    private static double charge(String printer, String jobId, boolean grayscale, String size, int width, int height) throws Exception {
        // The charge is the balance before minus the balance after; if 10.0 drops to 8.5, the
        // result is 1.5.
        double before = (Double) TestServer.rpc(PORT, "api.getUserAccountBalance", "TestPw123", "bob", "");
        assertEquals("PRINT", TestServer.rpc(PORT, "printprovider.processPrintJob", new GregorianCalendar(2026, 11, 15, 6, 0).getTime(),
                "srv1", printer, "ws1", jobId, "PCL", "report.pdf", "bob", 1, 1, grayscale, false, size, width, height, 100, false, 0));
        return before - (Double) TestServer.rpc(PORT, "api.getUserAccountBalance", "TestPw123", "bob", "");
    }

    private static String registerPrinter(String queue) throws Exception {
        // Registers the queue on srv1 at location lobby and returns the status text, which some
        // callers check for SUCCESS.
        return (String) TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", queue, "lobby");
    }
}
