/*
 * Wraps a locale as a selectable list item whose selection can change after creation. createList
 * builds one item per available locale and marks it selected when one of the given codes parses to
 * an equal locale.
 */
package biz.brarorex.pcng.web.components;

import biz.brarorex.pcng.util.LocaleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocaleSelectableListItem implements SelectableId {

  private final long id;
  private boolean selected;
  private final Locale locale;

  public static List<LocaleSelectableListItem> createList(final List<Locale> localeList,
      final List<String> selectedLocaleCodes) {

    final List<Locale> selectedLocales = new ArrayList<>();
    for (final String localeCode : selectedLocaleCodes) {
      selectedLocales.add(LocaleUtils.getLocaleFromString(localeCode));
    }

    final List<LocaleSelectableListItem> selectableList = new ArrayList<>();
    for (final Locale l : localeList) {
      // The ID is the locale's first position in localeList, so duplicated locales give items that
      // share an ID; codes that match no locale in the list select nothing.
      selectableList.add(new LocaleSelectableListItem(localeList.indexOf(l), selectedLocales
          .contains(l), l));
    }
    return selectableList;
  }

  public LocaleSelectableListItem(final long id, final boolean selected, final Locale locale) {
    this.id = id;
    this.selected = selected;
    this.locale = locale;
  }

  @Override
  public long getId() {
    return id;
  }

  @Override
  public boolean isSelected() {
    return selected;
  }

  public void setSelected(final boolean selected) {
    this.selected = selected;
  }

  public Locale getLocale() {
    return locale;
  }

}
