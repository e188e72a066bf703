/*
 * Supplies report data by running a subclass's getData either once against the local source or
 * once per configured data source in parallel, then passing the result through combineData and
 * postProcess. In the central path each key gets its own worker thread. A ThreadDetails value
 * names the source that getData should read, and combineData merges the per-source results in key
 * order. The protected helpers build Guava function pipelines over rows held as Object[] arrays
 * indexed by enum ordinal. These let subclasses sort, group, sum and average the merged rows.
 * unitTest checks that the local and central paths give matching results.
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

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;

import java.util.Arrays;
import java.util.Comparator;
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

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

/**
 * Provides data to fill reports, either from the local data source or
 * combined from several central report data sources.
 *
 */
public abstract class DataProvider {

  private static final Logger LOG = Logger.getLogger(DataProvider.class);
  
  /**
   * Two-argument function used as the fold step by reduce and by the first, sum, div and arraySums
   * aggregators.
   */
  protected interface Function2<A,B,C> {
    C apply(A a, B b);
  }

  /**
   * Left fold: starting from initial, each item is combined as func(accumulator, item) in
   * iteration order; an empty iterable returns initial untouched, e.g. sum over [1,2,3] from 0
   * gives ((0+1)+2)+3 = 6.
   */
  private <A,B> B reduce(Iterable<A> iterable, B initial, Function2<B,A,B> func) {

    B b = initial;
    for (A item : iterable)
      b = func.apply(b,item);
    return b;

  }
  
  /**
   * Seeds the fold with the first element and folds the rest, so a one-element input is returned
   * without calling func and an empty input yields null.
   */
  private <A> A reduce(Iterable<A> iterable, Function2<A,A,A> func) {

    return reduce(Iterables.skip(iterable,1),Iterables.getFirst(iterable,null),func);
    
  }
  
  
  /**
   * Only the List type is checked at runtime; the Object[] element type is assumed, so a wrong
   * element type fails later where an element is used as an array.
   */
  protected Function<Object,List<Object[]>> castToList() {
    return new Function<Object,List<Object[]>>() {
      @SuppressWarnings("unchecked")
      public List<Object[]> apply(@Nullable Object o) {
        return (List<Object[]>)o; 
      }
    };
  }
    
  /**
   * Picks the cell at the enum constant's ordinal, so the enum's declaration order must match the
   * row layout.
   */
  protected <E extends Enum<E>> Function<Object[],Comparable<Object>> columnKey(final E column) {
    
    return new Function <Object[], Comparable<Object>>() {

      @SuppressWarnings("unchecked")
      public Comparable<Object> apply(@Nullable Object[] input) {
        if (input == null) throw new NullPointerException();
        return (Comparable<Object>) input[column.ordinal()];
      }
      
    };
    
  }

  /**
   * A cell that is not a String throws ClassCastException here.
   */
  protected <E extends Enum<E>> Function<Object[],String> stringColumn(final E column) {
    
    return new Function <Object[],String>() {
      
      public String apply(@Nullable Object[] input) {
        return (String)input[column.ordinal()];
      }
      
    };
    
  }
  
  /**
   * Null-tolerant so rows with a missing text cell still get a key; toLowerCase() uses the default
   * locale.
   */
  private final Function<String,String> lowerCase = new Function<String,String>() {
    
    public String apply(@Nullable String input) {
      return input==null?null:input.toLowerCase(); 
    }
  };

  /**
   * Extracts the string cell first, then lower-cases it, giving a case-insensitive key for
   * grouping or sorting.
   */
  protected <E extends Enum<E>> Function<Object[],String> columnLowerCase(final E column) {

    return Functions.compose(lowerCase,stringColumn(column));
    
  }  
  
  /**
   * Descending order swaps the operands rather than negating the result; the left operand's cell
   * must be non-null and Comparable.
   */
  protected <E extends Enum<E>> Ordering<Object[]> orderingByColumn(final E column, final boolean ascending) {
    
    return Ordering.from(new Comparator<Object[]>() {
      
      @SuppressWarnings("unchecked")
      public int compare(Object[] row1, Object[] row2) {
        return ascending ?
            ((Comparable<Object>)row1[column.ordinal()])
            .compareTo(row2[column.ordinal()])
        : ((Comparable<Object>)row2[column.ordinal()])
            .compareTo(row1[column.ordinal()]); 
      }
    }); 
    
  }
  
