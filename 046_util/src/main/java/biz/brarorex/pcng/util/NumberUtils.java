package biz.brarorex.pcng.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.RandomStringUtils;

/**
 * Utility methods for the {@link Number} {@link Class} hierarchy.
 * 
 */
public final class NumberUtils {
  
  /**
   * Private constructor -- should use static methods.
   */
  private NumberUtils() {
    // Hide the constructor
  }
  

  /**
   * Will round a value provided in a double format to the specified number of
   * decimal places using HALF_UP rounding.
   * 
   * @param num            Number to round.
   * @param decimalDigits  Number of decimal places to round to.
   * @return Rounded number.
   */
  public static double round(double num, int decimalDigits) {
    return round(num, decimalDigits, RoundingMode.HALF_UP);
  }

  /**
   * Will round a value provided in a double format to the specified number of
   * decimal places using the specified rounding mode.
   * 
   * @param num            Number to round.
   * @param decimalDigits  Number of decimal places to round to.
   * @param roundingMode   Rounding mode.
   * @return Rounded number.
   */
  public static double round(double num, int decimalDigits, RoundingMode roundingMode) {

    if (Double.isInfinite(num) || Double.isNaN(num)) {
      return num;
    }

    BigDecimal bd = new BigDecimal(String.valueOf(num));
    bd = bd.setScale(decimalDigits, roundingMode);
    return bd.doubleValue();
  }
  

  /**
   * Rounds to the 7 significant digits of the IEEE 754 decimal32 format (HALF_EVEN), removing
   * binary floating point noise such as 0.30000000000000004 (which gives 0.3).
   * 
   * @param num  Number to round.
   * @return Rounded number.
   */
  public static double roundToDecimal32Precision(double num) {
    return BigDecimal.valueOf(num).round(MathContext.DECIMAL32).doubleValue();
  }

  /**
   * Splits a String into a list of Longs by the specified delimiter.
   * Should behave as follows:
   * 
   * <ul>
   *   <li>An empty String results in an empty list.
   *   <li>A String with one or more delimiters (but not at the end) results in the appropriate values
   *       of Long in the list.
   *   <li>A trailing delimiter is ignored.
   *   <li>Careful if the delimited String contains stuff other than numbers. You will get -1's.
   * </ul>
   * 
   * @param str the String to split.
   * @param delimiter the delimiter to split by.
   * @return List of Longs corresponding to the delimited String.
   */
  public static List<Long> splitStringToLongList(String str, char delimiter) {

    List<Long> l = new ArrayList<>();
    int length = str.length();
    int cur = -1;

    if (length == 0) {
      return l;
    }

    int next;

    for (;;) {
      next = str.indexOf(delimiter, cur + 1);
      if (next == -1) {
        l.add(stringToLong(str.substring(cur + 1)));
        return l;
      }

      if (next == length - 1) {
        break;
      }

      l.add(stringToLong(str.substring(cur + 1, next)));
      cur = next;
    }

    l.add(stringToLong(str.substring(cur + 1, next)));

    return l;
  }
  
  /**
   * Converts a String to a Long. If parsing the String fails, -1 will be returned.
   * 
   * @param str the String to convert to Long.
   * @return the parsed Long, or -1 if the String could not be parsed.
   */
  private static Long stringToLong(String str) {
    
    try {
      return Long.parseLong(str);
    } catch (Exception e) {
      return -1L;
    }
  }
  
  /** Generates random number string of the specified length.
   * 
   * @param length of the string 
   * @return a string of random digits
   */
  public static String generateRandomNumberString(int length) {
    
    return RandomStringUtils.randomNumeric(length);
  }
  
}
