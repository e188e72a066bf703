/*
 * Shows one subscription or promotion, chosen by order id, and lets the user set or clear its
 * display alias. viewSubscription stores the order id and activates the page. On each non-rewind
 * render, pageBeginRender resolves the Subscription from the subscriptions state manager, caches
 * it, builds the device-type table model and fills the alias field from the alias manager. The
 * other getters read that cached Subscription, so they depend on pageBeginRender having run first;
 * most template helpers delegate to SubscriptionUtils or Registration. doUpdateAlias handles the
 * alias form and reports the result as a status or error message.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.subscriptions.Entitlement;
import biz.brarorex.pcng.domain.subscriptions.EntitlementView;
import biz.brarorex.pcng.domain.subscriptions.Property;
import biz.brarorex.pcng.domain.subscriptions.Subscription;
import biz.brarorex.pcng.domain.subscriptions.SubscriptionStatusEnum;
import biz.brarorex.pcng.domain.util.SubscriptionUtils;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsAliasManager;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;

import jakarta.validation.constraints.NotNull;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SubscriptionDetails extends BasePaperCutPage implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(SubscriptionDetails.class);

    public static final String PAGE_NAME = "SubscriptionDetails";
    /**
     * Matched against getSelectedButton in doUpdateAlias; any other button value leaves the alias
     * untouched.
     */
    public static final String TAG_SUBMIT = "SUBMIT";
    public static final String TAG_CLEAR = "CLEAR";
    /**
     * Filled by ensureSubscriptionLoaded and not cleared anywhere here; once it is set, later
     * calls skip the state manager lookup.
     */
    private Subscription subscription;
    /**
     * Replaced on every non-rewind render so the device rows reflect the Subscription cached at
     * that time.
     */
    private IBasicTableModel tableModelDevices;

    public abstract LicenseManager getLicenseManager();

    @Override
    public abstract SubscriptionsStateManager getSubscriptionsStateManager();

    public abstract SubscriptionsAliasManager getSubscriptionsAliasManager();

    public abstract String getOrderId();

    public abstract void setOrderId(String orderId);

    public abstract String getSelectedButton();

    public abstract void setSelectedButton(String selectedButton);

    @Nullable
    public abstract String getAlias();

    public abstract void setAlias(@Nullable String alias);

    /**
     * Entry point from other pages: the order id must be set before activation because
     * pageBeginRender looks the subscription up by it.
     */
    public void viewSubscription(final String orderId) {
        setOrderId(orderId);
        getRequestCycle().activate(this);
    }

    /**
     * Ensures the {@link Subscription} for the order id can still be found; otherwise redirects to the registration
     * page.
     */
    @Override
    public void pageBeginRender(final PageEvent event) {
        // The lookup, redirect, table rebuild and alias reset run only on a real render. Skipping
        // them during a rewind keeps the submitted alias from being overwritten by the stored one
        // before doUpdateAlias reads it.
        if (!event.getRequestCycle().isRewinding()) {
            if (!ensureSubscriptionLoaded()) {
                logger.warn("Unable to find subscription with orderID {}. Returning to registration page.", getOrderId());
                // Throwing PageRedirectException makes Tapestry render the Registration page in
                // place of this one, so no getter runs against a null Subscription.
                throw new PageRedirectException("Registration");
            }
            logger.debug("pageBeginRender: Subscription details");
            this.tableModelDevices = new SubscriptionDeviceTypeTableModel(getSubscription(), getMessages(), getLocale(), getMessage("unlimited"));
            // Pre-fills the alias input with the saved alias, or with the order id when no alias
            // is saved.
            setAlias(getCurrentDisplayName());
        }
    }

    // Looks up the subscription for the current order id among all known subscriptions.
    private boolean ensureSubscriptionLoaded() {
        // A cached Subscription is reused as-is, even if the state manager has changed since it
        // was loaded.
        if (subscription != null) {
            return true;
        }

        // Linear scan over every known subscription; the first one whose order id equals the
        // page's order id wins, and no match leaves the field null so the method returns false.
        subscription = getSubscriptionsStateManager().getState()
                .getAllSubscriptions()
                .stream()
                .filter(sub -> getOrderId().equals(sub.getOrderId()))
                .findFirst()
                .orElse(null);

        return subscription != null;
    }

    /**
     * @return {@link Subscription} for the page
     */
    @NotNull
    public final Subscription getSubscription() {
        return subscription;
    }

    /*
     *  Promotion name (or order id if it has none), otherwise the display name
     */
    public String getPageTitleDetail() {
        // For a promotion with no "promotion-name" property the title detail falls back to the raw
        // order id, not to any alias.
        if(getSubscription().isPromotion()) {
            Property nameProp = getSubscription().getProperty("promotion-name");
            return nameProp != null ? nameProp.getValue() : getOrderId();
        }
        return getCurrentDisplayName();
    }

    @Override
    public String getPageTitle() {
        // Only the message key changes between promotions and subscriptions; the detail text comes
        // from getPageTitleDetail.
        return getSubscription().isPromotion() ? getMessage("title-promotion") : getMessage("title-subscription");
    }

    private String getCurrentDisplayName() {
        // A missing, empty or whitespace-only alias falls back to the order id, so the result is
        // never blank for a non-blank order id.
        String displayName = getSubscriptionsAliasManager().getAlias(getOrderId());
        return StringUtils.isNotBlank(displayName) ? displayName : getOrderId();
    }

    public final LicenseManager.License getLicense() {
        return getLicenseManager().getLicence();
    }

    public void buttonBack(IRequestCycle cycle) {
        // Returns to the registration page through its own showRegistrationPage rather than
        // activating it directly.
        Registration page = (Registration) cycle.getPage("Registration");
        page.showRegistrationPage();
    }

    public void doUpdateAlias(IRequestCycle cycle) {
        try {
            // SUBMIT stores the alias currently in the form field; CLEAR deletes the stored alias;
            // both report the same success message.
            if (getSelectedButton().equals(TAG_SUBMIT)) {
                getSubscriptionsAliasManager().setAlias(getOrderId(), getAlias());
                addStatusMessage(getMessage("message-display-name-success"));
            } else if (getSelectedButton().equals(TAG_CLEAR)) {
                getSubscriptionsAliasManager().deleteAlias(getOrderId());
                addStatusMessage(getMessage("message-display-name-success"));
            }
        } catch (Exception e) {
            // The exception message is used as a message key, and its localized text is both
            // logged and shown to the user.
            String message = getMessage(e.getMessage());
            logger.error(message);
            addErrorMessage(message);
        }
    }

    public IBasicTableModel getTableModelDevices() {
        return tableModelDevices;
    }

    public boolean isSubscriptionExpired() {
        return SubscriptionStatusEnum.Expired.equals(getSubscription().getStatus());
    }

    public boolean isSubscriptionExpiringSoon() {
        final Date expiryDate = getSubscription().getExpiryDate();
        // Promotions, revoked subscriptions, those with no expiry date and those already past
        // expiry are never "expiring soon"; only the remaining ones are passed to Registration's
        // shared threshold check.
        if (getSubscription().isPromotion() || isSubscriptionRevoked() || expiryDate == null || expiryDate.before(new Date(System.currentTimeMillis()))) {
            return false;
        }
        return Registration.isSubscriptionExpiringSoon(expiryDate);
    }

    public boolean isPromotionExpiringSoon() {
        final Date expiryDate = getSubscription().getExpiryDate();
        // Mirrors isSubscriptionExpiringSoon but only for promotions, so at most one of the two
        // can be true for a given subscription.
        if (!getSubscription().isPromotion() || isSubscriptionRevoked() || expiryDate == null || expiryDate.before(new Date(System.currentTimeMillis()))) {
            return false;
        }
        return Registration.isSubscriptionExpiringSoon(expiryDate);
    }

    public boolean isDisplayExpiryDate() {
        // A perpetual expiry date, as judged by LicenseUtils, hides the date in the template.
        return !LicenseUtils.isPerpetualExpiryDate(getSubscription().getExpiryDate());
    }

    public String getSubscriptionStatus() {
        // The expiring-soon wording takes precedence over the plain status text.
        if (isSubscriptionExpiringSoon()) {
            return getMessages().getMessage("subscription-expiring-soon");
        }

        // The message key comes from the status constant name, for example Expired gives
        // "subscription-expired" and Revoked gives "subscription-revoked".
        return getMessages().getMessage("subscription-" + getSubscription().getStatus().name().toLowerCase());
    }

    public boolean isSubscriptionRevoked() {
        return SubscriptionStatusEnum.Revoked.equals(getSubscription().getStatus());
    }

    public String getEntitlementIntValue(String name) {
        return SubscriptionUtils.getEntitlementIntValue(name, getSubscription(), getMessages(), getLocale());
    }

    /**
     * Keys will match values in {@link Entitlement}
     */
    public List<String> getPackIds() {
        // Only pack entitlements are kept, and their keys are returned in the Subscription's
        // entitlement order.
        return getSubscription().getEntitlements()
                .stream()
                .filter(e -> e.getId().isPackEntitlement())
                .map(EntitlementView::getKey)
                .collect(Collectors.toList());
    }

    public String getPackLicenseValue(final String packId) {
        return SubscriptionUtils.getPackLicenseValue(packId, getSubscription(), getMessages(), getLocale());
    }

    public List<ApplicationModuleEnum> getModules() {
        return SubscriptionUtils.getModules(getSubscription());
    }

    public List<String> getPaymentGateways() {
        return SubscriptionUtils.getPaymentGatewayKeys(getSubscription(), getLicense());
    }

    public boolean isDisplayExtrasLicenses() {
        return SubscriptionUtils.isDisplayExtrasLicenses(getLicense());
    }

    public List<String> getExtraLicenseKeys() {
        return SubscriptionUtils.getExtraLicenseKeys(getLicense());
    }

    public boolean isEntitlementInSubscription(String extraKey) {
        // The key match ignores case, and an entitlement counts only if its value is greater than
        // zero, so a zero-valued entitlement reads as absent.
        final EntitlementView view = getSubscription().getEntitlements()
                .stream()
                .filter(e -> e.getKey().equalsIgnoreCase(extraKey))
                .filter(EntitlementView::hasValueGreaterThanZero)
                .findFirst()
                .orElse(null);

        return view != null;
    }

    public String getExtraLicenseCount(String extraKey){
       // The extra key is mapped through Entitlement.fromId to the enum constant name, which
       // SubscriptionUtils expects as the entitlement name.
       return SubscriptionUtils.getEntitlementIntValue(Entitlement.fromId(extraKey).name(), getSubscription(), getMessages(),
                getLocale());
    }

    public Boolean isDisplayExtraInclusionMessage(String extraKey){
        // Compares the formatted count text with the literal "unlimited", ignoring case, so the
        // inclusion message shows only for counted extras.
        return !getExtraLicenseCount(extraKey).equalsIgnoreCase("unlimited");
    }

    public String getExtraFreeInclusionMessage(String extraKey){
        return SubscriptionUtils.getExtraFreeInclusionMessage(extraKey, getSubscription(), getMessages());
    }
}
