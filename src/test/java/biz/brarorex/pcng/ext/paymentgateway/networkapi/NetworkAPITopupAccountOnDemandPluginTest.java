/*
 * Loads the network API top-up on demand plug-in from the shipped plug-in list in a temporary
 * server home, and checks that it tops up only after the user has paid. The home gets the shipped
 * plug-in list and server properties, plus gateway properties with on-demand transfer turned on.
 * Those properties point at a NetworkAPIServerStandIn serving HTTPS with a freshly made key store.
 * A proxy UserManager that knows only alice reaches the plug-in through a Spring context before
 * getTopup is called.
 */
package biz.brarorex.pcng.ext.paymentgateway.networkapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin;
import biz.brarorex.pcng.service.UserManager;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.StaticApplicationContext;

/** Top-up on demand through the network API plug-in of the shipped plug-in list, against the payment service stand-in. */
class NetworkAPITopupAccountOnDemandPluginTest {

    @TempDir
    static Path home;

    @Test
    void topUpIsTakenFromTheExternalAccountOnceTheUserHasPaid() throws Exception {
        Path ext = Files.createDirectories(home.resolve("lib-ext"));
        // The plug-in list and the properties are read from src/home relative to the working
        // directory, so the test must run from the project directory.
        Files.copy(Path.of("src/home/lib-ext/payment-gateway.plugin"), ext.resolve("payment-gateway.plugin"));
        Files.writeString(home.resolve("server.properties"), Files.readString(Path.of("src/home/server.properties")));
        Path keyStore = ext.resolve("keystore.jks");
        // keytool makes an RSA key pair for localhost, with password default, in keystore.jks. The
        // payment service serves HTTPS with it. A non-zero exit fails the test before the service
        // is built.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-storepass", "default", "-keypass", "default", "-keystore", keyStore.toString()).inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // Port 0 lets the service take a free port, which getPort reads back for
        // server.secure-port.
        NetworkAPIServerStandIn service = new NetworkAPIServerStandIn(0, keyStore.toString(), "default", "test-token");

        // Each replace fills a key whose shipped value is empty, or turns N into Y. The amounts
        // are a default of 10, a minimum of 1 and a maximum of 50, and the comment carries the
        // %transactionId% placeholder.
        String config = Files.readString(Path.of("src/home/lib-ext/ext-payment-gateway.properties"))
                .replace("on-demand-transfer.enabled=N", "on-demand-transfer.enabled=Y")
                .replace("balance-display.label=", "balance-display.label=Card")
                .replace("server.host=", "server.host=localhost")
                .replace("server.secure-port=", "server.secure-port=" + service.getPort())
                .replace("server.secret=", "server.secret=test-token")
                .replace("default-transfer-amount=", "default-transfer-amount=10")
                .replace("min-transfer-amount=", "min-transfer-amount=1")
                .replace("max-transfer-amount=", "max-transfer-amount=50")
                .replace("transfer.transaction-comment=", "transfer.transaction-comment=Card top-up %transactionId%");
        Files.writeString(ext.resolve("ext-payment-gateway.properties"), config);
        System.setProperty("server.home", home.toString());

        User alice = new User();
        alice.setUserName("alice");
        // Answers getUser("alice") with alice and every other call with null.
        UserManager users = (UserManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {UserManager.class},
                (proxy, method, args) -> method.getName().equals("getUser") && "alice".equals(args[0]) ? alice : null);
        StaticApplicationContext context = new StaticApplicationContext();
        context.getBeanFactory().registerSingleton("userManager", users);
        // The shipped plug-in list loads one top-up on demand plug-in, the network API's.
        List<TopupAccountOnDemandPlugin> topUps = PluginManager.getInstance().getPlugins(TopupAccountOnDemandPlugin.class, false);
        // The shipped list must yield exactly one top-up plug-in; the cast on the next line
        // requires it to be the network API one.
        assertEquals(1, topUps.size());
        NetworkAPITopupAccountOnDemandPlugin plugin = (NetworkAPITopupAccountOnDemandPlugin) topUps.get(0);
        plugin.setApplicationContext(context);
        // The job details given to getTopup: not yet completed, 5 pages.
        Map<String, String> job = Map.of("already-completed", "false", "pages", "5");

        try {
            // unpaid: neither the default amount nor the amount required is taken
            assertNull(plugin.getTopup(2.5, "alice", "", TopupAccountOnDemandPlugin.AccountType.UserAccount, job));

            // After alice pays 25, a top-up asked for 2.5 takes the default 10. That leaves 15
            // under the Card label, and %transactionId% becomes 1001 in the comment.
            service.pay("alice", 25);
            TopupAccountOnDemandPlugin.TopupResponse topUp =
                    plugin.getTopup(2.5, "alice", "", TopupAccountOnDemandPlugin.AccountType.UserAccount, job);
            assertEquals(10.0, topUp.getTopupAmount());
            assertEquals("Card top-up 1001", topUp.getTransactionComment());
            assertEquals(Map.of("Card", 15.0), plugin.getBalance(Map.of("username", "alice")));
        } finally {
            // Stops the payment service even when an assertion fails.
            service.stop();
        }
    }
}
