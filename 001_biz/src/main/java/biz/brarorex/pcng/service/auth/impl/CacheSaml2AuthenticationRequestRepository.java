/*
 * Stores SAML AuthnRequests in a size-bounded Caffeine cache keyed by relay state, so a callback
 * is matched by the RelayState parameter it carries. Saving skips requests without a relay state.
 * Loading only reads the entry, while removing takes it out.
 */
package biz.brarorex.pcng.service.auth.impl;

import static biz.brarorex.pcng.service.auth.AuthConstants.AUTH_CACHES_MAX_CACHE_SIZE;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.auth.AuthService;
import biz.brarorex.pcng.service.auth.SsoContextExpiry;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.saml2.provider.service.authentication.AbstractSaml2AuthenticationRequest;
import org.springframework.security.saml2.provider.service.web.Saml2AuthenticationRequestRepository;

/**
 * Keeps SAML AuthnRequests in a cache keyed by their relay state instead of the HTTP session, so
 * that the callback finds the request it answers. Entries expire after the SSO timeout
 * ("auth.sso.ttl.seconds").
 */
public class CacheSaml2AuthenticationRequestRepository
        implements Saml2AuthenticationRequestRepository<AbstractSaml2AuthenticationRequest> {

    private static final Logger logger = LoggerFactory.getLogger(CacheSaml2AuthenticationRequestRepository.class);

    private static final String RELAY_STATE_PARAM = "RelayState";

    private final Cache<String, AbstractSaml2AuthenticationRequest> requests;

    public CacheSaml2AuthenticationRequestRepository(ConfigManager configManager) {
        // The TTL is given to SsoContextExpiry as a supplier, with
        // AuthService.SSO_AUTH_TTL_DEFAULT as the default passed to getLong.
        this.requests = Caffeine.newBuilder()
                .maximumSize(AUTH_CACHES_MAX_CACHE_SIZE)
                .expireAfter(new SsoContextExpiry<String, AbstractSaml2AuthenticationRequest>(() ->
                        configManager.getLong("auth.sso.ttl.seconds", AuthService.SSO_AUTH_TTL_DEFAULT)))
                .build();
    }

    @Override
    public AbstractSaml2AuthenticationRequest loadAuthenticationRequest(HttpServletRequest request) {
        final String relayState = request.getParameter(RELAY_STATE_PARAM);
        // A request without RelayState cannot be matched, so it gets null instead of a lookup with
        // a null key, which Caffeine rejects.
        return relayState == null ? null : requests.getIfPresent(relayState);
    }

    @Override
    public void saveAuthenticationRequest(AbstractSaml2AuthenticationRequest authenticationRequest,
            HttpServletRequest request, HttpServletResponse response) {
        // Without a relay state there is no key, so nothing is stored and a later load returns
        // null.
        if (authenticationRequest == null || authenticationRequest.getRelayState() == null) {
            return;
        }
        logger.debug("Storing SAML AuthnRequest {}", authenticationRequest.getId());
        requests.put(authenticationRequest.getRelayState(), authenticationRequest);
    }

    @Override
    public AbstractSaml2AuthenticationRequest removeAuthenticationRequest(HttpServletRequest request,
            HttpServletResponse response) {
        final String relayState = request.getParameter(RELAY_STATE_PARAM);
        // Removing through the map view returns the entry and drops it in one step, so a second
        // callback with the same relay state gets null.
        return relayState == null ? null : requests.asMap().remove(relayState);
    }
}
