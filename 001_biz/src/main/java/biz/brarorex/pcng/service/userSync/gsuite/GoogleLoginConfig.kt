/*
 * Manages the client secrets file that Google sign-in reads, kept as google_client_secret.json
 * under the server's data path. saveClientSecretFile writes uploaded bytes there, sets its
 * permissions and then publishes ClientSecretUpdate so listeners can rebuild from the new secrets.
 * getClientSecrets parses the file again on each call. Failures are reported as ServiceException
 * whose message is a FailStatus name.
 */
package biz.brarorex.pcng.service.userSync.gsuite

import biz.brarorex.pcng.server.ServerConfig
import biz.brarorex.pcng.service.FilePermissions
import biz.brarorex.pcng.web.util.WebUtils
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets
import com.google.api.client.json.jackson2.JacksonFactory
import com.papercut.server.lang.service.ServiceException
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import mu.KotlinLogging
import org.apache.commons.io.IOUtils
import org.springframework.context.ApplicationEventPublisher
import org.springframework.stereotype.Service

@Service
class GoogleLoginConfig(private val applicationEventPublisher: ApplicationEventPublisher, private val serverConfig: ServerConfig) {
    private val logger = KotlinLogging.logger {}

    companion object {
        private const val CLIENT_SECRET_FILE_NAME = "google_client_secret.json"
    }

    /**
     * Marker event with no payload; receivers reread the file themselves.
     */
    class ClientSecretUpdate

    /**
     * Their toString names become ServiceException messages.
     */
    enum class FailStatus {
        NOT_OVERWRITTEN,
        LOCAL_FILE_RUINED,
        FAILED_TO_DELETE_LOCAL_FILE,
    }

    fun saveClientSecretFile(clientSecretFileStream: InputStream) {
        try {
            getClientSecretFilePath().apply {
                // The whole stream is read before the file is touched, so a failed upload read
                // leaves the existing file as it was.
                val clientSecretBytes = IOUtils.toByteArray(clientSecretFileStream)

                FilePermissions.setFileWritable(this)
                Files.write(this, clientSecretBytes)
                FilePermissions.setSecretFilePermissions(this.toFile(), this)
                // The event is published only after the bytes are written and the permissions are
                // set.
                applicationEventPublisher.publishEvent(ClientSecretUpdate())
            }
        } catch (e: Exception) {
            // An IOException maps to NOT_OVERWRITTEN and leaves the file in place. Any other
            // exception deletes the file and maps to LOCAL_FILE_RUINED.
            when (e) {
                is IOException -> {
                    throw ServiceException(FailStatus.NOT_OVERWRITTEN.toString(), e)
                }
                else -> {
                    logger.debug { "Invalid Google SSO client secret file, deleting..." }
                    // If deletion itself fails, its FAILED_TO_DELETE_LOCAL_FILE exception is
                    // thrown instead of LOCAL_FILE_RUINED.
                    deleteClientSecretFile()
                    throw ServiceException(FailStatus.LOCAL_FILE_RUINED.toString(), e)
                }
            }
        }
    }

    fun deleteClientSecretFile() {
        try {
            val filePath: Path = getClientSecretFilePath()

            FilePermissions.setFileWritable(filePath)
            // A file that is already absent is not an error.
            Files.deleteIfExists(filePath)
            logger.debug { "Google SSO client secret file deleted." }
        } catch (e: IOException) {
            logger.debug { "Failed to delete Google SSO client secret file ${e.message}." }
            throw ServiceException(FailStatus.FAILED_TO_DELETE_LOCAL_FILE.toString(), e)
        }
    }

    fun getClientSecretFilePath(): Path {
        return Paths.get(serverConfig.getDataPath(), CLIENT_SECRET_FILE_NAME)
    }

    @Throws(FileNotFoundException::class)
    fun getClientSecrets(): GoogleClientSecrets {
        // Nothing is cached, so a replaced file is seen on the next call. A missing file throws
        // FileNotFoundException, and the reader is closed with the stream by use.
        return getClientSecretFilePath().toFile().let { clientSecretFile ->
            FileInputStream(clientSecretFile).use { clientSecretFileStream ->
                GoogleClientSecrets.load(
                        JacksonFactory.getDefaultInstance(),
                        InputStreamReader(clientSecretFileStream)
                )
            }
        }
    }

    fun createRedirectUri(requestUri: String): String {
        // Both the authorization URL and the token exchange go through this, so they send the same
        // callback when given URLs of the same origin. A malformed requestUri makes URI.create
        // throw IllegalArgumentException.
        return WebUtils.replacePathInURI(URI.create(requestUri), "/api/oauth2callback").toString()
    }
}
