/*
 * Prices a print job by its paper size. load reads per-size color and grayscale page costs,
 * default costs and a duplex discount from printer attributes into fields, and save writes them
 * back and marks the printer with the size-detailed charge type. Per-size settings sit in a map
 * keyed by the trimmed, lower-cased paper size name. A setting flagged to use defaults reads the
 * model's current default costs each time it is asked. calculateCost looks up the job's paper
 * size, falls back to the defaults when no specific setting applies, and passes both page costs
 * with the duplex discount to the inherited calculation.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.PrinterChargeTypeEnum;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.ObjectUtils;

import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.service.ConfigManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings(value = { "serial" })
public class PaperSizeIndividualPrintCostModel extends PrintCostModel {

    @SuppressWarnings(value = { "unused" })
    private static final Logger logger = LoggerFactory.getLogger(PaperSizeIndividualPrintCostModel.class);

    private static final String ATTR_PREFIX = "cost.psi.";

    private static final String ATTR_DEFAULT_COLOR_COST = ATTR_PREFIX + "color.default";

    private static final String ATTR_DEFAULT_GRAYSCALE_COST = ATTR_PREFIX + "grayscale.default";

    // The discount value and its type are stored as separate attributes; load defaults them to 0
    // and LESS_PER_PAGE.
    private static final String ATTR_DUPLEX_DISCOUNT = ATTR_PREFIX + "duplex.discount.value";

    private static final String ATTR_DUPLEX_DISCOUNT_TYPE = ATTR_PREFIX + "duplex.discount.type";

    private static final String ATTR_COLOR_PREFIX = ATTR_PREFIX + "color.";

    private static final String ATTR_GRAYSCALE_PREFIX = ATTR_PREFIX + ".grayscale.";

    /**
     * The default color page cost for all paper sizes.
     */
    private double _defaultColorCost;

    // On load this falls back first to the legacy "default-grayscale-cost" attribute, then to the
    // printer's default cost.
    private double _defaultGrayScaleCost;

    private double _duplexDiscount;

    private PrintCostModificationTypeEnum _duplexDiscountType;

    // Keyed by normalized paper size name, as produced by normalizePaperSizeName, so every lookup
    // must normalize the same way.
    private Map<String, PaperSizeCostSetting> _paperSizeSettings;

    {
        // Starts as an empty map rather than null, so a cost calculated before load finds no entry
        // and uses the default costs.
        _paperSizeSettings = Collections.emptyMap();
    }

    /** {@inheritDoc} */
    @Override
    public void load(Printer printer) {
        Attributes<PrinterAttribute> attribs = printer.getAttributes();
        // The printer's default cost is the fallback here, and save writes this color default back
        // as the printer default cost, so the two stay in step across a save and load.
        _defaultColorCost = attribs.getDouble(ATTR_DEFAULT_COLOR_COST, printer.getDefaultCost());
        _defaultGrayScaleCost = attribs.getDouble(ATTR_DEFAULT_GRAYSCALE_COST,
                attribs.getDouble("default-grayscale-cost", printer.getDefaultCost()));
        _duplexDiscount = attribs.getDouble(ATTR_DUPLEX_DISCOUNT, 0);
        _duplexDiscountType = getCostModificationType(attribs, ATTR_DUPLEX_DISCOUNT_TYPE,
                PrintCostModificationTypeEnum.LESS_PER_PAGE);

        // A new map replaces any earlier one and gets one entry per PaperSizeEnum, kept in enum
        // list order so save walks the sizes in the same order.
        _paperSizeSettings = new LinkedHashMap<String, PaperSizeCostSetting>();
        for (PaperSizeEnum paperSize : PaperSizeEnum.getEnumList()) {
            String sizeName = normalizePaperSizeName(paperSize.getName());

            // -1 marks a missing attribute, so a stored negative cost is treated as missing too.
            double colorCost = attribs.getDouble(ATTR_COLOR_PREFIX + sizeName, -1d);
            double gsCost = attribs.getDouble(ATTR_GRAYSCALE_PREFIX + sizeName, -1d);

            // get 11x17 from legacy attribute naming if no setting exists
            if (paperSize == PaperSizeEnum.SIZE_11X17 && (colorCost < 0 || gsCost < 0)) {
                String ledgerName = normalizePaperSizeName("Ledger");
                colorCost = attribs.getDouble(ATTR_COLOR_PREFIX + ledgerName, -1d);
                gsCost = attribs.getDouble(ATTR_GRAYSCALE_PREFIX + ledgerName, -1d);
                if (colorCost < 0 || gsCost < 0) {
                    String tabloidName = normalizePaperSizeName("Tabloid");
                    colorCost = attribs.getDouble(ATTR_COLOR_PREFIX + tabloidName, -1d);
                    gsCost = attribs.getDouble(ATTR_GRAYSCALE_PREFIX + tabloidName, -1d);
                }
            }

            // Both costs must be present to use them: with color 0.20 stored and grayscale missing
            // (-1), the size is flagged to use the defaults and the 0.20 is not used.
            if ((colorCost < 0) || (gsCost < 0)) {
                // Fall back to the default costs if either cost is missing.
                _paperSizeSettings.put(sizeName, new PaperSizeCostSetting(paperSize, true, _defaultGrayScaleCost,
                        _defaultColorCost));
            } else {
                _paperSizeSettings.put(sizeName, new PaperSizeCostSetting(paperSize, false, gsCost, colorCost));
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void save(Printer printer) {
        // Marks the printer so it is charged by this size-detailed model.
        printer.setChargeType(PrinterChargeTypeEnum.SIZE_DETAILED);
        Attributes<PrinterAttribute> attribs = printer.getAttributes();
        attribs.setDouble(ATTR_DEFAULT_COLOR_COST, _defaultColorCost);
        attribs.setDouble(ATTR_DEFAULT_GRAYSCALE_COST, _defaultGrayScaleCost);

        // Store the default value as for legacy printer charge type.
        attribs.setDouble("default-grayscale-cost", _defaultGrayScaleCost);
        // The printer default cost holds the color default, which is what load falls back to for
        // the color default.
        printer.setDefaultCost(_defaultColorCost);

        attribs.setDouble(ATTR_DUPLEX_DISCOUNT, _duplexDiscount);
        attribs.setEnum(ATTR_DUPLEX_DISCOUNT_TYPE, _duplexDiscountType);

        for (PaperSizeCostSetting pss : _paperSizeSettings.values()) {
            String sizeName = normalizePaperSizeName(pss.getPaperSize().getName());
            // Removing the keys makes the next load read -1 for this size and flag it to use the
            // defaults again, so any earlier custom costs for it are dropped.
            if (pss.isUseDefault()) {
                // Remove the values from the attributes - use a default
                attribs.remove(ATTR_COLOR_PREFIX + sizeName);
                attribs.remove(ATTR_GRAYSCALE_PREFIX + sizeName);
            } else {
                // Set both the colour and grayscale value manually
                attribs.setDouble(ATTR_COLOR_PREFIX + sizeName, pss.getColorCost());
                attribs.setDouble(ATTR_GRAYSCALE_PREFIX + sizeName, pss.getGrayScaleCost());
            }
        }
    }

    // Package-private raw lookup: returns null when the map has no entry for the size, unlike
    // getBasePageCostsForPaperSize, which falls back to the defaults.
    PaperSizeCostSetting getPageSettingForSize(PaperSizeEnum paperSize) {
        String sizeName = normalizePaperSizeName(paperSize.getName());
        return _paperSizeSettings.get(sizeName);
    }

    private PaperSizeCostSetting getBasePageCostsForPaperSize(PaperSizeEnum paperSize) {
        String sizeName = normalizePaperSizeName(paperSize.getName());
        PaperSizeCostSetting pageCosts;
        PaperSizeCostSetting setting = _paperSizeSettings.get(sizeName);
        // A null entry can occur when the map was replaced through setPaperSizeCostSettings with
        // one that lacks this size.
        if (setting == null || setting.isUseDefault()) {
            logger.debug("Using the default cost for paper size.");
            pageCosts = defaultCostPerPage();
        } else {
            pageCosts = setting;
        }
        logger.debug("Using color cost {} and grayscale cost {} for paper size {}",
                new Object[] { pageCosts.getColorCost(), pageCosts.getGrayScaleCost(), paperSize.getName() });
        return pageCosts;
    }

    /** {@inheritDoc} */
    @Override
    public double calculateCost(PrintEvent printEvent, @Nullable ApplicationLogManager applicationLogManager,
            @Nullable ConfigManager configManager) {
        // The applicationLogManager and configManager arguments are not used in this model.
        PaperSizeCostSetting pageCosts = getBasePageCostsForPaperSize(printEvent.getPaperSize());

        return calculateCostWithDuplexDiscIfApplicable(pageCosts.getColorCost(), pageCosts.getGrayScaleCost(),
                printEvent, getDuplexDiscountType(), getDuplexDiscount());
    }

    private PaperSizeCostSetting defaultCostPerPage() {
        // Has no paper size and is not flagged to use defaults, so it holds the default costs as
        // they are at the moment of the call.
        return new PaperSizeCostSetting(null, false, _defaultGrayScaleCost, _defaultColorCost);
    }

    public double getDefaultColorCost() {
        return _defaultColorCost;
    }

    public void setDefaultColorCost(double defaultColorCost) {
        _defaultColorCost = defaultColorCost;
    }

    public double getDefaultGrayScaleCost() {
        return _defaultGrayScaleCost;
    }

    public void setDefaultGrayScaleCost(double defaultGrayScaleCost) {
        _defaultGrayScaleCost = defaultGrayScaleCost;
    }

    public double getDuplexDiscount() {
        return _duplexDiscount;
    }

    public void setDuplexDiscount(double duplexDiscount) {
        this._duplexDiscount = duplexDiscount;
    }

    public PrintCostModificationTypeEnum getDuplexDiscountType() {
        return _duplexDiscountType;
    }

    public void setDuplexDiscountType(PrintCostModificationTypeEnum duplexDiscountType) {
        this._duplexDiscountType = duplexDiscountType;
    }

    // Returns the live map, so changes made through it affect save and calculateCost directly.
    public Map<String, PaperSizeCostSetting> getPaperSizeCostSettings() {
        return _paperSizeSettings;
    }

    public void setPaperSizeCostSettings(Map<String, PaperSizeCostSetting> paperSizeSettings) {
        this._paperSizeSettings = paperSizeSettings;
    }

    // A null name becomes an empty string, so the map key is never null.
    private String normalizePaperSizeName(String name) {
        return StringUtils.trimToEmpty(name).toLowerCase();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return ObjectUtils.createToStringBuilder(this).append("defaultColorCost", getDefaultColorCost())
                .append("defaultGrayScaleCost", getDefaultGrayScaleCost()).append("duplexDisc", getDuplexDiscount())
                .append("duplexDiscType", getDuplexDiscountType()).toString();
    }

    // An inner, non-static class, so a setting flagged to use defaults reads the enclosing model's
    // current default costs rather than its own stored values.
    public class PaperSizeCostSetting {

        private boolean _useDefault;

        private double _grayScaleCost;

        private double _colorCost;

        private PaperSizeEnum _paperSize;

        PaperSizeCostSetting(PaperSizeEnum size, boolean useDefault, double grayScaleCost, double colorCost) {
            this._paperSize = size;
            this._useDefault = useDefault;
            this._grayScaleCost = grayScaleCost;
            this._colorCost = colorCost;
        }

        public double getColorCost() {
            // While the flag is set, the stored color cost is kept but ignored; setColorCost alone
            // does not change the result until setUseDefault(false) is called.
            if (isUseDefault()) {
                return getDefaultColorCost();
            }
            return _colorCost;
        }

        public void setColorCost(double colorCost) {
            this._colorCost = colorCost;
        }

        public double getGrayScaleCost() {
            if (isUseDefault()) {
                return getDefaultGrayScaleCost();
            }
            return _grayScaleCost;
        }

        public void setGrayScaleCost(double grayScaleCost) {
            this._grayScaleCost = grayScaleCost;
        }

        public boolean isUseDefault() {
            return _useDefault;
        }

        public void setUseDefault(boolean useDefault) {
            this._useDefault = useDefault;
        }

        public PaperSizeEnum getPaperSize() {
            return _paperSize;
        }

        public void setPaperSize(PaperSizeEnum paperSize) {
            this._paperSize = paperSize;
        }

        @Override
        public String toString() {
            // Prints the stored field values, not the effective costs the getters return when the
            // default flag is set.
            return ObjectUtils.createToStringBuilder(this).append("paperSize", _paperSize)
                    .append("useDefault", _useDefault).append("bwCost", _grayScaleCost)
                    .append("colorCost", _colorCost).toString();
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getPageCostDisplay(Locale locale, CreditUtilities creditUtils) {
        // The display text is a fixed message looked up by locale; it does not depend on the costs
        // or on creditUtils.
        return Messages.getString(PaperAreaPrintCostModel.class, locale, "cost-display-paper-size-detail");
    }
}
