/*
 * Holds one reply from the card account service, built either by Jackson or through the
 * constructors, and turns it into the values the top-up plugin needs. isSuccess, getBalance and
 * getMessage read the Status, ResponseStatus and Result fields together. A reply counts as
 * successful only when its status is "OK" and its Result reports a passing transaction. getBalance
 * should only be called after isSuccess returns true, because it reads the Result without a null
 * check.
 */
package biz.brarorex.pcng.ext.paymentgateway.touchnetOnecard;

import biz.brarorex.pcng.util.ObjectUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, so extra fields in a
 * reply do not stop it from being parsed.
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class TouchnetOnecardResponse implements Serializable
{
  // Compared case-sensitively against "OK" in isSuccess, so any other value, including null, makes
  // the reply a failure.
  private String Status;
  private ResponseStatus ResponseStatus;
  // Kept as text and never read by the success, balance or message logic.
  private String IsCompleted;
  private Result Result;
  private String OneCardTransID;
  private String StandardAccountID;
  private String DisplayAccountID;
  private String DisplayAccountType;
  private String AccountFullName;

  public TouchnetOnecardResponse(String status, ResponseStatus responseStatus, String isCompleted, Result result, String oneCardTransID, String standardAccountID, String displayAccountID, String displayAccountType, String accountFullName)
  {
    this.Status = status;
    this.ResponseStatus = responseStatus;
    this.IsCompleted = isCompleted;
    this.Result = result;
    this.OneCardTransID = oneCardTransID;
    this.StandardAccountID = standardAccountID;
    this.DisplayAccountID = displayAccountID;
    this.DisplayAccountType = displayAccountType;
    this.AccountFullName = accountFullName;
  }

  // Leaves Result and the account fields null, so a reply built this way always fails isSuccess,
  // and getBalance would throw a NullPointerException.
  public TouchnetOnecardResponse(String status, ResponseStatus responseStatus, String isCompleted)
  {
    this.Status = status;
    this.ResponseStatus = responseStatus;
    this.IsCompleted = isCompleted;
  }

  // Jackson uses this constructor to create the object and then fills it through the setters.
  public TouchnetOnecardResponse()
  {
  }

  public String getStatus()
  {
    return this.Status;
  }

  public ResponseStatus getResponseStatus()
  {
    return this.ResponseStatus;
  }

  public String getIsCompleted()
  {
    return this.IsCompleted;
  }
  
  public Result getResult()
  {
    return this.Result;
  }

  public String getOneCardTransID() {
    return this.OneCardTransID;
  }
  
  public String getStandardAccountID()
  {
    return this.StandardAccountID;
  }
  
  public String getDisplayAccountID()
  {
    return this.DisplayAccountID;
  }
  
  public String getDisplayAccountType()
  {
    return this.DisplayAccountType;
  }
  
  public String getAccountFullName()
  {
    return this.AccountFullName;
  }
  
  public void setStatus(String status)
  {
    this.Status = status;
  }

  public void setResponseStatus(ResponseStatus responseStatus)
  {
    this.ResponseStatus = responseStatus;
  }

  public void setIsCompleted(String isCompleted)
  {
    this.IsCompleted = isCompleted;
  }

  public void setResult(Result result)
  {
    this.Result = result;
  }

  public void setOneCardTransID(String oneCardTransID)
  {
    this.OneCardTransID = oneCardTransID;
  }

  public void setStandardAccountID(String standardAccountID)
  {
    this.StandardAccountID = standardAccountID;
  }

  public void setDisplayAccountID(String displayAccountID)
  {
    this.DisplayAccountID = displayAccountID;
  }

  public void setDisplayAccountType(String displayAccountType)
  {
    this.DisplayAccountType = displayAccountType;
  }

  public void setAccountFullName(String accountFullName)
  {
    this.AccountFullName = accountFullName;
  }

  public boolean isSuccess()
  {
    // Status alone is not enough: "OK" with a null Result, or with a Result whose transaction did
    // not pass, still returns false.
    if ("OK".equals(getStatus()))
    {
      if ((getResult() == null) || (!getResult().isTransactionPass())) 
        return false;
      return true;
    }
    return false;
  }

  public double getBalance()
  {
    // Reports the balance plus credit, not the plain balance, and throws a NullPointerException
    // when Result is null.
    return getResult().getBalancePlusCredit();
  }

  public String getMessage()
  {
    // Starts empty, so a reply with no status message and a passing or absent Result yields "".
    String message = "";
    ResponseStatus rs = getResponseStatus();
    if ((rs != null) && (rs.getMessage() != null) && (!rs.getMessage().isEmpty())) 
      message = message + rs.getMessage();
    Result r = getResult();
    if ((r != null) && (!r.isTransactionPass()))
      message = message + r.getStatusMessage();
    return message;
  }

  @Override
  public String toString()
  {
    // Nested objects use their own toString, and a null ResponseStatus or Result is shown as an
    // empty string.
    return ObjectUtils.createToStringBuilder(this).append("status", this.Status).append("responseStatus", this.ResponseStatus != null ? this.ResponseStatus.toString() : "").
      append("isCompleted", this.IsCompleted).
      append("result", this.Result != null ? this.Result.toString() : "").

      append("oneCardTransID", this.OneCardTransID).
      append("standardAccountID", this.StandardAccountID).
      append("displayAccountID", this.DisplayAccountID).
      append("displayAccountType", this.DisplayAccountType).
      append("accountFullName", this.AccountFullName).
      toString();
  }
}
