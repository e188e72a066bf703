/*
 * Builds a scan job description from a JobDefinition, a ScanAction, the user and config values,
 * and renders it as XML through JAXB or as JSON through Jackson. The constructor captures the
 * user, date, capture definition and field set once. Most other getters read def and scanAction at
 * serialization time, so both must be set before either generate method runs. Field values come
 * from the capture template if there is one, and otherwise from the scan action's fields, with job
 * values taking precedence. Config entries are then added under a "dest." prefix. Fields sit in a
 * set ordered by ScanFieldComparatorsFactory, and a value that parses as a JSON string array
 * becomes numbered columns.
 */
package biz.brarorex.pcng.domain.scan;

import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.domain.ScanActionTypeLabelEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.JobDefinition;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanActionUtils;
import biz.brarorex.pcng.util.Formatter;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.ScanActionField;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.scan.template.Capture;
import com.papercut.server.lang.scan.template.Field;

import jakarta.annotation.Nullable;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlMixed;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a job defintion for a scan.<br>
 */
@XmlRootElement(
name = "scan"
)
@XmlType(propOrder = { "accountName", "date", "deviceName", "type", "fields", "files", "jobId", "label",
    "settings", "user" }
)
@JsonPropertyOrder({ "version", "accountName", "date", "deviceName", "type", "fields", "files", "jobId",
    "name", "settings", "user" }
)
public final class ScanJobDefinitionXML {
    private static final Logger logger = LoggerFactory.getLogger(ScanJobDefinitionXML.class);

    // Written as the version attribute in XML and the "version" property in JSON.
    private static final String VERSION = "1.0";
    // Put in front of each configFields key to form its field id, so the key "path" becomes
    // "dest.path".
    private static final String CONFIG_FIELD_ID_PREFIX = "dest.";
    // Shared by every ScanFieldValue to test whether a value is a JSON array of strings.
    private static final Gson gson = new Gson();

    // Created once when the class loads. If JAXB fails, it stays null and every generateXml call
    // throws IllegalStateException.
    private static JAXBContext context;

    static {
        try {
            context = JAXBContext.newInstance(ScanJobDefinitionXML.class);
        } catch (JAXBException e) {
            logger.error("Unable to create JAXBContext", e);
        }
    }

    private JobDefinition def;
    private ScanAction scanAction;
    // JSON writes this list directly as "files", while XML reaches it through getFiles, which
    // Jackson ignores.
    @JsonProperty("files")
    private List<String> filenamesInDestination;

    private ScanUser user;
    private String version;
    private String date;

    private ScanFields fields;
    // When null, ScanFields takes its fields from the scan action instead of a template.
    @Nullable
    private Capture capture;

    @JsonIgnore
    public String generateXml() {
        // Fails fast rather than marshalling with a context that could not be built.
        if (context == null) {
            throw new IllegalStateException("context is not initialized, unable to generate a scan job xml.");
        }
        final StringWriter writer = new StringWriter();
        try {
            // A new Marshaller is made on each call and set for indented UTF-8 output. Any
            // JAXBException is logged and rethrown unchecked.
            final Marshaller m = context.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            m.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
            m.marshal(this, writer);
        } catch (JAXBException e) {
            logger.error("Unable to create a marshaller for the JAXBContext of {}", context, e);
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }

    @JsonIgnore
    public String generateJson() {
        // A new ObjectMapper is used per call. getFields and getFiles are ignored, so "fields" is
        // a flat list from getFieldList and "files" comes from filenamesInDestination.
        final ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
        } catch (IOException e) {
            logger.error("Unable to serialise scan job definition as JSON", e);
            throw new IllegalStateException(e);
        }
    }

    // No-argument constructor for the JAXB and Jackson frameworks. Every reference field stays
    // null.
    public ScanJobDefinitionXML() { }

    public ScanJobDefinitionXML(
            final JobDefinition def,
            final ScanAction scanAction,
            final User user,
            final Set<String> userGroups,
            final ConfigManager configManager,
            final List<String> filenamesInDestination,
            final ScanActionManager scanActionManager,
            final Map<String, String> configFields) {
        // Only def is checked here. A null scanActionManager or configFields fails later in this
        // constructor with NullPointerException.
        Preconditions.checkNotNull(def, "Job definition is null");
        this.def = def;
        this.scanAction = scanAction;
        this.user = new ScanUser(user, userGroups, configManager);
        this.version = VERSION;
        this.filenamesInDestination = filenamesInDestination;
        this.date = Formatter.formatISODateAndTime(def.getCreatedDate());
        // Must run before ScanFields is built, because whether capture is null decides where the
        // fields come from.
        this.capture = scanActionManager.getCaptureDefinition(scanAction);
        this.fields = new ScanFields(def.getJobFields(), def.getUserLocale(), scanAction, capture);
        // Config entries join the same ordered set with an empty label, so they sort by id among
        // the ordinary fields. A config id that compares equal to an id already present is not
        // added, because the set dedupes by comparator.
        this.fields.getFields().addAll(
            configFields.entrySet().stream()
                .map(configEntry -> new ScanField(CONFIG_FIELD_ID_PREFIX + configEntry.getKey(), "",
                        configEntry.getValue()))
                .toList());
    }

