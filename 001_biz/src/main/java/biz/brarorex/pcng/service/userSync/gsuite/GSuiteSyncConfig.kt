/*
 * Takes an uploaded zip holding a Google client certificate and its key, and turns them into a
 * password-protected PKCS12 keystore in the server data directory. There is one keystore for the
 * primary sync source and one for the secondary. The upload flow runs in order: unzip into two
 * fixed temporary files, check that both exist, build and store the keystore, then delete the
 * temporary files. The companion's static helpers read back that same path, with the same alias
 * and password, so they can load the keystore or its certificate. Expiry lookup and deletion work
 * on that path as well.
 */
package biz.brarorex.pcng.service.userSync.gsuite

import biz.brarorex.pcng.server.ServerConfig
import biz.brarorex.pcng.server.ServerKeyStore
import biz.brarorex.pcng.service.FilePermissions
import com.papercut.server.lang.service.ServiceException
import mu.KotlinLogging
import org.apache.commons.io.FileUtils
import org.springframework.stereotype.Service
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.text.DateFormat
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Holds Google user synchronisation config
 */
@Service
class GSuiteSyncConfig(private val serverConfig: ServerConfig) {

    /**
     * Instance logger used by the upload and delete methods; the companion keeps its own for the
     * static helpers.
     */
    private val logger = KotlinLogging.logger {}

    /**
     * Selects which of the two keystore files an operation reads or writes.
     */
    enum class SyncSource {
        PRIMARY, SECONDARY
    }

    companion object {
        /**
         * Message keys passed to ServiceException; UNSUPPORTED_ZIP is thrown when the zip lacks a
         * certificate or key entry.
         */
        const val UNSUPPORTED_ZIP = "gsuite-ldap-cert-fail-msg-unsupported-zip"
        const val CANNOT_CONVERT = "gsuite-ldap-cert-fail-msg-cannot-import"
        const val G_SUITE_LDAP_HOST = "ldap.google.com"
        private const val PRIMARY_CLIENT_CERTIFICATE_FILE_NAME = "gsuite-client-cert-primary.p12"
        private const val SECONDARY_CLIENT_CERTIFICATE_FILE_NAME = "gsuite-client-cert-secondary.p12"
        /**
         * Alias under which the certificate and key are stored, and looked up again by
         * getClientCertificate.
         */
        const val GOOGLE_CLIENT_CERTIFICATE_KEY_ENTRY_ALIAS = "google-client-certificate"
        private val GOOGLE_CLIENT_CERTIFICATE_KEY_ENTRY_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray()
        private val logger = KotlinLogging.logger {}

        @JvmStatic
        fun getClientKeyStore(primary: Boolean): KeyStore {
            // Loads the file for the chosen source with the shared password. A missing file is
            // logged at debug level and rethrown, and any other load failure propagates unchanged.
            val ks = KeyStore.getInstance("pkcs12")
            try {
                FileInputStream(getClientCertificatePath(primary).toFile()).use { fis -> ks.load(fis, GOOGLE_CLIENT_CERTIFICATE_KEY_ENTRY_PASSWORD) }
            } catch (e: FileNotFoundException) {
                logger.debug("Failed to load the client certificate file: ${e.message}")
                throw e
            }
            return ks
        }

        @JvmStatic
        fun getClientCertificatePath(primary: Boolean): Path {
            // Uses the ServerConfig singleton rather than the injected instance, because this
            // helper is static.
            val config = ServerConfig.getInstance()
            return Paths.get(config.dataPath, if (primary) PRIMARY_CLIENT_CERTIFICATE_FILE_NAME else SECONDARY_CLIENT_CERTIFICATE_FILE_NAME)
        }

        @JvmStatic
        fun getClientKeyStorePassword(): CharArray {
            // Returns the shared array itself, not a copy, so a caller that changes it changes the
            // password used by every later load and store.
            return GOOGLE_CLIENT_CERTIFICATE_KEY_ENTRY_PASSWORD
        }

        @JvmStatic
        fun getClientCertificate(primary: Boolean): Certificate {
            return getClientKeyStore(primary).getCertificate(GOOGLE_CLIENT_CERTIFICATE_KEY_ENTRY_ALIAS)
        }
    }

