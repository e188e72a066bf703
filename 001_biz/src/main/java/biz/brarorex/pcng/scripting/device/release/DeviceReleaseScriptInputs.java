/*
 * Exposes one held print job to device release scripts as read-only values. The constructor stores
 * the HeldPrintEvent and builds a single JobWrapper, which getHeldJob returns. That wrapper is a
 * non-static inner class, so each of its getters reads the outer event field on every call. The
 * selected shared account name is the one value that needs a lookup through the AccountManager.
 */
package biz.brarorex.pcng.scripting.device.release;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.PersonalOrSharedEnum;
import biz.brarorex.pcng.domain.release.HeldPrintEvent;
import biz.brarorex.pcng.scripting.device.DeviceScriptInputs;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;

import java.util.Date;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 *  Device script inputs that provide script-friendly methods
 *  to inspect the held print job.
 */
public class DeviceReleaseScriptInputs extends DeviceScriptInputs {

  /**
   * Every JobWrapper getter reads from this event, and it is fixed at construction.
   */
  private final HeldPrintEvent _heldEvent;
  /**
   * Created once, so getHeldJob hands scripts the same wrapper object on every call.
   */
  private final JobWrapper _jobDetails;
  private final AccountManager _accountManager;

  public DeviceReleaseScriptInputs(long deviceId,
                                   long userId,
                                   UserManager userManager,
                                   PrinterManager printerManager,
                                   ConfigManager configManager,
                                   CreditUtilities creditUtilities, AccountManager accountManager,
                                   HeldPrintEvent heldPrintEvent) {
    super(deviceId, userId, userManager, printerManager, configManager, creditUtilities, accountManager);
    _heldEvent = heldPrintEvent;
    // Kept here as well as passed to the superclass because getSelectedSharedAccountName needs it
    // to turn the event's shared account id into an account.
    _accountManager = accountManager;
    _jobDetails = new JobWrapper();
  }

  @SuppressWarnings("unused") // Referenced by javascript
  public JobWrapper getHeldJob() {
    return _jobDetails;
  }

  /**
   * Under JavaBean naming, the doubled "isIs" prefix on the boolean getters yields script
   * properties such as isGrayscale and isColor.
   */
  public class JobWrapper {

    @SuppressWarnings("unused") // Referenced by javascript
    public Date getDate() {
      return _heldEvent.getEventTime();
    }

    @SuppressWarnings("unused") // Referenced by javascript
    public boolean isIsGrayscale() {
      return _heldEvent.isGrayScale();
    }

    @SuppressWarnings("unused") // Referenced by javascript
    public boolean isIsColor() {
      // The negation of isIsGrayscale, so every job reports exactly one of color or grayscale.
      return !_heldEvent.isGrayScale();
    }

    @SuppressWarnings("unused") // Referenced by javascript
    public boolean isIsDuplex() {
      return _heldEvent.isDuplex();
    }

    @SuppressWarnings("unused") // Referenced by javascript
    public boolean isIsSimplex() {
      // The negation of isIsDuplex, so exactly one of duplex or simplex is true.
      return !_heldEvent.isDuplex();
    }

    @SuppressWarnings("unused") // Referenced by javascript
    public double getCost() {
      return _heldEvent.getCost();
    }

    @SuppressWarnings("unused") // Referenced by javascript
    public String getDocumentName() {
      return _heldEvent.getDocumentName();
    }

    @SuppressWarnings("unused") // Referenced by javascript
    public String getClientMachineOrIP() {
      // Null becomes "" and surrounding whitespace is stripped, so a source name of "  host1 "
      // gives "host1".
      return StringUtils.trimToEmpty(_heldEvent.getJobSourceName());
    }

    @SuppressWarnings("unused") // Referenced by javascript
    public String getUsername() {
      return _heldEvent.getAssociatedUser();
    }

    @SuppressWarnings("unused") // Referenced by javascript
    public int getCopies() {
      return _heldEvent.getCopies();
    }

    @SuppressWarnings("unused") // Referenced by javascript
    public int getTotalPages() {
      return _heldEvent.getTotalPages();
    }

    @SuppressWarnings("unused") // Referenced by javascript
    public String getPrinterName() {
      return _heldEvent.getPrinterName();
    }

    @SuppressWarnings("unused") // Referenced by javascript
    public String getPrinterServerName() {
      return _heldEvent.getServerName();
    }

    @SuppressWarnings("unused") // Referenced by javascript
    public String getFullPrinterName() {
      // Joins the two names with a single backslash, so server "srv" and printer "p1" give
      // "srv\p1".
      return _heldEvent.getServerName() + "\\" + _heldEvent.getPrinterName();
    }

    @SuppressWarnings("unused")
    public boolean isIsChargeToPersonalAccount() {
      // This and isIsChargeToSharedAccount compare against different enum constants, so at most
      // one of them is true for a job.
      return _heldEvent.getChargedTo().equals(PersonalOrSharedEnum.PERSONAL);
    }

    @SuppressWarnings("unused")
    public boolean isIsChargeToSharedAccount() {
      return _heldEvent.getChargedTo().equals(PersonalOrSharedEnum.SHARED);
    }

    @SuppressWarnings("unused")
    public String getSelectedSharedAccountName() {
      // Optional.map also gives an empty result when getAccountById returns null, so a missing id
      // and an unknown id both end with acct set to null.
      Account acct = Optional.ofNullable(_heldEvent.getSharedAccountId())
                             .map(_accountManager::getAccountById)
                             .orElse(null);

      // An empty string is returned rather than null, so scripts can compare the name without a
      // null check.
      if (acct == null)
        return "";

      return acct.getDisplayName();
    }

    /**
     * May be null, unlike getClientMachineOrIP, which normalises a missing value to "".
     */
    @Nullable
    public String getComment() {
      return _heldEvent.getComment();
    }

    @SuppressWarnings("unused")
    public boolean isIsInvoice() {
      return _heldEvent.isInvoice();
    }

    @SuppressWarnings("unused")
    public String getPaperSizeName() {
      return _heldEvent.getPaperSizeName();
    }

    @Override
    public String toString() {
      // Summarises only some fields, leaving out cost, copies and comment. The printer part is
      // built the same way as getFullPrinterName.
      StringBuilder sb = new StringBuilder();
      sb.append("HeldJob[");
      sb.append("date=").append(getDate()).append(',');
      sb.append("username=").append(getUsername()).append(',');
      sb.append("printer=").append(getPrinterServerName()).append('\\').append(getPrinterName()).append(',');
      sb.append("documentName=").append(getDocumentName()).append(',');
      sb.append("totalPages=").append(getTotalPages()).append(',');
      sb.append("paperSizeName=").append(getPaperSizeName()).append(',');
      sb.append("grayscale=").append(isIsGrayscale()).append(',');
      sb.append("duplex=").append(isIsDuplex());
      sb.append("]");
      return sb.toString();
    }
  }

}
