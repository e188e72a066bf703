/*
 * Writes a JKS keystore for the server's SSL certificate in one of three ways: by generating a
 * self-signed certificate, by importing a PEM certificate and key with optional CA certificates,
 * or by importing a PKCS12 file. main parses the arguments and creates the shared secret file if
 * it is absent. It then validates the entry choice, resolves the target path through
 * checkKeystoreFilePath and backupKeyStore (which backs up an existing file), and runs exactly one
 * of the three create methods. Each create method builds the keystore through KeyStoreBuilder
 * pointed at the target file, then stores the result back to that same path with the keystore
 * password.
 */
package biz.brarorex.pcng.server;

import biz.brarorex.pcng.common.SharedSecret;
import biz.brarorex.pcng.util.JreCompatibleLocaleApplication;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.PCRandomStringUtil;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only entry point is the static main; the private constructor prevents instances.
 */
public class CreateSSLKeystore extends JreCompatibleLocaleApplication {

    private static final Logger logger = LoggerFactory.getLogger(CreateSSLKeystore.class);

    /**
     * Default for both the keystore password and the key entry password when -keystorepass or
     * -keystorekeypass is not given.
     */
    static final String DEFAULT_PASSWORD = "default";
    /**
     * Alias used when -keystoreentry is standard.
     */
    static final String DEFAULT_KEY_ALIAS = "keystore";
    /**
     * File name created in the server data path when no -k path is given.
     */
    static final String DEFAULT_KEYSTORE_FILE = "default-ssl-keystore";
    static final String DEFAULT_SHARED_SECRET_FILE = "pc-shared-secret.dat";
    static final String SHUTDOWN_TIMEOUT_PROP = CreateSSLKeystore.class.getSimpleName() + ".ABSOLUTE_TIMEOUT_SECONDS";
    /**
     * Number of alphanumeric characters in a newly generated shared secret.
     */
    static final int SHARED_SECRET_LENGTH = 50;
    /**
     * Alias for the highsec entry; matching it also switches the self-signed path into
     * high-security mode, which makes getSigAlg return SHA256.
     */
    static final String HIGH_SECURITY_KEY_ALIAS = "high security";

