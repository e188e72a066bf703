/*
 * Streams an XML database export into a DataSaver, handling one SAX event at a time. A data or
 * sync root fills the shared ExportFileInfo and calls startData. An entity root only records its
 * type and schema version. Each table resets the row counter. Its column definitions are collected
 * and passed to startTable when the columns element closes. Each row gathers its v values and
 * hands them to saveRow with a 1-based row number. Closing a table reports the row count to
 * endTable, and closing the root calls endData.
 */
package biz.brarorex.pcng.persistence.tools;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML export file DefaultHandler
 */
public class DBExportFileHandler extends DefaultHandler {
    /**
     * One instance is reused for every root element, and each root overwrites only the attributes
     * it actually carries. Values from an earlier root therefore remain, and fields never set keep
     * their -1 default.
     */
    private final ExportFileInfo _info = new ExportFileInfo();

    private String _tableName;
    /**
     * Defaults to true and is recomputed from the entire attribute at every table start.
     */
    private boolean _entireTable = true;
    /**
     * Filled between the start and end of columns, and this same list object is passed to
     * startTable. It is cleared at the next columns start, so a saver that keeps the reference
     * will see the next table's columns.
     */
    private final List<ExportColumnDef> _columns = new ArrayList<>();

    /**
     * The same list object is passed to saveRow for every row and is cleared when the next row
     * starts. A saver must copy the values if it needs them after saveRow returns.
     */
    private final List<String> _values = new ArrayList<>();
    private boolean _inValue;
    /**
     * True when the current v element carries a null attribute. Its text is then ignored.
     */
    private boolean _valueIsNull;
    private final StringBuilder _value = new StringBuilder();

    private final DataSaver _rowSaver;

    /**
     * Number of the current row within its table. It is reset to 0 at each table start and
     * incremented before the row's values arrive.
     */
    private int _rowNo;

    public DBExportFileHandler(DataSaver rowSaver) {
        _rowSaver = rowSaver;
    }

    /**
     * A parser may split one value's text across several calls, so text is appended only while
     * inside a v element. Text outside v, such as whitespace between rows, is dropped.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        if (_inValue) {
            _value.append(ch, start, +length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        switch (qName) {
            case "table":
                // Receives the number of rows seen since this table started, e.g. 3 after three
                // row elements.
                _rowSaver.endTable(_rowNo);
                break;

            case "columns":
                // Columns are reported only here, after every column child has been added to the
                // list.
                _rowSaver.startTable(_tableName, _entireTable, _columns);
                break;

            case "row":
                // For example, the third row containing v elements "a" and a null-flagged v gives
                // saveRow(3, ["a", null]).
                _rowSaver.saveRow(_rowNo, _values);
                break;

            case "v":
                // A null-flagged value adds null even if it has text. The buffer is cleared in
                // both cases so the next v starts empty.
                if (_valueIsNull) {
                    _values.add(null);
                } else {
                    String value = _value.toString();
                    _values.add(value);
                }
                _value.setLength(0);
                _inValue = false;
                break;

            case "data":
            case "sync":
            case "entity":
                // Any of the three root kinds ends with endData, although an entity root never
                // called startData when it opened.
                _rowSaver.endData();
                break;

            default:

                break;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        switch (qName) {
            case "table":
                _tableName = attributes.getValue("name");
                String entire = attributes.getValue("entire");
                // Only the exact value "N" marks a partial table. entire="N" gives false, while a
                // missing attribute, "n" or "Y" all give true.
                _entireTable = !"N".equals(entire);
                _rowNo = 0;
                break;

            case "columns":
                _columns.clear();
                break;

            case "column":
                addColumn(attributes);
                break;

            case "row":
                _values.clear();
                _rowNo++;
                break;

            case "v":
                _inValue = true;
                // Only the presence of the attribute matters, so null="false" still produces a
                // null value.
                _valueIsNull = attributes.getValue("null") != null;
                break;

            case "data": {
                _info.setExportType(qName);

                String major = attributes.getValue("app-version-major");
                String minor = attributes.getValue("app-version-minor");
                String schemaVersion = attributes.getValue("schema-version");

                // Missing attributes keep the earlier value or -1. A non-numeric value throws
                // NumberFormatException out of the parse.
                if (major != null) {
                    _info.setAppVersionMajor(Integer.parseInt(major));
                }
                if (minor != null) {
                    _info.setAppVersionMinor(Integer.parseInt(minor));
                }
                if (schemaVersion != null) {
                    _info.setSchemaVersion(Integer.parseInt(schemaVersion));
                }

                _rowSaver.startData(_info);
            }
                break;

            case "sync": {
                _info.setExportType(qName);

                String schemaVersionStr = attributes.getValue("schema-version");
                String fromTicksStr = attributes.getValue("from");
                String toTicksStr = attributes.getValue("to");

                if (schemaVersionStr != null) {
                    int schemaVersion = Integer.parseInt(schemaVersionStr);
                    _info.setSchemaVersion(schemaVersion);
                }
                if (fromTicksStr != null) {
                    long fromTicks = Long.parseLong(fromTicksStr);
                    _info.setFromTicks(fromTicks);
                }
                if (toTicksStr != null) {
                    long toTicks = Long.parseLong(toTicksStr);
                    _info.setToTicks(toTicks);
                }

                _rowSaver.startData(_info);
            }
                break;

            // Records the export type and schema version only, without calling startData.
            case "entity":
                _info.setExportType(qName);

                String schemaVersionStr = attributes.getValue("schema-version");
                if (schemaVersionStr != null) {
                    int schemaVersion = Integer.parseInt(schemaVersionStr);
                    _info.setSchemaVersion(schemaVersion);
                }
                break;

            default:

                break;
        }
    }

    void addColumn(Attributes attrs) {
        String name = attrs.getValue("name");
        String className = attrs.getValue("class");

        ExportColumnDef c = new ExportColumnDef(name, className);
        _columns.add(c);
    }

    public static class ExportColumnDef {
        private final String _name;
        private final String _className;

        public ExportColumnDef(String name, String className) {
            _name = name;
            _className = className;
        }

        public String getName() {
            return _name;
        }

        public String getClassName() {
            return _className;
        }

        @Override
        public String toString() {
            return _name + " (" + _className + ")";
        }
    }

    public static class ExportFileInfo {
        private String _exportType;

        private int _appVersionMinor = -1;
        private int _appVersionMajor = -1;
        private int _schemaVersion = -1;

        private long _fromTicks = -1;
        private long _toTicks = -1;

        @Nullable
        public String getExportType() {
            return _exportType;
        }

        public void setExportType(String exportType) {
            _exportType = exportType;
        }

        public int getAppVersionMajor() {
            return _appVersionMajor;
        }

        public void setAppVersionMajor(int appVersionMajor) {
            _appVersionMajor = appVersionMajor;
        }

        public int getAppVersionMinor() {
            return _appVersionMinor;
        }

        public void setAppVersionMinor(int appVersionMinor) {
            _appVersionMinor = appVersionMinor;
        }

        public int getSchemaVersion() {
            return _schemaVersion;
        }

        public void setSchemaVersion(int schemaVersion) {
            _schemaVersion = schemaVersion;
        }

        public long getFromTicks() {
            return _fromTicks;
        }

        public void setFromTicks(long fromTicks) {
            _fromTicks = fromTicks;
        }

        public long getToTicks() {
            return _toTicks;
        }

        public void setToTicks(long toTicks) {
            _toTicks = toTicks;
        }
    }
}
