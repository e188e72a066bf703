package biz.brarorex.pcng.ext.paymentgateway.touchnetOnecard;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * A card account in the Onecard system: the account id and, when configured, the account type
 * the money is held in.
 */
public class TouchnetOnecardAccount {

  private final String _accountId;

  @Nullable
  private final String _accountType;

  public TouchnetOnecardAccount(String accountId, @Nullable String accountType) {
    _accountId = accountId;
    _accountType = accountType;
  }

  public String getAccountId() {
    return _accountId;
  }

  @Nullable
  public String getAccountType() {
    return _accountType;
  }

  /**
   * For logging: all but the last four characters of the account id are masked.
   */
  @Override
  public String toString() {
    final String id = StringUtils.defaultString(_accountId);
    final int shown = Math.min(4, id.length());
    return "TouchnetOnecardAccount{accountId='" + StringUtils.repeat("*", id.length() - shown)
        + id.substring(id.length() - shown) + "', accountType='" + _accountType + "'}";
  }
}
