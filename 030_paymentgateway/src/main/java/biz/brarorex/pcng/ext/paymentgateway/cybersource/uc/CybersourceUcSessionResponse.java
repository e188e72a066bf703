package biz.brarorex.pcng.ext.paymentgateway.cybersource.uc;

/**
 * <p> Class to contain the response from a Cybersource Unified Checkout Session Token API.
 */
public record CybersourceUcSessionResponse (
  Response response,
  String encryptedResponse) {

  public record Response(
    String rmsg) {
  }
}