    /**
     * Flags are matched case-insensitively, and each value flag consumes the following argument.
     * Any argument that matches no flag becomes the computer name, and the last one wins. The mode
     * is chosen in order: a -cert or -key path selects the PEM import, which needs both; otherwise
     * a -p12 path selects the PKCS12 import; otherwise a self-signed certificate is generated. For
     * example, "-keystoreentry highsec -f myhost" overwrites the default keystore with a
     * self-signed high-security entry for myhost.
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    public static void main(final String[] args) {

        String keystoreFilePath = null;
        String computerName = null;
        boolean force = false;
        boolean skipSharedSecret = false;

        // Key and Certificate options
        String customCertPath = null;
        String customKeyPath = null;
        // Empty by default, so the PEM import passes an empty char array when -keypass is omitted.
        String customKeyPassword = "";
        String customKeyStorePassword = DEFAULT_PASSWORD;
        String customKeyStoreKeyPassword = DEFAULT_PASSWORD;
        String customP12Path = null;
        String customP12Password = "";
        // When left empty, getSigAlg falls back to SHA1, or to SHA256 for the highsec entry.
        String customSigAlg = "";
        // Starts empty, which the check below rejects, so -keystoreentry must always be supplied.
        String customKeyStoreKeyEntry = "";
        // When left empty, no RDN map is built and the builder receives null.
        String rdnParam = "";

        // Optional CA certificates
        List<String> customCAPaths = new ArrayList<>();

        boolean importCustomCertificate = false;
        boolean importCustomP12 = false;
        // Set by -bcCA and passed only to the self-signed path.
        boolean includeBasicConstraintsCa = false;

        // A value flag given as the last argument makes args[i] index past the end; the catch
        // below turns that into the usage text and an early return.
        try {
            for (int i = 0; i < args.length; i++) {
                if ("-k".equalsIgnoreCase(args[i])) {
                    i++;
                    keystoreFilePath = args[i];
                } else if ("-f".equalsIgnoreCase(args[i])) {
                    force = true;
                } else if ("-s".equalsIgnoreCase(args[i])) {
                    skipSharedSecret = true;
                } else if ("-h".equalsIgnoreCase(args[i]) ||
                        args[i].contains("-help")) {
                    // Reached for -h exactly or for any argument containing -help, such as --help;
                    // it prints usage and creates nothing, not even the shared secret.
                    usage();
                    return;
                } else if ("-cert".equalsIgnoreCase(args[i])) {
                    i++;
                    customCertPath = args[i];
                } else if ("-key".equalsIgnoreCase(args[i])) {
                    i++;
                    customKeyPath = args[i];
                } else if ("-keypass".equalsIgnoreCase(args[i])) {
                    i++;
                    customKeyPassword = args[i];
                } else if ("-keystorepass".equalsIgnoreCase(args[i])) {
                    i++;
                    customKeyStorePassword = args[i];
                } else if ("-keystoreentry".equalsIgnoreCase(args[i])) {
                    i++;
                    customKeyStoreKeyEntry = args[i];
                } else if ("-keystorekeypass".equalsIgnoreCase(args[i])) {
                    i++;
                    customKeyStoreKeyPassword = args[i];
                } else if ("-certCA".equalsIgnoreCase(args[i])) {
                    i++;
                    // -certCA may repeat; every path is kept in order and later passed as the CA
                    // file list.
                    customCAPaths.add(args[i]);
                } else if ("-p12".equalsIgnoreCase(args[i])) {
                    i++;
                    customP12Path = args[i];
                } else if ("-p12pass".equalsIgnoreCase(args[i])) {
                    i++;
                    customP12Password = args[i];
                } else if ("-sig".equalsIgnoreCase(args[i])) {
                    i++;
                    customSigAlg = args[i];
                } else if ("-bcCA".equalsIgnoreCase(args[i])) {
                    includeBasicConstraintsCa = true;
                } else if ("-rdn".equalsIgnoreCase(args[i])) {
                    i++;
                    rdnParam = args[i];
                } else {
                    // Unrecognised arguments, including unknown flags, are taken as the computer
                    // name.
                    computerName = args[i];
                }
            }
        } catch (Exception e) {
            usage();
            return;
        }

        // This runs before the keystoreentry and path checks, so a call rejected below still
        // creates the shared secret file if it does not exist. An existing file is left untouched,
        // and a failure here is reported but does not stop keystore creation.
        if (!skipSharedSecret) {
            try {
                File f = new File(ServerConfig.getInstance().getDataPath(), DEFAULT_SHARED_SECRET_FILE);
                if (!f.exists()) {
                    logger.debug("Creating shared secret file");
                    SharedSecret sharedSecret = new SharedSecret(f);
                    // Stores a fresh random alphanumeric secret of SHARED_SECRET_LENGTH characters
                    // through the SharedSecret file wrapper.
                    sharedSecret.setSecret(PCRandomStringUtil.randomAlphanumeric(SHARED_SECRET_LENGTH));
                }
            } catch (Exception e) {
                logger.error("Unable to create shared secret file.", e);
                System.err.println("Error: Problem creating shared secret file.");
            }
        }

        // Only the exact values standard and highsec are accepted, compared case-sensitively
        // unlike the flags; an empty or other value prints usage and stops.
        if (customKeyStoreKeyEntry.isEmpty() ||
                !(customKeyStoreKeyEntry.equals("standard") || customKeyStoreKeyEntry.equals("highsec"))) {
            logger.debug("Invalid keystoreentry argument \"{}\", permitted values are standard or highsec",
                    customKeyStoreKeyEntry);
            System.err.println("Invalid keystoreentry argument \"" + customKeyStoreKeyEntry
                    + "\", permitted values are standard or highsec");
            usage();
            return;
        }

        // Replaces the user-facing choice with the real alias, so from here on the variable holds
        // either DEFAULT_KEY_ALIAS or HIGH_SECURITY_KEY_ALIAS.
        customKeyStoreKeyEntry = customKeyStoreKeyEntry.equals("standard") ? DEFAULT_KEY_ALIAS : HIGH_SECURITY_KEY_ALIAS;

        logger.debug("Configuring SSL key store");
        // Returns null when the file exists without -f or when the backup fails, otherwise an
        // absolute path; both null cases end here with usage.
        keystoreFilePath = checkKeystoreFilePath(keystoreFilePath, force);
        if (StringUtils.isBlank(keystoreFilePath)) {
            usage();
            return;
        }

        // Applies only when no positional name was given; the lookup may still yield a blank name,
        // which is checked next.
        if (computerName == null) {
            computerName = NetworkUtils.getComputerName();
        }

        if (StringUtils.isBlank(computerName)) {
            logger.debug("Invalid computer name (blank)");
            System.err.println("Error: Invalid computer name.");
            usage();
            return;
        }

        // If either PEM path is given, both are required; this branch takes priority, so -p12 is
        // ignored whenever -cert or -key is present.
        if (StringUtils.isNotBlank(customCertPath) || StringUtils.isNotBlank(customKeyPath)) {
            if (StringUtils.isBlank(customCertPath)) {
                logger.debug("Certificate path not specified");
                System.err.println("Error: Certificate path not specified. Use -cert FILE parameter.");
                usage();
                return;

            }
            if (StringUtils.isBlank(customKeyPath)) {
                logger.debug("Key path not specified");
                System.err.println("Error: Key path not specified. Use -key FILE parameter.");
                usage();
                return;
            }

            logger.info("Generating Key store from custom certificate/key...");
            logger.info("Custom certificate: {}", customCertPath);
            logger.info("Custom key: {}", customKeyPath);
            customCAPaths.forEach(caFile -> logger.info("Custom CA certificate: {}", caFile));
            importCustomCertificate = true;
        } else if (StringUtils.isNotBlank(customP12Path)) {
            logger.info("Custom PKCS12 file: {}", customP12Path);
            importCustomP12 = true;
        }
        try {
            // Exactly one builder path runs, and all three receive the key entry alias resolved
            // from -keystoreentry.
            if (importCustomP12) {
                createKeystoreFromPKCS12(keystoreFilePath, customP12Path,
                        customP12Password.toCharArray(), customKeyStoreKeyPassword.toCharArray(),
                        customKeyStorePassword.toCharArray(), customKeyStoreKeyEntry);
            } else if (importCustomCertificate) {
                createKeystoreFromCertificateAndKey(keystoreFilePath, customCertPath, customKeyPath,
                        customKeyPassword.toCharArray(), customKeyStoreKeyPassword.toCharArray(),
                        customKeyStorePassword.toCharArray(), customKeyStoreKeyEntry, customCAPaths.toArray(new String[0]));
            } else {
                createKeystoreFileSelfSigned(keystoreFilePath, computerName, customSigAlg,
                        customKeyStoreKeyPassword.toCharArray(), customKeyStorePassword.toCharArray(),
                        includeBasicConstraintsCa, customKeyStoreKeyEntry, rdnParam);
            }
            String msg = "Keystore file successfully created for: "
                    + computerName
                    + " at "
                    + keystoreFilePath
                    + "\nRestart the Application Server to apply the new SSL certificate.";

            if (logger.isDebugEnabled()) {
                logger.debug(msg);
            }

            System.out.println(msg);

        } catch (IllegalArgumentException e) {
            // Raised among others by a malformed -rdn value; it is reported on stderr and main
            // returns normally without calling System.exit.
            String msg = "Unable to create keystore due to invalid argument: " + e.getMessage();
            System.err.println(msg);
            logger.error(msg, e);
        } catch (Exception e) {
            // Any other failure is logged, printed to standard output, and ends the process with
            // exit status 1.
            String msg = "Unable to create keystore: " + e.getMessage();
            logger.error(msg, e);
            System.out.println(msg);
            System.exit(1);
        }
    }

    /**
     * Uses the default file in the server data path when no path is given, otherwise the given
     * path. An existing file is accepted only with force, and only after backupKeyStore has saved
     * a copy. Returns the absolute path, or null when the file exists without force or when the
     * backup fails.
     */
    @Nullable
    private static String checkKeystoreFilePath(@Nullable String keystoreFilePath, boolean force) {
        File keyStoreFile;
        if (keystoreFilePath == null) {
            // default to the system data dir
            keyStoreFile = new File(ServerConfig.getInstance().getDataPath(), DEFAULT_KEYSTORE_FILE);
        } else {
            keyStoreFile = new File(keystoreFilePath);
        }
        logger.debug("Key store location: {}", keyStoreFile.getAbsolutePath());
        if (keyStoreFile.exists()) { // Key store file already exists, keep it for backup and overwrite
            logger.debug("Key store already exists at the given path");
            if (!force) {
                System.out.println("SSL key store not created. File already exists. Use (-f) to force keystore file to overwrite.");
                return null;
            } else {
                keyStoreFile = backupKeyStore(keyStoreFile);
                if (keyStoreFile == null) {
                    System.out.println("Unable to create backup of KeyStore.");
                    return null;
                }
            }
        }
        keystoreFilePath = keyStoreFile.getAbsolutePath();
        return keystoreFilePath;
    }

