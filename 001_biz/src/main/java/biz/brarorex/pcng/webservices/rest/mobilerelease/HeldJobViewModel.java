/*
 * Turns held print events into flat, display-ready records for a mobile release view. A Builder
 * captures credit utilities and the user's locale once. Its fromCollection maps each
 * HeldPrintEvent to a HeldJobViewModel whose cost, event time and grayscale flag arrive already
 * formatted for that locale. The private constructor copies the other fields straight from the
 * wrapped PrintEvent, and the model exposes them only through getters.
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
  /**
   * Not final so the Builder can replace the constructor's default-locale text after construction.
   */
  private String deniedReason;

  /**
   * The constructor is private, so callers obtain models only through a Builder made here.
   */
  public static Builder builder(
      final CreditUtilities creditUtils,
      final Locale userLocale) {

    return new Builder(creditUtils, userLocale);
  }

  private HeldJobViewModel(
      final HeldPrintEvent heldEvent,
      final String usageCostFormatted,
      final String usageTimeFormatted,
      final String grayscaleFormatted) {

    final PrintEvent printEvent = heldEvent.getPrintEvent();

    this.id = printEvent.getEventID();
    this.documentName = printEvent.getDocumentName();
    this.client = printEvent.getJobSourceName();
    this.usageCostFormatted = usageCostFormatted;
    this.totalPages = printEvent.getTotalPages();
    this.copies = printEvent.getCopies();
    this.serverName = printEvent.getServerName();
    this.printerName = printEvent.getPrinterName();
    this.grayscaleFormatted = grayscaleFormatted;
    this.paperSizeFormatted = printEvent.getPaperSizeName();
    this.usageTimeFormatted = usageTimeFormatted;
    this.canRelease = heldEvent.isCanRelease();

    // Only jobs charged to a shared account carry an account name; personal charges give an empty
    // string, never null.
    if (printEvent.getChargedTo() == PersonalOrSharedEnum.SHARED) {
      this.chargeToAccountName = printEvent.getSharedAccount().getDisplayName();
    } else {
      this.chargeToAccountName = "";
    }

    this.isDenied = heldEvent.isDenied();

    // Resolved with the JVM default locale here; a null reason leaves the field null.
    if (heldEvent.getDeniedReason() != null) {
      this.deniedReason = heldEvent.getDeniedReason().getLocalizedName(Locale.getDefault());
    } else {
      this.deniedReason = null;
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

  /**
   * Holds the locale and credit utilities shared by every conversion, so each event is formatted
   * the same way.
   */
  public static class Builder {

    private final CreditUtilities creditUtils;
    private final Locale userLocale;

    private Builder(
        final CreditUtilities creditUtils,
        final Locale userLocale) {

      this.creditUtils = creditUtils;
      this.userLocale = userLocale;
    }

    public Collection<HeldJobViewModel> fromCollection(
        final Collection<HeldPrintEvent> events) {

      // Collections2.transform returns a lazy view; copying it into an ArrayList runs apply once
      // per event right away and yields a list detached from the input. For example, three events
      // give a three-element list in the same order.
      return Lists.newArrayList(Collections2.transform(events, new Function<HeldPrintEvent, HeldJobViewModel>() {

        @Override
        public HeldJobViewModel apply(final HeldPrintEvent event) {

          final HeldJobViewModel model = new HeldJobViewModel(
              event,
              creditUtils.formatBalance(event.getPrintEvent().getCost(), userLocale),
              Formatter.formatStandardTime(event.getPrintEvent().getEventTime(), userLocale),
              Formatter.formatBooleanYesNo(event.getPrintEvent().isGrayScale(), userLocale));
          // Overwrites the default-locale reason from the constructor with its name in the user's
          // locale. When the reason is null, the field stays null as the constructor left it.
          if (event.getDeniedReason() != null) {
            model.deniedReason = event.getDeniedReason().getLocalizedName(userLocale);
          }
          return model;
        }
      }));
    }

  }
  
}
