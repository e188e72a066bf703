/*
 * Extends the basic scan action with what a device needs to run it: the capture fields to fill in,
 * the default settings, the options and labels offered for each setting, and a phonebook flag.
 * Every value is stored as given and the getters return it unchanged, so callers share the same
 * maps and objects.
 */
package com.papercut.server.lang.scan;

import biz.brarorex.pcng.util.tuple.Pair;

import com.papercut.server.lang.scan.template.Capture;
import com.papercut.server.lang.scan.template.Field;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.enums.Enum;

/**
 * A scan action with everything a device needs to run it: the capture fields, the scan settings,
 * the options offered for each setting (value and label) and the setting labels.
 */
public class DetailedScanAction extends BasicScanAction {

    private final Capture fields;
    private final ScanActionSettings settings;
    /**
     * For each setting, the offered enum values, each paired with its display label.
     */
    private final Map<String, List<Pair<? extends Enum, String>>> settingsOptions;
    private final Map<String, String> settingsLabels;
    private final boolean phonebookSupported;

    public DetailedScanAction(long id, boolean enabled, String label, String type, Capture fields,
            ScanActionSettings settings, Map<String, List<Pair<? extends Enum, String>>> settingsOptions,
            Map<String, String> settingsLabels) {
        // Sets the phonebook flag to false.
        this(id, enabled, label, type, fields, settings, settingsOptions, settingsLabels, false);
    }

    public DetailedScanAction(long id, boolean enabled, String label, String type, Capture fields,
            ScanActionSettings settings, Map<String, List<Pair<? extends Enum, String>>> settingsOptions,
            Map<String, String> settingsLabels, boolean phonebookSupported) {
        super(id, enabled, label, type);
        this.fields = fields;
        this.settings = settings;
        this.settingsOptions = settingsOptions;
        this.settingsLabels = settingsLabels;
        this.phonebookSupported = phonebookSupported;
    }

    public Capture getFields() {
        return fields;
    }

    /**
     * Delegates to the capture, so a null fields value makes this throw a NullPointerException.
     */
    public List<Field> getAllFields() {
        return fields.getAllFields();
    }

    public ScanActionSettings getSettings() {
        return settings;
    }

    public Map<String, List<Pair<? extends Enum, String>>> getSettingsOptions() {
        return settingsOptions;
    }

    public Map<String, String> getSettingsLabels() {
        return settingsLabels;
    }

    public boolean isPhonebookSupported() {
        return phonebookSupported;
    }
}
