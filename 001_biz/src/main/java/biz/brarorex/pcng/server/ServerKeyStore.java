/*
 * Reads and updates the server's keystore file, whose path and password come from ServerConfig,
 * and most methods load that file afresh on each call instead of keeping it open. The alias of the
 * server's TLS certificate is resolved by getCertAlias and cached in a static field. It prefers
 * "keystore", then "jetty", then the first other key entry that has a chain. Certificate lookups
 * and the self-signed check all go through that alias. configureHighSecuritySSLCertificate adds a
 * second self-signed RSA entry under the high security alias and writes the file back, but only
 * when the current certificate is itself self-signed.
 */
package biz.brarorex.pcng.server;

import biz.brarorex.pcng.util.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Iterator;

import javax.annotation.Nullable;

import org.bouncycastle.operator.OperatorCreationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper class used to read values and perform operations on the server's keystore.
 */
public final class ServerKeyStore {

    private static final Logger logger = LoggerFactory.getLogger(ServerKeyStore.class);

    /**
     * Reserved aliases, tried in this order by getCertAlias; findCustomCertAlias skips all three
     * when it searches for another entry.
     */
    private static final String SSL_CERT_ALIAS = "keystore";
    private static final String SSL_CERT_ALTERNATE_ALIAS = "jetty";
    public static final String HIGH_SECURITY_CERT_ALIAS = "high security";

    private static final ServerConfig config = ServerConfig.getInstance();

    /**
     * Written only inside the synchronized getCertAlias; once a value is set it is never cleared,
     * so a later change to the keystore's aliases is not picked up.
     */
    @Nullable
    private static String certAlias = null;

    /**
     * Synchronized so that concurrent first calls agree on one cached alias. When loading fails or
     * no alias fits, null is returned and not cached, so the next call loads the keystore and
     * tries again.
     */
    @Nullable
    public static synchronized String getCertAlias() {
        if (certAlias == null) {
            KeyStore keystore = null;
            try {
                keystore = load();
                if (keystore.getCertificate(SSL_CERT_ALIAS) != null) {
                    certAlias = SSL_CERT_ALIAS;
                } else if (keystore.getCertificate(SSL_CERT_ALTERNATE_ALIAS) != null) {
                    certAlias = SSL_CERT_ALTERNATE_ALIAS;
                } else {
                    certAlias = findCustomCertAlias(keystore);
                }
            } catch (Exception ex) {
                // Keystore unreadable; the alias stays unset.
            }
            logger.debug("Setting certificate alias to be {}", certAlias);
        }
        return certAlias;
    }

    /**
     * Loads the server keystore.
     *
     * @return the keystore, or {@code null} if it could not be loaded
     */
    @Nullable
    public static KeyStore getKeyStore() {
        try {
            return load();
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            logger.error("Unable to locate trusted certificate", e);
        }
        return null;
    }

    /**
     * Uses the platform default keystore type and the configured keystore password; a missing file
     * or a wrong password surfaces as IOException.
     */
    private static KeyStore load()
            throws IOException, NoSuchAlgorithmException, CertificateException, KeyStoreException {
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream stream = Files.newInputStream(Paths.get(getKeyStoreLocation()))) {
            keystore.load(stream, getPassword());
        }

