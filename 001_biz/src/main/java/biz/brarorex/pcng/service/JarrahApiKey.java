/*
 * Holds a 32-character shared secret for Jarrah, stored in a file in the server data directory.
 * The constructor only builds the file path. The key stays null until createOrLoad asks
 * APIKeyLoader to create or read it, and get wraps that possibly null key in an Optional.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.util.APIKeyLoader;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * JarrahApiKey represents a shared secret for Jarrah, created or loaded from the server data directory.
 */
@Service
public class JarrahApiKey {
    private final static Logger logger = LoggerFactory.getLogger(JarrahApiKey.class);

    final static String JARRAH_API_KEY_FILENAME = "jarrah-api-key.dat";

    private final static int JARRAH_API_KEY_LENGTH = 32;

    private final Path apiKeyFilePath;

    private String apiKey;

    private final APIKeyLoader apiKeyLoader;

    @Autowired
    public JarrahApiKey(ServerConfig serverConfig, APIKeyLoader apiKeyLoader) {
        this.apiKeyLoader = apiKeyLoader;
        // The file lives directly under the configured data path, under its own fixed name.
        apiKeyFilePath = Paths.get(serverConfig.getDataPath(), JARRAH_API_KEY_FILENAME);
    }

    public void createOrLoad() {
        // get returns a value only after this call; each later call replaces the held key.
        apiKey = apiKeyLoader.createOrLoad(apiKeyFilePath, JARRAH_API_KEY_LENGTH);
    }

    /**
     * @return the Jarrah API key
     */
    public Optional<String> get() {
        // The result is empty before createOrLoad runs, or if the loader returned null.
        return Optional.ofNullable(apiKey);
    }
}
