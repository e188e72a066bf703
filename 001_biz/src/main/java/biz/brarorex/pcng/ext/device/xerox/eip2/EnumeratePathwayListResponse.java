/*
 * Turns an XML reply string into a list of PathwayType objects by running a SAX parse from the
 * constructor, with the instance itself as the handler. startElement clears a text buffer and
 * characters appends to it. endElement then either keeps the buffered text as the current name or,
 * when a Pathway element closes, adds a PathwayType carrying that name. getPathwayList returns the
 * list filled during construction.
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
import org.xml.sax.helpers.DefaultHandler;

public class EnumeratePathwayListResponse extends DefaultHandler {
    private static final Logger logger = LoggerFactory.getLogger( EnumeratePathwayListResponse.class );

    private String _tempVal;
    /**
     * Initialised at declaration, so it already exists when the constructor body hands this object
     * to the parser.
     */
    private final List<PathwayType> _pathwayList = new ArrayList<PathwayType>();
    private String _currentName;

    public EnumeratePathwayListResponse(String xml) {
        final SAXParserFactory spf = SecureXmlProcessing.saxParserFactory();
        try {
            final SAXParser sp = spf.newSAXParser();
            final InputSource inputSrc = new InputSource(new StringReader(xml));
            sp.parse(inputSrc, this);
        } catch (Exception e) {
            // A parse failure is only logged, so the list keeps whatever pathways were added
            // before the error, possibly none.
            logger.error("Failed to parse EnumeratePathwayListResponse: {}", e.getMessage());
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
        // _currentName is reset after each Pathway, so a Pathway with no Name of its own gets
        // no name.
        if (StringUtils.endsWithIgnoreCase(qName, "Pathway")) {
            final PathwayType pathway = new PathwayType();
            pathway.setName(_currentName);
            // For <Pathway><Name>Scan</Name></Pathway>, the Name end sets the current name to
            // Scan, and this end adds one pathway named Scan.
            _pathwayList.add(pathway);
            _currentName = null;
        } else if (StringUtils.endsWithIgnoreCase(qName, "Name")) {
            _currentName = _tempVal;
        }
    }

    public List<PathwayType> getPathwayList() {
        return _pathwayList;
    }
}
