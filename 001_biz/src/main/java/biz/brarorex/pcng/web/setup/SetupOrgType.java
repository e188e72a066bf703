/*
 * Organization type wizard step. On render it sets an unset choice to Professional when the
 * edition is ChargeBack. On submit it either steps back, or requires a type, copies it into the
 * shared SetupData and advances.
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

	public abstract void setOrgType(LicenseManager.License.OrganizationType organizationType);

	@Override
	public void pageBeginRender(PageEvent event) {
		super.pageBeginRender(event);

		// Skipped while rewinding a submitted form, so the default is applied only while building
		// the page for display.
		if (!event.getRequestCycle().isRewinding()) {
			// If this is the initial rendering, default the organisation type

			if (getOrgType() == null) {
				if (getApplicationInfo().getApplicationEdition() == ApplicationEdition.ChargeBack) {

					logger.debug("Setting default to professional because edition is ChargeBack");
					setOrgType(LicenseManager.License.OrganizationType.Professional);
				}
			}
		}

	}

	public void formSubmit(IRequestCycle cycle) {
		setErrorMessage("");

		// The previous button skips validation, so going back works even with no type chosen.
		if ("previous".equals(getSelectedButton())) {
			gotoPreviousPage(NAME, cycle);
			return;
		}

		IValidationDelegate delegate = (IValidationDelegate) getBeans().getBean("delegate");

		LicenseManager.License.OrganizationType orgType = getOrgType();

		if (orgType == null) {
			// Recording the error on the delegate and returning keeps this page active so the
			// error can be shown.
			delegate.record(getMessages().getMessage("org-type-required"), ValidationConstraint.REQUIRED);
			return;
		}

		// An unchanged type keeps the user's credit settings. A change, for example Commercial to
		// Educational, sets credit to 0.0 and restriction to true, while a change to any other
		// type sets restriction to false.
		if (getSetupData().getOrgType() != orgType) {
			// Any change to the org type resets the initial user credit and restriction.

			logger.debug("Org type changed to: {}", orgType);
			getSetupData().setOrgType(orgType);
			getSetupData().setInitialUserCredit(0.0);
			getSetupData().setUserInitiallyRestricted(orgType == LicenseManager.License.OrganizationType.Educational);
		}

		gotoNextPage(NAME, cycle);
	}

	/**
	 * @return Enum for educational organizations
	 */
	public LicenseManager.License.OrganizationType getEduOrgType() {
		return LicenseManager.License.OrganizationType.Educational;
	}

	/**
	 * @return Enum for commercial organizations
	 */
	public LicenseManager.License.OrganizationType getComOrgType() {
		return LicenseManager.License.OrganizationType.Commercial;
	}

	/**
	 * @return Enum for professional organizations
	 */
	public LicenseManager.License.OrganizationType getProOrgType() {
		return LicenseManager.License.OrganizationType.Professional;
	}

}
