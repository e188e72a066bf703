/*
 * Parses an XML string through a StAX reader with DTD support and external entities turned off,
 * then has JAXB bind the root element to the target class. Stream errors come back wrapped in a
 * JAXBException.
 */
package com.papercut.server.lang.helper;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

/**
 * Unmarshals XML with JAXB from a reader that does not process DTDs or external entities.
 */
public final class SecureJaxbUnmarshaller {

    private SecureJaxbUnmarshaller() {
    }

    public static <T> T unmarshal(JAXBContext context, String xml, Class<T> targetClass) throws JAXBException {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        // The properties are set before the reader is created, so the reader is made with both of
        // them.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(xml));
            try {
                return context.createUnmarshaller().unmarshal(reader, targetClass).getValue();
            } finally {
                // Closing in finally releases the reader even when unmarshalling throws.
                reader.close();
            }
        } catch (XMLStreamException e) {
            throw new JAXBException(e);
        }
    }
}
