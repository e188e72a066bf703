/*
 * Provides a shared Commons Lang ToStringBuilder style that prints objects compactly while masking
 * any field whose name looks secret. Each appendDetail override first asks isSecretFieldName about
 * the field name and appends MASKED_VALUE in place of the value when it matches; otherwise it
 * defers to the standard style. isSecretFieldName splits the name into words with
 * WORD_SPLIT_PATTERN and checks them against SECRET_WORDS and the private/api key pairs.
 * createToStringBuilder binds any object to this single style instance, so changes to its settings
 * reach every caller.
 */
package biz.brarorex.pcng.util;

import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.StandardToStringStyle;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.time.DateFormatUtils;

public final class ObjectUtils {

  /**
   * One shared, mutable style instance. The static block below sets its options after
   * construction, so every builder sees the same configuration.
   */
  public static final StandardToStringStyle TO_STRING_STYLE = new StandardToStringStyle() {
    private static final long serialVersionUID = 1822425976923416301L;

    // Booleans print as Y or N through the char overload, so the name is checked again there with
    // the same result.
    @Override
    protected void appendDetail(final StringBuffer buffer, final String fieldName, final boolean value) {
      if (isSecretFieldName(fieldName)) {
        buffer.append(MASKED_VALUE);
      } else {
        this.appendDetail(buffer, fieldName, value ? 'Y' : 'N');
      }
    }

    @Override
    protected void appendDetail(final StringBuffer buffer, final String fieldName, final char value) {
      if (isSecretFieldName(fieldName)) {
        buffer.append(MASKED_VALUE);
      } else {
        super.appendDetail(buffer, fieldName, value);
      }
    }

    @Override
    protected void appendDetail(final StringBuffer buffer, final String fieldName, final byte value) {
      if (isSecretFieldName(fieldName)) {
        buffer.append(MASKED_VALUE);
      } else {
        super.appendDetail(buffer, fieldName, value);
      }
    }

    @Override
    protected void appendDetail(final StringBuffer buffer, final String fieldName, final short value) {
      if (isSecretFieldName(fieldName)) {
        buffer.append(MASKED_VALUE);
      } else {
        super.appendDetail(buffer, fieldName, value);
      }
    }

    @Override
    protected void appendDetail(final StringBuffer buffer, final String fieldName, final int value) {
      if (isSecretFieldName(fieldName)) {
        buffer.append(MASKED_VALUE);
      } else {
        super.appendDetail(buffer, fieldName, value);
      }
    }

    @Override
    protected void appendDetail(final StringBuffer buffer, final String fieldName, final long value) {
      if (isSecretFieldName(fieldName)) {
        buffer.append(MASKED_VALUE);
      } else {
        super.appendDetail(buffer, fieldName, value);
      }
    }

    @Override
    protected void appendDetail(final StringBuffer buffer, final String fieldName, final float value) {
      if (isSecretFieldName(fieldName)) {
        buffer.append(MASKED_VALUE);
      } else {
        super.appendDetail(buffer, fieldName, value);
      }
    }

    @Override
    protected void appendDetail(final StringBuffer buffer, final String fieldName, final double value) {
      if (isSecretFieldName(fieldName)) {
        buffer.append(MASKED_VALUE);
      } else {
        super.appendDetail(buffer, fieldName, value);
      }
    }

    // Dates print in the ISO datetime format, for example 2020-01-31T13:05:00, and Commons Lang
    // enums print by name; the secret check comes first, so neither type leaks when masked.
    @Override
    protected void appendDetail(final StringBuffer buffer, final String fieldName, final Object value) {
      if (isSecretFieldName(fieldName)) {
        buffer.append(MASKED_VALUE);
      }
      // Override superclass implementation for Date objects because the default uses Date.toString() which is very
      // verbose and it's better to use an ISO format.
      else if (value instanceof Date) {
        super.appendDetail(buffer, fieldName, DateFormatUtils.ISO_DATETIME_FORMAT.format((Date) value));
      } else if (value instanceof org.apache.commons.lang.enums.Enum) {
        super.appendDetail(buffer, fieldName, ((org.apache.commons.lang.enums.Enum) value).getName());
      } else {
        super.appendDetail(buffer, fieldName, value);
      }
    }

    // The array, Collection and Map overloads below mask the whole container as one value rather
    // than element by element.
    @Override
    protected void appendDetail(final StringBuffer buffer, final String fieldName, final Object[] array) {
      if (isSecretFieldName(fieldName)) {
        buffer.append(MASKED_VALUE);
      } else {
        super.appendDetail(buffer, fieldName, array);
      }
    }

    @Override
    protected void appendDetail(final StringBuffer buffer, final String fieldName, final char[] array) {
      if (isSecretFieldName(fieldName)) {
        buffer.append(MASKED_VALUE);
      } else {
        super.appendDetail(buffer, fieldName, array);
      }
    }

    @Override
    protected void appendDetail(final StringBuffer buffer, final String fieldName, final byte[] array) {
      if (isSecretFieldName(fieldName)) {
        buffer.append(MASKED_VALUE);
      } else {
        super.appendDetail(buffer, fieldName, array);
      }
    }

    @Override
    protected void appendDetail(final StringBuffer buffer, final String fieldName, final short[] array) {
      if (isSecretFieldName(fieldName)) {
        buffer.append(MASKED_VALUE);
      } else {
        super.appendDetail(buffer, fieldName, array);
      }
    }

    @Override
    protected void appendDetail(final StringBuffer buffer, final String fieldName, final int[] array) {
      if (isSecretFieldName(fieldName)) {
        buffer.append(MASKED_VALUE);
      } else {
        super.appendDetail(buffer, fieldName, array);
      }
    }

    @Override
    protected void appendDetail(final StringBuffer buffer, final String fieldName, final long[] array) {
      if (isSecretFieldName(fieldName)) {
        buffer.append(MASKED_VALUE);
      } else {
        super.appendDetail(buffer, fieldName, array);
      }
    }

    @Override
    protected void appendDetail(final StringBuffer buffer, final String fieldName, final float[] array) {
      if (isSecretFieldName(fieldName)) {
        buffer.append(MASKED_VALUE);
      } else {
        super.appendDetail(buffer, fieldName, array);
      }
    }

    @Override
    protected void appendDetail(final StringBuffer buffer, final String fieldName, final double[] array) {
      if (isSecretFieldName(fieldName)) {
        buffer.append(MASKED_VALUE);
      } else {
        super.appendDetail(buffer, fieldName, array);
      }
    }

    @Override
    protected void appendDetail(final StringBuffer buffer, final String fieldName, final boolean[] array) {
      if (isSecretFieldName(fieldName)) {
        buffer.append(MASKED_VALUE);
      } else {
        super.appendDetail(buffer, fieldName, array);
      }
    }

    @Override
    protected void appendDetail(final StringBuffer buffer, final String fieldName, final Collection coll) {
      if (isSecretFieldName(fieldName)) {
        buffer.append(MASKED_VALUE);
      } else {
        super.appendDetail(buffer, fieldName, coll);
      }
    }

    @Override
    protected void appendDetail(final StringBuffer buffer, final String fieldName, final Map map) {
      if (isSecretFieldName(fieldName)) {
        buffer.append(MASKED_VALUE);
      } else {
        super.appendDetail(buffer, fieldName, map);
      }
    }

    // Unlike the library's default, which keeps the outer class name, this strips the package and
    // then everything up to the last dollar sign, so a.b.Outer$Inner gives Inner and an anonymous
    // class such as a.b.Outer$1 gives 1; null gives an empty string.
    @Override
    @SuppressWarnings("unchecked")
    protected String getShortClassName(final Class cls) {
      if (cls == null) {
        return "";
      }
      String s = cls.getName();
      int index = s.lastIndexOf('.');
      if (index >= 0) {
        s = s.substring(index + 1);
      }
      index = s.lastIndexOf('$');
      if (index >= 0) {
        s = s.substring(index + 1);
      }
      return s;
    }

  };
  /**
   * Appended in place of any value whose field name isSecretFieldName accepts.
   */
  public static final String MASKED_VALUE = "********";
  /**
   * Matched against whole lowercased words only, so pin matches pinCode but not spinner or
   * mapping.
   */
  private static final Set<String> SECRET_WORDS = Set.of(
      "password",
      "passwd",
      "pwd",
      "passphrase",
      "passcode",
      "secret",
      "secrets",
      "token",
      "tokens",
      "credential",
      "credentials",
      "pin",
      "pins");
  /**
   * Splits at zero width between a lowercase letter or digit and an uppercase letter, and on runs
   * of other characters: apiKey gives api and Key, API_KEY gives API and KEY, but APIKey stays one
   * word because no lowercase letter precedes the K.
   */
  private static final Pattern WORD_SPLIT_PATTERN = Pattern.compile("(?<=[a-z0-9])(?=[A-Z])|[^a-zA-Z0-9]+");

