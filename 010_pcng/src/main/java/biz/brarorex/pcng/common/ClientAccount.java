/*
 * Holds one client account: an id, parent and optional sub-account names and PINs, a disabled
 * flag, and comment and invoicing options. It converts to and from flat Vectors in numbered
 * formats for ClientAccountFile. An empty sub name marks a parent account, and the display name
 * and full PIN are derived from the parent and sub parts.
 */
package biz.brarorex.pcng.common;

import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class ClientAccount
{

/**
 * A single backslash character, escaped in the Java literal, so a sub-account displays as
 * "Parent\Sub".
 */
private static final String SUB_ACCOUNT_SEPARATOR = "\\";

/**
 * The only format that can be read back; other formats are not accepted when loading.
 */
public static final int CURRENT_SERIALIZED_FORMAT = 3;

private long _accountId;

private String _parentName = "";

private String _subName = "";

private String _parentPin = "";

private String _subPin = "";

private AccountCommentOption _comments = AccountCommentOption.COMMENT_OPTIONAL;

private AccountInvoiceOption _invoicing = AccountInvoiceOption.USER_CHOICE_ON;

private boolean _disabled = false;

/*
 * Constructors
 */

public ClientAccount(long accountId)
{
    setAccountId(accountId);
}

/**
 * Create a client account object from the supplied vector. Loads the object in the format specified.
 * 
 * @param data vector containing ordered list of data objects from which to construct object
 * @param accountFormat the format of the input data and resultant object
 * @return populated account object
 */
public static ClientAccount loadFromVector(Vector<Object> data, int accountFormat)
{
    // Only format 3 can be read back, even though saveToVector can still produce formats 1 and 2.
    if (accountFormat != CURRENT_SERIALIZED_FORMAT)
    {
        throw new IllegalArgumentException("Only support reading accounts in format: " + CURRENT_SERIALIZED_FORMAT);
    }
    // Expects format 3 order: id as a decimal string, parent name, sub name, parent PIN, sub PIN,
    // Boolean disabled, comment index, invoice index. Wrong element types throw
    // ClassCastException, and a non-numeric id throws NumberFormatException.
    ClientAccount acct = new ClientAccount(new Long((String) data.get(0)).longValue());
    acct.setParentName((String) data.get(1));
    acct.setSubName((String) data.get(2));
    acct.setParentPin((String) data.get(3));
    acct.setSubPin((String) data.get(4));
    acct.setDisabled((Boolean) data.get(5));
    int commentIndex = (Integer) data.get(6);
    // Options are stored by index, so an index with no matching constant throws
    // IndexOutOfBoundsException.
    acct.setComments(AccountCommentOption.getEnum(commentIndex));
    int invoiceIndex = (Integer) data.get(7);
    acct.setInvoicing(AccountInvoiceOption.getEnum(invoiceIndex));
    return acct;

}

/**
 * Element order and types must match loadFromVector exactly, since ClientAccountFile also uses
 * this layout as the type prototype when reading.
 */
private Vector<Object> saveToVectorFormat3()
{
    Vector<Object> data = new Vector<Object>(8);
    data.add(String.valueOf(getAccountId()));
    data.add(getParentName());
    data.add(getSubName());
    data.add(getParentPin());
    data.add(getSubPin());
    data.add(new Boolean(isDisabled()));
    data.add(new Integer(getComments().getIndex()));
    data.add(new Integer(getInvoicing().getIndex()));
    return data;
}

/**
 * Nine elements: an empty string placeholder in slot 1, with the sub PIN moved to the end, after
 * the invoicing index.
 */
private Vector<Object> saveToVectorFormat2()
{
    Vector<Object> data = new Vector<Object>(9);
    data.add(String.valueOf(getAccountId()));
    data.add("");
    data.add(getParentName());
    data.add(getSubName());
    data.add(getParentPin());
    data.add(new Boolean(isDisabled()));
    data.add(new Integer(getComments().getIndex()));
    data.add(new Integer(getInvoicing().getIndex()));
    data.add(getSubPin());
    return data;
}

/**
 * Only the id and display name, which is not enough for loadFromVector to rebuild an account.
 */
private Vector<Object> saveToVectorFormat1()
{
    Vector<Object> data = new Vector<Object>(2);
    data.add(String.valueOf(getAccountId()));
    data.add(getDisplayName());
    return data;
}

/**
 * Saves the object to a format specific vector output.
 * 
 * @param format the vector output format to use.
 * @return a vector holding this object's data in the given format
 */
public Vector<Object> saveToVector(int format)
{
    switch (format)
    {
    case 1:
        return saveToVectorFormat1();
    case 3:
        return saveToVectorFormat3();
    case 2:
        return saveToVectorFormat2();
    default:
        throw new IllegalArgumentException("Unknown client account vector format: " + format);
    }
}

/*
 * Accessor methods
 */

public long getAccountId()
{
    return _accountId;
}

public void setAccountId(long accountId)
{
    _accountId = accountId;
}

public boolean isDisabled()
{
    return _disabled;
}

public void setDisabled(boolean disabled)
{
    _disabled = disabled;
}

public String getSubName()
{
    return _subName;
}

public void setSubName(String childName)
{
    _subName = childName;
}

public String getParentPin()
{
    return _parentPin;
}

public void setParentPin(String pin)
{
    _parentPin = pin;
}

public String getSubPin()
{
    return _subPin;
}

public void setSubPin(String subPin)
{
    _subPin = subPin;
}

/**
 * A parent account returns its own PIN. For a sub-account, parent "12" and sub "34" give "12-34",
 * a blank parent PIN gives just "34", and a blank sub PIN gives "".
 */
public String getFullPin()
{
    String pin = "";
    if (isParent())
    {
        pin = getParentPin();
    }
    else
    {
        if (StringUtils.isNotBlank(getSubPin()))
        {
            if (StringUtils.isNotBlank(getParentPin()))
            {
                pin = getParentPin() + "-" + getSubPin();
            }
            else
            {
                pin = getSubPin();
            }
        }
    }
    return StringUtils.trimToEmpty(pin);
}

public AccountCommentOption getComments()
{
    return _comments;
}

public void setComments(AccountCommentOption comments)
{
    _comments = comments;
}

public AccountInvoiceOption getInvoicing()
{
    return _invoicing;
}

public void setInvoicing(AccountInvoiceOption invoicing)
{
    _invoicing = invoicing;
}

public String getParentName()
{
    return _parentName;
}

public void setParentName(String parentName)
{
    _parentName = parentName;
}

/**
 * Uses isEmpty, while getDisplayName uses isBlank. A sub name of only spaces therefore makes a
 * non-parent account whose display name is just the parent name.
 */
public boolean isParent()
{
    return StringUtils.isEmpty(getSubName());
}

public String getDisplayName()
{
    if (StringUtils.isBlank(getSubName()))
    {
        return getParentName();
    }
    else
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getParentName());
        sb.append(SUB_ACCOUNT_SEPARATOR);
        sb.append(getSubName());
        return sb.toString();
    }
}

public String toString()
{
    return getDisplayName();
}
}
