/*
 * A contract for one usage record, such as printing or network use. It is tied to a user and
 * optionally to an account, and holds charged and standard costs, allowed and refunded flags, and
 * a usage date and day. getUsageType has no setter, so each implementation fixes its own type.
 */
package biz.brarorex.pcng.domain;

import java.util.Date;

public interface UsageLog extends Domain {

    public static final String USAGE_TYPE_PRINT = "PRINT";
    public static final String USAGE_TYPE_NET = "NET";

    Date getUsageDate();

    void setUsageDate(Date usageDate);

    Date getUsageDay();

    void setUsageDay(Date usageDay);

    User getUsedByUser();

    void setUsedByUser(User usedByUser);

    double getUsageCost();

    void setUsageCost(double usageCost);

    double getStandardUsageCost();

    void setStandardUsageCost(double standardUsageCost);

    boolean isUsageAllowed();

    void setUsageAllowed(boolean usageAllowed);

    boolean isFullyRefunded();

    void setFullyRefunded(boolean fullyRefunded);

    String getUsageType();

    Account getAssociatedWithAccount();

    void setAssociatedWithAccount(Account account);
}
