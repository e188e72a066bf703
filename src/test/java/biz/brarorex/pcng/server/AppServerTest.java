/*
 * Starts one server for the class through TestServer.start on a fixed port, then reaches it only
 * as outside clients do: raw XML-RPC posts, the ServerCommand program, and a batch printer import
 * whose result is read through api.getTaskStatus. All tests share the one server and its home.
 */
package biz.brarorex.pcng.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The application server, started as the start scripts start it, on a fresh install. */
class AppServerTest {

    /**
     * TestServer.start also binds PORT + 1 and PORT + 2, so all three ports must be free.
     */
    private static final int PORT = 9391;

    @TempDir
    static Path home;

    @BeforeAll
    static void startServer() throws Exception {
        TestServer.start(home, PORT);
    }

    @Test
    void startedServerAnswersTheXmlRpcApi() throws Exception {
        // A wrong token must bring back an XML-RPC fault, which also shows the server is up and
        // answering.
        String answer = TestServer.callApi(PORT, "not-the-admin-password", "getTotalUsers");
        assertTrue(answer.contains("<fault>"), answer);
        assertTrue(answer.contains("Invalid authentication token supplied"), answer);
    }

    @Test
    void withoutAnAdminPasswordInTheConfigTheApiTakesNoDefaultPassword() throws Exception {
        Path config = home.resolve("server.properties");
        String withPassword = Files.readString(config);
        // Drops the admin password line that TestServer.start appended; the replace matches only
        // the exact text, newline included.
        Files.writeString(config, withPassword.replace("admin.password=TestPw123\n", ""));
        try {
            String answer = TestServer.callApi(PORT, "password", "getTotalUsers");
            assertTrue(answer.contains("Invalid authentication token supplied"), answer);
        } finally {
            // Putting the line back in finally keeps the password for the tests that log in with
            // it.
            Files.writeString(config, withPassword);
        }
    }

    @Test
    void serverCommandRunsAgainstTheServerWithTheAdminPassword() throws Exception {
        // callApi retries for up to 120 s, so this call makes sure the server answers before
        // ServerCommand runs.
        TestServer.callApi(PORT, "TestPw123", "getTotalUsers");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            ServerCommand.main(new String[] {"get-total-users"});
        } finally {
            System.setOut(stdout);
        }
        // A fresh install has no users, so one printed line must be exactly "0".
        assertTrue(out.toString().lines().anyMatch("0"::equals), out.toString());
    }

    @Test
    void printerImportNamesTheLineOfTheFailingRow() throws Exception {
        Path file = home.resolve("printers.tsv");
        Files.writeString(file, "serverName\tprinterName\nsrv1\tp1\textra\n");
        TestServer.callApi(PORT, "TestPw123", "batchImportPrinters", file.toString());
        // The import runs as a background task, so its status is polled until it is completed.
        TestServer.await("printer import finished",
                () -> Boolean.TRUE.equals(((Map<?, ?>) TestServer.rpc(PORT, "api.getTaskStatus")).get("completed")));
        String message = (String) ((Map<?, ?>) TestServer.rpc(PORT, "api.getTaskStatus")).get("message");
        assertTrue(message.contains("Error on line 2:"), message);
    }
}