    /**
     * Moves the existing file to a sibling named <name>-old-<current millis>, then copies it back
     * to the original path, so the original location still holds the old content while the backup
     * survives. Returns a File for the original path, or null if the rename or the copy fails; a
     * failed copy leaves only the renamed backup.
     */
    @Nullable
    private static File backupKeyStore(File f) {
        // backup the current keystore file
        final String newFileName = f.getName() + "-old-" + System.currentTimeMillis();
        final File backupKeyStoreFile = new File(f.getParent(), newFileName);
        final File newKeyStoreFile = new File(f.getAbsolutePath());

        logger.debug("Backing up old key store file as {}", backupKeyStoreFile);

        try {
            if (!f.renameTo(backupKeyStoreFile)) {
                logger.warn("Unable to rename file: {} to {}", f, backupKeyStoreFile);
                return null;
            }
            FileUtils.copyFile(backupKeyStoreFile, newKeyStoreFile);
        } catch (IOException e) {
            logger.warn("Unable to copy file: {} to {}", backupKeyStoreFile, newKeyStoreFile, e);
            return null;
        }
        return newKeyStoreFile;
    }

    /**
     * Prints the three invocation forms and every option; called on -h, on parse errors and on
     * invalid values.
     */
    @SuppressWarnings("boxing")
    private static void usage() {
        System.out.println("Creation Usage: create-ssl-keystore [-f] [-k FILE] [-keystoreentry ENTRY] [-sig SIGNATURE] [-rdn DN] [SYSTEM_NAME] [-keystorepass PASSWORD] [-keystorekeypass PASSWORD]");
        System.out.println();
        System.out.println("Or convert PEM/CRT/CER file to keystore: create-ssl-keystore [-f] [-keystoreentry ENTRY] [-sig SIGNATURE] [-cert FILE -key FILE] [-keypass PASSWORD] [-keystorepass PASSWORD] [-keystorekeypass PASSWORD] [-certCA FILE...]");
        System.out.println();
        System.out.println("Or convert from a PFX/P12 to keystore: create-ssl-keystore [-f] [-keystoreentry ENTRY] [-sig SIGNATURE] [-p12 FILE] [-p12pass PASSWORD] [-keystorepass PASSWORD] [-keystorekeypass PASSWORD]");
        System.out.println();
        System.out.println("   -f                      Force. Overwrite any existing keystore file.");
        System.out.println();
        System.out.println("   -k <FILE>:              Define a keystore file location. If not set the keystore is created");
        System.out.println("                           in the default location (server/data/" + DEFAULT_KEYSTORE_FILE + ").");
        System.out.println("   -cert <FILE>:           Creates a keystore for a given custom certificate file.");
        System.out.println("                           Must be used in conjunction with -key argument.");
        System.out.println("   -key <FILE>:            Creates a keystore for a given custom private key file.");
        System.out.println();
        System.out.println("   -rdn <RDN>:             Specifies a self-signed certificate\u2019s RDN (relative distinguished names) when creating keystore for it.");
        System.out.println("                           <RDN> is a string that contains attribute type/value pairs in format <attribute>=<value> separated by a comma \",\".");
        System.out.println("                           For example: -rdn cn=localhost,c=country");
        System.out.println("                           If not defined, the default value is: CN=<SYSTEM_NAME>,OU=unknown,O=unknown,L=unknown,ST=unknown,C=unknown");
        System.out.println();
        System.out.println("   -sig <SIGNATURE>:       Specifies the algorithm that should be used for certificate signing.");
        System.out.println("                           Arguments: [sha256 | sha1], default is sha1");
        System.out.println("   -keypass <pwd>:         Specifies the password accompanying the private key");
        System.out.println();
        System.out.println("   -keystoreentry <ENTRY>: Specify the entry of the certificate that is generated/ imported into the keystore.");
        System.out.println("                           Arguments [standard | highsec]");
        System.out.println();
        System.out.println("   -keystorepass <pwd>:    Specifies the password accompanying the generated keystore");
        System.out.println();
        System.out.println("   -keystorekeypass <pwd>: Specifies the password accompanying the key stored in the generated keystore");
        System.out.println();
        System.out.println("   -certCA <FILE>:         Specifies one or more optional issuer (CA) certificate to include");
        System.out.println();
        System.out.println("   -p12 <FILE>:            Creates a keystore for a given custom PKCS12/PFX file.");
        System.out.println();
        System.out.println("   -p12pass <pwd>:         Specifies the password accompanying the PKCS12/PFX file.");
        System.out.println();
        System.out.println("   -bcCA:                  Add X.509 Basic Constraints CA extension.");
        System.out.println();
        System.out.println("   SYSTEM_NAME:            The name of the computer/server used to generate keystore.");
        System.out.println("                           If not defined, the current computer name is used.");
    }

