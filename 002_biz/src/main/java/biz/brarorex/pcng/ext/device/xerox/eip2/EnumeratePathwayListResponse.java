/*
 * Parses an XML response string into a list of PathwayType entries through SAX callbacks, with one
 * entry per closing element whose qualified name ends with "Pathway". The constructor runs the
 * parse at once, so the list is already filled when getPathwayList is called. characters keeps the
 * latest text, endElement of a "Name" element copies that text into _currentName, and the next
 * closing "Pathway" element turns it into an entry. If parsing fails, only the message is logged,
 * and the list keeps the entries added before the failure.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.util.SecureXmlProcessing;

import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.PathwayType;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EnumeratePathwayListResponse extends DefaultHandler {
    private static final Logger logger =
            LoggerFactory.getLogger(EnumeratePathwayListResponse.class);

    /**
     * Returned directly by getPathwayList, so callers see and can change this same list.
     */
    private final List<PathwayType> _pathwayList = new ArrayList<>();
    private String _tempVal;
    private String _currentName;


    public EnumeratePathwayListResponse(String xml) {
        SAXParserFactory spf = SecureXmlProcessing.saxParserFactory();
        try {
            SAXParser sp = spf.newSAXParser();
            InputSource inputSrc = new InputSource(new StringReader(xml));
            sp.parse(inputSrc, this);
        } catch (Exception e) {
            logger.error("Failed to parse EnumeratePathwayListResponse: " + e.getMessage());
        }
    }

    public List<PathwayType> getPathwayList() {
        return _pathwayList;
    }


    // ===========================================================
    // Override Methods
    // ===========================================================
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Replaces the previous text rather than appending to it, so _tempVal holds only the most
        // recent chunk the parser delivered.
        _tempVal = new String(ch, start, length);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Names are matched by suffix, ignoring case, so any namespace prefix is accepted; for
        // example "ns:pathway" counts as a Pathway element.
        if (StringUtils.endsWithIgnoreCase(qName, "Pathway")) {
            PathwayType pathway = new PathwayType();
            pathway.setName(_currentName);
            _pathwayList.add(pathway);
            // Clearing the name means a Pathway element with no Name of its own gets a null name
            // instead of the previous entry's name.
            _currentName = null;
        } else if (StringUtils.endsWithIgnoreCase(qName, "Name")) {
            _currentName = _tempVal;
        }
    }
}
