/*
 * Manages the server's SSL keystore file, whose path and passwords come from ServerConfig. Every
 * load rereads the file from disk, while the serving alias is resolved once and then cached. Alias
 * preference is "keystore", then "jetty", then the first other key entry that has a chain.
 * configureHighSecuritySSLCertificate adds a self-signed 2048-bit RSA entry under "high security"
 * and writes the file back. It does so only when that entry is absent and the current certificate
 * verifies against its own key.
 */
package biz.brarorex.pcng.server

import biz.brarorex.pcng.util.NetworkUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.security.InvalidKeyException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.SecureRandom
import java.security.SignatureException
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Date

import mu.KotlinLogging

object ServerKeyStore {

    private const val SSL_CERT_ALIAS = "keystore"
    private const val SSL_CERT_ALTERNATE_ALIAS = "jetty"
    /**
     * This alias is skipped by findCustomCertAlias and preferred by getHighSecurityCertAlias.
     */
    const val HIGH_SECURITY_CERT_ALIAS = "high security"
    private val logger = KotlinLogging.logger {}

    private val config = ServerConfig.getInstance()

    @JvmStatic
    val certAlias: String? by lazy {
        val keystore = load()
        val alias = if (keystore.getCertificate(SSL_CERT_ALIAS) != null) {
            SSL_CERT_ALIAS
        } else if (keystore.getCertificate(SSL_CERT_ALTERNATE_ALIAS) != null) {
            SSL_CERT_ALTERNATE_ALIAS
        } else {
            findCustomCertAlias(keystore)
        }
        logger.debug { "Setting certificate alias to be $alias" }
        alias
    }

