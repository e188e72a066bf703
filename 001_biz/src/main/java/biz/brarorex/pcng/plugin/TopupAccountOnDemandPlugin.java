package biz.brarorex.pcng.plugin;

import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A {@link Plugin} implementation should implement this interface if it wants to set a top up amount for a User or a Shared account at the release of a job. The amended amount set by
 * return value {@link TopupAccountOnDemandPlugin#getTopup(double, String, String, AccountType, Map)} will be added as top up for the transaction cost.
 */

public interface TopupAccountOnDemandPlugin extends Plugin {

  /**
   * Defines what type of account.
   * 
   */
  public static enum AccountType {
    /**
     * Tells getTopup whether owningAccount names a user account or a shared account.
     */
    UserAccount,
    SharedAccount
  };

  /**
   * Class to hold top up data to be returned by method {@link TopupAccountOnDemandPlugin#getTopup(double, String, String, AccountType, Map)}
   * 
   *
   */
  public static class TopupResponse {

    /**
     * Both fields are mutable through setters, so a plugin can adjust a response after building
     * it.
     */
    private double _topupAmount;
    private String _transactionComment;

    /**
     * The amount and comment are stored as given; a negative amount or a null comment is not
     * checked here.
     */
    public TopupResponse(double topupAmount, String transactionComment) {
      this._topupAmount = topupAmount;
      this._transactionComment = transactionComment;
    }

    public double getTopupAmount() {
      return _topupAmount;
    }

    public void setTopupAmount(double topupAmount) {
      this._topupAmount = topupAmount;
    }

    public String getTransactionComment() {
      return _transactionComment;
    }

    public void setTransactionComment(String transactionComment) {
      this._transactionComment = transactionComment;
    }

    @Override
    public String toString() {
      // Reflection output lists every field, so any field added later shows up here automatically.
      return ToStringBuilder.reflectionToString(this);
    }
  }

  /**
   * Get amended top up amount for a transaction cost.
   * 
   * @param costOfJob cost of the release of the found print job.
   * @param authenticatedUserId ID of the authenticated user account used to release the job.
   * @param owningAccount Account targeted by the top up which can be either the user account of the Shared account selected by the user.
   * @param accountType Defines if owningAccount is a UserAccount or a SharedAccount
   * @param jobParameters map of both job parameters from the job author as well as some system defined keys.
   * @return An amended amount for the top up, null if no more top up are to be performed.
   */
  TopupResponse getTopup(double costOfJob, String authenticatedUserId, String owningAccount, AccountType accountType, Map<String, String> jobParameters);

}