  /**
   * Keys are wrapped in Optional because an ImmutableListMultimap cannot hold null keys, so all
   * rows with a null key form one group. Groups come back in ascending key order, each keeping
   * input order, e.g. keys b, a, null, a give [a, a], [b], [null].
   */
  protected <K extends Comparable<? super K>,V> List<List<V>> groupBy(
      Iterable<V> list,
      final Function<V,K> groupKey) {

    final ImmutableListMultimap<Optional<K>,V> indexed = Multimaps.index(
        list,
        new Function<V,Optional<K>>() {
          public Optional<K> apply(@Nullable V input) {
            return Optional.fromNullable(groupKey.apply(input));
          }
        });
    
    // Keys are sorted with the null (absent) key last
    List<Optional<K>> sortedKeys = 
        Ordering.from(new Comparator<Optional<K>>() {
          public int compare(Optional<K> o1, Optional<K> o2) {
            return o1.isPresent()
              ? (o2.isPresent() ? o1.get().compareTo(o2.get()) : -1)
              :  (o2.isPresent() ? 1 : 0); 
          }
        })
          .sortedCopy(indexed.keySet());

    // A lazy view over the sorted keys; each get re-reads the immutable multimap, so the groups
    // stay stable.
    return Lists.transform(
        sortedKeys,
        new Function<Optional<K>, List<V>>() {
          public List<V> apply(@Nullable Optional<K> key) {
            return (indexed.get(key));
          }
        });
  
  }  

  /**
   * Collapses one group to a single element with the seedless reduce; an empty group yields null.
   */
  protected <T> Function<List<T>,T> aggregate(final Function2<T,T,T> fn) {
    
    return new Function<List<T>,T>() {
      
      public T apply(@Nullable List<T> input) {
        return reduce(input,fn);
      }
    };
    
  }

  protected <T> Function<Iterable<T>,List<T>> sort(final Ordering<T> ordering) {
    
    return new Function<Iterable<T>,List<T>>() {
      
      public List<T> apply(@Nullable Iterable<T> input) {
        return ordering.sortedCopy(input);
      }
    };
    
  }

  /**
   * Lazy: fn runs again on every iteration of the returned iterable.
   */
  protected <T,U> Function<Iterable<T>,Iterable<U>> transform(final Function<T,U> fn) {
    
    return new Function<Iterable<T>,Iterable<U>>() {
      
      public Iterable<U> apply(@Nullable Iterable<T> list) {
        return Iterables.transform(list, fn);
      }
      
    };
    
  }

  /**
   * Copying into an ArrayList makes transFn run once per element, immediately, instead of on each
   * later read.
   */
  protected <T,U,V> Function<Iterable<T>,List<V>> applyAndTransform(
      final Function<Iterable<T>,List<U>> fn,
      final Function<U,V> transFn) {
    
    return new Function<Iterable<T>,List<V>>(){
      public List<V> apply(@Nullable Iterable<T> list) {
        return (Lists.newArrayList(Iterables.transform(fn.apply(list), transFn)));
      }
    };
    
  }
  
  /**
   * Groups by keyFn, applies transFn to each group, then flattens the per-group lists into one new
   * list in key order.
   */
  protected <T,U,K extends Comparable<? super K>> Function<Iterable<T>,List<U>> groupAndTransform(
      final Function<T,K> keyFn,
      final Function<Iterable<T>,List<U>> transFn) {
    
    return new Function<Iterable<T>,List<U>>() {
      
      public List<U> apply(@Nullable Iterable<T> list) {
        List<List<U>> transformed = Lists.<List<T>,List<U>>transform(
            groupBy(list,keyFn),
            transFn);
        return Lists.newArrayList(Iterables.concat(transformed));
      }
    };
    
  }
  
  protected <T,K extends Comparable<? super K>> Function<Iterable<T>,List<T>> groupAndAggregate(
      final Function<T,K> keyFn,
      final Function2<T,T,T> aggFn) {
    
    return new Function<Iterable<T>,List<T>>() {
      
      public List<T> apply(@Nullable Iterable<T> list) {
        // A lazy view, so aggFn is re-run over the group each time an element is read; the result
        // holds one element per distinct key.
        return Lists.transform(groupBy(list,keyFn), aggregate(aggFn));
      }
    };
    
  }

  /**
   * Keeps the accumulator, so as an aggregator the first row of each group wins.
   */
  protected final Function2<Object,Object,Object> first = new Function2<Object,Object,Object>() {
    public Object apply(Object a, Object b) {
      return a;
    }
  };
  
