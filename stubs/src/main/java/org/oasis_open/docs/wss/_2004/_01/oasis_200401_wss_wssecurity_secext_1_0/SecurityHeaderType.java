// Stand-in for the vendor's org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0 type SecurityHeaderType, which no package registry serves.
// It holds only the members this project calls.

package org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0;

@jakarta.xml.bind.annotation.XmlSeeAlso({UsernameTokenType.class, PasswordString.class, EncodedString.class,
    org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.TimestampType.class})
public class SecurityHeaderType
{
    @jakarta.xml.bind.annotation.XmlAnyElement(lax = true)
    private java.util.List<Object> any = new java.util.ArrayList<>();
    @jakarta.xml.bind.annotation.XmlAnyAttribute
    private org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.OtherAttributes otherAttributes = new OtherAttributes();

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
