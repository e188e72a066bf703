/*
 * Serializable printer view that splits a printer display name into server and printer names, and
 * keeps the location plus a code taken from the printer's "alternate-id" attribute.
 */
package biz.brarorex.pcng.webservices.rest.model;

import biz.brarorex.pcng.domain.Printer;

import java.io.Serializable;
import java.util.Collection;
import java.util.stream.Collectors;

public class PrinterViewModel implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String _printerName;
  private final String _serverName;

  private final String _location;
  private final String _code;

  /**
   * A printer without an "alternate-id" attribute gets an empty code.
   */
  public PrinterViewModel(final Printer printer) {
    this(
        printer.getDisplayName(),
        printer.getLocation(),
        printer.getAttributes().getString("alternate-id").orElse(""));
  }

  public PrinterViewModel(final String printerDisplayName, final String location, final String code) {
    // The helper's result gives the server name at index 0 and the printer name at index 1.
    final String[] names = Printer.getServerAndPrinterNameFromDisplayName(printerDisplayName);
    this._serverName = names[0];
    this._printerName = names[1];
    this._location = location;
    this._code = code;
  }

  /**
   * Converts each printer through the single-printer constructor into a list that keeps the
   * stream's order.
   */
  public static Collection<PrinterViewModel> fromCollection(final Collection<Printer> printers) {
    return printers.stream().map(PrinterViewModel::new).collect(Collectors.toList());
  }

  public String getLocation() {
    return _location;
  }

  public String getCode() {
    return _code;
  }

  public String getPrinterName() {
    return _printerName;
  }

  public String getServerName() {
    return _serverName;
  }
}
