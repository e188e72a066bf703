/*
 * Starts a test SAML login from an Sso configuration held in the HTTP session under
 * SESSION_ATTR_TEST_CONFIG. On render (but not during rewind) it reads that configuration, checks
 * the attributes its config method requires, converts it to a provider config and asks AuthService
 * to begin a test login, handing the result to processResult. Each failure ends in a
 * PageRedirectException to the SsoTestResult page, marked unsuccessful and carrying a message.
 * Redirect exceptions pass straight through; any other exception is logged and turned into that
 * same error redirect.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Sso;
import biz.brarorex.pcng.service.auth.AuthProviderConfig;
import biz.brarorex.pcng.service.auth.AuthService;
import biz.brarorex.pcng.service.auth.SamlConfigMethod;
import biz.brarorex.pcng.service.auth.SamlProviderConfig;
import biz.brarorex.pcng.service.auth.dto.SsoInitiationResult;

import io.atlassian.util.adapter.jakarta.JakartaAdapters;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.RedirectException;
import org.apache.tapestry.event.PageEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class SsoTestGateway extends SsoBaseGateway {

  private static final Logger logger = LoggerFactory.getLogger(SsoTestGateway.class);

  public static final String PAGE_NAME = "SsoTestGateway";
  public static final String SESSION_ATTR_TEST_CONFIG = "SsoTestConfig";

  private static final String MESSAGE_KEY_REQUIRED_SSO_CONFIG = "required-sso-config";
  private static final String MESSAGE_KEY_REQUIRED_IDP_ENTITY_ID = "required-idp-entity-id";
  private static final String MESSAGE_KEY_REQUIRED_IDP_SSO_URL = "required-idp-sso-url";
  private static final String MESSAGE_KEY_REQUIRED_IDP_SIGNING_CERTIFICATE =
      "required-idp-signing-certificate";
  private static final String MESSAGE_KEY_REQUIRED_IDP_METADATA_URL = "required-idp-metadata-url";

  private AuthService authService;

  @Autowired
  public void setAuthService(AuthService authService) {
    this.authService = authService;
  }

  public void pageBeginRender(PageEvent event) {
    // Only the render phase starts a login; a rewinding cycle is replaying a form submission.
    if (event.getRequestCycle().isRewinding()) {
      return;
    }

    try {
      // Retrieve test configuration from session
      Sso sso =
          (Sso)
              getRequestCycle()
                  .getRequestContext()
                  .getSession()
                  .getAttribute(SESSION_ATTR_TEST_CONFIG);

      if (sso == null) {
        logger.debug("No test configuration found in session.");
        // redirectToErrorPage throws, so control leaves here through the exception rather than the
        // return.
        redirectToErrorPage(event.getRequestCycle(), getMessage(MESSAGE_KEY_REQUIRED_SSO_CONFIG));
        return;
      }

      // Holds a localized message for the first missing field, or null when the configuration
      // passes.
      String validationError = isValidSso(sso);
      if (StringUtils.isNotBlank(validationError)) {
        logger.debug("Invalid SSO configuration: {}", validationError);
        redirectToErrorPage(event.getRequestCycle(), validationError);
        return;
      }

      // Initiate test login
      AuthProviderConfig config = SamlProviderConfig.fromEntity(sso);
      SsoInitiationResult result =
          authService.initiateTestLogin(
              JakartaAdapters.asJakarta(event.getRequestCycle().getRequestContext().getRequest()),
              config);
      // processResult comes from SsoBaseGateway and decides where the user goes next.
      processResult(result);

    } catch (PageRedirectException pre) {
      throw pre;
    } catch (RedirectException re) {
      throw re;
    } catch (Exception e) {
      logger.debug("Failed to initiate test SSO login", e);
      // The exception's message is shown as is, even when it is null.
      redirectToErrorPage(event.getRequestCycle(), e.getMessage());
    }
  }

  /**
   * MANUAL requires the IdP entity id, SSO URL and signing certificate, checked in that order so
   * only the first gap is reported; META_URL requires only the metadata URL; any other method,
   * including null, passes with null.
   */
  private String isValidSso(Sso sso) {
    SamlConfigMethod configMethod = sso.getSamlConfigMethod();
    if (SamlConfigMethod.MANUAL.equals(configMethod)) {
      if (StringUtils.isBlank(sso.getAttributes().getString("saml2.idp-entity-id").orElse(null))) {
        return getMessage(MESSAGE_KEY_REQUIRED_IDP_ENTITY_ID);
      }
      if (StringUtils.isBlank(sso.getAttributes().getString("saml2.idp-sso-url").orElse(null))) {
        return getMessage(MESSAGE_KEY_REQUIRED_IDP_SSO_URL);
      }
      // The certificate is read with getLongString, not the Optional-returning getString used for
      // the other attributes.
      if (StringUtils.isBlank(sso.getAttributes().getLongString("saml2.idp-signing-certificate"))) {
        return getMessage(MESSAGE_KEY_REQUIRED_IDP_SIGNING_CERTIFICATE);
      }
    } else if (SamlConfigMethod.META_URL.equals(configMethod)) {
      if (StringUtils.isBlank(
          sso.getAttributes().getString("saml2.idp-metadata-url").orElse(null))) {
        return getMessage(MESSAGE_KEY_REQUIRED_IDP_METADATA_URL);
      }
    }
    return null;
  }

  private void redirectToErrorPage(IRequestCycle cycle, String message) {
    // The result page fetched from this cycle gets its failure state set before it is made the
    // redirect target.
    var resultPage = (SsoTestResult) cycle.getPage(SsoTestResult.PAGE_NAME);
    resultPage.setTestSuccessful(false);
    resultPage.setErrorMessage(message);
    throw new PageRedirectException(resultPage);
  }
}
