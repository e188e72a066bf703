package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.printer.GroupACLPrintFilter;
import biz.brarorex.pcng.domain.printer.PrintEventFilter;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserManager;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Base of the Web Print wizard pages that list printers: finds the Web Print printers the user may
 * print to.
 */
public abstract class UserWebPrintBasePage extends BasePaperCutPage {

    public abstract PrinterManager getPrinterManager();

    public abstract UserManager getUserManager();

    /**
     * @return the quick-find text the printer list is filtered by
     */
    public abstract String getQuickFindPrinter();

    /**
     * Enabled Web Print printers (no templates) matching the quick-find text.
     */
    protected PrinterFilter loadFilter() {
        final PrinterFilter f = new PrinterFilter();
        f.setDisabled(false);
        f.setIncludeTemplate(false);
        f.setWebPrintEnabled(true);
        f.setLikeNameOrSerialOrPhysicalPrinterID(getQuickFindPrinter());
        return f;
    }

    /**
     * @return the printers of {@link #loadFilter()} less those whose group access filter keeps the
     *         user out
     */
    protected List<Printer> getAccessiblePrinterList(User user, @Nullable String orderOn, boolean sortDesc) {
        // The whole list is fetched: the group check below drops rows after the query, so paging in
        // the database would give short pages.
        final List<Printer> printers = getPrinterManager().findPrinters(loadFilter(), orderOn, sortDesc, -1, -1);

        final Iterator<Printer> it = printers.iterator();
        while (it.hasNext()) {
            final Printer printer = it.next();
            // Filters apply unless they are limited to restricted users and this user is unrestricted.
            if (!printer.isApplyFiltersToRestrictedOnly() || user.getBuiltInUserAccount().isRestricted()) {
                for (PrintEventFilter filter : printer.getPrintEventFilters(true)) {
                    if (filter instanceof GroupACLPrintFilter && !isInAnyGroup(user, (GroupACLPrintFilter) filter)) {
                        it.remove();
                        break;
                    }
                }
            }
        }
        return printers;
    }

    private boolean isInAnyGroup(User user, GroupACLPrintFilter filter) {
        for (String groupName : filter.getAllowedGroups()) {
            if (getUserManager().isUserMemberOfGroup(user, groupName)) {
                return true;
            }
        }
        return false;
    }
}
