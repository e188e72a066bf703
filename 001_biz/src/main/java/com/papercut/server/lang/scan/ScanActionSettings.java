package com.papercut.server.lang.scan;

import biz.brarorex.pcng.util.tuple.Pair;

import com.papercut.server.lang.PaperSizeEnum;

import java.io.Serializable;
import java.util.Collection;

import javax.annotation.Nullable;

import org.apache.commons.lang.enums.Enum;

/**
 * The scan settings of a scan action: for each setting its default value and whether the user may
 * change it.
 */
@SuppressWarnings("unchecked")
public abstract class ScanActionSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * @return the default value and edit flag of the setting of the given enum type, or null
     */
    @Nullable
    public abstract Pair<? extends Enum, Boolean> get(Class<? extends Enum> type);

    public abstract Collection<Pair<? extends Enum, Boolean>> getAll();

    public boolean has(Class<? extends Enum> type) {
        return get(type) != null;
    }

    @Nullable
    public Pair<FileTypeEnum, Boolean> getFileType() {
        return (Pair<FileTypeEnum, Boolean>) get(FileTypeEnum.class);
    }

    @Nullable
    public Pair<DPIEnum, Boolean> getDPI() {
        return (Pair<DPIEnum, Boolean>) get(DPIEnum.class);
    }

    @Nullable
    public Pair<ColorModeEnum, Boolean> getColorMode() {
        return (Pair<ColorModeEnum, Boolean>) get(ColorModeEnum.class);
    }

    @Nullable
    public Pair<DuplexModeEnum, Boolean> getDuplexMode() {
        return (Pair<DuplexModeEnum, Boolean>) get(DuplexModeEnum.class);
    }

    @Nullable
    public Pair<OrientationEnum, Boolean> getOrientation() {
        return (Pair<OrientationEnum, Boolean>) get(OrientationEnum.class);
    }

    @Nullable
    public Pair<PaperSizeEnum, Boolean> getPaperSize() {
        return (Pair<PaperSizeEnum, Boolean>) get(PaperSizeEnum.class);
    }
}
