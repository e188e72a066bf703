/*
 * Switches the shipped plug-in list from the network API plug-in to the card payment plug-in. It
 * then checks that a top-up on demand vends money from a card server on a local HTTP port. The
 * gateway properties turn on the card plug-in and its on-demand transfer, take the account ID from
 * the username, and point vend-money-url at that server; the shipped amounts stay as they are.
 * Proxies for UserManager and LicenseManager are registered in one Spring context, which is handed
 * to both the card plug-in and the top-up plug-in before getTopup runs.
 */
package biz.brarorex.pcng.ext.paymentgateway.touchnetOnecard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.plugin.SpringContextPlugin;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.UserManager;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.StaticApplicationContext;

/** Top-up on demand through TouchNet OneCard's plug-in, chosen in the shipped plug-in list as the README says, with the shipped amounts. */
class TouchnetOnecardTopupAccountOnDemandPluginTest {

    /**
     * A fixed port, since it is written into vend-money-url before the server starts; it can be
     * overridden through the system property.
     */
    static final int PORT = Integer.getInteger("TouchnetOnecardTopupAccountOnDemandPluginTest.port", 9975);

    @TempDir
    static Path home;

    @Test
    void aUserShortOfCreditIsToppedUpByTheDefaultAmountVendedFromTheCard() throws Exception {
        // The card server: each vend is recorded and passes.
        StringBuilder vends = new StringBuilder();
        // The server is bound now but started only after setup. Each /vend request body is
        // appended to vends and answered with a passing transaction with ID 77.
        HttpServer card = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        card.createContext("/vend", exchange -> {
            // try-with-resources closes the exchange once the answer is written.
            try (exchange) {
                vends.append(new String(exchange.getRequestBody().readAllBytes()));
                // A length of 0 makes the answer chunked, so the body may be of any length.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write("{\"Status\":\"OK\",\"OneCardTransID\":\"77\",\"Result\":{\"TransactionPass\":true}}".getBytes());
            }
        });
        Path ext = Files.createDirectories(home.resolve("lib-ext"));
        // Lines naming the network API plug-in are commented out with "#", and the card plug-in's
        // commented lines are restored, so only the card plug-in's top-up should load.
        Files.writeString(ext.resolve("payment-gateway.plugin"), Files.readString(Path.of("src/home/lib-ext/payment-gateway.plugin"))
                .replace("\nbiz.brarorex.pcng.ext.paymentgateway.networkapi.", "\n#biz.brarorex.pcng.ext.paymentgateway.networkapi.")
                .replace("#biz.brarorex.pcng.ext.paymentgateway.touchnetOnecard.", "biz.brarorex.pcng.ext.paymentgateway.touchnetOnecard."));
        // account-id-source=USERNAME makes the AccountID sent to the card server the username,
        // alice. Each replacement matches an empty value up to its newline.
        Files.writeString(ext.resolve("ext-payment-gateway.properties"), Files.readString(Path.of("src/home/lib-ext/ext-payment-gateway.properties"))
                .replace("touchnet-onecard.enabled=N", "touchnet-onecard.enabled=Y").replace("account-id-source=\n", "account-id-source=USERNAME\n")
                .replace("touchnet-onecard.on-demand-transfer.enabled=N", "touchnet-onecard.on-demand-transfer.enabled=Y")
                .replace("vend-money-url=\n", "vend-money-url=http://127.0.0.1:" + PORT + "/vend\n"));
        Files.writeString(home.resolve("server.properties"), Files.readString(Path.of("src/home/server.properties")));
        System.setProperty("server.home", home.toString());

        User alice = new User();
        alice.setUserName("alice");
        UserManager users = (UserManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {UserManager.class},
                (proxy, method, args) -> method.getName().equals("getUser") && "alice".equals(args[0]) ? alice : null);
        // No licence holds the gateway: the top-up is made, its comment says so.
        LicenseManager licences = (LicenseManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {LicenseManager.class},
                (proxy, method, args) -> method.getName().startsWith("getLicence") ? new LicenseManager.License() : null);
        StaticApplicationContext context = new StaticApplicationContext();
        context.getBeanFactory().registerSingleton("userManager", users);
        context.getBeanFactory().registerSingleton("licenseManager", licences);
        List<TopupAccountOnDemandPlugin> topUps = PluginManager.getInstance().getPlugins(TopupAccountOnDemandPlugin.class);
        // The edited list must yield one top-up plug-in; both it and the card plug-in get the same
        // context.
        assertEquals(1, topUps.size());
        ((SpringContextPlugin) PluginManager.getInstance().getPluginByClass(TouchnetOnecardPlugin.class)).setApplicationContext(context);
        ((SpringContextPlugin) topUps.get(0)).setApplicationContext(context);

        // The card server answers only from here on; finally stops it even when an assertion
        // fails.
        card.start();
        try {
            // Asked for 2.5, the plug-in tops up the shipped default of 5.0 and vends 5.0 from
            // alice's card.
            TopupAccountOnDemandPlugin.TopupResponse topUp = topUps.get(0).getTopup(2.5, "alice", "",
                    TopupAccountOnDemandPlugin.AccountType.UserAccount, Map.of("already-completed", "false"));
            assertEquals(5.0, topUp.getTopupAmount());
            assertTrue(topUp.getTransactionComment().startsWith("Automatic transfer from Touchnet Onecard (The payment gateway module is not licensed!"),
                    topUp.getTransactionComment());
            // The vend body must be JSON beginning with AccountID alice and Amount 5.0; any fields
            // may follow.
            assertTrue(vends.toString().matches("\\{\"AccountID\":\"alice\",\"Amount\":5\\.0,.*"), vends.toString());
        } finally {
            card.stop(0);
        }
    }
}
