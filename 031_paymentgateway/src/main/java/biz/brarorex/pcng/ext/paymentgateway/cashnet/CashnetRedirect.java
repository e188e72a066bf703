package biz.brarorex.pcng.ext.paymentgateway.cashnet;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.access.AccessRight;
import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;
import biz.brarorex.pcng.plugin.PluginManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.web.pages.BasePaperCutPage;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.PageRedirectException;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;

public abstract class CashnetRedirect extends BasePaperCutPage implements PageRenderListener {

	private static final Log logger = LogFactory.getLog(CashnetRedirect.class);
	
	public static final String PAGE_NAME = CashnetRedirect.class.getSimpleName();

	public abstract User getUser();
	public abstract void setUser(User user);
	
	public abstract double getAmount();
	public abstract void setAmount(double amount);
	
	public abstract String getOrderId();
	public abstract void setOrderId(String orderId);

	public abstract NotificationManager getNotificationManager();
	
	
	public CashnetRedirect() {
		/*
		 * Nothing to do here
		 */
	}
	
	public AccessRightList getPageAccessRights() {
		return new AccessRightList(AccessRight.RegisteredUser);
	}

	/**
	 * Activation method: creates a new order for the user and shows this page.
	 */
	public void activate(IRequestCycle cycle, User user, double amount) {
		setUser(user);
		setAmount(amount);
		
		String orderId = getCashnetPlugin().createNewOrder(user.getUserName(), amount);
		setOrderId(orderId);
		
		logger.debug("Created order " + orderId + " for user " + user.getUserName() +
				". Redirecting user to CASHNet.");

		cycle.activate(this);
	}

	public void pageBeginRender(PageEvent event) {
		if (getUser() == null) {
			// A redirect should occur only with user info, otherwise go to process payment page
			throw new PageRedirectException(ExtnCashnet.PAGE_NAME);
		}
	}
	
	public String getFormattedAmount() {
		String formattedAmount = GatewayUtils.formatNumber(getAmount(), 2, Locale.US, false);
		return formattedAmount;
	}
	
	public String getReturnURL() {
		HttpServletRequest request = getRequestCycle().getRequestContext().getRequest();
		return getCashnetPlugin().getReturnURL(request.getScheme(), request.getServerName(),
				request.getServerPort(), getOrderId());
	}
	
	/** 
	 * Url to redirect to for the actual payment gateway
	 **/
	public String getSubmitURL() {
		return getCashnetPlugin().getSubmitURL();
	}
	
	/**
	 * @return The user e-mail address if configured, otherwise null.
	 */
	public String getUserEmail() {
		User user = getUser();
		if (user == null) {
			// No user, which shouldn't happen.
			return null;
		} else {
			// An empty e-mail address is returned as null.
			return StringUtils.trimToNull(getCashnetPlugin().getUserEmail(user));
		}
	}
	
	public String getDescription() {
		return getCashnetPlugin().getDescription();
	}
	
	/**
	 * @return Code for the item to be bought at CASHNet.
	 */
	public String getItemCode() {
		return getCashnetPlugin().getItemCode();
	}
	
	/**
	 * @return User's full name for use in the form
	 */
	public String getUserFullName() {
		User user = getUser();
		if (user == null) {
			// No user, which shouldn't happen.
			return null;
		} else {
			return StringUtils.trimToNull(user.getFullName());
		}
	}
	
	public String getOrderIdRefType() {
		return getCashnetPlugin().getOrderIdRefType();
	}
	
	private CashnetPlugin getCashnetPlugin() {
		return PluginManager.getInstance().getPluginByClass(CashnetPlugin.class);
	}
	
}
