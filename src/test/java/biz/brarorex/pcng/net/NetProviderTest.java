/*
 * Tests the net provider's log parsing and its console setup, each against files in a per-test
 * temporary directory. Before each test, three access log lines are written: alice with 1000 and
 * 500 bytes, bob with 2500. The parse test runs LogParser over them and reads back per-user byte
 * totals. The setup test feeds answers through System.in to NetProviderTerminalSetup and reads the
 * config.properties it writes. A third test checks that creating a ServerConnection leaves the
 * default host name verifier rejecting an unrelated host.
 */
package biz.brarorex.pcng.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import biz.brarorex.pcng.net.setup.NetProviderTerminalSetup;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The net provider: its parse of a Squid access log, and its console setup writing its configuration. */
class NetProviderTest {

    @TempDir
    Path dir;

    private Path logs;

    @BeforeEach
    void squidLog() throws IOException {
        logs = Files.createDirectories(dir.resolve("logs"));
        // Alice has two lines and bob one, 0, 5 and 9 seconds apart.
        Files.writeString(logs.resolve("access.log"), line(0, 1000, "alice") + line(5, 2500, "bob") + line(9, 500, "alice"));
    }

    private static String line(int secs, int bytes, String user) {
        // Builds one native proxy access log line: a fixed epoch second plus secs with a
        // fractional part, then the remaining space-separated fields, with bytes and user in their
        // columns.
        return (1700000000 + secs) + ".250    357 192.168.1.164 TCP_MISS/200 " + bytes
                + " GET http://www.example.com/index.html " + user + " DIRECT/203.0.113.87 text/html\n";
    }

    @Test
    void serviceParseSumsTheBytesOfEachUser() {
        NetProviderConfig config = new NetProviderConfig();
        config.setLogFileDirectory(logs.toString());
        config.setLogFileMask("access.log");
        config.setProxyFileFormat(ProxyFileFormat.SquidNative);
        NetProviderState state = new NetProviderState();
        // The current log file is found from the directory and mask, here the single access.log.
        state.setLogFileName(config.findCurrentLogFile());

        LogParser parser = new LogParser();
        parser.parseLog(config, state, false, false, -1);
        // Commits the parsed period so that the usage read next holds the totals: alice 1000 + 500
        // = 1500, bob 2500.
        parser.commitCurrentTimePeriodData();

        Map<String, Long> received = parser.getParserStateAndClearCurrentUsageData().getUsageData().stream()
                .collect(Collectors.toMap(UserNetData::getUserName, UserNetData::getBytesReceived));
        assertEquals(Map.of("alice", 1500L, "bob", 2500L), received);
    }

    @Test
    void terminalSetupWritesConfig() throws IOException {
        Path home = Files.createDirectories(dir.resolve("home"));
        Files.writeString(home.resolve("config.properties.template"), "# net provider settings\n");
        // Points the setup at the temporary home holding the template; config.properties is read
        // from the same directory afterwards.
        System.setProperty("net-provider.home", home.toString());
        // System.in is swapped for the scripted answers and restored in finally, so later code
        // reads the real stream again.
        InputStream stdin = System.in;
        // log directory, default mask, format 1 (Squid native), the summary looks right
        System.setIn(new ByteArrayInputStream((logs + "\n\n1\nyes\n").getBytes(StandardCharsets.UTF_8)));
        try {
            NetProviderTerminalSetup.main(new String[0]);
        } finally {
            System.setIn(stdin);
        }

        Properties config = load(home.resolve("config.properties"));
        assertEquals(logs.toString(), config.getProperty("log-file.directory"));
        assertEquals("access.log", config.getProperty("log-file.mask"));
        assertEquals("SquidNative", config.getProperty("log-file.format"));
        // hosted-in-app-server is expected to be Y even though none of the answers sets it.
        assertEquals("Y", config.getProperty("hosted-in-app-server"));
    }

    /** The connection to the server skips certificate checks for the net provider's own calls only. */
    @Test
    void serverConnectionLeavesHostNameChecksOfOtherCallersOn() throws Exception {
        // The object itself is not used; only the act of creating it matters to what follows.
        new ServerConnection("localhost", 9191, true);
        // asked as a caller outside this package asks it: the pool thread runs the verifier's own method, no class of ours
        MethodHandle verify = MethodHandles.publicLookup().findVirtual(HostnameVerifier.class, "verify",
                MethodType.methodType(boolean.class, String.class, SSLSession.class));
        // The default verifier is reached through a public lookup and an interface proxy run on a
        // pool thread, so no class of this package is on the calling stack. It must reject
        // other.example.
        Callable<?> otherCaller = MethodHandleProxies.asInterfaceInstance(Callable.class,
                MethodHandles.insertArguments(verify, 0, HttpsURLConnection.getDefaultHostnameVerifier(), "other.example", null));
        try (ExecutorService pool = Executors.newSingleThreadExecutor()) {
            // Closing the pool in try-with-resources waits for its task to finish.
            assertEquals(false, pool.submit(otherCaller).get());
        }
    }

    /**
     * Loads properties through a FileReader, so the file is read in the platform default charset.
     */
    private static Properties load(Path file) throws IOException {
        Properties p = new Properties();
        try (Reader r = new FileReader(file.toFile())) {
            p.load(r);
        }
        return p;
    }
}
