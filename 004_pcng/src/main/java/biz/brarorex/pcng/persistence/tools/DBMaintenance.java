/*
 * Finds rows that share the same values in a table's unique-key columns and removes all but the
 * one with the lowest id, either by marking them deleted with audit fields or by deleting them
 * outright. One grouping query per table lists each duplicate group. A single prepared update or
 * delete is then reused for every group, and each group is committed or rolled back on its own.
 * The constructor switches the given connection to manual commit, and the instance keeps using
 * that connection without closing it. An optional message receiver gets localised status text.
 */
package biz.brarorex.pcng.persistence.tools;

import biz.brarorex.pcng.boot.BootConfig;
import biz.brarorex.pcng.util.DatabaseUtils;
import biz.brarorex.pcng.util.MessageReceiver;
import biz.brarorex.pcng.util.Messages;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.annotation.Nullable;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBMaintenance {

  private static final Logger logger = LoggerFactory.getLogger(DBMaintenance.class);

  /**
   * Shared by every query and update. Auto-commit is turned off in the constructor so that the
   * per-group commit and rollback below take effect.
   */
  private final Connection _connection;
  @Nullable
  private final MessageReceiver _msgReceiver;
  
  public DBMaintenance(Connection conn, @Nullable MessageReceiver msgReceiver){
    _connection =  conn;
    _msgReceiver = msgReceiver;
    
    DatabaseUtils.setAutoCommit(_connection, false);
  }
  
  /**
   * Checks four tables in a fixed order and returns true if any group in any of them was fixed. A
   * failure in one table is logged and does not stop the next. Shared accounts are matched on the
   * lower-cased name columns. User field history has no deleted flag, so its duplicates are
   * physically deleted.
   */
  public boolean removeDuplicates() {
    
    boolean usersFixed        = removeDuplicates("users", 
                                                 "tbl_user",
                                                 "user_id",
                                                 new String[] {"user_name"},
                                                 true,
                                                 null);
    
    boolean printersFixed     = removeDuplicates("printers", 
                                                 "tbl_printer", 
                                                 "printer_id", 
                                                 new String[] {"server_name", "printer_name"},
                                                 true,
                                                 null);
    
    boolean accountsFixed     = removeDuplicates("accounts", 
                                                 "tbl_account", 
                                                 "account_id", 
                                                 new String[] {"account_name_lower", "sub_name_lower"},
                                                 true, 
                                                 "and account_type = 'SHARED'");   

    
    boolean userFieldsHistFixed = removeDuplicates("user_field_history", 
                                                   "tbl_user_field_history", 
                                                   "user_field_history_id", 
                                                   new String[] {"user_id", "field_type", "start_date", "end_date"},
                                                   false, 
                                                   null);     
    
    return usersFixed || printersFixed || accountsFixed || userFieldsHistFixed;
  }
  
  
  private boolean removeDuplicates(String entityDescription, 
                                  String tableName, 
                                  String idColumn, 
                                  String[] uniqueColumns, 
                                  boolean usesDeletedFlag,
                                  @Nullable String additionalWhere) {
    
    logger.debug("Checking for duplicate {}", entityDescription);
    
    // For tbl_printer this becomes: select min(printer_id), count(*), server_name, printer_name
    // from tbl_printer where deleted = 'N' group by server_name, printer_name having count(*) > 1.
    // Any additionalWhere must begin with "and", because it is appended right after the first
    // condition.
    String dupeSQL = "select min("+ idColumn + "), count(*), " + StringUtils.join(uniqueColumns, ", ") + " from "+ tableName + "  "
                     + "where " + (usesDeletedFlag ? " deleted = 'N' " : " 1 = 1 ") + (additionalWhere == null ? "" : additionalWhere) + " "
                     + "group by "+ StringUtils.join(uniqueColumns, ", ") + " "
                     + "having count(*) > 1";
        
    PreparedStatement deleteStmt = null;
    boolean duplicatesFixed = false;
    
    try (PreparedStatement dupeStmt = _connection.prepareStatement(dupeSQL);
            ResultSet dupeRS = dupeStmt.executeQuery()) {
      
      while (dupeRS.next()) {      

        // The statement is built lazily, so nothing is prepared when there are no duplicates. It
        // is prepared once and reused for every group, since only the parameters change.
        if (deleteStmt == null) {
          // use the first row to create the delete stmt
          
          StringBuilder deleteSQL = new StringBuilder();
          if (usesDeletedFlag) {
            deleteSQL.append("update ").append(tableName);
            deleteSQL.append(" set deleted = 'Y', deleted_date = ?, modified_date = ?, modified_by = ?, modified_ticks = ? ");
          }
          else {
            deleteSQL.append("delete from ").append(tableName);
          }

          deleteSQL.append(" where ");
          // Matches every row of the group except the kept one.
          deleteSQL.append(idColumn).append(" <> ? ");

          if (usesDeletedFlag) {
            deleteSQL.append("and deleted = 'N' ");
          }
          if (additionalWhere != null) {
            deleteSQL.append(additionalWhere);
          }

          for (String uniqueColumn : uniqueColumns) {
            deleteSQL.append(" and ").append(uniqueColumn).append(" = ? ");
          }
          
          deleteStmt = _connection.prepareStatement(deleteSQL.toString()); 
        }

        // The kept row has the lowest id, which the log message calls the oldest.
        long idToKeep          = dupeRS.getLong(1);
        int duplicateCount     = dupeRS.getInt(2);     
        Object[] uniqueVals    = new Object[uniqueColumns.length];
        
        for (int i = 0; i < uniqueColumns.length; i++) {
          uniqueVals[i] = dupeRS.getObject(i + 3); // column index is one-based (and we skip the id column)
        }

        logger.warn("Found {} {} ({}). Removing {} duplicates and keeping the oldest with id: {}", duplicateCount, entityDescription, StringUtils.join(uniqueVals, ", "), (duplicateCount - 1), idToKeep);

        // Parameter order follows the SQL built above. With the deleted flag, positions 1 to 4 are
        // deleted_date, modified_date, modified_by and modified_ticks, followed by the id to keep
        // and then the unique values. For two unique columns that puts the id at 5 and the values
        // at 6 and 7; without the flag the id is at 1.
        int param = 1;
        if (usesDeletedFlag) {
          long now = System.currentTimeMillis();
          deleteStmt.setTimestamp(param++, new Timestamp(now));
          deleteStmt.setTimestamp(param++, new Timestamp(now));
          deleteStmt.setString(param++, "[system] (duplicate)");
          deleteStmt.setLong(param++, now);
        }

        deleteStmt.setLong(param++, idToKeep);

        for (int i=0; i < uniqueColumns.length; i++) {
          // param already points past the id, so param + i gives consecutive positions without
          // incrementing.
          deleteStmt.setObject(param + i, uniqueVals[i]);
        }
        
        try {
          int delCount = deleteStmt.executeUpdate();
          // For example, a group with ids 5, 8 and 12 keeps 5 and must affect exactly 2 rows. Any
          // other count means the filter did not hit exactly the other rows of the group, so the
          // group is rolled back.
          if (delCount == duplicateCount - 1) {
            // we successfully deleted only 1 less than the number of duplicates. Commit the transaction so far
            duplicatesFixed = true; // return value of this method
            DatabaseUtils.commitIfAutoCommitDisabled(_connection);
          }
          else {
            // we deleted too many or not enough. Dont commit. Log an error
            DatabaseUtils.rollbackIfAutoCommitDisabled(_connection);
            logger.error("Problem occurred deleting duplicate {}: {}. Expected to delete {} but {} were deleted. Rolling back transaction.", entityDescription, StringUtils.join(uniqueVals, ", "), (duplicateCount - 1), delCount);
          }
        }
        catch (SQLException delEx) {
          // A failing group is rolled back and logged, and the loop moves on to the next group.
          DatabaseUtils.rollbackIfAutoCommitDisabled(_connection);
          logger.error("Problem occurred deleting duplicate {}: {}. {}", entityDescription, StringUtils.join(uniqueVals, ", "), delEx.getMessage(), delEx);
        }
      }
    }
    catch (Exception e) {
      // Catches failures of the grouping query or of statement preparation. Groups committed
      // before the failure stay committed, and the method still returns whether any group was
      // fixed.
      logger.error("Problem occurred checking for duplicate {}. {}", entityDescription, e.getMessage(), e);
    }
    finally {
      // Only the reused delete statement needs closing here; try-with-resources closes the query
      // statement and result set.
      DbUtils.closeQuietly(deleteStmt);
    }
    
    logger.debug("Completed checking for duplicate {}", entityDescription);
    
    return duplicatesFixed;
  }
  
  /**
   * Does nothing when no receiver was supplied, as in main.
   */
  public void reportStatus(String key, String... args) {
    if (_msgReceiver != null) {
      String msg = Messages.getString(getClass(), "DBMaintenance." + key, args);
      _msgReceiver.setMessage(msg);
    }
  }

  /**
   * Runs the duplicate check against the configured database with no message receiver and prints
   * whether anything was fixed.
   */
  static void main(String[] args) throws Exception {
    BootConfig conf = BootConfig.getInstance();
    Connection conn = SchemaUtils.openConnection(conf);

    DBMaintenance dbm = new DBMaintenance(conn, null);
    boolean fixed = dbm.removeDuplicates();
    System.out.println("Fixed: " + fixed);
  }
}
