/*
 * Exposes a single print event to a print script through wrapper views: the job, its associated
 * user, the target printer, the client session and helper utilities. The job view is built
 * eagerly, while the user, printer and client views are created on first request and cached. A
 * failed user or printer lookup caches nothing and returns null, so the next call repeats the
 * lookup. Most job figures are guarded: while the event is still a pre-notification,
 * returnIfNotPreNotification throws instead of returning them. calculateCostForPrinter may briefly
 * rewrite the shared print event and restores it afterwards.
 */
package biz.brarorex.pcng.scripting.print;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.PrinterColorDetectionMode;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.scripting.apis.inputs.InputUtils;
import biz.brarorex.pcng.scripting.apis.inputs.UserDetailsWrapper;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ClientManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CostCalculator;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.service.PrintWorkflowState;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.ClientSession;
import biz.brarorex.pcng.util.ApplicationException;

import java.util.Date;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrintScriptInputs {
  private static final Logger logger = LoggerFactory.getLogger(PrintScriptInputs.class);

  private final PrintEvent _printEvent;
  private final PrintWorkflowState _workflowState;
  private final ClientManager _clientManager;
  private final ConfigManager _configManager;
  private final CostCalculator _costCalculator;

  private final AccountManager _accountManager;
  private final UserManager _userManager;
  private final PrinterManager _printerManager;

  private final InputUtils _utils;

  private final JobWrapper _jobWrapper;
  /**
   * Stays null until getUser finds a user, and is then reused for the lifetime of this object.
   */
  UserDetailsWrapper _userDetails;
  private PrinterDetailsWrapper _printerDetails;
  private ClientWrapper _clientWrapper;

  public PrintScriptInputs(
      PrintEvent printEvent,
      PrintWorkflowState workflowState,
      ClientManager clientManager,
      ConfigManager configManager,
      CostCalculator costCalculator,
      CreditUtilities creditUtilities,
      UserManager userManager,
      AccountManager accountManager,
      PrinterManager printerManager) {
    _printEvent = printEvent;
    _workflowState = workflowState;
    _clientManager = clientManager;
    _configManager = configManager;
    _costCalculator = costCalculator;
    _userManager = userManager;
    _printerManager = printerManager;
    _accountManager = accountManager;
    _jobWrapper = new JobWrapper();
    // The credit utilities are passed only to InputUtils and are not kept as a field here.
    _utils = new InputUtils(creditUtilities, configManager);
  }

  @Override
  public String toString() {
    return "PrintScriptInputs";
  }

  public JobWrapper getJob() {
    return _jobWrapper;
  }

  public UserDetailsWrapper getUser() {
    if (_userDetails == null) {
      logger.debug("Fetching user details");
      // Lookup goes through the workflow state; when no user is found nothing is cached, so every
      // later call repeats the fetch and logs the warning again.
      User u = _workflowState.fetchAssociatedUser(_printEvent, _userManager);
      if (u == null) {
        logger.warn("Cannot find user associated with print job: {}", _printEvent.getAssociatedUser());
        return null;
      }
      _userDetails = new UserDetailsWrapper(u, _accountManager, _userManager);
    }
    return _userDetails;
  }

  public PrinterDetailsWrapper getPrinter() {
    if (_printerDetails == null) {
      logger.debug("Fetching printer details");
      // As with getUser, a missing printer is not cached, so each call retries the fetch until one
      // succeeds.
      Printer p = _workflowState.fetchPrinter(_printEvent, _printerManager);

      if (p == null) {
        logger.warn(
            "Cannot find printer for job: {}\\{}", _printEvent.getServerName(),
            _printEvent.getPrinterName());
        return null;
      }
      _printerDetails = new PrinterDetailsWrapper(p);
    }
    return _printerDetails;
  }

  /**
   * A name with a backslash after its first character is split at the first backslash into server
   * and printer, e.g. srv1\laser becomes server "srv1", printer "laser". Any other name, including
   * one starting with a backslash, is looked up on the print event's own server. A null name
   * throws NullPointerException at indexOf.
   */
  Printer findPrinter(String printerName) {
    Printer p;
    if (printerName.indexOf('\\') > 0) {
      // The regex "\\\\" matches a single literal backslash, and the limit of 2 leaves any further
      // backslashes inside the printer part.
      String[] t = printerName.split("\\\\", 2);
      p = _printerManager.findPrinter(t[0], t[1]);
    } else {
      p = _printerManager.findPrinter(_printEvent.getServerName(), printerName);
    }
    return p;
  }

  /**
   * Static wrapper around one Printer; its private constructor means only the enclosing class
   * creates it, through getPrinter.
   */
  public static class PrinterDetailsWrapper {

    private final Printer _printer;

    private PrinterDetailsWrapper(Printer printer) {
      _printer = printer;
    }

    public String getServerName() {
      return _printer.getServerName();
    }

    public String getPrinterName() {
      return _printer.getPrinterName();
    }

    public String getFullPrinterName() {
      // Use the current default locale, otherwise there isnt any way for
      // the a print script to do it
      return _printer.getLocalizedDisplayName(null);
    }

    /**
     * The doubled "is" prefix yields the bean property name isVirtualQueue, the same form the job
     * error message uses for isAnalysisComplete.
     */
    public boolean isIsVirtualQueue() {
      return _printer.isVirtual();
    }

    public boolean isIsDisabled() {
      return _printer.isCurrentlyDisabled();
    }

    /**
     * Fills the array in the set's iteration order with display names, not the lower-case group
     * names that isInGroup compares against.
     */
    public String[] getGroups() {
      Set<PrinterGroup> groups = _printer.getPrinterGroups();

      String[] groupNames = new String[groups.size()];
      int i = 0;
      for (PrinterGroup printerGroup : groups) {
        groupNames[i] = printerGroup.getDisplayName();
        i++;
      }
      return groupNames;
    }

    public boolean isInGroup(String groupName) {
      Set<PrinterGroup> s = _printer.getPrinterGroups();

      boolean inGroup = false;
      if (!s.isEmpty()) {
        // Trimmed and lower-cased before the exact equals, so " Lab " matches a group named "lab";
        // a null argument stays null and matches no group. An empty group set skips the loop and
        // returns false.
        groupName = StringUtils.lowerCase(StringUtils.trim(groupName));
        for (PrinterGroup printerGroup : s) {
          if (printerGroup.getGroupName().equals(groupName)) {
            inGroup = true;
            break;
          }
        }
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Printer '{}' in group '{}': {}", _printer.getDisplayName(), groupName, inGroup);
      }
      return inGroup;
    }

    public boolean isIsStatusError() {
      return _printer.getStatus().isErrorCode();
    }

    /**
     * When the printer is not in error, this returns the current time rather than null.
     */
    public Date getStatusInErrorSince() {
      if (_printer.getStatus().isErrorCode()) {
        return new Date(_printer.getStatusLastChangedTime());
      } else {
        return new Date();
      }
    }

    /**
     * Milliseconds since the last status change, divided by 1000 and truncated, e.g. 125,900 ms
     * gives 125; it returns 0 when the printer is not in error.
     */
    public int getStatusInErrorSeconds() {
      if (_printer.getStatus().isErrorCode()) {
        long lastStatusTime = _printer.getStatusLastChangedTime();
        long millisInError = System.currentTimeMillis() - lastStatusTime;
        return (int) (millisInError / 1000);
      } else {
        return 0;
      }
    }

    @Override
    public String toString() {
      return "Printer[serverName=" + getServerName() + ",printerName=" + getPrinterName() + "]";
    }

    public String getProperty(String key) {
      // User-defined properties are printer attributes with this prefix, e.g. key "site" reads
      // "script.user-defined.site".
      return _printer.getAttributes().getLongString("script.user-defined." + key);
    }

    public Double getNumberProperty(String key) {
      String fullKey = "script.user-defined." + key;
      Attributes<PrinterAttribute> attribs = _printer.getAttributes();

      // Existence is checked first so that an unset key gives null, letting scripts tell "unset"
      // apart from the 0.0 passed as getDouble's default.
      if (attribs.exists(fullKey)) {
        return attribs.getDouble(fullKey, 0.0);
      }
      return null;
    }
  }

  /**
   * Created once and reused; the wrapper holds no state of its own and reads the enclosing client
   * manager and event on every call.
   */
  public ClientWrapper getClient() {
    if (_clientWrapper == null) {
      _clientWrapper = new ClientWrapper();
    }
    return _clientWrapper;
  }

  public class ClientWrapper {

    /**
     * Not cached: each call asks the client manager for a popup session using the event's client
     * identity, user and spooled flag, and reports whether one exists.
     */
    public boolean isIsRunning() {
      ClientSession session = _clientManager.getClientSessionForPrintPopup(
          _printEvent.getClientIdentity(), _printEvent.getAssociatedUser(),
          _printEvent.isSpooledJob());
      if (logger.isDebugEnabled()) {
        logger.debug("Client running: {}", (session != null));
      }
      return (session != null);
    }

    @Override
    public String toString() {
      return "ClientInput";
    }
  }

  /**
   * Inner class that reads _printEvent on every call, so each getter reflects the event as it is
   * at that moment.
   */
  public class JobWrapper {

    public Date getDate() {
      return _printEvent.getEventTime();
    }

    public String getUsername() {
      return _printEvent.getAssociatedUser();
    }

    /**
     * Returns an empty string rather than null when no shared account is selected.
     */
    public String getSelectedSharedAccountName() {
      Account acct = _printEvent.getSharedAccount();
      if (acct == null) {
        return "";
      }
      return acct.getDisplayName();
    }

    public String getPrinterServerName() {
      return _printEvent.getServerName();
    }

    public String getPrinterName() {
      return _printEvent.getPrinterName();
    }

    public String getFullPrinterName() {
      // Joined with a single backslash, the same form findPrinter splits, e.g. srv1\laser.
      return _printEvent.getServerName() + "\\" + _printEvent.getPrinterName();
    }

    public String getDocumentName() {
      return _printEvent.getDocumentName();
    }

    public boolean isIsWebPrintJob() {
      return _printEvent.isWebPrintJob();
    }

    public boolean isIsMobilityPrintJob() {
      return _printEvent.isMobilityPrintJob();
    }

    @SuppressWarnings("deprecation")
    public String getClientMachine() {
      // trimToEmpty turns null or blank values into "", so scripts never receive null from these
      // source getters.
      return StringUtils.trimToEmpty(_printEvent.getClientMachine());
    }

    public String getClientIP() {
      return StringUtils.trimToEmpty(_printEvent.getClientIP());
    }

    /**
     * Use getJobSourceName() instead.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public String getClientMachineOrIP() {
      return StringUtils.trimToEmpty(_printEvent.getJobSourceName());
    }

    public String getJobSourceName() {
      // Reads getJobSourceNameNoTranslation, whereas the deprecated getClientMachineOrIP reads
      // getJobSourceName.
      return StringUtils.trimToEmpty(_printEvent.getJobSourceNameNoTranslation());
    }

    public boolean isIsAnalysisComplete() {
      // Complete exactly when the event is not a pre-notification, which is the same test the
      // guarded getters below apply, so scripts should check this first.
      boolean complete = !_printEvent.isPreNotification();
      if (logger.isDebugEnabled()) {
        logger.debug("Analysis complete: {}", complete);
      }
      return complete;
    }

    public String getPrinterLanguage() {
      return _printEvent.getPrinterLanguage();
    }

    public Object getTotalPages() {
      // Declared as Object so the shared guard can return any field type; primitive values come
      // back boxed.
      return returnIfNotPreNotification("totalPages", _printEvent.getTotalPages());
    }

    public Object getTotalSheets() {
      return returnIfNotPreNotification("totalSheets", _printEvent.getTotalSheets());
    }

    public Object getCost() {
      return returnIfNotPreNotification("cost", _printEvent.getCost());
    }

    public Object getCopies() {
      return returnIfNotPreNotification("copies", _printEvent.getCopies());
    }

    public Object getTotalColorPages() {
      return returnIfNotPreNotification("totalColorPages", _printEvent.getTotalColorPages());
    }

    public Object getTotalGrayscalePages() {
      // Derived as total pages minus colour pages, e.g. 10 total and 3 colour give 7; the
      // subtraction runs before the guard is checked.
      return returnIfNotPreNotification(
          "totalGrayscalePages", _printEvent.getTotalPages() - _printEvent.getTotalColorPages());
    }

    public Object isIsGrayscale() {
      return returnIfNotPreNotification("isGrayscale", _printEvent.isGrayScale());
    }

    public Object isIsColor() {
      // Simply the negation of the event's grayscale flag, so a job is always exactly one of
      // colour or grayscale.
      return returnIfNotPreNotification("isColor", !_printEvent.isGrayScale());
    }

    public Object isIsDuplex() {
      return returnIfNotPreNotification("isDuplex", _printEvent.isDuplex());
    }

    public Object getSpoolSizeKB() {
      return returnIfNotPreNotification("spoolSizeKB", _printEvent.getDocumentSizeKB());
    }

    public Object getPaperSizeName() {
      return returnIfNotPreNotification("paperSizeName", _printEvent.getPaperSizeName());
    }

    public Object getPaperSizeHeightMM() {
      return returnIfNotPreNotification("paperSizeHeightMM", _printEvent.getPaperHeightMM());
    }

    public Object getPaperSizeWidthMM() {
      return returnIfNotPreNotification("paperSizeWidthMM", _printEvent.getPaperWidthMM());
    }

    public Object getEnvironmentBulbHours() {
      double hours = 0;
      // Sheets times the configured watt-hours per sheet, divided by 60, e.g. 2.0 per sheet and 30
      // sheets give 60 / 60 = 1.0. A sheet count of zero or less skips the config read and gives
      // 0.
      if (_printEvent.getTotalSheets() > 0) {
        double watthoursPerSheet =
            _configManager.getDouble("environment.watt-hours-per-sheet");
        hours = (watthoursPerSheet * _printEvent.getTotalSheets()) / 60d;
      }

      return returnIfNotPreNotification("environmentBulbHours", hours);
    }

    public Object getEnvironmentTrees() {
      double trees = 0;
      // Sheets divided by the configured sheets per tree as a double, e.g. 500 sheets at 8333 per
      // tree give about 0.06.
      if (_printEvent.getTotalSheets() > 0) {
        double sheetsPerTree =
            _configManager.getDouble("environment.sheets-per-tree");
        trees = (_printEvent.getTotalSheets() / sheetsPerTree);
      }
      return returnIfNotPreNotification("environmentTrees", trees);
    }

    public Object getEnvironmentGramsCO2() {
      double gramsCO2 = 0;
      // Sheets times the configured grams per sheet, e.g. 5 g and 20 sheets give 100 g.
      if (_printEvent.getTotalSheets() > 0) {
        double co2persheet =
            _configManager.getDouble("environment.co2-grams-per-sheet");
        gramsCO2 = (co2persheet * _printEvent.getTotalSheets());
      }
      return returnIfNotPreNotification("environmentGramsCO2", gramsCO2);
    }

    /*
     * Many of these calls will only be possible once the job analysis as completed.
     * This function enforces this.
     */
    private Object returnIfNotPreNotification(String fieldName, Object value) {
      // The caller has already computed the value; the field name appears twice in the message so
      // the script author can see which read failed.
      if (_printEvent.isPreNotification()) {
        throw new ApplicationException(
            "Print script accessing job field '"
                + fieldName
                + "' before the job analysis is complete.  Update script to check that analysis is complete using 'inputs.job.isAnalysisComplete' before accessing '"
                + fieldName
                + "'.");
      }
      return value;
    }

    /**
     * Resolves the name through findPrinter and throws an ApplicationException if no printer
     * matches; otherwise the cost calculator prices the current event on that printer.
     */
    public double calculateCostForPrinter(String printerName) {
      Printer p = findPrinter(printerName);
      if (p == null) {
        throw new ApplicationException(
            "Unable to calculate cost for printer: " + printerName + ". Printer does not exist.");
      } else {
        if (logger.isDebugEnabled()) {
          logger.debug("Calculating cost of job on printer: {}", p.getDisplayName());
        }

        // Holding the event's monitor keeps other code that synchronizes on the same event from
        // seeing the temporary grayscale values written below.
        synchronized (_printEvent) {
          // A colour job sent to a printer whose colour detection mode is GRAYSCALE is priced as
          // if all its pages were grayscale.
          if (!_printEvent.isGrayScale()
              && p.getColorDetectionMode() == PrinterColorDetectionMode.GRAYSCALE) {
            // Special handling for grayscale printers so as
            // to calculate correctly
            int totalColorPagesBefore = _printEvent.getTotalColorPages();
            boolean grayscaleBefore = _printEvent.isGrayScale();
            boolean colorPageEstimatedBefore = _printEvent.isColorPagesEstimated();
            logger.debug("Grayscale printer calculating assuming grayscale");
            try {
              // Zero colour pages, the grayscale flag and the non-estimated flag together make the
              // calculator treat the job as entirely grayscale.
              _printEvent.setTotalColorPages(0);
              _printEvent.setGrayScale(true);
              _printEvent.setColorPagesEstimated(false);
              // Returning inside try still runs the finally block after the cost is computed, so
              // the event is restored even if calculateCost throws.
              return _costCalculator.calculateCost(p, _printEvent);
            } finally {
              // Restore old state
              _printEvent.setTotalColorPages(totalColorPagesBefore);
              _printEvent.setGrayScale(grayscaleBefore);
              _printEvent.setColorPagesEstimated(colorPageEstimatedBefore);
            }
          } else {
            return _costCalculator.calculateCost(p, _printEvent);
          }
        }
      }
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("PrintJob[");
      sb.append("date=").append(getDate()).append(',');
      sb.append("username=").append(getUsername()).append(',');
      sb.append("printer=")
          .append(getPrinterServerName())
          .append('\\')
          .append(getPrinterName())
          .append(',');
      sb.append("documentName=").append(getDocumentName()).append(',');
      // The analysis fields are appended only after this check because their getters would throw
      // during pre-notification; the check also writes a debug log on each call.
      if (isIsAnalysisComplete()) {
        sb.append("totalPages=").append(getTotalPages()).append(',');
        sb.append("paperSizeName=").append(getPaperSizeName()).append(',');
        sb.append("grayscale=").append(isIsGrayscale()).append(',');
        sb.append("duplex=").append(isIsDuplex());
      } else {
        sb.append("analysisComplete=false");
      }
      sb.append("]");
      return sb.toString();
    }
  }

  public InputUtils getUtils() {
    return _utils;
  }
}
