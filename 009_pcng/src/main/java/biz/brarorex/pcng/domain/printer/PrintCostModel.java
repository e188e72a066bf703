package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.JobCostModel;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.CreditUtilities;
import biz.brarorex.pcng.util.Attributes;

import java.util.Locale;

/**
 * Base for print tariffs. It holds the shared rules for cost adjustment and the odd-page duplex
 * rule.
 */
public abstract class PrintCostModel extends JobCostModel
{
    /**
     * Returns the adjusted per-page cost, subject to the optional cost modification/discount type.
     * 
     * @param currentCost current per-page rate
     * @param type adjustment type, can be <code>null</code>, which results in the cost not being adjusted
     * @param value value to apply in modifying cost
     * @return the adjusted per-page cost
     */
    protected double adjustPerPageCost(double currentCost, PrintCostModificationTypeEnum type, double value)
    {
        // A null or unmatched type returns the cost unchanged. There is no clamping, so
        // LESS_PER_PAGE or PERCENT_LESS can go negative.
        double adjustedCost = currentCost;
        
        if (type == PrintCostModificationTypeEnum.EXTRA_PER_PAGE) {
            adjustedCost = currentCost + value;
        } else if (type == PrintCostModificationTypeEnum.PERCENT_EXTRA) {
            // The value is in percent, e.g. 0.10 with 25 gives 0.125.
            adjustedCost = currentCost + (currentCost * (value / 100d));
        } else if (type == PrintCostModificationTypeEnum.LESS_PER_PAGE) {
            adjustedCost = currentCost - value;
        } else if (type == PrintCostModificationTypeEnum.PERCENT_LESS) {
            adjustedCost = currentCost - (currentCost * (value / 100d));
        } 

        return adjustedCost;
    }
    
    protected double calculateCostWithDuplexDiscIfApplicable(
            // supply the normal rates
            double colorPageCost, double grayscalePageCost,
            // and the totals as per normal
            PrintEvent printEvent,
            // and the discount to apply if duplex
            PrintCostModificationTypeEnum duplexDiscountType,
            double duplexDiscount)
    {
        double jobCost;
        
        final int colorPages = printEvent.getTotalColorPages();
        final int grayscalePages = printEvent.getTotalPages() - colorPages;
        // A zero discount or a null type means plain rates even for duplex jobs.
        if (printEvent.isDuplex() && duplexDiscount != 0 && duplexDiscountType != null) {
            double duplexColorPageCost = adjustPerPageCost(colorPageCost, duplexDiscountType, duplexDiscount);
            double duplexGrayscalePageCost = adjustPerPageCost(grayscalePageCost, duplexDiscountType, duplexDiscount);

            int pagesPerCopy = printEvent.getPagesPerCopy(); // odd or even
            // With an even page count, every page gets the adjusted rate.
            if (pagesPerCopy % 2 == 0) {
                jobCost = duplexColorPageCost * colorPages + duplexGrayscalePageCost * grayscalePages;
            } else {
                /* 
                 * Odd-sided job, calculate for the last page as a simplex page, and remaining pages as duplex
                 * So even if all pages are color, one page will NOT get the duplex discount
                 * i.e. the last page with its blank back is charged at the full rate.
                 */ 
                int colorPagesPerCopy = printEvent.getColorPagesPerCopy();
                // Worked example: 3 pages, all colour, gives a per-copy cost of duplexColor*2 +
                // colour*1.
                int grayscalePagesPerCopy = pagesPerCopy - colorPagesPerCopy;
                boolean lastPageIsColor = (colorPagesPerCopy > 0 && grayscalePagesPerCopy == 0);
                final double costOfSingleCopy;
                if (lastPageIsColor) {
                    // full rate for the color page at the end!
                    costOfSingleCopy = duplexGrayscalePageCost * grayscalePagesPerCopy + duplexColorPageCost * (colorPagesPerCopy - 1) + colorPageCost * 1;
                } else {
                    // full rate for the grayscale page at the end!
                    costOfSingleCopy = duplexColorPageCost * colorPagesPerCopy + duplexGrayscalePageCost * (grayscalePagesPerCopy - 1) + grayscalePageCost * 1; 
                }

                // Per-copy cost times copies, not the job totals.
                jobCost = costOfSingleCopy * printEvent.getCopies();
            }
        } else {
            jobCost = colorPageCost * colorPages + grayscalePageCost * grayscalePages;
        }
        return jobCost;
    }

    public abstract String getPageCostDisplay(Locale locale, CreditUtilities creditUtils);
    
    protected PrintCostModificationTypeEnum getCostModificationType(Attributes printerAttribs, String attribName, PrintCostModificationTypeEnum defaultType) 
    {
        // The default type is used when the attribute gives no value.
        return printerAttribs.getEnum(attribName, PrintCostModificationTypeEnum.class, defaultType);
    }
}