    /**
     * High-security mode is chosen by comparing the entry alias with HIGH_SECURITY_KEY_ALIAS. The
     * rdn string becomes a map from attribute OID to value, and the map stays null when the string
     * is null or empty. The builder is pointed at the target file, and the result is written back
     * to that file with the keystore password.
     */
    private static void createKeystoreFileSelfSigned(final String keystoreFilePath, final String computerName,
                          final String customSigAlg, final char[] keystoreKeyPassword, final char[] keystorePassword,
                          final boolean includeBasicConstraintsCa, final String keystoreKeyEntry, @Nullable final String rdnValue)
            throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IllegalArgumentException {
        File keyStoreFile = new File(keystoreFilePath);
        final boolean isHighSecurity = StringUtils.equals(keystoreKeyEntry, HIGH_SECURITY_KEY_ALIAS);

        Map<ASN1ObjectIdentifier, String> rdnMap = null;
        if (!Strings.isNullOrEmpty(rdnValue)) {
            rdnMap = new HashMap<>();
            // Each comma-separated piece must split on = into exactly two parts.
            // "cn=localhost,c=country" gives two entries, "cn=a=b" throws, and "cn=" is accepted
            // with an empty value. A repeated attribute keeps the last value, and values cannot
            // contain commas because the split does no escaping.
            for (String dnKeyValue : rdnValue.split(",")) {
                String[] kv = dnKeyValue.split("=", -1);
                if (kv.length != 2) {
                    throw new IllegalArgumentException(String.format("%s dn key value is not in a valid format.", dnKeyValue));
                }
                rdnMap.put(SelfSignedCertificateBuilder.attrNameToOID(kv[0]), kv[1]);
            }
        }

        final KeyStore keyStore = KeyStoreBuilder.selfSigned(
                KeyStoreBuilder.KeyStoreType.JKS,
                keystoreKeyEntry,
                computerName,
                getSigAlg(customSigAlg, isHighSecurity),
                includeBasicConstraintsCa,
                isHighSecurity,
                rdnMap)
                .updateKeyStore(keyStoreFile)
                .withKeyStorePassword(keystorePassword)
                .withKeyEntryPassword(keystoreKeyPassword)
                .build();

        // A FileOutputStream truncates the target file on open, so the file is opened only after
        // build has returned.
        try (final FileOutputStream outputStream = new FileOutputStream(keyStoreFile)) {
            keyStore.store(outputStream, keystorePassword);
        }
    }

