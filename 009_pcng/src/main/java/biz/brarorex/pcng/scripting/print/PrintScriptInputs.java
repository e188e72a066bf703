/*
 * Exposes a print job and its context to print scripts through one root object whose getters
 * return small wrapper objects for the job, its user, its printer, the client and helper
 * utilities. The job wrapper reads straight from the shared PrintEvent. The user and printer
 * wrappers are loaded lazily from the database through the workflow state and cached on first
 * success. Job fields that depend on analysis pass through one guard that throws while the event
 * is still a pre-notification, so scripts must check isAnalysisComplete first. The cost on another
 * printer is found by briefly rewriting the event under its own lock and restoring it afterwards.
 */
package biz.brarorex.pcng.scripting.print;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterColorDetectionMode;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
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
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.Formatter;

import java.util.Date;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Passed to print scripts and gives them access to all the Print Script functions and properties.
 */
@SuppressWarnings({ "PMD.AtLeastOneConstructor", "PMD.AvoidInstantiatingObjectsInLoops" })
public class PrintScriptInputs {

    private static final Log logger = LogFactory.getLog(PrintScriptInputs.class);

    // Prepended to every key that scripts pass to the getProperty and getNumberProperty methods,
    // so a script asking for "limit" reads "script.user-defined.limit" from the config, user or
    // printer attributes.
    public static final String SCRIPT_PROPERTY_PREFIX = "script.user-defined.";

    // Shared event that the job wrapper reads and that calculateCostForPrinter changes
    // temporarily; every inner wrapper reaches it through this field.
    private final PrintEvent _printEvent;

    private final PrintWorkflowState _workflowState;

    private final ClientManager _clientManager;

    private final ConfigManager _configManager;

    private final CostCalculator _costCalculator;

    private final CreditUtilities _creditUtilities;

    private final UserManager _userManager;

    private final AccountManager _accountManager;

    private final PrinterManager _printerManager;

    private final JobWrapper _jobWrapper;

    private final InputUtils _utils;

    public PrintScriptInputs(final PrintEvent printEvent, final PrintWorkflowState workflowState,
            final ClientManager clientManager, final ConfigManager configManager, final CostCalculator costCalculator,
            final CreditUtilities creditUtilities, final UserManager userManager, final AccountManager accountManager,
            final PrinterManager printerManager) {
        _printEvent = printEvent;
        _workflowState = workflowState;
        _clientManager = clientManager;
        _configManager = configManager;
        _costCalculator = costCalculator;
        _creditUtilities = creditUtilities;
        _userManager = userManager;
        _accountManager = accountManager;
        _printerManager = printerManager;
        // Job and utility wrappers are built eagerly because they only read fields of this object;
        // the user, printer and client wrappers are created on first request.
        _jobWrapper = new JobWrapper();
        _utils = new InputUtils();
    }

    @Override
    public String toString() {
        return "PrintScriptInputs";
    }

    public JobWrapper getJob() {
        return _jobWrapper;
    }

    // Cached user wrapper; stays null until a lookup finds the user, and unlike the other caches
    // it has package access.
    UserDetailsWrapper _userDetails = null;

    public UserDetailsWrapper getUser() {
        if (_userDetails == null) {
            logger.debug("Fetching user details");

            // A missing user is not cached, so each later call repeats the database lookup and
            // logs another warning.
            final User u = _workflowState.getAssociatedUserFromDB(_printEvent, _userManager);
            if (u == null) {
                logger.warn("Cannot find user associated with print job: " + _printEvent.getAssociatedUser());
                return null;
            }
            _userDetails = new UserDetailsWrapper(u);
        }
        return _userDetails;
    }

    // Cached printer wrapper, filled by getPrinter on the first successful lookup.
    private PrinterDetailsWrapper _printerDetails = null;

    // Created by getClient on first use; the wrapper itself holds no state.
    private ClientWrapper _clientWrapper;

