/*
 * Prices a print job by page length. A cost per metre or per foot is converted to a per-metre rate
 * and multiplied by the event's page length to give a colour per-page cost. Grayscale and duplex
 * discounts are then applied through helpers inherited from PrintCostModel. Settings are kept as
 * printer attributes under the cost.length. prefix: load reads them with defaults, and save writes
 * them back and marks the printer as length-charged. calculateCost and getPageCostDisplay use
 * whatever load or the setters last stored in the fields.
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

import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.service.ConfigManager;

import java.util.Locale;

import javax.annotation.Nullable;

public class LinearPrintCostModel extends PrintCostModel {

    /**
     * Every key shares this prefix so this model's settings stay grouped on the printer; renaming
     * a key leaves values saved under the old name unread.
     */
    private static final String ATTR_PREFIX = "cost.length.";
    private static final String ATTR_LENGTH_COST_VALUE = ATTR_PREFIX + "cost.value";
    private static final String ATTR_LENGTH_COST_UNIT = ATTR_PREFIX + "cost.unit";
    private static final String ATTR_GRAYSCALE_DISCOUNT_VALUE = ATTR_PREFIX + "grayscale.value";
    private static final String ATTR_GRAYSCALE_DISCOUNT_TYPE = ATTR_PREFIX + "grayscale.type";
    private static final String ATTR_DUPLEX_DISCOUNT_VALUE = ATTR_PREFIX + "duplex.value";
    private static final String ATTR_DUPLEX_DISCOUNT_TYPE = ATTR_PREFIX + "duplex.type";

    /**
     * Price per one unit of _lengthUnit, not per metre; charge calculations go through
     * getLengthCostPerMetre instead.
     */
    private double _lengthCost;
    /**
     * Holds only PER_METRE or PER_FOOT, because setLengthUnit maps every other value, null
     * included, to PER_METRE.
     */
    private PrintCostUnitEnum _lengthUnit = PrintCostUnitEnum.PER_METRE;

    private double _grayScaleDiscount;
    private PrintCostModificationTypeEnum _grayScaleDiscountType;

    private double _duplexDiscount;
    private PrintCostModificationTypeEnum _duplexDiscountType;

    @Override
    public double calculateCost(PrintEvent printEvent, @Nullable ApplicationLogManager logger, @Nullable ConfigManager configManager) {

        // Length of the page in metres
        double pageLengthInMetres = printEvent.getPageLengthInMetres();

        // A zero or negative length means the event carried no usable size, so Letter length is
        // used and the job is still priced; a warning naming the document and server\printer is
        // logged only when a logger is supplied.
        if (pageLengthInMetres <= 0D) {
            pageLengthInMetres = PaperSizeEnum.LETTER.getPageLengthInMetres();
            if (logger != null) {
                logger.logWarn(getClass(), "LinearPrintCostModel.no-length",
                        new String[]{printEvent.getDocumentName(), printEvent.getServerName() + "\\" + printEvent.getPrinterName()});
            }
        }

        // The colour price is the base. For example, a 0.3 m page at 0.50 per metre costs 0.15 per
        // page, and the grayscale price is derived from that figure.
        double colorCostPerPage = pageLengthInMetres * getLengthCostPerMetre();
        double grayscaleCostPerPage = adjustPerPageCost(colorCostPerPage, getGrayScaleDiscountType(), getGrayScaleDiscount());
        // Both per-page prices and the event go to the inherited helper, which produces the job
        // cost from them and the duplex discount settings.
        return calculateCostWithDuplexDiscIfApplicable(colorCostPerPage, grayscaleCostPerPage, printEvent, getDuplexDiscountType(), getDuplexDiscount());
    }

    @Override
    public String getPageCostDisplay(Locale locale, CreditUtilities creditUtils) {
        final String msgKeyMetres = "cost-display-length-metres";
        final String msgKeyFoot = "cost-display-length-foot";

        // Returned empty only if the unit matches neither branch below.
        String msg = "";
        // Shows the cost as entered, in its configured unit, not the converted per-metre rate.
        String creditStr = creditUtils.formatCostSetting(getLengthCost(), locale);

        if (getLengthUnit().equals(PrintCostUnitEnum.PER_METRE)) {
            msg = Messages.getString(LinearPrintCostModel.class, locale, msgKeyMetres, new String[]{creditStr});
        } else if (getLengthUnit().equals(PrintCostUnitEnum.PER_FOOT)) {
            msg = Messages.getString(LinearPrintCostModel.class, locale, msgKeyFoot, new String[]{creditStr});
        }

        return msg;
    }

    @Override
    public void load(Printer printer) {
        Attributes<PrinterAttribute> attribs = printer.getAttributes();

        // default legnth unit is metres, but for US it's default is feet
        PrintCostUnitEnum defaultLengthUnit = PrintCostUnitEnum.PER_METRE;
        // Only the JVM default locale's country is checked, so a US-configured server defaults to
        // feet; this default applies only when no unit attribute has been saved.
        if (Locale.getDefault().getCountry().equals(Locale.US.getCountry())) {
            defaultLengthUnit = PrintCostUnitEnum.PER_FOOT;
        }

        // A missing cost attribute reads as 0.0, giving a zero per-metre rate.
        _lengthCost = attribs.getDouble(ATTR_LENGTH_COST_VALUE, 0.0);
        // NOTE: if no a unit yet set, default to the locale's default print cost unit specified by locale
        setLengthUnit(attribs.getEnum(ATTR_LENGTH_COST_UNIT, PrintCostUnitEnum.class, defaultLengthUnit));

        _grayScaleDiscount = attribs.getDouble(ATTR_GRAYSCALE_DISCOUNT_VALUE, 0.0);
        // Both discount types fall back to LESS_PER_PAGE through the inherited
        // getCostModificationType when their attribute is absent.
        _grayScaleDiscountType = getCostModificationType(attribs, ATTR_GRAYSCALE_DISCOUNT_TYPE, PrintCostModificationTypeEnum.LESS_PER_PAGE);

        _duplexDiscount = attribs.getDouble(ATTR_DUPLEX_DISCOUNT_VALUE, 0.0);
        _duplexDiscountType = getCostModificationType(attribs, ATTR_DUPLEX_DISCOUNT_TYPE, PrintCostModificationTypeEnum.LESS_PER_PAGE);
    }

    @Override
    public void save(Printer printer) {
        // Every save marks the printer as charged by length, in addition to writing all the
        // settings.
        printer.setChargeType(PrinterChargeTypeEnum.SIZE_LENGTH);
        Attributes attribs = printer.getAttributes();

        // The unconverted cost is stored with its unit, so load restores exactly what was entered.
        attribs.setDouble(ATTR_LENGTH_COST_VALUE, getLengthCost());
        attribs.setEnum(ATTR_LENGTH_COST_UNIT, getLengthUnit());

        attribs.setDouble(ATTR_GRAYSCALE_DISCOUNT_VALUE, getGrayScaleDiscount());
        attribs.setEnum(ATTR_GRAYSCALE_DISCOUNT_TYPE, getGrayScaleDiscountType());

        attribs.setDouble(ATTR_DUPLEX_DISCOUNT_VALUE, getDuplexDiscount());
        attribs.setEnum(ATTR_DUPLEX_DISCOUNT_TYPE, getDuplexDiscountType());
    }

    /**
     * Converts the stored price to a per-metre rate: 0.10 per foot becomes 0.10 × 3.2808399 ≈
     * 0.328 per metre, because a metre holds about 3.28 feet.
     */
    public double getLengthCostPerMetre() {
        if (PrintCostUnitEnum.PER_FOOT == getLengthUnit()) {
            // feet per metre
            return _lengthCost * 3.2808399;
        }

        return _lengthCost;
    }

    public double getLengthCost() {
        return _lengthCost;
    }

    public void setLengthCost(double lengthCost) {
        _lengthCost = lengthCost;
    }

    public PrintCostUnitEnum getLengthUnit() {
        return _lengthUnit;
    }

    /**
     * Normalises the input so the unit is never null.
     */
    public void setLengthUnit(PrintCostUnitEnum lengthUnit) {
        if (lengthUnit == PrintCostUnitEnum.PER_FOOT) {
            _lengthUnit = PrintCostUnitEnum.PER_FOOT;
        } else {
            _lengthUnit = PrintCostUnitEnum.PER_METRE;
        }
    }

    public double getGrayScaleDiscount() {
        return _grayScaleDiscount;
    }

    public void setGrayScaleDiscount(double grayScaleDiscount) {
        _grayScaleDiscount = grayScaleDiscount;
    }

    public PrintCostModificationTypeEnum getGrayScaleDiscountType() {
        return _grayScaleDiscountType;
    }

    public void setGrayScaleDiscountType(PrintCostModificationTypeEnum grayScaleDiscountType) {
        _grayScaleDiscountType = grayScaleDiscountType;
    }

    public double getDuplexDiscount() {
        return _duplexDiscount;
    }

    public void setDuplexDiscount(double duplexDiscount) {
        _duplexDiscount = duplexDiscount;
    }

    public PrintCostModificationTypeEnum getDuplexDiscountType() {
        return _duplexDiscountType;
    }

    public void setDuplexDiscountType(PrintCostModificationTypeEnum duplexDiscountType) {
        _duplexDiscountType = duplexDiscountType;
    }

}
