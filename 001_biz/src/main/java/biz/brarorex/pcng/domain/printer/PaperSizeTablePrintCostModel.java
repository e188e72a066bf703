package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.PrinterChargeTypeEnum;
import biz.brarorex.pcng.domain.event.PageData;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.service.ConfigManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This schema stores and calculates costs using the following available algorithms:
 * <ul>
 * <li>A table of costs for each paper size, with costs for simplex and duplex printing, color and grayscale pages.</li>
 * </ul>
 */
public class PaperSizeTablePrintCostModel extends PrintCostModel
{
  private static final Logger logger = LoggerFactory.getLogger(PaperSizeTablePrintCostModel.class);

  /**
   * Attribute keys take the form prefix + size key + "." + part, e.g. "cost.pst.default.enabled"
   * or "cost.pst.default.grayscale.duplex".
   */
  private static final String ATTRPART_PREFIX="cost.pst.";
  private static final String ATTRPART_ENABLED="enabled";
  private static final String ATTRPART_GRAYSCALE="grayscale.";
  private static final String ATTRPART_COLOR="color.";
  private static final String ATTRPART_SIMPLEX="simplex";
  private static final String ATTRPART_DUPLEX="duplex";
  private static final String ATTRPART_DEFAULT_SIZE_NAME="default";

  /**
   * Null until load() or setDefaultCostSettings() runs. calculateCost() and save() read it without
   * a null check.
   */
  private PaperSizeCostSettings _defaultCostSettings;
  /**
   * Insertion order follows PaperSizeEnum.getEnumList(), so save() writes sizes in that order and
   * callers iterating the map see the same order.
   */
  private Map <String, PaperSizeCostSettings> _paperSizeCostSettings = Maps.newLinkedHashMap();

  /**
   * Loads the default settings first, then one entry per paper size. Each size falls back field by
   * field to the defaults, so the order matters.
   */
  @Override
  public void load(final Printer printer)
  {
    // Get default costs
    final Attributes<PrinterAttribute> attribs = printer.getAttributes();
    // Initial default values taken from old legacy attributes if possible; but can be overridden by dedicated
    // attributes for this cost model If "default-grayscale-cost" was already set use it, else same as default colour;
    // same for default simplex
    final double defaultForDefaultColorValue = printer.getDefaultCost();
    // The legacy grayscale default itself falls back to the printer default cost. Both simplex and
    // duplex start from these same two legacy values.
    final double defaultForDefaultGrayscaleValue =
        attribs.getDouble("default-grayscale-cost", printer.getDefaultCost());

    // Defaults for default-sized pages if not overridden
    final Pair<String, PaperSizeCostSettings> defaultCosts =
        loadCostsForSize(attribs,
                         null,
                         new PaperSizeCostSettings(null,
                                                   true,
                                                   defaultForDefaultColorValue,
                                                   defaultForDefaultGrayscaleValue,
                                                   defaultForDefaultColorValue,
                                                   defaultForDefaultGrayscaleValue));
    // This must be assigned before the loop below, because every size uses it as its fallback.
    _defaultCostSettings = defaultCosts.get1();


    // Create size settings for all paper sizes in the list
    Set<PaperSizeEnum> sizesToEnable = Sets.newHashSet();

    // save() always writes the default color simplex key, since the default settings are always
    // enabled. Its absence means this model has never been saved for the printer, so common sizes
    // for the JVM default locale get pre-enabled.
    if (!attribs.exists(buildCostKey(ATTRPART_DEFAULT_SIZE_NAME, false, false)))
    {
      // If there are no cost settings at all, then this is the first time they've been displayed
      // -> pre-enable region-specific common cost settings
      final List<PaperSizeEnum> commonSizes = PaperSizeEnum.getCommonSizesFor(Locale.getDefault());
      logger.debug("Enabling region-specific common page sizes with default costs for first time use: {}", commonSizes);
      sizesToEnable.addAll(commonSizes);
    }

    // CUSTOM maps to the same "default" key as the null size. Loading it would add a "default"
    // entry to the map, which save() would then write over the real defaults.
    for (final PaperSizeEnum size : PaperSizeEnum.getEnumList())
    {
      // exclude sizes we don't use here;  the default-sized pages used for pages where the job paper size is unknown
      if (size == PaperSizeEnum.CUSTOM) continue;

      // Costs for this paper size fall back to the default costs
      final Pair<String, PaperSizeCostSettings> costs = loadCostsForSize(attribs, size, _defaultCostSettings);
      if (sizesToEnable.contains(size))
      {
        // This changes only the in-memory setting; it becomes persistent at the next save().
        costs.get1().setEnabled(true);
      }
      // Keys are trimmed lower-case size names. Two sizes with the same key would collide, and the
      // later one in the enum list would win.
      _paperSizeCostSettings.put(costs.get0(), costs.get1());
    }
  }

