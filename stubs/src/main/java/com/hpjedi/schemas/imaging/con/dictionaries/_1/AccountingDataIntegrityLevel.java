// Stand-in for the vendor's com.hpjedi.schemas.imaging.con.dictionaries._1 type AccountingDataIntegrityLevel, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.con.dictionaries._1;

public enum AccountingDataIntegrityLevel
{
    PAGE;

    public String value()
    {
        return name();
    }

    public static AccountingDataIntegrityLevel fromValue(String v)
    {
        return valueOf(v);
    }
}
