/*
 * Defines the fixed set of account comment choices as LocalizedEnum constants, each with a code
 * and a numeric index. Each constant registers itself in INDEX_LIST at its index while it is
 * built. That lets getEnum(int) turn a stored number back into its constant, and the code-based
 * lookups go through the base class.
 */
package biz.brarorex.pcng.common;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AccountCommentOption extends LocalizedEnum
{

/**
 * Must be declared before the constants, because their constructors add to this list while the
 * class initialises.
 */
private static final List<AccountCommentOption> INDEX_LIST = new ArrayList<AccountCommentOption>(3);

public static final AccountCommentOption NO_COMMENT = new AccountCommentOption(
        "NO_COMMENT", 0);

public static final AccountCommentOption COMMENT_REQUIRED = new AccountCommentOption(
        "COMMENT_REQUIRED", 1);

public static final AccountCommentOption COMMENT_OPTIONAL = new AccountCommentOption(
        "COMMENT_OPTIONAL", 2);

private int _index;

protected AccountCommentOption(String code, int commentOption)
{
    super(code);
    _index = commentOption;
    // List.add(index, element) needs an index no larger than the current size, so constants must
    // be created in index order 0, 1, 2 with no gaps.
    INDEX_LIST.add(commentOption, this);
}

public static AccountCommentOption getEnum(String code)
{
    return (AccountCommentOption) getEnum(AccountCommentOption.class, code);
}

public static List<AccountCommentOption> getEnumList()
{
    return getEnumList(AccountCommentOption.class);
}

public static Iterator<AccountCommentOption> iterator()
{
    return iterator(AccountCommentOption.class);
}

public static AccountCommentOption getEnum(int index)
{
    return INDEX_LIST.get(index);
}

public int getIndex()
{
    return _index;
}

}
