/*
 * Offers two static helpers. parseXML builds a namespace-aware DOM from a string, refusing any
 * doctype declaration and with entity expansion and XInclude off. documentToString writes a DOM
 * back out as text without an XML declaration, using a transformer barred from external DTD and
 * stylesheet access. Each call makes its own factory, so no parser state is shared between calls.
 */
package com.papercut.server.lang.helper;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses XML received from devices into a DOM, with DTDs and external entities disabled, and
 * writes a DOM back as text.
 */
public final class XMLSerializer {

    private XMLSerializer() {
    }

    public static Document parseXML(String xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // With this feature set, a document that holds any DOCTYPE fails with a SAXException
        // instead of having the declaration processed.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        // Namespace awareness keeps element namespaces, so callers can find elements by namespace
        // URI as well as by local name.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    public static String documentToString(Document document) throws TransformerException {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer transformer = factory.newTransformer();
        // The output begins at the root element, with no leading <?xml ...?> line.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }
}
