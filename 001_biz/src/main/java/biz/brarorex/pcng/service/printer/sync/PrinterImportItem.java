/*
 * Lombok data holder for one printer to import. The no-argument constructor sets the server and
 * printer names to empty strings and the four nullable fields to null.
 */
package biz.brarorex.pcng.service.printer.sync;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PrinterImportItem {
    private String serverName;
    private String printerName;
    @Nullable private String printUrl;
    @Nullable private String location;
    @Nullable private String alternateId;
    @Nullable private String notes;

    public PrinterImportItem() {
        this("", "", null, null, null, null);
    }
}
