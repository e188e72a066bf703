/*
 * Manages scan actions: it saves, deletes and looks them up through the DAO, and it reads
 * per-action settings from each action's attribute store. A user's visible actions are the union
 * of those linked to the user directly and those linked through any of the user's groups, each
 * paired with an enabled flag for that user. Removing a link also records the current time in a
 * config key. Creating the template action is guarded by a config flag so it happens at most once.
 * Advanced-mode user input is checked against the action's capture definition. Construction
 * triggers a one-time import of capture template JSON files from a directory on the primary
 * server.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionListFilter;
import biz.brarorex.pcng.domain.ScanActionModeEnum;
import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.scan.ScanActionBuilder;
import biz.brarorex.pcng.domain.scan.ScanSettingsFactory;
import biz.brarorex.pcng.persistence.ScanActionDAO;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.ScanActionManager;
import biz.brarorex.pcng.service.ScanActionUtils;
import biz.brarorex.pcng.service.scan.registration.CloudServicesActivation;
import biz.brarorex.pcng.util.tuple.Pair;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSortedSet;
import com.papercut.server.lang.scan.ScanActionSettings;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.scan.template.Capture;
import com.papercut.server.lang.scan.template.Field;
import com.papercut.server.lang.scan.template.NumberField;
import com.papercut.server.lang.scan.template.TextField;
import com.papercut.server.lang.service.ApplicationLogLevelEnum;
import com.papercut.server.lang.service.SystemDefaultLocaleManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of ScanActionManager interface for scan actions management.
 */
@Service("scanActionManager")
@Transactional
public class ScanActionManagerImpl extends ServiceBase implements ScanActionManager {
    private static final Logger logger = LoggerFactory.getLogger(ScanActionManagerImpl.class);
    /**
     * Used here only to serialize a Capture to JSON in saveScanAction(ScanAction, Capture); a
     * Jackson ObjectMapper can be shared for serialization once configured.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    private final ApplicationLogManager applicationLogManager;
    private final CloudServicesActivation cloudServicesActivation;
    private final ConfigManager configManager;
    private final GroupManager groupManager;
    private final ScanActionDAO scanActionDAO;
    private final SystemDefaultLocaleManager systemDefaultLocaleManager;

    private static final String REGEX_NUMBER_VALIDATION = "^\\d+$";

    @Autowired
    public ScanActionManagerImpl(
            final ApplicationLogManager applicationLogManager,
            @Lazy final CloudServicesActivation cloudServicesActivation,
            final ConfigManager configManager,
            final GroupManager groupManager,
            final ScanActionDAO scanActionDAO,
            final SystemDefaultLocaleManager systemDefaultLocaleManager) {
        this.applicationLogManager = applicationLogManager;
        this.cloudServicesActivation = cloudServicesActivation;
        this.configManager = configManager;
        this.groupManager = groupManager;
        this.scanActionDAO = scanActionDAO;
        this.systemDefaultLocaleManager = systemDefaultLocaleManager;
        // Must stay after the field assignments, because the import reads configManager and uses
        // the DAO through getScanActionById and saveScanAction.
        importCaptureTemplatesIfRequired();
    }

    @Override
    public void saveScanAction(ScanAction scanAction) {
        // A null action fails fast with a NullPointerException carrying this message, before the
        // DAO is reached.
        Preconditions.checkNotNull(scanAction, "Can't save the action, instance is null.");
        scanActionDAO.save(scanAction);
    }

    @Override
    public void saveScanAction(final ScanAction scanAction, final Capture captureDefinition) throws IOException {
        // The capture is stored as JSON under the same "capture.template" key, with the same
        // length argument, that importCaptureTemplate uses. Serialization errors surface as the
        // declared IOException.
        scanAction.getAttributes().setLongString(
                "capture.template",
                objectMapper.writeValueAsString(captureDefinition),
                1000);
        saveScanAction(scanAction);
    }

    @Override
    public void deleteScanAction(ScanAction scanAction) {
        Preconditions.checkNotNull(scanAction, "Can't delete a null scan action");
        scanActionDAO.delete(scanAction);
    }

    @Override
    public ScanAction getScanActionById(long id) {
        return scanActionDAO.findById(id);
    }

    @Override
    @Nullable
    public Capture getCaptureDefinition(final ScanAction scanAction) {
        // Callers treat a null result as "no template"; validateAdvancedScanActionUserInput turns
        // it into a generic validation failure.
        return ScanActionUtils.getCaptureForScanAction(scanAction);
    }

    @Override
    public List<ScanAction> getAllScanActions() {
        return scanActionDAO.getAllScanActions();
    }

    @Override
    public List<ScanAction> findScanActions(
            ScanActionListFilter filter,
            @Nullable String sortField,
            boolean sortDescending,
            int startIndex,
            int maxResults) {
        // The DAO takes paging arguments before sort arguments, the reverse of this method's
        // parameter order.
        return scanActionDAO.getScanActionList(filter, startIndex, maxResults, sortField, sortDescending);
    }

    /**
     * Orders "my"-type actions before the others, then by label, then by id. The sorted set treats
     * comparator-equal pairs as duplicates, so the id tiebreak keeps different actions with the
     * same label. For example, two actions labelled "Scan" with ids 5 and 9 compare as
     * Long.compare(5, 9) < 0, so both are kept and id 5 comes first. The Boolean half of the pair
     * plays no part in the ordering.
     */
    private final Comparator<Pair<ScanAction, Boolean>> SORT_BY_TYPE_AND_LABEL = (first, second) -> {
        boolean isMyType1 = ScanActionTypeEnum.isMyTypeAction(first.get0().getType());
        boolean isMyType2 = ScanActionTypeEnum.isMyTypeAction(second.get0().getType());
        if (isMyType1 == isMyType2) {
            int labelCmp = first.get0().getLabel().compareTo(second.get0().getLabel());
            return (labelCmp != 0) ? labelCmp : Long.compare(first.get0().getId(), second.get0().getId());
        }
        return (isMyType1) ? -1 : 1; /* Prefer "my" actions. */
    };