        return keystore;
    }

    /**
     * Overwrites the configured file with the same password that load uses, so load can read it
     * back; keystore-level failures become unchecked and only IO failures stay checked.
     */
    private static void saveKeyStore(KeyStore keystore) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(getKeyStoreLocation())) {
            keystore.store(stream, getPassword());
        } catch (CertificateException | KeyStoreException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Create a key store from a certificate and its key.
     *
     * @param certFile
     *            the certificate
     * @param keyFile
     *            the private key
     * @param privateKeyPassword
     *            the password of the private key
     * @param keyEntryAlias
     *            the key entry alias to associate the {@code certFile} with the {@code keyFile} in the
     *            store.
     * @param keystorePassword
     *            the password protecting the resulting keystore
     * @return the key store
     */
    public static KeyStore createKeystoreFromCertificateAndKey(File certFile, File keyFile,
            @Nullable char[] privateKeyPassword, String keyEntryAlias, char[] keystorePassword) {
        // Builds a PKCS12 store in memory only; the configured keystore file is not touched.
        return KeyStoreBuilder.fromFiles(KeyStoreBuilder.KeyStoreType.PKCS12, certFile, keyFile, privateKeyPassword)
                .withKeyEntryAlias(keyEntryAlias).withKeyStorePassword(keystorePassword).build();
    }

    /**
     * Returns the high security alias if that entry exists, else the normal TLS alias, which may
     * be null; unlike getKeyStore, a load failure is thrown unchecked here.
     */
    @Nullable
    public static String getHighSecurityCertAlias() {
        KeyStore keystore = null;
        try {
            keystore = load();
            return keystore.getCertificate(HIGH_SECURITY_CERT_ALIAS) != null ? HIGH_SECURITY_CERT_ALIAS
                    : getCertAlias();
        } catch (IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns an empty array when the keystore can't be loaded or no alias is known; the second
     * getCertAlias call reuses the value the first one cached.
     */
    public static Certificate[] getCertificates() {
        KeyStore keystore = getKeyStore();
        if (keystore == null || getCertAlias() == null) {
            return new Certificate[] {};
        }
        try {
            return keystore.getCertificateChain(getCertAlias());
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the leaf certificate under the TLS alias, or null when no alias is known or the
     * alias holds no certificate.
     */
    @Nullable
    private static Certificate getCertificate(KeyStore keystore) {
        if (getCertAlias() == null) {
            return null;
        }
        try {
            return keystore.getCertificate(getCertAlias());
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks aliases in the keystore's own iteration order and returns the first non-reserved key
     * entry that has a certificate chain, skipping trusted-certificate entries. For example,
     * aliases "high security" and "mycert", with mycert a private key entry, give "mycert"; with
     * no such entry the result is null.
     */
    @Nullable
    private static String findCustomCertAlias(KeyStore ks) {
        try {
            Iterator<String> aliases = ks.aliases().asIterator();
            while (aliases.hasNext()) {
                String alias = aliases.next();
                if (HIGH_SECURITY_CERT_ALIAS.equals(alias)
                        || SSL_CERT_ALIAS.equals(alias)
                        || SSL_CERT_ALTERNATE_ALIAS.equals(alias)) {
                    continue;
                }
                if (ks.isKeyEntry(alias)) {
                    Certificate[] certs = ks.getCertificateChain(alias);
                    if (certs != null) {
                        return alias;
                    }
                }
            }
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Any failure, including an unreadable keystore, is logged and reported as false instead of
     * thrown.
     */
    public static boolean usingSelfSignedCertificate() {
        try {
            KeyStore keystore = load();
            return usingSelfSignedCertificate(keystore);
        } catch (Exception ex) {
            logger.error("Unable to locate trusted certificate", ex);
        }
        return false;
    }

    private static boolean usingSelfSignedCertificate(KeyStore keystore) {
        Certificate cert = getCertificate(keystore);
        if (cert == null) {
            return false;
        }
        return isSelfSignedCertificate(cert);
    }

    /**
     * A certificate counts as self-signed when its signature verifies with its own public key. A
     * bad signature or an unusable key means another key signed it, so false; other verification
     * errors are rethrown unchecked.
     */
    private static boolean isSelfSignedCertificate(final Certificate cert) {
        PublicKey key = cert.getPublicKey();
        try {
            cert.verify(key);
            return true;
        } catch (SignatureException | InvalidKeyException e) {
            return false;
        } catch (CertificateException | NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds the entry at most once: an existing high security alias, or a certificate that is not
     * self-signed, makes this a no-op. Errors are logged, except certificate-builder
     * OperatorCreationException, which is rethrown.
     */
    public static void configureHighSecuritySSLCertificate() {
        try {
            KeyStore keystore = load();
            if (keystore.getCertificate(HIGH_SECURITY_CERT_ALIAS) != null) {
                logger.debug("Skipping high security self signed certificate generation "
                        + "because it already exists.");
            } else if (usingSelfSignedCertificate(keystore)) {
                logger.info("Creating high security certificate");
                // The private key is stored with the configured key password, not the keystore
                // password.
                final KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
                keyGen.initialize(2048, new SecureRandom());
                KeyPair keyPair = keyGen.generateKeyPair();
                // Validity ends seven years from now in UTC, and the certificate is issued for the
                // computer name.
                ZonedDateTime today = ZonedDateTime.now(ZoneOffset.UTC);
                ZonedDateTime endDate = today.plusYears(7L);
                String computerName = NetworkUtils.getComputerName();
                X509Certificate certificate = SelfSignedCertificateBuilder.createAndSignCertificate(keyPair,
                        computerName, SignatureAlgorithmType.SHA256, Date.from(endDate.toInstant()), true, true,
                        null);
                keystore.setKeyEntry(HIGH_SECURITY_CERT_ALIAS, keyPair.getPrivate(),
                        config.getServerSslKeyPassword().toCharArray(), new Certificate[] { certificate });
                // Required because every read reloads the file; without it the new entry would
                // exist only in this in-memory copy.
                saveKeyStore(keystore);
                logger.info("Added high security certificate to server keystore");
            } else {
                logger.debug("Skipping high security self signed certificate generation "
                        + "because server is not currently using a self signed certificate.");
            }
        } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
            logger.error("Unable to create high security certificate", e);
        } catch (IOException e) {
            logger.error("Unable to read or write to the keystore {}", config.getServerSslKeystore(), e);
        } catch (OperatorCreationException e) {
            throw new RuntimeException(e);
        }
    }

    private static char[] getPassword() {
        return config.getServerSslKeystorePassword().toCharArray();
    }

    private static String getKeyStoreLocation() {
        return config.getServerSslKeystore();
    }
}
