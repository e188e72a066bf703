package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.web.LoginType;

import org.apache.tapestry.IRequestCycle;

/**
 * Mobile variant of the user summary page. Its overrides show the total balance and the short
 * forms of the environmental figures.
 */
public abstract class UserSummaryMobile extends
		biz.brarorex.pcng.web.pages.UserSummary {
	public static final String PAGE_NAME = "UserSummaryMobile";

	@Override
	public String getUserBalance() {
		// Formats the total balance that the account manager reports for the user.
		return formatBalance(getAccountManager().getTotalUserBalance(getUser()));
	}

	/**
	 * Checks if the UI should show the Redeem Card button and associated links.
	 * Typically used to conditionally toggle the UI units that present Top up
	 * Cards.
	 *
	 * @return true if feature enabled, false otherwise.
	 */
	public boolean isShowRedeemCard() {
		// Uses the same key that UserTopUpCards checks in pageValidate, so the button is hidden
		// exactly when that page would redirect back to the summary.
		return getConfigManager().getBoolean("topup-cards.enable");
	}

	@Override
	public String getEnvironmentalImpactSinceDate() {
		return formatDate(getUser().getPrintStatistics().getResetDate());
	}

	@Override
	public String getCO2Produced() {
		// The short figures are based on total sheets counted since the reset date shown by
		// getEnvironmentalImpactSinceDate.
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

	public void logout(final IRequestCycle cycle) {
		// The cast fails if the page registered under this name is not a LogoutRedirector.
		LogoutRedirector p = (LogoutRedirector) cycle.getPage("LogoutRedirector");
		p.doLogout(LoginType.User);
	}
}