    @Override
    public SortedSet<Pair<ScanAction, Boolean>> findScanActions(@Nullable User user) {
        // A null user gets an empty, unmodifiable sorted set rather than null.
        if (user == null) {
            return Collections.emptySortedSet();
        }
        ImmutableSortedSet.Builder<Pair<ScanAction, Boolean>> allUserScanActions =
                ImmutableSortedSet.orderedBy(SORT_BY_TYPE_AND_LABEL);
        Collection<ScanAction> userScanActions = user.getScanActions();
        // The HashSet drops an action that is linked both directly and through one or more groups.
        // As a result, each action yields exactly one pair, with one enabled flag.
        Set<ScanAction> allScanActions = new HashSet<>(userScanActions);
        Collection<Group> groups = user.getGroups();
        for (Group g : groups) {
            Collection<ScanAction> groupScanActions = g.getScanActions();
            allScanActions.addAll(groupScanActions);
        }
        for (ScanAction sa : allScanActions) {
            // The enabled flag is computed per user, so the same action can be enabled for one
            // user and disabled for another.
            allUserScanActions.add(Pair.from(sa, sa.isEnabledFor(user, configManager, cloudServicesActivation)));
        }
        return allUserScanActions.build();
    }

    @Override
    @Nullable
    public Pair<ScanAction, Boolean> findScanAction(@Nullable User user, long scanActionId) {
        // The action is loaded first. An unknown id or a null user ends in the same null result as
        // a user without access.
        ScanAction scanAction = getScanActionById(scanActionId);
        if (scanAction != null && user != null) {
            boolean userAccess = false;
            // Iterate over user links and see if it matches.
            for (ScanAction sa : user.getScanActions()) {
                if (sa.equals(scanAction)) {
                    userAccess = true;
                    break;
                }
            }
            // If no access was found from that then lets try groups.
            if (!userAccess) {
                for (Group g : user.getGroups()) {
                    // This break leaves only the inner loop, so the remaining groups are still
                    // scanned. userAccess cannot go back to false once it is set.
                    for (ScanAction gw : g.getScanActions()) {
                        if (gw.equals(scanAction)) {
                            userAccess = true;
                            break;
                        }
                    }
                }
            }

            // Access still failed?  Short circuit the search immediately.
            if (!userAccess) {
                // Callers cannot tell "no access" from "no such action"; both give null.
                return null;
            }

            boolean isEnabled = scanAction.isEnabledFor(user, configManager, cloudServicesActivation);

            // Create our pair
            return Pair.from(scanAction, isEnabled);

        } else {
            return null;
        }
    }

