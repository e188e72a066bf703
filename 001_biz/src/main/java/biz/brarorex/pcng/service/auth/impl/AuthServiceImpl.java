/*
 * Coordinates single sign-on logins by loading provider configuration, sending each flow to the
 * handler registered for its SSO type, and tracking the flow by the state token that handler
 * returns. Starting a login caches a context (or, for test logins, the transient config itself)
 * under that token and binds the token to the HTTP session. A callback reads the "state"
 * parameter, checks it against the session, and removes the cached entry so it can be consumed
 * once. It then passes the handler any raw response stored earlier under the same key. All three
 * caches share one size cap and a configurable time-to-live.
 */
package biz.brarorex.pcng.service.auth.impl;

import static biz.brarorex.pcng.service.auth.AuthConstants.AUTH_CACHES_MAX_CACHE_SIZE;
import static biz.brarorex.pcng.service.auth.AuthConstants.SESSION_ATTR_SSO_STATE;

import biz.brarorex.pcng.domain.Sso;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.SsoManager;
import biz.brarorex.pcng.service.auth.AuthProviderConfig;
import biz.brarorex.pcng.service.auth.AuthService;
import biz.brarorex.pcng.service.auth.SamlProviderConfig;
import biz.brarorex.pcng.service.auth.SsoAuthException;
import biz.brarorex.pcng.service.auth.SsoContextExpiry;
import biz.brarorex.pcng.service.auth.SsoHandler;
import biz.brarorex.pcng.service.auth.SsoTypeEnum;
import biz.brarorex.pcng.service.auth.dto.SsoAuthResult;
import biz.brarorex.pcng.service.auth.dto.SsoInitiationResult;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.togglz.core.util.Strings;

@Service
public class AuthServiceImpl implements AuthService {
  private static final Logger logger = LoggerFactory.getLogger(AuthServiceImpl.class);

  // Map list of strategies for easy look-up
  private final SsoManager ssoManager;
  /**
   * Keyed by the type each handler reports; Collectors.toMap throws IllegalStateException if two
   * handlers report the same type, so construction fails rather than silently picking one.
   */
  private final Map<SsoTypeEnum, SsoHandler> handlers;

  /**
   * Maps a state token to the provider id and requestUri captured at initiation; entries leave on
   * callback or expiry.
   */
  private final Cache<String, SsoContext> ssoContexts;
  /**
   * executeCallback looks responses up by state token, so a response only reaches a handler if
   * storeResponse was called with that state token as its key.
   */
  private final Cache<String, String> ssoResponseCache;

  // transient SSO configs used for testing
  private final Cache<String, AuthProviderConfig> testSsoContexts;

  // Context object to store relevant information for the callback
  protected record SsoContext(long providerId, String requestUri) implements Serializable { }

  @Autowired
  public AuthServiceImpl(
      SsoManager ssoManager,
      ConfigManager configManager,
      List<SsoHandler> handlerList) {
    this.ssoManager = ssoManager;

    // Inject all SsoHandler beans and map them using supported type enum.
    this.handlers = handlerList.stream()
      .collect(Collectors.toMap(SsoHandler::getSupportedSsoType, Function.identity()));

    // Create Sso and response caches with max allowed size and expiry after set TTL
    this.ssoContexts = buildSsoCache(configManager);
    // Each call builds a separate cache instance, with key and value types inferred from the field
    // being assigned.
    this.ssoResponseCache = buildSsoCache(configManager);
    this.testSsoContexts = buildSsoCache(configManager);
  }

  @Override
  public SsoInitiationResult initiateLogin(HttpServletRequest request, long providerId, String requestUri)
    throws SsoAuthException {

    logger.debug("Initiating login for providerId: {}, requestUri: {}", providerId, requestUri);
    // Throws before any handler runs or anything is cached if the provider is missing, deleted,
    // disabled or of an unsupported type.
    AuthProviderConfig config = getProviderConfig(providerId);

    SsoContext context = new SsoContext(providerId, requestUri);
    SsoHandler handler = getHandler(config.getSsoType());
    SsoInitiationResult ssoInitiationResult = handler.initiate(config, request);

    // Store the request context in the cache, keyed by the state token
    String stateToken = ssoInitiationResult.state();
    ssoContexts.put(stateToken, context);
    // Replaces any token already bound to this session, so if one session starts two logins only
    // the most recent can pass the callback's session check.
    bindStateToSession(request, stateToken);

    logger.debug("Login initiated. State token: {}", stateToken);
    return ssoInitiationResult;
  }

