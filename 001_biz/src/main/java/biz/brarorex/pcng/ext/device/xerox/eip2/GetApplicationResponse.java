/*
 * Reads an XML reply string into a single ApplicationType by running a SAX parse from the
 * constructor, with the instance as handler. Text between tags is gathered into a buffer that each
 * start tag clears. Closing Name, Vendor or IsNative elements keep that text, and closing the
 * Application element copies the kept values into the ApplicationType that getApplication returns.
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
import org.xml.sax.helpers.DefaultHandler;

public class GetApplicationResponse extends DefaultHandler {
    private static final Logger logger = LoggerFactory.getLogger( GetApplicationResponse.class );

    private String _tempVal;

    private final ApplicationType _application = new ApplicationType();
    private String _currentName;
    private String _currentVendor;
    /**
     * Raw IsNative text, turned into a boolean only when the Application element closes.
     */
    private String _currentIsNative;


    public GetApplicationResponse(String xml) {
        final SAXParserFactory spf = SecureXmlProcessing.saxParserFactory();
        try {
            final SAXParser sp = spf.newSAXParser();
            final InputSource inputSrc = new InputSource(new StringReader(xml));
            sp.parse(inputSrc, this);
        } catch (Exception e) {
            // Errors are logged with the stack trace and not rethrown, so the returned
            // ApplicationType may have had none of its setters called.
            logger.error("Failed to parse Application response", e);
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
        if (StringUtils.endsWithIgnoreCase(qName, "Application")) {
            _application.setName(_currentName);
            _application.setVendor(_currentVendor);
            // Only the text true, in any letter case, gives true; a missing IsNative (null) or any
            // other text, such as yes, gives false.
            _application.setIsNative("true".equalsIgnoreCase(_currentIsNative));
        } else if (StringUtils.endsWithIgnoreCase(qName, "Name")) {
            _currentName = _tempVal;
        } else if (StringUtils.endsWithIgnoreCase(qName, "Vendor")) {
            _currentVendor = _tempVal;
        } else if (StringUtils.endsWithIgnoreCase(qName, "IsNative")) {
            _currentIsNative = _tempVal;
        }
    }

    public ApplicationType getApplication() {
        return _application;
    }
}
