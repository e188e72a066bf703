package com.papercut.server.lang.ext.device;

import biz.brarorex.pcng.common.AccountCommentOption;
import biz.brarorex.pcng.common.AccountInvoiceOption;
import biz.brarorex.pcng.util.ObjectUtils;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Shared account details as offered to a user at a device.
 */
public final class SharedAccount {
    private final long _accountId;
    private final String _accountFullName;
    private final String _parentAccountName;
    private final String _subAccountName;
    private final String _parentCode;
    private final String _subCode;
    private final AccountInvoiceOption _invoiceOption;
    private final AccountCommentOption _commentOption;
    private final boolean _enabled;
    private final int _subAccountCount;

    public SharedAccount(
            long accountId,
            String accountFullName,
            String parentName,
            String subName,
            String parentCode,
            String subCode,
            AccountInvoiceOption invoiceOption,
            AccountCommentOption commentOption,
            boolean enabled,
            int childCount) {
        _accountId = accountId;
        _accountFullName = accountFullName;
        // The sub-account name and both codes are trimmed to empty, so they are never null. The full
        // name and parent name are stored as given.
        _subAccountName = StringUtils.trimToEmpty(subName);
        _parentAccountName = parentName;
        _parentCode = StringUtils.trimToEmpty(parentCode);
        _subCode = StringUtils.trimToEmpty(subCode);
        _invoiceOption = invoiceOption;
        _commentOption = commentOption;
        _enabled = enabled;
        _subAccountCount = childCount;
    }

    /**
      * Account unique identifier.
      */
    public long getAccountId() {
        return _accountId;
    }

    /**
      * @return {@code Parent\Child} representing full name.
      */
    public String getAccountFullName() {
        return _accountFullName;
    }

    /**
      * Sub-account/child name or empty string for a parent.
      */
    public String getSubAccountName() {
        return _subAccountName;
    }

    /**
      * Parent account name.
      */
    public String getParentAccountName() {
        return _parentAccountName;
    }

    /**
      * Parent account if sub-account name is empty.
      */
    public boolean isParentAccount() {
        // Relies on the sub-account name having been trimmed in the constructor; a whitespace-only
        // sub name counts as a parent.
        return StringUtils.isBlank(_subAccountName);
    }

    /**
      * Number of child accounts.
      */
    public final int getSubAccountCount() {
        return _subAccountCount;
    }

    /**
      * If account is active.
      */
    public boolean isEnabled() {
        return _enabled;
    }

    /**
      * Shared parent account code, never {@code null}.
      */
    public final String getParentCode() {
        return _parentCode;
    }

    /**
      * Shared account sub-account code, never {@code null}.
      */
    public final String getSubCode() {
        return _subCode;
    }

    public final AccountInvoiceOption getInvoiceOption() {
        return _invoiceOption;
    }

    public final AccountCommentOption getCommentOption() {
        return _commentOption;
    }

    private static final String TRUNCATE_STR = "...";

    /**
      * Truncate name to the expected size.
      * @param str string name
      * @param width to truncate to.
      */
    private static String truncateName(final String str, int width) {
        // Keeps the first width - 3 characters and appends the marker, so the result is exactly
        // width long. For example, "Engineering" at width 8 gives "Engin...". Needs width of at
        // least 3 and str at least width - 3 long, otherwise substring throws
        // StringIndexOutOfBoundsException.
        return (str.substring(0, width - TRUNCATE_STR.length()).concat(TRUNCATE_STR));
    }

    /**
      * Truncated Account Full Name such that it fits a fixed character width. For a sub-account the parent name is replaced by
      * the truncation marker; if that is still too wide the result is truncated further.
      */
    public String getTruncatedAccountFullNameRemoveParent(final int width)
    {
        // The full name is returned as-is when it fits; only longer names are shortened.
        if (_accountFullName.length() <= width) {
            return _accountFullName;
        }
        // For a parent account the parent name, not the full name, is cut to width. It must be at
        // least width - 3 characters long for truncateName.
        if (isParentAccount()) {
            return truncateName(_parentAccountName, width);
        }
        // Drops the parent name entirely. "Science\Physics" at width 12 becomes "...\Physics" (11
        // characters). The literal is a single backslash, so the prefix is 4 characters.
        String newFullName = TRUNCATE_STR + "\\" + _subAccountName;
        if (newFullName.length() <= width) {
            return newFullName;
        }
        // Still too wide, so the marker-prefixed name is cut again. The same example at width 8
        // gives "...\P...".
        return truncateName(newFullName, width);
    }

