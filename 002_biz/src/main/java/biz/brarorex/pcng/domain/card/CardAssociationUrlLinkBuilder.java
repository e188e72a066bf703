/*
 * Builds a card association link to the /app page service. The link carries the card number, an
 * expiry two hours from now and the secondary flag, each AES-encrypted and then URL-encoded. The
 * with methods and useSecondary set the state. build checks the key, salt, key length and card
 * number, then reads the SSL setting. It takes the host and port from the user-facing network
 * settings and falls back to the default server address over https when those settings are
 * incomplete. CardAssociationRequestContextParameterReader reads these parameters back.
 */
package biz.brarorex.pcng.domain.card;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.AESEncDec;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriComponentsBuilder;

public class CardAssociationUrlLinkBuilder {

    /**
     * 2 hours × 60 minutes × 60 seconds × 1000 ms = 7,200,000 ms.
     */
    private static final long TWO_HOUR_LINK_EXPIRY_IN_MILLIS = 7200000;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ConfigManager configManager;

    /**
     * -1 marks the key length as unset. validateState rejects any negative value, so
     * withEncryptionKeyLength must be called before build, and 0 passes the check.
     */
    private int encKeyLength = -1;

    private boolean useSecondary = false;

    private String encKey;

    private String encSalt;

    private String cardNumber;

    private String defaultHost;

    /**
     * This stays 0 unless withDefaultServerAddress is called. It is checked only when the fallback
     * is taken, where any value of 0 or less throws.
     */
    private int defaultPort;

    /**
     * setSslUse sets this on every build. It chooses both the scheme and which user-facing port
     * setting is read.
     */
    private boolean useSsl;

    public CardAssociationUrlLinkBuilder(final ConfigManager configManager) {
        this.configManager = configManager;
    }

    public CardAssociationUrlLinkBuilder withEncryptionKey(final String encKey) {
        this.encKey = encKey;
        return this;
    }

    public CardAssociationUrlLinkBuilder withEncryptionSalt(final String encSalt) {
        this.encSalt = encSalt;
        return this;
    }

    public CardAssociationUrlLinkBuilder withEncryptionKeyLength(final int encKeyLength) {
        this.encKeyLength = encKeyLength;
        return this;
    }

    public CardAssociationUrlLinkBuilder withCardNumber(final String cardNumber) {
        this.cardNumber = cardNumber;
        return this;
    }

    public CardAssociationUrlLinkBuilder withDefaultServerAddress(final String defaultHost, final int defaultPort) {
        this.defaultHost = defaultHost;
        this.defaultPort = defaultPort;
        return this;
    }

    public CardAssociationUrlLinkBuilder useSecondary() {
        this.useSecondary = true;
        return this;
    }

    public String build() {
        /*
         * The link uses the configured user facing address and port. If those settings
         * are incomplete, the default server address is used over https instead.
         */
        validateState();
        // This must run before getScheme and getUserFacingPort, because both read useSsl.
        setSslUse();
        String scheme = getScheme();
        String host;
        int port;
        try {
            host = getUserFacingHost();
            port = getUserFacingPort();
        } catch (final IllegalStateException e) {
            logger.warn("Incomplete user facing server address settings: {}", e.getMessage());
            validateDefaultServerAddress();
            host = defaultHost;
            port = defaultPort;
            scheme = "https";
            logger.info("Applying default server address: {}://{}:{}", scheme, host, port);
        }
        return buildUrlWithEncryptedParams(scheme, host, port);
    }

    private void setSslUse() {
        useSsl = configManager.getBoolean("client.config.use-ssl");
    }

    private String buildUrlWithEncryptedParams(final String scheme, final String host, final int port) {
        // A new 16-byte initialisation vector is generated on each build, and that one vector is
        // shared by all three encrypted values of the link.
        final byte[] initialisationVector = getGenerateInitialisationVector();
        final String encryptedCardNumber = encode(initialisationVector, cardNumber);
        final String encryptedExpiryDate = encode(initialisationVector, calculateExpiry());
        final String encryptedUseSecondaryFlag = encode(initialisationVector, useSecondary);
        return UriComponentsBuilder.newInstance()
                .scheme(scheme)
                .host(host)
                .port(port)
                .path("/app")
                .queryParam("service", "page/CardAssociation")
                .queryParam("cardnumber", encryptedCardNumber)
                .queryParam("exp", encryptedExpiryDate)
                .queryParam("secondary", encryptedUseSecondaryFlag)
                .toUriString();
    }

    /**
     * This is protected, so a subclass can supply a fixed vector.
     */
    protected byte[] getGenerateInitialisationVector() {
        return AESEncDec.generateInitialisationVector(16);
    }

    private void validateState() {
        if (StringUtils.isBlank(encKey)) {
            throw new IllegalStateException("Encryption key cannot be blank or null");
        }
        if (StringUtils.isBlank(encSalt)) {
            throw new IllegalStateException("Encryption salt cannot be blank or null");
        }
        if (encKeyLength < 0) {
            throw new IllegalStateException("Encryption key length is undefined");
        }
        if (StringUtils.isBlank(cardNumber)) {
            throw new IllegalStateException("Card number cannot be blank or null");
        }
    }

    private void validateDefaultServerAddress() {
        if (StringUtils.isBlank(defaultHost)) {
            throw new IllegalStateException("Default host cannot be blank or null");
        }
        if (defaultPort <= 0) {
            throw new IllegalStateException("Default port is undefined");
        }
    }

    /**
     * String.valueOf turns the long expiry into decimal text and the boolean into "true" or
     * "false" before encryption. URL encoding keeps query-reserved characters in the ciphertext
     * from breaking the query string.
     */
    protected String encode(final byte[] initialisationVector, final Object value) {
        final String encryptedValue = AESEncDec.encrypt(String.valueOf(value), initialisationVector, encKey, encKeyLength, encSalt);
        return URLEncoder.encode(encryptedValue, StandardCharsets.UTF_8);
    }

    /**
     * The current time plus 7,200,000 ms. For example, a build at 1,000,000 ms gives an expiry of
     * 8,200,000 ms.
     */
    private long calculateExpiry() {
        return System.currentTimeMillis() + TWO_HOUR_LINK_EXPIRY_IN_MILLIS;
    }

    private String getScheme() {
        return useSsl ? "https" : "http";
    }

    /**
     * A blank configured host throws IllegalStateException, which build catches to switch to the
     * default address.
     */
    private String getUserFacingHost() {
        return Optional.of(configManager.getString("system.network-address.user-facing"))
                .filter(StringUtils::isNotBlank)
                .orElseThrow(() -> new IllegalStateException("Host is undefined"));
    }

    /**
     * The HTTPS or HTTP user-facing port setting is read according to useSsl. A value of 0 or less
     * counts as undefined and triggers the fallback.
     */
    private int getUserFacingPort() {
        final int optionalPort;
        if (useSsl) {
            optionalPort = configManager.getInteger("system.network-port-https.user-facing");
        } else {
            optionalPort = configManager.getInteger("system.network-port-http.user-facing");
        }
        return Optional.of(optionalPort)
                .filter(port -> port > 0)
                .orElseThrow(() -> new IllegalStateException("Port is undefined"));
    }
}
