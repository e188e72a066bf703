/*
 * Declares formatting, parsing and comparison of money amounts for costs and balances in a given
 * locale. It also formats environmental statistics derived from sheet counts and a printer's
 * discount texts. Balance and cost formatting each come in a display form and a CSV form. The
 * symbols behind formatting are exposed through CurrencyFormatSymbols, a holder of separators,
 * decimal counts and sign affixes.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.Printer;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nullable;

public interface CreditUtilities
{

    /** Formatted but without currency symbol (for display in app from money entity) */
    String formatBalance(double value, @Nullable Locale locale);

    /** Formatted but without currency symbol (for export to CSV or display via web services) */
    String formatBalanceCSV(double value, @Nullable Locale locale);

    /** Formatted but without currency symbol (for display in app from money entity) */
    String formatCost(double value, Locale locale);

    /** Formatted but without currency symbol (for export to CSV or display via web services) */
    String formatCostCSV(double value, @Nullable Locale locale);

    /** Cost or balance formatted, with currency symbol (for display in app, e.g. for a setting) */
    String formatCostSetting(double value, Locale locale);

    double parseCredit(String s, Locale locale);

    NumberFormat getBalanceNumberFormat(Locale locale);

    /**
     * Every field is final and set once in the constructor, so an instance never changes after
     * creation.
     */
    static class CurrencyFormatSymbols
    {
        private final String _groupingSeparator;
        private final String _decimalSeparator;
        /**
         * Separate decimal counts let costs be shown with a different precision from credit
         * balances.
         */
        private final int _numDecimalsCost;
        private final int _numDecimalsCredit;
        /**
         * Prefix and suffix are kept separately for positive and negative amounts, so a negative
         * amount can be wrapped on both sides, for example with prefix "(" and suffix ")".
         */
        private final String _positivePrefix;
        private final String _negativePrefix;
        private final String _positiveSuffix;
        private final String _negativeSuffix;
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

    /**
     * Returns an int comparison of two credit values. creditsEqual and creditsEqualForDisplay give
     * equality checks, and the latter depends on a locale.
     */
    int compareCredit(double credit1, double credit2);

    boolean creditsEqual(double credit1, double credit2);

    boolean creditsEqualForDisplay(double credit1, double credit2, Locale locale);

    int compareBalance(double balance1, double balance2);

    /**
     * The long forms take a statistics date and the Short forms do not; every one of them derives
     * its figure from a sheet count.
     */
    String formatC02Produced(int sheetsPrinted, Date statsDate, Locale locale);

    String formatCO2ProducedShort(int sheetsPrinted, Locale locale);

    String formatTreesConsumed(int sheetsPrinted, Date statsDate, Locale locale);

    String formatTreesConsumedShort(int sheetsPrinted, Locale locale);

    String formatEquivalentBulbHours(int sheetsPrinted, Date statsDate, Locale locale);

    String formatEquivalentBulbHoursShort(int sheetsPrinted, Locale locale);

    /**
     * Formats the printer's grayscale or duplex discount for the given locale.
     */
    String formatGrayscaleDiscount(Printer printer, Locale locale);

    String formatDuplexDiscount(Printer printer, Locale locale);

    CurrencyFormatSymbols getCurrencyFormatSymbols();

}
