/*
 * Describes a table-style option: its field, its display column, and its rows and default row
 * looked up by a table option group string.
 */
package biz.brarorex.pcng.service.scan;

import com.papercut.server.lang.scan.template.TableOptionField;
import com.papercut.server.lang.scan.template.TableOptionRow;

import java.util.List;

public interface TableOption {

    List<TableOptionRow> getRows(final String tableOptionGroup);

    TableOptionField getField();

    int getDisplayColumn();

    String getDefaultRow(final String tableOptionGroup);
}
