package biz.brarorex.pcng.server;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.xmlrpc.XmlRpcClient;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.PrinterUsageLogFilter;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;
import biz.brarorex.pcng.persistence.tools.DBTools;
import biz.brarorex.pcng.server.web.EmbeddedServer;
import biz.brarorex.pcng.service.ApplicationContextBeanProvider;
import biz.brarorex.pcng.service.PrinterManager;

import com.papercut.server.lang.service.TransactionHelper;

/** Starts the application server as the start scripts do, on a fresh Derby install in a test's folder. */
public final class TestServer {

    private static volatile boolean started;

    private TestServer() {
    }

    /**
     * Stops the started server's web server and application context once its test class is done, as the server's
     * shutdown does, so that nothing writes into the home while JUnit deletes it (registered for every test class
     * in META-INF/services, as junit-platform.properties turns on).
     */
    public static final class StopAfterAll implements AfterAllCallback {
        @Override
        public void afterAll(ExtensionContext context) throws Exception {
            if (started) {
                EmbeddedServer.create(null).stop();
            }
        }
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
        started = true;
    }

    /** Calls api.METHOD at /rpc/api/xmlrpc with the token and string arguments, waiting up to 120 s for the server. */
    public static String callApi(int port, String token, String method, String... args) throws Exception {
        StringBuilder call = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>api." + method
                + "</methodName><params>");
        for (String arg : prepend(token, args)) {
            call.append("<param><value><string>").append(arg).append("</string></value></param>");
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/rpc/api/xmlrpc"))
                .header("Content-Type", "text/xml")
                .POST(HttpRequest.BodyPublishers.ofString(call + "</params></methodCall>")).build();
        HttpClient client = HttpClient.newHttpClient();
        long end = System.nanoTime() + 120_000_000_000L;
        while (true) {
            try {
                String answer = client.send(request, HttpResponse.BodyHandlers.ofString()).body();
                if (answer.contains("methodResponse") || System.nanoTime() > end) {
                    return answer;
                }
            } catch (IOException e) {
                if (System.nanoTime() > end) {
                    throw e;
                }
            }
            Thread.sleep(1000);
        }
    }

    /** An XML-RPC call with typed arguments: api.* (the token first) or the print provider's; a fault throws. */
    public static Object rpc(int port, String method, Object... args) throws Exception {
        String path = method.startsWith("api.") ? "/rpc/api/xmlrpc" : "/rpc/providers/xmlrpc";
        return new XmlRpcClient("http://localhost:" + port + path).execute(method, new Vector<>(Arrays.asList(args)));
    }

    /**
     * Waits until the server holds the state, asking it again every 500 ms; fails after 3 minutes, a bound that
     * only a server that never gets there reaches.
     */
    public static void await(String state, Callable<Boolean> holds) throws Exception {
        long end = System.nanoTime() + 180_000_000_000L;
        while (!holds.call()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("the server did not reach this state: " + state);
            }
            Thread.sleep(500);
        }
    }

    /** Waits until the server has started the device's handler (its status started, as the device's screens check). */
    public static void awaitDeviceStarted(long deviceId) throws Exception {
        await("device " + deviceId + " started", () -> ApplicationContextBeanProvider.getBean(ExtDeviceManager.class)
                .getDeviceStatus(deviceId).isStarted());
    }

    /** The server's state as its own code reads it: the query run in one of its transactions. */
    public static <T> T query(TransactionHelper.InTxnRunnable<T> query) {
        return ApplicationContextBeanProvider.getBean(TransactionHelper.class).runInTransaction(query);
    }

    /** What the server holds of the printer (server\name), read in one of its transactions. */
    public static <T> T printer(String server, String name, Function<Printer, T> read) {
        return query(() -> read.apply(ApplicationContextBeanProvider.getBean(PrinterManager.class).findPrinter(server, name)));
    }

    /** Whether a row of the print log on the device (every kind of job) matches, read as the print log reads it. */
    public static boolean printLogHas(String device, Predicate<PrinterUsageLog> row) {
        PrinterUsageLogFilter filter = new PrinterUsageLogFilter();
        filter.removeFilterDefaults();
        filter.setLikePrinterName(device);
        return query(() -> ApplicationContextBeanProvider.getBean(PrinterUsageLogDAO.class)
                .getPrinterUsageLogsByFilter(filter, null, false, 0, 100).stream().anyMatch(row));
    }

    private static String[] prepend(String first, String[] rest) {
        String[] all = new String[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }
}
