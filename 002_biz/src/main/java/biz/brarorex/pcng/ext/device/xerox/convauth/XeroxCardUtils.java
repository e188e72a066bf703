/*
 * Reads card data that a device sends as XML. validCardReaderData accepts a list only when its
 * first string is non-blank and parses as XML. extractCardNumber parses the XML once and tries
 * proximity card, then barcode, then magnetic stripe, returning the first value found. It returns
 * null when the input is blank, a parser can't be built or the XML doesn't parse, or when no card
 * type yields a value. Proximity and barcode share one lookup, while the stripe lookup chooses
 * among tracks in the caller's order.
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

    public static boolean validCardReaderData(final List<String> authDetailXml) {
        // Only the first string in the list is checked; any further strings are ignored.
        if (CollectionUtils.isNotEmpty(authDetailXml) && StringUtils.isNotBlank(authDetailXml.getFirst())) {
            final String authString = authDetailXml.getFirst();
            // Check that we can parse XML. If not then it is definitely not a valid card read string.
            DocumentBuilder docBuilder;
            try {
                final DocumentBuilderFactory dbf = SecureXmlProcessing.documentBuilderFactory();
                docBuilder = dbf.newDocumentBuilder();
            } catch (Exception e) {
                logger.error("Unable to create XML parser for card swipe: {}", e.getMessage(), e);
                return false;
            }

            try {
                // Any well-formed XML is accepted here; the parsed document is not inspected.
                docBuilder.parse(new InputSource(new StringReader(authString)));

                // TODO: check for required tags in card swipe XML
                return true;
            } catch (Exception e) {
                logger.debug("Failed to parse auth XML for card swipe: {} - XML: {}",
                        e.getMessage(),
                        authString,
                        e);
                return false;
            }
        }
        return false;
    }

    /**
     * magStripeTracks is used only when no proximity or barcode value is found, and its order
     * decides which track wins.
     */
    public static String extractCardNumber(List<Integer> magStripeTracks, String authXML) {
        if (StringUtils.isBlank(authXML)) {
            logger.error("AuthXML is blank. No card read data.");
            return null;
        }

        // check if it is XML
        Document doc;
        DocumentBuilder docBuilder;
        try {
            final DocumentBuilderFactory dbf = SecureXmlProcessing.documentBuilderFactory();
            docBuilder = dbf.newDocumentBuilder();
        } catch (Exception e) {
            logger.error("Unable to create XML parser: {}", e.getMessage(), e);
            return null;
        }

        try {
            doc = docBuilder.parse(new InputSource(new StringReader(authXML)));
        } catch (Exception e) {
            logger.error("Failed to parse auth XML: {} - XML: {}", e.getMessage(), authXML, e);
            return null;
        }

        // ==== Try searching for a proximity card
        String data = getProxCardData(authXML, doc);
        // Null means this card type is absent or empty, so the next type is tried; a non-null
        // value ends the search.
        if (data != null) {
            return data;
        }

        // ==== Try searching for a barcode
        data = getBarcodeCardData(authXML, doc);
        if (data != null) {
            return data;
        }

        // ==== Try searching for a magstripe card
        return getMagstripeData(magStripeTracks, authXML, doc);
    }

    /**
     * Looks only at the first element named cardDataElementName anywhere in the document and at
     * the first dataElementName nested inside it. The text is trimmed and a blank result becomes
     * null. For example, <proxData>  AB12  </proxData> gives AB12, while <proxData> </proxData>
     * gives null and lets the caller move on to the next card type.
     */
    private static String getCardData(String authXML, Document doc, String cardDataElementName, String dataElementName) {
        NodeList elements = doc.getElementsByTagName(cardDataElementName);
        if (elements.getLength() == 0) {
            // no card data
            return null;
        }

        logger.debug("Found {}.", cardDataElementName);

        // The cast holds because getElementsByTagName returns only element nodes.
        NodeList proxDataEls = ((Element) elements.item(0)).getElementsByTagName(dataElementName);
        if (proxDataEls.getLength() == 0) {
            logger.error("Missing {} element from auth XML: {}", cardDataElementName, authXML);
            return null;
        }

        String card = StringUtils.trimToNull(proxDataEls.item(0).getTextContent());
        logger.debug("Extracted {} number: {}", cardDataElementName, card);

        return card;
    }

    private static String getProxCardData(String authXML, Document doc) throws DOMException {
        return getCardData(authXML, doc, "proximityCardData", "proxData");
    }

    private static String getBarcodeCardData(String authXML, Document doc) throws DOMException {
        return getCardData(authXML, doc, "barcodeCardData", "barcodeData");
    }

    private static String getMagstripeData(List<Integer> magStripeTracks, String authXML, Document doc)
            throws DOMException {
        NodeList elements = doc.getElementsByTagName("track");
        if (elements.getLength() == 0) {
            // no mag stripe card data
            return null;
        }

        logger.debug("Found magstripe card data. Track count: {} Session configured tracks: {}",
                elements.getLength(),
                magStripeTracks);

        Map<Integer, String> trackDataMap = new HashMap<>();

        for (int i = 0; i < elements.getLength(); i++) {
            Element track = (Element) elements.item(i);
            NodeList tmp = track.getElementsByTagName("trackNumber");
            // A track without a trackNumber element is stored under -1, so it is used only if the
            // caller lists -1 as a track.
            int trackNo = -1;
            if (tmp.getLength() > 0) {
                try {
                    // Non-numeric or empty text throws here, and the whole track is skipped.
                    trackNo = Integer.parseInt(StringUtils.trim(tmp.item(0).getTextContent()));
                } catch (NumberFormatException nfe) {
                    logger.error("Invalid track number in mag stripe data: {}", authXML, nfe);
                    // continue
                    continue;
                }
            }

            logger.debug("Found track: {}", trackNo);

            tmp = track.getElementsByTagName("trackData");
            if (tmp.getLength() > 0) {
                String magStripeData = StringUtils.trimToNull(tmp.item(0).getTextContent());
                logger.debug("Extracted mag stripe data: {}", magStripeData);

                // A later track with the same number overwrites an earlier one. Blank track data
                // is stored as null, which the lookup below treats as missing.
                trackDataMap.put(trackNo, magStripeData);
            }
        }

        // Tracks are tried in the caller's order. For example, with preferences [2, 1] and data
        // for tracks 1 and 2, track 2's data is returned.
        for (int trackNo : magStripeTracks) {
            String data = trackDataMap.get(trackNo);
            if (data != null) {
                logger.debug("Using track {} with mag stripe data of: {}", trackNo, data);
                return data;
            }
        }

        // Reached when none of the preferred tracks has data, including when magStripeTracks is
        // empty.
        logger.error("Could not find mag stripe track. Track data: {}. XML: {}", trackDataMap, authXML);
        return null;
    }
}
