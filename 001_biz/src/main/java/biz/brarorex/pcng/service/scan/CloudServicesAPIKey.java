/*
 * Stores, reads and deletes the Cloud Services API key as one file, scan-cloud-api-key.dat, in the
 * server's data folder. Each method rebuilds the path from ServerConfig on every call, so a
 * changed data path takes effect at once. Failures go both to the SLF4J logger and to the
 * application log manager. save rethrows them, while remove and get swallow them.
 */
package biz.brarorex.pcng.service.scan;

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
 * Responsible for managing the Cloud Services API Key
 */
public class CloudServicesAPIKey {

	private static final Logger logger = LoggerFactory.getLogger(CloudServicesAPIKey.class);

	private final ServerConfig serverConfig;
	private final ApplicationLogManager applicationLogManager;

	public CloudServicesAPIKey(ServerConfig serverConfig, ApplicationLogManager applicationLogManager) {
		this.serverConfig = serverConfig;
		this.applicationLogManager = applicationLogManager;
	}

	public void save(String apiKey) throws IOException {
		Path destFile = Paths.get(serverConfig.getDataPath(), "scan-cloud-api-key.dat");

		try {
			// Files.write creates the file or truncates an existing one, so saving replaces any
			// previous key.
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

	public void remove() {
		Path destPath = Paths.get(serverConfig.getDataPath(), "scan-cloud-api-key.dat");

		try {
			// A missing file is not an error here, because deleteIfExists just returns false.
			Files.deleteIfExists(destPath);
		} catch (IOException e) {
			logger.error("Failed to delete Cloud Services API key file at " + destPath.toString(), e);
			applicationLogManager.logError(getClass(), "CloudServicesAPIKey.delete-api-key-file-failed");
		}
	}

	public String get() {
		Path path = Paths.get(serverConfig.getDataPath(), "scan-cloud-api-key.dat");
		try {
			return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.error("Failed to read Cloud Services API key file at " + path, e);
			applicationLogManager.logError(getClass(), "CloudServicesAPIKey.read-api-key-file-failed");
		}
		// Any read failure, including a missing file, yields an empty string instead of an
		// exception.
		return "";
	}
}
