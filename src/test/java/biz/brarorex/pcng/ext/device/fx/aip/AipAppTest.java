/*
 * Exercises the AIP login plug-in directly, then the server's panel screens for AIP devices. The
 * first three tests work on the plug-in itself. The plug-in is started so that it registers
 * itself, and a JAAS LoginContext built from the plug-in's own configuration logs a user in from
 * session JSON passed through a CredentialCallback. The plug-in's action factory then answers for
 * the logged-in user and for a configuration fetch. The last test starts a full server, sets up a
 * user with card and PIN, a shared account and a held-release queue through API and RPC calls, and
 * walks the panel's HTTP screens for two device families in turn. Both ports can be overridden
 * through system properties.
 */
package biz.brarorex.pcng.ext.device.fx.aip;

import static biz.brarorex.pcng.server.WebSession.fields;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;
import biz.brarorex.pcng.ext.device.fx.aip.login.ConfigurationFactorySpi;
import biz.brarorex.pcng.ext.device.fx.aip.login.LoginPlugin;
import biz.brarorex.pcng.ext.device.fx.aip.login.LoginSessionManager;
import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.server.WebSession;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.Principal;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;

import jp.co.fujixerox.xcp.java.security.auth.login.Configuration.Parameters;
import jp.co.fujixerox.xcp.plugin.repository.PluginDescriptor;
import jp.co.fujixerox.xcp.security.auth.callback.CredentialCallback;

import org.junit.jupiter.api.Test;

/**
 * The login plug-in as the platform runs it: registered and started, then a JAAS login with the
 * session data that the panel hands over.
 */
class AipAppTest {
    /**
     * Returned by the getEmbeddedServerPort override in panelSessionDataLogsUserIn, so the started
     * plug-in reports this port.
     */
    static final int EMBEDDED_PORT = Integer.getInteger("test.aip.port", 10790);
    /**
     * Port of the full server started in the panel-screen test; heldJob and every API and RPC call
     * there use it.
     */
    static final int PORT = Integer.getInteger("aipAppTest.port", 9750);

    /**
     * Builds a login under the "Authentication" entry of the configuration that
     * ConfigurationFactorySpi makes from empty Parameters. Every callback is cast to
     * CredentialCallback, so a callback of any other type throws ClassCastException. Only the one
     * keyed "userSession" gets the session JSON; the others are left unset.
     */
    static LoginContext login(String sessionData, Subject subject) throws Exception {
        return new LoginContext("Authentication", subject, (Callback[] callbacks) -> {
            for (Callback callback : callbacks) {
                CredentialCallback credential = (CredentialCallback) callback;
                if ("userSession".equals(credential.getKey())) {
                    credential.setText(sessionData);
                }
            }
        }, new ConfigurationFactorySpi(new Parameters()).toConfiguration());
    }

    /**
     * Starts the plug-in as the platform would, logs alice in from granted session data, checks
     * her principal and the logged-in-user action, and logs her out. It then shows that a denied
     * session is refused.
     */
    @Test
    void panelSessionDataLogsUserIn() throws Exception {
        File work = Files.createTempDirectory("aip").toFile();
        // An anonymous subclass is used only to report EMBEDDED_PORT as the embedded server port;
        // the work directory is a fresh temporary one.
        LoginPlugin plugin = new LoginPlugin(new PluginDescriptor("biz.brarorex.pcng.ext.device.fx.aip.login", "Login",
                "1.0.0", work)) {
            public int getEmbeddedServerPort() {
                return EMBEDDED_PORT;
            }
        };
        // Starting the plug-in is what puts it in the registry, as the next assertion checks.
        // onStop runs in finally so the plug-in is stopped even when an assertion fails.
        plugin.onStart();
        try {
            assertSame(plugin, XCPPluginRegistry.getLoginPlugin());
            Subject subject = new Subject();
            // Session JSON as the panel hands it over: status ok, user alice, profile counts with
            // copy 1 and print 3 but scan, fax and ifax 0, and a personal account that needs no
            // selection.
            LoginContext context = login("{\"user-session\":{\"status\":\"ok\",\"session-id\":\"s1\",\"user-details\":"
                    + "{\"user-id\":\"alice\",\"profile\":{\"copy\":1,\"print\":3,\"scan\":0,\"fax\":0,\"ifax\":0}},"
                    + "\"account-details\":{\"selection-required\":false,\"account-name\":\"personal\"}}}", subject);
            context.login();
            Principal principal = subject.getPrincipals().iterator().next();
            assertEquals("alice", principal.getName());
            // Everything up to "permissions=" is cut from the principal's text, so only the
            // permission list is checked. Non-zero profile counts (copy, print) must appear in it,
            // and a zero count (scan) must not.
            String permissions = principal.toString().replaceAll(".*permissions=", "");
            assertTrue(permissions.contains("copy") && permissions.contains("print") && !permissions.contains("scan"),
                    permissions);
            // The logged-in-user action answers from the login just made: username alice, and
            // accountId "-1" for the personal account chosen in the session data.
            Map<?, ?> user = new biz.brarorex.pcng.ext.device.fx.aip.action.ActionFactorySpi(null)
                    .getAction("getLoggedInUserAction", new HashMap<String, String>()).execute();
            assertEquals("alice", user.get("username"));
            assertEquals("-1", user.get("accountId"));
            // Logging out must leave LoginSessionManager with no user session.
            context.logout();
            assertNull(LoginSessionManager.getInstance().getUserSession());

            // A session the server did not grant logs nobody in.
            assertThrows(FailedLoginException.class, () -> login("{\"user-session\":{\"status\":\"denied\","
                    + "\"session-id\":\"s2\"}}", new Subject()).login());
            // A refused login leaves no session behind either.
            assertNull(LoginSessionManager.getInstance().getUserSession());
        } finally {
            plugin.onStop();
        }
    }

