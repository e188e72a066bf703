/*
 * Holds a decrypted Cybersource error; the embedded page shows its message and each listed error
 * message.
 */
package biz.brarorex.pcng.ext.paymentgateway.cybersource.uc;

import java.util.List;

public record CybersourceUcErrorResponse(
        String message,
        List<Error> errors
) {
    public record Error(
            String message
    ) {}
}
