/*
 * Parses an accounting-method configuration document into a tree of nested config objects, lets
 * callers push that configuration to a required state, and writes it back out as XML. The String
 * constructor parses with a DOM builder that rejects DTDs and checks the root tag. It then passes
 * each top-level section to the nested class that owns it, and each of those walks its own
 * children the same way, matching prefixed tag names without regard to case. The setToRequired
 * methods change fields in place and return whether anything changed, so a caller can decide
 * whether to send toXML's output back. toXML rebuilds the document from fields through the shared
 * append helpers, always in a fixed element order.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds the four top-level sections. Any of them may be null; toXML then leaves that section out,
 * and parsing leaves a section null when its element is absent.
 */
public class AccountingMethodConfigPayload
{
    /**
     * Shared by every nested static class below, so all debug output from the setToRequired
     * methods goes to this one category.
     */
    private static final Log logger = LogFactory.getLog(AccountingMethodConfigPayload.class);

    /**
     * Written first by toXML and by the sample in main, followed by a newline in toXML and by a
     * space in main.
     */
    private static final String HEADER =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    /**
     * Declared once on the root element by toXML; every tag the append helpers write carries the
     * xrx prefix declared here. The trailing space is harmless before the closing angle bracket.
     */
    private static final String NAMESPACES = 
            "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" " + 
            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" " +
            "xmlns:c14n=\"http://www.w3.org/2001/10/xml-exc-c14n#\" " +
            "xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" " +
            "xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" " +
            "xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" " +
            "xmlns:xrx=\"http://www.xerox.com/webservices/office/accessconfig/1\" ";

    /**
     * Each section field is null until it is set by a constructor, a parse or a setter, and a null
     * section is skipped when writing.
     */
    private SchemaVersion _schemaVersion;
    private AccountingMethodsConfig _acctMethods;
    private JobLimitsSettingsConfig _jobLimits;
    private USBAccessConfig _usbAccess;

    /**
     * Builds a payload from ready-made parts without any parsing. The parts are stored as given,
     * so later changes to them show up in this payload's XML.
     */
    public AccountingMethodConfigPayload(SchemaVersion schemaVersion, AccountingMethodsConfig acctMethods, JobLimitsSettingsConfig jobLimits, USBAccessConfig usbAccess)
    {
        _schemaVersion = schemaVersion;
        _acctMethods = acctMethods;
        _jobLimits = jobLimits;
        _usbAccess = usbAccess;
    }

    /**
     * Either fills the sections from the text or throws the parse exception. A payload is never
     * left half-built with an unchecked root.
     */
    public AccountingMethodConfigPayload(String xmlRequest) throws XeroxParseException
    {
        // parseXML returns null instead of throwing, both when the builder cannot be created and
        // when the text is not well-formed XML, so this null check is the only failure path out of
        // parsing.
        Document doc = parseXML(xmlRequest);
        if (doc == null)
        {
            throw new XeroxParseException("Received an accounting method config from the Xerox that could not be parsed");
        }
        // documentToString returns null if serialising fails, and the concatenation then logs the
        // word null rather than throwing.
        logger.debug("document = " + documentToString(doc));
        Element root = doc.getDocumentElement();

        // The factory is not made namespace-aware, so the tag name keeps its prefix as written. A
        // root element that uses some other prefix for the same namespace is rejected here. Case
        // is ignored, so xrx:accountingmethodconfigurationpayload passes.
        if (!root.getTagName().equalsIgnoreCase("xrx:AccountingMethodConfigurationPayload"))
        {
            String msg = "Received an accounting method config from the Xerox that was not valid: " + root.getTagName();
            throw new XeroxParseException(msg);
        }

        // Runs only after the root check, so the section parsers always see children of a verified
        // root.
        parseAccountingMethodConfigPayload(root);
    }

