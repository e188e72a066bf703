/*
 * Wizard page, shown only for Professional organisations, where the administrator chooses whether
 * to use all users or a single test user. On submit it checks the choice, stores the strategy in
 * the shared setup data and moves to the next page.
 */
package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.service.LicenseManager;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.valid.IValidationDelegate;
import org.apache.tapestry.valid.ValidationConstraint;

public abstract class SetupAccountSelection extends BaseSetupPage {
    public static final String NAME = "SetupAccountSelection";

    public abstract String getStrategy();
    
    public abstract String getSelectedButton();

    @Override
    protected boolean displayPage(SetupData data) {
        return (getSetupData().getOrgType() == LicenseManager.License.OrganizationType.Professional);
    }

    public void formSubmit(IRequestCycle cycle) {
        setErrorMessage("");
        if ("previous".equals(getSelectedButton())) {
            gotoPreviousPage(NAME, cycle);
            return;
        }

        final IValidationDelegate delegate = (IValidationDelegate) getBeans().getBean("delegate");

        String strategyStr = getStrategy();
        
        // When no option is chosen the strategy is null, and this is recorded as a required-field
        // error.
        if (strategyStr == null) {
            delegate.record(getMessages().getMessage("strategy-required"), ValidationConstraint.REQUIRED);
            return;
        }
        
        // Only the exact string ALL selects AllUsers; any other value, such as SINGLE, means
        // SingleUser.
        SetupData.AccountSelectionStrategy strategy = strategyStr.equals("ALL") ? SetupData.AccountSelectionStrategy.AllUsers : SetupData.AccountSelectionStrategy.SingleUser;
        
        if (strategy == SetupData.AccountSelectionStrategy.SingleUser) {
            if (StringUtils.isBlank(getSetupData().getAccountSelectionTestUser())) {
                delegate.record(getMessages().getMessage("test-user-required"), ValidationConstraint.REQUIRED);
                return;
            }
        }
        else {
            // Clears any test user entered earlier, so an all-users setup keeps no stale name.
            getSetupData().setAccountSelectionTestUser("");
        }
        
        getSetupData().setAccountSelectionStrategy(strategy);

        gotoNextPage(NAME, cycle);
    }
}
