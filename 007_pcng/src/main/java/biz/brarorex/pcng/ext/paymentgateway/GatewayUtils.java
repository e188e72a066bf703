/*
 * Static helpers for payment gateway plugins. performTopupDebit logs its inputs, hands the debit
 * to a caller-supplied callback and wraps the debited amount in a TopupResponse.
 * parseDoubleExtended normalises comma, dot and space separators before calling
 * Double.parseDouble.
 */
package biz.brarorex.pcng.ext.paymentgateway;

import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin;
import biz.brarorex.pcng.plugin.TopupAccountOnDemandPlugin3;

import java.util.Map;

public final class GatewayUtils {
    /**
     * Callback that debits the given amount and returns the amount transacted; a null result makes
     * performTopupDebit return null.
     */
    public interface TopUpDebitFunction {
        Double performDebit(double transactionAmount);
    }

    public static TopupAccountOnDemandPlugin.TopupResponse performTopupDebit(
            TopupAccountOnDemandPlugin3 plugin,
            TopUpDebitFunction debit_func,
            double topupAmount,
            double amountRequired,
            String username,
            String sharedAccount,
            TopupAccountOnDemandPlugin.AccountType accountCharged,
            Map<String, String> usageDetails,
            String txnComment) {
        System.out.println("Performing topup on demand for: " + plugin.getClass().getSimpleName());

        System.out.println("performTopupDebit stub: topupAmount=" + topupAmount + ", amountRequired=" + amountRequired
                + ", username=" + username + ", sharedAccount=" + sharedAccount + ", accountCharged=" + accountCharged
                + ", txnComment=" + txnComment);

        // Only topupAmount reaches the callback, and txnComment is copied into the response.
        Double transactionAmount = debit_func.performDebit(topupAmount);
        if (transactionAmount != null) {
            return new TopupAccountOnDemandPlugin.TopupResponse(transactionAmount, txnComment);
        }

        return null;
    }

    // General number parsing method that handles multiple formats
    public static Double parseDoubleExtended(String value) throws NumberFormatException {

        // Handle different decimal and thousand separators
        String valstr = value.replace(",", ".");

        // Handle different thousands formats
        int dotpos = valstr.lastIndexOf('.');
        if (dotpos > 4) {
            // More than 4 chars before the last dot: treat earlier dots and
            // spaces as thousands separators
            String lhs = valstr.substring(0, dotpos);
            String rhs = valstr.substring(dotpos);
            // A separator repeating the one before it is also a thousands separator
            int prevpos = lhs.lastIndexOf('.');
            // Compares characters of the original input, so "1,234,567" drops its last dot and
            // parses as 1234567, while "1.234,56" keeps ",56" as decimals and gives 1234.56.
            if (prevpos >= 0 && value.charAt(prevpos) == value.charAt(dotpos)) {
                rhs = rhs.substring(1);
            }
            lhs = lhs.replace(".", "");
            lhs = lhs.replace(" ", "");
            valstr = lhs + rhs;
        }

        Double val = null;
        // Empty input yields null; other malformed text still throws NumberFormatException from
        // Double.parseDouble.
        if (valstr.length() != 0) {
            val = Double.parseDouble(valstr);
        }

        return val;
    }

    private GatewayUtils() {
    }
}
