/*
 * A selection model that labels each enum option with the constant's own localized message for the
 * locale fixed at construction, and reuses JavaEnumModel for values and lookup.
 */
package biz.brarorex.pcng.web.pages;

import com.papercut.server.lang.Localized;

import java.util.Locale;

public class LocalizedJavaEnumModel<E extends Enum<E> & Localized> extends JavaEnumModel<E> {
  private final Locale locale;

  public LocalizedJavaEnumModel(final E[] values, final Locale locale) {
    super(values);
    this.locale = locale;
  }

  public LocalizedJavaEnumModel(final Class<E> enumClass, final Locale locale) {
    this(enumClass.getEnumConstants(), locale);
  }

  @Override public String getLabel(final int index) {
    return values[index].getLocalizedMessage(locale);
  }
}
