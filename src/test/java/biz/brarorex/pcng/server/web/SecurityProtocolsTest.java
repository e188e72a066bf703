/*
 * Checks the output of the SecurityProtocols command and the protocol lists it treats as defaults.
 * Each test saves the JVM-wide jdk.tls.disabledAlgorithms security property before it runs and
 * writes it back afterwards, so a change made while one test runs does not carry into later tests
 * in the same JVM.
 */
package biz.brarorex.pcng.server.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SecurityProtocolsTest {

    /**
     * The property's value as it stood before the test, written back by restoreDisabledAlgorithms.
     */
    private String disabledAlgorithms;

    @BeforeEach
    void saveDisabledAlgorithms() {
        disabledAlgorithms = Security.getProperty("jdk.tls.disabledAlgorithms");
    }

    @AfterEach
    void restoreDisabledAlgorithms() {
        Security.setProperty("jdk.tls.disabledAlgorithms", disabledAlgorithms);
    }

    /** The command prints the JVM's defaults, then the application's, which allow RSA key exchange again. */
    @Test
    void commandPrintsStrongAndApplicationDefaults() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Auto-flush is on so every line main prints is already in the buffer when it is read
        // below.
        System.setOut(new PrintStream(printed, true));
        try {
            SecurityProtocols.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        List<String> lines = printed.toString().lines().toList();
        String strong = lines.stream().filter(l -> l.startsWith("strong defaults: ")).findFirst().orElseThrow();
        String application = lines.stream().filter(l -> l.startsWith("application defaults: ")).findFirst().orElseThrow();
        assertTrue(lines.get(0).contains("TLSv1.2"));
        assertTrue(strong.contains("TLS_RSA_*"));
        // The application defaults must drop the TLS_RSA_* entry that the strong defaults hold.
        assertFalse(application.contains("TLS_RSA_*"));
        // A double comma would mean an empty entry was left in the comma-separated list where an
        // item was taken out.
        assertFalse(application.contains(",,"));
    }

    @Test
    void neitherDefaultsEnableSslV3() {
        // true asks for the strong defaults and false for the compatible ones; both must keep
        // SSLv2Hello and leave out SSLv3.
        List<String> strong = Arrays.asList(SecurityProtocols.protocolsEnabledByDefault(true));
        List<String> compatible = Arrays.asList(SecurityProtocols.protocolsEnabledByDefault(false));
        assertTrue(strong.contains("SSLv2Hello"));
        assertFalse(strong.contains("SSLv3"));
        assertTrue(compatible.contains("SSLv2Hello"));
        assertFalse(compatible.contains("SSLv3"));
    }
}
