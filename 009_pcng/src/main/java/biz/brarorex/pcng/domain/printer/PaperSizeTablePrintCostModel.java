/*
 * Prices a print job from a rate table kept in the printer's attributes, holding color and
 * grayscale rates for simplex and duplex printing per paper size. load first reads a default
 * entry, falling back to the printer's single default cost. It then reads one entry per non-CUSTOM
 * size, keyed by its lower-cased name, falling back to the default entry's rates. calculateCost
 * picks the job's size entry, or the default entry when the size is null, CUSTOM, unknown or
 * disabled, and applies its rates. save writes the same keys back, so load or the setters must
 * fill both fields before calculateCost or save.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterChargeTypeEnum;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Charging tariff model where each paper size has its own price list or price chart. 
 * Also includes additional configuration parameter for setting simplex vs. duplex rates.
 */
public class PaperSizeTablePrintCostModel
    extends PrintCostModel
{
    //~--- static fields ----------------------------------------------------------------------------------------------

    private static final transient Log logger = LogFactory.getLog(PaperSizeTablePrintCostModel.class);

    /**
     * Every stored key is this prefix, the size key name and a dot, then either "enabled" or the
     * color/grayscale part followed by simplex or duplex.
     */
    private static final String ATTRPART_PREFIX         = "cost.pst.";
    private static final String ATTRPART_ENABLED        = "enabled";
    private static final String ATTRPART_GRAYSCALE      = "grayscale.";
    private static final String ATTRPART_COLOR          = "color.";
    private static final String ATTRPART_SIMPLEX        = "simplex";
    private static final String ATTRPART_DUPLEX         = "duplex";
    private static final String ATTRPART_DEFAULT_SIZE_NAME = "default"; // used for default attribute name fragment, also used as the key name when the paper size is null 

    //~--- fields -----------------------------------------------------------------------------------------------------

    private PaperSizeCostSettings _defaultCostSettings;
    /**
     * Keyed by size key name. Insertion follows the size enum list, so save and toString visit
     * sizes in that order. Stays empty until load or the setter fills it.
     */
    private Map<String, PaperSizeCostSettings> _paperSizeCostSettings = Maps.newLinkedHashMap();

    //~--- methods ----------------------------------------------------------------------------------------------------

    @Override
    public void load(Printer printer)
    {
        Attributes attribs = printer.getAttributes();

        // With nothing stored, all four default rates equal the printer's single default cost.
        double defaultForDefaultValue = printer.getDefaultCost();
        Pair<String, PaperSizeCostSettings> defaultCosts = loadCostsForSize(
            attribs, 
            null, // get defaults using the default-default costs
            new PaperSizeCostSettings(null, true, defaultForDefaultValue, defaultForDefaultValue, defaultForDefaultValue, defaultForDefaultValue)); 
        // Kept before the loop because every size below falls back to these rates for any
        // attribute it lacks.
        _defaultCostSettings = defaultCosts.get1();
        
        Set<PaperSizeEnum> sizesToEnable = Sets.newHashSet();
        // Only the default color simplex key is checked. Once save has written the default entry,
        // that key exists, so common sizes for the default locale are enabled only on the first
        // load.
        if (!attribs.exists(buildCostKey(ATTRPART_DEFAULT_SIZE_NAME, false, false))) {
            // No stored config exists - do first time use - use localised common page sizes
            final List<PaperSizeEnum> commonSizes = PaperSizeEnum.getCommonSizesFor(Locale.getDefault()); 
            logger.debug("Enabling region-specific common page sizes with default costs for first time use: " + commonSizes);
            sizesToEnable.addAll(commonSizes);
        }
        
        for (PaperSizeEnum size : PaperSizeEnum.getEnumList()) {
            // CUSTOM gets no entry of its own; lookups for it go to the default entry.
            if (size == PaperSizeEnum.CUSTOM) {
                continue;
            }
            
            Pair<String, PaperSizeCostSettings> costs = loadCostsForSize(attribs, size, _defaultCostSettings);
            if (sizesToEnable.contains(size)) {
                // The flag is set only in memory here and reaches the attributes when save runs.
                costs.get1().setEnabled(true);
            }
            // An existing entry under the same key is replaced.
            _paperSizeCostSettings.put(costs.get0(), costs.get1());
        }
    }

    @Override
    public void save(Printer printer) 
    {
        // Saving marks the printer as charged by this size table.
        printer.setChargeType(PrinterChargeTypeEnum.SIZE_TABLE);
        
        Attributes attribs = printer.getAttributes();
        // Written under the "default" key name, the same name load reads the default entry from.
        setCostAttributesForSize(attribs, ATTRPART_DEFAULT_SIZE_NAME, _defaultCostSettings);
        
        for (Entry<String, PaperSizeCostSettings> costs : _paperSizeCostSettings.entrySet()) {
            setCostAttributesForSize(attribs, costs.getKey(), costs.getValue());
        }
    }
    
    @Override
    public double calculateCost(PrintEvent printEvent, ApplicationLogManager applicationLogManager)
    {
        double jobCost;
        
        PaperSizeCostSettings costs = getCostSettingsForPaperSize(printEvent.getPaperSize());
        if (logger.isDebugEnabled()) {
            logger.debug("Using cost settings: " + costs);
        }
        
        final int colorPages = printEvent.getTotalColorPages();
        // Grayscale pages are whatever part of the total is not color.
        final int grayscalePages = printEvent.getTotalPages() - colorPages;
        if (printEvent.isDuplex()) {
            int pagesPerCopy = printEvent.getPagesPerCopy(); // odd or even
            // With an even page count per copy, each sheet is printed on both sides, so every page
            // takes a duplex rate.
            if (pagesPerCopy % 2 == 0) {
                jobCost = costs.getColorDuplex() * colorPages + costs.getGrayscaleDuplex() * grayscalePages;
            } else {
                /* 
                 * Odd-sided job, calculate for the last page as a simplex page, and remaining pages as duplex
                 * So even if all pages are color, one page will be at simplex rate.
                 */ 
                int colorDuplexPagesPerCopy = printEvent.getColorPagesPerCopy();
                int grayscaleDuplexPagesPerCopy = pagesPerCopy - colorDuplexPagesPerCopy;
                int colorSimplexPagesPerCopy = 0;
                int grayscaleSimplexPagesPerCopy = 0;
                // The last page counts as color only when every page of the copy is color. For
                // example, 5 pages with 2 color give 2 color duplex, 2 grayscale duplex and 1
                // grayscale simplex page, so one copy costs 2*CD + 2*GD + GS. With 3 all-color
                // pages, one copy costs 2*CD + CS.
                boolean lastPageIsColor = (colorDuplexPagesPerCopy > 0 && grayscaleDuplexPagesPerCopy == 0);
                if (lastPageIsColor) {
                    colorDuplexPagesPerCopy--;
                    colorSimplexPagesPerCopy++;
                } else {
                    grayscaleDuplexPagesPerCopy--;
                    grayscaleSimplexPagesPerCopy++;
                }
                
                // a single copy (since we have duplex and simplex mixed, we can't multiple univariate rates, so break this out
                final double costOfSingleCopy = 
                        costs.getColorSimplex() * colorSimplexPagesPerCopy + 
                        costs.getGrayscaleSimplex() * grayscaleSimplexPagesPerCopy + 
                        costs.getColorDuplex() * colorDuplexPagesPerCopy + 
                        costs.getGrayscaleDuplex() * grayscaleDuplexPagesPerCopy;
                
                // Per-copy counts are used here, so the copy count must be applied, unlike the
                // even branch, which uses job totals.
                jobCost = costOfSingleCopy * printEvent.getCopies();
            }
        } else {
            // Simplex jobs use only the two simplex rates, applied to the job totals.
            jobCost = costs.getColorSimplex() * colorPages + costs.getGrayscaleSimplex() * grayscalePages;
        }
        return jobCost;
    }

    @Override
    public String getPageCostDisplay(Locale locale, CreditUtilities creditUtils)
    {
        // Returns a fixed localized message rather than any rates from the table.
        return Messages.getString(PaperSizeTablePrintCostModel.class, locale, "cost-display-paper-size-detail");
    }
    
    //~--- get methods ------------------------------------------------------------------------------------------------

    public PaperSizeCostSettings getDefaultCostSettings()
    {
        // Null until load or the setter runs.
        return _defaultCostSettings;
    }
    
    public void setDefaultCostSettings(PaperSizeCostSettings defaultCostSettings)
    {
        _defaultCostSettings = defaultCostSettings;
    }

    public Map<String, PaperSizeCostSettings> getPaperSizeCostSettings()
    {
        // Returns the live map, so changes to its entries affect later calculateCost and save
        // calls.
        return _paperSizeCostSettings;
    }

    public void setPaperSizeCostSettings(Map<String, PaperSizeCostSettings> paperSizeCostSettings)
    {
        _paperSizeCostSettings = paperSizeCostSettings;
    }

    private PaperSizeCostSettings getCostSettingsForPaperSize(@Nullable PaperSizeEnum size)
    {
        PaperSizeCostSettings costs;
        // Null and CUSTOM share the default entry, matching the "default" key name that load uses
        // for them.
        if (size == null || size == PaperSizeEnum.CUSTOM) {
            costs = _defaultCostSettings;
        } else {
            String sizeKeyName = getKeyNameForPaperSize(size);
            costs = _paperSizeCostSettings.get(sizeKeyName);
            // Reached when the map holds no entry for the size; this is logged as an error, but
            // the job is still priced at default rates.
            if (costs == null) {
                logger.error("No costs loaded for paper size " + size + ", using defaults.");
                costs = _defaultCostSettings;
            } else if (!costs.isEnabled()) {
                logger.debug("No specific costs for paper size " + size + ", using defaults.");
                costs = _defaultCostSettings;
            }
        }
        return costs;
    }
    
    private static Pair<String, PaperSizeCostSettings> loadCostsForSize(
            Attributes attribs, @Nullable PaperSizeEnum size, PaperSizeCostSettings defaultCosts)
    {
        String sizeKeyName = getKeyNameForPaperSize(size);

        // The default entry (null size) is always enabled; each size reads its own stored flag.
        boolean enabled = true;
        if (size != null) {
            enabled = isSizeEnabled(attribs, sizeKeyName);
        }

        // getCost takes duplex before grayscale, the reverse of buildCostKey. Each rate falls back
        // to the same rate of defaultCosts.
        double colorSimplex = getCost(attribs, sizeKeyName, false, false, defaultCosts.getColorSimplex());
        double grayscaleSimplex = getCost(attribs, sizeKeyName, false, true, defaultCosts.getGrayscaleSimplex());
        
        double colorDuplex = getCost(attribs, sizeKeyName, true, false, defaultCosts.getColorDuplex());
        double grayscaleDuplex = getCost(attribs, sizeKeyName, true, true, defaultCosts.getGrayscaleDuplex());

        PaperSizeCostSettings costs = new PaperSizeCostSettings(size, enabled, colorSimplex, grayscaleSimplex, colorDuplex, grayscaleDuplex);
        return Pair.from(sizeKeyName, costs);
    }

    private static String getKeyNameForPaperSize(@Nullable PaperSizeEnum size) {
        String keyForm;
        if (size == null || size == PaperSizeEnum.CUSTOM) {
            keyForm = ATTRPART_DEFAULT_SIZE_NAME;
        } else {
            String sizeName = size.getName();
            // A size named " A4 " would give the key "a4". The same key form must be produced for
            // load, save and lookup.
            keyForm = StringUtils.trimToEmpty(sizeName).toLowerCase(); // key-ise the name   
        }
        return keyForm;
    }
    
    private static boolean isSizeEnabled(Attributes attribs, String sizeKeyName)
    {
        String enabledKey = ATTRPART_PREFIX + sizeKeyName + "." + ATTRPART_ENABLED;
        // An absent flag reads as false, so a size is disabled unless it is explicitly stored as
        // enabled.
        boolean enabled = attribs.getBoolean(enabledKey, false);
        return enabled;
    }
    
    private static void setSizeEnabled(Attributes attribs, String sizeKeyName, boolean enabled)
    {
        String enabledKey = ATTRPART_PREFIX + sizeKeyName + "." + ATTRPART_ENABLED;
        if (enabled) {
            attribs.setBoolean(enabledKey, enabled);
        } else {
            // The key is removed rather than set to false; isSizeEnabled reads the absence as
            // false.
            attribs.remove(enabledKey);
        }
    }
    
    private static String buildCostKey(String sizeKeyName, boolean grayscale, boolean duplex) {
        // For example, ("default", true, true) gives "cost.pst.default.grayscale.duplex", and
        // ("default", false, false) gives the color simplex key that load tests for first use.
        String costKey = ATTRPART_PREFIX + sizeKeyName + "." + (grayscale ? ATTRPART_GRAYSCALE : ATTRPART_COLOR) + (duplex ? ATTRPART_DUPLEX :  ATTRPART_SIMPLEX);
        return costKey;
    }

    private static double getCost(Attributes attribs, String sizeKeyName, boolean duplex, boolean grayscale, double defaultIfAbsent)
    {
        String costKey = buildCostKey(sizeKeyName, grayscale, duplex);
        double value = attribs.getDouble(costKey, defaultIfAbsent);
        return value;
    }
        
    private static void setCostAttributesForSize(Attributes attribs, String sizeKeyName, PaperSizeCostSettings costs) 
    {
        setSizeEnabled(attribs, sizeKeyName, costs.isEnabled());
        // Rates of a disabled size stay readable, since load reads rates whatever the flag says.
        if (costs.isEnabled()) {
            attribs.setDouble(buildCostKey(sizeKeyName, false, false), costs.getColorSimplex());
            attribs.setDouble(buildCostKey(sizeKeyName, true, false), costs.getGrayscaleSimplex());
            attribs.setDouble(buildCostKey(sizeKeyName, false, true), costs.getColorDuplex());
            attribs.setDouble(buildCostKey(sizeKeyName, true, true), costs.getGrayscaleDuplex());
        } // else - leave any stored costs intact (not set)
    }

    @Override
    public String toString()
    {
        Map<String, PaperSizeCostSettings> enabled = Maps.newLinkedHashMap();
        for (Entry<String, PaperSizeCostSettings> e : _paperSizeCostSettings.entrySet()) {
            // Only enabled sizes are listed; the default entry is shown separately.
            if (e.getValue().isEnabled())
                enabled.put(e.getKey(), e.getValue());
        }
        
        return ObjectUtils.createToStringBuilder(this)
            .append("defaultCostSettings", _defaultCostSettings)
            .append("paperSizeSettings", enabled)
            .toString();
    }

    //~--- inner classes ----------------------------------------------------------------------------------------------

    public static class PaperSizeCostSettings
    {
        @Nullable private final PaperSizeEnum _paperSize; // null for defaults
        /**
         * Fields are volatile, so a value set by one thread is visible to others reading it. The
         * flag is also changed after construction, by load and by the setters.
         */
        private volatile boolean _enabled;
        private volatile double _colorSimplex;
        private volatile double _grayscaleSimplex;
        private volatile double _colorDuplex;
        private volatile double _grayscaleDuplex;
        
        public PaperSizeCostSettings(
                @Nullable PaperSizeEnum paperSize,
                boolean enabled,
                double colorSimplex, double grayscaleSimplex, double colorDuplex, double grayscaleDuplex)
        {
            super();
            this._paperSize = paperSize;
            this._enabled = enabled;
            this._colorSimplex = colorSimplex;
            this._grayscaleSimplex = grayscaleSimplex;
            this._colorDuplex = colorDuplex;
            this._grayscaleDuplex = grayscaleDuplex;
        }

        //~--- get methods --------------------------------------------------------------------------------------------
        
        @CheckForNull
        public PaperSizeEnum getPaperSize()
        {
            return _paperSize;
        }
        
        public boolean isEnabled()
        {
            return _enabled;
        }

        public void setEnabled(boolean enabled)
        {
            this._enabled = enabled;
        }

        public double getColorSimplex()
        {
            return _colorSimplex;
        }

        public void setColorSimplex(double colorSimplex)
        {
            this._colorSimplex = colorSimplex;
        }
        
        public double getGrayscaleSimplex()
        {
            return _grayscaleSimplex;
        }

        public void setGrayscaleSimplex(double grayscaleSimplex)
        {
            this._grayscaleSimplex = grayscaleSimplex;
        }
        
        public double getColorDuplex()
        {
            return _colorDuplex;
        }

        public void setColorDuplex(double colorDuplex)
        {
            this._colorDuplex = colorDuplex;
        }
        
        public double getGrayscaleDuplex()
        {
            return _grayscaleDuplex;
        }

        public void setGrayscaleDuplex(double grayscaleDuplex)
        {
            this._grayscaleDuplex = grayscaleDuplex;
        }
        
        //~--- toString -------------------------------------------------------------------------------------------------------

        @Override
        public String toString()
        {
            // Short labels: CS and GS are the color and grayscale simplex rates, CD and GD the
            // color and grayscale duplex rates.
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
