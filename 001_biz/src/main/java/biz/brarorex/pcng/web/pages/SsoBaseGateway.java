/*
 * Base page that turns an SSO initiation result into either an immediate redirect or a set of page
 * properties for an HTTP POST binding. Subclasses obtain the result and pass it to processResult.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.service.auth.dto.OidcInitiationResult;
import biz.brarorex.pcng.service.auth.dto.SamlInitiationResult;
import biz.brarorex.pcng.service.auth.dto.SsoInitiationResult;

import org.apache.tapestry.RedirectException;
import org.apache.tapestry.event.PageRenderListener;

public abstract class SsoBaseGateway extends BasePaperCutPage implements PageRenderListener {

  // ========== Abstract Properties ==========
  public abstract boolean isUsePostBinding();

  public abstract void setUsePostBinding(final boolean usePostBinding);

  public abstract String getDestinationUrl();

  public abstract void setDestinationUrl(final String destinationUrl);

  public abstract String getPayload();

  public abstract void setPayload(final String payload);

  public abstract String getRelayState();

  public abstract void setRelayState(final String relayState);

  protected void processResult(final SsoInitiationResult result) {
    // This switch compiles without a default only because the two patterns cover every permitted
    // subtype of SsoInitiationResult.
    switch (result) {
      // Tapestry handles a thrown RedirectException by redirecting the browser, so OIDC never
      // reaches the POST properties.
      case OidcInitiationResult oidc -> throw new RedirectException(oidc.destinationUrl());
      case SamlInitiationResult saml -> {
        // SAML using redirect binding also redirects. POST binding instead stores the destination,
        // request XML and relay state for the page to render.
        if (!saml.isPost()) {
          throw new RedirectException(saml.destinationUrl());
        }
        setUsePostBinding(true);
        setDestinationUrl(saml.destinationUrl());
        setPayload(saml.samlRequestXml());
        setRelayState(saml.state());
      }
    }
  }
}
