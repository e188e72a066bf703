/*
 * Holds, fixed at construction, everything needed to lay out a currency amount: the grouping and
 * decimal separators, the decimal counts, and the text placed before or after positive and
 * negative amounts. Each getter returns the constructor argument unchanged.
 */
package com.papercut.server.lang;

/**
 * Immutable parts for building currency text. Costs and credits keep separate decimal counts,
 * so one may show 2 places and the other 4. Positive and negative values each have their own
 * prefix and suffix.
 */
public class CurrencyFormatSymbols
{
    private final String _groupingSeparator;
    private final String _decimalSeparator;
    private final int _numDecimalsCost;
    private final int _numDecimalsCredit;
    private final String _positivePrefix;
    private final String _negativePrefix;
    private final String _positiveSuffix;
    private final String _negativeSuffix;
    /**
     * The four affixes come positive prefix, negative prefix, positive suffix, negative suffix.
     * All are Strings, so swapped arguments still compile.
     */
    public CurrencyFormatSymbols(String groupingSeparator, String decimalSeparator, int numDecimalsCost,
                                 int numDecimalsCredit, String positivePrefix, String negativePrefix,
                                 String positiveSuffix, String negativeSuffix)
    {
        _groupingSeparator = groupingSeparator;
        _decimalSeparator = decimalSeparator;
        _numDecimalsCost = numDecimalsCost;
        _numDecimalsCredit = numDecimalsCredit;
        _positivePrefix = positivePrefix;
        _negativePrefix = negativePrefix;
        _positiveSuffix = positiveSuffix;
        _negativeSuffix = negativeSuffix;
    }

    /**
     * The separators are Strings rather than chars, so they may hold several characters or be
     * empty.
     */
    public String getGroupingSeparator()
    {
        return _groupingSeparator;
    }
    public String getDecimalSeparator()
    {
        return _decimalSeparator;
    }
    public int getNumDecimalsCost()
    {
        return _numDecimalsCost;
    }
    public int getNumDecimalsCredit()
    {
        return _numDecimalsCredit;
    }
    public String getPositivePrefix()
    {
        return _positivePrefix;
    }
    public String getNegativePrefix()
    {
        return _negativePrefix;
    }
    public String getPositiveSuffix()
    {
        return _positiveSuffix;
    }
    public String getNegativeSuffix()
    {
        return _negativeSuffix;
    }
}
