/*
 * Starts one test server for the class, runs its setup wizard and turns device integration on,
 * then drives it two ways. The login test runs the device app on its own data directory with a
 * prompt panel that records each message. The registration test registers a device through the
 * integration API and answers the server's calls from an HTTPS listener on loopback. That listener
 * records every request as "path operation body" and keeps one subscription id per service path,
 * so the test can check the exact call order and selected request bodies. Both tests share the
 * server and the temporary directory.
 */
package biz.brarorex.hp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.server.CreateSSLKeystore;
import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.server.WebSession;
import biz.brarorex.pcng.service.ApplicationContextBeanProvider;
import biz.brarorex.pcng.service.RecentActivityLogManager;
import biz.brarorex.pcng.util.ThreadDetails;

import hp.laserjet.security.agent.BaseAuthAgent;
import hp.laserjet.security.agent.SecuritySubject;
import hp.laserjet.security.agent.prompt.PromptButton;
import hp.laserjet.security.agent.prompt.UserPrompt;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HP app started as the platform starts it, against a running server: its login prompt shows
 * the server's answer, which is the refusal of the app's vendor credentials. A device the app has
 * registered is set up by the server over the device's SOAP services, played on 127.0.0.1.
 */
class HPAppTest {
    /**
     * The port comes from the system property test.hp.port, defaulting to 9570; the login test
     * points the app at PORT + 2, so changing this value moves that port too.
     */
    static final int PORT = Integer.getInteger("test.hp.port", 9570);
    /**
     * Path of the device's UI configuration service; it prefixes two of the expected calls in the
     * registration test.
     */
    static final String UI = "/hp/device/webservices/OXPd/UIConfigurationService";

    /**
     * A static JUnit temporary directory shared by every test here: it holds the server's data,
     * the app's data directory and the device keystore.
     */
    @TempDir
    static Path dir;

    /**
     * Runs once before both tests, so the server and its configuration stay in place for the whole
     * class.
     */
    @BeforeAll
    static void startServer() throws Exception {
        // The server keeps its data under dir/server, apart from the app and keystore files.
        TestServer.start(dir.resolve("server"), PORT);
        TestServer.callApi(PORT, "TestPw123", "getConfigValue", "system.setup-completed"); // waits for the server
        // The setup wizard with its defaults (it turns printing, and so device handlers, on), then device integration.
        new WebSession(PORT, true).runSetupWizard("inputPassword", "TestPw123", "inputPasswordVerify", "TestPw123", "orgTypeGroup", "0");
        // The XML-RPC reply must carry boolean 1; without integration on, the registration test
        // has nothing to drive.
        assertTrue(TestServer.callApi(PORT, "TestPw123", "setConfigValue", "ext-device.integration-enabled", "Y")
                .contains("<boolean>1</boolean>"));
    }