    @XmlAttribute(name = "version")
    public String getVersion() {
        return version;
    }

    @XmlElement
    public String getJobId() {
        return def.getJobId();
    }

    @XmlElement(name = "name")
    @JsonProperty("name")
    public String getLabel() {
        return def.getScanActionLabel();
    }

    @XmlElement
    public String getType() {
        // Copy actions give the lower-cased FOLDER label and email actions give the lower-cased
        // EMAIL label. Any other type gives an empty string.
        final ScanActionTypeEnum type = scanAction.getType();
        if (ScanActionTypeEnum.isCopyAction(type)) {
            return ScanActionTypeLabelEnum.FOLDER.getName().toLowerCase();
        } else if (ScanActionTypeEnum.isEmailAction(type)) {
            return ScanActionTypeLabelEnum.EMAIL.getName().toLowerCase();
        }
        return "";
    }

    @XmlElement
    public String getDate() {
        return date;
    }

    @XmlElement
    public ScanUser getUser() {
        return user;
    }

    @XmlElement
    public String getDeviceName() {
        return def.getDeviceName();
    }

    @XmlElement
    @JsonIgnore
    public ScanFields getFields() {
        return fields;
    }

    // Exposes the same field set as ScanFields, for JSON only, without the XML wrapper element.
    @XmlTransient
    @JsonProperty("fields")
    public Collection<ScanField> getFieldList() {
        return fields.getFields();
    }

    @XmlElement
    @JsonIgnore
    public ScanFiles getFiles() {
        return new ScanFiles(filenamesInDestination);
    }

    @XmlElement
    public String getAccountName() {
        return def.getAccountName();
    }

    @XmlElement
    public ScanSettings getSettings() {
        // Missing file type, DPI and colour mode become empty strings. The file type then drives
        // both the upper-cased extension and the OCR flag through FileTypeEnum.
        final String fileType = Objects.requireNonNullElse(def.getJobSettings().getFileType(), "");
        final String dpi = Objects.requireNonNullElse(def.getJobSettings().getDPI(), "");
        final String colorMode = Objects.requireNonNullElse(def.getJobSettings().getColorMode(), "");
        final boolean compressionEnabled = scanAction.isPdfCompressionEnabled();
        final int compressionLevel = scanAction.getPdfCompressionLevel();
        final boolean removeBlankPages = scanAction.isRemoveBlankPagesEnabled();

        // Despeckle and deskew come from system config through the ConfigManager held by ScanUser.
        // The other flags come from the scan action and are read again on each call.
        return new ScanSettings(
                FileTypeEnum.getFileExtensionForType(fileType).toUpperCase(), FileTypeEnum.getEnum(fileType).isOcrRequired(),
                scanAction.isPdfAEnabled(), scanAction.isSplitOnBlankEnabled(), scanAction.isSplitByPageEnabled(),
                scanAction.getSplitByPageValue(), user.configManager.getBoolean("system.scan.docproc.despeckle"),
                user.configManager.getBoolean("system.scan.docproc.deskew"), dpi, colorMode, compressionEnabled, compressionLevel, removeBlankPages
        );
    }

    // Replaces the list used by the next XML or JSON generation, since getFiles reads it on each
    // call.
    public void setFilenamesInDestination(final List<String> filenames) {
        this.filenamesInDestination = filenames;
    }

    // Wraps a User for output. configManager has no getter or annotation, so neither serializer
    // writes it. The email is resolved through NotificationUtils on each read. Groups are written
    // as a groups/group wrapper in XML and as a "groups" array from the field in JSON.
    @XmlRootElement(name = "user")
    @JsonPropertyOrder({ "department", "email", "groups", "name", "office" })
    static class ScanUser {
        private User user;
        @JsonProperty("groups")
        private Set<String> userGroups;
        private ConfigManager configManager;


        public ScanUser() {
        }

        public ScanUser(User user, Set<String> userGroups, ConfigManager configManager) {
            this.user = user;
            this.userGroups = userGroups;
            this.configManager = configManager;
        }

        @XmlElement
        public String getName() {
            return user.getUserName();
        }

        @XmlElement
        public String getEmail() {
            return NotificationUtils.getUserEmailAddress(configManager, user);
        }

        @XmlElement
        public String getDepartment() {
            return user.getDepartment();
        }

        @XmlElement
        public String getOffice() {
            return user.getOffice();
        }

