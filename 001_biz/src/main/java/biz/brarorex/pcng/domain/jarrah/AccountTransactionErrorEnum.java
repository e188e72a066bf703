/*
 * Catalogue of account transaction failures, each pairing a stable code string with a
 * human-readable message. In every constant the code is identical to the constant's name, and
 * several messages are java.util.Formatter templates rather than finished text.
 */
package biz.brarorex.pcng.domain.jarrah;

public enum AccountTransactionErrorEnum {

    UNDEFINED("UNDEFINED", "Undefined error"),
    NOT_ENOUGH_CREDIT("NOT_ENOUGH_CREDIT", "Not enough credit"),
    USER_ID_INVALID("USER_ID_INVALID", "User id is missing or invalid"),
    AMOUNT_MISSING("AMOUNT_MISSING", "An amount is required"),
    AMOUNT_INVALID("AMOUNT_INVALID", "Amount must be greater than or equal to 0"),
    TRAN_ID_MISSING("TRAN_ID_MISSING", "'Transacted by' user id is missing"),
    TRAN_ID_INVALID("TRAN_ID_INVALID", "'Transacted by' user id is invalid"),
    TYPE_INVALID("TYPE_INVALID", "Transaction type is invalid"),
    /**
     * Messages from here down mostly carry placeholders that this enum never fills; %d needs an
     * integral argument, so String.format(INVALID_TRAN_ID_GIVEN.getMsg(), 42) yields "Invalid
     * transactedById given: 42", while passing a String for %d throws
     * IllegalFormatConversionException.
     */
    INVALID_TYPE_GIVEN("INVALID_TYPE_GIVEN", "Invalid type %s given. Only %s is supported"),
    INVALID_TRAN_ID_GIVEN("INVALID_TRAN_ID_GIVEN", "Invalid transactedById given: %d"),
    INVALID_USER_ID_GIVEN("INVALID_USER_ID_GIVEN", "Invalid userId given: %s"),
    INVALID_ACCOUNT_ID_GIVEN("INVALID_ACCOUNT_ID_GIVEN", "Invalid account id given: %s"),
    ACCOUNT_ID_NOT_PROVIDED("ACCOUNT_ID_NOT_PROVIDED", "An account id must be provided"),
    CANT_ACCESS_SHARED_ACCOUNT("CANT_ACCESS_SHARED_ACCOUNT", "%s cannot access shared account with id %d"),
    CANT_CHARGE_OTHER_USER_ACCOUNT("CANT_CHARGE_OTHER_USER_ACCOUNT", "Cannot charge to other user's accounts"),
    AUTO_CHARGE_PERSONAL_ACCOUNT("AUTO_CHARGE_PERSONAL_ACCOUNT", "User is set to auto charge to their personal account. Cannot charge account id %d"),
    /**
     * Takes two integral arguments in order: first the shared account id the user auto charges to,
     * then the account id that was refused.
     */
    AUTO_CHARGE_SHARED_ACCOUNT("AUTO_CHARGE_SHARED_ACCOUNT", "User is set to auto charge to shared account id %d. Cannot charge account id %d"),
    CANT_CHARGE_PERSONAL_ACCOUNT("CANT_CHARGE_PERSONAL_ACCOUNT", "User is not allowed to charge to personal account"),
    INVALID_ACCOUNT_TRAN_TYPE_GIVEN("INVALID_ACCOUNT_TRAN_TYPE_GIVEN", "Invalid account transaction type given %s");

    private final String code;
    private final String msg;

    AccountTransactionErrorEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the raw template, placeholders included.
     */
    public String getMsg() {
        return msg;
    }
}