    @Override
    public void linkScanActionToUser(ScanAction scanAction, User user) {
        scanActionDAO.linkScanActionToUser(scanAction, user);
    }

    @Override
    public void linkScanActionToGroup(ScanAction scanAction, Group group) {
        scanActionDAO.linkScanActionToGroup(scanAction, group);
    }

    @Override
    public void unlinkScanActionFromUser(ScanAction scanAction, User user) {
        scanActionDAO.unlinkScanActionToUser(scanAction, user);
        // Only unlinking stamps this key; linking does not. The object-based and id-based unlink
        // variants write the same key, so it holds the time of the latest removal through either
        // path.
        configManager.setLong(
                "system.link-row-remove-ticks.scan-action-user",
                System.currentTimeMillis());
    }

    @Override
    public void unlinkScanActionFromGroup(ScanAction scanAction, Group group) {
        scanActionDAO.unlinkScanActionToGroup(scanAction, group);
        // Group removals use their own key, separate from user removals.
        configManager.setLong(
                "system.link-row-remove-ticks.scan-action-group",
                System.currentTimeMillis());
    }

    @Override
    public void linkScanActionToUser(long scanActionId, long userId) {
        scanActionDAO.linkScanActionToUser(scanActionId, userId);
    }

    @Override
    public void linkScanActionToGroup(long scanActionId, long groupId) {
        scanActionDAO.linkScanActionToGroup(scanActionId, groupId);
    }

    @Override
    public void unlinkScanActionFromUser(long scanActionId, long userId) {
        scanActionDAO.unlinkScanActionFromUser(scanActionId, userId);
        configManager.setLong(
                "system.link-row-remove-ticks.scan-action-user",
                System.currentTimeMillis());
    }

    @Override
    public void unlinkScanActionFromGroup(long scanActionId, long groupId) {
        scanActionDAO.unlinkScanActionFromGroup(scanActionId, groupId);
        configManager.setLong(
                "system.link-row-remove-ticks.scan-action-group",
                System.currentTimeMillis());
    }

    @Override
    public ScanActionSettings getScanSettings(
            ScanAction scanAction,
            @Nullable Map<String, List<? extends org.apache.commons.lang.enums.Enum>> deviceCapabilities) {

        // deviceCapabilities may be null; the attributes are passed straight to the factory.
        return ScanSettingsFactory.from(scanAction.getAttributes(), deviceCapabilities);
    }

    @Override
    public int countScanActions(ScanActionListFilter filter) {
        return scanActionDAO.filteredScanActionCount(filter);
    }

    @Override
    @Nullable
    public String getNotes(ScanAction scanAction) {
        // An absent "notes" attribute maps to null, not an empty string.
        return scanAction.getAttributes().getString("notes").orElse(null);
    }

    @Override
    public boolean getDontArchiveScanJob(ScanAction scanAction) {
        // An action without this attribute is archived (false).
        return scanAction.getAttributes().getBoolean("dont-archive-scan-job", false);
    }

