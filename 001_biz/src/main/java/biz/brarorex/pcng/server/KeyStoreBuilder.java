/*
 * Builds an in-memory KeyStore that holds one private-key entry and its certificate chain. A
 * builder starts from one of three sources: a certificate and key file pair (PEM tried first, then
 * DER), a PKCS12 file, or a freshly generated 2048-bit RSA key with a self-signed certificate.
 * Optional calls then set the alias, the passwords, extra CA certificates and an existing keystore
 * file to add to. build needs a keystore password set beforehand. It loads the existing file or
 * starts empty, checks that the existing keys open with the entry password, and stores the entry
 * with the leaf certificate first. The BouncyCastle provider is registered at class load because
 * key generation and PEM conversion ask for it by name.
 */
package biz.brarorex.pcng.server;

import biz.brarorex.pcng.util.ApplicationException;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.ArrayUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fluent API to build key stores with ease.
 */
public class KeyStoreBuilder {

    private static final Logger logger = LoggerFactory.getLogger(KeyStoreBuilder.class);

    /**
     * The constant names are passed straight to KeyStore.getInstance through name() in
     * loadKeyStore.
     */
    enum KeyStoreType { JKS, PKCS12 }

    private final KeyStoreType keyStoreType;
    private final Certificate certificate;
    private final Key key;
    /**
     * Certificates placed after the leaf in the stored chain; the constructor fills it and
     * withCaFiles appends to it.
     */
    private final List<Certificate> caCerts = new ArrayList<>();

    private String keyEntryAlias;
    /**
     * When this is null or empty, the keystore password protects the entry instead, both when
     * storing it and when checking existing keys.
     */
    private char[] keyEntryPassword;
    /**
     * Stays null unless updateKeyStore received a readable file; when set, build adds the entry to
     * that keystore's existing contents.
     */
    private File keyStoreFile;
    private char[] keyStorePassword;

    static {
        // Runs before any factory method can run, so the "BC" lookups in createKeyPair and the PEM
        // converters find the provider.
        registerBouncyCastleProvider();
    }

    private KeyStoreBuilder(
            final KeyStoreType keyStoreType,
            final Certificate certificate,
            final Key key,
            final String keyEntryAlias,
            final List<Certificate> caCerts) {
        this.keyEntryAlias = keyEntryAlias;
        this.keyStoreType = keyStoreType;
        this.certificate = certificate;
        // The entries are copied into this builder's own list, so later withCaFiles calls do not
        // change the caller's list.
        this.caCerts.addAll(caCerts);
        this.key = key;
    }

    static KeyStoreBuilder fromFiles(
            final KeyStoreType keystoreType,
            final File certificateFile,
            final File keyFile,
            @Nullable
            final char[] keyFilePassword) {
        // The alias defaults to the certificate file's name, for example "server.crt", until
        // withKeyEntryAlias replaces it.
        return new KeyStoreBuilder(
            keystoreType,
            loadCertificate(certificateFile),
            loadPrivateKey(keyFile, keyFilePassword),
            certificateFile.getName(),
            Collections.emptyList());
    }

