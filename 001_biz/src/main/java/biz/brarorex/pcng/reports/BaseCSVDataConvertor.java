package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.PrinterManager;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * Template class to simplify creation of the converters
 * 
 */
public abstract class BaseCSVDataConvertor implements CSVDataConverter {
  
  /*
   * The method from the CSVDataConverter that we are extending. See the CSVDataConverter
   * for javadocs and details.
   */
  public abstract void convert(Object data, FieldWriter w, ReportHelper helper) throws IOException;
  
  /*
   * The method from the CSVDataConverter that we are extending. See the CSVDataConverter
   * for javadocs and details.
   */
  public abstract String[] getFieldNames();

  /**
   * Writes out the following user fields:
   * <ol>
   * <li>User Name</li>
   * <li>Full Name</li>
   * <li>Office</li>
   * <li>Department</li>
   * <li>Email</li>
   * <li>Primary Card Number (depending on <code>helper.isUserCardNumberVisible()</code>)</li>
   * </ol>
   * 
   * @param helper helper ultility object, used to determine formatting.
   * @param w CSVWriter object being written to
   * @param user biz.brarorex.pcng.domain.User
   * @throws IOException
   */
  public void writeCSVPrintLogUserFields(ReportHelper helper, FieldWriter w, User user) throws IOException {
    // Always writes exactly six columns. When card numbers are hidden, an empty field keeps the
    // column in place.
    w.write(user.getUserName());
    w.write(user.getFullName());
    w.write(user.getOffice());
    w.write(user.getDepartment());
    w.write(user.getEmail());
    w.write(helper.isUserCardNumberVisible() ? user.getCardNumber() : "");
  }

  /**
   * Writes out the following account fields:
   * <ol>
   * <li>Charged To Account Type</li>
   * <li>Shared Account Name</li>
   * <li>Shared Account PIN (visible depending on <code>helper.isPinVisible()</code>)</li>
   * <li>Parent Account Name</li>
   * <li>Parent Account PIN (visible depending on <code>helper.isPinVisible()</code>)</li>
   * <li>Sub Account Name</li>
   * <li>Sub Account PIN (visible depending on <code>helper.isPinVisible()</code>)</li>
   * </ol>
   * <p>
   * <strong>Note</strong>: Shared account fields are left blank if the associated account is a user account
   * 
   * @param helper helper ultility object, used to determine formatting.
   * @param w w CSVWriter object being written to
   * @param usageLog biz.brarorex.pcng.domain.PrinterUsageLog to retrieve values from
   * @throws IOException
   */
  public void writeCSVPrintLogAccountFields(ReportHelper helper, FieldWriter w, PrinterUsageLog usageLog) throws IOException {
    // The type column comes from the charged-to account, but the blank-or-fill decision below
    // tests the associated-with account.
    w.write(usageLog.getChargedToAccount().getAccountType().getName());

    // Both branches write six fields, so this method always emits seven columns and later columns
    // stay aligned.
    if (usageLog.getAssociatedWithAccount().getAccountType().isUserAccount()) {
      w.write("");
      w.write("");
      w.write("");
      w.write("");
      w.write("");
      w.write("");

    }
    else {

      Account ac = usageLog.getAssociatedWithAccount();
      w.write(ac.getDisplayName());
      // A hidden PIN is written as an empty field rather than omitted, which keeps the column
      // count fixed.
      w.write(helper.isPinVisible() ? ac.getFullPin() : "");
      w.write(ac.getParentName());
      w.write(helper.isPinVisible() ? ac.getParentPin() : "");
      w.write(ac.getSubName());
      w.write(helper.isPinVisible() ? ac.getSubPin() : "");
    }
  }