    @Override
    public boolean dontArchiveScanJob(long scanActionId) {
        ScanAction scanAction = getScanActionById(scanActionId);
        if (scanAction == null) {
            // An unknown id is logged and treated as false, the same result as a missing
            // attribute.
            logger.warn("scan action id, {}, is not found. dontArchiveScanJob return false", scanActionId);
            return false;
        }
        return scanAction.getAttributes().getBoolean("dont-archive-scan-job", false);
    }

    @Override
    public boolean getVerifyRegisteredEmail(ScanAction scanAction) {
        return scanAction.getAttributes().getBoolean("verify-registered-email", false);
    }

    @Override
    public void flushAndClearSession() {
        scanActionDAO.flushAndClearSession();
    }

    @Override
    public void createTemplateScanActionIfRequired() {
        // The whole method is a one-time setup step. Each early return below leaves the template
        // uncreated, but only the "actions already exist" case also sets the flag that stops later
        // attempts.
        boolean shouldCreateTemplateScanAction = shouldCreateTemplateScanAction();
        logger.debug("Invoking shouldCreateTemplateScanAction() returned with: {}", shouldCreateTemplateScanAction);

        if (!shouldCreateTemplateScanAction) {
            return;
        }

        // An empty filter is used to count existing actions. If the administrator already has any,
        // the template is never needed, so the flag is set immediately.
        int scanActionsCount = countScanActions(new ScanActionListFilter());
        if (scanActionsCount > 0) {
            disableScanActionTemplateCreation();
            logger.debug("Disable creating scan action from template as there are already {} scan actions exist.",
                    scanActionsCount);
            return;
        }

        Locale locale = systemDefaultLocaleManager.getDefaultLocale();
        String label = getMessage(ScanActionManagerImpl.class,
                systemDefaultLocaleManager.getDefaultLocale(),
                "ScanActionManagerImpl.template-label");
        String notes = getMessage(ScanActionManagerImpl.class,
                systemDefaultLocaleManager.getDefaultLocale(),
                "ScanActionManagerImpl.template-admin-notes");
        // The template is an EMAIL_MY action with default settings and localized admin notes,
        // built from the server's default locale.
        ScanAction scanAction = ScanActionBuilder.newObject(label, ScanActionTypeEnum.EMAIL_MY, locale)
                .withSettings(ScanSettingsFactory.defaultSettings())
                .withNotes(notes)
                .getScanAction();
        saveScanAction(scanAction);

        // The action is linked only if the "!!All Users!!" group exists. Without that link no user
        // or group is attached, so findScanActions returns it for nobody.
        Group allUsersGroup = groupManager.getGroup("!!All Users!!");
        if (allUsersGroup != null) {
            linkScanActionToGroup(scanAction, allUsersGroup);
        }

        applicationLogManager.log(
                this.getClass(),
                ApplicationLogLevelEnum.INFORMATION,
                "ScanActionManagerImpl.created-template-scan-action",
                new String[]{scanAction.getLabel()});

        // The flag is set only after save, link and log have all run. An exception earlier in the
        // method leaves the flag unset, so a later call tries again.
        disableScanActionTemplateCreation();
    }