    /**
     * Only element children are read; whitespace text nodes between tags are skipped by the
     * instanceof test. Unknown tags are ignored. If a section tag appears twice, the later one
     * replaces the earlier, and a section that is absent keeps whatever value the field already
     * had.
     */
    public void parseAccountingMethodConfigPayload(Element root) throws XeroxParseException
    {
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node childNode = children.item(i);
            if (childNode instanceof Element)
            {
                Element childElement = (Element)childNode;
                String fieldName = childElement.getTagName();

                // Each branch hands the whole child element to the section's own Element
                // constructor, which may throw the parse exception and end the parse.
                if ("xrx:schemaVersion".equalsIgnoreCase(fieldName))
                {
                    _schemaVersion = new SchemaVersion(childElement);
                }
                else if ("xrx:AccountingMethods".equalsIgnoreCase(fieldName))
                {
                    _acctMethods = new AccountingMethodsConfig(childElement);
                }
                else if ("xrx:JobLimitsSettings".equalsIgnoreCase(fieldName))
                {
                    _jobLimits = new JobLimitsSettingsConfig(childElement);
                }
                else if ("xrx:USBAccess".equalsIgnoreCase(fieldName))
                {
                    _usbAccess = new USBAccessConfig(childElement);
                }
            }
        }
    }

    /**
     * Returns the full XML document, so printing a payload, as main does, shows exactly what toXML
     * would send.
     */
    public String toString()
    {
        return toXML();
    }

    /**
     * Removes the JBA read-only info block so the next toXML leaves out the
     * AccountingMethodInfoReadOnly element. It does nothing when there are no accounting methods
     * or no JBA entry.
     */
    public void clearJBAReadOnly()
    {
        if (_acctMethods != null)
        {
            JBAAccountingMethodConfig jba = _acctMethods.getJba();
            if (jba != null)
            {
                jba.setAcctMethodRO(null);
            }
        }
    }

    /**
     * Writes the header, then the root with its namespace declarations, then the schema version,
     * accounting methods, job limits and USB access in that order, whatever order they came in.
     * Each section is written only if it is non-null.
     */
    public String toXML()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(HEADER + "\n");
        sb.append("<xrx:AccountingMethodConfigurationPayload " + NAMESPACES + ">\n");

        if (_schemaVersion != null)
            sb.append(_schemaVersion.toXML());

        if (_acctMethods != null)
            sb.append(_acctMethods.toXML());

        if (_jobLimits != null)
            sb.append(_jobLimits.toXML());

        if (_usbAccess != null)
            sb.append(_usbAccess.toXML());

        // appendEnd closes the root and adds a trailing newline, so the string always ends with a
        // line break.
        appendEnd(sb, "AccountingMethodConfigurationPayload");

        return sb.toString();
    }

    public SchemaVersion getSchemaVersion()
    {
        return _schemaVersion;
    }

    public AccountingMethodsConfig getAcctMethods()
    {
        return _acctMethods;
    }

    public JobLimitsSettingsConfig getJobLimits()
    {
        return _jobLimits;
    }

    public USBAccessConfig getUsbAccess()
    {
        return _usbAccess;
    }

    public void setSchemaVersion(SchemaVersion schemaVersion)
    {
        _schemaVersion = schemaVersion;
    }

    public void setAcctMethods(AccountingMethodsConfig acctMethods)
    {
        _acctMethods = acctMethods;
    }

    public void setJobLimits(JobLimitsSettingsConfig jobLimits)
    {
        _jobLimits = jobLimits;
    }

    public void setUsbAccess(USBAccessConfig usbAccess)
    {
        _usbAccess = usbAccess;
    }

    /**
     * The three schema version numbers. Each stays null if its child element is missing.
     */
    static public class SchemaVersion
    {
        private Integer _majorVersion;
        private Integer _minorVersion;
        private Integer _revision;

        /**
         * Integer.valueOf does not trim, so a value with surrounding whitespace, such as a space
         * before 1, throws NumberFormatException and becomes the parse exception below. Unknown
         * children are ignored. A repeated child overwrites the earlier value.
         */
        public SchemaVersion(Element root) throws XeroxParseException
        {
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node childNode = children.item(i);
                if (childNode instanceof Element)
                {
                    Element childElement = (Element)childNode;
                    String fieldName = childElement.getTagName();
                    String valueStr = childElement.getTextContent();

                    try
                    {
                        if ("xrx:MajorVersion".equalsIgnoreCase(fieldName))
                            _majorVersion = Integer.valueOf(valueStr);
                        else if ("xrx:MinorVersion".equalsIgnoreCase(fieldName))
                            _minorVersion = Integer.valueOf(valueStr);
                        else if ("xrx:Revision".equalsIgnoreCase(fieldName))
                            _revision = Integer.valueOf(valueStr);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new XeroxParseException("Could not parse SchemaVersion");
                    }
                }
            }
        }

        /**
         * All three numbers must be set before this is called, because each one is converted with
         * toString. They are always written in the order major, minor, revision.
         */
        public String toXML()
        {
            final StringBuilder sb = new StringBuilder();
            appendStart(sb, "schemaVersion");

            appendElementString(sb, "MajorVersion", _majorVersion.toString());

            appendElementString(sb, "MinorVersion", _minorVersion.toString());

            appendElementString(sb, "Revision", _revision.toString());

            appendEnd(sb, "schemaVersion");

            return sb.toString();
        }
        
        public Integer getMajorVersion()
        {
            return _majorVersion;
        }
        
        public void setMajorVersion(Integer majorVersion)
        {
            _majorVersion = majorVersion;
        }
        
        public Integer getMinorVersion()
        {
            return _minorVersion;
        }
        
        public void setMinorVersion(Integer minorVersion)
        {
            _minorVersion = minorVersion;
        }
        
        public Integer getRevision()
        {
            return _revision;
        }
        
        public void setRevision(Integer revision)
        {
            _revision = revision;
        }
    }

    /**
     * Wraps the JBA accounting method, the only method this class keeps.
     */
    static public class AccountingMethodsConfig
    {
        private JBAAccountingMethodConfig _jba;

        /**
         * Builds the wrapper directly around an existing JBA config; it is used by main.
         */
        private AccountingMethodsConfig(JBAAccountingMethodConfig jba)
        {
            _jba = jba;
        }

        /**
         * Only a child tagged xrx:JBA is kept, and a later one replaces an earlier one. Sibling
         * elements such as the other accounting methods in main's sample are dropped here, so they
         * never reach toXML.
         */
        public AccountingMethodsConfig(Element root) throws XeroxParseException
        {
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node childNode = children.item(i);
                if (childNode instanceof Element)
                {
                    Element childElement = (Element)childNode;
                    String fieldName = childElement.getTagName();

                    if ("xrx:JBA".equalsIgnoreCase(fieldName))
                        _jba = new JBAAccountingMethodConfig(childElement);
                }
            }
        }

        /**
         * Writes the JBA entry when one is set. No other accounting method is written.
         */
        public String toXML()
        {
            final StringBuilder sb = new StringBuilder();
            appendStart(sb, "AccountingMethods");
            if (_jba != null)
                sb.append(_jba.toXML());
            appendEnd(sb, "AccountingMethods");

            return sb.toString();
        }

        public JBAAccountingMethodConfig getJba()
        {
            return _jba;
        }

        public void setJba(JBAAccountingMethodConfig jba)
        {
            _jba = jba;
        }
    }

    /**
     * One prompt shown on the device. setToRequired and setPromptsToRequired treat prompt index 0
     * as the user ID prompt and index 1 as the account ID prompt.
     */
    static public class JBAPromptDetailsConfig
    {
        /**
         * Compared with case-sensitive equals in setToRequired, and used as the labels of prompts
         * that setPromptsToRequired adds when they are missing.
         */
        public static final String USER_ID_PROMPT = "User ID abc";
        public static final String ACCT_ID_PROMPT = "Account ID";

        private boolean _displayPrompt;
        private String _label;
        private String _defaultValue;
        private boolean _maskEntries;
        private Integer _promptIndex;

        /**
         * Package-private constructor that setPromptsToRequired uses to add missing prompts. The
         * index is passed as an int and boxed.
         */
        JBAPromptDetailsConfig(boolean displayPrompt, String label, String defaultValue, boolean maskEntries, Integer promptIndex)
        {
            _displayPrompt = displayPrompt;
            _label = label;
            _defaultValue = defaultValue;
            _maskEntries = maskEntries;
            _promptIndex = promptIndex;
        }

        /**
         * A missing PromptIndex leaves _promptIndex null; getPromptIndex then throws
         * NullPointerException and toXML writes no PromptIndex. Missing boolean children stay false.
         */
        public JBAPromptDetailsConfig(Element root) throws XeroxParseException
        {
            // Label and DefaultValue keep the raw text, whitespace included. An empty element
            // gives an empty string, not null.
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node childNode = children.item(i);
                if (childNode instanceof Element)
                {
                    Element childElement = (Element)childNode;
                    String fieldName = childElement.getTagName();
                    String valueStr = childElement.getTextContent();

                    if ("xrx:DisplayPrompt".equalsIgnoreCase(fieldName))
                        _displayPrompt = parseBoolean(valueStr);
                    else if ("xrx:MaskEntries".equalsIgnoreCase(fieldName))
                        _maskEntries = parseBoolean(valueStr);
                    else if ("xrx:Label".equalsIgnoreCase(fieldName))
                        _label = valueStr;
                    else if ("xrx:DefaultValue".equalsIgnoreCase(fieldName))
                        _defaultValue = valueStr;
                    else if ("xrx:PromptIndex".equalsIgnoreCase(fieldName))
                    {
                        try
                        {
                            _promptIndex = Integer.valueOf(valueStr);
                        }
                        catch (NumberFormatException e)
                        {
                            // A non-numeric or padded index aborts the whole payload parse, unlike
                            // the boolean fields, which quietly fall back to false.
                            throw new XeroxParseException("Unable to parse JBA prompt details index: " + valueStr);
                        }
                    }
                }
            }
        }

        /**
         * Both booleans are always written as lowercase true or false. A null or empty label or
         * default value still produces an empty element through appendElementString.
         */
        public String toXML()
        {
            final StringBuilder sb = new StringBuilder();
            appendStart(sb, "JBAPromptDetails");

            appendElementString(sb, "DisplayPrompt", _displayPrompt ? "true" : "false");
            appendElementString(sb, "Label", _label);
            appendElementString(sb, "DefaultValue", _defaultValue);
            appendElementString(sb, "MaskEntries", _maskEntries ? "true" : "false");
            if (_promptIndex != null)
                appendElementString(sb, "PromptIndex", _promptIndex.toString());
            appendEnd(sb, "JBAPromptDetails");

            return sb.toString();
        }

        /**
         * Fixes the label for index 0 or 1 and turns the display flag on. It returns true if it
         * changed anything. For example, index 0 with label Account ID and display false gets the
         * user ID label and display true, and the method returns true.
         */
        public boolean setToRequired()
        {
            // check the label - in order
            boolean needToSet = false;

            // Only one of the two label checks can ever match, because the stored index is a
            // single value. A prompt with some other index, or with no index, keeps its label.
            if (hasPromptIndex(0) && !USER_ID_PROMPT.equals(this.getLabel()))
            {
                needToSet = true;
                logger.debug("Fixing the user id prompt");
                this.setLabel(USER_ID_PROMPT);
            }

            if (hasPromptIndex(1) && !ACCT_ID_PROMPT.equals(this.getLabel()))
            {
                needToSet = true;
                logger.debug("Fixing the acct id prompt");
                this.setLabel(ACCT_ID_PROMPT);
            }

            // This check ignores the index, so every prompt passed through here, including
            // unindexed ones, ends up displayed.
            if (!this.isDisplayPrompt())
            {
                needToSet = true;
                logger.debug("Enabling display on prompt: " + this.getLabel());
                this.setDisplayPrompt(true);
            }

            return needToSet;
        }

        public boolean isDisplayPrompt()
        {
            return _displayPrompt;
        }

        public void setDisplayPrompt(boolean displayPrompt)
        {
            _displayPrompt = displayPrompt;
        }

        public String getLabel()
        {
            return _label;
        }

        public void setLabel(String label)
        {
            _label = label;
        }

        public String getDefaultValue()
        {
            return _defaultValue;
        }

        public void setDefaultValue(String defaultValue)
        {
            _defaultValue = defaultValue;
        }

        public boolean isMaskEntries()
        {
            return _maskEntries;
        }

        public void setMaskEntries(boolean maskEntries)
        {
            _maskEntries = maskEntries;
        }

        public int getPromptIndex()
        {
            return _promptIndex;
        }

        /**
         * The int is boxed, so once this is called toXML writes a PromptIndex element again.
         */
        public void setPromptIndex(int promptIndex)
        {
            _promptIndex = promptIndex;
        }

        /**
         * Checks for null first, so a prompt with no index returns false instead of failing on
         * unboxing; for example, Integer 1 compared with 1 unboxes and returns true. The method is
         * private, but the JBA config below may still call it because both are nested in the same
         * outer class.
         */
        private boolean hasPromptIndex(int index)
        {
            return _promptIndex != null && _promptIndex == index;
        }
    }

    /**
     * Read-only facts about an accounting method. The payload keeps them only so it can write them
     * back, unless clearJBAReadOnly removes them.
     */
    static public class AccountingMethodInfoReadOnlyConfig
    {
        private String _accountingName;
        private boolean _isNative;
        private boolean _supportsJobLimits;

        /**
         * This constructor never throws. A missing name stays null, and any flag text other than
         * true, in any case, gives false.
         */
        public AccountingMethodInfoReadOnlyConfig(Element root)
        {
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node childNode = children.item(i);
                if (childNode instanceof Element)
                {
                    Element childElement = (Element)childNode;
                    String fieldName = childElement.getTagName();
                    String valueStr = childElement.getTextContent();

                    // The matching ignores case, so the lowercase-initial tags isNative and
                    // supportsJobLimits match as written in the document.
                    if ("xrx:AccountingName".equalsIgnoreCase(fieldName))
                        _accountingName = valueStr;
                    else if ("xrx:isNative".equalsIgnoreCase(fieldName))
                        _isNative = parseBoolean(valueStr);
                    else if ("xrx:supportsJobLimits".equalsIgnoreCase(fieldName))
                        _supportsJobLimits = parseBoolean(valueStr);
                }
            }
        }

        /**
         * Always writes all three children, and a null name becomes an empty element.
         */
        public String toXML()
        {
            final StringBuilder sb = new StringBuilder();
            appendStart(sb, "AccountingMethodInfoReadOnly");

            appendElementString(sb, "AccountingName", _accountingName);
            appendElementString(sb, "isNative", _isNative ? "true" : "false");
            appendElementString(sb, "supportsJobLimits", _supportsJobLimits ? "true" : "false");
            appendEnd(sb, "AccountingMethodInfoReadOnly");

            return sb.toString();
        }

        public String getAccountingName()
        {
            return _accountingName;
        }

        public void setAccountingName(String accountingName)
        {
            _accountingName = accountingName;
        }

        public boolean isNative()
        {
            return _isNative;
        }

        public void setNative(boolean isNative)
        {
            _isNative = isNative;
        }

        public boolean isSupportsJobLimits()
        {
            return _supportsJobLimits;
        }

        public void setSupportsJobLimits(boolean supportsJobLimits)
        {
            _supportsJobLimits = supportsJobLimits;
        }
    }

    /**
     * The JBA accounting method: enabled and validation flags, any number of prompt details, the
     * per-service prompt options and optional read-only info.
     */
    static public class JBAAccountingMethodConfig
    {
        private boolean _accountingMethodEnabled;
        private boolean _validation;
        private List<JBAPromptDetailsConfig> _promptDetails;
        private JBAByService _byService;
        private AccountingMethodInfoReadOnlyConfig _acctMethodRO;

        /**
         * Stores the prompt-details list as given, so prompts that setPromptsToRequired adds later
         * go into the caller's own list. It is used by main.
         */
        private JBAAccountingMethodConfig(boolean accountingMethodEnabled, boolean validation, List<JBAPromptDetailsConfig> promptDetails, JBAByService byService,
                                          AccountingMethodInfoReadOnlyConfig acctMethodRO)
        {
            _accountingMethodEnabled = accountingMethodEnabled;
            _validation = validation;
            _promptDetails = promptDetails;
            _byService = byService;

            _acctMethodRO = acctMethodRO;
        }

        /**
         * The list is created before the loop so that each JBAPromptDetails element can be
         * appended in document order. The single-valued children follow last-one-wins.
         */
        public JBAAccountingMethodConfig(Element root) throws XeroxParseException
        {
            _promptDetails = new ArrayList<JBAPromptDetailsConfig>();
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node childNode = children.item(i);
                if (childNode instanceof Element)
                {
                    Element childElement = (Element)childNode;
                    String fieldName = childElement.getTagName();
                    String valueStr = childElement.getTextContent();

                    if ("xrx:AccountingMethodEnabled".equalsIgnoreCase(fieldName))
                    {
                        _accountingMethodEnabled = parseBoolean(valueStr);
                    }
                    else if ("xrx:Validation".equalsIgnoreCase(fieldName))
                    {
                        _validation = parseBoolean(valueStr);
                    }
                    else if ("xrx:JBAPromptDetails".equalsIgnoreCase(fieldName))
                    {
                        _promptDetails.add(new JBAPromptDetailsConfig(childElement));
                    }
                    else if ("xrx:JBAByService".equalsIgnoreCase(fieldName))
                    {
                        _byService = new JBAByService(childElement);
                    }
                    else if ("xrx:AccountingMethodInfoReadOnly".equalsIgnoreCase(fieldName))
                    {
                        _acctMethodRO = new AccountingMethodInfoReadOnlyConfig(childElement);
                    }
                }
            }
        }

        /**
         * The output order is fixed: Enabled, Validation, read-only info, prompt details in list
         * order, then by-service. In main's sample the by-service block comes before the prompt
         * details on input but after them here.
         */
        public String toXML()
        {
            final StringBuilder sb = new StringBuilder();
            appendStart(sb, "JBA");
            appendElementString(sb, "AccountingMethodEnabled", _accountingMethodEnabled ? "true" : "false");
            appendElementString(sb, "Validation", _validation ? "true" : "false");

            if (_acctMethodRO != null)
                sb.append(_acctMethodRO.toXML());

            // The prompt-details list must be non-null here; an empty list writes no
            // JBAPromptDetails elements.
            for (JBAPromptDetailsConfig details : _promptDetails)
            {
                sb.append(details.toXML());
            }

            if (_byService != null)
                sb.append(_byService.toXML());

            appendEnd(sb, "JBA");

            return sb.toString();
        }

        /**
         * Forces JBA on and validation off. When doPromptConfiguration is true and a by-service
         * block exists, it also aligns the per-service prompts with the three tracking flags. It
         * then always fixes the prompt details, and returns true if any of these steps changed
         * something.
         */
        public boolean setToRequired(boolean doPromptConfiguration, boolean tracksCopy, boolean tracksScan, boolean tracksFax)
        {
            boolean needToSet = false;

            // always set it to required and enabled
            if (!this.isAccountingMethodEnabled())
            {
                logger.debug("Enabling JBA");
                needToSet = true;
                this.setAccountingMethodEnabled(true);
            }

            // always disable validation
            if (this.isValidation())
            {
                logger.debug("Disabling validation");
                needToSet = true;
                this.setValidation(false);
            }

            // check the prompt by services that the user will see (ie copy service and scan service)
            if (doPromptConfiguration)
            {
                JBAByService byService = this.getByService();
                if (byService != null)
                {
                    // The call runs for its side effects whatever needToSet already holds. Its
                    // result can only turn needToSet on, never off.
                    if (byService.setToRequired(tracksCopy, tracksScan, tracksFax))
                    {
                        logger.debug("Enabling byService");
                        needToSet = true;
                    }
                }
            }

            // check that we prompt for the user id and account id and that prompt is displayed
            if (setPromptsToRequired())
            {
                logger.debug("Enabling prompts");
                needToSet = true;
            }

            return needToSet;
        }

        /**
         * Fixes every existing prompt, then adds a user ID prompt at index 0 and a masked account
         * ID prompt at index 1 if none is present. For example, a list holding only a correct
         * index 0 prompt sets gotIndex0 only, adds the index 1 prompt, and returns true. An empty
         * list, as in main, gets both.
         */
        public boolean setPromptsToRequired()
        {
            boolean needToSet = false;
            boolean gotIndex0 = false;
            boolean gotIndex1 = false;

            // check the prompt details
            for (JBAPromptDetailsConfig details : this.getPromptDetails())
            {
                if (details.setToRequired())
                    needToSet = true;

                if (details.hasPromptIndex(0))
                    gotIndex0 = true;

                if (details.hasPromptIndex(1))
                    gotIndex1 = true;
            }

            // check if we have a 0 and/or 1 index prompt details
            if (!gotIndex0)
            {
                needToSet = true;
                // The new user ID prompt is displayed, has an empty default value, is not masked
                // and has index 0.
                JBAPromptDetailsConfig details0 = new JBAPromptDetailsConfig(true, JBAPromptDetailsConfig.USER_ID_PROMPT, "", false, 0);
                this.getPromptDetails().add(details0);
            }

            if (!gotIndex1)
            {
                needToSet = true;
                // The account ID prompt differs from the user ID prompt only in its label, index
                // 1, and masked entry.
                JBAPromptDetailsConfig details1 = new JBAPromptDetailsConfig(true, JBAPromptDetailsConfig.ACCT_ID_PROMPT, "", true, 1);
                this.getPromptDetails().add(details1);
            }

            return needToSet;
        }

        public JBAByService getByService()
        {
            return _byService;
        }

        public void setByService(JBAByService byService)
        {
            _byService = byService;
        }

        public boolean isAccountingMethodEnabled()
        {
            return _accountingMethodEnabled;
        }

        public void setAccountingMethodEnabled(boolean accountingMethodEnabled)
        {
            _accountingMethodEnabled = accountingMethodEnabled;
        }

        public boolean isValidation()
        {
            return _validation;
        }

        public void setValidation(boolean validation)
        {
            _validation = validation;
        }

        /**
         * Returns the live list, so callers that add to it change what toXML writes.
         */
        public List<JBAPromptDetailsConfig> getPromptDetails()
        {
            return _promptDetails;
        }

        public void setPromptDetails(List<JBAPromptDetailsConfig> promptDetails)
        {
            _promptDetails = promptDetails;
        }

        public AccountingMethodInfoReadOnlyConfig getAcctMethodRO()
        {
            return _acctMethodRO;
        }

        public void setAcctMethodRO(AccountingMethodInfoReadOnlyConfig acctMethodRO)
        {
            _acctMethodRO = acctMethodRO;
        }
    }

    /**
     * Service names for per-service prompts. Other collects any name the device sends that is not
     * listed here.
     */
    public static enum PromptOptionName
    {
        CopyServicePrompt,
        PrintServicePrompt,
        ScanServicePrompt,
        FaxServicePrompt,
        Other
    }

    /**
     * Prompt settings for a service. Only Prompt counts as prompting in
     * JBAByService.setToRequired, and Other collects any value that is not listed.
     */
    public static enum PromptOptionValue
    {
        Prompt,
        NoPrompt,
        ColorPromptingOnly,
        Other
    }

    /**
     * Wrapper around the list of per-service prompt options.
     */
    static public class JBAByService
    {
        private JBAPromptsByService _jbaPromptsByService;

        /**
         * Used by main to build the wrapper without parsing.
         */
        private JBAByService(JBAPromptsByService promptsByService)
        {
            _jbaPromptsByService = promptsByService;
        }

        /**
         * Only an xrx:JBAPromptsByService child is kept, and a later one replaces an earlier one.
         * Without it the field stays null and toXML writes an empty JBAByService element.
         */
        public JBAByService(Element root) throws XeroxParseException
        {
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node childNode = children.item(i);
                if (childNode instanceof Element)
                {
                    Element childElement = (Element)childNode;
                    String fieldName = childElement.getTagName();

                    if ("xrx:JBAPromptsByService".equalsIgnoreCase(fieldName))
                        _jbaPromptsByService = new JBAPromptsByService(childElement);
                }
            }
        }

        public String toXML()
        {
            final StringBuilder sb = new StringBuilder();
            appendStart(sb, "JBAByService");

            if (_jbaPromptsByService != null)
                sb.append(_jbaPromptsByService.toXML());

            appendEnd(sb, "JBAByService");

            return sb.toString();
        }

        public JBAPromptsByService getJbaPromptsByService()
        {
            return _jbaPromptsByService;
        }

        public void setJbaPromptsByService(JBAPromptsByService jbaPromptsByService)
        {
            _jbaPromptsByService = jbaPromptsByService;
        }

        /**
         * For each prompt entry, sets copy, scan and fax to Prompt or NoPrompt to match the
         * tracking flags, and switches print from Prompt to NoPrompt. Entries named Other are left
         * alone. It returns true if any entry changed, and false when there is no prompt list.
         */
        public boolean setToRequired(boolean tracksCopy, boolean tracksScan, boolean tracksFax)
        {
            boolean needToSet = false;

            JBAPromptsByService prompts = this.getJbaPromptsByService();
            if (prompts != null)
            {
                for (JBAPromptByService prompt : prompts.getPromptsByService())
                {
                    // ColorPromptingOnly and Other count as not prompted. With tracksCopy true, a
                    // copy entry set to ColorPromptingOnly is therefore changed to Prompt. With
                    // tracksCopy false it is left as it is, because it already counts as not
                    // prompting.
                    boolean isPrompted = (prompt.getPromptOptionValue() == PromptOptionValue.Prompt);

                    // Compares the enum's name with a string, which matches exactly when the entry
                    // holds that constant. Each entry is handled by at most one branch.
                    if ("CopyServicePrompt".equalsIgnoreCase(prompt.getPromptOptionName().name()))
                    {
                        if (tracksCopy != isPrompted)
                        {
                            needToSet = true;
                            PromptOptionValue value = tracksCopy ? PromptOptionValue.Prompt : PromptOptionValue.NoPrompt;
                            prompt.setPromptOptionValue(value);
                            logger.debug("Changing copy service prompt to: " + tracksCopy);
                        }
                    }
                    else if ("ScanServicePrompt".equalsIgnoreCase(prompt.getPromptOptionName().name()))
                    {
                        if (tracksScan != isPrompted)
                        {
                            needToSet = true;
                            PromptOptionValue value = tracksScan ? PromptOptionValue.Prompt : PromptOptionValue.NoPrompt;
                            prompt.setPromptOptionValue(value);
                            logger.debug("Changing scan service prompt to: " + tracksScan);
                        }
                    }
                    else if ("FaxServicePrompt".equalsIgnoreCase(prompt.getPromptOptionName().name()))
                    {
                        if (tracksFax != isPrompted)
                        {
                            needToSet = true;
                            PromptOptionValue value = tracksFax ? PromptOptionValue.Prompt : PromptOptionValue.NoPrompt;
                            prompt.setPromptOptionValue(value);
                            logger.debug("Changing fax service prompt to: " + tracksFax);
                        }
                    }
                    else if ("PrintServicePrompt".equalsIgnoreCase(prompt.getPromptOptionName().name()))
                    {
                        // always disable printing
                        if (isPrompted)
                        {
                            needToSet = true;
                            PromptOptionValue value = PromptOptionValue.NoPrompt;
                            prompt.setPromptOptionValue(value);
                            logger.debug("Changing print service prompt to: NoPrompt");
                        }
                    }
                }
            }

            return needToSet;
        }
    }

    /**
     * Ordered list of per-service prompt entries. toXML keeps the order in which they were parsed
     * or added.
     */
    static public class JBAPromptsByService
    {
        private List<JBAPromptByService> _promptsByService;

        /**
         * Stores the list as given; main uses this to build prompts in code.
         */
        public JBAPromptsByService(List<JBAPromptByService> promptsByService)
        {
            _promptsByService = promptsByService;
        }

        /**
         * Every xrx:JBAPromptByService child is appended in document order, and other children are
         * ignored. An element with no entries gives an empty list, not null.
         */
        public JBAPromptsByService(Element root) throws XeroxParseException
        {
            _promptsByService = new ArrayList<JBAPromptByService>();
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node childNode = children.item(i);
                if (childNode instanceof Element)
                {
                    Element childElement = (Element)childNode;
                    String fieldName = childElement.getTagName();

                    if ("xrx:JBAPromptByService".equalsIgnoreCase(fieldName))
                        _promptsByService.add(new JBAPromptByService(childElement));
                }
            }
        }

        public String toXML()
        {
            final StringBuilder sb = new StringBuilder();
            appendStart(sb, "JBAPromptsByService");

            for (JBAPromptByService promptByService : _promptsByService)
            {
                sb.append(promptByService.toXML());
            }

            appendEnd(sb, "JBAPromptsByService");

            return sb.toString();
        }

        public List<JBAPromptByService> getPromptsByService()
        {
            return _promptsByService;
        }

        public void setPromptsByService(List<JBAPromptByService> promptsByService)
        {
            _promptsByService = promptsByService;
        }
    }

    /**
     * Both fields start as Other, so an entry missing its name or value element still has non-null
     * enums and toXML can write it.
     */
    static public class JBAPromptByService
    {
        private PromptOptionName _promptOptionName = PromptOptionName.Other;
        private PromptOptionValue _promptOptionValue = PromptOptionValue.Other;

        public JBAPromptByService(PromptOptionName promptOptionName, PromptOptionValue promptOptionValue)
        {
            _promptOptionName = promptOptionName;
            _promptOptionValue = promptOptionValue;
        }

        public JBAPromptByService(Element root) throws XeroxParseException
        {
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node childNode = children.item(i);
                if (childNode instanceof Element)
                {
                    Element childElement = (Element)childNode;
                    String fieldName = childElement.getTagName();
                    String valueStr = childElement.getTextContent();

                    if ("xrx:PromptOptionName".equalsIgnoreCase(fieldName))
                    {
                        try
                        {
                            // valueOf matches the exact constant name with no trimming, so text
                            // such as lowercase prompt or a padded name falls back to Other
                            // instead of failing the parse.
                            _promptOptionName = PromptOptionName.valueOf(valueStr);
                        }
                        catch (IllegalArgumentException e)
                        {
                            _promptOptionName = PromptOptionName.Other;
                        }
                    }
                    else if ("xrx:PromptOptionValue".equalsIgnoreCase(fieldName))
                    {
                        try
                        {
                            _promptOptionValue = PromptOptionValue.valueOf(valueStr);
                        }
                        catch (IllegalArgumentException e)
                        {
                            _promptOptionValue = PromptOptionValue.Other;
                        }
                    }
                }
            }
        }

        /**
         * Writes the enum names, so a device value that was not recognised goes back out as the
         * text Other, not as the text it was parsed from.
         */
        public String toXML()
        {
            final StringBuilder sb = new StringBuilder();
            appendStart(sb, "JBAPromptByService");

            appendElementString(sb, "PromptOptionName", _promptOptionName.toString());
            appendElementString(sb, "PromptOptionValue", _promptOptionValue.toString());
            appendEnd(sb, "JBAPromptByService");

            return sb.toString();
        }

        public PromptOptionName getPromptOptionName()
        {
            return _promptOptionName;
        }

        public void setPromptOptionName(PromptOptionName promptOptionName)
        {
            _promptOptionName = promptOptionName;
        }

        public PromptOptionValue getPromptOptionValue()
        {
            return _promptOptionValue;
        }

        public void setPromptOptionValue(PromptOptionValue promptOptionValue)
        {
            _promptOptionValue = promptOptionValue;
        }
    }

    /**
     * Only the text true, in any case, gives true. Null, an empty string, 1, yes, or true with
     * surrounding spaces all give false.
     */
    private static boolean parseBoolean(String valueStr)
    {
        return "true".equalsIgnoreCase(valueStr);
    }

    /**
     * Job limits settings: the selected method, preauthorization per job type, the limits server
     * URL, a timeout and how print errors are handled.
     */
    static public class JobLimitsSettingsConfig
    {
        private JobLimitsMethod _jobLimitsMethodSelected;
        private AuthorizationType _authType;
        private AdditionalAuthorizationTypes _additionalAuthTypes;
        private String _serverURL;
        private Integer _timeout;
        private PrintErrorHandling _printErrorHandling;

        /**
         * Builds the settings directly from values; main uses it, passing null for the additional
         * types.
         */
        private JobLimitsSettingsConfig(JobLimitsMethod jobLimitsMethodSelected, AuthorizationType authType, AdditionalAuthorizationTypes additionalAuthTypes,
                                        String serverURL, Integer timeout, PrintErrorHandling printErrorHandling)
        {
            _jobLimitsMethodSelected = jobLimitsMethodSelected;
            _authType = authType;
            _additionalAuthTypes = additionalAuthTypes;
            _serverURL = serverURL;
            _timeout = timeout;
            _printErrorHandling = printErrorHandling;
        }

        /**
         * Enum fields fall back to Other when their text is not recognised, but a timeout that is
         * not a number aborts the parse. The server URL keeps its raw text. Any field whose
         * element is absent stays null.
         */
        public JobLimitsSettingsConfig(Element root) throws XeroxParseException
        {
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node childNode = children.item(i);
                if (childNode instanceof Element)
                {
                    Element childElement = (Element)childNode;
                    String fieldName = childElement.getTagName();
                    String valueStr = childElement.getTextContent();

                    if ("xrx:JobLimitsMethodSelected".equalsIgnoreCase(fieldName))
                    {
                        try
                        {
                            _jobLimitsMethodSelected = JobLimitsMethod.valueOf(valueStr);
                        }
                        catch (IllegalArgumentException e)
                        {
                            _jobLimitsMethodSelected = JobLimitsMethod.Other;
                        }
                    }
                    else if ("xrx:AuthorizationType".equalsIgnoreCase(fieldName))
                    {
                        _authType = new AuthorizationType(childElement);
                    }
                    else if ("xrx:AdditionalAuthorizationTypes".equalsIgnoreCase(fieldName))
                    {
                        _additionalAuthTypes = new AdditionalAuthorizationTypes(childElement);
                    }
                    else if ("xrx:ServerURL".equalsIgnoreCase(fieldName))
                    {
                        _serverURL = valueStr;
                    }
                    else if ("xrx:Timeout".equalsIgnoreCase(fieldName))
                    {
                        try
                        {
                            _timeout = Integer.valueOf(valueStr);
                        }
                        catch (NumberFormatException e)
                        {
                            throw new XeroxParseException("Cannot parse Job Limits timeout: " + valueStr);
                        }
                    }
                    else if ("xrx:PrintErrorHandling".equalsIgnoreCase(fieldName))
                    {
                        try
                        {
                            _printErrorHandling = PrintErrorHandling.valueOf(valueStr);
                        }
                        catch (IllegalArgumentException e)
                        {
                            _printErrorHandling = PrintErrorHandling.Other;
                        }
                    }
                }
            }
        }

        /**
         * The method, authorization type, timeout and print error handling must all be set before
         * this is called. Only the additional authorization types are optional, and a null server
         * URL becomes an empty element.
         */
        public String toXML()
        {
            final StringBuilder sb = new StringBuilder();
            appendStart(sb, "JobLimitsSettings");

            appendElementString(sb, "JobLimitsMethodSelected", _jobLimitsMethodSelected.toString());

            // The AuthorizationType block is written between the method and the server URL. This
            // order matches the order of the document shown in main.
            sb.append(_authType.toXML());

            if (_additionalAuthTypes != null)
                sb.append(_additionalAuthTypes.toXML());

            appendElementString(sb, "ServerURL", _serverURL);

            appendElementString(sb, "Timeout", _timeout.toString());

            appendElementString(sb, "PrintErrorHandling", _printErrorHandling.toString());
            appendEnd(sb, "JobLimitsSettings");

            return sb.toString();
        }

        /**
         * Selects JobBasedAccounting and, when enablePreauthConfig is true, aligns
         * preauthorization with the tracking flags. It then sets the server URL to the required
         * one. It returns true if any field changed.
         */
        public boolean setToRequired(boolean enablePreauthConfig, boolean tracksCopy, boolean tracksScan, boolean tracksFax, String requiredJobLimitsServerURL)
        {
            boolean needToSet = false;

            // always set it to JBA
            if (this.getJobLimitsMethodSelected() != JobLimitsMethod.JobBasedAccounting)
            {
                logger.debug("Enabling JBA for Job Limits");
                needToSet = true;
                this.setJobLimitsMethodSelected(JobLimitsMethod.JobBasedAccounting);
            }

            // For example, with tracksCopy true and a parsed CopyJob of None, copy preauth becomes
            // true. A PrintJob of PreAuth becomes None, and needToSet is true.
            if (enablePreauthConfig)
            {
                logger.debug("Configuring the Pre-authorization parameters");

                // match copy preauth to whether copying is tracked
                AuthorizationType authType = this.getAuthType();
                // This block assumes an AuthorizationType is present; in a parsed payload that
                // means the device sent the element.
                if (tracksCopy != authType.isCopyPreAuth())
                {
                    needToSet = true;
                    logger.debug("PreAuth for copying: " + tracksCopy);
                    authType.setCopyPreAuth(tracksCopy);
                }

                // always disable preauth for printing
                if (authType.isPrintPreAuth())
                {
                    needToSet = true;
                    logger.debug("Disabling PreAuth for printing");
                    authType.setPrintPreAuth(false);
                }

                AdditionalAuthorizationTypes addAuthTypes = this.getAdditionalAuthTypes();
                // When scanning is tracked but there are no additional types, this branch only
                // logs a message: nothing changes and needToSet is left as it was.
                if (tracksScan && (addAuthTypes == null || addAuthTypes.getAuthTypes() == null))
                {
                    // no additional authorization types, so scan preauth can't be configured
                    logger.debug("Cannot support zero stop for Scanning." +
                            " Is a newer version of firmware available to support Job Limits for Scanning?");
                }

                // Scan and email entries both follow tracksScan, and fax entries follow tracksFax.
                // Copy, print, OtherJob and entries with no job type are left as they are.
                if (addAuthTypes != null && addAuthTypes.getAuthTypes() != null)
                {
                    for (AdditionalAuthType addAuthType : addAuthTypes.getAuthTypes())
                    {
                        if (addAuthType.getJobType() == RawJobType.ScanJob || addAuthType.getJobType() == RawJobType.EMailJob)
                        {
                            if (tracksScan != addAuthType.isPreAuth())
                            {
                                needToSet = true;
                                logger.debug("PreAuth for Scanning: " + tracksScan);
                                addAuthType.setPreAuth(tracksScan);
                            }
                        }
                        else if (addAuthType.getJobType() == RawJobType.FaxJob)
                        {
                            if (tracksFax != addAuthType.isPreAuth())
                            {
                                needToSet = true;
                                logger.debug("PreAuth for Faxing: " + tracksFax);
                                addAuthType.setPreAuth(tracksFax);
                            }
                        }
                    }
                }
            }
            // check the server url
            String deviceJobLimitsServerURL = this.getServerURL();
            // StringUtils.equals treats two nulls as equal. If the required URL is null but the
            // device has one, the URL is cleared, and toXML then writes an empty ServerURL
            // element.
            if (!StringUtils.equals(deviceJobLimitsServerURL, requiredJobLimitsServerURL))
            {
                needToSet = true;
                logger.debug("Changing the job limits server from " + deviceJobLimitsServerURL+ " to " + requiredJobLimitsServerURL);
                this.setServerURL(requiredJobLimitsServerURL);
            }

            return needToSet;
        }

        public JobLimitsMethod getJobLimitsMethodSelected()
        {
            return _jobLimitsMethodSelected;
        }

        public void setJobLimitsMethodSelected(JobLimitsMethod jobLimitsMethodSelected)
        {
            _jobLimitsMethodSelected = jobLimitsMethodSelected;
        }

        public AuthorizationType getAuthType()
        {
            return _authType;
        }

        public void setAuthType(AuthorizationType authType)
        {
            _authType = authType;
        }

        public AdditionalAuthorizationTypes getAdditionalAuthTypes()
        {
            return _additionalAuthTypes;
        }

        public void setAdditionalAuthTypes(AdditionalAuthorizationTypes additionalAuthTypes)
        {
            _additionalAuthTypes = additionalAuthTypes;
        }

        public String getServerURL()
        {
            return _serverURL;
        }

        public void setServerURL(String serverURL)
        {
            _serverURL = serverURL;
        }

        /**
         * Unboxes the stored Integer, so a timeout must have been parsed or set before this is
         * read.
         */
        public int getTimeout()
        {
            return _timeout;
        }

        public void setTimeout(int timeout)
        {
            _timeout = timeout;
        }

        public PrintErrorHandling getPrintErrorHandling()
        {
            return _printErrorHandling;
        }

        public void setPrintErrorHandling(PrintErrorHandling printErrorHandling)
        {
            _printErrorHandling = printErrorHandling;
        }
    }

    /**
     * Preauthorization flags for copy and print jobs, parsed from and written as the text PreAuth
     * or None.
     */
    static public class AuthorizationType
    {
        private boolean _isCopyPreAuth;
        /**
         * Stays false when the device sends no PrintJob element, as copy does.
         */
        private boolean _isPrintPreAuth;

        /**
         * Builds the flags directly; it is used by main.
         */
        private AuthorizationType(boolean isCopyPreAuth, boolean isPrintPreAuth)
        {
            _isCopyPreAuth = isCopyPreAuth;
            _isPrintPreAuth = isPrintPreAuth;
        }

        /**
         * Only PreAuth, in any case, sets a flag. None, any other text and a missing element all
         * leave it false.
         */
        public AuthorizationType(Element root) throws XeroxParseException
        {
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node childNode = children.item(i);
                if (childNode instanceof Element)
                {
                    Element childElement = (Element)childNode;
                    String fieldName = childElement.getTagName();
                    String valueStr = childElement.getTextContent();

                    if ("xrx:CopyJob".equalsIgnoreCase(fieldName))
                        _isCopyPreAuth = "PreAuth".equalsIgnoreCase(valueStr);
                    else if ("xrx:PrintJob".equalsIgnoreCase(fieldName))
                        _isPrintPreAuth = "PreAuth".equalsIgnoreCase(valueStr);
                }
            }
        }

        /**
         * Always writes both job types, so a device value other than PreAuth or None comes back as
         * None.
         */
        public String toXML()
        {
            final StringBuilder sb = new StringBuilder();
            appendStart(sb, "AuthorizationType");

            appendElementString(sb, "CopyJob", _isCopyPreAuth ? "PreAuth" : "None");

            appendElementString(sb, "PrintJob", _isPrintPreAuth ? "PreAuth" : "None");
            appendEnd(sb, "AuthorizationType");

            return sb.toString();
        }

        public boolean isCopyPreAuth()
        {
            return _isCopyPreAuth;
        }

        public void setCopyPreAuth(boolean isCopyPreAuth)
        {
            _isCopyPreAuth = isCopyPreAuth;
        }

        public boolean isPrintPreAuth()
        {
            return _isPrintPreAuth;
        }

        public void setPrintPreAuth(boolean isPrintPreAuth)
        {
            _isPrintPreAuth = isPrintPreAuth;
        }
    }

    /**
     * The list starts empty at declaration, so after parsing it is never null. Only setAuthTypes
     * can make it null, and setToRequired checks for that.
     */
    static public class AdditionalAuthorizationTypes
    {
        private List<AdditionalAuthType> _authTypes = new ArrayList<AdditionalAuthType>();

        /**
         * Every xrx:AdditionalAuthorizationType child is appended in document order, and others
         * are ignored.
         */
        public AdditionalAuthorizationTypes(Element root) throws XeroxParseException
        {
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node childNode = children.item(i);
                if (childNode instanceof Element)
                {
                    Element childElement = (Element)childNode;
                    String fieldName = childElement.getTagName();

                    if ("xrx:AdditionalAuthorizationType".equalsIgnoreCase(fieldName))
                    {
                        AdditionalAuthType authType = new AdditionalAuthType(childElement);
                        _authTypes.add(authType);
                    }
                }
            }
        }

        public String toXML()
        {
            final StringBuilder sb = new StringBuilder();
            appendStart(sb, "AdditionalAuthorizationTypes");

            for (AdditionalAuthType authType : _authTypes)
            {
                sb.append(authType.toXML());
            }

            appendEnd(sb, "AdditionalAuthorizationTypes");

            return sb.toString();
        }

        public List<AdditionalAuthType> getAuthTypes()
        {
            return _authTypes;
        }

        public void setAuthTypes(List<AdditionalAuthType> authTypes)
        {
            _authTypes = authTypes;
        }
    }

    /**
     * Preauthorization setting for one extra job type, such as scan, email or fax.
     */
    static public class AdditionalAuthType
    {
        private RawJobType _jobType;
        private boolean _isPreAuth;

        /**
         * This constructor never throws. An unknown name maps to OtherJob, but a missing
         * AuthorizationName element leaves the job type null.
         */
        public AdditionalAuthType(Element root)
        {
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node childNode = children.item(i);
                if (childNode instanceof Element)
                {
                    Element childElement = (Element)childNode;
                    String fieldName = childElement.getTagName();
                    String valueStr = childElement.getTextContent();

                    if ("xrx:AuthorizationName".equalsIgnoreCase(fieldName))
                    {
                        try
                        {
                            // The exact constant name is needed; valueOf neither trims nor ignores
                            // case, so other spellings become OtherJob.
                            _jobType = RawJobType.valueOf(valueStr);
                        }
                        catch (IllegalArgumentException e)
                        {
                            _jobType = RawJobType.OtherJob;
                        }
                    }
                    else if ("xrx:AuthorizationValue".equalsIgnoreCase(fieldName))
                    {
                        _isPreAuth = "PreAuth".equalsIgnoreCase(valueStr);
                    }
                }
            }
        }

        /**
         * The job type must be set here, since it is converted with toString. The value is written
         * as PreAuth or None.
         */
        public String toXML()
        {
            final StringBuilder sb = new StringBuilder();
            appendStart(sb, "AdditionalAuthorizationType");

            appendElementString(sb, "AuthorizationName", _jobType.toString());

            appendElementString(sb, "AuthorizationValue", _isPreAuth ? "PreAuth" : "None");

            appendEnd(sb, "AdditionalAuthorizationType");

            return sb.toString();
        }

        public RawJobType getJobType()
        {
            return _jobType;
        }

        public void setJobType(RawJobType jobType)
        {
            _jobType = jobType;
        }

        public boolean isPreAuth()
        {
            return _isPreAuth;
        }

        public void setPreAuth(boolean isPreAuth)
        {
            _isPreAuth = isPreAuth;
        }
    }

    /**
     * These constant names double as the text parsed from and written to AuthorizationName, so
     * they must match the document's spelling exactly.
     */
    public enum RawJobType
    {
        CopyJob,
        PrintJob,
        ScanJob,
        EMailJob,
        FaxJob,
        OtherJob
    }

    /**
     * Parsed from PrintErrorHandling text with the same exact-name rule, falling back to Other.
     */
    public enum PrintErrorHandling
    {
        None,
        Print,
        Screen,
        Other
    }

    /**
     * setToRequired always pushes the selection to JobBasedAccounting; Other covers any name that
     * is not recognised.
     */
    public enum JobLimitsMethod
    {
        None,
        JobBasedAccounting,
        Other
    }

    /**
     * USB print and scan flags. They are kept only to be written back; no getters read them out.
     */
    static public class USBAccessConfig
    {
        private boolean _printFromUSB;
        private boolean _scanToUSB;

        public USBAccessConfig(boolean printFromUSB, boolean scanToUSB)
        {
            _printFromUSB = printFromUSB;
            _scanToUSB = scanToUSB;
        }

        /**
         * A missing element or text other than true leaves a flag false, and the constructor never
         * throws.
         */
        public USBAccessConfig(Element root) throws XeroxParseException
        {
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++)
            {
                Node childNode = children.item(i);
                if (childNode instanceof Element)
                {
                    Element childElement = (Element)childNode;
                    String fieldName = childElement.getTagName();
                    String valueStr = childElement.getTextContent();

                    if ("xrx:PrintFromUSB".equalsIgnoreCase(fieldName))
                        _printFromUSB = parseBoolean(valueStr);
                    else if ("xrx:ScanToUSB".equalsIgnoreCase(fieldName))
                        _scanToUSB = parseBoolean(valueStr);
                }
            }
        }

        /**
         * Both flags are always written as lowercase true or false.
         */
        public String toXML()
        {
            final StringBuilder sb = new StringBuilder();
            appendStart(sb, "USBAccess");

            appendElementString(sb, "PrintFromUSB", _printFromUSB ? "true" : "false");
            appendElementString(sb, "ScanToUSB", _scanToUSB ? "true" : "false");
            appendEnd(sb, "USBAccess");

            return sb.toString();
        }
    }

    /**
     * Writes the value on the same line as its tags, escaped as XML. For example, the tag Label
     * with A&B gives xrx:Label tags around A&amp;B, followed by a newline. A null or empty value
     * gives an open tag followed directly by its close tag.
     */
    private static void appendElementString(StringBuilder sb, String tagname, String value)
    {
        sb.append("<xrx:" + tagname + ">");
        if (StringUtils.isNotEmpty(value))
        {
            sb.append(StringEscapeUtils.escapeXml(value));
        }
        appendEnd(sb, tagname);
    }

    /**
     * The newline after an opening tag puts a section's children on the lines that follow.
     */
    private static void appendStart(StringBuilder sb, String tagname)
    {
        sb.append("<xrx:" + tagname + ">\n");
    }

    /**
     * Every closing tag ends with a newline, including those written by appendElementString.
     */
    private static void appendEnd(StringBuilder sb, String tagname)
    {
        sb.append("</xrx:" + tagname + ">\n");
    }

    /**
     * Returns null on any failure instead of throwing, so each caller must check for null; the
     * String constructor turns null into the parse exception.
     */
    private static Document parseXML(String xml)
    {
        DocumentBuilder docBuilder;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // reject DTDs so external entities can't be resolved
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // XInclude processing and entity-reference expansion are also turned off, so parsing
            // reads only what is in the string.
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            docBuilder = factory.newDocumentBuilder();
        }
        catch (Exception e)
        {
            // Any failure to configure the factory, including a parser that does not recognise the
            // feature above, ends up here and returns null.
            logger.error("Unable to create XML parser. " + e.getMessage(), e);
            return null;
        }

        try
        {
            // The reader wraps the Java string directly, so the UTF-8 encoding in the header text
            // has no effect on how characters are read.
            Document doc = docBuilder.parse(new InputSource(new StringReader(xml)));
            return doc;
        }
        catch (Exception e)
        {
            // The log line includes the whole input text next to the parser's message.
            logger.error("Failed to parse XML: " + e.getMessage() + " - XML: " + xml, e);
            return null;
        }
    }

    /**
     * Used only for the debug log line in the String constructor; it re-serialises the parsed DOM,
     * so the output shows what the parser kept.
     */
    private static String documentToString(Document doc)
    {
        String xmlString = "";
        try
        {
            TransformerFactory transfac = TransformerFactory.newInstance();
            Transformer trans = transfac.newTransformer();
            // The output leaves out the XML declaration and is indented, so the log shows only the
            // parsed element tree.
            trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            trans.setOutputProperty(OutputKeys.INDENT, "yes");

            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            trans.transform(source, result);
            xmlString = sw.toString();
            return xmlString;
        }
        catch (TransformerException e)
        {
            // Returns null when serialising fails; the caller then logs the word null.
            return null;
        }
    }

    /**
     * Self-check that parses a sample document and prints it back through toXML, then builds a
     * payload from parts in code and prints that too.
     */
    public static void main(String[] argv)
    {
        System.out.println("Testing the job approval request payload parsing");

        // The sample also has other accounting methods next to JBA, which parsing drops, and its
        // by-service block comes before the prompt details. The printed output therefore shows
        // only JBA, with prompt details first.
        String xml =
                HEADER + " " +
                "<xrx:AccountingMethodConfigurationPayload " + NAMESPACES + ">" +
                "     <xrx:schemaVersion>\n" +
                "         <xrx:MajorVersion>1</xrx:MajorVersion>\n" +
                "         <xrx:MinorVersion>1</xrx:MinorVersion>\n" +
                "         <xrx:Revision>8</xrx:Revision>\n" +
                "     </xrx:schemaVersion>\n" +
                "     <xrx:AccountingMethods>\n" +
                "         <xrx:JBA>\n" +
                "             <xrx:AccountingMethodEnabled>true</xrx:AccountingMethodEnabled>\n" +
                "             <xrx:AccountingMethodInfoReadOnly>\n" +
                "                 <xrx:AccountingName>JobBasedAccounting</xrx:AccountingName>\n" +
                "                 <xrx:isNative>true</xrx:isNative>\n" +
                "                 <xrx:supportsJobLimits>true</xrx:supportsJobLimits>\n" +
                "             </xrx:AccountingMethodInfoReadOnly>\n" +
                "             <xrx:Validation>false</xrx:Validation>\n" +
                "    <xrx:JBAByService>\n" +
                "    <xrx:JBAPromptsByService>\n" +
                "      <xrx:JBAPromptByService>\n" +
                "       <xrx:PromptOptionName>CopyServicePrompt</xrx:PromptOptionName>\n" +
                "        <xrx:PromptOptionValue>Prompt</xrx:PromptOptionValue>\n" +
                "      </xrx:JBAPromptByService>\n" +
                "      <xrx:JBAPromptByService>\n" +
                "        <xrx:PromptOptionName>PrintServicePrompt</xrx:PromptOptionName>\n" +
                "        <xrx:PromptOptionValue>Prompt</xrx:PromptOptionValue>\n" +
                "      </xrx:JBAPromptByService>\n" +
                "      <xrx:JBAPromptByService>\n" +
                "        <xrx:PromptOptionName>ScanServicePrompt</xrx:PromptOptionName>\n" +
                "        <xrx:PromptOptionValue>Prompt</xrx:PromptOptionValue>\n" +
                "      </xrx:JBAPromptByService>\n" +
                "      <xrx:JBAPromptByService>\n" +
                "        <xrx:PromptOptionName>FaxServicePrompt</xrx:PromptOptionName>\n" +
                "        <xrx:PromptOptionValue>Prompt</xrx:PromptOptionValue>\n" +
                "      </xrx:JBAPromptByService>\n" +
                "    </xrx:JBAPromptsByService>\n" +
                "  </xrx:JBAByService>\n" +
                "             <xrx:JBAPromptDetails>\n" +
                "                 <xrx:DisplayPrompt>true</xrx:DisplayPrompt>\n" +
                "                 <xrx:Label>User ID abc</xrx:Label>\n" +
                "                 <xrx:DefaultValue></xrx:DefaultValue>\n" +
                "                 <xrx:MaskEntries>false</xrx:MaskEntries>\n" +
                "                 <xrx:PromptIndex>0</xrx:PromptIndex>\n" +
                "             </xrx:JBAPromptDetails>\n" +
                "             <xrx:JBAPromptDetails>\n" +
                "                 <xrx:DisplayPrompt>true</xrx:DisplayPrompt>\n" +
                "                 <xrx:Label>Account ID</xrx:Label>\n" +
                "                 <xrx:DefaultValue></xrx:DefaultValue>\n" +
                "                 <xrx:MaskEntries>true</xrx:MaskEntries>\n" +
                "                 <xrx:PromptIndex>1</xrx:PromptIndex>\n" +
                "             </xrx:JBAPromptDetails>\n" +
                "         </xrx:JBA>\n" +
                "         <xrx:XSA>\n" +
                "             <xrx:AccountingMethodEnabled>false</xrx:AccountingMethodEnabled>\n" +
                "             <xrx:AccountingMethodInfoReadOnly>\n" +
                "                 <xrx:AccountingName>XeroxStandardAccounting</xrx:AccountingName>\n" +
                "                 <xrx:isNative>true</xrx:isNative>\n" +
                "                 <xrx:supportsJobLimits>false</xrx:supportsJobLimits>\n" +
                "             </xrx:AccountingMethodInfoReadOnly>\n" +
                "         </xrx:XSA>\n" +
                "         <xrx:FDI>\n" +
                "             <xrx:AccountingMethodEnabled>false</xrx:AccountingMethodEnabled>\n" +
                "             <xrx:AccountingMethodInfoReadOnly>\n" +
                "                 <xrx:AccountingName>AuxillaryInterface</xrx:AccountingName>\n" +
                "                 <xrx:isNative>true</xrx:isNative>\n" +
                "                 <xrx:supportsJobLimits>false</xrx:supportsJobLimits>\n" +
                "             </xrx:AccountingMethodInfoReadOnly>\n" +
                "         </xrx:FDI>\n" +
                "     </xrx:AccountingMethods>\n" +
                "     <xrx:JobLimitsSettings>\n" +
                "         <xrx:JobLimitsMethodSelected>JobBasedAccounting</xrx:JobLimitsMethodSelected>\n" +
                "         <xrx:AuthorizationType>\n" +
                "             <xrx:CopyJob>PreAuth</xrx:CopyJob>\n" +
                "             <xrx:PrintJob>None</xrx:PrintJob>\n" +
                "         </xrx:AuthorizationType>\n" +
                "         <xrx:ServerURL>http://10.100.65.9:9191/device/xerox/eip2/job-limits/soap/?deviceId=47048</xrx:ServerURL>\n" +
                "         <xrx:Timeout>30</xrx:Timeout>\n" +
                "         <xrx:PrintErrorHandling>Print</xrx:PrintErrorHandling>\n" +
                "     </xrx:JobLimitsSettings>\n" +
                "     <xrx:USBAccess>\n" +
                "         <xrx:PrintFromUSB>true</xrx:PrintFromUSB>\n" +
                "         <xrx:ScanToUSB>true</xrx:ScanToUSB>\n" +
                "     </xrx:USBAccess>\n" +
                " </xrx:AccountingMethodConfigurationPayload>\n";

        try
        {
            // A parse failure is caught below, so the second half of the check still runs.
            AccountingMethodConfigPayload payload = new AccountingMethodConfigPayload(xml);
            System.out.println("Parsed the job approval request payload");
            System.out.print(payload);
        }
        catch (XeroxParseException exception)
        {
            System.out.println("Got an exception when parsing the test xml: " + exception);
        }

        System.out.println();
        System.out.println("-------------------------");
        System.out.println("Test setting data and then look at the XML");
        System.out.println("-------------------------");

        // With a null schema version, the printed payload has no schemaVersion element.
        SchemaVersion schemaVersion = null;

        boolean accountingMethodEnabled = true;
        boolean validation = false;
        // Left empty, so the JBA block printed below has no JBAPromptDetails elements.
        List<JBAPromptDetailsConfig> promptDetails = new ArrayList<JBAPromptDetailsConfig>();

        // With null read-only info, AccountingMethodInfoReadOnly is left out of the JBA block.
        AccountingMethodInfoReadOnlyConfig acctMethodRO = null;
        List<JBAPromptByService> listPromptsByService = new ArrayList<JBAPromptByService>();
        listPromptsByService.add(new JBAPromptByService(PromptOptionName.CopyServicePrompt, PromptOptionValue.Prompt));
        listPromptsByService.add(new JBAPromptByService(PromptOptionName.ScanServicePrompt, PromptOptionValue.Prompt));
        JBAPromptsByService jbaPromptsByService = new JBAPromptsByService(listPromptsByService);
        JBAByService jbaByService = new JBAByService(jbaPromptsByService);
        JBAAccountingMethodConfig jba = new JBAAccountingMethodConfig(accountingMethodEnabled, validation, promptDetails, jbaByService, acctMethodRO);
        AccountingMethodsConfig acctMethods = new AccountingMethodsConfig(jba);

        JobLimitsMethod jobLimitsMethodSelected = JobLimitsMethod.JobBasedAccounting;
        // Copy preauth on and print preauth off, which prints CopyJob as PreAuth and PrintJob as
        // None.
        AuthorizationType authType = new AuthorizationType(true, false);
        // Null additional types are skipped by JobLimitsSettingsConfig.toXML.
        AdditionalAuthorizationTypes additionalAuthTypes = null;
        String serverURL = "http://10.100.65.9:9191/device/xerox/eip2/job-limits/soap/?deviceId=47048";
        Integer timeout = 30;
        PrintErrorHandling printErrorHandling = PrintErrorHandling.Print;

        JobLimitsSettingsConfig jobLimits =
                new JobLimitsSettingsConfig(jobLimitsMethodSelected, authType, additionalAuthTypes, serverURL, timeout, printErrorHandling);

        // With null USB access, the printed payload has no USBAccess section.
        USBAccessConfig usbAccess = null;
        
        AccountingMethodConfigPayload payload =
                new AccountingMethodConfigPayload(schemaVersion, acctMethods, jobLimits, usbAccess);

        // println calls toString, which returns toXML, so this prints the whole document built
        // from the parts above.
        System.out.println(payload);
    }
}
