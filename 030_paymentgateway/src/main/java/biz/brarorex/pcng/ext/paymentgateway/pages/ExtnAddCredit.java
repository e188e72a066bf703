package biz.brarorex.pcng.ext.paymentgateway.pages;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.paymentgateway.ExternalCreditSourcePlugin;
import biz.brarorex.pcng.ext.paymentgateway.ExternalCreditSourceProvider;
import biz.brarorex.pcng.ext.paymentgateway.GatewayConfig;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.ext.paymentgateway.MyStudentAccountProvider;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * External add credit page.
 * 
 * Adds credit from an external program
 *
 */
public abstract class ExtnAddCredit extends BasePaperCutPage implements PageRenderListener {

  /** Logger. */
  private static final Logger logger = LoggerFactory.getLogger(ExtnAddCredit.class);

  /** The config prefix used for configuration of this page. */
  private static final String CONFIG_PREFIX = "external-credit-source.";

  /** The config name for allowed amounts. */
  private static final String CONFIG_ALLOWED_AMOUNTS = CONFIG_PREFIX + "allowed-amounts";

  /** The config name for the class of the external credit provider interface to instantiate. */
  private static final String CONFIG_SOURCE = CONFIG_PREFIX + "source";

  /**
   * Selection amount (in decimal currency dollars).
   * 
   * @return the amount
   */
  public abstract Double getAmount();

  /**
   * @param amount the amount to be added in currency decimal dollars.
   */
  public abstract void setAmount(Double amount);

  /**
   * @return the current user.
   */
  public abstract User getUser();

  /**
   * Sets the PaperCut user.
   * 
   * @param user the PaperCut user.
   */
  public abstract void setUser(final User user);

  /**
   * @return the {@linkplain UserManager}.
   */
  public abstract UserManager getUserManager();

  /**
   * @return the account manager.
   */
  public abstract AccountManager getAccountManager();

  /**
   * @return the credit source manager.
   */
  public abstract CreditSourceManager getCreditSourceManager();

  /**
   * @return the {@linkplain ApplicationLogManager}.
   */
  public abstract ApplicationLogManager getApplicationLogManager();

  /**
   * @return the licence manager.
   */
  public abstract LicenseManager getLicenseManager();

  /**
   * {@inheritDoc}
   * 
   * @see org.apache.tapestry.html.BasePage#getPageTitle()
   */
  @Override
  public String getPageTitle() {
    String title = getPlugin().getPageTitle();
    return title == null ? super.getPageTitle() : title;
  }

  /**
   * @return the user's balance
   */
  public double getUserBalance() {
    // refetch user
    final User user = getUserManager().getUserById(getUser().getId());
    // The balance comes from the user just reloaded by ID, not from the instance held in the page
    // property.
    return GatewayUtils.getUserBalance(getAccountManager(), user);
  }

  /**
   * {@inheritDoc}
   * 
   * @see PageRenderListener#pageBeginRender(PageEvent)
   */

  public void pageBeginRender(final PageEvent event) {
    // The user is resolved from the visit's user name the first time the page renders. An unknown
    // name leaves the property null.
    if (getUser() == null) {
      final String userName = ((Visit) getVisit()).getUserName();
      final User u = getUserManager().getUser(userName);
      setUser(u);
    }

    // The warnings are added only on the render pass, not while a form submission is rewinding.
    if (!event.getRequestCycle().isRewinding()) {
      // getExternalCreditProvider builds a new provider on every call. This check, the licence
      // check, and the heading and label getters each create their own instance.
      if (getExternalCreditProvider() == null) {
        addWarningMessage(
            "This module has not been configured. Please ensure 'external-credit-source' is correctly set in ext-payment-gateway-external-credit-source.properties");
      }
      if (!isLicensed()) {
        // Add the warning message to the page
        addWarningMessage(GatewayUtils.getNotLicensedUserMessage());
      }
    }
  }

