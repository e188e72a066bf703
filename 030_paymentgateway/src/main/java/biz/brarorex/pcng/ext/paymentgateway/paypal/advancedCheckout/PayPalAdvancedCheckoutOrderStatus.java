package biz.brarorex.pcng.ext.paymentgateway.paypal.advancedCheckout;

/**
 * Immutable snapshot of a PayPal order created for Advanced Checkout.
 * Stores the mapping between the internal order ID and the PayPal order ID.
 */
public record PayPalAdvancedCheckoutOrderStatus(String internalOrderId, String paypalOrderId, String username,
                                                double amount, String currency) {
}
