/*
 * Checks two message lookups and one balance format. The first test compares filled message
 * templates word for word. The second caches a global configuration in a temporary home, points
 * the ClientConfig singleton there and expects the cached currency settings in a formatted
 * balance.
 */
package biz.brarorex.ricohmfd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Hashtable;
import java.util.Locale;

import biz.brarorex.ricohmfd.utils.IOUtils;
import jp.co.velralio.dsdk.xlet.XletContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The device apps' status texts, as their panels show a connection error. */
class DeviceAppTextsTest {

    @Test
    void appsShowTheirTexts() {
        assertEquals("Error connecting to the server: Invalid vendor credentials.",
                Messages.getStringBase(Locale.ENGLISH, "StartupDialog.connect-error", new Object[] {"Invalid vendor credentials."}));
        // The inner lookup fills failedToConnect with the server name, and its result becomes the
        // argument of statusMessage, so one comparison checks both templates.
        assertEquals("Status: Unable to connect to the server srv1.", biz.brarorex.samsung.util.Message.getString(
                "Activator.statusMessage", biz.brarorex.samsung.util.Message.getString("Activator.failedToConnect", "srv1")));
    }

    @Test
    void balanceKeepsCachedCurrencyPositionAfterRestart(@TempDir File home) throws Exception {
        Hashtable global = new Hashtable();
        global.put("currency-symbol", "kr");
        // FALSE puts the symbol after the amount, so 12.5 is expected as 12.50kr.
        global.put("currency-symbol-position-start", Boolean.FALSE);
        IOUtils.serializeObjectToFile(new File(home, "global.config"), global);
        ClientConfig config = ClientConfig.getInstance();
        config.loadConfigFromXletContext(new XletContext() {
            public Object getXletProperty(String name) {
                // Only names ending in .home or .installedPath resolve, and both resolve to the
                // temporary folder; any other property is null.
                return name.endsWith(".home") || name.endsWith(".installedPath") ? home.getPath() : null;
            }
        });
        config.loadCachedServerConfig();
        assertEquals("12.50kr", config.formatBalance(12.5));
    }
}
