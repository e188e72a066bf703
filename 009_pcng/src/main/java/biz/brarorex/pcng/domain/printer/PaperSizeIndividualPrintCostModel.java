/*
 * Charges print jobs a separate colour and grayscale page cost for each paper size, kept in
 * printer attributes whose keys all start with "cost.psi.". load reads the default costs, the
 * duplex discount and one cost entry for each known paper size into a map keyed by the trimmed
 * lower-case size name; save writes the same state back and sets the printer to size-detailed
 * charging. calculateCost looks up the job's paper size in that map, uses the default costs when
 * the size has no costs of its own, and hands both costs and the duplex discount to the inherited
 * duplex calculation. Only load or setPaperSizeCostSettings gives the map a value, so one of them
 * must run before costs are calculated or saved.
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

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A paper size individual would calculate the cost per page with a separate unit
 * cost per paper size.
 * 
 */
public class PaperSizeIndividualPrintCostModel extends PrintCostModel
{
    /**
     * Debug logger used while choosing which page costs apply.
     */
    private static final Log logger = LogFactory.getLog(PaperSizeIndividualPrintCostModel.class);

    /**
     * Every key this model reads or writes in the printer attributes starts with this prefix.
     */
    private static final String ATTR_PREFIX = "cost.psi.";
    private static final String ATTR_DEFAULT_COLOR_COST = ATTR_PREFIX + "color.default";
    private static final String ATTR_DEFAULT_GRAYSCALE_COST = ATTR_PREFIX + "grayscale.default";
    /**
     * Amount of the duplex discount; how it is applied depends on the type stored under the next
     * key.
     */
    private static final String ATTR_DUPLEX_DISCOUNT = ATTR_PREFIX + "duplex.discount.value";
    private static final String ATTR_DUPLEX_DISCOUNT_TYPE = ATTR_PREFIX + "duplex.discount.type";

    /* COLOR */
    private static final String ATTR_COLOR_PREFIX = ATTR_PREFIX +"color."; 
    
    /* GRAYSCALE */
    private static final String ATTR_GRAYSCALE_PREFIX = ATTR_PREFIX +".grayscale."; 

    /**
     * Colour cost for any size without its own costs; default-flagged settings read this field
     * live through the outer getter.
     */
    private double _defaultColorCost;

    private double _defaultGrayScaleCost;

    private double _duplexDiscount;

    private PrintCostModificationTypeEnum _duplexDiscountType;

    /**
     * Keyed by normalized size name; LinkedHashMap keeps the order of PaperSizeEnum.getEnumList()
     * when callers iterate it.
     */
    private Map<String, PaperSizeCostSetting> _paperSizeSettings;

