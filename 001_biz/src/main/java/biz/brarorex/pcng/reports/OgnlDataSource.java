/*
 * Adapts any row data to JasperReports' JRDataSource. The constructor turns an iterator,
 * collection, array or single object into one iterator, and next advances that iterator, wrapping
 * each element in a RowHolder. getFieldValue evaluates the field's name as an OGNL expression
 * against the current holder. Parsed expressions are cached per data source, so each distinct
 * field name is parsed once.
 */
package biz.brarorex.pcng.reports;

import com.papercut.server.lang.service.ServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRField;

import ognl.Ognl;
import ognl.OgnlException;

@SuppressWarnings("unused")
public class OgnlDataSource implements JRDataSource {

  /**
   * An iterator over a collection of Java beans or Maps.
   */
  private final Iterator<?> _iterator;

  /**
   * The current row; an object derived from the construction parameters.
   */
  private RowHolder _currentRow;

  private final ExpressionCache _expressionCache;

  /**
   * Creates an <code>OgnlDataSource</code>
   *
   * @param data an iterator, collection, array or single object
   */
  public OgnlDataSource(Object data) {
    // Null is rejected up front; any other object that is not an iterator, collection or array
    // becomes a one-row source.
    if (data == null) {
      throw new IllegalArgumentException("Data source requires non-null data.");
    }
    if (data instanceof Iterator) {
      _iterator = (Iterator<?>) data;
    } else {
      Collection<?> collection;
      if (data instanceof Collection) {
        collection = (Collection<?>) data;
      } else if (data.getClass().isArray()) {
        // Only object arrays pass this cast; a primitive array throws ClassCastException.
        collection = Arrays.asList((Object[]) data);
      } else {
        List<Object> l = new ArrayList<>(1);
        l.add(data);
        collection = l;
      }

      _iterator = collection.iterator();
    }

    _expressionCache = new ExpressionCache();
  }

  public boolean next() {
    // After the last row the current row becomes null, so getFieldValue must only be called after
    // next has returned true.
    _currentRow = _iterator.hasNext() ? new RowHolder(_iterator.next()) : null;
    return _currentRow != null;
  }

  public Object getFieldValue(JRField field) {
    // A new OGNL context is built on each call with the holder as its root, so names such as row,
    // fields or f resolve through the holder's getters, e.g. f[0] gives the first cell.
    Map<?, ?> context = Ognl.createDefaultContext(_currentRow);
    Object expression = _expressionCache.getCompiledExpression(field.getName());

    try {
      return Ognl.getValue(expression, context, _currentRow);
    } catch (OgnlException e) {
      throw new ServiceException("Unable to get field value: " + field.getName(), e);
    }
  }

  /**
   * Temporary 'row' object.
   */
  private static class RowHolder {
    private final Object _row;

    private Object _fields;

    RowHolder(Object row) {
      _row = row;
    }

    public Object getRow() {
      return _row;
    }

    /**
     * Computed lazily. A list or array is used as it is, and any other object is wrapped in a
     * one-element array, so f[0] reaches a single bean; a null row throws NullPointerException
     * here.
     */
    public Object getFields() {
      if (_fields == null) {
        if (_row instanceof List) {
          _fields = _row;
        } else if (_row.getClass().isArray()) {
          _fields = _row;
        } else {
          _fields = new Object[1];
          ((Object[]) _fields)[0] = _row;
        }
      }
      return _fields;
    }

    /**
     * Short alias that makes the fields reachable from an expression as f.
     */
    public Object getF() {
      return getFields();
    }
  }

  private static class ExpressionCache {
    /**
     * One cache per data source. The methods are synchronized, so parsing happens under the lock;
     * a failed parse is not stored and throws again on the next lookup.
     */
    private final Map<String, Object> _cache = new HashMap<>();

    synchronized Object getCompiledExpression(String expression) {
      return _cache.computeIfAbsent(expression, this::parse);
    }

    public synchronized void clear() {
      _cache.clear();
    }

    private Object parse(String expression) {
      try {
        return Ognl.parseExpression(expression);
      } catch (Exception ex) {
        throw new ServiceException("Unable to parse expression: " + expression, ex);
      }
    }
  }
}
