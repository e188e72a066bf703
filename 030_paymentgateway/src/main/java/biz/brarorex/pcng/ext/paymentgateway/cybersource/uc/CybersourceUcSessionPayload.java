package biz.brarorex.pcng.ext.paymentgateway.cybersource.uc;

import java.util.List;

/**
 * <p> Class to contain the response from a Cybersource Unified Checkout Session Token API.
 */
public record CybersourceUcSessionPayload(List<Ctx> ctx) {
  public record Ctx (
    Data data
  ) {
    public record Data(
     String clientLibrary,
     String clientLibraryIntegrity
    ) {}
  }
}
