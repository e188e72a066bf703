/*
 * Static string helpers for searching, CSV splitting, HTML escaping, shortening long names and
 * preparing text for logs. Each method stands alone and shares no state beyond constant patterns
 * and limits.
 */
package biz.brarorex.pcng.util;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

public final class StringUtils {

  /**
   * Matches ASCII control characters, including CR and LF, plus Unicode line and paragraph
   * separators, so a value cannot start a new log line.
   */
  private static final Pattern LOG_UNSAFE_CHARS_PATTERN = Pattern.compile("[\\p{Cntrl}\\p{Zl}\\p{Zp}]");
  /**
   * Limit applied after replacement; longer text is cut to this many characters and gets a marker.
   */
  private static final int DEFAULT_MAX_LOGGED_LENGTH = 256;
  private static final String LOG_UNSAFE_REPLACEMENT = "_";

  // static class, do not allow instances
  private StringUtils() {
  }

  /**
   * Returns true on the first search string found; null input or a null array gives false, and
   * Commons Lang treats a null element as not found.
   */
  public static boolean containsAny(@Nullable final String str, @Nullable final String[] searchStrs) {
    if (str == null || searchStrs == null) {
      return false;
    }

    for (final String searchStr : searchStrs) {
      if (org.apache.commons.lang.StringUtils.contains(str, searchStr)) {
        return true;
      }
    }

    return false;
  }

  public static boolean containsAnyIgnoreCase(@Nullable final String str, @Nullable final String[] searchStrs) {
    if (str == null || searchStrs == null) {
      return false;
    }

    for (final String searchStr : searchStrs) {
      if (org.apache.commons.lang.StringUtils.containsIgnoreCase(str, searchStr)) {
        return true;
      }
    }

    return false;
  }

  @Nullable
  public static String lowerCaseUS(@Nullable final String str) {
    // Locale.US gives the same result whatever the default locale is.
    return str == null ? null : str.toLowerCase(Locale.US);
  }

  /**
   * Splits on commas, trims each piece and drops empty ones, so " a, ,b ," gives [a, b]; null
   * gives an empty immutable list, otherwise a new mutable list.
   */
  @SuppressWarnings("WeakerAccess")
  public static List<String> csvToList(@Nullable final String csv) {
    if (csv == null) {
      return Collections.emptyList();
    }
    String[] csvArray = csv.split(",");
    List<String> csvList = new ArrayList<>(csvArray.length);
    for (String s : csvArray) {
      String value = org.apache.commons.lang.StringUtils.trimToNull(s);
      if (value != null) {
        csvList.add(value);
      }
    }
    return csvList;
  }

  /**
   * Null or empty input gives an empty string. Only less-than, greater-than, ampersand and double
   * quote are replaced; all other characters are copied as they are.
   */
  @NotNull
  public static String escapeHtml(String text) {
    if (Strings.isNullOrEmpty(text)) {
      return "";
    }

    StringBuilder result = new StringBuilder();
    char[] chars = text.toCharArray();

    for (char c : chars) {
      switch (c) {
        case '<':
          result.append("&lt;");
          break;
        case '>':
          result.append("&gt;");
          break;
        case '&':
          result.append("&amp;");
          break;
        case '"':
          result.append("&quot;");
          break;
        default:
          result.append(c);
      }
    }

    return result.toString();
  }

  /**
   * Keeps the start and the last noOfEndChars characters around " ... ". For a 50-character name
   * with 40 and 20, it keeps 17 leading characters, giving 17 + 5 + 20 = 42 characters.
   * maxDocLength must be at least noOfEndChars + 3 or substring throws.
   */
  public static String shortenDocName(String docName, int maxDocLength, int noOfEndChars) {
    if (docName == null) {
      return null;
    }

    int len = docName.length();
    // needs to replace the middle chars with ...

    if (len > maxDocLength) {
      return docName.substring(0, maxDocLength - noOfEndChars - 3) + " ... " + docName
          .substring(len - noOfEndChars);
    } else {
      return docName;
    }
  }

  /**
   * Uses a limit of 40 with 20 trailing characters, so names of 40 characters or fewer come back
   * unchanged.
   */
  public static String shortenDocName(String docName) {
    int maxDocLength = 40;
    int noOfEndChars = 20;

    return shortenDocName(docName, maxDocLength, noOfEndChars);
  }

  /**
   * Null gives the literal text null, so callers can log the result without a separate check.
   */
  public static String sanitiseForLog(@Nullable final String str) {
    if (str == null) {
      return "null";
    }
    // Each unsafe character becomes one underscore, so "a\nb" gives "a_b" and the length stays the
    // same before truncation.
    final String sanitised = LOG_UNSAFE_CHARS_PATTERN.matcher(str).replaceAll(LOG_UNSAFE_REPLACEMENT);
    if (sanitised.length() > DEFAULT_MAX_LOGGED_LENGTH) {
      return sanitised.substring(0, DEFAULT_MAX_LOGGED_LENGTH) + "...(truncated)";
    }
    return sanitised;
  }

}
