/*
 * Parses an application-list XML reply into ApplicationType objects with a SAX handler that does
 * all its work in the constructor. Text is buffered between element tags, and Name, Vendor and
 * IsNative values are held until a closing Application element turns them into one entry. Element
 * names are matched by case-insensitive suffix, so namespace prefixes do not matter. Parse errors
 * are only logged, so the list holds whatever applications were completed before the failure.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.util.SecureXmlProcessing;

import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.ApplicationType;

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

public class EnumerateApplicationListResponse extends DefaultHandler {
    private static final Logger logger = LoggerFactory.getLogger(EnumerateApplicationListResponse.class);
    /**
     * Text of the element being read; it is reset at each start tag and read at the matching end
     * tag.
     */
    private String _tempVal;
    private final List<ApplicationType> _applicationList = new ArrayList<ApplicationType>();
    private String _currentName;
    private String _currentVendor;
    /**
     * Values for the application being built; they are cleared after each Application so one
     * entry's fields never carry into the next.
     */
    private String _currentIsNative;


    public EnumerateApplicationListResponse(String xml) {
        SAXParserFactory spf = SecureXmlProcessing.saxParserFactory();

        try {
            SAXParser sp = spf.newSAXParser();
            InputSource inputSrc = new InputSource(new StringReader(xml));
            // Parsing runs inside the constructor, so the list is complete as soon as the object
            // exists.
            sp.parse(inputSrc, this);

        } catch (Exception e) {
            // Only the message is logged and nothing is thrown, so callers cannot tell a failed
            // parse from a reply with fewer applications.
            logger.error("Parsing enumerateApplicationListResponse failed: " + e.getMessage());
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // Reset on every start tag, so an element with children keeps only the text that follows
        // its last child's opening tag.
        _tempVal = "";
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Collects the text runs of the current element, which the next endElement reads.
        _tempVal = (_tempVal == null ? "" : _tempVal) + new String(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        // Application is tested first, so the closing wrapper element always creates an entry and
        // is never treated as a field.
        if (StringUtils.endsWithIgnoreCase(qName, "Application")) {
            ApplicationType application = new ApplicationType();
            application.setName(_currentName);
            application.setVendor(_currentVendor);
            // Only "true" in any letter case gives true; a missing value, "yes", or "true" padded
            // with spaces gives false.
            application.setIsNative("true".equalsIgnoreCase(_currentIsNative));
            _applicationList.add(application);
            _currentName = null;
            _currentVendor = null;
            _currentIsNative = null;

        } else if (StringUtils.endsWithIgnoreCase(qName, "Name")) {
            _currentName = _tempVal;
        } else if (StringUtils.endsWithIgnoreCase(qName, "Vendor")) {
            _currentVendor = _tempVal;
        } else if (StringUtils.endsWithIgnoreCase(qName, "IsNative")) {
            _currentIsNative = _tempVal;
        }
    }

    public List<ApplicationType> getApplicationList() {
        // Returns the internal list itself, so changes made by a caller affect this object.
        return _applicationList;
    }
}
