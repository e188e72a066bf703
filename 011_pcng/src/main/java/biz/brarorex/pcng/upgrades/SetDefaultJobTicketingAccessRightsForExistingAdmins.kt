/*
 * Grants the two Job Ticketing rights to each user and group whose stored admin access rights are
 * not blank, by appending them to the comma-separated rights string. generateStatements reads user
 * and group attribute rows through executeQuery, then makes one update per user and one or more
 * updates or inserts per group. Group rights are spread over rows of at most 255 characters named
 * admin-access-rights, admin-access-rights.1 and so on, so the suffix may fit in the last row,
 * need a new row, or be split across both.
 */
package biz.brarorex.pcng.upgrades

import java.sql.ResultSet
import liquibase.change.custom.CustomSqlChange
import liquibase.database.Database
import liquibase.exception.ValidationErrors
import liquibase.resource.ResourceAccessor
import liquibase.statement.SqlStatement
import liquibase.statement.core.InsertStatement
import liquibase.statement.core.UpdateStatement

class SetDefaultJobTicketingAccessRightsForExistingAdmins : CustomSqlChange {

    private companion object {
        /**
         * The leading comma joins onto an existing list; the string is 47 characters long, which
         * drives the splitting arithmetic in createStatements.
         */
        private val NEW_ACCESS_RIGHTS = ",JobTicketingAdministrator,JobTicketingOperator"
    }

    override fun validate(database: Database) = ValidationErrors()

    override fun setUp() {
        // Do nothing
    }

    override fun setFileOpener(resourceAccessor: ResourceAccessor) {
        // Do nothing
    }

    override fun getConfirmationMessage() =
        "Setting default Job Ticketing access rights for existing admins has been completed."

    override fun generateStatements(database: Database): Array<SqlStatement> {
        val users = fetchUsersAdminRights(database)
        val usersUpdates = users.map { createStatement(it) }

        val groups = fetchGroupsAdminRights(database)
        // Grouping by id means each group's rows are handled together and can yield several
        // statements.
        val groupsUpdates = groups.values.flatMap { createStatements(it) }

        return (usersUpdates + groupsUpdates).toTypedArray()
    }

    private fun createStatement(rights: UserAdminRights): SqlStatement {
        val statement = UpdateStatement(null, null, "tbl_user_attribute")
        // User rows are never split into numbered entries, so the suffix is appended whatever the
        // resulting length.
        statement.addNewColumnValue("attrib_value", "${rights.value}$NEW_ACCESS_RIGHTS")
        statement.addNewColumnValue("modified_ticks", System.currentTimeMillis())
        statement.whereClause = "user_id = ${rights.userId} and attrib_name = 'admin-access-rights'"
        return statement
    }

    /**
     * Takes the list's last row as the final entry, so it relies on the query returning a group's
     * rows in entry order; groupBy never builds an empty list. The last entry's index is
     * rights.size - 1.
     */
    private fun createStatements(rights: List<GroupAdminRights>): List<SqlStatement> {
        val lastRights = rights.last()

        // A full last row takes nothing more, so the whole suffix goes into a new row at index
        // rights.size, e.g. admin-access-rights.1 for a group with one row.
        if (lastRights.value.length == 255) {
            return listOf(
                createGroupAdminRightsEntry(lastRights.groupId, rights.size, NEW_ACCESS_RIGHTS)
            )
        }

        // Example: a 200-character last row becomes 247 characters and needs only one update.
        if (lastRights.value.length + NEW_ACCESS_RIGHTS.length <= 255) {
            return listOf(
                updateGroupAdminRightsEntry(
                    lastRights.groupId,
                    rights.size - 1,
                    lastRights.value + NEW_ACCESS_RIGHTS
                )
            )
        }

        // Splits the suffix so the first chunk exactly fills the last row; a 230-character row
        // gives chunked(25), chunks of 25 and 22, filling the row to 255 and putting 22 characters
        // in a new row.
        val chunks = NEW_ACCESS_RIGHTS.chunked(255 - lastRights.value.length)

        // Bumped before each insert, so new rows get consecutive indices after the last existing
        // one.
        var entryNumber = rights.size - 1
        return chunks.mapIndexed { index, rightsChunk ->
            if (index == 0) {
                updateGroupAdminRightsEntry(
                    lastRights.groupId,
                    rights.size - 1,
                    lastRights.value + rightsChunk
                )
            } else {
                entryNumber += 1
                createGroupAdminRightsEntry(lastRights.groupId, entryNumber, rightsChunk)
            }
        }
    }

