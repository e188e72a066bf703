package biz.brarorex.pcng.ext.paymentgateway.paypal.advancedCheckout;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Jackson DTOs for PayPal Advanced Checkout API communication.
 * Uses Java Records for immutability.
 * <p>
 * Contents:
 * 1. OAuthTokenResponse  — OAuth2 token response
 * 2. ClientOrderRequest  — order data sent by the browser
 * 3. CreateOrderRequest  — create order request body
 * 4. OrderResponse       — order response with captures
 */
public final class PayPalAdvancedCheckoutPayload {

    /**
     * This class only holds the nested records and is never instantiated.
     */
    private PayPalAdvancedCheckoutPayload() {
    }

    // -----------------------------------------------------------------------
    // OAuth2 token response
    // -----------------------------------------------------------------------

    /**
     * OAuth2 access token response.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record OAuthTokenResponse(
            @JsonProperty("access_token") String accessToken,
            @JsonProperty("token_type") String tokenType,
            @JsonProperty("expires_in") Long expiresIn
    ) {
    }

    /**
     * Order data sent by the browser: { orderID, internalOrderID, paymentSource }.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record ClientOrderRequest(
            @JsonProperty("orderID") String orderId,
            @JsonProperty("internalOrderID") String internalOrderId,
            @JsonProperty("paymentSource") String paymentSource
    ) {
        /**
         * Convenience constructor — defaults to no payment source.
         */
        public ClientOrderRequest(String orderId, String internalOrderId) {
            // The payment source is left null, so isCard() returns false.
            this(orderId, internalOrderId, null);
        }

        /**
         * Returns "orderID" if present and not blank, otherwise "internalOrderID".
         */
        public String resolvedOrderId() {
            // A null or blank orderID falls back to internalOrderID, which may itself be null. For
            // example, ("  ", "A1") gives "A1".
            return (orderId != null && !orderId.isBlank()) ? orderId : internalOrderId;
        }

        /**
         * Returns true if the client indicated payment via card.
         */
        public boolean isCard() {
            // The match is case-insensitive, so "CARD" counts. A null paymentSource gives false.
            return "card".equalsIgnoreCase(paymentSource);
        }
    }

    // -----------------------------------------------------------------------
    // Create Order request/response
    // -----------------------------------------------------------------------

    /**
     * Create order request body. Null fields are omitted.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record CreateOrderRequest(
            String intent,
            @JsonProperty("purchase_units") List<PurchaseUnitRequest> purchaseUnits,
            @JsonProperty("payment_source") PaymentSource paymentSource
    ) {
        /**
         * Convenience constructor without a payment source.
         */
        public CreateOrderRequest(String intent, List<PurchaseUnitRequest> purchaseUnits) {
            // With a null paymentSource, the NON_NULL rule on this record drops payment_source
            // from the JSON body.
            this(intent, purchaseUnits, null);
        }

        public record PurchaseUnitRequest(
                Amount amount,
                @JsonProperty("custom_id") String customId,
                @JsonProperty("invoice_id") String invoiceId
        ) {
        }

        /**
         * payment_source.card — carries the card verification method and the
         * experience_context with return and cancel URLs.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonIgnoreProperties(ignoreUnknown = true)
        public record PaymentSource(CardSource card) {

            /**
             * Creates a payment_source with SCA_WHEN_REQUIRED verification and an
             * experience_context containing return_url, cancel_url and NO_SHIPPING.
             *
             * @param returnUrl    URL PayPal redirects to after successful 3DS
             * @param cancelUrl    URL PayPal redirects to if user cancels
             * @return a PaymentSource with 3DS browser redirect experience_context
             */
            public static PaymentSource forCard3DS(@Nonnull String returnUrl, @Nonnull String cancelUrl) {
                // A null URL fails here with a NullPointerException naming the argument, before
                // any request body is built. The result serializes as
                // payment_source.card.attributes.verification.method and
                // payment_source.card.experience_context.
                return new PaymentSource(new CardSource(
                        new Attributes(new Verification("SCA_WHEN_REQUIRED")),
                        new ExperienceContext(Objects.requireNonNull(returnUrl, "returnUrl must not be null"),
                                Objects.requireNonNull(cancelUrl, "cancelUrl must not be null"),
                                "NO_SHIPPING")
                ));
            }

            public record CardSource(Attributes attributes,
                                     @JsonProperty("experience_context") ExperienceContext experienceContext) {
            }

            public record Attributes(Verification verification) {
            }

            public record Verification(String method) {
            }

            public record ExperienceContext(
                    @JsonProperty("return_url") String returnUrl,
                    @JsonProperty("cancel_url") String cancelUrl,
                    @JsonProperty("shipping_preference") String shippingPreference
            ) {
            }
        }
    }

    // -----------------------------------------------------------------------
    // Order response / Capture
    // -----------------------------------------------------------------------

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Amount(
            @JsonProperty("currency_code") String currencyCode,
            String value
    ) {
    }

    /**
     * Order response with its purchase units and captures.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record OrderResponse(
            String id,
            String status,
            @JsonProperty("purchase_units") List<PurchaseUnitResponse> purchaseUnits
    ) {
        /**
         * Returns the first capture of the first purchase unit, if any.
         */
        public Optional<Capture> getFirstCapture() {
            // Every level is checked for null or empty, so a partial response yields empty rather
            // than an exception. Only the first purchase unit and its first capture are ever
            // looked at.
            if (purchaseUnits == null || purchaseUnits.isEmpty()) {
                return Optional.empty();
            }
            var unit = purchaseUnits.get(0);
            if (unit == null || unit.payments() == null) {
                return Optional.empty();
            }
            var captures = unit.payments().captures();
            if (captures == null || captures.isEmpty()) {
                return Optional.empty();
            }
            // A null first capture also maps to empty.
            return Optional.ofNullable(captures.get(0));
        }

        /**
         * Unknown fields are ignored on every response record, so extra properties in PayPal's
         * JSON do not fail deserialization.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        public record PurchaseUnitResponse(PaymentDetails payments) {
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public record PaymentDetails(List<Capture> captures) {
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public record Capture(String id, String status, Amount amount) {
        }
    }
}
