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
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that parses on construction. A parse failure is only logged, and the list keeps any
 * applications completed before the failure.
 */
public class EnumerateApplicationListResponse extends DefaultHandler {

	private final static Logger logger = LoggerFactory.getLogger(EnumerateApplicationListResponse.class);

	private String _tempVal;
	private final List<ApplicationType> _applicationList = new ArrayList<>();
	private String _currentName;
	private String _currentVendor;
	private String _currentIsNative;


	public EnumerateApplicationListResponse(String xml) {
        SAXParserFactory spf = SecureXmlProcessing.saxParserFactory();
		try {
			SAXParser sp = spf.newSAXParser();
            InputSource inputSrc = new InputSource(new StringReader(xml));
            sp.parse(inputSrc, this);
		} catch (Exception e) {
			logger.error("Parsing enumerateApplicationListResponse failed: {}", e.getMessage());
		}
	}

	/**
	 * Event Handler
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		_tempVal = "";
	}

	/**
	 * Event Handler
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		// Collects the text chunks since the latest start tag, which the next matching end tag reads.
		_tempVal += new String(ch, start, length);
	}
	
	/**
	 * Event Handler
	 */
	@Override
	public void endElement(String uri, String localName, String qName) {

		// Tag names are matched by case-insensitive suffix, so prefixed tags match too.
		// Application is tested first. Name, vendor and flag values are reset after each
		// application. Only "true", in any case, sets IsNative.
		if (StringUtils.endsWithIgnoreCase(qName, "Application")) {
			final ApplicationType application = new ApplicationType();
			application.setName(_currentName);
			application.setVendor(_currentVendor);
			application.setIsNative("true".equalsIgnoreCase(_currentIsNative));
			_applicationList.add(application);
			_currentName = _currentVendor = _currentIsNative = null;
		} else if (StringUtils.endsWithIgnoreCase(qName, "Name")) {
			_currentName = _tempVal;
		} else if (StringUtils.endsWithIgnoreCase(qName, "Vendor")) {
			_currentVendor = _tempVal;
		} else if (StringUtils.endsWithIgnoreCase(qName, "IsNative")) {
			_currentIsNative = _tempVal;
		}
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public List<ApplicationType> getApplicationList() {
		return _applicationList;
	}
}