    private fun fetchUsersAdminRights(database: Database): List<UserAdminRights> {
        val resultSet = executeQuery(database, FETCH_USER_ADMIN_ACCESS_RIGHTS)

        // The sequence is lazy, so toList must consume it inside use; reading the result set after
        // its statement closes would fail.
        return resultSet.statement.use {
            sequence {
                // Trailing whitespace is trimmed and null becomes empty, so blank rows are
                // filtered out and get nothing appended.
                while (resultSet.next()) {
                    yield(
                        UserAdminRights(
                            resultSet.getLong("user_id"),
                            resultSet.getString("attrib_name"),
                            resultSet.getString("attrib_value")?.trimEnd() ?: ""
                        )
                    )
                }
            }.filter { it.value.isNotBlank() }.asIterable().toList()
        }
    }

    private fun fetchGroupsAdminRights(database: Database): Map<Long, List<GroupAdminRights>> {
        val resultSet = executeQuery(database, FETCH_GROUP_ADMIN_ACCESS_RIGHTS)

        // groupBy consumes the sequence before the statement closes. A group with one blank row is
        // dropped, but a group with several rows is kept even if its last row is blank.
        return resultSet.statement.use {
            sequence {
                while (resultSet.next()) {
                    yield(
                        GroupAdminRights(
                            resultSet.getLong("group_id"),
                            resultSet.getString("attrib_name"),
                            resultSet.getString("attrib_value")?.trimEnd() ?: ""
                        )
                    )
                }
            }
                .groupBy { it.groupId }
                .filterValues { it.size > 1 || it[0].value.isNotBlank() }
        }
    }

    private fun updateGroupAdminRightsEntry(
        groupId: Long,
        entryIndex: Int,
        entryValue: String
    ): UpdateStatement {
        // Index 0 uses the bare name and later indices a dot suffix, e.g. 2 gives
        // admin-access-rights.2.
        val entryName = if (entryIndex == 0) "admin-access-rights" else "admin-access-rights.$entryIndex"

        val statement = UpdateStatement(null, null, "tbl_group_attribute")
        statement.addNewColumnValue("attrib_value", entryValue)
        statement.addNewColumnValue("modified_ticks", System.currentTimeMillis())
        statement.whereClause = "group_id = $groupId and attrib_name = '$entryName'"
        return statement
    }

    /**
     * Uses the same naming rule as updateGroupAdminRightsEntry, so the two must stay in step.
     */
    private fun createGroupAdminRightsEntry(
        groupId: Long,
        entryIndex: Int,
        entryValue: String
    ): InsertStatement {
        val entryName = if (entryIndex == 0) "admin-access-rights" else "admin-access-rights.$entryIndex"

        val statement = InsertStatement("", "", "tbl_group_attribute")
        statement.addColumnValue("group_id", groupId)
        statement.addColumnValue("attrib_name", entryName)
        statement.addColumnValue("attrib_value", entryValue)
        statement.addColumnValue("modified_ticks", System.currentTimeMillis())
        statement.addColumnValue("propagate", "Y")
        return statement
    }

    private data class UserAdminRights(
        val userId: Long,
        val name: String,
        val value: String
    )

    private data class GroupAdminRights(
        val groupId: Long,
        val name: String,
        val value: String
    )
}
