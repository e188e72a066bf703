/*
 * Keeps per-period number series (daily, weekly or monthly) that are stored as text in the form
 * "<epoch millis>,<v0>,<v1>,...", with index 0 as the current period and higher indexes as older
 * periods. Parsing rebuilds the series against the current time: it prepends a zero for each
 * period that has elapsed since the stored timestamp and then trims the list to the number of
 * periods kept. Input that is blank, malformed or very stale gives a zero-filled series rather
 * than an error. The int and double subclasses add in-place updates that are clamped at zero, and
 * the int subclass adds element-wise merge and subtract.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RollingStatsUtils
{

  private static final Logger logger = LoggerFactory.getLogger(RollingStatsUtils.class);

  public static enum Period
  {
    Daily, Weekly, Monthly
  }

  public static RollingIntStats parseIntStats(final @Nullable String s, final Period period, final int periodsToKeep)
  {
    final RollingStats<Integer> st = RollingStats.parseStats(s, period, periodsToKeep, INT_HELPER);
    return new RollingIntStats(st.getDate(), st.getPeriod(), st.getStats());
  }

  public static RollingDoubleStats parseDoubleStats(final @Nullable String s, final Period period, final int periodsToKeep)
  {
    final RollingStats<Double> st = RollingStats.parseStats(s, period, periodsToKeep, DOUBLE_HELPER);
    return new RollingDoubleStats(st.getDate(), st.getPeriod(), st.getStats());
  }

  /**
   * Supplies the parse and zero value for each number type, so that one generic parseStats serves
   * both the Integer and the Double series.
   */
  private interface ParserHelper<X extends Number>
  {
    X parse(String s);
    X getZero();
  }

  private static final ParserHelper<Integer> INT_HELPER = new ParserHelper<Integer>()
  {
    @Override
    public Integer getZero()
    {
      return 0;
    }
    @Override
    public Integer parse(final String s)
    {
      return Integer.parseInt(s);
    }
  };

  private static final ParserHelper<Double> DOUBLE_HELPER = new ParserHelper<Double>()
  {
    @Override
    public Double getZero()
    {
      return 0d;
    }
    @Override
    public Double parse(final String s)
    {
      return Double.parseDouble(s);
    }
  };

  /**
   * Holds the stats in an ArrayList copy owned by the instance; getStats hands out a fresh copy
   * each time, so the subclasses' add and update are the only way to change the stored values in
   * place.
   */
  private static class RollingStats<T extends Number>
  {

    protected final Date _date;
    protected final Period _period;
    protected final List<T> _stats;

    public RollingStats(final Date date, final Period period, final List<T> stats)
    {
      // At least one element is required because the subclasses' add methods always read and write
      // index 0.
      if (stats.isEmpty())
      {
        throw new IllegalArgumentException("Must have at least one stat");
      }
      _date = DateTimeUtils.truncateTime(date);
      _period = period;
      _stats = new ArrayList<>(stats);
    }

    public Date getDate()
    {
      return _date;
    }

    public Period getPeriod()
    {
      return _period;
    }

    public List<T> getStats()
    {
      return new ArrayList<>(_stats);
    }

    @Override
    public String toString()
    {
      return ObjectUtils.createToStringBuilder(this)
          .append(_date)
          .append(_period)
          .append(_stats)
          .toString();
    }

    /**
     * Gives the same layout that parseStats reads: the timestamp of the stored date in millis,
     * followed by the comma-joined stats with the newest first.
     */
    public String serialiseToString()
    {
      return _date.getTime() + "," + StringUtils.join(_stats, ',');
    }

    private static <X extends Number> RollingStats<X> parseStats(final @Nullable String s, final Period period, final int periodsToKeep, final ParserHelper<X> helper)
    {
      if (periodsToKeep < 1)
      {
        throw new IllegalArgumentException("periodsToKeep must be 1 or more");
      }
      if (period == null)
      {
        throw new IllegalArgumentException("period cannot be null");
      }
      if (StringUtils.isBlank(s))
      {
        final List<X> zeroList =  new ArrayList<>(1);
        zeroList.add(helper.getZero());
        return new RollingStats<>(new Date(), period, zeroList);
      }

      // The regex also trims whitespace around each comma, so "1700000000000, 4 ,2" splits into
      // three parts.
      final String[] parts = s.split("\\s*,\\s*");

      //error case where the timestamp or the stats are missing
      if (parts.length < 2)
      {
        final List<X> zeroList =  new ArrayList<>(1);
        zeroList.add(helper.getZero());
        return new RollingStats<>(new Date(), period, zeroList);
      }

      try
      {
        final Date lastUpdated = new Date(Long.parseLong(parts[0]));
        final Date now = new Date();

        // The Calendar field drives the exact shift loop below, and the rough period length is
        // used only for the staleness cut-off; a month is treated as 30 days here.
        final int calField;
        final long roughPeriodMillis;
        switch (period)
        {
          case Daily:
            calField = Calendar.DAY_OF_YEAR;
            roughPeriodMillis = 86400000L;
            break;
          case Weekly:
            calField = Calendar.WEEK_OF_YEAR;
            roughPeriodMillis = 604800000L;
            break;
          case Monthly:
            calField = Calendar.MONTH;
            roughPeriodMillis = 2592000000L;
            break;
          default:
            throw new IllegalArgumentException("Unexpected period: " + period);
        }

        // bail if the given stats are so out of date they should just be reset (rough calculation)
        if (lastUpdated.before(now) && now.getTime() / roughPeriodMillis - lastUpdated.getTime() / roughPeriodMillis > periodsToKeep)
        {
          final List<X> zeros =  new ArrayList<>();
          for(int i = 0; i < periodsToKeep; i++)
          {
            zeros.add(helper.getZero());
          }
          return new RollingStats<>(now, period, zeros);
        }

        final LinkedList<X> stats = new LinkedList<>();
        for (int i = 1; i < parts.length; i++)
        {
          stats.add(helper.parse(parts[i]));
        }
        // Prepends one zero per calendar unit between the last update and now; for example, Daily
        // with last update on Monday and now on Wednesday adds two zeros, so Monday's old index 0
        // moves to index 2. The comparison uses only the field value from Calendar.getInstance(),
        // which follows the default time zone and locale.
        int current = getCalenderField(now, calField);
        Date tmp = lastUpdated;
        while (tmp.before(now) && current != getCalenderField(tmp, calField))
        {
          stats.addFirst(helper.getZero());
          tmp = incrementCalenderField(tmp, calField);
        }

        // The subList is a view into the LinkedList, but the constructor copies it into its own
        // ArrayList.
        return new RollingStats<>(now, period, stats.subList(0, Math.min(periodsToKeep, stats.size())));
      }
      catch (final Exception e)
      {
        // Any parse failure, such as a non-numeric timestamp or stat, is logged and gives a single
        // zero dated now.
        logger.error("Error occurred parsing rolling stats: {}. Period: {}, keep: {}", s, period, periodsToKeep);
        final List<X> zeroList =  new ArrayList<>(1);
        zeroList.add(helper.getZero());
        return new RollingStats<>(new Date(), period, zeroList);
      }

    }

    private static Date incrementCalenderField(final Date d, final int field)
    {
      final Calendar c = Calendar.getInstance();
      c.setTime(d);
      c.add(field, 1);
      return c.getTime();
    }

    private static int getCalenderField(final Date d, final int field)
    {
      final Calendar c = Calendar.getInstance();
      c.setTime(d);
      return c.get(field);
    }

  }

  public static class RollingIntStats extends RollingStats<Integer>
  {
    public RollingIntStats(final Date date, final Period period, final List<Integer> stats)
    {
      super(date, period, stats);
    }

    /**
     * Adds to the current period and floors the result at zero; for example, 3 plus -5 stores 0.
     */
    public void add(final int value)
    {
      _stats.set(0, Math.max(0, _stats.getFirst() + value));
    }

    /**
     * Pads the list with zeros up to statIndex before adding; for example, with size 2 and
     * statIndex 4, three zeros are appended before index 4 is updated. The result is floored at
     * zero.
     */
    public synchronized void update(final int value, final int statIndex)
    {
      while (statIndex >= _stats.size())
      {
        _stats.add(0);
      }
      _stats.set(statIndex, Math.max(0, _stats.get(statIndex) + value));
    }

    /** Combines counts by zipping together to the length of this, as an approximation */
    public RollingIntStats combineWith(final RollingIntStats other)
    {
      final ArrayList<Integer> combinedStats = new ArrayList<>(getStats().size());
      for (int i = 0; i < getStats().size(); i++)
      {
        combinedStats.add(getStats().get(i) + (i >= other.getStats().size() ? 0 : other.getStats().get(i)));
      }
      return new RollingIntStats(getDate(), getPeriod(), combinedStats);
    }
    /** Removes counts by zipping together to the length of this, as an approximation */
    public RollingIntStats removeAllOf(final RollingIntStats other)
    {
      final ArrayList<Integer> combinedStats = new ArrayList<>(getStats().size());
      for (int i = 0; i < getStats().size(); i++)
      {
        combinedStats.add(getStats().get(i) - (i >= other.getStats().size() ? 0 : other.getStats().get(i)));
      }
      return new RollingIntStats(getDate(), getPeriod(), combinedStats);
    }
  }

  public static class RollingDoubleStats extends RollingStats<Double>
  {
    public RollingDoubleStats(final Date date, final Period period, final List<Double> stats)
    {
      super(date, period, stats);
    }

    /**
     * Unlike the int version, this add is not clamped, so the current value can go negative;
     * update below does clamp at zero.
     */
    public void add(final double value)
    {
      _stats.set(0, _stats.getFirst() + value);
    }

    public synchronized void update(final double value, final int statIndex)
    {
      while (statIndex >= _stats.size())
      {
        _stats.add(0d);
      }
      _stats.set(statIndex, Math.max(0d, _stats.get(statIndex) + value));
    }

  }

}
