// Stand-in for the vendor's org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0 type TimestampType, which no package registry serves.
// It holds only the members this project calls.

package org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0;

public class TimestampType
{
    @jakarta.xml.bind.annotation.XmlElement(name = "Created")
    private org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.AttributedDateTime created;
    @jakarta.xml.bind.annotation.XmlElement(name = "Expires")
    private org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.AttributedDateTime expires;

    public TimestampType()
    {
    }

    public void setCreated(org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.AttributedDateTime value)
    {
        this.created = value;
    }

    public void setExpires(org.oasis_open.docs.wss._2004._01.oasis_200401_wss_wssecurity_utility_1_0.AttributedDateTime value)
    {
        this.expires = value;
    }
}
