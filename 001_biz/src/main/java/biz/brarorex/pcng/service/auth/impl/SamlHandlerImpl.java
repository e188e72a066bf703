/*
 * Runs SAML 2.0 single sign-on through Spring Security's OpenSAML 4 classes, called directly
 * instead of through its servlet filters. initiate builds a relying-party registration from the
 * provider config and gives the resolver a wrapped request whose path names that registration. It
 * stores the resulting AuthnRequest in the shared request repository and returns either a redirect
 * URL carrying query parameters or the data needed for a POST. processCallback rebuilds the same
 * registration and wraps the callback request so the token converter sees the assertion-consumer
 * path and the response. It then authenticates the token with the shared provider, and the
 * converter reads the shared repository to find the AuthnRequest that initiate saved.
 */
package biz.brarorex.pcng.service.auth.impl;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.auth.AuthProviderConfig;
import biz.brarorex.pcng.service.auth.SamlConfigMethod;
import biz.brarorex.pcng.service.auth.SamlProviderConfig;
import biz.brarorex.pcng.service.auth.SsoAuthException;
import biz.brarorex.pcng.service.auth.SsoHandler;
import biz.brarorex.pcng.service.auth.SsoTypeEnum;
import biz.brarorex.pcng.service.auth.dto.SamlAuthResult;
import biz.brarorex.pcng.service.auth.dto.SamlInitiationResult;
import biz.brarorex.pcng.service.auth.dto.SsoAuthResult;
import biz.brarorex.pcng.service.auth.dto.SsoInitiationResult;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.authentication.AbstractSaml2AuthenticationRequest;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml4AuthenticationProvider;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationToken;
import org.springframework.security.saml2.provider.service.authentication.Saml2RedirectAuthenticationRequest;
import org.springframework.security.saml2.provider.service.registration.InMemoryRelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrations;
import org.springframework.security.saml2.provider.service.registration.Saml2MessageBinding;
import org.springframework.security.saml2.provider.service.web.OpenSaml4AuthenticationTokenConverter;
import org.springframework.security.saml2.provider.service.web.Saml2AuthenticationRequestRepository;
import org.springframework.security.saml2.provider.service.web.authentication.OpenSaml4AuthenticationRequestResolver;
import org.springframework.security.saml2.provider.service.web.authentication.Saml2AuthenticationRequestResolver;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;
import org.togglz.core.util.Strings;

@Component
public class SamlHandlerImpl implements SsoHandler {

    private static final Logger logger = LoggerFactory.getLogger(SamlHandlerImpl.class);

    /**
     * With the registration id appended, these prefixes form the paths that Spring Security's
     * default request resolver and token converter match on, so the wrappers below report these
     * paths instead of the real ones.
     */
    private static final String SAML2_REQUEST_PATH = "/saml2/authenticate/";
    private static final String SAML2_CALLBACK_PATH = "/login/saml2/sso/";

    /**
     * One provider instance is shared by every callback; it checks the assertion against the
     * registration carried inside the token.
     */
    private final OpenSaml4AuthenticationProvider authenticationProvider;
    /**
     * Holds each AuthnRequest from initiation until its callback; the token converter is pointed
     * at the same repository.
     */
    private final Saml2AuthenticationRequestRepository<AbstractSaml2AuthenticationRequest> requestRepository;

    /**
     * The container-wired constructor creates its own provider and a repository backed by the
     * config manager.
     */
    @Autowired
    public SamlHandlerImpl(ConfigManager configManager) {
        authenticationProvider = new OpenSaml4AuthenticationProvider();
        requestRepository = new CacheSaml2AuthenticationRequestRepository(configManager);
    }

    /**
     * Lets code in the same package supply both collaborators instead of the defaults.
     */
    SamlHandlerImpl(OpenSaml4AuthenticationProvider authenticationProvider, Saml2AuthenticationRequestRepository<AbstractSaml2AuthenticationRequest> requestRepository) {
        this.authenticationProvider = authenticationProvider;
        this.requestRepository = requestRepository;
    }

