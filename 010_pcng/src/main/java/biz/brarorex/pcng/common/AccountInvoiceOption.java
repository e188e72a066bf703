/*
 * Defines the fixed set of account invoicing choices as LocalizedEnum constants, each with a code
 * and a numeric index. The constructor places each constant into INDEX_LIST at its own index, so
 * getEnum(int) can map a stored number back to its constant. The code-based lookups and iteration
 * go through the base class.
 */
package biz.brarorex.pcng.common;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AccountInvoiceOption extends LocalizedEnum
{

/**
 * Declared ahead of the constants so that it already exists when their constructors add to it.
 */
private static final List<AccountInvoiceOption> INDEX_LIST = new ArrayList<AccountInvoiceOption>(4);

public static final AccountInvoiceOption ALWAYS_INVOICE = new AccountInvoiceOption(
        "ALWAYS_INVOICE", 0);

public static final AccountInvoiceOption NEVER_INVOICE = new AccountInvoiceOption(
        "NEVER_INVOICE", 1);

public static final AccountInvoiceOption USER_CHOICE_ON = new AccountInvoiceOption(
        "USER_CHOICE_ON", 2);

public static final AccountInvoiceOption USER_CHOICE_OFF = new AccountInvoiceOption(
        "USER_CHOICE_OFF", 3);

private int _index;

protected AccountInvoiceOption(String code, int invoiceOption)
{
    super(code);
    _index = invoiceOption;
    // Inserting at a position only works if every lower index is already filled, so the constants
    // must be declared in the order 0, 1, 2, 3.
    INDEX_LIST.add(invoiceOption, this);
}

public static AccountInvoiceOption getEnum(String code)
{
    return (AccountInvoiceOption) getEnum(AccountInvoiceOption.class, code);
}

public static List<AccountInvoiceOption> getEnumList()
{
    return getEnumList(AccountInvoiceOption.class);
}

public static Iterator<AccountInvoiceOption> iterator()
{
    return iterator(AccountInvoiceOption.class);
}

public static AccountInvoiceOption getEnum(int index)
{
    // An index outside 0..3 throws IndexOutOfBoundsException from the list.
    return INDEX_LIST.get(index);
}

public int getIndex()
{
    return _index;
}

}
