/*
 * Lets an administrator correct a single printer usage log. editPrintLog stores the log id and the
 * page to return to, then activates this page; each pageBeginRender reloads the log by id and
 * records its original cost and page count, which saveLog later subtracts to find what changed.
 * saveLog checks colour pages, can move the log to the user's personal account or a chosen shared
 * account, recomputes sheets and duplex pages, writes an audit entry and pushes the page, sheet
 * and cost differences into the user's and the global print statistics. getAccountModel supplies
 * the shared-account choices.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.UsageLogManager;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.ServiceUtils;
import biz.brarorex.pcng.service.statistics.PrintStatisticsUpdater;
import biz.brarorex.pcng.web.util.WebUtils;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page for editing printer usage logs.
 */
public abstract class PrintLogEdit extends BasePaperCutPage implements PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(PrintLogEdit.class);

    public abstract long getLogId();

    public abstract void setLogId(long logId);

    public abstract PrinterUsageLog getLog();

    public abstract void setLog(PrinterUsageLog log);

    public abstract String getSelectedButton();

    public abstract void setFromPageName(String fromPageName);

    public abstract String getFromPageName();

    public abstract boolean getAssociatePersonal();

    public abstract void setAssociatePersonal(boolean associatePersonal);

    public abstract Account getAssociatedShared();

    public abstract void setAssociatedShared(Account associatedShared);

    public abstract boolean getSelectingAccount();

    public abstract void setSelectingAccount(boolean selectingAccount);

    /**
     * Cost of the log as loaded from storage; saveLog derives the cost difference from it.
     */
    public abstract double getOrigCost();

    public abstract void setOrigCost(double origCost);

    public abstract int getOrigPageCount();

    public abstract void setOrigPageCount(int origPageCount);


    public abstract AccountManager getAccountManager();

    public abstract UserManager getUserManager();

    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract PrintStatisticsUpdater getPrintStatisticsUpdater();

    public abstract UsageLogManager getUsageLogManager();

    /**
     * Clearing the log and the selection flag here means the next render loads fresh data and does
     * not start in account-selection mode left over from an earlier edit.
     */
    public void editPrintLog(long logId, String fromPageName) {
        setLogId(logId);
        setLog(null);
        setFromPageName(fromPageName);
        setSelectingAccount(false);
        getRequestCycle().activate(this);
    }

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanEditPrintLogs);
    }

    /**
     * With no rewind check this also runs when the form is submitted, so the original cost and
     * page count are captured from the stored log on every request.
     */
    public void pageBeginRender(PageEvent event) {
        final PrinterUsageLog log = getUsageLogManager().getPrintLogById(getLogId());
        if (log == null) {
            logger.error("No print log found with id: {}", getLogId());
            addErrorMessage("No print log found with id: " + getLogId());
            // A missing log sends the user to the printer list with an error instead of rendering
            // an empty form.
            WebUtils.redirectToPage(event.getRequestCycle(), "PrinterList");
            return;
        }
        setLog(log);
        setOrigCost(log.getUsageCost());
        setOrigPageCount(log.getTotalPages());
        // The personal flag mirrors the current association; the shared account is preset only
        // when the log is already on a shared account, otherwise its earlier value is left.
        setAssociatePersonal(log.getAssociatedWithAccount().isAnyUserPersonalAccount());
        if (log.getAssociatedWithAccount().isSharedAccount()) {
            setAssociatedShared(log.getAssociatedWithAccount());
        }
    }

    public void saveLog(IRequestCycle cycle) {
        // Entering account-selection mode only sets a flag; the reassignment happens on a later
        // submit while the flag is still set.
        if ("SELECT_ACCOUNT".equals(getSelectedButton())) {
            setSelectingAccount(true);
            getUserManager().clearSession();
            return;
        }
        if ("CANCEL".equals(getSelectedButton())) {
            getUserManager().clearSession();
            returnToCallingPage();
            return;
        }

        ValidationDelegate delegate =
                (ValidationDelegate) getBeans().getBean("delegate");

        PrinterUsageLog log = getLog();

        // Colour pages may not exceed total pages, checked only for colour printers: 12 colour
        // pages on a 10-page job records an error against the colour-pages field.
        if (log.getPrinter().isSupportsColor()
            && log.getTotalColorPages() > log.getTotalPages()) {
            delegate.setFormComponent((IFormComponent) getComponent("inputColorPages"));
            delegate.record(getMessages().getMessage("too-many-color-pages"),
                    ValidationConstraint.CONSISTENCY);
        }

        // check for validation errors
        if (delegate.getHasErrors()) {
            // Every early exit in this method clears the user manager's session before returning.
            addErrorMessage(delegate.getFirstError().toString());
            getUserManager().clearSession();
            return;
        }

        // A balance warning is due when the cost changed beyond what creditsEqual treats as equal,
        // and also whenever accounts are reassigned below.
        boolean showBalanceWarning = !getCreditUtilities().creditsEqual(getOrigCost(), log.getUsageCost());

        // fix up booleans
        if (log.getPrinter().isSupportsColor()) {
            // On colour printers the grayscale flag is derived: zero colour pages means grayscale.
            log.setGrayScale(log.getTotalColorPages() == 0);
        }

        if (getSelectingAccount()) {
            showBalanceWarning = true;
            // Personal: both the associated and the charged account move to the user's built-in
            // account.
            if (getAssociatePersonal()) {
                log.setAssociatedWithAccount(log.getUsedByUser().getBuiltInUserAccount());
                log.setChargedToAccount(log.getAssociatedWithAccount());
            } else {
                // Shared with nothing selected is rejected before any statistics are touched.
                if (getAssociatedShared() == null) {
                    addErrorMessage(getMessage("no-shared-account-selected"));
                    getUserManager().clearSession();
                    return;
                }
                log.setAssociatedWithAccount(getAssociatedShared());

                // The charged account follows the new shared account when it was already shared,
                // or when it was personal and the user's select-account-charge-action is not
                // "PERSONAL"; otherwise it stays as it is.
                if (log.getChargedToAccount().isSharedAccount()) {
                    // already a shared account, so just make sure the setting hasn't changed
                    log.setChargedToAccount(getAssociatedShared());
                } else if (log.getChargedToAccount().isAnyUserPersonalAccount()
                           && !"PERSONAL".equals(log.getUsedByUser().getAttributes().getString(
                                    "select-account-charge-action", ""))) {
                    // no longer charging this shared usage to personal
                    log.setChargedToAccount(getAssociatedShared());
                }
            }
        }
        // otherwise just keep associated account as is

        // update stats, first grabbing our old values
        final int totalSheetsNew = ServiceUtils.calculatePrintJobSheets(log.getTotalPages(), log.getCopies(),
                log.isDuplex());
        // Differences are new minus original: 10 pages at 1.00 edited to 12 pages at 1.20 gives +2
        // pages and +0.20. The sheet difference reads the log's stored sheet count, so it must be
        // computed before setTotalSheets overwrites it.
        final int diffInTotalPages = log.getTotalPages() - getOrigPageCount();
        final int diffInTotalSheets = totalSheetsNew - log.getTotalSheets();
        final double diffInTotalCost = getLog().getUsageCost() - getOrigCost();

        // and now fix up the rest of the log
        log.setTotalSheets(totalSheetsNew);
        // Duplex pages are recomputed from pages, copies and the duplex flag, just like the sheet
        // count.
        log.setDuplexPages(ServiceUtils.calculateDuplexPages(log.getTotalPages(), log.getCopies(), log.isDuplex()));

        getApplicationLogManager().logInfo(getClass(), "PrintLogEdit.edited-log", new String[] { log.getDocumentName(),
                log.getUsedByUser().getUserName(), log.getPrinter().getDisplayName(),
                formatDateTime(log.getUsageDate()), getPaperCutVisit().getUserName() });

        // update the user statistics with the difference taking place in the
        // edited log
        editUserStatistics(diffInTotalPages, diffInTotalSheets, diffInTotalCost);

        // update the global statistics with the difference taking
        // place in the edited log.
        getPrintStatisticsUpdater().updateGlobalStats(
                                         diffInTotalPages,
                                         diffInTotalSheets,
                                         diffInTotalCost,
                                         log.getUsageDate().getTime());

        // Selection mode ends after any completed save; only OK shows the messages and leaves the
        // page, other buttons stay here with the changes applied.
        setSelectingAccount(false);
        if ("OK".equals(getSelectedButton())) {
            addStatusMessage(getMessage("save-success"));
            if (showBalanceWarning) {
                addWarningMessage(getMessage("balance-change-warning"));
            }
            returnToCallingPage();
        }
    }

    private void editUserStatistics(int diffInTotalPages, int diffInTotalSheets, double diffInTotalCost) {
        // Reloads the user by name, adds the page and sheet differences to the lifetime totals,
        // passes all three differences with the job's date to the rolling statistics, then saves
        // the user.
        final User user = getUserManager().getUser(getLog().getUsedByUser().getUserName());

        user.getPrintStatistics().setTotalPages(user.getPrintStatistics().getTotalPages() + diffInTotalPages);
        user.getPrintStatistics().setTotalSheets(user.getPrintStatistics().getTotalSheets() + diffInTotalSheets);

        user.updateRollingJobStatistics(diffInTotalPages, diffInTotalSheets, diffInTotalCost,
                getLog().getUsageDate().getTime());

        getUserManager().saveUser(user);
    }

    /**
     * Builds a new model on every call from the shared accounts ordered on accountName, removing
     * the first template account found; the loop stops after that one removal.
     */
    public IPropertySelectionModel getAccountModel() {
        return new IPropertySelectionModel () {

            private final List<Account> _accounts;

            {
                _accounts = getAccountManager().findSharedAccounts("", "accountName", false, 0, -1);

                // remove template account
                Iterator<Account> iter = _accounts.iterator();
                while (iter.hasNext()) {
                    Account account = iter.next();
                    if (account.isTemplateAccount()) {
                        iter.remove();
                        break;
                    }
                }
            }

            @Override
            public String getLabel(int index) {
                final Account account = (Account) getOption(index);
                if (account.isParentAccount()) {
                    // Parent accounts show their parent name; sub-accounts show their sub name
                    // behind dashes so they read as nested under the parent.
                    return(account.getParentName());
                } else {
                    return("---- " + account.getSubName());
                }
            }

            @Override
            public Object getOption(int index) {
                return _accounts.get(index);
            }

            @Override
            public int getOptionCount() {
                return _accounts.size();
            }

            @Override
            public String getValue(int index) {
                // Option values are list positions, so translateValue returns the same account
                // only if the list has the same order on submit as when it was rendered.
                return String.valueOf(index);
            }

            @Override
            public Object translateValue(String value) {
                return getOption(Integer.parseInt(value));
            }
        };
    }

    private void returnToCallingPage() {
        // With no calling page recorded, falls back to the PrinterLog page.
        if (StringUtils.isBlank(getFromPageName())) {
            // just go back to default if no calling page specified
            getRequestCycle().activate("PrinterLog");
        } else {
            getRequestCycle().activate(getFromPageName());
        }
    }
}
