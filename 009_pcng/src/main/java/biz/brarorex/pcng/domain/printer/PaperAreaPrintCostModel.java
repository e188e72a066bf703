/*
 * Charges a print job by paper area. It uses a cost per square metre or per square foot plus a
 * grayscale and a duplex discount, all kept as printer attributes under cost.area.*. load and save
 * move these between a Printer's attributes and the fields, and save also sets the printer's
 * charge type to AREA. calculateCost turns the event's page area into a colour cost per page,
 * derives the grayscale cost from it, and passes both to the inherited duplex calculation.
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

import java.util.Locale;

public class PaperAreaPrintCostModel extends PrintCostModel {

  private static final String ATTR_PREFIX = "cost.area.";
  
  private static final String ATTR_AREA_COST_VALUE = ATTR_PREFIX + "cost.value";
  private static final String ATTR_AREA_COST_UNIT = ATTR_PREFIX + "cost.unit";
  
  private static final String ATTR_GRAYSCALE_DISCOUNT_VALUE = ATTR_PREFIX + "grayscale.value";
  private static final String ATTR_GRAYSCALE_DISCOUNT_TYPE = ATTR_PREFIX + "grayscale.type";

  private static final String ATTR_DUPLEX_DISCOUNT_VALUE = ATTR_PREFIX + "duplex.value";
  private static final String ATTR_DUPLEX_DISCOUNT_TYPE = ATTR_PREFIX + "duplex.type";

  
  private double _areaCost;
  /**
   * Only PER_SQUARE_FOOT or PER_SQUARE_METRE is ever held here, because setAreaUnit maps every
   * other value to square metres.
   */
  private PrintCostUnitEnum _areaUnit = PrintCostUnitEnum.PER_SQUARE_METRE;
  
  private double _grayScaleDiscount;
  private PrintCostModificationTypeEnum _grayScaleDiscountType;
  
  private double _duplexDiscount;
  private PrintCostModificationTypeEnum _duplexDiscountType;
  
  @Override
  public void load(Printer printer) {
    Attributes attribs = printer.getAttributes();
    
    // When no unit is stored, a JVM whose default locale country is the US gets square feet and
    // any other gets square metres. A stored unit, when present, is used instead.
    PrintCostUnitEnum defaultAreaUnit = PrintCostUnitEnum.PER_SQUARE_METRE;
    if (Locale.getDefault().getCountry().equals(Locale.US.getCountry())) {
      defaultAreaUnit = PrintCostUnitEnum.PER_SQUARE_FOOT;
    }
    
    // A missing cost reads as 0.0, so every page costs nothing until a cost is saved.
    _areaCost = attribs.getDouble(ATTR_AREA_COST_VALUE, 0.0d);
    // make sure to use set method so that acceptable most values get set
    setAreaUnit((PrintCostUnitEnum) attribs.getEnum(ATTR_AREA_COST_UNIT, 
                             PrintCostUnitEnum.class, 
                             defaultAreaUnit));
    
    // Both discounts default to a value of 0.0 with the LESS_PER_PAGE type when their attributes
    // are missing.
    _grayScaleDiscount = attribs.getDouble(ATTR_GRAYSCALE_DISCOUNT_VALUE, 0.0d);
    _grayScaleDiscountType = getCostModificationType(attribs, ATTR_GRAYSCALE_DISCOUNT_TYPE, PrintCostModificationTypeEnum.LESS_PER_PAGE);

    _duplexDiscount = attribs.getDouble(ATTR_DUPLEX_DISCOUNT_VALUE, 0.0d);
    _duplexDiscountType = getCostModificationType(attribs, ATTR_DUPLEX_DISCOUNT_TYPE, PrintCostModificationTypeEnum.LESS_PER_PAGE);
  }
  
  @Override
  public void save(Printer printer) {
    // The charge type is set together with the attributes, so the printer records which model the
    // cost.area.* values belong to.
    printer.setChargeType(PrinterChargeTypeEnum.AREA);
    
    Attributes attribs = printer.getAttributes();
    attribs.setDouble(ATTR_AREA_COST_VALUE, getAreaCost());
    attribs.setEnum(ATTR_AREA_COST_UNIT, getAreaUnit());
    
    attribs.setDouble(ATTR_GRAYSCALE_DISCOUNT_VALUE, getGrayScaleDiscount());
    attribs.setEnum(ATTR_GRAYSCALE_DISCOUNT_TYPE, getGrayScaleDiscountType());
    
    attribs.setDouble(ATTR_DUPLEX_DISCOUNT_VALUE, getDuplexDiscount());
    attribs.setEnum(ATTR_DUPLEX_DISCOUNT_TYPE, getDuplexDiscountType());
  }
  
  
  @Override
  public double calculateCost(PrintEvent printEvent, 
                              ApplicationLogManager applicationLogManager) {
    double pageAreaM2 = printEvent.getPageAreaM2();
    
    // if there is no area informatin then default the page area 
    // to a letter size page
    if (pageAreaM2 <= 0.0d) {
      applicationLogManager.logWarn(getClass(), 
                                    "PaperAreaPrintCostModel.no-area", 
                                    printEvent.getDocumentName(), 
                                    printEvent.getServerName() + "\\" + printEvent.getPrinterName());
      
      // The letter-size fallback lives only in this local variable, and the event's own area is
      // left unchanged.
      pageAreaM2 = PaperSizeEnum.LETTER.getPageAreaM2();
    }
    
    // For example, 2.0 per square foot becomes about 21.53 per square metre, so a 0.06 m² page
    // costs about 1.29 in colour.
    double colorCostPerPage = pageAreaM2 * getAreaCostPerSquareMetre();
                
    // Grayscale is derived from the area-based colour cost, so the discount applies to the price
    // after the area conversion.
    double grayscaleCostPerPage = adjustPerPageCost(colorCostPerPage,
                                           getGrayScaleDiscountType(),
                                           getGrayScaleDiscount());
    
    // The inherited method receives the event along with both per-page costs and decides from it
    // whether the duplex discount applies.
    return calculateCostWithDuplexDiscIfApplicable(colorCostPerPage, 
                                                   grayscaleCostPerPage,
                                                   printEvent,
                                                   getDuplexDiscountType(),
                                                   getDuplexDiscount());
    
  }
  
  /**
   * Depending on the unit, the cost per page should be calculated
   * based on the meterage conversion accordingly.   
   */
  public double getAreaCostPerSquareMetre() {
    // One square metre is 10.7639104 square feet, so a per-foot price is multiplied by that
    // factor. A per-metre price passes through unchanged.
    if (PrintCostUnitEnum.PER_SQUARE_FOOT == getAreaUnit()) {
      return _areaCost * 10.76391040d;
    }
    
    // by default the unit is in square metres
    return _areaCost;
  }
    
  // =================== Getters and Setters ===================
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

  public double getAreaCost() {
    return _areaCost;
  }
  
  public void setAreaCost(double areaCost) {
    this._areaCost = areaCost;
  }

  public PrintCostUnitEnum getAreaUnit() {
    return _areaUnit;
  }

  public void setAreaUnit(PrintCostUnitEnum areaUnit) {
    // Any other value, null included, is stored as square metres, so getAreaUnit never returns
    // null.
    if (areaUnit == PrintCostUnitEnum.PER_SQUARE_FOOT) {
      _areaUnit = PrintCostUnitEnum.PER_SQUARE_FOOT;
    } else {
      _areaUnit = PrintCostUnitEnum.PER_SQUARE_METRE;
    }
  }

  @Override
  public String toString() {
    // The unit and cost are listed as stored, not converted to square metres.
    return ObjectUtils.createToStringBuilder(this)
               .append("areaCost", getAreaCost())
               .append("areaUnit", getAreaUnit())
               .append("grayScaleDisc", getGrayScaleDiscount())
               .append("grayScaleDiscType", getGrayScaleDiscountType())
               .append("duplexDisc", getDuplexDiscount())
               .append("duplexDiscType", getDuplexDiscountType())
               .toString();
  }

  @Override
  public String getPageCostDisplay(Locale locale, CreditUtilities creditUtils) {
    // These message keys select square-metre or square-foot wording, and the formatted cost fills
    // the first argument of each.
    String msgKeyM2 = "cost-display-area-m2";
    String msgKeyFoot = "cost-display-area-f2";
    String msg = "";
    
    // The display uses the raw stored cost in its own unit, not the per-square-metre figure used
    // for charging.
    String creditStr = creditUtils.formatCostSetting(getAreaCost(), locale);
    
    // setAreaUnit keeps only these two units, so one of the branches always sets msg.
    if (getAreaUnit().equals(PrintCostUnitEnum.PER_SQUARE_METRE)) {
      msg = Messages.getString(PaperAreaPrintCostModel.class, locale, msgKeyM2,
              new String[] { creditStr });
    } else if (getAreaUnit().equals(PrintCostUnitEnum.PER_SQUARE_FOOT)) {
      msg = Messages.getString(PaperAreaPrintCostModel.class, locale, msgKeyFoot,
              new String[] { creditStr });
    }

    
    return msg;
  }
  
}
