/*
 * Starts one server for the whole class in a temporary home, runs the setup wizard, then uses the
 * API to turn on internal users, add the group Staff and add three internal users, with bob placed
 * in Staff. The tests then drive the admin web pages over HTTP and read the returned HTML with
 * regular expressions. Each test instance gets a new admin WebSession, but all tests share the one
 * server. Data one test leaves behind, such as dave's balance or the registered site server, is
 * still there for later tests, so each assertion checks only what its own test needs.
 */
package biz.brarorex.pcng.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static biz.brarorex.pcng.server.WebSession.button;
import static biz.brarorex.pcng.server.WebSession.fields;
import static biz.brarorex.pcng.server.WebSession.form;

import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.server.WebSession;
import biz.brarorex.pcng.util.ApplicationInfo;

/**
 * Admin scopes (Admin Rights of one administrator), the user list's filters and its report, and the server
 * choice of Create device, on a started server used by the administrator.
 */
class AdminScopesTest {

    /**
     * The system property adminScopesTest.port overrides the port, for example
     * -DadminScopesTest.port=9900; Integer.getInteger falls back to 9880 when the property is
     * unset or not a number.
     */
    private static final int PORT = Integer.getInteger("adminScopesTest.port", 9880);

    @TempDir
    static Path home;

    private final WebSession admin = new WebSession(PORT);

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start(home, PORT);
        // Called with the password the wizard sets on the next line; its answer is not checked.
        TestServer.callApi(PORT, "TestPw123", "getConfigValue", "system.setup-completed");
        // The wizard sets TestPw123 as the admin password, which every later callApi and
        // logInAsAdmin here depends on.
        new WebSession(PORT, true).runSetupWizard("inputPassword", "TestPw123", "inputPasswordVerify", "TestPw123",
                "orgTypeGroup", "0");
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "internal-users.enable", "Y");
        TestServer.callApi(PORT, "TestPw123", "addNewGroup", "Staff");
        // Each user gets the password Secret123! and a full name equal to the user name; carol
        // later logs in with that password.
        for (String user : new String[] {"bob", "carol", "dave"}) {
            TestServer.callApi(PORT, "TestPw123", "addNewInternalUser", user, "Secret123!", user, user + "@example.com", "", "");
        }
        // bob joins Staff once the new group's synchronisation (a background task) is done
        TestServer.await("the group's synchronisation done",
                () -> TestServer.rpc(PORT, "api.getTaskStatus").toString().contains("completed=true"));
        TestServer.callApi(PORT, "TestPw123", "addUserToGroup", "bob", "Staff");
    }

    /**
     * carol is added as an administrator limited to Staff, so her user list shows only bob, while
     * the built-in administrator still sees all three users.
     */
    @Test
    void administratorLimitedToAGroupSeesOnlyItsUsers() throws Exception {
        admin.logInAsAdmin("TestPw123");
        String page = admin.get("/app?service=page/AdminRightsList");
        Map<String, String> form = form(page, "inputAddUser");
        form.put("inputAddUser", "carol");
        page = admin.submit(form, button(page, "Add user"), "Add user");
        // After carol is added, the Admin Rights list links her name to her rights page; group 1
        // is that link's href, passed to get as it stands.
        Matcher edit = Pattern.compile("href=\"([^\"]*)\">carol<").matcher(page);
        assertTrue(edit.find(), page);
        form = form(admin.get(edit.group(1)), "inputAccessToSomeGroups");
        // The flag and the group it limits to are set together, so the saved rights cover Staff
        // only.
        form.putAll(Map.of("inputAccessToSomeGroups", "true", "inputLimitAccessToGroups", "Staff"));
        // The field $Submit with value OK acts as the pressed button.
        page = admin.submit(form, "$Submit", "OK");
        assertTrue(page.contains("The administrator rights were saved."), page);

        WebSession carol = new WebSession(PORT);
        carol.logIn("/app", "carol", "Secret123!");
        // users keeps page order, so each equality checks both which names are shown and their
        // order.
        assertEquals(List.of("bob"), users(carol.get("/app?service=page/UserList")));
        assertEquals(List.of("bob", "carol", "dave"), users(admin.get("/app?service=page/UserList")));
    }

    /**
     * Sets dave's balance to 10, checks that a non-numeric minimum balance is refused, checks that
     * a minimum of 5 leaves only dave, then checks that the HTML report of the filtered list holds
     * dave but not bob.
     */
    @Test
    void userListFiltersByBalanceAndItsReportListsTheFilteredUsers() throws Exception {
        TestServer.rpc(PORT, "api.setUserAccountBalance", "TestPw123", "dave", 10.0, "");
        admin.logInAsAdmin("TestPw123");
        String page = admin.get("/app?service=page/UserList");
        Map<String, String> form = form(page, "filterForm");
        form.put("inputFilterMinBalance", "abc");
        assertTrue(admin.submit(form, button(page, "Apply filter"), "Apply filter")
                .contains("Balance at least must be a numeric value."));
        // The same form map is reused, so only the filter field changes; all other fields keep the
        // values read from the first page.
        form.put("inputFilterMinBalance", "5");
        page = admin.submit(form, button(page, "Apply filter"), "Apply filter");
        assertEquals(List.of("dave"), users(page));

        // Picks the report link by its DirectLink id ending in $1 and its title HTML; the
        // backslashes make the $ and the dots literal.
        Matcher report = Pattern.compile("href=\"([^\"]*UserList/\\$ReportLink\\.\\$DirectLink\\$1[^\"]*)\" title=\"HTML\"")
                .matcher(page);
        assertTrue(report.find(), page);
        // open returns the raw response, and the report link answers with a redirect; orElseThrow
        // fails the test when there is no Location header.
        String location = admin.open(report.group(1)).headers().firstValue("Location").orElseThrow();
        // The Location header is absolute, so admin.base is removed to turn it into the path that
        // get expects.
        String html = admin.get(location.replace(admin.base, ""));
        // Checking both that dave is present and that bob is absent makes a report that ignored
        // the filter fail.
        assertTrue(html.contains(">dave<") && !html.contains(">bob<"), html);
    }

    /**
     * A site server registers over REST and device integration is turned on. Create device then
     * offers No server selected, the primary server and Branch, and refuses a device with no
     * server. A second device is then moved to Branch from its Summary tab.
     */
    @Test
    void createDeviceAsksWhichServerManagesTheDevice() throws Exception {
        // A site server registers itself with this (primary) server.
        ApplicationInfo info = ApplicationInfo.getInstance();
        // Every value is wrapped in a one-element array. The API and version numbers come from
        // Server and ApplicationInfo, so they match the running code.
        String registration = "{\"uuid\":[\"site-1\"],\"hostname\":[\"branch-host\"],\"displayName\":[\"Branch\"],"
                + "\"state\":[\"ONLINE\"],\"apiver\":[" + Server.getServerAPIVersion() + "],\"majorver\":["
                + info.getMajorVersion() + "],\"minorver\":[" + info.getMinorVersion() + "],\"buildid\":[\""
                + info.getBuildID() + "\"],\"syncticks\":[0],\"adminUsername\":[\"admin\"],\"adminPassword\":[\"TestPw123\"]}";
        // The registration call must answer with AUTHORIZED; the admin user name and password it
        // carries are inside the JSON.
        assertTrue(admin.send(HttpRequest.newBuilder(URI.create(admin.base + "/rpc/api/rest/primary/registerCreate"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(registration)))
                .body().contains("AUTHORIZED"));
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "ext-device.integration-enabled", "Y");

        admin.logInAsAdmin("TestPw123");
        String page = admin.get("/app?service=page/DeviceCreate");
        // The device type's id is read from its option in the select instead of being written into
        // the test.
        Matcher type = Pattern.compile("<option value=\"(\\d+)\">VCC Cash Acceptor<").matcher(page);
        assertTrue(type.find(), page);
        Map<String, String> form = fields(page);
        form.put("inputDeviceType", type.group(1));
        // This first post carries no button and only picks the type; the page that answers is the
        // one with the server select.
        page = admin.post(form).body();
        Matcher primary = Pattern.compile("<option value=\"(\\d+)\">Primary server<").matcher(page);
        assertTrue(page.contains(">No server selected<") && primary.find() && page.contains(">Branch<"), page);

        form = fields(page);
        // button(page, "Create device") gives the button's field name, and the button's label is
        // its value; no server is chosen yet, so the next post is refused.
        form.putAll(Map.of("inputDeviceType", type.group(1), "inputDeviceName", "cash1", "inputDeviceHostName", "127.0.0.1",
                button(page, "Create device"), "Create device"));
        assertTrue(admin.post(form).body().contains("Choose the server that manages this device."));
        // The second post picks the primary server's option value, and success is shown by the
        // DeviceDetails page.
        form.put("inputDeviceSiteServer", primary.group(1));
        page = admin.post(form).body();
        assertTrue(page.contains("<!-- Page: DeviceDetails -->"), page);

        // A device's Summary moves it to another server (one that has just registered is online).
        page = admin.createDevicePage("Toshiba v3+", "tosh1", "inputDeviceSiteServer", primary.group(1));
        // createDevicePage has just made tosh1 with the primary server; its answer must list
        // Branch as an option.
        Matcher branch = Pattern.compile("<option value=\"(\\d+)\">Branch<").matcher(page);
        assertTrue(page.contains("<!-- Page: PrinterDetails -->") && branch.find(), page);
        form = form(page, "inputDeviceSiteServer");
        // Applying Branch is checked by the saved message and by Branch now being the selected
        // option.
        form.putAll(Map.of("inputDeviceSiteServer", branch.group(1), button(page, "Apply"), "Apply"));
        page = admin.post(form).body();
        assertTrue(page.contains("The settings have been saved.") && page.contains("selected=\"selected\">Branch<"), page);
    }

    /** The user names the user list shows. */
    private static List<String> users(String page) {
        // Takes the word right after each UserLink DirectLink anchor, in page order; \w+ matches
        // only letters, digits and underscores, and the list is empty when there are no links.
        Matcher link = Pattern.compile("UserLink\\.\\$DirectLink[^>]*>(\\w+)<").matcher(page);
        List<String> users = new ArrayList<>();
        while (link.find()) {
            users.add(link.group(1));
        }
        return users;
    }
}
