/*
 * Holds the settings a device can scan with, one ordered set per setting type. Subclasses and
 * callers add to the sets through the getters, which return the live sets. asMap copies the sets
 * into lists for recording, and toString prints them through a builder that subclasses can extend.
 */
package com.papercut.device.web.scan;

import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.scan.ColorModeEnum;
import com.papercut.server.lang.scan.DPIEnum;
import com.papercut.server.lang.scan.DuplexModeEnum;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.OrientationEnum;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * The scan settings a device supports. Subclasses fill the sets from what the device reports.
 */
public class ScanCapabilities {

    /**
     * LinkedHashSet keeps values in the order they were first added and ignores repeats, so the
     * reported order carries through into asMap.
     */
    private final Set<ColorModeEnum> colorModes = new LinkedHashSet<>();
    private final Set<DPIEnum> dpis = new LinkedHashSet<>();
    private final Set<DuplexModeEnum> duplexModes = new LinkedHashSet<>();
    private final Set<FileTypeEnum> fileTypes = new LinkedHashSet<>();
    private final Set<PaperSizeEnum> paperSizes = new LinkedHashSet<>();
    private final Set<OrientationEnum> orientations = new LinkedHashSet<>();

    /**
     * Returns the backing set itself, so adding to the result changes these capabilities.
     */
    public Set<ColorModeEnum> getColorModes() {
        return colorModes;
    }

    public Set<DPIEnum> getDpis() {
        return dpis;
    }

    public Set<DuplexModeEnum> getDuplexModes() {
        return duplexModes;
    }

    public Set<FileTypeEnum> getFileTypes() {
        return fileTypes;
    }

    public Set<PaperSizeEnum> getPaperSizes() {
        return paperSizes;
    }

    public Set<OrientationEnum> getOrientations() {
        return orientations;
    }

    /**
     * The capabilities as lists keyed by each setting's mapping key (e.g. "scan-dpi"), the form in
     * which device capabilities are recorded.
     */
    public Map<String, List<? extends org.apache.commons.lang.enums.Enum>> asMap() {
        // Keys go in a fixed order and each list is a copy, so changing a set later does not alter
        // a map already returned. An empty set still gives its key with an empty list.
        Map<String, List<? extends org.apache.commons.lang.enums.Enum>> map = new LinkedHashMap<>();
        map.put(ColorModeEnum.getMappingKey(), new ArrayList<>(colorModes));
        map.put(DPIEnum.getMappingKey(), new ArrayList<>(dpis));
        map.put(DuplexModeEnum.getMappingKey(), new ArrayList<>(duplexModes));
        map.put(FileTypeEnum.getMappingKey(), new ArrayList<>(fileTypes));
        map.put(PaperSizeEnum.getMappingKey(), new ArrayList<>(paperSizes));
        map.put(OrientationEnum.getMappingKey(), new ArrayList<>(orientations));
        return map;
    }

    /**
     * A builder with the common capabilities appended; subclasses add their own before
     * {@code toString()}.
     */
    protected ToStringBuilder getToStringBuilder() {
        // SHORT_PREFIX_STYLE prints the short name of the runtime class, so a subclass's output
        // starts with its own name followed by the fields in brackets.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("colorModes", colorModes)
                .append("dpis", dpis)
                .append("duplexModes", duplexModes)
                .append("fileTypes", fileTypes)
                .append("paperSizes", paperSizes)
                .append("orientations", orientations);
    }

    @Override
    public String toString() {
        // Calls the overridable builder, so fields a subclass appends appear here too.
        return getToStringBuilder().toString();
    }
}