  /**
   * Gets the {@linkplain ExternalCreditSourcePlugin}.
   * 
   * @return the {@linkplain ExternalCreditSourcePlugin}
   */
  private ExternalCreditSourcePlugin getPlugin() {
    return PluginManager.getInstance()
        .getPluginByClass(ExternalCreditSourcePlugin.class);
  }

  /**
   * {@inheritDoc}
   *
   * @see org.apache.tapestry.html.BasePage#getNoAccessMsg()
   */
  public String getNoAccessMsg() {
    return GatewayConfig.getInstance().getNoAccessMessage();
  }

  /**
   * Gets the page heading from the config, or uses a default if missing.
   * 
   * @return the page heading
   */
  public String getHeading() {
    final ExternalCreditSourceProvider creditProvider = getExternalCreditProvider();
    if (creditProvider == null || StringUtils.isBlank(creditProvider.getSourceName())) {
      return "Add Credit to Account";
    }
    return "Add Credit from " + creditProvider.getSourceName();
  }

  /**
   * Get the text prompt for the available credit balance from the config file.
   * 
   * @return the text prompt for the available credit balance
   */
  public String getAvailableCreditLabel() {
    ExternalCreditSourceProvider creditProvider = getExternalCreditProvider();
    if (creditProvider == null || StringUtils.isBlank(creditProvider.getSourceName())) {
      return "Available Credit";
    }
    return "Available Credit in " + creditProvider.getSourceName();
  }

  /**
   * Created this method to obscure multiple queries in velocity page.
   * 
   * @return <code>true</code> if the user can use this page, <code>false</code> otherwise.
   */
  public boolean userCanUse() {
    return getPlugin().userHasAccess(getPaperCutVisit().getUserName());
  }

  /**
   * Obtain the current balance of available funds from the configured provider.
   * 
   * @return the user's available funds
   */
  public Double getAvailableCredit() {
    // Null means either that no provider is configured or that the provider threw. The exception
    // is logged, but callers still cannot tell the two cases apart from the return value.
    ExternalCreditSourceProvider creditProvider = getExternalCreditProvider();
    if (creditProvider == null) {
      return null;
    }
    Double avaliableCredit = null;
    try {
      avaliableCredit = creditProvider.availableCredit(getUser().getUserName(), getUser().getFullName(),
          getUser().getCardNumber());
    } catch (Exception e) {
      logger.error("Unable to query available credit from the external credit source.", e);
      avaliableCredit = null;
    }
    return avaliableCredit;
  }

  /**
   * Performs the external credit source transaction.
   * 
   * @param cycle the request cycle.
   */
  public void doTransaction(final IRequestCycle cycle) {
    // Validation errors are reported first and end the submission before the permission and amount
    // checks.
    final ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
    if (delegate.getHasErrors()) {
      addErrorMessage(delegate.getFirstError().toString());
      return;
    }

    // Permission is checked on the submission itself, using the plugin and the visit's user name.
    if (!userCanUse()) {
      addErrorMessage("You do not have permission to access this feature.");
      return;
    }

    if (getAmount() == null) {
      addErrorMessage("Please select an amount to add to your account.");
      return;
    }

    // The amount is unboxed only after the null check above. Zero and negative amounts are
    // rejected.
    final double amount = getAmount();
    if (amount <= 0.0) {
      addErrorMessage("The amount must be greater than zero.");
      return;
    }

    final String formattedAmount = formatBalance(amount);

    // Without a provider the submission ends here with no message of its own, and the configured
    // user error message at the end is skipped as well.
    ExternalCreditSourceProvider creditProvider = getExternalCreditProvider();
    if (creditProvider == null) {
      return;
    }

    boolean success = false;
    try {
      ExternalCreditSourceProvider.RequestResponse response = null;
      // Credit is withdrawn from the external source first. PaperCut credit is added only in the
      // branch where the response reports success.
      response = creditProvider.withdrawCredit(getUser().getUserName(), getUser().getFullName(),
          getUser().getCardNumber(), amount, "");

      if (response.isSuccess()) {
        // Add funds to users account
        String transactionComment = "Funds added from " + creditProvider.getSourceName();
        // The provider's message is appended only when it is non-empty, for example "Funds added
        // from X External Data: ref123".
        if (!StringUtils.isEmpty(response.getMessage())) {
          transactionComment += " External Data: " + response.getMessage();
        }
        GatewayUtils.addCreditToUser(getAccountManager(), getCreditSourceManager(), getUser(), amount,
            transactionComment);
        addStatusMessage(formatBalance(amount) + " was successfully added to your account.");

        // Redirect back to the User Summary page
        cycle.activate("UserSummary");

        // This is set only after the credit is added and the redirect is made. An exception in
        // either step leaves it false and goes to the catch below.
        success = true;

      } else {
        addErrorMessage("Unable to perform transaction: " + response.getMessage());
        getApplicationLogManager().logInfo(getClass(), "ExtnAddCredit.failed-transaction",
            new String[] { formattedAmount, getUser().getUserName(), response.getMessage() });
      }

    } catch (Exception e) {
      logger.error("Unable to perform add credit transaction on user: {}", getUser().getUserName(), e);
      addErrorMessage("Failed to add " + formattedAmount + " to your account: " + e.getMessage());
      getApplicationLogManager().logInfo(getClass(), "ExtnAddCredit.failed-transaction",
          new String[] { formattedAmount, getUser().getUserName(), e.getMessage() });
    }

    // Every unsuccessful path that gets here also adds the configured user error message, when one
    // is set, after its own specific error.
    if (!success) {
      final GatewayConfig conf = GatewayConfig.getInstance();

      if (StringUtils.isNotBlank(conf.getUserErrorMessage())) {
        this.addErrorMessage(conf.getUserErrorMessage());
      }
    }
  }