    /**
     * Returns null when the input is acceptable, when the action id is unknown, or when the action
     * is not in ADVANCED mode; otherwise it returns a localized message for the first problem
     * found. Template fields are checked in capture order. Job fields with ids that are not in the
     * template are ignored. A template field with no matching job field fails even when it is
     * optional.
     */
    @Override
    public String validateAdvancedScanActionUserInput(
            long scanActionId,
            Set<ScanJobField> jobFields,
            Locale locale) {
        ScanAction scanAction = getScanActionById(scanActionId);
        if (scanAction == null) {
            logger.debug("Could not locate the specified scan action, scanActionId=" + scanActionId);
            return null;
        }
        if (!ScanActionModeEnum.ADVANCED.equals(ScanActionUtils.getScanActionMode(scanAction))) {
            return null;
        }

        Capture capture = getCaptureDefinition(scanAction);
        if (capture == null) {
            logger.debug("Unable to retrieve scan action template, scanActionId=" + scanActionId);
            return getMessage(this.getClass(), locale, "ScanActionManagerImpl.validation-failed");
        }

        /* Check to make sure all mandatory fields have been supplied. */
        for (Field field : capture.getAllFields()) {
            boolean bMissing = true;
            for (ScanJobField jobField : jobFields) {
                if (jobField.getId().equals(field.getId())) {
                    // For example, a required field whose submitted value is "   " is blank, so
                    // the mandatory message names that field's label.
                    if (field.isRequired() && StringUtils.isBlank(jobField.getValue())) {
                        return getMessage(this.getClass(), locale, "ScanActionManagerImpl.validation-mandatory",
                                field.getLabel());
                    }
                    bMissing = false;

                    /* Fail here if the field value fails any of the custom validation defined in the template. */
                    String errorMessage = validateAdvancedFieldTypes(jobField, field, locale);
                    if (StringUtils.isNotBlank(errorMessage)) {
                        return errorMessage;
                    }

                    break;
                }
            }
            if (bMissing) {
                logger.debug("Field missing from user input, scanActionId={}, fieldId={}", scanActionId, field.getId());
                return getMessage(this.getClass(), locale, "ScanActionManagerImpl.validation-failed");
            }
        }

        return null;
    }

    /* Specialized field types. */
    @Nullable
    private String validateAdvancedFieldTypes(
            ScanJobField scanJobField,
            Field field,
            Locale locale) {
        if (field instanceof NumberField) {
            logger.debug("Validating number field with label: {}, ScanJobField value: {}", field.getLabel(), scanJobField.getValue());

            try {
                // NumberFormat.parse reads only a leading number and throws only when none is
                // found. So "12abc" is accepted as 12, while "abc" fails. Separators follow the
                // given locale: under German rules "1.234,5" parses as 1234.5.
                NumberFormat nf = NumberFormat.getInstance(locale);
                nf.parse(scanJobField.getValue());
            } catch (ParseException ex) {
                return getMessage(this.getClass(), locale, "ScanActionManagerImpl.validation-failed-generic",
                        field.getLabel());
            }
        } else if (field instanceof TextField) {
            String validationRegex = ((TextField) field).getRegex();
            if (StringUtils.isBlank(validationRegex)) {
                return null;
            }
            logger.debug("Validating text field with custom validation regex: {}", validationRegex);
            // asPredicate uses find(), so a match anywhere in the value passes unless the template
            // anchors the regex. For example, the regex \d+ accepts "ab1", but ^\d+$ rejects it.
            // The pattern is compiled on every call, and an invalid template regex propagates as
            // PatternSyntaxException.
            if (!Pattern.compile(validationRegex).asPredicate().test(scanJobField.getValue())) {
                return getMessage(this.getClass(), locale, "ScanActionManagerImpl.validation-failed-generic",
                        field.getLabel());
            }
        }
        return null;
    }

    private boolean shouldCreateTemplateScanAction() {
        // All three checks must pass: the server is primary, the created flag is unset, and
        // external device integration is enabled.
        if (!ServerConfig.getInstance().getServerType().isPrimary()) {
            logger.debug("Shouldn't create scan action from template since server type is not {}: {}",
                    ServerTypeEnum.PRIMARY,
                    ServerConfig.getInstance().getServerType().getName());
            return false;
        }

        // Defaults to false, so a template action may be made until this key is set true.
        if (configManager.getBoolean("system.scan.template.created", false)) {
            logger.debug("Shouldn't create scan action from template since {} is set to true",
                    "system.scan.template.created");
            return false;
        }

        if (!configManager.getBoolean("ext-device.integration-enabled", false)) {
            logger.debug("Shouldn't create scan action from template since {} is set to false",
                    "ext-device.integration-enabled");
            return false;
        }

        return true;
    }

    private void disableScanActionTemplateCreation() {
        // Once set, shouldCreateTemplateScanAction returns false, so
        // createTemplateScanActionIfRequired becomes a no-op.
        configManager.setBoolean("system.scan.template.created", true);
    }