  @Override
  public void save(final Printer printer)
  {
    // The charge type records on the printer which cost model is in use.
    printer.setChargeType(PrinterChargeTypeEnum.SIZE_TABLE);

    final Attributes<PrinterAttribute> attribs = printer.getAttributes();

    // Keep the legacy default cost attributes in step with the default duplex costs
    printer.setDefaultCost(_defaultCostSettings.getColorDuplex());
    attribs.setDouble("default-grayscale-cost", _defaultCostSettings.getGrayscaleDuplex());

    // Defaults are written before per-size entries. For a disabled size only the enabled key is
    // removed; its cost keys are neither written nor removed, so earlier values are read back on
    // the next load.
    setCostAttributesForSize(attribs, ATTRPART_DEFAULT_SIZE_NAME, _defaultCostSettings);

    // Save cost setting for each size used
    for (final Map.Entry<String, PaperSizeCostSettings> costs : _paperSizeCostSettings.entrySet())
    {
      setCostAttributesForSize(attribs, costs.getKey(), costs.getValue());
    }
  }

  /**
   * Duplex sides use the duplex rates. With an odd page count per copy, one side per copy uses a
   * simplex rate. Example: 3 pages per copy, 1 color, 2 copies, no page data: per copy CD*1 + GD*1
   * + GS*1, then times 2.
   */
  @Override
  public double calculateCost(final PrintEvent printEvent,
                              @Nullable final ApplicationLogManager applicationLogManager,
                              @Nullable final ConfigManager configManager)
  {
    final PaperSizeCostSettings costs = getCostSettingsForPaperSize(printEvent.getPaperSize());
    logger.debug("Using cost settings: {}", costs);

    final int colorPages = printEvent.getTotalColorPages();
    final int grayscalePages = printEvent.getTotalPages() - colorPages;

    double jobCost;
    if (printEvent.isDuplex())
    {
      // This setting is read only when a ConfigManager is given and defaults to false, so a null
      // manager always takes the odd-page adjustment.
      final boolean countAllPagesAsDuplex =
          configManager != null && configManager.getBoolean("cost.model.enable-last-as-duplex", false);
      final int pagesPerCopy = printEvent.getPagesPerCopy();
      // This branch uses whole-job totals, while the odd branch works per copy and multiplies by
      // copies.
      if (countAllPagesAsDuplex || pagesPerCopy % 2 == 0)
      {
        // Even number of pages or config says to use last-as-duplex - no special adjustment needed
        jobCost = costs.getColorDuplex() * colorPages + costs.getGrayscaleDuplex() * grayscalePages;
      }
      else
      {
        // Adjust for odd number of pages, last page will be simplex
        // Odd number of pages per copy - only the last page of each copy is single-page-duplex
        // for this adjustment- simply move the last page from duplex to simplex, and multiply by copies
        int colorDuplexPagesPerCopy = printEvent.getColorPagesPerCopy();
        int grayscaleDuplexPagesPerCopy  = pagesPerCopy - colorDuplexPagesPerCopy;
        int colorSimplexPagesPerCopy = 0;
        int grayscaleSimplexPagesPerCopy = 0;

        // Determine if last page color or grayscale
        boolean lastPageIsColor = false;
        // A grayscale job always treats the last page as grayscale, whatever the color counts say.
        if (printEvent.isGrayScale())
        {
          lastPageIsColor = false;
        }
        else
        {
          // Else job has full or partial color pages
          lastPageIsColor = colorDuplexPagesPerCopy > 0 &&  grayscaleDuplexPagesPerCopy == 0;

          // If job has color pages & per-page-color-enabled & page color data avaialble,
          // check per-page to determine color of this page
          // In particular "cover" pages are duplex color mode for all pages but check the *last page*
          // If configManager is null, can't have any page color data available anyway..
          if (configManager != null &&
              configManager.getBoolean("cost.model.per-page-color.enabled", false))
          {
            // Get page color order for this page
            final List<PageData> pageData = printEvent.getPageData();
            if (pageData != null)
            {
              // The index is zero-based and addresses the last page of the first copy. pageData
              // must hold at least pagesPerCopy entries, or List.get throws
              // IndexOutOfBoundsException.
              final PageData lastPage = pageData.get(pagesPerCopy -1);
              lastPageIsColor = lastPage.isColor();
            }
            else
            {
              logger.debug("No page color data for event {}", printEvent.getEventID());
            }
          }
        }

        // Move last page to simplex
        if (lastPageIsColor)
        {
          colorDuplexPagesPerCopy--;
          colorSimplexPagesPerCopy++;
        }
        else
        {
          grayscaleDuplexPagesPerCopy--;
          grayscaleSimplexPagesPerCopy++;
        }

        double costOfSingleCopy = costs.getColorSimplex() * colorSimplexPagesPerCopy +
                                  costs.getGrayscaleSimplex() * grayscaleSimplexPagesPerCopy +
                                  costs.getColorDuplex() * colorDuplexPagesPerCopy +
                                  costs.getGrayscaleDuplex() * grayscaleDuplexPagesPerCopy;

        // All copies are charged alike, so the per-copy cost is multiplied by the copy count.
        jobCost = costOfSingleCopy * printEvent.getCopies();
      }
    }
    else
    {
      // Simplex - the number of pages is the same as the number of sides to charge the job for
      jobCost = costs.getColorSimplex() * colorPages + costs.getGrayscaleSimplex() * grayscalePages;
    }
    return jobCost;
  }