    @Override
    public SsoTypeEnum getSupportedSsoType() {
        return SsoTypeEnum.SAML2;
    }

    @Override
    public SsoInitiationResult initiate(AuthProviderConfig config, HttpServletRequest request) throws SsoAuthException {
        SamlProviderConfig samlProviderConfig;
        logger.debug("Initiating SAML login flow for provider: {}", config.id());

        // Narrows the config to its SAML type; any other config type ends here with an
        // IllegalArgumentException.
        switch (config) {
            case SamlProviderConfig temp -> samlProviderConfig = temp;
            default -> {
                logger.debug("Config is not for SAML");
                throw new IllegalArgumentException("Config is not for SAML");
            }
        }

        // Resolver and registration are built afresh on every call from the current provider
        // config.
        Saml2AuthenticationRequestResolver resolver = createRequestResolver(samlProviderConfig);
        // The wrapper makes the path /saml2/authenticate/{id}, so for provider 42 the resolver
        // looks up registration "42", which buildRegistration names with the same id.
        AbstractSaml2AuthenticationRequest authnRequest = resolver.resolve(createInitiationRequestWrapper(request, config.id()));
        // The resolver yields null when the path or registration id does not match, so this guard
        // turns that into a checked failure.
        if (authnRequest == null) {
            logger.debug("Failed to generate SAML AuthnRequest");
            throw new SsoAuthException("Failed to generate SAML AuthnRequest");
        }

        // Saved against the original request with no response object, so the converter can later
        // load it while handling the callback.
        requestRepository.saveAuthenticationRequest(authnRequest, request, null);

        logger.debug("SAML AuthnRequest generated. ID: {}, Binding: {}", authnRequest.getId(), authnRequest.getBinding().getUrn());
        String destinationUrl = authnRequest.getAuthenticationRequestUri();
        // True only for the POST binding; for the redirect binding, the plain request URI is
        // replaced below by one carrying the message as query parameters.
        boolean isPost = authnRequest.getBinding() == Saml2MessageBinding.POST;

        if (authnRequest instanceof Saml2RedirectAuthenticationRequest saml2RedirectAuthenticationRequest) {
            destinationUrl = getRedirectUri(saml2RedirectAuthenticationRequest);
        }

        logger.debug("SAML AuthnRequest generated. ID: {}, Binding: {}, Destination: {}",
                authnRequest.getId(), authnRequest.getBinding().getUrn(), destinationUrl);

        // For POST the caller must send the SAML request and relay state to destinationUrl itself;
        // for redirect, destinationUrl already holds them.
        return new SamlInitiationResult(destinationUrl, authnRequest.getRelayState(), isPost, authnRequest.getSamlRequest());
    }

    /**
     * Appends the encoded SAML parameters to the IdP URI. build(true) marks the components as
     * already encoded so they are not encoded a second time, and parameters with no text are left
     * out, so an unsigned request carries no SigAlg or Signature.
     */
    private String getRedirectUri(Saml2RedirectAuthenticationRequest authenticationRequest) throws SsoAuthException {

        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(authenticationRequest.getAuthenticationRequestUri());
        addParameter("SAMLRequest", authenticationRequest.getSamlRequest(), uriBuilder);
        addParameter("RelayState", authenticationRequest.getRelayState(), uriBuilder);
        addParameter("SigAlg", authenticationRequest.getSigAlg(), uriBuilder);
        addParameter("Signature", authenticationRequest.getSignature(), uriBuilder);
        return uriBuilder.build(true).toUriString();
    }

    /**
     * A blank name is rejected with SsoAuthException, while a blank value is simply skipped; name
     * and value are both UTF-8 URL-encoded.
     */
    private void addParameter(String name, String value, UriComponentsBuilder builder) throws SsoAuthException {
        if (Strings.isBlank(name)) {
            throw new SsoAuthException("name cannot be empty or null");
        }

        if (StringUtils.hasText(value)) {
            builder.queryParam(UriUtils.encode(name, StandardCharsets.UTF_8), UriUtils.encode(value, StandardCharsets.UTF_8));
        }
    }


