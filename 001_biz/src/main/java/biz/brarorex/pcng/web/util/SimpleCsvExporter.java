package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.reports.CSVFieldWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends a small table to the browser as a CSV download named "&lt;fileName&gt;.csv": an optional
 * header row, then the rows in the order they were added. Fields are quoted as needed with
 * {@link CSVFieldWriter#escapeField(String)}; a null field is written empty.
 */
public class SimpleCsvExporter {

    private static final String LINE_SEPARATOR = "\r\n";

    private final HttpServletResponse response;
    private final String fileName;
    @Nullable
    private List<String> headerRow;
    private final List<List<String>> rows = new ArrayList<>();

    public SimpleCsvExporter(HttpServletResponse response, String fileName) {
        this.response = response;
        this.fileName = fileName;
    }

    public SimpleCsvExporter withHeaderRow(List<String> header) {
        this.headerRow = new ArrayList<>(header);
        return this;
    }

    public SimpleCsvExporter addRow(List<String> row) {
        rows.add(new ArrayList<>(row));
        return this;
    }

    /**
     * Writes the CSV to the response, which must not have been committed yet.
     */
    public void export() throws IOException {
        response.setContentType("text/csv; charset=UTF-8");
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setHeader("Content-Disposition", WebUtils.contentDispositionAttachmentValue(fileName + ".csv"));
        WebUtils.setNoCacheHeaders(response);

        PrintWriter writer = response.getWriter();
        if (headerRow != null) {
            writer.write(toLine(headerRow));
        }
        for (List<String> row : rows) {
            writer.write(toLine(row));
        }
        writer.flush();
    }

    private static String toLine(List<String> fields) {
        return fields.stream().map(CSVFieldWriter::escapeField).collect(Collectors.joining(",")) + LINE_SEPARATOR;
    }
}
