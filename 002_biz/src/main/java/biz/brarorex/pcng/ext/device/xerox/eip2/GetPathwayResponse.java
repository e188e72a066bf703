/*
 * Extracts one pathway name from an XML response: characters keeps the latest text, a closing
 * "Name" element stores it, and a closing "Pathway" element promotes that name to the result. The
 * constructor parses immediately. On failure only the message is logged, and getPathway returns
 * null or whatever was set before the error.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.util.SecureXmlProcessing;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GetPathwayResponse extends DefaultHandler {
    private static final Logger logger = LoggerFactory.getLogger(GetPathwayResponse.class);

    private String _tempVal;

    private String _currentName;

    private String _pathway;


    public GetPathwayResponse(String xml) {
        SAXParserFactory spf = SecureXmlProcessing.saxParserFactory();
        try {
            SAXParser sp = spf.newSAXParser();
            InputSource inputSrc = new InputSource(new StringReader(xml));
            sp.parse(inputSrc, this);
        } catch (Exception e) {
            logger.error("Failed to parse Pathway Response: " + e.getMessage());
        }
    }

    // ===========================================================
    // Override Methods
    // ===========================================================
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Replaces rather than appends, so only the most recent text chunk is kept.
        _tempVal = new String(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (StringUtils.endsWithIgnoreCase(qName, "Pathway")) {
            // With several Pathway elements the last one wins. _currentName is never cleared, so a
            // Pathway with no Name takes the previous name.
            _pathway = _currentName;
        } else if (StringUtils.endsWithIgnoreCase(qName, "Name")) {
            _currentName = _tempVal;
        }
    }

    public String getPathway() {
        return _pathway;
    }
}
