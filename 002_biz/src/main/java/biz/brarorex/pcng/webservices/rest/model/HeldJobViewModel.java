/*
 * Read-only view of one held print job for the REST layer, built from a HeldPrintEvent plus cost,
 * time and grayscale strings the caller has already formatted. Most fields copy event values
 * directly. The charge account name is filled only for shared charges with a known account, and
 * the denial reason is localised with the JVM's default locale.
 */
package biz.brarorex.pcng.webservices.rest.model;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;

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
  private final boolean canRelease;
  private final String chargeToAccountName;

  private final boolean isDenied;
  private final String deniedReason;

  /**
   * account may be null; the three formatted strings are stored unchanged, so formatting is the
   * caller's job.
   */
  public HeldJobViewModel(
      HeldPrintEvent heldEvent,
      Account account,
      String formattedUsageCost,
      String formattedEventTime,
      String formattedGrayscale) {
    this.id = heldEvent.getEventID();
    this.documentName = heldEvent.getDocumentName();
    this.client = heldEvent.getJobSourceName();
    this.usageCostFormatted = formattedUsageCost;
    this.totalPages = heldEvent.getTotalPages();
    this.copies = heldEvent.getCopies();
    this.serverName = heldEvent.getServerName();
    this.printerName = heldEvent.getPrinterName();
    this.grayscaleFormatted = formattedGrayscale;
    this.paperSizeFormatted = heldEvent.getPaperSizeName();
    this.usageTimeFormatted = formattedEventTime;
    this.canRelease = heldEvent.isCanRelease();

    // A personally charged job, or a shared one with a null account, gets an empty string rather
    // than null.
    if (heldEvent.getChargedTo() == PersonalOrSharedEnum.SHARED && account != null) {
      this.chargeToAccountName = account.getDisplayName();
    } else {
      this.chargeToAccountName = "";
    }

    this.isDenied = heldEvent.isDenied();

    // Unlike chargeToAccountName, a job with no denial reason leaves this field null instead of
    // "".
    if (heldEvent.getDeniedReason() != null) {
      // Locale.getDefault is the server JVM's locale, not the requesting user's.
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

  /**
   * Named getIsDenied, so bean-based serialisation sees a property called isDenied.
   */
  public boolean getIsDenied() {
    return isDenied;
  }

  public String getDeniedReason() {
    return deniedReason;
  }
}