    static KeyStoreBuilder fromPkcs12File(
            final KeyStoreType keystoreType,
            final File p12File,
            final char[] p12Password) {
        try {
            final KeyStore keyStore = KeyStore.getInstance("pkcs12");
            try (final FileInputStream stream = new FileInputStream(p12File)) {
                keyStore.load(stream, p12Password);
            } catch (final IOException e) {
                throw new ApplicationException("Cannot parse PKCS12 file: " + p12File, e);
            }

            Certificate certificate = null;
            Key key = null;
            final List<Certificate> chain = new ArrayList<>();
            // Each key entry overwrites the certificate and key taken from the previous one, so
            // with several key entries the last in enumeration order is kept, while the chain list
            // collects certificates from all of them.
            for (final String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(alias)) {
                    certificate = keyStore.getCertificate(alias);
                    // The key is read with the file password, so an entry protected by a different
                    // password raises UnrecoverableKeyException here.
                    key = keyStore.getKey(alias, p12Password);
                    chain.addAll(Arrays.asList(keyStore.getCertificateChain(alias)));
                }
            }

            if (certificate == null || key == null) {
                throw new ApplicationException("PKCS12 file does not contain an entry with a key and certificate");
            }
            // The leaf is taken out because getCertificateChain puts it at the front again; remove
            // drops only the first equal element.
            chain.remove(certificate);

            return new KeyStoreBuilder(keystoreType, certificate, key, p12File.getName(), chain);

        } catch (final KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException | CertificateException e) {
            throw new ApplicationException("Cannot parse PKCS12 file: " + p12File, e);
        }
    }

    static KeyStoreBuilder selfSigned(
            final KeyStoreType keystoreType,
            final String keyEntryAlias,
            final String computerName,
            final SignatureAlgorithmType sigAlg,
            final boolean includeBasicConstraintsCa,
            final boolean isHighSecurity,
            @Nullable
            final Map<ASN1ObjectIdentifier, String> customRDN) {

        final KeyPair keyPair = createKeyPair();

        try {
            // The validity end comes from endValidDate, converted from a UTC date-time to a Date.
            final X509Certificate cert = SelfSignedCertificateBuilder
                .createAndSignCertificate(
                    keyPair,
                    computerName,
                    sigAlg,
                    Date.from(endValidDate().toInstant()),
                    includeBasicConstraintsCa,
                    isHighSecurity,
                    customRDN);

            // No CA certificates are added here, so the self-signed certificate alone forms the
            // chain unless withCaFiles adds more.
            return new KeyStoreBuilder(keystoreType, cert, keyPair.getPrivate(), keyEntryAlias, new ArrayList<>());
        } catch (final CertificateException | OperatorCreationException | CertIOException ex) {
            throw new ApplicationException("Failed to create a new certificate", ex);
        }
    }

    private static KeyPair createKeyPair() {
        final KeyPairGenerator keyGen;
        try {
            // The BouncyCastle provider is requested by name; the static initializer has already
            // registered it.
            keyGen = KeyPairGenerator.getInstance("RSA", "BC");
        } catch (final NoSuchProviderException | NoSuchAlgorithmException ex) {
            throw new ApplicationException("Failed to create a new keypair", ex);
        }
        keyGen.initialize(2048, new SecureRandom());
        return keyGen.generateKeyPair();
    }

    private static boolean isValidFile(final File file) {
        return file.isFile() && file.canRead() && file.exists();
    }

    KeyStoreBuilder withKeyEntryAlias(final String alias) {
        keyEntryAlias = alias;
        return this;
    }

    /**
     * A missing or unreadable path is ignored without an error, and build then creates an empty
     * keystore instead.
     */
    KeyStoreBuilder updateKeyStore(final File file) {
        if (isValidFile(file)) {
            logger.debug("Updating keystore file {}", file);
            keyStoreFile = file;
        }

        return this;
    }

    KeyStoreBuilder withKeyStorePassword(final char[] password) {
        // The array is cloned so the caller can wipe its own copy; a null stays null, and build
        // then rejects the missing keystore password.
        keyStorePassword = ArrayUtils.clone(password);
        return this;
    }

    KeyStoreBuilder withKeyEntryPassword(final char[] password) {
        keyEntryPassword = ArrayUtils.clone(password);
        return this;
    }

    /**
     * Each file must be readable, or checkState throws IllegalStateException. Certificates are
     * appended only after all of them load, so a failure leaves caCerts unchanged.
     */
    KeyStoreBuilder withCaFiles(final File... caFiles) {
        final List<Certificate> chain = new ArrayList<>();
        for (final File caFile : caFiles) {
            Preconditions.checkState(isValidFile(caFile), "File %s cannot be read", caFile.getPath());
            chain.add(loadCertificate(caFile));
        }
        caCerts.addAll(chain);


        return this;
    }

    KeyStore build() {
        Preconditions.checkState(keyStoreType != null);
        Preconditions.checkState(certificate != null);
        Preconditions.checkState(key != null);
        Preconditions.checkState(keyEntryAlias != null);
        // The keystore password has no default, so build fails with IllegalStateException unless
        // withKeyStorePassword received a non-null array.
        Preconditions.checkState(keyStorePassword != null);

        try {
            logger.debug("Public key alg: {}", key.getAlgorithm());
            final KeyStore keystore = loadKeyStore();
            final Certificate[] certificateChain = getCertificateChain(certificate);

            // An existing entry under the same alias is replaced. The entry password is
            // keyEntryPassword when it is non-empty and the keystore password otherwise.
            keystore.setKeyEntry(
                keyEntryAlias, key,
                ArrayUtils.isEmpty(keyEntryPassword) ? keyStorePassword : keyEntryPassword,
                certificateChain);

            logger.info("Created '{}' key-store with key entry '{}' and chain of " +
                "{} certificate(s)", keyStoreType, keyEntryAlias, certificateChain.length);

            return keystore;
        } catch (final CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
            logger.error("Cannot create KeyStore", e);
            throw new ApplicationException("Cannot create KeyStore : " + e.getMessage());
        } catch (final UnrecoverableKeyException e) {
            logger.error("Cannot update KeyStore due to incorrect password, make sure to have same key password for all the key entries", e);
            throw new ApplicationException("Cannot update KeyStore as unable to recover key from key password provided.");
        }
    }

    private KeyStore loadKeyStore() throws NoSuchAlgorithmException, CertificateException, KeyStoreException, UnrecoverableKeyException, IOException {
        final KeyStore keystore = KeyStore.getInstance(keyStoreType.name());
        if (keyStoreFile == null) {
            // Loading from a null stream gives an empty keystore; a KeyStore must be loaded before
            // entries can be set.
            keystore.load(null, null);
        } else {
            try (FileInputStream stream = new FileInputStream(keyStoreFile)) {
                keystore.load(stream, keyStorePassword);
            }

            // read every key now so that a wrong key password fails fast with an exception.
            final Enumeration<String> aliases = keystore.aliases();
            while(aliases.hasMoreElements()) {
                // Uses the same password choice as setKeyEntry, so a mismatch with the stored keys
                // is found before the new entry is added.
                keystore.getKey(aliases.nextElement(),
                    ArrayUtils.isEmpty(keyEntryPassword) ? keyStorePassword : keyEntryPassword);
            }
        }

        return keystore;
    }

    private static void registerBouncyCastleProvider() {
        // The provider is added only when no provider named BC is installed, so repeated calls
        // register it once.
        if (Security.getProvider("BC") == null) {
            logger.debug("Registering BouncyCastle provider...");
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private Certificate[] getCertificateChain(final Certificate cert) {
        // The list starts with the leaf and then takes the CA certificates in the order they were
        // added; with two CA files the array is leaf, ca1, ca2.
        return caCerts.stream()
            .collect(Collectors.toCollection(() -> Lists.newArrayList(cert)))
            .toArray(new Certificate[0]);
    }

    static Certificate loadCertificate(final File certificateFile) {
        final Supplier<ApplicationException> onFailure = () -> new ApplicationException("Cannot read certificate file: " + certificateFile);
        // PEM is tried first, and DER only when PEM yields nothing; if both fail, an
        // ApplicationException naming the file is thrown. A PEM failure is logged at error level
        // even when DER then succeeds.
        final X509Certificate x509Certificate = Optional.of(loadCertificateFromPEM(certificateFile).orElseGet(
                () -> loadCertificateFromDER(certificateFile).orElseThrow(onFailure)))
            .orElseThrow(onFailure);
        logger.debug("Certificate Subject: {}", x509Certificate.getSubjectDN());
        logger.debug("Certificate Issuer : {}", x509Certificate.getIssuerDN());

        return x509Certificate;
    }

    private static Optional<X509Certificate> loadCertificateFromPEM(final File certificateFile) {
        logger.debug("Trying to load certificate as PEM: {}", certificateFile.getAbsolutePath());
        try (final FileInputStream in = new FileInputStream(certificateFile)) {
            try (final PEMParser pemParser = new PEMParser(new InputStreamReader(in))) {
                final JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter().setProvider("BC");

                Object obj;
                // Objects that are not certificates, such as keys, are skipped. The first
                // certificate found is returned and any later ones are ignored; a file with none
                // gives an empty result.
                while ((obj = pemParser.readObject()) != null) {
                    if (obj instanceof X509CertificateHolder) {
                        return Optional.of(certificateConverter.getCertificate((X509CertificateHolder) obj));
                    }
                }
            }
        } catch (final IOException | CertificateException e) {
            logger.error("Failed to load PEM certificate", e);
        }
        return Optional.empty();
    }

    private static Optional<X509Certificate> loadCertificateFromDER(final File certificateFile) {
        logger.debug("Trying to load certificate as DER: {}", certificateFile.getAbsolutePath());
        try (final FileInputStream in = new FileInputStream(certificateFile)) {
            final CertificateFactory factory = CertificateFactory.getInstance("X.509");
            return Optional.of((X509Certificate) factory.generateCertificate(in));
        } catch (final IOException | CertificateException e) {
            logger.error("Failed to load DER certificate", e);
            return Optional.empty();
        }
    }

    private static PrivateKey loadPrivateKey(final File keyFile, @Nullable final char[] password) {
        // PEM is tried first, then raw PKCS8 RSA bytes; if both fail, an ApplicationException
        // naming the file is thrown.
        return loadPrivateKeyFromPEM(keyFile, password).orElseGet(
            () -> loadPrivateKeyFromDER(keyFile)
                .orElseThrow(() -> new ApplicationException("Cannot read key file: " + keyFile)));
    }

    private static Optional<PrivateKey> loadPrivateKeyFromPEM(final File keyFile, @Nullable final char[] password) {
        logger.debug("Trying to load private key as PEM: {}", keyFile.getAbsolutePath());
        try (final InputStreamReader reader = new InputStreamReader(new FileInputStream(keyFile))) {
            try (final PEMParser parser = new PEMParser(reader)) {
                // Only the first PEM object in the file is examined.
                return extractPrivateKey(parser.readObject(), password);
            }
        } catch (final IOException e) {
            logger.error("Failed to load private key", e);
            return Optional.empty();
        }
    }

    private static Optional<PrivateKey> extractPrivateKey(Object key, @Nullable final char[] password) throws IOException {
        final JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");

        // readObject returns null when the file holds no PEM content, and the empty result lets
        // the DER attempt run.
        if (key == null) {
            return Optional.empty();
        }

        if (key instanceof PrivateKeyInfo) {
            // unencrypted key - no password needed
            return Optional.ofNullable(converter.getPrivateKey((PrivateKeyInfo) key));
        }

        final KeyPair kp;
        if (key instanceof PEMEncryptedKeyPair) {
            // keypair encrypted
            final PEMEncryptedKeyPair pemEncKP = (PEMEncryptedKeyPair) key;
            final PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder().build(password);
            // Decrypts with the given password and converts the result to a JCA key pair, whose
            // private half is returned.
            kp = converter.getKeyPair(pemEncKP.decryptKeyPair(decProv));
        } else {
            final PEMKeyPair unEncKey = (PEMKeyPair) key;
            kp = converter.getKeyPair(unEncKey);
        }

        return Optional.ofNullable(kp.getPrivate());
    }

    private static Optional<PrivateKey> loadPrivateKeyFromDER(final File keyFile) {
        logger.debug("Trying to load private key as DER: {}", keyFile.getAbsolutePath());
        try {
            // The whole file is read as raw PKCS8 bytes and decoded as RSA only.
            final byte[] keyBytes = Files.readAllBytes(keyFile.toPath());
            final KeyFactory kf = KeyFactory.getInstance("RSA");
            return Optional.of(kf.generatePrivate(new PKCS8EncodedKeySpec(keyBytes)));
        } catch (final Exception e) {
            logger.error("Failed to load private key", e);
            return Optional.empty();
        }
    }

    private static ZonedDateTime endValidDate() {
        // certificates are kept from ending after the largest 32-bit epoch second
        final ZonedDateTime today = ZonedDateTime.now(ZoneOffset.UTC);
        final ZonedDateTime end = ZonedDateTime.ofInstant(Instant.ofEpochSecond(2147483647L), ZoneOffset.UTC);
        final long days = ChronoUnit.DAYS.between(today, end);
        // For example, 7300 or more days left gives today plus 20 years, 3650 or fewer gives today
        // plus 10 years, and 5000 gives the day before the limit.
        if (days >= 365 * 20) {
            return today.plusYears(20);
        } else if (days <= 365 * 10) {
            return today.plusYears(10);
        } else {
            return end.minusDays(1);
        }
    }
}
