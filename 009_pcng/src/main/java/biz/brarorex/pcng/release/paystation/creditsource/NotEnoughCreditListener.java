package biz.brarorex.pcng.release.paystation.creditsource;

/**
 * Registered through Callbacks.addNotEnoughCreditListener so a source can offer more credit when a
 * user runs short.
 */
public interface NotEnoughCreditListener {
    /**
     *
     * @param amount How much credit the user wants to use
     * @param availableCredit How much credit they have available
     * @return true if some more credit has been made available for use, otherwise false
     */
    boolean notEnoughCredit(double amount, double availableCredit);
}
