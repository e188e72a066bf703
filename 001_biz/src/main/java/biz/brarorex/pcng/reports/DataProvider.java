/*
 * Base class for report data sources. Subclasses supply rows through getData, and the protected
 * helpers build functions over Object[] rows whose columns are indexed by enum ordinals, for
 * sorting, grouping, folding each group, and summing or averaging columns. getLocalData runs
 * getData and then postProcess for a single source. getCentralizedData runs getData once per data
 * source key in parallel, tagging each worker with its key in ThreadDetails under USE_DATASOURCE,
 * reports which servers answered to the ReportManager, and passes the successful results to
 * combineData and then postProcess. unitTest checks that the central path with the main key gives
 * the same data as the direct path.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.reports.definitions.ExecutiveSummary;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ThreadDetails;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataProvider {
  private static final Logger logger = LoggerFactory.getLogger(DataProvider.class);

  /**
   * Reducer shape: the first argument is the running accumulator and the second is the next item.
   */
  protected interface Function2<A, B, C> {
    C apply(A input1, B input2);
  }

  /**
   * Left fold that replaces the accumulator with func(accumulator, item) for each item in
   * iteration order; an empty iterable returns initial unchanged.
   */
  private <A, B> B reduce(final Iterable<A> iterable, B initial, final Function2<B, A, B> func) {
    B b = initial;
    for (A item : iterable) {
      b = func.apply(b, item);
    }
    return b;
  }

  /**
   * Seedless fold that starts from the first element and reduces over the rest, e.g. [2,3,4] with
   * sum gives sum(sum(2,3),4) = 9; a single element is returned as is and an empty iterable yields
   * null.
   */
  private <A> A reduce(final Iterable<A> iterable, final Function2<A, A, A> func) {
    return reduce(Iterables.skip(iterable, 1), Iterables.getFirst(iterable, null), func);
  }

  /**
   * Unchecked cast for a data object known to hold row arrays; a wrong element type only fails
   * later, when a row is read.
   */
  protected com.google.common.base.Function<Object, List<Object[]>> castToList() {
    return value -> (List<Object[]>) value;
  }

  /**
   * Reads the cell at the enum constant's ordinal, so the enum's declaration order must match the
   * row layout; a null row fails at once with NullPointerException.
   */
  protected <E extends Enum<E>> Function<Object[], Comparable<Object>> columnKey(final E column) {
    return input -> {
      Preconditions.checkNotNull(input);
      return (Comparable<Object>) input[column.ordinal()];
    };
  }

  protected <E extends Enum<E>> Function<Object[], String> stringColumn(final E column) {
    return input -> (String) input[column.ordinal()];
  }

  /**
   * StringUtils.lowerCase maps null to null, so a null cell stays null after columnLowerCase.
   */
  private final Function<String, String> lowerCase = StringUtils::lowerCase;

  /**
   * Applies stringColumn first and then lower-cases the result, giving a case-insensitive key for
   * grouping or sorting.
   */
  protected <E extends Enum<E>> Function<Object[], String> columnLowerCase(final E column) {
    return lowerCase.compose(stringColumn(column));
  }

  /**
   * Descending order swaps the operands rather than the comparator, so o2's cell is compared
   * against o1's; a null cell on the receiving side throws NullPointerException.
   */
  protected <E extends Enum<E>> Ordering<Object[]> orderingByColumn(final E column, final boolean ascending) {
    return Ordering.from((o1, o2) -> {
      if (ascending) {
        return ((Comparable<Object>) o1[column.ordinal()]).compareTo(o2[column.ordinal()]);
      }

      return ((Comparable<Object>) o2[column.ordinal()]).compareTo(o1[column.ordinal()]);
    });
  }

  /**
   * Groups in a single pass and keeps only the group lists. Collectors.groupingBy uses a HashMap,
   * so the order of the groups is unspecified while rows inside a group keep their input order. A
   * null key throws NullPointerException, and toList makes the outer list unmodifiable.
   */
  protected <K extends Comparable<? super K>, V> List<List<V>> groupBy(Iterable<V> list, final Function<V, K> groupKey) {
    return StreamSupport.stream(list.spliterator(), false)
      .collect(Collectors.groupingBy(groupKey)).values().stream().toList();
  }

  /**
   * Collapses one group to a single element with the seedless reduce, so the group's first row
   * supplies every column that the reducer leaves alone.
   */
  protected <T> Function<List<T>, T> aggregate(final Function2<T, T, T> fn) {
    return input -> reduce(input, fn);
  }

  /**
   * Ordering.sortedCopy builds a new list and leaves the input untouched.
   */
  protected <T> Function<Iterable<T>, List<T>> sort(final Ordering<T> ordering) {
    return ordering::sortedCopy;
  }

  /**
   * Eager: the mapped list is built when the function runs, not lazily while it is iterated.
   */
  protected <T, U> Function<Iterable<T>, Iterable<U>> transform(final Function<T, U> fn) {
    return list -> StreamSupport.stream(list.spliterator(), false).map(fn).collect(Collectors.toList());
  }

  /**
   * Runs fn over the whole input first, such as a sort, then maps each element of its result with
   * transFn into a new mutable ArrayList.
   */
  protected <T, U, V> Function<Iterable<T>, List<V>> applyAndTransform(
      final Function<Iterable<T>, List<U>> fn,
      final Function<U, V> transFn) {
    return list -> Lists.newArrayList(
      StreamSupport.stream(fn.apply(list).spliterator(), false)
        .map(transFn)
        .collect(Collectors.toList()));
  }

  /**
   * Splits the input into groups by keyFn, lets transFn turn each group into zero or more output
   * rows, and concatenates those rows into one flat list; the groups come out in groupBy's
   * unspecified order.
   */
  protected <T, U, K extends Comparable<? super K>> Function<Iterable<T>, List<U>> groupAndTransform(
      final Function<T, K> keyFn,
      final Function<Iterable<T>, List<U>> transFn) {
    return list -> {
      List<List<U>> resolvedRows = groupBy(list, keyFn)
        .stream()
        .map(transFn)
        .collect(Collectors.toList());
      return Lists.newArrayList(Iterables.concat(resolvedRows));
    };
  }

  /**
   * Yields one row per distinct key by folding each group with aggFn, e.g. rows (A,1),(A,2),(B,5)
   * keyed on the first column and summed on the second give (A,3) and (B,5), in unspecified order.
   */
  protected <T, K extends Comparable<? super K>> Function<Iterable<T>, List<T>> groupAndAggregate(final Function<T, K> keyFn,
                                                                                                  final Function2<T, T, T> aggFn) {
    return list ->  groupBy(list, keyFn)
      .stream()
      .map(aggregate(aggFn))
      .collect(Collectors.toList());
  }

  // functions to use with groupagg

  protected final Function2<Object, Object, Object> first = (a, b) -> a;

  /**
   * Adds two boxed numbers only when both have the same type; mixed types such as Integer plus
   * Long reach the default branch and throw IllegalArgumentException, and a null a throws
   * NullPointerException from the switch.
   */
  protected final Function2<Object, Object, Object> sum = (a, b) ->
    switch (a) {
      case Integer i when b instanceof Integer -> i + (Integer) b;
      case Long l when b instanceof Long -> l + (Long) b;
      case Float f when b instanceof Float -> f + (Float) b;
      case Double d when b instanceof Double -> d + (Double) b;
      default -> throw new IllegalArgumentException("can't add " + a.getClass() + " and " + b.getClass());
    };

  /**
   * Widens integral operands to float, so Integers 7 and 2 give 3.5f rather than 3, and division
   * by zero gives Infinity or NaN instead of an exception. A Double dividend keeps a Double
   * result; pairs that are not listed, such as Integer by Double, throw IllegalArgumentException.
   */
  protected final Function2<Object, Object, Object> div = (a, b) ->
    switch (a) {
      case Integer i when b instanceof Integer -> (float) i / (Integer) b;
      case Float f when b instanceof Float -> (float) f / (Float) b;
      case Double d when b instanceof Double -> d / (Double) b;
      case Float f when b instanceof Integer -> f / (Integer) b;
      case Double d when b instanceof Integer -> d / (Integer) b;
      case Long l when b instanceof Long -> (float) l / (float)(Long) b;
      case Float f when b instanceof Long -> f / (float)(Long) b;
      case Double d when b instanceof Long -> d / (Long) b;
      case Integer i when b instanceof Long -> (float) i / (float)(Long) b;
      case Long l when b instanceof Integer -> (float) l / (float)(Integer) b;

      default -> throw new IllegalArgumentException("can't divide " + a.getClass() + " by " + b.getClass());
    };

  /**
   * Row reducer for groupAndAggregate. It copies the left row so neither input is changed, then
   * puts the sum of both rows' cells in each listed column; unlisted columns keep the left row's
   * value.
   */
  @SafeVarargs
  protected final <E extends Enum<E>> Function2<Object[], Object[], Object[]> arraySums(final E... sumColumns) {
    return (a, b) -> {
      Object[] results = Arrays.copyOf(a, a.length);
      for (final E column : sumColumns) {
        results[column.ordinal()] = sum.apply(a[column.ordinal()], b[column.ordinal()]);
      }
      return results;
    };
  }

  /**
   * Each output cell becomes div of its sum cell by its count cell, e.g. an Integer sum of 30 and
   * an Integer count of 4 give 7.5f; the row is copied first, so the input row is left as it was.
   */
  @SafeVarargs
  protected final <E extends Enum<E>> Function<Object[], Object[]> arrayAvgs(final E[]... avgTriples) {
    // each triple is: output column, sum column, count column
    return a -> {
      Object[] results = Arrays.copyOf(a, a.length);
      for (final E[] triple : avgTriples) {
        results[triple[0].ordinal()] = div.apply(a[triple[1].ordinal()], a[triple[2].ordinal()]);
      }
      return results;
    };
  }

  // general behaviors

  protected abstract Object getData(DataParams params);

  /**
   * Receives one result per server that succeeded, in the order of the data source keys. Reports
   * used centrally must override this; otherwise getCentralizedData ends in
   * UnsupportedOperationException.
   */
  protected Object combineData(List<Object> results) {
    throw new UnsupportedOperationException("report doesn't support central reporting: " + this);
  }

  /**
   * Hook that runs after getData for local reports and after combineData for central ones; by
   * default it returns the data unchanged.
   */
  protected Object postProcess(Object data, DataParams params) {
    return data;
  }

  /**
   * Fetches one result per key concurrently within the configured timeout, then combines and
   * post-processes them. When all servers are required, any source that fails or is cancelled
   * aborts the report with CentralReportDataFailedException; otherwise such failures are logged
   * and skipped.
   */
  public Object getCentralizedData(final DataParams params,
                                   List<String> dataSourceKeys,
                                   final ReportManager reportManager,
                                   ConfigManager configManager) {

    if (dataSourceKeys.isEmpty()) {
      logger.debug("Aborting central report as there are no data sources (probably not configured).");
      throw new CentralReportDataFailedException("Central Reports has not yet been configured.");
    }

    // The timeout bounds the whole invokeAll call, not each source; invokeAll cancels any task
    // still unfinished when it expires.
    int timeOutSecs = configManager.getInteger("central-reports.data-timeout-secs");

    logger.debug("Retrieving centralized report data. Timeout secs: {}", timeOutSecs);

    // One task per key; the two label lists are synchronized because tasks add to them from
    // several pool threads at once.
    List<Callable<Object>> calls = new Vector<>();

    final List<String> onlineServers = Collections.synchronizedList(new ArrayList<>());
    final List<String> offlineServers = Collections.synchronizedList(new ArrayList<>());

    for (final String dataSourceKey : dataSourceKeys) {
      calls.add(new Callable<Object>() {
        public Object call() {
          // Names the worker thread after the data source key so its log lines show which source
          // it serves.
          Thread.currentThread().setName("report generation: " + dataSourceKey);
          String dataSourceServerLabel = dataSourceKey;
          // Keys with the central-reports. prefix name remote databases: the suffix is a config
          // id, used to look up a display label and to check the server's status before any query
          // runs.
          if (dataSourceKey.startsWith("central-reports.")) {
            String remoteDatabaseConfigId = dataSourceKey.substring("central-reports.".length());
            dataSourceServerLabel = remoteDatabaseConfigId;
            ServerConfig.CentralReportsDatabaseConfig rdc =
                ServerConfig.getInstance().getCentralReportsDatabaseConfig(remoteDatabaseConfigId);
            if (rdc != null) {
              dataSourceServerLabel = rdc.getLabel();
            }
            CentralReportsServerStatus status = reportManager.getCentralReportsServerStatus(remoteDatabaseConfigId);
            // A server whose status is not OK is marked offline and the task fails without
            // querying it; the status detail, or the status name when there is no detail, becomes
            // the message.
            if (status.getStatus() != CentralReportsServerStatus.Status.OK) {
              String detail = status.getDetail();
              if (detail == null) {
                detail = status.getStatus().name();
              }
              offlineServers.add(dataSourceServerLabel);
              throw new CentralReportDataFailedException(detail);
            }
          } else {
            // Any other key, such as main, takes the label of the local config when one exists and
            // otherwise keeps the key as its label.
            ServerConfig.CentralReportsDatabaseConfig localrdc =
                ServerConfig.getInstance().getCentralReportsDatabaseConfig("local");
            if (localrdc != null) {
              dataSourceServerLabel = localrdc.getLabel();
            }
          }
          Object result;
          try {
            // The key is stored in ThreadDetails only around getData, and the finally block
            // removes it even when getData throws, so a reused pool thread does not carry it into
            // another task.
            ThreadDetails.setValue("USE_DATASOURCE", dataSourceKey);
            try {
              Object data = getData(params);
              onlineServers.add(dataSourceServerLabel);
              result = data;
            } catch (RuntimeException re) {
              offlineServers.add(dataSourceServerLabel);
              String msg = Messages.getString(getClass(), "DataProvider.central-report-data-failed",
                                              new String[] { dataSourceServerLabel });
              throw new CentralReportDataFailedException(msg, re);
            }
          } finally {
            ThreadDetails.removeValue("USE_DATASOURCE");
          }
          return result;
        }
      });
    }

    // A new cached pool per call can start a thread for every task, so all sources are queried in
    // parallel; the pool is shut down in finally.
    ExecutorService executorService = Executors.newCachedThreadPool(
      new ThreadFactoryBuilder().setNameFormat("central-report-%d").build());
    try {
      logger.debug("Central report executor start");
      // invokeAll blocks until every task has finished or the timeout has expired, and returns the
      // futures in the same order as calls.
      List<Future<Object>> tasks = executorService.invokeAll(calls, timeOutSecs, TimeUnit.SECONDS);
      logger.debug("Central report executor complete");
      List<Future<Object>> workingTasks = new ArrayList<>();
      // Probes each future: a success is kept, a task that threw gives ExecutionException, and a
      // task cancelled at the timeout gives CancellationException.
      for (Future<Object> task : tasks) {
        try {
          task.get();
          workingTasks.add(task);
        } catch (ExecutionException ee) {
          if (ServerConfig.getInstance().isCentralReportsRequireAllServers()) {
            // Rethrown to the outer handler, which unwraps the cause.
            throw ee;
          } else {
            logger.warn("Central report failed to retrieve all data", ee.getCause());
          }
        } catch (CancellationException ce) {
          if (ServerConfig.getInstance().isCentralReportsRequireAllServers()) {
            throw new CentralReportDataFailedException("Central report failed to retrieve data", ce);
          } else {
            logger.warn("Central report failed to retrieve all data", ce);
          }
        }
      }
      // Passes the labels the tasks gathered to the report manager before the data is combined.
      reportManager.setCentralReportsServers(onlineServers, offlineServers);
      //noinspection Convert2Lambda
      Function<Future<Object>, Object> getResult = new Function<Future<Object>, Object>() {
        // Only futures that already completed without error reach this point, so get returns at
        // once; the catch maps any failure to null.
        public Object apply(Future<Object> input) {
          Preconditions.checkNotNull(input);
          try {
            return input.get();
          } catch (Exception ex) {
            return null;
          }
        }
      };

      // Results keep the order of dataSourceKeys, with failed sources left out.
      return postProcess(combineData(workingTasks.stream().map(getResult).collect(Collectors.toList())), params);
    } catch (InterruptedException ie) {
      // Restores the interrupt flag before converting to an unchecked exception, so callers
      // further up can still see the interruption.
      Thread.currentThread().interrupt();
      logger.debug("Central report data gathering interrupted");
      throw new ApplicationException(ie);
    } catch (ExecutionException ee) {
      Throwable cause = ee.getCause();
      logger.error("Central report failed to retrieve data", cause);
      // A CentralReportDataFailedException raised inside a task is rethrown as is, keeping its
      // message; any other cause is wrapped.
      if (cause instanceof CentralReportDataFailedException) {
        throw (CentralReportDataFailedException) cause;
      }
      throw new CentralReportDataFailedException("Central report failed to retrieve data", cause);
    } finally {
      // shutdownNow interrupts any task still running, including tasks cancelled at the timeout.
      executorService.shutdownNow();
    }
  }

  /**
   * Single-source path with no executor and no ThreadDetails key, followed by the same postProcess
   * as central reports.
   */
  Object getLocalData(DataParams dataParams) {
    return postProcess(getData(dataParams), dataParams);
  }

  /**
   * Fetches the report both directly and through the central path with the single key main, and
   * throws ApplicationException at the first difference; when the two match it returns the direct
   * result. Needs combineData to be implemented.
   */
  Object unitTest(DataParams dataParams, ReportManager reportManager, ConfigManager configManager) {
    Object directData = getLocalData(dataParams);

    Object combinedData = getCentralizedData(dataParams, Collections.singletonList("main"), reportManager, configManager);

    //noinspection InnerClassMayBeStatic,unused
    class Equals {
      /**
       * Recursive comparison: lists must match in size and element by element, arrays are compared
       * as lists, and numbers are converted to double first.
       */
      void run(Object a, Object b) {
        if (a instanceof List<?> && b instanceof List<?>) {
          List<?> la = (List<?>) a;
          List<?> lb = (List<?>) b;
          if (la.size() != lb.size()) {
            throw new ApplicationException("comparison failed, different list sizes: " + la.size() + " vs. " + lb.size());
          }
          Iterator<?> bIt = lb.iterator();
          for (Object aOb : la) {
            new Equals().run(aOb, bIt.next());
          }
        } else if (a instanceof Object[] && b instanceof Object[]) {
          new Equals().run(Arrays.asList((Object[]) a), Arrays.asList((Object[]) b));
        } else if (a instanceof Double && b instanceof Double) {
          // Divides by the power of ten nearest the value's magnitude and keeps five digits, so
          // values that agree to about five significant digits match, e.g. 123.456 gives
          // round(123.456 / 100 * 100000) = 123456.
          long roundA = Math.round(((double)a)/ Math.pow(10, Math.round(Math.log10((double)a))) * 100000);
          long roundB = Math.round(((double)b)/ Math.pow(10, Math.round(Math.log10((double)b))) * 100000);
          if (roundA != roundB) {
            throw new ApplicationException("comparison failed: " + a + " (" + roundA + ") vs. " + b  + " (" + roundB + ")");
          }
        } else if (a instanceof Double && b instanceof Float) {
            new Equals().run(a, (double) (Float) b);
        } else if (a instanceof Float && b instanceof Double) {
            new Equals().run((double) (Float) a, b);
        } else if (a instanceof Float && b instanceof Float) {
            new Equals().run((double) (Float) a, (double) (Float) b);
        } else if (a instanceof Integer && b instanceof Integer) {
            new Equals().run((double) (Integer) a, (double) (Integer) b);
        } else if (a instanceof Long && b instanceof Long) {
          new Equals().run((double) (Long) a, (double) (Long) b);
        } else if (a instanceof ExecutiveSummary.ExecutiveInformation && b instanceof ExecutiveSummary.ExecutiveInformation) {
          ExecutiveSummary.ExecutiveInformation ea = (ExecutiveSummary.ExecutiveInformation) a;
          ExecutiveSummary.ExecutiveInformation eb = (ExecutiveSummary.ExecutiveInformation) b;
          // ExecutiveInformation values must be equal as a whole, after which their day, hour and
          // top-ten lists are compared recursively.
          if (!a.equals(b)) {
            throw new ApplicationException("comparison failed: " + a + " vs. " + b);
          }
          new Equals().run(ea.getSummaryByDay(), eb.getSummaryByDay());
          new Equals().run(ea.getSummaryByHour(), eb.getSummaryByHour());
          new Equals().run(ea.getTopTenPrinterGroups(), eb.getTopTenPrinterGroups());
          new Equals().run(ea.getTopTenPrinters(), eb.getTopTenPrinters());
          new Equals().run(ea.getTopTenUsers(), eb.getTopTenUsers());
        } else if (a instanceof Printer && b instanceof Printer) {
          // Printers are matched only on display name, and usage logs only on usage date.
          new Equals().run(((Printer) a).getDisplayName(), ((Printer) b).getDisplayName());
        } else if (a instanceof PrinterUsageLog && b instanceof PrinterUsageLog) {
          new Equals().run(((PrinterUsageLog) a).getUsageDate(), ((PrinterUsageLog) b).getUsageDate());
        } else if ((a != null || b != null) && (a == null || !a.equals(b))) {
          throw new ApplicationException("comparison failed: " + a + " vs. " + b);
        }
      }
    }

    new Equals().run(directData, combinedData);
    return directData;
  }

  /**
   * Runs the central path with the main key listed twice, so combineData receives two results from
   * the same source.
   */
  Object runTwice(DataParams dataParams, ReportManager reportManager, ConfigManager configManager) {
    return getCentralizedData(dataParams, Arrays.asList("main", "main"), reportManager, configManager);
  }
}
