/*
 * Parses the authentication XML a device sends after a card read and pulls a card number out of
 * it. validCardReaderData only checks that the first list entry is well-formed XML.
 * extractCardNumber parses the text and tries proximity data, then barcode data, then magnetic
 * stripe tracks, returning the first value found. Each call builds its own parser from
 * SecureXmlProcessing's factory, so calls share no state but the logger. Failures are logged and
 * turned into false or null instead of being thrown.
 */
package biz.brarorex.pcng.ext.device.xerox.convauth;

import biz.brarorex.pcng.util.SecureXmlProcessing;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XeroxCardUtils {

    private static final Logger logger = LoggerFactory.getLogger(XeroxCardUtils.class);

    /**
     * Returns true only when the list is non-empty, its first entry is non-blank and that entry
     * parses; any later entries are ignored. A parser that can't be built is logged as an error,
     * while malformed XML is logged only at debug level.
     */
    public static boolean validCardReaderData(List<String> authDetailXml) {
        if (CollectionUtils.isNotEmpty(authDetailXml) && StringUtils.isNotBlank(authDetailXml.getFirst())) {
            String authString = authDetailXml.getFirst();
            DocumentBuilder docBuilder;
            try {
                DocumentBuilderFactory docBuilderFactory = SecureXmlProcessing.documentBuilderFactory();
                docBuilder = docBuilderFactory.newDocumentBuilder();
            } catch (Exception e) {
                logger.error("Unable to create XML parser for card swipe: {}", e.getMessage(), e);
                return false;
            }
            try {
                docBuilder.parse(new InputSource(new StringReader(authString)));
                return true;
            } catch (Exception e) {
                logger.debug("Failed to parse auth XML for card swipe: {} - XML: {}", e.getMessage(), authString, e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns null for blank input, a parser that can't be built, unparsable XML, or XML holding
     * no usable card data.
     */
    public static String extractCardNumber(List<Integer> magStripeTracks, String authXML) {

        if (StringUtils.isBlank(authXML)) {
            logger.error("AuthXML is blank. No card read data.");
            return null;
        }

        DocumentBuilder docBuilder;
        try {
            DocumentBuilderFactory docBuilderFactory = SecureXmlProcessing.documentBuilderFactory();
            docBuilder = docBuilderFactory.newDocumentBuilder();
        } catch (Exception e) {
            logger.error("Unable to create XML parser: {}", e.getMessage(), e);
            return null;
        }

        Document doc;
        try {
            doc = docBuilder.parse(new InputSource(new StringReader(authXML)));
        } catch (Exception e) {
            logger.error("Failed to parse auth XML: {} - XML: {}", e.getMessage(), authXML, e);
            return null;
        }

        // Proximity data wins over barcode data, which wins over magstripe data, even when the XML
        // holds several kinds. A source whose value is missing or blank returns null, so the next
        // source is tried.
        String data = getProxCardData(authXML, doc);
        if (data != null) {
            return data;
        }

        data = getBarcodeCardData(authXML, doc);
        if (data != null) {
            return data;
        }

        return getMagstripeData(magStripeTracks, authXML, doc);
    }

    /**
     * Only the first element named cardDataElementName anywhere in the document is used, and only
     * the first dataElementName beneath it. For example, proximityCardData containing proxData
     * with text " 1234 " yields "1234". A missing outer element returns null quietly, a missing
     * inner element is logged as an error, and blank text becomes null through trimToNull.
     */
    private static String getCardData(String authXML, final Document doc, String cardDataElementName, String dataElementName) {
        NodeList elements = doc.getElementsByTagName(cardDataElementName);
        if (elements.getLength() == 0) {
            return null;
        }

        logger.debug("Found {}.", cardDataElementName);

        NodeList proxDataEls = ((Element) elements.item(0)).getElementsByTagName(dataElementName);
        if (proxDataEls.getLength() == 0) {
            logger.error("Missing {} element from auth XML: {}", cardDataElementName, authXML);
            return null;
        }

        String card = StringUtils.trimToNull(proxDataEls.item(0).getTextContent());
        logger.debug("Extracted {} number: {}", cardDataElementName, card);

        return card;
    }

    private static String getProxCardData(String authXML, final Document doc) throws DOMException {
        return getCardData(authXML, doc, "proximityCardData", "proxData");
    }

    private static String getBarcodeCardData(String authXML, final Document doc) throws DOMException {
        return getCardData(authXML, doc, "barcodeCardData", "barcodeData");
    }

    /**
     * magStripeTracks sets the order of preference among the tracks found in the XML.
     */
    private static String getMagstripeData(List<Integer> magStripeTracks, String authXML, final Document doc) throws DOMException {
        NodeList elements = doc.getElementsByTagName("track");

        if (elements.getLength() == 0) {
            return null;
        }

        logger.debug("Found magstripe card data. Track count: {} Session configured tracks: {}", elements.getLength(), magStripeTracks);

        Map<Integer, String> trackDataMap = new HashMap<>();
        for (int i = 0; i < elements.getLength(); i++) {
            Element track = (Element) elements.item(i);
            NodeList tmp = track.getElementsByTagName("trackNumber");

            // A track with no trackNumber element is stored under -1, so it is chosen only if -1
            // is among the configured tracks.
            int trackNo = -1;

            if (tmp.getLength() > 0) {
                try {
                    trackNo = Integer.parseInt(StringUtils.trim(tmp.item(0).getTextContent()));
                } catch (NumberFormatException nfe) {
                    logger.error("Invalid track number in mag stripe data: {}", authXML, nfe);
                    // A track number that is not an integer drops just that track; the loop goes
                    // on with the next one.
                    continue;
                }
            }

            logger.debug("Found track: {}", trackNo);

            tmp = track.getElementsByTagName("trackData");
            if (tmp.getLength() > 0) {
                String magStripeData = StringUtils.trimToNull(tmp.item(0).getTextContent());
                logger.debug("Extracted mag stripe data: {}", magStripeData);
                // A later track with the same number overwrites an earlier one. Blank trackData is
                // stored as null, which the lookup below treats as absent.
                trackDataMap.put(trackNo, magStripeData);
            }
        }


        // For example, if the XML holds tracks 1 and 2 and the configured list is [2, 1], track
        // 2's data is returned. A list of [3] finds nothing, so the error below is logged and null
        // is returned.
        for (int trackNo : magStripeTracks) {
            String data = trackDataMap.get(trackNo);
            if (data != null) {
                logger.debug("Using track {} with mag stripe data of: {}", trackNo, data);
                return data;
            }
        }

        logger.error("Could not find mag stripe track. Track data: {}. XML: {}", trackDataMap, authXML);

        return null;
    }
}