    private static String getInternalTruncatedAccountFullName(
            final String fullName,
            final String parentName,
            final String subName,
            final int width)
    {
        // Names that already fit are returned unchanged, so short names never reach the arithmetic
        // below.
        if (fullName.length() <= width) {
            return fullName;
        }
        // A blank or null sub-account name means a parent account, and the whole width goes to the
        // parent name with one trailing marker. isBlank also covers the null subName the static
        // overload passes when the name has no backslash.
        if (StringUtils.isBlank(subName)) {
            return truncateName(parentName, width);
        }
        final int truncateStrLen = TRUNCATE_STR.length();
        final int accountSepLen = "\\".length();
        // Two truncation markers and one separator are set aside first: 2 * 3 + 1 = 7 characters.
        // Whatever is left of width is shared between the parent and child names.
        final int extraCharsLen = 2 * truncateStrLen + accountSepLen;
        // For width 15 this leaves 8 name characters and a halfWidth of 4. A width below 7 can make
        // charsWidth negative, and the substring calls below then throw
        // StringIndexOutOfBoundsException.
        int charsWidth = width - extraCharsLen;
        final int halfWidth = charsWidth / 2;
        int childWidth = halfWidth;
        int parentWidth = halfWidth;
        boolean parentTrunc = true;
        boolean childTrunc = true;
        // The shorter name is tested first. If it fits in half the space, it is kept whole and its
        // marker is dropped. The 3 freed characters, plus any unused part of its half, go to the
        // longer name. Example: parent "Arts", sub "Photography", width 15 gives charsWidth 8 and
        // half 4. "Arts" fits, so charsWidth becomes 11 and childWidth is 11 - 4 = 7. The result is
        // "Arts\Photogr..." (15 characters).
        if (parentName.length() < subName.length()) {
            if (parentName.length() <= halfWidth) {
                // An untruncated parent needs no marker, so those 3 characters go back to the pool.
                charsWidth += TRUNCATE_STR.length();
                parentTrunc = false;
                parentWidth = parentName.length();
            }
            // The child gets everything the parent did not use. When the parent is also truncated, an
            // odd charsWidth gives the extra character to the child.
            childWidth = charsWidth - parentWidth;
            // Capped at the name length so the substring below stays in range.
            childWidth = Math.min(childWidth, subName.length());
        }
        else {
            // Equal lengths land in this branch, so on a tie the sub-account name is the one tested
            // against halfWidth. Example: parent "Engineering", sub "Mechanical", width 15. Neither
            // fits in 4, so parentWidth is 8 - 4 = 4 and the result is "Engi...\Mech..." (15
            // characters).
            if (subName.length() <= halfWidth) {
                charsWidth += TRUNCATE_STR.length();
                childTrunc = false;
                childWidth = subName.length();
            }
            // The parent gets the remainder here, so with an odd charsWidth the parent takes the extra
            // character.
            parentWidth = charsWidth - childWidth;
            // Capped at the name length so the substring below stays in range.
            parentWidth = Math.min(parentWidth, parentName.length());
        }
        // The parts are joined as parent, optional marker, one backslash, child, optional marker.
        // The single backslash matches the separator the static overload splits on.
        String truncatedAccountFullName =
                parentName.substring(0, parentWidth)
                        + (parentTrunc ? TRUNCATE_STR : "")
                        + "\\"
                        + subName.substring(0, childWidth)
                        + (childTrunc ? TRUNCATE_STR : "");
        return truncatedAccountFullName;
    }

    /**
      * Truncated Account Full Name such that it fits a fixed character width, shortening both the parent and the sub-account name.
      */
    public String getTruncatedAccountFullName(final int width) {
        return getInternalTruncatedAccountFullName(_accountFullName, _parentAccountName, _subAccountName, width);
    }

    /**
      * Truncated Account Full Name such that it fits a fixed character width, shortening both the parent and the sub-account name.
      */
    public static String getTruncatedAccountFullName(final String fullName, final int width) {
        // Checked before splitting, so names that fit skip the parse.
        if (fullName.length() <= width) {
            return fullName;
        }
        String parentName = null;
        String subName = null;
        // Splits on the first backslash only; any later backslash stays in the sub-account name.
        // With no backslash, subName stays null and the parent-only branch is taken.
        int index = fullName.indexOf("\\");
        if (index == -1) {
            parentName = fullName;
        }
        else {
            parentName = fullName.substring(0, index);
            subName = fullName.substring(index + 1);
        }
        return getInternalTruncatedAccountFullName(fullName, parentName, subName, width);
    }

    /** The same account when the ids are (the device pages look the chosen one up in the user's list). */
    @Override
    public boolean equals(final Object other) {
        return other instanceof SharedAccount account && account._accountId == _accountId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(_accountId);
    }

    @Override
    public String toString()
    {
        // Reflection-based, so every field appears in the output and new fields need no change here.
        return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }
}
