// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.addressing type MessageIdType, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.addressing;

public class MessageIdType
{
    private String value;

    public MessageIdType()
    {
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
