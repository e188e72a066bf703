/*
 * Models a device accounting-method configuration as a tree of small mutable objects that can be
 * built from an XML document or from values, adjusted in place, and written back out as XML. The
 * string constructor parses the text, checks the root tag, and hands each known child element to
 * the matching nested class. Each nested class's Element constructor walks its own children the
 * same way: tag names are compared case-insensitively after removeNameSpace, and unknown elements
 * are skipped. The setToRequired methods compare current values with wanted ones, overwrite any
 * differences and return true when anything changed. Root toXML then concatenates each non-null
 * section's toXML inside the root element, so edits made through the getters show up in the
 * output.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2;

import com.papercut.server.lang.helper.XMLSerializer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AccountingMethodConfigPayload {

    /**
     * Static, so the nested static classes below log through this same logger when their
     * setToRequired methods change a value.
     */
    private final static Logger logger = LoggerFactory.getLogger(AccountingMethodConfigPayload.class);

    /**
     * XML declaration written as the first line of toXML output; the parsing constructor's own
     * checks do not look for it.
     */
    private static final String HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
    /**
     * Namespace declarations placed on the root start tag by toXML. The last one binds the xrx
     * prefix that toXML writes on the root tag itself. The string ends with a space, so toXML can
     * append the closing '>' directly.
     */
    private static final String NAMESPACES =
            "xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" " +
            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
            "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
            "xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" " +
            "xmlns:c14n=\"http://www.w3.org/2001/10/xml-exc-c14n#\" " +
            "xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" " +
            "xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" " +
            "xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" " +
            "xmlns:xrx=\"http://www.xerox.com/webservices/office/accessconfig/1\" ";

    /**
     * Top-level sections of the payload. Each may be null: the parser leaves a section null when
     * its element is absent, and toXML then writes nothing for it.
     */
    private SchemaVersion _schemaVersion;
    private AccountingMethodsConfig _acctMethods;
    private JobLimitsSettingsConfig _jobLimits;
    private USBAccessConfig _usbAccess;


    ///////////////////////////////////////////////////////////////////////////
    //                       Constructors
    ///////////////////////////////////////////////////////////////////////////


    public AccountingMethodConfigPayload(SchemaVersion schemaVersion, AccountingMethodsConfig acctMethods, JobLimitsSettingsConfig jobLimits, USBAccessConfig usbAccess) {
        // Builds a payload from already-made sections. The references are stored as given, and any
        // of them may be null, which drops that section from toXML.
        _schemaVersion = schemaVersion;
        _acctMethods = acctMethods;
        _jobLimits = jobLimits;
        _usbAccess = usbAccess;
    }

    public AccountingMethodConfigPayload(String xmlRequest) throws XeroxParseException {
        // Parse the XML
        Document doc;
        try {
            // Any failure, checked or not, while parsing or re-serializing for the debug log is
            // wrapped in the parse exception with the original as its cause. Callers therefore
            // handle a single exception type.
            doc = XMLSerializer.parseXML(xmlRequest);
            logger.debug("document = {}", XMLSerializer.documentToString(doc));
        } catch (Exception e) {
            throw new XeroxParseException("Unable to parse accounting method config: " + e.getMessage(), e);
        }

        // Pull out the root tag and check it
        Element root = doc.getDocumentElement();
        // The root name is compared after removeNameSpace and ignoring case, as with the
        // xrx-prefixed root in the sample in main. Any other element name throws before any
        // section is read.
        String rootTag = XeroxXMLUtils.removeNameSpace(root.getTagName());
        if (!"AccountingMethodConfigurationPayload".equalsIgnoreCase(rootTag)){
            // The message quotes the full tag name as received, prefix included, so the actual
            // root can be seen in logs.
            String msg = "Received an accounting method config from the Xerox that was not valid: " + root.getTagName();
            throw new XeroxParseException(msg);
        }
        // Sections are filled only after the root check passes. A valid root with no recognised
        // children yields a payload whose four sections are all null.
        parseAccountingMethodConfigPayload(root);
    }

    public void parseAccountingMethodConfigPayload(Element root) throws XeroxParseException {
        // Public, so it can also be applied to an existing instance. Only sections whose element
        // appears are replaced; the others keep their current values.
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node childNode = children.item(i);
            // Only element children carry data. Text nodes, such as the indentation whitespace
            // between tags, and comment nodes are skipped.
            if (childNode instanceof Element){
                // If the child node was an Element, then it represents a field of the object.

                Element childElement = (Element)childNode;
                String fieldName = XeroxXMLUtils.removeNameSpace(childElement.getTagName());
                // Tag matching ignores case, and any unrecognised tag is ignored. If a section
                // appears twice, the later one replaces the earlier one.
                if ("schemaVersion".equalsIgnoreCase(fieldName)){
                    _schemaVersion = new SchemaVersion(childElement);
                }
                else if ("AccountingMethods".equalsIgnoreCase(fieldName)) {
                    _acctMethods = new AccountingMethodsConfig(childElement);
                }
                else if ("JobLimitsSettings".equalsIgnoreCase(fieldName)) {
                    _jobLimits = new JobLimitsSettingsConfig(childElement);
                }
                else if ("USBAccess".equalsIgnoreCase(fieldName)){
                    _usbAccess = new USBAccessConfig(childElement);
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      Instance Methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        // Delegates to toXML, so printing or logging the payload shows the complete XML document.
        return toXML();
    }

    public void clearJBAReadOnly(){
        // Drops the read-only accounting-method info from the JBA section, so a later toXML omits
        // the AccountingMethodInfoReadOnly element. Does nothing when there is no
        // AccountingMethods section or no JBA inside it.
        if (_acctMethods != null){
            JBAAccountingMethodConfig jba = _acctMethods.getJba();
            if (jba != null){
                jba.setAcctMethodRO(null);
            }
        }
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder();

        // Written directly rather than through appendStart because the root start tag must carry
        // the namespace declarations. The matching end tag comes from appendEnd at the bottom.
        sb.append(HEADER).append("\n");
        sb.append("<xrx:AccountingMethodConfigurationPayload ").append(NAMESPACES).append(">\n");

        // Sections are emitted in a fixed order (schemaVersion, AccountingMethods,
        // JobLimitsSettings, USBAccess) regardless of the order they were parsed in; null sections
        // are skipped.
        if (_schemaVersion != null) {
            sb.append(_schemaVersion.toXML());
        }
        if (_acctMethods != null) {
            sb.append(_acctMethods.toXML());
        }
        if (_jobLimits != null){
            sb.append(_jobLimits.toXML());
        }
        if (_usbAccess != null){
            sb.append(_usbAccess.toXML());
        }

        XeroxXMLUtils.appendEnd(sb, "AccountingMethodConfigurationPayload");
        return sb.toString();
    }

    /**
     * The getters return the stored section objects themselves. Calling setToRequired on them
     * changes what this payload's toXML writes, without any setter call.
     */
    public SchemaVersion getSchemaVersion() {
        return _schemaVersion;
    }

    public AccountingMethodsConfig getAcctMethods() {
        return _acctMethods;
    }

    public JobLimitsSettingsConfig getJobLimits() {
        return _jobLimits;
    }

    public USBAccessConfig getUsbAccess() {
        return _usbAccess;
    }

    public void setSchemaVersion(SchemaVersion schemaVersion) {
        _schemaVersion = schemaVersion;
    }

    public void setAcctMethods(AccountingMethodsConfig acctMethods) {
        _acctMethods = acctMethods;
    }

    public void setJobLimits(JobLimitsSettingsConfig jobLimits) {
        _jobLimits = jobLimits;
    }

    public void setUsbAccess(USBAccessConfig usbAccess) {
        _usbAccess = usbAccess;
    }

    ///////////////////////////////////////////////////////////////////////////
    //                          SchemaVersion
    ///////////////////////////////////////////////////////////////////////////

    public static class SchemaVersion {

        //////////////////////////////////////////////////////////////////////////////////
        //                              Constructors
        //////////////////////////////////////////////////////////////////////////////////


        public SchemaVersion(Element root) throws XeroxParseException {
            // Walk through each of the fields of the document and parse out their values
            NodeList children = root.getChildNodes();
            // Reads the three version numbers from direct child elements. Unknown children are
            // ignored, and a number whose element is missing stays null.
            for (int i = 0; i < children.getLength(); i++) {
                Node childNode = children.item(i);
                if (childNode instanceof Element){
                    // If the child node was an Element, then it represents a field of the object.
                    Element childElement = (Element)childNode;
                    String fieldName = XeroxXMLUtils.removeNameSpace(childElement.getTagName());
                    String valueStr = childElement.getTextContent();
                    try {
                        if ("MajorVersion".equalsIgnoreCase(fieldName)) {
                            // Integer.valueOf takes the raw text content. '8' gives 8, but ' 8 '
                            // with spaces or an empty element throws NumberFormatException, which
                            // becomes the parse exception below.
                            _majorVersion = Integer.valueOf(valueStr);
                        } else if ("MinorVersion".equalsIgnoreCase(fieldName)) {
                            _minorVersion = Integer.valueOf(valueStr);
                        } else if ("Revision".equalsIgnoreCase(fieldName)) {
                            _revision = Integer.valueOf(valueStr);
                        }
                    } catch (NumberFormatException e){
                        // One bad number ends the constructor here, so no partially read
                        // SchemaVersion is returned to the caller.
                        throw new XeroxParseException("Could not parse SchemaVersion");
                    }
                }
            }

        }

        //////////////////////////////////////////////////////////////////////////////////
        //                              Instance Methods
        //////////////////////////////////////////////////////////////////////////////////

        public String toXML() {
            // Requires all three numbers to be non-null, since each is converted with toString. A
            // version parsed without, say, a Revision element throws NullPointerException here.
            StringBuilder sb = new StringBuilder();

            XeroxXMLUtils.appendStart(sb, "schemaVersion");

            // Integers
            XeroxXMLUtils.appendElementString(sb, "MajorVersion", _majorVersion.toString());
            XeroxXMLUtils.appendElementString(sb, "MinorVersion", _minorVersion.toString());
            XeroxXMLUtils.appendElementString(sb, "Revision", _revision.toString());

            XeroxXMLUtils.appendEnd(sb, "schemaVersion");
            return sb.toString();
        }

        public Integer getMajorVersion() {
            return _majorVersion;
        }

        public void setMajorVersion(Integer majorVersion) {
            _majorVersion = majorVersion;
        }

        public Integer getMinorVersion() {
            return _minorVersion;
        }

        public void setMinorVersion(Integer minorVersion) {
            _minorVersion = minorVersion;
        }

        public Integer getRevision() {
            return _revision;
        }

        public void setRevision(Integer revision) {
            _revision = revision;
        }

        //////////////////////////////////////////////////////////////////////////////////
        //                              Instance Members
        //////////////////////////////////////////////////////////////////////////////////

        private Integer _majorVersion;
        /**
         * Boxed so a number missing from the XML stays null rather than defaulting to 0.
         */
        private Integer _minorVersion;
        private Integer _revision;
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      AccountingMethodsConfig
    ///////////////////////////////////////////////////////////////////////////

    public static class AccountingMethodsConfig {

        //////////////////////////////////////////////////////////////////////////////////
        //                              Constructors
        //////////////////////////////////////////////////////////////////////////////////


        private AccountingMethodsConfig(JBAAccountingMethodConfig jba){
            // Used by main to build the section from values. The JBA may be null, in which case
            // toXML writes an empty AccountingMethods element.
            _jba = jba;

        }

        public AccountingMethodsConfig(Element root) throws XeroxParseException {
            // Walk through each of the fields of the document and parse out their values
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node childNode = children.item(i);
                if (childNode instanceof Element){
                    // If the child node was an Element, then it represents a field of the object.
                    Element childElement = (Element)childNode;
                    String fieldName = XeroxXMLUtils.removeNameSpace(childElement.getTagName());
                    // Only the JBA child is kept. In the sample payload in main, the sibling XSA
                    // and FDI blocks are read past and do not appear in the re-serialized output.
                    if ("JBA".equalsIgnoreCase(fieldName)) {
                        _jba = new JBAAccountingMethodConfig(childElement);
                    }
                }
            }
        }

        //////////////////////////////////////////////////////////////////////////////////
        //                              Instance Methods
        //////////////////////////////////////////////////////////////////////////////////

        public String toXML() {
            StringBuilder sb = new StringBuilder();

            // The start and end tags are appended unconditionally, so an AccountingMethods element
            // is written even when no JBA is held.
            XeroxXMLUtils.appendStart(sb, "AccountingMethods");

            // Objects
            if (_jba != null) {
                sb.append(_jba.toXML());
            }

            XeroxXMLUtils.appendEnd(sb, "AccountingMethods");
            return sb.toString();
        }

        /**
         * Returns the held JBA object, which clearJBAReadOnly and callers of setToRequired modify
         * in place.
         */
        public JBAAccountingMethodConfig getJba() {
            return _jba;
        }

        public void setJba(JBAAccountingMethodConfig jba) {
            _jba = jba;
        }

        //////////////////////////////////////////////////////////////////////////////////
        //                              Instance Members
        //////////////////////////////////////////////////////////////////////////////////

        private JBAAccountingMethodConfig _jba;
    }

    ///////////////////////////////////////////////////////////////////////////////
    //                              JBAPromptDetailsConfig
    ///////////////////////////////////////////////////////////////////////////////

    public static class JBAPromptDetailsConfig {
        /**
         * Label that setToRequired forces onto the prompt with index 0, and that
         * setPromptsToRequired uses when it has to create that prompt. Compared with equals, so a
         * label differing only in case is still rewritten.
         */
        public static final String USER_ID_PROMPT = "User ID abc";
        /**
         * Same role for the prompt with index 1.
         */
        public static final String ACCT_ID_PROMPT = "Account ID";

        //////////////////////////////////////////////////////////////////////////////////
        //                              Constructors
        //////////////////////////////////////////////////////////////////////////////////


        JBAPromptDetailsConfig(boolean displayPrompt, String label, String defaultValue, boolean maskEntries, Integer promptIndex){
            // Package-private value constructor. setPromptsToRequired uses it to add a missing
            // index-0 or index-1 prompt.
            _displayPrompt = displayPrompt;
            _label = label;
            _defaultValue = defaultValue;
            _maskEntries = maskEntries;
            _promptIndex = promptIndex;
        }

        public JBAPromptDetailsConfig(Element root) throws XeroxParseException {
            // Walk through each of the fields of the document and parse out their values
            NodeList children = root.getChildNodes();
            // Reads DisplayPrompt, MaskEntries, Label, DefaultValue and PromptIndex from direct
            // children. Absent booleans stay false; an absent Label, DefaultValue or PromptIndex
            // stays null.
            for (int i = 0; i < children.getLength(); i++) {
                Node childNode = children.item(i);
                if (childNode instanceof Element){
                    // If the child node was an Element, then it represents a field of the object.
                    Element childElement = (Element)childNode;
                    String fieldName = XeroxXMLUtils.removeNameSpace(childElement.getTagName());
                    String valueStr = childElement.getTextContent();

                    if ("DisplayPrompt".equalsIgnoreCase(fieldName)) {
                        // Only the text 'true', in any case, counts as true. '1', 'yes' or ' true
                        // ' with spaces all become false.
                        _displayPrompt = parseBoolean(valueStr);
                    }
                    else if ("MaskEntries".equalsIgnoreCase(fieldName)){
                        _maskEntries = parseBoolean(valueStr);
                    }
                    else if ("Label".equalsIgnoreCase(fieldName)) {
                        // Label and DefaultValue are kept verbatim, so surrounding whitespace is
                        // part of the value. An empty element, like DefaultValue in the sample,
                        // gives an empty string, not null.
                        _label = valueStr;
                    }
                    else if ("DefaultValue".equalsIgnoreCase(fieldName)) {
                        _defaultValue = valueStr;
                    }
                    else if ("PromptIndex".equalsIgnoreCase(fieldName)){
                        try {
                            // A PromptIndex of '0' gives 0. Non-numeric or empty text aborts the
                            // whole parse with a parse exception that quotes the text.
                            _promptIndex = Integer.valueOf(valueStr);
                        }
                        catch (NumberFormatException e){
                            throw new XeroxParseException("Unable to parse JBA prompt details index: " + valueStr);
                        }
                    }
                }
            }
        }

        //////////////////////////////////////////////////////////////////////////////////
        //                              Instance Methods
        //////////////////////////////////////////////////////////////////////////////////

        public String toXML() {
            StringBuilder sb = new StringBuilder();

            XeroxXMLUtils.appendStart(sb, "JBAPromptDetails");

            // Fields are written in a fixed order. DisplayPrompt and MaskEntries always appear as
            // 'true' or 'false', even if they were absent from the input.
            XeroxXMLUtils.appendElementString(sb, "DisplayPrompt", Boolean.toString(_displayPrompt));
            XeroxXMLUtils.appendElementString(sb, "Label", _label);
            XeroxXMLUtils.appendElementString(sb, "DefaultValue", _defaultValue);
            XeroxXMLUtils.appendElementString(sb, "MaskEntries", Boolean.toString(_maskEntries));
            // PromptIndex is the only field here left out when null, so a prompt parsed without
            // one is written back without one.
            if (_promptIndex != null) {
                XeroxXMLUtils.appendElementString(sb, "PromptIndex", _promptIndex.toString());
            }

            XeroxXMLUtils.appendEnd(sb, "JBAPromptDetails");
            return sb.toString();
        }

        public boolean setToRequired(){
            // Returns true if any of three rules changed this prompt: index 0 gets USER_ID_PROMPT
            // as its label, index 1 gets ACCT_ID_PROMPT, and every prompt, whatever its index, is
            // made visible. MaskEntries and DefaultValue are never touched.
            boolean needToSet = false;

            // Example: index 0 with label 'User' and DisplayPrompt false passes this check and the
            // display check. It ends with label USER_ID_PROMPT and DisplayPrompt true, and the
            // method returns true.
            if (hasPromptIndex(0) && ! USER_ID_PROMPT.equals(getLabel())){
                needToSet = true;
                logger.debug("Fixing the user id prompt");
                setLabel(USER_ID_PROMPT);
            }
            // The two index checks cannot both match, because _promptIndex holds a single value,
            // so at most one label is rewritten per call.
            if (hasPromptIndex(1) && !ACCT_ID_PROMPT.equals(getLabel())){
                needToSet = true;
                logger.debug("Fixing the acct id prompt");
                setLabel(ACCT_ID_PROMPT);
            }
            // Applies to prompts with any index or none, so an extra prompt with index 2, or with
            // no index, is also switched to displayed.
            if (! isDisplayPrompt()){
                needToSet = true;
                logger.debug("Enabling display on prompt: {}", getLabel());
                setDisplayPrompt(true);
            }
            return needToSet;
        }

        public boolean isDisplayPrompt() {
            return _displayPrompt;
        }

        public void setDisplayPrompt(boolean displayPrompt) {
            _displayPrompt = displayPrompt;
        }

        public String getLabel() {
            return _label;
        }

        public void setLabel(String label) {
            _label = label;
        }

        public String getDefaultValue() {
            return _defaultValue;
        }

        public void setDefaultValue(String defaultValue) {
            _defaultValue = defaultValue;
        }

        public boolean isMaskEntries() {
            return _maskEntries;
        }

        public void setMaskEntries(boolean maskEntries) {
            _maskEntries = maskEntries;
        }

        /**
         * Unboxes _promptIndex, so calling it on a prompt parsed without a PromptIndex throws
         * NullPointerException. hasPromptIndex is the null-tolerant check.
         */
        public int getPromptIndex() {
            return _promptIndex;
        }

        /**
         * Stores the int boxed. No method sets the index back to null once it is set.
         */
        public void setPromptIndex(int promptIndex) {
            _promptIndex = promptIndex;
        }

        /**
         * Null-tolerant: a prompt with no index matches neither 0 nor 1. The comparison unboxes
         * _promptIndex, so it compares values, not Integer identity. JBAAccountingMethodConfig
         * also calls it, which private allows because both are nested in the same outer class.
         */
        private boolean hasPromptIndex(int index) {
            return _promptIndex != null && _promptIndex == index;
        }

        //////////////////////////////////////////////////////////////////////////////////
        //                              Instance Members
        //////////////////////////////////////////////////////////////////////////////////

        private boolean _displayPrompt;
        private String _label;
        private String _defaultValue;
        private boolean _maskEntries;
        /**
         * Boxed so a missing PromptIndex element can be told apart from index 0.
         */
        private Integer _promptIndex;
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      AccountingMethodInfoReadOnlyConfig
    ///////////////////////////////////////////////////////////////////////////

    public static class AccountingMethodInfoReadOnlyConfig {
        /**
         * Parsing here cannot fail: unknown children are skipped, missing booleans stay false, and
         * a missing AccountingName stays null.
         */
        public AccountingMethodInfoReadOnlyConfig(Element root) {
            // Walk through each of the fields of the document and parse out their values
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node childNode = children.item(i);
                if (childNode instanceof Element){
                    // If the child node was an Element, then it represents a field of the object.
                    Element childElement = (Element)childNode;
                    String fieldName = XeroxXMLUtils.removeNameSpace(childElement.getTagName());
                    String valueStr = childElement.getTextContent();
                    // Tag names are matched ignoring case, so the lower-case initials of isNative
                    // and supportsJobLimits do not need to match exactly.
                    if ("AccountingName".equalsIgnoreCase(fieldName)) {
                        _accountingName = valueStr;
                    }
                    else if ("isNative".equalsIgnoreCase(fieldName)){
                        _isNative = parseBoolean(valueStr);
                    }
                    else if ("supportsJobLimits".equalsIgnoreCase(fieldName)){
                        _supportsJobLimits = parseBoolean(valueStr);
                    }
                }
            }
        }

        //////////////////////////////////////////////////////////////////////////////////
        //                              Instance Methods
        //////////////////////////////////////////////////////////////////////////////////

        public String toXML() {
            StringBuilder sb = new StringBuilder();

            // Values are written back as they were read. To leave this element out of the payload,
            // clearJBAReadOnly removes the whole object rather than editing it.
            XeroxXMLUtils.appendStart(sb, "AccountingMethodInfoReadOnly");

            // Strings
            XeroxXMLUtils.appendElementString(sb, "AccountingName", _accountingName);

            // Booleans
            XeroxXMLUtils.appendElementString(sb, "isNative", Boolean.toString(_isNative));
            XeroxXMLUtils.appendElementString(sb, "supportsJobLimits", Boolean.toString(_supportsJobLimits));

            XeroxXMLUtils.appendEnd(sb, "AccountingMethodInfoReadOnly");
            return sb.toString();
        }

        public String getAccountingName() {
            return _accountingName;
        }

        public void setAccountingName(String accountingName) {
            _accountingName = accountingName;
        }

        public boolean isNative() {
            return _isNative;
        }

        public void setNative(boolean isNative) {
            _isNative = isNative;
        }

        public boolean isSupportsJobLimits() {
            return _supportsJobLimits;
        }

        public void setSupportsJobLimits(boolean supportsJobLimits) {
            _supportsJobLimits = supportsJobLimits;
        }

        //////////////////////////////////////////////////////////////////////////////////
        //                              Instance Members
        //////////////////////////////////////////////////////////////////////////////////

        private String _accountingName;
        /**
         * Primitive booleans, so an element absent from the input is written out as 'false'.
         */
        private boolean _isNative;
        private boolean _supportsJobLimits;
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      JBAAccountingMethodConfig
    ///////////////////////////////////////////////////////////////////////////

    public static class JBAAccountingMethodConfig {
        /**
         * Used by main. The prompt list is stored as given, and setPromptsToRequired appends to
         * it, so it must be a modifiable list; byService and acctMethodRO may be null.
         */
        private JBAAccountingMethodConfig(boolean accountingMethodEnabled, boolean validation, List<JBAPromptDetailsConfig> promptDetails, JBAByService byService, AccountingMethodInfoReadOnlyConfig acctMethodRO){
            _accountingMethodEnabled = accountingMethodEnabled;
            _validation = validation;
            _promptDetails = promptDetails;
            _byService = byService;
            _acctMethodRO = acctMethodRO;
        }

        public JBAAccountingMethodConfig(Element root) throws XeroxParseException {
            // Created before the loop so each JBAPromptDetails child is appended in document
            // order. This also gives setPromptsToRequired a modifiable list even when the input
            // had no prompts.
            _promptDetails = new ArrayList<JBAPromptDetailsConfig>();

            // Walk through each of the fields of the document and parse out their values
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node childNode = children.item(i);
                if (childNode instanceof Element){
                    // If the child node was an Element, then it represents a field of the object.
                    Element childElement = (Element)childNode;

                    String fieldName = XeroxXMLUtils.removeNameSpace(childElement.getTagName());
                    String valueStr = childElement.getTextContent();

                    // Flags use parseBoolean, so any text other than 'true' leaves the flag false.
                    if ("AccountingMethodEnabled".equalsIgnoreCase(fieldName)){
                        _accountingMethodEnabled = parseBoolean(valueStr);
                    }
                    else if ("Validation".equalsIgnoreCase(fieldName)){
                        _validation = parseBoolean(valueStr);
                    }
                    else if ("JBAPromptDetails".equalsIgnoreCase(fieldName)) {
                        // Prompt details may repeat, so they are collected into the list. A
                        // repeated single-valued field is different: a later element overwrites
                        // the earlier one.
                        JBAPromptDetailsConfig promptDetails = new JBAPromptDetailsConfig(childElement);
                        _promptDetails.add(promptDetails);
                    }
                    else if ("JBAByService".equalsIgnoreCase(fieldName)){
                        _byService = new JBAByService(childElement);
                    }
                    else if ("AccountingMethodInfoReadOnly".equalsIgnoreCase(fieldName)){
                        // Held only so it can be written back. Nothing in setToRequired reads it.
                        _acctMethodRO = new AccountingMethodInfoReadOnlyConfig(childElement);
                    }
                }
            }
        }

        //////////////////////////////////////////////////////////////////////////////////
        //                              Instance Methods
        //////////////////////////////////////////////////////////////////////////////////

        public String toXML() {
            StringBuilder sb = new StringBuilder();

            // Output order is fixed: the two flags, then the read-only info, then the prompts,
            // then JBAByService. In the sample, the input had the read-only info before Validation
            // and JBAByService before the prompts, so the re-serialized JBA orders its children
            // differently from the input.
            XeroxXMLUtils.appendStart(sb, "JBA");

            // Booleans
            XeroxXMLUtils.appendElementString(sb, "AccountingMethodEnabled", Boolean.toString(_accountingMethodEnabled));
            XeroxXMLUtils.appendElementString(sb, "Validation", Boolean.toString(_validation));

            if (_acctMethodRO != null) {
                sb.append(_acctMethodRO.toXML());
            }
            // Includes any prompts appended by setPromptsToRequired, which come after the parsed
            // ones.
            for (JBAPromptDetailsConfig details : _promptDetails) {
                sb.append(details.toXML());
            }
            if (_byService != null){
                sb.append(_byService.toXML());
            }

            XeroxXMLUtils.appendEnd(sb, "JBA");
            return sb.toString();
        }

        /**
         * @return true if changed
         */
        public boolean setToRequired(boolean doPromptConfiguration, boolean tracksCopy, boolean tracksScan, boolean tracksFax){

            // Accumulates a change flag across four steps: enable the method, turn off Validation,
            // optionally align the by-service prompts with the three tracks flags, and always
            // enforce the prompt details. Each step writes only when it finds a difference, so a
            // configuration already in the wanted state returns false and is left untouched.
            boolean needToSet = false;

            // Check/Set AccountingMethodEnabled
            if (! isAccountingMethodEnabled()){
                // Example: with AccountingMethodEnabled false and Validation true, both flip, and
                // the method returns true even if nothing else differs.
                logger.debug("Enabling JBA");
                needToSet = true;
                setAccountingMethodEnabled(true);
            }
            // Check/Set Validation
            if (isValidation()){
                logger.debug("Disabling validation");
                needToSet = true;
                setValidation(false);
            }

            // When false, the by-service prompt settings stay as parsed, and tracksCopy,
            // tracksScan and tracksFax have no effect.
            if (doPromptConfiguration) {
                // Check/Set ByService
                JBAByService byService = getByService();
                // A JBA section without JBAByService is skipped silently. Unlike missing prompt
                // details, no by-service block is created.
                if (byService != null) {
                    boolean needToSetServicePrompting = byService.setToRequired(tracksCopy, tracksScan, tracksFax);
                    if (needToSetServicePrompting) {
                        logger.debug("Enabling byService");
                        needToSet = true;
                    }
                }
            }

            // Runs whatever doPromptConfiguration says, so the index-0 and index-1 prompts are
            // enforced on every call.
            if (setPromptsToRequired()){
                logger.debug("Enabling prompts");
                needToSet = true;
            }

            return needToSet;
        }

        public boolean setPromptsToRequired(){
            boolean needToSet = false;

            // Records which of the two required indices exist. Duplicates are allowed: each
            // duplicate is corrected in place, and none is removed.
            boolean gotIndex0 = false;
            boolean gotIndex1 = false;
            for (JBAPromptDetailsConfig details : getPromptDetails()){
                // Each prompt is corrected before its index is checked. setToRequired does not
                // change the index, so this order does not affect the two flags.
                boolean changed = details.setToRequired();
                if (changed) {
                    needToSet = true;
                }
                if (details.hasPromptIndex(0)){
                    gotIndex0 = true;
                }
                if (details.hasPromptIndex(1)){
                    gotIndex1 = true;
                }
            }

            // If the prompt didn't exist at all, add it.
            if (! gotIndex0){
                // Example: a JBA block with only an index-1 prompt gets a new index-0 prompt
                // appended, displayed, labelled USER_ID_PROMPT, with an empty default and
                // unmasked, and the method returns true.
                logger.debug("Missing index 0 for user id prompt");
                needToSet = true;
                JBAPromptDetailsConfig details0 = new JBAPromptDetailsConfig(true, JBAPromptDetailsConfig.USER_ID_PROMPT, "", false, 0);
                getPromptDetails().add(details0);
            }
            if (! gotIndex1){
                logger.debug("Missing index 1 for acct id prompt");
                needToSet = true;
                // The added account prompt differs from the added user prompt only in its label,
                // its index, and in masking entries.
                JBAPromptDetailsConfig details1 = new JBAPromptDetailsConfig(true, JBAPromptDetailsConfig.ACCT_ID_PROMPT, "", true, 1);
                getPromptDetails().add(details1);
            }

            // True if any existing prompt was changed or either required prompt had to be added.
            return needToSet;
        }

        public JBAByService getByService() {
            return _byService;
        }

        public void setByService(JBAByService byService) {
            _byService = byService;
        }

        public boolean isAccountingMethodEnabled() {
            return _accountingMethodEnabled;
        }

        public void setAccountingMethodEnabled(boolean accountingMethodEnabled) {
            _accountingMethodEnabled = accountingMethodEnabled;
        }

        public boolean isValidation() {
            return _validation;
        }

        public void setValidation(boolean validation) {
            _validation = validation;
        }

        /**
         * Returns the live list, which setPromptsToRequired appends to and toXML iterates over.
         */
        public List<JBAPromptDetailsConfig> getPromptDetails() {
            return _promptDetails;
        }

        public void setPromptDetails(List<JBAPromptDetailsConfig> promptDetails) {
            _promptDetails = promptDetails;
        }

        public AccountingMethodInfoReadOnlyConfig getAcctMethodRO() {
            return _acctMethodRO;
        }

        public void setAcctMethodRO(AccountingMethodInfoReadOnlyConfig acctMethodRO) {
            _acctMethodRO = acctMethodRO;
        }

        //////////////////////////////////////////////////////////////////////////////////
        //                              Instance Members
        //////////////////////////////////////////////////////////////////////////////////

        private boolean _accountingMethodEnabled;
        private boolean _validation;
        /**
         * Null only when set that way through the value constructor or setter. The Element
         * constructor always allocates it.
         */
        private List<JBAPromptDetailsConfig> _promptDetails;
        private JBAByService _byService;
        private AccountingMethodInfoReadOnlyConfig _acctMethodRO;
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      PromptOptionName
    ///////////////////////////////////////////////////////////////////////////

    public enum PromptOptionName {
        /**
         * Constants are matched to the element text with valueOf, so a name must equal the text
         * exactly, including case. Any other text, lowercase variants included, becomes Other,
         * which toXML writes back as 'Other'.
         */
        CopyServicePrompt,
        PrintServicePrompt,
        ScanServicePrompt,
        FaxServicePrompt,
        Other
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      PromptOptionValue
    ///////////////////////////////////////////////////////////////////////////

    public enum PromptOptionValue {
        /**
         * Only Prompt counts as prompted in JBAByService.setToRequired; NoPrompt,
         * ColorPromptingOnly and Other are all treated as not prompted. Unknown text falls back to
         * Other, as with PromptOptionName.
         */
        Prompt,
        NoPrompt,
        ColorPromptingOnly,
        Other
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      JBAByService
    ///////////////////////////////////////////////////////////////////////////

    public static class JBAByService {

        //////////////////////////////////////////////////////////////////////////
        //                          Constructors
        //////////////////////////////////////////////////////////////////////////

        private JBAByService(JBAPromptsByService promptsByService){
            // Used by main. A null argument gives an empty JBAByService element in toXML.
            _jbaPromptsByService = promptsByService;
        }

        public JBAByService(Element root) {
            // Walk through each of the fields of the document and parse out their values
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node childNode = children.item(i);
                if (childNode instanceof Element){
                    // If the child node was an Element, then it represents a field of the object.
                    Element childElement = (Element)childNode;
                    String fieldName = XeroxXMLUtils.removeNameSpace(childElement.getTagName());

                    // Only the JBAPromptsByService child is read. If it repeats, the last one
                    // replaces the others.
                    if ("JBAPromptsByService".equalsIgnoreCase(fieldName)){
                        _jbaPromptsByService = new JBAPromptsByService(childElement);
                    }
                }
            }
        }

        //////////////////////////////////////////////////////////////////////////////////
        //                              Instance Methods
        //////////////////////////////////////////////////////////////////////////////////

        public String toXML() {
            StringBuilder sb = new StringBuilder();

            // The wrapper element is written even when it holds nothing.
            XeroxXMLUtils.appendStart(sb, "JBAByService");

            // Objects
            if (_jbaPromptsByService != null) {
                sb.append(_jbaPromptsByService.toXML());
            }

            XeroxXMLUtils.appendEnd(sb, "JBAByService");
            return sb.toString();
        }

        public JBAPromptsByService getJbaPromptsByService() {
            return _jbaPromptsByService;
        }

        public void setJbaPromptsByService(JBAPromptsByService jbaPromptsByService) {
            _jbaPromptsByService = jbaPromptsByService;
        }

        /**
         * For each by-service entry, copy, scan and fax are set to Prompt or NoPrompt to match
         * their tracks flags, and print is moved off Prompt. Entries named Other are left alone.
         * Returns true if any entry changed; returns false, changing nothing, when there is no
         * JBAPromptsByService.
         */
        public boolean setToRequired(boolean tracksCopy, boolean tracksScan, boolean tracksFax){
            boolean needToSet = false;
            JBAPromptsByService prompts = getJbaPromptsByService();
            if (prompts != null){
                for (JBAPromptByService prompt : prompts.getPromptsByService()){
                    // Because only Prompt counts, ColorPromptingOnly behaves like NoPrompt. With
                    // tracksCopy false it is kept as is; with tracksCopy true it becomes Prompt.
                    boolean isPrompted = (prompt.getPromptOptionValue() == PromptOptionValue.Prompt);
                    // Comparing the constant's name, ignoring case, selects the same entries as
                    // comparing with PromptOptionName.CopyServicePrompt.
                    if ("CopyServicePrompt".equalsIgnoreCase(prompt.getPromptOptionName().name())){
                        // Example from the sample: copy is Prompt, so isPrompted is true. With
                        // tracksCopy false the two differ, so copy becomes NoPrompt and the change
                        // flag is raised.
                        if (tracksCopy != isPrompted){
                            needToSet = true;
                            PromptOptionValue value;
                            if (tracksCopy){
                                value = PromptOptionValue.Prompt;
                            } else {
                                value = PromptOptionValue.NoPrompt;
                            }
                            prompt.setPromptOptionValue(value);
                            logger.debug("Changing copy service prompt to: {}", tracksCopy);
                        }
                    }
                    else if ("ScanServicePrompt".equalsIgnoreCase(prompt.getPromptOptionName().name())) {
                        // Same rule for scan, driven by tracksScan. Only entries that are present
                        // are adjusted, so a missing ScanServicePrompt entry is not added.
                        if (tracksScan != isPrompted){
                            needToSet = true;
                            PromptOptionValue value;
                            if (tracksScan){
                                value = PromptOptionValue.Prompt;
                            } else {
                                value = PromptOptionValue.NoPrompt;
                            }
                            prompt.setPromptOptionValue(value);
                            logger.debug("Changing scan service prompt to: {}", tracksScan);
                        }
                    }
                    else if ("FaxServicePrompt".equalsIgnoreCase(prompt.getPromptOptionName().name())) {
                        // Same rule for fax, driven by tracksFax.
                        if (tracksFax != isPrompted){
                            needToSet = true;
                            PromptOptionValue value;
                            if (tracksFax){
                                value = PromptOptionValue.Prompt;
                            } else {
                                value = PromptOptionValue.NoPrompt;
                            }
                            prompt.setPromptOptionValue(value);
                            logger.debug("Changing fax service prompt to: {}", tracksFax);
                        }
                    }
                    else if ("PrintServicePrompt".equalsIgnoreCase(prompt.getPromptOptionName().name())) {
                        // Print has no tracks flag: a Prompt value is changed to NoPrompt, while
                        // NoPrompt, ColorPromptingOnly and Other are left unchanged.
                        if (isPrompted){
                            needToSet = true;
                            PromptOptionValue value;
                            value = PromptOptionValue.NoPrompt;
                            prompt.setPromptOptionValue(value);
                            logger.debug("Changing print service prompt to: NoPrompt");
                        }
                    }
                }
            }
            return needToSet;
        }

        //////////////////////////////////////////////////////////////////////////
        //                          Instance Members
        //////////////////////////////////////////////////////////////////////////

        private JBAPromptsByService _jbaPromptsByService;
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      JBAPromptsByService
    ///////////////////////////////////////////////////////////////////////////

    public static class JBAPromptsByService {

        //////////////////////////////////////////////////////////////////////////
        //                          Constructors
        //////////////////////////////////////////////////////////////////////////

        public JBAPromptsByService(List<JBAPromptByService> promptsByService) {
            // Stores the list as given. toXML and JBAByService.setToRequired iterate over it, so
            // it must be non-null.
            _promptsByService = promptsByService;
        }

        public JBAPromptsByService(Element root) {
            // Walk through each of the fields of the document and parse out their values
            _promptsByService = new ArrayList<JBAPromptByService>();

            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node childNode = children.item(i);
                if (childNode instanceof Element) {
                    // If the child node was an Element, then it represents a field of the object.
                    Element childElement = (Element) childNode;
                    String fieldName = XeroxXMLUtils.removeNameSpace(childElement.getTagName());

                    // Each JBAPromptByService child becomes one entry, in document order; other
                    // children are skipped.
                    if ("JBAPromptByService".equalsIgnoreCase(fieldName)) {
                        JBAPromptByService promptByService = new JBAPromptByService(childElement);
                        _promptsByService.add(promptByService);
                    }
                }
            }
        }

        //////////////////////////////////////////////////////////////////////////////////
        //                              Instance Methods
        //////////////////////////////////////////////////////////////////////////////////

        public String toXML() {
            StringBuilder sb = new StringBuilder();

            XeroxXMLUtils.appendStart(sb, "JBAPromptsByService");

            // Objects
            for (JBAPromptByService promptByService : _promptsByService){
                sb.append(promptByService.toXML());
            }

            XeroxXMLUtils.appendEnd(sb, "JBAPromptsByService");
            return sb.toString();

        }

        /**
         * Live list. JBAByService.setToRequired edits its entries in place.
         */
        public List<JBAPromptByService> getPromptsByService() {
            return _promptsByService;
        }

        public void setPromptsByService(List<JBAPromptByService> promptsByService) {
            _promptsByService = promptsByService;
        }

        //////////////////////////////////////////////////////////////////////////
        //                          Instance Members
        //////////////////////////////////////////////////////////////////////////

        private List<JBAPromptByService> _promptsByService;
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      JBAPromptByService
    ///////////////////////////////////////////////////////////////////////////

    public static class JBAPromptByService {

        //////////////////////////////////////////////////////////////////////////
        //                          Constructors
        //////////////////////////////////////////////////////////////////////////

        public JBAPromptByService(PromptOptionName promptOptionName, PromptOptionValue promptOptionValue) {
            // Either argument may be null, but toXML then throws on toString. The Element
            // constructor instead falls back to Other.
            _promptOptionName = promptOptionName;
            _promptOptionValue = promptOptionValue;
        }

        public JBAPromptByService(Element root) {
            // Walk through each of the fields of the document and parse out their values
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node childNode = children.item(i);
                if (childNode instanceof Element) {
                    // If the child node was an Element, then it represents a field of the object.
                    Element childElement = (Element) childNode;
                    String fieldName = XeroxXMLUtils.removeNameSpace(childElement.getTagName());
                    String valueStr = childElement.getTextContent();

                    if ("PromptOptionName".equalsIgnoreCase(fieldName)) {
                        try {
                            // Example: 'CopyServicePrompt' maps to that constant.
                            // 'copyServicePrompt', an unknown service name or an empty element
                            // makes valueOf throw IllegalArgumentException, and the entry is
                            // recorded as Other rather than failing the parse.
                            _promptOptionName = PromptOptionName.valueOf(valueStr);
                        } catch (IllegalArgumentException iae) {
                            _promptOptionName = PromptOptionName.Other;
                        }
                    } else if ("PromptOptionValue".equalsIgnoreCase(fieldName)) {
                        try {
                            // Same fallback for the value: 'Prompt' maps to Prompt, and
                            // unrecognised text becomes Other.
                            _promptOptionValue = PromptOptionValue.valueOf(valueStr);
                        } catch (IllegalArgumentException iae) {
                            _promptOptionValue = PromptOptionValue.Other;
                        }
                    }
                }
            }
        }


        //////////////////////////////////////////////////////////////////////////////////
        //                              Instance Methods
        //////////////////////////////////////////////////////////////////////////////////

        public String toXML() {
            // Both enums are written with toString, which gives the constant name, so an entry
            // read as Other is written back as 'Other' rather than its original text.
            StringBuilder sb = new StringBuilder();

            XeroxXMLUtils.appendStart(sb, "JBAPromptByService");

            // Enums
            XeroxXMLUtils.appendElementString(sb, "PromptOptionName", _promptOptionName.toString());
            XeroxXMLUtils.appendElementString(sb, "PromptOptionValue", _promptOptionValue.toString());

            XeroxXMLUtils.appendEnd(sb, "JBAPromptByService");
            return sb.toString();
        }

        public PromptOptionName getPromptOptionName() {
            return _promptOptionName;
        }

        public void setPromptOptionName(PromptOptionName promptOptionName) {
            _promptOptionName = promptOptionName;
        }

        public PromptOptionValue getPromptOptionValue() {
            return _promptOptionValue;
        }

        public void setPromptOptionValue(PromptOptionValue promptOptionValue) {
            _promptOptionValue = promptOptionValue;
        }

        //////////////////////////////////////////////////////////////////////////
        //                          Instance Members
        //////////////////////////////////////////////////////////////////////////

        private PromptOptionName _promptOptionName = PromptOptionName.Other;
        /**
         * These defaults apply when an entry lacks a PromptOptionName or PromptOptionValue child.
         * An entry without a name therefore stays Other and is ignored by
         * JBAByService.setToRequired.
         */
        private PromptOptionValue _promptOptionValue = PromptOptionValue.Other;
    }

    /**
     * Shared by the nested classes for every true/false field. Exactly 'true', ignoring case,
     * gives true; anything else, including empty text, '1', or text with surrounding spaces, gives
     * false.
     */
    private static boolean parseBoolean(String valueStr) {
        return "true".equalsIgnoreCase(valueStr);
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      JobLimitsSettingsConfig
    ///////////////////////////////////////////////////////////////////////////

    public static class JobLimitsSettingsConfig {

        //////////////////////////////////////////////////////////////////////////
        //                          Constructors
        //////////////////////////////////////////////////////////////////////////

        private JobLimitsSettingsConfig(JobLimitsMethod jobLimitsMethodSelected, AuthorizationType authType, AdditionalAuthorizationTypes additionalAuthTypes,
                                        String serverURL, Integer timeout, PrintErrorHandling printErrorHandling) {
            // Used by main. Stores values as given; additionalAuthTypes may be null.
            _jobLimitsMethodSelected = jobLimitsMethodSelected;
            _authType = authType;
            _additionalAuthTypes = additionalAuthTypes;
            _serverURL = serverURL;
            _timeout = timeout;
            _printErrorHandling = printErrorHandling;
        }
        public JobLimitsSettingsConfig(Element root) throws XeroxParseException {
            // Walk through each of the fields of the document and parse out their values
            NodeList children = root.getChildNodes();
            // Enum fields fall back to Other on unknown text, and the nested authorization blocks
            // are parsed by their own constructors. Only a bad Timeout aborts this parse.
            for (int i = 0; i < children.getLength(); i++) {
                Node childNode = children.item(i);
                if (childNode instanceof Element) {
                    // If the child node was an Element, then it represents a field of the object.
                    Element childElement = (Element) childNode;
                    String fieldName = XeroxXMLUtils.removeNameSpace(childElement.getTagName());
                    String valueStr = childElement.getTextContent();

                    if ("JobLimitsMethodSelected".equalsIgnoreCase(fieldName)) {
                        try {
                            // Example: 'JobBasedAccounting' maps to that constant and 'None' to
                            // None; anything else becomes Other, which setToRequired then
                            // replaces.
                            _jobLimitsMethodSelected = JobLimitsMethod.valueOf(valueStr);
                        } catch (IllegalArgumentException iae) {
                            _jobLimitsMethodSelected = JobLimitsMethod.Other;
                        }
                    } else if ("AuthorizationType".equalsIgnoreCase(fieldName)) {
                        // Takes the whole element, so AuthorizationType reads its CopyJob and
                        // PrintJob children itself.
                        _authType = new AuthorizationType(childElement);
                    } else if ("AdditionalAuthorizationTypes".equalsIgnoreCase(fieldName)) {
                        _additionalAuthTypes = new AdditionalAuthorizationTypes(childElement);
                    } else if ("ServerURL".equalsIgnoreCase(fieldName)) {
                        // Stored verbatim, so the comparison in setToRequired is exact, including
                        // any whitespace around the URL.
                        _serverURL = valueStr;
                    } else if ("Timeout".equalsIgnoreCase(fieldName)) {
                        try {
                            // Example: '30' gives 30, while '30s' aborts with a parse exception
                            // that names the text.
                            _timeout = Integer.valueOf(valueStr);
                        }
                        catch (NumberFormatException e){
                            throw new XeroxParseException("Cannot parse Job Limits timeout: " + valueStr);
                        }
                    } else if ("PrintErrorHandling".equalsIgnoreCase(fieldName)) {
                        try {
                            // Unknown print error handling text becomes Other rather than failing
                            // the parse.
                            _printErrorHandling = PrintErrorHandling.valueOf(valueStr);
                        } catch (IllegalArgumentException iae) {
                            _printErrorHandling = PrintErrorHandling.Other;
                        }
                    }
                }
            }
        }

        //////////////////////////////////////////////////////////////////////////////////
        //                              Instance Methods
        //////////////////////////////////////////////////////////////////////////////////

        public String toXML() {
            // Requires _jobLimitsMethodSelected, _authType, _timeout and _printErrorHandling to be
            // non-null. Each is dereferenced without a check, so a section missing any of those
            // elements throws NullPointerException here.
            StringBuilder sb = new StringBuilder();

            XeroxXMLUtils.appendStart(sb, "JobLimitsSettings");

            // Enums
            XeroxXMLUtils.appendElementString(sb, "JobLimitsMethodSelected", _jobLimitsMethodSelected.toString());

            // Objects
            sb.append(_authType.toXML());
            // Left out of the output when absent, as in the sample, rather than written as an
            // empty element.
            if (_additionalAuthTypes != null) {
                // _additionalAuthTypes is optional.
                sb.append(_additionalAuthTypes.toXML());
            }

            // Strings
            XeroxXMLUtils.appendElementString(sb, "ServerURL", _serverURL);

            // Integers
            XeroxXMLUtils.appendElementString(sb, "Timeout", _timeout.toString());

            // Enums
            XeroxXMLUtils.appendElementString(sb, "PrintErrorHandling", _printErrorHandling.toString());

            XeroxXMLUtils.appendEnd(sb, "JobLimitsSettings");
            return sb.toString();
        }

        /**
         *
         * @param enablePreauthConfig   if true, configures preauth for copying, scanning and faxing. Otherwise leave items alone.
         * @param tracksCopy
         * @param tracksScan
         * @param tracksFax
         * @param requiredJobLimitsServerURL
         * @return  true if something changed
         */
        public boolean setToRequired(boolean enablePreauthConfig, boolean tracksCopy, boolean tracksScan, boolean tracksFax, String requiredJobLimitsServerURL){
            // Each step writes only when the value differs, and then raises the flag, so the
            // return value tells whether anything changed. The method and the server URL are
            // enforced on every call; the pre-authorization flags only when enablePreauthConfig is
            // true.
            boolean needToSet = false;

            // Set JobLimitsMethodSelected to JBA if it isn't already
            if (getJobLimitsMethodSelected() != JobLimitsMethod.JobBasedAccounting){
                // Any other value, None or Other, is replaced with JobBasedAccounting.
                logger.debug("Enabling JBA for Job Limits");
                needToSet = true;
                setJobLimitsMethodSelected(JobLimitsMethod.JobBasedAccounting);
            }

            // When false, copy, print, scan and fax pre-authorization keep their parsed values,
            // and the three tracks flags are ignored.
            if (enablePreauthConfig) {

                logger.debug("Configuring the Pre-authorization parameters");

                // Requires an AuthorizationType section: it is used below without a null check.
                AuthorizationType authType = getAuthType();
                // Example: the sample has CopyJob PreAuth. With tracksCopy false the flag is
                // cleared, and toXML then writes CopyJob as None.
                if (tracksCopy != authType.isCopyPreAuth()){
                    needToSet = true;
                    logger.debug("PreAuth for copying: {}", tracksCopy);
                    authType.setCopyPreAuth(tracksCopy);
                }

                // Print preauth is always disabled
                if (authType.isPrintPreAuth()){
                    // Print pre-authorization is cleared whenever it is set, independent of any
                    // tracks flag.
                    needToSet = true;
                    logger.debug("Disabling PreAuth for printing");
                    authType.setPrintPreAuth(false);
                }

                AdditionalAuthorizationTypes addAuthTypes = getAdditionalAuthTypes();
                // Without additional types there is nowhere to set scan pre-authorization. This
                // case is only logged at debug and does not raise the change flag; a fax request
                // in the same situation is not logged.
                if (tracksScan && (addAuthTypes == null || addAuthTypes.getAuthTypes() == null)){
                    logger.debug("Cannot support zero stop for Scanning. Is a newer version of firmware available to support Job Limits for Scanning?");
                }
                if (addAuthTypes != null && addAuthTypes.getAuthTypes() != null) {
                    for (AdditionalAuthType addAuthType : addAuthTypes.getAuthTypes()) {
                        // Both ScanJob and EMailJob follow tracksScan, and FaxJob follows
                        // tracksFax. CopyJob, PrintJob and OtherJob entries in this list are not
                        // touched.
                        if (addAuthType.getJobType() == RawJobType.ScanJob || addAuthType.getJobType() == RawJobType.EMailJob) {
                            if (tracksScan != addAuthType.isPreAuth()) {
                                needToSet = true;
                                logger.debug("PreAuth for Scanning: {}", tracksScan);
                                addAuthType.setPreAuth(tracksScan);
                            }
                        } else if (addAuthType.getJobType() == RawJobType.FaxJob) {
                            // Example: a FaxJob entry read as None, with tracksFax true, is
                            // switched to PreAuth and the flag is raised.
                            if (tracksFax != addAuthType.isPreAuth()) {
                                needToSet = true;
                                logger.debug("PreAuth for Faxing: {}", tracksFax);
                                addAuthType.setPreAuth(tracksFax);
                            }
                        }
                    }
                }
            }

            String deviceJobLimitsServerURL = getServerURL();
            // Enforced whether or not enablePreauthConfig is set. StringUtils.equals treats two
            // nulls as equal, so a null current URL with a null required URL is no change, while
            // null versus any text is a change.
            if (! StringUtils.equals(deviceJobLimitsServerURL, requiredJobLimitsServerURL)){
                needToSet = true;
                logger.debug("Changing the job limits server from {} to {}", deviceJobLimitsServerURL, requiredJobLimitsServerURL);
                setServerURL(requiredJobLimitsServerURL);
            }

            // True if the method, any pre-authorization flag or the server URL was changed.
            return needToSet;
        }

        public JobLimitsMethod getJobLimitsMethodSelected() {
            return _jobLimitsMethodSelected;
        }

        public void setJobLimitsMethodSelected(JobLimitsMethod jobLimitsMethodSelected) {
            _jobLimitsMethodSelected = jobLimitsMethodSelected;
        }

        public AuthorizationType getAuthType() {
            return _authType;
        }

        public void setAuthType(AuthorizationType authType) {
            _authType = authType;
        }

        public AdditionalAuthorizationTypes getAdditionalAuthTypes() {
            return _additionalAuthTypes;
        }

        public void setAdditionalAuthTypes(AdditionalAuthorizationTypes additionalAuthTypes) {
            _additionalAuthTypes = additionalAuthTypes;
        }

        public String getServerURL() {
            return _serverURL;
        }

        public void setServerURL(String serverURL) {
            _serverURL = serverURL;
        }

        /**
         * Unboxes _timeout, so it throws NullPointerException when the section had no Timeout
         * element.
         */
        public int getTimeout() {
            return _timeout;
        }

        public void setTimeout(int timeout) {
            _timeout = timeout;
        }

        public PrintErrorHandling getPrintErrorHandling() {
            return _printErrorHandling;
        }

        public void setPrintErrorHandling(PrintErrorHandling printErrorHandling) {
            _printErrorHandling = printErrorHandling;
        }

        //////////////////////////////////////////////////////////////////////////
        //                          Instance Members
        //////////////////////////////////////////////////////////////////////////

        private JobLimitsMethod _jobLimitsMethodSelected;
        private AuthorizationType _authType;
        private AdditionalAuthorizationTypes _additionalAuthTypes;
        private String _serverURL;
        /**
         * Boxed so a missing Timeout element stays null; getTimeout and toXML both need it set.
         */
        private Integer _timeout;
        private PrintErrorHandling _printErrorHandling;
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      AuthorizationType
    ///////////////////////////////////////////////////////////////////////////

    public static class AuthorizationType {

        //////////////////////////////////////////////////////////////////////////
        //                          Constructors
        //////////////////////////////////////////////////////////////////////////

        private AuthorizationType(boolean isCopyPreAuth, boolean isPrintPreAuth) {
            // Used by main to build the copy and print flags directly.
            _isCopyPreAuth = isCopyPreAuth;
            _isPrintPreAuth = isPrintPreAuth;
        }

        public AuthorizationType(Element root) {
            // Walk through each of the fields of the document and parse out their values
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node childNode = children.item(i);
                if (childNode instanceof Element) {
                    // If the child node was an Element, then it represents a field of the object.
                    Element childElement = (Element) childNode;
                    String fieldName = XeroxXMLUtils.removeNameSpace(childElement.getTagName());
                    String valueStr = childElement.getTextContent();

                    // Only CopyJob and PrintJob are read, and each flag is true only when its text
                    // is 'PreAuth', ignoring case.
                    if ("CopyJob".equalsIgnoreCase(fieldName)) {
                        // Example: 'PreAuth' or 'preauth' sets the flag, while 'None', an empty
                        // element or any other value leaves it false.
                        _isCopyPreAuth = "PreAuth".equalsIgnoreCase(valueStr);
                    } else if ("PrintJob".equalsIgnoreCase(fieldName)) {
                        _isPrintPreAuth = "PreAuth".equalsIgnoreCase(valueStr);
                    }
                }
            }
        }

        //////////////////////////////////////////////////////////////////////////////////
        //                              Instance Methods
        //////////////////////////////////////////////////////////////////////////////////

        public String toXML() {
            StringBuilder sb = new StringBuilder();

            XeroxXMLUtils.appendStart(sb, "AuthorizationType");

            // Writes only 'PreAuth' or 'None', so any other value read from the input is written
            // back as 'None'.
            XeroxXMLUtils.appendElementString(sb, "CopyJob", _isCopyPreAuth ? "PreAuth" : "None" );
            XeroxXMLUtils.appendElementString(sb, "PrintJob", _isPrintPreAuth ? "PreAuth" : "None");

            XeroxXMLUtils.appendEnd(sb, "AuthorizationType");
            return sb.toString();
        }

        public boolean isCopyPreAuth() {
            return _isCopyPreAuth;
        }

        public void setCopyPreAuth(boolean copyPreAuth) {
            _isCopyPreAuth = copyPreAuth;
        }

        public boolean isPrintPreAuth() {
            return _isPrintPreAuth;
        }

        public void setPrintPreAuth(boolean printPreAuth) {
            _isPrintPreAuth = printPreAuth;
        }

        //////////////////////////////////////////////////////////////////////////
        //                          Instance Members
        //////////////////////////////////////////////////////////////////////////

        private boolean _isCopyPreAuth;
        private boolean _isPrintPreAuth;
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      AdditionalAuthorizationTypes
    ///////////////////////////////////////////////////////////////////////////

    public static class AdditionalAuthorizationTypes {

        //////////////////////////////////////////////////////////////////////////
        //                          Constructors
        //////////////////////////////////////////////////////////////////////////

        public AdditionalAuthorizationTypes(Element root) {
            // Walk through each of the fields of the document and parse out their values
            NodeList children = root.getChildNodes();
            // Each AdditionalAuthorizationType child becomes one list entry, in document order.
            // The list comes from the field initializer, which runs before this constructor body.
            for (int i = 0; i < children.getLength(); i++) {
                Node childNode = children.item(i);
                if (childNode instanceof Element) {
                    // If the child node was an Element, then it represents a field of the object.
                    Element childElement = (Element) childNode;
                    String fieldName = XeroxXMLUtils.removeNameSpace(childElement.getTagName());

                    if ("AdditionalAuthorizationType".equalsIgnoreCase(fieldName)) {
                        AdditionalAuthType authType =  new AdditionalAuthType(childElement);
                        _authTypes.add(authType);
                    }
                }
            }
        }

        //////////////////////////////////////////////////////////////////////////////////
        //                              Instance Methods
        //////////////////////////////////////////////////////////////////////////////////

        public String toXML() {
            StringBuilder sb = new StringBuilder();

            XeroxXMLUtils.appendStart(sb, "AdditionalAuthorizationTypes");

            // Objects
            for (AdditionalAuthType authType : _authTypes){
                sb.append(authType.toXML());
            }

            XeroxXMLUtils.appendEnd(sb, "AdditionalAuthorizationTypes");
            return sb.toString();

        }

        /**
         * Returns the live list that JobLimitsSettingsConfig.setToRequired walks and edits. The
         * setter can replace it with null, a case setToRequired checks for.
         */
        public List<AdditionalAuthType> getAuthTypes() {
            return _authTypes;
        }

        public void setAuthTypes(List<AdditionalAuthType> authTypes) {
            _authTypes = authTypes;
        }

        //////////////////////////////////////////////////////////////////////////
        //                          Instance Members
        //////////////////////////////////////////////////////////////////////////

        private List<AdditionalAuthType> _authTypes = new ArrayList<AdditionalAuthType>();
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      AdditionalAuthType
    ///////////////////////////////////////////////////////////////////////////

    public static class AdditionalAuthType {
        public AdditionalAuthType(Element root) {
            // Walk through each of the fields of the document and parse out their values
            NodeList children = root.getChildNodes();
            // Reads one job type and its pre-authorization value. Missing children leave _jobType
            // null and _isPreAuth false.
            for (int i = 0; i < children.getLength(); i++) {
                Node childNode = children.item(i);
                if (childNode instanceof Element) {
                    // If the child node was an Element, then it represents a field of the object.
                    Element childElement = (Element) childNode;
                    String fieldName = XeroxXMLUtils.removeNameSpace(childElement.getTagName());
                    String valueStr = childElement.getTextContent();

                    if ("AuthorizationName".equalsIgnoreCase(fieldName)) {
                        try {
                            // Unknown job names become OtherJob, so toXML writes 'OtherJob'
                            // instead of the original text. An entry with no AuthorizationName
                            // keeps a null job type, and toXML throws NullPointerException on it.
                            _jobType = RawJobType.valueOf(valueStr);
                        } catch (IllegalArgumentException iae) {
                            _jobType = RawJobType.OtherJob;
                        }
                    }
                    else if ("AuthorizationValue".equalsIgnoreCase(fieldName)) {
                        // Same rule as AuthorizationType: only 'PreAuth', in any case, counts as
                        // pre-authorized.
                        _isPreAuth = "PreAuth".equalsIgnoreCase(valueStr);
                    }
                }
            }
        }

        //////////////////////////////////////////////////////////////////////////////////
        //                              Instance Methods
        //////////////////////////////////////////////////////////////////////////////////

        public String toXML() {
            StringBuilder sb = new StringBuilder();

            XeroxXMLUtils.appendStart(sb, "AdditionalAuthorizationType");

            // Enums
            XeroxXMLUtils.appendElementString(sb, "AuthorizationName", _jobType.toString());
            // Like AuthorizationType, only 'PreAuth' or 'None' is written back.
            XeroxXMLUtils.appendElementString(sb, "AuthorizationValue", _isPreAuth ? "PreAuth" : "None");

            XeroxXMLUtils.appendEnd(sb, "AdditionalAuthorizationType");
            return sb.toString();
        }

        /**
         * Compared by identity in JobLimitsSettingsConfig.setToRequired. A null job type matches
         * no branch there, so that entry is left unchanged.
         */
        public RawJobType getJobType() {
            return _jobType;
        }

        public void setJobType(RawJobType jobType) {
            _jobType = jobType;
        }

        public boolean isPreAuth() {
            return _isPreAuth;
        }

        public void setPreAuth(boolean preAuth) {
            _isPreAuth = preAuth;
        }

        //////////////////////////////////////////////////////////////////////////
        //                          Instance Members
        //////////////////////////////////////////////////////////////////////////

        private RawJobType _jobType;
        private boolean _isPreAuth;
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      RawJobType
    ///////////////////////////////////////////////////////////////////////////

    public enum RawJobType {
        /**
         * Constant names must equal the AuthorizationName text exactly.
         * JobLimitsSettingsConfig.setToRequired acts only on ScanJob, EMailJob and FaxJob.
         */
        CopyJob,
        PrintJob,
        ScanJob,
        EMailJob,
        FaxJob,
        OtherJob                    // Some value other than the one in the schema
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      PrintErrorHandling
    ///////////////////////////////////////////////////////////////////////////

    public enum PrintErrorHandling {
        /**
         * Parsed with valueOf; unknown PrintErrorHandling text becomes Other. No setToRequired
         * method changes this field.
         */
        None,
        Print,
        Screen,
        Other
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      JobLimitsMethod
    ///////////////////////////////////////////////////////////////////////////

    public enum JobLimitsMethod {
        /**
         * JobLimitsSettingsConfig.setToRequired replaces None or Other with JobBasedAccounting.
         */
        None,
        JobBasedAccounting,
        Other
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      USBAccessConfig
    ///////////////////////////////////////////////////////////////////////////

    public static class USBAccessConfig {

        //////////////////////////////////////////////////////////////////////////////////
        //                              Constructors
        //////////////////////////////////////////////////////////////////////////////////

        public USBAccessConfig(boolean printFromUSB, boolean scanToUSB){
            // There are no setters for the two flags, so this constructor and the Element
            // constructor are the only ways to set them.
            _printFromUSB = printFromUSB;
            _scanToUSB = scanToUSB;
        }

        public USBAccessConfig(Element root){
            // Walk through each of the fields of the document and parse out their values
            NodeList children = root.getChildNodes();
            // Both flags default to false when their element is absent, and otherwise go through
            // parseBoolean.
            for (int i = 0; i < children.getLength(); i++) {
                Node childNode = children.item(i);
                if (childNode instanceof Element){
                    Element childElement = (Element)childNode;

                    String fieldName = XeroxXMLUtils.removeNameSpace(childElement.getTagName());
                    String valueStr = childElement.getTextContent();

                    if ("PrintFromUSB".equalsIgnoreCase(fieldName)) {
                        _printFromUSB = parseBoolean(valueStr);
                    }
                    else if ("ScanToUSB".equalsIgnoreCase(fieldName)) {
                        _scanToUSB = parseBoolean(valueStr);
                    }
                }
            }
        }

        //////////////////////////////////////////////////////////////////////////////////
        //                              Instance Methods
        //////////////////////////////////////////////////////////////////////////////////

        public boolean printFromUSB() {
            // Accessors named after the flags themselves rather than with is or get prefixes.
            return _printFromUSB;
        }

        public boolean scanToUSB() {
            return _scanToUSB;
        }

        public String toXML() {

            StringBuilder sb = new StringBuilder();

            XeroxXMLUtils.appendStart(sb, "USBAccess");

            // Both flags are always written, even when they were missing from the input.
            XeroxXMLUtils.appendElementString(sb, "PrintFromUSB", Boolean.toString(_printFromUSB));
            XeroxXMLUtils.appendElementString(sb, "ScanToUSB", Boolean.toString(_scanToUSB));

            XeroxXMLUtils.appendEnd(sb, "USBAccess");
            return sb.toString();
        }

        //////////////////////////////////////////////////////////////////////////////////
        //                              Instance Members
        //////////////////////////////////////////////////////////////////////////////////

        private boolean _printFromUSB;
        private boolean _scanToUSB;
    }

    /**
     * Package-private manual check in two parts: parse a sample payload and print it back through
     * toString, then build a payload from values and print that.
     */
    static void main(String[] argv){
        System.out.println("Testing the Accounting Method Configuration Payload parsing");

        // The sample exercises most parsers: prefixed tags, whitespace text between elements, four
        // by-service entries, two prompt details, and XSA and FDI blocks that
        // AccountingMethodsConfig skips. It has no AdditionalAuthorizationTypes, so that optional
        // element is also absent from the re-serialized output.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?> " +
                        "<xrx:AccountingMethodConfigurationPayload xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xop=\"http://www.w3.org/2004/08/xop/include\" xmlns:c14n=\"http://www.w3.org/2001/10/xml-exc-c14n#\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:xrx=\"http://www.xerox.com/webservices/office/accessconfig/1\" >" +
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

        try {
            // A parse failure is printed, and the second part still runs.
            AccountingMethodConfigPayload payload = new AccountingMethodConfigPayload(xml);
            System.out.println("Parsed the accounting method config payload");
            System.out.print(payload.toString());
        }
        catch (XeroxParseException exception){
            System.out.println("Got an exception when parsing the test xml: " + exception);
        }

        System.out.println();
        System.out.println("-------------------------");
        System.out.println("Test setting data and then look at the XML");
        System.out.println("-------------------------");

        // Null sections exercise the optional paths: schema version, read-only info, additional
        // authorization types and USB access are all left out of the output.
        SchemaVersion schemaVersion = null;

        boolean accountingMethodEnabled = true;
        boolean validation = false;
        // Empty prompt list: the JBA element is written with no JBAPromptDetails, since nothing
        // here calls setPromptsToRequired.
        List<JBAPromptDetailsConfig> promptDetails = new ArrayList<JBAPromptDetailsConfig>();
        AccountingMethodInfoReadOnlyConfig acctMethodRO = null;
        {
            List<JBAPromptByService> listPromptsByService = new ArrayList<JBAPromptByService>();
            listPromptsByService.add(new JBAPromptByService(PromptOptionName.CopyServicePrompt, PromptOptionValue.Prompt));
            listPromptsByService.add(new JBAPromptByService(PromptOptionName.ScanServicePrompt, PromptOptionValue.Prompt));
            JBAPromptsByService jbaPromptsByService = new JBAPromptsByService(listPromptsByService);
            JBAByService byService = new JBAByService(jbaPromptsByService);
            // Uses the private value constructors, which main can reach because it belongs to the
            // same outer class.
            JBAAccountingMethodConfig jba = new JBAAccountingMethodConfig(accountingMethodEnabled, validation, promptDetails, byService, acctMethodRO);
            AccountingMethodsConfig acctMethods = new AccountingMethodsConfig(jba);

            JobLimitsMethod jobLimitsMethodSelected = JobLimitsMethod.JobBasedAccounting;
            boolean isCopyPreAuth = true;
            boolean isPrintPreAuth = false;
            AuthorizationType authType = new AuthorizationType(isCopyPreAuth, isPrintPreAuth);
            // Null here makes JobLimitsSettingsConfig.toXML skip the optional
            // AdditionalAuthorizationTypes element.
            AdditionalAuthorizationTypes additionalAuthTypes = null;
            String serverURL = "http://10.100.65.9:9191/device/xerox/eip2/job-limits/soap/?deviceId=47048";
            Integer timeout = 30;
            PrintErrorHandling printErrorHandling = PrintErrorHandling.Print;
            JobLimitsSettingsConfig jobLimits = new JobLimitsSettingsConfig(jobLimitsMethodSelected, authType, additionalAuthTypes, serverURL, timeout, printErrorHandling);

            USBAccessConfig usbAccess = null;

            // With schemaVersion and usbAccess null, the printed payload holds only the
            // AccountingMethods and JobLimitsSettings sections inside the root element.
            AccountingMethodConfigPayload payload = new AccountingMethodConfigPayload(schemaVersion, acctMethods, jobLimits, usbAccess);
            System.out.println(payload.toString());
        }
    }

}