  /**
   * Always shows the default color simplex cost, even when enabled sizes have other costs.
   */
  @Override
  public String getPageCostDisplay(final Locale locale, final CreditUtilities creditUtils)
  {
    // Use the color single page side setting - the "most common" value - as the "view-summary" single side cost
    return creditUtils.formatCostSetting(getDefaultCostSettings().getColorSimplex(), locale);
  }


  // ------- Model-specific getters/setters -------

  /**
   * @return The costs for pages with no specific size settings
   */
  public PaperSizeCostSettings getDefaultCostSettings()
  {
    return _defaultCostSettings;
  }

  /**
   * Set costs for odd-sized pages with no specific size settings, or for paper size not loaded.
   * @param defaultCostSettings    the new default cost settings
   */
  public void setDefaultCostSettings(final PaperSizeCostSettings defaultCostSettings)
  {
    _defaultCostSettings = defaultCostSettings;
  }

  /**
   * @return A modifiable map of paper size key names to PaperSizeCostSettings instances, one for each loaded paper
   * size, enabled or not. Disabled sizes use the default costs - see {@link #getDefaultCostSettings()}
   */
  public Map<String, PaperSizeCostSettings> getPaperSizeCostSettings()
  {
    // Returns the live map, so changes by callers affect calculateCost() and save() directly.
    return _paperSizeCostSettings;
  }

  /**
   * @param paperSizeCostSettings the new map of paper names to settings.
   */
  public void setPaperSizeCostSettings(final Map<String, PaperSizeCostSettings> paperSizeCostSettings)
  {
    // Stores the given map itself, without a copy. It should use the same key names as
    // getKeyNameForPaperSize() (trimmed, lower-case size names), or lookups fall back to the
    // defaults.
    _paperSizeCostSettings = paperSizeCostSettings;
  }

  /**
   * Get the cost settings that would apply for this paper size.
   * @param size    the size for the print event
   * @return  the applicable cost settings
   */
  private PaperSizeCostSettings getCostSettingsForPaperSize(final PaperSizeEnum size)
  {
    PaperSizeCostSettings costs = null;

    // If size is unknown or custom
    if (size == null || size == PaperSizeEnum.CUSTOM)
    {
      costs = _defaultCostSettings;
    }
    else
    {
      final String sizeKeyName = getKeyNameForPaperSize(size);
      costs = _paperSizeCostSettings.get(sizeKeyName);
      if (costs == null)
      {
        // Reached when the size has no map entry, e.g. after load() skipped it or the map was
        // replaced via the setter.
        logger.error("No costs loaded for paper size {}, using defaults.", size);
        costs = _defaultCostSettings;
      }
      else if (!costs.isEnabled())
      {
        // Prefer default over disabled page size
        logger.debug("No specific costs for paper size {}, using defaults.", size);
        costs = _defaultCostSettings;
      }
    }
    return costs;
  }



