package biz.brarorex.pcng.persistence.tools;

import java.util.List;

/**
 * Receives the contents of a database export file as {@link DBExportFileHandler} parses it: the
 * file header, then each table's columns and rows, then the end of the data.
 */
public interface DataSaver {

    void startData(DBExportFileHandler.ExportFileInfo info);

    void startTable(String tableName, boolean entireTable, List<DBExportFileHandler.ExportColumnDef> columns);

    void saveRow(int rowNo, List<String> values);

    void endTable(int totalRows);

    void endData();
}
