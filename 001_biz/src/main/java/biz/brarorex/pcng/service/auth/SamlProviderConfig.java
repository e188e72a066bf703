/*
 * Holds one SAML2 identity provider's settings, built from an Sso entity's attributes by
 * fromEntity. fromEntity also checks that the fields the chosen configuration method needs are
 * present. getIdentity guesses the provider's vendor from the configured URLs.
 */
package biz.brarorex.pcng.service.auth;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Sso;
import biz.brarorex.pcng.domain.SsoAttribute;

import org.togglz.core.util.Strings;

/** SAML2 specific provider configuration. */
public record SamlProviderConfig(
        long id,
        String name,
        String displayName,
        boolean enabled,
        int displayOrder,
        // SP fields (Service Provider)
        String spEntityId,
        String spAcsUrl,
        // IdP fields (Identity Provider)
        SamlConfigMethod configMethod,
        String metadataUrl, // For META_URL method
        String metadataFilePath,
        String idpEntityId, // For MANUAL method
        String ssoUrl,
        String certificate
) implements AuthProviderConfig {


    /**
     * Upper bound passed when reading the metadata file attribute.
     */
    private static final int MAX_CERTIFICATE_LENGTH = 8192;

    @Override public SsoTypeEnum getSsoType() {
        return SsoTypeEnum.SAML2;
    }

    @Override
    public ProviderIdentity getIdentity() {
        // Match on domain substrings of the configured URLs
        String combinedUrls = (ssoUrl + "|" + metadataUrl).toLowerCase();
        // Both URLs are joined and lowercased, so matching ignores case, and a null URL becomes
        // the text "null" instead of throwing. The checks run in order, so URLs naming both
        // microsoftonline.com and okta.com yield AZURE.
        if (combinedUrls.contains("microsoftonline.com") || combinedUrls.contains("windows.net")) {
            return ProviderIdentity.AZURE;
        }
        if (combinedUrls.contains("okta.com")) {
            return ProviderIdentity.OKTA;
        }
        if (combinedUrls.contains("google.com")) {
            return ProviderIdentity.GOOGLE;
        }
        // When neither URL contains a known domain, for example when both are empty, the result
        // falls through to GENERIC.
        return ProviderIdentity.GENERIC;
    }

    /**
     * Creates a SamlProviderConfig from an SSO with SAML2 attributes.
     *
     * @param sso the SSO entity
     * @return SamlProviderConfig with all SAML2-specific fields populated
     * @throws SsoAuthException if required fields are missing for the configured method
     */
    public static SamlProviderConfig fromEntity(Sso sso) throws SsoAuthException {
        Attributes<SsoAttribute> attr = sso.getAttributes();

        // Missing string attributes become empty strings, so validateField reports them as blank
        // instead of receiving null.
        String spEntityId = attr.getString("saml2.sp-entity-id").orElse("");
        String spAcsUrl = attr.getString("saml2.sp-acs-url").orElse("");
        // When the attribute yields no method, MANUAL applies, and the IdP entity ID, SSO URL and
        // certificate are then required.
        SamlConfigMethod configMethod = attr.getEnum("saml2.idp-config-method", SamlConfigMethod.class,
                SamlConfigMethod.MANUAL);
        String idpEntityId = attr.getString("saml2.idp-entity-id").orElse("");
        String ssoUrl = attr.getString("saml2.idp-sso-url").orElse("");
        String certificate = attr.getLongString("saml2.idp-signing-certificate", "");
        String metadataUrl = attr.getLongString("saml2.idp-metadata-url", "");
        String metadataFilePath = attr.getBoundLongStringValue("saml2.idp-metadata-file", "", MAX_CERTIFICATE_LENGTH).getValue();

        // Required 'SP' fields for all config methods
        validateField(sso.getName(), "saml2.sp-entity-id", spEntityId);
        validateField(sso.getName(), "saml2.sp-acs-url", spAcsUrl);

        // Method-specific validation
        switch (configMethod) {
            // Each guard compares by reference against the shared constants, so only those exact
            // instances match, and any other value reaches default and throws.
            case SamlConfigMethod method when method == SamlConfigMethod.MANUAL -> {
                validateField(sso.getName(), "saml2.idp-entity-id", idpEntityId);
                validateField(sso.getName(), "saml2.idp-sso-url", ssoUrl);
                validateField(sso.getName(), "saml2.idp-signing-certificate", certificate);
            }
            case SamlConfigMethod method when method == SamlConfigMethod.META_URL ->
                    validateField(sso.getName(), "saml2.idp-metadata-url", metadataUrl);
            case SamlConfigMethod method when method == SamlConfigMethod.META_FILE ->
                    validateField(sso.getName(), "saml2.idp-metadata-file", metadataFilePath);
            default -> throw new SsoAuthException("Invalid config method for provider: " + configMethod);
        }

        // The entity's label becomes displayName, and its ordinal, cast to int, becomes
        // displayOrder.
        return new SamlProviderConfig(
                sso.getId(), sso.getName(), sso.getLabel(), sso.isEnabled(), (int) sso.getOrdinal(),
                spEntityId, spAcsUrl,
                configMethod, metadataUrl, metadataFilePath,
                idpEntityId, ssoUrl, certificate);
    }

    private static void validateField(final String providerName, final String fieldName, final String value) throws SsoAuthException {
        // Throws on the first blank field, so a provider missing several fields reports only the
        // first one checked.
        if (Strings.isBlank(value)) {
            throw new SsoAuthException("Missing '" + fieldName + "' for provider: " + providerName);
        }
    }


}
