/*
 * Fills in a properties file's application server host and port. The command-line entry point
 * loads the file through a file-based builder and points the file handler at the same path.
 * initializeConfigFile then takes the host from the computer name, or from the IP address when the
 * name is empty, and takes the port from the server configuration. Each key is written only when
 * it is absent or still holds its default, so values set by hand survive. The file is saved only
 * when the handler has a file name.
 */
package biz.brarorex.pcng.server;

import biz.brarorex.pcng.util.NetworkUtils;

import java.util.Optional;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectPrintMonitorConfigInitializer {

    private static final Logger logger = LoggerFactory.getLogger(DirectPrintMonitorConfigInitializer.class);

    private static final String SERVER_HOSTNAME_DEFAULT = "localhost";
    private static final String SERVER_PORT_DEFAULT = "9191";

    private final PropertiesConfiguration propertiesConfiguration;
    /**
     * Wraps the same configuration object, so save writes out the values set on
     * propertiesConfiguration; it needs a file name before save can write anywhere.
     */
    private final FileHandler fileHandler;
    private final ServerConfig serverConfig;

    public DirectPrintMonitorConfigInitializer(PropertiesConfiguration propertiesConfig, ServerConfig serverConfig) {
        this.propertiesConfiguration = propertiesConfig;
        this.fileHandler = new FileHandler(propertiesConfig);
        this.serverConfig = serverConfig;
    }

    public void initializeConfigFile() throws ConfigurationException {
        // getIpAddress runs even when the computer name is used, because orElse receives an
        // argument that has already been evaluated.
        String appServerHostName = Optional.ofNullable(NetworkUtils.getComputerName())
            .filter(s -> !s.isEmpty())
            .orElse(NetworkUtils.getIpAddress());

        // A blank result becomes a placeholder so the key is still written, and the error names
        // the file to edit when one is known.
        if (StringUtils.isBlank(appServerHostName)) {
            appServerHostName = "config_required";
            logger.error("Unable to determine server host name name.{}",
                propertiesConfigHasAFile() ? "Manual config required in file: " + fileHandler.getFile().getPath() : "");
        }

        String appServerPort = Integer.toString(serverConfig.getServerPort());

        // For example, an ApplicationServer value of "localhost" is replaced by the resolved name,
        // while a value of "printhost" is kept.
        replaceKeyValueIfDefaultValueFound("ApplicationServer", appServerHostName,
            SERVER_HOSTNAME_DEFAULT, propertiesConfiguration);
        replaceKeyValueIfDefaultValueFound("ApplicationServerPort", appServerPort,
            SERVER_PORT_DEFAULT, propertiesConfiguration);

        // A configuration without a file name has nowhere to save, so its changes stay in memory
        // only.
        if (propertiesConfigHasAFile()) {
            fileHandler.save();
        }
    }

    private boolean propertiesConfigHasAFile() {
        return StringUtils.isNotBlank(fileHandler.getFileName());
    }

    private void replaceKeyValueIfDefaultValueFound(String key, String value, String defaultValue, PropertiesConfiguration config) {
        // The default comparison is exact and case-sensitive, so a present value of "Localhost" is
        // left unchanged.
        if (!config.containsKey(key) || config.getString(key).equals(defaultValue)) {
            config.setProperty(key, value);
        }
    }

    public static void main(String[] args) {
        if (args.length < 1) {
            usage();
            return;
        }
        final String filePath = args[0];

        if (StringUtils.isBlank(filePath)) {
            usage();
            return;
        }

        try {
            final DirectPrintMonitorConfigInitializer initializer = new DirectPrintMonitorConfigInitializer(
                new FileBasedConfigurationBuilder<>(
                    PropertiesConfiguration.class).configure(new Parameters().fileBased().setFileName(filePath))
                    .getConfiguration(),
                ServerConfig.getInstance());
            // Setting the path makes propertiesConfigHasAFile true, so save writes back to the
            // same file that was read.
            initializer.fileHandler.setPath(filePath);
            initializer.initializeConfigFile();
            System.out.println("Config file successfully written to " + filePath);
        } catch (ConfigurationException e) {
            final String error = "Unable to override direct print monitor properties file. \n" + e.getMessage();
            logger.error(error, e.getMessage());
            System.out.println(error);
        }
    }

    private static void usage() {
        System.out.println("Usage: SRC_FILE TARGET_FILE");
        System.out.println();
        System.out.println("   FILE   : Path to the configuration file.");
    }

}