        @XmlElement
        @JsonIgnore
        public ScanUserGroups getGroups() {
            return new ScanUserGroups(userGroups);
        }
    }

    @XmlRootElement(name = "groups")
    @XmlAccessorType(XmlAccessType.FIELD)
    static class ScanUserGroups {

        @XmlElement(name = "group")
        private Set<String> groups = new HashSet<>();

        public ScanUserGroups() {
        }

        public ScanUserGroups(Set<String> groups) {
            this.groups = groups;
        }

        public Set<String> getGroups() {
            return groups;
        }
    }

    @XmlRootElement(name = "settings")
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonPropertyOrder({ "fileType", "ocrEnabled", "splitOnBlank", "splitByPage", "splitBySize", "despeckle",
            "deskew", "scanJobDPI", "colorMode", "compressionEnabled", "pdfCompressionLevel", "removeBlankPages" })
    static class ScanSettings {

        @XmlElement(name = "fileType")
        private String fileType;
        @XmlElement(name = "ocrEnabled")
        private boolean ocrEnabled;
        @XmlElement(name = "pdfaEnabled")
        private boolean pdfaEnabled;
        @XmlElement(name = "splitOnBlank")
        private boolean splitOnBlank;
        @XmlElement(name = "splitByPage")
        private boolean splitByPage;
        @XmlElement(name = "splitBySize")
        private String splitBySize;
        @XmlElement(name = "despeckle")
        private boolean despeckle;
        @XmlElement(name = "deskew")
        private boolean deskew;
        @XmlElement(name = "scanJobDPI")
        private String scanJobDPI;
        @XmlElement(name = "colorMode")
        private String colorMode;
        @XmlElement(name = "compressionEnabled")
        private boolean compressionEnabled;
        @XmlElement(name = "pdfCompressionLevel")
        private int pdfCompressionLevel;
        @XmlElement(name = "removeBlankPages")
        private boolean removeBlankPages;

        public ScanSettings() {
        }

        public ScanSettings(String fileType, boolean needOCR, boolean pdfaEnabled, boolean splitOnBlank,
                boolean splitByPage, String splitBySize, boolean despeckle, boolean deskew, String scanJobDPI,
                String colorMode, boolean compressionEnabled, int pdfCompressionLevel, boolean removeBlankPages) {
            this.fileType = fileType;
            this.ocrEnabled = needOCR;
            this.pdfaEnabled = pdfaEnabled;
            this.splitOnBlank = splitOnBlank;
            this.splitByPage = splitByPage;
            this.splitBySize = splitBySize;
            this.despeckle = despeckle;
            this.deskew = deskew;
            this.scanJobDPI = scanJobDPI;
            this.colorMode = colorMode;
            this.compressionEnabled = compressionEnabled;
            this.pdfCompressionLevel = pdfCompressionLevel;
            this.removeBlankPages = removeBlankPages;
        }

        public String getFileType() {
            return fileType;
        }

        public boolean isOcrEnabled() {
            return ocrEnabled;
        }

        public boolean isPdfaEnabled() {
            return pdfaEnabled;
        }

        public boolean isSplitOnBlank() {
            return splitOnBlank;
        }

        public boolean isSplitByPage() {
            return splitByPage;
        }

        public String getSplitBySize() {
            return splitBySize;
        }

        public boolean isDespeckle() {
            return despeckle;
        }

        public boolean isDeskew() {
            return deskew;
        }

        public String getScanJobDPI() {
            return scanJobDPI;
        }

        public String getColorMode() {
            return colorMode;
        }

        public boolean isCompressionEnabled() {
            return compressionEnabled;
        }

        public int getPdfCompressionLevel() {
            return pdfCompressionLevel;
        }

        public boolean isRemoveBlankPages() {
            return removeBlankPages;
        }
    }

    @XmlRootElement(name = "fields")
    @XmlAccessorType(XmlAccessType.FIELD)
    static class ScanFields {

        /**
         * A TreeSet with the id comparator, so iteration follows the action-first, subject-next
         * order and a second field with the same id is dropped.
         */
        @XmlElement(name = "field")
        @JsonIgnore
        private final Set<ScanField> fields = Sets.newTreeSet(ScanFieldComparatorsFactory.scanXMLField());

        public ScanFields() {
        }

        public ScanFields(
                final Set<ScanJobField> scanJobFields,
                final Locale locale,
                final ScanAction scanAction,
                @Nullable final Capture capture) {
            // With a capture, every template field is emitted. Without one, the scan action's
            // fields are used.
            Optional.ofNullable(capture)
                .map(Capture::getAllFields)
                .ifPresentOrElse(
                    fieldDefs -> {
                        // Collectors.toMap throws IllegalStateException if two job fields share an
                        // id and NullPointerException if any job field value is null.
                        final Map<String, String> fieldValues = scanJobFields.stream()
                            .collect(Collectors.toMap(ScanJobField::getId, ScanJobField::getValue));
                        this.fields.addAll(
                            fieldDefs.stream()
                                .map(fieldDef -> mapScanField(fieldDef, fieldValues))
                                .toList());
                    },
                    () -> processScanActionFields(scanJobFields, locale, scanAction)
                );
        }

