/*
 * Wizard page for the initial user credit, displayed only for Educational organisations. Its
 * submit steps back, stops on validation errors, or advances to the next page.
 */
package biz.brarorex.pcng.web.setup;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.valid.IValidationDelegate;

public abstract class SetupUserCredit extends BaseSetupPage {
    public static final String NAME = "SetupUserCredit";

    public abstract String getSelectedButton();

    @Override
    protected boolean displayPage(SetupData data) {
        switch(getSetupData().getOrgType()) {
            case Educational: return true;
            default: return false;            
        }
    }

    public void formSubmit(IRequestCycle cycle) {
        setErrorMessage("");
        if ("previous".equals(getSelectedButton())) {
            gotoPreviousPage(NAME, cycle);
            return;
        }

        final IValidationDelegate delegate = (IValidationDelegate) getBeans().getBean("delegate");

        // Field validators have already recorded any errors in the delegate, and returning here
        // leaves the user on this page.
        if (delegate.getHasErrors()) {
            return;
        }

        gotoNextPage(NAME, cycle);
    }
}
