/*
 * Base for pages in the options section: it requires the options-section access right, names the
 * menu section, and builds the list of option sub-page names to show. getOptionsPages streams a
 * fixed, ordered list of page class simple names through two filters, one on application edition
 * and one on a configuration flag, keeping the original order. Two handlers send the request cycle
 * to other pages.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.util.ApplicationEdition;
import biz.brarorex.pcng.util.ApplicationInfo;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.tapestry.IRequestCycle;

public abstract class OptionsPage extends BasePaperCutPage {
    /**
     * List order is the display order; entries are simple class names, matched by string equality
     * in the filters below.
     */
    private static final List<String> OPTIONS_PAGES = ImmutableList.of(
            OptionsGeneral.class.getSimpleName(),
            JobTicketing.class.getSimpleName(),
            OptionsCapture.class.getSimpleName(),
            OptionsNotify.class.getSimpleName(),
            OptionsUserSync.class.getSimpleName(),
            AdminRightsList.class.getSimpleName(),
            OptionsBackup.class.getSimpleName(),
            OptionsTools.class.getSimpleName(),
            OptionsAdvanced.class.getSimpleName());

    @Override
    public AccessRightList getPageAccessRights() {
        return new AccessRightList(AccessRight.CanAccessOptionsSection);
    }

    public String getMenuSectionName() {
        return "Options";
    }

    public List<String> getOptionsPages(){
        // A page is kept only if both predicates accept it; a new list is built on every call.
        return OPTIONS_PAGES.stream()
                            .filter(mfEditionPages())
                            .filter(integrationToolsPage())
                            .collect(Collectors.toList());
    }

    /**
     * display ticketing and printer capture only for MF edition
     *
     * @return Predicate
     */
    private Predicate<String> mfEditionPages() {
        return page -> {
            // The edition is read per page, so on MF every page passes; on any other edition only
            // JobTicketing and OptionsCapture are dropped.
            if (ApplicationInfo.getInstance().getApplicationEdition() == ApplicationEdition.MF) {
                return true;
            } else if (page.equals(JobTicketing.class.getSimpleName()) || page.equals(OptionsCapture.class.getSimpleName())){
                return false;
            }
            return true;
        };
    }

    private Predicate<String> integrationToolsPage() {
        return page -> {
            // The flag defaults to true when unset, so OptionsTools is hidden only when the
            // setting is explicitly false.
            if (getConfigManager().getBooleanWithDefault("web.product-integrations.enabled", true)) {
                return true;
            } else if (page.equals(OptionsTools.class.getSimpleName())){
                return false;
            }
            return true;
        };
    }

    public void gotoPrintNotifications(IRequestCycle cycle) {
        PrinterGlobalOptions.gotoPage(cycle);
    }

    public void gotoMobilityPrint(IRequestCycle cycle){
        cycle.activate(OptionsMobile.PAGE_NAME);
    }
}
