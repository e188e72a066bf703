@file:JvmName("SecureXmlProcessing")

package biz.brarorex.pcng.util

import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.SAXParserFactory
import javax.xml.stream.XMLInputFactory
import kotlin.jvm.JvmOverloads
import org.xml.sax.XMLReader

/**
 * Returns a secure configured document builder factory that mitigates most
 * known XXE security attack vectors.
 *
 * @return A document builder factory with insecure features disabled.
 */
@JvmOverloads
fun documentBuilderFactory(
  allowDocType: Boolean = false,
  accessExternalDtd: Boolean = false,
  accessExternalSchema: Boolean = false,
  allowExternalEntities: Boolean = false,
): DocumentBuilderFactory {
  val dbf = DocumentBuilderFactory.newInstance()
  // Turns on the JDK's processing limits, such as caps on entity expansion, even when the other
  // options are relaxed.
  dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
  // Any DOCTYPE becomes a fatal parse error, which shuts out inline entity declarations as well as
  // external ones.
  if (!allowDocType) dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
  if (!accessExternalDtd) {
    // Stops the non-validating parser from fetching the external DTD that is named in a DOCTYPE.
    dbf.setFeature(
      "http://apache.org/xml/features/nonvalidating/load-external-dtd",
      false
    )
    dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
  }
  if (!accessExternalSchema) dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "")
  if (!allowExternalEntities) {
    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false)
    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    // Entity references stay as reference nodes in the DOM instead of being replaced by their
    // text.
    dbf.isExpandEntityReferences = false
  }
  return dbf
}

/**
 * Returns a secure configured SAX parser factory that mitigates most known XXE
 * security attack vectors.
 *
 * @return A SAX parser factory with insecure features disabled.
 */
@JvmOverloads
fun saxParserFactory(
  allowDocType: Boolean = false,
  allowExternalEntities: Boolean = false,
  accessExternalDtd: Boolean = false,
): SAXParserFactory {
  val parserFactory = SAXParserFactory.newInstance()
  parserFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
  if (!allowDocType) parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
  if (!accessExternalDtd) {
    parserFactory.setFeature(
      "http://apache.org/xml/features/nonvalidating/load-external-dtd",
      false
    )
  }
  if (!allowExternalEntities) {
    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
  }
  return parserFactory
}

/**
 * Returns a secure configured XML reader that mitigates most known XXE security
 * attack vectors.
 *
 * @return An XML reader with insecure features disabled.
 */
@JvmOverloads
fun xmlReader(
  allowDocType: Boolean = false,
  accessExternalDtd: Boolean = false,
  allowExternalEntities: Boolean = false,
): XMLReader {
  // The parser is built with the caller's options, and the checks below set the same features on
  // the reader itself.
  val parser = saxParserFactory(allowDocType, allowExternalEntities, accessExternalDtd).newSAXParser()
  val reader = parser.xmlReader
  if (!allowDocType) reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
  if (!accessExternalDtd) {
    reader.setFeature(
      "http://apache.org/xml/features/nonvalidating/load-external-dtd",
      false
    )
  }
  if (!allowExternalEntities) {
    reader.setFeature("http://xml.org/sax/features/external-general-entities", false)
    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
  }
  return reader
}

/**
 * Returns a secure configured XML input factory that mitigates most known XXE
 * security attack vectors.
 *
 * @return An XML input factory with insecure features disabled.
 */
@JvmOverloads
fun xmlInputFactory(
  allowExternalEntities: Boolean = false,
): XMLInputFactory {
  val factory = XMLInputFactory.newFactory()
  factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, allowExternalEntities)
  // DTD support is off whatever the argument, so only the external-entity property follows the
  // caller.
  factory.setProperty(XMLInputFactory.SUPPORT_DTD, false)
  return factory
}
