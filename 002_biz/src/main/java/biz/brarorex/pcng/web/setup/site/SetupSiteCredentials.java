/*
 * Credentials step of the site setup wizard. On submit it either goes back, or it checks the form
 * and the collected setup data, runs performSetup and moves on to the devices step. Any failure
 * leaves the user on this page with an error message.
 */
package biz.brarorex.pcng.web.setup.site;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.tapestry.IExternalPage;
import org.apache.tapestry.IRequestCycle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SetupSiteCredentials extends BaseSiteSetupPage implements IExternalPage {

    private static final Logger logger = LoggerFactory.getLogger(SetupSiteCredentials.class);

    public final static String NAME = SetupSiteCredentials.class.getSimpleName();

    @CheckForNull
    public abstract String getUserName();

    public abstract void setUserName(@Nullable String username);

    public abstract String getPassword();

    public abstract void setPassword(String password);

    public abstract String getSelectedButton();

    public boolean isPromptPrimaryCredentials() {
        return true;
    }

    @Override
    public void formSubmit(IRequestCycle cycle) {
        super.formSubmit(cycle);

        // 1. "Previous" button press goes back to the previous page.
        if ("previous".equals(getSelectedButton())) {
            gotoPreviousPage(NAME, cycle);
            return;
        }

        if (!isValidSubmit()) {
            return;
        }

        // 2. Ensure our Site Server is correctly configured.
        boolean result = performSetup();
        // performSetup has already added its own entry to the error list; this also sets the
        // single error message shown on the page.
        if (!result) {
            setErrorMessage(getMessage("setup-error"));
            return;
        }

        gotoNextPage(NAME, cycle);
    }

    @Override
    protected boolean isValidSubmit() {
        if (super.isValidSubmit()) {
            // Field validation passes first; this then rejects data that has neither a hostname
            // with a port nor both a username and password.
            if (!getSetupData().isValid()) {
                logger.error("Setup data is missing during page submit, cannot continue - please restart setup: {}", getSetupData());
                setErrorMessage(getMessage("setup-incomplete-data"));
                return false;
            }
            return true;
        }

        return false;
    }
}