    @Override
    public void load(Printer printer)
    {
        Attributes attribs = printer.getAttributes();

        // Missing defaults and discount become 0.0, so an unconfigured printer has zero base page
        // costs.
        _defaultColorCost = attribs.getDouble(ATTR_DEFAULT_COLOR_COST, 0.0);
        _defaultGrayScaleCost = attribs.getDouble(ATTR_DEFAULT_GRAYSCALE_COST, 0.0);
        _duplexDiscount = attribs.getDouble(ATTR_DUPLEX_DISCOUNT, 0.0);
        // LESS_PER_PAGE is passed as the fallback when no discount type is stored.
        _duplexDiscountType = getCostModificationType(attribs, ATTR_DUPLEX_DISCOUNT_TYPE,
                PrintCostModificationTypeEnum.LESS_PER_PAGE);
        // The map is rebuilt on every load, replacing any map set earlier through
        // setPaperSizeCostSettings.
        _paperSizeSettings = new LinkedHashMap<>();

        for (PaperSizeEnum paperSize : PaperSizeEnum.getEnumList())
        {
            // The same key serves both the attribute names and the map, e.g. a name " Letter "
            // becomes "letter".
            String sizeName = normalizePaperSizeName(paperSize.getName());

            // -1.0 marks a missing value, so a stored negative cost is treated the same as no cost
            // at all.
            double colorCost = attribs.getDouble(ATTR_COLOR_PREFIX + sizeName, -1.0);
            double gsCost = attribs.getDouble(ATTR_GRAYSCALE_PREFIX + sizeName, -1.0);

            // Triggers when either cost is missing, so an 11x17 entry with only one of its two
            // costs is discarded in favour of the other names.
            if (paperSize == PaperSizeEnum.SIZE_11X17 && (colorCost < 0.0 || gsCost < 0.0))
            {
                // if no 11x17, check for Ledger or Tabloid
                String legderName = normalizePaperSizeName("Ledger");
                colorCost = attribs.getDouble(ATTR_COLOR_PREFIX + legderName, -1.0);
                gsCost = attribs.getDouble(ATTR_GRAYSCALE_PREFIX + legderName, -1.0);

                if (colorCost < 0.0 || gsCost < 0.0)
                {
                    // Tabloid is only tried when Ledger lacks a cost, and its values replace both
                    // Ledger values even if one of them was present.
                    String tabloidName = normalizePaperSizeName("Tabloid");
                    colorCost = attribs.getDouble(ATTR_COLOR_PREFIX + tabloidName, -1.0);
                    gsCost = attribs.getDouble(ATTR_GRAYSCALE_PREFIX +tabloidName, -1.0);
                }
            }

            // Costs found under Ledger or Tabloid are stored under the 11x17 key, and save later
            // writes them back under 11x17.
            PaperSizeCostSetting setting;
            // A size only counts as configured when both costs are present; e.g. colour 0.25 with
            // no grayscale value gives a default-flagged setting.
            if (colorCost < 0.0 || gsCost < 0.0)
            {
                /*
                 * Cost not found so default!
                 */
                setting = new PaperSizeCostSetting(paperSize, true, _defaultGrayScaleCost, _defaultColorCost);
                _paperSizeSettings.put(sizeName, setting);
            }
            else
            {
                setting = new PaperSizeCostSetting(paperSize, false, gsCost, colorCost);
                _paperSizeSettings.put(sizeName, setting);
            }
        }
    }

    @Override
    public void save(Printer printer)
    {

        // Sets the charge type that matches this model before its attributes are written.
        printer.setChargeType(PrinterChargeTypeEnum.SIZE_DETAILED);
        Attributes attribs = printer.getAttributes();

        attribs.setDouble(ATTR_DEFAULT_COLOR_COST, _defaultColorCost);
        attribs.setDouble(ATTR_DEFAULT_GRAYSCALE_COST, _defaultGrayScaleCost);
        attribs.setDouble(ATTR_DUPLEX_DISCOUNT, _duplexDiscount);
        attribs.setEnum(ATTR_DUPLEX_DISCOUNT_TYPE, _duplexDiscountType);

        for (PaperSizeCostSetting pss : _paperSizeSettings.values())
        {

            String sizeName = normalizePaperSizeName(pss.getPaperSize().getName());

            // Removing the per-size keys makes the next load read -1.0 for them and fall back to
            // the defaults again.
            if (pss.isUseDefault())
            {
                attribs.remove(ATTR_COLOR_PREFIX + sizeName);
                attribs.remove(ATTR_GRAYSCALE_PREFIX + sizeName);
            }
            else
            {
                attribs.setDouble(ATTR_COLOR_PREFIX + sizeName, pss.getColorCost());
                attribs.setDouble(ATTR_GRAYSCALE_PREFIX + sizeName, pss.getGrayScaleCost());
            }
        }
    }

    /**
     * Returns the stored setting, default-flagged ones included, or null when the map has no entry
     * for the size.
     */
    PaperSizeCostSetting getPageSettingForSize(PaperSizeEnum paperSize)
    {
        String sizeName = normalizePaperSizeName(paperSize.getName());
        return _paperSizeSettings.get(sizeName);
    }

