/*
 * Offers a locale drop-down where option 0 is a system-default entry and options 1 to n are
 * locales from the available display locales. Those locales are filtered, extended by three fixed
 * regional locales (gl_ES, eu_ES, cy_GB) and sorted by display name. The constructor builds the
 * list once. Every accessor shifts the index by one to skip the default entry, whose value is the
 * empty string.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.util.LocaleUtils;
import biz.brarorex.pcng.util.Messages;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.tapestry.form.IPropertySelectionModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the utility to restrict the available Locales based on our needs.
 * For example, remove locales that don't use the gregorian calendar.
 */
public class SystemLocalePropertySelectionModel implements IPropertySelectionModel
{
  private static final Logger logger = LoggerFactory.getLogger(SystemLocalePropertySelectionModel.class);

  private final List<Locale> allLocales;
  private final Locale displayLocale;

  public SystemLocalePropertySelectionModel(final Locale displayLocale)
  {
    Locale[] availableLocales = LocaleUtils.getAvailableDisplayLocales();
    // Keeps only locales without extensions and with a specific, non-global region; each dropped
    // locale is logged at debug level.
    this.allLocales = Arrays.stream(availableLocales)
                            .filter(loc -> {
                              if (loc.hasExtensions())
                              {
                                // Remove locale that use a different Calendar System
                                logger.debug("Removing locale that doesn't use gregorian calendar: {}", loc);
                                return false;
                              }
                              return true;
                            })
                            .filter(loc -> {
                              if (LocaleUtils.isRegionlessLocale(loc) || LocaleUtils.hasGlobalCountryCode(loc))
                              {
                                // Remove locale that uses global country code or the empty region
                                logger.debug("Removing locale that is not region specific: {}", loc);
                                return false;
                              }
                              return true;
                            })
                            .collect(Collectors.toList());

    // Add extra locales
    allLocales.add(new Locale("gl", "ES"));
    allLocales.add(new Locale("eu", "ES"));
    allLocales.add(new Locale("cy", "GB"));
    
    this.displayLocale = displayLocale;
    // Sorting runs after the extra locales are added, so they land in alphabetical position by
    // their names in displayLocale rather than at the end.
    allLocales.sort(Comparator.comparing(o -> o
        .getDisplayName(displayLocale)));
  }

  @Override
  public int getOptionCount()
  {
    // Plus one for the system-default entry at index 0; with 60 filtered locales the model reports
    // 61 options and getOption(1) returns allLocales.get(0).
    return allLocales.size() + 1;
  }

  @Override
  public Object getOption(int i)
  {
    if (i == 0)
    {
      return "";
    }
    return allLocales.get(i - 1);
  }

  @Override
  public String getLabel(int i)
  {
    if (i == 0)
    {
      // The default label joins the localized default text, a dash and the server's initial system
      // locale named in displayLocale.
      return Messages.getString(getClass(),
                                this.displayLocale,
                                "SystemLocalePropertySelectionModel.SYSTEM_DEFAULT")
                 + " - "
                 + ServerConfig.getInstance()
                               .getInitialSystemLocale()
                               .getDisplayName(this.displayLocale);
    }
    return allLocales.get(i - 1)
                     .getDisplayName(displayLocale);
  }

  @Override
  public String getValue(int i)
  {
    if (i == 0)
    {
      return "";
    }
    return allLocales.get(i - 1)
                     .toString();
  }

  @Override
  @Nullable
  public Object translateValue(final String s)
  {
    // Parsing is delegated, and the empty value of option 0 goes through the same call.
    return LocaleUtils.getLocaleFromString(s);
  }

  List<Locale> getAllLocales()
  {
    // Returns an unmodifiable snapshot, so callers cannot reorder or grow the model's list.
    return List.copyOf(allLocales);
  }

}
