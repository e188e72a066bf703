package biz.brarorex.pcng.ext.paymentgateway.pages;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.paymentgateway.BarclaycardPlugin;
import biz.brarorex.pcng.ext.paymentgateway.GatewayConfig;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.request.RequestContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When the {@linkplain BarclaycardPlugin Barclaycard credit source} redirects the user to the
 * Barclaycard payment page, Users will pass through this interim redirect page.
 * 
 * 
 * <b>This page and its template should never be altered by the admin.</b> This page is responsible
 * for creating the order and populating the payment form with the encrypted payment data that will
 * be posted to the Barclaycard payment provider.
 */
public abstract class BarclaycardRedirect extends BasePaperCutPage implements PageRenderListener, IExternalPage {

  /**
   * Logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(BarclaycardRedirect.class);

  /**
   * @return the PaperCut {@linkplain User}.
   */
  public abstract User getUser();

  /**
   * Sets the PaperCut {@linkplain User}.
   * 
   * @param user the PaperCut {@linkplain User}.
   */
  public abstract void setUser(final User user);

  /**
   * Sets the transactions amount.
   * 
   * @param amount the transactions amount
   */
  public abstract void setAmount(final double amount);

  /**
   * Sets the encrypted data input tag.
   * 
   * @param encryptedDataInputTag the encrypted data input tag.
   */
  public abstract void setEncryptedDataInputTag(final String encryptedDataInputTag);

  /**
   * {@inheritDoc}
   *
   * @see org.apache.tapestry.html.BasePage#getPageAccessRights()
   */
  @Override
  public AccessRightList getPageAccessRights() {
    return new AccessRightList(AccessRight.RegisteredUser);
  }

  /**
   * Activation event handler.
   *
   * @param cycle the request cycle
   * @param user the current user
   * @param amount the credit amount
   */
  public void activate(IRequestCycle cycle, User user, double amount) {
    setUser(user);
    // The amount is stored as the raw double in currency units, with no conversion to cents.
    setAmount(amount);

    final HttpServletRequest r = getRequest();
    final String returnRedirectURL = r.getScheme() + "://" + r.getServerName() + ":"
        + r.getServerPort() + "/app?service=external/ExtnBarclaycard";
    // The order must exist before the encrypted tag is requested, because the tag is built from
    // the order ID returned here.
    final String orderId = this.getBarclaycardPlugin().createNewOrder(user.getUserName(), amount,
        returnRedirectURL);

    final String encryptedDataInputTag = this.getBarclaycardPlugin().getEncryptedDataInputTag(orderId,
        amount);
    // With a blank tag there is no form to post. The user goes back to the ExtnBarclaycard page
    // with the configured error message instead of seeing this page.
    if (StringUtils.isBlank(encryptedDataInputTag)) {
      addErrorMessage(GatewayConfig.getInstance().getUserErrorMessage());
      throw new PageRedirectException("ExtnBarclaycard");
    }

    // The page renders only when sanitizing leaves the tag exactly equal to the original. Any
    // change takes the error path below.
    final String sanitizedTag = GatewayConfig.sanitizeHtmlContent(encryptedDataInputTag);
    if (encryptedDataInputTag.equals(sanitizedTag)) {
      // the tag is unchanged by sanitizing, so it is safe to render on the page
      setEncryptedDataInputTag(sanitizedTag);

      logger.debug("Associated return redirect URL {} with order {} for user {}", returnRedirectURL,
          orderId, user.getUserName());
      // Activation comes last, after the properties the template reads have been set.
      cycle.activate(this);
    } else {
      // something wrong or unsafe in the html
      logger.error(
          "Problematic or unsafe HTML detected in encrypted data input tag. Original: {} | Sanitized: {}",
          encryptedDataInputTag, sanitizedTag);

      addErrorMessage(GatewayConfig.getInstance().getUserErrorMessage());
      throw new PageRedirectException("ExtnBarclaycard");
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see PageRenderListener#pageBeginRender(PageEvent)
   */
  @Override
  public void pageBeginRender(PageEvent event) {
    // The user is null when activate has not run for this page, so there is no form to show and
    // the user is sent to the ExtnBarclaycard page.
    if (getUser() == null) {
      throw new PageRedirectException("ExtnBarclaycard");
    }
  }

  /**
   * @return the Barclaycard payment page URL.
   */
  public String getPaymentPageURL() {
    return GatewayConfig.getInstance().getString("barclaycard.epdq-payment-page-url");
  }

  /**
   * Gets the public facing return URL for this external payment gateway.
   * 
   * @return the text URL of the return URL.
   */
  public String getReturnURL() {
    final RequestContext rc = getRequestCycle().getRequestContext();
    String securityToken = GatewayConfig.getInstance().getString("barclaycard.security-token");
    // The configured token is the last path segment, for example
    // ".../rpc/gateway/barclaycard/<token>". This URL comes from the Tapestry request context, not
    // from the servlet request.
    return rc.getScheme() + "://" + rc.getServerName() + ":" + rc.getServerPort()
        + "/rpc/gateway/barclaycard/" + securityToken;
  }

  /**
   * @return the name of the merchant. The name is obtained from
   *         {@linkplain GatewayConfig#getString(String) barclaycard.merchant-name}
   *         property.
   */
  public String getMerchantName() {
    return GatewayConfig.getInstance().getString("barclaycard.merchant-name");
  }

  /**
   * @return the Barclaycard plug-in.
   */
  private BarclaycardPlugin getBarclaycardPlugin() {
    final BarclaycardPlugin plugin = (BarclaycardPlugin) PluginManager.getInstance()
        .getPluginByClass(BarclaycardPlugin.class);
    return plugin;
  }
}
