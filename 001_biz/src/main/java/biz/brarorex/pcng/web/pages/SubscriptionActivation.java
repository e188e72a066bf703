/*
 * Shows a subscription's entitlements so the user can confirm activation with an activation code.
 * The subscription, activation code and subscription-mode flag live in the HTTP session;
 * displayEntitlementsForActivation stores the subscription there and activates the page, and each
 * render and updateContacts read all three back. pageBeginRender also loads the license if absent,
 * redirects to Registration when no code is set, and builds the two table models from the
 * subscription. finalise handles the submit: ACTIVATE_KEY activates and syncs entitlements through
 * SubscriptionsService and reports success or failure to the Registration page; any other tag
 * cancels.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.subscriptions.ActivationFailureException;
import biz.brarorex.pcng.domain.subscriptions.ActivationResponse;
import biz.brarorex.pcng.domain.subscriptions.Entitlement;
import biz.brarorex.pcng.domain.subscriptions.EntitlementSyncException;
import biz.brarorex.pcng.domain.subscriptions.EntitlementView;
import biz.brarorex.pcng.domain.subscriptions.Subscription;
import biz.brarorex.pcng.domain.util.SubscriptionUtils;
import biz.brarorex.pcng.ext.device.ExtDeviceManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsService;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;
import biz.brarorex.pcng.web.components.ManualLink;
import biz.brarorex.pcng.web.util.WebUtils;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SubscriptionActivation extends BasePaperCutPage
    implements PageRenderListener {

  public static final String PAGE_NAME = "SubscriptionActivation";
  private static final Logger logger = LoggerFactory.getLogger(SubscriptionActivation.class);

  // Constants relevant to the subscription model
  private static final String MODULE_ENTITLEMENT_TYPE = "ModuleEntitlement";
  private static final String LABEL_PREFIX = "label-";

  // Extra entitlements shown on the activation page.
  private static final List<String> EXTRAS_TO_DISPLAY =
      List.of(
          Entitlement.EXTRA_FAX_CONNECTOR.id(),
          Entitlement.EXTRA_EPIC_PRINT_CONNECTOR.id(),
          Entitlement.EXTRA_JOB_TICKETING_ROOMS.id(),
          Entitlement.EXTRA_JOB_TICKETING_MINI_ROOMS.id(),
          Entitlement.EXTRA_JOB_TICKETING_FABLABS.id(),
          Entitlement.EXTRA_GROWS_TREES_PLANTED.id(),
          Entitlement.EXTRA_CLOUD_DOC_PROC.id());

  /**
   * Set from the session on each render; most getters below dereference it and need a subscription
   * to be present.
   */
  private Subscription subscription;
  private IBasicTableModel tableModelDevicesFromSubscription;
  private IBasicTableModel tableModelSubscriptionActivation;

  public abstract SubscriptionsService getSubscriptionsService();

  @Override
  public abstract SubscriptionsStateManager getSubscriptionsStateManager();

  public abstract LicenseManager getLicenseManager();

  public abstract ExtDeviceManager getExtDeviceManager();

  @Nullable
  public abstract LicenseManager.License getLicense();

  public abstract void setLicense(LicenseManager.License license);

  public abstract Boolean getSubscriptionMode();

  public abstract void setSubscriptionMode(Boolean subscriptionMode);

  public abstract String getActivationCode();

  public abstract void setActivationCode(String activationCode);

  public abstract String getSubmitTag();

  /**
   * With no entitlements nothing is stored and the page is not activated, so the caller's current
   * response page stays.
   */
  public void displayEntitlementsForActivation(Subscription subscription) {
    if (subscription.getEntitlements().isEmpty()) {
      logger.debug("Unable to get any subscription entitlement information or blank activation code");
    } else {
      this.subscription = subscription;
      // Kept in the user's session, as the pooled page's field does not carry to a later request.
      getRequestCycle().getRequestContext().getSession().setAttribute("activation-subscription", subscription);
      // Makes this page the response for the current request cycle.
      getRequestCycle().activate(this);
    }
  }

  @Override
  public void pageBeginRender(final PageEvent pageEvent) {
    // If it has not been retrieved at this point then retrieve it
    if (getLicense() == null) {
      // Loaded once and kept in the page property for later getters such as getPaymentGateways.
      setLicense(getLicenseManager().getLicence());
    }

    // Replaces the subscription field with the session's copy.
    readSessionValues(pageEvent.getRequestCycle());

    // We've found ourselves on the subscription activation page without at least an activation
    // code - redirect back to the registration page
    if (StringUtils.isBlank(getActivationCode())) {
      logger.debug("No activation code submitted. Redirect back to registration page");
      try {
        // The redirect does not end the method; the table models below are still built when a
        // subscription is present.
        pageEvent.getRequestCycle().getRequestContext().redirect("/app?service=page/Registration");
      } catch (IOException e) {
        logger.error("Could not redirect the user back to the registration page");
      }
    }

    // The table models are only rebuilt when the session holds a subscription; isShowDeviceTable
    // needs the device model to have been built.
    if (this.subscription != null) {
      tableModelDevicesFromSubscription =
          new SubscriptionDeviceTypeTableModel(
              subscription, getMessages(), getLocale(), getMessage("unlimited"));
      tableModelSubscriptionActivation =
          new SimpleSubscriptionsTableModel(
              subscription.getOrderId(), subscription.getExpiryDate(), subscription.getPartnerName());
    }
  }

  /** Read into this page the relevant values from the current session. */
  private void readSessionValues(final IRequestCycle cycle) {
    final HttpSession session = cycle.getRequestContext().getSession();
    // Each attribute reads as null when it is absent from the session.
    setSubscriptionMode((Boolean) session.getAttribute("is-subscription"));
    setActivationCode((String) session.getAttribute("activation-code"));
    subscription = (Subscription) session.getAttribute("activation-subscription");
  }

  public List<ApplicationModuleEnum> getModules() {
    return SubscriptionUtils.getModules(subscription);
  }

  public IBasicTableModel getTableModelDevicesFromSubscription() {
    return tableModelDevicesFromSubscription;
  }

  public IBasicTableModel getTableModelSubscriptionActivation() {
    return tableModelSubscriptionActivation;
  }

  public boolean isShowDeviceTable() {
    return tableModelDevicesFromSubscription.getRowCount() > 0;
  }

  /**
   * Keys of entitlements whose id is a pack entitlement, in the subscription's own order.
   */
  public List<String> getPackIds() {
    return subscription.getEntitlements().stream()
        .filter(e -> e.getId().isPackEntitlement())
        .map(EntitlementView::getKey)
        .collect(Collectors.toList());
  }

  /**
   * Matches by the constant name passed in and returns the localized not-applicable text when no
   * entitlement matches.
   */
  private String getEntitlementValue(final String id) {
    final EntitlementView ev =
        subscription.getEntitlements().stream()
            .filter(e -> e.getId() == Entitlement.valueOf(id))
            .findFirst()
            .orElse(null);

    return ev == null ? getMessage("not-applicable") : ev.getValue();
  }

  public void finalise(final IRequestCycle cycle) {
    // Any other submit tag, including null, is treated as a cancel.
    if ("ACTIVATE_KEY".equals(getSubmitTag())) {
      try {
        final var response = activateSubscriptions();
        ((Registration) cycle.getPage("Registration"))
            .onSuccessfulSubscriptionActivation(cycle, response);

      } catch (final EntitlementSyncException e) {
        logger.debug("Sync failed after activation.", e);
        final var errorMessage = formatJSSafe("entitlements-sync-failure", e.getMessage());
        ((Registration) cycle.getPage("Registration")).failActivation(cycle, errorMessage);

      } catch (final ActivationFailureException e) {
        logger.debug("Activation failed.", e);
        ((Registration) cycle.getPage("Registration"))
            .failActivation(cycle, getMessage("generic-activation-failure"));
      }
    } else {
      logger.debug("User cancelled activation code submission process");
      ((Registration) cycle.getPage("Registration")).cancelActivation(cycle);
    }
  }

  /**
   * Activates with the trimmed code under the current user's name, then syncs entitlements; the
   * sync runs only if activate returns normally.
   */
  private ActivationResponse activateSubscriptions() {
    if (StringUtils.isNotBlank(getActivationCode())) {
      final var response =
          getSubscriptionsService()
              .activate(getPaperCutVisit().getUserName(), getActivationCode().trim());
      getSubscriptionsService().syncEntitlements();
      return response;
    }
    throw new ActivationFailureException("Activation code cannot be null");
  }

  public void updateContacts(final IRequestCycle cycle) {
    // Reads the session first so that getCrn sees the session's subscription in this request.
    readSessionValues(cycle);
    final var updateContactsUrl = SubscriptionUtils.getUpdateContactsUrlFromCrn(getCrn());

    // No URL could be derived from the customer reference number, so an error is shown and no
    // redirect happens.
    if (StringUtils.isBlank(updateContactsUrl)) {
      addErrorMessage(getMessage("error-update-contact-no-enc"));
      return;
    }

    try {
      cycle.getRequestContext().redirect(updateContactsUrl);
    } catch (IOException e) {
      logger.error("redirection to update contact forms failed");
      addErrorMessage(getMessage("error-update-contact-redirection-failed"));
    }
  }

  public boolean isDisplayConversionWarning() {
    // The warning is shown when the session's subscription-mode flag is false.
    return !getSubscriptionMode();
  }

  public String getConversionWarningMessage() {
    // Fills the "conversion-warning" message with the subscription's formatted start date.
    return format("conversion-warning", formatDate(getSubscription().getStartDate()));
  }

  public String getCrn() {
    return subscription.getCustomerReferenceNumber();
  }

  public Subscription getSubscription() {
    return subscription;
  }

  public String getEulaDescription() {
    // Builds the message with a manual link element embedded, then sanitizes the HTML before it is
    // rendered.
    return WebUtils.sanitizeHtmlContent(
        format(
            "eula",
            ManualLink.buildHtmlElement(
                ManualLink.buildManualLink("common/license-mfaas"), getMessage("eula-title"))));
  }

  public String getEntitlementIntValue(final String name) {
    return SubscriptionUtils.getEntitlementIntValue(name, subscription, getMessages(), getLocale());
  }

  public List<String> getPaymentGateways() {
    return SubscriptionUtils.getPaymentGatewayKeys(subscription, getLicense());
  }

  public List<String> getExtraEntitlements() {
    return subscription.getEntitlements().stream()
        .filter(entitlement -> EXTRAS_TO_DISPLAY.contains(entitlement.getKey()))
        .filter(EntitlementView::hasValueGreaterThanZero)
        .map(EntitlementView::getKey)
        .sorted(SubscriptionUtils.createExtraKeyComparator(getLicense()))
        .collect(Collectors.toList());
  }

  public String getExtraEntitlementLabel(final String id) {
    // Requires a loaded license; the id is mapped to its entitlement and back to that
    // entitlement's id before the license lookup.
    return getLicense().getExtraLicenseDisplayName(Entitlement.fromId(id).id());
  }

  public String getExtraEntitlementValue(final String id) {
    // SubscriptionUtils is given the entitlement's constant name, not its id.
    return SubscriptionUtils.getEntitlementIntValue(
        Entitlement.fromId(id).name(), subscription, getMessages(), getLocale());
  }

  public String getPackLicenseValue(final String packId) {
    return SubscriptionUtils.getPackLicenseValue(packId, subscription, getMessages(), getLocale());
  }

  public Boolean isDisplayExtraInclusionMessage(final String extraKey) {
    // The inclusion message is hidden only when the formatted value equals "unlimited", ignoring
    // case.
    return !getExtraEntitlementValue(extraKey).equalsIgnoreCase("unlimited");
  }

  public String getExtraFreeInclusionMessage(final String extraKey) {
    return SubscriptionUtils.getExtraFreeInclusionMessage(extraKey, subscription, getMessages());
  }

  public String getSubscriptionTableExpiryDate(final Date expiryDate) {
    // A perpetual expiry date shows the not-applicable text instead of a date.
    return LicenseUtils.isPerpetualExpiryDate(expiryDate)
        ? getMessage("not-applicable")
        : formatDate(expiryDate);
  }
}
