package biz.brarorex.pcng.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * A registry for {@link DateTimeFormatter} instances.
 * <p>
 * The registry implements caching to optimise the use of formatters. The
 * documentation for {@link DateTimeFormatter} states that "
 * {@code DateTimeFormatter} should be cached and reused" - however it doesn't
 * indicate that this should be done via user code. In fact user code shouldn't
 * have to concern themselves with implementation specifics, so this registry
 * provides a simple interface to use and reuse formatters, while taking care of
 * caching and reusing.
 * </p>
 * <p>
 * Cached formatters are evicted once the {@link #CACHE_SIZE_LIMIT} is reached.
 * </p>
 */
public final class DateTimeFormatterRegistry {

   private enum KeyType {
      DATETIME_STYLE, TIME_ONLY, DATE_ONLY, DATETIME_PATTERN
   }

   /**
    * The key type keeps a custom pattern apart from a style name with the same text. The locale is
    * part of the key because each formatter is bound to one locale.
    */
   private record Key(KeyType prefix, String formatStyleOrPattern, Locale locale) {
   }

   private static final DateTimeFormatterRegistry INSTANCE =
         new DateTimeFormatterRegistry();

   private static final int CACHE_SIZE_LIMIT = 1000;

   /**
    * Static, so the single instance holds no state of its own. Guava may evict least recently used
    * entries as the size nears the limit, and they are rebuilt on the next request.
    */
   private static final Cache<Key, DateTimeFormatter> formatterCache = CacheBuilder.newBuilder()
         .maximumSize(CACHE_SIZE_LIMIT)
         .build();

   private DateTimeFormatterRegistry() {
   }

   public static DateTimeFormatterRegistry getInstance() {
      return INSTANCE;
   }

   /**
    * Returns a formatter which was requested with the given date and time
    * styles.
    */
   DateTimeFormatter getLocalizedDateTimeFormatter(FormatStyle dateFormatStyle,
      FormatStyle timeFormatStyle, Locale locale) {

      return loadFormatter("Date format style: " + dateFormatStyle + "| Time format style: " +
            timeFormatStyle.name(),
            buildMapKey(KeyType.DATETIME_STYLE, dateFormatStyle.name() + "-" + timeFormatStyle.name(), locale),
            () -> DateTimeFormatter.ofLocalizedDateTime(dateFormatStyle, timeFormatStyle).withLocale(locale));
   }

   /**
    * Returns a formatter which was requested with a time style, e.g.
    * {@code FormatStyle.SHORT}.
    */
   DateTimeFormatter getTimeOnlyFormatter(FormatStyle timeFormatStyle, Locale locale) {
      return loadFormatter("Time format style: " + timeFormatStyle.name(),
            buildMapKey(KeyType.TIME_ONLY, timeFormatStyle.name(), locale),
            () -> DateTimeFormatter.ofLocalizedTime(timeFormatStyle).withLocale(locale));
   }

   /**
    * Returns a formatter which was requested with a date style, e.g.
    * {@code FormatStyle.SHORT}.
    */
   DateTimeFormatter getDateOnlyFormatter(FormatStyle dateFormatStyle, Locale locale) {

      return loadFormatter("Date format style: " + dateFormatStyle.name(),
            buildMapKey(KeyType.DATE_ONLY, dateFormatStyle.name(), locale),
            () -> DateTimeFormatter.ofLocalizedDate(dateFormatStyle).withLocale(locale));
   }

   /**
    * Returns a formatter which was requested with a custom pattern string, e.g.
    * {@code "hh:mma"} or {@code "MMMM d, h:mma"}
    */
   DateTimeFormatter getPatternDateTimeFormatter(String pattern, Locale locale) {
      return loadFormatter(pattern, buildMapKey(KeyType.DATETIME_PATTERN, pattern, locale),
            () -> DateTimeFormatter.ofPattern(pattern, locale));
   }

   static DateTimeFormatter loadFormatter(String patternOrFormatStyleDesc, Key key,
         Callable<DateTimeFormatter> loader) {
      try {
         // Guava runs the loader only for an absent key, and concurrent callers for that key wait
         // for that one load. Failed loads are not cached.
         return formatterCache.get(key, loader);
      } catch (ExecutionException ex) {
         // Only checked loader exceptions arrive here. An unchecked one, such as the
         // IllegalArgumentException from a bad pattern, is rethrown by Guava as
         // UncheckedExecutionException.
         throw new RuntimeException("Failed to create datetime formatter for [" + patternOrFormatStyleDesc + "]", ex);
      }
   }

   static Key buildMapKey(KeyType keyType, String formatStyleOrPattern, Locale locale) {
      return new Key(keyType, formatStyleOrPattern, locale);
   }

   // FYI: There isn't a need for an intValueExact as the cache size never
   //  exceeds CACHE_SIZE_LIMIT
   int size() {
      return Long.valueOf(formatterCache.size()).intValue();
   }

   void clear() {
      formatterCache.invalidateAll();
   }
}
