/*
 * Holds a user's basic profile text fields. The user name is normalised on every set, while the
 * external name is kept exactly as given. toString prints a subset of the fields for logging.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.util.ObjectUtils;

import org.apache.commons.lang.builder.ToStringBuilder;

public class BasicUserDetails
{
    /**
     * Every field starts as an empty string, so each getter returns "" rather than null until a
     * setter stores something else.
     */
    private String _userName = "";
    
    private String _externalUserName = "";
    
    private String _fullName = "";
    
    private String _email = "";
    
    private String _notes = "";
    
    private String _office = "";
    
    private String _department = "";
    
    private String _cardNumber = "";
    
    public BasicUserDetails()
    {
        super();
    }

    /**
     * Both names come from the same argument, but only the user name passes through normalisation,
     * so the two may differ afterwards if normaliseUsername alters the input.
     */
    public BasicUserDetails(String userName)
    {
        super();
        setUserName(userName);
        setExternalUserName(userName);
    }

    /**
     * The accessors are final, so subclasses cannot override them or bypass the normalisation in
     * setUserName.
     */
    public final String getUserName()
    {
        return _userName;
    }

    public final void setUserName(String userName)
    {
        // Every write of the user name, including the one from the constructor, goes through
        // UserUtils.normaliseUsername.
        _userName = UserUtils.normaliseUsername(userName);
    }

    public final String getExternalUserName()
    {
        return _externalUserName;
    }

    public final void setExternalUserName(String externalUserName)
    {
        _externalUserName = externalUserName;
    }

    public final String getFullName()
    {
        return _fullName;
    }

    public final void setFullName(String fullName)
    {
        _fullName = fullName;
    }

    public final String getEmail()
    {
        return _email;
    }

    public final void setEmail(String email)
    {
        _email = email;
    }

    public final String getNotes()
    {
        return _notes;
    }

    public final void setNotes(String notes)
    {
        _notes = notes;
    }

    public final String getOffice()
    {
        return _office;
    }

    public final void setOffice(String office)
    {
        _office = office;
    }

    public final String getDepartment()
    {
        return _department;
    }

    public final void setDepartment(String department)
    {
        _department = department;
    }

    public final String getCardNumber()
    {
        return _cardNumber;
    }

    public final void setCardNumber(String cardNumber)
    {
        _cardNumber = cardNumber;
    }
    
    /**
     * Leaves out the external user name and the notes; only the six listed fields appear, under
     * the short labels given.
     */
    public String toString()
    {
        ToStringBuilder tsb = ObjectUtils.createToStringBuilder(this);
        
        tsb.append("username", _userName);
        tsb.append("full-name", _fullName);
        tsb.append("email", _email);
        tsb.append("office", _office);
        tsb.append("dept", _department);
        tsb.append("card-num", _cardNumber);
        
        return tsb.toString();
    }
}
