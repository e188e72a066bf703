/*
 * Tracks whether the Ironbark integration is turned on through a boolean config setting.
 * Activation writes an empty activation file under the Ironbark data folder in the parent install
 * home, then sets the flag. It also reads the install id file from that folder and returns its
 * first line as the activation key.
 */
package biz.brarorex.pcng.service.ironbark;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ApplicationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IronbarkIntegration {

    private static final Logger LOGGER = LoggerFactory.getLogger(IronbarkIntegration.class);

    static String IRONBARK_INTEGRATION_ENABLED = "ironbark.integration-enabled";
    static final String IRONBARK_DATA_HOME = "PaperCut Ironbark/data";
    static final String ACTIVATION_FILE = "activation/pc-activation-key.dat";
    static final String INSTALL_ID_FILE = "config/pc-install-id.dat";

    private final ConfigManager configManager;
    private final Path dataHome;

    @Autowired
    public IronbarkIntegration(ConfigManager configManager, ServerConfig serverConfig) {
        this.configManager = configManager;
        // The data folder is resolved once, at construction, from the injected ServerConfig.
        this.dataHome = Paths.get(serverConfig.getParentInstallHome(), IRONBARK_DATA_HOME);
    }

    public void activate() {
        // The enabled state comes only from the config flag, not from whether the activation file
        // exists, so once the flag is true the file is not written again.
        if (!isEnabled()) {
            // Touch activation file to signal that Iron Bark integration is enabled. Note that the
            // content of this file implies nothing so can be left empty.
            try {
                // Files.write creates the file or truncates it to empty, and it fails with an
                // IOException if the activation folder is missing.
                Files.write(dataHome.resolve(ACTIVATION_FILE), "".getBytes());
            } catch (IOException e) {
                throw new ApplicationException("An IO error occurred while trying to activate Iron Bark integration", e);
            }
            // The flag is set only after the write succeeds, so a failed write leaves the
            // integration disabled.
            configManager.setBoolean(IRONBARK_INTEGRATION_ENABLED, true);
        } else {
            // No-op. Iron Bark integration already active.
            LOGGER.info("Activation skipped - Iron Bark integration is already active.");
        }
    }

    public String getActivationKey() {
        try {
            List<String> idAndServerData = Files.readAllLines(
                    dataHome.resolve(INSTALL_ID_FILE));
            // An empty file makes getFirst throw NoSuchElementException, which the catch below
            // does not wrap.
            return idAndServerData.getFirst();
        } catch (IOException e) {
            throw new ApplicationException("Error trying to get Ironbark key", e);
        }
    }


    public boolean isEnabled() {
        // When the setting is unset, this returns false.
        return configManager.getBoolean(IRONBARK_INTEGRATION_ENABLED, false);
    }
}
