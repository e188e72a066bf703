/*
 * Wizard page where the administrator picks the organisation type, defaulting to Professional for
 * the ChargeBack edition. Changing the type resets the initial user credit and sets the initial
 * restriction flag in the shared setup data. Later pages read that data: account selection is
 * shown only for Professional and user credit only for Educational.
 */
package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.util.ApplicationEdition;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.valid.IValidationDelegate;
import org.apache.tapestry.valid.ValidationConstraint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SetupOrgType extends BaseSetupPage implements PageRenderListener {
    private static final Logger logger = LoggerFactory.getLogger(SetupOrgType.class);

    public static final String NAME = "SetupOrgType";

    public abstract String getSelectedButton();

    public abstract LicenseManager.License.OrganizationType getOrgType();
    public abstract void setOrgType(LicenseManager.License.OrganizationType orgType);

    @Override
    public void pageBeginRender(PageEvent event) {
        super.pageBeginRender(event);
        // Defaulting is skipped while a form is rewinding, so it only affects a normal page
        // render, and only when no type is selected yet.
        if (!event.getRequestCycle().isRewinding()) {
            if (getOrgType() == null && getApplicationInfo().getApplicationEdition() == ApplicationEdition.ChargeBack) {
                logger.debug("Setting default to professional because edition is ChargeBack");
                setOrgType(LicenseManager.License.OrganizationType.Professional);
            }
        }
    }

    public void formSubmit(IRequestCycle cycle) {
        setErrorMessage("");
        if ("previous".equals(getSelectedButton())) {
            gotoPreviousPage(NAME, cycle);
            return;
        }

        final IValidationDelegate delegate = (IValidationDelegate) getBeans().getBean("delegate");
        
        final LicenseManager.License.OrganizationType orgType = getOrgType();

        if (orgType == null) {
            delegate.record(getMessages().getMessage("org-type-required"), ValidationConstraint.REQUIRED);
            return;
        }
        
        // Resubmitting the same type keeps any credit and restriction settings already made; only
        // a real change resets them.
        if(getSetupData().getOrgType() != orgType) {
            logger.debug("Org type changed to: " + orgType);
            getSetupData().setOrgType(orgType);
            // For example, switching from Commercial to Educational sets credit to 0.0 and marks
            // users as initially restricted.
            getSetupData().setInitialUserCredit(0.0);
            // Educational versions are initially restricted, others are not
            getSetupData().setUserInitiallyRestricted(orgType==LicenseManager.License.OrganizationType.Educational);
        }

        gotoNextPage(NAME, cycle);
    }

    /**
     * These getters expose the three organisation type constants to the page for its choices.
     */
    public LicenseManager.License.OrganizationType getEduOrgType() {
        return LicenseManager.License.OrganizationType.Educational;
    }
    public LicenseManager.License.OrganizationType getComOrgType() {
        return LicenseManager.License.OrganizationType.Commercial;
    }
    public LicenseManager.License.OrganizationType getProOrgType() {
        return LicenseManager.License.OrganizationType.Professional;
    }
}
