package biz.brarorex.pcng.ext.paymentgateway.pages;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.paymentgateway.BarclaycardEPDQPlugin;
import biz.brarorex.pcng.ext.paymentgateway.GatewayConfig;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;

import jakarta.servlet.http.HttpServletRequest;

import java.text.DecimalFormat;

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
 * <p>
 * When the {@linkplain BarclaycardEPDQPlugin Barclaycard credit source} redirects the user to the
 * Barclaycard ePDQ payment page, Users will pass through this interim redirect page.
 * </p>
 * <p>
 * <strong>This page and its template should never be altered by the admin.</strong> This page is
 * responsible for creating the order and populating the payment form with the encrypted payment
 * data that will be posted to the ePDQ payment provider.
 * </p>
 *
 */
public abstract class BarclaycardEPDQRedirect extends BasePaperCutPage implements PageRenderListener, IExternalPage {

  /**
   * Logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(BarclaycardEPDQRedirect.class);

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
   * Sets the transactions amount in <em>cents</em>.
   * 
   * @param amount the transactions amount in <em>cents</em>
   */
  public abstract void setAmount(final String amount);

  /**
   * Sets the encrypted data input tag.
   * 
   * @param encryptedDataInputTag the encrypted data input tag.
   */
  public abstract void setEncryptedDataInputTag(final String encryptedDataInputTag);

  /**
   * Sets the order ID.
   *
   * @param orderId the order ID.
   */
  public abstract void setOrderId(final String orderId);

  /**
   * {@inheritDoc}
   *
   * @see org.apache.tapestry.html.BasePage#getPageAccessRights()
   */
  @Override
  public AccessRightList getPageAccessRights() {
    // The page is limited to the RegisteredUser access right.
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

    // Pattern "0" prints no decimal places, so the amount goes out as whole cents, rounded by
    // DecimalFormat's default half-even mode; for example, 12.50 becomes "1250".
    final DecimalFormat fmt = new DecimalFormat("0");
    final String amountStr = fmt.format(amount * 100D);
    setAmount(amountStr);

    final HttpServletRequest r = getRequest();
    final String returnRedirectURL = r.getScheme() + "://" + r.getServerName() + ":"
        + r.getServerPort() + "/app?service=external/ExtnBarclaycardEPDQ";
    // The order must exist before the encrypted tag is requested, because the tag is built from
    // the order ID returned here.
    final String orderId = this.getBarclaycardEPDQPlugin().createNewOrder(user.getUserName(),
        amount, returnRedirectURL);
    setOrderId(orderId);

    final String encryptedDataInputTag = this.getBarclaycardEPDQPlugin()
        .getEncryptedDataInputTag(orderId, amount);
    // With a blank tag there is no form to post. The user goes back to the ExtnBarclaycardEPDQ
    // page with the configured error message instead of seeing this page.
    if (StringUtils.isBlank(encryptedDataInputTag)) {
      addErrorMessage(GatewayConfig.getInstance().getUserErrorMessage());
      throw new PageRedirectException("ExtnBarclaycardEPDQ");
    }

    // The page renders only when sanitizing leaves the tag exactly equal to the original. Any
    // change, however small, takes the error path below.
    final String sanitizedTag = GatewayConfig.sanitizeHtmlContent(encryptedDataInputTag);
    if (encryptedDataInputTag.equals(sanitizedTag)) {
      // the tag is unchanged by sanitizing, so it is safe to render on the page
      setEncryptedDataInputTag(sanitizedTag);

      logger.debug("Associated return redirect URL {} with order {} for user {}", returnRedirectURL,
          orderId, user.getUserName());
      // Activation comes last, after every property the template reads has been set.
      cycle.activate(this);
    } else {
      // something wrong or unsafe in the html
      logger.error(
          "Problematic or unsafe HTML detected in encrypted data input tag. Original: {} | Sanitized: {}",
          encryptedDataInputTag, sanitizedTag);

      addErrorMessage(GatewayConfig.getInstance().getUserErrorMessage());
      throw new PageRedirectException("ExtnBarclaycardEPDQ");
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see PageRenderListener#pageBeginRender(PageEvent)
   */
  @Override
  public void pageBeginRender(PageEvent event) {
    // The user is null when activate has not run for this page. With no order or form to show, the
    // user is sent to the ExtnBarclaycardEPDQ page.
    if (getUser() == null) {
      throw new PageRedirectException("ExtnBarclaycardEPDQ");
    }
  }

  /**
   * @return the ePDQ payment page URL.
   */
  public String getPaymentPageURL() {
    return GatewayConfig.getInstance().getString("barclaycard-epdq.epdq-payment-page-url");
  }

  /**
   * <p>
   * Gets the public facing return URL for this external payment gateway.
   * </p>
   * <p>
   * The return URL ends with the configured <code>securityToken</code>.
   * </p>
   *
   * @return the text URL of the return URL.
   */
  public String getReturnURL() {
    final RequestContext rc = getRequestCycle().getRequestContext();
    // The configured token is the last path segment, for example
    // ".../rpc/gateway/barclaycardepdq/<token>". Unlike the redirect URL in activate, this URL is
    // built from the Tapestry request context.
    String securityToken = GatewayConfig.getInstance().getString("barclaycard-epdq.security-token");
    return rc.getScheme() + "://" + rc.getServerName() + ":" + rc.getServerPort()
        + "/rpc/gateway/barclaycardepdq/" + securityToken;
  }

  /**
   * @return the name of the merchant. The name is obtained from
   *         {@linkplain GatewayConfig#getString(String)
   *         barclaycard-epdq.merchant-name} property.
   */
  public String getMerchantName() {
    return GatewayConfig.getInstance().getString("barclaycard-epdq.merchant-name");
  }

  /**
   * @return the ePDQ {@literal PSPID}.
   */
  public String getPspId() {
    return GatewayConfig.getInstance().getString("barclaycard-epdq.client-id");
  }

  /**
   * @return the ePDQ {@literal LANGUAGE}.
   */
  public String getLanguage() {
    return GatewayConfig.getInstance().getString("barclaycard-epdq.language");
  }

  /**
   * @return the ePDQ {@literal CURRENCY}.
   */
  public String getCurrency() {
    return GatewayConfig.getInstance().getString("barclaycard-epdq.currency-code");
  }

  /**
   * @return the Barclaycard ePDQ plug-in.
   */
  private BarclaycardEPDQPlugin getBarclaycardEPDQPlugin() {
    // The plugin is looked up from the PluginManager on every call instead of being kept in a
    // field. The cast relies on getPluginByClass returning an instance of the class it is asked
    // for.
    final BarclaycardEPDQPlugin plugin = (BarclaycardEPDQPlugin) PluginManager.getInstance()
        .getPluginByClass(BarclaycardEPDQPlugin.class);
    return plugin;
  }
}
