/*
 * Screens each Jersey REST request before it reaches a resource, picking the checks from the URI
 * path. Paths under /rpc/api/rest/primary must come from an address the authentication manager
 * accepts as a site server. Most of those must also name, by the UUID in their last path segment,
 * a known and enabled server of site type. Other paths that are neither internal nor public must
 * come from an address accepted for the web services API. A failed check throws a 403; a passing
 * request is returned unchanged and traced at debug level.
 */
package biz.brarorex.pcng.webservices.rest.resources;

import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.AuthenticationResponse;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.ServerManager;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Predicates;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;

import java.util.function.Predicate;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecurityRequestFilter implements ContainerRequestFilter
{
  private static final Logger logger = LoggerFactory.getLogger(SecurityRequestFilter.class);

  @Context
  private ServletContext servletCtx;

  @Context
  private HttpServletRequest httpRequest;
  // TODO: I don't feel this belongs here - Use of strings in this manner is smelly number 1
  private final Predicate<CharSequence> internalRequests = Predicates.containsPattern("^/rpc/api/rest/(internal|device/scan-file)/")::apply;
  /**
   * Guava's containsPattern searches anywhere in the text, so the leading ^ is what restricts both
   * patterns to the start of the URI; any URI beginning with /api counts as public.
   */
  private final Predicate<CharSequence> publicApi = ((Predicate<CharSequence>) Predicates.containsPattern("^/rpc/api/rest/public/")::apply)
      .or(Predicates.containsPattern("^/api")::apply);

  private final AuthenticationManager _authManager;
  private final ApplicationLogManager _appLogManager;
  private final ServerManager _serverManager;
  /**
   * Set through setConfigManager instead of the constructor; filter passes it to WebUtils when
   * resolving the caller address.
   */
  private ConfigManager configManager;

  @Autowired
  public SecurityRequestFilter(
      AuthenticationManager authManager,
      ApplicationLogManager appLogManager,
      ServerManager serverManager)
  {
    _authManager = authManager;
    _appLogManager = appLogManager;
    _serverManager = serverManager;
  }

  @Override
  public ContainerRequest filter(ContainerRequest request)
  {
    // This resolved caller address is what the authentication checks use, while the debug trace
    // and the site-denied log record the raw getRemoteAddr value instead.
    String callerAddress = WebUtils.getRemoteIP(httpRequest, configManager);
    String requestURI = httpRequest.getRequestURI();

    // TODO: Paths refactoring into a named object
    if (requestURI.startsWith("/rpc/api/rest/primary"))
    {
      // The primary branch is tested first, so a primary URI is never exempted by the internal or
      // public predicates.
      AuthenticationResponse response = _authManager.authenticateSiteServerAddress(callerAddress);

      if (!response.isValid())
      {
        logger.error("Site server connection from address denied '{}': {}", callerAddress, response);

        _appLogManager.logWarn(getClass(), "SecurityRequestFilter.access-denied", callerAddress, httpRequest.getRequestURI());

        throw new WebApplicationException(Response.Status.FORBIDDEN);
      }

      // Site specific filtering
      handleSiteServerRequest(requestURI);
    }
    else if (!(internalRequests.test(requestURI) || publicApi.test(requestURI)))
    {
      // For example, /rpc/api/rest/admin/x matches neither predicate and must pass this API
      // address check, while /rpc/api/rest/public/x and /api/x skip every check.
      AuthenticationResponse ar = _authManager.authenticateWebServicesApiAddress(callerAddress);

      if (!ar.isValid())
      {
          // Failed WebServices montior request so logging failure
          // Also logging is especially important as we are blocking access to all WebServices methods when this occurs.
          _appLogManager.logWarn(getClass(), "SecurityRequestFilter.access-denied", callerAddress, httpRequest.getRequestURI());

        throw new WebApplicationException(Response.Status.FORBIDDEN);
      }
    }
    // TODO: Move to an AOP implementation
    if (logger.isDebugEnabled())
    {
      // Runs for every request that got past the checks, primary ones included, and only builds
      // the message when debug logging is on.
      String qs = httpRequest.getQueryString();
      String forwardedFor = StringUtils.trimToNull(httpRequest.getHeader("X-Forwarded-For"));

      logger.debug("REST API called: {} {}{} RemoteAddr: {}{}",
          request.getMethod(),
          httpRequest.getRequestURI(),
          StringUtils.isNotBlank(qs) ? "?" + qs : "",
          httpRequest.getRemoteAddr(),
          forwardedFor == null ? "" : ", XFF: " + forwardedFor);

    }

    return request;
  }

  @Autowired
  public void setConfigManager(ConfigManager configManager)
  {
    this.configManager = configManager;
  }

  private void handleSiteServerRequest(String requestURI)
  {

    // These are the only calls a site server can make without first registering with the primary...
    if(requestURI.startsWith("/rpc/api/rest/primary/keepalive")
        || requestURI.startsWith("/rpc/api/rest/primary/register")
        || requestURI.startsWith("/rpc/api/rest/primary/registerCreate")
        || requestURI.startsWith("/rpc/api/rest/primary/autosetup/setStatus"))
      return;

    // All other calls from site servers require that they present their GUID (uuid) as the last path segment
    String uuid = requestURI.substring(requestURI.lastIndexOf('/')+1);
    // The segment after the last slash is taken as the UUID, so
    // /rpc/api/rest/primary/app-log/log/abc-123 is looked up as "abc-123".
    handleSiteServerRequest(requestURI, uuid);
  }

  private void handleSiteServerRequest(String requestURI, String uuid)
  {
    // Three checks run in order, each throwing a 403: unknown UUID, disabled server, then a server
    // whose type is not a site. Only the unknown case is written to the application log.
    Server site = _serverManager.getServerByUuid(uuid);
    // Unknown server
    if (site == null)
    {
      logger.info("Rejected request from unregistered site server: {}", requestURI);

      _appLogManager.logWarn(getClass(), "SecurityRequestFilter.site-denied", httpRequest.getRemoteAddr(), httpRequest.getRequestURI());

      throw new WebApplicationException(Response.Status.FORBIDDEN);
    }
    // Disabled server
    if (!site.isEnabled())
    {
      // Disabled and wrong-type rejections go only to the debug logger, so they leave no
      // application log entry.
      logger.debug("Rejected request from disabled site server {}: {}", site.getServerName(), requestURI);

      throw new WebApplicationException(Response.Status.FORBIDDEN);
    }
    // Server is not a site server
    if (!site.getServerType().isSite())
    {
      logger.debug("Rejected request from wrong type of server {}, type was:{} : {}",
          site.getServerName(), site.getServerType(), requestURI);

      // Wrong type on the GetServerType call
      throw new WebApplicationException(Response.Status.FORBIDDEN);
    }
    // TODO: Log file should be configurable with enable/disable logic...
    logger.debug("{} {} from site server '{}' ({}), version={}.{}.{}",
        httpRequest.getMethod(),
        httpRequest.getRequestURI(),
        site.getServerName(),
        site.getId(),
        site.getMajorVersion(),
        site.getMinorVersion(),
        site.getBuildId());
  }
}
