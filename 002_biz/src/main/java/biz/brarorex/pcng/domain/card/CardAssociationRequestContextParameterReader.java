/*
 * Reads the card number, expiry and secondary flag from the encrypted query parameters of a card
 * association link, URL-decoding each one and then AES-decrypting it with the key, key length and
 * salt given at construction. read must be called before the getters. Each getter throws
 * IllegalStateException when its value is null, which happens both before read and when that
 * parameter was absent or blank.
 */
package biz.brarorex.pcng.domain.card;

import biz.brarorex.pcng.util.AESEncDec;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.request.RequestContext;

public class CardAssociationRequestContextParameterReader {

    private final RequestContext requestContext;

    private final String encryptionKey;

    private final int encryptionKeyLength;

    private final String encryptionSalt;

    private String cardNumber;

    private String expiry;

    private String useSecondaryFlag;

    public CardAssociationRequestContextParameterReader(final RequestContext requestContext, final String encryptionKey, final int encryptionKeyLength,
            final String encryptionSalt) {
        this.requestContext = requestContext;
        this.encryptionKey = encryptionKey;
        this.encryptionKeyLength = encryptionKeyLength;
        this.encryptionSalt = encryptionSalt;
    }

    public void read() {
        cardNumber = readParameter("cardnumber");
        expiry = readParameter("exp");
        useSecondaryFlag = readParameter("secondary");
    }

    /**
     * A blank or absent parameter becomes null instead of an error, so it only fails later in the
     * matching getter. Any decryption failure is wrapped together with the parameter name.
     */
    private String readParameter(final String parameterName) {
        final String rawValue = requestContext.getParameter(parameterName);
        final String parameterValue;
        if (StringUtils.isNotBlank(rawValue)) {
            try {
                parameterValue = decrypt(rawValue);
            } catch (final Exception e) {
                throw new IllegalArgumentException("Failed to read parameter [" + parameterName + "]", e);
            }
        } else {
            parameterValue = null;
        }
        return parameterValue;
    }

    /**
     * This is protected, so a subclass can override the decryption step. URL decoding comes first,
     * reversing the URLEncoder step that CardAssociationUrlLinkBuilder applies after encrypting.
     */
    protected String decrypt(final String encryptedText) throws Exception {
        return AESEncDec.decrypt(URLDecoder.decode(encryptedText, StandardCharsets.UTF_8), encryptionKey, encryptionKeyLength, encryptionSalt);
    }

    public String getCardNumber() {
        return Optional.ofNullable(cardNumber).orElseThrow(this::createIllegalStateException);
    }

    /**
     * Returns the epoch-millisecond expiry written by the link builder. Non-numeric text raises
     * NumberFormatException, and the value is not compared with the current time here.
     */
    public long getExpiryInMillis() {
        return Optional.ofNullable(expiry)
                .map(Long::parseLong)
                .orElseThrow(this::createIllegalStateException);
    }

    /**
     * Boolean.parseBoolean returns true only for "true", ignoring case. Any other decrypted text
     * gives false rather than an error.
     */
    public boolean getUseSecondaryFlag() {
        return Optional.ofNullable(useSecondaryFlag)
                .map(Boolean::parseBoolean)
                .orElseThrow(this::createIllegalStateException);
    }

    private RuntimeException createIllegalStateException() {
        return new IllegalStateException("Unread request context");
    }
}
