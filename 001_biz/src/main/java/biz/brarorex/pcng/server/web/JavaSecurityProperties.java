package biz.brarorex.pcng.server.web;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Security;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies JVM-wide security and TLS settings at startup; configure() changes global Security and
 * System properties, so it affects every connection in the process.
 */
public class JavaSecurityProperties {

    private static final Logger logger = LoggerFactory.getLogger(JavaSecurityProperties.class);

    /**
     * Configure the embedded server for strong defaults.
     * <p></p>
     * <p>
     * When enabled, this configures java.security.Security properties and SSL properties.
     * </p>
     * <p>
     * Note: when disabled, legacy PKCS12 keystores are allowed for backward compatibility
     *  with client applications.
     * </p>
     */
    public static void configure(final boolean usingStrongDefaults, final boolean useBouncyCastleCryptoProvider) throws IOException {

        if (usingStrongDefaults) {
            logger.info("Configuring strong security defaults...");

            File javaSecurityPath = getJavaSecurityPath();
            if (!javaSecurityPath.exists()) {
                logger.error("Cannot find java.security file to enable strong defaults");
            } else {

            // The temporary copy is only a parse source and is deleted in the finally block even
            // when parsing fails.
            File tmpSecurityPolicy = File.createTempFile("java.security", null);
            try {
                String[] securityProps = {
                    "jdk.tls.disabledAlgorithms",
                    "jdk.tls.legacyAlgorithms",
                };

                // Uncommenting lets Properties read values the JDK ships commented out; for
                // example "#jdk.tls.legacyAlgorithms=X" becomes "jdk.tls.legacyAlgorithms=X". If a
                // name appears on several lines, the last line wins in load().
                copyJavaSecuritySettings(javaSecurityPath, tmpSecurityPolicy, true, securityProps);
                Properties properties = new Properties();

                try (FileInputStream fin = new FileInputStream(tmpSecurityPolicy)) {
                    properties.load(fin);
                }
                for (String securityProp : securityProps) {
                    String propValue = properties.getProperty(securityProp);
                    logger.debug("Override security property: {}={}", securityProp, propValue);
                    Security.setProperty(securityProp, propValue);
                }
            } finally {
                FileUtils.deleteQuietly(tmpSecurityPolicy);
            }
            }
        } else {
            // allow client to use legacy cert
            System.setProperty("keystore.pkcs12.legacy", "");
        }

        // Configure the default security protocols
        SecurityProtocols.configureDefaults(usingStrongDefaults);

        // Optionally add BouncyCastle as preferred crypto provider
        injectBouncyCastleCryptoProviderIfRequired(useBouncyCastleCryptoProvider);
    }

    /**
     * Utility to locate the java security policy definitions, based on the JVM used to run the server.
     * <p></p>
     * See also: {@link SecurityProtocols}
     */
    private static File getJavaSecurityPath() {
        // Uses the conf/security layout under java.home, so the file read belongs to the running
        // JVM.
        return new File(FilenameUtils.concat(System.getProperty("java.home"), "conf/security/java.security"));
    }

    /**
     * Copies the input file to the output file, (un-)commenting the matching input properties.
     * <p></p>
     * When the {@code uncomment} flag is {@code true}, all matching commented-out properties
     * will be uncommented.
     * When it is {@code false}, all matching properties will be commented out.
     *
     * @param inputFile the input file
     * @param outputFile the output file
     * @param uncomment the match mode, either uncomment (true) or comment out (false) matching properties
     * @param propertyNames the properties to match
     */
    private static void copyJavaSecuritySettings(final File inputFile, final File outputFile, boolean uncomment, final String... propertyNames) throws IOException {
        if (!outputFile.exists() && !outputFile.createNewFile()) {
            logger.error("Failed to create output file: {}", outputFile.getName());
        }

        // The output file is truncated, not appended to.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(FileUtils.openInputStream(inputFile)));
             BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile.getAbsoluteFile(), false))
        ) {
            // Uncommenting needs "#" directly followed by the name and "=", so "#
            // jdk.tls.disabledAlgorithms=..." with a space stays commented. Commenting out matches
            // on the bare name prefix, so longer names sharing that prefix are also commented.
            String[] commentedPropertyNames = Stream.of(propertyNames).map(p -> "#" + p + "=").toArray(String[]::new);

            String textLine;
            while ((textLine = reader.readLine()) != null) {
                if (uncomment) {
                    if (StringUtils.startsWithAny(textLine, commentedPropertyNames)) {
                        writer.write(StringUtils.removeStart(textLine, "#"));
                    } else {
                        writer.write(textLine);
                    }
                } else {
                    if (StringUtils.startsWithAny(textLine, propertyNames)) {
                        writer.write("#" + textLine);
                    } else {
                        writer.write(textLine);
                    }
                }
                writer.newLine();
            }
        }
    }

    /**
     * Adds BouncyCastle as the preferred crypto provider if requested.
     */
    private static void injectBouncyCastleCryptoProviderIfRequired(boolean useBouncyCastleCryptoProvider) {
        if (useBouncyCastleCryptoProvider) {
            logger.info("Adding BouncyCastle as the preferred crypto provider");
            try {
                // Set before the provider is inserted so its TLS client reads them. Position 2
                // puts BouncyCastle after the current first provider and ahead of the rest.
                System.setProperty("org.bouncycastle.jsse.client.dh.minimumPrimeBits", "1024");
                System.setProperty("org.bouncycastle.jsse.client.dh.unrestrictedGroups", "true");
                Security.insertProviderAt(new BouncyCastleProvider(), 2);
            } catch (Exception exception) {
                logger.error("Failed to load the BouncyCastle crypto provider, falling back to the JDK's standard providers: {}", exception.getMessage(), exception);
            }
        } else {
            logger.info("Using the JDK's default crypto providers");
        }
    }
}
