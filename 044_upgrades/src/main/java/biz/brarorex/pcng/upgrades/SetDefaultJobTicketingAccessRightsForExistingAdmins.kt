/*
 * Adds the JobTicketingAdministrator and JobTicketingOperator rights to each non-blank
 * admin-access-rights value stored for users and groups, as a Liquibase custom change.
 * generateStatements reads the current rows first. It then emits one UPDATE per user and one or
 * more UPDATE or INSERT statements per group. A group's value is split across numbered attributes
 * of at most 255 characters each, so only the group's last entry is extended and any overflow
 * spills into new entries.
 */
package biz.brarorex.pcng.upgrades

import liquibase.change.custom.CustomSqlChange
import liquibase.database.Database
import liquibase.exception.ValidationErrors
import liquibase.resource.ResourceAccessor
import liquibase.statement.SqlStatement
import liquibase.statement.core.InsertStatement
import liquibase.statement.core.UpdateStatement

class SetDefaultJobTicketingAccessRightsForExistingAdmins : CustomSqlChange {

    /**
     * The leading comma lets this be appended straight onto an existing comma-separated list; the
     * string is 47 characters long.
     */
    private val jobTicketingAccessRights = ",JobTicketingAdministrator,JobTicketingOperator"

    override fun validate(database: Database): ValidationErrors = ValidationErrors()

    override fun setUp() = Unit

    override fun setFileOpener(resourceAccessor: ResourceAccessor) = Unit

    override fun getConfirmationMessage(): String = "Setting default Job Ticketing access rights for existing admins has been completed."

    /**
     * User rows map one-to-one to updates, while group rows are collected per group and each group
     * can yield several statements.
     */
    override fun generateStatements(database: Database): Array<SqlStatement> =
        (fetchUsersAdminRights(database).map(::createStatement) +
                fetchGroupsAdminRights(database).values.flatMap(::createStatements))
            .toTypedArray()

    /**
     * Writes the trimmed existing value plus the new rights back to the same user attribute and
     * stamps modified_ticks with the current epoch milliseconds.
     */
    private fun createStatement(adminRights: UserAdminRights): SqlStatement {
        val statement = UpdateStatement(null, null, "tbl_user_attribute")
        statement.addNewColumnValue("attrib_value", "${adminRights.value}$jobTicketingAccessRights")
        statement.addNewColumnValue("modified_ticks", System.currentTimeMillis())
        statement.setWhereClause("user_id = ${adminRights.userId} and attrib_name = 'admin-access-rights'")
        return statement
    }

    /**
     * Uses the list position of the last row as its entry index (0 is admin-access-rights, n is
     * admin-access-rights.n), so a group's rows are expected in entry order; earlier entries are
     * never touched.
     */
    private fun createStatements(rights: List<GroupAdminRights>): List<SqlStatement> {
        val last = rights.last()
        val maxValueLength = 255
        // A full last entry cannot take more text, so the whole suffix becomes a new entry at
        // index rights.size; with one full entry, admin-access-rights.1 is inserted.
        return if (last.value.length == 255) {
            listOf(createGroupAdminRightsEntry(last.groupId, rights.size, jobTicketingAccessRights))
        } else if (last.value.length + jobTicketingAccessRights.length <= maxValueLength) {
            listOf(updateGroupAdminRightsEntry(last.groupId, rights.size - 1, last.value + jobTicketingAccessRights))
        } else {
            // Fill the last entry, then spill the remainder into further numbered entries
            jobTicketingAccessRights
                .chunked(maxValueLength - last.value.length)
                .mapIndexed { index, rightsChunk ->
                    if (index == 0) {
                        // With a 230-character last entry, the chunk size is 25 and the chunks are
                        // 25 and 22 characters long; the first fills the entry to 255 and the
                        // second is inserted at the next index.
                        updateGroupAdminRightsEntry(last.groupId, rights.size - 1, last.value + rightsChunk)
                    } else {
                        // Each further chunk gets its own index, numbered on from the last
                        // existing entry.
                        createGroupAdminRightsEntry(last.groupId, rights.size - 1 + index, rightsChunk)
                    }
                }
        }
    }

    /**
     * All rows are read before use closes the result set, and blank values are dropped so users
     * without rights get no update.
     */
    private fun fetchUsersAdminRights(database: Database): List<UserAdminRights> =
        executeQuery(database, FETCH_USER_ADMIN_ACCESS_RIGHTS)
            .use { resultSet ->
                generateSequence {
                    if (resultSet.next()) {
                        val userId = resultSet.getLong("user_id")
                        val name = resultSet.getString("attrib_name")
                        // A null value becomes empty and trailing whitespace is removed, so the
                        // suffix follows the last real character.
                        val value = resultSet.getString("attrib_value").orEmpty().trimEnd()
                        UserAdminRights(userId, name, value)
                    } else {
                        null
                    }
                }.toList()
            }
            .filter { it.value.isNotBlank() }

    /**
     * A group whose only row is blank is skipped, but a group with several rows is kept even when
     * some of its values are blank.
     */
    private fun fetchGroupsAdminRights(database: Database): Map<Long, List<GroupAdminRights>> =
        executeQuery(database, FETCH_GROUP_ADMIN_ACCESS_RIGHTS)
            .use { resultSet ->
                generateSequence {
                    if (resultSet.next()) {
                        val groupId = resultSet.getLong("group_id")
                        val name = resultSet.getString("attrib_name")
                        val value = resultSet.getString("attrib_value").orEmpty().trimEnd()
                        GroupAdminRights(groupId, name, value)
                    } else {
                        null
                    }
                }.toList()
            }
            .groupBy { it.groupId }
            .filterNot { it.value.size == 1 && it.value[0].value.isBlank() }

    private fun updateGroupAdminRightsEntry(
        groupId: Long,
        entryIndex: Int,
        entryValue: String,
    ): UpdateStatement {
        // Index 0 maps to the base attribute name and later entries carry a numeric suffix, the
        // same naming that createGroupAdminRightsEntry uses.
        val entryName = if (entryIndex == 0) "admin-access-rights" else "admin-access-rights.$entryIndex"
        val statement = UpdateStatement(null, null, "tbl_group_attribute")
        statement.addNewColumnValue("attrib_value", entryValue)
        statement.addNewColumnValue("modified_ticks", System.currentTimeMillis())
        statement.setWhereClause("group_id = $groupId and attrib_name = '$entryName'")
        return statement
    }

    private fun createGroupAdminRightsEntry(
        groupId: Long,
        entryIndex: Int,
        entryValue: String,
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

    private data class UserAdminRights(val userId: Long, val name: String, val value: String)

    private data class GroupAdminRights(val groupId: Long, val name: String, val value: String)
}
