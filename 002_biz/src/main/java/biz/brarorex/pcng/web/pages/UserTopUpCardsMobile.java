/*
 * Mobile variant of the top-up card page; it inherits all of that page's behaviour unchanged.
 */
package biz.brarorex.pcng.web.pages;

public abstract class UserTopUpCardsMobile extends
		biz.brarorex.pcng.web.pages.UserTopUpCards {

}
