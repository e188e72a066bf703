/*
 * Prints receipts, error slips and a startup test page on a named printer by rendering HTML
 * through a JEditorPane into a PrinterJob. Templates are read as UTF-8 from the configured paths
 * on every print, and their %placeholder% tokens are filled by plain string replacement. Each
 * print sizes the paper to the configured width and height and insets the imageable area by the
 * margin on all four sides. The only mutable state is the receipt ID: printAcknowledgement sets it
 * before filling its template, and printError only logs whatever value the last acknowledgement
 * left, which is null before the first one.
 */
package biz.brarorex.pcng.release.paystation.creditsource;

import biz.brarorex.pcng.util.Formatter;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.io.File;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;
import javax.swing.JEditorPane;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class Receipt {

	private final static Log logger = LogFactory.getLog(Receipt.class);

	/**
	 * Shared empty header and footer patterns handed to every JEditorPane printable.
	 */
	private static final MessageFormat head = new MessageFormat("");
	private static final MessageFormat foot = new MessageFormat("");

	private final String _printerName;
	private final int _width;
	private final int _height;
	private final int _margin;
	private final String _receiptTemplatePath;
	private final String _errorTemplatePath;
	private final String _payStationName;

	/**
	 * Null until the first printAcknowledgement; each later call replaces it.
	 */
	private String _receiptID;

	public Receipt(String printerName, String payStationName, int width, int height, int margin,
			String receiptTemplatePath, String errorTemplatePath) {

		_printerName = printerName;
		_width = width;
		_height = height;
		_margin = margin;
		_receiptTemplatePath = receiptTemplatePath;
		_errorTemplatePath = errorTemplatePath;
		_payStationName = payStationName;
		_receiptID = null;
	}

	/**
	 * Takes the first 13 characters of a random UUID, meaning 8 hex digits, the hyphen and 4 more,
	 * upper-cased. Nothing is stored here; only printAcknowledgement keeps the value.
	 */
	public String generateReceiptID() {
		return UUID.randomUUID().toString().substring(0, 13).toUpperCase();
	}

	public String getReceiptID() {
		return _receiptID;
	}

	/**
	 * A null card number or amount becomes an empty string so its placeholder prints blank;
	 * userName and errorMessage get no such substitution.
	 */
	private String populateError(String template, String userName, String cardNo, String errorMessage, String amount) {
		if (cardNo == null) {
			cardNo = "";
		}
		if (amount == null) {
			amount = "";
		}
		return template.replace("%name%", userName).replace("%date%", Formatter.formatStandardDateTime(new Date()))
				.replace("%message%", errorMessage).replace("%printername%", _printerName)
				.replace("%pay-station-name%", _payStationName).replace("%card-no%", cardNo).replace("%credit%", amount);
	}

	/**
	 * Expects amounts already formatted as strings. %receipt-id% takes the current _receiptID, so
	 * the caller must set it first.
	 */
	private String populateReceipt(String template, String userName, String cardNo, String creditExTax,
			String taxPercent, String taxAmount, String creditIncTax, String balance) {
		if (cardNo == null) {
			cardNo = "";
		}
		return template.replace("%date%", Formatter.formatStandardDateTime(new Date()))
				.replace("%credit-ex%", creditExTax).replace("%tax-percent%", taxPercent)
				.replace("%tax-amount%", taxAmount).replace("%credit%", creditIncTax).replace("%balance%", balance)
				.replace("%name%", userName).replace("%printername%", _printerName)
				.replace("%pay-station-name%", _payStationName).replace("%receipt-id%", _receiptID)
				.replace("%card-no%", cardNo);
	}

	/**
	 * Queries every installed print service and compares its PrinterName attribute with the exact,
	 * case-sensitive name. If several match, the last in lookup order wins, and null means none
	 * matched.
	 */
	private PrintService getPrintServiceNamed(String printerName) {
		PrintServiceAttributeSet attributeSet = new HashPrintServiceAttributeSet();
		PrintService printServices[] = PrintServiceLookup.lookupPrintServices(null, attributeSet);

		PrintService printService = null;
		for (PrintService ps : printServices) {
			String pName = ps.getAttributes().get(PrinterName.class).toString();
			if (printerName.equals(pName)) {
				printService = ps;
			}
		}
		return printService;
	}

	public void printError(String userName, String cardNo, String message, String amount) throws Exception {
		printError(getPrintContent(userName, cardNo, message, amount));
	}

	public void printError(String userName, String cardNo, String message) throws Exception {
		printError(getPrintContent(userName, cardNo, message, null));
	}

	/**
	 * When no printer matches, the job is still prepared but only an error is logged, and the
	 * method returns normally without an exception.
	 */
	private void printError(String content) throws Exception {
		PrintService printService = getPrintServiceNamed(_printerName);
		PrinterJob pj = PrinterJob.getPrinterJob();
		PageFormat format = pj.defaultPage();
		Paper paper = format.getPaper();
		paper.setSize(_width, _height);
		// Example: width 216, height 10000 and margin 15 give an imageable area starting at
		// (15,15) that is 186 by 9970, in the 1/72-inch units Paper uses.
		paper.setImageableArea(_margin, _margin, paper.getWidth() - 2 * _margin, paper.getHeight() - 2 * _margin);
		format.setPaper(paper);

		JEditorPane text = new JEditorPane("text/html", content);
		text.setText(content);
		text.repaint();

		pj.setPrintable(text.getPrintable(head, foot), format);

		if (printService == null) {
			logger.error("Acknowledgement Printer Error: No printer named '" + _printerName);
		} else {
			pj.setPrintService(printService);
			logger.info("Acknowledgement printer: " + _printerName + " printed receipt ID: " + _receiptID);
			pj.print();
		}

	}

	/**
	 * Throws RuntimeException when the error template file does not exist; read failures propagate
	 * from the Guava read.
	 */
	private String getPrintContent(String userName, String cardNo, String message, String amount) throws Exception {
		File sourceFile = new File(_errorTemplatePath);
		if (!sourceFile.exists()) {
			throw new RuntimeException("The template file: " + sourceFile.getAbsolutePath() + " does not exist");
		}
		String content = Files.asCharSource(sourceFile, Charsets.UTF_8).read();

		content = populateError(content, userName, cardNo, message, amount);

		return content;
	}

	/**
	 * Returns false only when no printer with the configured name exists. Otherwise it returns
	 * true, after printing a fixed HTML test page when doTestPrint is set; that page uses no
	 * template.
	 */
	public boolean performStartupCheck(boolean doTestPrint) throws Exception {
		PrintService printService = getPrintServiceNamed(_printerName);

		if (printService == null) {
			logger.error("Acknowledgement Printer Error: No printer named '" + _printerName);
			return false;
		}

		if (doTestPrint) {
			PrinterJob pj = PrinterJob.getPrinterJob();
			PageFormat format = pj.defaultPage();

			Paper paper = format.getPaper();
			paper.setSize(_width, _height);
			paper.setImageableArea(_margin, _margin, paper.getWidth() - 2 * _margin, paper.getHeight() - 2 * _margin);
			format.setPaper(paper);

			JEditorPane text = new JEditorPane("text/html", "text");
			String content = "<b>Startup test</b><br>" + "Release station started at:<br>"
					+ Formatter.formatStandardDateTime(new Date()) + "<br>" + "Station: " + _payStationName
					+ "<br> acknowledgement printer<br>" + _printerName + "<br>" + "OK";
			text.setText(content);
			text.repaint();

			pj.setPrintable(text.getPrintable(head, foot), format);
			pj.setPrintService(printService);

			pj.print();
		}
		return true;
	}

	public void printAcknowledgement(String userName, String cardNumber, Double credit, Double taxPercent,
			int taxPercentDigits, Double balance) throws Exception {
		// A fresh ID is generated on every call, even when no printer is found later, and it must
		// exist before populateReceipt runs.
		_receiptID = generateReceiptID();

		PrintService printService = getPrintServiceNamed(_printerName);
		PrinterJob pj = PrinterJob.getPrinterJob();
		PageFormat format = pj.defaultPage();

		Paper paper = format.getPaper();
		paper.setSize(_width, _height);
		paper.setImageableArea(_margin, _margin, paper.getWidth() - 2 * _margin, paper.getHeight() - 2 * _margin);
		format.setPaper(paper);

		// Credit is treated as tax-inclusive and taxPercent as a fraction. Example: credit 12.00
		// at 0.2 gives 12.00 / 1.2 = 10.00 excluding tax and 2.00 tax; at 0, the full credit
		// counts as ex-tax and the tax is 0.
		double taxAmount = 0d;
		Double creditExTax = credit;
		if (taxPercent != 0) {
			creditExTax = credit / (1 + taxPercent);
			taxAmount = credit - creditExTax;
		}

		File sourceFile = new File(_receiptTemplatePath);
		if (!sourceFile.exists()) {
			throw new RuntimeException("The template file: " + sourceFile.getAbsolutePath() + " does not exist");
		}
		String content = Files.asCharSource(sourceFile, Charsets.UTF_8).read();

		// All amounts are formatted with the JVM's default locale.
		content = populateReceipt(content, userName, cardNumber, Formatter.formatCurrency(creditExTax,
				Locale.getDefault()), Formatter.formatPercentage(taxPercent, taxPercentDigits, Locale.getDefault()),
				Formatter.formatCurrency(taxAmount, Locale.getDefault()), Formatter.formatCurrency(credit,
						Locale.getDefault()), Formatter.formatCurrency(balance, Locale.getDefault()));

		JEditorPane text = new JEditorPane("text/html", "");
		HTMLEditorKit htmlEditorKit = new HTMLEditorKit();
		text.setEditorKit(htmlEditorKit);

		text.setText(content);
		text.repaint();

		pj.setPrintable(text.getPrintable(head, foot), format);

		// As in printError, a missing printer is logged rather than thrown.
		if (printService == null) {
			logger.error("Acknowledgement Printer Error: No printer named '" + _printerName);
		} else {
			pj.setPrintService(printService);
			pj.print();
		}
	}
}
