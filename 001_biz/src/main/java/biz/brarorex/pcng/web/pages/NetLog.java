/*
 * Net usage log page whose only logic is requiring the internet section access right; everything
 * else comes from the base page.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;

/**
 * Page showing the net usage log.
 */
public abstract class NetLog
	extends BasePaperCutPage
{
	@Override
	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.CanAccessInternetSection);
	}
}
