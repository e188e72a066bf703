/*
 * First step of the site setup wizard. Submitting it clears messages and moves to the next step
 * when the form has no validation errors.
 */
package biz.brarorex.pcng.web.setup.site;

import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IRequestCycle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SetupSiteStart extends BaseSiteSetupPage implements IExternalPage {

    private static final Logger logger = LoggerFactory.getLogger(SetupSiteStart.class);

    public final static String NAME = SetupSiteStart.class.getSimpleName();

    @Override
    public void formSubmit(IRequestCycle cycle) {
        super.formSubmit(cycle);

        if (isValidSubmit()) {
            gotoNextPage(NAME, cycle);
        }
    }

}
