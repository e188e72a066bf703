/*
 * Base Tapestry selection model over a copied list of typed options. Each option's value is its
 * list index as a decimal string, and subclasses supply labels through getTypeLabel.
 */
package biz.brarorex.pcng.web.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * Selection model over a list of typed options, using the option index as the value.
 */
public abstract class TypeSelectionModel<T> implements IPropertySelectionModel,
                                                Serializable
{
  private static final long serialVersionUID = -491709873489128753L;

  final ArrayList<T> typeList;
  final Locale locale;

  public TypeSelectionModel(final List<T> typeList,
                            final Locale locale)
  {
    // Copying means later changes to the caller's list do not shift indices already rendered.
    this.typeList = new ArrayList<>(typeList);
    this.locale = locale;
  }

  public abstract String getTypeLabel(final int index);

  @Override
  public int getOptionCount()
  {
    return this.typeList.size();
  }

  @Override
  public Object getOption(final int index)
  {
    return this.typeList.get(index);
  }

  @Override
  public String getLabel(final int index)
  {
    return getTypeLabel(index);
  }

  @Override
  public String getValue(final int index)
  {
    return Integer.toString(index);
  }

  @Override
  public Object translateValue(final String value)
  {
    // A non-numeric value throws NumberFormatException and an out-of-range index throws
    // IndexOutOfBoundsException; neither is caught here.
    final int index = Integer.parseInt(value);
    return this.typeList.get(index);
  }
}
