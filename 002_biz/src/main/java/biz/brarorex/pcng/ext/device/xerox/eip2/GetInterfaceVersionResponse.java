/*
 * Reads an interface version response in which the MajorVersion, MinorVersion and Revision
 * elements are stored as raw strings. They are converted to shorts in _version when an element
 * whose qualified name contains ":Version" closes. The constructor parses immediately, and the
 * getters expose both the converted object and the raw strings. Parse and number errors are caught
 * in the constructor and logged with the message only.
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GetInterfaceVersionResponse extends DefaultHandler {
    private static final Logger logger = LoggerFactory
            .getLogger(GetInterfaceVersionResponse.class);

    private String _tempVal;

    private String _majorVersion;
    private String _minorVersion;
    private String _revision;

    private final InterfaceVersionType _version = new InterfaceVersionType();


    public GetInterfaceVersionResponse(String xml) {
        SAXParserFactory spf = SecureXmlProcessing.saxParserFactory();
        try {
            SAXParser sp = spf.newSAXParser();
            InputSource inputSrc = new InputSource(new StringReader(xml));
            sp.parse(inputSrc, this);
        } catch (Exception e) {
            logger.error(
                    "Failed to parse the Interface Version response: " + e.getMessage());
        }
    }

    // ===========================================================
    // Override Methods
    // ===========================================================
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Keeps only the latest text chunk, which replaces any earlier one.
        _tempVal = new String(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The match needs a colon, so "ns:Version" matches, but an unprefixed "Version" does not
        // and leaves _version unset. "ns:MajorVersion" does not contain ":Version", so it falls
        // through to the suffix checks.
        if (StringUtils.containsIgnoreCase(qName, ":Version")) {

            // Short.parseShort throws on null or non-numeric text, or on values outside
            // -32768..32767 such as "40000". The exception ends the parse and is logged by the
            // constructor, so fields not yet set stay unset.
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

    /**
     * Returns an object whose fields may be unset if the version element never matched or a
     * conversion failed.
     */
    public InterfaceVersionType getVersion() {
        return _version;
    }

    /**
     * Raw text stays available even when the conversion to short failed.
     */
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
