/*
 * Holds a 32-character internal shared secret stored in a file in the server data directory. The
 * constructor only fixes the file path. The key stays null until createOrLoad hands the path and
 * length to APIKeyLoader, so get returns an empty Optional before that call.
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
 * InternalAPIKey represents an internal shared secret, created or loaded from the server data directory.
 */
@Service
public class InternalAPIKey {
    private final static Logger logger = LoggerFactory.getLogger(InternalAPIKey.class);

    final static String INTERNAL_API_KEY_FILENAME = "internal-api-key.dat";

    private final static int INTERNAL_API_KEY_LENGTH = 32;

    private final Path internalApiKeyFilePath;

    private String internalApiKey;

    private final APIKeyLoader apiKeyLoader;

    @Autowired
    public InternalAPIKey(ServerConfig serverConfig, APIKeyLoader apiKeyLoader) {
        this.apiKeyLoader = apiKeyLoader;
        // The file path is built from the configured data path and the fixed file name.
        internalApiKeyFilePath = Paths.get(serverConfig.getDataPath(), INTERNAL_API_KEY_FILENAME);
    }

    public void createOrLoad() {
        // This must be called before get can return a value; calling it again replaces the held
        // key with whatever the loader returns.
        internalApiKey = apiKeyLoader.createOrLoad(internalApiKeyFilePath, INTERNAL_API_KEY_LENGTH);
    }

    /**
     * @return the internal API key
     */
    public Optional<String> get() {
        // The result is empty until createOrLoad has run, or if the loader returned null.
        return Optional.ofNullable(internalApiKey);
    }
}
