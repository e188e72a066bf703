/*
 * Turns held print jobs into display-ready records for the mobile release REST API. Callers get a
 * Builder carrying a credit formatter and the user's locale, then pass held events to
 * fromCollection. For each event it formats the cost, event time and grayscale flag in that
 * locale. It then calls the private constructor to copy the raw print details, and finally
 * overwrites the denied reason with text in the user's locale. Because the constructor is private,
 * records can only be made through the Builder.
 */
package biz.brarorex.pcng.webservices.rest.mobilerelease;

import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.util.Formatter;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Locale;

public class HeldJobViewModel {
	private final String id;
	private final String documentName;
	private final String usageCostFormatted;
	private final String client;
	private final int totalPages;
	private final int copies;
	private final String serverName;
	private final String printerName;
	private final String grayscaleFormatted;
	private final String paperSizeFormatted;
	private final String usageTimeFormatted;
	private boolean canRelease;
	private final String chargeToAccountName;
	private final boolean isDenied;
	private String deniedReason;

	/**
	 * Receives cost, time and grayscale already formatted as strings, so it has no dependency on
	 * locale or credit formatting of its own, apart from the default-locale denied reason.
	 */
	private HeldJobViewModel(HeldPrintEvent heldEvent, String formattedUsageCost, String formattedEventTime, String formattedGrayscale) {
		final PrintEvent printEvent = heldEvent.getPrintEvent();
		this.id = printEvent.getEventID();
		this.documentName = printEvent.getDocumentName();
		this.client = printEvent.getClientMachineOrIp();
		this.usageCostFormatted = formattedUsageCost;
		this.totalPages = printEvent.getTotalPages();
		this.copies = printEvent.getCopies();
		this.serverName = printEvent.getServerName();
		this.printerName = printEvent.getPrinterName();
		this.grayscaleFormatted = formattedGrayscale;
		this.paperSizeFormatted = printEvent.getPaperSizeName();
		this.usageTimeFormatted = formattedEventTime;
		this.canRelease = heldEvent.isCanRelease();

		// Only jobs charged to a shared account carry an account name. Personal charges get an
		// empty string rather than null.
		if (printEvent.getChargedTo() == PersonalOrSharedEnum.SHARED) {
			chargeToAccountName = printEvent.getSharedAccount().getDisplayName();
		} else {
			chargeToAccountName = "";
		}
		this.isDenied = heldEvent.isDenied();
		// The Builder localizes the denied reason again with the user locale. It stays null when
		// there is no reason.
		if (heldEvent.getDeniedReason() != null) {
			this.deniedReason = heldEvent.getDeniedReason().getLocalizedName(Locale.getDefault());
		} else {
			deniedReason = null;
		}
	}

	public String getId() {
		return id;
	}

	public String getDocumentName() {
		return documentName;
	}

	public String getUsageCostFormatted() {
		return usageCostFormatted;
	}

	public String getClient() {
		return client;
	}

	public int getTotalPages() {
		return totalPages;
	}

	public int getCopies() {
		return copies;
	}

	public String getServerName() {
		return serverName;
	}

	public String getPrinterName() {
		return printerName;
	}

	public String getGrayscaleFormatted() {
		return grayscaleFormatted;
	}

	public String getPaperSizeFormatted() {
		return paperSizeFormatted;
	}

	public String getUsageTimeFormatted() {
		return usageTimeFormatted;
	}

	public boolean isCanRelease() {
		return canRelease;
	}

	public String getChargeToAccountName() {
		return chargeToAccountName;
	}

	public boolean getIsDenied() {
		return isDenied;
	}

	public String getDeniedReason() {
		return deniedReason;
	}

	public static Builder builder(CreditUtilities creditUtilities, Locale userLocale) {
		return new Builder(creditUtilities, userLocale);
	}

	public static class Builder {
		private final CreditUtilities creditUtils;
		private final Locale userLocale;

		private Builder(CreditUtilities creditUtils, Locale userLocale) {
			this.creditUtils = creditUtils;
			this.userLocale = userLocale;
		}

		/**
		 * Lists.newArrayList copies the transform view, so every record is built once, here,
		 * instead of on each iteration of a lazy view. An empty input gives an empty list.
		 */
		public Collection<HeldJobViewModel> fromCollection(Collection<HeldPrintEvent> events) {
			return Lists.newArrayList(Collections2.transform(events, new Function<HeldPrintEvent, HeldJobViewModel>() {
				@Override
				public HeldJobViewModel apply(HeldPrintEvent event) {
					// All three formatted strings use userLocale, so the same event gives
					// different text for users with different locales.
					final HeldJobViewModel model = new HeldJobViewModel(event,
							creditUtils.formatBalance(event.getPrintEvent().getCost(), userLocale),
							Formatter.formatStandardTime(event.getPrintEvent().getEventTime(), userLocale),
							Formatter.formatBooleanYesNo(event.getPrintEvent().isGrayScale(), userLocale));
					// The Builder can assign the private field because, in Java, a nested class
					// shares access with its enclosing class.
					if (event.getDeniedReason() != null) {
						model.deniedReason = event.getDeniedReason().getLocalizedName(userLocale);
					}
					return model;
				}
			}));
		}
	}
}
