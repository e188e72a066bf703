/*
 * Holds an immutable body for a vend transaction that takes money from a card account, with JSON
 * names set by the field annotations. As with the balance inquiry, the static factory is the only
 * way to create one, and it copies the account's id and type when the object is built. NON_NULL
 * drops any null string from the JSON. The amount is a primitive double and so is never null,
 * which means it is always written, even when it is 0.0.
 */
package biz.brarorex.pcng.ext.paymentgateway.touchnetOnecard;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The JSON body of a vend (money) transaction on a card account. The names follow the
 * capitalised style of the gateway's replies (see TouchnetOnecardResponse); values that are not
 * set are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TouchnetOnecardVendMoneyRequest {

    @JsonProperty("AccountID")
    private final String accountId;

    /**
     * Null when no account type is configured; it is then left out of the body.
     */
    @JsonProperty("AccountType")
    private final String accountType;

    @JsonProperty("PIN")
    private final String pin;

    /** In decimal currency, e.g. 10.23. */
    @JsonProperty("Amount")
    private final double amount;

    /**
     * A preformatted string; this class neither builds nor checks the date.
     */
    @JsonProperty("TransDate")
    private final String transDate;

    @JsonProperty("TerminalID")
    private final String terminalId;

    @JsonProperty("TerminalType")
    private final String terminalType;

    @JsonProperty("OperatorID")
    private final String operatorId;

    @JsonProperty("OperatorPassword")
    private final String operatorPassword;

    private TouchnetOnecardVendMoneyRequest(TouchnetOnecardAccount account, String pin, double amount, String transDate,
            String terminalId, String terminalType, String operatorId, String operatorPassword) {
        // The account must not be null. Its id and type are copied here, so the body does not
        // change afterwards.
        this.accountId = account.getAccountId();
        this.accountType = account.getAccountType();
        this.pin = pin;
        this.amount = amount;
        this.transDate = transDate;
        this.terminalId = terminalId;
        this.terminalType = terminalType;
        this.operatorId = operatorId;
        this.operatorPassword = operatorPassword;
    }

    /**
     * The seven strings are passed along by position, so the order here must stay in step with the
     * constructor, because a swap would not be caught at compile time.
     */
    public static TouchnetOnecardVendMoneyRequest getTouchnetOnecardVendMoneyRequest(TouchnetOnecardAccount account,
            String pin, double amount, String transDate, String terminalId, String terminalType, String operatorId,
            String operatorPassword) {
        return new TouchnetOnecardVendMoneyRequest(account, pin, amount, transDate, terminalId, terminalType, operatorId,
                operatorPassword);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getPin() {
        return pin;
    }

    public double getAmount() {
        return amount;
    }

    public String getTransDate() {
        return transDate;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getTerminalType() {
        return terminalType;
    }

    public String getOperatorId() {
        return operatorId;
    }

    public String getOperatorPassword() {
        return operatorPassword;
    }

    /**
     * Written to the debug log, so the PIN and the operator password are left out.
     */
    @Override
    public String toString() {
        // The amount is included in the log text, but the account id is left out along with the
        // two secrets.
        return "TouchnetOnecardVendMoneyRequest{accountType='" + accountType + "', amount=" + amount + ", transDate='"
                + transDate + "', terminalId='" + terminalId + "', terminalType='" + terminalType + "', operatorId='"
                + operatorId + "'}";
    }
}
