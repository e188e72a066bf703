package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.Attributes;
import biz.brarorex.pcng.domain.JobCostModel;
import biz.brarorex.pcng.domain.PrinterAttribute;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.CreditUtilities;

import java.util.Locale;

/**
 * Base class for the various different cost models for calculating charges for printing a job.
 */
public abstract class PrintCostModel extends JobCostModel
{

  /**
   * Adjust cost for a per-page basis according to the specified modifier.
   * @param qty     the base per-page price
   * @param costModificationType the modifier to apply
   * @param costModificationValue  the amount of the modifier (amount to add, or subtract, or a % of the base value)
   * @return the adjusted per-page amount to charge
   */
  protected double adjustPerPageCost(final double qty,
                                   final PrintCostModificationTypeEnum costModificationType,
                                   final double costModificationValue)
  {
    // A null or unrecognised modification type returns qty unchanged.
    double adjustedCost = qty;
    if (costModificationType == PrintCostModificationTypeEnum.EXTRA_PER_PAGE)
    {
      adjustedCost = qty + costModificationValue;      
    }
    else if (costModificationType == PrintCostModificationTypeEnum.PERCENT_EXTRA)
    {
      // Example: qty 0.10 with 20 gives 0.12; PERCENT_LESS with 20 gives 0.08. No lower bound is
      // applied, so a LESS_PER_PAGE amount above qty yields a negative rate.
      adjustedCost = qty + qty * (costModificationValue/100);
    }
    else if (costModificationType == PrintCostModificationTypeEnum.LESS_PER_PAGE)
    {
      adjustedCost = qty - costModificationValue;
    }
    else if (costModificationType == PrintCostModificationTypeEnum.PERCENT_LESS)
    {
      adjustedCost = qty - qty * (costModificationValue/100);
    }
    
    return adjustedCost;
  } 
  
  /**
   * Calculate cost for a print event,
   * Use color/grayscale page costs depending on whether pages are colour/grayscale based on the event data.
   * Use a discounted cost per page if duplex, if costModificationType and costModificationValue are specified.
   * @param colorPageCost      the base color cost per page
   * @param grayscalePageCost  the base grayscale cost per page
   * @param printEvent         the print event to charge for
   * @param duplexDiscountType the modifier to apply for duplex
   * @param duplexDiscount     the amount of the modifier (amount to add, or subtract, or a % of the base value)
   * @return the total charge
   */
  protected double calculateCostWithDuplexDiscIfApplicable(final double colorPageCost,
                                                           final double grayscalePageCost,
                                                           final PrintEvent printEvent,
                                                           final PrintCostModificationTypeEnum duplexDiscountType,
                                                           final double duplexDiscount)
  {
    final int colorPages = printEvent.getTotalColorPages();
    final int grayscalePages = printEvent.getTotalPages() - colorPages;

    double jobCost;
    // The duplex adjustment applies only to duplex jobs with a non-zero amount and a non-null
    // type; otherwise every page uses the base rates.
    if (printEvent.isDuplex() && (duplexDiscount != 0) && duplexDiscountType != null)
    {
      // Adjust base rates for duplex
      final double duplexColorPageCost = adjustPerPageCost(colorPageCost,
                                                           duplexDiscountType,
                                                           duplexDiscount);
      final double duplexGrayscalePageCost = adjustPerPageCost(grayscalePageCost,
                                                               duplexDiscountType,
                                                               duplexDiscount);

      // Recalculate cost for duplex
      final int pagesPerCopy = printEvent.getPagesPerCopy();
      // With an even page count every side is duplex, so the whole-job totals are used.
      if (pagesPerCopy % 2 == 0)
      {
        // Even number of pages - no special adjustment needed
        jobCost = duplexColorPageCost * colorPages + duplexGrayscalePageCost * grayscalePages;
      }
      else
      {
        // Adjust for odd number of pages, last page will be simplex

        // Odd number of pages per copy - only the last page of each copy is single-page-duplex
        // for this adjustment- simply move the last page to the simplex rate, and multiply by copies
        final int colorPagesPerCopy = printEvent.getColorPagesPerCopy();
        final int grayscalePagesPerCopy = pagesPerCopy - colorPagesPerCopy;

        // The last page counts as color only if all pages are color; otherwise it is taken as grayscale
        boolean lastPageIsColor = colorPagesPerCopy > 0 &&  grayscalePagesPerCopy == 0;

        double costOfSingleCopy;
        if (lastPageIsColor)
        {
          // Last page is color - charged at the simplex color rate
          costOfSingleCopy = duplexGrayscalePageCost * grayscalePagesPerCopy
                           + duplexColorPageCost * (colorPagesPerCopy - 1)
                           + colorPageCost * 1;
        }
        else
        {
          // Last page is grayscale - charged at the simplex grayscale rate
          costOfSingleCopy = duplexColorPageCost * colorPagesPerCopy
                           + duplexGrayscalePageCost * (grayscalePagesPerCopy - 1)
                           + grayscalePageCost * 1;
        }
        jobCost = costOfSingleCopy * printEvent.getCopies();
      }
    }
    else
    {
      jobCost = colorPageCost * colorPages + grayscalePageCost * grayscalePages;
    }

    return jobCost;
  }

  /**
   * Obtain a short single-line presentation of this model's main page cost, for use in a list view of cost models.
   *
   * @param locale       the locale to format for
   * @param creditUtils  the credit utilities available in the current context.
   * @return display-ready content
   */
  public abstract String getPageCostDisplay(final Locale locale, final CreditUtilities creditUtils);

  protected PrintCostModificationTypeEnum getCostModificationType(final Attributes<PrinterAttribute> printerAttributes,
                                                                  final String key,
                                                                  final PrintCostModificationTypeEnum defaultValue)
  {
    // Returns defaultValue when the key is absent.
    return printerAttributes.getEnum(key, PrintCostModificationTypeEnum.class, defaultValue);
  }

}