  static {
    // Runs after the field initializers above, so the style is configured before any builder can
    // use it.
    TO_STRING_STYLE.setUseShortClassName(true);
    TO_STRING_STYLE.setUseIdentityHashCode(false);
  }

  /**
   * Returns false for null or empty names. A leading separator such as _token yields an empty
   * first word, which matches nothing, so token is still found.
   */
  public static boolean isSecretFieldName(final String fieldName) {
    if (fieldName == null || fieldName.isEmpty()) {
      return false;
    }

    // Split on camelCase, snake_case, kebab-case, etc. Then look for the secret word as a discrete word or as a
    // multi-word sequence like "private key" or "api key".
    final String[] words = WORD_SPLIT_PATTERN.split(fieldName);
    for (int i = 0; i < words.length; i++) {
      // Locale.ENGLISH keeps the lowercasing independent of the default locale, so comparisons
      // with the lowercase word list stay stable.
      final String word = words[i].toLowerCase(Locale.ENGLISH);
      if (SECRET_WORDS.contains(word)) {
        return true;
      }

      // The following word is not lowercased yet, so key is compared ignoring case; privateKeyPath
      // becomes private, Key, Path and matches here.
      if ("private".equals(word) && i + 1 < words.length && "key".equalsIgnoreCase(words[i + 1])) {
        return true;
      }
      if ("api".equals(word) && i + 1 < words.length && "key".equalsIgnoreCase(words[i + 1])) {
        return true;
      }

      // Catches names the pattern leaves unsplit, such as APIKey or apikey, which lowercase to one
      // word.
      if ("apikey".equals(word) || "privatekey".equals(word)) {
        return true;
      }
    }
    return false;
  }

  // Don't allow instances
  private ObjectUtils() {
  }

  /**
   * Every builder uses TO_STRING_STYLE, so masking and the short class names apply to every object
   * passed in.
   */
  public static ToStringBuilder createToStringBuilder(final Object object) {
    return new ToStringBuilder(object, ObjectUtils.TO_STRING_STYLE);
  }

}
