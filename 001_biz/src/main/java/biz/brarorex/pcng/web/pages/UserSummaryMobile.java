/*
 * Mobile form of the user summary page: it uses the short CO2 and bulb-hour formats and a
 * formatted statistics reset date, lets the top-up card setting decide whether card redemption
 * shows, and hands logout to the LogoutRedirector page.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.web.LoginType;

import org.apache.tapestry.IRequestCycle;

/**
 * Mobile version of the user portal summary page.
 */
public abstract class UserSummaryMobile extends UserSummary
{
    public static final String PAGE_NAME = "UserSummaryMobile";

    public boolean isShowRedeemCard()
    {
        return getConfigManager().getBoolean("topup-cards.enable");
    }

    @Override
    public String getEnvironmentalImpactSinceDate()
    {
        return formatDate(getUser().getPrintStatistics().getResetDate());
    }

    @Override
    public String getCO2Produced()
    {
        return getCreditUtilities().formatCO2ProducedShort(getUser().getPrintStatistics().getTotalSheets(), getLocale());
    }

    @Override
    public String getEquivalentBulbHours()
    {
        return getCreditUtilities().formatEquivalentBulbHoursShort(getUser().getPrintStatistics().getTotalSheets(), getLocale());
    }

    /**
     * Fetches the LogoutRedirector page from the cycle and logs out with the user login type.
     */
    public void logout(IRequestCycle cycle)
    {
        LogoutRedirector redirector = (LogoutRedirector) cycle.getPage("LogoutRedirector");
        redirector.doLogout(LoginType.User);
    }
}
