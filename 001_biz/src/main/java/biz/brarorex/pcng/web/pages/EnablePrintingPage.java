package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the Enable Printing section pages (the print deploy page "PrintDeploy", whose page has
 * no class of its own, and the mobility print options). It supplies the section's access rights
 * and the tab list.
 */
public abstract class EnablePrintingPage extends BasePaperCutPage {

    /**
     * Any print enablement right opens these pages (see {@link AccessRightList#hasPrintEnablementRights()}).
     */
    @Override
    public AccessRightList getPageAccessRights() {
        final AccessRightList rights = new AccessRightList(AccessRight.CanAccessMobileBYODSection,
                AccessRight.CanAccessUniversalPrintSection);
        rights.add(AccessRight.getAllPrintDeployAdminPermissions());
        return rights;
    }

    /**
     * @return the print enablement pages the logged-in user may see, in display order
     */
    public List<String> getEnablePrintingPages() {
        final AccessRightList rights = getPaperCutVisit().getAccessRights();
        final List<String> pages = new ArrayList<>();
        if (rights.hasPrintDeployAdminRights()) {
            pages.add("PrintDeploy");
        }
        if (rights.hasMobilityPrintAdminRights()) {
            pages.add(OptionsMobile.PAGE_NAME);
        }
        if (rights.hasAccessRight(AccessRight.CanAccessUniversalPrintSection)
                && getConfigManager().getBoolean("universal-print.enabled")) {
            pages.add("UniversalPrint");
        }
        return pages;
    }
}