    private void importCaptureTemplatesIfRequired() {
        if (!ServerConfig.getInstance().getServerType().isPrimary()) {
            // Only the primary can import capture templates.
            return;
        }

        final String CONFIG_SCAN_TEMPLATES_PATH = "scan-templates.path";
        final String DEFAULT_TEMPLATE_DATA_DIRECTORY = "scan-action-capture-templates";
        final String TEMPLATE_FILE_SUFFIX = ".json";

        // A non-blank "scan-templates.path" overrides the default subdirectory under the server
        // data path. Optional.of requires the config lookup to return a non-null string.
        final File dirTemplate = Optional
                .of(configManager.getString(CONFIG_SCAN_TEMPLATES_PATH))
                .filter(StringUtils::isNotBlank)
                .map(File::new)
                .orElseGet(() -> new File(ServerConfig.getInstance().getDataPath(), DEFAULT_TEMPLATE_DATA_DIRECTORY));
        if (!dirTemplate.exists()) {
            return;
        }

        // Locking on the class object serializes imports across all instances in this JVM, so two
        // beans cannot process the same files at once.
        synchronized (ScanActionManagerImpl.class) { /* coarse thread-safe import action */
            FilenameFilter filenameFilter =
                    (dir, name) -> name.toLowerCase().endsWith(TEMPLATE_FILE_SUFFIX);
            String[] fileNames = dirTemplate.list(filenameFilter);
            // File.list returns null when the directory cannot be read; in that case nothing is
            // imported, but the delete below is still attempted.
            if (fileNames != null) {
                for (String fileName : fileNames) {
                    importCaptureTemplate(dirTemplate, fileName, TEMPLATE_FILE_SUFFIX);
                }
            }
            // File.delete removes a directory only when it is empty. Any file left behind (too
            // large, not a regular file, or failing with an error) keeps the directory, so the
            // import runs again on the next construction.
            dirTemplate.delete(); /* remove the templates directory */
        }
    }

    private void importCaptureTemplate(
            final File dirTemplate,
            final String fileName,
            final String fileNameSuffix) {
        final File file = new File(dirTemplate, fileName);

        final long TEMPLATE_FILE_SIZE_MAX = 100_000L;

        try {
            final Path path = file.toPath();
            // Files that are not regular files, or that are 100,000 bytes or larger, are skipped
            // without being deleted.
            if (!file.isFile() || Files.size(path) >= TEMPLATE_FILE_SIZE_MAX) {
                return;
            }

            // The file name minus the suffix must be the numeric action id. For example, "42.json"
            // gives "42", which resolves to action 42. A name such as "notes.json" throws
            // NumberFormatException, which is swallowed, and the file is kept.
            final String baseName =
                    fileName.substring(0, fileName.length() - fileNameSuffix.length());
            final ScanAction scanAction = getScanActionById(Long.parseLong(baseName));

            // Imports only into an existing, configurable action that has no template yet, so a
            // stored capture template is never overwritten by a file.
            if (scanAction != null && scanAction.isConfigurableScanAction()
                    && !scanAction.getAttributes().exists("capture.template")) {

                scanAction.getAttributes().setLongString(
                        "capture.template",
                        Files.readString(file.toPath()),
                        1000);

                saveScanAction(scanAction);
                // The DAO session is flushed and cleared after each imported file, so each
                // template is written as it goes rather than at the end of the loop.
                flushAndClearSession();
                logger.debug("Imported capture template for scan action: {}", scanAction.getId());
            }

            // Reached whether or not an import happened. A file for a missing action, or for one
            // that already has a template, is removed and not retried.
            file.delete();
        } catch (NumberFormatException ignored) {
            /* could occur when attempting to parse the base file name */
        } catch (Exception e) {
            // Any other failure is logged with the file path and leaves the file in place. The
            // loop in importCaptureTemplatesIfRequired continues with the next file.
            logger.error("Importing capture template file to database: {}", file.getAbsolutePath(), e);
        }
    }
}
