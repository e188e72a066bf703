// Stand-in for the vendor's org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0 type UsernameTokenType, which no package registry serves.
// It holds only the members this project calls.

package org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0;

@jakarta.xml.bind.annotation.XmlType(propOrder = {"username", "any"})
public class UsernameTokenType
{
    @jakarta.xml.bind.annotation.XmlAnyElement(lax = true)
    private java.util.List<Object> any = new java.util.ArrayList<>();
    @jakarta.xml.bind.annotation.XmlElement(name = "Username")
    private org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.AttributedString username;

    public UsernameTokenType()
    {
    }

    public java.util.List<Object> getAny()
    {
        return any;
    }

    public void setUsername(org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0.AttributedString value)
    {
        this.username = value;
    }
}
