package biz.brarorex.pcng.util;

import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.StringUtils.trimToEmpty;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;

/**
 * Determine the mode the application is running in: development or
 * production.
 */
public enum ApplicationMode {
    /**
     * Development: When executed from the build output
     */
    Development {
        @Override
        Properties getBrandProperties() throws IOException {
            return loadDevBrandProperties(getDevServerDir());
        }
    },
    /** Production: For a remote ("released") app -- e.g. when installed */
    Production {
        @Override
        Properties getBrandProperties() {
            return new Properties();
        }
    };

    private static final String DEV_HOME = System.getProperty("dev.home");
    private static final String SERVER_HOME = System.getProperty("server.home");
    private static final String BRAND_PROPERTIES = "brand.properties";
    /** The default brand */
    private static final String DEFAULT_BRAND = "papercut";

    /** Obtain the brand properties */
    abstract Properties getBrandProperties() throws IOException;

    /**
     * Detect the mode the application is running in -- either {@code Development}
     * (for running from command-line) or {@code Production} (as an pre-built archive).
     *
     * @return the detected application mode
     */
    static ApplicationMode detect() {
        var baseName = Paths.get(".");
        if (isNotBlank(SERVER_HOME)) {
            var serverHome = Paths.get(SERVER_HOME);
            baseName = serverHome.subpath(serverHome.getNameCount() - 1, serverHome.getNameCount());
        }

        if (isNotBlank(DEV_HOME) || trimToEmpty(baseName.toString()).matches("working.*")) {
            return Development;
        }
        return Production;
    }

    /**
     * Obtain the absolute path to the outer server directory for a Development run
     * (the "server" directory below the dev home, or else the parent of the server home)
     * @return the absolute path to the dev "server" directory
     */
    private static String getDevServerDir() {
        if (isNotBlank(DEV_HOME)) {
            return new File(DEV_HOME + "/server").getAbsolutePath();
        }
        return new File(SERVER_HOME).getAbsoluteFile().getParent();
    }

    /**
     * Load the brand properties for DEVELOPMENT mode
     *
     * @param serverDir the server directory
     * @param brand deriving the brand properties file
     * @return the brand properties (never {@code null})
     */
    private static Properties loadDevBrandProperties(final String serverDir,
            final String brand) throws IOException {
        final String brandProperties = FilenameUtils.concat(
                 serverDir, "../build/brands/" + brand + "/brand.properties");
        final Properties brandProps = ConfigFile.load(brandProperties);
        Preconditions.checkState(!brandProps.isEmpty(), "Unable to load %s", brandProperties);

        final Properties properties = new Properties();
        properties.putAll(brandProps);
        return properties;
    }

    /**
     * Obtain the brand for the given server directory
     *
     * @param serverDir the server directory to use
     * @return the brand associated with the given server directory
     */
    private static String getBrand(final String serverDir) {
        final String brandProperties = FilenameUtils.concat(serverDir, "../" + BRAND_PROPERTIES);

        try {
            Properties properties = ConfigFile.load(brandProperties);
            return properties.getProperty("brand", DEFAULT_BRAND);
        } catch (IOException e) {
            return DEFAULT_BRAND;
        }
    }

    boolean isDevelopment() {
        return this == Development;
    }

    /**
     * Load the brand properties for DEVELOPMENT mode
     *
     * @param serverDir the server directory
     * @return the brand properties (never {@code null})
     */
    private static Properties loadDevBrandProperties(final String serverDir) throws IOException {
        final String brand = getBrand(serverDir);
        return loadDevBrandProperties(serverDir, brand);
    }
}