    public PrinterDetailsWrapper getPrinter() {
        if (_printerDetails == null) {
            logger.debug("Fetching printer details");

            // As with the user, a failed lookup is not cached and is retried on every call.
            final Printer p = _workflowState.getPrinterFromDB(_printEvent, _printerManager);
            if (p == null) {
                logger.warn("Cannot find printer for job: " + _printEvent.getServerName() + '\\'
                        + _printEvent.getPrinterName());
                return null;
            }
            _printerDetails = new PrinterDetailsWrapper(p);
        }
        return _printerDetails;
    }

    // Accepts "server\printer"; a bare printer name is looked up on the job's server
    Printer findPrinter(final String printerName) {

        final Printer p;

        // The index must be above zero, so a name that starts with a backslash is looked up as a
        // bare printer name on the job's server.
        if (printerName.indexOf('\\') > 0) {
            // Limit 2 splits only at the first backslash: "srv\q\x" gives server "srv" and printer
            // "q\x".
            final String[] t = printerName.split("\\\\", 2);
            p = _printerManager.getPrinter(t[0], t[1]);
        } else {
            p = _printerManager.getPrinter(_printEvent.getServerName(), printerName);
        }
        return p;
    }

    // Static, unlike the other wrappers, because it needs only its own printer plus the static
    // prefix and logger.
    public static class PrinterDetailsWrapper {

        private final Printer _printer;

        private PrinterDetailsWrapper(final Printer printer) {
            _printer = printer;
        }

        public String getServerName() {
            return _printer.getServerName();
        }

        public String getPrinterName() {
            return _printer.getPrinterName();
        }

        public String getFullPrinterName() {
            return _printer.getDisplayableName(null);
        }

        public boolean isIsVirtualQueue() {
            return _printer.isVirtualQueue();
        }

        public boolean isIsDisabled() {
            return _printer.isCurrentlyDisabled();
        }

        /**
         * Builds the array from display names in the set's iteration order, while isInGroup
         * compares against getGroupName instead.
         */
        public String[] getGroups() {

            final Set<PrinterGroup> groups = _printer.getPrinterGroups();
            final String[] groupNames = new String[groups.size()];

            int i = 0;

            for (final PrinterGroup group : groups) {
                groupNames[i] = group.getDisplayName();
                i++;
            }
            return groupNames;
        }

        public boolean isInGroup(String groupName) {
            final Set<PrinterGroup> s = _printer.getPrinterGroups();

            boolean inGroup = false;

            // The name is normalised only when the printer has groups, so with an empty set the
            // debug line shows the argument as it was passed.
            if (s.size() > 0) {
                // Trims and lowercases before an exact comparison, so " Color " matches a group
                // named "color"; a null argument stays null and matches nothing.
                groupName = StringUtils.lowerCase(StringUtils.trim(groupName));

                for (final PrinterGroup printerGroup : s) {
                    if (printerGroup.getGroupName().equals(groupName)) {
                        inGroup = true;
                        break;
                    }
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Printer '" + _printer.getDisplayName() + "' in group '" + groupName + "': " + inGroup);
            }
            return inGroup;
        }

        public boolean isIsStatusError() {
            return _printer.getStatus().isErrorCode();
        }

        /**
         * When the printer is not in error this returns the current time rather than null.
         */
        public Date getStatusInErrorSince() {
            if (_printer.getStatus().isErrorCode()) {
                return new Date(_printer.getStatusLastChangedTime());
            }
            return new Date();
        }

        public int getStatusInErrorSeconds() {
            if (_printer.getStatus().isErrorCode()) {
                final long lastStatusTime = _printer.getStatusLastChangedTime();
                // Elapsed wall time since the last status change; integer division truncates, so
                // 90,500 ms gives 90 seconds.
                final long millisInError = System.currentTimeMillis() - lastStatusTime;
                return (int) (millisInError / 1000L);
            }
            return 0;
        }

        @Override
        public String toString() {
            return new StringBuilder("Printer[").append("serverName=").append(getServerName()).append(",").append(
                    "printerName=").append(getPrinterName()).append("]").toString();
        }

        public String getProperty(final String key) {
            // Uses the long-string accessor, while the user wrapper reads the same keys with
            // getString; both pass null as the default.
            return _printer.getAttributes().getLongString(SCRIPT_PROPERTY_PREFIX + key, null);
        }

        public Double getNumberProperty(final String key) {
            final String fullKey = SCRIPT_PROPERTY_PREFIX + key;

            final Attributes attribs = _printer.getAttributes();
            // Checking existence first lets a script tell an unset key (null) from a stored value;
            // the 0.0 default is passed only once the key is known to exist.
            if (attribs.exists(fullKey)) {
                return attribs.getDouble(fullKey, 0.0);
            }
            return null;
        }

    }

