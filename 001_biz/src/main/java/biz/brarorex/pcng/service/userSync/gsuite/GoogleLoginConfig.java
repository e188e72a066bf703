/*
 * Stores, reads and deletes a Google OAuth client secret JSON file kept under the server data
 * directory. saveClientSecretFile copies the uploaded bytes into that file, applies secret
 * permissions and then publishes a ClientSecretUpdate event. Failures surface as ServiceException
 * whose message is a FailStatus name. getClientSecrets parses the stored file, and
 * createRedirectUri builds the OAuth callback address from a request URI.
 */
package biz.brarorex.pcng.service.userSync.gsuite;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.FilePermissions;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.papercut.server.lang.service.ServiceException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class GoogleLoginConfig {

  public enum FailStatus {
    NOT_OVERWRITTEN,
    LOCAL_FILE_RUINED,
    FAILED_TO_DELETE_LOCAL_FILE
  }

  private static final Logger logger = LoggerFactory.getLogger(GoogleLoginConfig.class);

  /**
   * Empty marker published as an application event after a successful save, so that listeners can
   * react to the new secret.
   */
  public static final class ClientSecretUpdate {}

  private static final String CLIENT_SECRET_FILE_NAME = "google_client_secret.json";

  private final ApplicationEventPublisher applicationEventPublisher;
  private final ServerConfig serverConfig;

  public GoogleLoginConfig(
      ApplicationEventPublisher applicationEventPublisher, ServerConfig serverConfig) {
    this.applicationEventPublisher = applicationEventPublisher;
    this.serverConfig = serverConfig;
  }

  public void saveClientSecretFile(InputStream clientSecretFileStream) {
    try {
      Path filePath = getClientSecretFilePath();
      // Reading the whole stream before touching the file means an IOException while reading
      // leaves any existing file unchanged.
      byte[] clientSecretBytes = IOUtils.toByteArray(clientSecretFileStream);
      // Order matters: the path is made writable before the write, and secret permissions are
      // applied only once the new bytes are in place.
      FilePermissions.setFileWritable(filePath);
      Files.write(filePath, clientSecretBytes);
      FilePermissions.setSecretFilePermissions(filePath.toFile(), filePath);
      // Published last, so listeners only run after the file holds the new content and
      // permissions.
      applicationEventPublisher.publishEvent(new ClientSecretUpdate());
    } catch (Exception e) {
      if (e instanceof IOException) {
        throw new ServiceException(FailStatus.NOT_OVERWRITTEN.toString(), e);
      } else {
        // ensure the invalid file is deleted
        logger.debug("Invalid Google SSO client secret file, deleting...");
        // If this delete fails, its FAILED_TO_DELETE_LOCAL_FILE ServiceException propagates in
        // place of LOCAL_FILE_RUINED.
        deleteClientSecretFile();
        throw new ServiceException(FailStatus.LOCAL_FILE_RUINED.toString(), e);
      }
    }
  }

  public void deleteClientSecretFile() {
    try {
      Path filePath = getClientSecretFilePath();
      FilePermissions.setFileWritable(filePath);
      // A missing file is not an error, so this is safe to call repeatedly.
      Files.deleteIfExists(filePath);
      logger.debug("Google SSO client secret file deleted.");
    } catch (IOException e) {
      logger.debug("Failed to delete Google SSO client secret file {}.", e.getMessage());
      throw new ServiceException(FailStatus.FAILED_TO_DELETE_LOCAL_FILE.toString(), e);
    }
  }

  public Path getClientSecretFilePath() {
    return Paths.get(serverConfig.getDataPath(), CLIENT_SECRET_FILE_NAME);
  }

  /**
   * Any IOException from opening or parsing the file is rethrown wrapped in an unchecked
   * RuntimeException.
   */
  public GoogleClientSecrets getClientSecrets() throws FileNotFoundException {
    try {
      try (FileInputStream stream = new FileInputStream(getClientSecretFilePath().toFile())) {
        return GoogleClientSecrets.load(
            JacksonFactory.getDefaultInstance(), new InputStreamReader(stream));
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Hands the request URI to WebUtils.replacePathInURI with the fixed path /api/oauth2callback.
   */
  public String createRedirectUri(String requestUri) {
    return WebUtils.replacePathInURI(URI.create(requestUri), "/api/oauth2callback").toString();
  }
}
