/*
 * Shows the details of one subscription order on a page. viewSubscription finds the order by id in
 * the state manager's full subscription list and stores it with the given license. It activates
 * this page only when the order is found. Before each render, pageBeginRender rebuilds the device
 * table model from the stored subscription. The other getters answer template queries from the
 * stored subscription and license, mostly by passing them to SubscriptionUtils, and buttonBack
 * hands control to the Registration page.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.subscriptions.Entitlement;
import biz.brarorex.pcng.domain.subscriptions.EntitlementView;
import biz.brarorex.pcng.domain.subscriptions.Subscription;
import biz.brarorex.pcng.domain.subscriptions.SubscriptionStatusEnum;
import biz.brarorex.pcng.domain.util.SubscriptionUtils;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.subscriptions.SubscriptionsStateManager;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SubscriptionDetails extends BasePaperCutPage implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(SubscriptionDetails.class);

    public static final String PAGE_NAME = "SubscriptionDetails";

    @Override
    public abstract SubscriptionsStateManager getSubscriptionsStateManager();

    /**
     * Null until viewSubscription matches an order. The status, entitlement and pack getters
     * dereference it without a check, so they hold only after a successful lookup.
     */
    private Subscription subscription;
    private LicenseManager.License license;

    private IBasicTableModel tableModelDevices;

    public void viewSubscription(final String orderId, final LicenseManager.License license) {
        final var subs = getSubscriptionsStateManager().getState().getAllSubscriptions();
        // Picks the first order, in list order, whose id equals orderId. orderId must not be null,
        // because equals is called on it.
        subscription = subs.stream()
                .filter(o -> orderId.equals(o.getOrderId()))
                .findFirst()
                .orElse(null);

        // The license is stored even when the lookup fails, so getLicense reflects the last call
        // either way.
        this.license = license;
        // On a failed lookup the page is not activated, so the request stays on whatever page was
        // active.
        if (this.subscription == null) {
            logger.error("Unable to load subscription order: {}", orderId);
        } else {
            this.getRequestCycle().activate(this);
        }
    }

    public void pageBeginRender(final PageEvent event) {
        logger.debug("pageBeginRender: Subscription details");
        // Built anew on every render, so the table always reads the current subscription. The
        // "unlimited" message is the text shown in place of a count for unlimited entitlements.
        this.tableModelDevices = new SubscriptionDeviceTypeTableModel(this.subscription, getMessages(), getLocale(),
                getMessage("unlimited"));
    }

    public final Subscription getSubscription() {
        return this.subscription;
    }

    public final LicenseManager.License getLicense() {
        return this.license;
    }

    public void buttonBack(final IRequestCycle cycle) {
        final Registration page = (Registration) cycle.getPage("Registration");
        page.showRegistrationPage();
    }

    public IBasicTableModel getTableModelDevices() {
        return this.tableModelDevices;
    }

    public boolean isSubscriptionExpired() {
        return SubscriptionStatusEnum.Expired.equals(this.subscription.getStatus());
    }

    public boolean isSubscriptionExpiringSoon() {
        final Date expiry = this.subscription.getExpiryDate();

        // False when the subscription is revoked, has no expiry date, or has already expired; only
        // a future expiry is passed to Registration to decide.
        return isSubscriptionRevoked() || expiry == null || expiry.before(new Date(
                System.currentTimeMillis())) ? false : Registration.isSubscriptionExpiringSoon(expiry);
    }

    public String getSubscriptionStatus() {
        // Expiring soon takes precedence over the stored status. Otherwise the message key comes
        // from the status name, so status Expired looks up "subscription-expired".
        return isSubscriptionExpiringSoon() ?
                getMessages().getMessage("subscription-expiring-soon") :
                getMessages().getMessage("subscription-" + this.subscription.getStatus().name().toLowerCase());
    }

    public boolean isSubscriptionRevoked() {
        return SubscriptionStatusEnum.Revoked.equals(this.subscription.getStatus());
    }

    public String getEntitlementIntValue(final String name) {
        return SubscriptionUtils.getEntitlementIntValue(name, this.subscription, getMessages(), getLocale());
    }

    /**
     * Keys of the pack entitlements only, kept in the subscription's entitlement order.
     */
    public List<String> getPackIds() {
        return this.subscription.getEntitlements().stream()
                .filter(e -> e.getId().isPackEntitlement())
                .map(EntitlementView::getKey)
                .collect(Collectors.toList());
    }

    public String getPackLicenseValue(final String packId) {
        return SubscriptionUtils.getPackLicenseValue(packId, this.subscription, getMessages(), getLocale());
    }

    public List<ApplicationModuleEnum> getModules() {
        return SubscriptionUtils.getModules(this.subscription);
    }

    public List<String> getPaymentGateways() {
        return SubscriptionUtils.getPaymentGatewayKeys(this.subscription, this.license);
    }

    public boolean isDisplayExtrasLicenses() {
        return SubscriptionUtils.isDisplayExtrasLicenses(this.license);
    }

    public List<String> getExtraLicenseKeys() {
        return SubscriptionUtils.getExtraLicenseKeys(this.license);
    }

    public String getExtraLicenseCount(final String extraKey) {
        // extraKey is an entitlement id, so it is mapped back to its Entitlement, and the lookup
        // is done by the enum constant's name.
        final Entitlement e = Entitlement.fromId(extraKey);
        return SubscriptionUtils.getEntitlementIntValue(e.name(), this.subscription, getMessages(), getLocale());
    }
}
