/*
 * Page that adds nothing beyond requiring the ReleaseStationManager access right to open it.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;

public abstract class PrinterRelease extends BasePaperCutPage {
	@Override
	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.ReleaseStationManager);
	}
}