    /**
     * Saves Google Client Certificate files sent by the client.
     *
     * @param source                       Source of the G Suite to sync from
     * @param clientCertificateFileStream  Input stream of certificate and key files
     */
    @Throws(IOException::class)
    fun saveClientCertificateFile(source: SyncSource, clientCertificateFileStream: InputStream) {

        // Fixed temporary names in the data directory; every upload reuses them.
        val googleCrtFileName = "google_client_certificate.crt"
        val googleKeyFileName = "google_client_certificate.key"

        // use closes the zip stream and, with it, the caller's input stream.
        ZipInputStream(clientCertificateFileStream).use { zis ->
            logger.info("Unzipping Google client certificate zip file...")
            var zipEntry: ZipEntry? = zis.nextEntry
            while (zipEntry != null) {
                val filePath = destinationPath(zipEntry, googleCrtFileName, googleKeyFileName)
                // copyTo reads only the current entry's bytes. A later entry of the same kind
                // overwrites an earlier one.
                FileOutputStream(File(filePath.toUri())).use { fos -> zis.copyTo(fos) }
                zipEntry = zis.nextEntry
            }
        }
        val certFile = File(Paths.get(serverConfig.dataPath, googleCrtFileName).toUri())
        val keyFile = File(Paths.get(serverConfig.dataPath, googleKeyFileName).toUri())

        // Both parts are required. For example, a zip with only client.crt fails here, and the
        // stray file is removed.
        if (!certFile.exists() || !keyFile.exists()) {
            logger.debug("The Google client certificate zip file doesn't contain expected content.")
            FileUtils.deleteQuietly(certFile)
            FileUtils.deleteQuietly(keyFile)
            throw ServiceException(UNSUPPORTED_ZIP)
        }

        logger.info("Google client certificate file successfully unzipped.")

        try {
            logger.info { "Generating keystore: $GOOGLE_CLIENT_CERTIFICATE_KEY_ENTRY_ALIAS." }
            saveClientPkcs12(certFile, keyFile, source)
            logger.info { "Key $GOOGLE_CLIENT_CERTIFICATE_KEY_ENTRY_ALIAS successfully stored." }
        } finally {
            FileUtils.deleteQuietly(certFile)
            FileUtils.deleteQuietly(keyFile)
        }
    }

    internal fun saveClientPkcs12(certFile: File, keyFile: File, source: SyncSource) {
        val keyStore = ServerKeyStore.createKeystoreFromCertificateAndKey(certFile, keyFile, null, GOOGLE_CLIENT_CERTIFICATE_KEY_ENTRY_ALIAS, GOOGLE_CLIENT_CERTIFICATE_KEY_ENTRY_PASSWORD)
        val filePath = getClientCertificatePath(source)
        // An existing keystore carries restricted permissions from a previous save, so it is made
        // writable before being overwritten.
        FilePermissions.setFileWritable(filePath)
        Files.newOutputStream(filePath).use { fos -> keyStore.store(fos, GOOGLE_CLIENT_CERTIFICATE_KEY_ENTRY_PASSWORD) }
        // Restricts the new file's permissions once the write has finished.
        FilePermissions.setSecretFilePermissions(filePath.toFile(), filePath)
    }

    private fun destinationPath(zipEntry: ZipEntry, googleCrtFileName: String, googleKeyFileName: String): Path {
        var certKeyName = "unsupported"
        // "crt" is tested first, so a name containing both, such as "crt.key", becomes the
        // certificate. An entry like "readme.txt" matches neither and is written to a file named
        // "unsupported".
        if (zipEntry.name.contains("crt")) {
            certKeyName = googleCrtFileName
        } else if (zipEntry.name.contains("key")) {
            certKeyName = googleKeyFileName
        }
        return Paths.get(serverConfig.dataPath, certKeyName)
    }

    /**
     * @return The certificate expiration date, or null if the certificate is not X.509 or has no expiration date.
     */
    fun getCertExpireDate(source: SyncSource): String? {
        val cer = getClientCertificate(source == SyncSource.PRIMARY)
        return if (cer is X509Certificate) {
            // Formats notAfter as a long-style date in the JVM's default locale.
            cer.notAfter?.let { DateFormat.getDateInstance(DateFormat.LONG).format(it) }
        } else null
    }

    fun getClientCertificatePath(source: SyncSource): Path {
        return getClientCertificatePath(source == SyncSource.PRIMARY)
    }

    /**
     * Removes the stored client certificate keystore of the source. Nothing happens when none is
     * stored.
     */
    fun deleteClientCertificate(source: SyncSource) {
        val filePath = getClientCertificatePath(source)
        if (Files.exists(filePath)) {
            // The keystore is saved with restricted permissions, so it is made writable first.
            FilePermissions.setFileWritable(filePath)
            Files.delete(filePath)
            logger.info { "Deleted Google client certificate for source $source." }
        }
    }
}