        private ScanField mapScanField(final Field fieldDef, final Map<String, String> values) {
            final String id = fieldDef.getId();
            // The job value overrides the template default. For example, a template field "a" with
            // default "x" becomes "y" if a job field "a" has the value "y", and stays "x" if there
            // is none.
            return new ScanField(id, fieldDef.getLabel(), values.getOrDefault(id, fieldDef.getValue()));

        }

        private void processScanActionFields(final Set<ScanJobField> scanJobFields, final Locale locale, final ScanAction scanAction) {
            // Job values are matched by a linear search per action field. The first job field with
            // an equal id replaces the action field's own value.
            final Set<ScanActionField> scanActionFields = ScanActionUtils.getScanActionFieldsRaw(scanAction, locale);
            for (final ScanActionField scanActionField : scanActionFields) {

                String value = scanActionField.getValue();

                // Check if field is set as a job field.
                for (final ScanJobField scanJobField : scanJobFields) {
                    if (scanJobField.getId()
                            .equals(scanActionField.getId())) {
                        value = scanJobField.getValue();
                        break;
                    }
                }

                final ScanField scanField = new ScanField(scanActionField.getId(), scanActionField.getLabel(), value);

                fields.add(scanField);
            }
        }

        @JsonIgnore
        public Set<ScanField> getFields() {
            return fields;
        }
    }

    @XmlRootElement(name = "field")
    @XmlAccessorType(XmlAccessType.FIELD)
    @JsonPropertyOrder({ "id", "label", "value" })
    static class ScanField {

        @XmlAttribute(name = "id")
        private String id;
        @XmlElement
        private String label;
        @XmlElement
        @JsonIgnore
        private ScanFieldValue value;

        public ScanField() {
        }

        public ScanField(String id, String label, String value) {
            this.label = label;
            this.value = new ScanFieldValue(value);
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        @JsonIgnore
        public ScanFieldValue getValue() {
            return value;
        }

        @JsonProperty("value")
        @JsonFormat(with = JsonFormat.Feature.WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED)
        public List<Object> getContent() {
            return value.getContent();
        }

    }

    @XmlRootElement(name = "value")
    @XmlAccessorType(XmlAccessType.FIELD)
    static class ScanFieldValue {

        /**
         * Mixed content lets the list hold plain text and column elements, so a single value is
         * written as text inside value and an array as numbered column elements.
         */
        @XmlMixed
        @XmlElementRef(name = "column", type = ScanFieldValueColumn.class)
        private final List<Object> content = new ArrayList<>();

        public ScanFieldValue() {
        }

        public ScanFieldValue(String content) {
            String[] row = null;
            try {
                // Text that is not a JSON array makes Gson throw, which is caught and leaves row
                // null. Null or empty input gives null from Gson.
                row = gson.fromJson(content, String[].class);
            } catch (Exception e) {
                // expected exception when parsing single value as multivalue
            }
            // Null or an empty array such as "[]" keeps the raw string, including null, as a
            // single text entry.
            if (row == null || row.length == 0) {
                this.content.add(content);
            } else {
                // Columns are numbered from 1, so "[\"a\",\"b\"]" gives column 1 "a" and column 2
                // "b".
                int index = 1;
                for (String column : row) {
                    this.content.add(new ScanFieldValueColumn(index++, column));
                }
            }
        }

        public List<Object> getContent() {
            return content;
        }
    }

    @XmlRootElement(name = "column")
    @XmlAccessorType(XmlAccessType.FIELD)
    static class ScanFieldValueColumn {

        @XmlAttribute(name = "index")
        private int index;
        @XmlValue
        @JsonProperty("column")
        private String value;

        public ScanFieldValueColumn() {
        }

        public ScanFieldValueColumn(int index, String value) {
            this.index = index;
            this.value = value;
        }

        public int getIndex() {
            return index;
        }

        public String getValue() {
            return value;
        }
    }

    @XmlRootElement(name = "files")
    @XmlAccessorType(XmlAccessType.FIELD)
    static class ScanFiles {
        @XmlElement(name = "file")
        public List<String> files = new ArrayList<>();

        public ScanFiles() {
        }

        public ScanFiles(List<String> filenamesInDestination) {
            // Copies the names, so later changes to the source list do not reach this wrapper. A
            // null list throws NullPointerException.
            files.addAll(filenamesInDestination);
        }
    }

}
