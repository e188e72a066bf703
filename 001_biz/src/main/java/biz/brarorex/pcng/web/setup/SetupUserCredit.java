/*
 * Initial user credit step, reached through navigation only for Educational organizations. On
 * submit it steps back without checks, stays on the page while the validation delegate holds
 * errors, and otherwise advances.
 */
package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.service.LicenseManager;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.valid.IValidationDelegate;

public abstract class SetupUserCredit extends BaseSetupPage {

	public static final String NAME = "SetupUserCredit";

	public abstract String getSelectedButton();

	@Override
	protected boolean displayPage(SetupData data) {
		return getSetupData().getOrgType() == LicenseManager.License.OrganizationType.Educational;
	}

	public void formSubmit(IRequestCycle cycle) {
		setErrorMessage("");

		if ("previous".equals(getSelectedButton())) {
			gotoPreviousPage(NAME, cycle);
			return;
		}

		IValidationDelegate delegate = (IValidationDelegate) getBeans().getBean("delegate");

		if (delegate.getHasErrors()) {
			return;
		}

		gotoNextPage(NAME, cycle);
	}

}
