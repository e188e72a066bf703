package biz.brarorex.pcng.release.paystation.creditsource;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A pluggable source of credit for the release station. startup receives the callbacks,
 * beginSession and endSession bracket each user session, and debit is asked for amounts during it.
 */
public interface CreditSource {

    /**
     * This is the Vendor ID for the credit source - it must remain constant for
     * the lifetime of the release station
     */
    public String getVendorId();

    /**
     * The human-meaningful name of the credit source. This is displayed to the user as
     * the source of the credit
     */
    public String getVendorKey();

    /**
     * Used to start up the credit source - might start up one or more background threads
     * @param callbacks Used to report credits back to the release station and other interaction with the UI
     * @param config Configuration values for the credit source, as provided by the Release Station configuration
     * @return A map of configuration values in the same format as the 'config' param.
     * Returning null means that no change has been made to the configuration
     */
    public Map<String, String> startup(Callbacks callbacks, Map<String, String> config);

    /**
     * Used to stop any background threads and clean up
     */
    public void shutdown();

    /**
     * Handles a new user sign in
     * @param details Details relevant to the starting session, see constants at the bottom of this file
     */
    public void beginSession(Map<String, String> details);

    /**
     * Used to debit an amount from the credit source.  The implementer should report back to the
     * release station any credits consumed
     * @param amount The amount to be debited
     * @return The response will be used by the caller to determine if the print job should still print
     */
    public DebitResponse debit(double amount);

    /**
     * Used at the end of the session (sign out) to determine if the credit source can implement
     * giving change back to the user.
     * @return whether a change card should be printed at the point of sign out
     */
    public boolean canGiveChange();

    /**
     * Used at the end of the session (sign out) to give change
     * @return Was the credit completely returned
     */
    public boolean endSession();

    /**
     * Immutable result of a debit. success decides whether the job still prints. amount and
     * comment are kept exactly as given, with no checks, and comment may be null.
     */
    public static class DebitResponse {

        private final boolean _success;
        private final double _amount;

        private final String _comment;

        public DebitResponse(boolean success, double amount, String comment) {
            _success = success;
            _amount = amount;

            _comment = comment;
        }

        public boolean isSuccess() {
            return _success;
        }

        public double getAmount() {
            return _amount;
        }

        public String getComment() {
            return _comment;
        }
    }

    /**
     * Services the release station hands to a credit source at startup. They cover reporting
     * credit, logging, user dialogs and session control.
     */
    public static interface Callbacks {

        /**
         * Used both as the log level in logMessage and as the styling of user messages and
         * dialogs.
         */
        public static enum MessageType {
            Information, Warning, Error
        }

        /**
         * A class nested in an interface is implicitly public and static. So a Payment can be
         * created without any Callbacks instance. One type describes both money inserted and
         * change given back.
         */
        public class Payment {
            private final double _amount;
            private final DenominationType _type;

            /**
             * The amount is stored as given. The shown code does not check its sign or range.
             */
            public Payment(double amount, DenominationType type) {
                _amount = amount;
                _type = type;
            }

            public double getAmount() {
                return _amount;
            }

            public DenominationType getType() {
                return _type;
            }

            /**
             * Lets audit reports separate bills and coins. Anything else is reported as Other.
             */
            public static enum DenominationType {
                Bill, Coin, Other
            }
        }

        /**
         * Adds the given amount of credit to the user's account
         * @param amount The total amount of credit from this source received
         * @param whyManualCredit Text reporting why manual credit is needed, this is included in logged credit transactions
         */
        public void credit(double amount, String whyManualCredit);

        /**
         * Is used to report coin and bill denominations
         * @param insAndOuts Payments
         * @param comment The audit trail message for the transaction
         */
        public void credit(List<Payment> insAndOuts, String comment);

        /**
         * Allows the release station to update the currently shown credit
         * @param amount The total amount of credit available
         */
        public void updateAvailableCredit(double amount);

        /**
         * Allows any amounts returned to the user after session close to be reported
         * @param ins The payments that have been added since the user signed in
         * @param outs The amount of change returned to the user
         */
        public void reportInsAndOuts(List<Payment> ins, List<Payment> outs);

        /**
         * Allows the implementer to notify the release station that they are still actively using the credit,
         * so that the user is not automatically logged out due to inactivity.
         */
        public void resetActivityTimeout();

        /**
         * Requests that the user be signed out of the release station
         */
        public void endSession();

        /**
         * Adds an entry to the Release station log
         * @param message The log message
         * @param type At what level should the message be logged
         */
        public void logMessage(String message, MessageType type);

        /**
         * @param message The message to display to the user
         * @param type Whether the message should be shown to the user as an Error or Warning
         */
        public void displayUserMessage(String message, MessageType type);

        /**
         * Shows the message to the user and blocks waiting for the user to click a button
         * This method doesn't return any value, the OK button is assumed
         * @param title The title of the message box
         * @param message The message to show to the user
         * @param type The message type, this controls how the message is styled
         */
        public void displayUserDialog(String title, String message, MessageType type);

        /**
         * Shows the message to the user and blocks waiting for the user to click a button
         * @param title The title of the message box
         * @param message The message to show to the user
         * @param type The message type, this controls how the message is styled
         * @return true if the user clicks yes, false if the user clicks no, and null if the user clicks cancel
         */
        public Boolean displayUserYesNoDialog(String title, String message, MessageType type);

        /**
         * Returns input text from a user or null on cancel
         */
        public String displayUserInputDialog(String title, String prompt);

        /**
         * Returns input password from a user or null on cancel
         * @param title The title of the message box
         * @param prompt The message to show to the user
         * @return Returns null if the user clicks the cancel button
         */
        public String displayUserPasswordInputDialog(String title, String prompt);

        /**
         * Returns card number from user
         * @param title The title of the message box
         * @param prompt The banner to show to the user
         * @param initialValue The initial string value to display
         * @return card number string or null on cancel
         */
        public String displayUserCardInputDialog(String title, String prompt, String initialValue, String hint, Pattern cardBarcodePattern, Integer maxLength);

        /**
         * @param listener Implemented by the credit source, allowing it to offer more credit to the user
         * if available credit is less than the given amount
         */
        public void addNotEnoughCreditListener(NotEnoughCreditListener listener);

    }

    /**
     * Keys of the details map passed to beginSession. Because the map holds strings, values such
     * as balance arrive as text and must be parsed by the credit source.
     */
    public static final String BEGIN_SESSION_DETAILS_ANONYMOUS = "anonymous";
    public static final String BEGIN_SESSION_DETAILS_USERNAME = "username";
    public static final String BEGIN_SESSION_DETAILS_BALANCE = "balance";
    public static final String BEGIN_SESSION_DETAILS_AUTHENTICATED_WITH_CARD_NUMBER = "authenticated-with-card-number";
    public static final String BEGIN_SESSION_DETAILS_AUTHENTICATED_WITH_CARD_PIN = "authenticated-with-card-pin";

}
