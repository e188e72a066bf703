/*
 * Page that starts an SSO login on render, using the provider id and request URI held in its
 * properties. The result goes to processResult, which redirects or sets up a POST binding. A
 * failed initiation sends the browser to a Home link carrying the ssoLoginFailed value.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.auth.AuthService;
import biz.brarorex.pcng.service.auth.SsoAuthException;
import biz.brarorex.pcng.service.auth.dto.SsoInitiationResult;

import com.papercut.server.tapestry.TapestryWebUtils;

import io.atlassian.util.adapter.jakarta.JakartaAdapters;

import org.apache.tapestry.RedirectException;
import org.apache.tapestry.event.PageEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class SsoGateway extends SsoBaseGateway {

  private static final Logger logger = LoggerFactory.getLogger(SsoGateway.class);

  private static final String SSO_LOGIN_FAILED = "ssoLoginFailed";
  public static final String PAGE_NAME = "SsoGateway";

  /**
   * Set by Spring through setAuthService; pageBeginRender uses it without a null check.
   */
  private AuthService authService;

  // ========== Abstract Properties ==========
  public abstract long getProviderId();

  public abstract void setProviderId(final long providerId);

  public abstract String getRequestUri();

  public abstract void setRequestUri(final String requestUri);

  // ========== Spring ==========
  @Autowired
  public void setAuthService(final AuthService authService) {
    this.authService = authService;
  }

  @Override
  public AccessRightList getPageAccessRights() {
    return null;
  }

  public void pageBeginRender(final PageEvent event) {
    // Login is not initiated while the request cycle is rewinding.
    if (event.getRequestCycle().isRewinding()) {
      return;
    }

    try {
      // The servlet request is adapted to its Jakarta form before being passed to AuthService
      // along with the provider id and request URI.
      final SsoInitiationResult result = authService.initiateLogin(
          JakartaAdapters.asJakarta(event.getRequestCycle().getRequestContext().getRequest()),
          getProviderId(),
          getRequestUri()
      );
      // This call either throws a RedirectException or fills in the POST-binding properties for
      // rendering.
      processResult(result);
    } catch (final SsoAuthException e) {
      logger.debug("SSO Login failed with error: {}", e.getMessage(), e);
      // The exception is logged at debug level, and the user is redirected to a Home page direct
      // link built with the ssoLoginFailed value.
      throw new RedirectException(TapestryWebUtils.getDirectLinkFor("Home", SSO_LOGIN_FAILED));
    }
  }
}
