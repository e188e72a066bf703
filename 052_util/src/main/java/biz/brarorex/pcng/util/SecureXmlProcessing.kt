@file:JvmName("SecureXmlProcessing")

package biz.brarorex.pcng.util

import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.SAXParserFactory
import javax.xml.stream.XMLInputFactory
import org.xml.sax.XMLReader

/**
 * Creates a secure [DocumentBuilderFactory] with configurable settings to prevent XXE attacks.
 * 
 * @param allowDocType Whether to allow DOCTYPE declarations (default: false)
 * @param accessExternalDtd Whether to allow access to external DTDs (default: false)
 * @param accessExternalSchema Whether to allow access to external schemas (default: false)
 * @param allowExternalEntities Whether to allow external general and parameter entities (default: false)
 */
@JvmOverloads
fun documentBuilderFactory(
    allowDocType: Boolean = false,
    accessExternalDtd: Boolean = false,
    accessExternalSchema: Boolean = false,
    allowExternalEntities: Boolean = false
): DocumentBuilderFactory = DocumentBuilderFactory.newInstance().apply {
    // Always enable secure processing first
    setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true)
    
    // Disallowing DOCTYPE turns any DOCTYPE into a fatal parse error, which blocks inline entity
    // declarations as well as external ones. These Xerces feature names make setFeature throw
    // ParserConfigurationException on a parser that does not recognise them.
    if (!allowDocType) {
        // Disable DTDs (which would otherwise enable loading external entities)
        setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    }
    
    if (!accessExternalDtd) {
        setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        // Limits external DTD loading at the JAXP attribute level as well, so the restriction does
        // not depend only on the Xerces-specific feature above.
        setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
    }
    
    if (!accessExternalSchema) {
        setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "")
    }
    
    if (!allowExternalEntities) {
        setFeature("http://xml.org/sax/features/external-general-entities", false)
        setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        // Entity reference nodes then stay in the DOM instead of being replaced by their expanded
        // text.
        isExpandEntityReferences = false
    }
}

/**
 * Creates a secure [SAXParserFactory] with configurable settings to prevent XXE attacks.
 * 
 * @param allowDocType Whether to allow DOCTYPE declarations (default: false)
 * @param allowExternalEntities Whether to allow external general and parameter entities (default: false)
 * @param accessExternalDtd Whether to allow access to external DTDs (default: false)
 */
@JvmOverloads
fun saxParserFactory(
    allowDocType: Boolean = false,
    allowExternalEntities: Boolean = false,
    accessExternalDtd: Boolean = false
): SAXParserFactory = SAXParserFactory.newInstance().apply {
    // This constant is the same feature URI written out in documentBuilderFactory. It turns on the
    // JDK processing limits, such as the cap on entity expansion.
    setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
    
    if (!allowDocType) {
        setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    }
    
    if (!accessExternalDtd) {
        setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    }
    
    if (!allowExternalEntities) {
        setFeature("http://xml.org/sax/features/external-general-entities", false)
        setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    }
}

/**
 * Creates a secure [XMLReader] with configurable settings to prevent XXE attacks.
 * 
 * @param allowDocType Whether to allow DOCTYPE declarations (default: false)
 * @param accessExternalDtd Whether to allow access to external DTDs (default: false)
 * @param allowExternalEntities Whether to allow external general and parameter entities (default: false)
 */
@JvmOverloads
fun xmlReader(
    allowDocType: Boolean = false,
    accessExternalDtd: Boolean = false,
    allowExternalEntities: Boolean = false
): XMLReader = saxParserFactory(
    allowDocType = allowDocType,
    allowExternalEntities = allowExternalEntities,
    accessExternalDtd = accessExternalDtd
).newSAXParser().xmlReader.apply {
    if (!allowDocType) {
        setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    }
    
    if (!accessExternalDtd) {
        setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    }
    
    if (!allowExternalEntities) {
        setFeature("http://xml.org/sax/features/external-general-entities", false)
        setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    }
}

/**
 * Creates a secure [XMLInputFactory] with configurable settings to prevent XXE attacks.
 * 
 * @param allowExternalEntities Whether to allow external general and parameter entities (default: false)
 */
@JvmOverloads
fun xmlInputFactory(allowExternalEntities: Boolean = false): XMLInputFactory = XMLInputFactory.newFactory().apply {
    setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, allowExternalEntities)
    // DTD support is switched off whatever the argument is, so no DTD can declare an entity for
    // the setting above to allow.
    setProperty(XMLInputFactory.SUPPORT_DTD, false)
}
