/*
 * Holds a printer's toner levels, one fraction between 0 and 1 per colour, along with the time
 * they were last updated, and copies them to and from a printer's attribute set. Every write goes
 * through setTonerPercent. It caps values at 1.0 and treats a negative value as "no reading" by
 * dropping the colour. Reads give -1.0 for a colour with no reading, and saving then removes that
 * attribute. The overall status comes from the lowest known level compared with the TonerStatus
 * thresholds.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

public final class TonerInformation {

    /**
     * Each colour carries the attribute key that loadFromPrinterAttribs and saveToPrinterAttribs
     * read and write, plus a lowercase colour name.
     */
    public static enum TonerColor {
        Black("toner.black", "black"),
        Cyan("toner.cyan", "cyan"),
        Magenta("toner.magenta", "magenta"),
        Yellow("toner.yellow", "yellow"),
        Red("toner.red", "red"),
        Green("toner.green", "green"),
        Blue("toner.blue", "blue");

        private final String _printerAttribName;
        private final String _snmpColorName;

        TonerColor(String printerAttribName, String snmpColorName) {
            _printerAttribName = printerAttribName;
            _snmpColorName = snmpColorName;
        }

        public String getPrinterAttribName() {
            return _printerAttribName;
        }

        public String getSnmpColorName() {
            return _snmpColorName;
        }
    }

    /**
     * The thresholds are exclusive upper bounds, tested by getTonerStatus in the order VeryLow and
     * then Low; OK's value is never compared.
     */
    public static enum TonerStatus {
        VeryLow(0.1), Low(0.3), OK(1.0);

        private double _threshold;

        private TonerStatus(double threshold) {
            _threshold = threshold;
        }

        public final double getThreshold() {
            return _threshold;
        }
    }

    private final Date _lastUpdated;
    /**
     * An EnumMap iterates in enum declaration order. It only ever holds values from 0 to 1.0,
     * because all writes are filtered by setTonerPercent.
     */
    private final Map<TonerColor, Double> _tonerLevels = new EnumMap<TonerColor, Double>(TonerColor.class);

    public TonerInformation(Date lastUpdated) {
        _lastUpdated = lastUpdated;
    }

    /**
     * The copy goes through setTonerPercent, so values above 1 are capped and negative ones are
     * skipped. A null map or a null value throws a NullPointerException.
     */
    public TonerInformation(Map<TonerColor, Double> tonerPercents, Date lastUpdated) {
        this(lastUpdated);
        for (Map.Entry<TonerColor, Double> entry : tonerPercents.entrySet()) {
            setTonerPercent(entry.getKey(), entry.getValue());
        }
    }

    public static TonerInformation loadFromPrinterAttribs(Attributes attrs) {
        // The epoch (Date(0)) is passed as the fallback timestamp.
        TonerInformation ti = new TonerInformation(attrs.getDate("toner.last-updated", new Date(0)));
        for (TonerColor color : TonerColor.values()) {
            // -1.0 is passed as the fallback. Any negative value read leaves that colour without a
            // level.
            ti.setTonerPercent(color, attrs.getDouble(color.getPrinterAttribName(), -1.0));
        }
        return ti;
    }

    public void saveToPrinterAttribs(Attributes attrs) {
        attrs.setDate("toner.last-updated", getLastUpdated());
        for (TonerColor color : TonerColor.values()) {
            // For a colour with no stored level this is -1.0, so its attribute is removed and the
            // attribute set keeps matching the map.
            double pct = getTonerPercent(color);
            if (pct < 0.0) {
                attrs.remove(color.getPrinterAttribName());
            } else {
                attrs.setDouble(color.getPrinterAttribName(), pct);
            }
        }
    }

    public boolean hasTonerInfo() {
        return _tonerLevels.size() > 0;
    }

    public double getLowestTonerValue() {
        // The search starts at the 1.0 cap, so an empty map yields 1.0. For example, Black 0.25
        // and Cyan 0.8 give 0.25.
        double lowest = 1.0;
        for (Double value : _tonerLevels.values()) {
            if (value >= 0.0) {
                lowest = Math.min(lowest, value);
            }
        }
        return lowest;
    }

    public double getTonerPercent(TonerColor color) {
        Double d = _tonerLevels.get(color);
        return (d == null ? -1.0 : d);
    }

    /**
     * Sets the toner percent. If percent > 1 then it is set to 1. If percent is
     * less than zero - the level is removed.
     */
    public void setTonerPercent(TonerColor color, double percent) {
        // NaN fails this test, so it removes the colour just as a negative value does. Exactly 0
        // is stored.
        if (percent >= 0) {
            _tonerLevels.put(color, Math.min(1.0, percent));
        } else {
            _tonerLevels.remove(color);
        }
    }

    public TonerStatus getTonerStatus() {
        // A printer with no readings reports OK rather than a warning.
        if (!hasTonerInfo()) {
            return TonerStatus.OK;
        }
        double minVal = getLowestTonerValue();
        // Example: a lowest level of 0.05 gives VeryLow. A level of exactly 0.1 is not below 0.1,
        // so it falls through to Low. A level of 0.3 gives OK.
        if (minVal < TonerStatus.VeryLow.getThreshold()) {
            return TonerStatus.VeryLow;
        }
        if (minVal < TonerStatus.Low.getThreshold()) {
            return TonerStatus.Low;
        }
        return TonerStatus.OK;
    }

    public String getTonerLevelText(Locale locale) {
        if (_tonerLevels.size() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Walking the enum rather than the map fixes the output order, for example "Black: …,
        // Cyan: …", and skips colours with no reading.
        for (TonerColor color : TonerColor.values()) {
            Double pct = _tonerLevels.get(color);
            if (pct != null) {
                // The separator goes only before the second and later entries.
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(color.name()).append(": ").append(Formatter.formatPercentage(pct, 0, locale));
            }
        }
        return sb.toString();
    }

    public final Date getLastUpdated() {
        return _lastUpdated;
    }

    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this).append("lastUpdated", _lastUpdated).append("tonerLevels", _tonerLevels).toString();
    }
}
