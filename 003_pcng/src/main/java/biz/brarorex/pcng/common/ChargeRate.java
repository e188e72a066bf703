/*
 * Represents a named charge adjustment and applies it to a job cost; the adjustment is either a
 * percentage multiplier or a fixed amount added per page, per job or per copy. Instances are
 * immutable and are checked in the constructor. They are built from text by parse and
 * stringToList, written back to text by toStringFormat and listToString, and shown to users by
 * toString with localized messages. The static adjustCost applies fixed amounts before
 * percentages, and merge combines two lists keyed by description.
 */
package biz.brarorex.pcng.common;

import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ChargeRate implements Serializable {
    private static final Logger logger = LoggerFactory.getLogger(ChargeRate.class);

    private static final long serialVersionUID = 1L;

    /**
     * Percentage amounts are held as a multiplier out of 100, so 100.0 leaves the cost unchanged;
     * display text shows the difference from this value.
     */
    private static final double DEFAULT_RATE = 100.0;
    /**
     * Matches what formatPercentForDisplay is meant to show for 100.0, that is, a change of zero.
     */
    private static final String DEFAULT_RATE_FORMATTED = "+0.0%";
    private static final char VALUE_SEPERATOR = ':';
    private static final char LIST_SEPERATOR = ',';

    public enum ChargeRateType {
        Percentage, PerPage, PerJob, PerCopy
    }

    private final String _description;
    private final double _amount;
    private final String _formattedAmount;
    private final ChargeRateType _type;

    /**
     * Description and formatted amount are trimmed and turned to empty rather than null. Every
     * type needs a description, and fixed-amount types also need a formatted amount. A percentage
     * below zero is rejected, but zero is accepted and turns any cost into zero.
     */
    public ChargeRate(String description, double amount, String formattedAmount, ChargeRateType type) {
        if (type == null) {
            throw new NullPointerException("Null charge rate type");
        }
        this._amount = amount;
        this._description = StringUtils.trimToEmpty(description);

        this._type = type;

        this._formattedAmount = StringUtils.trimToEmpty(formattedAmount);

        if (_type != ChargeRateType.Percentage && _formattedAmount.isEmpty()) {
            throw new IllegalArgumentException("empty formatted amount for currency charge rate");
        }

        if (_description.isEmpty()) {
            throw new IllegalArgumentException("charge rate description required");
        }

        if (_type == ChargeRateType.Percentage && amount < 0.0) {
            throw new IllegalArgumentException("charge rate % must not be negative");
        }
    }

    public static ChargeRate getDefaultChargeRate() {
        return new ChargeRate(Messages.getString(ChargeRate.class, "ChargeRate.DEFAULT"),
                DEFAULT_RATE, DEFAULT_RATE_FORMATTED, ChargeRateType.Percentage);
    }

    /**
     * A percentage within 0.0001 of 100 counts as no adjustment, so 100.00005 gives false and
     * 100.5 gives true; fixed-amount types adjust whenever the amount is non-zero, negative
     * amounts included.
     */
    public boolean doesRateAdjustCost() {
        return switch (_type) {
            case Percentage -> {
                double tolerance = 0.0001;
                yield getAmount() > DEFAULT_RATE + tolerance || getAmount() < DEFAULT_RATE - tolerance;
            }
            case ChargeRateType.PerPage, ChargeRateType.PerJob, ChargeRateType.PerCopy -> getAmount() != 0.0;
        };
    }

    public String getDescription() {
        return _description;
    }

    public double getAmount() {
        return _amount;
    }

    public String getFormattedAmount() {
        return _formattedAmount;
    }

    public ChargeRateType getType() {
        return _type;
    }

    /**
     * Per-page and per-copy rates multiply the amount by the count and add nothing when the count
     * is zero or negative, while per-job adds the amount once. The default branch covers
     * Percentage and scales the cost, e.g. cost 10.0 at amount 90.0 gives 9.0.
     */
    public double adjustCost(double cost, int totalPages, int copies) {
        var result = switch (_type) {
            case ChargeRateType.PerPage -> cost + (totalPages <= 0 ? 0.0 : totalPages * _amount);
            case ChargeRateType.PerJob -> cost + _amount;
            case ChargeRateType.PerCopy -> cost + (copies <= 0 ? 0.0 : copies * _amount);
            default -> cost * (_amount / 100.0);
        };

        if (logger.isDebugEnabled() && cost != result) {
            logger.debug("Adjust {} to {} - {}", cost, result, toStringFormat(false));
        }
        return result;
    }

    /**
     * Sorts a copy, so the caller's list keeps its order. The comparator pushes percentage rates
     * after all others, and the stable sort keeps input order within each group. Each rate's
     * output feeds the next: cost 10.0 with a 0.5 per-job rate and a 200.0 percentage gives (10.0
     * + 0.5) * 2 = 21.0.
     */
    public static double adjustCost(double cost, List<ChargeRate> ratesIn, int totalPages, int copies) {
        var rates = new ArrayList<>(ratesIn);

        rates.sort((r1, r2) -> {
            var t1 = r1.getType();
            var t2 = r2.getType();

            if (t1 == t2) {
                return 0;
            } else if (t1 == ChargeRateType.Percentage) {
                return 1;
            } else if (t2 == ChargeRateType.Percentage) {
                return -1;
            }

            return 0;
        });

        var result = cost;
        for (ChargeRate rate : rates) {
            result = rate.adjustCost(result, totalPages, copies);
        }

        return result;
    }

    /**
     * Expects "description:amount" with an optional third ":formatted" field; null or blank input
     * gives null, fewer than two fields throws, and fields after the third are ignored. The amount
     * is lowercased first, so its suffix matches in any case, e.g. "2PP" is per page.
     */
    public static ChargeRate parse(String s) {
        s = StringUtils.trimToNull(s);

        if (StringUtils.isNotBlank(s)) {
            String[] a = s.split(String.valueOf(VALUE_SEPERATOR));

            if (a.length < 2) {
                throw new IllegalArgumentException("Unexpected ChargeRate text format: " + s);
            }

            var desc = a[0];
            var amountStr = StringUtils.trimToEmpty(a[1]).toLowerCase();
            double amount;
            ChargeRateType type;

            if (amountStr.endsWith("%")) {
                type = ChargeRateType.Percentage;
                // A signed percentage is read as a change from 100, so "-10%" gives 90.0 and
                // "+0.0%" gives 100.0; an unsigned "90%" is taken as the multiplier 90.0 itself.
                if (amountStr.startsWith("+") || amountStr.startsWith("-")) {
                    amount = DEFAULT_RATE + Double.parseDouble(amountStr.replace("%", ""));
                } else {
                    amount = Double.parseDouble(amountStr.replace("%", ""));
                }
            } else if (amountStr.endsWith("pp")) {
                type = ChargeRateType.PerPage;
                amount = Double.parseDouble(amountStr.replace("pp", ""));
            } else if (amountStr.endsWith("pj")) {
                type = ChargeRateType.PerJob;
                amount = Double.parseDouble(amountStr.replace("pj", ""));
            } else if (amountStr.endsWith("pc")) {
                type = ChargeRateType.PerCopy;
                amount = Double.parseDouble(amountStr.replace("pc", ""));
            } else {
                throw new IllegalArgumentException("Unknown charge rate type: " + amountStr);
            }

            // A blank or absent third field is derived from the amount: percentages show their
            // change from 100, and fixed amounts show two decimals with "+" prefixed only when the
            // amount is zero or positive.
            String formattedAmount;
            if (a.length > 2 && StringUtils.isNotBlank(a[2])) {
                formattedAmount = StringUtils.trimToEmpty(a[2]);
            } else {
                if (type == ChargeRateType.Percentage) {
                    formattedAmount = formatPercentForDisplay(amount, null);
                } else {
                    formattedAmount = ((amount >= 0.0) ? "+" : "") +
                            Formatter.formatNumber(amount, 2, null);
                }
            }

            return new ChargeRate(desc, amount, formattedAmount, type);
        }

        return null;
    }

    /**
     * Writes the text parse reads back. Percentages are written unsigned as the absolute
     * multiplier, e.g. 120.0 becomes "desc:120.0%", which parse reads as 120.0 again.
     */
    public String toStringFormat(boolean includeFormattedAmount) {
        return switch (_type) {
            case Percentage -> getDescription() +
                    VALUE_SEPERATOR + getAmount() + "%" +
                    (includeFormattedAmount ? VALUE_SEPERATOR + _formattedAmount : "");
            case ChargeRateType.PerPage -> getDescription() +
                    VALUE_SEPERATOR + getAmount() + "pp" +
                    (includeFormattedAmount ? VALUE_SEPERATOR + _formattedAmount : "");
            case ChargeRateType.PerJob -> getDescription() +
                    VALUE_SEPERATOR + getAmount() + "pj" +
                    (includeFormattedAmount ? VALUE_SEPERATOR + _formattedAmount : "");
            case ChargeRateType.PerCopy -> getDescription() +
                    VALUE_SEPERATOR + getAmount() + "pc" +
                    (includeFormattedAmount ? VALUE_SEPERATOR + _formattedAmount : "");
        };
    }

    @Override
    public String toString() {
        return toString(null);
    }

    /**
     * Fixed-amount types place the stored formatted amount inside a localized message for their
     * type; percentages ignore the stored text and format the amount again for the given locale.
     */
    public String toString(Locale l) {
        return switch (_type) {
            case ChargeRateType.PerPage -> getDescription() + " (" +
                    Messages.getString(getClass(), l, "ChargeRate.PER_PAGE", getFormattedAmount()) + ")";
            case ChargeRateType.PerJob -> getDescription() + " (" +
                    Messages.getString(getClass(), l, "ChargeRate.PER_JOB", getFormattedAmount()) + ")";
            case ChargeRateType.PerCopy -> getDescription() + " (" +
                    Messages.getString(getClass(), l, "ChargeRate.PER_COPY", getFormattedAmount()) + ")";
            default -> {
                var pctStr = formatPercentForDisplay(getAmount(), l);
                yield getDescription() + " (" + pctStr + ")";
            }
        };
    }

    /**
     * Shows the change from 100: 120.0 gives a delta of 20.0 shown with a "+". A negative delta
     * gets no prefix and depends on the formatted number for its minus sign.
     */
    private static String formatPercentForDisplay(double amount, Locale l) {
        double delta = amount - DEFAULT_RATE;
        final String sign = (delta >= 0.0 ? "+" : "");
        return sign + Formatter.formatNumber(delta, 1, l) + "%";
    }

    /**
     * Separators go only between items, so an empty list gives an empty string.
     */
    public static String listToString(List<ChargeRate> chargeRates, boolean includeFormattedAmount) {
        var sb = new StringBuilder();
        for (var cr : chargeRates) {
            if (!sb.isEmpty()) {
                sb.append(LIST_SEPERATOR);
            }
            sb.append(cr.toStringFormat(includeFormattedAmount));
        }
        return sb.toString();
    }

    /**
     * Blank entries parse to null and are skipped, so "a:+10%,,b:1pj" yields two rates. A
     * malformed entry throws and no list is returned.
     */
    public static List<ChargeRate> stringToList(String s) {
        List<ChargeRate> l = new ArrayList<>();
        if (StringUtils.isNotBlank(s)) {
            String[] a = s.split(String.valueOf(LIST_SEPERATOR));
            for (String v : a) {
                var cr = parse(v);
                if (cr != null) {
                    l.add(cr);
                }
            }
        }
        return l;
    }

    /**
     * Keys are trimmed, lowercased descriptions, so a rate in b replaces a rate in a with the same
     * key. The replacement keeps the position where that key first appeared, and keys found only
     * in b follow all of a's.
     */
    public static List<ChargeRate> merge(List<ChargeRate> a, List<ChargeRate> b) {
        var r = new LinkedHashMap<String, ChargeRate>();

        for (var rate : a) {
            r.put(rate.getDescription().trim().toLowerCase(), rate);
        }

        for (var rate : b) {
            r.put(rate.getDescription().trim().toLowerCase(), rate);
        }

        return new ArrayList<>(r.values());
    }
}
