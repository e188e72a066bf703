/*
 * Runs the printer-selection step of the web print wizard for a registered user, taking wizard
 * state through `activate` and passing it on to the options step. `pageValidate` sends the user
 * elsewhere if the feature is off, no state is present, or the user has no printers.
 * `pageBeginRender` copies the stored server and printer names into the script-bound properties.
 * `formSubmit` sends a button press to quick-find, back, or next. Next checks the chosen printer
 * against the printer manager and the user's accessible list, and clears the choice if a check
 * fails. The inner table model pages through the same accessible-printer list and caches its row
 * count.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ListUtils;
import biz.brarorex.pcng.web.UserWebPrintData;
import biz.brarorex.pcng.web.util.CustomContent;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.Iterator;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("squid:S1192") // suppression on duplicated strings
public abstract class UserWebPrintSelectPrinter extends UserWebPrintBasePage implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(UserWebPrintSelectPrinter.class);

    public static final String PAGE_NAME = "UserWebPrintSelectPrinter";

    private static final String CUSTOM_PRINTERS_SVG = "printer-map.svg";
    private static final String CUSTOM_PRINTERS_HTML = "printer-map.html";

    /**
     * Set by `activate`. It is null when the page is reached without going through the wizard, a
     * case that `pageValidate` catches by redirecting.
     */
    @Nullable
    public abstract UserWebPrintData getData();
    public abstract void setData(UserWebPrintData data);

    @Override
    public abstract String getQuickFindPrinter();

    /**
     * Hold the server and printer names chosen on the client side. `formSubmitNext` uses them only
     * when both are non-blank, and `deselectPrinter` clears them.
     */
    public abstract String getServerNameFromJS();
    public abstract void setServerNameFromJS(@Nullable String value);
    public abstract String getPrinterNameFromJS();
    public abstract void setPrinterNameFromJS(@Nullable String value);

    public abstract String getSelectedButton();

    /**
     * Read only when a custom printer map exists (see `isShowPrinterList`); otherwise the list is
     * always shown.
     */
    public abstract boolean isShowPrinterListRaw();
    public abstract void setShowPrinterListRaw(boolean value);

    @Override
    public abstract PrinterManager getPrinterManager();
    public abstract UserManager getUserManager();

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.RegisteredUser);
    }

    @Override
    public void pageValidate(PageEvent event) {
        // Checked first, so a disabled feature goes to the summary page before any state check or
        // printer lookup.
        if (!getConfigManager().getBoolean("user.web-print.enable")) {
            logger.info("Attempt to access Web Print page when feature is disabled.");
            WebUtils.redirectToPage(event.getRequestCycle(), "UserSummary");
            return;
        }
        if (getData() == null) {
            String remoteAddr = event.getRequestCycle().getRequestContext().getRequest().getRemoteAddr();
            logger.warn("No Web Print wizard state. Direct access or possible error. Redirecting to wizard start page. Request from {} to page {}", remoteAddr, PAGE_NAME);
            addErrorMessage(getMessage("unexpected-error"));
            WebUtils.redirectToPage(getRequestCycle(), "UserWebPrint");
            return;
        }
        // An empty list is only fatal when no quick-find term was entered. `getRowCount` runs the
        // accessible-printer query once and caches the result.
        if (StringUtils.isBlank(getQuickFindPrinter()) && getTableModel().getRowCount() == 0) {
            logger.warn("User accessed Web Print wizard but no printers are available. Either Web Print is not enabled on any printers or all available printers are disabled.");
            // Clears the cached zero count so a later `getRowCount` queries again instead of
            // reusing it.
            getTableModel().resetRowCount();
            addWarningMessage(getMessage("no-printers-available"));
            WebUtils.redirectToPage(getRequestCycle(), "UserWebPrint");
        }
    }

    @Override
    public void pageBeginRender(PageEvent event) {
        // Relies on `getData()` being non-null, which `pageValidate` enforces by redirecting.
        setServerNameFromJS(getData().getServerName());
        setPrinterNameFromJS(getData().getPrinterName());
    }

    private User getUser() {
        String userName = getPaperCutVisit().getUserName();
        return getUserManager().getUser(userName);
    }

    public void activate(UserWebPrintData data, IRequestCycle cycle) {
        // State must be set before `cycle.activate` so that validation and rendering of this page
        // can see it.
        setData(data);
        if (logger.isDebugEnabled()) {
            String userName = getPaperCutVisit().getUserName();
            logger.debug("User {} at Web Print step 1, data: {}", userName, data);
        }
        cycle.activate(this);
    }

    public void formSubmit(IRequestCycle cycle) {
        // A null or unrecognised button value falls through to Next. Quick-find only forces the
        // list visible and re-renders the page.
        if("QUICK-FIND".equals(getSelectedButton())) {
            setShowPrinterListRaw(true); //just make sure list is displayed
        } else if("BACK".equals(getSelectedButton())) {
            formSubmitBack(cycle);
        } else {
            formSubmitNext(cycle);
        }
    }

    public void formSubmitBack(IRequestCycle cycle) {
        ((UserWebPrint)cycle.getPage("UserWebPrint")).activate(cycle);
    }

    @SuppressWarnings("squid:S3457") // suppression on wrong string format
    public void formSubmitNext(IRequestCycle cycle) {
        // Script values replace the stored pair only when both are present. If one is blank, the
        // stored names are kept as they are.
        if (StringUtils.isNotBlank(getServerNameFromJS()) && StringUtils.isNotBlank(getPrinterNameFromJS())) {
            logger.debug("Server and printer name are populated via JS. Saving.");
            getData().setServerName(getServerNameFromJS());
            getData().setPrinterName(getPrinterNameFromJS());
        }

        if (StringUtils.isBlank(getData().getServerName()) || StringUtils.isBlank(getData().getPrinterName())) {
            logger.error("Form submitted without a printer selected.");
            addErrorMessage(getMessage("no-printer-selected"));
            return;
        }

        // Four checks run in order: the printer exists, is not disabled, has web print enabled,
        // and is in the user's accessible list. Each failure clears the selection and shows the
        // same message, leaving the user on this step.
        Printer printer = getPrinterManager().findPrinter(getData().getServerName(), getData().getPrinterName());
        // ensure the chosen printer is available
        if (printer == null) {
            logger.debug("Chosen printer was not found: {}\\{}", getData().getServerName(), getData().getPrinterName());
            deselectPrinter();
            addErrorMessage(getMessage("printer-not-available"));
            return;
        }
        if (printer.isCurrentlyDisabled()) {
            deselectPrinter();
            addErrorMessage(getMessage("printer-not-available"));
            return;
        }
        if (!printer.isWebPrintEnabled()) {
            deselectPrinter();
            addErrorMessage(getMessage("printer-not-available"));
            return;
        }
        if (!isAccessiblePrinter(printer)) {
            logger.debug("Chosen printer is not accessible to user: {}\\{}", getData().getServerName(), getData().getPrinterName());
            deselectPrinter();
            addErrorMessage(getMessage("printer-not-available"));
            return;
        }
        ((UserWebPrintOptionsAndAccountSelection)cycle.getPage("UserWebPrintOptionsAndAccountSelection")).activate(getData(), cycle);
    }

    /**
     * Matches on the unnormalised server and printer names, using null-safe, case-sensitive
     * `StringUtils.equals`. This is the same form that `setSelectedPrinter` stores.
     */
    private boolean isAccessiblePrinter(Printer printer) {
        for (Printer p : getAccessiblePrinterList(getUser(), null, true)) {
            if (StringUtils.equals(p.getServerNameUnnormalised(), printer.getServerNameUnnormalised())
                    && StringUtils.equals(p.getPrinterNameUnnormalised(), printer.getPrinterNameUnnormalised())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears both the wizard state and the script-bound copies, so the next render and submit
     * start with no printer chosen.
     */
    private void deselectPrinter() {
        getData().setServerName(null);
        getData().setPrinterName(null);
        setServerNameFromJS(null);
        setPrinterNameFromJS(null);
    }

    public boolean isEnablePrintersIFrame() {
        return CustomContent.fileExistsInWebDir(CUSTOM_PRINTERS_SVG) || CustomContent.fileExistsInWebDir(CUSTOM_PRINTERS_HTML);
    }

    /**
     * With no custom map file, the list is always visible. With one, the list appears only after
     * the raw flag is set, for example by quick-find.
     */
    public boolean isShowPrinterList() {
        if (!isEnablePrintersIFrame()) {
            return true;
        }
        return isShowPrinterListRaw();
    }

    public String getPrintersIFrameSrc() {
        // When both custom files exist, the SVG is used.
        if (CustomContent.fileExistsInWebDir(CUSTOM_PRINTERS_SVG)) {
            return "/custom/" + CUSTOM_PRINTERS_SVG;
        }
        return "/custom/" + CUSTOM_PRINTERS_HTML;
    }

    @CheckForNull
    public Printer getSelectedPrinter() {
        String serverName = getData().getServerName();
        String printerName = getData().getPrinterName();
        // If either name is missing and the user can reach exactly one printer, that printer is
        // returned as the selection without being written into the wizard state. With zero or two
        // or more printers, the result is null.
        if (serverName == null || printerName == null) {
            // If user has only a single available printer then ensure that printer is selected
            List<Printer> printers = getAccessiblePrinterList(getUser(), null, true);
            if (printers.size() == 1) {
                return printers.getFirst();
            }
            return null;
        }
        return getPrinterManager().findPrinter(serverName, printerName);
    }

    public void setSelectedPrinter(Printer printer) {
        // A null printer clears both stored names.
        String serverName = null, printerName = null;
        if (printer != null) {
            serverName = printer.getServerNameUnnormalised();
            printerName = printer.getPrinterNameUnnormalised();
        }
        getData().setServerName(serverName);
        getData().setPrinterName(printerName);
    }

    @Nullable
    private PrinterTableModel _tableModel;

    public PrinterTableModel getTableModel() {
        if (_tableModel == null) {
            _tableModel = new PrinterTableModel();
        }
        return _tableModel;
    }

    protected class PrinterTableModel implements IBasicTableModel {

        /**
         * -1 means not yet computed. `getRowCount` fills it lazily and `resetRowCount` sets it
         * back.
         */
        private int count = -1;

        @Override
        public int getRowCount() {
            if (count < 0) {
                count = getAccessiblePrinterList(getUser(), null, true).size();
            }
            return count;
        }

        public void resetRowCount() {
            count = -1;
        }

        @Override
        public Iterator<Printer> getCurrentPageRows(int startIndex, int maxResults, ITableColumn objSortColumn, boolean sortDesc) {
            String orderOn = objSortColumn == null ? null : objSortColumn.getColumnName();
            List<Printer> allPrinters = getAccessiblePrinterList(getUser(), orderOn, sortDesc);
            List<Printer> page = ListUtils.applyOffsetAndLimit(allPrinters, startIndex, maxResults);
            resetRowCount();
            return page.iterator();
        }
    }
}
