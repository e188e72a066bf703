/*
 * Manages the client certificates used to reach Google's LDAP server, one per sync source.
 * saveClientCertificateFile unzips an upload into a .crt and a .key file in the data directory and
 * converts them through saveClientPkcs12 into a PKCS12 keystore under a fixed alias. It then
 * deletes the extracted files. The static helpers reload that keystore from disk on every call,
 * both for the socket factories and for the expiry date. The static paths use
 * ServerConfig.getInstance(), while the instance methods use the injected ServerConfig.
 */
package biz.brarorex.pcng.service.userSync.gsuite;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.server.ServerKeyStore;
import biz.brarorex.pcng.service.FilePermissions;

import com.papercut.server.lang.service.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class GSuiteSyncConfig {

    private static final Logger logger = LoggerFactory.getLogger(GSuiteSyncConfig.class);

    private static final String PRIMARY_CLIENT_CERTIFICATE_FILE_NAME =  "gsuite-client-cert-primary.p12";
    private static final String SECONDARY_CLIENT_CERTIFICATE_FILE_NAME =  "gsuite-client-cert-secondary.p12";
    /**
     * One password protects both the keystore file and its key entry, and the socket factories
     * also receive it through getClientKeyStorePassword.
     */
    private static final char[] GOOGLE_CLIENT_CERTIFICATE_KEY_ENTRY_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();


    public static final String UNSUPPORTED_ZIP = "gsuite-ldap-cert-fail-msg-unsupported-zip";
    public static final String CANNOT_CONVERT = "gsuite-ldap-cert-fail-msg-cannot-import";

    public static final String G_SUITE_LDAP_HOST = "ldap.google.com";
    public static final String GOOGLE_CLIENT_CERTIFICATE_KEY_ENTRY_ALIAS = "google-client-certificate";

    public enum SyncSource {
        PRIMARY, SECONDARY;
    }

    private final ServerConfig serverConfig;

    public GSuiteSyncConfig(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    /**
     * The file is read again on each call, with no caching. A missing file is logged at debug
     * level, and every checked failure is rethrown unchecked.
     */
    public static final KeyStore getClientKeyStore(boolean isPrimaryCertificate) {
        final KeyStore keyStore;
        // Load Google's client certificates for accessing its ldap server.

        try {
            keyStore = KeyStore.getInstance("pkcs12");
        } catch (KeyStoreException ex) {
            throw new RuntimeException(ex);
        }

        try (FileInputStream fileInputStream = new FileInputStream(getClientCertificatePath(isPrimaryCertificate).toFile())) {
            keyStore.load(fileInputStream, GOOGLE_CLIENT_CERTIFICATE_KEY_ENTRY_PASSWORD);
        } catch (FileNotFoundException e) {
            logger.debug("Failed to load the client certificate file: {}", e.getMessage());
            throw new RuntimeException(e);
        } catch (CertificateException | IOException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        return keyStore;
    }

    /**
     * true selects <dataPath>/gsuite-client-cert-primary.p12, and false selects
     * <dataPath>/gsuite-client-cert-secondary.p12.
     */
    public static final Path getClientCertificatePath(boolean isPrimaryCertificate) {
        return Paths.get(ServerConfig.getInstance().getDataPath(), isPrimaryCertificate ? PRIMARY_CLIENT_CERTIFICATE_FILE_NAME : SECONDARY_CLIENT_CERTIFICATE_FILE_NAME);
    }

    public static final char[] getClientKeyStorePassword() {
        return GOOGLE_CLIENT_CERTIFICATE_KEY_ENTRY_PASSWORD;
    }

    /**
     * Loads the whole keystore just to read one entry. KeyStore.getCertificate returns null if the
     * alias is absent.
     */
    public static final Certificate getClientCertificate(boolean isPrimaryCertificate) {
        try {
            return getClientKeyStore(isPrimaryCertificate).getCertificate(GOOGLE_CLIENT_CERTIFICATE_KEY_ENTRY_ALIAS);
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each zip entry is written under a fixed name chosen by destinationPath. An entry named
     * "cert.crt" becomes google_client_certificate.crt and "private.key" becomes
     * google_client_certificate.key. A later entry mapped to the same name overwrites an earlier
     * one.
     */
    public void saveClientCertificateFile(SyncSource syncSource, InputStream clientCertificateFileStream) throws IOException {
        final String crtFileBasename = "google_client_certificate.crt";
        final String keyFileBasename = "google_client_certificate.key";

        try (final ZipInputStream zipInputStream = new ZipInputStream(clientCertificateFileStream)) {
            logger.info("Unzipping Google client certificate zip file...");
            ZipEntry entry = zipInputStream.getNextEntry();

            while (entry != null) {
                Path path = destinationPath(entry, crtFileBasename, keyFileBasename);
                if (path != null) {
                    File f = new File(path.toUri());
                    try (FileOutputStream fout = new FileOutputStream(f)) {
                        IOUtils.copy(zipInputStream, fout);
                    }
                    entry = zipInputStream.getNextEntry();
                }
            }
        }

        // Both fixed-name files must exist after extraction. Otherwise whichever one is present is
        // deleted and UNSUPPORTED_ZIP is raised before any keystore is written.
        File certFile = new File(Paths.get(serverConfig.getDataPath(), crtFileBasename).toUri());
        File keyFile = new File(Paths.get(serverConfig.getDataPath(), keyFileBasename).toUri());
        if (!certFile.exists() || !keyFile.exists()) {
            logger.debug("The Google client certificate zip file doesn't contain expected content.");
            FileUtils.deleteQuietly(certFile);
            FileUtils.deleteQuietly(keyFile);
            throw new ServiceException(UNSUPPORTED_ZIP);
        } else {
            logger.info("Google client certificate file successfully unzipped.");
        }

        // The finally block removes the extracted certificate and key whether or not the keystore
        // was stored.
        try {
            logger.info("Generating keystore: {}.", GOOGLE_CLIENT_CERTIFICATE_KEY_ENTRY_ALIAS);
            saveClientPkcs12(certFile, keyFile, syncSource);
            logger.info("Key {} successfully stored.", GOOGLE_CLIENT_CERTIFICATE_KEY_ENTRY_ALIAS);
        } finally {
            FileUtils.deleteQuietly(certFile);
            FileUtils.deleteQuietly(keyFile);
        }
    }

    /**
     * The keystore overwrites the file for the chosen source. The path is made writable before the
     * write and given secret-file permissions only after the store completes.
     */
    private void saveClientPkcs12(File clientCertificateFile, File clientKeyFile, SyncSource syncSource) {
        KeyStore clientKeyStore = ServerKeyStore.createKeystoreFromCertificateAndKey(clientCertificateFile, clientKeyFile, null, GOOGLE_CLIENT_CERTIFICATE_KEY_ENTRY_ALIAS, GOOGLE_CLIENT_CERTIFICATE_KEY_ENTRY_PASSWORD);
        try {

            Path clientCertificatePath = getClientCertificatePath(syncSource);
            FilePermissions.setFileWritable(clientCertificatePath);

            try (OutputStream fos = Files.newOutputStream(clientCertificatePath)) {
                clientKeyStore.store(fos, GOOGLE_CLIENT_CERTIFICATE_KEY_ENTRY_PASSWORD);
            }

            File pkcs12File = clientCertificatePath.toFile();
            FilePermissions.setSecretFilePermissions(pkcs12File, clientCertificatePath);
        } catch (IOException | CertificateException | KeyStoreException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Routing uses case-sensitive substring tests, with "crt" checked first. A name containing
     * both goes to the certificate file, and a name containing neither is written to
     * "unsupported". A path is returned in every case.
     */
    private final Path destinationPath(ZipEntry entry, String crtBbasename, String keyBasename) {

        String filename;
        if (entry.getName().contains("crt")) {
            filename = crtBbasename;
        } else if (entry.getName().contains("key")) {
            filename = keyBasename;
        } else {
            filename = "unsupported";
        }

        return Paths.get(serverConfig.getDataPath(), filename);
    }

    /**
     * Formats notAfter as a long date in the JVM's default locale. The result is null when the
     * entry is not an X.509 certificate. A keystore that cannot be loaded throws rather than
     * returning null.
     */
    @Nullable
    public String getCertExpireDate(SyncSource syncSource) {
        Certificate certificate = getClientCertificate(syncSource == SyncSource.PRIMARY);

        if (certificate instanceof X509Certificate) {
            Date expireDate = ((X509Certificate) certificate).getNotAfter();

            return expireDate != null ?
                    DateFormat.getDateInstance(DateFormat.LONG).format(expireDate) :
                    null;
        }

        return null;
    }

    public Path getClientCertificatePath(SyncSource syncSource) {
        return getClientCertificatePath(syncSource == SyncSource.PRIMARY);
    }
}
