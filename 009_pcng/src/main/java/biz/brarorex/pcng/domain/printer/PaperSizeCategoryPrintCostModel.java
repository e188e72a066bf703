/*
 * Charges a print job by paper size category. It starts from a base cost per page, raises it with
 * a large or very large surplus when the page area reaches fixed thresholds, and then applies a
 * grayscale and a duplex discount. load reads the base cost from the printer's default cost and
 * everything else from cost.psc.* attributes. save writes them back and sets the charge type to
 * SIZE_CATEGORY. calculateCost applies at most one surplus, derives the grayscale cost from the
 * surcharged colour cost, and passes both to the inherited duplex calculation.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterChargeTypeEnum;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.util.Attributes;
import biz.brarorex.pcng.util.ObjectUtils;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PaperSizeCategoryPrintCostModel  extends PrintCostModel {

  /**
   * The logger only records which surplus calculateCost applied.
   */
  private static final Log logger = 
          LogFactory.getLog(PaperSizeCategoryPrintCostModel.class);  
  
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
   * The base cost is stored in the printer's default cost rather than in a cost.psc.* attribute.
   */
  private double _baseCost;

  private double _largeSurplus;
  private PrintCostModificationTypeEnum _largeSurplusType;
  
  private double _veryLargeSurplus;
  private PrintCostModificationTypeEnum _veryLargeSurplusType;
  
  private double _grayScaleDiscount;
  private PrintCostModificationTypeEnum _grayScaleDiscountType;

  private double _duplexDiscount;
  private PrintCostModificationTypeEnum _duplexDiscountType;
  
  @Override
  public void load(Printer printer) {
    _baseCost = printer.getDefaultCost();
    Attributes attribs = printer.getAttributes();

    _largeSurplus = attribs.getDouble(ATTR_LARGE_VALUE, 0.0d);
    // When a type attribute is missing, surpluses default to EXTRA_PER_PAGE and discounts to
    // LESS_PER_PAGE, each with a value of 0.0.
    _largeSurplusType = getCostModificationType(attribs, ATTR_LARGE_TYPE, PrintCostModificationTypeEnum.EXTRA_PER_PAGE);

    _veryLargeSurplus = attribs.getDouble(ATTR_VERY_LARGE_VALUE, 0.0d);
    _veryLargeSurplusType = getCostModificationType(attribs, ATTR_VERY_LARGE_TYPE, PrintCostModificationTypeEnum.EXTRA_PER_PAGE);

    _grayScaleDiscount = attribs.getDouble(ATTR_GRAY_SCALE_DISCOUNT_VALUE, 0.0d);
    _grayScaleDiscountType = getCostModificationType(attribs, ATTR_GRAY_SCALE_DISCOUNT_TYPE, PrintCostModificationTypeEnum.LESS_PER_PAGE);
    
    _duplexDiscount = attribs.getDouble(ATTR_DUPLEX_DISCOUNT_VALUE, 0.0d);
    _duplexDiscountType = getCostModificationType(attribs, ATTR_DUPLEX_DISCOUNT_TYPE, PrintCostModificationTypeEnum.LESS_PER_PAGE);
  }
  
  @Override
  public void save(Printer printer) {
    printer.setChargeType(PrinterChargeTypeEnum.SIZE_CATEGORY);
    // The base cost goes back into the printer's default cost, the same place load reads it from.
    printer.setDefaultCost(_baseCost);
    
    Attributes attribs = printer.getAttributes();
    
    attribs.setDouble(ATTR_LARGE_VALUE, _largeSurplus);
    attribs.setEnum(ATTR_LARGE_TYPE, _largeSurplusType);

    attribs.setDouble(ATTR_VERY_LARGE_VALUE, _veryLargeSurplus);
    attribs.setEnum(ATTR_VERY_LARGE_TYPE, _veryLargeSurplusType);

    attribs.setDouble(ATTR_GRAY_SCALE_DISCOUNT_VALUE, _grayScaleDiscount);
    attribs.setEnum(ATTR_GRAY_SCALE_DISCOUNT_TYPE, _grayScaleDiscountType);

    attribs.setDouble(ATTR_DUPLEX_DISCOUNT_VALUE, _duplexDiscount);
    attribs.setEnum(ATTR_DUPLEX_DISCOUNT_TYPE, _duplexDiscountType);
  }
  
  @Override
  public double calculateCost(PrintEvent printEvent, 
                              ApplicationLogManager applicationLogManager) {
    // minimum page areas, in square metres, of the size categories
    final double VERY_LARGE_AREA_M2 = 0.13;
    // For example, 0.1 m² is at least 0.077 but under 0.13, so only the large surplus applies,
    // while 0.05 m² pays the base cost alone.
    final double LARGE_AREA_M2 = 0.077;
    
    // A page with no area information (0 or less) falls below both thresholds and pays the base
    // cost, with no warning logged, unlike the area model.
    double colorCostPerPage = getBaseCost();
    
    double pageAreaM2 = printEvent.getPageAreaM2();   
    // Very large is tested first, so a page over both thresholds gets only the very large surplus
    // and never both. A page of exactly 0.13 m² counts as very large.
    if (pageAreaM2 >= VERY_LARGE_AREA_M2) {
      logger.debug("Applying very large size surplus");
      colorCostPerPage = adjustPerPageCost(colorCostPerPage, 
                                           getVeryLargeSurplusType(), 
                                           getVeryLargeSurplus());
      
      
    } else if (pageAreaM2 >= LARGE_AREA_M2){
        logger.debug("Applying large size surplus");
        colorCostPerPage = adjustPerPageCost(colorCostPerPage, 
                                             getLargeSurplusType(), 
                                             getLargeSurplus());
      
    }
    
    // Grayscale starts from the surcharged colour cost, so a large grayscale page gets both the
    // surplus and the discount.
    double grayscaleCostPerPage = adjustPerPageCost(colorCostPerPage,
                                           getGrayScaleDiscountType(),
                                           getGrayScaleDiscount());
    
    // The inherited method receives the event along with both per-page costs and decides from it
    // whether duplex applies.
    return calculateCostWithDuplexDiscIfApplicable(colorCostPerPage, 
                                                   grayscaleCostPerPage,
                                                   printEvent,
                                                   getDuplexDiscountType(),
                                                   getDuplexDiscount());
    
  }

  // =================== Getters and Setters ===================

  public double getBaseCost() {
    return _baseCost;
  }

  public void setBaseCost(double baseCost) {
    // This changes only the in-memory value; save must run before the printer's default cost
    // changes.
    this._baseCost = baseCost;
  }

  public double getVeryLargeSurplus() {
    return _veryLargeSurplus;
  }

  public void setVeryLargeSurplus(double veryLargeSurplus) {
    this._veryLargeSurplus = veryLargeSurplus;
  }

  public PrintCostModificationTypeEnum getVeryLargeSurplusType() {
    return _veryLargeSurplusType;
  }

  public void setVeryLargeSurplusType(
          PrintCostModificationTypeEnum veryLargeSurplusType) {
    this._veryLargeSurplusType = veryLargeSurplusType;
  }

  public double getGrayScaleDiscount() {
    return _grayScaleDiscount;
  }

  public void setGrayScaleDiscount(double grayScaleDiscount) {
    this._grayScaleDiscount = grayScaleDiscount;
  }

  public PrintCostModificationTypeEnum getGrayScaleDiscountType() {
    return _grayScaleDiscountType;
  }

  public void setGrayScaleDiscountType(
          PrintCostModificationTypeEnum grayScaleDiscountType) {
    this._grayScaleDiscountType = grayScaleDiscountType;
  }

  public double getLargeSurplus() {
    return _largeSurplus;
  }

  public void setLargeSurplus(double largeSurplus) {
    this._largeSurplus = largeSurplus;
  }

  public PrintCostModificationTypeEnum getLargeSurplusType() {
    return _largeSurplusType;
  }

  public void setLargeSurplusType(PrintCostModificationTypeEnum largeSurplusType) {
    this._largeSurplusType = largeSurplusType;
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
  
  @Override
  public String getPageCostDisplay(Locale locale, CreditUtilities creditUtils) {
    // Only the base cost is shown, without surpluses or discounts.
    return creditUtils.formatCostSetting(getBaseCost(), locale);
  }
  
  @Override
  public String toString() {
    // Every stored setting is listed, base cost first, followed by each value and its type.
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
  }

}
