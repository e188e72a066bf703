/*
 * Runs the setup tools' main methods against one temporary server home. Its settings file is the
 * shipped one with the HTTP port changed to 9300. Each test then reads back what a tool wrote: a
 * JKS keystore and shared-secret file, client config files in properties and JavaScript form, and
 * a direct print monitor config. The tests share the home but write to different files.
 */
package biz.brarorex.pcng.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line programs that work on a server home, run as the install scripts run them. */
class ServerHomeCommandsTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void freshInstall() throws IOException {
        Files.createDirectories(home.resolve("data"));
        Files.createDirectories(home.resolve("logs"));
        String shipped = Files.readString(Path.of("src/home/server.properties"));
        // Changing 9191 to 9300 lets the tests tell that a port came from this home's settings.
        Files.writeString(home.resolve("server.properties"), shipped.replace("server.port=9191", "server.port=9300"));
        System.setProperty("server.home", home.toString());
    }

    @Test
    void createSslKeystoreWritesKeyAndSharedSecret() throws Exception {
        Path keystore = home.resolve("keystore");
        // The tool is given the keystore path, the entry name "standard" and the host name myhost.
        CreateSSLKeystore.main(new String[] {"-k", keystore.toString(), "-keystoreentry", "standard", "myhost"});
        KeyStore loaded = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            // The load fails unless the file is a JKS keystore readable with this password.
            loaded.load(in, "default".toCharArray());
        }
        assertTrue(loaded.isKeyEntry("keystore"));
        // Besides the keystore, the tool writes a shared-secret file under the home's data folder.
        assertTrue(Files.exists(home.resolve("data/pc-shared-secret.dat")));
    }

    @Test
    void createSslKeystoreNeedsTheEntryName() {
        Path keystore = home.resolve("no-entry-keystore");
        // Without -keystoreentry no keystore may be written. main must return instead of exiting
        // the JVM for this check to run.
        CreateSSLKeystore.main(new String[] {"-k", keystore.toString(), "myhost"});
        assertFalse(Files.exists(keystore));
    }

    @Test
    void clientConfigFilePointsAtThisServer() throws IOException {
        Path file = home.resolve("client.properties");
        CreateClientConfigFile.main(new String[] {"-f", "-l", file.toString()});
        // Both the port from the home's settings and the loopback address end up in the client
        // file.
        assertEquals("9300", load(file).getProperty("server-port"));
        assertEquals("127.0.0.1", load(file).getProperty("server-ip"));
    }

    @Test
    void forcedJavaScriptClientConfigReplacesTheEarlierFile() throws IOException {
        Path file = home.resolve("client-config.js");
        CreateClientConfigFile.main(new String[] {"-f", "-l", "-j", file.toString()});
        // The second forced run must replace the file rather than add to it.
        CreateClientConfigFile.main(new String[] {"-f", "-l", "-j", file.toString()});
        String script = Files.readString(file);
        // The first and last index of the variable assignment are equal only if it appears once.
        assertEquals(script.indexOf("var pcClientConfig="), script.lastIndexOf("var pcClientConfig="), script);
        assertTrue(script.contains("\"serverPort\":\"9300\""), script);
    }

    @Test
    void directPrintMonitorConfigReplacesOnlyShippedDefaults() throws IOException {
        Path file = home.resolve("direct-print-monitor.properties");
        // The file has a non-default host and the shipped default port 9191.
        Files.writeString(file, "ApplicationServer=print-host\nApplicationServerPort=9191\n");
        DirectPrintMonitorConfigInitializer.main(new String[] {file.toString()});
        // The custom host is kept, while the default port is replaced with this home's 9300.
        assertEquals("print-host", load(file).getProperty("ApplicationServer"));
        assertEquals("9300", load(file).getProperty("ApplicationServerPort"));
    }

    private static Properties load(Path file) throws IOException {
        Properties properties = new Properties();
        try (Reader in = new FileReader(file.toFile())) {
            properties.load(in);
        }
        return properties;
    }
}
