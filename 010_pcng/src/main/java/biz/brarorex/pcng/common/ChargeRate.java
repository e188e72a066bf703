/*
 * Represents one named price adjustment: a percentage multiplier, or a fixed amount added per job,
 * per page or per copy. Rates are written as text like "desc:amount[:formatted]", and several are
 * joined by commas. parse and stringToList read that text back, and toStringFormat and
 * listToString write it. The static adjustCost applies a list of rates to a cost, with every
 * fixed-amount rate applied before any percentage. merge combines two lists, keyed by description.
 */
package biz.brarorex.pcng.common;

import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class ChargeRate
{
private static final Log logger = LogFactory.getLog(ChargeRate.class);

/**
 * A percentage of 100 leaves the cost unchanged, so this is the neutral rate that signed
 * percentages are measured from.
 */
private static final double DEFAULT_RATE = 100.0d;
private static final String DEFAULT_RATE_FORMATTED = "+0.0%";
private static final char VALUE_SEPERATOR = ':';
private static final char LIST_SEPERATOR = ',';

public static enum ChargeRateType
{
    Percentage, PerPage, PerJob, PerCopy;
}

private final String _description;
private final double _amount;
private final String _formattedAmount;
private final ChargeRateType _type;

/**
 * Percentage rates may have an empty formatted amount, because display text for them is derived
 * from the amount. Other types must supply it, and every rate needs a non-blank description.
 */
public ChargeRate(String description,double amount, String formattedAmount, ChargeRateType type)
{
    if (type == null)
    {
        throw new NullPointerException("Null charge rate type");
    }
    _amount = amount;
    _description = StringUtils.trimToEmpty(description);
    _type = type;
    _formattedAmount = StringUtils.trimToEmpty(formattedAmount);
    if (_type != ChargeRateType.Percentage && _formattedAmount.length() == 0)
    {
        throw new IllegalArgumentException("empty formatted amount for currency charge rate");
    }
    if (_description.length() == 0)
    {
        throw new IllegalArgumentException("charge rate description required");
    }
    // Only percentages are checked for sign, so a negative per-job, per-page or per-copy amount (a
    // discount) is allowed.
    if (_type == ChargeRateType.Percentage && amount < 0d)
    {
        throw new IllegalArgumentException("charge rate % must not be negative");
    }
}

public static ChargeRate getDefaultChargeRate()
{
    return new ChargeRate(Messages.getString(ChargeRate.class, "ChargeRate.DEFAULT"),DEFAULT_RATE,DEFAULT_RATE_FORMATTED, ChargeRateType.Percentage);
}

/**
 * A percentage counts as neutral within 0.0001 of 100, which avoids floating-point noise such as
 * 100.00000001 reading as a change. A fixed-amount rate counts as neutral only at exactly zero.
 */
public boolean doesRateAdjustCost()
{
    switch (_type)
    {
        case Percentage:
            double tolerance = 0.0001d;
            return getAmount() > (DEFAULT_RATE + tolerance) || getAmount() < (DEFAULT_RATE - tolerance);

        case PerJob:
        case PerPage:
        case PerCopy:
            return (getAmount() != 0d);

        default:
            return true;
    }
}

public String getDescription()
{
    return _description;
}

public double getAmount()
{
    return _amount;
}

public String getFormattedAmount()
{
    return _formattedAmount;
}

public ChargeRateType getType()
{
    return _type;
}

/**
 * Example: with cost 10, 5 pages and 2 copies, a PerPage rate of 0.5 gives 10 + 5*0.5 = 12.5, and
 * a PerCopy rate of 1 gives 12. Non-positive page or copy counts add nothing.
 */
public double adjustCost(double cost, int totalPages, int copies)
{
    final double result;
    switch (_type)
    {
        case PerJob:
            result = cost + _amount;
            break;
        case PerPage:
            result = cost + (totalPages <= 0 ? 0d : totalPages * _amount);
            break;
        case PerCopy:
            result = cost + (copies <= 0 ? 0d : copies * _amount);
            break;
        default:
            // Percentage rates multiply the cost, so 110 turns 10 into 11, and 90 turns it into 9.
            result = cost * (_amount / 100d);
            break;
    }

    if (logger.isDebugEnabled() && cost != result)
    {
        logger.debug("Adjust " + cost + " to " + result + " - " + toStringFormat(false));
    }

    return result;
}

public static double adjustCost(double cost, List<ChargeRate> ratesIn, int totalPages, int copies)
{
    // Copies the list so that sorting leaves the caller's list untouched.
    List<ChargeRate> rates = new ArrayList<ChargeRate>(ratesIn);

    // sort rates in order of absolute first, then percentages
    Collections.sort(rates, new Comparator<ChargeRate>()
    {
        @Override
        public int compare(ChargeRate r1, ChargeRate r2)
        {
            ChargeRateType t1 = r1.getType();
            ChargeRateType t2 = r2.getType();
            // Collections.sort is stable, so rates the comparator treats as equal keep their given
            // order, and only the percentages move to the end.
            if (t1 == t2)
            {
                return 0;
            }
            if (t1 == ChargeRateType.Percentage)
            {
                return 1;
            }
            if (t2 == ChargeRateType.Percentage)
            {
                return -1;
            }
            return 0;
        }});

    // Percentages come last, so they also scale the fixed additions. For example, cost 10 with
    // "+1pj" and "110%" gives (10+1)*1.1 = 12.1, not 10*1.1+1 = 12.
    double result = cost;
    for (ChargeRate rate : rates)
    {
        result = rate.adjustCost(result, totalPages, copies);
    }
    return result;
}

/**
 * Returns null for null or blank input, and throws IllegalArgumentException if there is no ':' or
 * the amount suffix is unknown. Suffixes are matched after lowercasing, so "PP" is accepted.
 */
public static ChargeRate parse(String s)
{
    s = StringUtils.trimToNull(s);
    if (StringUtils.isNotBlank(s))
    {
        String[] parts = s.split(String.valueOf(VALUE_SEPERATOR));
        if (parts.length >= 2)
        {
            double amount;
            final ChargeRateType type;
            String desc = parts[0];
            String amountStr = StringUtils.trimToEmpty(parts[1]).toLowerCase();
            if (amountStr.endsWith("%"))
            {
                type = ChargeRateType.Percentage;

                // signed amounts are deltas from 100%, unsigned amounts are absolute percentages
                if (amountStr.startsWith("+") || amountStr.startsWith("-"))
                {
                    // Example: "+10%" gives 100 + 10 = 110, while "90%" with no sign stays an
                    // absolute 90.
                    amount = DEFAULT_RATE + Double.parseDouble(amountStr.replace("%",""));
                }
                else
                {
                    amount = Double.parseDouble(amountStr.replace("%",""));
                }
            }
            else if (amountStr.endsWith("pp"))
            {
                type = ChargeRateType.PerPage;
                amount = Double.parseDouble(amountStr.replace("pp",""));
            }
            else if (amountStr.endsWith("pj"))
            {
                type = ChargeRateType.PerJob;
                amount = Double.parseDouble(amountStr.replace("pj",""));
            }
            else if (amountStr.endsWith("pc"))
            {
                type = ChargeRateType.PerCopy;
                amount = Double.parseDouble(amountStr.replace("pc",""));
            }
            else
            {
                throw new IllegalArgumentException("Unknown charge rate type: " + amountStr);
            }

            String formattedAmount;
            // A third field overrides the display text. Without one it is built from the amount,
            // for example 110 becomes "+10.0%", and 0.5 per page becomes "+" followed by the
            // amount formatted to 2 decimals.
            if (parts.length > 2 && StringUtils.isNotBlank(parts[2]))
            {
                formattedAmount = StringUtils.trimToEmpty(parts[2]);
            }
            else
            {
                if (type == ChargeRateType.Percentage)
                {
                    formattedAmount = formatPercentForDisplay(amount, null);
                }
                else
                {
                    formattedAmount = (amount >= 0d ? "+" : "") + Formatter.formatNumber(amount, 2, null);
                }

            }
            return new ChargeRate(desc, amount, formattedAmount, type);
        }
        else
        {
            throw new IllegalArgumentException("Unexpected ChargeRate text format: " + s);
        }
    }
    return null;
}


/**
 * Produces text that parse can read. The amount is written unsigned, for example "Colour:110.0%",
 * so parse reads it back as an absolute percentage, which keeps the value the same.
 */
public String toStringFormat(boolean includeFormattedAmount)
{
    switch (_type)
    {
        case PerJob:
            return getDescription() + VALUE_SEPERATOR + Double.toString(getAmount()) + "pj" + (includeFormattedAmount ? VALUE_SEPERATOR + _formattedAmount :  "");
        case PerPage:
            return getDescription() + VALUE_SEPERATOR + Double.toString(getAmount()) + "pp" + (includeFormattedAmount ? VALUE_SEPERATOR + _formattedAmount :  "");
        case PerCopy:
            return getDescription() + VALUE_SEPERATOR + Double.toString(getAmount()) + "pc" + (includeFormattedAmount ? VALUE_SEPERATOR + _formattedAmount :  "");
        default:
            return getDescription() + VALUE_SEPERATOR + Double.toString(getAmount()) + "%" + (includeFormattedAmount ? VALUE_SEPERATOR + _formattedAmount :  "");
    }
}

/**
 * <b>Note:</b> This is purely for display rather than serialization. See {@link #parse(String)}.
 */
@Override
public String toString()
{
    return toString(null);
}

/**
 * Fixed-amount types wrap the stored formatted amount in a localized message. Percentages are
 * reformatted from the amount for the given locale, and a null locale is passed straight through
 * to the lookups.
 */
public String toString(Locale l)
{
    switch (_type)
    {
        case PerJob:
            return getDescription() + " (" + Messages.getString(getClass(), l, "ChargeRate.PER_JOB", getFormattedAmount()) + ")";
        case PerPage:
            return getDescription() + " (" + Messages.getString(getClass(), l, "ChargeRate.PER_PAGE", getFormattedAmount()) + ")";
        case PerCopy:
            return getDescription() + " (" + Messages.getString(getClass(), l, "ChargeRate.PER_COPY", getFormattedAmount()) + ")";
        default:
            String pctStr = formatPercentForDisplay(getAmount(), l);
            return getDescription() + " (" +  pctStr + ")";
    }
}

/**
 * Shows the change from 100 rather than the multiplier, so 110 becomes "+10.0%". A "+" is added
 * only for deltas of zero or more, and negative deltas rely on the formatted number for their
 * sign.
 */
private static String formatPercentForDisplay(double amount, Locale l)
{
    double delta = (amount - 100d);
    String sign = (delta >= 0 ? "+": "");
    return sign + Formatter.formatNumber(delta, 1, l) + "%";
}

/**
 * Joins the entries with ',', with no separator before the first. An empty list gives "".
 */
public static String listToString(List<ChargeRate> chargeRates, boolean includeFormattedAmount)
{
    StringBuilder sb = new StringBuilder();
    for (ChargeRate cr: chargeRates)
    {
        if (sb.length() > 0)
        {
            sb.append(LIST_SEPERATOR);
        }
        sb.append(cr.toStringFormat(includeFormattedAmount));
    }
    return sb.toString();
}



/**
 * Each comma-separated piece is parsed on its own, and blank pieces are skipped because parse
 * returns null for them. Any malformed piece throws, and the whole call fails with it.
 */
public static List<ChargeRate> stringToList(String s)
{
    List<ChargeRate> l = new ArrayList<ChargeRate>();
    if (StringUtils.isNotBlank(s))
    {
        String[] a = s.split(String.valueOf(LIST_SEPERATOR));
        for (String v : a)
        {
            ChargeRate cr = parse(v);
            if (cr != null)
            {
                l.add(cr);
            }
        }
    }

    return l;
}

/**
 * Keys are trimmed, lowercased descriptions, so a rate in b replaces a rate in a with the same
 * name. LinkedHashMap keeps the key's first position: merging [Colour, Duplex] with [duplex] gives
 * Colour, then b's duplex in second place.
 */
public static List<ChargeRate> merge(List<ChargeRate> a, List<ChargeRate> b)
{
    LinkedHashMap<String,ChargeRate> r = new LinkedHashMap<String,ChargeRate>();
    for (ChargeRate rate : a)
    {
        r.put(rate.getDescription().trim().toLowerCase(), rate);
    }
    for (ChargeRate rate : b)
    {
        r.put(rate.getDescription().trim().toLowerCase(), rate);
    }

    return new ArrayList<ChargeRate>(r.values());
}
}
