// Stand-in for the vendor's org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0 type SecurityHeaderType, which no package registry serves.
// It holds only the members this project calls.

package org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0;

public class SecurityHeaderType
{
    private java.util.List<Object> any = new java.util.ArrayList<>();
    private org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.OtherAttributes otherAttributes;

    public SecurityHeaderType()
    {
    }

    public java.util.List<Object> getAny()
    {
        return any;
    }

    public org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.OtherAttributes getOtherAttributes()
    {
        return otherAttributes;
    }
}
