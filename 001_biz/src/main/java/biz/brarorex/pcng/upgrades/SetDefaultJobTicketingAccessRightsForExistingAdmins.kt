package biz.brarorex.pcng.upgrades

import java.sql.ResultSet

import liquibase.database.Database
import liquibase.database.jvm.JdbcConnection

/** Admin access rights stored against groups, ordered so each group's attributes are adjacent. */
internal val FETCH_GROUP_ADMIN_ACCESS_RIGHTS =
  "select group_id, attrib_name, attrib_value\n" +
  "from tbl_group_attribute\n" +
  "where attrib_name like 'admin-access-rights%'\n" +
  "order by group_id asc, attrib_name asc"

/** Admin access rights stored against individual users. */
internal val FETCH_USER_ADMIN_ACCESS_RIGHTS =
  "select user_id, attrib_name, attrib_value\n" +
  "from tbl_user_attribute\n" +
  "where attrib_name = 'admin-access-rights'\n" +
  "order by user_id asc"

/**
 * Starts with a comma, so appending it to a non-empty value keeps the list comma-separated;
 * appended to an empty value it leaves a leading comma.
 */
private const val JOB_TICKETING_ACCESS_RIGHTS = ",JobTicketingAdministrator,JobTicketingOperator"

/**
 * Throws ClassCastException when the connection is not a JdbcConnection.
 */
internal fun Database.executeQuery(query: String): ResultSet =
  (connection as JdbcConnection).prepareStatement(query).apply { closeOnCompletion() }.executeQuery()

/** Maps every remaining row of the result set with [mapper]. */
private inline fun <T> ResultSet.mapTo(mapper: (ResultSet) -> T): List<T> {
  val rows = ArrayList<T>()
  // An empty or already exhausted result set yields an empty list.
  use {
    while (next()) {
      rows.add(mapper(this))
    }
  }
  return rows
}