    @Test
    void loginPromptShowsServerRefusal() throws Exception {
        // createDirectories does not fail if the directory already exists.
        Path data = Files.createDirectories(dir.resolve("app"));
        // The app reads its server host, port and device name from this properties file in the
        // directory DeviceApp is given below.
        Files.writeString(data.resolve("papercut.properties"), "settings.serverHostname=localhost\n"
                + "settings.serverPort=" + (PORT + 2) + "\nsettings.deviceName=hp-test\n");
        // A copy-on-write list because the panel lambda adds messages on the login thread while
        // the await lambda reads them on the test thread.
        List<String> shown = new CopyOnWriteArrayList<>();
        // Each prompt is recorded, then holds its thread for its whole timeout in seconds before
        // answering OKAY, as a prompt nobody touches would.
        UserPrompt.setPanel(prompt -> {
            shown.add(prompt.getMessage());
            try {
                Thread.sleep(prompt.getTimeout() * 1000L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the thread that showed the prompt can still see
                // the interruption.
                Thread.currentThread().interrupt();
            }
            return PromptButton.OKAY;
        });
        // start returns the app's authentication agents; only the first one is used.
        DeviceApp app = new DeviceApp(data.toFile());
        BaseAuthAgent[] agents = app.start();
        SecuritySubject subject = new SecuritySubject();
        // requestAuthentication can block while prompts are held open, so it runs on its own
        // thread and its completion callback is ignored.
        Thread login = new Thread(() -> agents[0].requestAuthentication(subject, s -> { }));
        login.start();
        // Polls until some recorded message holds the refusal text, so the test does not depend on
        // how long the app takes to reach the server.
        TestServer.await("the vendor credentials refused", () -> shown.stream().anyMatch(m -> m.contains("Invalid vendor credentials")));
        app.stop();
        // join waits at most 10 s, so the test goes on even if the login thread is still blocked.
        login.join(10000);
        // Clears the panel so later prompts are not routed to this test's recording lambda.
        UserPrompt.setPanel(null);
        // The status line must match exactly; on failure every recorded message is printed.
        assertTrue(shown.contains("Status: Unable to connect to the server localhost: Invalid vendor credentials."),
                shown.toString());
        // Checks the result code the agent left on the subject.
        assertEquals(3, subject.getResult());
    }

    @Test
    void registeredDeviceIsSetUpOverItsSoapServicesAndPinged() throws Exception {
        // A copy-on-write list because the listener's handler adds calls while the test thread
        // waits on its size and reads it.
        List<String> calls = new CopyOnWriteArrayList<>();
        // The listener is started before registration so that the server's first call finds it.
        HttpsServer device = playDevice(calls);
        try {
            // The app registers its device once its vendor session is checked (no vendor key is shipped), so the test
            // registers it as the extdevice XML-RPC handler does. The device stops until the administrator gives and
            // applies its credentials.
            ThreadDetails.setValue("RPC_REMOTE_ADDRESS", "127.0.0.1");
            // Registers the device by name and type with an empty set; the returned id appears in
            // the callback URIs checked below.
            long id = ApplicationContextBeanProvider.getBean(ExtDeviceIntegrationAPI.class)
                    .registerDevice("hp-mfd", "HP_JEDI", Set.of()).getDeviceId();
            // The doubled backslash is one backslash in the Java string, so the status reads
            // device\hp-mfd.
            String stopped = "Stopped (with error) - Error: The device device\\hp-mfd needs the device administrator's username and password.";
            // Polls the status over XML-RPC until the device reports that it lacks credentials.
            TestServer.await("hp-mfd stopped", () -> stopped.equals(TestServer.rpc(PORT, "api.getDeviceStatus", "TestPw123", "hp-mfd")));
            assertEquals(stopped, TestServer.rpc(PORT, "api.getDeviceStatus", "TestPw123", "hp-mfd"));
            // Each pair sets one advanced-config.ext-device.admin property; the values match the
            // only credentials the listener accepts.
            for (String[] setting : new String[][] {{"username", "admin"}, {"password", "secret"}}) {
                TestServer.rpc(PORT, "api.setPrinterProperty", "TestPw123", "device", "hp-mfd",
                        "advanced-config.ext-device.admin." + setting[0], setting[1]);
            }
            // Applying the settings restarts the device with its credentials, which starts the
            // calls listed next.
            TestServer.rpc(PORT, "api.applyDeviceSettings", "TestPw123", "hp-mfd");
            // The expected path and operation of each call, traced through the listener: each
            // service's first get reports the left-over id, the unsubscribe for that id removes
            // it, the next get returns an empty result, and subscribeOp stores a new id. "/ GET"
            // is the services page fetched without a SOAP Action.
            List<String> setUp = List.of("/ GET", "/quotaagent putQuota", "/quotaagent get", "/quotaagent unsubscribeOp",
                    "/quotaagent get", "/quotaagent subscribeOp", "/jobaccounting get", "/jobaccounting unsubscribeOp",
                    "/jobaccounting get", "/jobaccounting subscribeOp", "/jobaccounting putServiceDefaults",
                    UI + " registerTopLevelButton", UI + " unregisterTopLevelButton", "/jobaccounting get", "/ GET");
            // Waits until at least as many calls as expected have arrived; any extra call recorded
            // by then makes the comparison below fail.
            TestServer.await("hp-mfd set up", () -> calls.size() >= setUp.size());
            // Keeps the first two space-separated tokens of each call, and (?s) lets .* cross
            // newlines in the body; for example "/quotaagent get <e:Envelope..." becomes
            // "/quotaagent get".
            List<String> made = calls.stream().map(c -> c.replaceAll("(?s)^(\\S+ \\S+) .*", "$1")).toList();
            assertEquals(setUp, made, calls.toString());
            // The putQuota call must name a callback URI on the server's port ending in the device
            // id, and the quota agent identifier.
            assertTrue(calls.get(1).contains("<uRI>http://") && calls.get(1).contains(":" + PORT + "/device/hp/soap/quota/" + id + "/</uRI>")
                    && calls.get(1).contains("<quotaAgentIdentifier>hp_UserBased_v1</quotaAgentIdentifier>"), calls.get(1));
            // The first job accounting unsubscribe must name the left-over id seeded in the
            // subscription map.
            assertTrue(calls.get(7).contains("<arg1>uuid:left-over</arg1>"), calls.get(7));
            // The job accounting subscribe must carry the event name, the callback path on the
            // server's port and the push delivery mode.
            assertTrue(calls.get(9).contains(">jobComplete</") && calls.get(9).contains(":" + PORT + "/device/hp/soap/jobaccounting/<")
                    && calls.get(9).contains("wsman/PushWithAck<"), calls.get(9));
            // putServiceDefaults must carry both values.
            assertTrue(calls.get(10).contains(">LEVEL_2</") && calls.get(10).contains(">PAGE</"), calls.get(10));
            // The button registration must carry its fixed id, the account selection URI and the
            // device id.
            assertTrue(calls.get(11).contains("<id>1cd1b160-aa22-11e1-afa6-0800200c9a66</id>")
                    && calls.get(11).contains("/device/hp/futuresmart/ui/select-account</uri>")
                    && calls.get(11).contains(">deviceId=" + id + "<"), calls.get(11));
            // The unregister call must name this fixed id.
            assertTrue(calls.get(12).contains("<arg0>30f5ca50-aa22-11e1-afa6-0800200c9a66</arg0>"), calls.get(12));
            // Messages read from the server's recent-activity log, which must report the
            // successful set-up.
            List<String> activity = ApplicationContextBeanProvider.getBean(RecentActivityLogManager.class)
                    .getLogsAfter(Optional.empty()).stream().map(RecentActivityLogManager.Log::getMessage).toList();
            assertTrue(activity.contains("device\\hp-mfd: Set up successfully"), activity.toString());
            // The status the device reports once its set-up calls are done.
            assertEquals("Started - Confirming registration ...", TestServer.rpc(PORT, "api.getDeviceStatus", "TestPw123", "hp-mfd"));
        } finally {
            // stop(0) closes the listener at once, even after a failed assertion, so port 7627 is
            // free again.
            device.stop(0);
        }
    }

    /**
     * Plays the HP device on 127.0.0.1:7627, the port the server's code fixes: its services page, and its SOAP 1.2
     * services answered with WS-Addressing replies, keeping the event subscriptions (one left over from an earlier
     * set-up on each service), for the administrator admin:secret. Each call is recorded as "path operation body".
     */
    private static HttpsServer playDevice(List<String> calls) throws Exception {
        // The device's keystore is written under the test's temporary directory, with an entry for
        // localhost.
        Path keyStore = dir.resolve("device.jks");
        CreateSSLKeystore.main(new String[] {"-f", "-s", "-k", keyStore.toString(), "-keystoreentry", "standard", "localhost"});
        // The store and its key are both opened with the password "default".
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keyStore.toFile(), "default".toCharArray()), "default".toCharArray());
        // Only key managers are given; null trust managers and random source take the platform
        // defaults.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        // Bound to loopback only; a backlog of 0 lets the system choose its default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 7627), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // A mutable copy of Map.of, seeded with one left-over id per service so the first get on
        // each path reports a subscription to remove.
        Map<String, String> subscriptions = new ConcurrentHashMap<>(Map.of("/quotaagent", "uuid:left-over", "/jobaccounting", "uuid:left-over"));
        // One context on "/" receives every path, the services page and all SOAP services alike.
        server.createContext("/", exchange -> {
            // The body is read in full before any reply; a plain GET gives an empty body.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            // The WS-Addressing Action of a SOAP request; null for a plain page request, which
            // selects the HTML reply.
            String action = element(body, "Action");
            // For an action ending in /putQuotaRequest, op is putQuota; without an action the HTTP
            // method, such as GET, is used.
            String op = action == null ? exchange.getRequestMethod() : action.substring(action.lastIndexOf('/') + 1).replace("Request", "");
            // Recorded before the credentials check, so refused calls also show up in the list.
            calls.add(path + " " + op + " " + body);
            // The services page listing one service URL; it is the reply to any request without a
            // SOAP Action.
            String reply = "<html><body>Services<br/>https://localhost:7627/quotaagent<br/></body></html>";
            // Only SOAP requests are checked, and the Authorization header must equal this exact
            // value.
            if (action != null && !"Basic YWRtaW46c2VjcmV0".equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(403, -1); // admin:secret only
                exchange.close();
                return;
            }
            if (action != null) {
                String content = "";
                // A new random id replaces any subscription already kept for this path.
                if (op.equals("subscribeOp")) {
                    subscriptions.put(path, "uuid:" + UUID.randomUUID());
                } else if (op.equals("unsubscribeOp")) {
                    // remove(key, value) only drops the entry when arg1 equals the stored id, so
                    // an unsubscribe naming another id leaves it in place.
                    subscriptions.remove(path, element(body, "arg1"));
                } else if (op.equals("get")) {
                    // Reports the path's kept subscription id, or an empty return when it has
                    // none.
                    content = !subscriptions.containsKey(path) ? "<return/>"
                            : "<return><Subscription xmlns=\"http://www.hp.com/schemas/imaging/con/bsi/2008/01/21\"><Identifier xmlns=\""
                            + "http://schemas.xmlsoap.org/ws/2004/08/eventing\">" + subscriptions.get(path) + "</Identifier></Subscription></return>";
                }
                reply = "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\">"
                        + "<e:Header><a:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</a:To><a:Action>"
                        + action.replace("Request", "Response") + "</a:Action><a:RelatesTo>" + element(body, "MessageID")
                        + "</a:RelatesTo></e:Header><e:Body><o:" + op + "Response xmlns:o=\""
                        + action.substring(0, action.lastIndexOf('/', action.lastIndexOf('/') - 1)) + "\">" + content + "</o:" + op
                        + "Response></e:Body></e:Envelope>";
                // SOAP 1.2 content type for the envelope; the HTML reply keeps the default
                // headers.
                exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // Both reply kinds are sent with status 200 and their exact byte length.
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Returns the text of the first element with that local name under any prefix, or null; \b
     * stops "Action" from matching a longer name, and [^<]* takes only text up to the next tag, so
     * "<a:MessageID>uuid:1</a:MessageID>" gives "uuid:1".
     */
    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<(\\w+:)?" + name + "\\b[^>]*>([^<]*)<").matcher(xml);
        return m.find() ? m.group(2) : null;
    }
}
