/*
 * Formats and parses credit amounts and compares them, and also builds environmental-impact and
 * printer-discount texts. Nearly every method first reads display settings through the injected
 * ConfigManager: whether to show a currency sign, an optional custom sign and its position, and
 * separate decimal counts for balances and for cost settings. The formatting methods share one
 * rule: a negative configured decimal count means "not set", and then
 * DEFAULT_NON_CURRENCY_DECIMALS applies. With a currency sign but no custom sign, the JVM
 * default-locale currency format is used, not the locale argument. setConfigManager must be called
 * before any other method, because every settings read goes through the field it sets.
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

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no state apart from the config manager reference, so settings are read again on every call
 * rather than cached here.
 */
public class CreditUtilitiesImpl extends ServiceBase implements
    CreditUtilities {

  /**
   * Fallback decimal count whenever a decimals setting is negative, in the custom-sign currency
   * path as well as the plain-number path.
   */
  private static final int DEFAULT_NON_CURRENCY_DECIMALS = 2;
  
  /**
   * Dereferenced by every settings helper, so a call made before setConfigManager throws
   * NullPointerException.
   */
  @Nullable
  private ConfigManager _configManager;
  
  public String formatBalance(double balance, @Nullable Locale locale) {
    
    // Balances and costs both use the credit decimals setting. Only formatCostSetting reads the
    // separate cost-setting key.
    int decimals = getCreditDecimalsConfig();
        
    return format(balance, decimals, locale, BigDecimal.ROUND_HALF_UP);
  }
    
  /**
   * CSV output never carries a currency sign or grouping separators, so a spreadsheet can read the
   * value back as a plain number.
   */
  public String formatBalanceCSV (
      double balance,
      @Nullable Locale locale) {
    
    if(locale == null) {
      locale = Locale.getDefault();
    }
    
    int decimals = getCreditDecimalsConfig();
    // The default is applied before rounding here, so CSV values are always rounded. Example:
    // 1234.567 with decimals 2 in a German locale gives "1234,57".
    if(decimals < 0) {
      decimals = DEFAULT_NON_CURRENCY_DECIMALS;
    }
    balance = round(balance, decimals, BigDecimal.ROUND_HALF_UP);
    
    NumberFormat formatter =
      DecimalFormat.getNumberInstance(locale);
    formatter.setGroupingUsed(false);
    // Setting minimum and maximum to the same value fixes the fraction width, so 5 becomes "5.00"
    // and not "5".
    formatter.setMinimumFractionDigits(decimals);
    formatter.setMaximumFractionDigits(decimals);

    return formatter.format(balance);
  }
  
  public String formatCost (double cost, Locale locale) {
    
    int decimals = getCreditDecimalsConfig();
        
    return format(cost, decimals, locale, BigDecimal.ROUND_HALF_UP);
  }
  
  public String formatCostCSV (
      double cost,
      @Nullable Locale locale) {
    
    if(locale == null) {
      locale = Locale.getDefault();
    }
    
    // Same steps as formatBalanceCSV. Costs and balances share the credit decimals setting, so
    // both CSV forms agree.
    int decimals = getCreditDecimalsConfig();
    if(decimals < 0) {
      decimals = DEFAULT_NON_CURRENCY_DECIMALS;
    }
    cost = round(cost, decimals, BigDecimal.ROUND_HALF_UP);
    
    NumberFormat formatter =
      DecimalFormat.getNumberInstance(locale);
    formatter.setGroupingUsed(false);
    formatter.setMinimumFractionDigits(decimals);
    formatter.setMaximumFractionDigits(decimals);

    return formatter.format(cost);
  }
  
  public String formatCostSetting (double cost, Locale locale) {
    
    // Uses the cost-setting decimals key, which lets prices shown in printer settings carry more
    // decimals than balances.
    int decimals = getCostSettingDecimalsConfig();
        
    return format(cost, decimals, locale, BigDecimal.ROUND_HALF_UP);
  }
  
  private String format(
      double credit,
      int decimals, 
      @Nullable Locale locale,
      int roundingMode) 
  {
            
    // With a currency sign, round() runs before the negative-decimals default is applied. An unset
    // decimals value therefore skips rounding here, because round() needs decimals >= 0.
    if(getShowCurrency()) {
      credit = round(credit, decimals, roundingMode);
      String customCurrencySign = getCustomCurrencySign();
      if(StringUtils.isNotBlank(customCurrencySign)) {
        String formatCurrency;
        if(decimals < 0) {
          decimals = DEFAULT_NON_CURRENCY_DECIMALS;
        }
        // A null locale is passed, so the custom-sign form ignores the caller's locale. Only the
        // non-currency branch uses it.
        String number = Formatter.formatNumber(credit, decimals, null);
        // Sign placement example: custom sign "CHF" and number "12.50" give "CHF12.50" at the
        // start or "12.50CHF" at the end, with no space added.
        if(isCustomCurrencyDisplayStart()) {
          formatCurrency = customCurrencySign + number;
        } else {
          formatCurrency = number + customCurrencySign;
        }
        return formatCurrency;
      }
      // Here decimals may still be negative. getCurrencyNumberFormat(int) then leaves the default
      // currency format's own fraction digits untouched.
      return formatCurrency(credit, decimals);
    }
    // Without a currency sign the default is applied first, so rounding always happens on this
    // path.
    if(decimals < 0) {
      decimals = DEFAULT_NON_CURRENCY_DECIMALS;
    }
    credit = round(credit, decimals, roundingMode);
    return Formatter.formatNumber(credit, decimals, locale);
  }
  
  /**
   * A negative decimals or rounding mode returns the value unchanged. Callers rely on this to pass
   * an unset decimals setting straight through.
   */
  private double round(double value, int decimals, int roundingMode) {
    if (roundingMode >= 0 && decimals >= 0) {
      value =  NumberUtils.round(value, decimals, roundingMode);
    }
    return value;
  }

  /**
   * Mirrors format(). A custom sign is stripped from the configured side before parsing, so input
   * with the sign on the other side keeps it and reaches parseDouble unchanged.
   */
  public double parseCredit(String credit, Locale locale) {
    Number number = null;
    
    boolean showCreditAsCurrency = getShowCurrency();
    if(showCreditAsCurrency) {
      String customCurrencySign = getCustomCurrencySign();
      if(StringUtils.isNotBlank(customCurrencySign)) {
        if(isCustomCurrencyDisplayStart()) {
          credit = StringUtils.removeStart(credit, customCurrencySign);
        } else {
          credit = StringUtils.removeEnd(credit, customCurrencySign);
        }
        // The null locale matches the null locale format() uses for custom-sign output, so
        // formatted text parses back.
        number = Formatter.parseDouble(credit, null);
        return number.doubleValue();
      }
      
      try {
        // A ParseException is swallowed and number stays null, which sends control to the retry
        // and then the plain-number fallback.
        number = getCurrencyNumberFormat().parse(credit);
      } catch (ParseException pe) {}
      
      // Retry "R$" amounts written without a space after the sign
      if (number == null && credit.matches("^R\\$\\d.*")) {
        String creditTemp = "R$ " + credit.substring(2);
        try {
          number = getCurrencyNumberFormat().parse(creditTemp);
        } catch (ParseException pe) {}
      }
      
      // Last resort for input typed without any currency sign, such as "12.50" while currency
      // display is on.
      if(number == null) {
        number = Formatter.parseDouble(credit, null);
      }
    } else {
      number = Formatter.parseDouble(credit, locale);
    }
    return number.doubleValue();
  }
  
  /**
   * Returns a reusable format. With a currency sign it builds a DecimalFormat pattern; otherwise
   * it uses Formatter's number format for the requested locale.
   */
  public NumberFormat getBalanceNumberFormat(Locale locale) {
    
    int decimals = getCreditDecimalsConfig();
    if(decimals < 0) {
      decimals = DEFAULT_NON_CURRENCY_DECIMALS;
    }
    
    boolean showCreditAsCurrency = getShowCurrency();
    
    NumberFormat format;
    if(showCreditAsCurrency) {
      String currencySign = getCustomCurrencySign();
      // Without a custom sign, the symbol of the default-locale currency is embedded literally in
      // the pattern.
      if(StringUtils.isBlank(currencySign)) {
        currencySign = getCurrencyNumberFormat().getCurrency().getSymbol();
      }
      
      DecimalFormat defaultFormat = new DecimalFormat();
      // Example: grouping size 3 and decimals 2 give "#," + "##" + "0" + "." + "00" = "#,##0.00".
      // Decimals 0 gives "#,##0" with no point. Decimals above 9, or a grouping size above 8,
      // would overrun the substring literals and throw.
      String pattern = 
        "#," + "#######".substring(0, defaultFormat.getGroupingSize() - 1) + "0"
        + (decimals > 0 ? "." : "") + "000000000".substring(0, decimals);
      
      if(isCustomCurrencyDisplayStart()) {
        // Single quotes make the sign literal text in the pattern, so its characters are not read
        // as pattern symbols.
        pattern = "'" + currencySign + "'" + pattern;
      } else {
        pattern = pattern + "'" + currencySign + "'";
      }
      
      // Separators come from the default locale, not the locale argument. That matches the
      // default-locale currency format used elsewhere.
      DecimalFormatSymbols symbols = new DecimalFormatSymbols(
          Locale.getDefault());
    
      format = 
        new DecimalFormat(pattern, symbols);
    } else {
      // Never true here, because decimals was already defaulted above; kept as is.
      if(decimals < 0) {
        decimals = DEFAULT_NON_CURRENCY_DECIMALS;
      }
      format =
        Formatter.getNumberFormat(decimals, locale);
    }
    return format;
  }
  
  /**
   * Number of decimals a balance is actually displayed with. It is used as the precision for
   * balance comparisons and is exposed through getCurrencyFormatSymbols.
   */
  private int getActualBalanceDecimals() {
    int decimals = getCreditDecimalsConfig();
    if (decimals < 0) {
      if (getShowCurrency()) {
        if(StringUtils.isNotBlank(getCustomCurrencySign())) {
          decimals = DEFAULT_NON_CURRENCY_DECIMALS;
        } else {
          // Takes the currency's own precision, for example 2 for most currencies and 0 for
          // currencies without minor units.
          NumberFormat nf = getCurrencyNumberFormat();
          decimals = nf.getMaximumFractionDigits();
        }
      } else {
        decimals = DEFAULT_NON_CURRENCY_DECIMALS;
      }
    }
    return decimals;
   }
  
  /**
   * Treats balances as equal when they differ by less than half a unit of the last displayed
   * decimal.
   */
  public int compareBalance(double a, double b) {
    if(a == b) {
      return 0;
    }
    
    // Example: 2 decimals give 10^-2 / 2 = 0.005. For b = 1.0, a = 1.004 lies between 0.995 and
    // 1.005 and returns 0, while a = 1.006 returns 1. A difference of exactly the tolerance counts
    // as unequal because of >= and <=.
    double TOLERANCE = Math.pow(10, -getActualBalanceDecimals()) / 2;
    
    double bHigh = b + TOLERANCE;
    if(a >= bHigh) {
      return 1;
    }
    
    double bLow = b - TOLERANCE;
    if(a <= bLow) {
      return -1;
    }
    return 0;
  }

  /**
   * Same scheme as compareBalance but with a fixed tolerance that does not depend on the display
   * settings.
   */
  public int compareCredit(double a, double b) {
    if(a == b) {
      return 0;
    }
    
    // 0.00001 absorbs floating-point noise from repeated additions, such as 0.1 + 0.2 versus 0.3.
    final double TOLERANCE = 0.00001d;
    
    double bHigh = b + TOLERANCE;
    if(a >= bHigh) {
      return 1;
    }
    
    double bLow = b - TOLERANCE;
    if(a <= bLow) {
      return -1;
    }
    return 0;
  }

  public boolean creditsEqual(double a, double b) {
    return compareCredit(a, b) == 0;
  }

  /**
   * Compares the displayed text, so with 2 decimals 0.996 and 1.004 both show as "1.00" and count
   * as equal. This can differ from creditsEqual.
   */
  public boolean creditsEqualForDisplay(double a, double b, Locale l) {
    String as = formatCost(a, l);
    String bs = formatCost(b, l);
    return as.equals(bs);
  }
  
  private boolean getShowCurrency() {
    return getConfigManager().getBoolean("display.show-currency-sign");
  }
  
  private String getCustomCurrencySign() {
    return getConfigManager().getString(
        "display.custom-currency-sign");
  }

  private boolean isCustomCurrencyDisplayStart() {
    return getConfigManager().getBoolean(
        "display.custom-currency-sign-start");
  }

  /**
   * Gives the separators, decimal counts and sign affixes, for example for client-side formatting,
   * following the same currency rules as format().
   */
  public CurrencyFormatSymbols getCurrencyFormatSymbols() {
    boolean showCurrency = getShowCurrency();
    String customCurrencySymbol = getCustomCurrencySign();
    
    DecimalFormat df;
    // The currency instance is used only when the default currency sign will be shown. A custom
    // sign or no sign uses the plain number instance, so its affixes hold no currency text.
    if(showCurrency && StringUtils.isBlank(customCurrencySymbol)) {
      // Both factories use the default locale. The cast assumes the returned NumberFormat is a
      // DecimalFormat.
      df = (DecimalFormat) NumberFormat.getCurrencyInstance();
    } else { 
      df = (DecimalFormat) NumberFormat.getInstance();
    }
    DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();

    String groupingSeparator = String.valueOf(dfs.getGroupingSeparator());
    String decimalSeparator = String.valueOf(dfs.getDecimalSeparator());
    int numDecimalsCost = getActualCostDecimals();
    int numDecimalsCredit = getActualBalanceDecimals();
    
    String positivePrefix = df.getPositivePrefix();
    String negativePrefix = df.getNegativePrefix();
    
    String positiveSuffix = df.getPositiveSuffix();
    String negativeSuffix = df.getNegativeSuffix();
    
    if(showCurrency && StringUtils.isNotBlank(customCurrencySymbol)) {
      if(isCustomCurrencyDisplayStart()) {
        // The custom sign is joined to the existing affixes. Example: negative prefix "-" with the
        // sign at the start becomes "CHF-".
        positivePrefix = customCurrencySymbol + positivePrefix;
        negativePrefix = customCurrencySymbol + negativePrefix;
      } else {
        positiveSuffix = positiveSuffix + customCurrencySymbol;
        negativeSuffix = negativeSuffix + customCurrencySymbol;
      }
    }
    
    CurrencyFormatSymbols cfs =
        new CurrencyFormatSymbols(groupingSeparator, decimalSeparator, numDecimalsCost,
            numDecimalsCredit, positivePrefix, negativePrefix, positiveSuffix, negativeSuffix);
      
    return cfs;
  }
  
  /**
   * Unlike getActualBalanceDecimals, an unset cost-setting count always falls back to 2, even when
   * the currency format has a different precision.
   */
  private int getActualCostDecimals() {
    int decimals = getCostSettingDecimalsConfig();
    if(decimals < 0) {
      decimals = DEFAULT_NON_CURRENCY_DECIMALS;
    }
    return decimals;
  }

  
  private int getCreditDecimalsConfig() {
    // -1 is passed as the fallback value. Every caller treats a negative result as "not
    // configured".
    return getConfigManager().getInteger(
        "display.credit-decimals", -1);
  }

  private int getCostSettingDecimalsConfig() {
    return getConfigManager().getInteger(
        "display.cost-setting-decimals", -1);
  }

  private String formatCurrency(double value, int fractionDigits) {
    return getCurrencyNumberFormat(fractionDigits).format(value);
  }
  
  /**
   * A negative count leaves the currency format's own fraction digits. Otherwise minimum and
   * maximum are both set, giving a fixed width.
   */
  private NumberFormat getCurrencyNumberFormat(int decimals) {
    NumberFormat format = getCurrencyNumberFormat();
    if(decimals >= 0) {
      format.setMaximumFractionDigits(decimals);
      format.setMinimumFractionDigits(decimals);
    }
    return format;
  }

  private NumberFormat getCurrencyNumberFormat() {
    return NumberFormat.getCurrencyInstance();
  }
  
  public String formatC02Produced(int sheets, Date startDate, Locale locale) {
    return formatCO2ProducedInternal(sheets, startDate, locale, false);
  }

  public String formatCO2ProducedShort(int sheets, Locale locale) {
    return formatCO2ProducedInternal(sheets, null, locale, true);
  }
  
  /**
   * Both variants share this method. The short form drops the date and uses the "-short" message
   * keys.
   */
  private String formatCO2ProducedInternal(int sheets, Date startDate,
      Locale locale, boolean shortFormat) {
    
    double co2persheet = 
      getConfigManager().getDouble(
          "environment.co2-grams-per-sheet");
    
    // Example: 5 g per sheet and 150 sheets give 750 g, shown as grams. 300 sheets give 1500 g,
    // shown as "1.5" kg with one decimal.
    double gramsCO2 = co2persheet * sheets;
    String date = "";
    
    if (startDate != null) {
      date = Formatter.formatStandardDate(startDate, locale);
    }
    
    // Show grams rather than kilograms below 1000 g
    if(gramsCO2 < 1000) {
      // The int cast truncates, so 999.9 g shows as "999".
      String gramsString = Formatter.formatInteger((int)gramsCO2, locale);
      if (shortFormat) {
        return Messages.getString(getClass(), locale,
            "CreditUtilities.grams-co2-short", gramsString);
      }
      return Messages.getString(getClass(), locale,
          "CreditUtilities.grams-co2", gramsString, date);
    }
    
    String kgString =
      Formatter.formatNumber(gramsCO2 / 1000d, 1, locale);
    if (shortFormat) {
      return Messages.getString(getClass(), locale,
          "CreditUtilities.kilograms-co2-short", kgString);
    }
    
    return Messages.getString(getClass(), locale,
        "CreditUtilities.kilograms-co2", kgString, date);
  }

  public String formatTreesConsumed(int sheets, Date startDate,
      Locale locale) {
    return formatTreesConsumedInternal(sheets, startDate, locale, false);
  }

  public String formatTreesConsumedShort(int sheets, Locale locale) {
    return formatTreesConsumedInternal(sheets, null, locale, true);
  }
  
  private String formatTreesConsumedInternal(int sheets, Date startDate,
      Locale locale, boolean shortFormat) {
    
    int sheetsPerTree = 
      getConfigManager().getInteger(
          "environment.sheets-per-tree");
    
    // Division in double, so a zero sheets-per-tree setting gives Infinity, or NaN for zero
    // sheets, rather than an exception.
    double trees = (double)sheets / sheetsPerTree; 
    String date = "";
    
    if (startDate != null) {
      date = Formatter.formatStandardDate(startDate, locale);
    }
    
    // Show a percentage of a tree when less than one tree is consumed
    if(trees < 1) {
      // Example: 10000 sheets per tree and 2500 sheets give 0.25, shown as "25.0" in the short
      // form or "25.000" in the long form.
      if (shortFormat) {
        String percentOfTree = Formatter.formatNumber(trees * 100, 1, locale);
        return Messages.getString(getClass(), locale,
            "CreditUtilities.trees-percent-short",
            percentOfTree);
      }
      String percentOfTree = Formatter.formatNumber(trees * 100, 3, locale);
      return Messages.getString(getClass(), locale,
          "CreditUtilities.trees-percent",
          percentOfTree,
          date);
    }
    
    // Example: 25000 sheets with 10000 per tree give 2.5, shown as "2.50" in the short form or
    // "2.500" in the long form.
    if (shortFormat) {
      String treesString = Formatter.formatNumber(trees, 2, locale);
      return Messages.getString(getClass(), locale,
          "CreditUtilities.trees-unit-short",
          treesString);
    }
    
    String treesString = Formatter.formatNumber(trees, 3, locale);
    return Messages.getString(getClass(), locale,
        "CreditUtilities.trees-unit",
        treesString,
        date);
  }


  public String formatEquivalentBulbHours(int sheets, Date startDate,
      Locale locale) {
    return formatEquivalentBulbHoursInternal(sheets, startDate, locale, false);
  }

  public String formatEquivalentBulbHoursShort(int sheets, Locale locale) {
    return formatEquivalentBulbHoursInternal(sheets, null, locale, true);
  }
  
  private String formatEquivalentBulbHoursInternal(int sheets, Date startDate,
      Locale locale, boolean shortFormat) {
    
    double watthoursPerSheet = 
      getConfigManager().getDouble(
          "environment.watt-hours-per-sheet");
    
    // Dividing the total watt-hours by 60 gives hours of a 60 W bulb. Example: 2 Wh per sheet
    // times 300 sheets is 600 Wh, shown as "10.0" hours.
    double bulbHours = (watthoursPerSheet * sheets) / 60d;
    
    String bulbHoursString = Formatter.formatNumber(bulbHours, 1, locale);
    
    if (shortFormat) {
      return Messages.getString(getClass(), locale,
          "CreditUtilities.60W-bulb-short", bulbHoursString);
    }
    
    return Messages.getString(getClass(), locale,
        "CreditUtilities.60W-bulb", bulbHoursString);
  }

  /**
   * Returns an empty string for SIMPLE printers, for charge types without a branch, and when the
   * discount is zero.
   */
  public String formatGrayscaleDiscount(Printer printer, Locale locale) {
    String s = "";
    if(printer.getChargeType() != PrinterChargeTypeEnum.SIMPLE) {
      if(printer.getChargeType() == PrinterChargeTypeEnum.SIZE_CATEGORY) {
        // The cast assumes the cost model class matches the charge type. A mismatched model throws
        // ClassCastException.
        PaperSizeCategoryPrintCostModel cm = 
          (PaperSizeCategoryPrintCostModel)printer.getCostModel();
        double grayscaleDiscount = cm.getGrayScaleDiscount();
        if(cm.getGrayScaleDiscount() != 0) {
          // PERCENT_EXTRA and PERCENT_LESS are shown as percentages. Every other modification type
          // is shown as a per-page amount.
          if(cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
            s = formatDiscountPercentMore(grayscaleDiscount, locale);
          } else if(cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
            s = formatDiscountPercentLess(grayscaleDiscount, locale);
          } else {
            s = formatDiscountPerPage(grayscaleDiscount,
                cm.getGrayScaleDiscountType(), locale);
          }
        }
      } else if(printer.getChargeType() == PrinterChargeTypeEnum.SIZE_DETAILED) {
        // no grayscale discount for the detailed size method
      } else if(printer.getChargeType() == PrinterChargeTypeEnum.AREA) {
        PaperAreaPrintCostModel cm = 
          (PaperAreaPrintCostModel)printer.getCostModel();
        double grayscaleDiscount = cm.getGrayScaleDiscount();
        if(cm.getGrayScaleDiscount() != 0) {
          if(cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
            s = formatDiscountPercentMore(grayscaleDiscount, locale);
          } else if(cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
            s = formatDiscountPercentLess(grayscaleDiscount, locale);
          } else {
            s = formatDiscountPerPage(grayscaleDiscount,
                cm.getGrayScaleDiscountType(), locale);
          }
        }
      } else if(printer.getChargeType() == PrinterChargeTypeEnum.SIZE_LENGTH) {
        // Here the local variable is tested for zero, which is the same value the other branches
        // test through the getter.
        LinearPrintCostModel cm = 
          (LinearPrintCostModel)printer.getCostModel();
        double grayscaleDiscount = cm.getGrayScaleDiscount();
        if(grayscaleDiscount != 0) {
          if(cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
            s = formatDiscountPercentMore(grayscaleDiscount, locale);
          } else if(cm.getGrayScaleDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
            s = formatDiscountPercentLess(grayscaleDiscount, locale);
          } else {
            s = formatDiscountPerPage(grayscaleDiscount,
                cm.getGrayScaleDiscountType(), locale);
          }
        }
      }
    }
    return s;
  }

  /**
   * Same dispatch as formatGrayscaleDiscount, except that SIZE_DETAILED printers also carry a
   * duplex discount.
   */
  public String formatDuplexDiscount(Printer printer, Locale locale) {
    String s = "";
    if(printer.getChargeType() != PrinterChargeTypeEnum.SIMPLE) {
      if(printer.getChargeType() == PrinterChargeTypeEnum.SIZE_CATEGORY) {
        PaperSizeCategoryPrintCostModel cm = 
          (PaperSizeCategoryPrintCostModel)printer.getCostModel();
        double duplexDiscount = cm.getDuplexDiscount();
        if(cm.getDuplexDiscount() != 0) {
          if(cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
              s = formatDiscountPercentMore(duplexDiscount, locale);
          } else if(cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
              s = formatDiscountPercentLess(duplexDiscount, locale);
          } else {
              s = formatDiscountPerPage(duplexDiscount,
                  cm.getDuplexDiscountType(), locale);
          }
        }
      } else if(printer.getChargeType() == PrinterChargeTypeEnum.SIZE_DETAILED) {
        // The detailed-size model is read only for duplex, matching the missing grayscale branch
        // above.
        PaperSizeIndividualPrintCostModel cm = 
          (PaperSizeIndividualPrintCostModel)printer.getCostModel();
        double duplexDiscount = cm.getDuplexDiscount();
        if(cm.getDuplexDiscount() != 0) {
          if(cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
            s = formatDiscountPercentMore(duplexDiscount, locale);
          } else if(cm.getDuplexDiscountType() == PrintCostModificationTypeEnum.PERCENT_LESS) {
            s = formatDiscountPercentLess(duplexDiscount, locale);
          } else {
            s = formatDiscountPerPage(duplexDiscount,
                cm.getDuplexDiscountType(), locale);
          }
        }
      } else if(printer.getChargeType() == PrinterChargeTypeEnum.AREA) {
        PaperAreaPrintCostModel cm = 
          (PaperAreaPrintCostModel)printer.getCostModel();
        double duplexDiscount = cm.getDuplexDiscount();
        if(cm.getDuplexDiscount() != 0) {
          if(cm.getDuplexDiscountType()
              == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
            s = formatDiscountPercentMore(duplexDiscount, locale);
          } else if(cm.getDuplexDiscountType()
              == PrintCostModificationTypeEnum.PERCENT_LESS) {
            s = formatDiscountPercentLess(duplexDiscount, locale);
          } else {
            s = formatDiscountPerPage(duplexDiscount,
                cm.getDuplexDiscountType(), locale);
          }
        }
      } else if(printer.getChargeType() == PrinterChargeTypeEnum.SIZE_LENGTH) {
        LinearPrintCostModel cm = 
          (LinearPrintCostModel)printer.getCostModel();
        double duplexDiscount = cm.getDuplexDiscount();
        if(cm.getDuplexDiscount() != 0) {
          if(cm.getDuplexDiscountType()
              == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
            s = formatDiscountPercentMore(duplexDiscount, locale);
          } else if(cm.getDuplexDiscountType()
              == PrintCostModificationTypeEnum.PERCENT_LESS) {
            s = formatDiscountPercentLess(duplexDiscount, locale);
          } else {
            s = formatDiscountPerPage(duplexDiscount,
                cm.getDuplexDiscountType(), locale);
          }
        }
      }
    }
    return s;
  }
  
  /**
   * The discount is stored in percent units, so 15 is passed to the percentage formatter as 0.15.
   */
  private String formatDiscountPercentMore(double discount, Locale locale) {
    String percentageString =
      Formatter.formatPercentage(discount / 100d, 2, locale);
    return Messages.getString(getClass(),
        locale, "CreditUtilities.percent-more", percentageString);
  }
  
  private String formatDiscountPercentLess(double discount, Locale locale) {
    String percentageString =
      Formatter.formatPercentage(discount / 100d, 2, locale);
    return Messages.getString(getClass(),
        locale, "CreditUtilities.percent-less", percentageString);
  }

  /**
   * The amount goes through formatCost, so it follows the credit decimals and currency settings.
   * The localized type name is lower-cased in the same locale and appended after a space.
   */
  private String formatDiscountPerPage(double discount,
      PrintCostModificationTypeEnum costType, Locale locale) {
    String discountAmount = formatCost(discount, locale);
    String discountType = costType.getLocalizedName(locale).toLowerCase(locale);
    return discountAmount + " " + discountType;
  }

  public ConfigManager getConfigManager() {
    return _configManager;
  }

  /**
   * Must be called before any formatting, parsing or comparison method. Each of them reads its
   * settings through this reference.
   */
  public void setConfigManager(ConfigManager configManager) {
    _configManager = configManager;
  }
}
