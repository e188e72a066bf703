/*
 * Appends ",JobTicketingAdministrator,JobTicketingOperator" to the admin access rights already
 * stored for users and groups, as a Liquibase custom change. generateStatements reads the rights
 * rows through executeQuery, turns each user row into one update and each group's ordered rows
 * into one or two statements, and returns them all for Liquibase to run. A group's rights may span
 * several rows named admin-access-rights, admin-access-rights.1 and so on, each up to 255
 * characters, so only the group's last row is extended, or a row is added after it. Rows with
 * blank values are skipped, so a user or group with no rights gets no statement.
 */
package biz.brarorex.pcng.upgrades;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import liquibase.change.custom.CustomSqlChange;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.InsertStatement;
import liquibase.statement.core.UpdateStatement;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Appends the Job Ticketing access rights to the admin access rights of existing
 * admin users and groups.
 */
@SuppressWarnings("unused")
public class SetDefaultJobTicketingAccessRightsForExistingAdmins implements CustomSqlChange {
  /**
   * Sorting by group_id and attrib_name keeps each group's rows together and in name order, which
   * later lets the last row of each group's list be treated as the one to extend.
   */
  private static final String FETCH_GROUP_ADMIN_ACCESS_RIGHTS = "select group_id, attrib_name, attrib_value\nfrom tbl_group_attribute\n" +
      "where attrib_name like 'admin-access-rights%'\n" +
      "order by group_id asc, attrib_name asc";
  /**
   * A user's rights sit in a single row matched by its exact name, so users never need splitting.
   */
  private static final String FETCH_USER_ADMIN_ACCESS_RIGHTS = "select user_id, attrib_name, attrib_value\nfrom tbl_user_attribute\n" +
      "where attrib_name = 'admin-access-rights'\n" +
      "order by user_id asc";
  /**
   * The leading comma joins the two rights onto an existing comma-separated list; the string is 47
   * characters long, which drives the 255-character arithmetic in createStatements.
   */
  private static final String JOB_TICKETING_ACCESS_RIGHTS = ",JobTicketingAdministrator,JobTicketingOperator";

  @Override
  public ValidationErrors validate(Database database) {
    return null;
  }

  @Override
  public void setUp() {
  }

  @Override
  public void setFileOpener(ResourceAccessor resourceAccessor) {
  }

  @Override
  public String getConfirmationMessage() {
    return "Setting default Job Ticketing access rights for existing admins has been completed.";
  }

  @Override
  public SqlStatement[] generateStatements(final @NotNull Database database) throws CustomChangeException {
    // Both queries run while the statements are being generated, so each appended value is built
    // from the table contents at that moment.
    try {
      // Fetch all values from tbl_user_attribute where attrib_name = 'admin-access-rights' and create an update for each.
      final List<SqlStatement> users = fetchUsersAdminRights(database).stream().map(this::createStatement).toList();

      // Fetch all values from tbl_group_attribute where attrib_name like 'admin-access-rights%', grouped by group.
      // The rights of a group may be spread over several rows of at most 255 characters each.
      final List<SqlStatement> groups = fetchGroupsAdminRights(database).values().stream()
                                                                        .flatMap(groupRights -> createStatements(groupRights)
                                                                            .stream())
                                                                        .toList();

      // Combine users and groups sql statements
      return Stream.concat(users.stream(), groups.stream()).toList().toArray(new SqlStatement[0]);
    } catch (SQLException | DatabaseException e) {
      // Wraps JDBC and Liquibase failures so that Liquibase reports this change as failed.
      throw new CustomChangeException(e);
    }
  }

  /**
   * Builds one update that replaces the user's value with the old value plus the suffix, matched
   * on user_id and the exact attribute name.
   */
  private SqlStatement createStatement(UserAdminRights rights) {
    final UpdateStatement updateStatement = new UpdateStatement(null, null, "tbl_user_attribute");
    updateStatement.addNewColumnValue("attrib_value", rights.value + JOB_TICKETING_ACCESS_RIGHTS);
    // Stamps the row with the current time in milliseconds.
    updateStatement.addNewColumnValue("modified_ticks", System.currentTimeMillis());
    updateStatement.setWhereClause("user_id = " + rights.userId + " and attrib_name = 'admin-access-rights'");

    return updateStatement;
  }

  /**
   * Chooses by the length of the group's last row and relies on its rows being numbered 0 to
   * size-1, so the next free index is rights.size(). For example, a last row of 200 characters
   * becomes 247 and is updated in place, and one of exactly 255 gets a new row holding only the
   * suffix.
   */
  private List<SqlStatement> createStatements(List<GroupAdminRights> rights) {
    GroupAdminRights last = rights.getLast();
    if (last.value.length() == 255) {
      // create a new one
      return Collections.singletonList(createGroupAdminRightsEntry(last.groupId, rights.size(), JOB_TICKETING_ACCESS_RIGHTS));
    } else if (last.value.length() + JOB_TICKETING_ACCESS_RIGHTS.length() <= 255) {
      // update current
      return Collections.singletonList(updateGroupAdminRightsEntry(last.groupId, rights.size() - 1,
                                                                   last.value + JOB_TICKETING_ACCESS_RIGHTS));
    } else {
      // update current and create next one
      List<SqlStatement> list = new ArrayList<>();
      // For example, a last row of 240 characters gives 287 here: the row is updated to the first
      // 255 and a new row receives the remaining 32.
      final String value = last.value + JOB_TICKETING_ACCESS_RIGHTS;
      list.add(updateGroupAdminRightsEntry(last.groupId, rights.size() - 1, value.substring(0, 255)));
      list.add(createGroupAdminRightsEntry(last.groupId, rights.size(), value.substring(255)));
      return list;
    }
  }

