package com.papercut.server.lang;

import biz.brarorex.pcng.util.Formatter;

import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * The level of one toner: either a fraction from 0.0 to 1.0, or an error telling why no level
 * could be read. A level made with no arguments holds neither.
 */
public final class TonerLevel {

    /**
     * Why a printer could not report a toner level.
     */
    public enum TonerLevelError {
        /** The printer does not know the toner's capacity. */
        CAPACITY_UNKNOWN,
        /** The printer does not know the toner's level. */
        LEVEL_UNKNOWN,
        /** The printer only reports that some toner remains. */
        LEVEL_SOME_TONER
    }

    @Nullable
    private final Double percent;
    @Nullable
    private final TonerLevelError error;

    public TonerLevel() {
        this(null, null);
    }

    /**
     * @param percent the level as a fraction; values above 1.0 are stored as 1.0
     */
    public TonerLevel(double percent) {
        this(Math.min(1.0, percent), null);
    }

    public TonerLevel(TonerLevelError error) {
        this(null, error);
    }

    private TonerLevel(@Nullable Double percent, @Nullable TonerLevelError error) {
        this.percent = percent;
        this.error = error;
    }

    public Optional<Double> getPercent() {
        return Optional.ofNullable(percent);
    }

    public Optional<TonerLevelError> getError() {
        return Optional.ofNullable(error);
    }

    public boolean hasError() {
        return error != null;
    }

    /**
     * @return true if the level holds a percentage
     */
    public boolean hasTonerLevelInfo() {
        return percent != null;
    }

    /**
     * @return the percentage formatted for the locale with no decimals, e.g. "40%", or "" if the
     *         level holds no percentage
     */
    public String getDescription(@Nullable Locale locale) {
        return percent == null ? "" : Formatter.formatPercentage(percent, 0, locale);
    }

    @Override
    public String toString() {
        return error != null ? error.name() : String.valueOf(percent);
    }
}