    /**
     * Resolves the costs a job is charged for its paper size; unlike getPageSettingForSize it
     * never returns null.
     */
    private PaperSizeCostSetting getBasePageCostsForPaperSize(PaperSizeEnum paperSize)
    {
        String sizeName = normalizePaperSizeName(paperSize.getName());
        PaperSizeCostSetting setting = _paperSizeSettings.get(sizeName);
        PaperSizeCostSetting pageCosts;

        // A missing entry and a default-flagged entry both lead to the default costs.
        if (setting != null && !setting.isUseDefault())
        {

            pageCosts = setting;
        }
        else
        {
            logger.debug("Using the default cost for paper size.");
            pageCosts = defaultCostPerPage();
        }

        // The guard means the message string is only built when debug logging is on.
        if (logger.isDebugEnabled())
        {
            logger.debug("Using color cost " + pageCosts.getColorCost() + " and grayscale cost "
                    + pageCosts.getGrayScaleCost() + " for paper size " + paperSize.getName());
        }
        return pageCosts;
    }

    @Override
    public double calculateCost(PrintEvent printEvent,
            ApplicationLogManager applicationLogManager)
    {
    	
        // Both costs are resolved here, and the inherited duplex calculation decides which of them
        // applies to the job.
        PaperSizeCostSetting pageCosts = getBasePageCostsForPaperSize(printEvent.getPaperSize());

        /*
         * Check for duplex printing discounting
         */
        return calculateCostWithDuplexDiscIfApplicable(pageCosts.getColorCost(), pageCosts
                .getGrayScaleCost(), printEvent, getDuplexDiscountType(), getDuplexDiscount());
    }

    @Override
    public String getPageCostDisplay(final Locale locale, final CreditUtilities creditUtils)
    {
        // Fixed message with no arguments, taken from the bundle of PaperAreaPrintCostModel, so
        // the text shows no per-size figures.
        return Messages.getString(PaperAreaPrintCostModel.class, locale,
                "cost-display-paper-size-detail", new String[0]);
    }

    /**
     * Throwaway setting with no paper size; useDefault is false, so it returns the defaults as
     * copied at this call rather than reading them live.
     */
    private PaperSizeCostSetting defaultCostPerPage()
    {
        PaperSizeCostSetting setting = new PaperSizeCostSetting((PaperSizeEnum) null, false,
                _defaultGrayScaleCost, _defaultColorCost);
        return setting;
    }

    /**
     * @return Returns the defaultColorCost.
     */
    public double getDefaultColorCost()
    {
        return _defaultColorCost;
    }

    /**
     * @param defaultColorCost
     *            The defaultColorCost to set.
     */
    public void setDefaultColorCost(double defaultColorCost)
    {
        _defaultColorCost = defaultColorCost;
    }

    /**
     * @return Returns the defaultGrayScaleCost.
     */
    public double getDefaultGrayScaleCost()
    {
        return _defaultGrayScaleCost;
    }

    /**
     * @param defaultGrayScaleCost
     *            The defaultGrayScaleCost to set.
     */
    public void setDefaultGrayScaleCost(double defaultGrayScaleCost)
    {
        _defaultGrayScaleCost = defaultGrayScaleCost;
    }

    /**
     * @return Returns the duplexDiscount.
     */
    public double getDuplexDiscount()
    {
        return _duplexDiscount;
    }

    /**
     * @param duplexDiscount
     *            The duplexDiscount to set.
     */
    public void setDuplexDiscount(double duplexDiscount)
    {
        _duplexDiscount = duplexDiscount;
    }

    /**
     * @return Returns the duplexDiscountType.
     */
    public PrintCostModificationTypeEnum getDuplexDiscountType()
    {
        return _duplexDiscountType;
    }

    /**
     * @param duplexDiscountType
     *            The duplexDiscountType to set.
     */
    public void setDuplexDiscountType(PrintCostModificationTypeEnum duplexDiscountType)
    {
        _duplexDiscountType = duplexDiscountType;
    }

