package com.papercut.server.lang.scan;

import com.papercut.server.lang.PaperSizeEnum;

import java.io.Serializable;

import org.apache.commons.lang.enums.Enum;

/**
 * The settings chosen for one scan job, one value per setting type.
 *
 * @param <T> the type of a setting value
 */
public abstract class ScanJobSettings<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * @return the value of the setting of the given enum type, or null if it is not set
     */
    protected abstract T get(Class<? extends Enum> type);

    public T getFileType() {
        return get(FileTypeEnum.class);
    }

    public T getDPI() {
        return get(DPIEnum.class);
    }

    public T getColorMode() {
        return get(ColorModeEnum.class);
    }

    public T getOrientation() {
        return get(OrientationEnum.class);
    }

    public T getPaperSize() {
        return get(PaperSizeEnum.class);
    }

    public T getKeepSingleFile() {
        return get(SingleFileEnum.class);
    }

    public T getClockwiseRotation() {
        return get(ClockwiseRotationEnum.class);
    }
}
