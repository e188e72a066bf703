/*
 * Pulls the readable reason text out of a SOAP fault document. The constructor runs a SAX parse
 * with this object as the handler. The callbacks share a text buffer and a flag that marks being
 * inside a Reason element, and getFaultReason reads the result afterwards.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.util.SecureXmlProcessing;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SoapFaultParser extends DefaultHandler {
    private static final Logger logger = LoggerFactory.getLogger(SoapFaultParser.class);
    
    /**
     * Text of the element opened most recently; startElement clears it and characters appends,
     * because SAX may deliver one text node in several chunks.
     */
    private String _tempVal;
    private String _faultReason;
    private boolean _reasonTag;

    
    public SoapFaultParser(String xml) {
        SAXParserFactory spf = SecureXmlProcessing.saxParserFactory();
        try {
            SAXParser sp = spf.newSAXParser();
            InputSource inputSrc = new InputSource(new StringReader(xml));
            sp.parse(inputSrc, this);
        } catch (Exception e) {
            // Parse errors are only logged, so getFaultReason then returns null or whatever was
            // captured before the failure.
            logger.error("Failed to parse SOAP Fault: " + e.getMessage());
        }
    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {
        _tempVal = _tempVal + new String(ch, start, length);
    }

    public void startElement(String uri, String localName,
            String qName, Attributes attributes) throws SAXException {
        _tempVal = "";
        if (StringUtils.endsWithIgnoreCase(qName, "Reason")) {
            _reasonTag = true;
        }
    }

    public void endElement(String uri, String localName,
            String qName) throws SAXException {
        if (StringUtils.endsWithIgnoreCase(qName, "Reason")) {
            _reasonTag = false;
        } else if (StringUtils.endsWithIgnoreCase(qName, "Text") && _reasonTag) {
            // Names are matched by suffix, so prefixed forms such as env:Text also count; if a
            // Reason holds several Text elements, the last one wins.
            _faultReason = _tempVal;
        }

    }
    
    public String getFaultReason() {
        return _faultReason;
    }
}
