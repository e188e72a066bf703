/*
 * Holds one parsed reply from the card gateway, which the REST calls class fills by reading the
 * JSON body with a mapper set to see fields directly. Top-level fields carry the call status and
 * account details. The nested ResponseStatus holds error details and the nested Result holds the
 * transaction outcome and balances. isSuccess, getBalance and getMessage read across the top level
 * and Result, so callers should check isSuccess before trusting the balance.
 */
package biz.brarorex.pcng.ext.paymentgateway.touchnetOnecard;

import biz.brarorex.pcng.util.ObjectUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * Unknown JSON keys are skipped rather than failing the parse, so the gateway can add fields
 * without breaking readValue.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TouchnetOnecardResponse implements Serializable {

    private static final long serialVersionUID = -5886757473887288275L;
    /**
     * Compared against the exact, case-sensitive text "OK" in isSuccess; any other value,
     * including "ok" or null, counts as failure.
     */
    private String Status;

    private ResponseStatus ResponseStatus;

    /**
     * Kept as text rather than a boolean, so no code here interprets it.
     */
    private String IsCompleted;

    private Result Result;

    private String OneCardTransID;

    private String StandardAccountID;

    private String DisplayAccountID;

    private String DisplayAccountType;

    private String AccountFullName;

    public TouchnetOnecardResponse(String status, ResponseStatus responseStatus, String isCompleted, Result result, String oneCardTransID, String standardAccountID, String displayAccountID, String displayAccountType, String accountFullName) {
        this.Status = status;
        this.ResponseStatus = responseStatus;
        this.IsCompleted = isCompleted;
        this.Result = result;
        this.OneCardTransID = oneCardTransID;
        this.StandardAccountID = standardAccountID;
        this.DisplayAccountID = displayAccountID;
        this.DisplayAccountType = displayAccountType;
        this.AccountFullName = accountFullName;
    }

    /**
     * Leaves Result and the account fields null, so an object built this way reports isSuccess
     * false, and getBalance on it throws a NullPointerException.
     */
    public TouchnetOnecardResponse(String status, ResponseStatus responseStatus, String isCompleted) {

        this.Status = status;
        this.ResponseStatus = responseStatus;
        this.IsCompleted = isCompleted;
    }

    /**
     * The mapper needs this no-argument constructor to create the object before filling its fields
     * during readValue.
     */
    public TouchnetOnecardResponse() {
    }

    public String getStatus() {
        return this.Status;
    }


    public ResponseStatus getResponseStatus() {
        return this.ResponseStatus;
    }

    public String getIsCompleted() {
        return this.IsCompleted;
    }

    public Result getResult() {
        return this.Result;
    }

    public String getOneCardTransID() {
        return this.OneCardTransID;
    }

    public String getStandardAccountID() {
        return this.StandardAccountID;
    }

    public String getDisplayAccountID() {
        return this.DisplayAccountID;
    }

    public String getDisplayAccountType() {
        return this.DisplayAccountType;
    }

    public String getAccountFullName() {
        return this.AccountFullName;
    }

    public void setStatus(String status) {
        this.Status = status;
    }

    public void setResponseStatus(ResponseStatus responseStatus) {
        this.ResponseStatus = responseStatus;
    }

    public void setIsCompleted(String isCompleted) {
        this.IsCompleted = isCompleted;
    }

    public void setResult(Result result) {
        this.Result = result;
    }

    public void setOneCardTransID(String oneCardTransID) {
        this.OneCardTransID = oneCardTransID;
    }

    public void setStandardAccountID(String standardAccountID) {
        this.StandardAccountID = standardAccountID;
    }

    public void setDisplayAccountID(String displayAccountID) {
        this.DisplayAccountID = displayAccountID;
    }

    public void setDisplayAccountType(String displayAccountType) {
        this.DisplayAccountType = displayAccountType;
    }

    public void setAccountFullName(String accountFullName) {
        this.AccountFullName = accountFullName;
    }

    /**
     * Success needs two things: the top-level Status must be "OK" and the Result must report a
     * passed transaction. For example, Status "OK" with Result null gives false, and Status "OK"
     * with TransactionPass false also gives false.
     */
    public boolean isSuccess() {
        if ("OK".equals(getStatus())) {
            return getResult() != null && getResult().isTransactionPass();
        }
        return false;
    }

    /**
     * Returns the balance that includes credit, not BalanceNoCredit. There is no null check, so
     * this throws when Result is absent; call it only after isSuccess returns true.
     */
    public double getBalance() {
        return getResult().getBalancePlusCredit();
    }

    /**
     * Builds the text by plain concatenation with no separator. The ResponseStatus message is
     * added first if it is non-empty, then the Result status message if the transaction did not
     * pass. For example, "Declined" and "Insufficient funds" give "DeclinedInsufficient funds". If
     * neither applies, the result is the empty string.
     */
    public String getMessage() {
        String message = "";
        ResponseStatus rs = getResponseStatus();
        if (rs != null && rs.getMessage() != null && !rs.getMessage().isEmpty()) {
            message += rs.getMessage();
        }
        Result r = getResult();
        if (r != null && !r.isTransactionPass()) {
            message += r.getStatusMessage();
        }
        return message;
    }


    /**
     * Nested objects are rendered through their own toString, or as an empty string when null, so
     * logging a partly filled reply does not throw.
     */
    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this)
                .append("status", Status)
                .append("responseStatus", ResponseStatus != null ? ResponseStatus.toString() : "")
                .append("isCompleted", IsCompleted)
                .append("result", Result != null ? Result.toString() : "")
                .append("oneCardTransID", OneCardTransID)
                .append("standardAccountID", StandardAccountID)
                .append("displayAccountID", DisplayAccountID)
                .append("displayAccountType", DisplayAccountType)
                .append("accountFullName", AccountFullName).toString();
    }

    /**
     * Carries the gateway's error report. Of its fields, only Message feeds getMessage; ErrorCode,
     * StackTrace and Errors are only kept and printed.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResponseStatus implements Serializable {
        private String ErrorCode;

        private String Message;

        private String StackTrace;

        /**
         * The list passed to the constructor or setter is stored as the same reference, not
         * copied.
         */
        private List<String> Errors;

        public ResponseStatus(String errorcode, String message, String stackTrace, List<String> errors) {
            this.ErrorCode = errorcode;
            this.Message = message;
            this.StackTrace = stackTrace;
            this.Errors = errors;
        }

        public ResponseStatus() {
        }

        public String getErrorCode() {
            return this.ErrorCode;
        }

        public String getMessage() {
            return this.Message;
        }

        public String getStackTrace() {
            return this.StackTrace;
        }

        public List<String> getErrors() {
            return this.Errors;
        }

        public void setErrorCode(String errorcode) {
            this.ErrorCode = errorcode;
        }

        public void setMessage(String message) {
            this.Message = message;
        }

        public void setStackTrace(String stackTrace) {
            this.StackTrace = stackTrace;
        }

        public void setErrors(List<String> errors) {
            this.Errors = errors;
        }

        @Override
        public String toString() {
            return "ResponseStatus{" +
                    "Errorcode='" + ErrorCode + '\'' +
                    ", Message='" + Message + '\'' +
                    ", StackTrace='" + StackTrace + '\'' +
                    ", Errors=" + Errors +
                    '}';
        }
    }

    /**
     * Carries the transaction outcome. TransactionPass decides both isSuccess and whether
     * StatusMessage is added to getMessage.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Result implements Serializable {

        private boolean TransactionPass;

        /**
         * This numeric code is separate from the outer String Status; isSuccess checks only the
         * outer one.
         */
        private int Status;

        private String StatusMessage;

        /**
         * The only balance that the outer getBalance exposes.
         */
        private double BalancePlusCredit;

        private double BalanceNoCredit;

        private double Units;

        private String Receipt;

        /**
         * Its getter uses the get prefix rather than is, unlike isTransactionPass.
         */
        private boolean SpecialFieldIsDescriptionValueMoneyAmount;

        public Result(boolean transactionPass, int status, String statusMessage, double balancePlusCredit, double balanceNoCredit, double units, String receipt, boolean specialFieldIsDescriptionValueMoneyAmount) {
            this.TransactionPass = transactionPass;
            this.Status = status;
            this.StatusMessage = statusMessage;
            this.BalancePlusCredit = balancePlusCredit;
            this.BalanceNoCredit = balanceNoCredit;
            this.Units = units;
            this.Receipt = receipt;
            this.SpecialFieldIsDescriptionValueMoneyAmount = specialFieldIsDescriptionValueMoneyAmount;
        }

        public Result() {
        }

        public boolean isTransactionPass() {
            return this.TransactionPass;
        }

        public void setTransactionPass(boolean transactionPass) {
            this.TransactionPass = transactionPass;
        }

        public int getStatus() {
            return this.Status;
        }

        public void setStatus(int status) {
            this.Status = status;
        }

        public String getStatusMessage() {
            return this.StatusMessage;
        }

        public void setStatusMessage(String statusMessage) {
            this.StatusMessage = statusMessage;
        }

        public double getBalancePlusCredit() {
            return this.BalancePlusCredit;
        }

        public String getReceipt() {
            return this.Receipt;
        }

        public boolean getSpecialFieldIsDescriptionValueMoneyAmount() {
            return this.SpecialFieldIsDescriptionValueMoneyAmount;
        }

        public void setBalancePlusCredit(double balancePlusCredit) {
            this.BalancePlusCredit = balancePlusCredit;
        }

        public double getBalanceNoCredit() {
            return this.BalanceNoCredit;
        }

        public void setBalanceNoCredit(double balanceNoCredit) {
            this.BalanceNoCredit = balanceNoCredit;
        }

        public double getUnits() {
            return this.Units;
        }

        public void setUnits(double units) {
            this.Units = units;
        }

        public void setReceipt(String receipt) {
            this.Receipt = receipt;
        }

        public void setSpecialFieldIsDescriptionValueMoneyAmount(boolean specialFieldIsDescriptionValueMoneyAmount) {
            this.SpecialFieldIsDescriptionValueMoneyAmount = specialFieldIsDescriptionValueMoneyAmount;
        }

        /**
         * Leaves Receipt out of the text, so receipts do not appear in the debug logs that print
         * responses.
         */
        @Override
        public String toString() {
            return "Result{" +
                    "TransactionPass=" + TransactionPass +
                    ", Status=" + Status +
                    ", StatusMessage='" + StatusMessage + '\'' +
                    ", BalancePlusCredit=" + BalancePlusCredit +
                    ", BalanceNoCredit=" + BalanceNoCredit +
                    ", Units=" + Units +
                    ", SpecialFieldIsDescriptionValueMoneyAmount=" + SpecialFieldIsDescriptionValueMoneyAmount +
                    '}';
        }
    }
}
