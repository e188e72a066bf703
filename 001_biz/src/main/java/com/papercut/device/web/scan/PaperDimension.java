package com.papercut.device.web.scan;

import com.papercut.server.lang.PaperSizeEnum;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * The range of paper sizes a scanner takes, in millimetres. As a predicate it accepts the paper
 * sizes that fit the range as they are (not rotated).
 */
public class PaperDimension implements Predicate<PaperSizeEnum>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Allowed rounding difference, in millimetres, from converting between units.
     */
    private static final double TOLERANCE_MM = 1.0;

    private final double minWidth;
    private final double minHeight;
    private final double maxWidth;
    private final double maxHeight;

    /**
     * An empty range, which accepts no paper size.
     */
    public PaperDimension() {
        this(0, 0, 0, 0);
    }

    public PaperDimension(final double minWidth, final double minHeight, final double maxWidth,
            final double maxHeight) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    public double getMinWidth() {
        return minWidth;
    }

    public double getMinHeight() {
        return minHeight;
    }

    public double getMaxWidth() {
        return maxWidth;
    }

    public double getMaxHeight() {
        return maxHeight;
    }

    /**
     * The range covering this one and the other one. An empty range does not lower the minimum.
     */
    public PaperDimension max(final PaperDimension other) {
        if (other.isEmpty()) {
            return this;
        }
        if (isEmpty()) {
            return other;
        }
        return new PaperDimension(Math.min(minWidth, other.minWidth), Math.min(minHeight, other.minHeight),
                Math.max(maxWidth, other.maxWidth), Math.max(maxHeight, other.maxHeight));
    }

    private boolean isEmpty() {
        return maxWidth <= 0 || maxHeight <= 0;
    }

    @Override
    public boolean test(final PaperSizeEnum paperSize) {
        double width = paperSize.getWidthMM();
        double height = paperSize.getHeightMM();
        if (isEmpty() || width <= 0 || height <= 0) {
            return false;
        }
        return width + TOLERANCE_MM >= minWidth && width - TOLERANCE_MM <= maxWidth
                && height + TOLERANCE_MM >= minHeight && height - TOLERANCE_MM <= maxHeight;
    }

    @Override
    public String toString() {
        return "PaperDimension{min=" + minWidth + "x" + minHeight + ", max=" + maxWidth + "x" + maxHeight + "}";
    }
}
