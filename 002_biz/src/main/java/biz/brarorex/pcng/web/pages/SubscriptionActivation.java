/*
 * Backs the page that asks the user to confirm activation of a subscription.
 * displayEntitlementsForActivation keeps the subscription in the HTTP session and activates the
 * page. Each render loads the license once, reads the subscription mode, activation code and
 * subscription back from the session, and redirects to the registration page if there is no code.
 * It then builds two table models, and the template's getters derive their values from the
 * subscription's entitlements. finalise either activates the code through SubscriptionsService and
 * syncs entitlements, then passes the result or an error message to the Registration page, or it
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
import biz.brarorex.pcng.service.subscriptions.SubscriptionsService;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;
import biz.brarorex.pcng.web.components.ManualLink;

import java.io.IOException;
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

public abstract class SubscriptionActivation extends BasePaperCutPage implements PageRenderListener {

    public static final String PAGE_NAME = "SubscriptionActivation";
    private static final Logger logger = LoggerFactory.getLogger(SubscriptionActivation.class);
    private static final String MODULE_ENTITLEMENT_TYPE = "ModuleEntitlement";
    private static final String LABEL_PREFIX = "label-";
    /**
     * Only entitlements whose key is in this list can appear in getExtraEntitlements.
     */
    private static final List<String> EXTRAS_TO_DISPLAY = List.of(
            Entitlement.EXTRA_FAX_CONNECTOR.id(),
            Entitlement.EXTRA_EPIC_PRINT_CONNECTOR.id(),
            Entitlement.EXTRA_JOB_TICKETING_ROOMS.id(),
            Entitlement.EXTRA_JOB_TICKETING_MINI_ROOMS.id(),
            Entitlement.EXTRA_JOB_TICKETING_FABLABS.id(),
            Entitlement.EXTRA_GROWS_TREES_PLANTED.id());

    /**
     * Set by displayEntitlementsForActivation and read back from the session with the other session
     * values. The table models and most getters read it.
     */
    private Subscription subscription;
    /**
     * Both models are built in pageBeginRender and only when a subscription was found in the
     * session.
     */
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

    public abstract void setSubscriptionMode(Boolean mode);

    public abstract String getActivationCode();

    public abstract void setActivationCode(String activationCode);

    public abstract String getSubmitTag();

    /**
     * Shows this page for the entitlements of the given subscription.
     * Nothing is shown when the subscription has no entitlements.
     * <p>
     * When the user saves the page, the subscription is activated.
     *
     * @param subscription the Subscription whose entitlements are displayed
     */
    public void displayEntitlementsForActivation(Subscription subscription) {
        // With no entitlements, only a debug line is written and the page is not activated, so the
        // caller's current page stays.
        if (subscription.getEntitlements().isEmpty()) {
            logger.debug("Unable to get any subscription entitlement information or blank activation code");
        } else {
            this.subscription = subscription;
            // Kept in the user's session, as the pooled page's field does not carry to a later request.
            getRequestCycle().getRequestContext().getSession().setAttribute("activation-subscription", subscription);
            getRequestCycle().activate(this);
        }
    }

    @Override
    public void pageBeginRender(PageEvent pageEvent) {
        // The license is fetched only while the property is null, so it is loaded once and kept
        // across renders.
        if (getLicense() == null) {
            setLicense(getLicenseManager().getLicence());
        }
        readSessionValues(pageEvent.getRequestCycle());
        // Checked after reading the session. The return skips building the table models, and a
        // failed redirect is only logged.
        if (StringUtils.isBlank(getActivationCode())) {
            // Without an activation code, send the user back to the registration page
            logger.debug("No activation code submitted. Redirect back to registration page");
            try {
                pageEvent.getRequestCycle().getRequestContext().redirect("/app?service=page/Registration");
            } catch (IOException e) {
                logger.error("Could not redirect the user back to the registration page");
            }
            return;
        }
        // The subscription is null when the session has none, and both models then keep their
        // earlier values.
        if (subscription != null) {
            tableModelDevicesFromSubscription = new SubscriptionDeviceTypeTableModel(subscription,
                    getMessages(), getLocale(), getMessage("unlimited"));
            tableModelSubscriptionActivation = new SimpleSubscriptionsTableModel(subscription.getOrderId(),
                    subscription.getExpiryDate(), subscription.getPartnerName());
        }
    }

    /**
     * Each value is cast from its session attribute; an absent attribute yields null.
     */
    private void readSessionValues(IRequestCycle cycle) {
        HttpSession session = cycle.getRequestContext().getSession();
        this.setSubscriptionMode((Boolean) session.getAttribute("is-subscription"));
        this.setActivationCode((String) session.getAttribute("activation-code"));
        this.subscription = (Subscription) session.getAttribute("activation-subscription");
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
        // True only when the device model built in pageBeginRender has at least one row.
        return tableModelDevicesFromSubscription.getRowCount() > 0;
    }

    public List<String> getPackIds() {
        // Keeps the keys of entitlements whose id is a pack entitlement, in their original order.
        return subscription.getEntitlements().stream()
                .filter(e -> e.getId().isPackEntitlement())
                .map(EntitlementView::getKey)
                .collect(Collectors.toList());
    }

    private String getEntitlementValue(String id) {
        // Matches the entitlement whose id equals Entitlement.valueOf(id) and takes the first hit;
        // with no match it returns the "not-applicable" message.
        EntitlementView ev = subscription.getEntitlements().stream()
                .filter(e -> e.getId() == Entitlement.valueOf(id))
                .findFirst()
                .orElse(null);

        return ev == null ? getMessage("not-applicable") : ev.getValue();
    }

    public void finalise(IRequestCycle cycle) {
        // Any submit tag other than ACTIVATE_KEY, including null, is treated as a cancel.
        if ("ACTIVATE_KEY".equals(getSubmitTag())) {
            try {
                ActivationResponse response = activateSubscriptions();
                ((Registration) cycle.getPage("Registration")).onSuccessfulSubscriptionActivation(cycle, response);
            } catch (EntitlementSyncException e) {
                // The sync failure is caught before ActivationFailureException and reports its own
                // message built from the exception text.
                logger.debug("Sync failed after activation.", e);
                String errorMessage = formatJSSafe("entitlements-sync-failure", e.getMessage());
                ((Registration) cycle.getPage("Registration")).failActivation(cycle, errorMessage);
            } catch (ActivationFailureException e) {
                logger.debug("Activation failed.", e);
                ((Registration) cycle.getPage("Registration")).failActivation(cycle, getMessage("generic-activation-failure"));
            }
        } else {
            logger.debug("User cancelled activation code submission process");
            ((Registration) cycle.getPage("Registration")).cancelActivation(cycle);
        }
    }

    private ActivationResponse activateSubscriptions() {
        // Errors from the subscriptions service are left to propagate so finalise() can display them.
        // Entitlements are synced right after activation.
        if (StringUtils.isNotBlank(getActivationCode())) {
            ActivationResponse response = getSubscriptionsService()
                    .activate(getPaperCutVisit().getUserName(), getActivationCode().trim());
            // If the sync throws, the activation response is not returned, and finalise reports
            // the sync failure instead.
            getSubscriptionsService().syncEntitlements();
            return response;
        } else {
            throw new ActivationFailureException("Activation code cannot be null");
        }
    }

    public void updateContacts(IRequestCycle cycle) {
        // Reads the session first, so the CRN comes from the stored subscription. A blank update
        // URL produces an error message and no redirect.
        readSessionValues(cycle);
        String updateContactsUrl = SubscriptionUtils.getUpdateContactsUrlFromCrn(getCrn());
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
        // The conversion warning is shown whenever the session's subscription mode is false.
        return !getSubscriptionMode();
    }

    public String getConversionWarningMessage() {
        return format("conversion-warning", formatDate(getSubscription().getStartDate()));
    }

    public String getCrn() {
        return subscription.getCustomerReferenceNumber();
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public String getEulaDescription() {
        return format("eula",
                ManualLink.buildHtmlElement(
                        ManualLink.buildManualLink("common/license-mfaas"),
                        getMessage("eula-title")
                )
        );
    }

    public String getEntitlementIntValue(String name) {
        return SubscriptionUtils.getEntitlementIntValue(name, subscription,
                getMessages(), getLocale());
    }

    public List<String> getPaymentGateways() {
        return SubscriptionUtils.getPaymentGatewayKeys(subscription, getLicense());
    }

    public List<String> getExtraEntitlements() {
        // Keeps the listed extras whose value is above zero and orders their keys with a
        // comparator built from the license.
        return subscription.getEntitlements().stream()
                .filter(entitlement -> EXTRAS_TO_DISPLAY.contains(entitlement.getKey()))
                .filter(EntitlementView::hasValueGreaterThanZero)
                .map(EntitlementView::getKey)
                .sorted(SubscriptionUtils.createExtraKeyComparator(getLicense()))
                .collect(Collectors.toList());
    }

    public String getExtraEntitlementLabel(String id) {
        // The id is mapped through Entitlement.fromId and back to id() before the license supplies
        // the display name.
        return getLicense().getExtraLicenseDisplayName(Entitlement.fromId(id).id());
    }

    public String getExtraEntitlementValue(String id) {
        // Unlike getEntitlementIntValue, which takes a name directly, this converts the id to the
        // entitlement's name() before the lookup.
        return SubscriptionUtils.getEntitlementIntValue(Entitlement.fromId(id).name(), subscription,
                getMessages(), getLocale());
    }

    public String getPackLicenseValue(String packId) {
        return SubscriptionUtils.getPackLicenseValue(packId, subscription, getMessages(), getLocale());
    }
}
