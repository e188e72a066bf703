package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the Logs section pages (the print log page "PrinterLog", whose page has no class of
 * its own, and the audit log). It supplies the section's access right and the tab list.
 */
public abstract class LogPage extends BasePaperCutPage {

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessGlobalJobLogs);
    }

    /**
     * @return the log pages the logged-in user may see, in display order
     */
    public List<String> getLogPages() {
        final AccessRightList rights = getPaperCutVisit().getAccessRights();
        final List<String> pages = new ArrayList<>();
        if (rights.hasAccessRight(AccessRight.CanAccessGlobalJobLogs)) {
            pages.add("PrinterLog");
        }
        if (rights.hasAccessRight(AccessRight.CanAccessApplicationLogSection)) {
            pages.add("ApplicationLog");
        }
        if (rights.hasAccessRight(AccessRight.CanAccessAuditLogSection)
                && getConfigManager().getBoolean("logging.audit-logging-enabled")) {
            pages.add(AuditLog.PAGE_NAME);
        }
        return pages;
    }
}
