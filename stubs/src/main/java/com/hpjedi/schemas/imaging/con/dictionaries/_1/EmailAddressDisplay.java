// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.dictionaries._1 type EmailAddressDisplay, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.dictionaries._1;

public class EmailAddressDisplay
{
    private java.lang.String emailAddress;

    public EmailAddressDisplay()
    {
    }

    public java.lang.String getEmailAddress()
    {
        return emailAddress;
    }
}