    // Inner class so that balance and group checks can use the enclosing account and user
    // managers.
    public class UserDetailsWrapper {

        private final User _user;

        private UserDetailsWrapper(final User user) {
            _user = user;
        }

        public String getUsername() {
            return _user.getUserName();
        }

        public String getFullName() {
            // Blank or null text fields come back as empty strings, so scripts can compare them
            // without null checks.
            return StringUtils.trimToEmpty(_user.getFullName());
        }

        public String getEmail() {
            return StringUtils.trimToEmpty(_user.getEmail());
        }

        public String getOffice() {
            return StringUtils.trimToEmpty(_user.getOffice());
        }

        public String getDepartment() {
            return StringUtils.trimToEmpty(_user.getDepartment());
        }

        public double getBalance() {
            // The account manager is asked on every call rather than the total being kept on the
            // wrapper.
            return _accountManager.getTotalUserBalance(_user);
        }

        public boolean isRestricted() {
            return _user.getBuiltInUserAccount().isRestricted();
        }

        public boolean isInGroup(final String groupName) {
            final boolean r = _userManager.isUserMemberOfGroup(_user, groupName);
            if (logger.isDebugEnabled()) {
                logger.debug("User '" + _user.getUserName() + "' in group '" + groupName + "': " + r);
            }
            return r;
        }

        @Override
        public String toString() {
            return new StringBuilder("User[").append("username=").append(getUsername()).append(",").append("fullName=")
                    .append(getFullName()).append(",").append("restricted=").append(isRestricted()).append("]")
                    .toString();
        }

        /**
         * Declared as Object although the value comes from getString, with null as the default.
         */
        public Object getProperty(final String key) {
            return _user.getAttributes().getString(SCRIPT_PROPERTY_PREFIX + key, null);
        }

        public Double getNumberProperty(final String key) {
            final String fullKey = SCRIPT_PROPERTY_PREFIX + key;

            final Attributes attribs = _user.getAttributes();
            if (attribs.exists(fullKey)) {
                return attribs.getDouble(fullKey, 0.0);
            }
            return null;
        }
    }

    public ClientWrapper getClient() {
        if (_clientWrapper == null) {
            _clientWrapper = new ClientWrapper();
        }
        return _clientWrapper;
    }

    public class ClientWrapper {

        public boolean isIsRunning() {
            // Checked on each call, not cached: the client counts as running when a popup session
            // exists for the job's client identity and user.
            final ClientSession session = _clientManager.getClientSessionForPrintPopup(
                    _printEvent.getClientIdentity(), _printEvent.getAssociatedUser());

            if (logger.isDebugEnabled()) {
                logger.debug("Client running: " + (session != null));
            }

            return session != null;
        }

        @Override
        public String toString() {
            return "ClientInput";
        }
    }

    public InputUtils getUtils() {
        return _utils;
    }

    public class InputUtils {

        public String formatBalance(final double balance) {
            return _creditUtilities.formatBalance(balance, null);
        }

        public String formatCost(final double cost) {
            return _creditUtilities.formatCost(cost, null);
        }

        /**
         * Any Number is converted to double first, so a Long and an Integer are formatted the same
         * way; a null number throws NullPointerException.
         */
        public String formatNumber(final Number number, final int decimals) {
            return Formatter.formatNumber(number.doubleValue(), decimals, null);
        }

