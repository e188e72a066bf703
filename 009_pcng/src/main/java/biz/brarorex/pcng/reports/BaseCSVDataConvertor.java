/*
 * Abstract base for converters that turn one report record into one CSV row. Subclasses implement
 * convert and getFieldNames, and call the shared helpers to write user, account, printer and
 * print-job column groups in a fixed order. Each helper writes a fixed number of fields on every
 * branch, so the row stays aligned with the header names. ReportHelper decides whether card
 * numbers and PINs are shown and supplies the locale for printer names.
 */
package biz.brarorex.pcng.reports;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.PrinterManager;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public abstract class BaseCSVDataConvertor implements CSVDataConverter {

  public abstract void convert(Object data, FieldWriter writer, ReportHelper reportHelper)
      throws IOException;
  
  public abstract String[] getFieldNames();

  public void writeCSVPrintLogUserFields(ReportHelper reportHelper, 
      FieldWriter writer, User u) throws IOException {
    writer.write(u.getUserName());
    writer.write(u.getFullName());
    writer.write(u.getOffice());
    writer.write(u.getDepartment());
    writer.write(u.getEmail());
    // A hidden card number is written as an empty field rather than left out, so this group is six
    // columns either way.
    writer.write(reportHelper.isUserCardNumberVisible() ?  u.getCardNumber() : "");
  }
  
  public void writeCSVPrintLogAccountFields(ReportHelper reportHelper, 
      FieldWriter writer, PrinterUsageLog usageLog) throws IOException {
    // The account type comes from the charged-to account, but the following columns come from the
    // associated account, which can be a different account.
    writer.write(usageLog.getChargedToAccount().getAccountType().getName());
    // User accounts have no name or PIN hierarchy here, so six blank fields take the place of the
    // six columns written in the else branch.
    if (usageLog.getAssociatedWithAccount().getAccountType().isUserAccount()) { 
      // user account so skip columns
      writer.write("");
      writer.write("");
      writer.write("");
      writer.write("");
      writer.write("");
      writer.write("");
    } else {
      Account a = usageLog.getAssociatedWithAccount();
      writer.write(a.getDisplayName());
      // Each PIN column is blanked when PINs are hidden but still written, which keeps the column
      // count fixed.
      writer.write(reportHelper.isPinVisible() ? a.getFullPin() : "");
      writer.write(a.getParentName());
      writer.write(reportHelper.isPinVisible() ? a.getParentPin() : "");
      writer.write(a.getSubName());
      writer.write(reportHelper.isPinVisible() ? a.getSubPin() : "");      
    }    
  }
  
  public void writeCSVPrinterAdhocFields(ReportHelper reportHelper, 
      FieldWriter writer, Printer printer, PrinterManager printerManager) throws IOException {
    // Each of the six custom printer fields is written only when its configured name is non-blank
    // and custom fields are enabled; otherwise the column is empty. For example, if field name 3
    // is blank, the third column is "" even when the printer has a value for it.
    if (StringUtils.isNotBlank(printerManager.getCustomPrinterFieldName(1)) && printerManager.isCustomPrinterFieldEnable()) {
      final String value = printer.getCustomField1();
      writer.write(value);
    } else {
      writer.write("");
    }  
    if (StringUtils.isNotBlank(printerManager.getCustomPrinterFieldName(2)) && printerManager.isCustomPrinterFieldEnable()) {
      final String value = printer.getCustomField2();
      writer.write(value);
    } else {
      writer.write("");
    } 
    if (StringUtils.isNotBlank(printerManager.getCustomPrinterFieldName(3)) && printerManager.isCustomPrinterFieldEnable()) {
      final String value = printer.getCustomField3();
      writer.write(value);
    } else {
      writer.write("");
    } 
    if (StringUtils.isNotBlank(printerManager.getCustomPrinterFieldName(4)) && printerManager.isCustomPrinterFieldEnable()) {
      final String value = printer.getCustomField4();
      writer.write(value);
    } else {
      writer.write("");
    } 
    if (StringUtils.isNotBlank(printerManager.getCustomPrinterFieldName(5)) && printerManager.isCustomPrinterFieldEnable()) {
      final String value = printer.getCustomField5();
      writer.write(value);
    } else {
      writer.write("");
    } 
    if (StringUtils.isNotBlank(printerManager.getCustomPrinterFieldName(6)) && printerManager.isCustomPrinterFieldEnable()) {
      final String value = printer.getCustomField6();
      writer.write(value);
    } else {
      writer.write("");
    } 
  }
  
  public void writeCSVPrintLogPrinterFields(ReportHelper reportHelper, 
      FieldWriter writer, Printer printer) throws IOException {
    writer.write(printer.getServerName());
    // Template printers take a name resolved for the report helper's locale; other printers write
    // their raw printer name.
    if (printer.isTemplatePrinter()) {
      writer.write(printer.getDisplayableName(reportHelper.getLocale()));
    } else {
      writer.write(printer.getPrinterName());
    }
    writer.write(printer.getPhysicalPrinterId());
    writer.write(printer.getPrinterType());
    writer.write(printer.getSerialNumber());
  }
  
  public void writeCSVPrintLogAttributeFields(FieldWriter writer, PrinterUsageLog usageLog) 
      throws IOException {
    writer.write(usageLog.getDocumentName());
    writer.write(usageLog.getJobType().getName());
    writer.writeInteger(usageLog.getTotalPages());
    writer.writeInteger(usageLog.getTotalColorPages());
    writer.write(usageLog.isColorPagesEstimated());
    writer.writeInteger(usageLog.getCopies());
    writer.writeCost(usageLog.getUsageCost());
    writer.write(usageLog.getPaperSize().getName());
    writer.writeInteger(usageLog.getPaperWidthMM());
    writer.writeInteger(usageLog.getPaperHeightMM());
    writer.write(usageLog.isDuplex());
    writer.write(usageLog.isGrayScale());
    writer.write(usageLog.isInvoiced());
    writer.write(usageLog.getClientMachine());
    writer.writeInteger(usageLog.getDocumentSizeKB());
    writer.write(usageLog.getPrinterLanguage());
    // When a refund request exists, its response reason is appended straight after the comment
    // with no separator.
    if (usageLog.getRefundRequest() != null) {
      writer.write(usageLog.getComment()+usageLog.getRefundRequest().getResponseReason());
    } else {
      writer.write(usageLog.getComment());
    }
    writer.write(usageLog.getProducedPaper());
    writer.write(usageLog.isCancelled());
    writer.write(usageLog.getRefundStatus().getCsvReportRefundStatusName());
    writer.write(usageLog.isUsageAllowed());
    // With no denied reason the column is written empty, keeping later columns in place.
    if (usageLog.getDeniedReason() != null) {
      writer.write(usageLog.getDeniedReason().getName());
    } else {
      writer.write("");
    }
    writer.write(usageLog.getArchiveInfo().isArchived());    
  }
  
  /**
   * Gray-scale pages are derived as total minus color, for example 10 total and 3 color gives 7.
   * Null is returned if either input is null.
   */
  public Integer getGrayScalePagesForCSV(Integer colorPages, Integer totalPages) {
    if (totalPages != null && colorPages != null) {
      return totalPages-colorPages;
    }
    
    return null;
  }
}