  @Override
  public void storeResponse(String key, String response) {
    ssoResponseCache.put(key, response);
  }

  @Override
  public SsoAuthResult processCallback(HttpServletRequest request) throws SsoAuthException {
    logger.debug("Processing callback.");

    // The session check runs before the cache removal below, so a callback from the wrong session
    // is rejected without consuming the stored context.
    String stateToken = getAndValidateStateToken(request);

    // lookup the SsoContext and remove it from the cache so it can be used only once
    SsoContext ssoContext = Optional.ofNullable(ssoContexts.asMap().remove(stateToken))
      .orElseThrow(() -> new SsoAuthException("Invalid or expired state token."));

    logger.debug("Found SSO context from cache. ProviderId: {}", ssoContext.providerId());

    // The provider is looked up again rather than trusted from initiation, so one disabled or
    // deleted in between is rejected here.
    AuthProviderConfig config = getProviderConfig(ssoContext.providerId);
    return executeCallback(stateToken, config, request, ssoContext.requestUri());
  }

  @Override
  public SsoInitiationResult initiateTestLogin(HttpServletRequest request, AuthProviderConfig config) throws SsoAuthException {
    logger.debug("Initiating test login for transient config: {}", config.name());
    SsoHandler handler = getHandler(config.getSsoType());
    SsoInitiationResult ssoInitiationResult = handler.initiate(config, request);

    // Store the request context in the cache, keyed by the state token
    String stateToken = ssoInitiationResult.state();
    // The config is cached whole because a test config has no stored provider id to reload it
    // from.
    testSsoContexts.put(stateToken, config);
    bindStateToSession(request, stateToken);

    logger.debug("Test login initiated. State token: {}", stateToken);
    return ssoInitiationResult;
  }

  @Override
  public boolean isTestFlow(String stateToken) {
    if (stateToken == null) return false;
    // getIfPresent leaves the entry in place, so a caller can use this to choose
    // processTestCallback without consuming the token.
    AuthProviderConfig config = testSsoContexts.getIfPresent(stateToken);
    return (config != null);
  }

  @Override
  public SsoAuthResult processTestCallback(HttpServletRequest request) throws SsoAuthException {
    logger.debug("Processing Test callback.");

    String stateToken = getAndValidateStateToken(request);
    AuthProviderConfig config = Optional.ofNullable(testSsoContexts.asMap().remove(stateToken))
        .orElseThrow(() -> new SsoAuthException("Invalid or expired state token"));

    // Test configs go through the same response lookup and handler dispatch as real ones; only the
    // cache they came from differs.
    return executeCallback(stateToken, config, request, null); // no requestUri for test flows
  }

  @Override
  public List<AuthProviderConfig> getEnabledProvidersInDisplayOrder() throws SsoAuthException {
    logger.debug("Retrieving enabled providers.");
    try {
      List<Sso> ssos = ssoManager.findAll(true);

      // Sorted by displayOrder, with ties broken by name; e.g. (2,"A"), (1,"Z"), (1,"B") come out
      // as B, Z, A.
      List<AuthProviderConfig> configs = new ArrayList<>();
      for (Sso sso : ssos) {
        // fromEntity throws for any type other than SAML2, so one unsupported row fails the whole
        // list instead of being skipped.
        configs.add(fromEntity(sso));
      }

      // Sort according to display order and then name.
	    return configs.stream()
        .sorted(Comparator.comparingInt(AuthProviderConfig::displayOrder)
        .thenComparing(AuthProviderConfig::name))
        .collect(Collectors.toList());
    } catch (IllegalArgumentException | IllegalStateException e) {
      // Mapping failures from the config factories surface as IllegalArgumentException or
      // IllegalStateException and are rethrown as the service's checked exception.
      logger.debug("Error mapping SSO entities to configurations", e);
      throw new SsoAuthException("Invalid provider configuration in database", e);
    }
  }

	//-------------------------------------------------------------------------------------------------------------
	// Helper functions
	//-------------------------------------------------------------------------------------------------------------

