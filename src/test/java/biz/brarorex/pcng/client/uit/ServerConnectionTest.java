/*
 * Starts a server in a fresh temporary home on port 9397, adds a user and credits 7.25 through the
 * command proxy, then checks that a ServerConnection reads the balance back as the string "7.25".
 */
package biz.brarorex.pcng.client.uit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import biz.brarorex.pcng.server.ServerCommandProxy;
import biz.brarorex.pcng.server.TestServer;

/** The user client's connection to a started server: the balance its window shows. */
class ServerConnectionTest {

    private static final int PORT = 9397;

    @TempDir
    static Path home;

    @Test
    void clientReadsTheUsersBalanceFromTheServer() throws Exception {
        TestServer.start(home, PORT);
        TestServer.callApi(PORT, "TestPw123", "addNewUser", "carol");
        new ServerCommandProxy("localhost", PORT, "TestPw123").adjustUserAccountBalance("carol", 7.25, "top-up");

        // The connection is then told which user it serves before the balance is requested for
        // that name.
        ServerConnection connection = new ServerConnection("localhost", "127.0.0.1", PORT, 10, false, false);
        connection.setUserName("carol");
        assertEquals("7.25", connection.getUserBalance("carol"));
    }
}
