/*
 * Reads an interface version reply from an XML string by running a SAX parse from the constructor,
 * with the instance as handler. The text of the MajorVersion, MinorVersion and Revision elements
 * is stored as strings. When the enclosing Version element closes, those strings are parsed into
 * shorts and set on an InterfaceVersionType. getVersion returns that object, while the other
 * getters return the raw strings.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.util.SecureXmlProcessing;

import com.xerox.namespaces.xml.enterprise.xconfig_ui._1.InterfaceVersionType;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class GetInterfaceVersionResponse extends DefaultHandler {
    private static final Logger logger = LoggerFactory.getLogger( GetInterfaceVersionResponse.class );

    private String _tempVal;
    private String _majorVersion;
    private String _minorVersion;
    private String _revision;

    private final InterfaceVersionType _version = new InterfaceVersionType();

    public GetInterfaceVersionResponse(String xml) {
        final SAXParserFactory spf = SecureXmlProcessing.saxParserFactory();
        try {
            final SAXParser sp = spf.newSAXParser();
            final InputSource inputSrc = new InputSource(new StringReader(xml));
            sp.parse(inputSrc, this);
        } catch (Exception e) {
            // A missing or non-numeric part makes Short.parseShort throw while the Version end is
            // handled. The error ends up here and is logged, leaving the version object unset
            // while the raw strings stay readable.
            logger.error("Failed to parse the Interface Version response: {}", e.getMessage());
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
        // Matches only the Version element, prefixed or not, not MajorVersion/MinorVersion
        if (StringUtils.containsIgnoreCase(qName, ":Version") || StringUtils.equalsIgnoreCase(qName, "Version")) {
            // Example: texts 2, 1 and 0 set major 2, minor 1 and revision 0; a value outside
            // -32768 to 32767, such as 40000, fails to parse.
            _version.setMajorVersion(Short.parseShort(_majorVersion));
            _version.setMinorVersion(Short.parseShort(_minorVersion));
            _version.setRevision(Short.parseShort(_revision));
        } else if (StringUtils.endsWithIgnoreCase(qName, "MajorVersion")) {
            _majorVersion = _tempVal;
        } else if (StringUtils.endsWithIgnoreCase(qName, "MinorVersion")) {
            _minorVersion = _tempVal;
        } else if (StringUtils.endsWithIgnoreCase(qName, "Revision")) {
            _revision = _tempVal;
        }
    }

    public InterfaceVersionType getVersion() {
        return _version;
    }

    public String getMajorVersion() {
        return _majorVersion;
    }

    public String getMinorVersion() {
        return _minorVersion;
    }

    public String getRevision() {
        return _revision;
    }
}