  /**
   * Both operands must have the same boxed type; Integer plus Long throws
   * IllegalArgumentException. Integer addition wraps on overflow, e.g. 2147483647 + 1 gives
   * -2147483648.
   */
  protected final Function2<Object,Object,Object> sum = new Function2<Object,Object,Object>() {
    public Object apply(Object a, Object b) {
      if (a instanceof Integer && b instanceof Integer)
        return (Integer)a + (Integer)b;
      else if (a instanceof Long && b instanceof Long)
        return (Long)a + (Long)b;
      else if (a instanceof Float && b instanceof Float)
        return (Float)a + (Float)b;
      else if (a instanceof Double && b instanceof Double)
        return (Double)a + (Double)b;
      else
        throw new IllegalArgumentException("can't add "+a.getClass()+" and "+b.getClass());
    }
  };
  
  /**
   * Integer by Integer divides as float, e.g. 7 / 2 gives 3.5f, and dividing by zero yields
   * Infinity or NaN rather than an ArithmeticException; Long operands are rejected.
   */
  protected final Function2<Object,Object,Object> div = new Function2<Object,Object,Object>() {
    public Object apply(Object a, Object b) {
      if (a instanceof Integer && b instanceof Integer)
        return (float)(Integer)a / (Integer)b;
      else if (a instanceof Float && b instanceof Float)
        return (Float)a / (Float)b;
      else if (a instanceof Double && b instanceof Double)
        return (Double)a / (Double)b;
      else if (a instanceof Float && b instanceof Integer)
        return (Float)a / (Integer)b;
      else if (a instanceof Double && b instanceof Integer)
        return (Double)a / (Integer)b;
      else
        throw new IllegalArgumentException("can't divide "+a.getClass()+" by "+b.getClass());
    }
  };
  
  /**
   * Builds a fold step that copies row a and replaces only the listed columns with a + b; every
   * other column keeps a's value, so with groupAndAggregate the group's first row supplies them.
   */
  protected <E extends Enum<E>> Function2<Object[],Object[],Object[]> arraySums(final E ... sumColumns) {

    return 
        new Function2<Object[],Object[],Object[]> () {
          public Object[] apply(Object[] a, Object[] b) {
            Object[] results = Arrays.copyOf(a,a.length);
            for (E column : sumColumns)
              results[column.ordinal()] = sum.apply(a[column.ordinal()],b[column.ordinal()]);
            return results;
          }
        };

  }

  /**
   * Each triple is (result column, dividend column, divisor column).
   */
  protected <E extends Enum<E>> Function<Object[],Object[]> arrayAvgs(final E[] ... avgTriples) {

    return 
        new Function<Object[],Object[]> () {
          public Object[] apply(@Nullable Object[] a) {
            // Each triple reads the original row, so a result column written here is not seen by a
            // later triple; e.g. dividend 10 and divisor 4 (Integers) store 2.5f.
            Object[] results = Arrays.copyOf(a,a.length);
            for (E[] triple : avgTriples)
              results[triple[0].ordinal()] = div.apply(a[triple[1].ordinal()],a[triple[2].ordinal()]);
            return results;
          }
        };
    
  }

  /**
   * In central mode this runs on a worker thread per data source, with the USE_DATASOURCE thread
   * detail set to that source's key.
   */
  protected abstract Object getData(DataParams params);

  /**
   * Receives one result per data source, in the same order as the keys; subclasses that support
   * central reports must override it.
   */
  protected Object combineData(List<Object> results) {
    throw new UnsupportedOperationException("report doesn't support central reporting: "+this);
  }

  /**
   * Applied exactly once to the final local or combined result; the default returns it unchanged.
   */
  protected Object postProcess(Object data, DataParams params) {
    return data;
  }
  
