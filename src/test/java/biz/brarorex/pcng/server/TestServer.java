package biz.brarorex.pcng.server;

import java.nio.file.Files;
import java.nio.file.Path;

import biz.brarorex.pcng.persistence.tools.DBTools;

/** Starts the application server as the start scripts do, on a fresh Derby install in a test's folder. */
public final class TestServer {

    private TestServer() {
    }

    /** Ports PORT (HTTP), PORT + 1 (HTTPS) and PORT + 2 (binary RPC); admin password TestPw123. */
    public static void start(Path home, int port) throws Exception {
        Files.createDirectories(home.resolve("data"));
        Files.createDirectories(home.resolve("logs"));
        String shipped = Files.readString(Path.of("src/home/server.properties"));
        Files.writeString(home.resolve("server.properties"), shipped.replace("server.port=9191", "server.port=" + port)
                .replace("server.ssl.port=9192", "server.ssl.port=" + (port + 1))
                + "server.binrpc.port=" + (port + 2) + "\nadmin.password=TestPw123\n");
        System.setProperty("server.home", home.toString());
        DBTools.main(new String[] {"create-internal-db"});
        DBTools.main(new String[] {"init-db"});

        Thread server = new Thread(() -> AppServer.main(new String[0]), "app-server");
        server.setDaemon(true);
        server.start();
    }
}