  /**
   * Checks whether the plugin is licensed for the configured external credit provider.
   * 
   * @return <code>true</code> if licensed, <code>false</code> otherwise.
   */
  private boolean isLicensed() {
    return getPlugin().isLicensed(getExternalCreditProvider());
  }

  /**
   * Get the configured external credit provider object implementation (from config property
   * 'external-credit-source.source') or null otherwise if not defined.
   * 
   * @return the external credit provider object
   */
  public ExternalCreditSourceProvider getExternalCreditProvider() {
    ExternalCreditSourceProvider ret = null;

    String src = GatewayConfig.getInstance().getString(CONFIG_SOURCE);
    if (StringUtils.isBlank(src)) {
      logger.error("'" + CONFIG_SOURCE + "' is not defined in the gateway config file.");
      return null;
    }

    // "MY_STUDENT_ACCOUNT" selects the built-in provider. Any other value is treated as a fully
    // qualified class name, which needs a public no-argument constructor and must implement
    // ExternalCreditSourceProvider. A load, construction or cast failure is logged and returns
    // null.
    if ("MY_STUDENT_ACCOUNT".equals(src)) {
      ret = new MyStudentAccountProvider();

    } else {
      // Generate an instance of the external credit source provider interface
      // from the config property
      try {
        ret = (ExternalCreditSourceProvider) Class.forName(src).newInstance();

      } catch (Exception e) {
        logger.error("Unable to load extenal credit provider class: {}", src, e);
      }
    }

    if (ret != null) {
      // Pass all the gateway's configured properties to the provider
      final GatewayConfig conf = GatewayConfig.getInstance();
      // Every gateway property is passed to the provider, not only the ones under the
      // external-credit-source prefix.
      ret.setConfig(conf.getAllProperties());
    }

    return ret;
  }

  /**
   * Defines the selectable amount that client can select for add credit.
   * 
   * This model is retrieved from the {@value #CONFIG_ALLOWED_AMOUNTS} config property.
   * 
   * @return the model
   */
  public IPropertySelectionModel getAllowedAmountsModel() {
    // The amounts come from the external-credit-source.allowed-amounts property, parsed by
    // GatewayUtils.
    return GatewayUtils.createAllowedAmountsModel(CONFIG_ALLOWED_AMOUNTS, this);
  }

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
   * @return the {@link GatewayConfig} singleton.
   */
  private static GatewayConfig getGatewayConfig() {
    return GatewayConfig.getInstance();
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
}