  public Object getCentralizedData(final DataParams params, final List<String> dataSourceKeys, final ReportManager reportManager, ConfigManager configManager) {

    // No keys means central reporting is unconfigured, so fail before creating any threads.
    if (dataSourceKeys.size() == 0) {
      LOG.debug("Aborting central report as there are no data sources (probably not configured).");
      throw new CentralReportDataFailedException("Central Reports has not yet been configured.");
    }
    
    // The timeout bounds the whole invokeAll batch, not each source separately.
    final int timeOutSecs = configManager.getInteger("central-reports.data-timeout-secs");
    LOG.debug("Retrieving centralized report data. Timeout secs: " + timeOutSecs);
    List<Callable<Object>> calls = new Vector<Callable<Object>>();
    for (final String dataSourceKey : dataSourceKeys) {
      calls.add(new Callable<Object>() {
        public Object call() throws Exception {
          // Names the worker thread after its source so logs and thread dumps show which source it
          // serves.
          Thread.currentThread().setName("report generation: "+dataSourceKey);

          // If it starts with central-reports, it's not local, so check the
          // remote server's status first and fail fast if there's a problem.
          if (dataSourceKey.startsWith("central-reports.")) {
            // Remote keys are checked for server status before querying, so an unavailable server
            // fails at once with its detail, or the status name if no detail is given, instead of
            // waiting out the timeout.
            final String remoteDatabaseConfigId = dataSourceKey.substring("central-reports.".length());
            CentralReportsServerStatus status = reportManager.getCentralReportsServerStatus(remoteDatabaseConfigId);   
              if (status.getStatus() != CentralReportsServerStatus.Status.OK) {
                String detail = status.getDetail();
                if (detail == null) {
                  detail = status.getStatus().name();
                }
                throw new CentralReportDataFailedException(detail);
              }
          }
       
          Object data;
          try {
            // Set before getData and removed in finally, because a pool thread can run a later
            // task and must not carry this key into it.
            ThreadDetails.setValue("USE_DATASOURCE", dataSourceKey);

            try {
              data = getData(params);
            }
            catch (RuntimeException re) {
              // Builds a readable server label for the error: the configured label if one exists,
              // otherwise the key with its prefix removed, so a local key such as "main" is shown
              // as is.
              String serverId = dataSourceKey.startsWith("central-reports.")
                  ? dataSourceKey.substring("central-reports.".length()) : dataSourceKey;
              
              String dataSourceServerLabel = serverId; // default to server id 
              ServerConfig.CentralReportsDatabaseConfig rdc = ServerConfig.getInstance().getCentralReportsDatabaseConfig(serverId);
              if (rdc != null) {
                dataSourceServerLabel = rdc.getLabel();
              }
              
              String msg = Messages.getString(getClass(), "DataProvider.central-report-data-failed", 
                  new String[] {dataSourceServerLabel});
              throw new CentralReportDataFailedException(msg, re);
            }
              
          }
          finally {
            ThreadDetails.removeValue("USE_DATASOURCE");
          }

          return data;
        }
      });
    }

    // A fresh pool for each call; shutdownNow in finally interrupts any task still running after a
    // failure or timeout.
    ExecutorService executorService = Executors.newCachedThreadPool();
    try {
      LOG.debug("Central report executor start");
      // Returns once every task is done or the timeout expires; unfinished tasks are cancelled,
      // and their get then throws CancellationException.
      List<Future<Object>> tasks = executorService.invokeAll(calls, timeOutSecs, TimeUnit.SECONDS);
      LOG.debug("Central report executor complete");
      // Futures are read in key order, so the first failed or cancelled task in the list decides
      // the exception, not the one that failed first in time.
      for (Future<Object> task : tasks)
        // Rethrows the failure of any task
        task.get();
      
      // Reached only after the loop above has seen every future complete normally, so get returns
      // immediately here.
      Function<Future<Object>, Object> getResult = new Function<Future<Object>,Object>() {
        public Object apply(@Nullable Future<Object> future) {
          if (future==null) throw new NullPointerException();
          try {
            return future.get();
          } catch (Exception ex) {
            return null;
          }
        }
       };

      // Lists.transform is lazy, so combineData reads each result through getResult on access.
      return postProcess(combineData(Lists.transform(tasks,getResult)),params);
    } catch (InterruptedException ie) {
      // Restores the interrupt flag before converting the interruption into an unchecked
      // exception.
      Thread.currentThread().interrupt();
      LOG.debug("Central report data gathering interrupted");
      throw new ApplicationException(ie);
    } catch (ExecutionException ee) {
      Throwable cause = ee.getCause(); 
      LOG.error("Central report failed to retrieve data", cause);
      
      // Rethrown unwrapped so the localized message or server status detail reaches the caller as
      // is; other causes are wrapped.
      if (cause instanceof CentralReportDataFailedException) {
        throw (CentralReportDataFailedException) cause;
      }
      else {
        throw new CentralReportDataFailedException("Central report failed to retrieve data", cause);
      }
    } catch (CancellationException ce) {
      LOG.error("Central report data retrieval timed out", ce);
      throw new CentralReportDataFailedException("Central report data retrieval timed out", ce);
    } finally {
      executorService.shutdownNow();
    }
    
  }

  /**
   * Local path: calls getData on the caller's thread with no data source switching, then the same
   * postProcess.
   */
  Object getLocalData(final DataParams dataParams) {
    return postProcess(getData(dataParams),dataParams);
  }
  
