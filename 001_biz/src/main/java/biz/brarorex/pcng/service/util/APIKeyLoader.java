/*
 * Returns an API key kept in a file, creating the file with a fresh random key when it does not
 * yet exist. Both paths go through SharedSecret to write and read the key. Errors are logged
 * rather than thrown, and an empty string tells the caller that no key was obtained.
 */
package biz.brarorex.pcng.service.util;

import biz.brarorex.pcng.common.SharedSecret;
import biz.brarorex.pcng.service.FilePermissions;

import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;

import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/*
*
* Used to create or load an API key store at a path and with a specific length.
*
* */

@Component
public class APIKeyLoader {

    private static final Logger logger = LoggerFactory.getLogger(APIKeyLoader.class);

    public String createOrLoad(final Path apiKeyFilePath, final int apiKeyLength) {

        String secretKey = "";

        try {

            // The first call for a path creates the key; later calls only read it back.
            if (!Files.exists(apiKeyFilePath)) {

                logger.debug("Creating API key file at {}", apiKeyFilePath.toAbsolutePath());

                Files.createFile(apiKeyFilePath);

                final File apiKeyFile = apiKeyFilePath.toFile();
                final SharedSecret sharedSecret = new SharedSecret(apiKeyFile);

                // Generates apiKeyLength random letters and digits from a SecureRandom.
                sharedSecret.setSecret(
                        RandomStringUtils.random(apiKeyLength, 0, 0, true, true, null, new SecureRandom()));

                // Permissions are restricted after the secret is written to the newly created
                // file.
                FilePermissions.setSecretFilePermissions(apiKeyFile, apiKeyFilePath);

                secretKey = sharedSecret.getSecret();
            } else {
                final SharedSecret secret = new SharedSecret(apiKeyFilePath.toFile());
                secretKey = secret.getSecret();
            }
        } catch (IOException e) {
            // On an IOException, secretKey stays empty and falls through to the check below.
            logger.error("Could not complete creation of the API key file {}: {}", apiKeyFilePath, e);
        }

        if ( Strings.isNullOrEmpty(secretKey)){
            logger.error("Could not parse secret key from file {}", apiKeyFilePath.toAbsolutePath() );
        }

        return secretKey;
    }
}
