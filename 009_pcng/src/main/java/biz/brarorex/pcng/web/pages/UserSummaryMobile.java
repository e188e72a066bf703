/*
 * Mobile form of the user summary page. It reuses the parent page's user, account manager and
 * credit utilities, but shows the total balance across the user's accounts, shorter
 * environmental-impact figures and the date the print statistics were last reset. Logout is handed
 * to the LogoutRedirector page.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.web.LoginType;

import org.apache.tapestry.IRequestCycle;

public abstract class UserSummaryMobile extends UserSummary {

    public static final String PAGE_NAME = "UserSummaryMobile";

    @Override
    public String getUserBalance() {
        // The balance shown is the total that the account manager computes for the user, formatted
        // by the inherited formatBalance.
        return formatBalance(getAccountManager().getTotalUserBalance(getUser()));
    }

    public boolean isShowRedeemCard() {
        return getConfigManager().getBoolean("topup-cards.enable");
    }

    public String getEnvironmentalImpactSinceDate() {
        return formatDate(getUser().getPrintStatistics().getResetDate());
    }

    @Override
    public String getCO2Produced() {
        // All three impact figures below come from the same total sheet count and the page locale,
        // so they always describe the same set of printed sheets.
        return getCreditUtilities().formatCO2ProducedShort(
                getUser().getPrintStatistics().getTotalSheets(), getLocale());
    }

    @Override
    public String getTreesConsumed() {
        return getCreditUtilities().formatTreesConsumedShort(
                getUser().getPrintStatistics().getTotalSheets(), getLocale());
    }

    @Override
    public String getEquivalentBulbHours() {
        return getCreditUtilities().formatEquivalentBulbHoursShort(
                getUser().getPrintStatistics().getTotalSheets(), getLocale());
    }

    public void logout(IRequestCycle cycle) {
        // The page is looked up by name, and the cast fails if that name resolves to a page of
        // another class.
        final LogoutRedirector redirector = (LogoutRedirector) cycle
                .getPage("LogoutRedirector");
        redirector.doLogout(LoginType.User);
    }
}
