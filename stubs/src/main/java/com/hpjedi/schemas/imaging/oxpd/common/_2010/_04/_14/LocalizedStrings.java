// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.common._2010._04._14 type LocalizedStrings, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.common._2010._04._14;

public class LocalizedStrings
{
    private java.util.List<com.hpjedi.schemas.imaging.oxpd.common._2010._04._14.LocalizedString> localizedString = new java.util.ArrayList<>();

    public LocalizedStrings()
    {
    }

    public java.util.List<com.hpjedi.schemas.imaging.oxpd.common._2010._04._14.LocalizedString> getLocalizedString()
    {
        return localizedString;
    }
}
