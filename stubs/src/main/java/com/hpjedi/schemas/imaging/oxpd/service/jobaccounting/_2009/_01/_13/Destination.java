// Stand-in for the vendor's com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13 type Destination, which no package registry serves.
// It holds only the members this project calls.

package com.hpjedi.schemas.imaging.oxpd.service.jobaccounting._2009._01._13;

public enum Destination
{
    EMAIL,
    FAX_CARD,
    FTP,
    HTTP,
    INTERNAL_STORAGE,
    NETWORK_FOLDER,
    PRINT_ENGINE,
    REMOVABLE_STORAGE,
    WEB_SERVICE;

    public String value()
    {
        return name();
    }

    public static Destination fromValue(String v)
    {
        return valueOf(v);
    }
}
