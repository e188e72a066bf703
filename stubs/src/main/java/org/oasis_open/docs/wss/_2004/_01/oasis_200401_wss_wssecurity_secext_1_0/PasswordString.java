// Stand-in for the vendor's org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0 type PasswordString, which no package registry serves.
// It holds only the members this project calls.

package org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_secext_1_0;

public class PasswordString
{
    @jakarta.xml.bind.annotation.XmlAttribute(name = "Type")
    private String type;
    @jakarta.xml.bind.annotation.XmlValue
    private String value;

    public PasswordString()
    {
    }

    public void setType(String value)
    {
        this.type = value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
