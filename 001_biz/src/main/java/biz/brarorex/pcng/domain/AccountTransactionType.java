/*
 * Defines the transaction types as LocalizedEnum constants created during class initialization.
 * The private constructor checks each code against the 20-character limit of the transaction type
 * column in AccountTransactionLog. Only this class can call that constructor, so no other type can
 * add codes. getEnum maps a code string back to its constant, and getEnumList gives all of them
 * through LocalizedEnum.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Class that stores different types of account transactions.
 */
@SuppressWarnings("serial")
public class AccountTransactionType extends LocalizedEnum {

    public static final AccountTransactionType INITIAL = new AccountTransactionType(
            "INITIAL");
    public static final AccountTransactionType QUOTA = new AccountTransactionType(
            "QUOTA");
    public static final AccountTransactionType PRINT = new AccountTransactionType(
            "PRINT");
    public static final AccountTransactionType PRINT_REFUND = new AccountTransactionType(
            "PRINT_REFUND");
    public static final AccountTransactionType PRINT_HW_CHECK = new AccountTransactionType(
            "PRINT_HW_CHECK");

    /**
     * Still constructed despite deprecation, so the code NET stays resolvable through getEnum.
     */
    @Deprecated
    @SuppressWarnings("DeprecatedIsStillUsed")
    public static final AccountTransactionType NET = new AccountTransactionType(
            "NET");
    public static final AccountTransactionType ADJUST = new AccountTransactionType(
            "ADJUST");
    public static final AccountTransactionType TRANSFER = new AccountTransactionType(
            "TRANSFER");
    public static final AccountTransactionType TOPUP_CARD = new AccountTransactionType(
            "TOPUP_CARD");

    /**
     * Deprecated like NET, but still built, so ESCROW can still be looked up by code.
     */
    @Deprecated
    @SuppressWarnings("DeprecatedIsStillUsed")
    public static final AccountTransactionType ESCROW = new AccountTransactionType(
            "ESCROW");
    public static final AccountTransactionType VALUE_LOADER = new AccountTransactionType(
            "VALUE_LOADER");
    public static final AccountTransactionType PAYMENT_GATEWAY = new AccountTransactionType(
            "PAYMENT_GATEWAY");
    public static final AccountTransactionType ADJUST_EXTERNAL = new AccountTransactionType(
            "ADJUST_EXTERNAL");
    public static final AccountTransactionType ADJUST_OTHER = new AccountTransactionType(
            "ADJUST_OTHER");
    public static final AccountTransactionType PAYMENT_FOR_PRINT = new AccountTransactionType(
            "PAYMENT_FOR_PRINT");
    public static final AccountTransactionType WEB_CASHIER = new AccountTransactionType("WEB_CASHIER");

    public static final AccountTransactionType JARRAH_PRINT_ORDER = new AccountTransactionType(
            "JARRAH_PRINT_ORDER");

    /**
     * Codes may be at most 20 characters, since only a longer length throws. Example:
     * "JARRAH_PRINT_ORDER" has 18 characters and passes, while a 21-character code would throw.
     */
    private static final int MAX_TRANSACTION_TYPE_NAME_LENGTH = 20;
    private static final long serialVersionUID = 8131115964846424085L;

    private AccountTransactionType(String code) {
        super(code);

        if (code.length() > MAX_TRANSACTION_TYPE_NAME_LENGTH) {
            // The constants are built in static initializers, so this exception would surface as
            // ExceptionInInitializerError, and the class would fail to load.
            throw new IllegalArgumentException(
                    "Transaction type name must be less than 20 chars.");
        }
    }

    /**
     * Takes a code, e.g. "PRINT_REFUND", and casts the generic lookup result to this type.
     */
    public static AccountTransactionType getEnum(String code) {
        return (AccountTransactionType) getEnum(AccountTransactionType.class, code);
    }

    public static List<AccountTransactionType> getEnumList() {
        return getEnumList(AccountTransactionType.class);
    }

}