  /**
   * Writes out the following Printer custom fields:
   * <ol>
   * <li>Custom Field 1</li>
   * <li>Custom Field 2</li>
   * <li>Custom Field 3</li>
   * <li>Custom Field 4</li>
   * <li>Custom Field 5</li>
   * <li>Custom Field 6</li>
   * </ol>
   * <p>
   * <strong>Note</strong>: Custom fields 1 to 6 will only be written out if the custom printer field is named and enabled in the printer settings
   * <code>pm.isCustomPrinterFieldEnable()</code>
   * 
   * @param helper helper ultility object, used to determine formatting.
   * @param w CSVWriter object being written to
   * @param p biz.brarorex.pcng.domain.Printer - object containing printer related details
   * @param pm biz.brarorex.pcng.service.PrinterManager - object used for accessing custom field printer settings
   * @throws IOException
   */
  public void writeCSVPrinterAdhocFields(ReportHelper helper, FieldWriter w, Printer p, PrinterManager pm) throws IOException {
    // A custom field is written only when its name is non-blank and custom printer fields are
    // enabled overall. Otherwise an empty field is written, so there are always six columns.
    if (StringUtils.isNotBlank(pm.getCustomPrinterFieldName(1)) && pm.isCustomPrinterFieldEnable()) {
      w.write(p.getCustomField1());
    }
    else {
      w.write("");
    }
    if (StringUtils.isNotBlank(pm.getCustomPrinterFieldName(2)) && pm.isCustomPrinterFieldEnable()) {
      w.write(p.getCustomField2());
    }
    else {
      w.write("");
    }
    if (StringUtils.isNotBlank(pm.getCustomPrinterFieldName(3)) && pm.isCustomPrinterFieldEnable()) {
      w.write(p.getCustomField3());
    }
    else {
      w.write("");
    }
    if (StringUtils.isNotBlank(pm.getCustomPrinterFieldName(4)) && pm.isCustomPrinterFieldEnable()) {
      w.write(p.getCustomField4());
    }
    else {
      w.write("");
    }
    if (StringUtils.isNotBlank(pm.getCustomPrinterFieldName(5)) && pm.isCustomPrinterFieldEnable()) {
      w.write(p.getCustomField5());
    }
    else {
      w.write("");
    }
    if (StringUtils.isNotBlank(pm.getCustomPrinterFieldName(6)) && pm.isCustomPrinterFieldEnable()) {
      w.write(p.getCustomField6());
    }
    else {
      w.write("");
    }
  }

  /**
   * Writes out the following Printer fields:
   * <ol>
   * <li>Server</li>
   * <li>Printer (uses template printer name or queue name depending on <code>p.isTemplatePrinter()</code>)</li>
   * <li>Physical Printer Id</li>
   * <li>Printer Type</li>
   * <li>Serial Number</li>
   * </ol>
   * <p>
   * 
   * @param helper helper ultility object, used to determine formatting.
   * @param w CSVWriter object being written to
   * @param p biz.brarorex.pcng.domain.Printer - object containing printer related details
   * @throws IOException
   */
  public void writeCSVPrintLogPrinterFields(ReportHelper helper, FieldWriter w, Printer p) throws IOException {
    // Always five columns. Only the printer-name column varies, by template status.
    w.write(p.getServerName());

    if (p.isTemplatePrinter()) {
      // Template printers use the name localized to the report's locale, and other printers use
      // the queue name.
      w.write(p.getLocalizedDisplayName(helper.getLocale()));
    }
    else {
      w.write(p.getPrinterName());
    }
    w.write(p.getPhysicalPrinterId());
    w.write(p.getPrinterType());
    w.write(p.getSerialNumber());
  }

