/*
 * Stands in as a UserDirectory when no user source is configured. Every lookup returns an empty
 * list, null or false. No user is ever found, in a group, or valid as a source. Authentication
 * always returns a failed response with a fixed "not configured" message.
 */
package biz.brarorex.pcng.service.userSync

import biz.brarorex.pcng.domain.BasicUserDetailsFromDir
import biz.brarorex.pcng.service.OptionsUserSourceType
import biz.brarorex.pcng.service.UserAuthenticationResponse
import biz.brarorex.pcng.service.UserDirectory

class NoConfiguredUserDirectory : UserDirectory {

    override fun getAllUsers(): List<BasicUserDetailsFromDir> = emptyList()

    override fun getAllGroupNames(): List<String> = emptyList()

    override fun getGroupMemberUserNames(groupName: String?): List<String> = emptyList()

    override fun getGroupMembers(groupName: String?): List<BasicUserDetailsFromDir> = emptyList()

    override fun getUserDetails(externalUserName: String?): BasicUserDetailsFromDir? = null

    override fun isUserInGroup(externalUserName: String?, groupName: String?) = false

    override fun isUserSourceValid(userSource: OptionsUserSourceType?) = false

    override fun authenticateUser(networkUserName: String?, password: String?): UserAuthenticationResponse {
        return UserAuthenticationResponse.fail("User Source is not configured.")
    }

    override fun toString(): String {
        return "NoConfiguredUserDirectory"
    }
}