  /**
   * Returns the attribute key name paired with the loaded settings. The null size always comes
   * back enabled; other sizes are enabled only when their enabled key is true. Each of the four
   * costs falls back independently to the matching value in defaultCosts.
   */
  private static Pair<String, PaperSizeCostSettings>
  loadCostsForSize(final Attributes<PrinterAttribute> attribs,
                   final PaperSizeEnum size,
                   PaperSizeCostSettings defaultCosts)
  {
    final String sizeKeyName = getKeyNameForPaperSize(size);
    boolean enabled = true;
    if (size != null)
    {
      enabled = isSizeEnabled(attribs, sizeKeyName);
    }

    // Defaults for costs for this size will be the overall defaults, if the key is absent
    final double colorSimplex = getCost(attribs,
                                        sizeKeyName,
                                        false,
                                        false,
                                        defaultCosts.getColorSimplex());
    final double grayscaleSimplex = getCost(attribs,
                                            sizeKeyName,
                                            false,
                                            true,
                                            defaultCosts.getGrayscaleSimplex());
    final double colorDuplex = getCost(attribs,
                                       sizeKeyName,
                                       true,
                                       false,
                                       defaultCosts.getColorDuplex());
    final double grayscaleDuplex = getCost(attribs,
                                           sizeKeyName,
                                           true,
                                           true,
                                           defaultCosts.getGrayscaleDuplex());

    final PaperSizeCostSettings costs = new PaperSizeCostSettings(size,
                                                                  enabled,
                                                                  colorSimplex,
                                                                  grayscaleSimplex,
                                                                  colorDuplex,
                                                                  grayscaleDuplex);
    return Pair.from(sizeKeyName, costs);
  }

  /**
   * Null and CUSTOM both map to "default". Other sizes map to their trimmed, lower-cased name, and
   * the map and the attribute keys are keyed by that name.
   */
  private static String getKeyNameForPaperSize(@Nullable final PaperSizeEnum size)
  {
    if (size == null || size == PaperSizeEnum.CUSTOM)
    {
      return ATTRPART_DEFAULT_SIZE_NAME;
    }
    else
    {
      final String sizeName = size.getName();
      return StringUtils.trimToEmpty(sizeName).toLowerCase();
    }
  }


  private static boolean isSizeEnabled(final Attributes<PrinterAttribute> attribs, String sizeKeyName)
  {
    String enabledKey = ATTRPART_PREFIX + sizeKeyName + "." + ATTRPART_ENABLED;
    // An absent key reads as disabled; setSizeEnabled() only ever stores true.
    return attribs.getBoolean(enabledKey, false);
  }

  private static void setSizeEnabled(final Attributes<PrinterAttribute> attribs,
                                     final String sizeKeyName,
                                     final boolean enabled)
  {
    String enabledKey = ATTRPART_PREFIX + sizeKeyName + "." + ATTRPART_ENABLED;
    if (enabled)
    {
      // if true, store
      attribs.setBoolean(enabledKey, true);
    }
    else
    {
      // If false, just drop so we don't keep saving "no"
      attribs.remove(enabledKey);
    }
  }

  /**
   * Example: ("default", true, false) gives "cost.pst.default.grayscale.simplex".
   */
  private static String buildCostKey(final String sizeKeyName, final boolean grayscale, final boolean duplex)
  {
    return ATTRPART_PREFIX +
           sizeKeyName +
           "." +
           (grayscale ? ATTRPART_GRAYSCALE : ATTRPART_COLOR) +
           (duplex ?  ATTRPART_DUPLEX : ATTRPART_SIMPLEX);
  }

  /**
   * The flags come in the order duplex, grayscale, which is the reverse of buildCostKey();
   * swapping them reads the wrong cost.
   */
  private static double getCost(final Attributes<PrinterAttribute> attribs,
                                final String sizeKeyName,
                                final boolean duplex,
                                final boolean grayscale,
                                  double defaultIfAbsent)
  {
    String costKey = buildCostKey(sizeKeyName, grayscale, duplex);
    return attribs.getDouble(costKey, defaultIfAbsent);
  }