  /**
   * Writes out the following PrintJob fields:
   * <ol>
   * <li>Document Name</li>
   * <li>Job Type</li>
   * <li>Total Pages</li>
   * <li>Color Pages</li>
   * <li>Color Pages Estimated</li>
   * <li>Copies</li>
   * <li>Cost</li>
   * <li>Paper Size</li>
   * <li>Paper Width (mm)</li>
   * <li>Paper Height (mm)</li>
   * <li>Duplex</li>
   * <li>Grayscale</li>
   * <li>Invoiced</li>
   * <li>Client Machine</li>
   * <li>Document Size (KB)</li>
   * <li>Printer Language</li>
   * <li>Comments</li>
   * <li>Produced Paper</li>
   * <li>Cancelled</li>
   * <li>Refund Status</li>
   * <li>Usage Allowed</li>
   * <li>Denial Reason</li>
   * <li>Archived</li>
   * <li>Offline Usage</li>
   * </ol>
   * <p>
   * 
   * @param w CSVWriter object being written to
   * @param usageLog biz.brarorex.pcng.domain.PrinterUsageLog to retrieve values from
   * @throws IOException
   */
  public void writeCSVPrintLogAttributeFields(FieldWriter w, PrinterUsageLog usageLog) throws IOException {
    // Writes 24 columns in a fixed order that must match the field names the converter declares.
    w.write(usageLog.getDocumentName());
    w.write(usageLog.getJobType().getName());
    w.writeInteger(usageLog.getTotalPages());
    w.writeInteger(usageLog.getTotalColorPages());
    w.write(usageLog.isColorPagesEstimated());
    w.writeInteger(usageLog.getCopies());
    w.writeCost(usageLog.getUsageCost());
    w.write(usageLog.getPaperSize().getName());
    w.writeInteger(usageLog.getPaperWidthMM());
    w.writeInteger(usageLog.getPaperHeightMM());
    w.write(usageLog.isDuplex());
    w.write(usageLog.isGrayScale());
    w.write(usageLog.isInvoiced());
    w.write(usageLog.getClientMachine());
    w.writeInteger(usageLog.getDocumentSizeKB());
    w.write(usageLog.getPrinterLanguage());
    // The refund response reason is appended directly after the comment, with no separator.
    if (usageLog.getRefundRequest() != null){
      w.write(usageLog.getComment() + usageLog.getRefundRequest().getResponseReason());
    } else w.write(usageLog.getComment());

    w.write(usageLog.getProducedPaper());
    w.write(usageLog.isCancelled());
    w.write(usageLog.getRefundStatus().getCsvReportRefundStatusName());
    w.write(usageLog.isUsageAllowed());

    // An empty field is written when there is no denial reason, keeping the column count fixed.
    if (usageLog.getDeniedReason() != null) {
      w.write(usageLog.getDeniedReason().getName());
    }
    else {
      w.write("");
    }

    w.write(usageLog.getArchiveInfo().isArchived());
    w.write(usageLog.isOfflineUsage());
  }

  /**
   * Gets the number of gray scale pages in this print job. Null if calucualtion is unknown.
   * 
   * @param colorPages Number of color pages from biz.brarorex.pcng.domain.PrinterUsageLog.getTotalColorPages()
   * @param totalPages Number of total pages from biz.brarorex.pcng.domain.PrinterUsageLog.getTotalPages()
   * @return the number of gray scale pages, or null if either argument is null
   */
  public Number getGrayScalePagesForCSV(Number colorPages, Number totalPages) {
    // For example, 10 total pages and 3 colour pages give 7. The result is a Long, and null is
    // returned if either count is unknown.
    if (totalPages == null || colorPages == null) {
      return null;
    }
    else {
      return totalPages.longValue() - colorPages.longValue();
    }
  }

  /**
   * Gets the number of simplex pages in this print job. Null if calucualtion is unknown.
   * 
   * @param duplexPages Number of duplex pages
   * @param totalPages Number of total pages from biz.brarorex.pcng.domain.PrinterUsageLog.getTotalPages()
   * @return the number of simplex pages, or null if either argument is null
   */
  public Number getSimplexPagesForCSV(Number duplexPages, Number totalPages) {
    // For example, 10 total pages and 4 duplex pages give 6. The result is a Long, and null is
    // returned if either count is unknown.
    if (duplexPages == null || totalPages == null) {
      return null;
    }
    else {
      return totalPages.longValue() - duplexPages.longValue();
    }
  }

}
