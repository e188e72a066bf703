/*
 * Static helpers for external devices: checking card PINs, turning exceptions into readable
 * messages, pricing copy jobs and naming copy, fax and scan jobs. Pricing turns each copy detail
 * into a one-copy PrintEvent and asks the printer's cost model for its cost. Negative results
 * become zero before totals are summed or per-page costs are derived.
 */
package biz.brarorex.pcng.ext.device;

import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI.CopyDetails;
import biz.brarorex.pcng.service.ApplicationLogManager;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExtDeviceUtils {

    private static final Log logger = LogFactory.getLog(ExtDeviceUtils.class);
    
    /**
     * Length is checked before content, so "12a" gives TOO_SHORT and "12a4" gives DIGITS_ONLY.
     * Only ASCII 0 to 9 count as digits, and a null PIN throws NullPointerException.
     */
    public static CardPinValidity checkPinValidity(String cardPin) {
        if (cardPin.length() < 4 ) {
            return CardPinValidity.TOO_SHORT;
        }

        for (int i=0 ; i < cardPin.length() ; i++) {
            char ch = cardPin.charAt(i);
            if (ch < '0' || ch > '9') {
                return CardPinValidity.DIGITS_ONLY;
            }
        }
        
        return CardPinValidity.VALID;
    }
    
    /**
     * Returns "" for null. A ConnectException message already starting with "connection error: "
     * in any case is kept, so the prefix is never doubled. Only the last branch can reach the
     * fallback, because the two prefixed messages are never blank. For example, a
     * NullPointerException with no message gives "Error occurred of type: NullPointerException. No
     * further information."
     */
    public static String getErrorDescription( Throwable error ) {
        
        if( error == null ) {
            return "";
        }
        String msg;
        if( error instanceof ConnectException ) {
            String exMsg = StringUtils.trimToEmpty( error.getMessage() );
            if( exMsg.toLowerCase().startsWith("connection error: ") ) {
                msg = error.getMessage(); 
            } else {
                msg = "Connection error: " + exMsg; 
            }
        } else if( error instanceof UnknownHostException ) {
            msg = "Unknown host: " + StringUtils.trimToEmpty( error.getMessage() ); 
        } else {
            msg = error.getMessage();
        }
        if( StringUtils.isBlank( msg ) ) {
            msg = "Error occurred of type: " + ClassUtils.getShortClassName( error.getClass() ) + ". No further information.";
        }
        return msg;
    }
    
    /**
     * A null or empty list costs 0.0; otherwise the result is the sum of each detail's cost, each
     * already clamped at zero.
     */
    public static double calculateCopyJobCost(Printer printer, List<CopyDetails> details, ApplicationLogManager appLogMgr) {
        if (details == null || details.size() == 0) {
            return 0.0d;
        }
        
        double totalCost = 0.0d;
        for (CopyDetails detail : details) {
            double cost = calculateCopyDetailsCost(printer, detail, appLogMgr);
            totalCost+= cost;
        }
        
        return totalCost;
    }

    /**
     * Paper size is normalized right after it is set, before pages are filled in. Every page
     * counts as colour unless the detail is grayscale, and colour counts are marked exact rather
     * than estimated.
     */
    private static double calculateCopyDetailsCost(Printer printer, CopyDetails detail, ApplicationLogManager appLogMgr) {
        PrintEvent event = new PrintEvent();
        event.setCopies(1);
        event.setPaperSizeName(detail.getPaperSize());
        event.normalizePaperSizeInformation();

        event.setTotalPages(detail.getPages());
        event.setTotalColorPages(detail.isGrayScale() ? 0 : detail.getPages());
        event.setColorPagesEstimated(false);
        event.setDuplex(detail.isDuplex());
        
        double cost = printer.getCostModel().calculateCost(event, appLogMgr);
        if (logger.isDebugEnabled()) {
            logger.debug("Copy cost: " + cost + " Details: " + detail);
        }
        // A negative cost from the cost model is logged and replaced with 0.0, so a copy is never
        // credited.
        if( cost < 0.0d ) {
            logger.warn("Copy costs calculated as negative: " + cost + " for device: " + printer.getDisplayName() + " Copy: " + detail + " Setting cost to 0.0"); 
            cost = 0.0d; // do not charge a negative cost for copy
        }
        return cost;
    }
    
    /**
     * A duplex page is priced as a two-page duplex copy and then halved. For example, if the model
     * charges 0.30 for that copy, the result is 0.15. A null paperSize throws
     * NullPointerException.
     */
    public static double calculateSinglePageCost(Printer printer, PaperSizeEnum paperSize, boolean grayScale, boolean duplex, ApplicationLogManager appLogMgr) {
        
        final int pages;
        if (duplex) {
            // treat as a copy of 2 pages in duplex mode, so duplex pricing applies
            pages = 2;
        } else {
            pages = 1;
        }
        CopyDetails d = new CopyDetails(paperSize.getName(), grayScale, duplex, pages);
        double cost = calculateCopyDetailsCost(printer, d, appLogMgr);
        
        // cost is based on multiple pages in duplex mode, we adjust back down for number of pages represented 
        cost = cost / pages;
        
        return cost;
    }
    
    public static String getCopyDocumentName() {
        return "[copying]";
    }
    
    /**
     * A blank number or one already equal to "[fax]" gives just "[fax]", which avoids "[fax] -
     * [fax]". For example, "1234" gives "[fax] - 1234".
     */
    public static String getFaxDocumentName(String faxNumber) {

        final String FAX = "[fax]";
        
        if (StringUtils.isBlank(faxNumber) || FAX.equals(faxNumber)) {
            return FAX; 
        }
        
        return FAX + " - " + faxNumber;
    }
    
    /**
     * Follows the same rule as getFaxDocumentName, so a blank destination or "[scanning]" itself
     * gives plain "[scanning]".
     */
    public static String getScanDocumentName(String destination) {
        
        final String SCAN = "[scanning]";
        
        if (StringUtils.isBlank(destination) || SCAN.equals(destination)) {
            return SCAN;
        }
        
        return SCAN + " - " + destination;
    }
    
    /**
     * Private so the class is used only through its static methods.
     */
    private ExtDeviceUtils() { }
}
