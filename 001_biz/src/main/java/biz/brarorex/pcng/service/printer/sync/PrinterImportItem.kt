package biz.brarorex.pcng.service.printer.sync

/**
 * Represents a single printer item to import.
 */
data class PrinterImportItem(
    var serverName: String,
    var printerName: String,
    var printUrl: String? = null,
    var location: String? = null,
    var alternateId: String? = null,
    var notes: String? = null
) {
    /**
     * Empty server and printer names; every optional field stays null.
     */
    constructor() : this("", "")
}
