/*
 * Shows the outcome of a test SSO login through abstract success and error-message properties that
 * Tapestry implements. SsoTestGateway fills them when a test cannot start; ssoLoginSuccess and
 * ssoLoginFailed fill them when the login callback arrives.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.service.auth.AuthService;
import biz.brarorex.pcng.service.auth.dto.SsoAuthResult;

import io.atlassian.util.adapter.jakarta.JakartaAdapters;

import org.apache.tapestry.IRequestCycle;
import org.springframework.beans.factory.annotation.Autowired;
import org.togglz.core.util.Strings;

public abstract class SsoTestResult extends BasePaperCutPage {

  public static final String PAGE_NAME = "SsoTestResult";

  private AuthService ssoAuthService;

  public abstract boolean isTestSuccessful();

  public abstract void setTestSuccessful(boolean testSuccessful);

  public abstract String getErrorMessage();

  public abstract void setErrorMessage(String errorMessage);

  @Autowired
  public void setSsoAuthService(AuthService ssoAuthService) {
    this.ssoAuthService = ssoAuthService;
  }

  /**
   * Passes only when AuthService returns a result with a non-blank username; a missing result, a
   * blank username or any exception records an error message and then falls through to mark the
   * test as failed.
   */
  public void ssoLoginSuccess(IRequestCycle cycle) {
    try {
      final SsoAuthResult ssoAuthResult =
          ssoAuthService.processTestCallback(
              JakartaAdapters.asJakarta(cycle.getRequestContext().getRequest()));
      if (ssoAuthResult != null && Strings.isNotBlank(ssoAuthResult.username())) {
        setTestSuccessful(true);
        return;
      } else {
        setErrorMessage(
            "failed to authenticate, could not retrieve username from SAML assertion");
      }
    } catch (Exception e) {
      // The exception text is appended as is, so an exception without a message yields "failed to
      // authenticate: null".
      setErrorMessage("failed to authenticate: " + e.getMessage());
    }
    setTestSuccessful(false);
  }

  public void ssoLoginFailed(IRequestCycle cycle) {
    setTestSuccessful(false);
    setErrorMessage("Callback controller failed to redirect");
  }
}
