/*
 * Builds the signed-in user's summary page. At the start of each render it loads the user named in
 * the visit, syncs and looks up external balances, and queues warnings. The template's getters
 * then read that stored user for card, balance, account and environmental-impact values. Most
 * getters dereference getUser() without a null check, so they assume a user was loaded;
 * userDoesNotExist() reports when none was. The inner chart provider plots the last 30 days of
 * closing balances for the same user.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.CreditSourceManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ErrorCollector;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.services.IChartProvider;
import biz.brarorex.pcng.web.util.ChartUtils;

import java.awt.Color;
import java.awt.Font;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.bean.EvenOdd;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UserSummary extends BasePaperCutPage implements PageRenderListener {

	private static final Logger logger = LoggerFactory.getLogger(UserSummary.class);

	/**
	 * PAGE_NAME is the page that the transfer and transactions pages redirect to when their
	 * features are disabled.
	 */
	public static final String PAGE_NAME = "UserSummary";
	public static final String NAME = PAGE_NAME;

	public boolean userDoesNotExist() {
		return getUser() == null;
	}

	public boolean isShowCardIDInfo() {
		return getConfigManager().getBoolean("user.can-view-card-id");
	}

	/**
	 * Picks the card number from the card-id-type setting: only "SECONDARY", in any case, selects
	 * the second card number, while the default "PRIMARY" and any other value select the first. A
	 * blank number is shown as the localised "not-defined" message instead of an empty string.
	 */
	public String getCardIdNumber() {
		if ("SECONDARY".equalsIgnoreCase(getConfigManager().getString("user.can-view-card-id-type", "PRIMARY"))) {
			if (StringUtils.isBlank(getUser().getCardNumber2())) {
				return getMessages().getMessage("not-defined");
			}
			return getUser().getCardNumber2();
		}
		else {
			if (StringUtils.isBlank(getUser().getCardNumber())) {
				return getMessages().getMessage("not-defined");
			}
			return getUser().getCardNumber();
		}
	}

	public abstract User getUser();

	public abstract void setUser(User user);

	public boolean isShowPersonalBalance() {
		return getUser().isPersonalBalanceVisibleToUser();
	}

	public boolean isShowMultipleAccounts() {
		return (getConfigManager().getBoolean("user.show-multiple-balances") && getAccountManager()
				.isMultiplePersonalAccountsEnabled());
	}

	public String getUserBalance() {
		return formatBalance(getAccountManager().getTotalUserBalance(getUser()));
	}

	public String getAccountDesc(Account acct) {
		return getAccountManager().getUserAccountName(acct.getAccountType());
	}

	public List<Account> getUserAccounts() {
		return getAccountManager().getUserAccounts(getUser());
	}

	/**
	 * The master balance-info switch must be on; with it on, the info shows when the user may see
	 * a personal balance or shared accounts are enabled, so a hidden personal balance still shows
	 * the section if shared accounts are on.
	 */
	public boolean isShowBalanceInfo() {
		if (!getConfigManager().getBoolean("user.balance-info.enable")) return false;
		return isShowPersonalBalance() || getConfigManager().getBoolean("user.shared-accounts.enable");
	}

	public boolean showEnvironmentalImpact() {
		return getConfigManager().getBoolean("user.environmental-impact.enable");
	}

	/**
	 * Every environmental-impact figure comes from the same total sheet count in the user's print
	 * statistics, formatted for the page locale.
	 */
	public String getCO2Produced() {
		return getCreditUtilities().formatCO2ProducedMedium(getUser().getPrintStatistics().getTotalSheets(), getLocale());
	}

	public String getTreesConsumed() {
		return getCreditUtilities().formatTreesConsumedShort(getUser().getPrintStatistics().getTotalSheets(), getLocale());
	}

	public String getEquivalentBulbHours() {
		return getCreditUtilities().formatEquivalentBulbHours(getUser().getPrintStatistics().getTotalSheets(), null,
				getLocale());
	}

	public String getEquivalentEnergyHours() {
		return getCreditUtilities().formatEquivalentEnergyHours(getUser().getPrintStatistics().getTotalSheets(), getLocale());
	}

	public String getEnvironmentalImpactSinceDate() {
		return format("since", formatDate(getUser().getPrintStatistics().getResetDate()));
	}

	/**
	 * Appends the full name in brackets only when it is non-blank: user name "lab1" with full name
	 * "Lab Printer" gives "lab1 (Lab Printer)", and a blank full name gives just "lab1".
	 */
	public String getUserDisplayName() {
		String displayName = getUser().getUserName();
		String fullName = getUser().getFullName();

		if (StringUtils.isNotBlank(fullName)) {
			displayName = displayName + " (" + fullName + ")";
		}

		return displayName;
	}

	/**
	 * Re-reads the user by the visit's user name on every render rather than keeping one from an
	 * earlier request.
	 */
	@Override
	public void pageBeginRender(PageEvent pageEvent) {
		String userName = ((Visit)getVisit()).getUserName();
		ErrorCollector extAcctSyncErrors = new ErrorCollector();

		User u = getUserManager().getUser(userName);
		setUser(u);
		// A missing user is stored as null and the rest is skipped, so no sync, warnings or
		// external lookup happen and userDoesNotExist() returns true.
		if (u == null) {
			return;
		}

		// Sync failures are gathered in the collector instead of thrown, so the page still renders
		// and shows one generic warning however many errors were collected.
		getCreditSourceManager().syncExternalUserAccountBalance(u, extAcctSyncErrors);

		if (extAcctSyncErrors.getErrorCount() > 0) {
			addWarningMessage(getMessage("ext-acct-sync-error"));
		}

		// The printing-disabled warning appears only when the print module is present; with no end
		// date it says printing is disabled indefinitely, otherwise it gives the formatted end
		// date and time.
		if (u.isPrintingCurrentlyDisabled() && getPaperCutGlobal().hasPrintModule()) {
			StringBuilder message = new StringBuilder();
			if (u.isPrintingCurrentlyDisabled() && getPaperCutGlobal().hasPrintModule()) {
				if (message.length() > 0) {
					message.append(", ");
				}
				if (u.getDisabledPrintingUntil() == null) {
					message.append(getMessage("disabled-printing-indefinitely"));
				} else {
					message.append(getMessages().format("disabled-printing-until", formatDateTime(u.getDisabledPrintingUntil())));
				}
			}
			addWarningMessage(message.toString());
		}

		// A failed external balance lookup is shown as an error message and logged, with the stack
		// trace only at debug level; the external balances are not set in that render.
		try {
			setExternalUserBalances(getCreditSourceManager().lookUpExternalUserBalances(u));
		}
		catch (RuntimeException re) {
			addErrorMessage(re.getMessage());
			logger.error(re.getMessage());
			logger.debug(re.getMessage(), re);
		}
	}

	public abstract void setExternalUserBalances(@Nullable Map<String, Double> externalUserBalances);

	public abstract UserManager getUserManager();

	public abstract AccountManager getAccountManager();

	public abstract CreditSourceManager getCreditSourceManager();

	@Override
	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.RegisteredUser);
	}

	public IChartProvider getChartProvider() {
		return new HistoryChartProvider();
	}

	public String getChartTitle() {
		return format("BALANCE_HISTORY", getUser().getUserName());
	}

	/**
	 * Supplies the balance history chart on demand through getChart(), using the enclosing page's
	 * current user and services.
	 */
	public class HistoryChartProvider implements IChartProvider {

		private static final int HISTORY_DAYS = 30;

		protected HistoryChartProvider() {
		}

		@Override
		public JFreeChart getChart() {
			Double[] history = getAccountManager().getClosingBalanceHistory(getUser(), HISTORY_DAYS);

			TimeSeries series = new TimeSeries("history", "day", "balance", Day.class);

			// Starts at the current time and steps one day back per value, so three values give
			// points on today, yesterday and the day before; each Day drops the time of day.
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());

			// History values run backwards from today, one per day
			for (Double value : history) {
				series.add(new Day(cal.getTime()), value);
				cal.add(Calendar.DATE, -1);
			}

			JFreeChart chart = ChartFactory.createTimeSeriesChart(getChartTitle(),
					getMessage("DAY"), // domainAxisLabel
					getMessage("BALANCE"), // rangeAxisLabel
					new TimeSeriesCollection(series),
					false,
					false,
					false // urls
					);

			Font font = new Font("SansSerif", Font.PLAIN, 13);
			chart.getTitle().setFont(font);

			// One 13-point sans-serif font is used for the title, axis labels and tick labels; the
			// range axis formats values as balances in the chart currency locale, and its auto
			// range always includes zero so the zero line stays visible.
			XYPlot plot = chart.getXYPlot();
			plot.getDomainAxis().setLabelFont(font);
			plot.getRangeAxis().setLabelFont(font);
			((NumberAxis) plot.getRangeAxis()).setNumberFormatOverride( getCreditUtilities().getBalanceNumberFormat(ChartUtils.getChartCurrencyLocale(getConfigManager())));
			plot.getRenderer().setSeriesPaint(0, ChartUtils.LINE_COLOR);
			((NumberAxis) plot.getRangeAxis()).setAutoRangeIncludesZero(true);
			plot.getRangeAxis().setTickLabelFont(font);
			plot.getDomainAxis().setTickLabelFont(font);

			ChartUtils.setDateValueAxisLocaleToUSLocale(plot.getDomainAxis());
			// The shared date format override is applied only when there are more than two points;
			// with two or fewer the axis keeps its default tick labels.
			if (history.length > 2) {
				((DateAxis) plot.getDomainAxis()).setDateFormatOverride(ChartUtils.DATE_FORMAT);
			}

			chart.setBackgroundPaint(Color.WHITE);
			return chart;
		}
	}

	/**
	 * Appends "Row" to the bean's next value, so with Tapestry's EvenOdd, alternating rows get the
	 * classes "evenRow" and "oddRow".
	 */
	public String getEvenOddClass(EvenOdd bean) {
		return bean.getNext() + "Row";
	}
}
