/*
 * Keeps the Cloud Services API key as a single file in the server's data directory, resolving the
 * path from the configuration on each call. Saving overwrites any existing file and rethrows
 * failures. Removing and reading log failures to the application log and carry on, and a failed
 * read yields an empty string.
 */
package biz.brarorex.pcng.service.cloud;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudServicesAPIKey {

    private static final Logger logger = LoggerFactory.getLogger(CloudServicesAPIKey.class);

    private final ServerConfig serverConfig;
    private final ApplicationLogManager applicationLogManager;

    public CloudServicesAPIKey(ServerConfig serverConfig, ApplicationLogManager applicationLogManager) {
        this.serverConfig = serverConfig;
        this.applicationLogManager = applicationLogManager;
    }

    public void save(String apiKey) throws IOException {
        // The same file name is used by save, remove and get.
        Path destFile = Paths.get(serverConfig.getDataPath(), "scan-cloud-api-key.dat");
        try {
            // With no open options, the file is created if absent and truncated if present.
            Files.write(destFile, apiKey.getBytes());
        } catch (NoSuchFileException e) {
            logger.error("Failed to write the Cloud Services API key to file at {}, error {}",
                    destFile.toAbsolutePath(), e.getMessage());
            applicationLogManager.logError(this.getClass(),
                    "CloudServicesAPIKey.data-folder-not-existed",
                    new String[]{serverConfig.getDataPath()});
            throw e;
        } catch (UnsupportedEncodingException e) {
            logger.error("UTF-8 encoding is not supported");
            applicationLogManager.logError(this.getClass(), "CloudServicesAPIKey.unsupported-encoding", new String[]{"UTF-8"});
            throw e;
        }
    }

    public void remove() {
        Path destPath = Paths.get(serverConfig.getDataPath(), "scan-cloud-api-key.dat");
        try {
            // A file that is already absent is not an error.
            Files.deleteIfExists(destPath);
        } catch (IOException e) {
            logger.error("Failed to delete Cloud Services API key file at {}", destPath, e);
            applicationLogManager.logError(this.getClass(), "CloudServicesAPIKey.delete-api-key-file-failed", new String[0]);
        }
    }

    public String get() {
        Path path = Paths.get(serverConfig.getDataPath(), "scan-cloud-api-key.dat");
        try {
            // Decoded as UTF-8 and returned unchanged, including any trailing newline.
            return Files.readString(path);
        } catch (IOException e) {
            logger.error("Failed to read Cloud Services API key file at {}", path, e);
            applicationLogManager.logError(this.getClass(), "CloudServicesAPIKey.read-api-key-file-failed", new String[0]);
            // Callers get the same empty string for a missing file, an unreadable file and an
            // empty key.
            return "";
        }
    }
}
