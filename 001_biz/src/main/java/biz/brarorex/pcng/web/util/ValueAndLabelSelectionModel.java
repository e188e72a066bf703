/*
 * Tapestry selection model built from parallel arrays of values and labels. The submitted value is
 * either the option's toString text or its index. The mode is fixed at construction, and getValue
 * and translateValue both follow it, so an option rendered in one mode is translated back by the
 * same rule.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.util.ApplicationException;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.tapestry.form.IPropertySelectionModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 	SelectionModel class pairing values with display labels, so we have something more informative
 *	than indicies.
 *
 */
public class ValueAndLabelSelectionModel implements IPropertySelectionModel
{
  private static final Logger logger = LoggerFactory.getLogger(ValueAndLabelSelectionModel.class);

  private final Object[] values;
  private final String[] labels;
  private boolean useObjectsAsValue;

  public ValueAndLabelSelectionModel(final Object[] values, final String[] labels)
  {
    if ((values == null) || (labels == null))
    {
      throw new ApplicationException("values or labels is null");
    }

    if (values.length != labels.length)
    {
      throw new ApplicationException("values and labels are different sizes");
    }

    // This tests the array's runtime type, so a String[] passed as Object[] switches to text
    // values. The List constructor always passes an Object[], so it stays in index mode even for a
    // list of strings.
    if (values instanceof String[])
    {
      this.useObjectsAsValue = true;
    }

    // Arrays are kept by reference, so later changes by the caller show up in the model.
    this.values = values;
    this.labels = labels;
  }

  public ValueAndLabelSelectionModel(final Object[] values, final String[] labels, final boolean useObjectsAsValue)
  {
    if ((values == null) || (labels == null))
    {
      throw new ApplicationException("values or labels is null");
    }

    if (values.length != labels.length)
    {
      throw new ApplicationException("values and labels are different sizes");
    }

    this.values = values;
    this.labels = labels;
    this.useObjectsAsValue = useObjectsAsValue;
  }

  public ValueAndLabelSelectionModel(final List<?> values, final List<String> labels)
  {
    this(values.toArray(new Object[0]), labels.toArray(new String[0]));
  }

  @Override
  public int getOptionCount()
  {
    return this.values.length;
  }

  @Override
  public Object getOption(final int index)
  {
    return this.values[index];
  }

  @Override
  public String getLabel(final int index)
  {
    return this.labels[index];
  }

  @Override
  public String getValue(final int index)
  {
    return (this.useObjectsAsValue) ? this.values[index].toString() : Integer.toString(index);
  }

  @Override
  @Nullable
  public Object translateValue(final String value)
  {
    if (useObjectsAsValue)
    {
      // Matching ignores case and the first match wins, so values whose texts differ only in case
      // resolve to the earlier one; no match gives null.
      for (final Object option : this.values)
      {
        final String optionText = option.toString();
        if (value.equalsIgnoreCase(optionText))
        {
          return option;
        }
      }
      return null;
    }

    // A non-numeric value throws NumberFormatException; a number outside 0 to length-1 is logged
    // and treated as no selection.
    final int index = Integer.parseInt(value);
    if ((index >= 0) && (index < this.values.length))
    {
      return this.values[index];
    }
    logger.debug("Position index: {} not in: {}. Default to unselected", index, Arrays.toString(this.values));
    return null;
  }

}
