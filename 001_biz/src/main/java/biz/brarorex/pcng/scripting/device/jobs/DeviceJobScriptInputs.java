/*
 * Presents read-only details of one recorded print, copy, fax or scan job to device job scripts,
 * through the JobDetailsWrapper returned by getJob(). Nearly every getter reads straight from the
 * PrinterUsageLog passed in at construction, inverting or subtracting its fields where a script
 * needs another form. The one computed call, calculateCostForDevice, uses PrinterManager and
 * CostCalculator to price the same job on a different device.
 */
package biz.brarorex.pcng.scripting.device.jobs;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.scripting.device.DeviceScriptInputs;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CostCalculator;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.util.ApplicationException;

import com.papercut.server.lang.PrintJobType;

import java.util.Date;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceJobScriptInputs extends DeviceScriptInputs {

  private static final Logger logger = LoggerFactory.getLogger( DeviceJobScriptInputs.class );

  /**
   * The usage record that every wrapper getter reads; only the reference is held, so getters
   * reflect its values at the time of each call.
   */
  private final PrinterUsageLog _usageLog;

  private final JobDetailsWrapper _jobDetails;
  private final PrinterManager _printerManager;
  private final CostCalculator _costCalculator;


  public DeviceJobScriptInputs( long deviceId,
                                long userId,
                                UserManager userManager,
                                PrinterManager printerManager,
                                ConfigManager configManager,
                                CreditUtilities creditUtilities,
                                AccountManager accountManager,
                                PrinterUsageLog usageLog,
                                CostCalculator costCalculator) {
    super(deviceId, userId, userManager, printerManager, configManager, creditUtilities, accountManager);
    _usageLog = usageLog;
    _printerManager = printerManager;
    _costCalculator = costCalculator;
    _jobDetails = new JobDetailsWrapper();
  }


  public JobDetailsWrapper getJob() { return _jobDetails;}

  @SuppressWarnings( {"unused", "WeakerAccess"} )

  public class JobDetailsWrapper {

    public Date getDate() {
      return _usageLog.getUsageDate();
    }

    public boolean isIsGrayscale() {
      return _usageLog.isGrayScale();
    }

    // Color is simply the negation of the grayscale flag, so every job reports exactly one of the
    // two; simplex below works the same way against duplex.
    public boolean isIsColor() {
      return !_usageLog.isGrayScale();
    }

    public boolean isIsDuplex() {
      return _usageLog.isDuplex();
    }

    public boolean isIsSimplex() {
      return !_usageLog.isDuplex();
    }

    // The three job type tests compare type names case-insensitively against the PrintJobType
    // constants, so a job type matching none of them returns false from all three.
    public boolean isIsCopy() {
      return _usageLog.getJobType().getName().equalsIgnoreCase( PrintJobType.COPY.getName() );
    }

    public boolean isIsFax() {
      return _usageLog.getJobType().getName().equalsIgnoreCase( PrintJobType.FAX.getName() );
    }

    public boolean isIsScan() {
      return _usageLog.getJobType().getName().equalsIgnoreCase( PrintJobType.SCAN.getName() );
    }

    public int getDuplexPages() {
      return _usageLog.getDuplexPages();
    }

    public int getTotalColorPages() {
      return _usageLog.getTotalColorPages();
    }

    public int getTotalPages() {
      return _usageLog.getTotalPages();
    }

    // Derived rather than stored: 10 total pages with 3 color pages gives 7 grayscale pages.
    public int getTotalGrayscalePages() {
      return (_usageLog.getTotalPages() - _usageLog.getTotalColorPages());
    }

    public int getTotalSheets() { return _usageLog.getTotalSheets(); }

    public int getCopies() {
      return _usageLog.getCopies();
    }

    public String getPaperSizeName() {
      return _usageLog.getPaperSize().getName();
    }

    public String getDocumentName() {
      return _usageLog.getDocumentName();
    }

    // Returns the display name only when the job's associated account is a shared one; a job
    // linked to any other account yields an empty string.
    public String getSelectedSharedAccountName() {
      Account acct = _usageLog.getAssociatedWithAccount();
      if (acct.isSharedAccount()) {
        return acct.getDisplayName();
      } else {
        return  "";
      }
    }

    // Trims the stored comment and turns null into an empty string, so scripts never receive null
    // here.
    public String getComment() {
      return Optional.ofNullable(StringUtils.trimToEmpty(_usageLog.getComment())).orElse("");
    }

    public boolean isIsInvoiced() {
      return _usageLog.isInvoiced();
    }

    public double getCost() {
      return _usageLog.getUsageCost();
    }

    public String getUsername() {
      return _usageLog.getUsedByUser().getUserName();
    }

    // Looks the device up by type "device" and the given name, fails with ApplicationException if
    // none is found, then builds a print event from this job's usage log and returns the cost
    // CostCalculator gives for that event on the other device.
    public double calculateCostForDevice(String deviceName) {

      Printer alternateExtDevice = _printerManager.findPrinter( "device", deviceName );

      if ( alternateExtDevice == null ) {
        throw new ApplicationException( "Unable to calculate cost for device: " +deviceName + ". Device does not exist.");
      }

      PrintEvent printEvent = ServiceUtils.createPrintEvent(_usageLog);

      return _costCalculator.calculateCost(alternateExtDevice, printEvent);

    }

    // Summarises the job for logging with a fixed subset of fields; it goes through the same
    // getters, so it reads from the usage log on each call.
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("DeviceJob[");
      sb.append( "date=" ).append( this.getDate() ).append( ',' );
      sb.append( "username=" ).append( this.getUsername() ).append( ',' );
      sb.append( "documentName=" ).append( this.getDocumentName() ).append( ',' );
      sb.append( "totalPages=" ).append( this.getTotalPages() ).append( ',' );
      sb.append( "paperSizeName=" ).append( this.getPaperSizeName() ).append( ',' );
      sb.append( "grayscale=" ).append( this.isIsGrayscale() ).append( ',' );
      sb.append( "duplex=" ).append( this.isIsDuplex() );
      sb.append( "]" );

      return sb.toString();
    }
  }
}