    /**
     * Wraps the single registration in an in-memory repository; nothing is cached, so a
     * metadata-URL provider has its metadata read again on every initiation and every callback.
     */
    private RelyingPartyRegistrationRepository createRegistrationRepository(SamlProviderConfig samlProviderConfig) throws SsoAuthException {
        return new InMemoryRelyingPartyRegistrationRepository(buildRegistration(samlProviderConfig));
    }

    protected Saml2AuthenticationRequestResolver createRequestResolver(SamlProviderConfig samlProviderConfig) throws SsoAuthException {
        return new OpenSaml4AuthenticationRequestResolver(createRegistrationRepository(samlProviderConfig));
    }

    /**
     * The converter gets the same request repository that initiate saved into, so it can pair the
     * response with its AuthnRequest.
     */
    protected OpenSaml4AuthenticationTokenConverter createTokenConverter(SamlProviderConfig samlProviderConfig) throws SsoAuthException {
        OpenSaml4AuthenticationTokenConverter converter = new OpenSaml4AuthenticationTokenConverter(createRegistrationRepository(samlProviderConfig));
        converter.setAuthenticationRequestRepository(requestRepository);
        return converter;
    }


    /**
     * Makes the request look like a GET to /saml2/authenticate/{id} under the real context path,
     * which is what the resolver matches on.
     */
    private HttpServletRequest createInitiationRequestWrapper(HttpServletRequest original, long registrationId) {
        final String filterPath = SAML2_REQUEST_PATH + registrationId;
        return new HttpServletRequestWrapper(original) {
            @Override
            public String getRequestURI() {
                return original.getContextPath() + filterPath;
            }

            @Override
            public String getServletPath() {
                return filterPath;
            }

            @Override
            public String getMethod() {
                return "GET";
            }
        };
    }

    /**
     * Makes the request look like a POST to /login/saml2/sso/{id}, and answers SAMLResponse and
     * RelayState lookups from the values the caller supplies.
     */
    private HttpServletRequest createCallbackRequestWrapper(HttpServletRequest original, long registrationId, String samlResponse) {
        return new HttpServletRequestWrapper(original) {
            final String filterPath = SAML2_CALLBACK_PATH + registrationId;

            @Override
            public String getRequestURI() {
                return original.getContextPath() + filterPath;
            }

            @Override
            public String getServletPath() {
                return filterPath;
            }

            @Override
            public String getParameter(String name) {

                if("RelayState".equals(name)) {
                    return original.getParameter("state"); // relay state arrives as the "state" parameter
                }

               // The response comes from the method argument rather than from the request's own
               // parameters.
               if("SAMLResponse".equals(name)) {
                    return samlResponse;
                }

                return original.getParameter(name);
            }

            @Override
            public String getMethod() {
                return "POST";
            }
        };
    }

    @Override
    public SsoAuthResult processCallback(AuthProviderConfig config, HttpServletRequest request, String response, String requestUri) throws SsoAuthException {
        logger.debug("Processing SAML callback for provider: {}", config.id());
        SamlProviderConfig samlProviderConfig;

        // A blank response is rejected before the config type is even checked.
        if (Strings.isBlank(response)) {
            logger.debug("Response is null or empty");
            throw new SsoAuthException("Response is null or empty");
        }

        switch (config) {
            case SamlProviderConfig temp -> samlProviderConfig = temp;
            default -> {
                logger.debug("Config is not for SAML");
                throw new SsoAuthException("Config is not for SAML");
            }
        }

        OpenSaml4AuthenticationTokenConverter converter = createTokenConverter(samlProviderConfig);
        // The converter returns null if the wrapped path or registration id does not match, and
        // that is reported as an invalid response.
        Saml2AuthenticationToken token = converter.convert(createCallbackRequestWrapper(request, samlProviderConfig.id(), response));
        if (token == null) {
            logger.debug("Failed to convert request to Saml2AuthenticationToken");
            throw new SsoAuthException("Invalid SAML response");
        }

        try {
            // The provider throws on a response that fails validation; every exception is wrapped
            // with its message, and an unauthenticated result falls through to the failure below.
            Authentication auth = authenticationProvider.authenticate(token);
            if (auth.isAuthenticated()) {
                logger.debug("SAML authentication successful for user: {}", auth.getName());
                // Returns the authenticated name, the caller's request URI, and the principal's
                // string form, or null when there is no principal.
                return new SamlAuthResult(auth.getName(), requestUri, auth.getPrincipal() != null ? auth.getPrincipal().toString() : null);
            }
        } catch (Exception e) {
            logger.debug("SAML Validation Error", e);
            throw new SsoAuthException("Failed to authenticate, error: " + e.getMessage(), e);
        }

        logger.debug("SAML authentication failed. Authenticated=false.");
        throw new SsoAuthException("Authentication failed");
    }

