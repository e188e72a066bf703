/*
 * Holds one client account, which is either a parent or a sub-account under a parent, with its
 * names, PINs, disabled flag, and comment and invoicing options. It flattens itself into one of
 * three numbered value layouts for ClientAccountFile to write, but rebuilds itself only from
 * layout 3. A non-empty sub name marks a sub-account and changes the results of isParent,
 * getFullPin and getDisplayName.
 */
package biz.brarorex.pcng.common;

import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class ClientAccount {
    /**
     * A single backslash, giving display names like "Sales\Travel".
     */
    private static final String SUB_ACCOUNT_SEPARATOR = "\\";

    /**
     * loadFromList accepts only this layout; ClientAccountFile writes the caller's layout number
     * into the stream header and checks it on reading.
     */
    public static final int CURRENT_SERIALIZED_FORMAT = 3;

    // unique ID of this account
    private long _accountId;

    // the parent components of this account
    private String _parentName = "";

    // the sub component of this account
    private String _subName = "";

    /**
     * Used alone as the full PIN of a parent account, and as the prefix of a sub-account's full
     * PIN.
     */
    private String _parentPin = "";

    // the sub account pin for this partial account
    private String _subPin = "";

    // does the account have comments enabled, required or none
    private AccountCommentOption _comments = AccountCommentOption.COMMENT_OPTIONAL;

    // does the account have invoicing enabled, disabled or a choice
    private AccountInvoiceOption _invoicing = AccountInvoiceOption.USER_CHOICE_ON;

    // is this account no longer available for use
    private boolean _disabled;

    public ClientAccount(long accountId) {
        setAccountId(accountId);
    }

    /**
     * Expects the positions and types written by saveToVectorFormat3: the id as a decimal string,
     * four strings, a Boolean and two Integer option indexes. A wrong element type throws
     * ClassCastException, and a non-numeric id throws NumberFormatException.
     */
    public static ClientAccount loadFromList(List<Object> data, int accountFormat) {
        if (accountFormat != ClientAccount.CURRENT_SERIALIZED_FORMAT) {
            throw new IllegalArgumentException("Only support reading accounts in format: " + ClientAccount.CURRENT_SERIALIZED_FORMAT);
        }

        var acct = new ClientAccount(Long.parseLong((String) data.get(0)));
        acct.setParentName((String) data.get(1));
        acct.setSubName((String) data.get(2));
        acct.setParentPin((String) data.get(3));
        acct.setSubPin((String) data.get(4));
        acct.setDisabled((Boolean) data.get(5));
        int commentIndex = (Integer) data.get(6);
        acct.setComments(AccountCommentOption.getEnum(commentIndex));
        int invoiceIndex = (Integer) data.get(7);
        acct.setInvoicing(AccountInvoiceOption.getEnum(invoiceIndex));

        return acct;
    }

    /**
     * The order here must match loadFromList and the template that ClientAccountFile reads
     * against; the id is stored as a string, not a long.
     */
    private Vector<Object> saveToVectorFormat3() {
        var data = new Vector<>(8);

        data.add(String.valueOf(getAccountId()));
        data.add(getParentName());
        data.add(getSubName());
        data.add(getParentPin());
        data.add(getSubPin());
        data.add(isDisabled());
        data.add(getComments().getIndex());
        data.add(getInvoicing().getIndex());

        return data;
    }

    /**
     * Puts the sub PIN last and shifts the other values by one place, so loadFromList cannot read
     * this layout.
     */
    private Vector<Object> saveToVectorFormat2() {
        var data = new Vector<>(9);

        data.add(String.valueOf(getAccountId()));
        data.add(""); // always written empty
        data.add(getParentName());
        data.add(getSubName());
        data.add(getParentPin());
        data.add(isDisabled());
        data.add(getComments().getIndex());
        data.add(getInvoicing().getIndex());
        data.add(getSubPin());

        return data;
    }

    /**
     * Keeps only the id and the combined display name.
     */
    private Vector<Object> saveToVectorFormat1() {
        var data = new Vector<>(2);

        data.add(String.valueOf(getAccountId()));
        data.add(getDisplayName());

        return data;
    }

    public Vector<Object> saveToVector(int format) {
        return switch (format) {
            case 1 -> saveToVectorFormat1();
            case 2 -> saveToVectorFormat2();
            case 3 -> saveToVectorFormat3();
            default -> throw new IllegalArgumentException("Unknown client account vector format: " + format);
        };
    }

    public long getAccountId() {
        return _accountId;
    }

    public void setAccountId(long accountId) {
        _accountId = accountId;
    }

    public boolean isDisabled() {
        return _disabled;
    }

    public void setDisabled(boolean disabled) {
        _disabled = disabled;
    }

    public String getSubName() {
        return _subName;
    }

    public void setSubName(String childName) {
        _subName = childName;
    }

    public String getParentPin() {
        return _parentPin;
    }

    public void setParentPin(String pin) {
        _parentPin = pin;
    }

    public String getSubPin() {
        return _subPin;
    }

    public void setSubPin(String subPin) {
        _subPin = subPin;
    }

    /**
     * A parent returns its own PIN. A sub-account joins the two PINs with "-" when both are
     * non-blank, e.g. "12" and "34" give "12-34", uses the sub PIN alone when the parent PIN is
     * blank, and gives an empty string when its sub PIN is blank.
     */
    public String getFullPin() {
        String pin = "";

        if (isParent()) {
            pin = getParentPin();
        } else {
            if (StringUtils.isNotBlank(getSubPin())) {
                if (StringUtils.isNotBlank((getParentPin()))) {
                    pin = getParentPin() + "-" + getSubPin();
                } else {
                    pin = getSubPin();
                }
            }
        }
        return StringUtils.trimToEmpty(pin);
    }

    public AccountCommentOption getComments() {
        return _comments;
    }

    public void setComments(AccountCommentOption comments) {
        this._comments = comments;
    }

    public AccountInvoiceOption getInvoicing() {
        return _invoicing;
    }

    public void setInvoicing(AccountInvoiceOption invoicing) {
        this._invoicing = invoicing;
    }

    public String getParentName() {
        return _parentName;
    }

    public void setParentName(String parentName) {
        this._parentName = parentName;
    }

    /**
     * Uses isEmpty while getDisplayName uses isBlank, so a sub name of only whitespace counts as a
     * sub-account here but is left out of the display name.
     */
    public boolean isParent() {
        return StringUtils.isEmpty(getSubName());
    }

    public String getDisplayName() {
        if (StringUtils.isBlank(getSubName())) {
            return getParentName();
        }
        return getParentName() + SUB_ACCOUNT_SEPARATOR + getSubName();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
