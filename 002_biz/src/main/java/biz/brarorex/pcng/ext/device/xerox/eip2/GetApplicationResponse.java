/*
 * Builds a single ApplicationType from an XML response by collecting the text of the Name, Vendor
 * and IsNative elements and copying it into the object when an element ending in "Application"
 * closes. The constructor parses immediately, and getApplication returns the one instance that the
 * parse filled. Unlike the sibling handlers, startElement clears _tempVal and characters appends
 * to it, so text the parser splits across several callbacks is joined back together.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.util.SecureXmlProcessing;

import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.ApplicationType;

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

public class GetApplicationResponse extends DefaultHandler {
    private static final Logger logger =
            LoggerFactory.getLogger(GetApplicationResponse.class);

    private final ApplicationType _application = new ApplicationType();
    private String _tempVal;
    private String _currentName;
    private String _currentVendor;
    private String _currentIsNative;


    /**
     * Parse errors are logged with the exception. The ApplicationType is then returned
     * with its fields unset or only partly set.
     */
    public GetApplicationResponse(String xml) {
        SAXParserFactory spf = SecureXmlProcessing.saxParserFactory();
        try {
            SAXParser sp = spf.newSAXParser();
            InputSource inputSrc = new InputSource(new StringReader(xml));
            sp.parse(inputSrc, this);
        } catch (Exception e) {
            logger.error("Failed to parse Application response", e);
        }
    }

    public ApplicationType getApplication() {
        return _application;
    }

    // ===========================================================
    // Override Methods
    // ===========================================================
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // Resetting at every element start stops text from an earlier element from leaking into
        // this one; an empty element yields "".
        _tempVal = "";
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        // Chunks are concatenated, so "Ac" followed by "me" gives "Acme". The null guard covers
        // text that arrives before any startElement has set _tempVal.
        _tempVal = (_tempVal == null ? "" : _tempVal) + new String(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // This check comes before the others. If the element closes more than once, the later
        // values overwrite the earlier ones in the same object.
        if (StringUtils.endsWithIgnoreCase(qName, "Application")) {
            _application.setName(_currentName);
            _application.setVendor(_currentVendor);

            // Any value other than "true", in any case, gives false. This includes null when no
            // IsNative element was seen.
            _application.setIsNative("true".equalsIgnoreCase(_currentIsNative));
        } else if (StringUtils.endsWithIgnoreCase(qName, "Name")) {
            _currentName = _tempVal;
        } else if (StringUtils.endsWithIgnoreCase(qName, "Vendor")) {
            _currentVendor = _tempVal;
        } else if (StringUtils.endsWithIgnoreCase(qName, "IsNative")) {
            _currentIsNative = _tempVal;
        }
    }
}
