// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.addressing type ReplyToType, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.addressing;

public class ReplyToType extends org.xmlsoap.schemas.ws._2004._08.addressing.EndpointReferenceType
{
    private org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType address;

    public ReplyToType()
    {
    }

    public void setAddress(org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType value)
    {
        this.address = value;
    }
}