  private List<UserAdminRights> fetchUsersAdminRights(Database database) throws SQLException, DatabaseException {
    final List<UserAdminRights> list = new ArrayList<>();
    // Closing this result set also closes its statement, because executeQuery sets
    // closeOnCompletion.
    try (ResultSet resultSet = executeQuery(database, FETCH_USER_ADMIN_ACCESS_RIGHTS)) {
      while (resultSet.next()) {
        // Blank values are dropped, so such users get no update.
        if (StringUtils.isNotBlank(resultSet.getString("attrib_value"))) {
          list.add(new UserAdminRights(resultSet.getLong("user_id"),
                                       resultSet.getString("attrib_name"),
                                       resultSet.getString("attrib_value")));
        }
      }
    }
    return list;
  }

  private Map<Long, List<GroupAdminRights>> fetchGroupsAdminRights(Database database) throws SQLException, DatabaseException {
    final List<GroupAdminRights> list = new ArrayList<>();
    try (ResultSet resultSet = executeQuery(database, FETCH_GROUP_ADMIN_ACCESS_RIGHTS)) {
      while (resultSet.next()) {
        if (StringUtils.isNotBlank(resultSet.getString("attrib_value"))) {
          list.add(new GroupAdminRights(resultSet.getLong("group_id"),
                                        resultSet.getString("attrib_name"),
                                        resultSet.getString("attrib_value")));
        }

      }
    }
    // groupingBy keeps the query order inside each list, so each group's rows stay sorted by name.
    // The order of groups in the map, and so of their statements, is not defined.
    return list.stream().collect(Collectors.groupingBy(GroupAdminRights::getGroupId));
  }

  private UpdateStatement updateGroupAdminRightsEntry(long groupId, int entryIndex, String entryValue) {
    // Index 0 maps to the base name and index n to "admin-access-rights.n", matching the row names
    // the fetch query reads.
    final String entryName = entryIndex == 0 ? "admin-access-rights" : "admin-access-rights." + entryIndex;

    final UpdateStatement statement = new UpdateStatement(null, null, "tbl_group_attribute");
    statement.addNewColumnValue("attrib_value", entryValue);
    statement.addNewColumnValue("modified_ticks", System.currentTimeMillis());
    statement.setWhereClause("group_id = " + groupId + " and attrib_name = '" + entryName + "'");

    return statement;
  }

  private InsertStatement createGroupAdminRightsEntry(long groupId, int entryIndex, String entryValue) {
    final String entryName = entryIndex == 0 ? "admin-access-rights" : "admin-access-rights." + entryIndex;

    final InsertStatement statement = new InsertStatement("", "", "tbl_group_attribute");
    statement.addColumnValue("group_id", groupId);
    statement.addColumnValue("attrib_name", entryName);
    statement.addColumnValue("attrib_value", entryValue);
    statement.addColumnValue("modified_ticks", System.currentTimeMillis());
    statement.addColumnValue("propagate", "Y");

    return statement;
  }

  /**
   * Returns an open ResultSet that the caller must close; closeOnCompletion ties the statement's
   * lifetime to it. If execution fails, the statement is closed here before rethrowing. The cast
   * requires a JDBC-backed connection.
   */
  private ResultSet executeQuery(Database database, String query) throws DatabaseException, SQLException {
    final DatabaseConnection connection = database.getConnection();
    final PreparedStatement statement = ((JdbcConnection) connection).prepareStatement(query);
    try {
      statement.closeOnCompletion();
      return statement.executeQuery();
    } catch (SQLException e) {
      statement.close();
      throw e;
    }
  }

  /**
   * Holds one user rights row as read from tbl_user_attribute.
   */
  private static final class UserAdminRights {
    private final long userId;
    private final String name;
    private final String value;

    @SuppressWarnings("SameParameterValue")
    public UserAdminRights(long userId, String name, String value) {
      this.userId = userId;
      this.name = name;
      this.value = value;
    }
  }

  /**
   * Holds one group rights row; getGroupId is the key used to group rows per group.
   */
  private static final class GroupAdminRights {
    private final long groupId;
    private final String name;
    private final String value;

    @SuppressWarnings("SameParameterValue")
    public GroupAdminRights(long groupId, String name, String value) {
      this.groupId = groupId;
      this.name = name;
      this.value = value;
    }

    long getGroupId() {
      return groupId;
    }
  }
}
