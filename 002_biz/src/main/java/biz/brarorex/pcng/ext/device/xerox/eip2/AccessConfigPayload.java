/*
 * Models the access-configuration payload that is exchanged as a SOAP-style XML document. The
 * payload has five optional sections: schema version, pathways, scanning, timers and weblets. An
 * instance is built either from section objects or by parsing an XML string. When parsing, the
 * root element is dispatched to one nested class per section, and each class reads its own child
 * elements by local name, ignoring case. toXML reverses this by concatenating the XML of each
 * non-null section inside a root element that declares the namespaces. Pathways are the only
 * section with behaviour beyond plain fields: they can be looked up by name and opened or locked
 * before the payload is written back.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import biz.brarorex.pcng.util.ApplicationException;

import com.papercut.server.lang.helper.XMLSerializer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AccessConfigPayload
{
    private static final Logger logger = LoggerFactory.getLogger(AccessConfigPayload.class);

    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    private static final String NAMESPACES = "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" "
            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" "
            + "xmlns:c14n=\"http://www.w3.org/2001/10/xml-exc-c14n#\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" "
            + "xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" "
            + "xmlns:xrx=\"http://www.xerox.com/webservices/office/accessconfig/1\" ";

    /**
     * Any section may be null, either because a caller passed null or because the parsed document
     * lacked that element; toXML then omits the section.
     */
    private SchemaVersion _schemaVersion;
    private Pathways _pathways;
    private Scanning _scanning;
    private Timers _timers;
    private Weblets _weblets;

    public AccessConfigPayload(SchemaVersion schemaVersion, Pathways pathways, Scanning scanning, Timers timers,
            Weblets weblets)
    {
        _schemaVersion = schemaVersion;
        _pathways = pathways;
        _scanning = scanning;
        _timers = timers;
        _weblets = weblets;
    }

    /**
     * Parsing happens in two stages. Any failure inside XMLSerializer, whether parsing or the
     * debug dump, is wrapped in XeroxParseException together with its cause. The root element is
     * then checked before any section is read.
     */
    public AccessConfigPayload(String xmlRequest) throws XeroxParseException
    {
        Document doc;
        try {
            doc = XMLSerializer.parseXML(xmlRequest);
            logger.debug("document = {}", XMLSerializer.documentToString(doc));
        } catch (Exception e) {
            throw new XeroxParseException("Unable to parse access config: " + e.getMessage(), e);
        }

        Element root = doc.getDocumentElement();
        // The namespace prefix is stripped before the case-insensitive comparison, so a root such
        // as xrx:AccessConfigurationPayload is accepted regardless of its prefix.
        String rootTag = XeroxXMLUtils.removeNameSpace(root.getTagName());

        if (!"AccessConfigurationPayload".equalsIgnoreCase(rootTag))
        {
            String msg = "Received an access config from the Xerox response that was not valid: " + root.getTagName();
            throw new XeroxParseException(msg);
        }

        parseAccessConfigPayload(root);
    }

    /**
     * Only element children are considered, and each is matched by local name ignoring case.
     * Unknown elements are skipped without error. If a section appears twice, the later element
     * replaces the earlier one, and sections that are absent keep their previous value. The method
     * is public, so calling it on an existing instance merges in the sections found under the
     * given root.
     */
    public void parseAccessConfigPayload(Element root) throws XeroxParseException
    {
        NodeList children = root.getChildNodes();

        for (int i = 0; i < children.getLength(); i++)
        {
            Node childNode = children.item(i);

            if (childNode instanceof Element)
            {
                Element childElement = (Element) childNode;
                String fieldName = XeroxXMLUtils.removeNameSpace(childElement.getTagName());

                if ("schemaVersion".equalsIgnoreCase(fieldName))
                {
                    _schemaVersion = new SchemaVersion(childElement);
                }
                else if ("Pathways".equalsIgnoreCase(fieldName))
                {
                    _pathways = new Pathways(childElement);
                }
                else if ("Scanning".equalsIgnoreCase(fieldName))
                {
                    _scanning = new Scanning(childElement);
                }
                else if ("Timers".equalsIgnoreCase(fieldName))
                {
                    _timers = new Timers(childElement);
                }
                else if ("Weblets".equalsIgnoreCase(fieldName))
                {
                    _weblets = new Weblets(childElement);
                }
            }
        }
    }

    @Override
    public String toString()
    {
        return toXML();
    }

    /**
     * Sections are written in the order schemaVersion, Scanning, Timers, Weblets, Pathways,
     * whatever order they had in a parsed document. The output begins with the XML declaration,
     * followed by an opening tag that carries every namespace in NAMESPACES.
     */
    public String toXML()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(HEADER).append("\n");
        sb.append("<").append("xrx:AccessConfigurationPayload ").append(NAMESPACES).append(">").append("\n");

        if (_schemaVersion != null)
        {
            sb.append(_schemaVersion.toXML());
        }

        if (_scanning != null)
        {
            sb.append(_scanning.toXML());
        }

        if (_timers != null)
        {
            sb.append(_timers.toXML());
        }

        if (_weblets != null)
        {
            sb.append(_weblets.toXML());
        }

        if (_pathways != null)
        {
            sb.append(_pathways.toXML());
        }

        // The closing tag must match the prefixed opening tag written above, so
        // XeroxXMLUtils.appendEnd is relied on to produce the corresponding end element.
        XeroxXMLUtils.appendEnd(sb, "AccessConfigurationPayload");

        return sb.toString();
    }

    /**
     * Holds three integer version parts. Each part defaults to 0 when its element is missing from
     * the parsed XML.
     */
    public static class SchemaVersion
    {
        private int _majorVersion;
        private int _minorVersion;
        private int _revision;

        /**
         * Each recognised child's text content is passed to Integer.parseInt. That method accepts
         * only an optional sign followed by digits, so text such as " 2" or "2.0" raises the
         * exception. The thrown XeroxParseException carries only a fixed message and no cause.
         */
        public SchemaVersion(Element root) throws XeroxParseException
        {
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node childNode = children.item(i);

                if (!(childNode instanceof Element))
                    continue;

                Element childElement = (Element) childNode;
                String fieldName = XeroxXMLUtils.removeNameSpace(childElement.getTagName());
                // getTextContent also includes the text of any nested descendants, not just the
                // direct text of this element.
                String valueStr = childElement.getTextContent();

                try
                {
                    if ("MajorVersion".equalsIgnoreCase(fieldName))
                    {
                        _majorVersion = Integer.parseInt(valueStr);
                    }
                    else if ("MinorVersion".equalsIgnoreCase(fieldName))
                    {
                        _minorVersion = Integer.parseInt(valueStr);
                    }
                    else if ("Revision".equalsIgnoreCase(fieldName))
                    {
                        _revision = Integer.parseInt(valueStr);
                    }
                }
                catch (NumberFormatException ex)
                {
                    throw new XeroxParseException("Could not parse SchemaVersion");
                }
            }
        }

        /**
         * Writes the three parts in the fixed order MajorVersion, MinorVersion, Revision. For
         * example, version parts 1, 2 and 0 become elements with the texts "1", "2" and "0".
         */
        public String toXML()
        {
            StringBuilder sb = new StringBuilder();
            XeroxXMLUtils.appendStart(sb, "schemaVersion");
            XeroxXMLUtils.appendElementString(sb, "MajorVersion", Integer.toString(_majorVersion));
            XeroxXMLUtils.appendElementString(sb, "MinorVersion", Integer.toString(_minorVersion));
            XeroxXMLUtils.appendElementString(sb, "Revision", Integer.toString(_revision));
            XeroxXMLUtils.appendEnd(sb, "schemaVersion");
            return sb.toString();
        }

        public int getMajorVersion()
        {
            return _majorVersion;
        }

        public void setMajorVersion(int majorVersion)
        {
            _majorVersion = majorVersion;
        }

        public int getMinorVersion()
        {
            return _minorVersion;
        }

        public void setMinorVersion(int minorVersion)
        {
            _minorVersion = minorVersion;
        }

        public int getRevision()
        {
            return _revision;
        }

        public void setRevision(int revision)
        {
            _revision = revision;
        }
    }

    /**
     * Carries a single flag. It stays false when RemoteStartEnabled is missing from the parsed
     * XML.
     */
    public static class Scanning
    {
        private boolean _remoteStartEnabled;

        public boolean isRemoteStartEnabled()
        {
            return _remoteStartEnabled;
        }

        public Scanning(Element root)
        {
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node childNode = children.item(i);

                if (!(childNode instanceof Element))
                    continue;

                Element childElement = (Element) childNode;
                String fieldName = XeroxXMLUtils.removeNameSpace(childElement.getTagName());
                String valueStr = childElement.getTextContent();

                if ("RemoteStartEnabled".equalsIgnoreCase(fieldName))
                {
                    // Only the text "true", in any case, yields true. Values such as "1", "yes" or
                    // " true" with surrounding whitespace all yield false.
                    _remoteStartEnabled = "true".equalsIgnoreCase(valueStr);
                }
            }
        }

        public Scanning(boolean remoteStartEnabled)
        {
            _remoteStartEnabled = remoteStartEnabled;
        }

        /**
         * Boolean.toString always writes lowercase "true" or "false", so a parsed "TRUE" is
         * written back as "true".
         */
        public String toXML()
        {
            StringBuilder sb = new StringBuilder();
            XeroxXMLUtils.appendStart(sb, "Scanning");
            XeroxXMLUtils.appendElementString(sb, "RemoteStartEnabled", Boolean.toString(_remoteStartEnabled));
            XeroxXMLUtils.appendEnd(sb, "Scanning");
            return sb.toString();
        }
    }

    /**
     * Holds a single integer, which defaults to 0 when the JobHoldTimeout element is absent.
     */
    public static class Timers
    {
        private int _jobHoldTimeout;

        public Timers(int jobHoldTimeout)
        {
            _jobHoldTimeout = jobHoldTimeout;
        }

        public int getJobHoldTimeout()
        {
            return _jobHoldTimeout;
        }

        /**
         * Follows the same parsing rules as SchemaVersion. Non-element children are skipped,
         * unknown elements are ignored, and a value that is not a plain integer raises
         * XeroxParseException.
         */
        public Timers(Element root) throws XeroxParseException
        {
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node childNode = children.item(i);

                if (!(childNode instanceof Element))
                    continue;

                Element childElement = (Element) childNode;
                String fieldName = XeroxXMLUtils.removeNameSpace(childElement.getTagName());
                String valueStr = childElement.getTextContent();

                try
                {
                    if ("JobHoldTimeout".equalsIgnoreCase(fieldName))
                    {
                        _jobHoldTimeout = Integer.parseInt(valueStr);
                    }
                }
                catch (NumberFormatException ex)
                {
                    throw new XeroxParseException("Could not parse JobHoldTimeout");
                }
            }
        }

        public String toXML()
        {
            StringBuilder sb = new StringBuilder();
            XeroxXMLUtils.appendStart(sb, "Timers");
            XeroxXMLUtils.appendElementString(sb, "JobHoldTimeout", Integer.toString(_jobHoldTimeout));
            XeroxXMLUtils.appendEnd(sb, "Timers");
            return sb.toString();
        }
    }

    /**
     * Reduces the InstallAndUpdateAllowed setting to a boolean. Only the two texts held in
     * ALLUSERS and DISABLED are ever written back.
     */
    public static class Weblets
    {
        private boolean _installAndUpdateAllowed;
        private static final String ALLUSERS = "AllUsers";
        private static final String DISABLED = "Disabled";

        public Weblets(boolean installAndUpdateAllowed)
        {
            _installAndUpdateAllowed = installAndUpdateAllowed;
        }

        public boolean isInstallAndUpdateAllowed()
        {
            return _installAndUpdateAllowed;
        }

        public Weblets(Element root)
        {
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node childNode = children.item(i);

                if (!(childNode instanceof Element))
                    continue;

                Element childElement = (Element) childNode;
                String fieldName = XeroxXMLUtils.removeNameSpace(childElement.getTagName());
                String valueStr = childElement.getTextContent();

                if ("InstallAndUpdateAllowed".equalsIgnoreCase(fieldName))
                {
                    // Any value other than AllUsers, in any case, maps to false. On output it
                    // therefore becomes Disabled, so a third value present in the input is not
                    // preserved through a parse and rewrite.
                    _installAndUpdateAllowed = ALLUSERS.equalsIgnoreCase(valueStr);
                }
            }
        }

        public String toXML()
        {
            StringBuilder sb = new StringBuilder();
            XeroxXMLUtils.appendStart(sb, "Weblets");
            XeroxXMLUtils.appendElementString(sb, "InstallAndUpdateAllowed",
                    _installAndUpdateAllowed ? ALLUSERS : DISABLED);
            XeroxXMLUtils.appendEnd(sb, "Weblets");
            return sb.toString();
        }
    }

    /**
     * A named pathway together with its access state. When parsed, it stays locked and has a null
     * name unless the corresponding elements are present.
     */
    public static class Pathway
    {
        private boolean _isOpen;
        private String _name;

        public Pathway(boolean isOpen, String name)
        {
            _isOpen = isOpen;
            _name = name;
        }

        public Pathway(Element root)
        {
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node childNode = children.item(i);

                if (!(childNode instanceof Element))
                    continue;

                Element childElement = (Element) childNode;
                String fieldName = XeroxXMLUtils.removeNameSpace(childElement.getTagName());
                String valueStr = childElement.getTextContent();

                if ("AccessType".equalsIgnoreCase(fieldName))
                {
                    // Only "Open", ignoring case, counts as open; every other AccessType value is
                    // treated as locked.
                    _isOpen = "Open".equalsIgnoreCase(valueStr);
                }
                else if ("PathwayName".equalsIgnoreCase(fieldName))
                {
                    _name = valueStr;
                }
            }
        }

        public String toXML()
        {
            StringBuilder sb = new StringBuilder();
            XeroxXMLUtils.appendStart(sb, "Pathway");
            // The boolean state is mapped back to text, writing Open when true and Locked
            // otherwise. A parsed value of "open" is therefore normalised to "Open".
            XeroxXMLUtils.appendElementString(sb, "AccessType", _isOpen ? "Open" : "Locked");
            XeroxXMLUtils.appendElementString(sb, "PathwayName", _name);
            XeroxXMLUtils.appendEnd(sb, "Pathway");
            return sb.toString();
        }

        public boolean isOpen()
        {
            return _isOpen;
        }

        public void setIsOpen(boolean isOpen)
        {
            _isOpen = isOpen;
        }

        public String getName()
        {
            return _name;
        }

        public void setName(String name)
        {
            _name = name;
        }
    }

    /**
     * An ordered list of Pathway objects. The lookups below match names ignoring case and act on
     * the first match only.
     */
    public static class Pathways
    {
        private List<Pathway> _pathways = new ArrayList<>();

        /**
         * Only child elements named Pathway are collected, in document order. Any other children
         * are ignored, and an element with no Pathway children yields an empty list.
         */
        public Pathways(Element root)
        {
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node childNode = children.item(i);

                if (!(childNode instanceof Element))
                    continue;

                Element childElement = (Element) childNode;
                String fieldName = XeroxXMLUtils.removeNameSpace(childElement.getTagName());

                if ("Pathway".equalsIgnoreCase(fieldName))
                {
                    Pathway pathway = new Pathway(childElement);
                    _pathways.add(pathway);
                }
            }
        }

        /**
         * The caller's list object is stored directly rather than copied. Later changes made
         * through either reference are therefore visible through the other.
         */
        public Pathways(List<Pathway> pathways)
        {
            _pathways = pathways;
        }

        public Pathways(Pathway pathway)
        {
            _pathways = new ArrayList<>();
            _pathways.add(pathway);
        }

        /**
         * Scans the list in order and updates the first pathway whose name equals the given name,
         * ignoring case. For example, given pathways "Copy" and "copy", passing name "COPY" with
         * isOpen false locks only the first. A null name throws NullPointerException, and a name
         * with no match throws ApplicationException.
         */
        public void openNamedPath(String name, boolean isOpen) throws ApplicationException
        {
            for (Pathway path : _pathways)
            {

                // The comparison is invoked on the argument, so a pathway with a null name simply
                // does not match instead of causing a failure.
                if (name.equalsIgnoreCase(path.getName()))
                {
                    path.setIsOpen(isOpen);
                    return;
                }

            }

            throw new ApplicationException("Unable to find path named: " + name);
        }

        /**
         * Uses the same first-match, case-insensitive lookup as openNamedPath and also throws
         * ApplicationException when no pathway matches. It does not change any state.
         */
        public boolean isNamedPathOpen(String name)
        {
            return _pathways.stream().filter(p -> name.equalsIgnoreCase(p.getName())).findFirst()
                    .orElseThrow(() -> new ApplicationException("Unable to find path named: " + name)).isOpen();
        }

        /**
         * Each pathway is written in list order between the Pathways tags. An empty list produces
         * only the opening and closing tags.
         */
        public String toXML()
        {
            StringBuilder sb = new StringBuilder();
            XeroxXMLUtils.appendStart(sb, "Pathways");

            for (Pathway pathway : _pathways)
            {
                sb.append(pathway.toXML());
            }

            XeroxXMLUtils.appendEnd(sb, "Pathways");
            return sb.toString();
        }

        /**
         * Returns the internal list itself, so any additions or removals made by the caller change
         * what toXML writes.
         */
        public List<Pathway> getPathwayList()
        {
            return _pathways;
        }

        public void setPathways(List<Pathway> pathways)
        {
            _pathways = pathways;
        }
    }

    public void setSchemaVersion(SchemaVersion schemaVersion)
    {
        _schemaVersion = schemaVersion;
    }

    public SchemaVersion getSchemaVersion()
    {
        return _schemaVersion;
    }

    /**
     * Replaces the whole section. Passing null removes the Pathways element from the output of
     * toXML.
     */
    public void setPathways(Pathways pathways)
    {
        _pathways = pathways;
    }

    public Pathways getPathways()
    {
        return _pathways;
    }

    public Weblets getWeblets()
    {
        return _weblets;
    }

    public Timers getTimers()
    {
        return _timers;
    }

    public Scanning getScanning()
    {
        return _scanning;
    }
}
