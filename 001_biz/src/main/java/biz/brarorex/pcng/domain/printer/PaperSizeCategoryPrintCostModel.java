/*
 * Prices a print job from a flat per-page base cost that rises for large and very large pages and
 * falls with optional grayscale and duplex discounts. load takes the base cost from the printer's
 * default cost and the four modifiers from printer attributes under "cost.psc.". save writes both
 * back and sets the SIZE_CATEGORY charge type. calculateCost picks at most one size surcharge from
 * the event's page area and derives the grayscale price from the surcharged cost. It passes both
 * prices to the inherited duplex helper for the total.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.PrinterChargeTypeEnum;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.util.ObjectUtils;

import com.papercut.server.lang.service.ConfigManager;

import java.util.Locale;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaperSizeCategoryPrintCostModel extends PrintCostModel {
    
	/**
	 * Used only for debug messages that name which size surcharge was applied.
	 */
	private static final Logger logger = LoggerFactory.getLogger(PaperSizeCategoryPrintCostModel.class);

    /**
     * Prefix for every attribute key of this model; the base cost is the one setting not stored
     * under it.
     */
    private static final String ATTR_PREFIX = "cost.psc.";
    
    private static final String ATTR_LARGE_VALUE = ATTR_PREFIX + "large.value";
    private static final String ATTR_LARGE_TYPE = ATTR_PREFIX + "large.type";

	private static final String ATTR_VERY_LARGE_VALUE = ATTR_PREFIX + "verylarge.value";
	private static final String ATTR_VERY_LARGE_TYPE = ATTR_PREFIX + "verylarge.type";

	private static final String ATTR_GRAY_SCALE_DISCOUNT_VALUE = ATTR_PREFIX + "grayscale.value";
	private static final String ATTR_GRAY_SCALE_DISCOUNT_TYPE = ATTR_PREFIX + "grayscale.type";

	private static final String ATTR_DUPLEX_DISCOUNT_VALUE = ATTR_PREFIX + "duplex.value";
	private static final String ATTR_DUPLEX_DISCOUNT_TYPE = ATTR_PREFIX + "duplex.type";
    
	/**
	 * Per-page cost before any size surcharge or discount. It is kept in the printer's default
	 * cost rather than in an attribute.
	 */
	private double _baseCost;
	
	/**
	 * Surcharge for the large size band, combined with _largeSurplusType by adjustPerPageCost.
	 */
	private double _largeSurplus;
	private PrintCostModificationTypeEnum _largeSurplusType;

	/**
	 * For the biggest pages this surcharge applies instead of the large one, never on top of it.
	 */
	private double _veryLargeSurplus;
	private PrintCostModificationTypeEnum _veryLargeSurplusType;

	/**
	 * Applied in calculateCost to the cost after any size surcharge, not to the bare base cost.
	 */
	private double _grayScaleDiscount;
	private PrintCostModificationTypeEnum _grayScaleDiscountType;

	private double _duplexDiscount;
	private PrintCostModificationTypeEnum _duplexDiscountType;

	
	/*
	 * @see biz.brarorex.pcng.domain.printer.PrintCostModel#load(biz.brarorex.pcng.domain.Printer)
	 */
	@Override
	public void load(Printer printer) {
		
		// Base Print Cost Settings
		_baseCost = printer.getDefaultCost();

		Attributes<PrinterAttribute> attribs = printer.getAttributes();

		// Large Surplus
		_largeSurplus = attribs.getDouble(ATTR_LARGE_VALUE, 0.0);
		// Surcharge types default to EXTRA_PER_PAGE and discount types to LESS_PER_PAGE when no
		// type attribute is stored; missing amounts default to 0.0.
		_largeSurplusType = getCostModificationType(attribs, ATTR_LARGE_TYPE,
				PrintCostModificationTypeEnum.EXTRA_PER_PAGE);

		// Very Large Surplus
		_veryLargeSurplus = attribs.getDouble(ATTR_VERY_LARGE_VALUE, 0.0);
		_veryLargeSurplusType = getCostModificationType(attribs, ATTR_VERY_LARGE_TYPE,
				PrintCostModificationTypeEnum.EXTRA_PER_PAGE);

		// Grayscale
		_grayScaleDiscount = attribs.getDouble(ATTR_GRAY_SCALE_DISCOUNT_VALUE, 0.0);
		_grayScaleDiscountType = getCostModificationType(attribs, ATTR_GRAY_SCALE_DISCOUNT_TYPE,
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
	    // The charge type is written together with the default cost and the attributes, so the
	    // printer records that these settings belong to this model.
	    printer.setChargeType(PrinterChargeTypeEnum.SIZE_CATEGORY);
		
		// The base cost goes into the printer's default cost, the same field load reads it from.
		printer.setDefaultCost(_baseCost);
		
		Attributes<PrinterAttribute> attribs = printer.getAttributes();
		
		attribs.setDouble(ATTR_LARGE_VALUE, _largeSurplus);
		attribs.setEnum(ATTR_LARGE_TYPE, _largeSurplusType);

		attribs.setDouble(ATTR_VERY_LARGE_VALUE, _veryLargeSurplus);
		attribs.setEnum(ATTR_VERY_LARGE_TYPE, _veryLargeSurplusType);

		attribs.setDouble(ATTR_GRAY_SCALE_DISCOUNT_VALUE, _grayScaleDiscount);
		attribs.setEnum(ATTR_GRAY_SCALE_DISCOUNT_TYPE, _grayScaleDiscountType);

		attribs.setDouble(ATTR_DUPLEX_DISCOUNT_VALUE, _duplexDiscount);
		attribs.setEnum(ATTR_DUPLEX_DISCOUNT_TYPE, _duplexDiscountType);
	}

	/*
	 * @see biz.brarorex.pcng.domain.printer.PrintCostModel#calculateCost(biz.brarorex.pcng.domain.event.PrintEvent,
	 *      biz.brarorex.pcng.service.ApplicationLogManager, com.papercut.server.lang.service.ConfigManager)
	 */
	@Override
	public double calculateCost(PrintEvent printEvent, @Nullable ApplicationLogManager applicationLogManager,
			@Nullable ConfigManager configManager) {

		// Page area thresholds in m²
		final double VERY_LARGE = 0.13;
		// Size bands by area: 0.13 m² or more is very large and 0.077 m² or more is large. For
		// example, A4 (about 0.062 m²) gets no surcharge, A3 (about 0.125 m²) gets the large one
		// and A2 (about 0.25 m²) the very large one.
		final double LARGE = 0.077;
		
		// Apply Large Paper Modifier if required
		double baseCost = getBaseCost();

		// Unlike the area model, this model has no fallback for an unknown area: zero or negative
		// values fall below both thresholds and are charged the plain base cost.
		double pageAreaM2 = printEvent.getPageAreaM2();

		// The very large test must come first. If the order were reversed, every very large page
		// would also pass the large test and receive the smaller surcharge.
		if (pageAreaM2 >= VERY_LARGE) {
			logger.debug("Applying very large size surplus");
			// baseCost is replaced by the surcharged value, so the grayscale and duplex steps
			// below both start from the size-adjusted price.
			baseCost = adjustPerPageCost(baseCost, getVeryLargeSurplusType(), getVeryLargeSurplus());
			
		} else if (pageAreaM2 >= LARGE) {
			logger.debug("Applying large size surplus");
			baseCost = adjustPerPageCost(baseCost, getLargeSurplusType(), getLargeSurplus());
		}

		// Apply Gray Scale Discount (if printer defines one)
		final double grayscaleCostPerPage = adjustPerPageCost(baseCost, getGrayScaleDiscountType(), getGrayScaleDiscount());

		// Calculate the cost and take into account any duplex discount.
		return calculateCostWithDuplexDiscIfApplicable(baseCost, grayscaleCostPerPage, printEvent, getDuplexDiscountType(), getDuplexDiscount());
	}

	/**
	 * @return the baseCost
	 */
	public double getBaseCost() {
		return _baseCost;
	}


	/**
	 * @param baseCost
	 *            the baseCost to set
	 */
	public void setBaseCost(double baseCost) {
		// Changes made through these setters stay in memory until save copies them to the printer.
		_baseCost = baseCost;
	}

	/**
	 * @return the veryLargeSurplus
	 */
	public double getVeryLargeSurplus() {
		return _veryLargeSurplus;
	}

	/**
	 * @param veryLargeSurplus
	 *            the veryLargeSurplus to set
	 */
	public void setVeryLargeSurplus(double veryLargeSurplus) {
		_veryLargeSurplus = veryLargeSurplus;
	}

	/**
	 * @return the veryLargeSurplusType
	 */
	public PrintCostModificationTypeEnum getVeryLargeSurplusType() {
		return _veryLargeSurplusType;
	}

	/**
	 * @param veryLargeSurplusType
	 *            the veryLargeSurplusType to set
	 */
	public void setVeryLargeSurplusType(PrintCostModificationTypeEnum veryLargeSurplusType) {
		_veryLargeSurplusType = veryLargeSurplusType;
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
	 * @return the largeSurplus
	 */
	public double getLargeSurplus() {
		return _largeSurplus;
	}

	/**
	 * @param largeSurplus
	 *            the largeSurplus to set
	 */
	public void setLargeSurplus(double largeSurplus) {
		_largeSurplus = largeSurplus;
	}

	/**
	 * @return the largeSurplusType
	 */
	public PrintCostModificationTypeEnum getLargeSurplusType() {
		return _largeSurplusType;
	}

	/**
	 * @param largeSurplusType
	 *            the largeSurplusType to set
	 */
	public void setLargeSurplusType(PrintCostModificationTypeEnum largeSurplusType) {
		_largeSurplusType = largeSurplusType;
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

	/*
	 * @see biz.brarorex.pcng.domain.printer.PrintCostModel#getPageCostDisplay(java.util.Locale,
	 *      biz.brarorex.pcng.service.CreditUtilities)
	 */
	@Override
	public String getPageCostDisplay(Locale locale, CreditUtilities creditUtils) {
		// Shows only the base cost; size surcharges and discounts are not reflected in this text.
		return creditUtils.formatCostSetting(getBaseCost(), locale);
	}


	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// @formatter:off
		return ObjectUtils.createToStringBuilder(this)
		    .append("baseCost", getBaseCost())
        	.append("largeSurplus", getLargeSurplus())
        	.append("largeSurplusType", getLargeSurplusType())
        	.append("veryLargeSurplus", getVeryLargeSurplus())
        	.append("veryLargeSurplusType", getVeryLargeSurplusType())
        	.append("grayScaleDisc", getGrayScaleDiscount())
        	.append("grayScaleDiscType", getGrayScaleDiscountType())
        	.append("duplexDisc", getDuplexDiscount())
        	.append("duplexDiscType", getDuplexDiscountType())
        	.toString();
        // @formatter:on
	}
}