    /**
     * Builds the registration with id Long.toString(config.id()), so provider 42 becomes "42" to
     * match the wrapper paths. Only MANUAL and META_URL are handled; META_FILE and every other
     * method end in "Not supported".
     */
    private RelyingPartyRegistration buildRegistration(SamlProviderConfig config) throws SsoAuthException {
        logger.debug("Building RelyingPartyRegistration for provider: {}", config.id());
        RelyingPartyRegistration.Builder builder;

        switch (config.configMethod()) {
            // Manual setup needs the IdP entity id, SSO URL and PEM certificate; requests go by
            // redirect and are not signed.
            case SamlConfigMethod method when method == SamlConfigMethod.MANUAL -> {
                Saml2X509Credential cred = createSaml2X509Credential(config.certificate());
                builder = RelyingPartyRegistration.withRegistrationId(Long.toString(config.id()))
                        .assertingPartyMetadata(party -> party.entityId(config.idpEntityId())
                                .singleSignOnServiceLocation(config.ssoUrl())
                                .verificationX509Credentials(c -> c.add(cred))
                                .singleSignOnServiceBinding(Saml2MessageBinding.REDIRECT)
                                .wantAuthnRequestsSigned(false));
            }

            // Reads the IdP details from the metadata URL; any failure is reported with that URL.
            case SamlConfigMethod method when method == SamlConfigMethod.META_URL -> {
                try {
                    builder = RelyingPartyRegistrations
                            .fromMetadataLocation(config.metadataUrl())
                            .registrationId(Long.toString(config.id()));

                } catch (Exception e) {
                    throw new SsoAuthException("Failed to load SAML metadata from URL: " + config.metadataUrl(), e);
                }
            }

            case SamlConfigMethod method when method == SamlConfigMethod.META_FILE -> {
                throw new SsoAuthException("Not supported");
            }

            default -> throw new SsoAuthException("Not supported");
        }

        // The service-provider entity id and assertion-consumer URL come from config in every
        // case, and responses are expected by POST.
        return builder
                .entityId(config.spEntityId())
                .assertionConsumerServiceLocation(config.spAcsUrl())
                .assertionConsumerServiceBinding(Saml2MessageBinding.POST)
                .build();
    }

    /**
     * Reads the first PEM object and casts it to a certificate holder, so input that is not a
     * certificate fails the cast. That failure, and any other exception while parsing or
     * converting, becomes SsoAuthException.
     */
    private Saml2X509Credential createSaml2X509Credential(String certificatePem) throws SsoAuthException {
        try (PEMParser pemParser = new PEMParser(new StringReader(certificatePem))) {
            Object object = pemParser.readObject();

            X509CertificateHolder certHolder = (X509CertificateHolder) object;
            X509Certificate cert = new JcaX509CertificateConverter().getCertificate(certHolder);

            return Saml2X509Credential.verification(cert);
        } catch (Exception e) {
            throw new SsoAuthException("Failed to parse IdP certificate", e);
        }
    }
}
