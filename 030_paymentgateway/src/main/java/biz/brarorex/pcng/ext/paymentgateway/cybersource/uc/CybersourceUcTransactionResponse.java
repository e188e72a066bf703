/*
 * Records that mirror the JSON payload of the Unified Checkout transaction JWT;
 * CybersourceUcPlugin maps the payload onto them and reads the status, message, order code, total
 * amount, transaction id, reconciliation id and submit time.
 */
package biz.brarorex.pcng.ext.paymentgateway.cybersource.uc;

/**
 * <p>  Class to contain the response from a Cybersource Unified Checkout Transaction API.
 */
public record CybersourceUcTransactionResponse(
  Details details,
  String status,
  String message) {

  public record Details(
    OrderInformation orderInformation,
    ProcessorInformation processorInformation,
    ClientReferenceInformation clientReferenceInformation,
    String reconciliationId,
    String submitTimeUtc
  ) {
    public record OrderInformation(AmountDetails amountDetails) {
      public record AmountDetails(
        String totalAmount
      ) {}
    }

    public record ProcessorInformation(
      String transactionId
    ) {}

    public record ClientReferenceInformation(
      String code
    ) {}
  }
}