  private static void setCostAttributesForSize(final Attributes<PrinterAttribute> attribs,
                                               final String sizeKeyName,
                                               final PaperSizeCostSettings costs)
  {
    setSizeEnabled(attribs, sizeKeyName, costs.isEnabled());
    // Costs are persisted only for enabled sizes; disabled sizes inherit the defaults at
    // calculation time.
    if (costs.isEnabled())
    {
      attribs.setDouble(buildCostKey(sizeKeyName, false, false), costs.getColorSimplex());
      attribs.setDouble(buildCostKey(sizeKeyName, true,  false), costs.getGrayscaleSimplex());
      attribs.setDouble(buildCostKey(sizeKeyName, false, true),  costs.getColorDuplex());
      attribs.setDouble(buildCostKey(sizeKeyName, true,  true),  costs.getGrayscaleDuplex());
    }
  }

  @Override
  public String toString()
  {
    return ObjectUtils.createToStringBuilder(this)
                             .append("defaultCostSettings", _defaultCostSettings)
                             .append("paperSizeSettings", _paperSizeCostSettings)
                             .toString();
  }

  /**
   * POJO representing the costs for a particular size.
   */
  public static class PaperSizeCostSettings
  {
    @Nullable
    private final PaperSizeEnum _paperSize;
    /**
     * Each volatile field is read and written on its own; there is no atomic update of several
     * costs together.
     */
    private volatile boolean    _enabled;
    private volatile double     _colorSimplex;
    private volatile double     _grayscaleSimplex;
    private volatile double     _colorDuplex;
    private volatile double     _grayscaleDuplex;

    /**
     * Create a new instance.
     *
     * @param size           the paper size settings are for, or <code>null</code> / {@link PaperSizeEnum#CUSTOM} if this
     *                       is a custom page size or a default i.e. no size name applies.
     * @param enabled        whether this size is enabled
     * @param colorSimplex   the cost for a single side of a color page of this size
     * @param grayscaleSimplex the cost for a single side of a grayscale page of this size
     * @param colorDuplex      the cost for a single side of a color page of this size in duplex mode
     * @param grayscaleDuplex  the cost for a single side of a grayscale page of this size in duplex mode
     */
    public PaperSizeCostSettings(@Nullable final PaperSizeEnum size,
                                 final boolean enabled,
                                 final double colorSimplex,
                                 final double grayscaleSimplex,
                                 final double colorDuplex,
                                 final double grayscaleDuplex)
    {
      _paperSize = size;
      _enabled = enabled;
      _colorSimplex = colorSimplex;
      _grayscaleSimplex = grayscaleSimplex;
      _colorDuplex = colorDuplex;
      _grayscaleDuplex = grayscaleDuplex;
    }

    /**
     * @return the size these settings are for, or <code>null</code> / {@link PaperSizeEnum#CUSTOM} if this
     * is a custom page size or a default i.e. no size name applies.
     */
    @Nullable
    public PaperSizeEnum getPaperSize()
    {
      return _paperSize;
    }

    public boolean isEnabled()
    {
      return _enabled;
    }

    public void setEnabled(final boolean enabled)
    {
      _enabled = enabled;
    }

    public double getColorSimplex()
    {
      return _colorSimplex;
    }

    public void setColorSimplex(final double colorSimplex)
    {
      _colorSimplex = colorSimplex;
    }

    public double getGrayscaleSimplex()
    {
      return _grayscaleSimplex;
    }

    public void setGrayscaleSimplex(final double grayscaleSimplex)
    {
      _grayscaleSimplex = grayscaleSimplex;
    }

    public double getColorDuplex()
    {
      return _colorDuplex;
    }

    public void setColorDuplex(final double colorDuplex)
    {
      _colorDuplex = colorDuplex;
    }

    public double getGrayscaleDuplex()
    {
      return _grayscaleDuplex;
    }

    public void setGrayscaleDuplex(final double grayscaleDuplex)
    {
      _grayscaleDuplex = grayscaleDuplex;
    }

    @Override
    public String toString()
    {
      return ObjectUtils.createToStringBuilder(this)
                      .append("size", _paperSize)
                      .append("enabled?", _enabled)
                      .append("CS", _colorSimplex)
                      .append("GS", _grayscaleSimplex)
                      .append("CD", _colorDuplex)
                      .append("GD", _grayscaleDuplex)
                      .toString();
    }
  }
}
