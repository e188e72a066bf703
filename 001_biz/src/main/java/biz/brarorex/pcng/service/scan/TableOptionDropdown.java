/*
 * Builds a single-column table from a JSON array of strings; each string becomes one row whose
 * only cell is also its display value. Parsing happens once, in the constructor, and getRows,
 * getDefaultRow and getItems all read the resulting field.
 */
package biz.brarorex.pcng.service.scan;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.papercut.server.lang.scan.template.TableOptionField;
import com.papercut.server.lang.scan.template.TableOptionRow;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableOptionDropdown implements TableOption {

    private static final Logger logger = LoggerFactory.getLogger(TableOptionDropdown.class);

    private final String data;
    private final String title;

    private TableOptionField field = new TableOptionField();

    public TableOptionDropdown(String title, String jsonData) {
        this.title = title;
        this.data = jsonData;
        initialiseField();
    }

    /**
     * For the JSON data ["Red", "Blue"], this yields two rows under the given title, with width
     * 100. An empty array or invalid JSON is logged and leaves the empty default field, so every
     * lookup then returns nothing.
     */
    private void initialiseField() {
        List<TableOptionRow> rows = new ArrayList<>();
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            List<String> jsonRows = objectMapper.readValue(data, new TypeReference<List<String>>() {});
            if (jsonRows.isEmpty()) {
                throw new IllegalArgumentException("JSON data is empty or invalid");
            }
            for (String row : jsonRows) {
                rows.add(new TableOptionRow(List.of(row), row));
            }
            field = new TableOptionField(List.of(title), List.of(100), rows);
        } catch (Exception e) {
            logger.debug("Failed to load TableOptionRow by data {} with error {}", data, e);
        }
    }

    /**
     * A null or empty filter returns every row; any other filter returns the rows whose display
     * value contains it, ignoring case.
     */
    @Override
    public List<TableOptionRow> getRows(@Nullable final String filter) {
        if (Strings.isNullOrEmpty(filter)) {
            return getField().getRows();
        }
        return getField()
            .getRows()
            .stream()
            .filter(r -> StringUtils.containsIgnoreCase(r.getDisplayValue(), filter))
            .collect(Collectors.toList());
    }

    @Override
    public TableOptionField getField() {
        return field;
    }

    @Override
    public int getDisplayColumn() {
        return 0;
    }

    /**
     * Returns the content of the first row whose single cell equals displayValue exactly, or ""
     * for a blank value or when nothing matches.
     */
    @Override
    public String getDefaultRow(final String displayValue) {
        if (StringUtils.isBlank(displayValue)) {
            return "";
        }
        for (TableOptionRow row : getRows(null)) {
            if (displayValue.equals(row.getColumns().get(getDisplayColumn()))) {
                return row.getContent();
            }
        }
        return "";
    }

    /**
     * Lists each row's cell value in the order of the JSON array.
     */
    public List<String> getItems() {
        return getRows(null)
            .stream()
            .map(r -> r.getColumns().get(getDisplayColumn()))
            .collect(Collectors.toList());
    }
}