  private <K, V> Cache<K, V> buildSsoCache(ConfigManager configManager) {
    // Size-capped caches whose per-entry expiry comes from SsoContextExpiry; the supplier reads
    // auth.sso.ttl.seconds from configuration, using SSO_AUTH_TTL_DEFAULT when it is not set.
    return Caffeine.newBuilder()
      .maximumSize(AUTH_CACHES_MAX_CACHE_SIZE)
      .expireAfter(new SsoContextExpiry<>(() ->
        configManager.getLong("auth.sso.ttl.seconds", SSO_AUTH_TTL_DEFAULT)
      ))
      .build();
  }

  private void bindStateToSession(HttpServletRequest request, String stateToken) {
    // getSession(true) creates a session if none exists, so the token can always be bound at
    // initiation.
    request.getSession(true).setAttribute(SESSION_ATTR_SSO_STATE, stateToken);
  }

  private void validateStateBoundToSession(HttpServletRequest request, String stateToken) throws SsoAuthException {
    // getSession(false) avoids creating a session during a callback; with no session the bound
    // state is null and the callback is rejected.
    HttpSession session = request.getSession(false);
    Object boundState = session == null ? null : session.getAttribute(SESSION_ATTR_SSO_STATE);
    if (boundState == null || !boundState.equals(stateToken)) {
      logger.debug("SSO state token is not bound to the initiating session; rejecting callback.");
      throw new SsoAuthException("SSO state token does not match the initiating session.");
    }
    // Cleared only after a match, so a token passes this check once; a replayed callback finds no
    // bound state and fails.
    session.removeAttribute(SESSION_ATTR_SSO_STATE);
  }

  private String getAndValidateStateToken(HttpServletRequest request) throws SsoAuthException {
    // the state token is read from the request parameters
    String stateToken = request.getParameter("state");
    // Strings.isBlank rejects null, empty and whitespace-only values before any cache or session
    // lookup.
    if (Strings.isBlank(stateToken)) {
      logger.debug("State token missing in request: {}", "state");
      throw new SsoAuthException("State token missing in request");
    }

    // the session that starts the SSO flow must be the one that returns with the state token
    validateStateBoundToSession(request, stateToken);
    return stateToken;
  }

  private SsoAuthResult executeCallback(
      String stateToken,
      AuthProviderConfig config,
      HttpServletRequest request,
      String requestUri) throws SsoAuthException {
    // Removed so a stored response is used once; if none was stored the handler receives null.
    String rawResponse = ssoResponseCache.asMap().remove(stateToken);

    SsoHandler handler = getHandler(config.getSsoType());
    SsoAuthResult result = handler.processCallback(config, request, rawResponse, requestUri);
    logger.debug("Callback processed successfully: {}", result.username());
    return result;
  }

  private AuthProviderConfig getProviderConfig(long providerId) throws SsoAuthException {
    logger.debug("Finding auth provider by ID: {}", providerId);
    try {
      Sso sso = ssoManager.getSsoById(providerId);
      // Thrown inside the try but not caught there, since the catch only covers the two mapping
      // exceptions.
      if (sso == null || sso.isDeleted() || !sso.isEnabled()) {
        throw new SsoAuthException("Sso Provider not found for the id: " + providerId);
      }
      return fromEntity(sso);
    } catch (IllegalArgumentException | IllegalStateException e) {
      logger.debug("Error mapping SSO entity with ID {} to configuration", providerId, e);
      throw new SsoAuthException("Invalid provider configuration in database", e);
    }
  }

  private SsoHandler getHandler(SsoTypeEnum ssoType) throws SsoAuthException {
    // The map is fixed at construction, so a type with no handler bean fails on every request
    // here.
    SsoHandler handler = handlers.get(ssoType);
    if (handler == null) {
      logger.debug("No handler found for ssoType: : {}", ssoType);
      throw new SsoAuthException("No handler found for ssoType: " + ssoType);
    }
    return handler;
  }

  private AuthProviderConfig fromEntity(Sso sso) throws SsoAuthException {
    return switch (sso.getType()) {
      // The guarded pattern only matches SAML2; every other type, including any added to the enum
      // later, falls through to the default branch.
      case SsoTypeEnum type when type == SsoTypeEnum.SAML2 -> SamlProviderConfig.fromEntity(sso);
      default -> {
        logger.debug("Unsupported SSO type encountered: {}", sso.getType());
        throw new SsoAuthException("Unsupported SSO type: " + sso.getType());
      }
    };
  }
}