        public String getProperty(final String propName) {
            // Reads global configuration, unlike the user and printer wrappers, which read
            // per-object attributes.
            return _configManager.getString(SCRIPT_PROPERTY_PREFIX + propName, null);
        }

        public Double getNumberProperty(final String propName) {
            final String fullKey = SCRIPT_PROPERTY_PREFIX + propName;
            // Same rule as the printer and user number properties: an absent key gives null rather
            // than 0.0.
            if (_configManager.propertyExists(fullKey)) {
                return _configManager.getDouble(fullKey, 0.0);
            }
            return null;
        }

        @Override
        public String toString() {
            return "InputUtils";
        }
    }

    // Inner class that reads the enclosing event live, so its values reflect any change to the
    // event, including the temporary ones made inside calculateCostForPrinter.
    public class JobWrapper {

        public JobWrapper() {
        }

        public Date getDate() {
            return _printEvent.getEventTime();
        }

        public String getUsername() {
            return _printEvent.getAssociatedUser();
        }

        public String getSelectedSharedAccountName() {
            final Account acct = _printEvent.getSharedAccount();
            if (acct == null) {
                // A job with no shared account selected yields an empty string instead of null.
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
            // Joins the names with a backslash, the same form that findPrinter splits.
            return _printEvent.getServerName() + '\\' + _printEvent.getPrinterName();
        }

        public String getDocumentName() {
            return _printEvent.getDocumentName();
        }

        public boolean isIsWebPrintJob() {
            return _printEvent.isWebPrintJob();
        }

        public String getClientMachine() {
            return StringUtils.trimToEmpty(_printEvent.getClientMachine());
        }

        public String getClientIP() {
            return StringUtils.trimToEmpty(_printEvent.getClientIP());
        }

        public String getClientMachineOrIP() {
            return StringUtils.trimToEmpty(_printEvent.getClientMachineOrIp());
        }

        public boolean isIsAnalysisComplete() {
            // Analysis counts as complete whenever the event is not a pre-notification; the
            // guarded getters below rely on this check.
            final boolean complete = !_printEvent.isPreNotification();
            if (logger.isDebugEnabled()) {
                logger.debug("Analysis complete: " + complete);
            }
            return complete;
        }

        public Object getTotalPages() {
            // Primitive results are boxed to Object so they can pass through the guard; the event
            // getter runs before the guard decides.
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
            // Derived rather than stored: 10 total pages with 3 colour pages gives 7.
            return returnIfNotPreNotification("totalGrayscalePages", _printEvent.getTotalPages()
                    - _printEvent.getTotalColorPages());
        }

        public Object isIsGrayscale() {
            return returnIfNotPreNotification("isGrayscale", _printEvent.isGrayScale());
        }

        public Object isIsColor() {
            // The negation of isGrayscale, so once analysis is complete exactly one of the two is
            // true.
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
            double hours = 0.0;
            // A zero or negative sheet count skips the config read and reports 0.0.
            if (_printEvent.getTotalSheets() > 0) {
                double watthoursPerSheet = _configManager.getDouble("environment.watt-hours-per-sheet");
                // Multiplies the configured per-sheet figure by the sheet count and divides by 60;
                // with 2.0 per sheet and 30 sheets that gives 1.0.
                hours = (watthoursPerSheet * _printEvent.getTotalSheets()) / 60.0;
            }
            return returnIfNotPreNotification("environmentBulbHours", hours);
        }

        public Object getEnvironmentTrees() {
            double trees = 0.0;
            if (_printEvent.getTotalSheets() > 0) {
                int sheetsPerTree = _configManager.getInteger("environment.sheets-per-tree");
                // The cast makes this floating-point division, so 250 sheets at 500 per tree gives
                // 0.5 instead of 0; a configured 0 yields Infinity rather than an exception.
                trees = (double) _printEvent.getTotalSheets() / sheetsPerTree ;
            }
            return returnIfNotPreNotification("environmentTrees", trees);
        }
        
        public Object getEnvironmentGramsCO2() {
            double gramsCO2 = 0.0;
            if (_printEvent.getTotalSheets() > 0) {
                double co2persheet = _configManager.getDouble("environment.co2-grams-per-sheet");
                // Linear in sheets: 5.0 grams per sheet over 4 sheets gives 20.0.
                gramsCO2 = co2persheet * _printEvent.getTotalSheets() ;
            }
            return returnIfNotPreNotification("environmentGramsCO2", gramsCO2);
        }
        

        private Object returnIfNotPreNotification(String fieldName, Object value) {
            // Every analysis-dependent getter throws here during pre-notification; the message
            // names the field and tells the script author to check inputs.job.isAnalysisComplete
            // first.
            if (_printEvent.isPreNotification()) {
                throw new ApplicationException("Print script accessing job field '" + fieldName + "' "
                        + "before the job analysis is complete.  Update script to check that analysis is "
                        + "complete using 'inputs.job.isAnalysisComplete' before accessing '" + fieldName + "'.");
            }
            return value;
        }

        /**
         * Temporarily changes the printer of the job and calculates the cost for printing on that printer.
         */
        public double calculateCostForPrinter(final String printerName) {

            // Accepts either "server\printer" or a bare name on the job's current server, through
            // findPrinter.
            final Printer p = findPrinter(printerName);
            if (p == null) {
                throw new ApplicationException("Unable to calculate cost for printer: " + printerName
                        + ". Printer does not exist.");
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Calculating cost of job on printer: " + p.getDisplayName());
            }

            // Locking the event keeps other code that synchronizes on it from seeing the borrowed
            // printer names while the cost is computed.
            synchronized (_printEvent) {
                // The original names are captured before any change, so the outer finally can put
                // them back even when the calculation throws.
                final String serverBefore = _printEvent.getServerName();
                final String printerBefore = _printEvent.getPrinterName();
                try {
                    _printEvent.setServerName(p.getServerName());
                    _printEvent.setPrinterName(p.getPrinterName());

                    // A colour job sent to a printer whose detection mode is GRAYSCALE is priced
                    // as all-grayscale: colour pages are set to zero and the estimated flag is
                    // cleared for this calculation only.
                    if (!_printEvent.isGrayScale()
                            && p.getColorDetectionMode() == PrinterColorDetectionMode.GRAYSCALE) {
                        final int totalColorPagesBefore = _printEvent.getTotalColorPages();
                        final boolean grayscaleBefore = _printEvent.isGrayScale();
                        final boolean colorPageEstimatedBefore = _printEvent.isColorPagesEstimated();
                        logger.debug("Grayscale printer calculating assuming grayscale");
                        try {
                            _printEvent.setServerName(p.getServerName());
                            _printEvent.setPrinterName(p.getPrinterName());
                            _printEvent.setTotalColorPages(0);
                            _printEvent.setGrayScale(true);
                            _printEvent.setColorPagesEstimated(false);
                            // Returning here still runs both finally blocks: the inner one
                            // restores the colour fields, then the outer one restores the server
                            // and printer.
                            return _costCalculator.calculateCost(_workflowState, _printEvent);
                        } finally {
                            _printEvent.setTotalColorPages(totalColorPagesBefore);
                            _printEvent.setGrayScale(grayscaleBefore);
                            _printEvent.setColorPagesEstimated(colorPageEstimatedBefore);
                        }
                    }
                    // Colour settings are left as they are when the job is already grayscale or
                    // the target printer does not use GRAYSCALE detection.
                    return _costCalculator.calculateCost(_workflowState, _printEvent);
                } finally {
                    _printEvent.setPrinterName(printerBefore);
                    _printEvent.setServerName(serverBefore);
                }
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("PrintJob[");
            sb.append("date=").append(getDate()).append(',');
            sb.append("username=").append(getUsername()).append(',');
            sb.append("printer=").append(getPrinterServerName()).append('\\').append(getPrinterName()).append(',');
            sb.append("documentName=").append(getDocumentName()).append(',');
            // Checks completion first, so the guarded getters below never throw while a
            // pre-notification job is turned into text.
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
}
