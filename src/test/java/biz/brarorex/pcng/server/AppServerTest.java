package biz.brarorex.pcng.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The application server, started as the start scripts start it, on a fresh install. */
class AppServerTest {

    private static final int PORT = 9391;

    @TempDir
    static Path home;

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start(home, PORT);
    }

    @Test
    void startedServerAnswersTheXmlRpcApi() throws Exception {
        String call = "<?xml version=\"1.0\"?><methodCall><methodName>api.getTotalUsers</methodName><params>"
                + "<param><value><string>not-the-admin-password</string></value></param></params></methodCall>";
        String answer = postWhenUp("/rpc/api/xmlrpc", call, Duration.ofSeconds(120));
        assertTrue(answer.contains("<fault>"), answer);
        assertTrue(answer.contains("Invalid authentication token supplied"), answer);
    }

    @Test
    void serverCommandRunsAgainstTheServerWithTheAdminPassword() throws Exception {
        postWhenUp("/rpc/api/xmlrpc", "<?xml version=\"1.0\"?><methodCall><methodName>api.getTotalUsers</methodName>"
                + "<params><param><value><string>TestPw123</string></value></param></params></methodCall>",
                Duration.ofSeconds(120));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            ServerCommand.main(new String[] {"get-total-users"});
        } finally {
            System.setOut(stdout);
        }
        assertTrue(out.toString().lines().anyMatch("0"::equals), out.toString());
    }

    private static String postWhenUp(String path, String body, Duration wait) throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + PORT + path))
                .header("Content-Type", "text/xml").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        long end = System.nanoTime() + wait.toNanos();
        while (true) {
            try {
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.body().contains("methodResponse") || System.nanoTime() > end) {
                    return response.body();
                }
            } catch (ConnectException e) {
                if (System.nanoTime() > end) {
                    throw e;
                }
            } catch (IOException e) {
                if (System.nanoTime() > end) {
                    throw e;
                }
            }
            Thread.sleep(1000);
        }
    }
}
