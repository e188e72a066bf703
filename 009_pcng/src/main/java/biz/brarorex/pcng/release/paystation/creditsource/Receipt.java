/*
 * Prints HTML acknowledgement receipts, error slips and a startup test page on a printer looked up
 * by name, using Java printing and a Swing JEditorPane. The receipt and error methods each set
 * paper size and margins, read a UTF-8 template file, replace %token% placeholders and send the
 * pane's printable to the printer. printAcknowledgement creates the receipt ID and stores it in
 * _receiptID, which populateReceipt and the log line in printError then read.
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
	protected static final Log logger = LogFactory.getLog(Receipt.class);

	private static MessageFormat head = new MessageFormat("");
	private static MessageFormat foot = new MessageFormat("");

	private String _printerName;
	private int _width;
	private int _height;
	private int _margin;
	private String _receiptTemplatePath;
	private String _errorTemplatePath;
	private String _payStationName;
	/**
	 * Stays null until printAcknowledgement first runs, and each later call replaces it.
	 */
	private String _receiptID;

	public Receipt(String printerName, String payStationName, int width, int height, int margin, String receiptTemplatePath, String errorTemplatePath) {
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
	 * Takes the first 13 characters of a random UUID (eight hex digits, a hyphen and four hex
	 * digits) and upper-cases them. Calling this does not change _receiptID.
	 */
	public String generateReceiptID() {
		return UUID.randomUUID().toString().substring(0, 13).toUpperCase();
	}

	public String getReceiptID() {
		return _receiptID;
	}

	/**
	 * Every occurrence of each token is replaced literally. String.replace throws
	 * NullPointerException on a null replacement, so userName, errorMessage, printer name and
	 * station name must be non-null. Only cardNo is turned into an empty string.
	 */
	private String populateError(String template, String userName, String cardNo, String errorMessage) {
	    if (cardNo == null) {
	        cardNo = "";
	    }

		return template.replace("%name%", userName)
				.replace("%date%", Formatter.formatStandardDateTime(new Date(), Locale.getDefault()))
				.replace("%message%", errorMessage)
				.replace("%printername%", _printerName)
				.replace("%pay-station-name%", _payStationName)
				.replace("%card-no%", cardNo);
	}

	/**
	 * Does the same substitution as populateError plus credit, balance and receipt ID, so
	 * _receiptID must already be set.
	 */
	private String populateReceipt(String template, String userName, String cardNo, String credit, String balance) {
        if (cardNo == null) {
            cardNo = "";
        }
	    return template.replace("%date%", Formatter.formatStandardDateTime(new Date(), Locale.getDefault()))
				.replace("%credit%", credit)
				.replace("%balance%", balance)
				.replace("%name%", userName)
				.replace("%printername%", _printerName)
				.replace("%pay-station-name%", _payStationName)
				.replace("%receipt-id%", _receiptID)
				.replace("%card-no%", cardNo);
	}

	/**
	 * Compares every service's printer name using exact, case-sensitive equals. The loop does not
	 * stop at a match, so the last matching service wins, and it returns null when none match.
	 */
	private PrintService getPrintServiceNamed(String printerName) {
		PrintServiceAttributeSet attributeSet = new HashPrintServiceAttributeSet();
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, attributeSet);
		PrintService printService = null;
		for (PrintService ps : printServices) {
			String pName = ps.getAttributes().get(PrinterName.class).toString();
			if (printerName.equals(pName)) {
				printService = ps;
			}
		}

		return printService;
	}

	/**
	 * A missing template throws RuntimeException before anything prints. Exceptions from reading
	 * or printing propagate to the caller.
	 */
	public void printError(String userName, String cardNo, String message) throws Exception {
		PrintService printService = getPrintServiceNamed(_printerName);
		PrinterJob pj = PrinterJob.getPrinterJob();
		PageFormat format = pj.defaultPage();
		Paper paper = format.getPaper();
		paper.setSize(_width, _height);
		// The arguments are x, y, width and height. With a width of 216 and a margin of 15, the
		// area starts at (15, 15) and is 186 wide.
		paper.setImageableArea(_margin, _margin, paper.getWidth() - 2 * _margin, paper.getHeight() - 2 * _margin);
		format.setPaper(paper);

        File sourceFile = new File(_errorTemplatePath);
        if (!sourceFile.exists()) {
            throw new RuntimeException("The template file: "+sourceFile.getAbsolutePath().toString()+" does not exist");
        }
        String content = Files.toString(sourceFile, Charsets.UTF_8);
        content = populateError(content, userName, cardNo, message);

    	JEditorPane text = new JEditorPane("text/html", content);
    	text.setText(content);
	    text.repaint();

		pj.setPrintable(text.getPrintable(head, foot), format);

		// A missing printer is only logged. The method then returns normally without printing.
		if (printService == null) {
			logger.error("Acknowledgement Printer Error: No printer named '" + _printerName);
		} else {
			pj.setPrintService(printService);
			logger.info("Acknowledgement printer: " + _printerName + " printed receipt ID: " + _receiptID);
			pj.print();
		}
	}

	/**
	 * Returns false only when no printer has this name. With doTestPrint false nothing is sent,
	 * and the lookup alone decides the result.
	 */
	public boolean performStartupCheck(boolean doTestPrint) throws Exception{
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
			paper.setImageableArea(_margin, _margin, paper.getWidth() - _margin, paper.getHeight() - _margin);
			format.setPaper(paper);

			JEditorPane text = new JEditorPane("text/html", "text");
			String content = new StringBuilder()
					.append("<b>Startup test</b>")
					.append("<br>Release station started at:")
					.append("<br>").append(Formatter.formatStandardDateTime(new Date(), Locale.getDefault())).append("<br>")
					.append("Station: ").append(_payStationName).append("<br>")
					.append(" acknowledgement printer<br>").append(_printerName).append("<br>")
					.append("OK")
					.toString();

			text.setText(content);
			text.repaint();

			pj.setPrintable(text.getPrintable(head, foot), format);
			pj.setPrintService(printService);
			pj.print();
		}

		return true;
	}

	/**
	 * The ID is generated before anything else because populateReceipt substitutes _receiptID. It
	 * therefore changes even when the template is missing or no printer matches.
	 */
	public void printAcknowledgement(String userName, String cardNumber, Double credit, Double balance) throws Exception {
		_receiptID = generateReceiptID();

		PrintService printService = getPrintServiceNamed(_printerName);
		PrinterJob pj = PrinterJob.getPrinterJob();
		PageFormat format = pj.defaultPage();
		Paper paper = format.getPaper();
		paper.setSize(_width, _height);
		paper.setImageableArea(_margin, _margin, paper.getWidth() - 2 * _margin, paper.getHeight() - 2 * _margin);
		format.setPaper(paper);

        File sourceFile = new File(_receiptTemplatePath);
        if (!sourceFile.exists()) {
            throw new RuntimeException("The template file: "+sourceFile.getAbsolutePath().toString()+" does not exist");
        }
        String content = Files.toString(sourceFile, Charsets.UTF_8);
        // Credit and balance are formatted as currency in the default locale before they are
        // substituted.
        content = populateReceipt(content, userName, cardNumber, Formatter.formatCurrency(credit, Locale.getDefault()), Formatter.formatCurrency(balance, Locale.getDefault()));

        // Sets an explicit HTMLEditorKit, unlike printError, which relies on the content type
        // given to the constructor.
        JEditorPane text = new JEditorPane("text/html", "");
        HTMLEditorKit htmlEditorKit = new HTMLEditorKit();
        text.setEditorKit(htmlEditorKit);
        text.setText(content);
	    text.repaint();

		pj.setPrintable(text.getPrintable(head, foot), format);

		// As in printError, a missing printer is only logged. The caller still sees a normal
		// return and can read the new ID through getReceiptID.
		if (printService == null) {
			logger.error("Acknowledgement Printer Error: No printer named '" + _printerName);
		} else {
			pj.setPrintService(printService);
			pj.print();
		}
	}

}
