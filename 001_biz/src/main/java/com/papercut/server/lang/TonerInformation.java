package com.papercut.server.lang;

import com.papercut.server.lang.TonerLevel.TonerLevelError;

import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * The toner levels of one printer, as last read from it. Levels are fractions from 0.0 to 1.0. A
 * colour with no reading has no entry; a colour whose level could not be read has an entry with
 * an error and no percentage.
 */
public final class TonerInformation {

    public enum TonerColor {
        Black("toner.black", "black"),
        Cyan("toner.cyan", "cyan"),
        Magenta("toner.magenta", "magenta"),
        Yellow("toner.yellow", "yellow"),
        Red("toner.red", "red"),
        Green("toner.green", "green"),
        Blue("toner.blue", "blue");

        private final String printerAttribName;
        private final String snmpColorName;

        TonerColor(String printerAttribName, String snmpColorName) {
            this.printerAttribName = printerAttribName;
            this.snmpColorName = snmpColorName;
        }

        /**
         * @return the printer attribute holding this colour's level
         */
        public String getPrinterAttribName() {
            return printerAttribName;
        }

        public String getSnmpColorName() {
            return snmpColorName;
        }

        /**
         * @return the printer attribute holding when a low toner notice was last sent for this
         *         colour
         */
        public String getTonerLowNotifyPrinterAttrib() {
            return printerAttribName + ".low-notify-sent-time";
        }

        private String getErrorPrinterAttrib() {
            return printerAttribName + ".error";
        }
    }

    public enum TonerStatus {
        VeryLow, Low, OK
    }

    private static final String LAST_UPDATED_ATTRIB = "toner.last-updated";

    private final Date lastUpdated;
    private final Map<TonerColor, TonerLevel> tonerLevels = new EnumMap<>(TonerColor.class);

    public TonerInformation(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public static TonerInformation loadFromPrinterAttribs(Attributes attrs) {
        TonerInformation ti = new TonerInformation(attrs.getDate(LAST_UPDATED_ATTRIB, new Date(0)));
        for (TonerColor color : TonerColor.values()) {
            Optional<TonerLevelError> error = attrs.getString(color.getErrorPrinterAttrib())
                    .map(TonerLevelError::valueOf);
            double pct = attrs.getDouble(color.getPrinterAttribName(), -1.0);
            if (error.isPresent()) {
                ti.setTonerLevel(color, new TonerLevel(error.get()));
            } else if (pct >= 0.0) {
                ti.setTonerLevel(color, new TonerLevel(pct));
            }
        }
        return ti;
    }

    /**
     * Writes every colour's level; colours with no entry have their attributes removed, so a later
     * load gives the same information back.
     */
    public void saveToPrinterAttribs(Attributes attrs) {
        attrs.setDate(LAST_UPDATED_ATTRIB, getLastUpdated());
        for (TonerColor color : TonerColor.values()) {
            TonerLevel level = tonerLevels.get(color);
            Optional<Double> pct = level == null ? Optional.empty() : level.getPercent();
            Optional<TonerLevelError> error = level == null ? Optional.empty() : level.getError();
            if (pct.isPresent()) {
                attrs.setDouble(color.getPrinterAttribName(), pct.get());
            } else {
                attrs.remove(color.getPrinterAttribName());
            }
            if (error.isPresent()) {
                attrs.setString(color.getErrorPrinterAttrib(), error.get().name());
            } else {
                attrs.remove(color.getErrorPrinterAttrib());
            }
        }
    }

    /**
     * Sets the level of one colour; null removes it.
     */
    public void setTonerLevel(TonerColor color, @Nullable TonerLevel level) {
        if (level == null) {
            tonerLevels.remove(color);
        } else {
            tonerLevels.put(color, level);
        }
    }

    public Optional<TonerLevel> getTonerLevel(TonerColor color) {
        return Optional.ofNullable(tonerLevels.get(color));
    }

    public Map<TonerColor, TonerLevel> getTonerLevels() {
        return Collections.unmodifiableMap(tonerLevels);
    }

    public Optional<Double> getTonerPercent(TonerColor color) {
        return getTonerLevel(color).flatMap(TonerLevel::getPercent);
    }

    /**
     * @return true if any colour has a level, even one that only holds an error
     */
    public boolean hasTonerInfo() {
        return !tonerLevels.isEmpty();
    }

    /**
     * @return true if any colour has a level percentage
     */
    public boolean hasTonerLevelPercentages() {
        return tonerLevels.values().stream().anyMatch(TonerLevel::hasTonerLevelInfo);
    }

    /**
     * @return the lowest percentage of all colours, or empty if none has one
     */
    public Optional<Double> getLowestTonerValue() {
        return tonerLevels.values().stream()
                .map(TonerLevel::getPercent)
                .flatMap(Optional::stream)
                .min(Double::compare);
    }

    /**
     * Status of the lowest toner. Each threshold is an exclusive upper bound: a level below
     * veryLowThreshold is VeryLow, else below lowThreshold is Low. No percentages count as OK.
     */
    public TonerStatus getTonerStatus(double veryLowThreshold, double lowThreshold) {
        return getLowestTonerValue().map(v -> toStatus(v, veryLowThreshold, lowThreshold)).orElse(TonerStatus.OK);
    }

    /**
     * As {@link #getTonerStatus(double, double)}, for one colour.
     */
    public TonerStatus getTonerStatusForColor(double veryLowThreshold, double lowThreshold, TonerColor color) {
        return getTonerPercent(color).map(v -> toStatus(v, veryLowThreshold, lowThreshold)).orElse(TonerStatus.OK);
    }

    private static TonerStatus toStatus(double value, double veryLowThreshold, double lowThreshold) {
        if (value < veryLowThreshold) {
            return TonerStatus.VeryLow;
        }
        if (value < lowThreshold) {
            return TonerStatus.Low;
        }
        return TonerStatus.OK;
    }

    /**
     * @return e.g. "Black: 8%"; just the colour name if it has no percentage, or "" if it has no
     *         level
     */
    public String getTonerLevelText(Locale locale, TonerColor color) {
        TonerLevel level = tonerLevels.get(color);
        if (level == null) {
            return "";
        }
        if (!level.hasTonerLevelInfo()) {
            return color.name();
        }
        return color.name() + ": " + level.getDescription(locale);
    }

    /**
     * @return the text of every colour that has a level, in colour order, e.g. "Black: 8%, Cyan: 40%"
     */
    public String getTonerLevelText(Locale locale) {
        return tonerLevels.keySet().stream().map(color -> getTonerLevelText(locale, color))
                .collect(Collectors.joining(", "));
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this).append("lastUpdated", lastUpdated)
                .append("tonerLevels", tonerLevels).toString();
    }
}
