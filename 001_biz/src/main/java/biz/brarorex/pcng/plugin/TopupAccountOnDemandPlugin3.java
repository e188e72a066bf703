package biz.brarorex.pcng.plugin;

import biz.brarorex.pcng.util.ObjectUtils;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides account balance check ahead, prior to user input.
 */
public interface TopupAccountOnDemandPlugin3 extends TopupAccountOnDemandPlugin2 {

  /**
   * Accounts could potentially have a restriction from overdraft, meaning we need to constrain the
   * user topup valuation selection to within the account balance.
   *
   * @param userName The user responsible for the topup transaction, or parent user in the case of
   *     sub accounts.
   * @param accountCode The sub account code or <code>null</code> if this is the user account.
   * @param accountType The account type.
   * @return A container of the available credit of the user or sub-account prior to any topup.
   */
  @Nullable
  AvailableCredit getAvailableCreditForTopUp(
      String userName, @Nullable String accountCode,
      TopupAccountOnDemandPlugin.AccountType accountType);

  /**
   * Immutable. For a restricted account, the available credit is never negative.
   */
  class AvailableCredit {
    private static final Logger logger = LoggerFactory.getLogger(AvailableCredit.class);

    private final boolean _unlimited;
    private final double _available;

    public AvailableCredit(boolean unlimited, double available) {
      _unlimited = unlimited;
      _available = validateCredit(unlimited, available);
    }

    /**
     * Final and called from the constructor, so subclasses cannot change it. For example, (false,
     * -3.5) stores 0, while (true, -3.5) keeps -3.5.
     */
    final double validateCredit(boolean unlimited, double available) {
      // Negative credit on a restricted account is reported as zero
      if (!unlimited && available < 0) {
        logger.error(
            "Plugin '{}' reported restricted account with negative" + " credit: {}",
            getClass(),
            available);
        return 0;
      }
      logger.debug(
          "Plugin '{}' reported available credit: {}, restricted account:" + " {}",
          getClass(),
          available,
          !unlimited);
      return available;
    }

    public boolean isUnlimited() {
      return _unlimited;
    }

    public double getAvailable() {
      return _available;
    }

    @Override
    public String toString() {
      return ObjectUtils.createToStringBuilder(this)
          .append("unlimited", _unlimited)
          .append("available", _available)
          .toString();
    }
  }
}
