/*
 * Prices a print job by paper area: a rate per square metre or per square foot, reduced by
 * optional grayscale and duplex discounts. load reads these settings from the printer's attribute
 * map under the "cost.area." keys and save writes them back, so the printer's stored attributes
 * carry the state between the two. calculateCost converts the rate to a per-square-metre cost and
 * multiplies it by the event's page area. It derives a grayscale per-page price from that colour
 * price and hands both to the inherited duplex helper, which returns the total.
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

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * 
 * Implementation of a paper area print cost calculator. The model
 * allows discounts to be specified for grayscale and duplex printing
 */
public class PaperAreaPrintCostModel extends PrintCostModel {

    /**
     * Every attribute key of this model starts with this prefix, which keeps it apart from the
     * "cost.psc." keys the size-category model stores on the same printer.
     */
    private static final String ATTR_PREFIX = "cost.area.";
    
    private static final String ATTR_AREA_COST_VALUE = ATTR_PREFIX + "cost.value";
    private static final String ATTR_AREA_COST_UNIT = ATTR_PREFIX + "cost.unit";

    private static final String ATTR_GRAYSCALE_DISCOUNT_VALUE = ATTR_PREFIX + "grayscale.value";
    private static final String ATTR_GRAYSCALE_DISCOUNT_TYPE = ATTR_PREFIX + "grayscale.type";

    private static final String ATTR_DUPLEX_DISCOUNT_VALUE = ATTR_PREFIX + "duplex.value";
    private static final String ATTR_DUPLEX_DISCOUNT_TYPE = ATTR_PREFIX + "duplex.type";

    /**
     * The rate is in whatever unit _areaUnit names; code needing a per-square-metre figure must go
     * through getAreaCostPerSquareMetre rather than read this field.
     */
    private double _areaCost;
    /**
     * Holds only PER_SQUARE_METRE or PER_SQUARE_FOOT, because setAreaUnit maps every other value
     * to square metres.
     */
    private PrintCostUnitEnum _areaUnit = PrintCostUnitEnum.PER_SQUARE_METRE;

    /**
     * Read together with _grayScaleDiscountType when calculateCost derives the grayscale page
     * price from the colour price.
     */
    private double _grayScaleDiscount;
    private PrintCostModificationTypeEnum _grayScaleDiscountType;

    private double _duplexDiscount;
    private PrintCostModificationTypeEnum _duplexDiscountType;
    
    @Override
    public void load(Printer printer) {

        // Base Print Cost Settings
        Attributes<PrinterAttribute> attribs = printer.getAttributes();
        
        // The default unit follows the JVM's default locale: square feet when its country is the
        // United States, square metres otherwise. It is only the fallback passed to getEnum for
        // the stored unit.
        PrintCostUnitEnum defaultAreaUnit = PrintCostUnitEnum.PER_SQUARE_METRE;
        if (Locale.getDefault().getCountry().equals(Locale.US.getCountry())) {
            defaultAreaUnit = PrintCostUnitEnum.PER_SQUARE_FOOT;
        }
        // A missing cost attribute yields 0.0, so an unconfigured printer charges nothing by area.
        _areaCost = attribs.getDouble(ATTR_AREA_COST_VALUE, 0.0);
        // Routed through setAreaUnit so that any stored unit other than square feet is normalised
        // to square metres.
        setAreaUnit(attribs.getEnum(ATTR_AREA_COST_UNIT, PrintCostUnitEnum.class, defaultAreaUnit));
        
        // Grayscale
        _grayScaleDiscount = attribs.getDouble(ATTR_GRAYSCALE_DISCOUNT_VALUE, 0.0);
        // Both discount types fall back to LESS_PER_PAGE when no type attribute is stored.
        _grayScaleDiscountType = getCostModificationType(attribs, ATTR_GRAYSCALE_DISCOUNT_TYPE,
                PrintCostModificationTypeEnum.LESS_PER_PAGE);

        // Duplex
        _duplexDiscount = attribs.getDouble(ATTR_DUPLEX_DISCOUNT_VALUE, 0.0);
        _duplexDiscountType = getCostModificationType(attribs, ATTR_DUPLEX_DISCOUNT_TYPE,
                PrintCostModificationTypeEnum.LESS_PER_PAGE);
    }