  /**
   * Fetches the same report locally and through the central path with the single key "main",
   * compares them deeply and returns the local data; the first mismatch throws
   * ApplicationException.
   */
  Object unitTest(final DataParams dataParams, final ReportManager reportManager, final ConfigManager configManager) {

    Object directData = getLocalData(dataParams);
    Object combinedData = getCentralizedData(dataParams,Arrays.asList("main"),reportManager,configManager);
    
    class Equals {
      void run(Object a, Object b) {
        if (a instanceof List && b instanceof List) {
          List<?> la = (List<?>) a;
          List<?> lb = (List<?>) b;
          // Sizes are checked first so the paired iteration can never run past the end of lb.
          if (la.size() != lb.size())
            throw new ApplicationException("comparison failed, different list sizes: "+la.size()+" vs. "+lb.size());
          Iterator<?> bIt = lb.iterator();
          for (Object aItem : la)
            new Equals().run(aItem,bIt.next());
        }
        else if (a instanceof Object[] && b instanceof Object[]) {
          // Arrays are compared element by element as lists.
          new Equals().run(Arrays.asList((Object[])a),Arrays.asList((Object[])b));
        }
        else if (a instanceof Double && b instanceof Double) {
          // Compare doubles to about 5 significant digits
          long roundA = Math.round(
              (Double)a/Math.pow(10,Math.round(Math.log10((Double)a)))*100000);
          // Example: 123.456 has a rounded log10 of 2, giving 1.23456 * 100000 = 123456. A zero
          // gives a log10 of -Infinity, which ends as NaN and rounds to 0.
          long roundB = Math.round(
              (Double)b/Math.pow(10,Math.round(Math.log10((Double)b)))*100000);
          if (roundA != roundB)
            throw new ApplicationException("comparison failed: "+a+" ("+roundA+") vs. "+b+" ("+roundB+")");
        }
        else if (a instanceof Double && b instanceof Float) {
          // Mixed Float and Double values are widened to Double and compared with the same
          // rounding.
          new Equals().run(a,(Double)(double)(Float)b);
        }
        else if (a instanceof Float && b instanceof Double) {
          new Equals().run((Double)(double)(Float)a,b);
        }
        else if (a instanceof Float && b instanceof Float) {
          new Equals().run((Double)(double)(Float)a,(Double)(double)(Float)b);
        }
        else if (a instanceof Integer && b instanceof Integer) {
          // Integers and longs also use the five-digit rounding, so 1234567 and 1234568 both
          // become 123457 and pass.
          new Equals().run((Double)(double)(Integer)a,(Double)(double)(Integer)b);
        }
        else if (a instanceof Long && b instanceof Long) {
          new Equals().run((Double)(double)(Long)a,(Double)(double)(Long)b);
        }
        else if (a instanceof ExecutiveSummary.ExecutiveInformation && b instanceof ExecutiveSummary.ExecutiveInformation) {
          // Requires equals to hold first, then compares each summary list in depth.
          if (!a.equals(b))
            throw new ApplicationException("comparison failed: "+a+" vs. "+b);
          ExecutiveSummary.ExecutiveInformation ea = (ExecutiveSummary.ExecutiveInformation) a;
          ExecutiveSummary.ExecutiveInformation eb = (ExecutiveSummary.ExecutiveInformation) b;
          new Equals().run(ea.getSummaryByDay(),eb.getSummaryByDay());
          new Equals().run(ea.getSummaryByHour(),eb.getSummaryByHour());
          new Equals().run(ea.getTopTenPrinterGroups(),eb.getTopTenPrinterGroups());
          new Equals().run(ea.getTopTenPrinters(),eb.getTopTenPrinters());
          new Equals().run(ea.getTopTenUsers(),eb.getTopTenUsers());
        }
        else if (a instanceof Printer && b instanceof Printer) {
          // Printers are matched by display name alone and usage logs by usage date alone.
          new Equals().run(((Printer)a).getDisplayName(),((Printer)b).getDisplayName());
        }
        else if (a instanceof PrinterUsageLog && b instanceof PrinterUsageLog) {
          new Equals().run(((PrinterUsageLog)a).getUsageDate(),((PrinterUsageLog)b).getUsageDate());
        }
        else if ((a == null && b != null) || (a != null && !a.equals(b)))
          throw new ApplicationException("comparison failed: "+a+" vs. "+b);
      }
    }
    
    new Equals().run(directData,combinedData);
    
    return directData;
    
  }
  
  Object runTwice(final DataParams dataParams, final ReportManager reportManager, ConfigManager configManager) {

    // Lists "main" twice, so two tasks query the same source at once and combineData receives two
    // results.
    return getCentralizedData(dataParams,Arrays.asList("main","main"),reportManager,configManager);
    
  }
  
}
