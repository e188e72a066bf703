/*
 * Last step of the site setup wizard. Rendering it marks setup complete. The setup data is then
 * cleared with a redirect Home, either on submit or at once when no related servers were recorded.
 */
package biz.brarorex.pcng.web.setup.site;

import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.web.util.WebUtils;

import com.google.common.base.Strings;

import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;

public abstract class SetupSiteDevices extends BaseSiteSetupPage implements IExternalPage {

    public final static String NAME = SetupSiteDevices.class.getSimpleName();

    public abstract String getSelectedButton();

    @Override
    public void pageBeginRender(PageEvent event) {
        super.pageBeginRender(event);
        // Runs on every render of this page, so reaching the page is what completes setup.
        finishSetup();
        // With no related servers the joined string is empty, so there is nothing to list.
        if (Strings.isNullOrEmpty(getSetupData().getRelatedServers())) {
            goHome(event.getRequestCycle());
        }
    }

    @Override
    public void formSubmit(IRequestCycle cycle) {
        super.formSubmit(cycle);

        // 1. Submit - just return to homepage.
        if (!isValidSubmit()) {
            return;
        }

        goHome(cycle);
    }

    /**
     * Description message formatted with this computer's name.
     */
    public String getDescription2() {
        return getMessages().format("description2", NetworkUtils.getComputerName());
    }

    private void goHome(IRequestCycle cycle) {
        clearSetupData();
        WebUtils.redirectToPage(cycle.getPage("Home"));
    }
}
