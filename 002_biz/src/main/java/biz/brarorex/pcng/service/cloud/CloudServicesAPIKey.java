/*
 * Keeps one API key as a file under the server data path; save, get and remove each resolve the
 * same file name, so they always act on the same file. Write failures are logged to both the
 * logger and the application log and then rethrown to the caller. Read and delete failures are
 * only logged and never reach the caller.
 */
package biz.brarorex.pcng.service.cloud;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cloud Services API Key.
 * <p>
 * Stores, reads and removes the API key used by the Cloud Services in a file
 * in the server data folder.
 */
public class CloudServicesAPIKey {
	private static final Logger logger = LoggerFactory.getLogger(CloudServicesAPIKey.class);

	private final ServerConfig serverConfig;
	private final ApplicationLogManager applicationLogManager;

	public CloudServicesAPIKey(ServerConfig serverConfig, ApplicationLogManager applicationLogManager) {
		this.serverConfig = serverConfig;
		this.applicationLogManager = applicationLogManager;
	}

	/**
	 * Persist the API key in the data folder. The key should be non null.
	 */
	public void save(String apiKey) throws IOException {
		// Files.write with no options creates the file or truncates an existing one, so a second
		// save replaces the key rather than appending. A data folder that does not exist surfaces
		// here as NoSuchFileException.
		Path destFile = Paths.get(serverConfig.getDataPath(), "scan-cloud-api-key.dat");
		try {
			Files.write(destFile, apiKey.getBytes());
		} catch (FileNotFoundException | NoSuchFileException e) {
			logger.error("Failed to write the Cloud Services API key to file at {}, error {}", destFile.toAbsolutePath(), e.getMessage());
			applicationLogManager.logError(getClass(), "CloudServicesAPIKey.data-folder-not-existed", serverConfig.getDataPath());
			throw e;
		} catch (UnsupportedEncodingException e) {
			logger.error("UTF-8 encoding is not supported");
			applicationLogManager.logError(getClass(), "CloudServicesAPIKey.unsupported-encoding", "UTF-8");
			throw e;
		}
	}

	/**
	 * Delete the API key file if it exists.
	 */
	public void remove() {
		Path destPath = Paths.get(serverConfig.getDataPath(), "scan-cloud-api-key.dat");
		try {
			// deleteIfExists returns normally when there is no file, so calling remove twice is
			// harmless. Any other I/O error is logged and swallowed.
			Files.deleteIfExists(destPath);
		} catch (IOException e) {
			logger.error("Failed to delete Cloud Services API key file at " + destPath.toString(), e);
			applicationLogManager.logError(this.getClass(), "CloudServicesAPIKey.delete-api-key-file-failed");
		}
	}

	/**
	 * Returns the whole file decoded as UTF-8, with no trimming. If the file cannot be read, the
	 * error is logged and an empty string is returned instead of an exception.
	 */
	public String get() {
		Path path = Paths.get(serverConfig.getDataPath(), "scan-cloud-api-key.dat");
		try {
			return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.error("Failed to read Cloud Services API key file at " + path, e);
			applicationLogManager.logError(this.getClass(), "CloudServicesAPIKey.read-api-key-file-failed");
		}
		return "";
	}
}
