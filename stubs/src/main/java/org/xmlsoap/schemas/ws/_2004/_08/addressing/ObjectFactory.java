// Stand-in for the vendor's org.xmlsoap.schemas.ws._2004._08.addressing type ObjectFactory, which no package registry serves.
// It holds only the members this project calls.

package org.xmlsoap.schemas.ws._2004._08.addressing;

public class ObjectFactory
{

    public ObjectFactory()
    {
    }

    public jakarta.xml.bind.JAXBElement<org.xmlsoap.schemas.ws._2004._08.addressing.Relationship> createRelatesTo(org.xmlsoap.schemas.ws._2004._08.addressing.Relationship arg0)
    {
        return null;
    }

    public void createAction(org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType arg0)
    {
    }

    public void createFrom(org.xmlsoap.schemas.ws._2004._08.addressing.ReplyToType arg0)
    {
    }

    public void createMessageID(org.xmlsoap.schemas.ws._2004._08.addressing.MessageIdType arg0)
    {
    }

    public void createReplyTo(org.xmlsoap.schemas.ws._2004._08.addressing.ReplyToType arg0)
    {
    }

    public void createTo(org.xmlsoap.schemas.ws._2004._08.addressing.ToType arg0)
    {
    }
}
