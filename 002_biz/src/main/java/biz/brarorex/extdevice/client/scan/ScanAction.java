/*
 * Holds one scan action: its identity, an ordered set of fields keyed by field id, and a flat
 * settings map in which each setting is spread over several keys made from a setting key plus a
 * suffix. The setting getters build a ScanActionSetting snapshot from those keys through
 * getScanSetting, then ask it for the selected option's label or value. Writes replace the
 * ".selected" entry in the same map. Fields are added with addField, changed by id with
 * updateField, and exported as plain maps by getFieldsInServerFormat. The settings map must be
 * assigned before any setting method is called.
 */
package biz.brarorex.extdevice.client.scan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Scan Action information used to send to the server for display/selection.
 */
public class ScanAction implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(ScanAction.class);

    /**
     * Suffixes joined to a setting key to find each part of that setting in settings; for example
     * COLOR_MODE plus LABEL_SUFFIX gives "scan-color-mode.label".
     */
    private static final String EDIT_SUFFIX = ".canEdit";

    private static final String LABEL_SUFFIX = ".label";

    private static final String OPTIONS_SUFFIX = ".options";

    private static final String SELECTED_SUFFIX = ".selected";

    // ---------------------------------------------------------------------
    // Instance Variables
    // ---------------------------------------------------------------------

    public String id;

    public String type;

    public String label;

    public boolean enabled;

    // Use a linked hash map so we can iterate through them
    // in order at a later time

    private final Map fields = new LinkedHashMap();

    /**
     * Flat map read with suffixed keys: the ".options" entry is a List of option maps, and
     * ".selected" holds the chosen option's list index as a string.
     */
    public Map settings;

    // ---------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------

    public ScanAction() {
        // No-op
    }

    // ---------------------------------------------------------------------
    // General Public API
    // ---------------------------------------------------------------------

    public String toString() {
        ToStringBuilder tsb = new ToStringBuilder(this)
            .append("id", this.id)
            .append("type", this.type)
            .append("label", this.label)
            .append("enabled", this.enabled)
            .append("fields", this.fields)
            .append("settings", this.settings);
        return tsb.toString();
    }

    public void addField(
            ScanActionField scanActionField) {
        // A later field with the same id replaces the earlier one but keeps its position in
        // iteration order, as LinkedHashMap does on re-insertion.
        fields.put(scanActionField.getId(), scanActionField);
    }

    // ---------------------------------------------------------------------
    // Fields Management API
    // ---------------------------------------------------------------------

    public List getFields() {
        // Returns a new list on each call, in insertion order, so changing the list leaves this
        // action's fields as they were; the field objects themselves are shared.
        return new ArrayList(fields.values());
    }

    /**
     * Each field becomes the copy returned by getFieldDetails, so the server-format list can be
     * changed without altering the fields.
     */
    public List getFieldsInServerFormat() {
        List structuredFields = getFields();
        List unstructuredFields = new ArrayList(structuredFields.size());
        for (int i = 0; i < structuredFields.size(); i++) {
            ScanActionField field = (ScanActionField)structuredFields.get(i);
            unstructuredFields.add(field.getFieldDetails());
        }
        return unstructuredFields;
    }

    // ---------------------------------------------------------------------
    // General Settings Management API
    // ---------------------------------------------------------------------

    public String getColorMode() {
        // Label getters return the selected option's display label; when the selection is blank,
        // not a number or past the last option, the lookup yields an empty map and the result is
        // null.
        return getScanSetting(ScanSettingConstants.COLOR_MODE)
            .getSelectedOptionLabel();
    }

    public String getFileType() {
        return getScanSetting(ScanSettingConstants.FILE_TYPE)
            .getSelectedOptionLabel();
    }

    public String getDuplexMode() {
        return getScanSetting(ScanSettingConstants.DUPLEX_MODE)
            .getSelectedOptionLabel();
    }

    public String getPaperSize() {
        return getScanSetting(ScanSettingConstants.PAPER_SIZE)
            .getSelectedOptionLabel();
    }

    public String getPageOrientation() {
        return getScanSetting(ScanSettingConstants.ORIENTATION)
            .getSelectedOptionLabel();
    }

    public String getDpi() {
        return getScanSetting(ScanSettingConstants.DPI)
            .getSelectedOptionLabel();
    }

    /**
     * Value getters return the option's "value" entry rather than its label; these are what the
     * is* checks compare with ScanSettingConstants.
     */
    public String getColorModeValue() {
        return getScanSetting(ScanSettingConstants.COLOR_MODE)
            .getSelectedOptionValue();
    }

    public String getFileTypeValue() {
        return getScanSetting(ScanSettingConstants.FILE_TYPE)
            .getSelectedOptionValue();
    }

    public String getDuplexModeValue() {
        return getScanSetting(ScanSettingConstants.DUPLEX_MODE)
            .getSelectedOptionValue();
    }

    public String getPaperSizeValue() {
        return getScanSetting(ScanSettingConstants.PAPER_SIZE)
            .getSelectedOptionValue();
    }

    public String getPageOrientationValue() {
        return getScanSetting(ScanSettingConstants.ORIENTATION)
            .getSelectedOptionValue();
    }

    /**
     * A null or non-numeric value, such as when nothing is selected, makes parseInt throw; it is
     * logged and 0 is returned instead.
     */
    public int getDpiValue() {
        int dpiValue = 0;

        String dpiValueString = getScanSetting(ScanSettingConstants.DPI)
            .getSelectedOptionValue();
        try {
            dpiValue = Integer.parseInt(dpiValueString);
        } catch (NumberFormatException e) {
            logger.error(
                "Unable to parse dpi value " + dpiValueString);
        }
        return dpiValue;
    }

    /**
     * Unknown ids are logged and ignored, so only fields already registered through addField can
     * change here.
     */
    public void updateField(String fieldId, String value) {
        ScanActionField field = (ScanActionField)fields.get(fieldId);
        if (field == null) {
            logger.error(
                "Unable to update field for unknown field id: " + fieldId);
            return;
        }
        field.setValue(value);
    }

    /**
     * Matches any type that begins with "email"; type must be set first.
     */
    public boolean isEmail() {
        return type.startsWith("email");
    }

    // ---------------------------------------------------------------------
    // General Settings API
    // ---------------------------------------------------------------------

    public ScanActionSetting getScanSetting(String settingKey) {
        // A missing ".canEdit" entry, or any value other than Boolean.TRUE, gives false. The
        // returned setting is a snapshot, so a later updateSelectedSettingOption needs a new call
        // here to be seen. The ".options" entry must exist for this key.
        String label = (String)settings.get(settingKey + LABEL_SUFFIX);
        String selectedOptionKey = (String)
            settings.get(settingKey + SELECTED_SUFFIX);
        boolean editable = Boolean.TRUE.equals(
            settings.get(settingKey + EDIT_SUFFIX));
        List options = (List)settings.get(settingKey + OPTIONS_SUFFIX);
        return new ScanActionSetting(
            settingKey, label, editable, selectedOptionKey, options);
    }

    public void updateSelectedSettingOption(String settingKey,
            String selectedOptionKey) {
        // Stores the option's index key, not its value; setClockwiseRotation shows how a value is
        // turned into that key.
        settings.put(settingKey + SELECTED_SUFFIX, selectedOptionKey);
    }

    // ---------------------------------------------------------------------
    // General Value API
    // ---------------------------------------------------------------------

    public boolean isDuplexEnabled() {
        // Each check compares the selected option's value with a constant, so it is false when
        // nothing valid is selected and the value is null.
        return ScanSettingConstants.DUPLEX_MODE_DUPLEX
            .equals(getDuplexModeValue());
    }

    public boolean isTiff() {
        return ScanSettingConstants.FILE_TYPE_TIFF
            .equals(getFileTypeValue());
    }

    public boolean isPdf() {
        return ScanSettingConstants.FILE_TYPE_PDF
            .equals(getFileTypeValue());
    }

    public boolean isColor() {
        return ScanSettingConstants.COLOR_MODE_COLOR
            .equals(getColorModeValue());
    }

    public boolean isPortrait() {
        return ScanSettingConstants.ORIENTATION_PORTRAIT
            .equals(getPageOrientationValue());
    }

    /**
     * Set the rotation to rotate each scanned page clockwise in degrees
     * @param rotation one of ("NONE", "90", "180", "270")
     */
    public void setClockwiseRotation(String rotation) {
        // Looks up the option whose value equals rotation. For example, with option values NONE,
        // 90, 180 and 270, "180" gives key "2", which becomes the selection. An unmatched value is
        // logged and null is stored as the selection.
        ScanActionSetting rotationSetting =
                getScanSetting(ScanSettingConstants.CLOCKWISE_ROTATION);
        String rotationOptionKey = rotationSetting.getOptionKey(rotation);
        updateSelectedSettingOption(ScanSettingConstants.CLOCKWISE_ROTATION,
                rotationOptionKey);
    }

    public boolean isClockwiseRotationSupported() {
        return hasSetting(ScanSettingConstants.CLOCKWISE_ROTATION);
    }

    private boolean hasSetting(String settingKey) {
        // A setting counts as present when its ".options" entry exists, which is the entry
        // getScanSetting needs to build the setting.
        return settings.containsKey(settingKey + OPTIONS_SUFFIX);
    }
}
