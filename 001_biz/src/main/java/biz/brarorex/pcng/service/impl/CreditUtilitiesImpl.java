/*
 * Formats, parses and compares credit amounts, and turns sheet counts into environmental-impact
 * messages, using display and environment settings read from the config manager. Decimal counts,
 * the show-currency flag and the custom sign with its position are read again on every call;
 * nothing is cached here. Amounts are first rounded, then take one of three paths: a custom sign
 * joined to a plain number, the default-locale currency format, or a plain locale number. A
 * negative decimals setting means unset and is replaced by 2 or by the currency's own fraction
 * digits. The config manager must be set through setConfigManager before any other method runs.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterChargeTypeEnum;
import biz.brarorex.pcng.domain.printer.LinearPrintCostModel;
import biz.brarorex.pcng.domain.printer.PaperAreaPrintCostModel;
import biz.brarorex.pcng.domain.printer.PaperSizeCategoryPrintCostModel;
import biz.brarorex.pcng.domain.printer.PaperSizeIndividualPrintCostModel;
import biz.brarorex.pcng.domain.printer.PrintCostModificationTypeEnum;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.util.Formatter;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.NumberUtils;

import com.papercut.server.lang.CurrencyFormatSymbols;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class CreditUtilitiesImpl implements CreditUtilities {

  /**
   * Fallback number of decimal places, used wherever a decimals setting is negative (unset) and no
   * currency format supplies its own count.
   */
  private static final int DEFAULT_NON_CURRENCY_DECIMALS = 2;
  /**
   * Used by parseCredit to rebuild "R$" input with the separator the currency format expects.
   */
  private static final String UNICODE_NON_BREAK_SPACE = "\u00A0";

  /**
   * Every settings lookup dereferences this field, so calling any method before setConfigManager
   * fails.
   */
  private ConfigManager _configManager;

  @Override
  public String formatBalance(double balance, @Nullable Locale locale) {
    int decimals = getCreditDecimalsConfig();
    return format(balance, decimals, locale, RoundingMode.HALF_UP);
  }

  @Override
  public String formatBalanceCSV(double balance, @Nullable Locale locale) {
    if (locale == null) {
      // A null locale is replaced here, so formatAmount always gets a concrete locale's decimal
      // separator.
      locale = Locale.getDefault();
    }
    int decimals = getCreditDecimalsConfig();
    if (decimals < 0) {
      decimals = DEFAULT_NON_CURRENCY_DECIMALS;
    }
    // Rounds HALF_UP first, because the formatter's own default rounding is HALF_EVEN and would
    // otherwise decide ties.
    balance = round(balance, decimals, RoundingMode.HALF_UP);
    return formatAmount(balance, locale, decimals);
  }

  private static String formatAmount(final double amount, @Nullable final Locale locale, final int decimals) {
    // Minimum and maximum fraction digits are both set to decimals, so 3 with 2 decimals prints as
    // "3.00". Grouping is turned off so no thousands separator appears inside the value.
    NumberFormat formatter = DecimalFormat.getNumberInstance(locale);
    formatter.setGroupingUsed(false);
    formatter.setMinimumFractionDigits(decimals);
    formatter.setMaximumFractionDigits(decimals);
    return formatter.format(amount);
  }

  @Override
  public String formatCost(double cost, @Nullable Locale locale) {
    int decimals = getCreditDecimalsConfig();
    return format(cost, decimals, locale, RoundingMode.HALF_UP);
  }

  @Override
  public String formatCostCSV(double cost, @Nullable Locale locale) {
    if (locale == null) {
      locale = Locale.getDefault();
    }
    int decimals = getCreditDecimalsConfig();
    if (decimals < 0) {
      decimals = DEFAULT_NON_CURRENCY_DECIMALS;
    }
    cost = round(cost, decimals, RoundingMode.HALF_UP);
    return formatAmount(cost, locale, decimals);
  }

  @Override
  public String formatCostSetting(double cost, Locale locale) {
    int decimals = getCostSettingDecimalsConfig();
    return format(cost, decimals, locale, RoundingMode.HALF_UP);
  }

  @Override
  public double subtractCosts(double a, double b) {
    int decimals = getCostSettingDecimalsConfig();
    if (decimals < 0) {
      decimals = DEFAULT_NON_CURRENCY_DECIMALS;
    }

    return round(a, decimals, RoundingMode.HALF_UP) - round(b, decimals, RoundingMode.HALF_UP);
  }

  private String format(double credit, int decimals, @Nullable Locale locale, RoundingMode roundingMode) {
    // Only the currency path keeps a negative decimals value past this point; that lets the
    // currency format use its own fraction digits.
    boolean showCurrency = getShowCurrency();

    if (showCurrency) {
      // With decimals unset, round leaves the value untouched here. The fallback to 2 places below
      // comes after this step, so rounding is then left to Formatter.
      credit = round(credit, decimals, roundingMode);

      String customCurrencySign = getCustomCurrencySign();

      if (StringUtils.isNotBlank(customCurrencySign)) {

        if (decimals < 0) {
          decimals = DEFAULT_NON_CURRENCY_DECIMALS;
        }
        // The sign is joined with no separator. For a trailing sign "pts", 5 at 2 places becomes
        // the number text directly followed by "pts". A separator has to be part of the configured
        // sign.
        String number = Formatter.formatNumber(credit, decimals, null);
        String formatCurrency;
        if (isCustomCurrencyDisplayStart()) {
          formatCurrency = customCurrencySign + number;
        } else {
          formatCurrency = number + customCurrencySign;
        }
        return formatCurrency;
      }
      // This path uses the JVM default locale's currency; the locale argument only affects the
      // non-currency branch.
      return formatCurrency(credit, decimals);
    } else {
      if (decimals < 0) {
        decimals = DEFAULT_NON_CURRENCY_DECIMALS;
      }
      credit = round(credit, decimals, roundingMode);
      return Formatter.formatNumber(credit, decimals, locale);
    }
  }

  private DecimalFormat getCurrencyNumberFormat() {
    // Built fresh on each call, because getCurrencyNumberFormat(int) changes the fraction digits
    // of the instance it gets back. A currency needs a country, so a default locale without one
    // falls back to a plain number format with no currency sign.
    Locale defaultLocale = Locale.getDefault();
    DecimalFormat formatter;
    if (StringUtils.isBlank(defaultLocale.getCountry())) {
      formatter = (DecimalFormat) NumberFormat.getInstance();
    } else {
      formatter = (DecimalFormat) NumberFormat.getCurrencyInstance(defaultLocale);
      formatter.setCurrency(Currency.getInstance(defaultLocale));
    }
    // Force the zero digit to '0' so that only ASCII digits are used
    final DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
    symbols.setZeroDigit('0');
    formatter.setDecimalFormatSymbols(symbols);
    return formatter;
  }

  private double round(double value, int decimals, RoundingMode roundingMode) {
    // A negative decimals value means no rounding, and the value is returned unchanged.
    if (decimals >= 0) {
      value = NumberUtils.round(value, decimals, roundingMode);
    }
    return value;
  }

  @Override
  public double parseCredit(String credit, Locale locale) {
    Number number = null;
    final boolean showCreditAsCurrency = getShowCurrency();
    if (showCreditAsCurrency) {
      String customCurrencySign = getCustomCurrencySign();
      if (StringUtils.isNotBlank(customCurrencySign)) {

        if (isCustomCurrencyDisplayStart()) {
          // removeStart only drops an exact leading match; any whitespace after the sign is left
          // for parseDouble to handle.
          credit = StringUtils.removeStart(credit, customCurrencySign);
        } else {
          credit = StringUtils.removeEnd(credit, customCurrencySign);
        }
      } else {
        try {
          // On failure this parse throws rather than returning, so number stays null and the
          // fallbacks below run.
          number = getCurrencyNumberFormat().parse(credit);
        } catch (ParseException e) {
          // not critical: we will attempt a number parsing
        }

        // The currency format may expect a no-break space between "R$" and the number,
        // so retry with the whitespace after "R$" replaced by one
        if ((number == null) && credit.startsWith("R$") && !credit.startsWith("R$" + UNICODE_NON_BREAK_SPACE)) {
          String creditTemp = credit.replaceFirst("^R\\$\\s?", "R\\$" + UNICODE_NON_BREAK_SPACE);
          try {
            number = getCurrencyNumberFormat().parse(creditTemp);
          } catch (ParseException e) {
            // not critical: we will attempt a number parsing
          }
        }
        if (number == null) {
          // attempt to parse as a number instead
          number = Formatter.parseDouble(credit, null);
        }
        // Returning here keeps the locale-currency path away from the final parse, which is meant
        // for custom-sign and non-currency input.
        return number.doubleValue();
      }
    }

    // Custom-sign input reaches this line with the sign removed and is parsed with a null locale.
    // Non-currency input is parsed with the caller's locale separators.
    number = Formatter.parseDouble(credit, showCreditAsCurrency ? null : locale);
    return number.doubleValue();
  }

  @Override
  public NumberFormat getBalanceNumberFormat(Locale locale) {
    int decimals = getCreditDecimalsConfig();
    boolean showCreditAsCurrency = getShowCurrency();

    NumberFormat format;

    if (showCreditAsCurrency) {
      NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(locale);

      String currencySign = getCustomCurrencySign();
      if (StringUtils.isBlank(currencySign)) {
        currencySign = currencyFormat.getCurrency().getSymbol();
        // "XXX" is the ISO code for no currency, which is returned for locales without a country;
        // the JVM default locale's currency symbol is used instead.
        if (currencySign.equals("XXX")) {
          currencySign = NumberFormat.getCurrencyInstance().getCurrency().getSymbol();
        }
      }

      if (decimals < 0) {
        // Unset decimals take the currency's own digit count, for example 2 for a currency with
        // cents.
        decimals = currencyFormat.getMaximumFractionDigits();
      }

      // Find out how many digits will be used for grouping, e.g. 3 digits for
      // 1,000 or 4 digits for 10,000
      DecimalFormat defaultFormat = new DecimalFormat();

      // Pattern: "#," then one '#' less than the grouping size, a '0', and then the decimal places
      String pattern = "#," + "#######".substring(0, defaultFormat.getGroupingSize() - 1) + "0"
          + (decimals > 0 ? "." : "") + "000000000".substring(0, decimals);

      // With the default grouping size of 3 and 2 decimals, the pattern is "#,##0.00"; with 0
      // decimals it is "#,##0". The substrings require a grouping size of 1 to 8 and decimals of
      // at most 9. The sign is quoted so its characters are taken literally: "$" at the start
      // gives "'$'#,##0.00", which formats 1234.5 as "$1,234.50".
      if (isCustomCurrencyDisplayStart()) {
        pattern = "'" + currencySign + "'" + pattern;
      } else {
        pattern = pattern + "'" + currencySign + "'";
      }

      DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
      // The zero digit is forced to '0', matching getCurrencyNumberFormat, so only ASCII digits
      // are produced whatever the locale.
      symbols.setZeroDigit('0');

      format = new DecimalFormat(pattern, symbols);
    } else {
      if (decimals < 0) {
        decimals = DEFAULT_NON_CURRENCY_DECIMALS;
      }
      format = Formatter.getNumberFormat(decimals, locale);
    }

    return format;
  }

  /**
   * Resolves how many places a balance is actually shown with, following the same rules as format.
   * A custom sign or non-currency display falls back to 2 places. Locale currency display uses
   * that currency's digit count, for example 0 for a currency without minor units.
   */
  private int getActualBalanceDecimals() {
    int decimals = getCreditDecimalsConfig();
    if (decimals < 0) {
      if (getShowCurrency()) {
        // custom sign uses the default, otherwise the currency's own decimals
        if (StringUtils.isNotBlank(getCustomCurrencySign())) {
          decimals = DEFAULT_NON_CURRENCY_DECIMALS;
        } else {
          NumberFormat nf = getCurrencyNumberFormat();
          decimals = nf.getMaximumFractionDigits();
        }
      } else {
        decimals = DEFAULT_NON_CURRENCY_DECIMALS;
      }
    }

    return decimals;
  }

  @Override
  public int compareBalance(double a, double b) {
    // Shortcut for equal balances for performance improvement
    if (a == b) {
      return 0;
    }

    double aRounded = round(a, getActualBalanceDecimals(), RoundingMode.HALF_UP);
    double bRounded = round(b, getActualBalanceDecimals(), RoundingMode.HALF_UP);

    return Double.compare(aRounded, bRounded);
  }

  @Override
  public int compareCredit(final double a, final double b) {
    // Shortcut for equal credits for performance improvement
    if (a == b) {
      return 0;
    }

    // Values within this tolerance are treated as equal, to absorb floating point
    // errors such as 2500 - 2346.90 giving 153.099999999999
    final double TOLERANCE = 0.00001;

    final double bHigh = b + TOLERANCE;
    // a has to reach b plus the tolerance to count as greater. A difference of exactly 0.00001
    // already counts, because the test uses >=.
    if (a >= bHigh) {
      return 1;
    }

    final double bLow = b - TOLERANCE;
    if (a <= bLow) {
      return -1;
    }

    return 0;
  }

  @Override
  public boolean creditsEqual(final double a, final double b) {
    return (compareCredit(a, b) == 0);
  }

  @Override
  public boolean creditsEqualForDisplay(final double a, final double b, final Locale l) {
    String as = formatCost(a, l);
    String bs = formatCost(b, l);
    return as.equals(bs);
  }

  private boolean getShowCurrency() {
    return _configManager.getBoolean("display.show-currency-sign");
  }

  private String getCustomCurrencySign() {
    // An underscore in the setting stands for a space. So "pts_" becomes "pts ", which puts a
    // space between the number and a trailing sign.
    String customCurrency = _configManager.getString("display.custom-currency-sign");
    // Convert _ to space
    customCurrency = customCurrency.replace("_", " ");
    return customCurrency;
  }

  private boolean isCustomCurrencyDisplayStart() {
    return _configManager.getBoolean("display.custom-currency-sign-start");
  }

  @Override
  public CurrencyFormatSymbols getCurrencyFormatSymbols() {
    final boolean showCurrency = getShowCurrency();
    final String customCurrencySymbol = getCustomCurrencySign();

    final DecimalFormat df;
    if (showCurrency && StringUtils.isBlank(customCurrencySymbol)) {
      df = (DecimalFormat) NumberFormat.getCurrencyInstance();
    } else {
      df = (DecimalFormat) NumberFormat.getInstance();
    }

    final DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
    String groupingSeparator = String.valueOf(dfs.getGroupingSeparator());
    String decimalSeparator = String.valueOf(dfs.getDecimalSeparator());

    int numDecimalsCost = getActualCostDecimals();
    int numDecimalsCredit = getActualBalanceDecimals();

    String positivePrefix = df.getPositivePrefix();
    String negativePrefix = df.getNegativePrefix();
    String positiveSuffix = df.getPositiveSuffix();
    String negativeSuffix = df.getNegativeSuffix();

    if (showCurrency && StringUtils.isNotBlank(customCurrencySymbol)) {
      if (isCustomCurrencyDisplayStart()) {
        // Example: sign "pts " at the start with a default negative prefix "-" gives the negative
        // prefix "pts -". The sign is placed outside the minus.
        positivePrefix = customCurrencySymbol + positivePrefix;
        negativePrefix = customCurrencySymbol + negativePrefix;
      } else {
        positiveSuffix = positiveSuffix + customCurrencySymbol;
        negativeSuffix = negativeSuffix + customCurrencySymbol;
      }
    }

    return new CurrencyFormatSymbols(groupingSeparator, decimalSeparator, numDecimalsCost, numDecimalsCredit,
        positivePrefix, negativePrefix, positiveSuffix, negativeSuffix);
  }

  private int getActualCostDecimals() {
    // Unlike balances, cost settings never take the currency's own digit count; unset always means
    // 2 places.
    int decimals = getCostSettingDecimalsConfig();
    if (decimals < 0) {
      decimals = DEFAULT_NON_CURRENCY_DECIMALS;
    }
    return decimals;
  }

  private int getCreditDecimalsConfig() {
    // The default of -1 marks the setting as unset for every caller.
    return _configManager.getInteger("display.credit-decimals", -1);
  }

  private int getCostSettingDecimalsConfig() {
    return _configManager.getInteger("display.cost-setting-decimals", -1);
  }

  private String formatCurrency(double value, int fractionDigits) {
    return getCurrencyNumberFormat(fractionDigits).format(value);
  }

  private NumberFormat getCurrencyNumberFormat(int decimals) {
    // Negative decimals keep the currency's own fraction digits. Otherwise minimum and maximum are
    // pinned to the same count, so 5 at 3 places shows three zeros after the separator.
    NumberFormat format = getCurrencyNumberFormat();
    if (decimals >= 0) {
      format.setMaximumFractionDigits(decimals);
      format.setMinimumFractionDigits(decimals);
    }
    return format;
  }

  @Override
  public String formatC02Produced(int sheets, Date startDate, Locale locale) {
    return formatCO2ProducedInternal(sheets, startDate, locale, MsgLength.Long);
  }

  @Override
  public String formatCO2ProducedShort(int sheets, Locale locale) {
    return formatCO2ProducedInternal(sheets, null, locale, MsgLength.Short);
  }

  @Override
  public String formatCO2ProducedMedium(int sheets, Locale locale) {
    return formatCO2ProducedInternal(sheets, null, locale, MsgLength.Med);
  }

  private String formatCO2ProducedInternal(int sheets, @Nullable Date startDate, Locale locale, MsgLength msgLen) {
    // Grams are the per-sheet setting times the sheet count. Example: 4.5 g per sheet for 101
    // sheets is 454.5 g; that is under 1000, and the int cast truncates it to 454. For 500 sheets,
    // 2250 g is shown as 2.25 kg at one decimal place.
    double co2persheet = _configManager.getDouble("environment.co2-grams-per-sheet");
    double gramsCO2 = co2persheet * sheets;

    String date = "";
    if (startDate != null) {
      // Only the long message uses the date; a null start date leaves it as an empty string.
      date = Formatter.formatStandardDate(startDate);
    }

    if (gramsCO2 < 1000) {
      String gramsString = Formatter.formatInteger((int) gramsCO2, locale);
      final String string;
      switch (msgLen) {
        case Short:
          string = Messages.getString(getClass(), locale, "CreditUtilities.grams-co2-short",
              new String[] {gramsString});
          break;
        case Med:
          string = Messages.getString(getClass(), locale, "CreditUtilities.grams-co2-med",
              new String[] {gramsString});
          break;
        case Long:
          string = Messages.getString(getClass(), locale, "CreditUtilities.grams-co2",
              new String[] {gramsString, date});
          break;
        default:
          // Every MsgLength constant has its own case, so this default is reached only if the enum
          // gains a constant.
          throw new MatchException(null, null);
      }

      return string;
    } else {
      double kg = gramsCO2 / 1000;
      // Kilogram values under 1000 get one decimal place, larger ones none.
      String kgString = Formatter.formatNumber(kg, kg < 1000 ? 1 : 0, locale);

      final String string;
      switch (msgLen) {
        case Short:
          string = Messages.getString(getClass(), locale, "CreditUtilities.kilograms-co2-short",
              new String[] {kgString});
          break;
        case Med:
          string = Messages.getString(getClass(), locale, "CreditUtilities.kilograms-co2-med",
              new String[] {kgString});
          break;
        case Long:
          string = Messages.getString(getClass(), locale, "CreditUtilities.kilograms-co2",
              new String[] {kgString, date});
          break;
        default:
          throw new MatchException(null, null);
      }

      return string;
    }
  }

  @Override
  public String formatTreesConsumed(int sheets, Date startDate, Locale locale) {
    return formatTreesConsumedInternal(sheets, startDate, locale, MsgLength.Long);
  }

  @Override
  public String formatTreesConsumedShort(int sheets, Locale locale) {
    return formatTreesConsumedInternal(sheets, null, locale, MsgLength.Short);
  }

  @Override
  public String formatErasedSavings(long numErasedSheets, Locale locale) {
    // Trees are erased sheets divided by sheets per tree. Example: with 8000 sheets per tree, 2000
    // erased sheets is 0.25 tree, shown as a percentage of 25.0. Zero sheets gives a percentage of
    // 0.
    double sheetsPerTree = _configManager.getDouble("environment.sheets-per-tree");
    double trees = numErasedSheets / sheetsPerTree;
    if (trees < 1) {
      String percentOfTree = Formatter.formatNumber(trees * 100, 1, locale);
      return Messages.getString(getClass(), locale, "CreditUtilities.erased-savings-percent",
          new String[] {percentOfTree});
    } else {
      // Fewer than 10 trees get 2 decimal places, more get 1; for example 2.5 trees shows as 2.50.
      String treesString = Formatter.formatNumber(trees, trees < 10 ? 2 : 1, locale);
      return Messages.getString(getClass(), locale, "CreditUtilities.erased-savings-unit", new String[] {treesString});
    }
  }

  private enum MsgLength {
    /**
     * Selects which message key and precision each environment formatter uses. Tree messages treat
     * Med the same as Short.
     */
    Short, Med, Long
  }

  private String formatTreesConsumedInternal(int sheets, @Nullable Date startDate, Locale locale, MsgLength msgLen) {
    // Long messages show more precision than Short or Med. A fraction of a tree is a percentage
    // with 3 decimals instead of 1. Whole trees get 3, 2 or 1 decimals for under 10, under 100 and
    // above, where Short and Med use 2 or 1.
    double sheetsPerTree = _configManager.getDouble("environment.sheets-per-tree");
    double trees = sheets / sheetsPerTree;

    String date = "";
    if (startDate != null) {
      date = Formatter.formatStandardDate(startDate);
    }

    if (trees < 1) {
      if (msgLen == MsgLength.Short || msgLen == MsgLength.Med) {
        String percentOfTree = Formatter.formatNumber(trees * 100, 1, locale);
        return Messages.getString(getClass(), locale, "CreditUtilities.trees-percent-short",
            new String[] {percentOfTree});
      } else {
        String percentOfTree = Formatter.formatNumber(trees * 100, 3, locale);
        return Messages.getString(getClass(), locale, "CreditUtilities.trees-percent",
            new String[] {percentOfTree, date});
      }
    } else {
      if (msgLen == MsgLength.Short || msgLen == MsgLength.Med) {
        String treesString = Formatter.formatNumber(trees, trees < 10 ? 2 : 1, locale);
        return Messages.getString(getClass(), locale, "CreditUtilities.trees-unit-short",
            new String[] {treesString});
      } else {
        String treesString = Formatter.formatNumber(trees, (trees < 10) ? 3 : (trees < 100) ? 2 : 1, locale);
        return Messages.getString(getClass(), locale, "CreditUtilities.trees-unit", new String[] {treesString, date});
      }
    }
  }

  @Override
  public String formatEquivalentBulbHours(int sheets, @Nullable Date startDate, Locale locale) {
    return formatEquivalentBulbHoursInternal(sheets, locale, MsgLength.Long);
  }

  @Override
  public String formatEquivalentBulbHoursShort(int sheets, Locale locale) {
    return formatEquivalentBulbHoursInternal(sheets, locale, MsgLength.Short);
  }

  @Override
  public String formatEquivalentBulbHoursMedium(int sheets, Locale locale) {
    return formatEquivalentBulbHoursInternal(sheets, locale, MsgLength.Med);
  }

  @Override
  public double getWattHours(int sheets) {
    // Returns raw watt-hours, which formatEquivalentEnergyHours compares against its thresholds.
    double watthoursPerSheet = _configManager.getDouble("environment.watt-hours-per-sheet");
    return watthoursPerSheet * sheets;
  }

  private String formatEquivalentBulbHoursInternal(int sheets, Locale locale, MsgLength msgLen) {
    double watthoursPerSheet = _configManager.getDouble("environment.watt-hours-per-sheet");

    // Dividing watt-hours by 60 gives hours of a 60 W load. Example: 0.5 Wh per sheet for 1200
    // sheets is 600 Wh, which is 10 bulb hours.
    double bulbHours = watthoursPerSheet * sheets / 60;

    String bulbHoursString = Formatter.formatNumber(bulbHours, bulbHours < 1000 ? 1 : 0, locale);

    final String string;
    switch (msgLen) {
      case Short:
        string = Messages.getString(getClass(), locale, "CreditUtilities.60W-bulb-short",
            new String[] {bulbHoursString});
        break;
      case Med:
        string = Messages.getString(getClass(), locale, "CreditUtilities.60W-bulb-med",
            new String[] {bulbHoursString});
        break;
      case Long:
        string = Messages.getString(getClass(), locale, "CreditUtilities.60W-bulb", new String[] {bulbHoursString});
        break;
      default:
        throw new MatchException(null, null);
    }

    return string;
  }

  @Override
  public String formatEquivalentEnergyHours(int sheets, Locale locale) {
    // Picks the largest comparison that the total reaches, so the larger units show at least one
    // hour. The thresholds equal the factors passed by the supermarket and Times Square methods.
    // Example: 500000 Wh is above 460405, so it is shown as supermarket hours of about 1.1.
    double watthours = getWattHours(sheets);
    if (watthours >= 161000000) {
      return formatEquivalentTimesSquareHoursLong(sheets, locale);
    } else if (watthours >= 460405) {
      return formatEquivalentSupermarketHoursLong(sheets, locale);
    } else {
      return formatEquivalentBulbHours(sheets, null, locale);
    }
  }

  @Override
  public String formatEquivalentSupermarketHours(int sheets, Locale locale) {
    return formatEquivalentMetricHoursInternal(sheets, locale, MsgLength.Short, 460405.0, null);
  }

  @Override
  public String formatEquivalentSupermarketHoursLong(int sheets, Locale locale) {
    return formatEquivalentMetricHoursInternal(sheets, locale, MsgLength.Long, 460405.0,
        "CreditUtilities.supermarket-long");
  }

  @Override
  public String formatEquivalentTimesSquareHours(int sheets, Locale locale) {
    return formatEquivalentMetricHoursInternal(sheets, locale, MsgLength.Short, 161000000.0, null);
  }

  @Override
  public String formatEquivalentTimesSquareHoursLong(int sheets, Locale locale) {
    return formatEquivalentMetricHoursInternal(sheets, locale, MsgLength.Long, 161000000.0,
        "CreditUtilities.timessquare-long");
  }

  private String formatEquivalentMetricHoursInternal(int sheets, Locale locale, MsgLength msgLen, double factor, @Nullable String longKey) {
    // Hours are watt-hours divided by factor and get one decimal place below 1000. longKey is only
    // read for Long, which is why the short callers pass null.
    double watthoursPerSheet = _configManager.getDouble("environment.watt-hours-per-sheet");

    double metricHours = watthoursPerSheet * sheets / factor;

    String metricHoursString = Formatter.formatNumber(metricHours, metricHours < 1000 ? 1 : 0, locale);

    return Messages.getString(getClass(), locale, (msgLen == MsgLength.Long) ? (longKey) : ("CreditUtilities.60W-bulb-short"),
        new String[] {metricHoursString});
  }

  @Override
  public String formatGrayscaleDiscount(Printer printer, Locale locale) {
    String s = "";
    if (printer.getChargeType() != PrinterChargeTypeEnum.SIMPLE) {
      if (printer.getChargeType() == PrinterChargeTypeEnum.SIZE_CATEGORY) {
        PaperSizeCategoryPrintCostModel cm = (PaperSizeCategoryPrintCostModel) printer.getCostModel();
        double grayscaleDiscount = cm.getGrayScaleDiscount();
        if (cm.getGrayScaleDiscount() != 0) {
          if (cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
            s = formatDiscountPercentMore(grayscaleDiscount, locale);
          } else if (cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
            s = formatDiscountPercentLess(grayscaleDiscount, locale);
          } else {
            s = formatDiscountPerPage(grayscaleDiscount, cm.getGrayScaleDiscountType(), locale);
          }
        }
      } else if (printer.getChargeType() == PrinterChargeTypeEnum.SIZE_DETAILED) {
        // no grayscale discount is shown for this type
      } else if (printer.getChargeType() == PrinterChargeTypeEnum.AREA) {
        PaperAreaPrintCostModel cm = (PaperAreaPrintCostModel) printer.getCostModel();
        double grayscaleDiscount = cm.getGrayScaleDiscount();
        if (cm.getGrayScaleDiscount() != 0) {
          if (cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
            s = formatDiscountPercentMore(grayscaleDiscount, locale);
          } else if (cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
            s = formatDiscountPercentLess(grayscaleDiscount, locale);
          } else {
            s = formatDiscountPerPage(grayscaleDiscount, cm.getGrayScaleDiscountType(), locale);
          }
        }
      } else if (printer.getChargeType() == PrinterChargeTypeEnum.SIZE_LENGTH) {
        LinearPrintCostModel cm = (LinearPrintCostModel) printer.getCostModel();
        double grayscaleDiscount = cm.getGrayScaleDiscount();
        if (grayscaleDiscount != 0) {
          if (cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
            s = formatDiscountPercentMore(grayscaleDiscount, locale);
          } else if (cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
            s = formatDiscountPercentLess(grayscaleDiscount, locale);
          } else {
            s = formatDiscountPerPage(grayscaleDiscount, cm.getGrayScaleDiscountType(), locale);
          }
        }
      }
    }
    return s;
  }

  @Override
  public String formatDuplexDiscount(Printer printer, Locale locale) {
    String s = "";
    if (printer.getChargeType() != PrinterChargeTypeEnum.SIMPLE) {
      if (printer.getChargeType() == PrinterChargeTypeEnum.SIZE_CATEGORY) {
        PaperSizeCategoryPrintCostModel cm = (PaperSizeCategoryPrintCostModel) printer.getCostModel();
        double duplexDiscount = cm.getDuplexDiscount();
        if (cm.getDuplexDiscount() != 0) {
          if (cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
            s = formatDiscountPercentMore(duplexDiscount, locale);
          } else if (cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
            s = formatDiscountPercentLess(duplexDiscount, locale);
          } else {
            s = formatDiscountPerPage(duplexDiscount, cm.getDuplexDiscountType(), locale);
          }
        }
      } else if (printer.getChargeType() == PrinterChargeTypeEnum.SIZE_DETAILED) {
        PaperSizeIndividualPrintCostModel cm = (PaperSizeIndividualPrintCostModel) printer.getCostModel();
        double duplexDiscount = cm.getDuplexDiscount();
        if (cm.getDuplexDiscount() != 0) {
          if (cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
            s = formatDiscountPercentMore(duplexDiscount, locale);
          } else if (cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
            s = formatDiscountPercentLess(duplexDiscount, locale);
          } else {
            s = formatDiscountPerPage(duplexDiscount, cm.getDuplexDiscountType(), locale);
          }
        }
      } else if (printer.getChargeType() == PrinterChargeTypeEnum.AREA) {
        PaperAreaPrintCostModel cm = (PaperAreaPrintCostModel) printer.getCostModel();
        double duplexDiscount = cm.getDuplexDiscount();
        if (cm.getDuplexDiscount() != 0) {
          if (cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
            s = formatDiscountPercentMore(duplexDiscount, locale);
          } else if (cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
            s = formatDiscountPercentLess(duplexDiscount, locale);
          } else {
            s = formatDiscountPerPage(duplexDiscount, cm.getDuplexDiscountType(), locale);
          }
        }
      } else if (printer.getChargeType() == PrinterChargeTypeEnum.SIZE_LENGTH) {
        LinearPrintCostModel cm = (LinearPrintCostModel) printer.getCostModel();
        double duplexDiscount = cm.getDuplexDiscount();
        if (cm.getDuplexDiscount() != 0) {
          if (cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
            s = formatDiscountPercentMore(duplexDiscount, locale);
          } else if (cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
            s = formatDiscountPercentLess(duplexDiscount, locale);
          } else {
            s = formatDiscountPerPage(duplexDiscount, cm.getDuplexDiscountType(), locale);
          }
        }
      }
    }
    return s;
  }

  private String formatDiscountPercentMore(double discount, Locale locale) {
    // Discounts are stored as percent numbers, so 15 is passed on as 0.15 and formatted with 2
    // decimal places.
    final String percentageString = Formatter.formatPercentage(discount / 100, 2, locale);
    return Messages.getString(getClass(), locale, "CreditUtilities.percent-more", new String[] {percentageString});
  }

  private String formatDiscountPercentLess(double discount, Locale locale) {
    final String percentageString = Formatter.formatPercentage(discount / 100, 2, locale);
    return Messages.getString(getClass(), locale, "CreditUtilities.percent-less", new String[] {percentageString});
  }

  private String formatDiscountPerPage(double discount, PrintCostModificationTypeEnum costType, Locale locale) {
    // The amount is formatted with the cost-setting decimals. It is followed by a space and the
    // modification type's localized name, lowercased with the same locale's rules.
    final String discountAmount = formatCostSetting(discount, locale);
    final String discountType = costType.getLocalizedName(locale).toLowerCase(locale);

    return discountAmount + " " + discountType;
  }

  /**
   * Must be called before any other method, because every settings lookup goes through this
   * manager.
   */
  public void setConfigManager(final ConfigManager configManager) {
    _configManager = configManager;
  }

}