    /**
     * @see biz.brarorex.pcng.domain.printer.PrintCostModel#save(biz.brarorex.pcng.domain.Printer)
     */
    @Override
    public void save(Printer printer) {
        // Records AREA as the printer's charge type alongside the attributes written below.
        printer.setChargeType(PrinterChargeTypeEnum.AREA);
        
        Attributes<PrinterAttribute> attribs = printer.getAttributes();
        
        attribs.setDouble(ATTR_AREA_COST_VALUE, getAreaCost());
        // The unit is stored explicitly, so a later load restores it whatever the default locale
        // is at that time.
        attribs.setEnum(ATTR_AREA_COST_UNIT, getAreaUnit());

        attribs.setDouble(ATTR_GRAYSCALE_DISCOUNT_VALUE, getGrayScaleDiscount());
        attribs.setEnum(ATTR_GRAYSCALE_DISCOUNT_TYPE, getGrayScaleDiscountType());

        attribs.setDouble(ATTR_DUPLEX_DISCOUNT_VALUE, getDuplexDiscount());
        attribs.setEnum(ATTR_DUPLEX_DISCOUNT_TYPE, getDuplexDiscountType());
    }

    @Override
    public double calculateCost(PrintEvent printEvent, @Nullable ApplicationLogManager applicationLogManager,
            @Nullable ConfigManager configManager) {

        double pageAreaM2 = printEvent.getPageAreaM2();
        // A zero or negative area would give a zero charge, so the cost is computed for a Letter
        // page instead.
        if (pageAreaM2 <= 0.0) {            // Safety Trap - No Zero Cost
            // For unknown reasons, we couldn't determine the page area.
            // We'll assume Letter sized pages...
            pageAreaM2 = PaperSizeEnum.LETTER.getPageAreaM2();
            // Logging is optional: a null manager skips the warning, but the Letter-size charge
            // still applies. The message arguments are the document name and the queue written as
            // server\printer.
            if (applicationLogManager != null) {
                applicationLogManager.logWarn(getClass(), "PaperAreaPrintCostModel.no-area", 
                        new String[]{printEvent.getDocumentName(),
                        printEvent.getServerName() + "\\" + printEvent.getPrinterName()});
            }
        }

        // Apply grayscale discount (if printer defines one)
        final double colorCostPerPage = pageAreaM2 * getAreaCostPerSquareMetre();
        // The grayscale price is derived from the area-based colour price. For example, a 0.0624
        // m² page at 2.00 per m² gives a colour price of 0.1248 before the discount is applied.
        final double grayscaleCostPerPage = adjustPerPageCost(colorCostPerPage, getGrayScaleDiscountType(), getGrayScaleDiscount());

        // Calculate the cost and take into account any duplex discount.
        return calculateCostWithDuplexDiscIfApplicable(
                colorCostPerPage, grayscaleCostPerPage, printEvent, getDuplexDiscountType(), getDuplexDiscount());
    }

    /**
     * @return the cost of the paper as dollars and cents per square metre (not square foot).
     */
    public double getAreaCostPerSquareMetre() {
        // Square-foot rates are scaled up by the number of square feet in a square metre; for
        // example, 0.02 per ft² becomes about 0.2153 per m². Square-metre rates pass through
        // unchanged.
        if (PrintCostUnitEnum.PER_SQUARE_FOOT == getAreaUnit()) {
            return _areaCost * 10.7639104;  // square feet per square metre
            
        } else {
            return _areaCost;
        }
    }
    
    /**
     * @return the duplexDiscount
     */
    public double getDuplexDiscount() {
        return _duplexDiscount;
    }

    /**
     * @param duplexDiscount
     *            the duplexDiscount to set
     */
    public void setDuplexDiscount(double duplexDiscount) {
        _duplexDiscount = duplexDiscount;
    }