    /**
     * Trims and lower-cases the -sig value. sha1 gives SHA1 and sha256 gives SHA256, except that
     * high security always gets SHA256. Any other non-blank value is logged and then treated like
     * an empty one, yielding SHA1, or SHA256 for high security. For example, " SHA256 " becomes
     * sha256 and returns SHA256.
     */
    private static SignatureAlgorithmType getSigAlg(String sigAlgArgument, boolean isHighSecurity) {
        switch (StringUtils.trimToEmpty(sigAlgArgument).toLowerCase()) {
            case "sha1":
                if (isHighSecurity) {
                    logger.info("Overriding signature algorithm to use {} for high security certificate.", SignatureAlgorithmType.SHA256.getValue());
                    return SignatureAlgorithmType.SHA256;
                }
                return SignatureAlgorithmType.SHA1;
            case "sha256":
                return SignatureAlgorithmType.SHA256;
            default:
                if (!sigAlgArgument.trim().isEmpty()) {
                    logger.info("Cannot find signature algorithm for: [{}]. Defaulting to SHA1", sigAlgArgument);
                }
                if (isHighSecurity) {
                    return SignatureAlgorithmType.SHA256;
                }
                return SignatureAlgorithmType.SHA1;
        }
    }

    /**
     * Imports a PEM certificate and a private key, opened with privateKeyPassword, plus any CA
     * certificate files, into a JKS keystore under the given alias, then overwrites the target
     * file with it. An empty caCertPaths array gives an empty CA file list.
     */
    private static void createKeystoreFromCertificateAndKey(final String keystoreFilePath,
                                                            final String certPath,
                                                            final String keyPath,
                                                            final char[] privateKeyPassword,
                                                            final char[] keystoreKeyPassword,
                                                            final char[] keystorePassword,
                                                            final String keystoreKeyEntry,
                                                            final String... caCertPaths)
            throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {

        // Converts each CA path to a File, keeping the -certCA order.
        final File[] caCerts = Stream.of(caCertPaths)
                .map(File::new)
                .toArray(File[]::new);
        final File keyStoreFile = new File(keystoreFilePath);
        final KeyStore keyStore = KeyStoreBuilder.fromFiles(
                KeyStoreBuilder.KeyStoreType.JKS,
                new File(certPath),
                new File(keyPath),
                privateKeyPassword
        ).updateKeyStore(keyStoreFile)
                .withKeyStorePassword(keystorePassword)
                .withKeyEntryPassword(keystoreKeyPassword)
                .withKeyEntryAlias(keystoreKeyEntry)
                .withCaFiles(caCerts)
                .build();

        try (final FileOutputStream outputStream = new FileOutputStream(keyStoreFile)) {
            keyStore.store(outputStream, keystorePassword);
        }

    }

    /**
     * Follows the same flow as the PEM import, but reads a single PKCS12 file (here certPath)
     * opened with privateKeyPassword, which is the -p12pass value; no CA files are added.
     */
    private static void createKeystoreFromPKCS12(final String keystoreFilePath,
                                                 final String certPath,
                                                 final char[] privateKeyPassword,
                                                 final char[] keystoreKeyPassword,
                                                 final char[] keystorePassword,
                                                 final String keystoreKeyEntry)
            throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {

        final File keyStoreFile = new File(keystoreFilePath);
        final KeyStore keyStore = KeyStoreBuilder.fromPkcs12File(
                KeyStoreBuilder.KeyStoreType.JKS,
                new File(certPath),
                privateKeyPassword
        ).updateKeyStore(keyStoreFile)
                .withKeyStorePassword(keystorePassword)
                .withKeyEntryPassword(keystoreKeyPassword)
                .withKeyEntryAlias(keystoreKeyEntry)
                .build();

        try (final FileOutputStream outputStream = new FileOutputStream(keyStoreFile)) {
            keyStore.store(outputStream, keystorePassword);
        }
    }


    /**
     * Private constructor.
     */
    private CreateSSLKeystore() {
    }
}
