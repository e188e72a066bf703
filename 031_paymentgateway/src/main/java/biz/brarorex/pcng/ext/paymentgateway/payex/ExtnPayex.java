package biz.brarorex.pcng.ext.paymentgateway.payex;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.paymentgateway.GatewayConfig;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationDelegate;

/**
 * PayEx buy-balance-to-account form.
 * 
 * This page can be used by users to buy credit using their PayEx account.
 */
public abstract class ExtnPayex extends BasePaperCutPage implements PageRenderListener {

  protected static final Log logger = LogFactory.getLog(ExtnPayex.class);

  public abstract User getUser();
  public abstract void setUser(User user);

  public abstract Double getPayexBalance();
  public abstract void setPayexBalance(Double payexBalance);

  public abstract Double getAmount();
  public abstract void setAmount(Double amount);

  @Nullable
  public abstract IPropertySelectionModel getAmountsModel();
  public abstract void setAmountsModel(IPropertySelectionModel value);

  public abstract AccountManager getAccountManager();

  public abstract CreditSourceManager getCreditSourceManager();

  public abstract UserManager getUserManager();

  public AccessRightList getPageAccessRights() {
    return new AccessRightList(AccessRight.RegisteredUser);
  }

  @Override
  public String getPageTitle() {
    final String title = getPayexPlugin().getManualTransferPageTitle();
    // A null title from the plugin falls back to the standard page title.
    return title == null ? super.getPageTitle() : title;
  }

  public String getHeading() {
    return getPayexPlugin().getManualTransferPageHeading();
  }

  /**
   * @return the user's current balance from PaperCut
   */
  public double getUserBalance() {
    // Re-reads the user by ID so the balance is current rather than taken from the copy set at
    // render time.
    final User user = getUserManager().getUserById(getUser().getId());
    return GatewayUtils.getUserBalance(getAccountManager(), user);
  }

  /**
   * Called at end of update pipeline just before page rendered.
   */
  public void pageBeginRender(PageEvent event) {
    // The user is reloaded from the visit's user name on every render, so the page always reflects
    // the logged-in user.
    setUser(getUserManager().getUser(getPaperCutVisit().getUserName()));

    // The amounts model is built once from the allowed-amounts config and kept for later renders
    // of this page instance.
    if (getAmountsModel() == null) {
      setAmountsModel(GatewayUtils.createAllowedAmountsModel("payex.manual-transfer.allowed-amounts", this));
    }

    // Warnings and the PayEx balance call happen only on a real render, not while the form is
    // rewinding, so a submit does not query PayEx twice.
    if (!getRequestCycle().isRewinding()) {
      if (!getPayexPlugin().isLicensed()) {
        addWarningMessage(GatewayUtils.getNotLicensedUserMessage());
      }

      final String configError = getPayexPlugin().getIsConfigured();
      if (configError != null) {
        addWarningMessage(configError);
        logger.error(configError);
      } else {
        // we are good to go - retrieve balance from PayEx as a sanity check that plugin settings are
        // correct

        // Note: if an error occurs here (eg incorrect settings) we won't able to display the balance 
        // but still allow the participant to attempt to do a transfer. This does mean that the 
        // actual error message may be a little unclear (eg don't know if amount not available
        // because of problem with plugin config or the balance actually being insufficient)
        
        final PayexResponse response = getPayexPlugin().getPayexClientBalance(getUser());
        // On failure the PayEx balance stays unset, but the transfer form is still offered.
        if (response.isErrorCodeOK()) {
          setPayexBalance(response.getBalanceMerchantCurrency());
        } else {
          // do not add error message if an error message is already shown
          if (getErrorMessages().size() == 0) { 
            addErrorMessage(getPayexPlugin().getManualTransferUserErrorMessage() + " (Error retrieving PayEx balance: " + 
                response.getDescription() + ")");
          }
        }
      }
    }

  }


  /**
   * Called when user clicks button to transfer money.
   */
  public void doTransaction(IRequestCycle cycle) {
    final ValidationDelegate delegate = (ValidationDelegate) getBeans().getBean("delegate");
    // Form validation errors are reported before permission or amount checks; only the first one
    // is shown.
    if (delegate.getHasErrors()) {
      addErrorMessage(delegate.getFirstError().toString());
      return;
    }

    if (!isAccessibleByUser()) {
      addErrorMessage("You do not have permission to access this feature.");
      return;
    }

    // A missing, zero or negative amount is rejected before PayEx is contacted.
    if (getAmount() == null || getAmount() <= 0) {
      addErrorMessage("Please select the amount to transfer to your account.");
      return;
    }

    final double amount = getAmount();
    boolean success = false;
    String errorSuffix = "";

    try {
      // PayEx is debited first, and credit is added only when PayEx reports success.
      final PayexResponse response = getPayexPlugin().performDebit(getUser(), amount);
      if (response.isErrorCodeOK()) {
        // successful!
        final String txnComment = getPayexPlugin().getManualTransferTransactionComment();
        GatewayUtils.addCreditToUser(getAccountManager(), getCreditSourceManager(), getUser(), amount, txnComment);
        addStatusMessage(formatBalance(amount) + " was successfully added to your account.");
        cycle.activate("UserSummary");
        success = true;
      } else {
        errorSuffix += " (Transaction declined by PayEx: " + response.getDescription() + ")"; 
      }
    } catch (Exception e) {
      // An exception anywhere in the try block is logged, and the user sees the generic error with
      // an empty suffix.
      logger.error("Unexpected error performing PayEx debit transaction for user: " + getUser().getUserName(), e);
    }

    if (!success) {
      addErrorMessage(getPayexPlugin().getManualTransferUserErrorMessage() + errorSuffix);
    }
  }

  /**
   * @return true if user can purchase credit via PayEx.
   */
  public boolean isAccessibleByUser() {
    return getPayexPlugin().isManualTransferAccessibleByUser(getPaperCutVisit().getUserName());
  }

  /**
   * @return no access message (telling them why they can't access this page).
   */
  public String getNoAccessMsg() {
    return GatewayConfig.getInstance().getNoAccessMessage();
  }

  /**
   * @return user name (and full name) to be displayed on the page.
   */
  public String getUserAndFullName() {
    final StringBuilder s = new StringBuilder();
    s.append(getUser().getUserName());
    if (StringUtils.isNotBlank(getUser().getFullName())) {
      s.append(" (");
      s.append(getUser().getFullName());
      s.append(")");
    }
    return s.toString();
  }
  
  public String getPayexBalanceLabel() {
    return getPayexPlugin().getBalanceDisplayLabel();
  }
  
  public String getPayexAvailableCreditLabel() {
    return getPayexPlugin().getBalanceDisplayAvailableCreditLabel();
  }
  
  /**
   * Displays the custom page message from the configuration file (property: "page-message")
   * @return String - page message for paymentgateways template page
   */
  public String getPageMessage() {
    return GatewayConfig.getInstance().getPageMessage();
  }
  
  /**
   * If there is a non-blank page message
   * @return boolean - is there an available page message
   */
  public boolean getPageMessageAvailable() {
    return GatewayConfig.getInstance().getPageMessageAvailable();
  }

  private static PayexPlugin getPayexPlugin() {
    return PluginManager.getInstance().getPluginByClass(PayexPlugin.class);
  }

}
