package com.papercut.device.web.scan;

import biz.brarorex.pcng.util.tuple.Pair;

import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.scan.ColorModeEnum;
import com.papercut.server.lang.scan.DPIEnum;
import com.papercut.server.lang.scan.DuplexModeEnum;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.OrientationEnum;
import com.papercut.server.lang.scan.ScanActionSettings;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

/**
 * The scan the user is setting up on the device web pages: the chosen scan action and the scan
 * settings. One instance per HTTP session; singletons reach it through a class-based proxy.
 */
@Component
@Scope(value = WebApplicationContext.SCOPE_SESSION, proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ScanSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private long scanActionId;
    private ColorModeEnum colorMode;
    private FileTypeEnum fileType;
    private DuplexModeEnum duplexMode;
    private DPIEnum dpi;
    private PaperSizeEnum paperSize;
    private OrientationEnum orientation;
    private boolean forceScanPrompt;

    public long getScanActionId() {
        return scanActionId;
    }

    public void setScanActionId(final long scanActionId) {
        this.scanActionId = scanActionId;
    }

    public ColorModeEnum getColorMode() {
        return colorMode;
    }

    public void setColorMode(final ColorModeEnum colorMode) {
        this.colorMode = colorMode;
    }

    public FileTypeEnum getFileType() {
        return fileType;
    }

    public void setFileType(final FileTypeEnum fileType) {
        this.fileType = fileType;
    }

    public DuplexModeEnum getDuplexMode() {
        return duplexMode;
    }

    public void setDuplexMode(final DuplexModeEnum duplexMode) {
        this.duplexMode = duplexMode;
    }

    public DPIEnum getDpi() {
        return dpi;
    }

    public void setDpi(final DPIEnum dpi) {
        this.dpi = dpi;
    }

    public PaperSizeEnum getPaperSize() {
        return paperSize;
    }

    public void setPaperSize(final PaperSizeEnum paperSize) {
        this.paperSize = paperSize;
    }

    public OrientationEnum getOrientation() {
        return orientation;
    }

    public void setOrientation(final OrientationEnum orientation) {
        this.orientation = orientation;
    }

    /**
     * Whether the user is asked, after each page, to scan more pages or finish.
     */
    public boolean isForceScanPrompt() {
        return forceScanPrompt;
    }

    public void setForceScanPrompt(final boolean forceScanPrompt) {
        this.forceScanPrompt = forceScanPrompt;
    }

    /**
     * Takes the scan action's default of each setting the action has, as a newly chosen action's
     * settings.
     */
    public void useDefaultsOf(final ScanActionSettings defaults) {
        setColorMode(defaultOf(defaults.getColorMode()));
        setFileType(defaultOf(defaults.getFileType()));
        setDuplexMode(defaultOf(defaults.getDuplexMode()));
        setDpi(defaultOf(defaults.getDPI()));
        setPaperSize(defaultOf(defaults.getPaperSize()));
        setOrientation(defaultOf(defaults.getOrientation()));
    }

    @Nullable
    private static <E> E defaultOf(@Nullable final Pair<E, Boolean> setting) {
        return setting == null ? null : setting.get0();
    }

    /**
     * A detached copy (not a proxy), so a running scan keeps its settings while the user changes
     * the session's settings.
     */
    public ScanSettings copy() {
        ScanSettings copy = new ScanSettings();
        copy.scanActionId = getScanActionId();
        copy.colorMode = getColorMode();
        copy.fileType = getFileType();
        copy.duplexMode = getDuplexMode();
        copy.dpi = getDpi();
        copy.paperSize = getPaperSize();
        copy.orientation = getOrientation();
        copy.forceScanPrompt = isForceScanPrompt();
        return copy;
    }

    @Override
    public String toString() {
        return "ScanSettings{scanActionId=" + scanActionId + ", colorMode=" + colorMode + ", fileType=" + fileType
                + ", duplexMode=" + duplexMode + ", dpi=" + dpi + ", paperSize=" + paperSize
                + ", orientation=" + orientation + ", forceScanPrompt=" + forceScanPrompt + "}";
    }
}
