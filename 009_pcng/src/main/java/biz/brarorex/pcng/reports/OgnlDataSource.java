package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.service.impl.ServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import ognl.Ognl;
import ognl.OgnlException;

/**
 * <p>
 * This data source uses OGNL to access values from "arbitrary" objects. The
 * <em>data</em> constructor parameter defines the objects to iterate over. It
 * supports iterators, arrays and collections, and produces a data source of
 * size one if a single object is provided. When JasperReports calls
 * <code>getFieldValue</code>, the field name string is interpreted as an OGNL
 * expression to be applied to the current object.
 * </p>
 * <p>
 * Each object is wrapped in a holder that exposes: row, the object itself,
 * fields, the object if it is a list or array (otherwise a one-element array
 * containing it), and f as an alias for fields.
 * </p>
 * 
 */
public class OgnlDataSource implements JRDataSource {

  private Iterator<?> _iterator;
  private RowHolder _currentRow;
  private ExpressionCache _expressionCache;

  /**
   * Creates a data source that iterates over the contents of <em>data</em>.
   * 
   * @param data
   *          The contents to iterate (must not be <code>null</code>).
   */
  @SuppressWarnings("unchecked")
  public OgnlDataSource(Object data) {
    super();
    if (data == null) {
      throw new IllegalArgumentException("Data source requires non-null data.");
    }

    // An iterator is used as given and consumed once, so this data source cannot be rewound.
    if (data instanceof Iterator) {
      _iterator = (Iterator<?>) data;
    }
    else {
      Collection<? extends Object> collection;
      if (data instanceof Collection) {
        collection = (Collection<? extends Object>) data;
      }
      else if (data.getClass().isArray()) {
        // Only Object arrays can be viewed this way; an array of primitives fails this cast.
        collection = Arrays.asList((Object[]) data);
      }
      else {
        // Any other single object becomes a data source of exactly one row.
        List<Object> list = new ArrayList<Object>(1);
        list.add(data);
        collection = list;
      }

      _iterator = collection.iterator();
    }

    _expressionCache = new ExpressionCache();
  }

  public boolean next() throws JRException {
    // After the last row, _currentRow becomes null, and a later getFieldValue evaluates against
    // null.
    _currentRow = _iterator.hasNext() ? new RowHolder(_iterator.next()) : null;

    return _currentRow != null;
  }

  public Object getFieldValue(JRField field) throws JRException {
    @SuppressWarnings("unchecked")
    Map<String, Object> context = (Map<String, Object>) Ognl.createDefaultContext(_currentRow);
    // The field name is the OGNL expression. It is parsed once and then reused from the cache for
    // every row.
    Object expression = _expressionCache.getCompiledExpression(field.getName());
    Object result;

    try {
      result = Ognl.getValue(expression, context, _currentRow);
    }
    catch (OgnlException e) {
      throw new ServiceException("Unable to get field value: " + field.getName(), e);
    }

    return result;
  }

  /**
   * This class provides the context for the OGNL expressions.
   */
  private static class RowHolder {

    private Object _row;
    private Object _fields;

    public RowHolder(Object row) {
      _row = row;
    }

    public Object getRow() {
      return _row;
    }

    /**
     * Computed lazily and kept for the row. A null element in the data fails here with
     * NullPointerException.
     */
    public Object getFields() {
      if (_fields == null) {
        if (_row instanceof List<?>) {
          _fields = _row;
        }
        else if (_row.getClass().isArray()) {
          _fields = _row;
        }
        else {
          _fields = new Object[] { _row };
        }
      }
      return _fields;
    }

    public Object getF() {
      return getFields();
    }
  }

  /**
   * Parses OGNL expression strings, and caches the results.
   */
  private static class ExpressionCache {

    private Map<String, Object> _cache;

    public ExpressionCache() {
      super();
      _cache = new HashMap<String, Object>();
    }

    /**
     * Synchronized because the cache is a plain HashMap. A parse failure throws and leaves nothing
     * cached, so the next lookup tries to parse again.
     */
    public synchronized Object getCompiledExpression(String expression) {
      Object result = _cache.get(expression);
      if (result == null) {
        result = parse(expression);
        _cache.put(expression, result);
      }
      return result;
    }

    public synchronized void clear() {
      _cache.clear();
    }

    private Object parse(String expression) {
      Object parseExpression;
      try {
        parseExpression = Ognl.parseExpression(expression);
      }
      catch (Exception ex) {
        throw new ServiceException(
            "Unable to parse expression: " + expression, ex);
      }

      return parseExpression;
    }
  }

}
