/*
 * Pulls a single pathway name out of an XML reply string, parsing it with SAX from the constructor
 * with the instance as handler. Each start tag clears the text buffer, and a closing Name element
 * keeps the buffered text. A closing Pathway element copies the kept name into the value that
 * getPathway returns.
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
import org.xml.sax.helpers.DefaultHandler;

public class GetPathwayResponse extends DefaultHandler {
    private static final Logger logger = LoggerFactory.getLogger( GetPathwayResponse.class );

    private String _tempVal;
    private String _currentName;
    private String _pathway;

    public GetPathwayResponse(String xml) {
        final SAXParserFactory spf = SecureXmlProcessing.saxParserFactory();
        try {
            final SAXParser sp = spf.newSAXParser();
            final InputSource inputSrc = new InputSource(new StringReader(xml));
            sp.parse(inputSrc, this);
        } catch (Exception e) {
            // Failures are only logged, so getPathway returns null when no Pathway element was
            // closed before the error.
            logger.error("Failed to parse Pathway Response: {}", e.getMessage());
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        _tempVal = "";
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        _tempVal = _tempVal + new String(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (StringUtils.endsWithIgnoreCase(qName,"Pathway")) {
            // The name is not cleared afterward, so with several Pathway elements the last one
            // wins, and a Pathway without its own Name gets the previous one's.
            _pathway = _currentName;
        } else if (StringUtils.endsWithIgnoreCase(qName,"Name")) {
            _currentName = _tempVal;
        }
    }
    
    public String getPathway() {
        return _pathway;
    }
}