    @JvmStatic
    fun getKeyStore(): KeyStore? {
        try {
            return load()
        } catch (e: KeyStoreException) {
            logger.error("Unable to locate trusted certificate", e)
        } catch (e: NoSuchAlgorithmException) {
            logger.error("Unable to locate trusted certificate", e)
        } catch (e: CertificateException) {
            logger.error("Unable to locate trusted certificate", e)
        } catch (e: IOException) {
            logger.error("Unable to locate trusted certificate", e)
        }

        return null
    }

    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class, IOException::class)
    internal fun load(): KeyStore {
        // The type is whatever KeyStore.getDefaultType reports, which may differ from the PKCS12
        // type used by createKeystoreFromCertificateAndKey.
        val keystore = KeyStore.getInstance(KeyStore.getDefaultType())
        Files.newInputStream(Paths.get(getKeyStoreLocation())).use {
            keystore.load(it, getPassword())
        }
        return keystore
    }

    @Throws(IOException::class)
    private fun saveKeyStore(keystore: KeyStore) {
        // Overwrites the file at the configured path, using the same store password that load
        // uses.
        FileOutputStream(File(getKeyStoreLocation())).use { fos ->
            keystore.store(fos, getPassword())
        }
    }

    /**
     * Creates a new PKCS12 [KeyStore] based on a certificate chain file and the corresponding private key file.
     *
     * @param certFile file with the certificate chain corresponding to the private key.
     * @param keyFile file with the private key.
     * @param privateKeyPassword password of the private key, or <code>null</code>.
     * @param keyEntryAlias alias to use in the {@link KeyStore} for new key entry.
     * @param keystorePassword password used to read/write access the {@link KeyStore}.
     * @return a {@link KeyStore} instance with the certificate chain and the private key.
     */
    @JvmStatic
    fun createKeystoreFromCertificateAndKey(certFile: File, keyFile: File, privateKeyPassword: CharArray?,
                                            keyEntryAlias: String, keystorePassword: CharArray): KeyStore {
        return KeyStoreBuilder.fromFiles(KeyStoreBuilder.KeyStoreType.PKCS12,
                certFile,
                keyFile,
                privateKeyPassword)
                .withKeyEntryAlias(keyEntryAlias)
                .withKeyStorePassword(keystorePassword)
                .build()
    }

    @JvmStatic
    fun getHighSecurityCertAlias(): String? {
        val keystore = load()
        return if (keystore.getCertificate(HIGH_SECURITY_CERT_ALIAS) != null) {
            HIGH_SECURITY_CERT_ALIAS
        } else {
            certAlias
        }
    }

    @JvmStatic
    fun getCertificates(): Array<Certificate> {
        val keystore = getKeyStore() ?: return emptyArray()

        val alias = certAlias ?: return emptyArray()

        return keystore.getCertificateChain(alias) ?: return emptyArray()
    }

    /**
     * This always uses the cached alias, which never resolves to the high security entry, so only
     * the regular serving certificate is checked.
     */
    private fun getCertificate(keystore: KeyStore): Certificate? {
        val alias = certAlias ?: return null
        return keystore.getCertificate(alias)
    }

    // If there is a custom provided certificate use this alias
    internal fun findCustomCertAlias(ks: KeyStore): String? {
        // The order comes from the keystore's enumeration, and the first alias that qualifies
        // wins.
        val availableAliases = ks.aliases().asSequence()

        for (alias in availableAliases) {
            if (listOf(HIGH_SECURITY_CERT_ALIAS, SSL_CERT_ALIAS, SSL_CERT_ALTERNATE_ALIAS).contains(alias)) {
                continue
            }

            // Trusted-certificate entries are ignored; only key entries that carry a chain
            // qualify.
            if (ks.isKeyEntry(alias)) {
                val certs = ks.getCertificateChain(alias)
                if (certs != null) {
                    return alias
                }
            }
        }
        return null
    }

    @JvmStatic
    fun usingSelfSignedCertificate(): Boolean {
        try {
            val keystore = load()
            return usingSelfSignedCertificate(keystore)
        } catch (e: Exception) {
            logger.error("Unable to locate trusted certificate", e)
            return false
        }
    }

    private fun usingSelfSignedCertificate(keystore: KeyStore): Boolean {
        val cert = getCertificate(keystore) ?: return false
        return isSelfSignedCertificate(cert)
    }

    private fun isSelfSignedCertificate(cert: Certificate): Boolean {

        val key: PublicKey = cert.publicKey
        try {
            // verify succeeds only if the signature was made by the private key that matches the
            // certificate's own public key. Exceptions other than the two caught below propagate.
            cert.verify(key)
            return true
        } catch (e: SignatureException) {
            // Not signed with its own public key, so not a self signed cert
            return false
        } catch (e: InvalidKeyException) {
            return false
        }
    }

    @JvmStatic
    fun configureHighSecuritySSLCertificate() {
        try {
            val keystore = load()

            // Does a high security certficate alias already exist
            if (keystore.getCertificate(HIGH_SECURITY_CERT_ALIAS) != null) {
                logger.debug("Skipping high security self signed certificate generation because it already exists. ")
                return
            }

            // Only generate this cert on SSL server if existing certificate is self signed
            if (!usingSelfSignedCertificate(keystore)) {
                logger.debug("Skipping high security self signed certificate generation because server is not currently using a self signed certificate.")
                return
            }
            logger.info("Creating high security certificate")

            // A fresh 2048-bit RSA pair is generated, seeded by its own SecureRandom.
            val keyGen = KeyPairGenerator.getInstance("RSA")
            val random = SecureRandom()
            keyGen.initialize(2048, random)

            val keyPair = keyGen.generateKeyPair();


            // Next use keyPair to generate self-signed certificate
            val today = ZonedDateTime.now(ZoneOffset.UTC)
            // Combined with the builder's one-day backdating, the certificate is valid for seven
            // years and one day.
            val in7Years = today.plusYears(7)

            val computerName = NetworkUtils.getComputerName()

            // Passing true, true adds a DNS alternative name for the computer and basic
            // constraints with cA false.
            val certificate = createAndSignCertificate(
                    keyPair,
                    computerName,
                    SignatureAlgorithmType.SHA256,
                    Date.from(in7Years.toInstant()),
                    true,
                    true
            )

            // The entry key is protected by serverSslKeyPassword, not the store password. Its
            // chain holds only the new certificate.
            keystore.setKeyEntry(HIGH_SECURITY_CERT_ALIAS, keyPair.private, config.serverSslKeyPassword.toCharArray(), arrayOf<Certificate>(certificate))

            // Until this call the new entry exists only in memory. The cached certAlias is not
            // changed by it.
            saveKeyStore(keystore)

            logger.info("Added high security certificate to server keystore")
        } catch (e: java.security.cert.CertificateException) {
            logger.error("Unable to create high security certificate", e)
        } catch (e: NoSuchAlgorithmException) {
            logger.error("Unable to create high security certificate", e)
        } catch (e: InvalidKeyException) {
            logger.error("Unable to create high security certificate", e)
        } catch (e: SignatureException) {
            logger.error("Unable to create high security certificate", e)
        } catch (e: KeyStoreException) {
            logger.error("Unable to create high security certificate", e)
        } catch (e: IOException) {
            // This branch covers I/O failures from both the initial load and the final save.
            logger.error("Unable to read or write to the keystore {}", config.serverSslKeystore, e)
        }
    }

    /**
     * A new char array is built from the configured password on each call.
     */
    private fun getPassword(): CharArray {
        return config.serverSslKeystorePassword.toCharArray()
    }

    private fun getKeyStoreLocation(): String {
        return config.serverSslKeystore
    }
}
