package biz.brarorex.pcng.ext.paymentgateway;

import java.util.Properties;

import javax.annotation.CheckForNull;

/**
 * A source of credit outside PaperCut from which users move funds into their account on the
 * ExtnAddCredit page. The provider is chosen by the gateway property
 * {@code external-credit-source.source}: either {@code MY_STUDENT_ACCOUNT} for the built-in
 * provider or the class name of an implementation with a public no-argument constructor.
 */
public interface ExternalCreditSourceProvider {

  /**
   * Receives every property of the payment gateway configuration, before any other call.
   */
  void setConfig(Properties config);

  /**
   * @return the name shown to users for the source, e.g. in "Add Credit from ...".
   */
  @CheckForNull
  String getSourceName();

  /**
   * @return the credit the user has available in the source, or {@code null} if unknown.
   */
  @CheckForNull
  Double availableCredit(String username, String fullName, String cardNumber);

  /**
   * Withdraws the amount from the user's credit in the source. PaperCut credit is added only when
   * the response reports success.
   *
   * @param comment a comment for the source's transaction record
   */
  RequestResponse withdrawCredit(String username, String fullName, String cardNumber, double amount, String comment);

  /**
   * The outcome of a request to the source. The message describes a failure, or carries extra
   * data for the transaction comment on success.
   */
  class RequestResponse {
    private final boolean _success;
    private final String _message;

    public RequestResponse(boolean success, String message) {
      _success = success;
      _message = message;
    }

    public boolean isSuccess() {
      return _success;
    }

    public String getMessage() {
      return _message;
    }

    @Override
    public String toString() {
      return "RequestResponse{success=" + _success + ", message='" + _message + "'}";
    }
  }
}
