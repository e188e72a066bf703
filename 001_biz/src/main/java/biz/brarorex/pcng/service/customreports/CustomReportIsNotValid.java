/*
 * Unchecked exception carrying the message of a report design that failed to load or parse.
 */
package biz.brarorex.pcng.service.customreports;

import org.jetbrains.annotations.NotNull;

public final class CustomReportIsNotValid extends RuntimeException {
    private static final long serialVersionUID = 7868607177110866280L;

    public CustomReportIsNotValid(final @NotNull String message) {
        super(message);
    }
}