    /**
     * @return the duplexDiscountType
     */
    public PrintCostModificationTypeEnum getDuplexDiscountType() {
        return _duplexDiscountType;
    }

    /**
     * @param duplexDiscountType
     *            the duplexDiscountType to set
     */
    public void setDuplexDiscountType(PrintCostModificationTypeEnum duplexDiscountType) {
        _duplexDiscountType = duplexDiscountType;
    }

    /**
     * @return the grayScaleDiscount
     */
    public double getGrayScaleDiscount() {
        return _grayScaleDiscount;
    }

    /**
     * @param grayScaleDiscount
     *            the grayScaleDiscount to set
     */
    public void setGrayScaleDiscount(double grayScaleDiscount) {
        _grayScaleDiscount = grayScaleDiscount;
    }

    /**
     * @return the grayScaleDiscountType
     */
    public PrintCostModificationTypeEnum getGrayScaleDiscountType() {
        return _grayScaleDiscountType;
    }

    /**
     * @param grayScaleDiscountType
     *            the grayScaleDiscountType to set
     */
    public void setGrayScaleDiscountType(PrintCostModificationTypeEnum grayScaleDiscountType) {
        _grayScaleDiscountType = grayScaleDiscountType;
    }

    /**
     * @return the areaCost
     */
    public double getAreaCost() {
        return _areaCost;
    }

    /**
     * @param areaCost the areaCost to set
     */
    public void setAreaCost(double areaCost) {
        // Changes made through these setters stay in memory until save copies them to the
        // printer's attributes.
        _areaCost = areaCost;
    }

    /**
     * @return the areaUnit
     */
    public PrintCostUnitEnum getAreaUnit() {
        return _areaUnit;
    }

    /**
     * @param areaUnit the areaUnit to set
     */
    public void setAreaUnit(PrintCostUnitEnum areaUnit) {
        // Any value other than PER_SQUARE_FOOT, null included, becomes PER_SQUARE_METRE, which
        // keeps the field to these two units.
        if (areaUnit == PrintCostUnitEnum.PER_SQUARE_FOOT) {
            _areaUnit = PrintCostUnitEnum.PER_SQUARE_FOOT;
        } else {
            _areaUnit = PrintCostUnitEnum.PER_SQUARE_METRE;
        }
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // @formatter:off
        return ObjectUtils.createToStringBuilder(this)
            .append("areaCost", getAreaCost())
            .append("areaUnit", getAreaUnit())
            .append("grayScaleDisc", getGrayScaleDiscount())
            .append("grayScaleDiscType", getGrayScaleDiscountType())
            .append("duplexDisc", getDuplexDiscount())
            .append("duplexDiscType", getDuplexDiscountType())
            .toString();
        // @formatter:on
    }

    /*
     * @see biz.brarorex.pcng.domain.printer.PrintCostModel#getPageCostDisplay(java.util.Locale,
     *      biz.brarorex.pcng.service.CreditUtilities)
     */
    @Override
    public String getPageCostDisplay(Locale locale, CreditUtilities creditUtils) {
        String msgKeyM2 = "cost-display-area-m2";
        String msgKeyFoot = "cost-display-area-f2";
        String msg = "";
        
        // The raw rate is formatted in its configured unit and not converted to square metres, so
        // the figure matches the unit named by the message chosen below.
        final String creditStr = creditUtils.formatCostSetting(getAreaCost(), locale);

        // The unit picks the message key; because the field can only hold these two units, one of
        // the branches sets msg in this class.
        if (getAreaUnit().equals(PrintCostUnitEnum.PER_SQUARE_METRE)) {
            msg = Messages.getString(PaperAreaPrintCostModel.class, locale, msgKeyM2, new String[]{creditStr});
            
        } else if (getAreaUnit().equals(PrintCostUnitEnum.PER_SQUARE_FOOT)) {
            msg = Messages.getString(PaperAreaPrintCostModel.class, locale, msgKeyFoot, new String[]{creditStr});
        }

        return msg;
    }
}
