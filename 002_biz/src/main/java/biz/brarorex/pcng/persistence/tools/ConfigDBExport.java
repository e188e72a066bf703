/*
 * Exports only tbl_config, tbl_printer and tbl_printer_attribute through the DBExport base,
 * matching table names regardless of case. The base class builds each table's query;
 * createExportTableQuery then appends a row-exclusion where clause when the map holds one for that
 * table name. Export file names get the given prefix in front of the base name.
 */
package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.util.NullMessageReceiver;

import com.google.common.collect.ImmutableMap;

import java.sql.Connection;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Exports configuration data from the database.  Only exports the selected tables.  Will strip out
 * password rows.
 */
public class ConfigDBExport extends DBExport {

  static final String USER_ATTR_INTERNAL_PASSWORD = "internal-password";
  static final String USER_ATTR_CARD_PIN = "card-pin";

  private final String dbExportPrefix;
  /**
   * joinSqlStrings builds the not-in list as 'internal-password', 'card-pin'; the other two
   * entries drop rows whose name ends in "password".
   */
  private final Map<String, String>
      excludeRowsWhereClause =
      ImmutableMap.of("tbl_user_attribute",
                      "attrib_name not in (" + joinSqlStrings(USER_ATTR_INTERNAL_PASSWORD,
                                                              USER_ATTR_CARD_PIN) + ")",
                      "tbl_printer_attribute",
                      "attrib_name not like '%password'",
                      "tbl_config",
                      "property_name not like '%password'");

  public ConfigDBExport(Connection connection, String dbExportPrefix) {
    // No progress messages are wanted, so a NullMessageReceiver is passed to the base.
    super(connection, new NullMessageReceiver());
    this.dbExportPrefix = dbExportPrefix;
  }

  @Override
  boolean isExportTable(String tableName) {
    // only export these tables
    return "tbl_config".equalsIgnoreCase(tableName) || "tbl_printer".equalsIgnoreCase(tableName) ||
           "tbl_printer_attribute".equalsIgnoreCase(tableName);
  }

  @Override
  String createExportFilename() {
    // The prefix is prepended, so prefix "cfg-" and base name "x.zip" give "cfg-x.zip".
    return dbExportPrefix + super.createExportFilename();
  }

  @Override
  ExportQuery createExportTableQuery(String tableName, int schemaVersion) {
    ExportQuery exportTableQuery = super.createExportTableQuery(tableName, schemaVersion);
    // Tables with no entry, such as tbl_printer, get an empty Optional and keep the base query
    // unchanged.
    return excludeRowsClause(tableName).map(exportTableQuery::appendWhereClause)
        .orElse(exportTableQuery);
  }

  private Optional<String> excludeRowsClause(String tableName) {
    return Optional.ofNullable(excludeRowsWhereClause.get(tableName));
  }

  private static String joinSqlStrings(String... vals) {
    // Each value is wrapped in single quotes and joined with ", ", so ("a", "b") gives 'a', 'b'.
    return Stream.of(vals).map(string -> "'" + string + "'").collect(Collectors.joining(", "));
  }
}