    /**
     * @return Returns the paperSizeSettings.
     */
    public Map<String, PaperSizeCostSetting> getPaperSizeCostSettings()
    {
        // Returns the live map, so any change made to its settings is what save later writes.
        return _paperSizeSettings;
    }

    /**
     * @param paperSizeSettings
     *            The paper size cost settings to set.
     */
    public void setPaperSizeCostSettings(Map<String, PaperSizeCostSetting> paperSizeSettings)
    {
        // Stores the caller's map as given; the next load replaces it.
        this._paperSizeSettings = paperSizeSettings;
    }

    /**
     * Normalizes the paper size name.
     * 
     * @param name
     *            The paper size name. May be NULL.
     * @return The normalized name. NULL values converts to an empty string.
     */
    private String normalizePaperSizeName(String name)
    {
        // e.g. null gives "" and " Ledger " gives "ledger".
        return StringUtils.trimToEmpty(name).toLowerCase();
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // The per-size map is left out of the output.
        ToStringBuilder b = ObjectUtils.createToStringBuilder(this)
                .append("defaultColorCost", getDefaultColorCost()).append("defaultGrayScaleCost",
                        getDefaultGrayScaleCost()).append("duplexDisc", getDuplexDiscount())
                .append("duplexDiscType", getDuplexDiscountType());
        return b.toString();
    }

    /**
     * Represents the model for costs of printing on a specific paper size.
     * 
     * 
     */
    public class PaperSizeCostSetting
    {
        /**
         * When true the stored costs are ignored and the getters read the outer model's current
         * defaults; as a non-static inner class each setting is bound to the model that created
         * it.
         */
        private boolean _useDefault;

        private double _grayScaleCost;

        private double _colorCost;

        private PaperSizeEnum _paperSize;

        /**
         * Package-private, so only code in this package creates settings.
         */
        PaperSizeCostSetting(PaperSizeEnum size, boolean useDefault, double grayScaleCost,
                double colorCost)
        {
            _paperSize = size;
            _useDefault = useDefault;
            _grayScaleCost = grayScaleCost;
            _colorCost = colorCost;
        }

        /**
         * @return Returns the colorCost.
         */
        public double getColorCost()
        {
            // A default setting therefore follows later setDefaultColorCost calls, while its own
            // _colorCost, copied at load, goes unused.
            if (isUseDefault())
            {
                return getDefaultColorCost();
            }
            return _colorCost;
        }

        /**
         * @param colorCost
         *            The colorCost to set.
         */
        public void setColorCost(double colorCost)
        {
            // Has no visible effect through getColorCost while useDefault is true.
            _colorCost = colorCost;
        }

        /**
         * @return Returns the grayScaleCost.
         */
        public double getGrayScaleCost()
        {
            if (isUseDefault())
            {
                return getDefaultGrayScaleCost();
            }
            return _grayScaleCost;
        }

        /**
         * @param grayScaleCost
         *            The grayScaleCost to set.
         */
        public void setGrayScaleCost(double grayScaleCost)
        {
            _grayScaleCost = grayScaleCost;
        }

        /**
         * @return Returns the useDefault.
         */
        public boolean isUseDefault()
        {
            return _useDefault;
        }

        /**
         * @param useDefault
         *            The useDefault to set.
         */
        public void setUseDefault(boolean useDefault)
        {
            _useDefault = useDefault;
        }

        /**
         * @return Returns the paperSize.
         */
        public PaperSizeEnum getPaperSize()
        {
            return _paperSize;
        }

        /**
         * @param paperSize
         *            The paperSize to set.
         */
        public void setPaperSize(PaperSizeEnum paperSize)
        {
            _paperSize = paperSize;
        }

        /**
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString()
        {
            // Prints the raw fields, so a default setting shows the defaults copied at load rather
            // than the current ones.
            ToStringBuilder b = ObjectUtils.createToStringBuilder(this).append("paperSize",
                    _paperSize).append("useDefault", _useDefault).append("bwCost", _grayScaleCost)
                    .append("colorCost", _colorCost);
            return b.toString();
        }
    }
}