    /**
     * The plug-in's configuration fetch gives up after its timeout when the server takes the
     * connection but never answers, as the connection check does.
     */
    @Test
    void serverConfigurationFetchEndsWhenTheServerNeverAnswers() throws Exception {
        // A loopback socket with a backlog of 1 that is never accepted from. The connection still
        // completes at the TCP level, but nothing is ever read or answered, so the fetch can only
        // end through its own timeout.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The action's own timeout is 1000. assertTimeoutPreemptively fails the test if the
            // fetch is still running after 30 seconds, far above that timeout.
            Map<String, String> args = Map.of("URL", "http://127.0.0.1:" + silent.getLocalPort() + "/config", "timeout", "1000");
            Map<?, ?> result = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new biz.brarorex.pcng.ext.device.fx.aip.action
                    .ActionFactorySpi(null).getAction("getServerConfiguration", args).execute());
            // Giving up is reported as result "false"; the action's msg is shown if the assertion
            // fails.
            assertEquals("false", result.get("result"), String.valueOf(result.get("msg")));
        }
    }

    /** The device log page shows the plug-in's log files also while file logging is off. */
    @Test
    void deviceLogShowsTheLogFilesWhileFileLoggingIsOff() throws Exception {
        File work = Files.createTempDirectory("aip-log").toFile();
        // Two lines go into papercut.log in the plug-in's work directory, so the page must count 1
        // file and 2 lines.
        Files.writeString(new File(work, "papercut.log").toPath(), "first line\nsecond line\n");
        LoginPlugin plugin = new LoginPlugin(new PluginDescriptor("biz.brarorex.pcng.ext.device.fx.aip.login", "Login",
                "1.0.0", work));
        // File logging is turned off before the page is read, so the files already in the work
        // directory must still be listed.
        LoggerFactory.disableFileLogging();
        String log = LoggerFactory.getPluginLog(plugin, 0);
        assertTrue(log.contains("second line") && log.contains("1 FILES, 2 LINES"), log);
    }

    /**
     * The server's panel screens as a Fuji Xerox and a Dell device's browser opens them (copier and
     * release station releasing from hold-q): bob (ID 5555, PIN 1234) logs in, releases one held job
     * and cancels the other, then charges the shared account Projects.
     */
    @Test
    void panelScreensLogInReleaseHeldJobsAndSelectASharedAccount() throws Exception {
        // Each run gets a fresh server home. The next call blocks until the server answers. The
        // setup wizard then sets the admin password TestPw123 that every later call uses.
        TestServer.start(Files.createTempDirectory("aip-server"), PORT);
        TestServer.callApi(PORT, "TestPw123", "getConfigValue", "system.setup-completed"); // waits for the server
        new WebSession(PORT, true).runSetupWizard("inputPassword", "TestPw123", "inputPasswordVerify", "TestPw123", "orgTypeGroup", "0");
        // Turns on device integration, ID entry from the keypad and card PIN, which the ID-number
        // login with idNumber and pin below relies on.
        for (String c : new String[] {"ext-device.integration-enabled", "ext-device.auth.allow-id-with-keypad", "ext-device.card-pin.enabled"}) {
            TestServer.callApi(PORT, "TestPw123", "setConfigValue", c, "Y");
        }
        TestServer.callApi(PORT, "TestPw123", "setConfigValue", "application.modules-enabled", "PRINT");
        TestServer.callApi(PORT, "TestPw123", "addNewUser", "bob");
        TestServer.callApi(PORT, "TestPw123", "setUserProperty", "bob", "card-number", "5555");
        TestServer.callApi(PORT, "TestPw123", "setUserProperty", "bob", "card-pin", "1234");
        // Bob gets access to the shared account Projects, which the account screen must list
        // later.
        TestServer.callApi(PORT, "TestPw123", "addNewSharedAccount", "Projects");
        TestServer.callApi(PORT, "TestPw123", "addSharedAccountAccessUser", "Projects", "bob");
        // Registers printer hold-q on server srv1 through the print provider RPC and gives it the
        // STANDARD release station mode, so jobs sent to it come back as HOLD.
        TestServer.rpc(PORT, "printprovider.registerPrinter", "srv1", "hold-q", "lobby");
        TestServer.callApi(PORT, "TestPw123", "setPrinterProperty", "srv1", "hold-q", "advanced-config.release-station.mode", "STANDARD");
        WebSession admin = new WebSession(PORT);
        admin.logInAsAdmin("TestPw123");

        // Each row holds the device type label of the admin page, the device name, and the path
        // segment of its panel screens. The same steps run for both rows on the same server and
        // user.
        for (String[] family : new String[][] {{"Fuji Xerox (AIP)", "fx1", "fx"}, {"Dell (AIP)", "dell1", "dell"}}) {
            // A copier that is a release station ("$Checkbox") releasing the jobs of hold-q.
            assertTrue(admin.createDevicePage(family[0], family[1], "inputAdminUsername", "admin", "inputAdminPassword", "x",
                    "inputEnableCopier", "on", "$Checkbox", "on", "inputSelected", "on").contains("<!-- Page: PrinterDetails -->"));
            // The panel screens of a device live under /device/<segment>/ui/<device id>/, for
            // example /device/fx/ui/<id of fx1>/.
            String ui = "/device/" + family[2] + "/ui/" + admin.deviceId(family[1]) + "/";
            // Jobs printed while bob's account is charged without asking; then he chooses it at devices.
            TestServer.rpc(PORT, "api.setUserAccountSelectionAutoChargePersonal", "TestPw123", "bob", false);
            // Job names are the device name with -a and -b, for example fx1-a and fx1-b. Each must
            // be held.
            for (String job : new String[] {family[1] + "-a", family[1] + "-b"}) {
                assertTrue(heldJob(job).startsWith("HOLD"));
            }
            TestServer.rpc(PORT, "api.setUserAccountSelectionStandardPopup", "TestPw123", "bob", true, true, true, false, false);

            WebSession panel = new WebSession(PORT);
            TestServer.awaitDeviceStarted(admin.deviceId(family[1])); // the screens answer once the device's handler has started
            HttpResponse<String> init = panel.open(ui + "init");
            // init must redirect to start; the body is shown if it does not.
            assertEquals("start", init.headers().firstValue("Location").orElse(""), init.body());
            // Follows the start page's first link matching loginidnumber to the ID-number login
            // form, whose hidden fields fields() keeps for the posts below.
            String login = panel.get(ui + link(panel.get(ui + "start"), "loginidnumber[^\"]*"));
            Map<String, String> form = fields(login);
            form.putAll(Map.of("idNumber", "5555", "pin", "9999"));
            // A wrong PIN, 9999, gets the invalid-credentials message. The same form with 1234
            // redirects to loginok, which sends bob on to printrelease.
            assertTrue(post(panel, ui + "login", form).body().contains("Invalid username, password, card or PIN."));
            form.put("pin", "1234");
            assertEquals("loginok", post(panel, ui + "login", form).headers().firstValue("Location").orElse(""));
            assertEquals("printrelease", panel.open(ui + "loginok").headers().firstValue("Location").orElse(""));

            // The release screen lists the jobs from releasejoblist, linking to printjob, releasejob and canceljob.
            String release = panel.get(ui + "printrelease");
            assertTrue(release.contains("'releasejoblist?pageSize=10&page='") && release.contains("href=\"usecopier\""), release);
            // These are bob's held job IDs in list order. Each ids.find() in the loop takes the
            // next one, so the first job is released and the second cancelled. A "|" in an ID is
            // sent as %7C.
            Matcher ids = Pattern.compile("\"printJobId\":\"([^\"]+)\"").matcher(panel.get(ui + "releasejoblist?pageSize=10&page=0"));
            for (String[] action : new String[][] {{"releasejob", "The job has been released to the printer.", "PRINT"},
                {"canceljob", "The job has been cancelled.", "CANCEL"}}) {
                String job = panel.get(ui + "printjob?jobId=" + (ids.find() ? ids.group(1) : "").replace("|", "%7C"));
                // The document name without .pdf is the job name. heldJob resends that job, and
                // the server's answer gives its decision: PRINT after release, CANCEL after
                // cancel.
                Matcher name = Pattern.compile("<td>Document</td><td>(.+)\\.pdf</td>").matcher(job);
                assertTrue(name.find(), job);
                assertTrue(panel.get(ui + link(job, action[0] + "\\?jobId=[^\"]+")).contains(action[1]));
                assertEquals(action[2], heldJob(name.group(1)));
            }

            // Use the copier: the account screen lists the accounts from accountlist and picks one with selectaccount?id=.
            assertEquals("accountselection", panel.open(ui + "usecopier").headers().firstValue("Location").orElse(""));
            // The account screen builds its links in script from sharedAccountId. The test
            // therefore reads the first ID from the accountlist JSON and opens selectaccount
            // itself.
            assertTrue(panel.get(ui + "accountselection").contains("'selectaccount?id=' + account.sharedAccountId"));
            Matcher projects = Pattern.compile("\"sharedAccountId\":(\\d+)").matcher(panel.get(ui + "accountlist?pageSize=10&page=0"));
            assertTrue(projects.find());
            String chosen = panel.get(ui + "selectaccount?id=" + projects.group(1));
            // Choosing Projects shows it as the account and returns a page carrying a userSession
            // field.
            assertTrue(chosen.contains("Account: Projects") && chosen.contains("name=\"userSession\""), chosen);
        }

        // With release on log-in, a log-in that cannot release bob's held job (no credit) says so; bob is still logged in.
        TestServer.rpc(PORT, "api.setPrinterCostSimple", "TestPw123", "srv1", "hold-q", 1.0);
        TestServer.rpc(PORT, "api.setUserAccountSelectionAutoChargePersonal", "TestPw123", "bob", false);
        assertTrue(heldJob("dell1-c").startsWith("HOLD"));
        // Release on log-in is set only on dell1, the device whose screens are used below.
        TestServer.callApi(PORT, "TestPw123", "setPrinterProperty", "device", "dell1", "advanced-config.ext-device.release-all-on-login", "Y");
        TestServer.callApi(PORT, "TestPw123", "setUserProperty", "bob", "balance", "0");
        TestServer.callApi(PORT, "TestPw123", "setUserProperty", "bob", "restricted", "true");
        String ui = "/device/dell/ui/" + admin.deviceId("dell1") + "/";
        WebSession panel = new WebSession(PORT);
        panel.open(ui + "init");
        Map<String, String> form = fields(panel.get(ui + link(panel.get(ui + "start"), "loginidnumber[^\"]*")));
        form.putAll(Map.of("idNumber", "5555", "pin", "1234"));
        String said = post(panel, ui + "login", form).body();
        // The log-in still succeeds with a warning, and the job stays in bob's release list.
        assertTrue(said.contains("Your held print jobs could not be released."), said);
        assertTrue(panel.get(ui + "releasejoblist?pageSize=10&page=0").contains("\"printJobId\""));
    }

    /** A held job of bob's on hold-q (as its print provider sends it); the server's answer. */
    private static String heldJob(String job) throws Exception {
        // Sends a job for bob on hold-q of srv1 through the print provider RPC, with job name job
        // and document name job + ".pdf". The answer starts with HOLD for a newly held job, or is
        // the decision for a job already released or cancelled.
        return (String) TestServer.rpc(PORT, "printprovider.processPrintJob", new Date(), "srv1", "hold-q", "ws1", job, "PCL",
                job + ".pdf", "bob", 3, 1, true, false, "A4", 210, 297, 100, false, 0);
    }

    /** The first link (href) of the page that matches the pattern, as the browser follows it. */
    private static String link(String page, String href) {
        // href is placed inside a capture group as a regex, so callers pass patterns such as
        // "loginidnumber[^\"]*". &amp; is turned back into & as a browser does.
        Matcher link = Pattern.compile("href=\"(" + href + ")").matcher(page);
        assertTrue(link.find(), page);
        return link.group(1).replace("&amp;", "&");
    }

    /**
     * Posts the form URL-encoded through the session's send, as the panel's browser submits a
     * form.
     */
    private static HttpResponse<String> post(WebSession panel, String path, Map<String, String> form) throws Exception {
        return panel.send(HttpRequest.newBuilder(URI.create(panel.base + path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(WebSession.encode(form))));
    }
}
