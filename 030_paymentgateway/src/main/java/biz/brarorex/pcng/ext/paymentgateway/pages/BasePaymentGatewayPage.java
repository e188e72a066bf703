package biz.brarorex.pcng.ext.paymentgateway.pages;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.paymentgateway.BasePaymentGatewayPlugin;
import biz.brarorex.pcng.ext.paymentgateway.GatewayConfig;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;

import io.atlassian.util.adapter.jakarta.JakartaAdapters;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import javax.annotation.CheckForNull;

import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.request.RequestContext;

/**
 * Common base for gateway pages, holding the user, the amount selection, the services and
 * config-driven text. Subclasses supply the abstract properties and the plugin through getPlugin.
 */
public abstract class BasePaymentGatewayPage extends BasePaperCutPage {

  /**
   * Gets the PaperCut user account, if any, associated with the current session.
   * 
   * @return the PaperCut user account, if any, associated with the current session.
   */
  public abstract User getUser();

  /**
   * Set the PaperCut user account associated with current session.
   *
   * @param user the PaperCut user account.
   */
  public abstract void setUser(final User user);

  /**
   * <p>
   * User-selected amount to add to their account.
   * </p>
   * <p>
   * This is populated from the {@link IPropertySelectionModel} provided by
   * {@link #getAmountsModel()}.
   * </p>
   * 
   * @return the user-selected amount to add to their account, or {@code null} if none is selected.
   */
  @CheckForNull
  public abstract Double getAmount();

  /**
   * Sets the value for {@link #getAmount()}.
   * 
   * @param amount the value for {@link #getAmount()}.
   */
  public abstract void setAmount(final Double amount);

  /**
   * Defines the selectable amount that client can select for add credit.
   * 
   * @return the model for the client-selectable credit amounts.
   */
  public abstract IPropertySelectionModel getAmountsModel();

  /**
   * Sets the value for {@link #getAmountsModel()}.
   * 
   * @param amountsModel the value for {@link #getAmountsModel()}.
   */
  public abstract void setAmountsModel(final IPropertySelectionModel amountsModel);

  /**
   * @return the {@linkplain UserManager} service.
   */
  public abstract UserManager getUserManager();

  /**
   * @return the {@linkplain AccountManager} service.
   */
  public abstract AccountManager getAccountManager();

  /**
   * @return the associated plugin for the implementing payment gateway, typically autowired.
   */
  public abstract BasePaymentGatewayPlugin getPlugin();

  /**
   * Checks if the current user is allowed to access the payment gateway resource.
   * 
   * @return {@code true} if the current user is allowed to access the payment gateway, {@code false}
   *         otherwise.
   */
  public boolean isAccessibleByUser() {
    // The plugin decides access from the visit's user name, so the result does not depend on the
    // user property having been set.
    return getPlugin().isAccessibleByUser(getPaperCutVisit().getUserName());
  }

  /**
   * Gets the required access right for the web-page.
   * 
   * This is overriden to restrict access to this page.
   *
   * @return the page access rights
   */
  @Override
  public AccessRightList getPageAccessRights() {
    return new AccessRightList(AccessRight.RegisteredUser);
  }

  /**
   * {@inheritDoc}
   * 
   * <p>
   * Retrieves the <i>no access</i> message from the configuration file.
   * </p>
   * 
   * @see GatewayConfig#getNoAccessMessage()
   */
  public String getNoAccessMsg() {
    return getGatewayConfig().getNoAccessMessage();
  }
  
  @Override
  public String getPageTitle() {
    // The plugin's title is used when present. Only null falls back to the default title, so an
    // empty string is returned as it is.
    String title = getPlugin().getPageTitle();
    return title == null ? super.getPageTitle() : title;
  }

  /**
   * Gets the page heading from the config.
   * 
   * @return the page heading
   */
  public String getHeading() {
    return getPlugin().getPageHeading();
  }

  /**
   * Gets an arbitrary message to be displayed on the page.
   * 
   * @return the message
   */
  public String getPageMessage() {
    return getGatewayConfig().getPageMessage();
  }

  /**
   * Indicates whether this page will have a message to display.
   * 
   * @return the page-message-available
   */
  public boolean getPageMessageAvailable() {
    return getGatewayConfig().getPageMessageAvailable();
  }

  /**
   * <p>
   * Configures the allowed amounts selection model by reading a comma separated list of numbers
   * from a configuration property.
   * </p>
   * <p>
   * The label- and value- column return the same value.
   * </p>
   * 
   * @return the amounts selection list.
   */
  protected IPropertySelectionModel createAmountsModel() {
    // The property name is the plugin's config prefix followed by "allowed-amounts". For example,
    // the prefix "barclaycard." gives "barclaycard.allowed-amounts", so the prefix must include
    // its own trailing separator.
    return GatewayUtils.createAllowedAmountsModel(getPlugin().getConfigPrefix() + "allowed-amounts", this);
  }

  /**
   * @return the {@link GatewayConfig} singleton.
   */
  protected GatewayConfig getGatewayConfig() {
    return GatewayConfig.getInstance();
  }

  /**
   * {@inheritDoc}
   * 
   * @see org.apache.tapestry.html.BasePage#getRequest()
   */
  @Override
  @CheckForNull
  protected HttpServletRequest getRequest() {
    // This returns null when there is no request context or the context has no request, and
    // callers must handle that.
    final RequestContext rc = getRequestCycle().getRequestContext();
    // The request held by the context is adapted by JakartaAdapters so it can be used through the
    // jakarta.servlet API.
    return rc == null || rc.getRequest() == null ? null
        : JakartaAdapters.asJakarta(rc.getRequest());
  }

  /**
   * Gets the servlet response of the current request cycle.
   * 
   * @return the servlet response, or {@code null} if none is available.
   */
  @CheckForNull
  protected HttpServletResponse getResponse() {
    // The null rules are the same as in getRequest: no context or no response gives null.
    final RequestContext rc = getRequestCycle().getRequestContext();
    return rc == null || rc.getResponse() == null ? null
        : JakartaAdapters.asJakarta(rc.getResponse());
  }
}
