package com.papercut.server.lang.scan.template;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

/**
 * One row of a table option field: the column values shown to the user and the row's content
 * (the value the row stands for). A device shows the columns and sends back the selected row's
 * display value, which is the columns as a JSON array of strings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TableOptionRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final List<String> columns;
    private final String content;

    @JsonCreator
    public TableOptionRow(@JsonProperty("columns") List<String> columns, @JsonProperty("content") String content) {
        this.columns = columns;
        this.content = content;
    }

    public List<String> getColumns() {
        return columns;
    }

    public String getContent() {
        return content;
    }

    /**
     * @return the columns as a JSON array of strings
     */
    @JsonIgnore
    public String getDisplayValue() {
        try {
            return OBJECT_MAPPER.writeValueAsString(columns);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Extracts the plain value from a row display value sent back by a device: the first column of
     * the JSON array. A value that is not such an array is returned unchanged.
     */
    @Nullable
    public static String getRawString(@Nullable String displayValue) {
        if (displayValue == null) {
            return null;
        }
        try {
            List<String> values = OBJECT_MAPPER.readValue(displayValue, new TypeReference<List<String>>() {});
            return values.isEmpty() ? "" : values.getFirst();
        } catch (JsonProcessingException e) {
            return displayValue;
        }
    }

    @Override
    public String toString() {
        return "TableOptionRow[" + columns + ", " + content + "]";
    }
}
