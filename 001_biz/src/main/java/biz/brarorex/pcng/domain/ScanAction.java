/*
 * A persisted scan destination: a label, a target, an action type, a soft-delete flag and date,
 * links to users and groups, and a free-form string attribute map kept in its own table. Attribute
 * values drive the feature checks (searchable PDF, DOCX, PDF/A, compression, blank-page removal,
 * splitting), which roll up into isOcrSupported and isDocProcRequired. isEnabledFor combines those
 * with the type, the user, configuration, license, cloud activation and server role to decide per
 * user whether the action is offered. Configuration attributes are named
 * "configuration.<word>.value" and are detected, read and cleared through one shared regex.
 * Equality and hashing use the database id alone.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.persistence.hibernate.types.ScanActionUserType;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.LicenseManager;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.NotificationUtils;
import biz.brarorex.pcng.service.ScanActionUtils;
import biz.brarorex.pcng.service.attributes.NonPropagateHelper;
import biz.brarorex.pcng.service.scan.binary.ScanBinaryConfig;
import biz.brarorex.pcng.service.scan.binary.ScanBinaryService;
import biz.brarorex.pcng.service.scan.ocr.DocProcServerMode;
import biz.brarorex.pcng.service.scan.registration.CloudServicesActivation;

import jakarta.persistence.CascadeType;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Type;
import org.hibernate.type.YesNoConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(name = "tbl_scan_action",
        indexes = @Index(name = "ix_scan_action_modified", columnList = "modified_ticks"))
public class ScanAction extends AuditableBase implements AttributeBase.AttributeFactory<ScanActionAttribute> {

    private static final Logger logger = LoggerFactory.getLogger(ScanAction.class);

    public static final String SUFFIX_VALUE_ATTRIBUTE = ".value",
            SUFFIX_SELECTED_ATTRIBUTE = ".selected",
            SUFFIX_EDIT_ATTRIBUTE = ".canEdit",
            SUFFIX_LABEL_ATTRIBUTE = ".label",
            SUFFIX_OPTIONS_ATTRIBUTE = ".options";

    public static final String OPTION_VALUE_KEY = "value",
            OPTION_LABEL_KEY = "label",
            OPTION_ALT_KEY = "alt";

    public static final String TARGET_USER_OPTION = "TARGET_USER",
            TARGET_SPECIFY_OPTION = "TARGET_SPECIFY",
            TARGET_FAX_FIXED_OPTION = "TARGET_FAX_FIXED",
            TARGET_FAX_MANUAL_OPTION = "TARGET_FAX_MANUAL",
            MAIL_FROM_USER_OPTION = "MAIL_FROM_USER",
            MAIL_FROM_SPECIFY_OPTION = "MAIL_FROM_SPECIFY";

    private static final long serialVersionUID = 5481441434980061471L;

    /**
     * Defaults to an empty string rather than null because the label column is mapped not-null.
     */
    private String _label = "";
    private String _target;
    private ScanActionTypeEnum _type;
    private boolean _deleted;
    private Date _deletedDate;

    /**
     * Link sets start non-null so addUser and addGroup work on a fresh instance; the persistence
     * layer may later swap them through the package-private setters.
     */
    private Set<ScanActionUserLink> _userLinks = new HashSet<>();
    private Set<ScanActionGroupLink> _groupLinks = new HashSet<>();
    /**
     * The wrapper receives this entity as its AttributeFactory, so the create method below is the
     * factory it is given.
     */
    private Attributes<ScanActionAttribute> _attributes = new Attributes<>(this);

    // Non-propagate keys
    private static final Set<String> NONPROPAGATE_KEYS = NonPropagateHelper.getNonPropagateKeys(ScanAction.class);

    // Attribs
    public static final String ATTRIB_INCLUDE_METADATA_XML = "include.metadata";
    public static final String ATTRIB_INCLUDE_METADATA_JSON = "include.metadata.json";

    public static final String ATTRIB_TYPE_FIELD = "type-field";
    public static final String ATTRIB_TYPE_FIELD_FILENAME = ATTRIB_TYPE_FIELD + ".filename";
    public static final String ATTRIB_TYPE_FIELD_SUBJECT = ATTRIB_TYPE_FIELD + ".subject";
    public static final String ATTRIB_SCAN_ACTION_MODE = "scan-action-mode";
    public static final String ATTRIB_TYPE_FIELD_FAX_PREFIX = ATTRIB_TYPE_FIELD + ".fax";
    public static final String ATTRIB_TYPE_FIELD_FAX_NUMBER = ATTRIB_TYPE_FIELD_FAX_PREFIX + "-number";
    public static final String ATTRIB_TYPE_FIELD_FAX_RECIPIENT = ATTRIB_TYPE_FIELD_FAX_PREFIX + "-recipient";
    public static final String ATTRIB_TYPE_FIELD_FAX_COMPANY = ATTRIB_TYPE_FIELD_FAX_PREFIX + "-company";
    public static final String ATTRIB_FAX_PROVIDER_SETTINGS_VALUE_SUFFIX = "-value";
    public static final String ATTRIB_FAX_PROVIDER_SETTINGS_VALUE_LIST_SUFFIX = "-valuelist";
    public static final String ATTRIB_FAX_PROVIDER_SETTINGS_LABEL_SUFFIX = "-label";
    public static final String ATTRIB_FAX_PROVIDER_SETTINGS_POSITION_SUFFIX = "-pos";
    public static final String ATTRIB_FAX_PROVIDER_SETTINGS_DATATYPE_SUFFIX = "-type";
    public static final String ATTRIB_FAX_PROVIDER_PREFIX = "fax-provider-";
    public static final String ATTRIB_NOTES = "notes";
    public static final String ATTRIB_CAPTURE_TEMPLATE = "capture.template";
    public static final String ATTRIB_CONFIG = "configuration";
    public static final String ATTRIB_DONT_ARCHIVE_SCAN_JOB = "dont-archive-scan-job";

    public static final String ATTRIB_VERIFY_REGISTERED_EMAIL = "verify-registered-email";

    /**
     * Matches "configuration." followed by one word of letters, digits or underscores and then
     * ".value"; for "configuration.dpi.value" group 1 is "dpi". Because \w excludes dots,
     * "configuration.a.b.value" does not match.
     */
    private static final Pattern CONFIG_ATTRIBUTE_PATTERN = Pattern.compile(
            Pattern.quote(ATTRIB_CONFIG) + "\\.(\\w+)" + Pattern.quote(SUFFIX_VALUE_ATTRIBUTE));
    /**
     * asPredicate uses find, so a name matches if the pattern occurs anywhere inside it, not only
     * when it spans the whole name.
     */
    private static final Predicate<String> CONFIG_ATTRIBUTE_PREDICATE = CONFIG_ATTRIBUTE_PATTERN.asPredicate();

    public static final String ATTRIB_MAIL_FROM_OVERRIDE = "mail.from.override";

    /**
     * Same limit as the target column and the attribute value column, so strings within it fit the
     * table.
     */
    public static final int STRING_ATTRIB_MAX_LENGTH = 1000;

    public static final String ATTRIB_CLOUD_STORAGE_PROVIDER = "cloud.provider";
    public static final int CLOUD_STORAGE_PROVIDER_ATTRIB_MAX_LENGTH = STRING_ATTRIB_MAX_LENGTH;

    public static final String ATTRIB_FAX_PROVIDER = "fax.provider";
    public static final int FAX_PROVIDER_ATTRIB_MAX_LENGTH = STRING_ATTRIB_MAX_LENGTH;

    public static final String ATTRIB_FILE_TYPE_PDF_ENABLED = "file.type.pdf.enabled";
    public static final String ATTRIB_FILE_TYPE_SEARCHABLE_PDF_ENABLED = "file.type.searchable.pdf.enabled";
    public static final String ATTRIB_FILE_TYPE_PDF_A_ENABLED = "file.type.pdf.pdfa.enabled";
    public static final String ATTRIB_FILE_TYPE_PDF_COMPRESSION_LEVEL = "file.type.pdf.compression.level";
    public static final String ATTRIB_FILE_TYPE_TIFF_ENABLED = "file.type.tiff.enabled";
    public static final String ATTRIB_FILE_TYPE_JPEG_ENABLED = "file.type.jpeg.enabled";
    public static final String ATTRIB_FILE_TYPE_DOCX_ENABLED = "file.type.docx.enabled";
    public static final String REMOVE_BLANK_PAGES_ENABLED = "remove-blank-pages.enabled";
    public static final String SPLIT_ON_BLANK_ENABLED = "split.on-blank.enabled";
    public static final String SPLIT_BY_PAGE_ENABLED = "split.by-page.enabled";
    public static final String SPLIT_BY_PAGE_VALUE = "split.by-page.value";
    public static final String ACTION_KEY = "action";

    /**
     * True for EMAIL_MY and for any cloud or fax type; isEnabledFor then requires the user to have
     * a non-blank email address.
     */
    private static boolean scanActionRequiresUserEmail(ScanActionTypeEnum type) {
        return type.equals(ScanActionTypeEnum.EMAIL_MY) || ScanActionTypeEnum.isCloudAction(type) ||
                ScanActionTypeEnum.isFaxAction(type);
    }

    public static final String ATTRIB_SCAN_BINARY_FILE = "scan.binary-file";
    public static final int SCAN_BINARY_FILE_ATTRIB_MAX_LENGTH = STRING_ATTRIB_MAX_LENGTH;

    public ScanAction() {
        // empty
    }

    /**
     * Sets deleted explicitly so a new action is stored as not deleted.
     */
    public ScanAction(String label, String target, ScanActionTypeEnum type) {
        setLabel(label);
        setTarget(target);
        setType(type);
        setDeleted(false);
    }

    /**
     * Ids come from the tbl_scan_action row of tbl_sequences and are reserved in blocks of 1000,
     * starting from 1000.
     */
    @Override
    @Id
    @Column(name = "scan_action_id")
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "table-sequence-generator")
    @TableGenerator(name = "table-sequence-generator", table = "tbl_sequences", pkColumnName = "sequence_name", pkColumnValue = "tbl_scan_action", valueColumnName = "sequence_next_hi_value", initialValue = 1000, allocationSize = 1000)
    public long getId() {
        return super.getId();
    }

    @Column(nullable = false)
    public String getLabel() {
        return _label;
    }

    public void setLabel(String label) {
        this._label = label;
    }

    /**
     * Stored through a custom user type in a 20-character column.
     */
    @Column(name = "action_type", length = 20, nullable = false)
    @Type(ScanActionUserType.class)
    public ScanActionTypeEnum getType() {
        return _type;
    }

    public void setType(ScanActionTypeEnum type) {
        this._type = type;
    }

    @Column(nullable = false, length = STRING_ATTRIB_MAX_LENGTH)
    public String getTarget() {
        return _target;
    }

    public void setTarget(String target) {
        this._target = target;
    }

    /**
     * Soft-delete flag, stored as a Y/N character by YesNoConverter; the deletion time is kept
     * separately in deletedDate.
     */
    @Column(nullable = false)
    @Convert(converter = YesNoConverter.class)
    public boolean isDeleted() {
        return _deleted;
    }

    public void setDeleted(boolean deleted) {
        this._deleted = deleted;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getDeletedDate() {
        return _deletedDate;
    }

    public void setDeletedDate(Date deletedDate) {
        this._deletedDate = deletedDate;
    }

    /**
     * The link entity owns the relation through its scanAction field; with orphanRemoval, taking a
     * link out of this set deletes its row on flush, and persist and remove cascade to the links.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "scanAction", orphanRemoval = true, cascade = {
            CascadeType.PERSIST, CascadeType.REMOVE })
    public Set<ScanActionGroupLink> getGroupLinks() {
        return _groupLinks;
    }

    void setGroupLinks(Set<ScanActionGroupLink> groupLinks) {
        this._groupLinks = groupLinks;
    }

    @OneToMany(fetch = FetchType.LAZY, mappedBy = "scanAction", orphanRemoval = true, cascade = {
            CascadeType.PERSIST, CascadeType.REMOVE })
    public Set<ScanActionUserLink> getUserLinks() {
        return _userLinks;
    }

    void setUserLinks(Set<ScanActionUserLink> userLinks) {
        this._userLinks = userLinks;
    }

    /**
     * Each of these derived getters builds a fresh set from the links, returning an empty set when
     * the links are null; values that coincide collapse, so two users with the same name give one
     * entry.
     */
    @Transient
    public Set<String> getUserNames() {
        if(getUserLinks() == null) {
            return Collections.emptySet();
        } else {
            return getUserLinks().stream().map(LINK_TO_USER_NAME).collect(Collectors.toSet());
        }
    }

    @Transient
    public Set<User> getUsers() {
        if(getUserLinks() == null) {
            return Collections.emptySet();
        } else {
            return getUserLinks().stream().map(LINK_TO_USER).collect(Collectors.toSet());
        }
    }

    @Transient
    public Set<Long> getUserIds() {
        if(getUserLinks() == null) {
            return Collections.emptySet();
        } else {
            return getUserLinks().stream().map(LINK_TO_USER_ID).collect(Collectors.toSet());
        }
    }

    @Transient
    public Set<String> getGroupNames() {
        if(getGroupLinks() == null) {
            return Collections.emptySet();
        } else {
            // Uses the group display name, not an internal name.
            return getGroupLinks().stream().map(LINK_TO_GROUP_NAME).collect(Collectors.toSet());
        }
    }

    @Transient
    public Set<Group> getGroups() {
        if(getGroupLinks() == null) {
            return Collections.emptySet();
        } else {
            return getGroupLinks().stream().map(LINK_TO_GROUP).collect(Collectors.toSet());
        }
    }

    @Transient
    public Set<Long> getGroupIds() {
        if(getGroupLinks() == null) {
            return Collections.emptySet();
        } else {
            return getGroupLinks().stream().map(LINK_TO_GROUP_ID).collect(Collectors.toSet());
        }
    }

    private static final Function<ScanActionUserLink, String> LINK_TO_USER_NAME = (ScanActionUserLink link) -> link.getUser().getUserName();
    private static final Function<ScanActionGroupLink, String> LINK_TO_GROUP_NAME = (ScanActionGroupLink link) -> link.getGroup().getDisplayName();
    private static final Function<ScanActionGroupLink, Group> LINK_TO_GROUP = ScanActionGroupLink::getGroup;
    private static final Function<ScanActionUserLink, User> LINK_TO_USER = ScanActionUserLink::getUser;
    private static final Function<ScanActionUserLink, Long> LINK_TO_USER_ID = (ScanActionUserLink link) -> link.getUser().getId();
    private static final Function<ScanActionGroupLink, Long> LINK_TO_GROUP_ID = (ScanActionGroupLink link) -> link.getGroup().getId();

    /**
     * Attributes live in tbl_scan_action_attribute keyed by attrib_name and are join-fetched
     * eagerly, so they load together with the action; the map handed to the persistence layer is
     * the one inside the Attributes wrapper.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "tbl_scan_action_attribute",
            joinColumns = @JoinColumn(name = "scan_action_id",
                    foreignKey = @ForeignKey(name = "fk_scan_action_attribute")),
            indexes = @Index(columnList = "attrib_name"))
    @MapKeyColumn(name = "attrib_name")
    @Column(name = "attrib_value")
    @Fetch(FetchMode.JOIN)
    public Map<String, ScanActionAttribute> getScanActionAttributeMap() {
        return _attributes.getMap();
    }

    public void setScanActionAttributeMap(Map<String, ScanActionAttribute> scanActionAttributeMap) {
        _attributes.setMap(scanActionAttributeMap);
    }

    /**
     * Every attribute is marked to propagate unless its key is in the non-propagate set computed
     * for this class, in which case the flag is false.
     */
    @Override public ScanActionAttribute create(String key, String value) {
        return new ScanActionAttribute(key, value, !NONPROPAGATE_KEYS.contains(key));
    }

    @Transient
    public Attributes<ScanActionAttribute> getAttributes() {
        return _attributes;
    }

    /**
     * Replacing the wrapper also changes what getScanActionAttributeMap returns, since that getter
     * reads through the wrapper.
     */
    public void setAttributes(Attributes<ScanActionAttribute> attributes) {
        _attributes = attributes;
    }

    /**
     * Links the given user to this scan action. Does not check if already linked.
     *
     * @param user User entity to link
     */
    public void addUser(User user) {
        ScanActionUserLink userLink = new ScanActionUserLink(user, this);
        // Whether a second link to the same user collapses depends on how the link type defines
        // equality.
        getUserLinks().add(userLink);
    }

    /**
     * Links the given group to this scan action. Does not check if already linked.
     *
     * @param group Group entity to link
     */
    public void addGroup(Group group) {
        ScanActionGroupLink groupLink = new ScanActionGroupLink(group, this);
        getGroupLinks().add(groupLink);
    }

    /**
     * These overrides exist only to add column mappings, marking the audit fields not-null for
     * this table.
     */
    @Override
    @Column(nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getCreatedDate() {
        return super.getCreatedDate();
    }

    @Override
    @Column(nullable = false)
    public String getCreatedBy() {
        return super.getCreatedBy();
    }

    @Override
    @Column(nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getModifiedDate() {
        return super.getModifiedDate();
    }

    @Override
    @Column(nullable = false)
    public String getModifiedBy() {
        return super.getModifiedBy();
    }

    @Override
    @Column(nullable = false)
    public long getModifiedTicks() {
        return super.getModifiedTicks();
    }

    /**
     * Two distinct instances with the same id are equal whatever their label, target or
     * attributes; null and other types give false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ScanAction) {
            ScanAction other = (ScanAction)obj;

            if (this == obj) {
                return true;
            }

            return new EqualsBuilder()
                    .append(getId(), other.getId())
                    .isEquals();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the id alone to match equals, so the hash changes when the id is assigned and an
        // instance put into a hash set before that may not be found afterwards.
        return new HashCodeBuilder()
                .append(getId())
                .toHashCode();
    }

    @Override
    public String toString() {

        // Links and attributes are left out, so printing never touches the lazy collections; a
        // null deletedDate prints as an empty string.
        return createToStringBuilder()
                .append("id", getId())
                .append("label", getLabel())
                .append("target", getTarget())
                .append("type", getType())
                .append("deleted", isDeleted())
                .append("deletedDate", ObjectUtils.defaultIfNull(_deletedDate, ""))
                .toString();
    }

    /**
     * Is this entity enabled for the passed user.
     *
     * @param user                    User for checks
     * @param configManager           System ConfigManager
     * @param cloudServicesActivation Cloud services activation info
     * @return true if ScanAction enabled for this user
     */
    public boolean isEnabledFor(User user, ConfigManager configManager, CloudServicesActivation cloudServicesActivation) {
        // Activation is read once and reused by the OCR check and the cloud-type check below.
        boolean cloudServiceEnabled = cloudServicesActivation.isActivated();
        // OCR features with cloud services off are allowed only when document processing runs
        // on-premise; any other mode disables the action.
        if (isOcrSupported() && !cloudServiceEnabled) {
            // OCR without cloud services is only possible with on-premise document processing
            if (DocProcServerMode.readFromConfig(configManager) != DocProcServerMode.ON_PREM) {
                logger.debug("Scan action not enabled for user '{}': Cloud services not enabled", user.getUserName());
                return false;
            }
        }

        // Example: an EMAIL_MY action for a user with no resolvable email address is disabled
        // here, before the SMTP check runs.
        if (scanActionRequiresUserEmail(getType()) &&
                StringUtils.isBlank(NotificationUtils.getUserEmailAddress(configManager, user))) {
            logger.debug("Scan action not enabled for user '{}': Email address required", user.getUserName());
            return false;
        }

        // Every email-type action needs an SMTP server configured under notify.smtp.server; an
        // empty value disables it for all users.
        if (ScanActionTypeEnum.EMAIL_TYPE_SCAN_ACTIONS.contains(getType()) &&
                StringUtils.isEmpty(configManager.getString("notify.smtp.server"))) {
            logger.debug("Scan action not enabled for user '{}': SMTP configuration required", user.getUserName());
            return false;
        }

        // The license is fetched once and shared by the cloud and document-processing checks that
        // follow.
        LicenseManager.License license = LicenseUtils.getLicenceWithoutChecks(configManager);
        // A CLOUD action needs both active cloud services and a license eligible for them.
        if (ScanActionTypeEnum.CLOUD.equals(getType())) {
            if (!cloudServiceEnabled) {
                logger.debug("Scan action not enabled for user '{}': Cloud services not enabled", user.getUserName());
                return false;
            }
            boolean licenseOKForScanToCloud = LicenseUtils.isLicenseEligibleForCloudServices(license);
            if (!licenseOKForScanToCloud) {
                logger.debug("License not valid for scan to cloud action for the entire organization");
                return false;
            }
        }

        // Any document-processing feature combined with cloud document processing needs a license
        // eligible for it; on-premise mode skips this check.
        if (isDocProcRequired() && DocProcServerMode.CLOUD.equals(DocProcServerMode.readFromConfig(configManager))) {
            boolean licenseValidForCloudDocProc = LicenseUtils.isLicenseEligibleForCloudDocProc(license);
            if (!licenseValidForCloudDocProc) {
                logger.debug("License not valid for cloud document processing for the entire organization");
                return false;
            }
        }

        // The binary check runs only on a primary server; elsewhere it is skipped entirely.
        if (ServerConfig.getInstance().getServerType().isPrimary()) {
            ScanBinaryService sbs = new ScanBinaryService();
            String binFile = ScanActionUtils.getBinFile(this);
            if (binFile != null) {
                ScanBinaryConfig s2bConfig = sbs.getScanBinaryConfig(binFile);
                // Only a BIN action is disabled when its binary config cannot be found; other
                // types with a binary file set pass through.
                if (getType() == ScanActionTypeEnum.BIN && s2bConfig == null) {
                    logger.debug("Scan action not enabled for user '{}': Binary cannot be found", user.getUserName());
                    return false;
                }
            }
        }

        // A FOLDER_MY action needs either the user's own home directory or one that can be built
        // from system.scan.root-home-folder and the user name.
        if (getType().equals(ScanActionTypeEnum.FOLDER_MY) &&
                StringUtils.isBlank(user.getHomeDirectory()) &&
                StringUtils.isBlank(UserUtils.constructUserHomeDirectory(
                        configManager.getString("system.scan.root-home-folder"),
                        user.getUserName()))) {
            return false;
        }

        // Reached only when every check above has passed.
        return true;
    }

    @Transient
    public boolean isDocProcRequired() {
        // True if any feature that needs document processing is on, OCR included; isEnabledFor
        // uses it to decide on the cloud document-processing license check.
        return isOcrSupported() || isRemoveBlankPagesEnabled() || isSplitByPageEnabled()
                || isSplitOnBlankEnabled() || isPdfAEnabled() || isPdfCompressionEnabled();
    }

    @Transient
    public boolean isOcrSupported() {
        return isSearchablePDFEnabled() || isDocxEnabled();
    }

    @Transient
    public boolean isSearchablePDFEnabled() {
        // Only an exact "Y" enables it; a missing value defaults to "N" and a lowercase "y" is
        // also false.
        return getAttributes().getString(ATTRIB_FILE_TYPE_SEARCHABLE_PDF_ENABLED).orElse("N").equals("Y");
    }

    @Transient
    public boolean isDocxEnabled() {
         return getAttributes().getString(ATTRIB_FILE_TYPE_DOCX_ENABLED).orElse("N").equals("Y");
    }

    @Transient
    public boolean isPdfAEnabled() {
        return getAttributes().getString(ATTRIB_FILE_TYPE_PDF_A_ENABLED).orElse("N").equals("Y");
    }

    @Transient
    public boolean isPdfCompressionEnabled() {
        // A missing level reads as 0, so compression counts as enabled only for a level of 1 or
        // more.
        return getAttributes().getInteger(ATTRIB_FILE_TYPE_PDF_COMPRESSION_LEVEL, 0) > 0;
    }

    @Transient
    public boolean isRemoveBlankPagesEnabled() {
        return getAttributes().getBoolean(REMOVE_BLANK_PAGES_ENABLED, false);
    }

    @Transient
    public boolean isSplitOnBlankEnabled() {
        return batchSplitEnabled(SPLIT_ON_BLANK_ENABLED);
    }

    @Transient
    public boolean isSplitByPageEnabled() {
        return batchSplitEnabled(SPLIT_BY_PAGE_ENABLED);
    }

    @Transient
    public String getSplitByPageValue() {
        // Returns an empty string when no page count is stored.
        return getAttributes().getString(SPLIT_BY_PAGE_VALUE).orElse("");
    }

    @Transient
    private boolean batchSplitEnabled(final String splitAttrib) {
        // Unlike the file-type flags, this compares case-insensitively, so "y" also enables
        // splitting.
        return getAttributes().getString(splitAttrib).orElse("N").equalsIgnoreCase("Y");
    }

    @Transient
    public boolean isConfigurableScanAction() {
        // True if at least one attribute name contains a configuration entry as defined by the
        // shared pattern.
        return getAttributes().getNames().stream().anyMatch(CONFIG_ATTRIBUTE_PREDICATE);
    }

    @Transient
    public int getPdfCompressionLevel() {
        return getAttributes().getInteger(ATTRIB_FILE_TYPE_PDF_COMPRESSION_LEVEL, 0);
    }

    /**
     * @return whether the registered email address of the scan owner should be verified.
     */
    @Transient
    public boolean shouldVerifyRegisteredEmail() {
        return getAttributes().getBoolean(ATTRIB_VERIFY_REGISTERED_EMAIL, false);
    }

    /**
     * Removes each attribute whose name matches the configuration pattern and leaves all others in
     * place.
     */
    public void clearConfiguration() {
        Attributes<ScanActionAttribute> attributes = getAttributes();
        attributes.getNames().stream()
                .filter(CONFIG_ATTRIBUTE_PREDICATE)
                .forEach(attributes::remove);
    }

    @Transient
    public Map<String, String> getConfiguration() {
        // Maps each configuration word to its value; for "configuration.dpi.value" = "300" the
        // result holds "dpi" -> "300". Names without a string value are skipped.
        Map<String, String> configuration = new HashMap<>();
        for (String attribute : getAttributes().getNames()) {
            extractConfigurationName(attribute).ifPresent(key -> getAttributes().getString(attribute).ifPresent(value -> configuration.put(key, value)));
        }
        return configuration;
    }

    /**
     * Empty when the pattern is not found; otherwise group 1 of the first match.
     */
    private static Optional<String> extractConfigurationName(final String attribute) {
        return Optional.of(CONFIG_ATTRIBUTE_PATTERN.matcher(attribute))
                .filter(Matcher::find)
                .map(matcher -> matcher.group(1));
    }

    public static String getFaxProviderIdPrefix(String connector) {
        // For connector "abc" this yields "fax-provider-abc-".
        return ATTRIB_FAX_PROVIDER_PREFIX + connector + '-';
    }

    public static String getFaxProviderIdSuffix(String id) {
        // Takes the text after the last hyphen: "fax-provider-abc-7" gives "7"; no hyphen, a
        // hyphen only at position 0, or a trailing hyphen all give "".
        int i = id.lastIndexOf('-');
        if (i > 0) {
            return id.substring(i + 1);
        }
        return "";
    }
}
