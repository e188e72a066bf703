/*
 * Reads a UTF-8 CSV file into a table of at most 50 rows that a scan form can show and search. The
 * header line gives the column titles, an optional ":N" width per column, and an optional "!"
 * prefix that marks the column whose value identifies a row. An unfiltered load replaces the
 * cached field, the file's last-modified time and the flag that tells whether rows were left
 * unread; a filtered load only returns its matches. getRows and getDefaultRow answer from the
 * cached rows when they can, and read the file again only when those rows may not be enough.
 */
package biz.brarorex.pcng.service.scan;

import com.papercut.server.lang.scan.template.TableOptionField;
import com.papercut.server.lang.scan.template.TableOptionRow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public class TableOptionCsv implements TableOption {

    private static final Logger logger = LoggerFactory.getLogger(TableOptionCsv.class);

    /**
     * Splits a header such as "Email:60" into the title "Email" and the width 60; the greedy first
     * group keeps earlier colons, so "a:b:20" gives the title "a:b".
     */
    private static final Pattern REGEX_COLUMN_WIDTH = Pattern.compile("^(.*):(\\d+)$");
    private static final String DISPLAY_COLUMN_PREFIX = "!";

    /**
     * Headers past the 100th are dropped, so every data row is cut or padded to at most 100 cells.
     */
    private static final int MAX_IMPORT_COLUMNS = 100;
    /**
     * Only the first four columns receive widths; later columns still get titles.
     */
    private static final int MAX_DISPLAY_COLUMNS = 4;

    /**
     * Starts as an empty field so the getters work before any load, and is replaced only by an
     * unfiltered load that reads the file without error.
     */
    private TableOptionField field = new TableOptionField();
    private final String fileName;
    private long lastModified = 0L;
    /**
     * True when the last unfiltered load stopped at the 50-row cap instead of reaching the end of
     * the file; this makes getRows read the file again for filtered searches.
     */
    private boolean moreContent = false;
    /**
     * Index of the last header marked with "!"; stays 0 when no header is marked.
     */
    private int displayColumn = 0;

    /**
     * Loads the table at construction, so getField and getLastModified reflect the file straight
     * away.
     */
    public TableOptionCsv(String fileName) {
        this.fileName = fileName;
        loadCsvFile(null);
    }

    /**
     * With a blank file name, getRows returns nothing, getDefaultRow returns "", and no file is
     * read.
     */
    public TableOptionCsv() {
        this.fileName = "";
    }

    /**
     * A null filter loads the first 50 rows and refreshes the cached state. A non-null filter
     * returns up to 50 rows in which any cell contains the filter, ignoring case, and leaves the
     * cache alone. Any error while reading is logged, and the rows gathered so far are returned.
     */
    public List<TableOptionRow> loadCsvFile(@Nullable String filter) {

        List<TableOptionRow> rows = new ArrayList<>();
        if (StringUtils.isBlank(fileName)) {
            return rows;
        }

        // Prevent path traversal attacks (e.g., ../../etc/passwd)
        if (fileName.contains("..")) {
            logger.debug("File name contains a path traversal attempt: {}", fileName);
            throw new IllegalArgumentException("File name contains a path traversal attempt: " + fileName);
        }

        // A blank but non-null filter matches everything, so the cached rows are returned without
        // touching the file.
        if (filter != null && StringUtils.isBlank(filter)) {
            return getField().getRows();
        }

        File file = new File(fileName);
        if (!file.exists()) {
            logger.debug("File no longer exists: {} at path: {}", fileName, file.getAbsolutePath());
            return rows;
        }

        try (
            BufferedReader fileReader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)
            );
            CsvListReader csvReader = new CsvListReader(fileReader, CsvPreference.STANDARD_PREFERENCE)
        ) {
            List<String> titles = new ArrayList<>();
            List<Integer> widths = new ArrayList<>();

            // The first line is the header, and its length (capped at 100) sets how many cells
            // each data row is cut or padded to.
            String[] headers = csvReader.getHeader(true);
            if (headers.length > MAX_IMPORT_COLUMNS) {
                headers = Arrays.copyOfRange(headers, 0, MAX_IMPORT_COLUMNS);
            }

            int columnIndex = 0;
            for (String header : headers) {
                Matcher matcher = REGEX_COLUMN_WIDTH.matcher(header);
                // Headers without a width get 0, which verifyAndAdjustColumnWidths treats as a
                // signal to share the width evenly.
                if (!matcher.matches()) {
                    if (widths.size() < MAX_DISPLAY_COLUMNS) {
                        widths.add(0);
                    }
                } else {
                    try {
                        // The title loses its ":N" suffix before the number is parsed, so
                        // "Id:99999999999", which is too big for an int, still yields the title
                        // "Id" with width 0.
                        header = matcher.group(1);
                        if (widths.size() < MAX_DISPLAY_COLUMNS) {
                            widths.add(Integer.parseInt(matcher.group(2)));
                        }
                    } catch (NumberFormatException e) {
                        logger.debug("Invalid column width: {}", header);
                        if (widths.size() < MAX_DISPLAY_COLUMNS) {
                            widths.add(0);
                        }
                    }
                }
                // Example: "!Code:20" becomes the title "Code" with width 20 and makes this column
                // the display column.
                if (header.startsWith(DISPLAY_COLUMN_PREFIX)) {
                    header = header.substring(DISPLAY_COLUMN_PREFIX.length());
                    displayColumn = columnIndex;
                }
                titles.add(header);
                ++columnIndex;
            }
            // Changes the widths list in place so its values add up to 100.
            verifyAndAdjustColumnWidths(widths);

            // Read the data rows.
            List<String> row = null;
            int rowIndex = 0;
            while ((row = csvReader.read()) != null) {

                // Null cells become empty strings, and each row is trimmed or padded to the header
                // count, so cells are addressed by the same positions as the titles.
                List<String> columns = row.stream().map(StringUtils::defaultString).collect(Collectors.toList());
                while (columns.size() > columnIndex) {
                    columns.removeLast();
                }
                while (columns.size() < columnIndex) {
                    columns.add("");
                }

                // In a filtered load, a row is kept if any single cell contains the filter,
                // ignoring case.
                if (filter != null) {
                    boolean found = false;
                    for (String column : columns) {
                        if (StringUtils.containsIgnoreCase(column, filter)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        continue;
                    }
                }

                // The display column's cell is passed as the row's second value. Reading stops
                // once 50 rows have been kept, and only rows that passed the filter count toward
                // that limit.
                rows.add(new TableOptionRow(columns, columns.get(displayColumn)));
                if (++rowIndex >= 50) {
                    break;
                }
            }

            // Only an unfiltered load may overwrite the cached field, so a search never shrinks
            // the table that is later served for a blank filter.
            if (filter == null) {
                field = new TableOptionField(titles, widths, rows);
                lastModified = file.lastModified();
                // row is non-null here only when the loop ended through the 50-row break.
                moreContent = (row != null);
            }

        } catch (Exception e) {
            logger.debug("Unable to process file: {}", fileName, e);
        }
        return rows;
    }

    @Override
    public TableOptionField getField() {
        return field;
    }

    public long getLastModified() {
        return lastModified;
    }

    /**
     * A blank filter returns the cached rows. If the cache already holds the whole file, it is
     * searched in memory on each row's content; otherwise the file is read again with the filter,
     * so rows past the first 50 can be found.
     */
    @Override
    public List<TableOptionRow> getRows(final String filter) {
        if (StringUtils.isBlank(fileName)) {
            return new ArrayList<>();
        }
        if (StringUtils.isBlank(filter)) {
            return getField().getRows();
        }
        if (!moreContent) {
            return field
                .getRows()
                .stream()
                .filter(row -> StringUtils.containsIgnoreCase(row.getContent(), filter))
                .collect(Collectors.toList());
        }
        return loadCsvFile(filter);
    }

    @Override
    public int getDisplayColumn() {
        return displayColumn;
    }

    /**
     * Returns the content of the row whose display column equals displayValue exactly, or "" if
     * there is none. The cached rows are checked first. Failing that, the file is read again with
     * displayValue as a filter, and its case-insensitive substring matches are narrowed to an
     * exact match.
     */
    @Override
    public String getDefaultRow(final String displayValue) {
        if (StringUtils.isBlank(displayValue)) {
            return "";
        }
        for (TableOptionRow row : field.getRows()) {
            if (displayValue.equals(row.getColumns().get(displayColumn))) {
                return row.getContent();
            }
        }
        for (TableOptionRow row : loadCsvFile(displayValue)) {
            if (displayValue.equals(row.getColumns().get(displayColumn))) {
                return row.getContent();
            }
        }
        return "";
    }

    /**
     * Rewrites the widths so they total 100. Example: [30, 80] sums to 110, so the last column
     * loses 10 and the list becomes [30, 70]; [0, 0, 0] gives 33 to each column, and the leftover
     * 1 goes to the first, giving [34, 33, 33].
     */
    private void verifyAndAdjustColumnWidths(List<Integer> widths) {
        if (widths.isEmpty()) {
            return;
        }
        int totalWidth = 0;
        boolean columnZeroWidth = false;
        for (final Integer width : widths) {
            totalWidth += width;
            if (width == 0) {
                columnZeroWidth = true;
            }
        }
        // Make sure the total adds up, or if a specified column width is zero, then make it consistent.
        if (totalWidth != 0 && columnZeroWidth) {
            // Example: [30, 0] totals 30 with a zero present, so it falls through to even shares
            // and becomes [50, 50].
            totalWidth = 0;
        }

        // If the supplied widths take the total past 100%, for a couple of cases, try to adjust.
        // Assume that the last column is just dragging it out.
        if (totalWidth > 100) {
            int columnAdjust = totalWidth - 100;
            // When the last column is not wider than the excess, as with [60, 50, 10] (120 in all,
            // excess 20), it cannot be trimmed, and all columns are made even instead.
            if (widths.getLast() > columnAdjust) {
                widths.set(widths.size() - 1, widths.getLast() - columnAdjust);
                totalWidth -= columnAdjust;
            } else {
                totalWidth = 0;
            }
        }

        // If there is any remaining inconsistency, just make it the same percentage for each column.
        if (totalWidth == 0) {
            // Integer division leaves a remainder when 100 is not a multiple of the column count;
            // the step below adds that remainder to the first column.
            int columnWidth = 100 / widths.size();
            totalWidth = 0;
            for (int i = 0; i < widths.size(); ++i) {
                widths.set(i, columnWidth);
                totalWidth += columnWidth;
            }
        }

        // Should be no need an adjustment...but just in case the columns are less than 100%, add it to the first.
        // This may also conveniently alleviate slight rounding errors.
        if (totalWidth < 100) {
            // This step also handles explicit widths that sum to less than 100: [20, 30] becomes
            // [70, 30].
            widths.set(0, widths.getFirst() + (100 - totalWidth));
        }
    }

    public String getFileName() {
        return fileName;
    }
}
