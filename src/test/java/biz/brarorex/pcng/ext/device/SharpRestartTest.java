package biz.brarorex.pcng.ext.device;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.server.AppServer;
import biz.brarorex.pcng.server.TestServer;
import biz.brarorex.pcng.server.WebSession;

/**
 * A third-generation Sharp device that said hello keeps working when the server restarts on the same home, without a
 * new hello. Each start of the server is a JVM of its own, so that the first can stop.
 */
class SharpRestartTest {

    private static final int PORT = Integer.getInteger("sharpRestartTest.port", 9570);
    private static final String OSA = "xmlns=\"urn:schemas-sc-jp:mfp:osa-1-1\"><deviceInfo><uuid>SNAB00000040MNXY</uuid>"
            + "</deviceInfo>";

    @TempDir
    static Path home;

    private static Process server;

    private static final WebSession panel = new WebSession(PORT).agent("Mozilla/4.0 (NetFront/3.5)").okOnly();

    /** The first start: a fresh install on the server home, as the other server tests make it. */
    public static void main(String[] args) throws Exception {
        TestServer.start(Path.of(System.getProperty("server.home")), PORT);
        Thread.sleep(Long.MAX_VALUE);
    }

    @AfterAll
    static void stopServer() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    @Test
    void sharpDeviceLogsUsersInAfterARestartWithoutANewHello() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        HttpServer sharp = DeviceEndpointsTest.sharpDevice(calls, PORT + 3);
        server = start(SharpRestartTest.class);
        for (String[] call : new String[][] {{"setConfigValue", "ext-device.integration-enabled", "Y"},
                {"setConfigValue", "application.modules-enabled", "PRINT"}, {"addNewUser", "bob"},
                {"setUserProperty", "bob", "card-number", "5555"}, {"setUserProperty", "bob", "card-pin", "1234"}}) {
            // the first waits for the server
            TestServer.callApi(PORT, "TestPw123", call[0], Arrays.copyOfRange(call, 1, call.length));
        }
        assertTrue(soap("?name=sharp40", "<hello " + OSA + "<generic>t</generic><mfpWebServices><webService>:" + (PORT + 3)
                + "/osa3</webService></mfpWebServices><xmlDocAcl><userInfo><accountId>2000</accountId></userInfo>"
                + "</xmlDocAcl><xmlDocLimits/></hello>").contains("helloResponse"));
        for (String option : new String[] {"auth-mode.username-password", "auth-mode.identity-no", "auth-mode.card",
                "auth.pin-required-for-card"}) {
            TestServer.callApi(PORT, "TestPw123", "setPrinterProperty", "device", "sharp40",
                    "advanced-config.ext-device." + option, "Y");
        }
        server.destroy();
        server.waitFor();

        server = start(AppServer.class);
        TestServer.callApi(PORT, "TestPw123", "getConfigValue", "system.setup-completed"); // waits for the server
        assertTrue(panel("/device/sharp_osa3/ui/", null).contains("name=\"idpin\""));
        assertTrue(panel("controller/start.jsp", Map.of("idpin", "")).contains("name=\"idNumber\""));
        assertTrue(panel("controller/loginIdNumber.jsp", Map.of("idNumber", "5555", "pin", "1234")).contains("User: bob"));
        String card = Base64.getEncoder().encodeToString("5555".getBytes());
        soap("", "<notifyUserCredentials " + OSA + "<userInfo><metadata><card>" + card
                + "</card></metadata></userInfo></notifyUserCredentials>");
        String login = DeviceEndpointsTest.awaitCall(calls, "cardNo=5555").replaceAll("(?s).*<appScreen>([^<]*)<.*", "$1");
        assertTrue(panel(login.replace("&amp;", "&"), null).contains("name=\"pin\""));
        String log = Files.readString(home.resolve("logs/server.log"));
        assertFalse(log.contains("Unable to persist sharp device session") || log.contains("Cannot find device session"));
        sharp.stop(0);
    }

    /** Starts the class's main in a JVM of its own on the server home, with the options the server's start gives. */
    private static Process start(Class<?> main) throws IOException {
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "--add-opens",
                "java.base/java.util=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), "-Dserver.home=" + home,
                "-DsharpRestartTest.port=" + PORT, main.getName()).inheritIO().start();
    }

    /** A call of the device's SOAP client (the answer to a card is a fault). */
    private static String soap(String query, String body) throws Exception {
        String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" + body
                + "</S:Body></S:Envelope>";
        return panel.client.send(HttpRequest.newBuilder(URI.create(panel.base + "/device/sharp_osa3/soap" + query))
                .header("Content-Type", "text/xml; charset=utf-8").header("SOAPAction", "\"\"")
                .POST(HttpRequest.BodyPublishers.ofString(envelope)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The panel's browser: it adds the device's ID and UI session to every address it opens. */
    private static String panel(String path, Map<String, String> form) throws Exception {
        String url = (path.startsWith("/") ? "" : "/device/sharp_osa3/ui/") + path + (path.contains("?") ? "&" : "?")
                + "DeviceId=SNAB00000040MNXY&UISessionId=ui-1";
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(panel.base + url));
        return panel.send(form == null ? request : request.header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(WebSession.encode(form)))).body();
    }
}
