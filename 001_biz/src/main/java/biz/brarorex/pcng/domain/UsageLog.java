/*
 * Declares the contract for a usage record: when it occurred, which user and account it belongs
 * to, what it cost, and a type code.
 */
package biz.brarorex.pcng.domain;

import java.util.Date;

/**
 * Implemented by all usage log.
 */
public interface UsageLog extends Domain {
	/**
	 * Type codes that callers can compare against the value of getUsageType.
	 */
	static final String USAGE_TYPE_PRINT = "PRINT";
	static final String USAGE_TYPE_NET = "NET";
	static final String USAGE_TYPE_WEB_CASHIER = "WEB_CASHIER";

	Date getUsageDate();

	void setUsageDate(Date usedDate);

	Date getUsageDay();

	void setUsageDay(Date usedDay);

	User getUsedByUser();

	void setUsedByUser(User usedByUser);

	double getUsageCost();

	void setUsageCost(double costUsed);

	/**
	 * Has no matching setter, so callers cannot assign the type.
	 */
	String getUsageType();

	Account getAssociatedWithAccount();

	void setAssociatedWithAccount(Account account);

}
