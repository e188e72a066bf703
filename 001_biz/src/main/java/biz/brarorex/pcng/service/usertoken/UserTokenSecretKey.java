/*
 * Holds the secret key for user tokens, obtained through APIKeyLoader from a fixed file in the
 * server data directory. The key is absent until createOrLoad runs, so get returns an empty
 * Optional before that call.
 */
package biz.brarorex.pcng.service.usertoken;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.util.APIKeyLoader;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserTokenSecretKey {
  /**
   * Length passed to APIKeyLoader.createOrLoad along with the file path.
   */
  private static final int USER_TOKEN_SECRET_KEY_LENGTH = 32;
  public static final String USER_TOKEN_SECRET_KEY_FILENAME = "userTokenSecretKey.dat";
  private final Path secretKeyFilePath;
  /**
   * Not final: it stays null after construction and is filled only by createOrLoad.
   */
  private String secretKey;

  private final APIKeyLoader apiKeyLoader;

  @Autowired
  public UserTokenSecretKey(ServerConfig serverConfig, APIKeyLoader apiKeyLoader) {
    this.apiKeyLoader = apiKeyLoader;
    this.secretKeyFilePath =
        Paths.get(serverConfig.getDataPath(), USER_TOKEN_SECRET_KEY_FILENAME);
  }

  /**
   * Each call replaces the held key with whatever the loader returns for the same file.
   */
  public void createOrLoad() {
    secretKey = apiKeyLoader.createOrLoad(secretKeyFilePath, USER_TOKEN_SECRET_KEY_LENGTH);
  }

  public Optional<String> get() {
    return Optional.ofNullable(secretKey);
  }
}
