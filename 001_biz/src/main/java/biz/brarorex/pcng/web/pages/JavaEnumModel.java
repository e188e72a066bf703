/*
 * Adapts an enum array to Tapestry's property selection model: the options are the constants
 * themselves, the submitted values are name(), and subclasses supply the labels.
 */
package biz.brarorex.pcng.web.pages;

import org.apache.tapestry.form.IPropertySelectionModel;

public abstract class JavaEnumModel<E extends Enum<E>> implements IPropertySelectionModel {
  protected final E[] values;

  public JavaEnumModel(final E[] values) {
    this.values = values;
  }

  public JavaEnumModel(final Class<E> enumClass) {
    this(enumClass.getEnumConstants());
  }

  @Override public int getOptionCount() {
    return values.length;
  }

  @Override public Object getOption(final int index) {
    return values[index];
  }

  @Override public String getValue(final int index) {
    return values[index].name();
  }

  @Override public Object translateValue(final String value) {
    // Takes the enum class from the first element, so the array must be non-empty; an unknown name
    // throws IllegalArgumentException.
    return Enum.valueOf(values[0].getDeclaringClass(), value);
  }
}
