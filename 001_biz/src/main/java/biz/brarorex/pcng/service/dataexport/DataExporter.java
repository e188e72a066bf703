/*
 * Contract for exporting items of type T, giving each item's CSV column values and a fixed array
 * of DB field names.
 */
package biz.brarorex.pcng.service.dataexport;

import java.time.LocalDate;
import java.util.List;

import javax.annotation.Nonnull;

public interface DataExporter<T> {

    /**
     * The date parameter is marked non-null; the historical flag is handed to implementations as
     * given.
     */
    void export(List<T> items, List<DataExportConfig> dataConfigs, boolean historicalExport, @Nonnull LocalDate localDate);

    List<Object> getCSVColumns(final T t);

    String[] getDBFields();
}
